/*
 * Container screen for the booth menu, drawn entirely with flat fills and text and one toggle
 * button. Pressing the button sends button id 0 for this container through the client game mode.
 * Its label is recomputed from the client copy of the booth's enabled flag on init and on every
 * container tick, so it changes only once that value is updated on the client. The energy bar and
 * text lines read the same booth fields each frame.
 */
package net.ixnetix.client;

import net.ixnetix.booth.EiliaBoothEntity;
import net.ixnetix.booth.EiliaBoothMenu;
import net.ixnetix.booth.EiliaBoothRegistry;
import net.ixnetix.workbench.WorkbenchRules;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EiliaBoothScreen extends AbstractContainerScreen<EiliaBoothMenu> {
    private Button toggle;

    public EiliaBoothScreen(EiliaBoothMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // These dimensions match the hard-coded fills in renderBg.
        imageWidth = 220;
        imageHeight = 216;
    }

    @SubscribeEvent public static void register(RegisterMenuScreensEvent e) {
        e.register((MenuType) EiliaBoothRegistry.MENU.get(), (menu, inv, title) -> new EiliaBoothScreen((EiliaBoothMenu) menu, inv, title));
    }

    @Override protected void init() {
        super.init();
        toggle = addRenderableWidget(Button.builder(Component.empty(), b -> {
            // No click is sent when there is no game mode.
            if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
        }).bounds(leftPos + 146, topPos + 8, 64, 20).build());
        // init runs again when the screen is rebuilt, so the new button is labelled straight away.
        refresh();
    }

    private void refresh() {
        toggle.setMessage(Component.literal(menu.booth.enabled ? "Enabled" : "Disabled"));
    }

    @Override protected void containerTick() { super.containerTick(); refresh(); }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
        int x = leftPos, y = topPos;
        // Filling a rectangle one pixel larger before the panel leaves a one-pixel border.
        g.fill(x - 1, y - 1, x + 221, y + 217, 0xFF5CA990);
        g.fill(x, y, x + 220, y + 216, 0xFF101F23);
        g.fill(x, y, x + 220, y + 32, 0xFF1F3B39);
        g.fill(x + 12, y + 50, x + 208, y + 58, 0xFF091614);
        // Bar width is 196·energy/10000 in integer maths, multiplied first; energy 2500 gives 49
        // pixels.
        g.fill(x + 12, y + 50, x + 12 + 196 * menu.booth.energy / 10000, y + 58, 0xFF5CEC93);
        // Each slot gets an 18-pixel frame and a 16-pixel well at its own position.
        for (Slot slot : menu.slots) {
            g.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, 0xFF42665C);
            g.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, 0xFF0B151B);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        EiliaBoothEntity b = menu.booth;
        g.drawString(font, title, 12, 14, 0xD9FFF0, false);
        g.drawString(font, "Magic: " + b.energy + " / 10000", 12, 37, 0x9AE5C4, false);
        g.drawString(font, "Blue or red crystals", 48, 70, 0xD2E8DF, false);
        g.drawString(font, "+1,000 magic each", 48, 81, 0x8DB9AA, false);
        g.drawString(font, WorkbenchRules.RARITIES[b.rarity] + " | " + b.healingPercent + "% HP/sec", 12, 99, 0xB1DCCA, false);
        g.drawString(font, "20 magic/sec + 10 per healing", 12, 111, 0x8DB9AA, false);
        // Active status wins over enabled; the line is centred at x 110, half the panel width.
        g.drawCenteredString(font, b.active ? "Healing field active" : b.enabled ? "Insert crystals to begin" : "Healing field disabled", 110, 205, b.active ? 0x71E5AA : 0xC5B78C);
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        // Drawn after the rest so tooltips appear on top.
        renderTooltip(g, mx, my);
    }
}
