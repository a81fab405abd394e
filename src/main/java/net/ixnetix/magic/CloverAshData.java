/*
 * Holds the Ash spell names and the player-facing text for each one. matches accepts a spell only
 * when the selected magic resolves to the id "ash" and the index falls inside SPELLS, and
 * description returns a three-line immutable list for that index. The mana figures in the text
 * equal the "ash" entries in CloverMagicBalance, but they are typed in by hand, so a cost change
 * needs the matching sentence edited here too.
 */
package net.ixnetix.magic;

import java.util.List;

/** Spell data for Clover Ash Magic. */
public final class CloverAshData {
    /**
     * Order matters: each name's position is the spellIndex used by matches and description, in
     * the same order as the "ash" costs in CloverMagicBalance, so inserting a name shifts every
     * spell after it.
     */
    public static final String[] SPELLS = {
            "Counter Trap",
            "Full-Body Counter Trap",
            "Paralysis Trap",
            "Pitfall Trap",
            "Revelation of the Cowardly",
            "Secret Counter Trap Magic"
    };

    /**
     * Both checks are needed because other magics use the same index range; index 2, for example,
     * passes only while the selection maps to "ash".
     */
    public static boolean matches(int selectedMagic, int spellIndex) {
        return "ash".equals(CloverMagicData.magicId(selectedMagic))
                && spellIndex >= 0 && spellIndex < SPELLS.length;
    }

    /**
     * Branches test indexes from the highest down. Each returns the effect, then the mana, timing
     * and cooldown figures, then the limits and end conditions.
     */
    public static List<String> description(int spellIndex) {
        // Index 5 is SPELLS[5], "Secret Counter Trap Magic"; its 650 mana equals the last "ash"
        // cost.
        if (spellIndex == 5) {
            return List.of("Prepare a secret counter for 10 seconds. Survive one enemy hit to store the health damage actually suffered, then land a bare-handed hit within 10 seconds to release it. You still take the incoming damage.",
                    "650 base mana. 1.5-second preparation. 30-second cooldown. Your counter adds twice the stored damage as a flat final-damage bonus, without further attack scaling. Stores one hit only, capped at your maximum health.",
                    "Weapons, environmental damage, self-damage and allied hits do not charge or spend the counter. Ends on death, logout, dimension change, expiry or loss of Ash magic.");
        }

        // Index 4 is "Revelation of the Cowardly"; its 75 mana matches the fifth "ash" cost.
        if (spellIndex == 4) {
            return List.of("Reveal your concealed traps to nearby squadmates or scoreboard teammates for 20 seconds. You always see your own traps as transparent circles. Allies must stay within 24 blocks of you. Enemies cannot see the revealed circles.",
                    "75 base mana. Half-second cast. 25-second cooldown. Includes newly placed traps and body traps; revealing does not activate traps or change their lifetime.",
                    "Ends on death, logout, dimension change or loss of Ash magic. Allies leaving your range or team lose visibility.");
        }

        // Index 3 is "Pitfall Trap"; its 200 mana matches its "ash" cost.
        if (spellIndex == 3) {
            return List.of("Prepare an invisible ground trap within 20 blocks. After a one-second arming delay, the first enemy opens a 3x3 pit three blocks deep. The hole remains afterward; removed blocks do not drop items.",
                    "200 base mana. 1.5-second cast. 10-second cooldown. Ignores caster and allies. Requires suitable solid ground and a solid floor below.",
                    "Containers, fluids, unbreakable and protected blocks prevent the trap from opening. Ground is checked again on activation. Targets can escape normally; this is not paralysis.");
        }

        // Index 2 is "Paralysis Trap"; its 100 mana matches its "ash" cost.
        if (spellIndex == 2) {
            return List.of("Prepare a concealed trap on the top of a solid block within 20 blocks. After one second it arms; the first enemy entering its three-block-wide trigger area is immobilized for three seconds. The rune circle becomes visible when triggered.",
                    "100 base mana. 1-second cast. 8-second cooldown. Ignores the caster and allies. Does not deal damage. Blocks movement, melee and spell casting during paralysis.",
                    "Owner death, logout, dimension change or loss of Ash magic ends the trap and releases its victim.");
        }

        // Index 1 is "Full-Body Counter Trap"; its 500 mana matches its "ash" cost.
        if (spellIndex == 1) {
            return List.of("Prepare an invisible counter trap on your body. It follows you and catches one supported incoming spell from any direction, then reveals its rune circle and returns the attack with doubled damage and speed.",
                    "500 base mana. 2-second preparation. 15-second cooldown. Only one body trap at a time. It does not block melee, Anti Magic or unsupported spells, and maximum-size attacks overload it.",
                    "Supports ordinary moving spells, including fireballs, wind, water, light and time projectiles. Dimension Slash and Anti Magic pass through. Ends on death, logout, dimension change or loss of Ash magic.");
        }

        // Index 0 is "Counter Trap"; its 75 mana matches the first "ash" cost.
        if (spellIndex == 0) {
            return List.of("Prepare a concealed counter circle on an aimed block face within 20 blocks, or four blocks ahead in the air. The caster sees a transparent circle; other players cannot see it while armed. Holds one incoming supported spell and returns it with doubled damage and speed after 1.6 seconds.",
                    "75 base mana. 1.5-second preparation. 5-second cooldown. Caster and allied attacks are ignored; Anti Magic cannot be reflected. Maximum-size reflected spells overload the trap.",
                    "Reflects supported moving spells, including fireballs, wind, water, light and time projectiles. Dimension Slash and Anti Magic cannot be reflected.");
        }

        String planned = switch (spellIndex) {
            case 0 -> "Planned: prepare a magic circle that catches an incoming spell and returns an amplified counterattack.";
            case 1 -> "Planned: inscribe counter traps on your body to retaliate against incoming magic at close range.";
            case 2 -> "Planned: prepare a trap that temporarily immobilizes an enemy who triggers it.";
            case 3 -> "Planned: prepare a concealed pitfall to catch an approaching enemy.";
            case 4 -> "Planned: share the locations of your prepared traps with allies using ash.";
            default -> "Planned: a prepared counter that receives an enemy strike and returns an amplified blow.";
        };
        return List.of(planned,
                "Placeholder only - cannot be cast. Effects, mana costs and cooldowns will be designed spell by spell.",
                spellIndex < 4 ? "Descriptive gameplay label for a trap technique." : "Named Zora technique.");
    }

    /**
     * Private so the class only holds static members and cannot be instantiated.
     */
    private CloverAshData() {
    }
}
