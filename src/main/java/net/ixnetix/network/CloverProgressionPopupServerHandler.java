/*
 * Turns server-side progression events into popup text and sends each one to a single player as a
 * CloverProgressionPopupPayload. Every helper passes through `show`, which skips a null player.
 * Each event kind uses a fixed color constant, and regular and squad mission completions share
 * `MISSION_COLOR`.
 */
package net.ixnetix.network;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverProgressionPopupServerHandler {
    public static final int LEVEL_COLOR = -11937281;
    public static final int RANK_COLOR = -11174;
    public static final int MISSION_COLOR = -9248632;
    public static final int QUEST_COLOR = -3695105;

    private CloverProgressionPopupServerHandler() {
    }

    public static void showLevelUp(ServerPlayer player, int level) {
        show(player, "Level Up", "Level " + level + " reached", LEVEL_COLOR);
    }

    /**
     * For level 5 with 3 stat, 0 mastery and 1 skill point, this builds "Level 5 reached | +3
     * Stat, +1 Skill". If no count is positive, the text matches the shorter overload.
     */
    public static void showLevelUp(ServerPlayer player, int level, int statPoints, int masteryPoints, int skillPoints) {
        StringBuilder rewards = new StringBuilder("Level ").append(level).append(" reached");
        if (statPoints > 0 || masteryPoints > 0 || skillPoints > 0) {
            rewards.append(" | ");
            // Tracks whether an earlier reward was written, so a comma goes only between entries
            // and never before the first.
            boolean wrote = false;
            if (statPoints > 0) {
                rewards.append("+").append(statPoints).append(" Stat");
                wrote = true;
            }
            if (masteryPoints > 0) {
                if (wrote) {
                    rewards.append(", ");
                }
                rewards.append("+").append(masteryPoints).append(" Mastery");
                wrote = true;
            }
            if (skillPoints > 0) {
                if (wrote) {
                    rewards.append(", ");
                }
                // `wrote` is not updated here because skill is the last possible entry.
                rewards.append("+").append(skillPoints).append(" Skill");
            }
        }
        show(player, "Level Up", rewards.toString(), LEVEL_COLOR);
    }

    public static void showRankUp(ServerPlayer player, String rank) {
        show(player, "Rank Up", rank, RANK_COLOR);
    }

    public static void showMissionComplete(ServerPlayer player, String missionTitle) {
        show(player, "Mission Complete", missionTitle, MISSION_COLOR);
    }

    public static void showSquadMissionComplete(ServerPlayer player, String missionTitle) {
        show(player, "Squad Mission Complete", missionTitle, MISSION_COLOR);
    }

    public static void showQuestComplete(ServerPlayer player, String questTitle) {
        show(player, "Quest Complete", questTitle, QUEST_COLOR);
    }

    /**
     * Only the player is null-checked here; a null title or subtitle is turned into an empty
     * string and length-capped when the payload is encoded.
     */
    public static void show(ServerPlayer player, String title, String subtitle, int color) {
        if (player == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new CloverProgressionPopupPayload(title, subtitle, color));
    }
}
