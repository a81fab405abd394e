/*
 * Syncs the state of one Neverland effect instance, keyed by its own UUID and an owner UUID, as a
 * binary record with a fixed field order. write and read must keep the same order: two UUIDs, two
 * vectors of three doubles each, age and phase as VarInts, output as a double, then the flag. On
 * receipt the handler queues work on the main thread and passes the whole payload, by reflection,
 * to a static update method on a client effects class.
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

public record CloverNeverlandPayload(
        UUID id,
        UUID owner,
        Vec3 position,
        Vec3 direction,
        int age,
        int phase,
        double output,
        boolean black
) implements CustomPacketPayload {
    public static final Type<CloverNeverlandPayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:neverland"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverNeverlandPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverNeverlandPayload::write, CloverNeverlandPayload::read);

    @Override
    public Type<CloverNeverlandPayload> type() {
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
        buf.writeVarInt(age);
        buf.writeVarInt(phase);
        buf.writeDouble(output);
        buf.writeBoolean(black);
    }

    /**
     * Java evaluates constructor arguments left to right, so each read here takes bytes in the
     * order write produced them. Reordering either side corrupts every field after the change.
     */
    private static CloverNeverlandPayload read(RegistryFriendlyByteBuf buf) {
        return new CloverNeverlandPayload(
                buf.readUUID(),
                buf.readUUID(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readDouble(),
                buf.readBoolean()
        );
    }

    public static void handle(CloverNeverlandPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class.forName("net.ixnetix.client.CloverNeverlandEffects")
                        .getMethod("update", CloverNeverlandPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException e) {
                // If the lookup or call fails, the update is logged and dropped, and nothing is
                // retried.
                IxnetixMod.LOGGER.error("Neverland sync failed", e);
            }
        });
    }
}
