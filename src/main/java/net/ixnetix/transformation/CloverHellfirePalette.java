/*
 * A heat percent is mapped to a packed RGB color by blending between fixed colors across three
 * bands: 0–50, 50–100 and 100–150. That color becomes a dust particle for ember effects.
 */
package net.ixnetix.transformation;

import net.minecraft.core.particles.DustParticleOptions;

import org.joml.Vector3f;

public final class CloverHellfirePalette {
    private CloverHellfirePalette() {}

    public static int color(float percent) {
        if (percent > 100F) {
            // The top band clamps t to at most 1, so any percent from 150 upward gives the final
            // color.
            return blend(0xC40808, 0x380004, Math.clamp((percent - 100F) / 50F, 0F, 1F));
        }
        if (percent > 50F) {
            // This band needs no clamp because percent in (50, 100] already keeps t in (0, 1].
            return blend(0xED2814, 0xC40808, (percent - 50F) / 50F);
        }
        // A negative percent clamps to t = 0 and gives the first color.
        return blend(0xFF851C, 0xED2814, Math.clamp(percent / 50F, 0F, 1F));
    }

    /**
     * Each 8-bit channel is interpolated and rounded on its own, so t = 0 returns from and t = 1
     * returns to.
     */
    private static int blend(int from, int to, float t) {
        int r = Math.round(((from >> 16) & 0xFF) * (1F - t) + ((to >> 16) & 0xFF) * t);
        int g = Math.round(((from >> 8) & 0xFF) * (1F - t) + ((to >> 8) & 0xFF) * t);
        int b = Math.round((from & 0xFF) * (1F - t) + (to & 0xFF) * t);
        return r << 16 | g << 8 | b;
    }

    public static DustParticleOptions embers(float percent) {
        int c = color(percent);
        // The channels are scaled from 0–255 to 0–1 floats, and 0.7 is the particle size.
        return new DustParticleOptions(
            new Vector3f(((c >> 16) & 0xFF) / 255F, ((c >> 8) & 0xFF) / 255F, (c & 0xFF) / 255F), 0.7F);
    }
}
