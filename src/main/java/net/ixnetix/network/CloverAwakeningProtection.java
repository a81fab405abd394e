/*
 * Protects a server player while certain persistent-data flags are set. active reads those flags,
 * and three listeners act on its answer: incoming damage is cancelled, a mob's switch of target
 * onto the player is blanked, and each pre-tick resets fall distance, fire and air and makes
 * nearby mobs drop the player. The listeners share nothing except the persistent tag, so clearing
 * the flags ends protection at the next check.
 */
package net.ixnetix.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverAwakeningProtection {
    public static boolean active(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        // For example, a pending race with the origin not yet confirmed gives true, and once
        // ixnetix_origin_confirmed is set that branch fails. Positive Yuno awakening ticks protect
        // only while insideTower also holds.
        return (!tag.getBoolean("ixnetix_origin_confirmed") && tag.contains("ixnetix_pending_origin_race"))
                || tag.contains("ixnetix_drouot_pending_grimoire_magic")
                || (tag.getInt("ixnetix_yuno_awakening_ticks") > 0 && CloverYunoAwakening.insideTower(player));
    }

    /**
     * HIGHEST lets the cancel land before lower-priority listeners see the damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && active(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST runs this after other listeners, so a target that they set is still cleared.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void target(LivingChangeTargetEvent event) {
        if (event.getNewAboutToBeSetTarget() instanceof ServerPlayer player && active(player)) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !active(player)) {
            return;
        }
        player.fallDistance = 0.0F;
        player.clearFire();
        player.setAirSupply(player.getMaxAirSupply());
        // inflate(64) grows the box by 64 blocks on every side. The filter resets only the mobs
        // whose current target is this player.
        for (Mob mob : player.serverLevel().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(64.0D), m -> m.getTarget() == player)) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
    }
}
