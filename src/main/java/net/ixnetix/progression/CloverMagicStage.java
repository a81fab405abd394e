/*
 * Maps level, mastery and invested stat points to a stage from 9 down to 0, lower as progress
 * grows.
 */
package net.ixnetix.progression;

public final class CloverMagicStage {
    public static int stage(int level, int masteryAboveNovice, int... investedStats) {
        int training = 60 * Math.clamp(level - 1, 0, 99) / 99;
        int mastery = 40 * Math.clamp(masteryAboveNovice, 0, 9) / 9;
        long invested = 0;
        for (int points : investedStats) invested += Math.max(0, points);
        int statTraining = (int) Math.min(30, invested / 5);
        // Level 100, mastery 9, no stats: (60 + 40 + 0) / 10 = 10, so 9 - 10 clamps to 0.
        return Math.max(0, 9 - (training + mastery + statTraining) / 10);
    }
    private CloverMagicStage() {}
}
