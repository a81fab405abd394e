/*
 * Draws a tinted charge mote that moves in a straight line for exactly 12 ticks: the constructor
 * fixes its speed, size and colour, and each tick picks the sprite frame from age and recomputes
 * alpha and size from age / lifetime.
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

/**
 * Blue, full-bright spell charge dust. Colour and fade are baked into the
 * client particle: it fades in, then fades out and shrinks over its lifetime.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SpellChargeParticle extends TextureSheetParticle {
	private final SpriteSet frames;
	private final float size;

	private SpellChargeParticle(ClientLevel level, double x, double y, double z,
			double vx, double vy, double vz, SpriteSet frames) {
		super(level, x, y, z);
		this.frames = frames;
		lifetime = 12;
		hasPhysics = false;
		gravity = 0;
		// Friction 1 with no gravity or collision keeps the spawn velocity constant.
		friction = 1;
		xd = vx;
		yd = vy;
		zd = vz;
		size = 0.055F + random.nextFloat() * 0.035F;
		quadSize = size;
		setColor(0.55F, 0.88F, 1F);
		setSpriteFromAge(frames);
	}

	@Override public void tick() {
		super.tick();
		if (removed) return;
		setSpriteFromAge(frames);
		float fade = (float) age / lifetime;
		// Alpha ramps in over two ticks, then fades linearly: age 1 gives 0.5 × 11/12 ≈ 0.46, age
		// 6 gives 0.5, age 11 about 0.08.
		alpha = Math.min(1F, age / 2F) * (1F - fade);
		// At age 11 the quad is 1 - 11/12 × 0.45 ≈ 0.59 of its base size.
		quadSize = size * (1F - fade * 0.45F);
	}

	/**
	 * 0xF000F0 packs maximum block and sky light, so the mote is drawn at full brightness
	 * regardless of world lighting.
	 */
	@Override public int getLightColor(float partialTick) { return 0xF000F0; }

	@Override public ParticleRenderType getRenderType() {
		return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
	}

	@SubscribeEvent
	public static void register(RegisterParticleProvidersEvent event) {
		event.registerSpriteSet(CloverAntiMagicParticles.CHARGE.get(),
				frames -> (type, level, x, y, z, vx, vy, vz) ->
						new SpellChargeParticle(level, x, y, z, vx, vy, vz, frames));
	}
}
