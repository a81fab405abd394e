/*
 * Opens the trade request prompt on the client when a request arrives, unless a trade window is
 * already open, in which case the request is ignored so an ongoing trade is not replaced.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverTradeRequestScreen;
import net.ixnetix.client.CloverTradeScreen;
import net.minecraft.client.Minecraft;

public final class CloverTradeRequestClientHandler {
    private CloverTradeRequestClientHandler() {
    }

    public static void handle(CloverTradeRequestPayload payload) {
        Minecraft client = Minecraft.getInstance();

        if (!(client.screen instanceof CloverTradeScreen)) {
            client.setScreen(new CloverTradeRequestScreen(payload.senderName(), payload.expiresInTicks()));
        }
    }
}
