package net.ixnetix.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixnetix.entity.CloverTwinDevilEntity;
import net.ixnetix.entity.UndineEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.item.CloverRingData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverBondStatusPayload;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.ixnetix.network.CloverTwinCompanionPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.stats.Stats;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class CloverGrimoireScreen extends Screen {
    /**
     * Maps UI rows (Head, Chest, Legs, Feet) to the armor list, which runs from feet at index 0 to
     * head at index 3.
     */
    private static final int[] ARMOR_UI_TO_INVENTORY_INDEX = {3, 2, 1, 0};
    /**
     * Indexed by UI row. Its length sets how many armor and cosmetic rows are drawn.
     */
    private static final String[] ARMOR_SLOT_NAMES = {"Head", "Chest", "Legs", "Feet"};

    private int selectedSpellMagicType;
    private int selectedBond;
    /**
     * Rects start EMPTY so clicks before the first draw match nothing.
     */
    private Rect undineFamiliarRect = Rect.EMPTY;
    private Rect undineRealRect = Rect.EMPTY;
    private Rect twinVisibilityRect = Rect.EMPTY;
    private Rect twinFamiliarRect = Rect.EMPTY;
    private Rect twinNormalRect = Rect.EMPTY;
    /**
     * Keyed by twin aspect (1 or 2).
     */
    private final Map<Integer, CloverTwinDevilEntity> twinPortraits = new HashMap<>();
    private Rect undineVisibilityRect = Rect.EMPTY;
    private boolean undineVisible;
    private UndineEntity undinePortrait;
    /**
     * Index of the first visible magic row; clamped on each draw.
     */
    private int magicScroll;
    private final List<InventoryButton> inventoryButtons = new ArrayList<>();
    private ItemStack hoveredTooltipStack = ItemStack.EMPTY;

    private boolean clickTwinAppearance(double x, double y) {
        List<CloverBondStatusPayload.Entry> entries = CloverBondClientState.entries();
        // The selection can outlast a shrinking bond list, so it is checked against the list size.
        if (selectedBond >= entries.size()) {
            return false;
        }
        CloverBondStatusPayload.Entry entry = entries.get(selectedBond);
        int aspect = twinAspect(entry);
        // Only aspects 1 and 2 draw these buttons; aspect 3 draws no buttons and leaves the rects
        // stale, so it must be rejected here before any rect is tested.
        if (aspect != 1 && aspect != 2) {
            return false;
        }
        int action;
        if (twinVisibilityRect.contains(x, y)) {
            // Sends 1 while the twin is currently visible and 0 while hidden, so the same button
            // toggles visibility according to the status text from the last bond update.
            action = entry.powerStatus().startsWith("visible") ? 1 : 0;
        } else if (twinFamiliarRect.contains(x, y)) {
            action = 2;
        } else if (twinNormalRect.contains(x, y)) {
            action = 3;
        } else {
            return false;
        }
        PacketDistributor.sendToServer(new CloverTwinCompanionPayload(aspect, action));
        return true;
    }

    private void drawTwinAppearance(GuiGraphics graphics, int left, int width, int top, int bottom,
                                    int aspect, CloverBondStatusPayload.Entry entry, int mouseX, int mouseY) {
        int middle = left + width / 2;
        LocalPlayer player = this.minecraft.player;
        if (aspect == 3) {
            if (player != null) {
                // Example: a height of 218 gives 200*2/5 = 80, and a width of 300 gives 60, so the
                // size is 60.
                int size = Math.min((bottom - top - 18) * 2 / 5, width / 5);
                CloverTwinUnionLayer.renderPreview(
                        player,
                        aspect,
                        () -> InventoryScreen.renderEntityInInventoryFollowsMouse(
                                graphics,
                                left + 6,
                                top + 16,
                                left + width - 6,
                                bottom - 2,
                                size,
                                0.0625F,
                                middle,
                                (top + bottom + 14) / 2.0F,
                                player
                        )
                );
            }
            return;
        }
        // Form and visibility both come from the status string: the suffix "_real" means the
        // normal form and the prefix "visible" means shown.
        boolean normal = entry.powerStatus().endsWith("_real");
        boolean visible = entry.powerStatus().startsWith("visible");
        // Rects are rebuilt on every draw, so clicks are tested against the geometry of the last
        // rendered frame.
        twinVisibilityRect = new Rect(left + 6, bottom - 42, left + width - 6, bottom - 24);
        twinFamiliarRect = new Rect(left + 6, bottom - 22, middle - 2, bottom - 4);
        twinNormalRect = new Rect(middle + 2, bottom - 22, left + width - 6, bottom - 4);
        drawMiniButton(graphics, twinVisibilityRect, visible ? "Hide " + entry.name() : "Show " + entry.name(), twinVisibilityRect.contains(mouseX, mouseY), false);
        drawMiniButton(graphics, twinFamiliarRect, "Familiar", twinFamiliarRect.contains(mouseX, mouseY), false);
        drawMiniButton(graphics, twinNormalRect, "Normal", twinNormalRect.contains(mouseX, mouseY), false);
        Rect selected = normal ? twinNormalRect : twinFamiliarRect;
        graphics.renderOutline(selected.left, selected.top, selected.width(), selected.bottom - selected.top, -11174);
        // Space above the two button rows; the preview is skipped under 16 px.
        int previewHeight = bottom - top - 62;
        ClientLevel level = this.minecraft.level;
        if (previewHeight < 16 || level == null) {
            return;
        }
        // Portraits are cached per aspect and recreated when the client level changes, because an
        // entity is bound to the level it was created in.
        CloverTwinDevilEntity portrait = twinPortraits.get(aspect);
        if (portrait == null || portrait.level() != level) {
            portrait = aspect == 1
                    ? IxnetixModEntities.LILITH.get().create(level)
                    : IxnetixModEntities.NAAMAH.get().create(level);
            if (portrait == null) {
                return;
            }
            twinPortraits.put(aspect, portrait);
        }
        if (player != null) {
            // Copying the player's tick count keeps the portrait's animation time advancing with
            // the player.
            portrait.tickCount = player.tickCount;
        }
        AttributeInstance scale = portrait.getAttribute(Attributes.SCALE);
        // The cached entity serves both forms, so the scale is set again on every frame: 1.0 for
        // normal, 0.32 for familiar.
        scale.setBaseValue(normal ? 1.0 : 0.32);
        // With previewHeight 156: normal gives 39 and familiar gives 52, each capped at width/6.
        int size = Math.min(normal ? previewHeight / 4 : previewHeight / 3, width / 6);
        // The bottom edge stops 44 px above the panel bottom, so the preview stays clear of the
        // buttons.
        InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, left + 6, top + 17, left + width - 6, bottom - 44, size, 0.0625F, mouseX, mouseY, portrait);
    }

    private void drawUndineAppearance(GuiGraphics graphics, int left, int width, int top, int bottom,
                                      CloverBondStatusPayload.Entry entry, int mouseX, int mouseY) {
        boolean real = entry.powerStatus().endsWith("_real");
        undineVisible = entry.powerStatus().startsWith("visible");
        int middle = left + width / 2;
        undineVisibilityRect = new Rect(left + 6, bottom - 42, left + width - 6, bottom - 24);
        undineFamiliarRect = new Rect(left + 6, bottom - 22, middle - 2, bottom - 4);
        undineRealRect = new Rect(middle + 2, bottom - 22, left + width - 6, bottom - 4);
        drawMiniButton(graphics, undineVisibilityRect, undineVisible ? "Hide Undine" : "Show Undine", undineVisibilityRect.contains(mouseX, mouseY), false);
        drawMiniButton(graphics, undineFamiliarRect, "Familiar", undineFamiliarRect.contains(mouseX, mouseY), false);
        drawMiniButton(graphics, undineRealRect, "Real Form", undineRealRect.contains(mouseX, mouseY), false);
        Rect selected = real ? undineRealRect : undineFamiliarRect;
        graphics.renderOutline(selected.left, selected.top, selected.width(), selected.bottom - selected.top, -11174);
        int previewHeight = bottom - top - 62;
        ClientLevel level = Minecraft.getInstance().level;
        // Below 26 pixels there is no usable room above the two button rows (62 px with the
        // header), so nothing is rendered.
        if (previewHeight < 26 || level == null) {
            return;
        }
        if (undinePortrait == null || undinePortrait.level() != level) {
            undinePortrait = IxnetixModEntities.UNDINE.get().create(level);
        }
        if (undinePortrait == null) {
            return;
        }
        // The familiar flag is the inverse of the real form. Dimensions are refreshed after
        // changing it so the rendered size matches the new form.
        undinePortrait.setFamiliarForm(!real);
        undinePortrait.refreshDimensions();
        if (minecraft.player != null) {
            undinePortrait.tickCount = minecraft.player.tickCount;
        }
        // With previewHeight 120: real gives 112/4 = 28 and familiar gives 112/7 = 16.
        int size = (previewHeight - 8) / (real ? 4 : 7);
        // The look target is a fixed point just left of centre rather than the mouse, so Undine
        // does not follow the cursor.
        InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, left + 7, top + 18, left + width - 7, bottom - 44, size, 0.0625F, middle - 12, (top + bottom - 26) / 2.0F, undinePortrait);
    }

    /**
     * Wraps the text to the width, advances lineHeight + 3 per line and returns the y below the
     * last line. Width is kept at least 1.
     */
    private int drawBondText(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : this.font.split(Component.literal(text), Math.max(1, width))) {
            graphics.drawString(this.font, line, x, y, color, false);
            y += this.font.lineHeight + 3;
        }
        return y;
    }

    private void drawGrimoireList(GuiGraphics graphics, Layout layout, int magicType, boolean overview, int mouseX, int mouseY) {
        int x = layout.left + 18;
        int y = layout.top + 47;
        int width = layout.centerX - x - 16;
        // The selected card shows the four-leaf form only when a grimoire is present.
        drawGrimoireCard(graphics, x, y, width, magicType, "Selected", CloverGrimoireSlotClientState.hasGrimoire() && CloverGrimoireSlotClientState.fourLeaf(), false);
        int playerPanelY = y + 72;
        // The second card appears only in overview and only with two grimoires, and the player
        // panel then moves down 66 px.
        if (overview && CloverGrimoireSlotClientState.twoGrimoires()) {
            drawGrimoireCard(graphics, x, y + 66, width, CloverGrimoireSlotClientState.secondMagicType(), "Second", CloverGrimoireSlotClientState.secondFourLeaf(), true);
            playerPanelY += 66;
        }
        if (overview) {
            drawOverviewPlayerPanel(graphics, x, playerPanelY, width, mouseX, mouseY);
        }
        drawFooterLeft(graphics, layout, CloverMagicData.magicId(magicType));
    }

    private void drawGrimoireCard(GuiGraphics graphics, int x, int y, int width, int magicType, String status, boolean fourLeaf, boolean second) {
        graphics.fill(x, y, x + width, y + 58, 0x22000000);
        graphics.fill(x, y, x + width, y + 2, 1722318137);
        graphics.renderItem(grimoireStackForMagic(magicType, fourLeaf), x + 8, y + 20);
        graphics.drawString(this.font, fit(CloverMagicData.magicName(magicType), width - 36), x + 32, y + 14, -14214383, false);
        graphics.drawString(this.font, status, x + 32, y + 29, -9811158, false);
        graphics.drawString(this.font, grimoireFormText(fourLeaf, second), x + 32, y + 41, -9811158, false);
    }

    private void drawOverviewPlayerPanel(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
        int previewHeight = 112;
        graphics.fill(x, y, x + width, y + previewHeight, 0x1A000000);
        graphics.fill(x, y, x + width, y + 2, 1722318137);
        Minecraft minecraft = Minecraft.getInstance();
        String playerName = minecraft.player == null ? "Player" : minecraft.player.getName().getString();
        graphics.drawString(this.font, fit(playerName, width - 12), x + 6, y + 7, -9811158, false);
        if (minecraft.player != null) {
            int previewLeft = x + width / 2 - 28;
            int previewTop = y + 20;
            int previewRight = x + width / 2 + 28;
            int previewBottom = y + 96;
            InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, previewLeft, previewTop, previewRight, previewBottom, 28, 0.0625F, mouseX, mouseY, minecraft.player);
        }
    }

    private void drawInventory(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        int leftX = layout.left + 18;
        int leftY = layout.top + 46;
        int leftWidth = layout.centerX - leftX - 16;
        int rightX = layout.centerX + 18;
        int rightY = layout.top + 46;
        int rightWidth = layout.right - rightX - 18;

        drawSectionHeader(graphics, leftX, leftY, leftWidth, "Player Preview");
        int previewTop = leftY + 22;
        // The accessory grid is anchored 122 px above the bottom, and the preview panel stops 7 px
        // above it.
        int accessoryY = layout.bottom - 122;
        graphics.fill(leftX, previewTop, leftX + leftWidth, accessoryY - 7, 0x16000000);
        graphics.fill(leftX, previewTop, leftX + leftWidth, previewTop + 2, 1437105465);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            int boxLeft = leftX + leftWidth / 2 - 46;
            int boxRight = leftX + leftWidth / 2 + 46;
            int boxTop = previewTop + 18;
            // The preview ends 12 px above the grid or 154 px below the panel top, whichever comes
            // first.
            int boxBottom = Math.min(accessoryY - 12, previewTop + 154);
            InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, boxLeft, boxTop, boxRight, boxBottom, 42, 0.0625F, mouseX, mouseY, minecraft.player);
        }

        drawAccessoryGrid(graphics, leftX, accessoryY, leftWidth, mouseX, mouseY);
        drawFooterLeft(graphics, layout, "Click a slot to cycle matching accessories.");

        drawSectionHeader(graphics, rightX, rightY, rightWidth, "Armor");
        for (int i = 0; i < ARMOR_SLOT_NAMES.length; i++) {
            drawArmorRow(graphics, rightX, rightY + 18 + i * 27, rightWidth, i, mouseX, mouseY);
        }
        // Four armor rows at 27 px spacing end at +126, just below the cosmetic header at +124.
        int cosmeticY = rightY + 124;
        drawSectionHeader(graphics, rightX, cosmeticY, rightWidth, "Cosmetic Armor");
        for (int i = 0; i < ARMOR_SLOT_NAMES.length; i++) {
            drawCosmeticArmorRow(graphics, rightX, cosmeticY + 18 + i * 27, rightWidth, i, mouseX, mouseY);
        }
        drawFooterNote(graphics, layout, "Click a cosmetic slot to cycle matching armor from your inventory. After the last piece it clears.");
    }

    private void drawAccessoryGrid(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
        drawSectionHeader(graphics, x, y, width, "Magic Accessories");
        int groupGap = 6;
        int groupWidth = (width - groupGap) / 2;
        // Four accessory types, two slots each, laid out in a 2x2 grid of groups
        for (int type = 0; type < 4; type++) {
            // Columns come from type % 2 and rows from type / 2, with rows 34 px apart.
            int groupX = x + (type % 2) * (groupWidth + groupGap);
            int groupY = y + 16 + (type / 2) * 34;
            String label = CloverRingData.accessoryTypeName(type);
            graphics.drawCenteredString(this.font, fit(label, groupWidth), groupX + groupWidth / 2, groupY, -9811158);
            int slotSize = 20;
            // 42 px: two 20-pixel slots and a 2-pixel gap, centred in the group.
            int pairWidth = slotSize * 2 + 2;
            int slotX = groupX + (groupWidth - pairWidth) / 2;
            for (int index = 0; index < 2; index++) {
                // Gives slots 0..7: type 0 uses slots 0 and 1, type 3 uses slots 6 and 7.
                int slot = type * 2 + index;
                Rect slotRect = new Rect(slotX + index * (slotSize + 2), groupY + 10, slotX + index * (slotSize + 2) + slotSize, groupY + 10 + slotSize);
                ItemStack stack = CloverRingClientState.equippedAccessory(slot);
                boolean hovered = slotRect.contains(mouseX, mouseY);
                drawItemSlot(graphics, slotRect, hovered);
                if (!stack.isEmpty()) {
                    graphics.renderItem(stack, slotRect.left + 2, slotRect.top + 2);
                    graphics.renderItemDecorations(this.font, stack, slotRect.left + 2, slotRect.top + 2);
                    if (hovered) {
                        hoveredTooltipStack = stack;
                    }
                }
                // Buttons are registered while drawing, so only slots drawn in this frame can be
                // clicked.
                inventoryButtons.add(new InventoryButton(slotRect, 2, slot));
            }
        }
    }

    private void drawArmorRow(GuiGraphics graphics, int x, int y, int width, int slot, int mouseX, int mouseY) {
        Rect slotRect = new Rect(x, y, x + 22, y + 22);
        boolean visible = CloverClientSettings.armorVisible(slot);
        drawItemSlot(graphics, slotRect, false);
        ItemStack stack = realArmorStack(slot);
        if (!stack.isEmpty()) {
            graphics.renderItem(stack, slotRect.left + 3, slotRect.top + 3);
            graphics.renderItemDecorations(this.font, stack, slotRect.left + 3, slotRect.top + 3);
        }
        String name = stack.isEmpty() ? "Empty" : stack.getHoverName().getString();
        graphics.drawString(this.font, ARMOR_SLOT_NAMES[slot], x + 28, y + 1, -14214383, false);
        // width - 95 leaves room for the 58-pixel toggle plus the icon and label offsets.
        graphics.drawString(this.font, fit(name, width - 95), x + 28, y + 13, -9811158, false);
        Rect toggle = new Rect(x + width - 58, y + 2, x + width, y + 20);
        boolean transformation = CloverTransformationServerHandler.isTransformationArmor(stack);
        // Transformation armor shows "Always", never highlights and registers no button, so its
        // toggle cannot be clicked.
        drawMiniButton(graphics, toggle, transformation ? "Always" : visible ? "Shown" : "Hidden", !transformation && toggle.contains(mouseX, mouseY), !transformation && !visible);
        if (!transformation) {
            inventoryButtons.add(new InventoryButton(toggle, 0, slot));
        }
    }

    private void drawCosmeticArmorRow(GuiGraphics graphics, int x, int y, int width, int slot, int mouseX, int mouseY) {
        Rect slotRect = new Rect(x, y, x + 22, y + 22);
        ItemStack stack = CloverClientSettings.cosmeticArmor(slot);
        drawItemSlot(graphics, slotRect, slotRect.contains(mouseX, mouseY));
        if (!stack.isEmpty()) {
            graphics.renderItem(stack, slotRect.left + 3, slotRect.top + 3);
            graphics.renderItemDecorations(this.font, stack, slotRect.left + 3, slotRect.top + 3);
        }
        String name = stack.isEmpty() ? "Empty" : stack.getHoverName().getString();
        graphics.drawString(this.font, "Cosmetic " + ARMOR_SLOT_NAMES[slot], x + 28, y + 1, -14214383, false);
        graphics.drawString(this.font, fit(name, width - 36), x + 28, y + 13, -9811158, false);
        inventoryButtons.add(new InventoryButton(slotRect, 1, slot));
    }

    private void drawItemSlot(GuiGraphics graphics, Rect rect, boolean hovered) {
        // Hovered slots use the same highlight colour as the selected-form outline.
        graphics.fill(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, hovered ? -11174 : -1720891868);
        graphics.fill(rect.left, rect.top, rect.right, rect.bottom, 0x33000000);
        graphics.fill(rect.left + 1, rect.top + 1, rect.right - 1, rect.bottom - 1, 620756991);
    }

    private void drawMiniButton(GuiGraphics graphics, Rect rect, String label, boolean hovered, boolean warning) {
        // A warning background takes precedence over hover.
        int bg = warning ? -1436603867 : hovered ? -1433772754 : -2006104540;
        graphics.fill(rect.left, rect.top, rect.right, rect.bottom, bg);
        graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, hovered ? -11174 : -1999066552);
        graphics.drawCenteredString(this.font, fit(label, rect.width() - 4), rect.left + rect.width() / 2, rect.top + 5, -6230);
    }

    private ItemStack realArmorStack(int slot) {
        Minecraft minecraft = Minecraft.getInstance();
        // An out-of-range slot returns an empty stack instead of throwing.
        if (minecraft.player == null || slot < 0 || slot >= ARMOR_UI_TO_INVENTORY_INDEX.length) {
            return ItemStack.EMPTY;
        }
        return minecraft.player.getInventory().armor.get(ARMOR_UI_TO_INVENTORY_INDEX[slot]);
    }

    private void drawSpellMagicList(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        int x = layout.left + 14;
        int y = layout.top + 44;
        int width = layout.centerX - x - 12;
        int rows = magicListRows(layout);
        int count = unlockedMagicCount();
        // Clamped so the last page stays full. Example: 12 entries and 8 rows allow scroll 0..4;
        // when count <= rows the scroll is always 0.
        magicScroll = Mth.clamp(magicScroll, 0, Math.max(0, count - rows));
        for (int row = 0; row < rows && row + magicScroll < count; row++) {
            int magicType = unlockedMagicAt(row + magicScroll);
            int rowY = y + row * 20;
            boolean selected = magicType == selectedSpellMagicType;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + 18;
            // Priority: selected, then hovered, then alternating row shading.
            graphics.fill(x, rowY, x + width, rowY + 18, selected ? 1728042074 : hovered ? 0x33000000 : row % 2 == 0 ? 0x18000000 : 0x0D000000);
            graphics.renderItem(grimoireStackForMagic(magicType), x + 2, rowY + 1);
            graphics.drawString(this.font, fit(CloverMagicData.magicName(magicType), width - 24), x + 22, rowY + 5, selected ? -15529211 : -14214383, false);
        }
        if (count <= 0) {
            graphics.drawString(this.font, "No unlocked magic", x + 8, y + 16, -9811158, false);
        }
        drawFooterLeft(graphics, layout, "Pick a magic type to inspect its spells.");
    }

    /**
     * Returns -1 when the point is outside the list column or its rows.
     */
    private int magicTypeAtSpellListMouse(Layout layout, double mouseX, double mouseY) {
        int x = layout.left + 14;
        int y = layout.top + 44;
        int width = layout.centerX - x - 12;
        if (mouseX < x || mouseX >= x + width) {
            return -1;
        }
        // Uses floorDiv so a point just above the list gives row -1 and is rejected; plain
        // division would truncate -5/20 to row 0.
        int row = Math.floorDiv((int) mouseY - y, 20);
        if (row < 0 || row >= magicListRows(layout)) {
            return -1;
        }
        return unlockedMagicAt(row + magicScroll);
    }

    private void requestPlaytime() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() != null) {
            // Asks the server to resend statistics so playtimeText reads an up-to-date play time.
            mc.getConnection().send(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.REQUEST_STATS));
        }
    }

    public static String playtimeText() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return "0h 0m";
        }
        // Play time is counted in ticks, at 1200 ticks per minute. Example: 90000 ticks is 75
        // minutes, shown as "1h 15m".
        long minutes = Math.max(0, player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME))) / 1200L;
        long days = minutes / 1440L;
        long hours = (minutes / 60L) % 24L;
        // Days appear only when nonzero. 3000 minutes gives "2d 2h 0m".
        return (days > 0L ? days + "d " : "") + hours + "h " + (minutes % 60L) + "m";
    }

    private Rect copiesButton(Layout l) {
        // A 92-pixel-wide button in the top-right corner of the layout.
        return new Rect(l.right - 105, l.top + 13, l.right - 13, l.top + 31);
    }

    private boolean hasCopyMagic() {
        return CloverMagicClientState.isUnlocked(CloverMagicData.findMagicType("copy"));
    }

    private record Layout(int left, int top, int right, int bottom, int centerX) {
        private static final Layout EMPTY = new Layout(0, 0, 0, 0, 0);
    }

    private record Rect(int left, int top, int right, int bottom) {
        private static final Rect EMPTY = new Rect(0, 0, 0, 0);

        /**
         * Half-open bounds; EMPTY has zero size and contains no point.
         */
        boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }

        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }
    }

    // action: 0 = armor visibility toggle, 1 = cosmetic armor slot, 2 = accessory slot
    private record InventoryButton(Rect rect, int action, int slot) {}
}
