// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** The client attacked (hand null) or used a hand on the entity with that id. */
public record ServerboundInteractPacket(int entityId, InteractionHand hand, boolean usingSecondaryAction) implements Packet<ServerGamePacketListener> {
    @Override public void handle(ServerGamePacketListener listener) { listener.handleInteract(this); }
}
