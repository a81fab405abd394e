/*
 * Tracks the requirements for Devil Union and True Devil Union, keeping counters in the player's
 * social-data profile. It counts post-contract hostile kills, kills and combat seconds while
 * transformation 2 is active, and Anti-Magic spent. Damage events record an in-memory fight per
 * player, and the 20-tick player tick turns a still-valid fight into one combat second. Each
 * counter update captures ready before and after, messaging the player only on the transition to
 * ready. requirements renders the same rules as progress text.
 */
package net.ixnetix.progression;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverBlackCrescentHandler;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.CloverProgressionServerHandler;
import net.ixnetix.network.CloverSpiritServerHandler;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.ixnetix.ritual.LiebeContract;
import net.ixnetix.ritual.LiebePowerLock;
import net.ixnetix.social.CloverSocialData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverLiebeProgression {
    /**
     * Holds the latest hostile the player exchanged damage with and the game tick after which the
     * fight stops counting; a newer fight overwrites it.
     */
    private record Fight(LivingEntity target, long until) {}
    /**
     * Held only in memory, so fights in progress are not saved.
     */
    private static final Map<UUID, Fight> FIGHTS = new HashMap<>();

    private static CompoundTag data(ServerPlayer player) { return CloverSocialData.get(player.server).profile(player.getUUID()); }
    public static boolean master(ServerPlayer player) { return LiebeContract.kind(player).equals("master"); }
    public static int victories(ServerPlayer player) { return data(player).getInt("liebe_contract_victories"); }
    public static int unionVictories(ServerPlayer player) { return data(player).getInt("liebe_union_victories"); }
    public static int combatSeconds(ServerPlayer player) { return data(player).getInt("liebe_union_seconds"); }
    public static int spent(ServerPlayer player, boolean trueUnion) { return Math.max(0, data(player).getInt(trueUnion ? "liebe_union_spent" : "liebe_contract_spent")); }
    public static int spendingGoal(ServerPlayer player, boolean trueUnion) { return trueUnion ? (master(player) ? 50_000 : 25_000) : (master(player) ? 1_000 : 10_000); }

    public static void recordSpent(ServerPlayer player, int amount) {
        if (player == null || amount <= 0 || !training(player)) return;
        // Readiness is captured before the spend so notifyReady messages only when this spend is
        // what completed a goal.
        boolean du = ready(player, false);
        boolean tdu = ready(player, true);
        // Sums in long and caps at one billion so large totals cannot overflow int; spending in
        // Union also counts toward the contract total.
        data(player).putInt("liebe_contract_spent", (int) Math.min(1_000_000_000L, (long) spent(player, false) + amount));
        if (union(player)) data(player).putInt("liebe_union_spent", (int) Math.min(1_000_000_000L, (long) spent(player, true) + amount));
        CloverSocialData.get(player.server).setDirty();
        notifyReady(player, du, tdu);
        // Rather than syncing on every spend, tick flushes this flag at the next 20-tick boundary,
        // so a burst of spending costs one sync.
        player.getPersistentData().putBoolean("liebe_training_dirty", true);
    }
    private static boolean training(ServerPlayer player) { return player.isAlive() && !player.isCreative() && !player.isSpectator() && LiebeContract.bound(player) && !LiebePowerLock.active(player) && CloverAntiMagicTree.active(player) && CloverGrimoireSlotHandler.hasGrimoire(player); }
    /**
     * Only transformation 2 counts here, unlike CloverLiebeBond.union, which also accepts form 3.
     */
    private static boolean union(ServerPlayer player) { return CloverTransformationServerHandler.activeTransformationId(player) == 2; }
    private static boolean hostile(ServerPlayer player, LivingEntity target) { return target != player && target instanceof Enemy && !target.isAlliedTo(player) && !CloverBlackCrescentHandler.friendly(player, target); }

    public static boolean ready(ServerPlayer player, boolean trueUnion) {
        // Both levels need a bound contract, a grimoire, a bond of 25% (Devil Union) or 50%
        // (True), and the matching spending goal.
        if (!LiebeContract.bound(player) || !CloverGrimoireSlotHandler.hasGrimoire(player) || CloverLiebeBond.percent(player) < (trueUnion ? 50 : 25)) return false;
        if (spent(player, trueUnion) < spendingGoal(player, trueUnion)) return false;
        // Since && binds before ||, a master needs only 5 victories, while others need 50
        // victories, level 25 and node 27.
        if (!trueUnion) return victories(player) >= (master(player) ? 5 : 50) && (master(player) || CloverProgressionData.level(player) >= 25 && CloverAntiMagicTree.unlocked(player, 27));
        // True Devil Union adds node 30 and level 35, plus 100 Union victories and 300 combat
        // seconds, raised to 200 and 600 for a master.
        return CloverAntiMagicTree.unlocked(player, 30) && CloverProgressionData.level(player) >= 35 && unionVictories(player) >= (master(player) ? 200 : 100) && combatSeconds(player) >= (master(player) ? 600 : 300);
    }
    public static String requirements(ServerPlayer player) {
        if (!LiebeContract.bound(player)) return "Defeat Liebe and choose a contract to begin Union training.";
        // The text shown depends only on whether nodes 30 and 31 are unlocked, not on ready, so
        // progress keeps showing until the node is taken.
        if (!CloverAntiMagicTree.unlocked(player, 30)) return "DU: " + CloverLiebeBond.percent(player) + "/25% bond. " + victories(player) + "/" + (master(player) ? 5 : 50) + " post-contract hostile victories with Anti-Magic." + (master(player) ? " No level or Black Form gate." : " Requires level 25 and Black Form.") + " Anti-Magic: " + spent(player, false) + "/" + spendingGoal(player, false) + " spent. 2 skill points.";
        if (!CloverAntiMagicTree.unlocked(player, 31)) return "True DU: " + CloverLiebeBond.percent(player) + "/50% bond. " + unionVictories(player) + "/" + (master(player) ? 200 : 100) + " victories in DU; " + combatSeconds(player) + "/" + (master(player) ? 600 : 300) + " combat seconds in DU; " + spent(player, true) + "/" + spendingGoal(player, true) + " Anti-Magic spent in DU. Level 35; 2 points.";
        return "Devil Union and True Devil Union unlocked.";
    }
    private static void changed(ServerPlayer player) { CloverSocialData.get(player.server).setDirty(); CloverSpiritServerHandler.sync(player); CloverProgressionServerHandler.sync(player); }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0.0F) return;
        // A fight is opened or refreshed for 100 ticks both when the player in Union hits a
        // hostile and when a hostile's hit lands on the player.
        if (event.getSource().getEntity() instanceof ServerPlayer player && training(player) && union(player) && hostile(player, event.getEntity())) FIGHTS.put(player.getUUID(), new Fight(event.getEntity(), player.serverLevel().getGameTime() + 100L));
        if (event.getEntity() instanceof ServerPlayer player && event.getSource().getEntity() instanceof LivingEntity target && training(player) && union(player) && hostile(player, target)) FIGHTS.put(player.getUUID(), new Fight(target, player.serverLevel().getGameTime() + 100L));
    }
    @SubscribeEvent
    public static void victory(LivingDeathEvent event) {
        // Every hostile kill by a training player counts; kills in Union also count as Union
        // victories, both capped at one million.
        if (event.getSource().getEntity() instanceof ServerPlayer player && training(player) && hostile(player, event.getEntity())) {
            boolean du = ready(player, false), tdu = ready(player, true);
            data(player).putInt("liebe_contract_victories", Math.min(1_000_000, victories(player) + 1));
            if (union(player)) data(player).putInt("liebe_union_victories", Math.min(1_000_000, unionVictories(player) + 1));
            notifyReady(player, du, tdu); changed(player);
        }
    }
    private static void notifyReady(ServerPlayer player, boolean du, boolean tdu) {
        // Messages fire only on a false-to-true transition, and only while the matching node, 30
        // or 31, is still locked.
        if (!du && ready(player, false) && !CloverAntiMagicTree.unlocked(player, 30)) player.sendSystemMessage(Component.literal("Liebe: We are ready for Devil Union. Unlock it in the Anti-Magic tree."));
        if (!tdu && ready(player, true) && !CloverAntiMagicTree.unlocked(player, 31)) player.sendSystemMessage(Component.literal("True Devil Union training complete. Unlock it in the Anti-Magic tree."));
    }
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Runs once per 20 player ticks, so each pass equals one second of combat.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        if (player.getPersistentData().getBoolean("liebe_training_dirty")) { player.getPersistentData().remove("liebe_training_dirty"); changed(player); }
        Fight fight = FIGHTS.get(player.getUUID());
        if (fight == null) return;
        // The fight ends when training or Union stops, the 100-tick window lapses, the target dies
        // or is in another level, or it is more than 32 blocks away (1024 is 32 squared).
        if (!training(player) || !union(player) || fight.until < player.serverLevel().getGameTime() || !fight.target.isAlive() || fight.target.level() != player.level() || fight.target.distanceToSqr(player) > 1024.0D) { FIGHTS.remove(player.getUUID()); return; }
        boolean tdu = ready(player, true);
        data(player).putInt("liebe_union_seconds", Math.min(1_000_000, combatSeconds(player) + 1));
        // Passing true for du skips the Devil Union check, since combat seconds only feed True
        // Devil Union.
        notifyReady(player, true, tdu); changed(player);
    }
    /**
     * Removing entries here keeps the map from holding targets for players who have left.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { FIGHTS.remove(event.getEntity().getUUID()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { FIGHTS.clear(); }
}
