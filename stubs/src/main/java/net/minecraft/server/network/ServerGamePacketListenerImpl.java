// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

/** A player's connection. Client and server share the process, so host packets have no one to reach. */
public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    public void send(Packet<?> packet) {
    }

    /** Moves the player to the position and rotation at once. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    /** A chat line from the player: ServerChatEvent may cancel it or change the message; every player is then shown "<name> message". */
    public void handleChat(String message) {
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, message, Component.literal(message)));
        if (event.isCanceled()) return;
        server.getPlayerList().broadcastSystemMessage(Component.literal("<").append(player.getDisplayName()).append("> ").append(event.getMessage()), false);
    }

    /** Round-trip time in milliseconds; the in-process client has none. */
    public int latency() { return 0; }

    public void disconnect(Component reason) { server.getPlayerList().remove(player); }
}
