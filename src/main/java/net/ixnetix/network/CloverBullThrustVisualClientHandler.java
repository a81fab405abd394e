/*
 * Passes each received bull-thrust visual payload straight to the client effects handler.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverBullThrustEffects;

public final class CloverBullThrustVisualClientHandler {
    private CloverBullThrustVisualClientHandler() {
    }

    public static void handle(CloverBullThrustVisualPayload payload) {
        CloverBullThrustEffects.handle(payload);
    }
}
