/*
 * Carries a dimension id and a block position from server to client, writing them in that order
 * and reading them back in the same order. On receipt, both values are handed to a client-side
 * show method on the game thread. That method is reached by class name, so a missing class or
 * method only produces a logged warning.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server tells a client to show the basement-key highlight.
 */
public record CloverBasementKeyGlowPayload(ResourceLocation dimension, BlockPos pos) implements CustomPacketPayload {

    public static final Type<CloverBasementKeyGlowPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:basement_key_glow"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverBasementKeyGlowPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> {
                        // Write order must match the decoder lambda below: resource location
                        // first, then block position.
                        buf.writeResourceLocation(value.dimension);
                        buf.writeBlockPos(value.pos);
                    },
                    buf -> new CloverBasementKeyGlowPayload(buf.readResourceLocation(), buf.readBlockPos()));

    @Override
    public Type<CloverBasementKeyGlowPayload> type() {
        return TYPE;
    }

    public static void handle(CloverBasementKeyGlowPayload payload, IPayloadContext context) {
        // The client call is enqueued so it runs on the game thread instead of the network thread
        // that received the packet.
        context.enqueueWork(() -> {
            try {
                // Looked up reflectively so the client class is never loaded on a dedicated server
                Class<?> client = Class.forName("net.ixnetix.client.CloverBasementKeyGlow");
                client.getMethod("show", ResourceLocation.class, BlockPos.class)
                        .invoke(null, payload.dimension, payload.pos);
            } catch (ReflectiveOperationException e) {
                // Covers every reflective failure, including class or method not found and an
                // exception thrown inside the invoked method; each is logged and swallowed.
                IxnetixMod.LOGGER.warn("Basement key highlight failed", e);
            }
        });
    }
}
