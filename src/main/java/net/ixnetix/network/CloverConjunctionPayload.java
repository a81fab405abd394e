/*
 * Syncs a conjunction to the client as two ids, a position, a direction, an age and a phase. The
 * vectors are written as six doubles and rebuilt as two Vec3s on read. Handling queues the work
 * and passes the payload by reflection to CloverConjunctionEffects.update.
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

public record CloverConjunctionPayload(UUID id, UUID owner, Vec3 position, Vec3 direction, int age, int phase) implements CustomPacketPayload {
    /**
     * parse splits the string at the colon into the ixnetix namespace and the conjunction path.
     */
    public static final Type<CloverConjunctionPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:conjunction"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverConjunctionPayload> STREAM_CODEC = StreamCodec.ofMember(CloverConjunctionPayload::write, CloverConjunctionPayload::read);

    @Override
    public Type<CloverConjunctionPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeUUID(id);
        b.writeUUID(owner);
        // Position and then direction each go as three doubles, 48 bytes for the pair.
        b.writeDouble(position.x);
        b.writeDouble(position.y);
        b.writeDouble(position.z);
        b.writeDouble(direction.x);
        b.writeDouble(direction.y);
        b.writeDouble(direction.z);
        b.writeVarInt(age);
        b.writeVarInt(phase);
    }

    private static CloverConjunctionPayload read(RegistryFriendlyByteBuf b) {
        // Java evaluates arguments left to right, so the six readDouble calls fill position x, y,
        // z and then direction x, y, z in the same order write used.
        return new CloverConjunctionPayload(b.readUUID(), b.readUUID(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readVarInt(), b.readVarInt());
    }

    public static void handle(CloverConjunctionPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            try {
                // The static update is called with a null receiver, found by name at run time.
                Class.forName("net.ixnetix.client.CloverConjunctionEffects")
                        .getMethod("update", CloverConjunctionPayload.class).invoke(null, p);
            } catch (ReflectiveOperationException e) {
                // Any reflective failure, including an exception thrown inside update, is logged
                // at error level and the sync is skipped.
                IxnetixMod.LOGGER.error("Conjunction sync failed", e);
            }
        });
    }
}
