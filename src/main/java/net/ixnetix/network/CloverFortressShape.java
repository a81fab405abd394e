/*
 * Models the fortress as a hexagonal prism around a center point: six walls, each radius long and
 * 2 × radius tall, with a floor and roof on the same hexagonal footprint. collisionFaces slices
 * each face into thin boxes for block-style collision. hit tests a segment against the exact plane
 * of one face. Both number the faces the same way: walls 0–5, then FLOOR and ROOF.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Collision and hit geometry for the fortress: six side walls, a floor and a roof. */
public final class CloverFortressShape {
    /**
     * Wall i runs from corner i to corner i + 1, so indices below SIDES are walls and the two
     * after them are the caps.
     */
    public static final int SIDES = 6;
    public static final int FLOOR = SIDES;
    public static final int ROOF = SIDES + 1;
    public static final int FACES = SIDES + 2;

    /**
     * Distance from the hexagon's center to the middle of a side, for radius 1.
     */
    private static final double APOTHEM = Math.sqrt(3.0) * 0.5;
    private static final double SKIN = 0.1;
    private static final Vec3[] CORNERS = {
        new Vec3(1, 0, 0), new Vec3(0.5, 0, APOTHEM),
        new Vec3(-0.5, 0, APOTHEM), new Vec3(-1, 0, 0),
        new Vec3(-0.5, 0, -APOTHEM), new Vec3(0.5, 0, -APOTHEM)
    };

    public static Vec3 corner(int side, double radius, double y) {
        return CORNERS[side % SIDES].scale(radius).add(0, y, 0);
    }

    /**
     * Half the hexagon's z extent at x. It stays constant while |x| ≤ radius / 2, then shrinks to
     * zero at the outer corners; with radius 2 and x 1.5 it gives 0.5 × 2 × 0.866 ≈ 0.866.
     */
    private static double capHalfWidth(double x, double radius) {
        return Math.min(radius * APOTHEM, Math.max(0, radius - Math.abs(x)) * 2 * APOTHEM);
    }

    record Panel(AABB bounds, List<AABB> strips) {}

    /** Collision strips and their overall bounds for each wall, the floor and the roof. */
    static List<Panel> collisionFaces(Vec3 center, double radius) {
        ArrayList<Panel> panels = new ArrayList<>(FACES);
        for (int face = 0; face < FACES; face++) {
            ArrayList<AABB> strips = new ArrayList<>();
            boolean wall = face < SIDES;
            // Strips are about 0.45 wide. A wall spans radius and a cap spans 2 × radius in x, so
            // radius 2 gives 5 wall strips and 9 cap strips. Radius must be positive, because zero
            // strips would make getFirst below throw.
            int steps = (int) Math.ceil((wall ? radius : radius * 2) / 0.45);
            for (int step = 0; step < steps; step++) {
                double a = (double) step / steps, b = (step + 1.0) / steps;
                AABB strip;
                if (wall) {
                    Vec3 start = corner(face, radius, 0), end = corner(face + 1, radius, 0);
                    strip = new AABB(start.lerp(end, a).add(0, -radius, 0),
                        start.lerp(end, b).add(0, radius, 0)).inflate(SKIN, 0, SKIN);
                } else {
                    double minX = radius * (2 * a - 1), maxX = radius * (2 * b - 1);
                    double half = capHalfWidth((minX + maxX) * 0.5, radius);
                    double y = face == FLOOR ? -radius : radius;
                    strip = new AABB(minX, y - SKIN, -half, maxX, y + SKIN, half);
                }
                strips.add(strip.move(center));
            }
            AABB bounds = strips.getFirst();
            for (AABB strip : strips) bounds = bounds.minmax(strip);
            panels.add(new Panel(bounds, List.copyOf(strips)));
        }
        return List.copyOf(panels);
    }

    /** Returns where the segment crosses the given face within its bounds, or null if it misses. */
    static Vec3 hit(int face, Vec3 center, double radius, Vec3 from, Vec3 to) {
        boolean wall = face < SIDES;
        Vec3 normal = wall ? CORNERS[face].add(CORNERS[(face + 1) % SIDES]).normalize()
            : new Vec3(0, face == FLOOR ? -1 : 1, 0);
        double depth = wall ? radius * APOTHEM : radius;
        Vec3 start = from.subtract(center), movement = to.subtract(from);
        // startDistance is how far the start lies inside the face plane along its outward normal;
        // approach is how much the segment moves along that normal.
        double startDistance = depth - start.dot(normal), approach = movement.dot(normal);
        if (Math.abs(approach) < 1.0E-9 && Math.abs(startDistance) > SKIN) return null;
        double t = Math.abs(startDistance) <= SKIN ? 0 : startDistance / approach;
        if (t < 0 || t > 1) return null;
        Vec3 point = start.add(movement.scale(t));
        // The cross term is the point's position along the wall. Walls accept points within the
        // wall height and half a side length; caps accept points inside the hexagonal footprint,
        // both widened by SKIN.
        boolean visible = wall
            ? Math.abs(point.y) <= radius + SKIN
                && Math.abs(point.x * normal.z - point.z * normal.x) <= radius * 0.5 + SKIN
            : Math.abs(point.x) <= radius + SKIN && Math.abs(point.z) <= capHalfWidth(point.x, radius) + SKIN;
        return visible ? point.add(center) : null;
    }

    private CloverFortressShape() {}
}
