// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND("serverbound"), CLIENTBOUND("clientbound");

    private final String id;

    PacketFlow(String id) { this.id = id; }

    public String id() { return id; }
}
