// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.renderer.texture;

/** Packs the overlay coordinates (white flash u, hurt red v) that vertices carry. */
public class OverlayTexture {
    public static final int NO_WHITE_U = 0;
    public static final int RED_OVERLAY_V = 3;
    public static final int WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(NO_WHITE_U, WHITE_OVERLAY_V);

    public static int u(float whiteOverlayProgress) { return (int) (whiteOverlayProgress * 15.0F); }
    public static int v(boolean hurt) { return hurt ? RED_OVERLAY_V : WHITE_OVERLAY_V; }
    public static int pack(int u, int v) { return u | v << 16; }
    public static int pack(float u, boolean hurt) { return pack(u(u), v(hurt)); }
}
