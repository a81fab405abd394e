/*
 * Stops fall damage for any living entity riding one of four flying mount types. It zeroes the
 * rider's accumulated fall distance and cancels the fall event. The class registers statically on
 * the mod's event bus at highest priority, so it runs before lower-priority listeners.
 */
package net.ixnetix.network;

import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.DemonSlayerEntityEntity;
import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.entity.SwiftWhiteHawkEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverFlightFallHandler {
    private CloverFlightFallHandler() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMountedFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        // The passenger check comes first because a non-passenger has no vehicle to test.
        if (!entity.isPassenger() || !isFlyingMount(entity.getVehicle())) return;

        // The distance is cleared as well as the event cancelled, so height built up while riding
        // is not counted at a later landing.
        entity.fallDistance = 0.0F;
        event.setCanceled(true);
    }

    private static boolean isFlyingMount(Entity vehicle) {
        return vehicle instanceof BroomEntityEntity
                || vehicle instanceof DemonSlayerEntityEntity
                || vehicle instanceof HeavenlyWindArkEntity
                || vehicle instanceof SwiftWhiteHawkEntity;
    }
}
