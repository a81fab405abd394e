/*
 * Sends a Black Hurricane visual event as a custom network payload. The event holds the caster, a
 * position, a duration in ticks and a seed. STREAM_CODEC pairs write with read. On receipt, handle
 * queues work that runs only on the client distribution. That work reaches the client handler by
 * reflective lookup and logs any lookup or call failure.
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

public record CloverBlackHurricaneVisualPayload(UUID casterId, double x, double y, double z,
                                                int durationTicks, int seed)
        implements CustomPacketPayload {
    /**
     * Sender and receiver must register this same namespace and path, or the payload cannot be
     * matched to this type.
     */
    public static final CustomPacketPayload.Type<CloverBlackHurricaneVisualPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "ixnetix", "clover_black_hurricane_visual"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverBlackHurricaneVisualPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverBlackHurricaneVisualPayload::write,
                    CloverBlackHurricaneVisualPayload::read);

    @Override
    public CustomPacketPayload.Type<CloverBlackHurricaneVisualPayload> type() {
        return TYPE;
    }

    /**
     * The write order is the wire format: UUID, x, y, z, a VarInt duration, then a fixed four-byte
     * seed. read consumes the fields in exactly this order.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(casterId);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeVarInt(durationTicks);
        buffer.writeInt(seed);
    }

    private static CloverBlackHurricaneVisualPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverBlackHurricaneVisualPayload(
                buffer.readUUID(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readVarInt(), buffer.readInt());
    }

    public static void handle(CloverBlackHurricaneVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On any other distribution the work returns at once, so the client handler class is
            // never looked up there.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            try {
                // The class and method are found by name at run time, so this class has no
                // compile-time reference to them. Renaming either one fails only here, as a logged
                // warning.
                Class.forName("net.ixnetix.network.CloverBlackHurricaneVisualClientHandler")
                        .getMethod("handle", CloverBlackHurricaneVisualPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to handle Black Hurricane visual packet", exception);
            }
        });
    }
}
