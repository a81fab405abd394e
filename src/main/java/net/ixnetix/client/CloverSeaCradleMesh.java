package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class CloverSeaCradleMesh {
    private CloverSeaCradleMesh() {}

    /**
     * This draws a shell of 36×80 quads, squashed to 0.86 of radius vertically, then five spiral
     * strands of 100 quads each, using mode 255.
     */
    public static void draw(
        VertexConsumer out,
        Matrix4f matrix,
        Vec3 center,
        double radius,
        double age,
        double opacity
    ) {
        for (int j = 0; j < 36; j++) {
            for (int i = 0; i < 80; i++) {
                for (int k = 0; k < 4; k++) {
                    double u = (i + (k == 1 || k == 2 ? 1 : 0)) / 80.0;
                    double v = (j + (k >= 2 ? 1 : 0)) / 36.0;
                    double a = u * Math.PI * 2;
                    double b = v * Math.PI;
                    // The ripple changes the radius by at most 0.6%. It is weighted by sin(b), so
                    // the poles stay fixed.
                    double ripple = 1 + 0.006 * Math.sin(a * 6 + b * 9 - age * 0.09) * Math.sin(b);
                    Vec3 q = center.add(
                        Math.cos(a) * Math.sin(b) * radius * ripple,
                        Math.cos(b) * radius * 0.86,
                        Math.sin(a) * Math.sin(b) * radius * ripple
                    );
                    vertex(out, matrix, q, u, v, 0, opacity);
                }
            }
        }

        for (int strand = 0; strand < 5; strand++) {
            for (int i = 0; i < 100; i++) {
                for (int k = 0; k < 4; k++) {
                    double t = (i + (k == 1 || k == 2 ? 1 : 0)) / 100.0;
                    double a = t * Math.PI * 4 + strand * Math.PI * 2 / 5 - age * .018;
                    // Each strand climbs from y = -0.75 to -0.17 of radius and is 0.014 wide.
                    double y = -0.75 + t * 0.58 + (k >= 2 ? 0.007 : -0.007);
                    // 0.7396 is 0.86², so this traces the shell's ellipse at height y. max(0, …)
                    // keeps the root non-negative, and 1.007 lifts the strands just outside the
                    // shell.
                    double r = Math.sqrt(Math.max(0, 1 - y * y / 0.7396)) * radius * 1.007;
                    vertex(out, matrix, center.add(Math.cos(a) * r, y * radius, Math.sin(a) * r), t, 0.8, 255, opacity * 0.46);
                }
            }
        }
    }

    private static void vertex(
        VertexConsumer out,
        Matrix4f m,
        Vec3 p,
        double u,
        double v,
        int mode,
        double alpha
    ) {
        // Alpha is clamped to 0..1 before scaling to 0..255. mode travels in the red channel.
        out.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
            .setUv((float) u, (float) v)
            .setColor(mode, 255, 255, (int) (Math.clamp(alpha, 0, 1) * 255));
    }
}
