/*
 * Batches visual state for dungeon traps into one packet, where each entry holds a block position,
 * an age, an inverted flag, a radius and an element id. write emits a varint count followed by
 * each entry's fields in declaration order. read mirrors that order under a 128-entry cap and
 * returns an unmodifiable list. handle forwards the record by reflection to a client effects class
 * on the main thread.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.IxnetixMod;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DungeonTrapVisualPayload(List<Entry> entries) implements CustomPacketPayload {
    public record Entry(BlockPos pos, int age, boolean inverted, float radius, int element) {
        /**
         * Shorthand that fills in the defaults: not inverted, radius 2.5 and element 0.
         */
        public Entry(BlockPos pos, int age) {
            this(pos, age, false, 2.5F, 0);
        }

        /**
         * Uses the same defaults as the two-argument form, but takes the inverted flag from the
         * caller.
         */
        public Entry(BlockPos pos, int age, boolean inverted) {
            this(pos, age, inverted, 2.5F, 0);
        }
    }

    public static final Type<DungeonTrapVisualPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:dungeon_trap_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DungeonTrapVisualPayload> STREAM_CODEC = StreamCodec.ofMember(
            (m, b) -> m.write(b),
            b -> read(b));

    @Override
    public Type<DungeonTrapVisualPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(entries.size());
        for (Entry e : entries) {
            // Per entry this writes an 8-byte packed position, a 4-byte fixed int age, one boolean
            // byte, a 4-byte float and a 1 to 5 byte varint, so an entry with element 0 takes 18
            // bytes.
            b.writeBlockPos(e.pos);
            b.writeInt(e.age);
            b.writeBoolean(e.inverted);
            b.writeFloat(e.radius);
            b.writeVarInt(e.element);
        }
    }

    private static DungeonTrapVisualPayload read(RegistryFriendlyByteBuf b) {
        int n = b.readVarInt();
        // Caps the count at 128 before reading, so a malformed length cannot drive an unbounded
        // loop.
        if (n < 0 || n > 128) throw new IllegalArgumentException("Trap count");
        var list = new ArrayList<Entry>();
        for (int i = 0; i < n; i++) {
            list.add(new Entry(b.readBlockPos(), b.readInt(), b.readBoolean(), b.readFloat(), b.readVarInt()));
        }
        // List.copyOf returns an unmodifiable list, so receivers cannot alter the decoded entries.
        return new DungeonTrapVisualPayload(List.copyOf(list));
    }

    public static void handle(DungeonTrapVisualPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            try {
                // Client-only handler, looked up by name
                Class.forName("net.ixnetix.client.DungeonTrapEffects").getMethod("update", DungeonTrapVisualPayload.class).invoke(null, p);
            } catch (ReflectiveOperationException e) {
                // Reflection failures, including exceptions thrown inside update, are logged
                // rather than rethrown.
                IxnetixMod.LOGGER.error("Dungeon trap sync", e);
            }
        });
    }
}
