/*
 * Applies a trade sync on the client: an open trade window is updated in place, and otherwise a
 * new trade window is opened from the payload.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverTradeScreen;
import net.minecraft.client.Minecraft;

public final class CloverTradeSyncClientHandler {
    private CloverTradeSyncClientHandler() {
    }

    public static void handle(CloverTradeSyncPayload payload) {
        Minecraft client = Minecraft.getInstance();

        if (client.screen instanceof CloverTradeScreen tradeScreen) {
            tradeScreen.update(payload);
            return;
        }

        client.setScreen(new CloverTradeScreen(payload));
    }
}
