/*
 * Client-side target of the reflective call in CloverBlackMarketSyncPayload.handle, passing the
 * payload on to the client market state.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverBlackMarketClientState;

public final class CloverBlackMarketSyncClientHandler {
    private CloverBlackMarketSyncClientHandler() {
    }

    public static void handle(CloverBlackMarketSyncPayload payload) {
        CloverBlackMarketClientState.update(payload);
    }
}
