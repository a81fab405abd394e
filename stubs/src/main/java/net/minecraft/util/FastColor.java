// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.util;

public class FastColor {
    public static class ARGB32 {
        public static int alpha(int c) { return c >>> 24; }
        public static int red(int c) { return c >> 16 & 255; }
        public static int green(int c) { return c >> 8 & 255; }
        public static int blue(int c) { return c & 255; }
        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }
        public static int color(int r, int g, int b) { return color(255, r, g, b); }
        public static int color(int alpha, int rgb) { return alpha << 24 | rgb & 0xFFFFFF; }
        public static int opaque(int c) { return c | 0xFF000000; }
        public static int multiply(int a, int b) {
            return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
        }
        public static int lerp(float t, int from, int to) {
            return color(Mth.lerpInt(t, alpha(from), alpha(to)), Mth.lerpInt(t, red(from), red(to)),
                    Mth.lerpInt(t, green(from), green(to)), Mth.lerpInt(t, blue(from), blue(to)));
        }
    }

    public static class ABGR32 {
        public static int alpha(int c) { return c >>> 24; }
        public static int red(int c) { return c & 255; }
        public static int green(int c) { return c >> 8 & 255; }
        public static int blue(int c) { return c >> 16 & 255; }
        public static int color(int a, int b, int g, int r) { return a << 24 | b << 16 | g << 8 | r; }
    }
}
