/*
 * Forwards a received leg strength boost sync payload's three fields unchanged to the client-side
 * state store.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverLegStrengthBoostClientState;

public final class CloverLegStrengthBoostSyncClientHandler {
	private CloverLegStrengthBoostSyncClientHandler() {
	}

	public static void handle(final CloverLegStrengthBoostSyncPayload payload) {
		CloverLegStrengthBoostClientState.update(payload.playerId(), payload.active(), payload.magicType());
	}
}
