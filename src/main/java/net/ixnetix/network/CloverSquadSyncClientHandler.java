/*
 * Client-side receiver that stores each incoming squad snapshot in CloverSquadClientState.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverSquadClientState;

public final class CloverSquadSyncClientHandler {
	private CloverSquadSyncClientHandler() {
	}

	public static void handle(CloverSquadSyncPayload payload) {
		CloverSquadClientState.update(payload);
	}
}
