package net.ixnetix.network;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Terrain a spell breaks where it strikes. Only a player owner breaks anything, and every block
 * goes through CloverSpellTerrain, so protected regions, build rights, the break event and the
 * destruction game rule all apply. Broken blocks never drop.
 */
public final class CloverImpactTerrain {
    /**
     * Flags 2 | 16 | 32: sent to clients, without neighbour shape updates or drops, and without
     * the break particles and sound.
     */
    private static final int QUIET = 50;
    /**
     * The scanned cube is capped at this radius whatever the caller asks for.
     */
    private static final int MAX_RADIUS = 16;

    private CloverImpactTerrain() {
    }

    /** Breaks the sphere with the usual break particles and sound. Returns the blocks broken. */
    public static int breakSphere(ServerPlayer owner, Vec3 center, double radius) {
        return sphere(owner, center, radius, false);
    }

    /** Breaks the sphere silently. Returns the blocks broken. */
    public static int breakQuietSphere(ServerPlayer owner, Vec3 center, double radius) {
        return sphere(owner, center, radius, true);
    }

    /**
     * True when nothing is left at pos: it was air already or it was removed. False when the block
     * is protected, unbreakable or there is no player owner.
     */
    public static boolean breakQuietBlock(ServerPlayer owner, BlockPos pos) {
        if (owner == null) return false;
        ServerLevel level = owner.serverLevel();
        if (level.getBlockState(pos).isAir()) return true;
        return CloverSpellTerrain.replace(level, pos, Blocks.AIR.defaultBlockState(), QUIET, owner);
    }

    /**
     * Clears every block whose collision shape could stop a body moving through the box. Returns
     * the blocks broken.
     */
    public static int clearRushBody(ServerPlayer owner, AABB box) {
        if (owner == null) return 0;
        ServerLevel level = owner.serverLevel();
        int broken = 0;
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.getCollisionShape(level, pos).isEmpty()) continue;
            if (CloverSpellTerrain.replace(level, pos, Blocks.AIR.defaultBlockState(), QUIET, owner)) broken++;
        }
        return broken;
    }

    private static int sphere(ServerPlayer owner, Vec3 center, double radius, boolean quiet) {
        if (owner == null || radius <= 0.0D || !CloverSpellTerrain.enabled(owner.level())) return 0;
        ServerLevel level = owner.serverLevel();
        int r = (int) Math.ceil(Math.min(radius, MAX_RADIUS));
        BlockPos origin = BlockPos.containing(center);
        int broken = 0;
        for (int y = -r; y <= r; y++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    BlockPos pos = origin.offset(x, y, z);
                    // Block centres within the radius belong to the sphere.
                    if (Vec3.atCenterOf(pos).distanceToSqr(center) > radius * radius
                            || level.isOutsideBuildHeight(pos) || level.getBlockState(pos).isAir()) continue;
                    boolean done = quiet
                            ? CloverSpellTerrain.replace(level, pos, Blocks.AIR.defaultBlockState(), QUIET, owner)
                            : CloverSpellTerrain.destroy(level, pos, false, owner);
                    if (done) broken++;
                }
            }
        }
        return broken;
    }
}
