/*
 * Client-side trade window that shows both players' offers, the local player's inventory, the
 * money amounts and a trade chat log, all taken from server sync payloads. The constructor and
 * update copy a payload into fields through apply, init builds widgets from the computed layout,
 * and render redraws the panel every frame from those fields. Clicks, Enter and buttons send
 * CloverTradeActionPayload messages with a numeric action code and arguments. The shown offer
 * state changes only when the next sync arrives. The closedByServer flag decides whether closing
 * sends a cancel action.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.ixnetix.network.CloverTradeActionPayload;
import net.ixnetix.network.CloverTradeSyncPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Keeps a copy of the last synced trade state, so drawing never reads the payload after apply
 * returns.
 */
public class CloverTradeScreen extends Screen {
    private static final int SLOT_SIZE = 18;
    private static final int OFFER_COLUMNS = 5;
    private static final int OFFER_ROWS = 3;
    /**
     * The offer grid is 90 by 54 pixels, five columns by three rows of 18-pixel slots.
     */
    private static final int GRID_WIDTH = OFFER_COLUMNS * SLOT_SIZE;
    private static final int GRID_HEIGHT = OFFER_ROWS * SLOT_SIZE;
    private static final int PANEL_BG = 0xF0191713;
    private static final int PANEL_INNER = 0xF02A261F;
    private static final int SLOT_BG = 0xFF6D6A63;
    private static final int SLOT_INNER = 0xFF9B9993;
    private static final int GOLD = 0xFFFFD45A;
    private static final int TEXT = 0xFFF0E5CF;
    private static final int MUTED = 0xFFB7AA91;
    private static final int ACCEPTED = 0xFF63D47A;
    private static final int REJECTED = 0xFFE06C61;

    private String partnerName = "Player";
    /**
     * Always 15 entries with no null elements, because both emptyItems and copyItems fill every
     * slot.
     */
    private ItemStack[] ownItems = emptyItems();
    private ItemStack[] partnerItems = emptyItems();
    private int ownMoney;
    private int partnerMoney;
    private int wallet;
    private boolean ownAccepted;
    private boolean partnerAccepted;
    /**
     * Counted down once per tick in tick(), and shown as seconds on the Accept button by dividing
     * by 20.
     */
    private int acceptLockTicks;
    private String[] chat = new String[0];

    private EditBox moneyBox;
    private EditBox chatBox;
    private Button acceptButton;
    private Button setMoneyButton;
    /**
     * Reset at the start of each render and set by drawSlot, so the tooltip can be drawn after the
     * widgets.
     */
    private ItemStack hoveredStack = ItemStack.EMPTY;
    private boolean closedByServer;

    public CloverTradeScreen(CloverTradeSyncPayload payload) {
        super(Component.literal("Trade"));
        apply(payload);
    }

    @Override
    protected void init() {
        // The layout is recomputed from the current screen size, so widgets built here line up
        // with what render draws.
        Layout layout = layout();
        moneyBox = new EditBox(font, layout.ownOfferX, layout.moneyY, 48, 18, Component.literal("Yul Offer"));
        moneyBox.setMaxLength(10);
        // Only digits or an empty value are accepted, but 10 digits can exceed int range, so
        // submitMoney parses a long and clamps it.
        moneyBox.setFilter(value -> value.isEmpty() || value.chars().allMatch(Character::isDigit));
        moneyBox.setValue(Integer.toString(ownMoney));
        addRenderableWidget(moneyBox);

        setMoneyButton = addRenderableWidget(Button.builder(Component.literal("Set"), button -> submitMoney())
            .bounds(layout.ownOfferX + 52, layout.moneyY, 38, 18)
            .build());

        // Action 5 is sent whether the label reads Accept or Unaccept; the new accepted state
        // comes back in a sync.
        acceptButton = addRenderableWidget(Button.builder(Component.literal("Accept"), button -> PacketDistributor.sendToServer(
            new CloverTradeActionPayload(5, 0, 0, "")))
            .bounds(layout.left + 10, layout.actionY, 88, 18)
            .build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> onClose())
            .bounds(layout.left + 104, layout.actionY, 62, 18)
            .build());

        // The width is at least 38. For example, a chatWidth of 180 gives 126, so the Send button
        // spans chatLeft+135 to chatLeft+175, inside the chat column.
        int chatInputWidth = Math.max(38, layout.chatWidth - 54);
        chatBox = new EditBox(font, layout.chatLeft + 5, layout.chatInputY, chatInputWidth, 18, Component.literal("Trade Chat"));
        chatBox.setMaxLength(120);
        addRenderableWidget(chatBox);
        addRenderableWidget(Button.builder(Component.literal("Send"), button -> submitChat())
            .bounds(layout.chatLeft + 9 + chatInputWidth, layout.chatInputY, 40, 18)
            .build());
        // Sets the Accept label and active state for the payload applied in the constructor.
        refreshButtons();
    }

    public void update(CloverTradeSyncPayload payload) {
        apply(payload);
        // The money box is left alone while it has focus, so a sync does not overwrite what the
        // player is typing.
        if (moneyBox != null && !moneyBox.isFocused()) {
            moneyBox.setValue(Integer.toString(ownMoney));
        }
        refreshButtons();
    }

    public void closeFromServer() {
        // With the flag set, any later onClose call skips sending the cancel action.
        closedByServer = true;
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public void tick() {
        super.tick();
        // The countdown stops at zero, and refreshButtons then re-enables Accept.
        if (acceptLockTicks > 0) {
            acceptLockTicks--;
        }
        refreshButtons();
    }

    // The dim fill at the top of render is the background; super.render must not paint over the panel.
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // This dims the whole screen, because renderBackground is overridden to draw nothing.
        graphics.fill(0, 0, width, height, 0xAA000000);
        Layout layout = layout();
        hoveredStack = ItemStack.EMPTY;

        graphics.fill(layout.left, layout.top, layout.right, layout.bottom, PANEL_BG);
        graphics.fill(layout.left + 2, layout.top + 2, layout.right - 2, layout.bottom - 2, PANEL_INNER);
        // A 2-pixel vertical bar separates the main area from the chat column.
        graphics.fill(layout.chatLeft - 3, layout.top + 6, layout.chatLeft - 1, layout.bottom - 6, 0xFF765A2A);

        graphics.drawCenteredString(font, "Secure Trade", (layout.left + layout.mainRight) / 2, layout.top + 9, GOLD);

        graphics.drawString(font, ownAccepted ? "You - Accepted" : "You - Reviewing",
            layout.ownOfferX, layout.offerTop - 11, ownAccepted ? ACCEPTED : TEXT, false);
        // The partner name is cut to 90 pixels, the width of an offer grid, so it stays above that
        // grid.
        graphics.drawString(font, fit(partnerName, 90),
            layout.partnerOfferX, layout.offerTop - 11, partnerAccepted ? ACCEPTED : TEXT, false);

        drawOffer(graphics, ownItems, layout.ownOfferX, layout.offerTop, mouseX, mouseY);
        drawOffer(graphics, partnerItems, layout.partnerOfferX, layout.offerTop, mouseX, mouseY);

        graphics.drawString(font, "Your Yul: " + wallet, layout.ownOfferX, layout.offerTop + GRID_HEIGHT + 2, GOLD, false);
        graphics.drawString(font, partnerAccepted ? "Accepted" : "Reviewing",
            layout.partnerOfferX, layout.offerTop + GRID_HEIGHT + 2, partnerAccepted ? ACCEPTED : MUTED, false);
        graphics.drawString(font, partnerMoney + " Yul", layout.partnerOfferX, layout.moneyY + 5, GOLD, false);

        graphics.drawString(font, "Inventory", layout.inventoryX, layout.inventoryY - 11, TEXT, false);
        drawInventory(graphics, layout, mouseX, mouseY);
        drawChat(graphics, layout);

        // Widgets are drawn over the panel, and the tooltip comes last so it sits on top of
        // everything.
        super.render(graphics, mouseX, mouseY, partialTick);
        if (!hoveredStack.isEmpty()) {
            graphics.renderTooltip(font, hoveredStack, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so clicks on boxes and buttons never reach the slot checks.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // Only the left (0) and right (1) buttons act, and a right click is sent as 1 in the third
        // field.
        if (button != 0 && button != 1) {
            return false;
        }
        Layout layout = layout();
        // Only the player's own offer grid is clickable. Clicks on the partner grid fall through
        // and return false.
        int offerSlot = slotAt(layout.ownOfferX, layout.offerTop, OFFER_COLUMNS, OFFER_ROWS, mouseX, mouseY);
        if (offerSlot >= 0) {
            PacketDistributor.sendToServer(new CloverTradeActionPayload(3, offerSlot, button == 1 ? 1 : 0, ""));
            return true;
        }

        // This returns a player inventory index, 9 to 35 for the main grid or 0 to 8 for the
        // hotbar.
        int inventorySlot = inventorySlotAt(layout, mouseX, mouseY);
        if (inventorySlot >= 0) {
            PacketDistributor.sendToServer(new CloverTradeActionPayload(2, inventorySlot, button == 1 ? 1 : 0, ""));
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter or keypad Enter submits the focused box
        if (keyCode == 257 || keyCode == 335) {
            // Chat is checked before money. If neither box has focus, Enter goes to the default
            // key handling.
            if (chatBox != null && chatBox.isFocused()) {
                submitChat();
                return true;
            }
            if (moneyBox != null && moneyBox.isFocused()) {
                submitMoney();
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Action 6 tells the server the player left. It is skipped when the server already closed
        // the trade.
        if (!closedByServer) {
            PacketDistributor.sendToServer(new CloverTradeActionPayload(6, 0, 0, ""));
        }
        // The flag is set so a second onClose call does not send action 6 again.
        closedByServer = true;
        Minecraft.getInstance().setScreen(null);
    }

    private void apply(CloverTradeSyncPayload payload) {
        this.partnerName = payload.partnerName();
        this.ownItems = copyItems(payload.ownItems());
        this.partnerItems = copyItems(payload.partnerItems());
        // Negative amounts from the payload are clamped to 0 here and in the lines below.
        this.ownMoney = Math.max(0, payload.ownMoney());
        this.partnerMoney = Math.max(0, payload.partnerMoney());
        this.wallet = Math.max(0, payload.wallet());
        this.ownAccepted = payload.ownAccepted();
        this.partnerAccepted = payload.partnerAccepted();
        this.acceptLockTicks = Math.max(0, payload.acceptLockTicks());
        // A null chat becomes an empty array, so drawChat can loop over it without a check.
        this.chat = payload.chat() == null ? new String[0] : Arrays.copyOf(payload.chat(), payload.chat().length);
    }

    private void refreshButtons() {
        if (acceptButton != null) {
            String label;
            if (ownAccepted) {
                label = "Unaccept";
            } else if (acceptLockTicks > 0) {
                // For example, 30 ticks gives "Wait 1.5s". Locale.ROOT keeps the decimal point a
                // dot.
                label = String.format(Locale.ROOT, "Wait %.1fs", acceptLockTicks / 20.0);
            } else {
                label = "Accept";
            }
            acceptButton.setMessage(Component.literal(label));
            // The button stays usable while accepted, so the player can unaccept during the lock.
            acceptButton.active = ownAccepted || acceptLockTicks <= 0;
        }
        if (setMoneyButton != null) {
            setMoneyButton.active = true;
        }
    }

    private void submitMoney() {
        if (moneyBox == null) {
            return;
        }
        int amount;
        try {
            // A blank value means 0. Values above int range are clamped, so 9999999999 becomes
            // 2147483647, and unparsable text sends 0.
            long parsed = moneyBox.getValue().isBlank() ? 0L : Long.parseLong(moneyBox.getValue());
            amount = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, parsed));
        } catch (NumberFormatException exception) {
            amount = 0;
        }
        // Action 4 carries the amount in the third field. ownMoney is not changed here.
        PacketDistributor.sendToServer(new CloverTradeActionPayload(4, 0, amount, ""));
    }

    private void submitChat() {
        if (chatBox == null || chatBox.getValue().isBlank()) {
            return;
        }
        // Action 7 carries the text in the last field. The box is then cleared and keeps focus for
        // the next message.
        PacketDistributor.sendToServer(new CloverTradeActionPayload(7, 0, 0, chatBox.getValue()));
        chatBox.setValue("");
        chatBox.setFocused(true);
    }

    private void drawOffer(GuiGraphics graphics, ItemStack[] items, int x, int y, int mouseX, int mouseY) {
        for (int slot = 0; slot < OFFER_COLUMNS * OFFER_ROWS; slot++) {
            // For example, slot 7 gives column 2 and row 1, which is x+36 and y+18.
            int slotX = x + (slot % OFFER_COLUMNS) * SLOT_SIZE;
            int slotY = y + (slot / OFFER_COLUMNS) * SLOT_SIZE;
            // Guards against arrays shorter than 15 entries, which then show empty slots.
            ItemStack stack = slot < items.length ? items[slot] : ItemStack.EMPTY;
            drawSlot(graphics, slotX, slotY, stack, mouseX, mouseY);
        }
    }

    private void drawInventory(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player, no inventory is drawn, but inventorySlotAt still maps clicks over the
        // same area.
        if (minecraft.player == null) {
            return;
        }
        Inventory inventory = minecraft.player.getInventory();
        // The main rows show indices 9 to 35. The hotbar, indices 0 to 8, sits below with a
        // 4-pixel gap, matching inventorySlotAt.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                int slot = 9 + row * 9 + column;
                drawSlot(graphics, layout.inventoryX + column * SLOT_SIZE, layout.inventoryY + row * SLOT_SIZE,
                    inventory.getItem(slot), mouseX, mouseY);
            }
        }
        for (int column = 0; column < 9; column++) {
            drawSlot(graphics, layout.inventoryX + column * SLOT_SIZE, layout.inventoryY + 3 * SLOT_SIZE + 4,
                inventory.getItem(column), mouseX, mouseY);
        }
    }

    private void drawSlot(GuiGraphics graphics, int x, int y, ItemStack stack, int mouseX, int mouseY) {
        graphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, SLOT_BG);
        graphics.fill(x + 1, y + 1, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, SLOT_INNER);
        if (!stack.isEmpty()) {
            graphics.renderItem(stack, x + 1, y + 1);
            graphics.renderItemDecorations(font, stack, x + 1, y + 1);
            // Only non-empty slots set the hover, so empty slots never get a tooltip.
            if (inside(mouseX, mouseY, x, y, SLOT_SIZE, SLOT_SIZE)) {
                hoveredStack = stack;
            }
        }
    }

    private void drawChat(GuiGraphics graphics, Layout layout) {
        graphics.drawCenteredString(font, "Trade Chat", layout.chatLeft + layout.chatWidth / 2, layout.top + 11, GOLD);
        // Lines are drawn upward from above the chat input, 10 pixels each, so the newest lines
        // stay visible and older ones drop off.
        int bottom = layout.chatInputY - 5;
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String message : chat) {
            // Each message wraps to the chat width less padding, and never to less than 40 pixels.
            lines.addAll(font.split(Component.literal(message), Math.max(40, layout.chatWidth - 12)));
        }
        // Drawing stops once the next line would go above top+27, below the chat title.
        for (int i = lines.size() - 1; i >= 0 && bottom >= layout.top + 27; i--) {
            bottom -= 10;
            graphics.drawString(font, lines.get(i), layout.chatLeft + 5, bottom, TEXT, false);
        }
    }

    private int inventorySlotAt(Layout layout, double mouseX, double mouseY) {
        int gridSlot = slotAt(layout.inventoryX, layout.inventoryY, 9, 3, mouseX, mouseY);
        if (gridSlot >= 0) {
            // A grid index from 0 to 26 maps to inventory slots 9 to 35.
            return 9 + gridSlot;
        }

        int hotbarSlot = slotAt(layout.inventoryX, layout.inventoryY + 3 * SLOT_SIZE + 4, 9, 1, mouseX, mouseY);
        // The hotbar index 0 to 8 is used directly as the inventory slot, or -1 when the click is
        // outside.
        return hotbarSlot;
    }

    private int slotAt(int x, int y, int columns, int rows, double mouseX, double mouseY) {
        if (!inside(mouseX, mouseY, x, y, columns * SLOT_SIZE, rows * SLOT_SIZE)) {
            return -1;
        }
        // For example, mouseX at x+40 gives column 40/18 = 2.
        int column = ((int) mouseX - x) / SLOT_SIZE;
        int row = ((int) mouseY - y) / SLOT_SIZE;
        return row * columns + column;
    }

    private Layout layout() {
        // For example, a width of 400 gives min(620, max(300, 388)) = 388. The cap below, to
        // width-4, only matters on screens narrower than about 304 pixels.
        int panelWidth = Math.min(620, Math.max(300, this.width - 12));
        int panelHeight = Math.min(330, Math.max(230, this.height - 12));
        panelWidth = Math.min(panelWidth, this.width - 4);
        panelHeight = Math.min(panelHeight, this.height - 4);
        int left = (this.width - panelWidth) / 2;
        int top = (this.height - panelHeight) / 2;
        int right = left + panelWidth;
        int bottom = top + panelHeight;
        // The chat column is a third of the panel, clamped to 100..180. A 388-pixel panel gives
        // 129.
        int chatWidth = Mth.clamp(panelWidth / 3, 100, 180);
        int chatLeft = right - chatWidth;
        int mainRight = chatLeft - 5;
        int ownOfferX = left + 10;
        // The partner grid is right-aligned in the main area, 10 pixels from the separator.
        int partnerOfferX = mainRight - GRID_WIDTH - 10;
        int offerTop = top + 37;
        int moneyY = offerTop + GRID_HEIGHT + 14;
        int actionY = moneyY + 22;
        // The inventory is centred in the main area but kept at least 8 pixels from the left edge.
        int inventoryX = left + Math.max(8, (mainRight - left - (9 * SLOT_SIZE)) / 2);
        // The inventory and the chat input are anchored to the bottom, so extra height opens space
        // above them.
        int inventoryY = bottom - 80;
        int chatInputY = bottom - 25;
        return new Layout(left, top, right, bottom, mainRight, chatLeft, chatWidth, ownOfferX, partnerOfferX,
            offerTop, moneyY, actionY, inventoryX, inventoryY, chatInputY);
    }

    private String fit(String text, int width) {
        // Text that is too wide is cut to the width less the width of "...", and then "..." is
        // added.
        return this.font.width(text) <= width
            ? text
            : this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // The ranges are half-open, so a point on the right or bottom edge belongs to the next
        // slot.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static ItemStack[] copyItems(ItemStack[] source) {
        // The result always has 15 entries. Extra source entries are dropped, missing or null ones
        // become EMPTY, and the rest are copied with ItemStack.copy.
        ItemStack[] copy = emptyItems();
        if (source == null) {
            return copy;
        }
        for (int i = 0; i < Math.min(copy.length, source.length); i++) {
            copy[i] = source[i] == null ? ItemStack.EMPTY : source[i].copy();
        }
        return copy;
    }

    private static ItemStack[] emptyItems() {
        ItemStack[] items = new ItemStack[OFFER_COLUMNS * OFFER_ROWS];
        Arrays.fill(items, ItemStack.EMPTY);
        return items;
    }

    /**
     * Pixel positions computed by layout(). They are not stored, so each use matches the current
     * screen size.
     */
    private record Layout(
        int left, int top, int right, int bottom, int mainRight,
        int chatLeft, int chatWidth,
        int ownOfferX, int partnerOfferX, int offerTop, int moneyY, int actionY,
        int inventoryX, int inventoryY, int chatInputY
    ) {
    }
}
