/*
 * Carries one devil entity's sync state from the network to a client-side class: a UUID, an entity
 * id, a mask, a crow age and up to four positions. The stream codec writes these fields in a fixed
 * order and reads them back in that same order. On arrival, handle moves the work to the game
 * thread. There it calls a static receive method on a client class that it looks up by name, so
 * this common code holds no compile-time reference to client code.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverDevilStatePayload(UUID id, int entityId, int mask, int crowAge, List<Vec3> pack)
        implements CustomPacketPayload {
    public static final Type<CloverDevilStatePayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:devil_state"));

    /**
     * Encoding costs 16 bytes for the UUID, 12 for the three ints and 4 for the count, then 24 per
     * position; a pack of two positions comes to 80 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverDevilStatePayload> STREAM_CODEC =
            StreamCodec.ofMember((value, buffer) -> {
                buffer.writeUUID(value.id);
                buffer.writeInt(value.entityId);
                buffer.writeInt(value.mask);
                buffer.writeInt(value.crowAge);
                // The count is written ahead of the positions so the reader knows how many triples
                // of doubles to consume.
                buffer.writeInt(value.pack.size());
                for (Vec3 pos : value.pack) {
                    buffer.writeDouble(pos.x);
                    buffer.writeDouble(pos.y);
                    buffer.writeDouble(pos.z);
                }
            }, buffer -> {
                UUID id = buffer.readUUID();
                int entity = buffer.readInt();
                int mask = buffer.readInt();
                int age = buffer.readInt();
                int size = buffer.readInt();
                // The decoder accepts 0 to 4 positions; any other count aborts decoding with an
                // exception before any position is read.
                if (size < 0 || size > 4) {
                    throw new IllegalArgumentException("Invalid pack size");
                }
                List<Vec3> pack = new ArrayList<>();
                for (int index = 0; index < size; index++) {
                    pack.add(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
                }
                // The list is copied into an immutable list, so the record's pack cannot be
                // changed after decoding.
                return new CloverDevilStatePayload(id, entity, mask, age, List.copyOf(pack));
            });

    @Override
    public Type<CloverDevilStatePayload> type() {
        return TYPE;
    }

    public static void handle(CloverDevilStatePayload payload, IPayloadContext context) {
        // enqueueWork defers the body to the main game thread instead of running it on the network
        // thread.
        context.enqueueWork(() -> {
            try {
                // A failed lookup or invoke is caught as ReflectiveOperationException and only
                // logged, so a missing class or method does not crash the handler.
                Class.forName("net.ixnetix.client.CloverNachtDevilClient")
                        .getMethod("receive", CloverDevilStatePayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Devil sync", exception);
            }
        });
    }
}
