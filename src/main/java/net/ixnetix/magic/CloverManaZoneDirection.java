package net.ixnetix.magic;

import java.util.ArrayList;
import java.util.List;

/**
 * Bitmask encoding for the selectable mana-zone anchor direction.
 *
 * <p>Left/right, above/under and behind/in-front each occupy their own bit pair,
 * so compound selections such as "behind and above" are possible. Selecting both
 * bits of one pair clears that pair; no direction at all falls back to random.</p>
 */
public final class CloverManaZoneDirection {
    public static final int RANDOM = 1;
    public static final int LEFT = 1 << 1;
    public static final int RIGHT = 1 << 2;
    public static final int ABOVE = 1 << 3;
    public static final int UNDER = 1 << 4;
    public static final int BEHIND = 1 << 5;
    public static final int IN_FRONT = 1 << 6;

    public static final int DIRECTION_BITS = LEFT | RIGHT | ABOVE | UNDER | BEHIND | IN_FRONT;
    private static final int VALID_BITS = RANDOM | DIRECTION_BITS;

    private CloverManaZoneDirection() {
    }

    /**
     * Unknown bits are dropped and RANDOM overrides everything. Both bits of one pair cancel that
     * pair, and if no direction bit remains the result is RANDOM. For example, LEFT|RIGHT|ABOVE
     * (14) gives ABOVE (8), and LEFT|RIGHT (6) gives RANDOM (1).
     */
    public static int sanitize(int requestedMask) {
        int mask = requestedMask & VALID_BITS;
        if ((mask & RANDOM) != 0) return RANDOM;
        if (Integer.bitCount(mask & (LEFT | RIGHT)) > 1) mask &= ~(LEFT | RIGHT);
        if (Integer.bitCount(mask & (ABOVE | UNDER)) > 1) mask &= ~(ABOVE | UNDER);
        if (Integer.bitCount(mask & (BEHIND | IN_FRONT)) > 1) mask &= ~(BEHIND | IN_FRONT);
        return (mask & DIRECTION_BITS) == 0 ? RANDOM : mask;
    }

    /**
     * The mask is sanitized first, so neither side of a cancelled pair reports as selected.
     */
    public static boolean selected(int mask, int choice) {
        return (sanitize(mask) & choice) != 0;
    }

    /**
     * Labels always come in the order front/back, side, height, regardless of bit order, for
     * example "Behind + Left + Above".
     */
    public static String describe(int requestedMask) {
        int mask = sanitize(requestedMask);
        if (mask == RANDOM) return "Random every spell";
        List<String> parts = new ArrayList<>(3);
        if ((mask & BEHIND) != 0) parts.add("Behind");
        else if ((mask & IN_FRONT) != 0) parts.add("In Front");
        if ((mask & LEFT) != 0) parts.add("Left");
        else if ((mask & RIGHT) != 0) parts.add("Right");
        if ((mask & ABOVE) != 0) parts.add("Above");
        else if ((mask & UNDER) != 0) parts.add("Under");
        return String.join(" + ", parts);
    }
}
