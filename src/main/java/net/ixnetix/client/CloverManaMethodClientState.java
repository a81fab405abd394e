/*
 * Keeps the Mana Method values for the client in static fields, all replaced together by each
 * update call.
 */
package net.ixnetix.client;

public final class CloverManaMethodClientState {
    private static final String[] MODES = {"Grow Bigger", "Pursue Target", "Go Faster",
            "Pierce", "Explode", "Last Longer"};
    private static boolean active;
    private static int mode, naturalMana, capacity, refillTicks;

    public static void update(boolean enabled, int modeIndex, int mana, int maxMana,
            int refillInterval) {
        active = enabled;
        // floorMod wraps any index into the six modes: -1 gives "Last Longer", 7 gives "Pursue
        // Target".
        mode = Math.floorMod(modeIndex, MODES.length);
        capacity = Math.max(0, maxMana);
        // Mana stays within 0 and capacity; a negative maxMana makes both 0.
        naturalMana = Math.clamp(mana, 0, capacity);
        refillTicks = Math.max(1, refillInterval);
        // Also mirrors the on/off state into skill slot 2 of CloverSkillClientState.
        CloverSkillClientState.setActive(2, enabled);
    }

    public static boolean active() { return active; }
    public static int available() {
        // Mana counts only while the method or a mana zone is active.
        return active || CloverManaZoneClientState.active() ? naturalMana : 0;
    }
    public static int mode() { return mode; }
    public static String modeName() { return MODES[mode]; }
    public static String runesText() { return "Natural Mana: " + naturalMana + "/" + capacity; }
    /** Spell costs are used unchanged. */
    public static int spellManaCost(int cost) { return cost; }

    public static void clear() {
        // Keeps the current mode and zeroes mana and capacity.
        update(false, mode, 0, 0, 1200);
    }
}
