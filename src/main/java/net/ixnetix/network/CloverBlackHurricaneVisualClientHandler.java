/*
 * Passes a decoded Black Hurricane visual payload straight to the client effects code, adding no
 * logic of its own.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverBlackHurricaneEffects;

public final class CloverBlackHurricaneVisualClientHandler {
    private CloverBlackHurricaneVisualClientHandler() {
    }

    public static void handle(CloverBlackHurricaneVisualPayload payload) {
        CloverBlackHurricaneEffects.handle(payload);
    }
}
