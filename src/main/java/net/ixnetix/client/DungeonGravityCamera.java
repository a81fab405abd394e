/*
 * Turns the view upside down by adding 180 degrees of roll while the camera entity's gravity is
 * inverted, unless SixSurfaceGravity is active for it.
 */
package net.ixnetix.client;

import net.ixnetix.dungeon.DungeonGravity;
import net.ixnetix.dungeon.SixSurfaceGravity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class DungeonGravityCamera {
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        if (event.getCamera().getEntity() != null
                && DungeonGravity.inverted(event.getCamera().getEntity())
                && !SixSurfaceGravity.active(event.getCamera().getEntity())) {
            event.setRoll(event.getRoll() + 180.0F);
        }
    }
}
