/*
 * Tests line segments and entity boxes against a sphere of given radius around a center, asking
 * the Wall mode whether the shell is present at each candidate point and age. hit returns the
 * first covered crossing, and collisions returns half-block boxes lying along the shell.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Ray hits and collision shapes against a sanctuary's spherical shell. */
public final class CloverSanctuaryShell {

    public static final int RADIUS = 12;

    static Vec3 hit(Vec3 center, Vec3 from, Vec3 to, int radius, CloverKingdom.Wall mode, double age) {

        Vec3 offset = from.subtract(center), direction = to.subtract(from);
        double a = direction.lengthSqr(), b = offset.dot(direction);
        // Solves |offset + t·direction|² = r² in half-b form: roots are t = (-b ± √(b² − a·c)) /
        // a, and t in [0, 1] lies on the segment.
        double discriminant = b * b - a * (offset.lengthSqr() - radius * radius);
        // A near-zero-length segment or a miss gives no hit.
        if (a < 1.0 / 1_000_000_000_000.0 || discriminant < 0) return null;

        double root = Math.sqrt(discriminant);
        double low = (-b - root) / a, high = (-b + root) / a;
        // The entry crossing is tried first; if the shell has no panel there, the exit crossing
        // can still stop the segment.
        if (low >= 0 && low <= 1 && mode.coversShell(offset.add(direction.scale(low)), age))
            return from.lerp(to, low);

        if (high >= 0 && high <= 1 && mode.coversShell(offset.add(direction.scale(high)), age))
            return from.lerp(to, high);

        return null;
    }

    private static final double STEP = 0.5;

    static List<VoxelShape> collisions(Vec3 center, AABB bounds, int radius,
                                       CloverKingdom.Wall mode, double age) {
        AABB local = bounds.move(-center.x, -center.y, -center.z);
        double radiusSq = radius * radius;
        AABB influence = local.inflate(STEP);
        // Nothing to collide with when the box lies entirely outside or entirely inside the shell.
        if (influence.distanceToSqr(Vec3.ZERO) > radiusSq || farthestSq(influence) < radiusSq)
            return List.of();
        var result = new ArrayList<VoxelShape>();
        // E.g. radius 12 gives bound 24, so indices run from -25 to 24, covering -12.5 to 12.5.
        int bound = (int) Math.ceil(radius / STEP);
        for (int x = low(local.minX, bound); x <= high(local.maxX, bound); x++)
            for (int z = low(local.minZ, bound); z <= high(local.maxZ, bound); z++)
                for (int y = low(local.minY, bound); y <= high(local.maxY, bound); y++) {
                    AABB cell = new AABB(x * STEP, y * STEP, z * STEP,
                            (x + 1) * STEP, (y + 1) * STEP, (z + 1) * STEP);
                    // Keeps only voxels the sphere surface passes through: nearest point within r
                    // and farthest point beyond it.
                    if (cell.distanceToSqr(Vec3.ZERO) > radiusSq || farthestSq(cell) < radiusSq)
                        continue;
                    // Coverage is sampled at the voxel center in shell-local coordinates, and the
                    // kept box is moved back to world space.
                    if (mode.coversShell(cell.getCenter(), age))
                        result.add(Shapes.create(cell.move(center)));
                }
        return result;
    }

    private static int low(double coordinate, int bound) {
        // floor maps e.g. -3.2 to voxel -7, which spans -3.5 to -3.0.
        return Math.max(-bound - 1, (int) Math.floor(coordinate / STEP));
    }

    private static int high(double coordinate, int bound) {
        return Math.min(bound, (int) Math.floor(coordinate / STEP));
    }

    private static double farthestSq(AABB cell) {
        // The farthest point of a box from the origin takes, on each axis, whichever face is
        // farther.
        return Math.max(cell.minX * cell.minX, cell.maxX * cell.maxX)
                + Math.max(cell.minY * cell.minY, cell.maxY * cell.maxY)
                + Math.max(cell.minZ * cell.minZ, cell.maxZ * cell.maxZ);
    }
}
