/*
 * Tests points and segments against a sphere or a dome around a center. A dome is the upper
 * hemisphere of radius range plus a vertical cylindrical skirt reaching SKIRT_DEPTH below the
 * center, and inside, intersection and normal all split at center.y the same way.
 */
package net.ixnetix.magic;

import net.minecraft.world.phys.Vec3;

public final class CloverDomeGeometry {
    public static final double SKIRT_DEPTH = 2.0;

    /**
     * Example with the center at the origin and range 5: on a dome, (3,-1,0) is inside because
     * below the center only horizontal distance counts (9 < 25), while (0,-3,0) is deeper than the
     * skirt and so outside.
     */
    public static boolean inside(Vec3 center, double range, boolean sphere, Vec3 point) {
        Vec3 offset = point.subtract(center);
        return sphere ? offset.lengthSqr() < range * range
                : offset.y >= -SKIRT_DEPTH
                && (offset.y < 0.0 ? offset.horizontalDistanceSqr() : offset.lengthSqr()) < range * range;
    }

    /** Returns the first point where the segment from {@code from} to {@code to} enters the enclosure, or null. */
    public static Vec3 intersection(
            Vec3 center, double range, boolean sphere, Vec3 from, Vec3 to
    ) {
        if (inside(center, range, sphere, from)) return null;
        Vec3 offset = from.subtract(center);
        Vec3 direction = to.subtract(from);
        if (direction.lengthSqr() < 1.0e-9) return null;
        // Smaller root of |offset + t·direction|² = range², which is the first crossing for a
        // start outside: from (-10,0,0) to (10,0,0) gives t = 0.25, the point (-5,0,0).
        double roofTime = entry(offset.lengthSqr() - range * range,
                2.0 * offset.dot(direction), direction.lengthSqr());
        Vec3 impact = roofTime >= 0.0 && roofTime <= 1.0
                ? from.add(direction.scale(roofTime)) : null;
        // On a dome, a sphere crossing below center.y belongs to the skirt, which the cylinder
        // test handles.
        if (impact != null && !sphere && impact.y < center.y) impact = null;
        if (sphere) return impact;
        // Same entry test for an infinite vertical cylinder using x and z only; a vertical segment
        // has no horizontal length, so entry returns -1.
        double sideTime = entry(offset.horizontalDistanceSqr() - range * range,
                2.0 * (offset.x * direction.x + offset.z * direction.z),
                direction.horizontalDistanceSqr());
        if (sideTime >= 0.0 && sideTime <= 1.0) {
            Vec3 side = from.add(direction.scale(sideTime));
            // The side hit counts only inside the skirt band, and only if it is nearer to from
            // than the roof hit.
            if (side.y >= center.y - SKIRT_DEPTH && side.y <= center.y
                    && (impact == null || side.distanceToSqr(from) < impact.distanceToSqr(from))) {
                impact = side;
            }
        }
        return impact;
    }

    /**
     * Returns -1 for a degenerate quadratic or a miss, and -1 always fails the callers' 0 to 1
     * check.
     */
    private static double entry(double constant, double linear, double square) {
        if (square < 1.0e-12) return -1.0;
        double discriminant = linear * linear - 4.0 * square * constant;
        if (discriminant < 0.0) return -1.0;
        return (-linear - Math.sqrt(discriminant)) / (2.0 * square);
    }

    /** Approximate surface normal at a point on the enclosure. */
    public static Vec3 normal(Vec3 center, boolean sphere, Vec3 point) {
        Vec3 offset = point.subtract(center);
        // Dropping y makes the normal on the skirt horizontal.
        if (!sphere && offset.y < 0.0) {
            offset = new Vec3(offset.x, 0.0, offset.z);
        }
        return offset.normalize();
    }
}
