/*
 * Carries one update keyed by an owner UUID: two x/y/z coordinate triples, a duration and two
 * flags. Its codec pairs the private `write` method with the static `read` method. On receipt, the
 * handler queues work for the receiving side's main thread. That work reflectively calls a static
 * `update` method on a client class named only by string, so the class is resolved only when a
 * packet is handled.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverHushedDancePayload(
        UUID owner, double x, double y, double z,
        double ex, double ey, double ez,
        int duration, boolean active, boolean dodge) implements CustomPacketPayload {
    public static final Type<CloverHushedDancePayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:hushed_dance"));
    /**
     * `ofMember` takes the instance writer first and the static reader second. Both walk the
     * fields in identical order, which the wire format depends on.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverHushedDancePayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverHushedDancePayload::write, CloverHushedDancePayload::read);

    @Override public Type<CloverHushedDancePayload> type() { return TYPE; }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(owner);
        buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z);
        buf.writeDouble(ex); buf.writeDouble(ey); buf.writeDouble(ez);
        // `duration` is written as a VarInt, so small values take fewer bytes than a fixed int. A
        // negative duration still round-trips but uses five bytes. The two booleans follow as one
        // byte each.
        buf.writeVarInt(duration); buf.writeBoolean(active); buf.writeBoolean(dodge);
    }

    private static CloverHushedDancePayload read(RegistryFriendlyByteBuf buf) {
        return new CloverHushedDancePayload(buf.readUUID(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readVarInt(),
                buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(CloverHushedDancePayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            try {
                // Any reflective failure, such as a missing class, a missing method or an
                // exception thrown inside `update`, is logged at error level. The update is then
                // skipped for that packet.
                Class.forName("net.ixnetix.client.CloverHushedDanceEffects")
                        .getMethod("update", CloverHushedDancePayload.class).invoke(null, p);
            } catch (ReflectiveOperationException e) {
                IxnetixMod.LOGGER.error("Spirit's Hushed Dance sync failed", e);
            }
        });
    }
}
