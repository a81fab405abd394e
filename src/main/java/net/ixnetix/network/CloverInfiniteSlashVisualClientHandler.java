/*
 * Starts the sword item model's infinite slash visual on the client, using the packet's player id
 * and duration.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverAstaSwordItemModelEvents;

public final class CloverInfiniteSlashVisualClientHandler {
    private CloverInfiniteSlashVisualClientHandler() {
    }

    public static void handle(CloverInfiniteSlashVisualPayload payload) {
        CloverAstaSwordItemModelEvents.startInfiniteSlashVisual(payload.playerId(), payload.durationTicks());
    }
}
