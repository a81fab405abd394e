/*
 * Carries one state update as a UUID, two ints, an x/y/z position and an age, serialised in a
 * fixed binary layout. On receipt, the handler queues work for the receiving side's main thread.
 * That work looks up a client class by name and calls its static `receive` method with the
 * payload, so this class holds no direct reference to that client code.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverHuntStatePayload(UUID id, int kind, int entityId, double x, double y, double z, int age)
        implements CustomPacketPayload {
    public static final Type<CloverHuntStatePayload> TYPE = new Type<>(
            ResourceLocation.parse("ixnetix:hunting_ground"));
    /**
     * The lambda writes fields in declaration order. The reader passes them to the constructor in
     * that same order, so the two must change together or every later field is misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverHuntStatePayload> STREAM_CODEC = StreamCodec
            .ofMember((p, b) -> {
                b.writeUUID(p.id);
                b.writeInt(p.kind);
                b.writeInt(p.entityId);
                b.writeDouble(p.x);
                b.writeDouble(p.y);
                b.writeDouble(p.z);
                b.writeInt(p.age);
            }, b -> new CloverHuntStatePayload(b.readUUID(), b.readInt(), b.readInt(), b.readDouble(), b.readDouble(),
                    b.readDouble(), b.readInt()));

    @Override public Type<CloverHuntStatePayload> type() { return TYPE; }

    public static void handle(CloverHuntStatePayload p, IPayloadContext c) {
        // The reflective lookup happens inside the queued task, at handling time. If the class or
        // method is missing, the payload is dropped and only a warning is logged; nothing is
        // rethrown.
        c.enqueueWork(() -> {
            try {
                Class.forName("net.ixnetix.client.CloverHuntingGroundClient")
                        .getMethod("receive", CloverHuntStatePayload.class).invoke(null, p);
            } catch (ReflectiveOperationException e) {
                IxnetixMod.LOGGER.warn("Garden sync", e);
            }
        });
    }
}
