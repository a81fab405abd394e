/*
 * Carries a snapshot of the zetten state: an active flag, mode, current and maximum charges, ready
 * ticks and a damage multiplier. It is encoded as a boolean, four variable-length ints and a
 * double, and decoded in the same order. handle queues its work, skips it outside the client
 * distribution, and reaches the client handler by reflection.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverZettenSyncPayload(
        boolean active,
        int mode,
        int charges,
        int maxCharges,
        int readyTicks,
        double damageMultiplier
) implements CustomPacketPayload {
    public static final Type<CloverZettenSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_zetten_sync"));
    /**
     * Encoding and decoding are split between write and read, so a field added to the record must
     * be written and read at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverZettenSyncPayload> STREAM_CODEC = StreamCodec.ofMember(CloverZettenSyncPayload::write, CloverZettenSyncPayload::read);

    @Override
    public Type<CloverZettenSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(active);
        buffer.writeVarInt(mode);
        buffer.writeVarInt(charges);
        buffer.writeVarInt(maxCharges);
        buffer.writeVarInt(readyTicks);
        // The damage multiplier goes last as a full eight-byte double, so no precision is lost
        // when it is sent.
        buffer.writeDouble(damageMultiplier);
    }

    private static CloverZettenSyncPayload read(RegistryFriendlyByteBuf buffer) {
        // Each read consumes exactly what the matching write produced, in the same sequence, and
        // the values fill the record components in declaration order.
        return new CloverZettenSyncPayload(
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readDouble()
        );
    }

    public static void handle(CloverZettenSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Outside the client distribution the queued task returns immediately and the client
            // state is left untouched.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }

            // Looked up by name so the client-only handler is never loaded on a server.
            try {
                Class.forName("net.ixnetix.network.CloverZettenSyncClientHandler")
                        .getMethod("handle", CloverZettenSyncPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // Reflection errors, including exceptions thrown by the handler itself, are logged
                // and not rethrown, so a failed sync leaves the previous client state in place.
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover zetten sync packet", exception);
            }
        });
    }
}
