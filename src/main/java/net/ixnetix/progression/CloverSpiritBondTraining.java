/*
 * Grants Bond experience to a player who has an active bond power when they fight or kill hostile
 * mobs. The damage handler turns spell damage a player deals into practice through spellPractice.
 * It also grants a small amount when a player is hit by a living attacker within 200 ticks of
 * their own last attack. The death handler gives a victory award once per player per enemy. Every
 * grant goes through award, which checks eligibility, applies a rolling 1200-tick window capped at
 * 40 and a per-enemy allowance, then adds the result to CloverSpiritData and syncs the client when
 * the bond percent changes.
 */
package net.ixnetix.progression;

import net.ixnetix.entity.DummyEntity;
import net.ixnetix.network.CloverMagicBulletHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverScaledSpellDamage;
import net.ixnetix.network.CloverSpiritServerHandler;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Practice Bond from spellcasting and earned hostile victories, without healing or passive farms. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverSpiritBondTraining {
    /**
     * Game time at which the player's current 1200-tick practice window opened, kept in the
     * player's persistent data.
     */
    private static final String WINDOW = "ixnetix_spirit_practice_window";
    /**
     * Practice earned within the current window; award refuses anything beyond 40.
     */
    private static final String SPENT = "ixnetix_spirit_practice_spent";

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0 || CloverMagicBulletHandler.applyingDamage()) return;
        var source = event.getSource();
        if (source.getEntity() instanceof ServerPlayer caster && (CloverScaledSpellDamage.applyingDamage()
                || source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC))) {
            // Capping at the victim's max health keeps overkill from inflating practice: 50 damage
            // on a 20-health mob counts as 20, giving 5 + 1 = 6.
            double effective = Math.min(event.getEntity().getMaxHealth(), event.getNewDamage());
            practice(caster, event.getEntity(), spellPractice(effective), true);
        } else if (event.getEntity() instanceof ServerPlayer player && source.getEntity() instanceof LivingEntity enemy) {
            var d = player.getPersistentData();
            if (d.contains("ixnetix_spirit_practice_attack") && player.serverLevel().getGameTime()
                    - d.getLong("ixnetix_spirit_practice_attack") <= 200) {
                practice(player, enemy, Math.min(2D, event.getNewDamage() * .25D), false);
            }
        }
    }

    /**
     * The first 5 damage counts one for one, and each 5 damage past 15 adds one more, up to 5
     * extra, so the result never exceeds 10: 3 gives 3, 10 gives 5, 40 gives 10.
     */
    public static double spellPractice(double damage) {
        return damage <= 0 ? 0 : Math.min(5, damage) + Math.min(5, Math.max(0, damage - 15) / 5);
    }

    public static double victoryPractice(LivingEntity enemy) {
        if (enemy instanceof net.ixnetix.entity.MarsEntity) return 60;
        // A tenth of max health clamped to 2..15, so 20 health gives 2 and 300 gives 15.
        return Math.clamp(enemy.getMaxHealth() / 10.0, 2.0, 15.0);
    }

    /**
     * Total non-boss practice one player may earn from one enemy, tracked on the enemy itself: max
     * health clamped to 20..60, or 120 for MarsEntity.
     */
    public static double enemyAllowance(LivingEntity enemy) {
        return enemy instanceof net.ixnetix.entity.MarsEntity ? 120 : Math.clamp(enemy.getMaxHealth(), 20, 60);
    }

    /**
     * Lowest priority lets earlier listeners cancel the death first, and canceled deaths are
     * skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void victory(LivingDeathEvent event) {
        if (event.isCanceled() || CloverMagicBulletHandler.applyingDamage()
                || !(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        var enemy = event.getEntity();
        if (!eligible(player, enemy)) return;
        // The per-player flag on the enemy limits a single enemy to one victory award for each
        // player, even if the death event fires again.
        String key = "ixnetix_spirit_victory_" + player.getUUID();
        if (enemy.getPersistentData().getBoolean(key)) return;
        enemy.getPersistentData().putBoolean(key, true);
        // MarsEntity kills pass bossVictory, so their 60 bypasses both the window budget and the
        // enemy allowance.
        award(player, enemy, victoryPractice(enemy), true, enemy instanceof net.ixnetix.entity.MarsEntity);
    }

    private static boolean eligible(ServerPlayer player, LivingEntity enemy) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator()
                && enemy instanceof Enemy && !(enemy instanceof DummyEntity) && !enemy.isAlliedTo(player)
                && !CloverBondPower.activeKey(player).isEmpty();
    }

    /**
     * Drops non-finite or non-positive amounts and clamps a single grant to 10. The victory path
     * calls award directly, so its award of up to 15 is not clamped here.
     */
    public static void practice(ServerPlayer player, LivingEntity enemy, double amount, boolean attack) {
        if (!Double.isFinite(amount) || amount <= 0) return;
        award(player, enemy, Math.min(amount, 10), attack);
    }

    private static void award(ServerPlayer player, LivingEntity enemy, double amount, boolean attack) {
        award(player, enemy, amount, attack, false);
    }

    private static void award(ServerPlayer player, LivingEntity enemy, double amount, boolean attack, boolean bossVictory) {
        if (!eligible(player, enemy)) return;
        var d = player.getPersistentData();
        long now = player.serverLevel().getGameTime();
        // The attack timestamp is written before the caps are checked, so an attack refreshes the
        // defense timer even when it earns nothing.
        if (attack) d.putLong("ixnetix_spirit_practice_attack", now);
        // Opens a fresh window when none exists, when game time has gone backwards, or after 1200
        // ticks.
        if (!d.contains(WINDOW) || now < d.getLong(WINDOW) || now - d.getLong(WINDOW) >= 1200) {
            d.putLong(WINDOW, now);
            d.putDouble(SPENT, 0);
        }
        var target = enemy.getPersistentData();
        String key = "ixnetix_spirit_practice_" + player.getUUID();
        // Non-boss gain is the least of the amount, the window budget left (40 minus spent) and
        // the allowance left on this enemy. For example, amount 6 with spent 37 and an enemy
        // allowance of 20 already 10 used gives 3.
        double earned = bossVictory ? amount : Math.min(amount, Math.min(
                40 - d.getDouble(SPENT), enemyAllowance(enemy) - target.getDouble(key)));
        if (earned <= 0) return;
        if (!bossVictory) {
            d.putDouble(SPENT, d.getDouble(SPENT) + earned);
            target.putDouble(key, target.getDouble(key) + earned);
        }
        var data = CloverSpiritData.get(player.server);
        // addBondExperience reports true only when the whole bond percent changes, so milestones,
        // mana and spirit state are resynced only then.
        if (data.addBondExperience(player.getUUID(), earned)) {
            CloverSpiritServerHandler.refreshMilestones(player);
            CloverMagicServerHandler.syncMana(player);
            CloverSpiritServerHandler.sync(player);
        }
    }
}
