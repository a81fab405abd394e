/*
 * Passes a received chrono stasis visual payload straight to the client effects through
 * CloverChronoStasisEffects.add.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverChronoStasisEffects;

public final class CloverChronoStasisVisualClientHandler {
    private CloverChronoStasisVisualClientHandler() {
    }

    public static void handle(CloverChronoStasisVisualPayload payload) {
        CloverChronoStasisEffects.add(payload);
    }
}
