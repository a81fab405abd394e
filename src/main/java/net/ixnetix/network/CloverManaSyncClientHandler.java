/*
 * Client-side target of the mana sync payload, which hands each payload to the client magic state.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverMagicClientState;

public final class CloverManaSyncClientHandler {
	private CloverManaSyncClientHandler() {}

	public static void handle(CloverManaSyncPayload payload) {
		CloverMagicClientState.update(payload);
	}
}
