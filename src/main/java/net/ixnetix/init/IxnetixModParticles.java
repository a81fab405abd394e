/*
 * On the client only, attaches a sprite-set provider to each of the two mana particle types when
 * particle providers are registered, so each type renders through its own particle class.
 */
package net.ixnetix.init;

import net.ixnetix.client.particle.ManaBirdParticle;
import net.ixnetix.client.particle.ManaCrowParticle;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

@EventBusSubscriber(value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class IxnetixModParticles {
	@SubscribeEvent
	public static void registerParticles(RegisterParticleProvidersEvent event) {
		// Each type is paired with a factory method that receives its sprite set.
		event.registerSpriteSet(IxnetixModParticleTypes.MANA_CROW.get(), ManaCrowParticle::provider);
		event.registerSpriteSet(IxnetixModParticleTypes.MANA_BIRD.get(), ManaBirdParticle::provider);
	}
}
