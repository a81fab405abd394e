/*
 * Client-side receiver that copies all six fields of a sync payload into the client state with a
 * single update call.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverZettenClientState;

public final class CloverZettenSyncClientHandler {
    private CloverZettenSyncClientHandler() {
    }

    public static void handle(CloverZettenSyncPayload payload) {
        CloverZettenClientState.update(payload.active(), payload.mode(), payload.charges(), payload.maxCharges(), payload.readyTicks(), payload.damageMultiplier());
    }
}
