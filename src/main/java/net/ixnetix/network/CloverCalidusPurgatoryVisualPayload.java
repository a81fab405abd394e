/*
 * Carries one visual effect to the client: a cast id, a world position, a maximum radius, a
 * duration in ticks and a soul flag. The codec writes these fields in a fixed order and reads them
 * back in that same order. The handler queues its work on the main thread and stops at once unless
 * it runs on the physical client. It then finds the client effects class by name and passes it the
 * payload, logging any reflection failure.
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

public record CloverCalidusPurgatoryVisualPayload(
        UUID castId,
        double x,
        double y,
        double z,
        float maxRadius,
        int durationTicks,
        boolean soul) implements CustomPacketPayload {
    public static final Type<CloverCalidusPurgatoryVisualPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "ixnetix", "calidus_brachium_purgatory_visual"));
    /**
     * The casts narrow the buffer for the private write and read methods, which both take
     * RegistryFriendlyByteBuf.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverCalidusPurgatoryVisualPayload>
            STREAM_CODEC = StreamCodec.ofMember(
                    (payload, buffer) -> payload.write((RegistryFriendlyByteBuf) buffer),
                    buffer -> read((RegistryFriendlyByteBuf) buffer));

    @Override public Type<CloverCalidusPurgatoryVisualPayload> type() { return TYPE; }

    /**
     * The field order here must match read exactly: UUID, x, y, z, radius, duration, flag.
     * Reordering either side without the other shifts every later field.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(castId);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(maxRadius);
        // As a VarInt, a duration of 0 to 127 ticks takes one byte, while a negative value takes
        // five.
        buffer.writeVarInt(durationTicks);
        buffer.writeBoolean(soul);
    }

    private static CloverCalidusPurgatoryVisualPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverCalidusPurgatoryVisualPayload(
                buffer.readUUID(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readVarInt(),
                buffer.readBoolean());
    }

    public static void handle(
            CloverCalidusPurgatoryVisualPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            // A dedicated server has no client classes, so returning here keeps it from trying to
            // load one.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            try {
                // Looking the class up by name leaves this class with no compile-time link to
                // client code. A missing class or add method, or an exception thrown inside add,
                // ends in the catch below.
                Class.forName("net.ixnetix.client.CloverCalidusPurgatoryEffects")
                        .getMethod("add", CloverCalidusPurgatoryVisualPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn(
                        "Failed to handle Calidus Purgatory visual",
                        exception);
            }
        });
    }
}
