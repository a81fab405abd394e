/*
 * Client-side receiver for spell cast sync packets; passes each payload unchanged to
 * CloverSpellCastClientState.update.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverSpellCastClientState;

public final class CloverSpellCastSyncClientHandler {
	private CloverSpellCastSyncClientHandler() {}

	public static void handle(CloverSpellCastSyncPayload payload) {
		CloverSpellCastClientState.update(payload);
	}
}
