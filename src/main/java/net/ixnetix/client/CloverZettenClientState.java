/*
 * Client cache of one skill's state as last pushed through update, which clamps every value and
 * forwards the active flag to slot 4 of CloverSkillClientState. The remaining ready time counts
 * down locally from the last update by wall clock at 50 ms per tick. HUD and menu text is built
 * from the cached values.
 */
package net.ixnetix.client;

import java.math.BigDecimal;

public final class CloverZettenClientState {
    private static final String[] MODE_NAMES = {"1 Punch", "5 Punches", "Flying Slash"};
    private static boolean active;
    private static int mode;
    private static int charges;
    private static int maxCharges = 1;
    private static int readyTicks;
    private static double damageMultiplier = 1.5D;
    private static long lastUpdateMillis = System.currentTimeMillis();

    private CloverZettenClientState() {
    }

    public static void update(
        boolean newActive,
        int newMode,
        int newCharges,
        int newMaxCharges,
        int newReadyTicks,
        double newDamageMultiplier
    ) {
        active = newActive;
        // A wrapped index keeps the mode valid, e.g. -1 gives "Flying Slash" and 3 gives "1
        // Punch".
        mode = Math.floorMod(newMode, MODE_NAMES.length);
        maxCharges = Math.max(1, newMaxCharges);
        // Charges are clamped to the range 0 to maxCharges, and maxCharges is at least 1.
        charges = Math.max(0, Math.min(newCharges, maxCharges));
        readyTicks = Math.max(0, newReadyTicks);
        damageMultiplier = Math.max(0.0D, newDamageMultiplier);
        lastUpdateMillis = System.currentTimeMillis();
        CloverSkillClientState.setActive(4, active);
    }

    public static boolean active() {
        // True only while the flag is set, time remains and a charge is left.
        return active && readyTicks() > 0 && charges > 0;
    }

    public static String modeName() {
        return MODE_NAMES[Math.floorMod(mode, MODE_NAMES.length)];
    }

    public static int charges() {
        return charges;
    }

    public static int maxCharges() {
        return maxCharges;
    }

    public static int readyTicks() {
        if (readyTicks <= 0) {
            return 0;
        }
        // Example: 100 ticks stored and 1,234 ms elapsed gives 24 ticks, leaving 76.
        long elapsedTicks = Math.max(0L, (System.currentTimeMillis() - lastUpdateMillis) / 50L);
        return Math.max(0, readyTicks - (int) elapsedTicks);
    }

    public static String readyText() {
        return modeName() + " " + damageText() + " | Hits: " + charges + "/" + maxCharges + " "
            + CloverSkillClientState.format(readyTicks());
    }

    public static String menuDetailText() {
        return modeName() + " " + damageText() + " | Hits: " + charges + "/" + maxCharges;
    }

    public static String damageText() {
        // Trailing zeros are dropped, so 1.5 shows "1.5x" and 2.0 shows "2x".
        return BigDecimal.valueOf(damageMultiplier).stripTrailingZeros().toPlainString() + "x";
    }

    public static void clear() {
        // Keeps the mode, the maximum and the multiplier, but zeroes the charges and the ready
        // time and sets the skill inactive.
        update(false, mode, 0, maxCharges, 0, damageMultiplier);
    }
}
