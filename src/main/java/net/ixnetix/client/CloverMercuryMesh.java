/*
 * Writes white, opaque mesh geometry into a VertexConsumer for several shapes: a profile-driven
 * body of revolution, a pointed head with a swaying tail, a lance between two points, a
 * diamond-section blade with ellipsoid fittings, and a sphere with an optional trail. Shapes that
 * take a direction first build a side/up frame around it. They then emit four vertices per quad
 * through vertex, which applies the pose, and triangles go through face.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

public final class CloverMercuryMesh {
    /**
     * The two arrays are read pairwise by ring index, so they must keep the same length. Radius is
     * 0 at both ends, which closes the bottom and the top to points. The widest ring (1.0) sits at
     * height 0, and the shape narrows to a point at height 3.8.
     */
    private static final double[] DROP_RADIUS = {0.0, 0.65, 0.95, 1.0, 0.86, 0.57, 0.29, 0.1, 0.0};
    private static final double[] DROP_HEIGHT = {-0.95, -0.8, -0.45, 0.0, 0.5, 1.2, 2.1, 3.0, 3.8};

    /**
     * There are 8 bands between the 9 profile rings and 32 slices of pi/16, which make a full
     * turn. Each quad runs lower ring, upper, upper, lower at two neighbouring angles.
     */
    public static void drop(VertexConsumer out, PoseStack.Pose pose, Vec3 center, double size) {
        int rings = DROP_RADIUS.length - 1;
        for (int r = 0; r < rings; r++) {
            for (int s = 0; s < 32; s++) {
                double a1 = Math.PI * s / 16.0;
                double a2 = Math.PI * (s + 1) / 16.0;
                dropVertex(out, pose, center, size, r, a1);
                dropVertex(out, pose, center, size, r + 1, a1);
                dropVertex(out, pose, center, size, r + 1, a2);
                dropVertex(out, pose, center, size, r, a2);
            }
        }
    }

    private static void dropVertex(VertexConsumer out, PoseStack.Pose pose, Vec3 center, double size, int ring, double angle) {
        // The normal uses a central difference of the profile, which becomes one-sided at the
        // first and last ring. (dy cos, -dr, dy sin) is perpendicular to the profile tangent (dr
        // cos, dy, dr sin). At ring 0, dy = 0.15 and dr = 0.65, so the normal points mostly down.
        int prev = Math.max(0, ring - 1);
        int next = Math.min(DROP_RADIUS.length - 1, ring + 1);
        double dy = DROP_HEIGHT[next] - DROP_HEIGHT[prev];
        double dr = DROP_RADIUS[next] - DROP_RADIUS[prev];
        Vec3 normal = new Vec3(dy * Math.cos(angle), -dr, dy * Math.sin(angle)).normalize();
        Vec3 point = center.add(
                DROP_RADIUS[ring] * size * Math.cos(angle),
                DROP_HEIGHT[ring] * size,
                DROP_RADIUS[ring] * size * Math.sin(angle)
        );
        vertex(out, pose, point, normal, (float) (angle / (Math.PI * 2)), ring / (float) (DROP_RADIUS.length - 1));
    }

    public static void spear(VertexConsumer out, PoseStack.Pose pose, Vec3 center, Vec3 dir, double scale, double time) {
        // When dir is nearly vertical, its cross product with world up nearly vanishes, so a fixed
        // X axis keeps the frame defined. Up is then perpendicular to both side and dir. blade,
        // bullet and regalSpear build the same frame.
        Vec3 side = dir.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.01) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        Vec3 up = side.cross(dir).normalize();
        Vec3 tip = center.add(dir.scale(2.2 * scale));
        Vec3 root = center.subtract(dir.scale(0.5 * scale));
        Vec3[] ring = {
                center.add(side.scale(0.38 * scale)),
                center.add(up.scale(0.16 * scale)),
                center.subtract(side.scale(0.38 * scale)),
                center.subtract(up.scale(0.16 * scale))
        };
        for (int i = 0; i < ring.length; i++) {
            Vec3 a = ring[i];
            Vec3 b = ring[(i + 1) % ring.length];
            // The tip fan and the root fan take the diamond corners in opposite orders, so the
            // normal that face derives flips between the two halves of the head.
            face(out, pose, tip, b, a);
            face(out, pose, root, a, b);
        }

        int segments = 12;
        Vec3 previous = root;
        for (int s = 0; s < segments; s++) {
            double t = (s + 1) / (double) segments;
            Vec3 point = root.subtract(dir.scale(t * 2.1 * scale))
                    .add(side.scale(Math.sin(t * 8.0 + time * 0.15) * t * 0.15 * scale))
                    .add(up.scale(Math.sin(t * 5.0 + time * 0.11) * t * 0.16 * scale));
            // Tail radius tapers linearly to a 0.005 floor at t = 1. For s = 0, t = 1/12 gives
            // about 0.119 * scale + 0.005. Each segment ends at 0.8 of its radius, while the next
            // segment starts at full radius.
            double radius = (1.0 - t) * 0.13 * scale + 0.005;
            for (int k = 0; k < 12; k++) {
                double a1 = Math.PI * k / 6.0;
                double a2 = Math.PI * (k + 1) / 6.0;
                Vec3 n1 = side.scale(Math.cos(a1)).add(up.scale(Math.sin(a1)));
                Vec3 n2 = side.scale(Math.cos(a2)).add(up.scale(Math.sin(a2)));
                vertex(out, pose, previous.add(n1.scale(radius)), n1, k / 12.0f, (float) t);
                vertex(out, pose, point.add(n1.scale(radius * 0.8)), n1, k / 12.0f, (float) t);
                vertex(out, pose, point.add(n2.scale(radius * 0.8)), n2, (k + 1) / 12.0f, (float) t);
                vertex(out, pose, previous.add(n2.scale(radius)), n2, (k + 1) / 12.0f, (float) t);
            }
            previous = point;
        }
    }


    public static void regalSpear(VertexConsumer out, PoseStack.Pose pose, Vec3 start, Vec3 end, double scale) {
        Vec3 delta = end.subtract(start);
        // Lances shorter than 0.1 are skipped, which also keeps delta.length() well above zero for
        // the slope division in lanceVertex.
        if (delta.lengthSqr() < 0.01) return;
        Vec3 dir = delta.normalize();
        Vec3 side = dir.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.01) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        Vec3 up = side.cross(dir).normalize();
        int rings = 32;
        int segments = 24;
        for (int r = 0; r < rings; r++) {
            for (int s = 0; s < segments; s++) {
                double t0 = r / (double) rings;
                double t1 = (r + 1) / (double) rings;
                double a0 = Math.PI * s / (segments / 2.0);
                double a1 = Math.PI * (s + 1) / (segments / 2.0);
                lanceVertex(out, pose, start, delta, dir, side, up, scale, t0, a0);
                lanceVertex(out, pose, start, delta, dir, side, up, scale, t1, a0);
                lanceVertex(out, pose, start, delta, dir, side, up, scale, t1, a1);
                lanceVertex(out, pose, start, delta, dir, side, up, scale, t0, a1);
            }
        }
    }

    /**
     * The radius profile is piecewise linear. It rises from 0 to 0.22 by t = 0.025, falls to 0.165
     * at t = 0.82, then reaches 0 at t = 1, with no jumps between pieces. For example, t = 0.5
     * gives 0.22 - 0.055 * 0.475 / 0.795, about 0.187. The zero ends close the lance to points.
     */
    private static double lanceRadius(double t) {
        if (t <= 0.0 || t >= 1.0) return 0.0;
        if (t < 0.025) return 0.22 * (t / 0.025);
        if (t < 0.82) return 0.22 - 0.055 * ((t - 0.025) / 0.795);
        return 0.165 * ((1.0 - t) / 0.18);
    }

    private static void lanceVertex(
            VertexConsumer out, PoseStack.Pose pose, Vec3 start, Vec3 delta, Vec3 dir,
            Vec3 side, Vec3 up, double scale, double t, double angle
    ) {
        Vec3 normal = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
        double radius = lanceRadius(t) * scale;
        // Slope is the radius change per world unit along the axis, because a t window of 0.004
        // spans 0.004 * delta.length(). Subtracting dir * slope tilts the radial normal toward the
        // end where the lance narrows and toward the start where it widens.
        double slope = (lanceRadius(Math.min(1.0, t + 0.002))
                - lanceRadius(Math.max(0.0, t - 0.002))) * scale / (0.004 * delta.length());
        Vec3 lightDirection = normal.subtract(dir.scale(slope)).normalize();
        Vec3 point = start.add(delta.scale(t)).add(normal.scale(radius));
        vertex(out, pose, point, lightDirection, (float) (angle / (Math.PI * 2.0)), (float) t);
    }

    public static void blade(VertexConsumer out, PoseStack.Pose pose, Vec3 center, Vec3 dir, double scale) {
        Vec3 side = dir.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.01) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        Vec3 up = side.cross(dir).normalize();
        // Stations are axial positions in units of scale, and each one is a diamond with these
        // half sizes. The last station has zero size, so the blade tapers to a point at 1.5 *
        // scale.
        double[] stations = {-0.5, 0.0, 1.05, 1.5};
        double[] halfWidths = {0.24, 0.24, 0.19, 0.0};
        double[] halfHeights = {0.075, 0.075, 0.055, 0.0};
        for (int station = 0; station < 3; station++) {
            for (int corner = 0; corner < 4; corner++) {
                Vec3 a = swordCorner(center, dir, side, up, scale, stations[station], halfWidths[station], halfHeights[station], corner);
                Vec3 b = swordCorner(center, dir, side, up, scale, stations[station + 1], halfWidths[station + 1], halfHeights[station + 1], corner);
                Vec3 c = swordCorner(center, dir, side, up, scale, stations[station + 1], halfWidths[station + 1], halfHeights[station + 1], (corner + 1) % 4);
                Vec3 d = swordCorner(center, dir, side, up, scale, stations[station], halfWidths[station], halfHeights[station], (corner + 1) % 4);
                face(out, pose, a, b, c);
                face(out, pose, a, c, d);
            }
        }
        // root is the center of the -0.5 station, so this fan closes the back of the blade with a
        // flat cap.
        Vec3 root = center.subtract(dir.scale(0.5 * scale));
        for (int corner = 0; corner < 4; corner++) {
            Vec3 a = swordCorner(center, dir, side, up, scale, -0.5, 0.24, 0.075, corner);
            Vec3 b = swordCorner(center, dir, side, up, scale, -0.5, 0.24, 0.075, (corner + 1) % 4);
            face(out, pose, root, a, b);
        }

        // The first ellipsoid gets side as its long axis, so it lies crosswise with half length
        // 0.48. The second is stretched along dir with half length 0.29. The third has equal
        // radius and length, so it is a sphere.
        Vec3 guard = center.subtract(dir.scale(0.55 * scale));
        ellipsoid(out, pose, guard, side, up, dir, 0.065 * scale, 0.48 * scale);
        ellipsoid(out, pose, center.subtract(dir.scale(0.87 * scale)), dir, side, up, 0.065 * scale, 0.29 * scale);
        ellipsoid(out, pose, center.subtract(dir.scale(1.2 * scale)), dir, side, up, 0.09 * scale, 0.09 * scale);
    }

    private static Vec3 swordCorner(
            Vec3 center, Vec3 dir, Vec3 side, Vec3 up, double scale,
            double axial, double halfWidth, double halfHeight, int corner
    ) {
        Vec3 offset = switch (corner) {
            case 0 -> side.scale(halfWidth);
            case 1 -> up.scale(halfHeight);
            case 2 -> side.scale(-halfWidth);
            default -> up.scale(-halfHeight);
        };
        return center.add(dir.scale(axial * scale)).add(offset.scale(scale));
    }

    public static void bullet(VertexConsumer out, PoseStack.Pose pose, Vec3 center, Vec3 dir, double radius, boolean shell) {
        Vec3 side = dir.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.01) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        Vec3 up = side.cross(dir).normalize();
        ellipsoid(out, pose, center, dir, side, up, radius, radius);
        // The trail's offset and its 0.55 length are fixed; only its width scales with radius.
        if (shell) ellipsoid(out, pose, center.subtract(dir.scale(radius + 0.35)), dir, side, up, radius * 0.16, 0.55);
    }

    public static void ellipsoid(
            VertexConsumer out, PoseStack.Pose pose, Vec3 center, Vec3 dir,
            Vec3 side, Vec3 up, double radius, double length
    ) {
        // The ellipsoid has 12 latitude bands from pole to pole and 24 longitude slices. radius
        // spans side and up, and length runs along dir through the poles.
        int lat = 12, lon = 24;
        for (int la = 0; la < lat; la++) {
            for (int lo = 0; lo < lon; lo++) {
                double a0 = Math.PI * la / lat;
                double a1 = Math.PI * (la + 1) / lat;
                double b0 = Math.PI * lo / (lon / 2.0);
                double b1 = Math.PI * (lo + 1) / (lon / 2.0);
                sphereVertex(out, pose, center, dir, side, up, radius, length, a0, b0);
                sphereVertex(out, pose, center, dir, side, up, radius, length, a0, b1);
                sphereVertex(out, pose, center, dir, side, up, radius, length, a1, b1);
                sphereVertex(out, pose, center, dir, side, up, radius, length, a1, b0);
            }
        }
    }

    private static void sphereVertex(VertexConsumer out, PoseStack.Pose pose, Vec3 center, Vec3 dir, Vec3 side, Vec3 up, double radius, double length, double latitude, double longitude) {
        double sx = Math.sin(latitude) * Math.cos(longitude);
        double sy = Math.sin(latitude) * Math.sin(longitude);
        double sz = Math.cos(latitude);
        Vec3 point = center.add(side.scale(sx * radius)).add(up.scale(sy * radius)).add(dir.scale(sz * length));
        // The normal is the gradient of the ellipsoid equation. Dividing each unit-sphere
        // component by its half extent keeps normals correct on stretched ellipsoids, provided the
        // frame is orthonormal.
        Vec3 normal = side.scale(sx / radius).add(up.scale(sy / radius)).add(dir.scale(sz / length)).normalize();
        vertex(out, pose, point, normal, (float) (longitude / (Math.PI * 2)), (float) (latitude / Math.PI));
    }

    private static void face(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c) {
        Vec3 normal = b.subtract(a).cross(c.subtract(a)).normalize();
        // The render types in CloverMercuryRenderTypes draw quads, so the third corner is sent
        // twice to fill the fourth slot. This makes a triangle with one flat normal.
        vertex(out, pose, a, normal, 0.0f, 0.0f);
        vertex(out, pose, b, normal, 0.0f, 1.0f);
        vertex(out, pose, c, normal, 1.0f, 1.0f);
        vertex(out, pose, c, normal, 1.0f, 1.0f);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 position, Vec3 normal, float u, float v) {
        // Attributes are written in the order of POSITION_TEX_COLOR_NORMAL, and color is fixed at
        // opaque white.
        out.addVertex(pose.pose(), (float) position.x, (float) position.y, (float) position.z)
                .setUv(u, v)
                .setColor(255, 255, 255, 255)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }
}
