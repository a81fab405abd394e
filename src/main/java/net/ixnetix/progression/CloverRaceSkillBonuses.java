/*
 * Computes the stat bonuses a player draws from nodes of skill tree 2, each scaled by how strongly
 * the player carries a race heritage. Every public method combines the private helpers at the
 * bottom: heritageWeight gives 1.0 for the player's own race, 0.5 for a component of a hybrid
 * (race 4) and 0 otherwise; unlocked tests for a node rank above zero; and weighted and
 * weightedInt multiply a node's base value by that weight. Results are rebuilt from progression
 * data on every call, so nothing is stored here. Bonuses from different heritages add together,
 * which lets a hybrid collect halved bonuses from both of its races.
 */
package net.ixnetix.progression;

import java.util.function.IntPredicate;

import net.ixnetix.race.CloverRaceData;
import net.minecraft.world.entity.player.Player;

public final class CloverRaceSkillBonuses {
    /**
     * These are the node ids passed to skillNodeRank for tree 2. Several methods check the same
     * node under different heritages, so one unlock can pay out under each heritage the player
     * holds.
     */
    public static final int NODE_ORIGIN = 0;
    public static final int NODE_LEFT_ONE = 1;
    public static final int NODE_CENTER_ONE = 2;
    public static final int NODE_RIGHT_ONE = 3;
    public static final int NODE_LEFT_TWO = 4;
    public static final int NODE_CENTER_TWO = 5;
    public static final int NODE_RIGHT_TWO = 6;
    public static final int NODE_LEFT_THREE = 7;
    public static final int NODE_FINAL = 8;
    public static final int NODE_RIGHT_THREE = 9;

    private CloverRaceSkillBonuses() {
    }

    /**
     * Heritage 1 and heritage 0 both add mana, so a hybrid of those two collects both halves. Full
     * heritage 1 with all four nodes gives 40+70+90+140 = 340; at half weight each term rounds on
     * its own, giving 20+35+45+70 = 170. Heritage 0 at half weight gives 13+13+25 = 51, because
     * 12.5 rounds up to 13.
     */
    public static int bonusMaxMana(Player player) {
        CloverProgressionData.race(player);
        int mana = 0;
        if (heritageWeight(player, 1) > 0.0D) {
            if (unlocked(player, NODE_CENTER_ONE)) mana += weightedInt(player, 1, 40);
            if (unlocked(player, NODE_CENTER_TWO)) mana += weightedInt(player, 1, 70);
            if (unlocked(player, NODE_LEFT_THREE)) mana += weightedInt(player, 1, 90);
            if (unlocked(player, NODE_FINAL)) mana += weightedInt(player, 1, 140);
        }
        if (heritageWeight(player, 0) > 0.0D) {
            if (unlocked(player, NODE_RIGHT_ONE)) mana += weightedInt(player, 0, 25);
            if (unlocked(player, NODE_RIGHT_THREE)) mana += weightedInt(player, 0, 25);
            if (unlocked(player, NODE_FINAL)) mana += weightedInt(player, 0, 50);
        }
        return mana;
    }

    /**
     * Only heritage 1 contributes. At half weight 2 becomes 1 and 3 becomes 2 (1.5 rounds up), so
     * a hybrid with all three nodes gets 4 instead of 7.
     */
    public static int manaRegenTickReduction(Player player) {
        CloverProgressionData.race(player);
        int reduction = 0;
        if (heritageWeight(player, 1) > 0.0D) {
            if (unlocked(player, NODE_RIGHT_ONE)) reduction += weightedInt(player, 1, 2);
            if (unlocked(player, NODE_CENTER_TWO)) reduction += weightedInt(player, 1, 2);
            if (unlocked(player, NODE_FINAL)) reduction += weightedInt(player, 1, 3);
        }
        return reduction;
    }

    public static double movementSpeedBonus(Player player) {
        int race = CloverProgressionData.race(player);
        double bonus = 0.0D;
        // Heritage 3 carries a speed penalty that applies even with no node unlocked. The pure
        // race gets -0.04, offset by a flat +0.02 at the final node. A hybrid containing heritage
        // 3 gets -0.02 and a weighted +0.01.
        if (race == 3) {
            bonus -= 0.04D;
            if (unlocked(player, NODE_FINAL)) bonus += 0.02D;
        } else if (race == 4
                && CloverRaceData.hybridContains(CloverProgressionData.hybridRaceOne(player), CloverProgressionData.hybridRaceTwo(player), 3)) {
            bonus -= 0.02D;
            if (unlocked(player, NODE_FINAL)) bonus += weighted(player, 3, 0.02D);
        }
        // For race 0 the weight is 1.0, so both branches give the same values. The second branch
        // covers hybrids containing heritage 0, where 0.02 + 0.03 is halved to 0.025.
        if (race == 0) {
            if (unlocked(player, NODE_LEFT_ONE)) bonus += weighted(player, 0, 0.02D);
            if (unlocked(player, NODE_LEFT_THREE)) bonus += weighted(player, 0, 0.03D);
        } else if (heritageWeight(player, 0) > 0.0D) {
            if (unlocked(player, NODE_LEFT_ONE)) bonus += weighted(player, 0, 0.02D);
            if (unlocked(player, NODE_LEFT_THREE)) bonus += weighted(player, 0, 0.03D);
        }
        if (heritageWeight(player, 2) > 0.0D
                && unlocked(player, NODE_CENTER_ONE)) {
            bonus += weighted(player, 2, 0.03D);
        }
        return bonus;
    }

    public static double armorBonus(Player player) {
        // The early return keeps players without heritage 3 at zero. Pure heritage 3 with all
        // three nodes reaches 9 armor and a hybrid 4.5, since double weighting is not rounded.
        if (heritageWeight(player, 3) <= 0.0D) return 0.0D;
        double armor = 0.0D;
        if (unlocked(player, NODE_LEFT_ONE)) armor += weighted(player, 3, 2.0D);
        if (unlocked(player, NODE_LEFT_TWO)) armor += weighted(player, 3, 3.0D);
        if (unlocked(player, NODE_FINAL)) armor += weighted(player, 3, 4.0D);
        return armor;
    }

    public static double knockbackResistanceBonus(Player player) {
        if (heritageWeight(player, 3) <= 0.0D) return 0.0D;
        double resistance = 0.0D;
        if (unlocked(player, NODE_CENTER_ONE)) resistance += weighted(player, 3, 0.18D);
        if (unlocked(player, NODE_LEFT_TWO)) resistance += weighted(player, 3, 0.12D);
        if (unlocked(player, NODE_FINAL)) resistance += weighted(player, 3, 0.22D);
        // The clamp to at most 0.75 applies to the summed total.
        return Math.min(0.75D, resistance);
    }

    public static double attackDamageBonus(Player player) {
        CloverProgressionData.race(player);
        double damage = 0.0D;
        // Heritage 3 and heritage 0 both pay out on the right-side and final nodes. For a hybrid
        // of the two, the final node alone adds 0.15 and 0.20, each halved.
        if (heritageWeight(player, 3) > 0.0D) {
            if (unlocked(player, NODE_RIGHT_ONE)) damage += weighted(player, 3, 0.08D);
            if (unlocked(player, NODE_RIGHT_TWO)) damage += weighted(player, 3, 0.12D);
            if (unlocked(player, NODE_RIGHT_THREE)) damage += weighted(player, 3, 0.08D);
            if (unlocked(player, NODE_FINAL)) damage += weighted(player, 3, 0.15D);
        }
        if (heritageWeight(player, 0) > 0.0D) {
            if (unlocked(player, NODE_RIGHT_ONE)) damage += weighted(player, 0, 0.12D);
            if (unlocked(player, NODE_CENTER_TWO)) damage += weighted(player, 0, 0.16D);
            if (unlocked(player, NODE_RIGHT_THREE)) damage += weighted(player, 0, 0.12D);
            if (unlocked(player, NODE_FINAL)) damage += weighted(player, 0, 0.20D);
        }
        return damage;
    }

    public static int luckBonusPercent(Player player) {
        // All six nodes at full weight sum to 100 percent. At half weight each 15 rounds to 8 and
        // each 20 to 10, for 52.
        if (heritageWeight(player, 1) <= 0.0D) return 0;
        int luck = 0;
        if (unlocked(player, NODE_LEFT_ONE)) luck += weightedInt(player, 1, 15);
        if (unlocked(player, NODE_LEFT_TWO)) luck += weightedInt(player, 1, 20);
        if (unlocked(player, NODE_CENTER_TWO)) luck += weightedInt(player, 1, 15);
        if (unlocked(player, NODE_RIGHT_TWO)) luck += weightedInt(player, 1, 15);
        if (unlocked(player, NODE_RIGHT_THREE)) luck += weightedInt(player, 1, 15);
        if (unlocked(player, NODE_FINAL)) luck += weightedInt(player, 1, 20);
        return luck;
    }

    public static double broomSpeedMultiplier(Player player) {
        if (heritageWeight(player, 2) <= 0.0D) return 1.0D;
        // The result starts from a neutral 1.0 so callers can multiply by it directly; all six
        // nodes at full weight give 1.55.
        double multiplier = 1.0D;
        if (unlocked(player, NODE_CENTER_ONE)) multiplier += weighted(player, 2, 0.08D);
        if (unlocked(player, NODE_RIGHT_TWO)) multiplier += weighted(player, 2, 0.08D);
        if (unlocked(player, NODE_CENTER_TWO)) multiplier += weighted(player, 2, 0.08D);
        if (unlocked(player, NODE_LEFT_THREE)) multiplier += weighted(player, 2, 0.10D);
        if (unlocked(player, NODE_RIGHT_THREE)) multiplier += weighted(player, 2, 0.09D);
        if (unlocked(player, NODE_FINAL)) multiplier += weighted(player, 2, 0.12D);
        return multiplier;
    }

    public static double miningSpeedMultiplier(Player player) {
        // Adapts the player to the overload below by passing its heritage-3 weight and a node test
        // bound to this player.
        return miningSpeedMultiplier(heritageWeight(player, 3), node -> unlocked(player, node));
    }

    /**
     * Unlike the other methods, the weight multiplies the summed bonus once, without rounding. All
     * five nodes sum to 0.90, giving 1.90 at full weight and 1.45 at half. A weight of 0 yields
     * exactly 1.0 whatever the predicate reports.
     */
    public static double miningSpeedMultiplier(double dwarfWeight, IntPredicate unlocked) {
        double bonus = 0.0D;
        if (unlocked.test(NODE_RIGHT_ONE)) bonus += 0.15D;
        if (unlocked.test(NODE_CENTER_TWO)) bonus += 0.20D;
        if (unlocked.test(NODE_LEFT_THREE)) bonus += 0.20D;
        if (unlocked.test(NODE_RIGHT_THREE)) bonus += 0.10D;
        if (unlocked.test(NODE_FINAL)) bonus += 0.25D;
        return 1.0D + (dwarfWeight * bonus);
    }

    public static int baseFortuneLevel(Player player) {
        CloverProgressionData.race(player);
        if (heritageWeight(player, 3) <= 0.0D) return 0;
        // A base level of 1 is granted with no node unlocked. Math.round(0.5) is 1, so a
        // half-weight hybrid still earns a full level per step and matches the pure race at up to
        // 5.
        int fortune = weightedInt(player, 3, 1);
        if (unlocked(player, NODE_CENTER_TWO)) fortune += weightedInt(player, 3, 1);
        if (unlocked(player, NODE_LEFT_THREE)) fortune += weightedInt(player, 3, 1);
        if (unlocked(player, NODE_RIGHT_THREE)) fortune += weightedInt(player, 3, 1);
        if (unlocked(player, NODE_FINAL)) fortune += weightedInt(player, 3, 1);
        return fortune;
    }

    public static int healingBonusPercent(Player player) {
        // Full weight with all three nodes gives 75 percent. Half weight gives 10+10+18 = 38, as
        // 17.5 rounds up.
        if (heritageWeight(player, 2) <= 0.0D) return 0;
        int bonus = 0;
        if (unlocked(player, NODE_RIGHT_ONE)) bonus += weightedInt(player, 2, 20);
        if (unlocked(player, NODE_LEFT_TWO)) bonus += weightedInt(player, 2, 20);
        if (unlocked(player, NODE_FINAL)) bonus += weightedInt(player, 2, 35);
        return bonus;
    }

    public static int manaCostReductionPercent(Player player) {
        // Full weight totals 27 percent. Half weight gives 4+4+6 = 14, since 3.5 rounds up to 4.
        if (heritageWeight(player, 2) <= 0.0D) return 0;
        int reduction = 0;
        if (unlocked(player, NODE_CENTER_TWO)) reduction += weightedInt(player, 2, 8);
        if (unlocked(player, NODE_RIGHT_THREE)) reduction += weightedInt(player, 2, 7);
        if (unlocked(player, NODE_FINAL)) reduction += weightedInt(player, 2, 12);
        return reduction;
    }

    public static int magicControlBonus(Player player) {
        // Full weight totals 80. Half weight gives 13+10+18 = 41 after rounding each term.
        if (heritageWeight(player, 2) <= 0.0D) return 0;
        int control = 0;
        if (unlocked(player, NODE_CENTER_TWO)) control += weightedInt(player, 2, 25);
        if (unlocked(player, NODE_RIGHT_THREE)) control += weightedInt(player, 2, 20);
        if (unlocked(player, NODE_FINAL)) control += weightedInt(player, 2, 35);
        return control;
    }

    public static double physicalDefenseReductionBonus(Player player) {
        if (heritageWeight(player, 3) <= 0.0D) return 0.0D;
        double reduction = 0.0D;
        if (unlocked(player, NODE_LEFT_ONE)) reduction += weighted(player, 3, 0.03D);
        if (unlocked(player, NODE_LEFT_TWO)) reduction += weighted(player, 3, 0.04D);
        if (unlocked(player, NODE_FINAL)) reduction += weighted(player, 3, 0.06D);
        return reduction;
    }

    /**
     * Heritage 2 supplies three nodes, while heritage 1 adds only through the final node. A hybrid
     * of both with all nodes unlocked gets 0.07 from heritage 2 plus 0.02 from heritage 1.
     */
    public static double magicDefenseReductionBonus(Player player) {
        double reduction = 0.0D;
        if (heritageWeight(player, 2) > 0.0D) {
            if (unlocked(player, NODE_LEFT_ONE)) reduction += weighted(player, 2, 0.04D);
            if (unlocked(player, NODE_LEFT_TWO)) reduction += weighted(player, 2, 0.04D);
            if (unlocked(player, NODE_FINAL)) reduction += weighted(player, 2, 0.06D);
        }
        if (heritageWeight(player, 1) > 0.0D
                && unlocked(player, NODE_FINAL)) {
            reduction += weighted(player, 1, 0.04D);
        }
        return reduction;
    }

    public static int adjustedGeneralXp(Player player, int baseAmount) {
        // Negative input is clamped to zero, and zero or a player without heritage 0 gets the
        // amount back unchanged. With base 50 and all four nodes, full weight gives 50 percent and
        // 75 XP. Half weight gives 25 percent and 62, since scale floors 6250 / 100.
        int amount = Math.max(0, baseAmount);
        if (amount <= 0 || heritageWeight(player, 0) <= 0.0D) return amount;
        int percent = 0;
        if (unlocked(player, NODE_CENTER_ONE)) percent += weightedInt(player, 0, 10);
        if (unlocked(player, NODE_LEFT_TWO)) percent += weightedInt(player, 0, 10);
        if (unlocked(player, NODE_RIGHT_THREE)) percent += weightedInt(player, 0, 10);
        if (unlocked(player, NODE_FINAL)) percent += weightedInt(player, 0, 20);
        return scale(amount, percent);
    }

    public static int adjustedSpellPracticeXp(Player player, int baseAmount) {
        int amount = Math.max(0, baseAmount);
        if (amount <= 0) return amount;
        int percent = 0;
        // Without heritage 1 the percent stays 0 and scale returns the amount as is.
        if (heritageWeight(player, 1) > 0.0D) {
            if (unlocked(player, NODE_LEFT_ONE)) percent += weightedInt(player, 1, 15);
            if (unlocked(player, NODE_RIGHT_TWO)) percent += weightedInt(player, 1, 20);
            if (unlocked(player, NODE_RIGHT_THREE)) percent += weightedInt(player, 1, 15);
            if (unlocked(player, NODE_FINAL)) percent += weightedInt(player, 1, 35);
        }
        return scale(amount, percent);
    }

    /**
     * Points are awarded only on levels that land on the weighted interval. The left-two node pays
     * every 5 levels at full weight or every 10 at half. The final node pays every 10 or 20,
     * giving 2 points at full weight but 1 for a hybrid. A pure heritage-0 player reaching level
     * 10 with both nodes gets 3.
     */
    public static int bonusStatPointsForLevel(Player player, int newLevel) {
        if (heritageWeight(player, 0) <= 0.0D) return 0;
        int stats = 0;
        if (unlocked(player, NODE_LEFT_TWO) && weightedLevelInterval(player, 0, newLevel, 5)) stats++;
        if (unlocked(player, NODE_FINAL) && weightedLevelInterval(player, 0, newLevel, 10)) {
            stats += heritageWeight(player, 0) >= 1.0D ? 2 : 1;
        }
        return stats;
    }

    /**
     * The two sources are independent. A hybrid of heritages 1 and 0 holding both nodes gains 2
     * skill points at level 20 and none at level 10, because its intervals double to 20.
     */
    public static int bonusSkillPointsForLevel(Player player, int newLevel) {
        int skills = 0;
        if (heritageWeight(player, 1) > 0.0D && unlocked(player, NODE_CENTER_TWO)
                && weightedLevelInterval(player, 1, newLevel, 10)) skills++;
        if (heritageWeight(player, 0) > 0.0D && unlocked(player, NODE_RIGHT_TWO)
                && weightedLevelInterval(player, 0, newLevel, 10)) skills++;
        return skills;
    }

    public static boolean raceTreeAvailable(Player player, int node) {
        return true;
    }

    private static boolean unlocked(Player player, int node) {
        // A node counts as unlocked once its rank in tree 2 is above zero.
        return CloverProgressionData.skillNodeRank(player, 2, node) > 0;
    }

    /**
     * A non-positive percent leaves the amount untouched. Otherwise the amount is multiplied by
     * (100 + percent) / 100 in integer math, flooring, with a result of at least 1; for example, 7
     * at 15 percent is 805 / 100 = 8.
     */
    private static int scale(int amount, int percent) {
        if (percent <= 0) return amount;
        return Math.max(1, amount * (100 + percent) / 100);
    }

    // Full weight for the player's own race, half weight when a hybrid contains it.
    private static double heritageWeight(Player player, int heritage) {
        int race = CloverProgressionData.race(player);
        if (race == heritage) return 1.0D;
        if (race == 4
                && CloverRaceData.hybridContains(CloverProgressionData.hybridRaceOne(player), CloverProgressionData.hybridRaceTwo(player), heritage)) {
            return 0.5D;
        }
        return 0.0D;
    }

    private static double weighted(Player player, int heritage, double value) {
        return value * heritageWeight(player, heritage);
    }

    private static int weightedInt(Player player, int heritage, int value) {
        // Math.round rounds halves up, so 25 at half weight becomes 13.
        return (int) Math.round(weighted(player, heritage, value));
    }

    private static boolean weightedLevelInterval(Player player, int heritage, int level, int normalInterval) {
        // The interval doubles below full weight, so 10 becomes 20. Level 0 or below never
        // matches, even though 0 % n is 0.
        int interval = heritageWeight(player, heritage) >= 1.0D ? normalInterval : normalInterval * 2;
        return level > 0 && level % interval == 0;
    }
}
