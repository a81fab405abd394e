/*
 * Client receiver for spell charge confirmations; unpacks the active flag, charge ticks and output
 * cap into CloverClientEvents.confirmSpellCharge.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverClientEvents;

public final class CloverSpellChargeSyncClientHandler {
	private CloverSpellChargeSyncClientHandler() {}

	public static void handle(CloverSpellChargeSyncPayload payload) {
		CloverClientEvents.confirmSpellCharge(payload.active(), payload.chargeTicks(), payload.outputCap());
	}
}
