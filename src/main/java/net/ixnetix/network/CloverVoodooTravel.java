/*
 * Finds how far a straight path can run through usable cells of a server level: a cell counts only
 * when it is inside the build height and the world border and its chunk is loaded.
 */
package net.ixnetix.network;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class CloverVoodooTravel {
    private CloverVoodooTravel() {
    }

    private static boolean available(ServerLevel level, BlockPos cell) {
        return !level.isOutsideBuildHeight(cell) && level.getWorldBorder().isWithinBounds(cell) && level.hasChunkAt(cell);
    }

    // Clamps the path to just before the first block that is unloaded, outside the build height or the world border.
    static Vec3 loadedEnd(ServerLevel level, Vec3 from, Vec3 to) {
        // If the starting cell already fails the check, the path has no length and the start is
        // returned.
        if (!available(level, BlockPos.containing(from))) return from;
        BlockPos outside = BlockGetter.traverseBlocks(from, to, level,
                (world, pos) -> available(world, pos) ? null : pos.immutable(), world -> null);
        if (outside == null) return to;

        Vec3 edge = new AABB(outside).clip(from, to).orElse(from);
        // The hit point on the blocked cell's box is nudged 0.005 back toward the start so that it
        // lies outside that cell. A hit within 0.01 of the start (squared distance under 1e-4)
        // returns the start unchanged.
        return edge.distanceToSqr(from) < 1.0e-4 ? from : edge.add(from.subtract(to).normalize().scale(0.005));
    }
}
