/*
 * Keeps a player's Clover progression, missions, quests and Gadjah training flags persisted and
 * mirrored to that player's client. The event listeners carry data onto the new entity when the
 * player is cloned, restore the stored copy at login, and re-sync after respawn. The upgrade and
 * setter entry points change CloverProgressionData and then call sync. sync ensures each data
 * store exists, saves the persistent copy, and sends one CloverProgressionSyncPayload holding the
 * whole snapshot.
 */
package net.ixnetix.network;

import net.ixnetix.challenge.CloverChallengeRules;
import net.ixnetix.progression.CloverMissionData;
import net.ixnetix.progression.CloverPlayerPersistentData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverQuestData;
import net.ixnetix.progression.GadjahTraining;
import net.ixnetix.worldgen.CloverYultimVolcanoServerHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverProgressionServerHandler {
    private CloverProgressionServerHandler() {
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        var original = event.getOriginal().getPersistentData();
        if (original.contains("ixnetix_exploration")) {
            event.getEntity().getPersistentData().put("ixnetix_exploration", original.getCompound("ixnetix_exploration").copy());
        }
        if (event.getEntity() instanceof ServerPlayer target) {
            CloverPlayerPersistentData.copyProgressionData(original, target.getPersistentData());
        }
    }

    // Runs before the other login listeners, whose syncs save the player's keys over the stored copy.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CloverPlayerPersistentData.restore(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Attributes are refreshed before getMaxHealth is read, so the full heal uses the
        // recalculated maximum. The challenge health rule is applied in between. When the player
        // is leaving the End after conquering it, the current health is kept instead of being
        // reset.
        if (event.getEntity() instanceof ServerPlayer player) {
            CloverStatServerHandler.refreshAttributes(player);
            CloverChallengeRules.enforceHealth(player);
            if (!event.isEndConquered()) {
                player.setHealth(player.getMaxHealth());
            }
            sync(player);
        }
    }

    /**
     * This overload makes a single purchase.
     */
    public static void upgrade(Player player, int category, int tree, int index) {
        upgrade(player, category, tree, index, 1);
    }

    /**
     * Category 0 buys a stat, 1 buys a mastery and 2 buys a skill node in the given tree. Any
     * other category fails on the first attempt, shows the failure message and still syncs. Calls
     * from a non-server player do nothing.
     */
    public static void upgrade(Player player, int category, int tree, int index, int amount) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // Skill tree 0, nodes 1 and 5, are gated behind Mereoleona trials unless the player is in
        // creative mode. Node 6 needs Gadjah training even in creative. A blocked request shows
        // its reason on the action bar and returns before any sync.
        if (category == 2 && tree == 0 && index == 1 && !serverPlayer.isCreative() && !CloverYultimVolcanoServerHandler.hasCompletedMereoleonaManaSkinTrial(serverPlayer)) {
            serverPlayer.displayClientMessage(Component.literal("Mana Skin requires completing Mereoleona's Strong Magic Region trial."), true);
            return;
        }
        if (category == 2 && tree == 0 && index == 5 && !serverPlayer.isCreative() && !CloverYultimVolcanoServerHandler.hasCompletedMereoleonaManaZoneTrial(serverPlayer)) {
            serverPlayer.displayClientMessage(Component.literal("Mana Zone requires completing Mereoleona's underground hot spring trial."), true);
            return;
        }
        if (category == 2 && tree == 0 && index == 6 && !GadjahTraining.trained(serverPlayer)) {
            serverPlayer.displayClientMessage(Component.literal(GadjahTraining.objective(serverPlayer)), true);
            return;
        }
        int spent = 0;
        // The requested amount is clamped to the range 1 to 100. For example, 0 or -3 buys once
        // and 250 buys 100 times.
        int purchaseCount = Math.max(1, Math.min(amount, 100));
        // Purchasing stops at the first failure. For example, asking for 5 when only 3 succeed
        // leaves spent at 3 and shows no message.
        for (int purchase = 0; purchase < purchaseCount; purchase++) {
            boolean success = switch (category) {
                case 0 -> CloverProgressionData.upgradeStat(serverPlayer, index);
                case 1 -> CloverProgressionData.upgradeMastery(serverPlayer, index);
                case 2 -> CloverProgressionData.upgradeSkillNode(serverPlayer, tree, index);
                default -> false;
            };
            if (!success) {
                break;
            }
            spent++;
        }
        // The failure message appears only when not a single purchase went through.
        if (spent <= 0) {
            serverPlayer.displayClientMessage(Component.literal("Not enough points or requirement missing"), true);
        }
        // Sync runs even when nothing was bought. Mana is re-sent through its own handler.
        sync(serverPlayer);
        CloverMagicServerHandler.syncMana(serverPlayer);
    }

    /**
     * Each of these mutators delegates to CloverProgressionData and then calls sync, so the client
     * sees the change at once.
     */
    public static void addXp(ServerPlayer player, int amount) {
        CloverProgressionData.addXp(player, amount);
        sync(player);
    }

    public static void setLevel(ServerPlayer player, int level) {
        CloverProgressionData.setLevel(player, level);
        sync(player);
    }

    public static void setXp(ServerPlayer player, int xp) {
        CloverProgressionData.setXp(player, xp);
        sync(player);
    }

    public static void setPointPool(ServerPlayer player, String pool, int points) {
        CloverProgressionData.setPointPool(player, pool, points);
        sync(player);
    }

    public static void setYul(ServerPlayer player, int amount) {
        CloverProgressionData.setYul(player, amount);
        sync(player);
    }

    public static void setReputation(ServerPlayer player, int amount) {
        CloverProgressionData.setReputation(player, amount);
        sync(player);
    }

    public static void setMerit(ServerPlayer player, int amount) {
        CloverProgressionData.setMerit(player, amount);
        sync(player);
    }

    /**
     * The three ensure calls run before any read so that the getters find initialised data. The
     * persistent copy is saved before sending. The level is read once and reused to compute
     * xpToNext. The arguments must follow the order of the record's components.
     */
    public static void sync(ServerPlayer player) {
        CloverProgressionData.ensure(player);
        CloverMissionData.ensure(player);
        CloverQuestData.ensure(player);
        CloverPlayerPersistentData.save(player);
        int level = CloverProgressionData.level(player);
        PacketDistributor.sendToPlayer(player, new CloverProgressionSyncPayload(
                CloverProgressionData.race(player),
                CloverProgressionData.humanClass(player),
                CloverProgressionData.hybridRaceOne(player),
                CloverProgressionData.hybridRaceTwo(player),
                CloverProgressionData.hybridHumanClass(player),
                CloverProgressionData.kiUnlocked(player),
                level,
                CloverProgressionData.xp(player),
                CloverProgressionData.xpToNext(level),
                CloverProgressionData.statPoints(player),
                CloverProgressionData.masteryPoints(player),
                CloverProgressionData.skillPoints(player),
                CloverProgressionData.yul(player),
                CloverProgressionData.reputation(player),
                CloverProgressionData.merit(player),
                CloverProgressionData.statValues(player),
                CloverProgressionData.masteryValues(player),
                CloverProgressionData.flattenedSkillRanks(player),
                CloverMissionData.stateValues(player),
                CloverMissionData.progressValues(player),
                CloverMissionData.variantValues(player),
                CloverMissionData.tierCompletionValues(player),
                CloverMissionData.refreshTicksRemaining(player),
                CloverQuestData.stateValues(player),
                CloverQuestData.progressValues(player),
                GadjahTraining.assessed(player),
                GadjahTraining.saint(player),
                GadjahTraining.override(player)));
    }
}
