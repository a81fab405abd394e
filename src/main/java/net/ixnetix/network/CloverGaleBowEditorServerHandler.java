/*
 * Sends the empty editor-open payload to one player's client, whose payload handler then opens the
 * pose editor.
 */
package net.ixnetix.network;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverGaleBowEditorServerHandler {
    private CloverGaleBowEditorServerHandler() {
    }

    public static void open(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new CloverGaleBowEditorOpenPayload());
    }
}
