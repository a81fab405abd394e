/*
 * Computes an animated tail: point places a fraction along it in caster-local space, radius gives
 * its thickness there, and world maps a local point into world space.
 */
package net.ixnetix.magic;

import net.minecraft.world.phys.Vec3;

public final class CloverDragonTailMotion {
    public static final int DURATION = 26;

    /** Procedural dragon tail path in local caster space. */
    public static Vec3 point(double along, double age) {
        // wind eases from 0 to 1 between ages 7 and 16 with smoothstep, moving phase from -2 to
        // 1.8 so the tail swings.
        double wind = Math.clamp((age - 7.0) / 9.0, 0.0, 1.0);
        wind = wind * wind * (3.0 - 2.0 * wind);
        double phase = -2.0 + wind * 3.8;
        double distance = 7.0 * along;
        double sway = Math.sin(phase) * distance;
        double spiral = Math.sin(along * Math.PI) * 1.1;
        return new Vec3(
                Math.sin(along * Math.PI) * 0.65,
                0.9 + Math.cos(phase) * distance + spiral,
                -0.35 + sway
        );
    }

    public static double radius(double along) {
        // Tapers from 0.78 at along 0 to 0.06 at along 1.
        return 0.72 * Math.pow(1.0 - along, 0.65) + 0.06;
    }

    public static Vec3 world(Vec3 origin, Vec3 forward, float scale, double along, double age) {
        Vec3 right = forward.cross(new Vec3(0.0, 1.0, 0.0));
        Vec3 local = point(along, age).scale(scale);
        return origin.add(right.scale(local.x)).add(0.0, local.y, 0.0).add(forward.scale(local.z));
    }

    private CloverDragonTailMotion() {}
}
