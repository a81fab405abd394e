/*
 * Runs a quest action requested by a client. Actions 1 and 2 turn tracking on or off and return
 * early, while action 0 tries a claim. After a claim attempt, the player sees an action-bar
 * message, and progression and mana are synced back.
 */
package net.ixnetix.network;

import net.ixnetix.progression.CloverQuestData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class CloverQuestServerHandler {
    private CloverQuestServerHandler() {}

    public static void handleAction(Player player, int quest, int action) {
        // Any player that is not a ServerPlayer is ignored, so nothing changes and nothing is
        // synced.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        // Action 1 starts tracking, action 2 stops it
        if (action == 1 || action == 2) {
            CloverQuestTrackingServerHandler.setTracked(serverPlayer, quest, action == 1);
            return;
        }
        boolean changed = switch (action) {
            case 0 -> CloverQuestData.claim(serverPlayer, quest);
            default -> false;
        };
        // Unknown action codes also end up here as unchanged, so they show the requirement-missing
        // message and still trigger both syncs.
        if (changed) serverPlayer.displayClientMessage(Component.literal("Story quest complete: " + CloverQuestData.title(quest)), true);
        else serverPlayer.displayClientMessage(Component.literal("Story quest requirement missing"), true);
        CloverProgressionServerHandler.sync(serverPlayer); CloverMagicServerHandler.syncMana(serverPlayer);
    }
}
