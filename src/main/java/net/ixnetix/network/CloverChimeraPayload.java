/*
 * Carries the full visual state of one chimera's roar effect: its own id, the caster, four
 * vectors, size, age, state and a beast flag. write and read encode the fields in one fixed order,
 * and the two must stay aligned when a field is added. handle loads the client effects class by
 * name at run time, so this class holds no compile-time reference to it.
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

public record CloverChimeraPayload(
        UUID id,
        UUID caster,
        Vec3 origin,
        Vec3 tail,
        Vec3 head,
        Vec3 direction,
        float size,
        int age,
        int state,
        boolean beast
) implements CustomPacketPayload {
    public static final Type<CloverChimeraPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:chimeras_roar"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverChimeraPayload> CODEC =
            StreamCodec.ofMember(CloverChimeraPayload::write, CloverChimeraPayload::read);

    @Override
    public Type<CloverChimeraPayload> type() {
        return TYPE;
    }

    /**
     * Each vector is written as three doubles (x, y, z), 24 bytes in total, and read back in the
     * same order.
     */
    private static void vec(RegistryFriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x);
        b.writeDouble(v.y);
        b.writeDouble(v.z);
    }

    private static Vec3 vec(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeUUID(id);
        b.writeUUID(caster);
        vec(b, origin);
        vec(b, tail);
        vec(b, head);
        vec(b, direction);
        b.writeFloat(size);
        // Age and state are sent as VarInts, so small values take fewer bytes. The beast flag
        // comes last.
        b.writeVarInt(age);
        b.writeVarInt(state);
        b.writeBoolean(beast);
    }

    private static CloverChimeraPayload read(RegistryFriendlyByteBuf b) {
        return new CloverChimeraPayload(
                b.readUUID(),
                b.readUUID(),
                vec(b),
                vec(b),
                vec(b),
                vec(b),
                b.readFloat(),
                b.readVarInt(),
                b.readVarInt(),
                b.readBoolean()
        );
    }

    /**
     * Runs on the main work queue and calls the static handle(CloverChimeraPayload) method of the
     * effects class. A missing class or method, or an exception thrown inside it (wrapped as
     * InvocationTargetException), is logged as a warning and the payload is dropped.
     */
    public static void handle(CloverChimeraPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            try {
                Class.forName("net.ixnetix.client.CloverChimeraEffects")
                        .getMethod("handle", CloverChimeraPayload.class)
                        .invoke(null, p);
            } catch (ReflectiveOperationException ex) {
                IxnetixMod.LOGGER.warn("Chimera visual sync failed", ex);
            }
        });
    }
}
