/*
 * Stops entities held by any of the mod's restraint effects from acting. blocked joins many
 * separate status checks into one answer. attack cancels damage whose source entity is restrained,
 * and mobTick cancels the tick of a restrained mob after letting the stasis handler run. Both
 * listeners use HIGHEST priority, so they act before other handlers on those events.
 */
package net.ixnetix.network;

import net.ixnetix.entity.StickySalamanderEntity;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverRestraintGate {
    private CloverRestraintGate() {}

    /**
     * Adds the blood scaffold check on top of the others, so any entity it binds, living or not,
     * also counts as blocked.
     */
    public static boolean blocked(Entity entity) {
        return blockedExceptScaffold(entity) || CloverBloodScaffold.bound(entity);
    }

    /**
     * Any entity that is not a LivingEntity is never blocked by these checks.
     */
    public static boolean blockedExceptScaffold(Entity entity) {
        return entity instanceof LivingEntity living && (
                StickySalamanderEntity.holds(living) || CloverDemonIce.gripped(living) || CloverSealedCounter.bound(living)
                        || CloverDancingDoll.controlled(living) || CloverArrestingDarkWeave.bound(living)
                        || CloverSmokeBinding.bound(living) || CloverLightSwordBinding.bound(living)
                        || CloverEternalPrison.bound(living) || CloverBlackFormAwakening.active(living)
                        || CloverChronoStasisServerHandler.frozen(living) || CloverChronoStasisGrigoraServerHandler.frozen(living)
                        || CloverShadowRestraintHandler.restrained(living) || CloverNachtDevilHandler.paralyzed(living)
                        || CloverMonumentHandler.bound(living) || CloverPuppetBloodflow.controlled(living)
        );
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingIncomingDamageEvent event) {
        // Captive pulse damage bypasses the gate entirely.
        if (CloverMonumentHandler.isCaptivePulse(event.getEntity(), event.getSource())) return;
        Entity source = event.getSource().getEntity();
        boolean magic = event.getSource().is(DamageTypes.INDIRECT_MAGIC) || event.getSource().is(DamageTypes.MAGIC) || event.getSource().is(DamageTypeTags.IS_PROJECTILE);
        // For magic or projectile damage from a puppet-controlled source, the blocked check runs
        // inside the authorized callback, and the early return keeps it from running a second time
        // outside.
        if (magic && CloverPuppetBloodflow.controlled(source)) {
            CloverPuppetBloodflow.authorized(source, () -> {
                if (blocked(source)) event.setCanceled(true);
            });
            return;
        }
        if (blocked(source)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mobTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide() || !blocked(mob)) return;
        // The stasis handler runs first, and blocked is checked again afterwards, so a mob no
        // longer restrained ticks normally.
        CloverChronoStasisServerHandler.onEntityTick(event);
        if (!blocked(mob)) return;
        // Cancelling the tick skips the mob's own update, so these timers are counted down here to
        // keep them from staying stuck.
        if (mob.invulnerableTime > 0) mob.invulnerableTime--;
        if (mob.hurtTime > 0) mob.hurtTime--;
        // Non-possessed mobs lose all velocity, while possessed ones keep their motion.
        if (!CloverPuppetBloodflow.possessed(mob)) mob.setDeltaMovement(Vec3.ZERO);
        mob.getNavigation().stop();
        event.setCanceled(true);
    }
}
