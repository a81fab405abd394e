/*
 * A single highest-priority damage listener works out who is really attacking, then cancels the
 * hit if Yuno's or Asta's own target check rejects the victim.
 */
package net.ixnetix.network;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Cancels damage from Asta, Asta's projectiles or Yuno against targets they may not damage. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverAstaFriendlyFire {

    /**
     * Highest priority lets this cancellation happen before normal-priority handlers react to the
     * damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDamage(final LivingIncomingDamageEvent event) {
        Entity owner = event.getSource().getEntity();
        // Only Asta's projectiles are traced back to their owner; for any other projectile, the
        // source's entity is checked.
        if (event.getSource().getDirectEntity() instanceof Projectile p && p.getOwner() instanceof AstaEntity) {
            owner = p.getOwner();
        }
        // The two checks are independent, and either one failing cancels the event.
        if (owner instanceof YunoGrinberryallEntity yuno && !yuno.canDamageTarget(event.getEntity())) {
            event.setCanceled(true);
        }
        if (owner instanceof AstaEntity asta && !asta.canDamageTarget(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
