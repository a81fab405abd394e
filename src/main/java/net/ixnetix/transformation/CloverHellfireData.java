/*
 * Hellfire heat is stored as an integer in the player's persistent data and read back as a percent
 * meter by dividing by 20, so the 3000 cap becomes 150%. That meter sets the doom check, the
 * regeneration tier and the stat scaling. The empowered threshold depends only on an abyss flag
 * and a percent the caller passes in.
 */
package net.ixnetix.transformation;

import net.minecraft.world.entity.player.Player;

public final class CloverHellfireData {
    public static final String HEAT_KEY = "ixnetix_hellfire_heat";
    public static final String DOOM_KEY = "ixnetix_hellfire_doomed";
    public static final int MAX_HEAT = 3000;
    public static final int LETHAL_HIT_MANA = 1000;

    private CloverHellfireData() {}

    public static boolean empoweredHeatReady(boolean abyss, float percent) {
        // With abyss the percent must be strictly above 25; without it, 10 itself is enough.
        return abyss ? percent > 25F : percent >= 10F;
    }

    public static String empoweredRequirement(boolean abyss) {
        return abyss
            ? "Requires Hellfire Incarnate above 25%"
            : "Requires Hellfire Incarnate at 10% or higher";
    }

    public static boolean active(Player player) {
        return CloverTransformationStats.activeTransformation(player) == CloverTransformationData.HELLFIRE_INCARNATE;
    }

    public static float meter(Player player) {
        // Stored heat is clamped to 0..3000 before scaling, so a stored 2400 reads as 120%, and
        // any value above 3000 still reads as 150%.
        return player == null ? 0F : Math.clamp(player.getPersistentData().getInt(HEAT_KEY), 0, MAX_HEAT) / 20F;
    }

    public static boolean doomed(Player player) {
        // A player is doomed if the flag is set or the meter is above 100, which means stored heat
        // above 2000.
        return player != null && (player.getPersistentData().getBoolean(DOOM_KEY) || meter(player) > 100F);
    }

    public static int regenerationAmplifier(float meter) {
        return meter > 100F ? 2 : meter >= 60F ? 1 : 0;
    }

    public static CloverTransformationStats.Stats stats(float meter) {
        // Heat is capped at 150 before scaling, so at a meter of 100 the multiplier is 1.65,
        // defense is 0.20 and the last argument is 20 + 20 = 40.
        double h = Math.clamp(meter, 0F, 150F);
        double multiplier = 1.15D + h * 0.005D;
        double defense = 0.08D + h * 0.0012D;
        return new CloverTransformationStats.Stats(multiplier, multiplier, defense, defense, 1.15D + h * 0.002D,
            1.10D + h * 0.001D, 0.25D, 1D, 1D, 1D, 1D, 20 + (int) (h / 5D));
    }
}
