/*
 * Carries the state of one "hasta" object from server to client: two UUIDs, a position and a
 * direction vector, an age, a phase, a flag and a strength. STREAM_CODEC pairs the instance write
 * with the static read, which must consume fields in the same order. On arrival, handle defers to
 * the main thread and passes the payload to a client-side class found by name.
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

public record CloverHastaPayload(
        UUID id,
        UUID owner,
        Vec3 position,
        Vec3 direction,
        int age,
        int phase,
        boolean atrum,
        float strength) implements CustomPacketPayload {
    /**
     * The channel id "ixnetix:hasta" must match on both sides for the codec and handler to be
     * found.
     */
    public static final Type<CloverHastaPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:hasta"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverHastaPayload> STREAM_CODEC = StreamCodec.ofMember(CloverHastaPayload::write, CloverHastaPayload::read);

    @Override
    public Type<CloverHastaPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(id);
        buf.writeUUID(owner);
        buf.writeDouble(position.x);
        buf.writeDouble(position.y);
        buf.writeDouble(position.z);
        buf.writeDouble(direction.x);
        buf.writeDouble(direction.y);
        buf.writeDouble(direction.z);
        // Age and phase are VarInts, so small non-negative values take fewer bytes.
        buf.writeVarInt(age);
        buf.writeVarInt(phase);
        buf.writeBoolean(atrum);
        buf.writeFloat(strength);
    }

    private static CloverHastaPayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so each readDouble fills x, y, z in the order
        // write sent them.
        return new CloverHastaPayload(buf.readUUID(), buf.readUUID(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readFloat());
    }

    public static void handle(CloverHastaPayload payload, IPayloadContext context) {
        // enqueueWork moves the update off the network thread onto the game's main thread.
        context.enqueueWork(() -> {
            try {
                // Looked up reflectively so the server never loads client-only classes
                Class.forName("net.ixnetix.client.CloverHastaEffects")
                        .getMethod("update", CloverHastaPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException e) {
                // A missing class or method, or an exception thrown inside update, is logged, and
                // the packet has no other effect.
                IxnetixMod.LOGGER.error("Hasta sync failed", e);
            }
        });
    }
}
