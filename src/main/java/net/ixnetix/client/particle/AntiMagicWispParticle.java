/*
 * Spawns a short anti-magic wisp on the client: the registered provider builds one per spawn
 * request, the constructor randomises its lifetime, size, roll and sprite, and each tick re-rolls
 * the sprite and roll once at age 2 and dims the final drawn tick.
 */
package net.ixnetix.client.particle;

import net.ixnetix.init.CloverAntiMagicParticles;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/** One short-lived anti-magic wisp that picks a random sprite and roll. */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AntiMagicWispParticle extends TextureSheetParticle {
	private final SpriteSet frames;
	private final float size;

	private AntiMagicWispParticle(ClientLevel level, double x, double y, double z,
			double vx, double vy, double vz, SpriteSet frames) {
		super(level, x, y, z);
		this.frames = frames;
		// Lifetime is 3 to 6 ticks, since nextInt(4) yields 0 to 3.
		lifetime = 3 + random.nextInt(4);
		// Size runs from 0.23 to just under 0.65 and is kept so tick can restore quadSize from it.
		size = 0.23F + random.nextFloat() * 0.42F;
		quadSize = size;
		gravity = 0;
		friction = 0.72F;
		hasPhysics = true;
		setSize(0.08F, 0.08F);
		xd = vx;
		yd = vy;
		zd = vz;
		roll = random.nextFloat() * (float) (Math.PI * 2);
		// Setting oRoll to the same value keeps the renderer from interpolating a spin toward the
		// new roll.
		oRoll = roll;
		pickSprite(frames);
	}

	@Override public void tick() {
		super.tick();
		if (removed) return;
		if (age == 2) {
			pickSprite(frames);
			roll = random.nextFloat() * (float) (Math.PI * 2);
			oRoll = roll;
		}
		// super.tick removes the particle once age reaches lifetime, so lifetime - 1 is the last
		// drawn tick; with lifetime 3 the age-2 re-roll and the 0.45 alpha fall on the same tick.
		alpha = age == lifetime - 1 ? 0.45F : 1;
		quadSize = size;
	}

	@Override public ParticleRenderType getRenderType() {
		return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
	}

	@SubscribeEvent
	public static void register(RegisterParticleProvidersEvent event) {
		event.registerSpriteSet(CloverAntiMagicParticles.WISP.get(),
				frames -> (type, level, x, y, z, vx, vy, vz) ->
						new AntiMagicWispParticle(level, x, y, z, vx, vy, vz, frames));
	}
}
