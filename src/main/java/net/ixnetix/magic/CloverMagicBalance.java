/*
 * Central table of base mana costs for each magic id, indexed by spell position.
 */
package net.ixnetix.magic;

import java.util.Map;

public final class CloverMagicBalance {
    /**
     * Map.of takes at most ten key-value pairs and ten are used here, so an eleventh needs
     * Map.ofEntries. A duplicate key throws when the class loads.
     */
    private static final Map<String, int[]> COSTS = Map.of(
            "gravity", new int[]{100, 700, 500, 350, 250, 600, 2000, 450},
            "ash", new int[]{75, 500, 100, 200, 75, 650},
            "spatial", new int[]{75, 300, 75},
            "star",
            new int[]{100, 300, 650, 500, 1500, 2000, 800, 900, 1200, -1, -1, 200, 700, 120},
            "shadow", new int[]{50, 50, 350, 650, 1100, 600, 250, 2000},
            "spirit_wind", new int[]{75, 450, 900, 700, 450, 650},
            "water_noelle", new int[]{100, 600, 650, 1000, 450, 1500, 150},
            "fire_mereoleona", new int[]{75, 750, 1800, 1200, 1200, 950, 2800},
            "bone", new int[]{500, 250, 400, 700},
            "fire_magna", new int[]{75, 500, 700, 250, 350, 800, 650, 1500, 1500, 600, 450, 250}
    );

    public static int cost(String magic, int spell) {
        var costs = COSTS.get(magic);
        // An unknown magic or an out-of-range index returns -1, the same value the star table
        // stores at positions 9 and 10.
        return costs == null || spell < 0 || spell >= costs.length ? -1 : costs[spell];
    }

    private CloverMagicBalance() {
    }
}
