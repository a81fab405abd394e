/*
 * Applies a received mana zone packet on the client: the release, recovery and range timings go to
 * the client state first, then the active, air-walking, direction and target fields.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverManaZoneClientState;

public final class CloverManaZoneSyncClientHandler {
	private CloverManaZoneSyncClientHandler() {
	}

	public static void handle(CloverManaZoneSyncPayload payload) {
		CloverManaZoneClientState.release(payload.releaseTicks(), payload.recoveryTicks(), payload.range());
		CloverManaZoneClientState.update(payload.active(), payload.airWalking(), payload.directionMask(),
				payload.lockedTargetId());
	}
}
