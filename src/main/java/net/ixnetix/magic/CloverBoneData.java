/*
 * Fixed data for the four Bone magic spells, each looked up by index 0 to 3 in SPELLS order.
 * matches checks both the magic id and that range; cost is taken from the shared balance table.
 * Cooldown and cast time come from arrays kept parallel to SPELLS, and description joins a fixed
 * text with a stats line built from those values.
 */
package net.ixnetix.magic;

import java.util.List;

/** Spell names, timings and descriptions for Bone magic. */
public final class CloverBoneData {
    /**
     * Array order defines the spell index used by every other method here.
     */
    public static final String[] SPELLS = {"Eternal Fangs", "Bone Bullets", "Bone Sword", "Bone Guard"};
    /**
     * Ticks, per spell index; the description divides by 20, so 240 shows as 12.0 seconds.
     */
    private static final int[] COOLDOWN = {240, 60, 160, 300};
    private static final int[] CAST = {20, 8, 10, 15};

    public static boolean matches(final int magic, final int spell) {
        return "bone".equals(CloverMagicData.magicId(magic)) && spell >= 0 && spell < SPELLS.length;
    }

    /**
     * Looked up by the "bone" key and the index rather than stored here.
     */
    public static int cost(final int spell) {
        return CloverMagicBalance.cost("bone", spell);
    }

    /**
     * Callers must pass an index from 0 to 3, as matches checks; any other value is outside the
     * array.
     */
    public static int cooldown(final int spell) {
        return COOLDOWN[spell];
    }

    public static int cast(final int spell) {
        return CAST[spell];
    }

    public static List<String> description(final int spell) {
        // Any index other than 0, 1 or 2 falls to the last text, but the stats line below still
        // reads the arrays by that index.
        final String text = switch (spell) {
            case 0 -> "Hold the spell key to sustain six segmented bone branches that stab, briefly pierce, and quickly retract, with separate pointed tips aimed toward enemies. Hold Shift while channeling to send all six branches outward around you in a radial wave. Output ramps toward your mana-output cap, up to 5x, increasing thickness, durability, damage and attack frequency. Costs 500 base mana to start and 50-250 per second to sustain. Enemies can break branches with melee or projectile hits; shattered branches regrow. Release to stop. Walls and anti-magic barriers block growth. Cooldown begins when released.";
            case 1 -> "Form five tapered bone darts beside your hand, then fire them in a rapid staggered volley up to 32 blocks. Output increases dart size, speed and damage. Each spike deals 5 base damage, with normal hit immunity preventing simultaneous shotgun damage. Walls and anti-magic barriers stop them.";
            case 2 -> "Summon a serrated ivory bone sword into an empty main hand for 30 seconds. Use normal melee attacks; successful strikes shed bone fragments. The summoned blade does not lose durability. Output adds up to 24 attack damage while holding the sword. Dropped or expired swords dissipate.";
            default -> "Grow six pairs of protective ribs with a backbone and breastbone around your torso for 10 seconds. The cage follows your body as you move. Grants 8 to 24 armor with output and 4 armor toughness. This is physical armor, not immunity to magic. The bones disappear when the spell ends.";
        };
        // Spell 1 yields "Cooldown: 3.0 seconds. Cast time: 0.4 seconds."
        return List.of(text, "Base mana: " + cost(spell) + ". Cooldown: " + cooldown(spell) / 20.0D
            + " seconds. Cast time: " + cast(spell) / 20.0D + " seconds.");
    }
}
