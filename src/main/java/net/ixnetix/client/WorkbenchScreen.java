/*
 * Client-side screen for the workbench menu; the static handler binds it to the menu type at
 * client setup. Buttons talk to the server only by sending a numeric id through the inventory
 * button-click packet: a tool's list index selects that tool, 100 crafts and 200 reforges. Each
 * tick reads the menu's odds, selected tool and slot 6 to enable or disable buttons. Drawing is
 * layered: renderBg paints panels and slot frames, renderLabels writes text relative to the panel
 * corner, and render adds tool icons, names and hover tooltips on top. init must run before
 * containerTick, because it creates the craft button.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ixnetix.workbench.WorkbenchMenu;
import net.ixnetix.workbench.WorkbenchMenus;
import net.ixnetix.workbench.WorkbenchRules;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Subscribes on the mod event bus and only on the physical client, so screen registration never
 * runs on a dedicated server.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class WorkbenchScreen extends AbstractContainerScreen<WorkbenchMenu> {

    /**
     * Null until init runs; containerTick dereferences it.
     */
    private Button craft;
    /**
     * One button per WorkbenchRules.TOOLS entry, with list index equal to the tool id that the
     * button sends.
     */
    private final List<Button> tools = new ArrayList<>();

    public WorkbenchScreen(WorkbenchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // super.init centres leftPos and topPos using this 320x260 size, which is also the area
        // renderBg fills.
        imageWidth = 320;
        imageHeight = 260;
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent e) {
        e.register(WorkbenchMenus.TYPE.get(), WorkbenchScreen::new);
    }

    /**
     * Ids are interpreted by the server-side menu; nothing is sent while the client has no game
     * mode.
     */
    private void send(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(Component.literal("Reforge"), b -> send(200))
                .bounds(leftPos + 12, topPos + 208, 60, 20).build());
        // init can run again for the same screen, for example on resize, so old buttons are
        // dropped before the list is rebuilt.
        tools.clear();
        for (int i = 0; i < WorkbenchRules.TOOLS.size(); i++) {
            // Copied into an effectively final local so each lambda captures its own index.
            int tool = i;
            // Rows are 15 pixels apart from topPos + 31, so tool 3 sits at topPos + 76; the label
            // stays empty because render draws the icon and name.
            tools.add(addRenderableWidget(Button.builder(Component.empty(), b -> send(tool))
                    .bounds(leftPos + 12, topPos + 31 + i * 15, 93, 15)
                    .tooltip(Tooltip.create(Component.literal(WorkbenchRules.TOOLS.get(i).name()))).build()));
        }
        craft = addRenderableWidget(Button.builder(Component.literal("Craft tool"), b -> send(100))
                .bounds(leftPos + 213, topPos + 91, 95, 20)
                .tooltip(Tooltip.create(Component.literal("Consumes all deposited materials to craft the selected tool.")))
                .build());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Crafting is allowed only when the odds report every ingredient present and slot 6 is
        // empty.
        craft.active = menu.odds().ready() && !menu.getSlot(6).hasItem();
        for (int i = 0; i < tools.size(); i++) {
            // The current tool's button is disabled so it cannot be selected again; all others
            // stay clickable.
            tools.get(i).active = i != menu.selected();
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
        int x = leftPos;
        int y = topPos;
        // Filling one pixel beyond each edge of the 320x260 panel leaves a one-pixel border after
        // the next fill covers the inside.
        g.fill(x - 1, y - 1, x + 321, y + 261, 0xFF4C8D9B);
        g.fill(x, y, x + 320, y + 260, 0xFF111B25);
        g.fill(x, y, x + 320, y + 29, 0xFF1C303D);
        g.fill(x + 108, y + 35, x + 309, y + 87, 0xFF0B131D);
        g.fill(x + 109, y + 116, x + 309, y + 158, 0xFF172734);
        for (Slot s : menu.slots) {
            // An 18x18 frame behind a 16x16 well; slot coordinates are relative to the panel, and
            // slot 6 gets a brighter frame.
            g.fill(x + s.x - 1, y + s.y - 1, x + s.x + 17, y + s.y + 17, s.index == 6 ? 0xFF69C9CC : 0xFF4B5E6C);
            g.fill(x + s.x, y + s.y, x + s.x + 16, y + s.y + 16, 0xFF09121B);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        WorkbenchRules.Odds o = menu.odds();
        g.drawString(font, "MAGIC TOOL WORKBENCH", 12, 11, 0xDBF5F5, false);
        g.drawString(font, "Recipe [?]", 250, 11, 0x91DED1, false);
        g.drawString(font, "Materials", 121, 36, 0x9AB5C6, false);
        g.drawString(font, "Result", 256, 36, 0x9AB5C6, false);
        g.drawString(font, "→", 213, 60, 0x71D2D0, false);
        // success is a fraction, so 0.375 prints "Success 37.5%"; Locale.ROOT keeps a dot as the
        // decimal separator.
        g.drawString(font, o.ready() ? String.format(Locale.ROOT, "Success %.1f%%", o.success() * 100) : "Missing ingredients",
                112, 94, 0x91DED1, false);
        g.drawString(font, o.ready() ? "Recipe complete" : "Hover Recipe above", 112, 105, 0xA6AFBA, false);
        // Tools 6, 7, 9 and 10 come in a single version without rarity tiers
        if (menu.selected() == 6 || menu.selected() == 7 || menu.selected() == 9 || menu.selected() == 10) {
            g.drawString(font, WorkbenchRules.TOOLS.get(menu.selected()).name(), 115, 123, 0x91DED1, false);
            g.drawString(font, "One version - no rarity tiers", 115, 137, 0xD3DDE5, false);
        } else {
            // Lays out six tiers on a 3x2 grid: i = 4 gives column 115 + 64 = 179 and row 122 + 18
            // = 140.
            for (int i = 0; i < 6; i++) {
                int col = 115 + (i % 3) * 64;
                int row = 122 + (i / 3) * 18;
                g.drawString(font, WorkbenchRules.RARITIES[i], col, row, COLORS[i], false);
                // Values under 0.01% would round to "0.00%", so 0.00005 (0.005%) prints "<0.01%".
                g.drawString(font, o.rarity()[i] * 100 < .01 ? "<0.01%"
                        : String.format(Locale.ROOT, "%.2f%%", o.rarity()[i] * 100), col, row + 8, 0xD3DDE5, false);
            }
        }
        g.drawString(font, "Inventory", 115, 161, 0x9AB5C6, false);
        // Status 1 shows the success line; every other status shows the consumption hint, and
        // status 2 also colours the text red.
        String message = switch (menu.status()) {
            case 1 -> "Success! Take your tool.";
            default -> menu.selected() == 6 || menu.selected() == 7 || menu.selected() == 9 || menu.selected() == 10
                    ? "All inputs consumed. One version."
                    : "All inputs consumed. Extra materials boost rarity.";
        };
        // x = 160 is the horizontal middle of the 320-pixel panel.
        g.drawCenteredString(font, message, 160, 249, menu.status() == 2 ? 0xF09898 : 0x9FBEC9);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Background, widgets and labels are drawn first, so the icons, names and tooltips below
        // appear on top.
        super.render(g, mx, my, partial);
        for (int i = 0; i < tools.size(); i++) {
            Button b = tools.get(i);
            g.renderItem(WorkbenchRules.result(i, 0), b.getX() + 3, b.getY() + 1);
            // The name is cut to 69 pixels so it fits inside the 93-pixel button after the
            // 22-pixel icon offset.
            g.drawString(font, font.plainSubstrByWidth(WorkbenchRules.TOOLS.get(i).name(), 69),
                    b.getX() + 22, b.getY() + 4, i == menu.selected() ? 0x79E4DB : 0xE1E9EF, false);
            if (i == menu.selected()) {
                g.fill(b.getX(), b.getY(), b.getX() + 2, b.getY() + 17, 0xFF79E4DB);
            }
        }
        // The hovered slot's item tooltip is drawn before the custom tooltips below.
        renderTooltip(g, mx, my);
        // This hotspot spans x 246 to 315 and y 4 to 27, covering the "Recipe [?]" header label
        // drawn at (250, 11).
        if (mx >= leftPos + 246 && mx < leftPos + 316 && my >= topPos + 4 && my < topPos + 28) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(WorkbenchRules.TOOLS.get(menu.selected()).name() + " recipe"));
            for (WorkbenchRules.Ingredient ingredient : WorkbenchRules.recipe(menu.selected())) {
                // have is compared with the required count to colour each line green or red.
                int have = ingredient.available(menu.materials);
                lines.add(Component.literal(ingredient.count() + " x " + ingredient.name() + " (" + have + "/" + ingredient.count() + ")")
                        .withStyle(have >= ingredient.count() ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
            lines.add(Component.literal("Extra materials improve the craft."));
            g.renderComponentTooltip(font, lines, mx, my);
        }
        // Skipped while a slot is hovered, so the item tooltip is not covered by the materials
        // hint.
        if (mx >= leftPos + 110 && mx < leftPos + 205 && my >= topPos + 35 && my < topPos + 87 && hoveredSlot == null) {
            g.renderTooltip(font, Component.literal("Blue/red crystals, iron, copper, gold, lapis, redstone, amethyst, diamonds, emeralds, netherite."), mx, my);
        }
    }

    /**
     * Indexed in parallel with WorkbenchRules.RARITIES, one colour for each of the six tiers.
     */
    private static final int[] COLORS = {0xBABFC7, 0x75CF8B, 0x6CABF0, 0xC38AF4, 0xF0BE65, 0xF17992};
}
