/*
 * Builds the silver star cage as raw geometry: cage traces spiral strands over an ellipsoid and
 * hands them to strand, adds tapered claws and top arms through tube, and adds five shields once
 * grow reaches 0.98. Every surface is written through face or vertex as four-vertex primitives in
 * opaque white, so each triangle from face repeats its last corner. Points are given in the same
 * space as center, and the caller's pose transforms them. Nothing is cached, so each call rebuilds
 * the whole mesh.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class CloverSilverStarMesh {

    /**
     * Draws the cage around center with horizontal radius radius and vertical radius height; grow
     * is how far up from the bottom pole the strands have climbed (1 or more is complete), and
     * time only animates the claw ripple.
     */
    public static void cage(
            final VertexConsumer out,
            final PoseStack.Pose pose,
            final Vec3 center,
            final double radius,
            final double height,
            final double grow,
            final double time
    ) {
        // Strand thickness scales with radius: radius 5.5 gives 0.052, radius 11 gives 0.104.
        final double width = 0.052D * radius / 5.5D;

        // Two families of 18 strands, side -1 and 1, twist in opposite directions so they cross
        // into a lattice.
        for (int side = -1; side <= 1; side += 2) {
            for (int strand = 0; strand < 18; strand++) {
                final ArrayList<Vec3> path = new ArrayList<>();
                for (int i = 0; i <= 44; i++) {
                    // Clamping to grow cuts the strand short: with grow 0.5, progress reaches 0.5
                    // at i=22 and the break below ends the path there. With grow 0 or less only
                    // one point is added, and strand then draws nothing.
                    final double progress = Math.min(i / 44.0D, grow);
                    // Latitude climbs from the bottom pole (-pi/2) to the top pole (pi/2);
                    // longitude starts 20 degrees apart per strand and twists 4.2 radians over the
                    // full climb.
                    final double latitude = -Math.PI / 2.0D + progress * Math.PI;
                    final double longitude = strand * Math.PI / 9.0D + side * progress * 4.2D;
                    path.add(point(center, radius, height, latitude, longitude));
                    if (progress >= grow) {
                        break;
                    }
                }
                strand(out, pose, path, width);
            }
        }

        // Claws start 0.35 above the bottom of the ellipsoid and spiral outward in three arms 120
        // degrees apart, reaching 0.32 of radius; they are drawn whatever grow is.
        final Vec3 base = center.add(0.0D, -height + 0.35D, 0.0D);
        for (int claw = 0; claw < 3; claw++) {
            Vec3 previous = base;
            for (int i = 1; i <= 40; i++) {
                final double progress = i / 40.0D;
                final double angle = progress * 8.0D + claw * Math.PI * 2.0D / 3.0D;
                // The y offset of at most 0.04 makes the claws ripple as time advances.
                final Vec3 next = base.add(
                        Math.cos(angle) * progress * radius * 0.32D,
                        0.04D * Math.sin(progress * 12.0D + time * 0.08D),
                        Math.sin(angle) * progress * radius * 0.32D
                );
                // Each segment is thinner than the last, going from full width at the base to 40%
                // at the tip.
                tube(out, pose, previous, next, width * (1.0D - progress * 0.6D));
                previous = next;
            }
        }

        // Shields and top arms appear only once the strands are nearly complete.
        if (grow < 0.98D) {
            return;
        }

        // Five shields sit 72 degrees apart, offset by 0.35 radians, with latitude alternating
        // between 0.22 and -0.35, just inside the surface at 0.985 scale.
        for (int i = 0; i < 5; i++) {
            final double longitude = i * Math.PI * 2.0D / 5.0D + 0.35D;
            final double latitude = i % 2 == 0 ? 0.22D : -0.35D;
            final Vec3 shield = point(center, radius * 0.985D, height * 0.985D, latitude, longitude);
            // Outward is the unit-sphere direction for the same angles, not the ellipsoid's
            // normal; it sets which way the shield faces.
            final Vec3 outward = new Vec3(
                    Math.cos(latitude) * Math.cos(longitude),
                    Math.sin(latitude),
                    Math.cos(latitude) * Math.sin(longitude)
            );
            // Shield size scales like strand width: 0.62 at radius 5.5.
            shield(out, pose, shield, outward, radius / 5.5D * 0.62D);
        }

        // Three arms curl up from the top pole; their 0.5 spread and 0.7 rise do not scale with
        // radius, and sin(progress*pi) brings each tip back down to the pole's height.
        for (int arm = 0; arm < 3; arm++) {
            Vec3 previous = center.add(0.0D, height, 0.0D);
            for (int i = 1; i <= 12; i++) {
                final double progress = i / 12.0D;
                final double angle = arm * Math.PI * 2.0D / 3.0D + progress * 4.0D;
                final Vec3 next = center.add(
                        Math.cos(angle) * progress * 0.5D,
                        height + Math.sin(progress * Math.PI) * 0.7D,
                        Math.sin(angle) * progress * 0.5D
                );
                tube(out, pose, previous, next, width * (1.0D - progress * 0.85D));
                previous = next;
            }
        }
    }

    /**
     * Maps latitude and longitude to a point on an ellipsoid with horizontal radius width and
     * vertical radius height; latitude 0 is the equator.
     */
    private static Vec3 point(final Vec3 center, final double width, final double height, final double latitude, final double longitude) {
        return center.add(
                Math.cos(latitude) * Math.cos(longitude) * width,
                Math.sin(latitude) * height,
                Math.cos(latitude) * Math.sin(longitude) * width
        );
    }

    /**
     * Builds an eight-sided double pyramid facing along normal, with a raised four-pointed star on
     * each face; all offsets are multiples of size along normal and the plane axes.
     */
    public static void shield(
            final VertexConsumer out,
            final PoseStack.Pose pose,
            final Vec3 center,
            final Vec3 normal,
            final double size
    ) {
        // right and up span the shield's plane; when normal is nearly vertical its cross with
        // world up almost vanishes, so the x axis is used instead.
        Vec3 right = normal.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 0.01D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.normalize();
        final Vec3 up = right.cross(normal).normalize();
        // Outline in (right, up) units of size: 1.3 up at the top, 1.2 down at the bottom, 0.6 to
        // each side.
        final double[][] silhouette = {
                {0.0D, 1.3D},
                {0.53D, 0.7D},
                {0.6D, 0.0D},
                {0.38D, -0.8D},
                {0.0D, -1.2D},
                {-0.38D, -0.8D},
                {-0.6D, 0.0D},
                {-0.53D, 0.7D}
        };
        // The front and back apexes stand 0.17 and 0.11 of size off the plane; each outline edge
        // forms one triangle to each apex.
        final Vec3 front = center.add(normal.scale(0.17D * size));
        final Vec3 back = center.subtract(normal.scale(0.11D * size));
        for (int i = 0; i < silhouette.length; i++) {
            final double[] first = silhouette[i];
            final double[] second = silhouette[(i + 1) % silhouette.length];
            final Vec3 a = center.add(right.scale(first[0] * size)).add(up.scale(first[1] * size));
            final Vec3 b = center.add(right.scale(second[0] * size)).add(up.scale(second[1] * size));
            // Corner order matters little here, because face flips it to match the outward
            // direction it is given.
            face(out, pose, front, b, a, normal);
            face(out, pose, back, a, b, normal.scale(-1.0D));
        }

        // Star outline drawn on both sides at 0.23 of size, beyond both apexes so it stays outside
        // the pyramid.
        final double[][] device = {
                {0.0D, 0.85D},
                {0.13D, 0.16D},
                {0.40D, 0.0D},
                {0.13D, -0.16D},
                {0.0D, -0.70D},
                {-0.13D, -0.16D},
                {-0.40D, 0.0D},
                {-0.13D, 0.16D}
        };
        for (int side = -1; side <= 1; side += 2) {
            // side -1 mirrors the star to the back; peak lifts its middle 0.045 of size further
            // out, and the base fan closes it underneath.
            final Vec3 base = center.add(normal.scale(side * 0.23D * size));
            final Vec3 peak = base.add(normal.scale(side * 0.045D * size));
            for (int i = 0; i < device.length; i++) {
                final double[] first = device[i];
                final double[] second = device[(i + 1) % device.length];
                final Vec3 a = base.add(right.scale(first[0] * size)).add(up.scale(first[1] * size));
                final Vec3 b = base.add(right.scale(second[0] * size)).add(up.scale(second[1] * size));
                face(out, pose, peak, a, b, normal.scale(side));
                face(out, pose, base, b, a, normal.scale(-side));
            }
        }
    }

    /**
     * Sweeps a ten-sided tube of radius width along points, with a frame at each point so the
     * sides follow the bends; fewer than two points draws nothing.
     */
    private static void strand(final VertexConsumer out, final PoseStack.Pose pose, final List<Vec3> points, final double width) {
        if (points.size() < 2) {
            return;
        }
        final int sides = 10;
        final ArrayList<Vec3> firsts = new ArrayList<>();
        final ArrayList<Vec3> seconds = new ArrayList<>();
        final ArrayList<Vec3> tangents = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            // The tangent is a central difference that becomes one-sided at the ends: with three
            // points it is p1-p0, then p2-p0, then p2-p1.
            Vec3 tangent = points.get(Math.min(points.size() - 1, i + 1)).subtract(points.get(Math.max(0, i - 1))).normalize();
            // The frame comes from the cross with world up, falling back to the x axis when the
            // tangent is nearly vertical.
            Vec3 first = tangent.cross(new Vec3(0.0D, 1.0D, 0.0D));
            if (first.lengthSqr() < 0.01D) {
                first = new Vec3(1.0D, 0.0D, 0.0D);
            }
            first = first.normalize();
            tangents.add(tangent);
            firsts.add(first);
            seconds.add(first.cross(tangent).normalize());
        }
        for (int segment = 0; segment < points.size() - 1; segment++) {
            for (int side = 0; side < sides; side++) {
                // Each of the ten sides spans 36 degrees; the normals are circle directions in the
                // frame of that point.
                final double a0 = side * Math.PI / (sides / 2.0D);
                final double a1 = (side + 1) * Math.PI / (sides / 2.0D);
                final Vec3 n00 = firsts.get(segment).scale(Math.cos(a0)).add(seconds.get(segment).scale(Math.sin(a0)));
                final Vec3 n01 = firsts.get(segment).scale(Math.cos(a1)).add(seconds.get(segment).scale(Math.sin(a1)));
                final Vec3 n10 = firsts.get(segment + 1).scale(Math.cos(a0)).add(seconds.get(segment + 1).scale(Math.sin(a0)));
                final Vec3 n11 = firsts.get(segment + 1).scale(Math.cos(a1)).add(seconds.get(segment + 1).scale(Math.sin(a1)));
                final Vec3 v00 = points.get(segment).add(n00.scale(width));
                final Vec3 v01 = points.get(segment).add(n01.scale(width));
                final Vec3 v10 = points.get(segment + 1).add(n10.scale(width));
                final Vec3 v11 = points.get(segment + 1).add(n11.scale(width));
                // Each side quad has a normal per corner, so shading varies smoothly around the
                // tube; uv spans 0..1 on each quad.
                vertex(out, pose, v00, n00, 0.0F, 0.0F);
                vertex(out, pose, v10, n10, 0.0F, 1.0F);
                vertex(out, pose, v11, n11, 1.0F, 1.0F);
                vertex(out, pose, v01, n01, 1.0F, 0.0F);
                // The first and last segments also close the tube with one cap triangle per side,
                // facing out along the end tangent.
                if (segment == 0) {
                    face(out, pose, points.getFirst(), v01, v00, tangents.getFirst().scale(-1.0D));
                }
                if (segment == points.size() - 2) {
                    face(out, pose, points.getLast(), v10, v11, tangents.getLast());
                }
            }
        }
    }

    /**
     * Draws a straight eight-sided tube of radius width between from and to, capped at both ends;
     * when the two points coincide, normalize yields the zero vector and the segment is skipped.
     */
    public static void tube(final VertexConsumer out, final PoseStack.Pose pose, final Vec3 from, final Vec3 to, final double width) {
        final Vec3 forward = to.subtract(from).normalize();
        if (forward.lengthSqr() < 0.01D) {
            return;
        }
        Vec3 first = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (first.lengthSqr() < 0.01D) {
            first = new Vec3(1.0D, 0.0D, 0.0D);
        }
        first = first.normalize();
        final Vec3 second = first.cross(forward).normalize();
        for (int side = 0; side < 8; side++) {
            // Sides step 45 degrees, and both rings share one frame.
            final double a0 = side * Math.PI / 4.0D;
            final double a1 = (side + 1) * Math.PI / 4.0D;
            final Vec3 n00 = first.scale(Math.cos(a0)).add(second.scale(Math.sin(a0)));
            final Vec3 n01 = first.scale(Math.cos(a1)).add(second.scale(Math.sin(a1)));
            final Vec3 v00 = from.add(n00.scale(width));
            final Vec3 v01 = from.add(n01.scale(width));
            final Vec3 v10 = to.add(n00.scale(width));
            final Vec3 v11 = to.add(n01.scale(width));
            vertex(out, pose, v00, n00, 0.0F, 0.0F);
            vertex(out, pose, v10, n00, 0.0F, 1.0F);
            vertex(out, pose, v11, n01, 1.0F, 1.0F);
            vertex(out, pose, v01, n01, 1.0F, 0.0F);
            // Caps are emitted per side; together the triangles form a disc at each end.
            face(out, pose, from, v01, v00, forward.scale(-1.0D));
            face(out, pose, to, v10, v11, forward);
        }
    }

    /**
     * Emits triangle a, b, c, swapping b and c when its geometric normal points away from outward,
     * so both the winding and the stored normal end up on outward's side.
     */
    private static void face(final VertexConsumer vertices, final PoseStack.Pose pose, final Vec3 a, Vec3 b, Vec3 c, final Vec3 outward) {
        Vec3 normal = b.subtract(a).cross(c.subtract(a)).normalize();
        if (normal.dot(outward) < 0.0D) {
            final Vec3 swap = b;
            b = c;
            c = swap;
            normal = normal.scale(-1.0D);
        }
        vertex(vertices, pose, a, normal, 0, 0);
        vertex(vertices, pose, b, normal, 0, 1);
        vertex(vertices, pose, c, normal, 1, 1);
        // c is sent twice so the triangle fills a four-vertex primitive.
        vertex(vertices, pose, c, normal, 1, 1);
    }

    /**
     * Writes one opaque white vertex in the pose's space, with the normal transformed by the pose.
     */
    private static void vertex(final VertexConsumer out, final PoseStack.Pose pose, final Vec3 p, final Vec3 n, final float u, final float v) {
        out.addVertex(pose.pose(), (float) p.x, (float) p.y, (float) p.z)
                .setUv(u, v)
                .setColor(255, 255, 255, 255)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
