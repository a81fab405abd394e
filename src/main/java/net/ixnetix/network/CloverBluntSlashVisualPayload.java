/*
 * Defines the network message for one Blunt Slash visual, carrying the caster id, a world
 * position, a horizontal forward vector, the swing direction, a duration in ticks and a seed.
 * STREAM_CODEC encodes with write and decodes with read, so both must keep the same field order.
 * On receipt, handle queues work that, on the client distribution only, calls
 * CloverBluntSlashVisualClientHandler.handle by reflection and logs a warning if that lookup or
 * call fails.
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

public record CloverBluntSlashVisualPayload(UUID casterId, double x, double y, double z,
        float forwardX, float forwardZ, int swingDirection, int durationTicks, int seed)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverBluntSlashVisualPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_blunt_slash_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverBluntSlashVisualPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverBluntSlashVisualPayload::write, CloverBluntSlashVisualPayload::read);

    @Override
    public CustomPacketPayload.Type<CloverBluntSlashVisualPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(casterId);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(forwardX);
        buffer.writeFloat(forwardZ);
        // swingDirection and durationTicks are varints, so small non-negative values take one byte
        // and a negative value takes five.
        buffer.writeVarInt(swingDirection);
        buffer.writeVarInt(durationTicks);
        // The seed is a fixed four-byte int, so any value, negatives included, costs the same.
        buffer.writeInt(seed);
    }

    private static CloverBluntSlashVisualPayload read(RegistryFriendlyByteBuf buffer) {
        // Arguments are read in exactly the order write emits them, and reordering either side
        // would misread every later field.
        return new CloverBluntSlashVisualPayload(buffer.readUUID(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readFloat(), buffer.readFloat(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readInt());
    }

    public static void handle(CloverBluntSlashVisualPayload payload, IPayloadContext context) {
        // enqueueWork runs the lambda on the main thread instead of the network thread.
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            try {
                // The handler class is named only as a string, so this class holds no direct
                // reference to it. invoke gets null as its receiver because handle is static.
                Class.forName("net.ixnetix.network.CloverBluntSlashVisualClientHandler")
                        .getMethod("handle", CloverBluntSlashVisualPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to handle Blunt Slash visual packet", exception);
            }
        });
    }
}
