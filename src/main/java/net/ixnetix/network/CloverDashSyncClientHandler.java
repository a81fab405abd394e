/*
 * Client-side end of the dash sync packet, copying the four received dash values into
 * CloverDashClientState in one update call.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverDashClientState;

public final class CloverDashSyncClientHandler {
    private CloverDashSyncClientHandler() {
    }

    public static void handle(CloverDashSyncPayload payload) {
        CloverDashClientState.update(
            payload.charges(),
            payload.maxCharges(),
            payload.useCooldownTicks(),
            payload.rechargeTicks()
        );
    }
}
