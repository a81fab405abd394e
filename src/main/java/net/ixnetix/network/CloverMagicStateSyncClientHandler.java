/*
 * Hands each received CloverMagicStateSyncPayload straight to CloverMagicClientState.update, with
 * no checks of its own.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverMagicClientState;

public final class CloverMagicStateSyncClientHandler {
    private CloverMagicStateSyncClientHandler() {
    }

    public static void handle(CloverMagicStateSyncPayload payload) {
        CloverMagicClientState.update(payload);
    }
}
