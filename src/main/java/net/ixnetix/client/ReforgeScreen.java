/*
 * Client screen for the reforge workbench menu, registered on the mod event bus when menu screens
 * are registered. Each button sends an integer id to the server through the player's game mode.
 * Every tick the screen reads the menu's synced state (pending, selected, ready, budget, sequence)
 * to relabel, show or disable buttons. A change in the sequence number starts a three-second
 * shader animation. Labels and hover tooltips recompute stats, odds and ranges from ReforgeRules
 * for the tool in input slot 0 on each frame.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ixnetix.workbench.ReforgeMenu;
import net.ixnetix.workbench.ReforgeRules;
import net.ixnetix.workbench.WorkbenchMenus;
import net.ixnetix.workbench.WorkbenchRules;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ReforgeScreen extends AbstractContainerScreen<ReforgeMenu> {
    /**
     * Text colours indexed by rarity tier, so tier values must stay within 0 to 5.
     */
    private static final int[] COLORS = {0xBABFC7, 0x75CF8B, 0x6CABF0, 0xC38AF4, 0xF0BE65, 0xF17992};
    private Button start;
    private Button less;
    private Button more;
    private Button back;
    private final List<Button> stats = new ArrayList<>();
    private int lastSequence;
    private long began;

    /**
     * The panel is 400 by 300 pixels. Seeding lastSequence from the menu means opening the screen
     * does not replay an animation; only a later change does.
     */
    public ReforgeScreen(ReforgeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 400;
        imageHeight = 300;
        lastSequence = menu.sequence();
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(WorkbenchMenus.REFORGE.get(), (menu, inventory, title) -> new ReforgeScreen(menu, inventory, title));
    }

    /**
     * The id reaches the server-side menu's button handler, which decides what it means.
     */
    private void send(int id) {
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    /**
     * Positions are relative to leftPos and topPos, which super.init sets, so this must only be
     * called after it; every button is 18 pixels tall.
     */
    private Button button(String name, int x, int y, int w, int id) {
        return addRenderableWidget(Button.builder(Component.literal(name), press -> send(id)).bounds(leftPos + x, topPos + y, w, 18).build());
    }

    @Override
    protected void init() {
        super.init();
        // init can run more than once for the same screen, so the list is emptied first or stale
        // buttons would remain and shift the stat indices.
        stats.clear();
        back = button("Craft", 8, 7, 52, 200);
        // Five stat rows 18 pixels apart from y 42, whose ids 0 to 4 equal the stat index; the
        // hover check in render relies on this spacing.
        for (int i = 0; i < 5; i++) stats.add(button("", 10, 42 + i * 18, 145, i));
        start = button("Reforge", 264, 170, 125, 100);
        less = button("-", 318, 107, 24, 60);
        more = button("+", 358, 107, 24, 61);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // A new sequence number from the server starts the reforge animation
        if (lastSequence != menu.sequence()) {
            lastSequence = menu.sequence();
            began = System.currentTimeMillis();
        }
        // Recomputed every tick, so swapping the tool relabels the rows at once.
        List<ReforgeRules.Stat> list = ReforgeRules.stats(menu.input.getItem(0));
        for (int i = 0; i < stats.size(); i++) {
            Button statButton = stats.get(i);
            // Rows beyond the tool's stat count are hidden, so an empty slot hides all five.
            statButton.visible = i < list.size();
            // The stat already selected stays disabled, and all rows lock while a reforge is
            // pending.
            statButton.active = !menu.pending() && i != menu.selected();
            if (i < list.size()) {
                ReforgeRules.Stat s = list.get(i);
                statButton.setMessage(Component.literal(ReforgeRules.name(s.id()) + " " + ReforgeRules.value(s)));
            }
        }
        start.active = menu.ready();
        more.active = less.active = back.active = !menu.pending();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        // A one-pixel border around the panel, then the body, then a 29-pixel header band.
        graphics.fill(x - 1, y - 1, x + 401, y + 301, 0xFF4C8D9B);
        graphics.fill(x, y, x + 400, y + 300, 0xFF111B25);
        graphics.fill(x, y, x + 400, y + 29, 0xFF1C303D);
        // began is 0 until the first sequence change, so nothing plays before then; after that the
        // effect runs for 3000 ms.
        if (began > 0 && System.currentTimeMillis() - began < 3000) {
            // Flushing first submits the queued fills so the shader quad draws over them in order.
            graphics.flush();
            // Elapsed time is passed in seconds, e.g. 1500 ms gives 1.5.
            ReforgeShader.draw(graphics, x + 125, y + 35, x + 275, y + 135, 0x79E5DB, (System.currentTimeMillis() - began) / 1000F);
        }
        for (Slot slot : menu.slots) {
            // The tool slot, index 0, gets a plain backdrop only while empty; other slots always
            // get a border with a dark 16-pixel inner square.
            if (slot.index == 0) {
                if (!slot.hasItem()) graphics.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, 0xFF4B5E6C);
            } else {
                graphics.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, 0xFF4B5E6C);
                graphics.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, 0xFF09121B);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel's top-left corner.
        graphics.drawString(font, "REFORGE MAGIC TOOLS", 128, 12, 0xDBF5F5, false);
        graphics.drawString(font, "Choose a stat", 12, 32, 0x9AB5C6, false);
        graphics.drawCenteredString(font, "Tool", 200, 33, 0x9AB5C6);
        graphics.drawCenteredString(font, "Crystals", 350, 60, 0x9AB5C6);
        graphics.drawCenteredString(font, "Use " + menu.budget(), 350, 133, 0x91DED1);
        List<ReforgeRules.Stat> list = ReforgeRules.stats(menu.input.getItem(0));
        // An index outside the tool's stat list, including when there is no tool, falls to the
        // prompt below.
        if (menu.selected() < list.size()) {
            ReforgeRules.Stat s = list.get(menu.selected());
            int tier = ReforgeRules.tier(menu.input.getItem(0), s.id());
            // While pending, the title shows progress text instead of the stat name, coloured by
            // the stat's current tier.
            graphics.drawCenteredString(font, menu.pending() ? "REFORGING..." : ReforgeRules.name(s.id()), 210, 139, menu.pending() ? 0xC8FFFF : COLORS[tier]);
            graphics.drawString(font, "Minimum: " + ReforgeRules.minimum(menu.input.getItem(0), s.id()) + " crystals", 12, 148, 0x91DED1, false);
            graphics.drawString(font, "Hover for exact odds and ranges", 12, 164, 0x91DED1, false);
            int y = 212 - 6;
            graphics.drawString(font, "Possible stat rolls", 286, y, 0xDBF5F5, false);
            // Sums each option's probability into its rarity, giving per-rarity totals for the
            // odds column.
            double[] rarityOdds = new double[WorkbenchRules.RARITIES.length];
            for (var opt : ReforgeRules.options(menu.input.getItem(0), menu.selected(), menu.budget()).entrySet()) {
                int rarity = ReforgeRules.statTier(opt.getKey());
                rarityOdds[rarity] += opt.getValue();
                String label = WorkbenchRules.RARITIES[rarity] + "  " + ReforgeRules.name(opt.getKey());
                graphics.pose().pushPose();
                // Each option row sits 11 pixels below the last, the first at y 217.
                graphics.pose().translate(286, y += 11, 0);
                // Shrink long labels to fit the column
                float scale = Math.min(1F, 110F / font.width(label));
                graphics.pose().scale(scale, scale, 1F);
                graphics.drawString(font, label, 0, 0, COLORS[rarity], false);
                graphics.pose().popPose();
            }
            graphics.drawString(font, "Stat rarity odds", 9, 212 - 6, 0xDBF5F5, false);
            for (int i = 0; i < rarityOdds.length; i++) {
                // Rows start at y 217, level with the first roll row in the right column.
                int row = 206 + 4 + 7 + i * 11;
                // Locale.ROOT keeps a dot as the decimal mark; 0.125 becomes "12.5%".
                String chance = String.format(Locale.ROOT, "%.1f%%", rarityOdds[i] * 100D);
                graphics.drawString(font, WorkbenchRules.RARITIES[i], 9, row, COLORS[i], false);
                // Right-aligned so the percentages end at x 112.
                graphics.drawString(font, chance, 112 - font.width(chance), row, COLORS[i], false);
            }
        } else {
            graphics.drawCenteredString(font, "Insert a tool to begin", 210, 139, 0xBAC4D0);
        }
        graphics.drawCenteredString(font, "Tool rarity sets strength. Crystals improve rolls.", 200, 195, 0xDAB09B);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        super.render(graphics, mouseX, mouseY, partial);
        renderTooltip(graphics, mouseX, mouseY);
        List<ReforgeRules.Stat> list = ReforgeRules.stats(menu.input.getItem(0));
        // Without a valid selection both hover tooltips are skipped, including the stat-row one.
        if (menu.selected() >= list.size()) return;
        // Hover area from x 10 to 253 and y 159 to 185, relative to the panel.
        if (mouseX >= leftPos + 10 && mouseX < leftPos + 253 && mouseY >= topPos + 159 && mouseY < topPos + 185) {
            ArrayList<Component> lines = new ArrayList<>();
            for (var opt : ReforgeRules.options(menu.input.getItem(0), menu.selected(), menu.budget()).entrySet()) {
                // Ranges use the tool's own tier, not the option's rarity.
                int[] range = ReforgeRules.range(menu.input.getItem(0), opt.getKey(), ReforgeRules.toolTier(menu.input.getItem(0)));
                lines.add(Component.literal(String.format(Locale.ROOT, "%s %.1f%% (%d-%d)", ReforgeRules.name(opt.getKey()), opt.getValue() * 100D, range[0], range[1])));
            }
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
        if (mouseX >= leftPos + 10 && mouseX < leftPos + 155 && mouseY >= topPos + 42 && mouseY < topPos + 132) {
            // Row index from the offset, e.g. 60 pixels below row start gives row 3.
            int i = (mouseY - topPos - 42) / 18;
            if (i < list.size()) {
                ReforgeRules.Stat s = list.get(i);
                ArrayList<Component> lines = new ArrayList<>();
                lines.add(Component.literal("Current: " + WorkbenchRules.RARITIES[ReforgeRules.tier(menu.input.getItem(0), s.id())]));
                int t = ReforgeRules.toolTier(menu.input.getItem(0));
                int[] range = ReforgeRules.range(menu.input.getItem(0), s.id(), t);
                lines.add(Component.literal(WorkbenchRules.RARITIES[t] + " tool: " + range[0] + "-" + range[1]));
                graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
            }
        }
    }
}
