// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;

/** One end of a connection; in the stand-in client and server share the process, so every connection is in memory. */
public class Connection {
    private final PacketFlow receiving;
    private Component disconnectReason;

    public Connection() { this(PacketFlow.SERVERBOUND); }

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    public void disconnect(Component reason) { this.disconnectReason = reason; }

    public Component getDisconnectedReason() { return disconnectReason; }

    public PacketFlow getReceiving() { return receiving; }
    public PacketFlow getSending() { return receiving.getOpposite(); }
    public boolean isMemoryConnection() { return true; }
    public boolean isConnected() { return disconnectReason == null; }
}
