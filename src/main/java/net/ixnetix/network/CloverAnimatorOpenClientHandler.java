/*
 * Runs on the client when the open packet arrives and replaces whatever screen is showing with a
 * new 3D animator screen.
 */
package net.ixnetix.network;

import net.ixnetix.client.Clover3DAnimatorScreen;
import net.minecraft.client.Minecraft;

public final class CloverAnimatorOpenClientHandler {
    private CloverAnimatorOpenClientHandler() {
    }

    public static void handle(CloverAnimatorOpenPayload payload) {
        Minecraft.getInstance().setScreen(new Clover3DAnimatorScreen());
    }
}
