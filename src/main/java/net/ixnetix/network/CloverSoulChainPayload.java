/*
 * Carries the state of one chain effect: a UUID for the chain, caster and target entity ids, start
 * and end points, an age and an active flag. The codec writes the fields in a fixed order and
 * reads them back in that same order. The handler runs on the main thread and calls a static
 * update method on a client effects class found by name, logging an error if the call fails.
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

public record CloverSoulChainPayload(
        UUID id,
        int caster,
        int target,
        Vec3 start,
        Vec3 end,
        int age,
        boolean active
) implements CustomPacketPayload {
    public static final Type<CloverSoulChainPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:soul_chain"));

    /**
     * The codec pairs the instance write method with the static read factory.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSoulChainPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverSoulChainPayload::write, CloverSoulChainPayload::read);

    @Override
    public Type<CloverSoulChainPayload> type() {
        return TYPE;
    }

    /**
     * The field order here must match read exactly. Each int is a VarInt, so small non-negative
     * values such as an age of 5 take one byte, while each coordinate takes a full eight-byte
     * double.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(id);
        buf.writeVarInt(caster);
        buf.writeVarInt(target);
        buf.writeDouble(start.x);
        buf.writeDouble(start.y);
        buf.writeDouble(start.z);
        buf.writeDouble(end.x);
        buf.writeDouble(end.y);
        buf.writeDouble(end.z);
        buf.writeVarInt(age);
        buf.writeBoolean(active);
    }

    private static CloverSoulChainPayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads follow the write order.
        // The first three doubles become start and the next three become end.
        return new CloverSoulChainPayload(
                buf.readUUID(), buf.readVarInt(), buf.readVarInt(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readVarInt(), buf.readBoolean()
        );
    }

    public static void handle(CloverSoulChainPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // A missing class, a missing method or a failed call is caught and logged at error
                // level instead of stopping the main thread.
                Class.forName("net.ixnetix.client.CloverSoulChainEffects")
                        .getMethod("update", CloverSoulChainPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.error("Soul Chain sync failed", exception);
            }
        });
    }
}
