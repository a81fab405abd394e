// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client;

import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The mouse: where it is in the window, and what its wheel does (there is no window system to report either). */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }

    /** The cursor moved to that window position. */
    public void onMove(long window, double x, double y) {
        xpos = x;
        ypos = y;
    }

    /**
     * The wheel turned: an open screen takes it; otherwise InputEvent.MouseScrollingEvent (may cancel it), then
     * the hotbar selection moves one slot against the turn.
     */
    public void onScroll(long window, double xOffset, double yOffset) {
        double scale = (double) minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getWidth();
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(xpos * scale, ypos * scale, xOffset, yOffset);
            return;
        }
        if (minecraft.player == null) return;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(xOffset, yOffset, false, false, false, xpos, ypos)).isCanceled()) return;
        double delta = yOffset == 0.0D ? -xOffset : yOffset;
        if (delta == 0.0D || minecraft.player.isSpectator()) return;
        Inventory inventory = minecraft.player.getInventory();
        inventory.selected = Math.floorMod(inventory.selected - (int) Math.signum(delta), Inventory.getSelectionSize());
    }
}
