/*
 * Client-side target of the reflective call in CloverReinforcementSyncPayload.handle, passing each
 * received payload straight to the client reinforcement state.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverReinforcementClientState;

public final class CloverReinforcementSyncClientHandler {
    private CloverReinforcementSyncClientHandler() {
    }

    public static void handle(CloverReinforcementSyncPayload payload) {
        CloverReinforcementClientState.update(payload);
    }
}
