/*
 * Sends one owner's scutum state as a single packet: three vectors plus a guard float, a phase, an
 * atrum flag and a reserve float. write and read must use the same field order: UUID, center,
 * normal and hit as three doubles each, then float, varint, boolean and float. handle runs on the
 * game thread and reflectively calls a client effects class, with no check of which side it runs
 * on.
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

public record CloverScutumPayload(
        UUID owner,
        Vec3 center,
        Vec3 normal,
        Vec3 hit,
        float guard,
        int phase,
        boolean atrum,
        float reserve
) implements CustomPacketPayload {
    public static final Type<CloverScutumPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:scutum"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverScutumPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverScutumPayload::write, CloverScutumPayload::read);

    @Override
    public Type<CloverScutumPayload> type() {
        return TYPE;
    }

    /**
     * Writes x, y and z as three doubles, the order the reading overload expects.
     */
    private static void vec(RegistryFriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.x);
        buffer.writeDouble(vec.y);
        buffer.writeDouble(vec.z);
    }

    /**
     * Java evaluates constructor arguments left to right, so the three doubles come back as x, y
     * and z in the order they were written.
     */
    private static Vec3 vec(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(owner);
        vec(buffer, center);
        vec(buffer, normal);
        vec(buffer, hit);
        buffer.writeFloat(guard);
        buffer.writeVarInt(phase);
        buffer.writeBoolean(atrum);
        buffer.writeFloat(reserve);
    }

    private static CloverScutumPayload read(RegistryFriendlyByteBuf buffer) {
        // The arguments are read left to right in the same order write uses, so reordering the
        // record components or these reads breaks the wire format.
        return new CloverScutumPayload(
                buffer.readUUID(),
                vec(buffer),
                vec(buffer),
                vec(buffer),
                buffer.readFloat(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readFloat()
        );
    }

    public static void handle(CloverScutumPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // The class is resolved by name when the packet is handled. A missing class or
                // method, or an exception thrown inside update, is logged as an error.
                Class<?> client = Class.forName("net.ixnetix.client.CloverScutumEffects");
                client.getMethod("update", CloverScutumPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.error("Scutum sync failed", exception);
            }
        });
    }
}
