// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundClientCommandPacket implements Packet<ServerGamePacketListener> {
    private final Action action;

    public ServerboundClientCommandPacket(Action action) { this.action = action; }

    public Action getAction() { return action; }
    @Override public void handle(ServerGamePacketListener listener) { listener.handleClientCommand(this); }

    public enum Action { PERFORM_RESPAWN, REQUEST_STATS }
}
