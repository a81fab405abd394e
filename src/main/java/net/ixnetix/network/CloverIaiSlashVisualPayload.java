/*
 * Carries one iai slash visual event from the server to clients: an action code, caster and target
 * ids, start and end points, a direction, a duration and a random seed. STREAM_CODEC pairs write
 * with read, and both must keep the same field order. handle runs on the main thread through the
 * context queue and does nothing outside a physical client. It reaches the client handler by class
 * name through reflection, so this record holds no direct reference to client code.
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

public record CloverIaiSlashVisualPayload(
        int action,
        UUID casterId,
        UUID targetId,
        double x,
        double y,
        double z,
        double endX,
        double endY,
        double endZ,
        float directionX,
        float directionY,
        float directionZ,
        int durationTicks,
        int seed) implements CustomPacketPayload {
    /**
     * Action codes stored in the action field. The server handler sends STANCE on activation, DASH
     * when a strike begins, CUT on impact and CANCEL when a stance or strike ends early.
     */
    public static final int STANCE = 0;
    public static final int DASH = 1;
    public static final int CUT = 2;
    public static final int CANCEL = 3;

    public static final Type<CloverIaiSlashVisualPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_iai_slash_visual"));

    /**
     * Binds the instance writer and the static reader into the codec under which the payload type
     * is sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverIaiSlashVisualPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverIaiSlashVisualPayload::write, CloverIaiSlashVisualPayload::read);

    @Override
    public Type<CloverIaiSlashVisualPayload> type() {
        return TYPE;
    }

    /**
     * Field order here defines the wire format. Action and duration use variable-length ints,
     * while the seed is written as a fixed four-byte int.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(action);
        buffer.writeUUID(casterId);
        buffer.writeUUID(targetId);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeDouble(endX);
        buffer.writeDouble(endY);
        buffer.writeDouble(endZ);
        buffer.writeFloat(directionX);
        buffer.writeFloat(directionY);
        buffer.writeFloat(directionZ);
        buffer.writeVarInt(durationTicks);
        buffer.writeInt(seed);
    }

    /**
     * Reads fields in exactly the order write emits them. Any reorder on one side alone would
     * misparse every later field.
     */
    private static CloverIaiSlashVisualPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverIaiSlashVisualPayload(
                buffer.readVarInt(),
                buffer.readUUID(),
                buffer.readUUID(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readVarInt(),
                buffer.readInt());
    }

    /**
     * A reflection failure is logged as a warning rather than thrown, so a broken client handler
     * drops the visual without failing the packet.
     */
    public static void handle(CloverIaiSlashVisualPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            try {
                Class.forName("net.ixnetix.network.CloverIaiSlashVisualClientHandler")
                        .getMethod("handle", CloverIaiSlashVisualPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to handle Iai Slash visual packet", exception);
            }
        });
    }
}
