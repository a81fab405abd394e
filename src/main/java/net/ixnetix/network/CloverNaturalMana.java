/*
 * Keeps a per-player natural mana pool as a double in persistent data under KEY, which tick must
 * update on every server tick. When allowed fails, tick zeroes the pool. While a mana method or
 * mana zone is active it grows toward capacity, and otherwise it bleeds away. stored and available
 * clamp the pool and report zero unless the player is allowed and gathering. withdraw spends this
 * pool before any other source, withdrawForSpell then draws only the uncovered shortfall from
 * CloverElsdocia, and death clears the pool.
 */
package net.ixnetix.network;

import net.ixnetix.challenge.CloverChallengeRules;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.ritual.LiebePowerLock;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverNaturalMana {
    public static final String KEY = "ixnetix_mana_method_natural";

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Removing the key resets the pool, since a missing double reads back as 0.
        if (event.getEntity() instanceof ServerPlayer player) player.getPersistentData().remove(KEY);
    }

    public static boolean mastered(ServerPlayer player) {
        return CloverProgressionData.skillNodeRank(player, 3, 35) > 0;
    }

    public static boolean node(ServerPlayer player, int id) {
        return CloverProgressionData.skillNodeRank(player, 3, id) > 0;
    }

    public static boolean gathering(ServerPlayer player) {
        return CloverSkillCooldownServerHandler.isManaMethodActive(player)
                || CloverSkillCooldownServerHandler.isManaZoneActive(player);
    }

    public static boolean zoneMastered(ServerPlayer player) {
        return node(player, 17);
    }

    public static int capacity(ServerPlayer player) {
        // Tiers are checked from the highest down, so the best unlocked node wins. For example,
        // maxMana 200 with only node 34 gives 350. The product is capped at Integer.MAX_VALUE
        // before the int cast.
        double multiplier = mastered(player) || zoneMastered(player) ? 2.0
                : node(player, 34) ? 1.75
                : node(player, 32) ? 1.5 : 1.0;
        return (int) Math.min(Integer.MAX_VALUE, CloverProgressionData.maxMana(player) * multiplier);
    }

    public static int refillTicks(ServerPlayer player) {
        // This is the number of ticks to fill an empty pool at full rate, so a lower value fills
        // faster.
        return mastered(player) || zoneMastered(player) ? 800
                : node(player, 33) ? 1000
                : node(player, 31) ? 1100 : 1200;
    }

    public static boolean allowed(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator()
                && !CloverMagicServerHandler.usesAntiMagic(player)
                && CloverMagicServerHandler.getActiveMagicType(player) >= 0
                && !CloverChallengeRules.finite(player)
                && !CloverSoulChainHandler.active(player)
                && !LiebePowerLock.active(player);
    }

    public static int stored(ServerPlayer player) {
        // The value is clamped to the range 0 to capacity, so a stored value above a capacity that
        // has since dropped is never reported.
        return (int) Math.max(0, Math.min(capacity(player),
                player.getPersistentData().getDouble(KEY)));
    }

    public static int available(ServerPlayer player) {
        return allowed(player) && gathering(player) ? stored(player) : 0;
    }

    public static int total(ServerPlayer player) {
        // The sources are summed as a long and capped, so large balances cannot wrap around past
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, CloverMagicServerHandler
                .getCurrentMana(player) + (long) available(player)
                + CloverElsdocia.available(player));
    }

    public static void tick(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        double value = data.getDouble(KEY);
        if (!allowed(player)) value = 0.0D;
        else if (gathering(player)) {
            // The gain is capacity/refillTicks per tick, cut to a quarter while zone-release
            // recovery is running and the release itself is inactive. For example, capacity 350
            // over 1000 ticks adds 0.35 per tick, or 0.0875 when cut.
            double weatherLoss = CloverManaZoneRelease.recovery(player) > 0
                    && !CloverManaZoneRelease.active(player) ? 0.25D : 1.0D;
            value = Math.min(capacity(player), value + (capacity(player) / (double) refillTicks(player))
                    * weatherLoss);
        } else value = Math.max(0.0D, value - capacity(player) / 100.0D);
        data.putDouble(KEY, value);
    }

    public static int withdraw(ServerPlayer player, int amount) {
        int requested = Math.max(0, amount);
        // Only the amount that is currently available is drawn. A negative amount draws nothing
        // and is returned unchanged as the remainder.
        int natural = Math.min(requested, available(player));
        player.getPersistentData().putDouble(KEY, Math.max(0.0D, player.getPersistentData()
                .getDouble(KEY) - natural));
        return amount - natural;
    }

    public static int withdrawForSpell(ServerPlayer player, int amount) {
        int afterNatural = withdraw(player, amount);
        // Only the part of the remainder that current mana cannot cover is requested from
        // CloverElsdocia, and whatever that call returns is subtracted from what this method
        // returns.
        int shortage = Math.max(0, afterNatural - CloverMagicServerHandler.getCurrentMana(player));
        return afterNatural - CloverElsdocia.withdraw(player, shortage);
    }

    private CloverNaturalMana() {
    }
}
