/*
 * Mirrors the server's mana zone state for the local client: active, air walking, the sanitized
 * direction mask, the locked target and the Full Release range. update and release take synced
 * values, and the release and recovery counts are derived when read by subtracting the game ticks
 * elapsed since the last release sync. clear restores the defaults and turns the skill flag off.
 */
package net.ixnetix.client;

import net.ixnetix.magic.CloverManaZoneDirection;
import net.ixnetix.network.CloverManaZoneRelease;
import net.minecraft.client.Minecraft;

public final class CloverManaZoneClientState {
    private static boolean active;
    private static boolean airWalkEnabled;
    private static int directionMask = 1;
    private static int lockedTargetId = -1;
    /**
     * Full Release and recovery ticks as last synced, counted down from syncedAt by the client
     * level's clock, since the server only syncs while the release runs and when it ends.
     */
    private static int releaseTicks;
    private static int recoveryTicks;
    private static long syncedAt;
    private static int range = 20;

    private CloverManaZoneClientState() {
    }

    public static void update(boolean newActive, boolean newAirWalking, int newDirectionMask, int newLockedTargetId) {
        active = newActive;
        airWalkEnabled = newAirWalking;
        directionMask = CloverManaZoneDirection.sanitize(newDirectionMask);
        // The locked target is kept only while active; -1 means none.
        lockedTargetId = newActive ? newLockedTargetId : -1;
        CloverSkillClientState.setActive(1, active);
    }

    public static void release(int newReleaseTicks, int newRecoveryTicks, int newRange) {
        releaseTicks = Math.max(0, newReleaseTicks);
        recoveryTicks = Math.max(0, newRecoveryTicks);
        range = newRange;
        // Stamps the sync time; e.g. release(40, 100, 20) at game time 1000 reads 10 release and
        // 70 recovery ticks at 1030, and 0 for both once they run out.
        syncedAt = gameTime();
    }

    public static boolean fullRelease() {
        return active && releaseTicks() > 0;
    }

    public static int releaseTicks() {
        return (int) Math.max(0L, releaseTicks - elapsed());
    }

    public static int recoveryTicks() {
        return (int) Math.max(0L, recoveryTicks - elapsed());
    }

    public static int range() {
        return range;
    }

    /**
     * Sense range factor, as the server reckons it: 1.0 outside the zone, 1.5 in it, 2.0 during
     * Full Release.
     */
    public static double perceptionMultiplier() {
        return CloverManaZoneRelease.perceptionMultiplier(active, fullRelease());
    }

    private static long elapsed() {
        // Never negative, so a level clock reading below syncedAt cannot raise the counts.
        return Math.max(0L, gameTime() - syncedAt);
    }

    private static long gameTime() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level the clock reads as syncedAt, so elapsed is 0 and the counts hold still.
        return minecraft.level == null ? syncedAt : minecraft.level.getGameTime();
    }

    public static boolean active() {
        return active;
    }

    public static boolean airWalking() {
        // Air walking counts only while the zone is active; airWalkEnabled reports the raw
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
        releaseTicks = 0;
        recoveryTicks = 0;
        range = 20;
        CloverSkillClientState.setActive(1, false);
    }
}
