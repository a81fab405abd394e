/*
 * Each integer transformation id is a position in TRANSFORMATIONS, which holds the id string,
 * display name, short name and required magic type. Lookups by index, by unlock bitmask and by
 * magic type all walk that array in order, so the array order sets list positions. Duration,
 * cooldown and cost are separate switch tables keyed by the same ids, and any id they do not list
 * gets 0. Mastery scales duration through the progression multiplier.
 */
package net.ixnetix.transformation;

import java.util.Locale;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;

public final class CloverTransformationData {
    public static final String BLACK_FORM_EQUIP_TICK_KEY = "ixnetix_black_form_equip_tick";
    public static final String ACTIVE_TRANSFORMATION_KEY = "ixnetix_active_transformation";
    public static final String EFFECT_TRANSFORMATION_START_TICK_KEY =
            "ixnetix_effect_transformation_start_tick";
    public static final int BLACK_FORM = 0;
    public static final int BERSERK_MODE = 1;
    public static final int DEVIL_UNION = 2;
    public static final int TRUE_DEVIL_UNION = 3;
    public static final int LIGHTNING_BATTLE_FIEND = 4;
    public static final int YAMI_DEMON_FORM = 5;
    public static final int HELLFIRE_INCARNATE = 6;
    public static final int SPIRIT_DIVE = 7;
    public static final int VALKYRIE_DRESS = 8;
    public static final int MERMAID_FORM = 9;
    public static final int DEVIL_ARM = 10;
    public static final int SLASH_ARMOR = 11;
    /**
     * These last ids are declared out of numeric order, but each value must still equal the
     * entry's array position; silver_guardian is the sixteenth entry, at index 15.
     */
    public static final int SILVER_GUARDIAN = 15;
    public static final int ELF_REINCARNATION = 16;
    public static final int FULL_SPIRIT_DIVE = 12;
    public static final int SAINT_SPIRIT_DIVE = 13;
    public static final int DRAGON_FORM = 14;
    public static final String ARMOR_TRANSFORMATION_KEY = "ixnetix_transformation_id";
    /**
     * Durations and cooldowns are in game ticks, so 12000 ticks at 20 per second is ten minutes.
     */
    public static final int BLACK_FORM_DURATION_TICKS = 12000;
    public static final int BERSERK_MODE_DURATION_TICKS = 6000;
    public static final int DEVIL_UNION_DURATION_TICKS = 6000;
    public static final int TRUE_DEVIL_UNION_DURATION_TICKS = 1200;
    public static final int LIGHTNING_BATTLE_FIEND_DURATION_TICKS = 6000;
    public static final int YAMI_DEMON_FORM_DURATION_TICKS = 6000;
    public static final int BLACK_FORM_COOLDOWN_TICKS = 1200;
    public static final int BERSERK_MODE_COOLDOWN_TICKS = 2400;
    public static final int DEVIL_UNION_COOLDOWN_TICKS = 3600;
    public static final int TRUE_DEVIL_UNION_COOLDOWN_TICKS = 6000;
    public static final int LIGHTNING_BATTLE_FIEND_COOLDOWN_TICKS = 2400;
    public static final int YAMI_DEMON_FORM_COOLDOWN_TICKS = 3600;
    public static final int BLACK_FORM_ANTI_MAGIC_COST = 500;
    public static final int BERSERK_MODE_ANTI_MAGIC_COST = 800;
    public static final int DEVIL_UNION_ANTI_MAGIC_COST = 1000;
    public static final int TRUE_DEVIL_UNION_ANTI_MAGIC_COST = 2000;
    public static final int LIGHTNING_BATTLE_FIEND_MANA_COST = 1000;
    /**
     * The three dive variants share duration, cooldown and cost, and all use Mana as their
     * resource.
     */
    public static boolean isSpiritDive(int form) {
        return form == SPIRIT_DIVE || form == FULL_SPIRIT_DIVE || form == SAINT_SPIRIT_DIVE;
    }
    /**
     * These are resolved once at class initialization. They must be declared above
     * TRANSFORMATIONS, because static fields initialize in text order and the array reads them.
     */
    private static final int ASTA_MAGIC = CloverMagicData.findMagicType("anti_magic");
    private static final int LIGHTNING_MAGIC = CloverMagicData.findMagicType("lightning");

    private record Transformation(
            String id,
            String displayName,
            String shortName,
            int requiredMagicType
    ) {
    }

    /**
     * An entry's position here is its transformation id, so inserting or reordering entries
     * changes every id and every saved unlock bit.
     */
    private static final Transformation[] TRANSFORMATIONS = {
            new Transformation("black_form", "Black Form", "BLK", ASTA_MAGIC),
            new Transformation("berserk_mode", "Berserk Mode", "BSRK", ASTA_MAGIC),
            new Transformation("devil_union", "Devil Union", "DU", ASTA_MAGIC),
            new Transformation("true_devil_union", "True Devil Union", "TDU", ASTA_MAGIC),
            new Transformation("lightning_battle_fiend", "Lightning Battle Fiend", "LBF", LIGHTNING_MAGIC),
            new Transformation("yami_demon_form", "Yami Demon Form", "KIK", -2),
            new Transformation("hellfire_incarnate", "Hellfire Incarnate", "HELL", CloverMagicData.findMagicType("fire_mereoleona")),
            new Transformation("spirit_dive", "Spirit Dive", "DIVE", CloverMagicData.findMagicType("wind_yuno")),
            new Transformation("valkyrie_dress", "Valkyrie Dress", "VALK", CloverMagicData.findMagicType("water_noelle")),
            new Transformation("mermaid_form", "Mermaid Form", "MER", CloverMagicData.findMagicType("water_noelle")),
            new Transformation("devil_arm", "Devil Arm", "ARM", CloverTransformationData.ASTA_MAGIC),
            new Transformation("slash_armor", "Slash Armor", "SLASH", CloverMagicData.findMagicType("slash")),
            new Transformation("full_spirit_dive", "Full Spirit Dive", "FULL", CloverMagicData.findMagicType("spirit_wind")),
            new Transformation("saint_spirit_dive", "Saint Spirit Dive", "SAINT", CloverMagicData.findMagicType("spirit_wind")),
            new Transformation("dragon_form", "Valkyrie Dress: Dragon Form", "DRAGON", CloverMagicData.findMagicType("water_leviathan")),
            new Transformation("silver_guardian", "Silver Guardian", "GUARD", CloverMagicData.findMagicType("mercury")),
            new Transformation("elf_reincarnation", "Elf Reincarnation", "ELF", -2),
    };

    private CloverTransformationData() {
    }

    public static int transformationCount() {
        return TRANSFORMATIONS.length;
    }

    public static String transformationName(int index) {
        // Yami is special-cased before the table lookup. An index outside the table yields "None".
        if (index == YAMI_DEMON_FORM) {
            return "Yami Demon Form";
        }
        var transformation = transformation(index);
        return transformation == null ? "None" : transformation.displayName();
    }

    public static String transformationShortName(int index) {
        if (index == YAMI_DEMON_FORM) {
            return "KIK";
        }
        var transformation = transformation(index);
        return transformation == null ? "?" : transformation.shortName();
    }

    public static int requiredMagicType(int index) {
        // An index outside the table yields -1.
        var transformation = transformation(index);
        return transformation == null ? -1 : transformation.requiredMagicType();
    }

    public static int durationTicks(int index) {
        // Any id not listed here, and any out-of-range index, yields a duration of 0.
        return switch (index) {
            case BLACK_FORM -> BLACK_FORM_DURATION_TICKS;
            case BERSERK_MODE -> BERSERK_MODE_DURATION_TICKS;
            case DEVIL_UNION -> DEVIL_UNION_DURATION_TICKS;
            case TRUE_DEVIL_UNION -> TRUE_DEVIL_UNION_DURATION_TICKS;
            case LIGHTNING_BATTLE_FIEND -> LIGHTNING_BATTLE_FIEND_DURATION_TICKS;
            case YAMI_DEMON_FORM -> YAMI_DEMON_FORM_DURATION_TICKS;
            case SPIRIT_DIVE, FULL_SPIRIT_DIVE, SAINT_SPIRIT_DIVE -> 6000;
            case VALKYRIE_DRESS -> 6000;
            case MERMAID_FORM -> 3600;
            case DEVIL_ARM -> 3600;
            case SLASH_ARMOR -> 6000;
            case DRAGON_FORM -> 3600;
            case SILVER_GUARDIAN -> 3600;
            default -> 0;
        };
    }

    public static int durationTicks(int index, int transformationMastery) {
        // The base duration is scaled by the mastery multiplier and rounded. For example, 6000
        // ticks with a multiplier of 1.5 becomes 9000.
        long duration = Math.round(durationTicks(index) * CloverProgressionData
            .transformationDurationMultiplier(transformationMastery));
        // The long is clamped into 0..Integer.MAX_VALUE before the cast, so a negative or
        // overflowing product cannot wrap.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, duration));
    }

    public static int cooldownTicks(int index) {
        // Unlisted ids, including out-of-range values, get a cooldown of 0.
        return switch (index) {
            case BLACK_FORM -> BLACK_FORM_COOLDOWN_TICKS;
            case BERSERK_MODE -> BERSERK_MODE_COOLDOWN_TICKS;
            case DEVIL_UNION -> DEVIL_UNION_COOLDOWN_TICKS;
            case TRUE_DEVIL_UNION -> TRUE_DEVIL_UNION_COOLDOWN_TICKS;
            case LIGHTNING_BATTLE_FIEND -> LIGHTNING_BATTLE_FIEND_COOLDOWN_TICKS;
            case YAMI_DEMON_FORM -> YAMI_DEMON_FORM_COOLDOWN_TICKS;
            case HELLFIRE_INCARNATE, SPIRIT_DIVE, FULL_SPIRIT_DIVE, SAINT_SPIRIT_DIVE -> 1200;
            case VALKYRIE_DRESS -> 900;
            case MERMAID_FORM -> 1200;
            case SLASH_ARMOR -> 1200;
            case DRAGON_FORM -> 1800;
            case SILVER_GUARDIAN -> 1200;
            default -> 0;
        };
    }

    public static int antiMagicCost(int index) {
        // The cost is charged in whichever resource resourceName reports. Lightning Battle Fiend
        // sits in this table but is charged as Mana.
        return switch (index) {
            case BLACK_FORM -> BLACK_FORM_ANTI_MAGIC_COST;
            case BERSERK_MODE -> BERSERK_MODE_ANTI_MAGIC_COST;
            case DEVIL_UNION -> DEVIL_UNION_ANTI_MAGIC_COST;
            case TRUE_DEVIL_UNION -> TRUE_DEVIL_UNION_ANTI_MAGIC_COST;
            case LIGHTNING_BATTLE_FIEND -> LIGHTNING_BATTLE_FIEND_MANA_COST;
            case HELLFIRE_INCARNATE -> 1200;
            case SPIRIT_DIVE, FULL_SPIRIT_DIVE, SAINT_SPIRIT_DIVE -> 300;
            case VALKYRIE_DRESS -> 450;
            case MERMAID_FORM -> 700;
            case SLASH_ARMOR -> 500;
            case DRAGON_FORM -> 900;
            case SILVER_GUARDIAN -> 500;
            default -> 0;
        };
    }

    public static String resourceName(int index) {
        // The listed ids use Mana. Every other index, including out-of-range ones, reports
        // Anti-Magic.
        return index == SILVER_GUARDIAN || index == DRAGON_FORM || index == SLASH_ARMOR
                || index == MERMAID_FORM || index == VALKYRIE_DRESS
                || isSpiritDive(index) || index == LIGHTNING_BATTLE_FIEND || index == HELLFIRE_INCARNATE
                ? "Mana" : "Anti-Magic";
    }

    /**
     * Bit i of the mask unlocks id i; for example, mask 0b101 unlocks Black Form and Devil Union.
     * Yami is never unlocked even if its bit is set. The null check keeps the shift within the 17
     * table indices.
     */
    public static boolean isUnlocked(int unlockedTransformationMask, int index) {
        var transformation = transformation(index);
        return transformation != null && index != YAMI_DEMON_FORM &&
                (unlockedTransformationMask & (1 << index)) != 0;
    }

    public static int unlockedCount(int unlockedTransformationMask) {
        int count = 0;
        for (int i = 0; i < TRANSFORMATIONS.length; i++) {
            if (isUnlocked(unlockedTransformationMask, i)) count++;
        }
        return count;
    }

    /**
     * This maps a position in the list of unlocked forms back to an id. With mask 0b1101 (ids 0, 2
     * and 3), position 1 returns 2, and a position past the end returns -1.
     */
    public static int transformationAtUnlockedIndex(int unlockedTransformationMask, int unlockedIndex) {
        int count = 0;
        for (int i = 0; i < TRANSFORMATIONS.length; i++) {
            if (!isUnlocked(unlockedTransformationMask, i)) continue;
            if (count == unlockedIndex) return i;
            count++;
        }
        return -1;
    }

    /**
     * This is the inverse of transformationAtUnlockedIndex. An id that is locked or out of range
     * returns -1.
     */
    public static int unlockedIndexOf(int unlockedTransformationMask, int transformation) {
        int count = 0;
        for (int i = 0; i < TRANSFORMATIONS.length; i++) {
            if (!isUnlocked(unlockedTransformationMask, i)) continue;
            if (i == transformation) return count;
            count++;
        }
        return -1;
    }

    /**
     * Entries are counted by exact match on the required magic type resolved at class load.
     */
    public static int availableCountForMagic(int magicType) {
        int count = 0;
        for (var transformation : TRANSFORMATIONS) {
            if (transformation.requiredMagicType() == magicType) count++;
        }
        return count;
    }

    public static int transformationAtMagicIndex(int magicType, int magicIndex) {
        int count = 0;
        for (int i = 0; i < TRANSFORMATIONS.length; i++) {
            if (TRANSFORMATIONS[i].requiredMagicType() != magicType) continue;
            // The post-increment compares before counting. If only entries 0–3 and 10 match the
            // Anti-Magic type, magicIndex 4 returns 10.
            if (count++ == magicIndex) return i;
        }
        return -1;
    }

    /**
     * This is the inverse of transformationAtMagicIndex. It returns -1 if the id does not require
     * magicType.
     */
    public static int magicIndexOf(int magicType, int transformation) {
        int count = 0;
        for (int i = 0; i < TRANSFORMATIONS.length; i++) {
            if (TRANSFORMATIONS[i].requiredMagicType() != magicType) continue;
            if (i == transformation) return count;
            count++;
        }
        return -1;
    }

    /**
     * The input is matched against the id or the display name after normalization, so "Black
     * Form", "black_form" and "BLACK-FORM" all give 0. Short names are not matched, and the first
     * matching entry wins.
     */
    public static int findTransformation(String input) {
        var normalized = normalize(input);
        for (int i = 0; i < TRANSFORMATIONS.length; i++) {
            var transformation = TRANSFORMATIONS[i];
            if (normalize(transformation.id()).equals(normalized)
                    || normalize(transformation.displayName()).equals(normalized)) {
                return i;
            }
        }
        return -1;
    }

    private static Transformation transformation(int index) {
        // This is the bounds check every index lookup relies on; it returns null outside 0..16.
        return index >= 0 && index < TRANSFORMATIONS.length ? TRANSFORMATIONS[index] : null;
    }

    private static String normalize(String input) {
        // Locale.ROOT keeps lowercasing the same on every system locale. Then everything except
        // ASCII letters and digits is stripped.
        return input == null ? "" : input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
