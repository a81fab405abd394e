// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client moved the vehicle it controls to this place and rotation. */
public record ServerboundMoveVehiclePacket(double x, double y, double z, float yRot, float xRot) implements Packet<ServerGamePacketListener> {
    @Override public void handle(ServerGamePacketListener listener) { listener.handleMoveVehicle(this); }
}
