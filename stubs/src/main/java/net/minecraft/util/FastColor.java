// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.util;

public class FastColor {
    public static class ARGB32 {
        public static int alpha(int c) { return c >>> 24; }
        public static int red(int c) { return c >> 16 & 255; }
        public static int green(int c) { return c >> 8 & 255; }
        public static int blue(int c) { return c & 255; }
        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }
        public static int lerp(float t, int from, int to) {
            return color(Mth.lerpInt(t, alpha(from), alpha(to)), Mth.lerpInt(t, red(from), red(to)),
                    Mth.lerpInt(t, green(from), green(to)), Mth.lerpInt(t, blue(from), blue(to)));
        }
    }
}
