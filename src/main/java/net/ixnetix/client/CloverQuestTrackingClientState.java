/*
 * Keeps the latest quest tracking payload per quest id on the client and draws the tracked ones as
 * HUD rows. update and clear fill and reset the map, while drawRows walks a fixed quest order,
 * skips untracked entries and returns how many rows it drew. Both drawRows and count report zero
 * when tracked quests are hidden in the client settings.
 */
package net.ixnetix.client;

import java.util.HashMap;
import java.util.Map;

import net.ixnetix.network.CloverQuestTrackingPayload;
import net.ixnetix.progression.CloverQuestData;
import net.ixnetix.progression.CloverSkillQuestData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.Level;

public final class CloverQuestTrackingClientState {
    /**
     * Keyed by quest id; a newer payload for the same quest replaces the older one.
     */
    private static final Map<Integer, CloverQuestTrackingPayload> TRACKERS = new HashMap<>();

    public static void update(CloverQuestTrackingPayload payload) {
        TRACKERS.put(payload.quest(), payload);
    }

    public static void clear() {
        TRACKERS.clear();
    }

    /**
     * A quest with no payload counts as untracked.
     */
    public static boolean tracked(int quest) {
        return TRACKERS.containsKey(quest) && TRACKERS.get(quest).tracked();
    }

    /**
     * Null until a payload for that quest has arrived.
     */
    public static CloverQuestTrackingPayload state(int quest) {
        return TRACKERS.get(quest);
    }

    public static int count() {
        if (!CloverClientSettings.showTrackedQuests()) return 0;
        // Counts every tracked entry in the map, including quest ids outside the order drawRows
        // uses.
        return (int) TRACKERS.values().stream().filter(CloverQuestTrackingPayload::tracked).count();
    }

    public static int drawRows(GuiGraphics graphics, int x, int y) {
        if (!CloverClientSettings.showTrackedQuests()) return 0;
        // Fixed display order of the trackable quests.
        var minecraft = Minecraft.getInstance();
        var rows = 0;

        for (var quest : new int[]{10, 3, 1, 4, 7, 8, 9, 100, 101, 102, 103, 104, 105}) {
            var state = TRACKERS.get(quest);
            if (state == null || !state.tracked()) continue;
            // Rows stack 48 pixels apart, so with y = 10 the second drawn row starts at 58.
            var row = y + rows++ * 48;
            var firstDungeon = quest == 3;
            var objective = firstDungeon || quest == 9 || quest == 7 || quest == 8 || quest == 10;
            var skill = CloverSkillQuestData.valid(quest);
            graphics.drawString(minecraft.font, firstDungeon ? "First Dungeon"
                            : skill ? CloverSkillQuestData.title(Minecraft.getInstance().player, quest)
                            : quest == 1 ? "Find the Entrance Exam"
                            : CloverQuestData.title(quest), x, row + 1, 0xffffffff, true);
            // State 0 asks the player to speak to someone first, state 1 gives the target
            // coordinates, and any other state reports the target as unavailable; skill and
            // objective quests show their objective text instead.
            var line = state.state() == 0
                    ? quest == 7 ? "Speak to Vanessa first" : "Speak to Mereoleona first"
                    : state.state() == 1
                    ? "X: " + state.x() + "  Y: " + state.y() + "  Z: " + state.z()
                    : quest == 7 ? "Forest location unavailable" : "No exam found in search range";
            graphics.drawString(minecraft.font, minecraft.font.plainSubstrByWidth(skill || objective
                            ? state.objective() : line, 234), x, row + 13, 0xffd0d7df, true);
            if (state.state() == 1 && minecraft.player != null) {
                // Horizontal distance to the block centre: a player at x 0.5, z 0.5 with a target
                // at 3, 4 gets dx 3, dz 4 and 5 blocks.
                var dx = state.x() + 0.5 - minecraft.player.getX();
                var dz = state.z() + 0.5 - minecraft.player.getZ();
                // Only the player's dimension is checked against the Overworld; anywhere else the
                // player is told to return instead of seeing a distance.
                var sameDimension = minecraft.player.level().dimension()
                        .equals(Level.OVERWORLD);
                var distance = sameDimension ? "Distance: "
                        + Math.round(Math.sqrt(dx * dx + dz * dz)) + " blocks"
                        : "Return to the Overworld";
                graphics.drawString(minecraft.font, distance, x, row + 25, 0xffffd45a, true);
            }
            // Progress moves up to the distance line's slot when no coordinates are shown.
            if ((skill || objective) && !state.progress().isEmpty())
                graphics.drawString(minecraft.font, minecraft.font.plainSubstrByWidth(
                                state.progress(), 234), x,
                        row + (state.state() == 1 ? 37 : 25), 0xffffd45a, true);
        }
        return rows;
    }
}
