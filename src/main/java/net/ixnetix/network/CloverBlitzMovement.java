package net.ixnetix.network;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Collision-aware movement helpers that keep a standing body out of solid blocks. */
public final class CloverBlitzMovement {
    private static final double COLLISION_STEP = 0.25D;
    private static final double MAX_STEP_HEIGHT = 1.25D;

    private CloverBlitzMovement() {}

    /**
     * Walks along the direction in quarter-block increments, keeping the lowest
     * clear lift at or below the current one and otherwise stepping up by at most
     * 1.25 blocks (unless heading steeply down). Stops at the first step with no
     * clear position and returns the offset to the last safe one.
     */
    public static Vec3 safeTravel(LivingEntity player, Vec3 direction, double maxDistance) {
        // Null input, a near-zero direction or a non-positive distance all give no movement.
        if (player == null || direction == null || direction.lengthSqr() < 1.0E-8D
                || maxDistance <= 0.0D) {
            return Vec3.ZERO;
        }
        Vec3 start = player.position(), normalized = direction.normalize(), lastSafe = start;
        double lift = 0.0D;
        // Stepping up is disabled when heading steeply down (y below -0.45).
        boolean canStepUp = normalized.y > -0.45D;
        // The epsilon keeps the final step when maxDistance is an exact multiple. For example, 1.0
        // is checked at 0.25, 0.5, 0.75 and 1.0.
        for (double distance = COLLISION_STEP; distance <= maxDistance + 1.0E-5D;
                distance += COLLISION_STEP) {
            Vec3 horizontal = start.add(normalized.scale(distance));
            Vec3 candidate = findCandidate(player, horizontal, lift, canStepUp);
            if (candidate == null) {
                break;
            }
            lastSafe = candidate;
            // The lift carries over, so the next step starts at the same height above the straight
            // path.
            lift = candidate.y - horizontal.y;
        }
        return lastSafe.subtract(start);
    }

    /**
     * Lifts a requested position out of terrain in quarter-block steps, falling
     * back to the current position and then to the request itself.
     */
    public static Vec3 rescue(LivingEntity player, Vec3 requested) {
        if (isSafe(player, requested)) {
            return requested;
        }
        // Up to 12 quarter steps, which is 3 blocks.
        for (int step = 1; step <= 12; step++) {
            Vec3 above = requested.add(0.0D, step * COLLISION_STEP, 0.0D);
            if (isSafe(player, above)) {
                return above;
            }
        }
        Vec3 current = player.position();
        // The request is returned even when unsafe if nothing else is clear.
        return isSafe(player, current) ? current : requested;
    }

    private static Vec3 findCandidate(
            LivingEntity player, Vec3 horizontal, double currentLift, boolean canStepUp) {
        // This tries the current lift downward to zero and never goes below the straight path.
        for (double lift = Math.max(0.0D, currentLift); lift >= -1.0E-5D;
                lift -= COLLISION_STEP) {
            Vec3 candidate = horizontal.add(0.0D, Math.max(0.0D, lift), 0.0D);
            if (isSafe(player, candidate)) {
                return candidate;
            }
        }
        if (!canStepUp) {
            return null;
        }
        // The 1.25 cap is on the total lift above the path, not per step. For example, from a lift
        // of 0.5 it tries 0.75, 1.0 and 1.25.
        double startingLift = Math.max(COLLISION_STEP, currentLift + COLLISION_STEP);
        for (double lift = startingLift; lift <= MAX_STEP_HEIGHT + 1.0E-5D;
                lift += COLLISION_STEP) {
            Vec3 candidate = horizontal.add(0.0D, lift, 0.0D);
            if (isSafe(player, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean isSafe(LivingEntity player, Vec3 position) {
        // The standing box is used whatever the entity's current pose.
        AABB box = player.getDimensions(Pose.STANDING).makeBoundingBox(position);
        return player.level().noCollision(player, box);
    }
}
