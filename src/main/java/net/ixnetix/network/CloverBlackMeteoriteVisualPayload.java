/*
 * Carries one Black Meteorite visual event to the client: an action code, the caster's UUID, a
 * position, a direction, a duration, a seed and a green flag. The codec writes and reads these
 * fields in one fixed order. handle queues work on the receiving side's main thread, which passes
 * the payload by reflection to a client handler class.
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

public record CloverBlackMeteoriteVisualPayload(int action, UUID casterId, double x, double y, double z, float directionX,
                                                float directionY, float directionZ, int durationTicks, int seed,
                                                boolean green)
        implements CustomPacketPayload {
    /**
     * Action codes travel as the first VarInt, and the code shown does not check that a received
     * value is one of these four.
     */
    public static final int START = 0;
    public static final int IMPACT = 1;
    public static final int CANCEL = 2;
    public static final int LOCK = 3;

    /**
     * Shorthand constructor that sets green to false.
     */
    public CloverBlackMeteoriteVisualPayload(int action, UUID casterId, double x, double y, double z, float directionX,
                                             float directionY, float directionZ, int durationTicks, int seed) {
        this(action, casterId, x, y, z, directionX, directionY, directionZ, durationTicks, seed, false);
    }

    public static final Type<CloverBlackMeteoriteVisualPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_black_meteorite_visual"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverBlackMeteoriteVisualPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buffer) -> payload.write((RegistryFriendlyByteBuf) buffer),
                    buffer -> read((RegistryFriendlyByteBuf) buffer));

    @Override
    public Type<CloverBlackMeteoriteVisualPayload> type() {
        return TYPE;
    }

    /**
     * The field order here must match read exactly. action and durationTicks use VarInt, while
     * seed uses a fixed four-byte int, which keeps negative seeds at four bytes.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(action);
        buffer.writeUUID(casterId);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(directionX);
        buffer.writeFloat(directionY);
        buffer.writeFloat(directionZ);
        buffer.writeVarInt(durationTicks);
        buffer.writeInt(seed);
        buffer.writeBoolean(green);
    }

    private static CloverBlackMeteoriteVisualPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverBlackMeteoriteVisualPayload(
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

    /**
     * Does nothing on any side but the physical client. A reflection failure is logged as a
     * warning rather than thrown.
     */
    public static void handle(CloverBlackMeteoriteVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            try {
                // The client handler is looked up by name, so this class has no compile-time
                // reference to it, and it is only loaded once the client check above has passed.
                Class.forName("net.ixnetix.network.CloverBlackMeteoriteVisualClientHandler")
                        .getMethod("handle", CloverBlackMeteoriteVisualPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to handle Black Meteorite visual packet", exception);
            }
        });
    }
}
