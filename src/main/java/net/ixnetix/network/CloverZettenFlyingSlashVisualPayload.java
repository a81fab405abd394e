/*
 * Carries one flying-slash visual event: the caster id, start position, direction vector, maximum
 * distance, travel and fade tick counts, and a seed. The stream codec pairs the instance write
 * with the static read, so both must list the fields in the same order and with the same
 * encodings. On receipt, handle queues its work, returns early outside the client distribution,
 * and then calls the client handler reflectively, logging any reflection failure.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverZettenFlyingSlashVisualPayload(
        UUID casterId,
        double x,
        double y,
        double z,
        float directionX,
        float directionY,
        float directionZ,
        float maxDistance,
        int travelTicks,
        int fadeTicks,
        int seed
) implements CustomPacketPayload {
    public static final Type<CloverZettenFlyingSlashVisualPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_zetten_flying_slash_visual"));
    /**
     * ofMember binds write for encoding and read for decoding, so adding a record component means
     * changing both methods together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverZettenFlyingSlashVisualPayload> STREAM_CODEC = StreamCodec.ofMember(CloverZettenFlyingSlashVisualPayload::write, CloverZettenFlyingSlashVisualPayload::read);

    @Override
    public Type<CloverZettenFlyingSlashVisualPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(casterId);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(directionX);
        buffer.writeFloat(directionY);
        buffer.writeFloat(directionZ);
        buffer.writeFloat(maxDistance);
        // Tick counts are written as variable-length ints, which take fewer bytes for small
        // non-negative values, while the seed is written as a fixed four-byte int.
        buffer.writeVarInt(travelTicks);
        buffer.writeVarInt(fadeTicks);
        buffer.writeInt(seed);
    }

    private static CloverZettenFlyingSlashVisualPayload read(RegistryFriendlyByteBuf buffer) {
        // The reads must match the writes in type and order; reading one field with the wrong type
        // or position shifts every later field and garbles the payload.
        return new CloverZettenFlyingSlashVisualPayload(
                buffer.readUUID(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readInt()
        );
    }

    public static void handle(CloverZettenFlyingSlashVisualPayload payload, IPayloadContext context) {
        // The lambda runs through the context's work queue rather than directly in the packet
        // callback.
        context.enqueueWork(() -> {
            // On a dedicated server distribution nothing is done, so the client handler class is
            // not touched there.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }

            // Looked up by name so the client-only handler is never loaded on a server.
            try {
                Class.forName("net.ixnetix.network.CloverZettenFlyingSlashVisualClientHandler")
                        .getMethod("handle", CloverZettenFlyingSlashVisualPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // InvocationTargetException is a ReflectiveOperationException, so exceptions
                // thrown inside the client handler are also caught here and logged, and the visual
                // is then not shown.
                IxnetixMod.LOGGER.warn("Failed to handle Zetten Flying Slash visual packet", exception);
            }
        });
    }
}
