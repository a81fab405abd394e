// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.blaze3d.platform;

/** GL state calls are no-ops: there is no GL context. */
public class GlStateManager {
    public static void _bindTexture(int texture) {}

    public enum SourceFactor {
        ZERO, ONE, SRC_COLOR, ONE_MINUS_SRC_COLOR, DST_COLOR, ONE_MINUS_DST_COLOR, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, DST_ALPHA, ONE_MINUS_DST_ALPHA;
    }

    public enum DestFactor {
        ZERO, ONE, SRC_COLOR, ONE_MINUS_SRC_COLOR, DST_COLOR, ONE_MINUS_DST_COLOR, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, DST_ALPHA, ONE_MINUS_DST_ALPHA;
    }
}
