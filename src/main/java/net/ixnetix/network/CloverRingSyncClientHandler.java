/*
 * Client-side handler that hands only the accessories carried by a ring sync payload to the client
 * ring state.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverRingClientState;

public final class CloverRingSyncClientHandler {
    private CloverRingSyncClientHandler() {
    }

    public static void handle(CloverRingSyncPayload payload) {
        CloverRingClientState.update(payload.accessories());
    }
}
