/*
 * Tracks a server-sent mission that points the player to the Grimoire Tower and draws it as a
 * panel in the top-left of the HUD. update replaces every field from the payload and can show a
 * popup through CloverProgressionPopupState, and clear resets all fields. render, locationText and
 * distanceText all read the same static fields.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverGrimoireTowerMissionPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;

public final class CloverGrimoireTowerMissionClientState {
    private static boolean active;
    private static boolean hasTarget;
    private static int targetX;
    private static int targetY;
    private static int targetZ;

    private CloverGrimoireTowerMissionClientState() {
    }

    public static void update(CloverGrimoireTowerMissionPayload payload) {
        active = payload.active();
        // The target is treated as absent while inactive, even though the coordinates are still
        // copied.
        hasTarget = active && payload.hasTarget();
        targetX = payload.x();
        targetY = payload.y();
        targetZ = payload.z();
        // The popup appears only when the payload is both active and flagged to announce.
        if (active && payload.announce()) {
            CloverProgressionPopupState.show("New Mission Received", "Visit the Grimoire Tower", 0xFF72E088);
        }
    }

    public static void clear() {
        active = false;
        hasTarget = false;
        targetX = 0;
        targetY = 0;
        targetZ = 0;
    }

    public static boolean active() {
        return active;
    }

    public static boolean hasTarget() {
        return active && hasTarget;
    }

    public static String locationText() {
        // This checks the raw target flag and not active, so it can still show coordinates while
        // inactive.
        return hasTarget
                ? "X: " + targetX + "  Y: " + targetY + "  Z: " + targetZ
                : "Locating nearest tower...";
    }

    public static String distanceText(Player player) {
        if (!hasTarget() || player == null) {
            return "";
        }
        // Adding 0.5 aims at the block centre, and the distance is horizontal only, ignoring Y.
        // For example, a target at x=10, z=0 with the player at 3.5, 0 gives dx=7, which yields
        // "Distance: 7 blocks".
        double dx = targetX + 0.5D - player.getX();
        double dz = targetZ + 0.5D - player.getZ();
        return "Distance: " + Math.round(Math.sqrt(dx * dx + dz * dz)) + " blocks";
    }

    public static void render(GuiGraphics graphics, Minecraft minecraft) {
        if (!active || minecraft.player == null) {
            return;
        }

        Font font = minecraft.font;
        String title = "MISSION";
        String objective = "Visit the Grimoire Tower";
        String location = hasTarget
                ? "X: " + targetX + "  Y: " + targetY + "  Z: " + targetZ
                : "Locating nearest tower...";
        // The panel is at least 166 wide and otherwise fits the wider text line plus 20 of
        // padding.
        int width = Math.max(166, Math.max(font.width(objective), font.width(location)) + 20);
        int left = 10;
        int top = 10;
        // A height of 45 fits the three text rows drawn at offsets 7, 19 and 31.
        int bottom = top + 45;

        graphics.fill(left, top, left + width, bottom, 0xC80A1018);
        graphics.fill(left, top, left + width, top + 2, 0xFF72E088);
        // Draws a thin vertical accent bar to the left of the text.
        graphics.fill(left + 6, top + 7, left + 8, bottom - 7, 0xFF72E088);
        graphics.drawString(font, title, left + 13, top + 7, 0xFF72E088, true);
        graphics.drawString(font, objective, left + 13, top + 19, 0xFFFFFFFF, true);
        graphics.drawString(font, location, left + 13, top + 31, 0xFFD0D7DF, true);
    }
}
