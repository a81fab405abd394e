package net.ixnetix.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * One mana crow, released in a flock behind and around the caster at the end of an Equinox cast.
 * It flies straight on with the velocity it was sent with, flapping through its sprite frames, and
 * fades out over its last quarter.
 */
public final class ManaCrowParticle extends TextureSheetParticle {
	private final SpriteSet frames;

	private ManaCrowParticle(ClientLevel level, double x, double y, double z,
			double vx, double vy, double vz, SpriteSet frames) {
		super(level, x, y, z);
		this.frames = frames;
		// Lifetime is 34 to 43 ticks (34 + 0..9).
		lifetime = 34 + random.nextInt(10);
		quadSize = 0.32F + random.nextFloat() * 0.12F;
		gravity = 0;
		friction = 1;
		hasPhysics = false;
		xd = vx;
		yd = vy;
		zd = vz;
		setSpriteFromAge(frames);
	}

	@Override public void tick() {
		super.tick();
		if (removed) return;
		setSpriteFromAge(frames);
		// Opaque for the first three quarters of its life, then linearly to 0 at the end.
		alpha = Math.min(1F, 4F * (lifetime - age) / lifetime);
	}

	@Override public ParticleRenderType getRenderType() {
		return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
	}

	public static ParticleProvider<SimpleParticleType> provider(SpriteSet frames) {
		return (type, level, x, y, z, vx, vy, vz) -> new ManaCrowParticle(level, x, y, z, vx, vy, vz, frames);
	}
}
