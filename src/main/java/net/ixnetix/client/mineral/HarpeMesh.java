/*
 * Draws a flat shape from a fixed outline and adds crystal detail over it. The outline is
 * converted once into local units and shared by the polygon and the detail, and both draw with the
 * same matrix.
 */
package net.ixnetix.client.mineral;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

public final class HarpeMesh {
    /**
     * The y values grow downward, which the conversion below flips.
     */
    private static final double[][] OUTLINE = {
            { 61, 29 }, { 71, 28 }, { 76, 34 }, { 73, 49 }, { 71, 64 }, { 74, 78 }, { 81, 86 },
            { 91, 86 }, { 104, 77 }, { 112, 66 }, { 119, 72 }, { 123, 85 }, { 121, 98 }, { 111, 109 },
            { 99, 117 }, { 96, 132 }, { 97, 160 }, { 101, 193 }, { 107, 224 }, { 115, 245 }, { 124, 255 },
            { 134, 257 }, { 143, 248 }, { 151, 231 }, { 153, 256 }, { 152, 282 }, { 148, 311 }, { 140, 339 },
            { 129, 360 }, { 116, 375 }, { 105, 380 }, { 95, 373 }, { 86, 358 }, { 79, 336 }, { 73, 306 },
            { 68, 274 }, { 63, 239 }, { 58, 204 }, { 56, 193 }, { 49, 200 }, { 39, 201 }, { 36, 197 },
            { 42, 179 }, { 46, 159 }, { 49, 138 }, { 50, 121 }, { 46, 106 }, { 39, 94 }, { 34, 81 },
            { 32, 66 }, { 34, 52 }, { 40, 41 }, { 50, 33 }
    };
    /**
     * Shifts x by 90 and flips y about 200, then divides both by 140, so {61, 29} becomes (-0.207,
     * 1.221).
     */
    private static final double[][] POINTS = Arrays.stream(OUTLINE)
            .map(p -> new double[] { (p[0] - 90.0) / 140.0, (200.0 - p[1]) / 140.0 }).toArray(double[][]::new);
    /**
     * Built once when the class loads and reused by every render call.
     */
    private static final MineralCrystalDetail DETAIL = new MineralCrystalDetail(POINTS, 160);

    public static void render(MultiBufferSource b, Matrix4f m) {
        MineralPolygon.render(b, m, POINTS);
        DETAIL.render(b, m);
    }
}
