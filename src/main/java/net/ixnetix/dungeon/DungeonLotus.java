/*
 * Spawns one persistent Lotus Whomalt in the first "pillar_hall" piece of a dungeon instance and
 * tags it with NBT that ties it to that instance and room. register places it once per instance,
 * and findHome picks its standing spot. The other methods read the tag back: assigned tests for
 * it, contains tests a point against the stored room box, and expired checks whether the owning
 * instance is gone or its timer has run out. The instance flag and the collapse data marked dirty
 * are shared with DungeonCollapse.
 */
package net.ixnetix.dungeon;

import net.ixnetix.entity.LotusWhomaltEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DungeonLotus {
    private static final String ROOM_KEY = "LotusDungeonRoom";

    private DungeonLotus() {
    }

    /**
     * The lotusPlaced flag is set only after addFreshEntity succeeds. A missing room, Peaceful
     * difficulty, a failed create or no free spot leaves the instance eligible for a later call.
     */
    static void register(ServerLevel level, DungeonCollapse.Instance instance, DungeonLayout.Plan plan) {
        if (instance.lotusPlaced) {
            return;
        }
        DungeonLayout.Piece room = plan.pieces().stream()
                .filter(piece -> piece.spec().id().equals("pillar_hall"))
                .findFirst()
                .orElse(null);
        if (room == null || level.getDifficulty() == Difficulty.PEACEFUL) {
            return;
        }
        DungeonLayout.Box shape = room.box();
        // The min corner moves inward by one while the max corner stays at x1, y1 and z1, before
        // the instance offset is added; for x0=0 and x1=20 the local X span is 1 to 20.
        AABB bounds = new AABB(
                shape.x0() + 1, shape.y0() + 1, shape.z0() + 1,
                shape.x1(), shape.y1(), shape.z1()).move(instance.offset);
        LotusWhomaltEntity lotus = IxnetixModEntities.LOTUS_WHOMALT.get().create(level);
        if (lotus == null) {
            return;
        }
        BlockPos home = findHome(level, lotus, room, instance.offset);
        if (home == null) {
            return;
        }
        CompoundTag roomTag = new CompoundTag();
        roomTag.putLong("id", instance.id);
        // The casts lose nothing, because every bound comes from integer box coordinates plus an
        // integer BlockPos offset.
        roomTag.putIntArray("bounds", new int[]{
                (int) bounds.minX, (int) bounds.minY, (int) bounds.minZ,
                (int) bounds.maxX, (int) bounds.maxY, (int) bounds.maxZ});
        lotus.getPersistentData().put(ROOM_KEY, roomTag);
        lotus.setPos(Vec3.atBottomCenterOf(home));
        lotus.setPersistenceRequired();
        if (level.addFreshEntity(lotus)) {
            instance.lotusPlaced = true;
            DungeonCollapse.Data.get(level).setDirty();
        }
    }

    /**
     * Scans square rings of Chebyshev radius 0 to 16 around local (21, 21), heights 7 to 14,
     * nearest ring first. It moves the lotus itself as a collision probe. At radius 2 the loops
     * visit 25 cells but keep only the 16 on the ring's edge. It returns null if no spot
     * qualifies.
     */
    private static BlockPos findHome(ServerLevel level, LotusWhomaltEntity lotus,
            DungeonLayout.Piece room, BlockPos offset) {
        for (int radius = 0; radius <= 16; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
                        continue;
                    }
                    for (int y = 7; y <= 14; y++) {
                        // The local point is mapped through room.world and then shifted by the
                        // instance offset, matching how the room's bounds were built.
                        BlockPos pos = room.world(new BlockPos(21 + x, y, 21 + z)).offset(offset);
                        lotus.setPos(Vec3.atBottomCenterOf(pos));
                        if (level.getBlockState(pos.below()).isCollisionShapeFullBlock(level, pos.below())
                                && level.noCollision(lotus)) {
                            return pos;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static boolean assigned(LotusWhomaltEntity lotus) {
        return lotus.getPersistentData().contains(ROOM_KEY);
    }

    public static boolean contains(LotusWhomaltEntity lotus, Vec3 point) {
        int[] b = lotus.getPersistentData().getCompound(ROOM_KEY).getIntArray("bounds");
        // A missing or malformed tag yields an array whose length is not 6, so an unassigned lotus
        // treats every point as inside.
        return b.length != 6 || new AABB(b[0], b[1], b[2], b[3], b[4], b[5]).contains(point);
    }

    /**
     * Returns false for an unassigned lotus or off the server. A negative deadline never expires
     * here, and a removed instance record always does.
     */
    public static boolean expired(LotusWhomaltEntity lotus) {
        if (!assigned(lotus) || !(lotus.level() instanceof ServerLevel level)) {
            return false;
        }
        CompoundTag room = lotus.getPersistentData().getCompound(ROOM_KEY);
        DungeonCollapse.Instance run = DungeonCollapse.Data.get(level).instances.get(room.getLong("id"));
        return run == null || run.deadline >= 0 && run.remaining(level.getGameTime()) == 0;
    }
}
