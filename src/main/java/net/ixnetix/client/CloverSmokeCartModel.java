/*
 * Emits a fixed cart model as textured quads into a vertex consumer: render drives a Mesh helper
 * that builds the hull, floor, rails, posts, slabs, a curved roof, a two-part pipe and four
 * wheels, all placed through the given pose matrix. Every shape becomes four-corner panels
 * carrying a shade in the red channel and a style number in the green; across all calls shade
 * stays within 55 to 229 and style within 0 to 207, inside the byte range setColor takes. Only the
 * wheels read age and wheelSpin, so the rest of the geometry is identical on every call.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class CloverSmokeCartModel {
    private CloverSmokeCartModel() {}

    static void render(VertexConsumer consumer, Matrix4f pose, float age, float wheelSpin) {
        Mesh mesh = new Mesh(consumer, pose);
        // Three bands stack the hull: flaring out from y 0.08 to 0.34, straight up to 0.61, then
        // sloping back in to a narrower rim at 0.53, lighter at each step.
        mesh.band(outline(1.17D, 2.08D, 0.08D), outline(1.50D, 2.42D, 0.34D), 0x58);
        mesh.band(outline(1.50D, 2.42D, 0.34D), outline(1.50D, 2.42D, 0.61D), 0x92);
        mesh.band(outline(1.50D, 2.42D, 0.61D), outline(1.37D, 2.29D, 0.53D), 0xD6);
        mesh.box(-1.37D, 0.31D, -2.29D, 1.37D, 0.40D, 2.29D, 0x77);

        // Side rails with their upright posts.
        for (double side : new double[]{-1.0D, 1.0D}) {
            double x = side * 1.38D;
            mesh.box(x - 0.08D, 0.54D, -2.23D, x + 0.08D, 0.94D, 1.68D, 0x8C);
            mesh.box(x - 0.11D, 0.90D, -2.25D, x + 0.11D, 1.00D, 1.71D, 0xCB);
            for (double z : new double[]{-0.20D, -2.13D}) {
                // Posts rise to y 1.89, past the roof's lower edge at y 1.81, and both z positions
                // fall inside the roof's z span of -2.32 to -0.10.
                mesh.box(x - 0.07D, 0.89D, z - 0.065D, x + 0.07D, 1.89D, z + 0.065D, 0x9A);
            }
        }
        mesh.box(-1.23D, 0.53D, -2.28D, 1.23D, 0.96D, -2.14D, 0xA3);
        mesh.box(-1.18D, 0.57D, 1.89D, 1.18D, 0.91D, 2.23D, 0xAE);

        mesh.box(-0.55D, 0.56D, 1.08D, 0.55D, 0.78D, 1.53D, 0x9C);
        for (double z : new double[]{0.02D, -1.37D}) {
            // Each pass adds a low slab plus a taller thin slab along its -z edge.
            mesh.box(-1.25D, 0.54D, z - 0.23D, 1.25D, 0.72D, z + 0.18D, 0xAB);
            mesh.box(-1.25D, 0.71D, z - 0.28D, 1.25D, 1.03D, z - 0.18D, 0x8F);
        }

        mesh.roof();
        // The base at y 2.47 sits just under the roof surface at x 0.65 (arch angle with cos 0.65
        // / 1.49 gives y ≈ 2.485), so the pipe has no visible gap; the second, wider and shorter
        // pipe overlaps its top.
        mesh.pipe(0.65D, 2.47D, -1.50D, 0.18D, 0.20D, 0.37D, 0xA0);
        mesh.pipe(0.65D, 2.81D, -1.50D, 0.22D, 0.235D, 0.13D, 0xD7);

        for (double side : new double[]{-1.0D, 1.0D}) {
            // The smaller wheels get 1.56 times the phase, close to the radius ratio 0.76 / 0.49 ≈
            // 1.55, so both pairs turn as if covering the same distance.
            mesh.wheel(side, 1.51D, 0.49D, wheelSpin * 1.56D, age);
            mesh.wheel(side, -1.54D, 0.76D, wheelSpin, age);
        }
    }

    /**
     * Returns eight points at height y tracing an octagon with chamfered corners in order around
     * the rim, so band can join neighbours and wrap the last point back to the first.
     */
    private static Vec3[] outline(double halfWidth, double halfLength, double y) {
        return new Vec3[]{
                new Vec3(-halfWidth + 0.36D, y, halfLength),
                new Vec3(halfWidth - 0.36D, y, halfLength),
                new Vec3(halfWidth, y, halfLength - 0.35D),
                new Vec3(halfWidth, y, -halfLength + 0.36D),
                new Vec3(halfWidth - 0.32D, y, -halfLength),
                new Vec3(-halfWidth + 0.32D, y, -halfLength),
                new Vec3(-halfWidth, y, -halfLength + 0.36D),
                new Vec3(-halfWidth, y, halfLength - 0.35D)
        };
    }

    private record Mesh(VertexConsumer out, Matrix4f pose) {
        // Shade and style are carried in the red and green color channels.
        void corner(Vec3 point, float u, float v, int shade, int style) {
            out.addVertex(pose, (float)point.x, (float)point.y, (float)point.z)
                    .setUv(u, v)
                    .setColor(shade, style, 0, 0xFF);
        }

        /**
         * Corners go out in order with UVs running 0,0 to 1,0 to 1,1 to 0,1; passing the same
         * point twice yields a triangle.
         */
        void panel(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int shade, int style) {
            corner(a, 0.0F, 0.0F, shade, style);
            corner(b, 1.0F, 0.0F, shade, style);
            corner(c, 1.0F, 1.0F, shade, style);
            corner(d, 0.0F, 1.0F, shade, style);
        }

        void band(Vec3[] low, Vec3[] high, int shade) {
            for (int i = 0; i < low.length; i++) {
                int next = (i + 1) % low.length;
                // The style number climbs by 23 per side, from 11 up to 172 for eight points.
                panel(low[i], low[next], high[next], high[i], shade, 11 + i * 23);
            }
        }

        void box(double x0, double y0, double z0, double x1, double y1, double z1, int shade) {
            Vec3 a = new Vec3(x0, y0, z0), b = new Vec3(x1, y0, z0), c = new Vec3(x1, y0, z1), d = new Vec3(x0, y0, z1);
            Vec3 e = new Vec3(x0, y1, z0), f = new Vec3(x1, y1, z0), g = new Vec3(x1, y1, z1), h = new Vec3(x0, y1, z1);
            // Bottom is darkest, top brightest, the two z faces slightly darkened and the two x
            // faces left at the base shade.
            panel(a, b, c, d, shade - 0x2D, 65);
            panel(e, h, g, f, shade + 0x1A, 32);
            panel(a, e, f, b, shade - 0x0D, 36);
            panel(c, g, h, d, shade - 0x0D, 70);
            panel(b, f, g, c, shade, 101);
            panel(d, h, e, a, shade, 120);
        }

        /**
         * Points on a half-ellipse centred at y 1.81: angle 0 gives x 1.49, angle π/2 the crown at
         * y 2.56, angle π gives x -1.49; trim widens it to 1.57 by 0.81.
         */
        Vec3 arch(double angle, double z, boolean trim) {
            double extrados = trim ? 1.57D : 1.49D;
            double crown = trim ? 0.81D : 0.75D;
            return new Vec3(Math.cos(angle) * extrados, 1.81D + Math.sin(angle) * crown, z);
        }

        void roof() {
            int strips = 16;
            for (int i = 0; i < strips; i++) {
                double a0 = Math.PI * i / strips;
                double a1 = Math.PI * (i + 1) / strips;
                // Shade follows the strip's mid angle, so the crown is lightest: strip 0 gives
                // 0x82 + 5 = 0x87, strips 7 and 8 give 0x82 + 53 = 0xB7.
                int shade = 0x82 + (int)(0x36 * Math.sin((a0 + a1) * 0.5D));
                panel(arch(a0, -2.32D, false), arch(a1, -2.32D, false), arch(a1, -0.10D, false), arch(a0, -0.10D, false), shade, 14 + i * 11);
                for (double z : new double[]{-2.32D, -0.10D}) {
                    // Moves each lip 0.09 outward from its roof end, to -2.41 or -0.01, joining
                    // the wider trim arch to the roof edge.
                    double lip = z < -1.0D ? z - 0.09D : z + 0.09D;
                    panel(arch(a0, lip, true), arch(a1, lip, true), arch(a1, z, false), arch(a0, z, false), shade + 0x27, 16 + i * 11);
                }
            }
        }

        void pipe(double x, double baseY, double z, double lowerRadius, double upperRadius, double height, int shade) {
            int sides = 12;
            for (int i = 0; i < sides; i++) {
                // Dividing by sides / 2 makes each step 30°, so twelve sides close a full circle.
                double a0 = Math.PI * i / (sides * 0.5D);
                double a1 = Math.PI * (i + 1) / (sides * 0.5D);
                Vec3 bottom = new Vec3(x, baseY, z), topCenter = new Vec3(x, baseY + height, z);
                Vec3 lower0 = bottom.add(lowerRadius * Math.cos(a0), 0.0D, lowerRadius * Math.sin(a0));
                Vec3 lower1 = bottom.add(lowerRadius * Math.cos(a1), 0.0D, lowerRadius * Math.sin(a1));
                Vec3 upper0 = topCenter.add(upperRadius * Math.cos(a0), 0.0D, upperRadius * Math.sin(a0));
                Vec3 upper1 = topCenter.add(upperRadius * Math.cos(a1), 0.0D, upperRadius * Math.sin(a1));
                panel(lower0, lower1, upper1, upper0, shade, i * 18);
                // Repeating topCenter makes the cap a fan of triangles.
                panel(upper0, upper1, topCenter, topCenter, 0x37, i * 18);
            }
        }

        Vec3 radial(double x, double z, double radius, double angle) {
            // Circles lie in the plane at fixed x, centred on y -0.13; angle 0 points toward +z
            // and π/2 straight up.
            return new Vec3(x, -0.13D + radius * Math.sin(angle), z + radius * Math.cos(angle));
        }

        void wheel(double side, double z, double radius, double phase, float age) {
            int points = 24;
            double inner = side * 1.55D, bead = side * 1.75D, outer = side * 1.86D;
            for (int i = 0; i < points; i++) {
                double a0 = Math.PI * 2.0D * i / points;
                double a1 = Math.PI * 2.0D * (i + 1) / points;
                // Tire shade follows sin(a0): 0x95 at the top down to 0x55 at the bottom.
                int tire = 0x75 + (int)(0x20 * Math.sin(a0));
                panel(radial(inner, z, radius * 0.93D, a0), radial(inner, z, radius * 0.93D, a1), radial(bead, z, radius, a1), radial(bead, z, radius, a0), tire - 0x16, i * 9);
                panel(radial(bead, z, radius, a0), radial(bead, z, radius, a1), radial(outer, z, radius * 0.87D, a1), radial(outer, z, radius * 0.87D, a0), tire + 0x33, i * 9);
                panel(radial(outer, z, radius * 0.87D, a0), radial(outer, z, radius * 0.87D, a1), radial(outer, z, radius * 0.67D, a1), radial(outer, z, radius * 0.67D, a0), tire, i * 9);
                // Radius 0 collapses two corners onto the axle, making the hub a fan of triangles.
                panel(radial(outer, z, radius * 0.24D, a0), radial(outer, z, radius * 0.24D, a1), radial(outer, z, 0.0D, a1), radial(outer, z, 0.0D, a0), 0xD2, i * 9);
            }
            for (int i = 0; i < 7; i++) {
                double a = phase + Math.PI * 2.0D * i / 7.0D;
                // Each spoke tip sways by up to 0.12 radians over time, offset by its index so the
                // seven move out of step.
                double curve = 0.12D * Math.sin(age * 0.11D + i);
                panel(
                        radial(outer, z, radius * 0.17D, a - 0.27D),
                        radial(outer, z, radius * 0.17D, a + 0.20D),
                        radial(outer, z, radius * 0.72D, a + curve + 0.12D),
                        radial(outer, z, radius * 0.72D, a + curve - 0.08D),
                        0x95,
                        i * 31
                );
            }
        }
    }
}
