/*
 * Client-side target of the reflective call in CloverManaSenseSyncPayload.handle, which passes
 * each payload straight to the client sense state.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverManaSenseClientState;

public final class CloverManaSenseSyncClientHandler {
	private CloverManaSenseSyncClientHandler() {}

	public static void handle(CloverManaSenseSyncPayload payload) {
		CloverManaSenseClientState.update(payload);
	}
}
