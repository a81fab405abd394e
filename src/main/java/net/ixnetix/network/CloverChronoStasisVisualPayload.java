/*
 * Carries one chrono stasis visual from server to client: stasis and target ids, a centre, a
 * radius, a duration, a seed and a shrink time. The codec turns it into bytes and back. The
 * handler queues the work for the main thread, and on a client it hands the payload by reflection
 * to CloverChronoStasisVisualClientHandler.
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

public record CloverChronoStasisVisualPayload(UUID stasisId, UUID targetId, double centerX, double centerY,
                                              double centerZ, float radius, int durationTicks, int seed,
                                              int shrinkTicks)
        implements CustomPacketPayload {
    public static final Type<CloverChronoStasisVisualPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_chrono_stasis_visual"));
    /**
     * Pairs the instance write with the static read into one codec, so both must keep the same
     * field order and encodings or every later field is misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverChronoStasisVisualPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverChronoStasisVisualPayload::write, CloverChronoStasisVisualPayload::read);

    @Override
    public Type<CloverChronoStasisVisualPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.stasisId);
        buffer.writeUUID(this.targetId);
        buffer.writeDouble(this.centerX);
        buffer.writeDouble(this.centerY);
        buffer.writeDouble(this.centerZ);
        buffer.writeFloat(this.radius);
        // Tick counts are VarInts, so 20 takes one byte and 200 takes two, while the seed is
        // always four bytes from writeInt.
        buffer.writeVarInt(this.durationTicks);
        buffer.writeInt(this.seed);
        buffer.writeVarInt(this.shrinkTicks);
    }

    private static CloverChronoStasisVisualPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverChronoStasisVisualPayload(buffer.readUUID(), buffer.readUUID(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readVarInt(), buffer.readInt(),
                buffer.readVarInt());
    }

    public static void handle(CloverChronoStasisVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a dedicated server the work stops here, before any client class is looked up.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            try {
                // The class is named as a string, so it is only loaded when this line runs; invoke
                // gets a null receiver because handle is static.
                Class.forName("net.ixnetix.network.CloverChronoStasisVisualClientHandler")
                        .getMethod("handle", CloverChronoStasisVisualPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // Lookup failures and exceptions thrown inside handle, wrapped as
                // InvocationTargetException, end up here; they are logged and the packet is
                // dropped.
                IxnetixMod.LOGGER.warn("Failed to handle Chrono Stasis visual packet", exception);
            }
        });
    }
}
