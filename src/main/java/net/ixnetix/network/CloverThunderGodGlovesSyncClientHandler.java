/*
 * Applies a decoded gloves sync payload by recording the player's active flag in the client-side
 * gloves state.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverThunderGodGlovesClientState;

public final class CloverThunderGodGlovesSyncClientHandler {
	private CloverThunderGodGlovesSyncClientHandler() {
	}

	public static void handle(CloverThunderGodGlovesSyncPayload payload) {
		CloverThunderGodGlovesClientState.update(payload.playerId(), payload.active());
	}
}
