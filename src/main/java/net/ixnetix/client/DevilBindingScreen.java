/*
 * Container screen for the altar that draws its panel from plain fills: three offering plates with
 * names, a hint line, and frames around the player inventory slots. Two buttons share one
 * position, and render recomputes their visibility each frame from the menu so at most one shows.
 * "Begin ritual" sends button id 1 to the server through the game mode and closes the screen;
 * "View ritual" only closes it.
 */
package net.ixnetix.client;

import net.ixnetix.ritual.DevilBindingMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class DevilBindingScreen extends AbstractContainerScreen<DevilBindingMenu> {
    /**
     * Translation key prefix; label falls back to the given English text when a key is missing.
     */
    private static final String TEXT = "screen.ixnetix.devil_binding.";
    private static Component label(String key, String fallback) { return Component.translatableWithFallback(TEXT + key, fallback); }
    private Button summon, view;
    /**
     * These sizes set the panel that the base class centres through leftPos and topPos.
     */
    public DevilBindingScreen(DevilBindingMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); imageWidth = 218; imageHeight = 212; }
    /**
     * The summon click is ignored when there is no game mode, since the server could not be told.
     */
    @Override protected void init() { super.init(); summon = addRenderableWidget(Button.builder(label("summon", "Begin ritual"), b -> { if (minecraft != null && minecraft.gameMode != null) { minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1); onClose(); } }).bounds(leftPos + 59, topPos + 87, 100, 19).build()); view = addRenderableWidget(Button.builder(label("view", "View ritual"), b -> onClose()).bounds(leftPos + 59, topPos + 87, 100, 19).build()); }
    @Override protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        int x = leftPos, y = topPos; g.fill(x - 2, y - 2, x + 220, y + 214, 0xFF0A090B); g.fill(x, y, x + 218, y + 212, 0xFF686267); g.fill(x + 1, y + 1, x + 217, y + 211, 0xFF262327); g.fill(x + 5, y + 5, x + 213, y + 111, 0xFF171519); g.fill(x + 12, y + 30, x + 206, y + 31, 0xFF623039);
        // Plate x offsets 43, 100 and 157 put slot centres at 51, 108 and 165, the x positions of
        // the three names drawn in renderLabels.
        plate(g, 43, 0xFF34576B, 0xFF21333D); plate(g, 100, 0xFF58313A, 0xFF382A2C); plate(g, 157, 0xFF644058, 0xFF392839);
        // Frames are drawn only for slots outside slot 0's container, i.e. the player inventory;
        // altar slots sit on the plates instead.
        for (Slot s : menu.slots) if (s.container != menu.getSlot(0).container) { g.fill(x + s.x - 1, y + s.y - 1, x + s.x + 17, y + s.y + 17, 0xFF151316); g.fill(x + s.x, y + s.y, x + s.x + 17, y + s.y + 17, 0xFF655E63); g.fill(x + s.x, y + s.y, x + s.x + 16, y + s.y + 16, 0xFF383238); }
    }
    private void plate(GuiGraphics g, int slotX, int edge, int well) { int x = leftPos + slotX, y = topPos + 46; g.fill(x - 11, y - 9, x + 27, y + 20, edge); g.fill(x - 9, y - 7, x + 25, y + 18, 0xFF100F12); g.fill(x - 1, y - 1, x + 17, y + 17, edge); g.fill(x, y, x + 16, y + 16, well); }
    @Override protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawCenteredString(font, title, 109, 14, 0xE9DDD0); g.drawCenteredString(font, label("lilith", "Lilith"), 51, 67, 0x9BDCF0); g.drawCenteredString(font, label("liebe", "Liebe"), 108, 67, 0xD6A0A3); g.drawCenteredString(font, label("naamah", "Naamah"), 165, 67, 0xE8A1C7);
        // The hint shows only while slot 0 is empty and no twin ritual runs, and its text depends
        // on whether relics are present.
        if (!menu.getSlot(0).hasItem() && !menu.twinRitualActive()) g.drawCenteredString(font, menu.hasRelics() ? label("twin_offer", "Use both relics to summon the twins") : label("offerings", "Offer a relic or Anti-Magic sword"), 109, 77, 0xAAA0A4);
        g.drawString(font, playerInventoryTitle, 28, 111, 0xBDB3B6, false); g.drawCenteredString(font, label("return", "The altar returns your offerings."), 109, 201, 0xA79CA1);
    }
    /**
     * Summon shows when relics are present and no twin ritual runs; view shows otherwise, and only
     * if slot 0 holds an item or the twin ritual is active.
     */
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) { summon.visible = menu.hasRelics() && !menu.twinRitualActive(); view.visible = !summon.visible && (menu.getSlot(0).hasItem() || menu.twinRitualActive()); super.render(g, mouseX, mouseY, partial); renderTooltip(g, mouseX, mouseY); }
}
