package net.ixnetix.client;

import net.ixnetix.magic.CloverManaZoneDirection;

public final class CloverManaZoneClientState {
    private static boolean active;
    private static boolean airWalkEnabled;
    /**
     * The default mask of 1 is also what clear restores.
     */
    private static int directionMask = 1;
    private static int lockedTargetId = -1;

    private CloverManaZoneClientState() {
    }

    public static void update(boolean newActive, boolean newAirWalking, int newDirectionMask, int newLockedTargetId) {
        active = newActive;
        airWalkEnabled = newAirWalking;
        directionMask = CloverManaZoneDirection.sanitize(newDirectionMask);
        // The locked target resets to -1 whenever the zone is inactive.
        lockedTargetId = newActive ? newLockedTargetId : -1;
        CloverSkillClientState.setActive(1, active);
    }

    public static boolean active() {
        return active;
    }

    public static boolean airWalking() {
        // Air walking reports true only while the zone is active. airWalkEnabled() returns the raw
        // setting.
        return active && airWalkEnabled;
    }

    public static boolean airWalkEnabled() {
        return airWalkEnabled;
    }

    public static int directionMask() {
        return directionMask;
    }

    public static int lockedTargetId() {
        return active ? lockedTargetId : -1;
    }

    public static void clear() {
        active = false;
        airWalkEnabled = false;
        directionMask = 1;
        lockedTargetId = -1;
        CloverSkillClientState.setActive(1, false);
    }
}
