/*
 * Turns qualifying hostile hits, kills and cancelled enemy spells into a Liebe bond percentage,
 * stored as experience in the player's social-data profile at 20 points per percent up to 2000.
 * The damage and death handlers and the public cancelled hook all feed practice. practice checks
 * eligibility, applies per-minute and per-enemy caps, saves the gain and resyncs clients when the
 * whole percent changes. Other code reads percent, tiers and the multipliers to scale Union forms.
 */
package net.ixnetix.progression;

import net.ixnetix.entity.DummyEntity;
import net.ixnetix.entity.MarsEntity;
import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.ixnetix.network.CloverBlackCrescentHandler;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.CloverMagicBulletHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverProgressionServerHandler;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.network.CloverScaledSpellDamage;
import net.ixnetix.network.CloverSpiritServerHandler;
import net.ixnetix.ritual.LiebeContract;
import net.ixnetix.ritual.LiebePowerLock;
import net.ixnetix.social.CloverSocialData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverLiebeBond {
    public static final String XP = "liebe_bond_experience";
    private static CompoundTag data(ServerPlayer player) { return CloverSocialData.get(player.server).profile(player.getUUID()); }

    public static int percent(ServerPlayer player) {
        if (!LiebeContract.bound(player)) return 0;
        var data = data(player);
        // A missing value is seeded on first read: earned node 31 gives 50% (1000 points), node 30
        // gives 25% (500), otherwise 0, and the save is marked dirty so the seed persists.
        if (!data.contains(XP)) {
            int starting = CloverAntiMagicTree.earned(player, 31) ? 50 : CloverAntiMagicTree.earned(player, 30) ? 25 : 0;
            data.putDouble(XP, starting * 20.0D);
            CloverSocialData.get(player.server).setDirty();
        }
        // The cast truncates, so 519 points read as 25%, and any stored value outside 0..2000
        // clamps to 0 or 100.
        return (int) Math.clamp(data.getDouble(XP) / 20.0D, 0.0D, 100.0D);
    }
    public static boolean active(Player player) { return player instanceof ServerPlayer sp && LiebeContract.bound(sp) && CloverAntiMagicTree.active(sp) && !LiebePowerLock.active(sp); }
    public static int tiers(Player player) { return active(player) ? percent((ServerPlayer) player) / 10 : 0; }
    public static boolean union(int form) { return form == 2 || form == 3; }
    /**
     * Only forms 2 and 3 at exactly 100% bond get 1.25 times duration here and 0.80 times drain
     * below; everything else returns 1.0, so callers can multiply unconditionally.
     */
    public static double durationMultiplier(ServerPlayer player, int form) { return union(form) && active(player) && percent(player) == 100 ? 1.25D : 1.0D; }
    public static double drainMultiplier(ServerPlayer player, int form) { return union(form) && active(player) && percent(player) == 100 ? 0.80D : 1.0D; }

    private static boolean training(ServerPlayer player) { return active(player) && player.isAlive() && !player.isCreative() && !player.isSpectator() && CloverGrimoireSlotHandler.hasGrimoire(player); }
    private static boolean enemy(ServerPlayer player, LivingEntity target) {
        return target instanceof Enemy && !(target instanceof DummyEntity) && target != player
                && !target.isAlliedTo(player) && !CloverBlackCrescentHandler.friendly(player, target);
    }
    private static boolean antiHit(ServerPlayer player, DamageSource source) {
        // Hits made while the magic-bullet handler is applying damage never count; otherwise
        // scaled spell damage, magic or indirect-magic damage, or a direct hit by the player with
        // an Anti-Magic weapon in the main hand qualifies.
        return !CloverMagicBulletHandler.applyingDamage() && (CloverScaledSpellDamage.applyingDamage()
                || source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.getDirectEntity() == player && CloverAntiMagicWeaponCutHandler.isAntiMagicWeapon(player.getMainHandItem()));
    }

    public static void practice(ServerPlayer player, LivingEntity target, double base) { practice(player, target, base, false); }
    /**
     * victory is true only for MarsEntity kills, which may request up to 60 and bypass the minute
     * and per-enemy budgets.
     */
    private static void practice(ServerPlayer player, LivingEntity target, double base, boolean victory) {
        if (!Double.isFinite(base) || base <= 0.0D || !training(player) || !enemy(player, target)) return;
        int old = percent(player);
        if (old >= 100) return;
        var data = data(player);
        var extra = player.getPersistentData();
        long now = player.serverLevel().getGameTime();
        // The minute window in the player's persistent data restarts when it is missing, when game
        // time has run backwards, or once 1200 ticks have passed since it opened.
        if (!extra.contains("liebe_bond_window") || now < extra.getLong("liebe_bond_window") || now - extra.getLong("liebe_bond_window") >= 1200L) {
            extra.putLong("liebe_bond_window", now);
            extra.putDouble("liebe_bond_minute", 0.0D);
        }
        // Per-enemy progress lives on the target, keyed by this player's UUID, so each player has
        // a separate allowance on the same mob.
        String key = "liebe_bond_enemy_" + player.getUUID();
        var enemyData = target.getPersistentData();
        double requested = victory ? Math.min(base, 60.0D) : Math.min(base, 15.0D);
        // Ordinary gain is the least of 15, what remains of the 40-per-minute budget, and the
        // enemy allowance minus what this player already drew from it; with 35 used this minute, a
        // 15 request yields at most 5.
        double gain = victory ? requested : Math.min(requested, Math.min(40.0D - extra.getDouble("liebe_bond_minute"),
                CloverSpiritBondTraining.enemyAllowance(target) - enemyData.getDouble(key)));
        // Exhausted budgets make gain zero or negative, so nothing is written.
        if (gain <= 0.0D) return;
        if (!victory) { extra.putDouble("liebe_bond_minute", extra.getDouble("liebe_bond_minute") + gain); enemyData.putDouble(key, enemyData.getDouble(key) + gain); }
        data.putDouble(XP, Math.min(2000.0D, data.getDouble(XP) + gain));
        CloverSocialData.get(player.server).setDirty();
        int value = percent(player);
        if (value != old) {
            CloverSpiritServerHandler.sync(player);
            CloverMagicServerHandler.syncMana(player);
            CloverProgressionServerHandler.sync(player);
            // Each crossed threshold sends its own message: a jump from 20% to 55% sends both the
            // 25% and 50% lines.
            for (int threshold : new int[]{25, 50, 100}) if (old < threshold && value >= threshold)
                player.sendSystemMessage(Component.literal("Liebe bond: " + threshold + "%. " + (threshold == 100 ? "Union mastered: longer duration and lower drain." : "Bond milestone reached; all existing Union training requirements still apply.")));
        }
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        if (!(event.getNewDamage() > 0.0F) || !(event.getSource().getEntity() instanceof ServerPlayer player) || !antiHit(player, event.getSource())) return;
        // Damage is capped at the victim's max health first, so overkill counts as no more than
        // the victim's full health.
        practice(player, event.getEntity(), CloverSpiritBondTraining.spellPractice(Math.min(event.getEntity().getMaxHealth(), event.getNewDamage())));
    }

    /**
     * Lowest priority lets earlier listeners cancel the death before anything is awarded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void victory(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getSource().getEntity() instanceof ServerPlayer player && training(player) && enemy(player, event.getEntity()) && antiHit(player, event.getSource())) {
            String done = "liebe_bond_victory_" + player.getUUID();
            // A per-player flag on the dying entity means a repeated death event for the same
            // entity awards that player nothing more.
            if (event.getEntity().getPersistentData().getBoolean(done)) return;
            event.getEntity().getPersistentData().putBoolean(done, true);
            practice(player, event.getEntity(), CloverSpiritBondTraining.victoryPractice(event.getEntity()), event.getEntity() instanceof MarsEntity);
        }
    }

    public static void cancelled(ServerPlayer player, Entity spell) {
        // The flag on the spell credits each projectile once, however often it is cancelled.
        if (spell == null || spell.getPersistentData().getBoolean("liebe_bond_cancelled") || !training(player)) return;
        var owner = CloverProjectileInteractions.owner(spell);
        if (owner == null || owner.equals(player.getUUID())) return;
        // The owner must be a LivingEntity loaded in the player's level that passes the enemy
        // check; the flat 4 points still face the ordinary caps.
        if (player.serverLevel().getEntity(owner) instanceof LivingEntity foe && enemy(player, foe)) {
            spell.getPersistentData().putBoolean("liebe_bond_cancelled", true);
            practice(player, foe, 4.0D);
        }
    }
}
