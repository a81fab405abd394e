/*
 * Holds the client's copy of combat values the server sends. apply overwrites every field from a
 * sync payload and passes the active flag to the client events. clear resets every field to its
 * defaults, and the static getters let other client code read the latest values.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverCombatSyncPayload;

public final class CloverCombatClientState {
    /**
     * State codes to compare against state(); apply stores whatever integer the payload carries
     * without checking that it is one of these.
     */
    public static final int STATE_READY = 0;
    public static final int STATE_ATTACKING = 1;
    public static final int STATE_GUARDING = 2;
    public static final int STATE_DODGING = 3;
    public static final int STATE_STAGGERED = 4;
    public static final int STATE_GUARD_BROKEN = 5;
    public static final int STATE_COUNTER = 6;
    public static final int STATE_CLASH = 7;

    private static boolean active;
    private static int stamina = 100;
    private static int maxStamina = 100;
    private static int guard = 100;
    private static int maxGuard = 100;
    private static int poise = 100;
    private static int maxPoise = 100;
    private static int combo;
    private static int state;
    private static int stateTicks;

    private CloverCombatClientState() {
    }

    public static void apply(CloverCombatSyncPayload payload) {
        active = payload.active();
        // Runs before the numeric fields are copied, so any getter read during this call still
        // returns the previous stamina, guard and poise.
        CloverClientEvents.setCombatModeFromServer(active);
        stamina = payload.stamina();
        // Each maximum is floored at 1, so a payload max of 0 becomes 1 and dividing a current
        // value by its max cannot divide by zero; current values are not clamped.
        maxStamina = Math.max(1, payload.maxStamina());
        guard = payload.guard();
        maxGuard = Math.max(1, payload.maxGuard());
        poise = payload.poise();
        maxPoise = Math.max(1, payload.maxPoise());
        combo = payload.combo();
        state = payload.state();
        stateTicks = payload.stateTicks();
    }

    /**
     * Restores the same defaults the field initializers set.
     */
    public static void clear() {
        active = false;
        maxStamina = 100;
        stamina = 100;
        maxGuard = 100;
        guard = 100;
        maxPoise = 100;
        poise = 100;
        stateTicks = 0;
        state = STATE_READY;
        combo = 0;
    }

    public static boolean active() {
        return active;
    }

    public static int stamina() {
        return stamina;
    }

    public static int maxStamina() {
        return maxStamina;
    }

    /**
     * Reads the stamina field, so it always matches stamina(); maxDodgeCharges likewise matches
     * maxStamina().
     */
    public static int dodgeCharges() {
        return stamina;
    }

    public static int maxDodgeCharges() {
        return maxStamina;
    }

    /**
     * Reads the guard field, so it always returns the same number as guard().
     */
    public static int dodgeCooldownTicks() {
        return guard;
    }

    public static int guard() {
        return guard;
    }

    public static int maxGuard() {
        return maxGuard;
    }

    public static int poise() {
        return poise;
    }

    public static int maxPoise() {
        return maxPoise;
    }

    public static int combo() {
        return combo;
    }

    public static int state() {
        return state;
    }

    public static int stateTicks() {
        return stateTicks;
    }
}
