/*
 * Client receiver for spell screen-shake packets; builds a Vec3 from x, y and z, then forwards it
 * with impact ticks, shake ticks, strength and range to
 * CloverDimensionSlashEffects.triggerServerShake.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverDimensionSlashEffects;
import net.minecraft.world.phys.Vec3;

public final class CloverSpellScreenShakeClientHandler {
	private CloverSpellScreenShakeClientHandler() {}

	public static void handle(CloverSpellScreenShakePayload payload) {
		CloverDimensionSlashEffects.triggerServerShake(new Vec3(payload.x(), payload.y(), payload.z()), payload.impactTicks(), payload.shakeTicks(), payload.strength(), payload.range());
	}
}
