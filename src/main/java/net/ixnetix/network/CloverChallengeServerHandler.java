/*
 * Runs the server side of the challenge mode. It lets the world owner or an operator lock in one
 * challenge, enforces that challenge's rules on every player tick, rotates each player's magic on
 * a timer while challenge 0 is active, and records completion when a player reaches the Wizard
 * King rank. All challenge state lives in the per-server CloverChallengeData; the only field here
 * is a tick counter that spaces out broadcasts. A value of -1 means no challenge is active.
 * Clients learn the active id, the ticks left until the next magic change, and the completed set
 * through CloverChallengeSyncPayload, sent by sync to one player or by syncAll to everyone online.
 */
package net.ixnetix.network;

import java.util.Arrays;

import net.ixnetix.challenge.CloverChallengeData;
import net.ixnetix.challenge.CloverChallengeRules;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverMagicClaims;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverChallengeServerHandler {
    private static final String COMPLETION_BLOCKED_NOTICE_KEY = "ixnetix_challenge_completion_blocked_notice";
    /**
     * Counts server ticks since the last periodic broadcast. It only advances while challenge 0 is
     * active and is reset to zero on any other tick.
     */
    private static int timerSyncTicks;

    private CloverChallengeServerHandler() {
    }

    /**
     * Non-server players and invalid ids are ignored silently. A refused request still answers the
     * requester with the current state, so its client can correct whatever it assumed.
     */
    public static void applyWorldCreationChoice(Player player, int challengeId) {
        if (!(player instanceof ServerPlayer serverPlayer) || !CloverChallengeData.isValid(challengeId)) {
            return;
        }

        CloverChallengeData data = CloverChallengeData.get(serverPlayer.server);
        // Only the world owner or an operator may choose the server-wide challenge.
        if (!serverPlayer.server.isSingleplayerOwner(serverPlayer.getGameProfile()) && !serverPlayer.hasPermissions(2)) {
            sync(serverPlayer);
            return;
        }
        // Once a challenge is set it cannot be swapped for a different one. Sending the same id
        // again passes through, and setActiveChallenge then decides whether anything changed.
        if (data.activeChallenge() != -1 && data.activeChallenge() != challengeId) {
            sync(serverPlayer);
            return;
        }

        // Health limits and mana are reapplied to every online player only when the stored
        // challenge actually changed. The broadcast below runs in either case.
        if (data.setActiveChallenge(challengeId)) {
            serverPlayer.sendSystemMessage(Component.literal("Challenge active: " + CloverChallengeData.challengeName(challengeId)));
            for (ServerPlayer participant : serverPlayer.server.getPlayerList().getPlayers()) {
                CloverChallengeRules.enforceHealth(participant);
                CloverMagicServerHandler.syncMana(participant);
            }
        }
        syncAll(serverPlayer.server);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The client-side check keeps the rule enforcement and syncing below on the logical server
        // only.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }

        CloverChallengeData data = CloverChallengeData.get(player.server);
        int activeChallenge = data.activeChallenge();

        // Challenge 0 is the only one that restricts players to challenge magic. It is also the
        // only one whose magic-change timer runs in onServerTick.
        if (activeChallenge == 0) {
            CloverMagicServerHandler.enforceChallengeMagicOnly(player);
        }

        CloverChallengeRules.enforceHealth(player);

        // While any challenge is active, mana is pushed once every 20 ticks. The count uses each
        // player's own tickCount, so players are usually synced on different server ticks.
        if (activeChallenge != -1 && player.tickCount % 20 == 0) {
            CloverMagicServerHandler.syncMana(player);
        }

        checkCompletion(player, data, activeChallenge);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        CloverChallengeData data = CloverChallengeData.get(server);

        // With no timed challenge, the counter is reset so the next run of challenge 0 starts a
        // fresh 20-tick interval.
        if (data.activeChallenge() != 0) {
            timerSyncTicks = 0;
            return;
        }

        // When the timer reports expiry, every player's magic is rotated and broadcast at once,
        // separately from the periodic sync below.
        if (data.tickMagicChangeTimer()) {
            changeMagicForAll(server);
        }

        timerSyncTicks++;
        if (timerSyncTicks >= 20) {
            timerSyncTicks = 0;
            syncAll(server);
        }
    }

    private static void changeMagicForAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            changeMagic(player);
        }
        syncAll(server);
    }

    /**
     * Picks a random magic from the playable origin types this player is allowed to claim, trying
     * to avoid the one already active. After up to 8 rerolls it falls back to the next entry in
     * the list. Example: with choices {3,5,7}, current magic 5, and every roll landing on 5,
     * indexOf returns 1 and (1+1+3)%3 = 2, which selects 7.
     */
    private static void changeMagic(ServerPlayer player) {
        int[] choices = Arrays.stream(challengeMagicChoices())
                .filter(magic -> CloverMagicClaims.allowed(player, magic))
                .toArray();
        // A player with no allowed magic keeps their current magic and gets no popup.
        if (choices.length <= 0) {
            return;
        }

        int currentMagic = CloverMagicServerHandler.getActiveMagicType(player);
        int magicType = choices[player.getRandom().nextInt(choices.length)];
        // With a single choice, rerolling could never produce a different value, so that choice is
        // used even if it repeats the current one.
        if (choices.length > 1) {
            for (int tries = 0; tries < 8 && magicType == currentMagic; tries++) {
                magicType = choices[player.getRandom().nextInt(choices.length)];
            }
            if (magicType == currentMagic) {
                magicType = choices[(indexOf(choices, currentMagic) + 1 + choices.length) % choices.length];
            }
        }

        CloverMagicServerHandler.setChallengeMagic(player, magicType);
        CloverProgressionPopupServerHandler.show(
                player,
                "Challenge Magic Changed",
                CloverMagicData.magicName(magicType),
                -11174
        );
    }

    /**
     * Copies the playable origin magic types into an array, in CloverMagicData's index order.
     */
    private static int[] challengeMagicChoices() {
        int[] choices = new int[CloverMagicData.playableOriginMagicTypeCount()];
        for (int index = 0; index < choices.length; index++) {
            choices[index] = CloverMagicData.playableOriginMagicTypeAt(index);
        }
        return choices;
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Completion is checked every tick but is a no-op when no valid challenge is active or it is
     * already completed. Only a player ranked Wizard King can complete it. The popup goes only to
     * that player, and the broadcast is sent only when markCompleted reports a change.
     */
    private static void checkCompletion(ServerPlayer player, CloverChallengeData data, int activeChallenge) {
        if (!CloverChallengeData.isValid(activeChallenge) || data.completed(activeChallenge)) {
            return;
        }

        if (!"Wizard King".equals(CloverProgressionData.magicKnightRankName(player))) {
            return;
        }

        if (completionBlocked(player)) {
            notifyCompletionBlockedOnce(player, activeChallenge);
            return;
        }

        if (data.markCompleted(activeChallenge)) {
            CloverProgressionPopupServerHandler.show(
                    player,
                    "Challenge Complete",
                    CloverChallengeData.challengeName(activeChallenge),
                    -11174
            );
            syncAll(player.server);
        }
    }

    /**
     * A player is blocked if they have permission level 2 or higher, or are in Creative mode.
     */
    private static boolean completionBlocked(ServerPlayer player) {
        return player.hasPermissions(2) || player.gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    private static void notifyCompletionBlockedOnce(ServerPlayer player, int activeChallenge) {
        // The flag key includes the challenge id, for example with suffix "_0" for challenge 0.
        // Each player is therefore told once per challenge, and the flag is stored in that
        // player's persistent data.
        String key = COMPLETION_BLOCKED_NOTICE_KEY + "_" + activeChallenge;
        if (player.getPersistentData().getBoolean(key)) {
            return;
        }
        player.getPersistentData().putBoolean(key, true);
        player.sendSystemMessage(Component.literal("Challenge completion disabled: cheats or Creative mode are enabled."));
    }

    public static void sync(ServerPlayer player) {
        CloverChallengeData data = CloverChallengeData.get(player.server);
        PacketDistributor.sendToPlayer(player, new CloverChallengeSyncPayload(
                data.activeChallenge(),
                data.magicChangeTicksRemaining(),
                data.completedCopy()
        ));
    }

    /**
     * Builds one payload and sends that same object to every online player.
     */
    private static void syncAll(MinecraftServer server) {
        CloverChallengeData data = CloverChallengeData.get(server);
        CloverChallengeSyncPayload payload = new CloverChallengeSyncPayload(
                data.activeChallenge(),
                data.magicChangeTicksRemaining(),
                data.completedCopy()
        );
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }
}
