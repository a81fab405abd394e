/*
 * Copies the fields of a mana-method sync payload into the client-side state in a single update
 * call.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverManaMethodClientState;

public final class CloverManaMethodSyncClientHandler {
	private CloverManaMethodSyncClientHandler() {
	}

	public static void handle(CloverManaMethodSyncPayload payload) {
		CloverManaMethodClientState.update(payload.active(), payload.mode(), payload.runes(), payload.maxRunes(), payload.runeRechargeTicks());
	}
}
