package net.ixnetix.magic;

import net.minecraft.util.Mth;

public final class CloverPurgatoryShape {
    private CloverPurgatoryShape() {
    }

    // Smoothstep growth from 20% to 100% of the maximum radius
    public static float radius(float maximum, float progress) {
        // Progress outside 0..1 is clamped. For example, t = 0.5 gives 0.2 + 0.8 × 0.5 = 0.6 of
        // the maximum.
        float t = Mth.clamp(progress, 0.0F, 1.0F);
        return maximum * (0.2F + 0.8F * t * t * (3.0F - 2.0F * t));
    }
}
