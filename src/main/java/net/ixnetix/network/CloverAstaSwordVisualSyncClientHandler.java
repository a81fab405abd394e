/*
 * Client-side bridge, reached by reflection from CloverAstaSwordVisualSyncPayload, that forwards
 * the player UUID and state to CloverAstaSwordItemModelEvents.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverAstaSwordItemModelEvents;

public final class CloverAstaSwordVisualSyncClientHandler {
    private CloverAstaSwordVisualSyncClientHandler() {
    }

    public static void handle(CloverAstaSwordVisualSyncPayload payload) {
        CloverAstaSwordItemModelEvents.setServerSwordVisualState(payload.playerId(), payload.state());
    }
}
