/*
 * Opens the Mana Zone editor screen on the client and is reached by reflection from
 * CloverManaZoneOpenPayload.handle, so its class name and handle signature must stay as looked up
 * there.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverManaZoneScreen;
import net.minecraft.client.Minecraft;

public final class CloverManaZoneOpenClientHandler {
    private CloverManaZoneOpenClientHandler() {
    }

    public static void handle(CloverManaZoneOpenPayload payload) {
        Minecraft.getInstance().setScreen(new CloverManaZoneScreen());
    }
}
