/*
 * Holds the last dash charge state sent to the client and counts its two timers down locally using
 * wall-clock time, since update stores only a snapshot.
 */
package net.ixnetix.client;

public final class CloverDashClientState {
    private static int charges = 3;
    private static int maxCharges = 3;
    private static int useCooldownTicks;
    private static int rechargeTicks;
    private static long lastUpdateMillis = System.currentTimeMillis();

    private CloverDashClientState() {
    }

    public static void update(
            int newCharges,
            int newMaxCharges,
            int newUseCooldownTicks,
            int newRechargeTicks
    ) {
        // Clamped so that there is at least one max charge and charges stays between 0 and max.
        maxCharges = Math.max(1, newMaxCharges);
        charges = Math.max(0, Math.min(newCharges, maxCharges));
        useCooldownTicks = Math.max(0, newUseCooldownTicks);
        rechargeTicks = Math.max(0, newRechargeTicks);
        lastUpdateMillis = System.currentTimeMillis();
    }

    public static int charges() {
        return charges;
    }

    public static int maxCharges() {
        return maxCharges;
    }

    public static int useCooldownTicks() {
        return decayed(useCooldownTicks);
    }

    public static int rechargeTicks() {
        return decayed(rechargeTicks);
    }

    /**
     * Resets to full charges and zero timers.
     */
    public static void clear() {
        charges = maxCharges;
        useCooldownTicks = 0;
        rechargeTicks = 0;
        lastUpdateMillis = System.currentTimeMillis();
    }

    /**
     * Converts the time since the last update or clear into ticks at 50 ms each. A 40 tick
     * cooldown read one second later gives 20, and the result never drops below 0.
     */
    private static int decayed(int ticks) {
        if (ticks <= 0) {
            return 0;
        }

        long elapsedTicks = Math.max(0L, (System.currentTimeMillis() - lastUpdateMillis) / 50L);
        return Math.max(0, ticks - (int) elapsedTicks);
    }
}
