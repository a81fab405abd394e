/*
 * Carries one entity's stasis pose between server and client. write and read must list the fields
 * in the same order and encoding, since the buffer has no field markers. handle runs on the main
 * thread through enqueueWork and finds the client receiver by class name at runtime, so this class
 * has no compile-time link to it; a missing class or method is logged as an error.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverStasisPosePayload(
    int entityId,
    int pose,
    boolean flying,
    int flightTicks,
    Vec3 velocity,
    float yaw,
    float pitch,
    float head,
    float body,
    int duration
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverStasisPosePayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "stasis_pose"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverStasisPosePayload> STREAM_CODEC = StreamCodec.ofMember(CloverStasisPosePayload::write, CloverStasisPosePayload::read);
    @Override public Type<CloverStasisPosePayload> type() { return TYPE; }
    /**
     * Entity id, flight ticks and duration use VarInts; pose uses a fixed four-byte int, which
     * also carries the -1 clearing value.
     */
    private void write(RegistryFriendlyByteBuf buf) { buf.writeVarInt(entityId); buf.writeInt(pose); buf.writeBoolean(flying); buf.writeVarInt(flightTicks); buf.writeDouble(velocity.x); buf.writeDouble(velocity.y); buf.writeDouble(velocity.z); buf.writeFloat(yaw); buf.writeFloat(pitch); buf.writeFloat(head); buf.writeFloat(body); buf.writeVarInt(duration); }
    /**
     * Reads in write order; pose and duration are passed on as received, without range checks.
     */
    private static CloverStasisPosePayload read(RegistryFriendlyByteBuf buf) { return new CloverStasisPosePayload(buf.readVarInt(), buf.readInt(), buf.readBoolean(), buf.readVarInt(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readVarInt()); }
    public static void handle(CloverStasisPosePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class.forName("net.ixnetix.client.CloverStasisPoseClient")
                    .getMethod("receive", CloverStasisPosePayload.class)
                    .invoke(null, payload);
            } catch (ReflectiveOperationException error) {
                IxnetixMod.LOGGER.error("Could not preserve Stasis pose", error);
            }
        });
    }
}
