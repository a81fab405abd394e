/*
 * Reflective client target for CloverKiSenseSyncPayload, which passes its flag and parallel arrays
 * to CloverKiSenseClientState.update.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverKiSenseClientState;

public final class CloverKiSenseSyncClientHandler {
	private CloverKiSenseSyncClientHandler() {
	}

	public static void handle(final CloverKiSenseSyncPayload payload) {
		CloverKiSenseClientState.update(payload.active(), payload.entityIds(), payload.categories());
	}
}
