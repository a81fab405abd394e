/*
 * Client-side hook that cancels the living-entity render pass for black moon, black cocoon and
 * thunderclap crumbling orb entities, so the default living renderer draws nothing for them.
 */
package net.ixnetix.client;

import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.ThunderclapCrumblingOrbEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverBlackMoonClientEvents {
	private CloverBlackMoonClientEvents() {
	}

	@SubscribeEvent
	public static void hideGeneratedModel(RenderLivingEvent.Pre<?, ?> event) {
		if (event.getEntity() instanceof BlackMoonEntity
				|| event.getEntity() instanceof BlackCocoonEntity
				|| event.getEntity() instanceof ThunderclapCrumblingOrbEntity) {
			// Cancelling the Pre event skips the rest of the living render for this entity in this
			// frame.
			event.setCanceled(true);
		}
	}
}
