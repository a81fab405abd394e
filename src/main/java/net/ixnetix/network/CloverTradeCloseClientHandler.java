/*
 * Closes the trade screen if it is open and shows the server's message to the local player.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverTradeScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class CloverTradeCloseClientHandler {
    private CloverTradeCloseClientHandler() {
    }

    public static void handle(CloverTradeClosePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof CloverTradeScreen screen) {
            screen.closeFromServer();
        }
        if (minecraft.player != null) {
            // false sends the message to chat rather than the action bar.
            minecraft.player.displayClientMessage(Component.literal(payload.message()), false);
        }
    }
}
