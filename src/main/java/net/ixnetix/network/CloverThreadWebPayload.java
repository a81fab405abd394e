/*
 * Server-to-client packet describing one thread web effect: two ids, three vectors, a size, a
 * duration and a kind code. The codec writes the fields in a fixed order, and read consumes them
 * in that same order, clamping the numeric fields to fixed ranges as they arrive. The handler
 * queues work on the client thread, looks up the client effects class by name at run time, and
 * logs a warning if the lookup or the call fails.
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

public record CloverThreadWebPayload(
    UUID id, UUID owner, Vec3 position, Vec3 anchor, Vec3 normal,
    float radius, float height, int ticks, int kind
) implements CustomPacketPayload {
    /**
     * The kind codes run 0 to 3, and read clamps any incoming kind into that range.
     */
    public static final int WEB = 0, BIND = 1, CATCH = 2, REMOVE = 3;
    public static final Type<CloverThreadWebPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:thread_web"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverThreadWebPayload> CODEC =
        StreamCodec.ofMember(CloverThreadWebPayload::write, CloverThreadWebPayload::read);

    @Override public Type<CloverThreadWebPayload> type() { return TYPE; }
    /**
     * Each vector is three doubles (24 bytes), and the reading overload takes them back in x, y, z
     * order.
     */
    private static void vec(RegistryFriendlyByteBuf b, Vec3 v) { b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z); }
    private static Vec3 vec(RegistryFriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
    private void write(RegistryFriendlyByteBuf b) {
        b.writeUUID(id); b.writeUUID(owner); vec(b, position); vec(b, anchor); vec(b, normal);
        b.writeFloat(radius); b.writeFloat(height); b.writeVarInt(ticks); b.writeVarInt(kind);
    }
    private static CloverThreadWebPayload read(RegistryFriendlyByteBuf b) {
        // Java evaluates arguments left to right, which matches the write order. For example, a
        // radius of 12 becomes 8.0 and a tick count of -5 becomes 0.
        return new CloverThreadWebPayload(
            b.readUUID(), b.readUUID(), vec(b), vec(b), vec(b),
            Math.clamp(b.readFloat(), 0.05F, 8.0F), Math.clamp(b.readFloat(), 0.1F, 20.0F),
            Math.clamp(b.readVarInt(), 0, 600), Math.clamp(b.readVarInt(), 0, 3));
    }
    public static void handle(CloverThreadWebPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            try {
                // The method is called as static (null receiver). An exception thrown inside it
                // arrives wrapped as a ReflectiveOperationException and is logged the same way.
                Class.forName("net.ixnetix.client.CloverThreadWebEffects").getMethod("handle", CloverThreadWebPayload.class).invoke(null, p);
            } catch (ReflectiveOperationException e) {
                IxnetixMod.LOGGER.warn("Thread web sync failed", e);
            }
        });
    }
}
