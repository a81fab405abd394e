/*
 * Derives each Eclipse ray's launch time, start point and end point from only a center, target,
 * scale, phase and per-lance ground offsets. The constructor builds a frame along the
 * center-to-target axis, and world maps local points into that frame. Emitter places lance origins
 * on tilted orbit ellipses, and destination scatters lance ends around the target. Ray 0 is the
 * core, and rays 1 to 64 are the lances.
 */
package net.ixnetix.network;

import net.minecraft.world.phys.Vec3;

/** Deterministic geometry for the Eclipse cast. */
public final class CloverEclipsePattern {
    public static final int FIRE = 48;
    public static final int FIRST_VOLLEY = 64;
    public static final int VOLLEYS = 4;
    public static final int PER_VOLLEY = 16;
    public static final int RAYS = 1 + VOLLEYS * PER_VOLLEY;
    public static final int FADE = 105;
    public static final int END = 120;

    public static final double RANGE = 112.0;
    public static final double FIELD_RADIUS = 15.0;
    public static final double DISC_RADIUS = 6.2;

    public final Vec3 center;
    public final Vec3 target;
    public final Vec3 axis;
    public final Vec3 right;
    public final Vec3 up;
    public final float scale;
    public final float phase;
    final byte[] groundDepths;

    public CloverEclipsePattern(Vec3 center, Vec3 target, float scale, float phase, byte[] groundDepths) {
        this.center = center;
        this.target = target;
        this.scale = scale;
        this.phase = phase;
        this.groundDepths = groundDepths;
        axis = target.subtract(center).normalize();
        right = CloverRegaliaWeapons.right(axis);
        up = axis.cross(right).normalize();
    }

    /**
     * Volleys start 9 apart, and lances within a volley stagger by slot % 4. So ray 1 gives 64,
     * ray 4 gives 67, ray 5 gives 64 again, and ray 18 (slot 17) gives 64 + 9 + 1 = 74.
     */
    public static int launch(int ray) {
        if (ray == 0) {
            return FIRE;
        }
        int slot = ray - 1;
        return FIRST_VOLLEY + (slot / PER_VOLLEY) * 9 + slot % 4;
    }

    public static int flight(int ray) {
        return ray == 0 ? 4 : 6;
    }

    public Vec3 world(Vec3 local) {
        return center
                .add(right.scale(local.x * scale))
                .add(up.scale(local.y * scale))
                .add(axis.scale(local.z * scale));
    }

    public static Vec3 orbit(int band, double angle) {
        double turn = 0.22 + band * Math.PI / 3.0;
        double x = 10.85 * Math.cos(angle) + 0.36 * Math.sin(3.0 * angle + band);
        double y = 4.0 * Math.sin(angle) + 0.47 * Math.sin(2.0 * angle - band);
        double z = 5.0 * Math.sin(angle) * (band == 1 ? -1 : 1);
        return new Vec3(
                x * Math.cos(turn) - y * Math.sin(turn),
                x * Math.sin(turn) + y * Math.cos(turn),
                z
        );
    }

    public Vec3 emitter(int ray) {
        if (ray == 0) {
            return world(new Vec3(0.0, 0.0, 1.72));
        }

        int slot = ray - 1;
        int wave = slot / PER_VOLLEY;
        int column = slot % PER_VOLLEY;
        int band = wave % 3;
        double turn = 0.22 + band * Math.PI / 3.0;
        // This is the angle where the rotated ellipse, ignoring the ripples, reaches its largest
        // local x, found by setting the derivative of x·cos(turn) − y·sin(turn) to zero. Columns 8
        // to 15 add π, which puts them at the opposite extreme.
        double flank = Math.atan2(-4.0 * Math.sin(turn), 10.85 * Math.cos(turn));
        // Each group of eight columns fans from −0.525 to +0.525 radians in steps of 0.15. The
        // whole volley also sways by up to 0.32 with phase + wave.
        double angle = flank + 0.32 * Math.sin(phase + wave)
                + (column % 8 - 3.5) * 0.15
                + (column >= 8 ? Math.PI : 0.0);
        return world(orbit(band, angle));
    }

    public Vec3 destination(int ray) {
        if (ray == 0) {
            return target;
        }

        int slot = ray - 1;
        // Rank spans 0 to 31, and each value occurs once per flank. Slots 0 and 8 both give rank
        // 0, and slot 17 gives 1·4 + 1 = 5.
        int rank = (slot % (PER_VOLLEY / 2)) * VOLLEYS + slot / PER_VOLLEY;
        int flank = slot % PER_VOLLEY < PER_VOLLEY / 2 ? 1 : -1;
        double angle = (phase + rank * 1.941611 + (flank < 0 ? 0.8 : 0.0)) % Math.PI;
        // Square-root growth spreads the 32 ranks evenly by area. Rank 0 sits at 0.125 of
        // FIELD_RADIUS·scale, and rank 31 sits at about 0.992 of it.
        double radius = FIELD_RADIUS * scale * Math.sqrt((rank + 0.5) / (VOLLEYS * PER_VOLLEY / 2.0));
        Vec3 forward = new Vec3(-right.z, 0.0, right.x);
        return target
                .add(right.scale(flank * Math.sin(angle) * radius))
                .add(forward.scale(Math.cos(angle) * radius))
                .add(0.0, -1.5 * scale - groundDepths[slot], 0.0);
    }
}
