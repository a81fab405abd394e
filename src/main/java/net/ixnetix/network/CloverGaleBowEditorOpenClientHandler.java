/*
 * Opens the bow editor screen on the client when its payload arrives; the payload's contents are
 * not read.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverGaleBowEditorScreen;
import net.minecraft.client.Minecraft;

public final class CloverGaleBowEditorOpenClientHandler {
    private CloverGaleBowEditorOpenClientHandler() {}

    public static void handle(CloverGaleBowEditorOpenPayload payload) {
        Minecraft.getInstance().setScreen(new CloverGaleBowEditorScreen());
    }
}
