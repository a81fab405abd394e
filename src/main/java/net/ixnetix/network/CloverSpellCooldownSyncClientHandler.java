/*
 * Client receiver for spell cooldown sync packets; passes each payload unchanged to
 * CloverMagicClientState.update.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverMagicClientState;

public final class CloverSpellCooldownSyncClientHandler {
	private CloverSpellCooldownSyncClientHandler() {}

	public static void handle(CloverSpellCooldownSyncPayload payload) {
		CloverMagicClientState.update(payload);
	}
}
