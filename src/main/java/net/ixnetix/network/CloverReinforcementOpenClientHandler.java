/*
 * Opens the clover reinforcement screen on the client, replacing whatever screen is shown; the
 * payload's contents are not read.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverReinforcementScreen;
import net.minecraft.client.Minecraft;

public final class CloverReinforcementOpenClientHandler {
    private CloverReinforcementOpenClientHandler() {
    }

    public static void handle(CloverReinforcementOpenPayload payload) {
        Minecraft.getInstance().setScreen(new CloverReinforcementScreen());
    }
}
