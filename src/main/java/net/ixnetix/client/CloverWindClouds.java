/*
 * Spawns client cloud particles around a point, skipping the call without a level or player or
 * beyond 96 blocks, with all calls sharing 80 particles per game tick.
 */
package net.ixnetix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Rate-limited cloud emitter. It only spawns vanilla client particles. */
public final class CloverWindClouds {
	/**
	 * Starts at Long.MIN_VALUE so the first call sees a new tick and fills the budget.
	 */
	private static long tick = Long.MIN_VALUE;
	private static int budget;

	public static void emit(Vec3 at, Vec3 drift, double spread, int count) {
		var mc = Minecraft.getInstance();
		if (
				mc.level == null
				|| mc.player == null
				|| mc.player.distanceToSqr(at) > 96.0D * 96.0D
		) {
			return;
		}
		long gameTime = mc.level.getGameTime();
		// For example, three calls of 40 within one tick spawn 40, 40, then 0.
		if (gameTime != tick) {
			tick = gameTime;
			budget = 80;
		}

		RandomSource random = mc.level.random;
		// Each axis offset is uniform within plus or minus half of spread.
		for (int i = 0; i < count && budget > 0; i++, budget--) {
			mc.level.addParticle(
					ParticleTypes.CLOUD,
					at.x + (random.nextDouble() - 0.5D) * spread,
					at.y + (random.nextDouble() - 0.5D) * spread,
					at.z + (random.nextDouble() - 0.5D) * spread,
					drift.x,
					drift.y,
					drift.z
			);
		}
	}
}
