/*
 * Caches the last mask on the client and opens the filter screen with it. The cache is set by a
 * server payload in handle or by rememberMask. openLocal opens the screen only without a local
 * player, in creative, or once node 16 has a rank, and otherwise shows a hint.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverDemonSlasherFilterScreen;
import net.ixnetix.client.CloverProgressionClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** Client side of the Selective Cutting filter screen. */
public final class CloverDemonSlasherFilterOpenClientHandler {
    /**
     * Starts at DEFAULT until a payload or rememberMask replaces it.
     */
    private static int mask = CloverDemonSlasherFilterData.DEFAULT;

    private CloverDemonSlasherFilterOpenClientHandler() {}

    public static void handle(CloverDemonSlasherFilterOpenPayload payload) {
        mask = payload.mask();
        Minecraft.getInstance().setScreen(new CloverDemonSlasherFilterScreen(mask));
    }

    public static void openLocal() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Tree 4, node 16: Selective Cutting in the Anti-Magic tree.
        if (player == null || player.isCreative() || CloverProgressionClientState.skillNodeRank(4, 16) > 0) {
            Minecraft.getInstance().setScreen(new CloverDemonSlasherFilterScreen(mask));
        } else {
            player.displayClientMessage(Component.literal("Unlock Selective Cutting in the Anti-Magic tree."), true);
        }
    }

    /**
     * Drops bits outside ALL, matching the server's storage.
     */
    public static void rememberMask(int value) {
        mask = value & CloverDemonSlasherFilterData.ALL;
    }
}
