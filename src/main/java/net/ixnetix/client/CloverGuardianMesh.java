/*
 * Builds the guardian meshes directly as quads. Each public method lays out one body part. shell()
 * sweeps elliptical rings around the y axis, bump() emits ellipsoids and spike() emits octagonal
 * cones. Every vertex passes through vertex(), which applies the pose and writes an opaque white
 * colour, UV and normal, so colour comes from the texture bound by the caller.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

public final class CloverGuardianMesh {

    /**
     * The shell runs from y -0.56 to 0.01 and is closed at both ends by zero radii; eight cone
     * spikes stand on it, most starting near y -0.49 and reaching as far as y -0.98.
     */
    public static void head(VertexConsumer out, PoseStack.Pose pose) {
        shell(out, pose, new double[]{-0.56, -0.53, -0.43, -0.22, -0.04, 0.01}, new double[]{0, 0.255, 0.265, 0.24, 0.18, 0},
                new double[]{0, 0.25, 0.26, 0.25, 0.18, 0}, 0);
        spike(out, pose, new Vec3(0, -0.49, -0.04), new Vec3(0, -0.98, 0.15), 0.13);
        spike(out, pose, new Vec3(-0.17, -0.49, -0.06), new Vec3(-0.25, -0.87, 0.09), 0.1);
        spike(out, pose, new Vec3(0.17, -0.49, -0.06), new Vec3(0.27, -0.9, 0.1), 0.1);
        spike(out, pose, new Vec3(0, -0.49, 0.17), new Vec3(0, -0.88, 0.43), 0.12);
        spike(out, pose, new Vec3(-0.18, -0.49, 0.15), new Vec3(-0.3, -0.78, 0.34), 0.1);
        spike(out, pose, new Vec3(0.18, -0.49, 0.15), new Vec3(0.3, -0.8, 0.34), 0.1);
        spike(out, pose, new Vec3(0, -0.45, -0.22), new Vec3(0, -0.73, -0.24), 0.085);
        spike(out, pose, new Vec3(0, -0.32, -0.265), new Vec3(0, -0.19, -0.34), 0.035);
    }

    /**
     * A small ellipsoid at the top, a closed torso shell from y -0.02 to 0.80, and on each side
     * one flat plate plus a column of three small bumps spaced 0.10 apart at z -0.13.
     */
    public static void body(VertexConsumer out, PoseStack.Pose pose) {
        bump(out, pose, new Vec3(0, -0.025, 0), 0.105, 0.14, 0.105);
        shell(out, pose, new double[]{-0.02, 0.01, 0.11, 0.28, 0.46, 0.64, 0.76, 0.80}, new double[]{0, 0.24, 0.30, 0.285, 0.24, 0.245, 0.27, 0},
                new double[]{0, 0.145, 0.175, 0.17, 0.13, 0.14, 0.145, 0}, 0);
        for (int side : new int[]{-1, 1}) {
            bump(out, pose, new Vec3(side * 0.13, 0.22, -0.16), 0.115, 0.105, 0.025);
            for (int row = 0; row < 3; row++) bump(out, pose, new Vec3(side * 0.07, 0.46 + row * 0.10, -0.13), 0.06, 0.045, 0.02);
        }
    }

    /**
     * Slim arms narrow only the x radii and shift half as far sideways; for example, side 1 and
     * slim give an offset of 0.03125 and a widest x radius of 0.14 × 0.85 = 0.119.
     */
    public static void arm(VertexConsumer out, PoseStack.Pose pose, int side, boolean slim) {
        double width = slim ? 0.85 : 1.0;
        shell(out, pose, new double[]{-0.15, -0.10, 0.08, 0.25, 0.40, 0.55, 0.65, 0.70}, new double[]{0, 0.12 * width, 0.14 * width, 0.12 * width, 0.10 * width, 0.11 * width, 0.105 * width, 0},
                new double[]{0, 0.12, 0.14, 0.12, 0.10, 0.11, 0.11, 0}, side * (slim ? 0.03125 : 0.0625));
    }

    /**
     * Depth grows to 0.170 near the bottom ring while width stays at 0.105, giving the lower leg a
     * deeper than wide flare.
     */
    public static void leg(VertexConsumer out, PoseStack.Pose pose) {
        shell(out, pose, new double[]{0.00, 0.04, 0.23, 0.37, 0.44, 0.62, 0.74, 0.80}, new double[]{0, 0.145, 0.140, 0.120, 0.100, 0.105, 0.105, 0},
                new double[]{0, 0.150, 0.140, 0.120, 0.120, 0.115, 0.170, 0}, 0);
    }

    /**
     * The three arrays must have the same length, with heights in order so that neighbouring
     * entries differ; each ring pair becomes 24 quads of 15° each around the y axis.
     */
    private static void shell(VertexConsumer out, PoseStack.Pose pose,
                              double[] heights, double[] widths, double[] depths, double offset) {
        for (int ring = 0; ring < heights.length - 1; ring++) for (int segment = 0; segment < 24; segment++) {
            double a = segment * Math.PI / 12.0, b = (segment + 1) * Math.PI / 12.0;
            shellVertex(out, pose, heights, widths, depths, offset, ring, a);
            shellVertex(out, pose, heights, widths, depths, offset, ring + 1, a);
            shellVertex(out, pose, heights, widths, depths, offset, ring + 1, b);
            shellVertex(out, pose, heights, widths, depths, offset, ring, b);
        }
    }

    private static void shellVertex(VertexConsumer out, PoseStack.Pose pose, double[] heights, double[] widths,
                                    double[] depths, double offset, int ring, double angle) {
        // Slope is taken from the neighbours on both sides, or from one side at the first and last
        // ring; for example, ring 0 uses rings 0 and 1.
        int low = Math.max(0, ring - 1), high = Math.min(heights.length - 1, ring + 1);
        // The 0.001 floor keeps the normal finite at rings whose radius is zero, such as the
        // closed ends.
        double dy = heights[high] - heights[low], rx = Math.max(0.001, widths[ring]), rz = Math.max(0.001, depths[ring]);
        double dx = (widths[high] - widths[low]) / dy, dz = (depths[high] - depths[low]) / dy;
        double c = Math.cos(angle), s = Math.sin(angle);
        // The normal is the ellipse gradient (c/rx, s/rz), tilted in y by how fast the radii
        // change with height, so flaring rings lean their normals up or down.
        Vec3 normal = new Vec3(c / rx, -dx * c * c / rx - dz * s * s / rz, s / rz).normalize();
        // U runs once around the shell from 0 to 1 and V runs from the first ring at 0 to the last
        // at 1.
        vertex(out, pose, new Vec3(offset + widths[ring] * c, heights[ring], depths[ring] * s), normal,
                (float)(angle / (Math.PI * 2)), (float)ring / (heights.length - 1));
    }

    /**
     * Eight latitude bands from the +y pole to the −y pole and sixteen longitude steps of 22.5°
     * give 128 quads per ellipsoid.
     */
    private static void bump(VertexConsumer out, PoseStack.Pose pose, Vec3 center, double rx, double ry, double rz) {
        for (int ring = 0; ring < 8; ring++) for (int segment = 0; segment < 16; segment++) {
            double a = ring * Math.PI / 8.0, b = (ring + 1) * Math.PI / 8.0;
            double u = segment * Math.PI / 8.0, v = (segment + 1) * Math.PI / 8.0;
            point(out, pose, center, rx, ry, rz, a, u); point(out, pose, center, rx, ry, rz, a, v);
            point(out, pose, center, rx, ry, rz, b, v); point(out, pose, center, rx, ry, rz, b, u);
        }
    }

    private static void point(VertexConsumer out, PoseStack.Pose pose, Vec3 c, double rx, double ry, double rz, double a, double b) {
        double x = Math.sin(a) * Math.cos(b), y = Math.cos(a), z = Math.sin(a) * Math.sin(b);
        // Dividing the unit-sphere point by the radii gives the ellipsoid's surface normal
        // direction before normalising.
        Vec3 normal = new Vec3(x / rx, y / ry, z / rz).normalize();
        vertex(out, pose, c.add(x * rx, y * ry, z * rz), normal, (float)(b / (Math.PI * 2)), (float)(a / Math.PI));
    }

    /**
     * Each of the eight steps adds one side triangle to the tip and one base triangle; the base
     * triangle lists its corners in reverse order so its normal faces away from the tip.
     */
    private static void spike(VertexConsumer out, PoseStack.Pose pose, Vec3 base, Vec3 tip, double radius) {
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0, b = (i + 1) * Math.PI / 4.0;
            Vec3 p = base.add(Math.cos(a) * radius, 0, Math.sin(a) * radius), q = base.add(Math.cos(b) * radius, 0, Math.sin(b) * radius);
            face(out, pose, p, q, tip); face(out, pose, base, q, p);
        }
    }

    // Emits a triangle as a quad by repeating the last corner.
    private static void face(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c) {
        // The normal follows the right-hand rule on a→b→c, so corner order decides which way the
        // face points.
        Vec3 n = b.subtract(a).cross(c.subtract(a)).normalize();
        vertex(out, pose, a, n, 0, 0); vertex(out, pose, b, n, 1, 0); vertex(out, pose, c, n, 1, 1); vertex(out, pose, c, n, 1, 1);
    }

    /**
     * The colour is fixed at opaque white and the normal goes through the pose's normal matrix, so
     * lighting follows the current transform.
     */
    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p, Vec3 n, float u, float v) {
        out.addVertex(pose.pose(), (float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(255, 255, 255, 255)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
