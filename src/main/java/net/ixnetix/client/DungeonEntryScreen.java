/*
 * Non-pausing screen, built from a server payload, where the player picks how to enter a dungeon
 * gate: alone, with the nearby players listed in the payload, or not at all. Every way out goes
 * through choose, which sends an Action carrying the payload's token and a mode, 0 alone, 1 group
 * or -1 cancel, then clears the screen. Layout is computed from the window size in both init and
 * render so the buttons and the drawn panel line up.
 */
package net.ixnetix.client;

import net.ixnetix.dungeon.DungeonGateEntryPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DungeonEntryScreen extends Screen {
    private final DungeonGateEntryPayload data;
    public DungeonEntryScreen(DungeonGateEntryPayload data) { super(Component.literal("Dungeon Expedition")); this.data = data; }
    public static void open(DungeonGateEntryPayload data) { Minecraft.getInstance().setScreen(new DungeonEntryScreen(data)); }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * The panel is 360 wide, shrunk to keep an 8 pixel margin in narrow windows.
     */
    private int panelWidth() { return Math.min(360, width - 16); }
    @Override protected void init() {
        int left = (width - panelWidth()) / 2, top = height / 2;
        addRenderableWidget(Button.builder(Component.literal("Enter alone"), b -> choose(0)).bounds(left + 16, top + 23, panelWidth() - 32, 20).build());
        // The group button is disabled when the payload lists no names.
        Button group = addRenderableWidget(Button.builder(Component.literal("Enter with nearby players (" + data.names().size() + ")"), b -> choose(1)).bounds(left + 16, top + 48, panelWidth() - 32, 20).build()); group.active = !data.names().isEmpty();
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose()).bounds(left + 16, top + 76, panelWidth() - 32, 20).build());
    }
    /**
     * Clears the screen with setScreen(null) rather than onClose, since onClose routes back here.
     */
    private void choose(int mode) { PacketDistributor.sendToServer(new DungeonGateEntryPayload.Action(data.token(), mode)); minecraft.setScreen(null); }
    /**
     * Escape and Cancel both send mode -1, so the server always receives an answer for the token.
     */
    @Override public void onClose() { choose(-1); }
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int left = (width - panelWidth()) / 2, top = height / 2; g.fill(0, 0, width, height, 0x99101A2B); g.fill(left, top - 100, left + panelWidth(), top + 108, 0xF0142135); g.fill(left, top - 100, left + panelWidth(), top - 98, 0xFF4DB9ED); g.drawCenteredString(font, title, width / 2, top - 85, 0xFF8BDCFF); g.drawCenteredString(font, "Choose who enters with you", width / 2, top - 65, 0xFFEEEEEE); g.drawCenteredString(font, "Nearby players must stay within 10 blocks.", width / 2, top - 47, 0xFFADBED0);
        // Names are wrapped to the button width, and only the first three lines are drawn.
        String names = data.names().isEmpty() ? "Nobody nearby" : String.join(", ", data.names()); var lines = font.split(Component.literal(names), panelWidth() - 32); for (int i = 0; i < Math.min(3, lines.size()); i++) g.drawString(font, lines.get(i), left + 16, top - 28 + i * 10, 0xFFD5E5EF);
        super.render(g, mouseX, mouseY, partial);
    }
    /**
     * Left empty so the default background is skipped; render draws its own dim overlay.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {}
}
