/*
 * Client-side receiver that passes each progression sync payload straight to
 * CloverProgressionClientState.update.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverProgressionClientState;

public final class CloverProgressionSyncClientHandler {
    private CloverProgressionSyncClientHandler() {
    }

    public static void handle(CloverProgressionSyncPayload payload) {
        CloverProgressionClientState.update(payload);
    }
}
