/*
 * Carries one visual event of a thrust effect (start, lock, impact or cancel) with caster,
 * position, direction, duration, random seed and a two-horn flag. The stream codec pairs write and
 * read, which must keep the same field order. On receipt, handle queues work on the main thread
 * and, only on the physical client, reflectively calls a client handler so this class can load
 * without client-only code.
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

public record CloverBullThrustVisualPayload(
        int action,
        UUID casterId,
        double x,
        double y,
        double z,
        float directionX,
        float directionY,
        float directionZ,
        int durationTicks,
        int seed,
        boolean twoHorns
) implements CustomPacketPayload {
    /**
     * Codes for the action field; read does not check them, so an unknown value reaches the client
     * handler unchanged.
     */
    public static final int START = 0;
    public static final int LOCK = 1;
    public static final int IMPACT = 2;
    public static final int CANCEL = 3;

    public static final CustomPacketPayload.Type<CloverBullThrustVisualPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_bull_thrust_visual"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverBullThrustVisualPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverBullThrustVisualPayload::write, CloverBullThrustVisualPayload::read);

    @Override
    public CustomPacketPayload.Type<CloverBullThrustVisualPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // Action and duration use varints, which are short for small non-negative values; seed
        // uses a fixed four-byte int since any int value is possible.
        buffer.writeVarInt(this.action);
        buffer.writeUUID(this.casterId);
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
        buffer.writeFloat(this.directionX);
        buffer.writeFloat(this.directionY);
        buffer.writeFloat(this.directionZ);
        buffer.writeVarInt(this.durationTicks);
        buffer.writeInt(this.seed);
        buffer.writeBoolean(this.twoHorns);
    }

    private static CloverBullThrustVisualPayload read(RegistryFriendlyByteBuf buffer) {
        // Arguments follow write's order exactly; the buffer has no field tags, so a swap misreads
        // every later field.
        return new CloverBullThrustVisualPayload(
                buffer.readVarInt(),
                buffer.readUUID(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readVarInt(),
                buffer.readInt(),
                buffer.readBoolean());
    }

    public static void handle(CloverBullThrustVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a dedicated server the event is dropped.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }

            try {
                // Looking the handler up by name avoids a compile-time reference, so that class
                // never loads on a server. A missing class or method, or an exception thrown
                // inside handle, is logged instead of propagated.
                Class.forName("net.ixnetix.network.CloverBullThrustVisualClientHandler")
                        .getMethod("handle", CloverBullThrustVisualPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to handle Bull Thrust visual packet", exception);
            }
        });
    }
}
