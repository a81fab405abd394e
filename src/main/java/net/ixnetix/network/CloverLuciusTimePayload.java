/*
 * Carries a time-effect sync from server to client: a UUID, a start and end position, a state
 * number and a size. On receipt, the work is queued onto the main thread and a client effects
 * class is called by reflection, so this payload holds no direct reference to client code.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverLuciusTimePayload(UUID id, Vec3 from, Vec3 to,
        int state, float size) implements CustomPacketPayload {

    /**
     * Identifies this payload type; sender and receiver must register the same id.
     */
    public static final CustomPacketPayload.Type<CloverLuciusTimePayload>
            TYPE = new CustomPacketPayload.Type<>(
                    ResourceLocation.parse("ixnetix:lucius_time"));

    public static final StreamCodec<RegistryFriendlyByteBuf,
            CloverLuciusTimePayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverLuciusTimePayload::write,
                    CloverLuciusTimePayload::read);

    @Override
    public CustomPacketPayload.Type<CloverLuciusTimePayload> type() {
        return TYPE;
    }

    /**
     * Field order must match read exactly: UUID, three doubles for from, three for to, a varint
     * state and a float size. Any mismatch shifts every later field.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(this.id);
        buf.writeDouble(this.from.x);
        buf.writeDouble(this.from.y);
        buf.writeDouble(this.from.z);
        buf.writeDouble(this.to.x);
        buf.writeDouble(this.to.y);
        buf.writeDouble(this.to.z);
        buf.writeVarInt(this.state);
        buf.writeFloat(this.size);
    }

    private static CloverLuciusTimePayload read(
            RegistryFriendlyByteBuf buf) {
        return new CloverLuciusTimePayload(buf.readUUID(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readVarInt(), buf.readFloat());
    }

    public static void handle(CloverLuciusTimePayload payload,
            IPayloadContext context) {
        // Defers the reflective call to the main thread rather than the network thread.
        context.enqueueWork(() -> {
            try {
                // The client effects class is looked up by name
                Class.forName("net.ixnetix.client.CloverLuciusTimeEffects")
                        .getMethod("handle", CloverLuciusTimePayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // A missing class or method, or a failure thrown by the call, is logged instead of
                // being rethrown.
                IxnetixMod.LOGGER.error("Lucius Time visual sync failed",
                        exception);
            }
        });
    }
}
