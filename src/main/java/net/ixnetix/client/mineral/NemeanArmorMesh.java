/*
 * Builds blocky armour shapes from many bevelled octagonal prisms drawn straight into a vertex
 * buffer. The torso, arm and leg methods each place a fixed list of prisms by centre and
 * half-extent in the space of the given matrix, and box turns each prism into coloured triangles.
 * The render entry point draws only the torso, so callers wanting arms or legs must call those
 * methods themselves with their own matrices.
 */
package net.ixnetix.client.mineral;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

public final class NemeanArmorMesh {

    public static void torso(MultiBufferSource bufferSource, Matrix4f m) {
        box(bufferSource, m, 0.0F, 0.260F, 0.000F, 0.275F, 0.250F, 0.170F);
        // Each piece inside this loop is drawn twice, mirrored across x by the sign of side.
        for (int side : new int[]{-1, 1}) {
            box(bufferSource, m, side * 0.135F, 0.200F, -0.175F, 0.129F, 0.145F, 0.035F);
            box(bufferSource, m, side * 0.205F, 0.000F, 0.000F, 0.070F, 0.075F, 0.160F);
            // Stacked bands 0.09 apart that shrink by 0.008 a row; row 2 sits at y 0.61 with
            // half-extents 0.121 by 0.164.
            for (int row = 0; row < 3; row++) {
                box(bufferSource, m, side * 0.14F, 0.430F + row * 0.090F, 0.000F,
                        0.137F - row * 0.008F, 0.055F, 0.180F - row * 0.008F);
            }
            box(bufferSource, m, side * 0.18F, 0.690F, 0.000F, 0.105F, 0.130F, 0.165F);
        }
        box(bufferSource, m, 0.000F, 0.270F, 0.175F, 0.220F, 0.205F, 0.025F);
    }

    public static void arm(MultiBufferSource bufferSource, Matrix4f m, int side) {
        // Side only scales and mirrors x offsets; with side 1, forearm row 2 gets centre x 0.0625
        // + 0.051 = 0.1135 at y 0.095.
        float cx = 0.0625F * side;
        // Forearm plates.
        for (int row = 0; row < 3; row++) {
            float plateY = -0.055F + row * 0.075F;
            float swing = side * (0.035F + row * 0.008F);
            box(bufferSource, m, cx + swing, plateY, 0.000F,
                    0.185F - row * 0.012F, 0.065F, 0.190F - row * 0.009F);
        }
        // Elbow.
        box(bufferSource, m, cx, 0.290F, 0.000F, 0.132F, 0.070F, 0.140F);
        // Upper arm.
        for (int row = 0; row < 3; row++) {
            box(bufferSource, m, cx, 0.400F + row * 0.085F, 0.000F,
                    0.143F - row * 0.006F, 0.055F, 0.155F - row * 0.005F);
        }
        // Shoulder cap.
        box(bufferSource, m, cx, 0.650F, -0.015F, 0.140F, 0.065F, 0.150F);
    }

    /**
     * Unlike arm, no side parameter is taken, so the leg is centred on x 0 and any left/right
     * placement must come from the matrix.
     */
    public static void leg(MultiBufferSource bufferSource, Matrix4f m) {
        box(bufferSource, m, 0.00F, 0.170F, 0.000F, 0.139F, 0.140F, 0.148F); // thigh
        box(bufferSource, m, 0.00F, 0.340F, -0.045F, 0.146F, 0.095F, 0.135F); // knee
        box(bufferSource, m, 0.00F, 0.530F, 0.000F, 0.137F, 0.150F, 0.155F); // shin
        box(bufferSource, m, 0.00F, 0.710F, -0.045F, 0.145F, 0.065F, 0.200F); // ankle / foot
    }

    public static void render(MultiBufferSource bufferSource, Matrix4f m) {
        torso(bufferSource, m);
    }

    /**
     * Emits an octagonal prism centred at (cx, cy, cz) with half-extents (hx, hy, hz),
     * with bevelled top and bottom caps.
     */
    public static void box(MultiBufferSource bufferSource, Matrix4f m,
                           float cx, float cy, float cz, float hx, float hy, float hz) {
        // The buffer is looked up on every call, so each prism writes into the same SURFACE
        // consumer without the caller holding one.
        VertexConsumer out = bufferSource.getBuffer(MineralPolygon.SURFACE);
        // Unit octagon corners in x/z, in order around the ring, later scaled by hx and hz.
        float[][] ring = {
                {-0.72F, -1.00F}, {0.72F, -1.00F}, {1.00F, -0.70F}, {1.00F, 0.70F},
                {0.72F, 1.00F}, {-0.72F, 1.00F}, {-1.00F, 0.70F}, {-1.00F, -0.70F}};
        // The bevel depth is capped at 0.025 and at 30% of hy: hy 0.055 gives 0.0165, hy 0.25
        // gives 0.025, so the side walls always keep at least 70% of the half-height.
        float rim = Math.min(0.025F, hy * 0.30F);
        // One packed colour per octagon side, indexed with the ring.
        int[] shade = {
                -3547165, -7031106, -4993323, -8017741,
                -5782065, -8807256, -4336165, -1904656};
        // Each ring edge, wrapping from corner 7 back to 0, yields one wall quad plus a bevel quad
        // and a hub triangle for each cap, 24 vertices in all.
        for (int i = 0; i < 8; i++) {
            float[] a = ring[i];
            float[] b = ring[(i + 1) % 8];
            float[][] f = {
                    {cx + a[0] * hx, cy - hy + rim, cz + a[1] * hz},
                    {cx + b[0] * hx, cy - hy + rim, cz + b[1] * hz},
                    {cx + b[0] * hx, cy + hy - rim, cz + b[1] * hz},
                    {cx + a[0] * hx, cy + hy - rim, cz + a[1] * hz}};
            quad(out, m, f, shade[i]);
            // A cap of -1 builds the bottom and +1 the top; the bevel runs from the wall edge to a
            // ring inset by rim at the outer y.
            for (int cap = -1; cap <= 1; cap += 2) {
                float fy = cy + cap * (hy - rim);
                float ry = cy + cap * hy;
                quad(out, m,
                        new float[][]{
                                {cx + a[0] * hx, fy, cz + a[1] * hz},
                                {cx + b[0] * hx, fy, cz + b[1] * hz},
                                {cx + b[0] * (hx - rim), ry, cz + b[1] * (hz - rim)},
                                {cx + a[0] * (hx - rim), ry, cz + a[1] * (hz - rim)}},
                        cap < 0 ? -2036240 : -9004892);
                // The cap surface is a fan: one triangle per edge from the centre to the inset
                // ring corners.
                float[][] hub = {
                        {cx, ry, cz},
                        {cx + a[0] * (hx - rim), ry, cz + a[1] * (hz - rim)},
                        {cx + b[0] * (hx - rim), ry, cz + b[1] * (hz - rim)}};
                for (float[] p : hub) {
                    out.addVertex(m, p[0], p[1], p[2]).setColor(cap < 0 ? -3021592 : -7886668);
                }
            }
        }
    }

    /**
     * Splits a four-point face into triangles 0-1-2 and 0-2-3, matching the three-vertex hub
     * triangles written by box.
     */
    private static void quad(VertexConsumer out, Matrix4f m, float[][] p, int color) {
        for (int idx : new int[]{0, 1, 2, 0, 2, 3}) {
            out.addVertex(m, p[idx][0], p[idx][1], p[idx][2]).setColor(color);
        }
    }
}
