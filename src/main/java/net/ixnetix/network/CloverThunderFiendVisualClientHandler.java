/*
 * Passes each thunder fiend visual payload unchanged to the client effects code, with no logic of
 * its own.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverThunderFiendEffects;

public final class CloverThunderFiendVisualClientHandler {
    /**
     * Private so this static-only holder is never instantiated.
     */
    private CloverThunderFiendVisualClientHandler() {
    }

    public static void handle(CloverThunderFiendVisualPayload payload) {
        CloverThunderFiendEffects.handle(payload);
    }
}
