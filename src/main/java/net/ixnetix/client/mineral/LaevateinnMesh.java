/*
 * Defines a flat blade outline from a half-width profile and draws it as a thick polygon overlaid
 * with crystal cells. build mirrors the profile into a closed outline, MineralPolygon fills and
 * edges it, and a MineralCrystalDetail made once from the same outline adds the cell pattern.
 */
package net.ixnetix.client.mineral;

import java.util.ArrayList;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

public final class LaevateinnMesh {
    public static final RenderType SURFACE = MineralPolygon.SURFACE;
    /**
     * Each row is {y, half-width}, bottom to top; the last row has half-width 0 and is the point.
     */
    private static final double[][] PROFILE = {{1.45,2.05},{1.63,1.60},{1.86,1.23},{2.14,1.02},
        {2.48,0.87},{2.90,0.76},{3.50,0.67},{4.30,0.62},{5.70,0.60},{7.20,0.62},{8.20,0.68},
        {8.55,0.75},{8.72,0.84},{8.84,1.21},{9.02,1.03},{9.38,0.85},{9.85,0.65},{10.45,0.44},
        {11.10,0.22},{11.70,0.00}};
    /**
     * Static fields initialise in order, so PROFILE must come before POINTS and POINTS before
     * DETAIL.
     */
    private static final double[][] POINTS = build();
    private static final MineralCrystalDetail DETAIL = new MineralCrystalDetail(POINTS);

    private static double[][] build() {
        ArrayList<double[]> p = new ArrayList<>();
        p.add(new double[]{-0.18,-0.40});
        p.add(new double[]{0.18,-0.40});
        p.add(new double[]{0.18,1.00});
        for (double[] r : PROFILE) p.add(new double[]{r[1], r[0]});
        // Starts one row below the end, so the point at x = 0 is not listed twice.
        for (int i=PROFILE.length-2;i>=0;i--) p.add(new double[]{-PROFILE[i][1], PROFILE[i][0]});
        p.add(new double[]{-0.18,1.00});
        return p.toArray(double[][]::new);
    }

    public static void render(MultiBufferSource b, Matrix4f m) {
        MineralPolygon.render(b, m, POINTS);
        DETAIL.render(b, m);
    }
}
