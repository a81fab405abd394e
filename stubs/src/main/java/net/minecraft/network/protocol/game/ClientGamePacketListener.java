// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketListener;

/** What the client does with the game packets it gets; each handler does nothing unless a client overrides it. */
public interface ClientGamePacketListener extends PacketListener {
    default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {}
    default void handleParticleEvent(ClientboundLevelParticlesPacket packet) {}
    default void handleSetEntityData(ClientboundSetEntityDataPacket packet) {}
    default void setTitleText(ClientboundSetTitleTextPacket packet) {}
    default void setSubtitleText(ClientboundSetSubtitleTextPacket packet) {}
    default void setTitlesAnimation(ClientboundSetTitlesAnimationPacket packet) {}
}
