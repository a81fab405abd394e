/*
 * ground scatters flames over nearby top surfaces, testing each random sample with two block ray
 * clips. impact throws a sphere of flames from a point with no collision checks. Both draw from
 * the level's RandomSource and only add client particles.
 */
package net.ixnetix.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns vanilla flame and smoke particles on the ground around a point and
 * as a burst on impact.
 */
final class CloverMagnaParticles {
    static void ground(ClientLevel level, Entity viewer, Vec3 center, double scale,
            boolean reheat, int budget) {
        RandomSource random = level.random;
        // budget caps the samples; rejected samples spawn nothing.
        for (int i = 0; i < budget; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads samples evenly over the disc of radius 2.2 × scale instead
            // of bunching them at the centre.
            double radius = Math.sqrt(random.nextDouble()) * 2.2 * scale;
            Vec3 sample = center.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            // A downward ray from 0.8 above to 2.5 below finds the surface; only hits on an upward
            // face are kept, so misses and walls are skipped.
            BlockHitResult hit = level.clip(new ClipContext(sample.add(0, 0.8, 0),
                    sample.add(0, -2.5, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, viewer));
            if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP)
                continue;
            // Skips surfaces whose block above holds fluid.
            if (!level.getFluidState(hit.getBlockPos().above()).isEmpty()) continue;
            Vec3 at = hit.getLocation().add(0.0, 0.045, 0.0);
            // A second ray from just above the centre rejects samples with a block in between, so
            // flames don't appear behind walls.
            BlockHitResult cover = level.clip(new ClipContext(center.add(0, 0.3, 0),
                    at.add(0, 0.1, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, viewer));
            if (cover.getType() != HitResult.Type.MISS) continue;
            // Every third sample gets a large flame; reheat widens the upward speed from
            // 0.025–0.07 to 0.025–0.11.
            level.addParticle(i % 3 == 0 ? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME,
                    at.x, at.y, at.z, (random.nextDouble() - 0.5) * 0.018,
                    0.025 + random.nextDouble() * (reheat ? 0.085 : 0.045),
                    (random.nextDouble() - 0.5) * 0.018);
            // Every sixth sample adds a slowly rising smoke puff.
            if (i % 6 == 0) level.addParticle(ParticleTypes.SMOKE, at.x, at.y + 0.1, at.z,
                    0.0, 0.025, 0.0);
        }
    }

    static void impact(ClientLevel level, Vec3 center, double scale) {
        RandomSource random = level.random;
        // Scale 2 gives 18 + 12 = 30 particles; scale 5 reaches the cap of 48.
        int count = Math.min(48, 18 + (int)(6.0 * scale));
        for (int i = 0; i < count; i++) {
            // A uniform y with ring radius sqrt(1 − y²) spreads directions evenly over the sphere.
            double y = random.nextDouble() * 2.0 - 1.0;
            double angle = random.nextDouble() * Math.PI * 2.0;
            double r = Math.sqrt(1.0 - y * y);
            Vec3 direction = new Vec3(Math.cos(angle) * r, y, Math.sin(angle) * r);
            // Start offsets reach at most 0.22 × scale, capped at 1.2 blocks.
            Vec3 at = center.add(direction.scale(random.nextDouble() * Math.min(1.2, scale * 0.22)));
            // Outward speed lies between 0.045 and 0.175, plus a constant 0.025 upward drift.
            Vec3 velocity = direction.scale(0.045 + random.nextDouble() * 0.13).add(0, 0.025, 0);
            level.addParticle(i % 4 == 0 ? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME,
                    at.x, at.y, at.z, velocity.x, velocity.y, velocity.z);
        }
    }
}
