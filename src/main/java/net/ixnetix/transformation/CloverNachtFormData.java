/*
 * Up to four equipped forms are encoded as a 4-bit mask, with bit 0 Canis, bit 1 Equus, bit 2
 * Felis and bit 3 Gallus, matching the order of the three text arrays. The mask is turned into one
 * combined Stats value. Each equipped form adds a flat per-form amount, and some forms add their
 * own bonuses on top.
 */
package net.ixnetix.transformation;

public final class CloverNachtFormData {
    public static final String EQUIPPED_KEY = "ixnetix_nacht_equipped_forms";
    /**
     * All four low bits are set, so every form is equipped.
     */
    public static final int ALL = 15;
    public static final String[] NAMES =
            {"Canis (Gimodelo)", "Equus (Slotos)", "Felis (Plumede)", "Gallus (Walgner)"};
    public static final String[] ABILITIES = {"Pack", "Toughness", "Agility", "Flight"};
    public static final String[] DESCRIPTIONS = {
            "Claws: +20% melee damage, stacking with Felis. Pack: four dark afterimages of your skin "
                    + "ambush enemies and distract mobs. Equus strengthens their hits; Felis speeds their attacks.",
            "Toughness: 60% less incoming damage and full knockback resistance. "
                    + "Does not block void or kill damage.",
            "Claws: +20% melee damage, stacking with Canis. Agility: +65% speed, higher jumps and steps, "
                    + "reduced fall damage. Evade a direct attack every 3 seconds if a safe sidestep exists "
                    + "(25 mana).",
            "Crow: press Gallus Crow (default J) to stun nearby enemies (80 mana, 8-second cooldown). "
                    + "Flight: assign Gallus Flight in Controls and press it for 10 seconds of flight, "
                    + "then 10 seconds of cooldown. Double-tap jump to fly. Ending grants slow falling."
    };

    private CloverNachtFormData() {}

    public static int sanitize(int mask) {
        // Any bits above bit 3 are dropped, so stray values cannot raise the bit count or the
        // per-form scaling.
        return mask & ALL;
    }

    public static CloverTransformationStats.Stats stats(int mask) {
        mask = sanitize(mask);
        // n is how many forms are equipped, from 0 to 4, and scales every per-form term.
        int n = Integer.bitCount(mask);
        boolean canis = (mask & 1) != 0, equus = (mask & 2) != 0, felis = (mask & 4) != 0,
                gallus = (mask & 8) != 0;
        // For mask 5 (Canis and Felis), n is 2. The first argument is 1.24, the second is 1 + 0.16
        // + 0.20 + 0.20 = 1.56, the fifth is 1.65 and the sixth is 1.25. Mask 0 gives 1 for every
        // multiplier and 0 for the flat terms.
        return new CloverTransformationStats.Stats(1D + 0.12D * n + (gallus ? 0.10D : 0D),
                1D + 0.08D * n + (canis ? 0.20D : 0D) + (felis ? 0.20D : 0D) + (equus ? 0.15D : 0D),
                0.03D * n, 0.02D * n, 1D + (felis ? 0.65D : 0D) + (gallus ? 0.15D : 0D),
                1D + (felis ? 0.15D : 0D) + (canis ? 0.10D : 0D), 0D, 1D + 0.08D * n, 1D,
                gallus ? 0.95D : 1D, gallus ? 1.10D : 1D, 0);
    }
}
