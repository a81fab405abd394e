/*
 * Client-only step that stores a received grimoire slot sync in the client state.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverGrimoireSlotClientState;

public final class CloverGrimoireSlotSyncClientHandler {
	private CloverGrimoireSlotSyncClientHandler() {
	}

	public static void handle(CloverGrimoireSlotSyncPayload message) {
		CloverGrimoireSlotClientState.update(message);
	}
}
