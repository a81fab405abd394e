/*
 * Passes every mana pressure sync payload straight to CloverManaPressureClientState.update, adding
 * no filtering, checks or processing.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverManaPressureClientState;

public final class CloverManaPressureSyncClientHandler {
    private CloverManaPressureSyncClientHandler() {
    }

    public static void handle(CloverManaPressureSyncPayload payload) {
        CloverManaPressureClientState.update(payload);
    }
}
