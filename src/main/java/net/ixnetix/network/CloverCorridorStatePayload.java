/*
 * Carries a snapshot keyed by a UUID, holding a kind code, a dimension name, a position, a yaw and
 * an age. On receipt it forwards the snapshot to a static receive method of a client class that is
 * looked up by name. The codec writes and reads the eight fields in declaration order, so its two
 * halves must change together.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverCorridorStatePayload(UUID id, int kind, String dimension, double x,
                                         double y, double z, float yaw, int age)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverCorridorStatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:corridor_state"));
    /**
     * The layout is a 16-byte UUID, a 4-byte int, a length-prefixed UTF-8 string, three 8-byte
     * doubles, a 4-byte float and a 4-byte int.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverCorridorStatePayload> STREAM_CODEC =
            StreamCodec.ofMember((p, b) -> {
                b.writeUUID(p.id);
                b.writeInt(p.kind);
                b.writeUtf(p.dimension);
                b.writeDouble(p.x);
                b.writeDouble(p.y);
                b.writeDouble(p.z);
                b.writeFloat(p.yaw);
                b.writeInt(p.age);
            }, b -> new CloverCorridorStatePayload(b.readUUID(), b.readInt(), b.readUtf(),
                    b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readInt()));

    public CustomPacketPayload.Type<CloverCorridorStatePayload> type() {
        return TYPE;
    }

    public static void handle(CloverCorridorStatePayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            try {
                // The client class is resolved at run time, so this type holds no compile-time
                // reference to it. A missing class or method, or an exception thrown inside
                // receive (wrapped as InvocationTargetException), is logged as a warning and the
                // payload is dropped.
                Class.forName("net.ixnetix.client.CloverCorridorClient")
                        .getMethod("receive", CloverCorridorStatePayload.class)
                        .invoke(null, p);
            } catch (ReflectiveOperationException e) {
                IxnetixMod.LOGGER.warn("Corridor sync", e);
            }
        });
    }
}
