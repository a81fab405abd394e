/*
 * A client-bound payload that carries a whole vanilla particle packet and reuses the vanilla
 * codec, so on the wire it is encoded exactly as that packet. On receipt the client runs the
 * vanilla handler on the game thread inside CloverSharedInk.spawnParticles.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverSharedInk;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Wraps a vanilla particle packet so the client spawns its particles as shared ink. */
public record CloverSharedParticles(ClientboundLevelParticlesPacket particles) implements CustomPacketPayload {
    public static final Type<CloverSharedParticles> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:shared_particles"));
    /**
     * The map call converts in both directions between the vanilla packet and this record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSharedParticles> CODEC =
            ClientboundLevelParticlesPacket.STREAM_CODEC.map(CloverSharedParticles::new, CloverSharedParticles::particles);

    @Override public Type<CloverSharedParticles> type() { return TYPE; }

    public static void handle(CloverSharedParticles p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            // With no client connection the particles are dropped.
            if (connection != null) CloverSharedInk.spawnParticles(() -> p.particles.handle(connection));
        });
    }
}
