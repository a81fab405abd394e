/*
 * Sends one monument state (id, kind, dimension string, x/y/z position, yaw, age) as the
 * "ixnetix:monument_state" custom payload. On receipt, handle defers work to the game thread and
 * passes the payload to a static receive method of a client class, logging a warning if that
 * lookup or call fails.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverMonumentStatePayload(UUID id, int kind, String dimension,
        double x, double y, double z, float yaw, int age) implements CustomPacketPayload {
    public static final Type<CloverMonumentStatePayload> TYPE = new Type<>(
            ResourceLocation.parse("ixnetix:monument_state"));
    /**
     * Writer and reader must list the eight fields in the same order and with the same types;
     * changing one lambda without the other misaligns every field after the change.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverMonumentStatePayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> { b.writeUUID(p.id); b.writeInt(p.kind); b.writeUtf(p.dimension); b.writeDouble(p.x); b.writeDouble(p.y); b.writeDouble(p.z); b.writeFloat(p.yaw); b.writeInt(p.age); },
            b -> new CloverMonumentStatePayload(b.readUUID(), b.readInt(), b.readUtf(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readInt()));
    @Override public Type<CloverMonumentStatePayload> type() { return TYPE; }
    public static void handle(CloverMonumentStatePayload p, IPayloadContext c) {
        // enqueueWork runs the lambda on the main game thread rather than the network thread that
        // delivered the packet.
        c.enqueueWork(() -> {
            try {
                // The client-side receiver is looked up by reflection.
                Class.forName("net.ixnetix.client.CloverMonumentClient").getMethod("receive", CloverMonumentStatePayload.class).invoke(null, p);
            } catch (ReflectiveOperationException e) { IxnetixMod.LOGGER.warn("Monument sync", e); }
        });
    }
}
