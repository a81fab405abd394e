/*
 * Client-side target of the reflective call in CloverManaSkinSyncPayload.handle, which forwards
 * the player id, active flag and magic type to the client skin state.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverManaSkinClientState;

public final class CloverManaSkinSyncClientHandler {
	private CloverManaSkinSyncClientHandler() {}

	public static void handle(CloverManaSkinSyncPayload payload) {
		CloverManaSkinClientState.update(payload.playerId(), payload.active(), payload.magicType());
	}
}
