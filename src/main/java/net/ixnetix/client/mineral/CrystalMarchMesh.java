/*
 * Draws a crystal cluster of four hexagonal spikes as flat-coloured triangles in the
 * MineralPolygon.SURFACE buffer, with every vertex transformed by the given matrix. Each spike has
 * six side faces of nine vertices: two triangles rise from the base ring at y = 0 to a shoulder at
 * 0.7 of the height, shifted by 0.6 of the lean along x, and one triangle closes on the tip at (x
 * + lean, h, z).
 */
package net.ixnetix.client.mineral;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

public final class CrystalMarchMesh {
    public static void render(MultiBufferSource b, Matrix4f m) {
        // Arguments are centre x and z, radius, height and lean; this first spike is the tallest.
        spike(b, m, 0.00f, 0.00f, 0.36f, 2.30f, 0.15f);
        spike(b, m, -0.50f, 0.12f, 0.26f, 1.55f, -0.18f);
        spike(b, m, 0.48f, -0.14f, 0.29f, 1.80f, 0.30f);
        spike(b, m, -0.13f, -0.40f, 0.20f, 1.20f, 0.10f);
    }

    private static void spike(MultiBufferSource b, Matrix4f m, float x, float z, float r, float h, float lean) {
        VertexConsumer out = b.getBuffer(MineralPolygon.SURFACE);
        for (int i = 0; i < 6; i++) {
            // a and c are adjacent hexagon corners, 60 degrees apart.
            double a = Math.PI * i / 3.0, c = Math.PI * (i + 1) / 3.0;
            float ax = x + (float) Math.cos(a) * r, az = z + (float) Math.sin(a) * r;
            float cx = x + (float) Math.cos(c) * r, cz = z + (float) Math.sin(c) * r;
            // Each of the six faces gets a fixed shade, so the sides read as lighter or darker
            // without lighting.
            int shade = new int[] {0xFFD1E5E8, 0xFF9ABDC5, 0xFFE5F2F2, 0xFFAFCBD1, 0xFF799DA9, 0xFFBED9DF}[i];
            for (float[] v : new float[][] {
                    { ax, 0, az }, { cx, 0, cz }, { cx + lean * 0.6f, h * 0.7f, cz },
                    { ax, 0, az }, { cx + lean * 0.6f, h * 0.7f, cz }, { ax + lean * 0.6f, h * 0.7f, az },
                    { ax + lean * 0.6f, h * 0.7f, az }, { cx + lean * 0.6f, h * 0.7f, cz }, { x + lean, h, z }
            })
                out.addVertex(m, v[0], v[1], v[2]).setColor(shade);
        }
    }
}
