/*
 * Carries dungeon gravity state in one packet: two lists of axis-aligned boxes, rooms and
 * surfaces, plus a down direction for each listed entity. The record encodes itself through write
 * and is rebuilt by read, which must consume fields in exactly the order write emits them and
 * checks every count before looping. handle then runs on the main thread, passes the decoded boxes
 * to DungeonGravity.clientUpdate for the receiving player's level, and pushes each listed entity's
 * direction to SixSurfaceGravity.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.dungeon.DungeonGravity;
import net.ixnetix.dungeon.SixSurfaceGravity;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DungeonGravityPayload(List<AABB> rooms, List<AABB> surfaces, List<SurfaceState> states) implements CustomPacketPayload {
    /**
     * Pairs an entity's network id, as resolved later by Level.getEntity, with the direction
     * treated as down for it.
     */
    public record SurfaceState(int entity, Direction down) {
    }

    public static final Type<DungeonGravityPayload> TYPE = new Type<>(ResourceLocation.parse("ixnetix:dungeon_gravity"));
    /**
     * ofMember takes the encoder as (message, buffer) and the decoder as buffer-to-message, so
     * both halves delegate to the private methods below.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DungeonGravityPayload> STREAM_CODEC = StreamCodec.ofMember(
            (m, b) -> m.write(b),
            b -> read(b));

    @Override
    public Type<DungeonGravityPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf b) {
        writeBoxes(b, rooms);
        writeBoxes(b, surfaces);
        b.writeVarInt(states.size());
        for (SurfaceState s : states) {
            b.writeVarInt(s.entity);
            // get3DDataValue yields 0 to 5, so one byte is enough, and read rejects anything
            // higher.
            b.writeByte(s.down.get3DDataValue());
        }
    }

    /**
     * Writes a varint count, then six doubles per box at 48 bytes each, so a full list of 64 boxes
     * is 3072 bytes plus the count.
     */
    private static void writeBoxes(RegistryFriendlyByteBuf b, List<AABB> boxes) {
        b.writeVarInt(boxes.size());
        for (AABB r : boxes) {
            b.writeDouble(r.minX);
            b.writeDouble(r.minY);
            b.writeDouble(r.minZ);
            b.writeDouble(r.maxX);
            b.writeDouble(r.maxY);
            b.writeDouble(r.maxZ);
        }
    }

    private static DungeonGravityPayload read(RegistryFriendlyByteBuf b) {
        var rooms = readBoxes(b);
        var surfaces = readBoxes(b);
        int n = b.readVarInt();
        // Bounds the count before looping so a malformed length cannot drive a long loop; senders
        // must stay within 512 states.
        if (n < 0 || n > 512) throw new IllegalArgumentException("Surface entities");
        var states = new ArrayList<SurfaceState>();
        for (int i = 0; i < n; i++) {
            int id = b.readVarInt();
            int dir = b.readUnsignedByte();
            if (dir >= 6) throw new IllegalArgumentException("Direction");
            states.add(new SurfaceState(id, Direction.from3DDataValue(dir)));
        }
        return new DungeonGravityPayload(rooms, surfaces, states);
    }

    private static List<AABB> readBoxes(RegistryFriendlyByteBuf b) {
        int n = b.readVarInt();
        // Shared by both box lists, so rooms and surfaces are each capped at 64 and both report
        // the same message.
        if (n < 0 || n > 64) throw new IllegalArgumentException("Gravity rooms");
        var rooms = new ArrayList<AABB>();
        for (int i = 0; i < n; i++) {
            rooms.add(new AABB(b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble()));
        }
        return rooms;
    }

    public static void handle(DungeonGravityPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            Level level = c.player().level();
            DungeonGravity.clientUpdate(level, p.rooms(), p.surfaces());
            for (SurfaceState state : p.states()) {
                Entity entity = level.getEntity(state.entity());
                // Ids that resolve to nothing, such as entities not loaded on this side, are
                // skipped rather than failing the whole update.
                if (entity != null) SixSurfaceGravity.remote(entity, state.down());
            }
        });
    }
}
