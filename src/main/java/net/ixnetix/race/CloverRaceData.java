/*
 * Holds the fixed lookup tables for playable races and human social classes, turning typed names
 * into indices and indices into display names and starting stat values. Text input goes through
 * normalize, then findRace or findHumanClass, which yield the indices that the stat lookups take.
 * Each stat has a two-argument per-race table and a five-argument overload. The overload hands
 * non-hybrid races to the table and, for a hybrid, averages the tables of its two component races.
 * Everything is static and nothing is stored between calls.
 */
package net.ixnetix.race;

import java.util.Locale;

public final class CloverRaceData {
    /**
     * Race indices are positions in RACES, so the two must stay in the same order.
     */
    public static final int HUMAN = 0;
    public static final int ELF = 1;
    public static final int WITCH = 2;
    public static final int DWARF = 3;
    public static final int HYBRID = 4;
    /**
     * Human class indices are positions in HUMAN_CLASSES; HUMAN_CLASS_NONE is what hybridClass
     * hands to non-human hybrid components.
     */
    public static final int HUMAN_CLASS_NONE = -1;
    public static final int HUMAN_COMMONER = 0;
    public static final int HUMAN_NOBLE = 1;
    public static final int HUMAN_ROYAL = 2;
    public static final int HUMAN_PEASANT = 3;

    /**
     * Counts the races that can be hybrid components (indices 0 to 3), leaving out HYBRID, which
     * sits last at index 4.
     */
    private static final int BASE_RACE_COUNT = 4;
    private static final String[] RACES = {"Human", "Elf", "Witch", "Dwarf", "Hybrid"};
    private static final String[] HUMAN_CLASSES = {"Commoner", "Noble", "Royal", "Peasant"};

    private CloverRaceData() {
    }

    public static int raceCount() {
        return RACES.length;
    }

    public static int baseRaceCount() {
        return BASE_RACE_COUNT;
    }

    /**
     * Out-of-range indices, including negatives, give "Unknown" rather than throwing.
     */
    public static String raceName(int index) {
        return isValidRace(index) ? RACES[index] : "Unknown";
    }

    public static int humanClassCount() {
        return HUMAN_CLASSES.length;
    }

    public static String humanClassName(int index) {
        return isValidHumanClass(index) ? HUMAN_CLASSES[index] : "Unknown";
    }

    /**
     * For example, class 1 gives "Human (Noble)", while an invalid class such as -1 falls back to
     * plain "Human".
     */
    public static String humanRaceName(int classIndex) {
        return isValidHumanClass(classIndex) ? "Human (" + humanClassName(classIndex) + ")" : raceName(HUMAN);
    }

    /**
     * Builds the typed form of each race name through normalize, for example "hybrid", in the same
     * order as the race indices.
     */
    public static String[] commandIds() {
        String[] ids = new String[RACES.length];
        for (int i = 0; i < RACES.length; i++) {
            ids[i] = normalize(RACES[i]);
        }
        return ids;
    }

    /**
     * This list is not in class-index order, since peasant comes first, so a position in it must
     * not be used as a class index; findHumanClass maps these words back.
     */
    public static String[] humanClassCommandIds() {
        return new String[]{"peasant", "commoner", "noble", "royal"};
    }

    public static String acceptedHumanClasses() {
        return String.join(", ", humanClassCommandIds());
    }

    /**
     * Both sides pass through normalize, so " NOBLE " matches "Noble" and returns 1. Null input
     * becomes an empty string that matches no class, giving -1.
     */
    public static int findHumanClass(String input) {
        String normalized = normalize(input);
        for (int i = 0; i < HUMAN_CLASSES.length; i++) {
            if (normalize(HUMAN_CLASSES[i]).equals(normalized)) {
                return i;
            }
        }
        return -1;
    }

    public static String acceptedRaces() {
        return String.join(", ", commandIds());
    }

    /**
     * Matches like findHumanClass, so "Hybrid" or "hybrid " gives 4, and an unmatched or null
     * input gives -1.
     */
    public static int findRace(String input) {
        String normalized = normalize(input);
        for (int i = 0; i < RACES.length; i++) {
            if (normalize(RACES[i]).equals(normalized)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isValidRace(int index) {
        return index >= 0 && index < RACES.length;
    }

    /**
     * Rejects HYBRID, so a hybrid can never list another hybrid as a component.
     */
    public static boolean isValidBaseRace(int index) {
        return index >= 0 && index < BASE_RACE_COUNT;
    }

    public static boolean isValidHumanClass(int index) {
        return index >= 0 && index < HUMAN_CLASSES.length;
    }

    public static boolean isElf(int index) {
        return index == ELF;
    }

    public static boolean isDwarf(int index) {
        return index == DWARF;
    }

    /**
     * The base-race check on race means asking about HYBRID returns false even if a component
     * index equals 4.
     */
    public static boolean hybridContains(int raceOne, int raceTwo, int race) {
        return isValidBaseRace(race) && (raceOne == race || raceTwo == race);
    }

    /**
     * One human class index serves both components. For example, (HUMAN, ELF, HUMAN_ROYAL) gives
     * "Hybrid (Human (Royal) / Elf)". Invalid or identical components give plain "Hybrid".
     */
    public static String hybridRaceName(int raceOne, int raceTwo, int humanClassIndex) {
        if (!isValidBaseRace(raceOne) || !isValidBaseRace(raceTwo) || raceOne == raceTwo) {
            return raceName(HYBRID);
        }
        return "Hybrid (" + componentRaceName(raceOne, humanClassIndex) + " / "
                + componentRaceName(raceTwo, humanClassIndex) + ")";
    }

    /**
     * humanClassIndex is read only for non-hybrids, and the three hybrid arguments only for
     * HYBRID. For example, a Noble human with Elf averages 175 and 300 to 237.5, which rounds to
     * 238. Components are not validated here: an invalid one simply takes the table's default.
     */
    public static int baseMaxMana(int raceIndex, int humanClassIndex, int hybridRaceOne, int hybridRaceTwo,
                                  int hybridHumanClassIndex) {
        if (raceIndex == HYBRID) {
            return average(baseMaxMana(hybridRaceOne, hybridClass(hybridRaceOne, hybridHumanClassIndex)),
                    baseMaxMana(hybridRaceTwo, hybridClass(hybridRaceTwo, hybridHumanClassIndex)));
        }
        return baseMaxMana(raceIndex, humanClassIndex);
    }

    /**
     * Doubles are averaged without rounding, so Elf with Witch gives (1.75 + 1.5) / 2 = 1.625.
     */
    public static double baseManaRegenPerSecond(int raceIndex, int humanClassIndex, int hybridRaceOne, int hybridRaceTwo,
                                                int hybridHumanClassIndex) {
        if (raceIndex == HYBRID) {
            return average(baseManaRegenPerSecond(hybridRaceOne, hybridClass(hybridRaceOne, hybridHumanClassIndex)),
                    baseManaRegenPerSecond(hybridRaceTwo, hybridClass(hybridRaceTwo, hybridHumanClassIndex)));
        }
        return baseManaRegenPerSecond(raceIndex, humanClassIndex);
    }

    public static double baseManaOutput(int raceIndex, int humanClassIndex, int hybridRaceOne, int hybridRaceTwo,
                                        int hybridHumanClassIndex) {
        if (raceIndex == HYBRID) {
            return average(baseManaOutput(hybridRaceOne, hybridClass(hybridRaceOne, hybridHumanClassIndex)),
                    baseManaOutput(hybridRaceTwo, hybridClass(hybridRaceTwo, hybridHumanClassIndex)));
        }
        return baseManaOutput(raceIndex, humanClassIndex);
    }

    /**
     * Royal human with Witch gives (30 + 10) / 2 = 20.
     */
    public static int baseMagicControlBonus(int raceIndex, int humanClassIndex, int hybridRaceOne, int hybridRaceTwo,
                                            int hybridHumanClassIndex) {
        if (raceIndex == HYBRID) {
            return average(baseMagicControlBonus(hybridRaceOne, hybridClass(hybridRaceOne, hybridHumanClassIndex)),
                    baseMagicControlBonus(hybridRaceTwo, hybridClass(hybridRaceTwo, hybridHumanClassIndex)));
        }
        return baseMagicControlBonus(raceIndex, humanClassIndex);
    }

    /**
     * Noble human with Dwarf gives 2.5, which the integer average rounds up to 3.
     */
    public static int baseManaCostReductionPercent(int raceIndex, int humanClassIndex, int hybridRaceOne, int hybridRaceTwo,
                                                   int hybridHumanClassIndex) {
        if (raceIndex == HYBRID) {
            return average(baseManaCostReductionPercent(hybridRaceOne, hybridClass(hybridRaceOne, hybridHumanClassIndex)),
                    baseManaCostReductionPercent(hybridRaceTwo, hybridClass(hybridRaceTwo, hybridHumanClassIndex)));
        }
        return baseManaCostReductionPercent(raceIndex, humanClassIndex);
    }

    public static int startingReputation(int raceIndex, int humanClassIndex, int hybridRaceOne, int hybridRaceTwo,
                                         int hybridHumanClassIndex) {
        if (raceIndex == HYBRID) {
            return average(startingReputation(hybridRaceOne, hybridClass(hybridRaceOne, hybridHumanClassIndex)),
                    startingReputation(hybridRaceTwo, hybridClass(hybridRaceTwo, hybridHumanClassIndex)));
        }
        return startingReputation(raceIndex, humanClassIndex);
    }

    /**
     * Luck depends on race alone, so no human class is passed. Elf with Human gives 12.5, rounded
     * to 13.
     */
    public static int baseLuckPercent(int raceIndex, int hybridRaceOne, int hybridRaceTwo) {
        if (raceIndex == HYBRID) {
            return average(baseLuckPercent(hybridRaceOne), baseLuckPercent(hybridRaceTwo));
        }
        return baseLuckPercent(raceIndex);
    }

    public static double baseHealthBonus(int raceIndex, int hybridRaceOne, int hybridRaceTwo) {
        if (raceIndex == HYBRID) {
            return average(baseHealthBonus(hybridRaceOne), baseHealthBonus(hybridRaceTwo));
        }
        return baseHealthBonus(raceIndex);
    }

    public static double basePhysicalDefenseReduction(int raceIndex, int hybridRaceOne, int hybridRaceTwo) {
        if (raceIndex == HYBRID) {
            return average(basePhysicalDefenseReduction(hybridRaceOne), basePhysicalDefenseReduction(hybridRaceTwo));
        }
        return basePhysicalDefenseReduction(raceIndex);
    }

    /**
     * A human whose class is invalid gets the same value as a peasant, and any index that is not a
     * base race, including HYBRID, gets 100.
     */
    public static int baseMaxMana(int raceIndex, int humanClassIndex) {
        if (raceIndex == HUMAN) {
            return switch (humanClassIndex) {
                case HUMAN_COMMONER -> 125;
                case HUMAN_NOBLE -> 175;
                case HUMAN_ROYAL -> 250;
                case HUMAN_PEASANT -> 100;
                default -> 100;
            };
        }
        return switch (raceIndex) {
            case ELF -> 300;
            case WITCH -> 220;
            case DWARF -> 150;
            default -> 100;
        };
    }

    public static double baseManaRegenPerSecond(int raceIndex, int humanClassIndex) {
        if (raceIndex == HUMAN) {
            return switch (humanClassIndex) {
                case HUMAN_COMMONER -> 1.1D;
                case HUMAN_NOBLE -> 1.25D;
                case HUMAN_ROYAL -> 1.5D;
                case HUMAN_PEASANT -> 1.0D;
                default -> 1.0D;
            };
        }
        return switch (raceIndex) {
            case ELF -> 1.75D;
            case WITCH -> 1.5D;
            case DWARF -> 1.2D;
            default -> 1.0D;
        };
    }

    public static double baseManaOutput(int raceIndex, int humanClassIndex) {
        if (raceIndex == HUMAN) {
            return switch (humanClassIndex) {
                case HUMAN_COMMONER -> 1.35D;
                case HUMAN_NOBLE -> 1.5D;
                case HUMAN_ROYAL -> 1.75D;
                case HUMAN_PEASANT -> 1.25D;
                default -> 1.25D;
            };
        }
        return switch (raceIndex) {
            case ELF -> 2.0D;
            case WITCH -> 1.75D;
            case DWARF -> 1.4D;
            default -> 1.25D;
        };
    }

    /**
     * Peasants and invalid classes fall to the default of 0. Dwarf gets 0 as well, because only
     * Elf and Witch are matched.
     */
    public static int baseMagicControlBonus(int raceIndex, int humanClassIndex) {
        if (raceIndex == HUMAN) {
            return switch (humanClassIndex) {
                case HUMAN_COMMONER -> 5;
                case HUMAN_NOBLE -> 15;
                case HUMAN_ROYAL -> 30;
                default -> 0;
            };
        }
        return raceIndex == ELF || raceIndex == WITCH ? 10 : 0;
    }

    /**
     * Only Noble, Royal and Witch reduce costs; everything else is 0.
     */
    public static int baseManaCostReductionPercent(int raceIndex, int humanClassIndex) {
        if (raceIndex == HUMAN) {
            return switch (humanClassIndex) {
                case HUMAN_NOBLE -> 5;
                case HUMAN_ROYAL -> 10;
                default -> 0;
            };
        }
        return raceIndex == WITCH ? 5 : 0;
    }

    /**
     * Peasants, invalid classes and anything outside the four base races start at 0.
     */
    public static int startingReputation(int raceIndex, int humanClassIndex) {
        if (raceIndex == HUMAN) {
            return switch (humanClassIndex) {
                case HUMAN_COMMONER -> 10;
                case HUMAN_NOBLE -> 50;
                case HUMAN_ROYAL -> 150;
                default -> 0;
            };
        }
        return switch (raceIndex) {
            case ELF -> 75;
            case WITCH -> 50;
            case DWARF -> 25;
            default -> 0;
        };
    }

    /**
     * The luck, health and defense tables each give a nonzero value to a single race and take no
     * human class.
     */
    public static int baseLuckPercent(int raceIndex) {
        return raceIndex == ELF ? 25 : 0;
    }

    public static double baseHealthBonus(int raceIndex) {
        return raceIndex == DWARF ? 4.0D : 0.0D;
    }

    public static double basePhysicalDefenseReduction(int raceIndex) {
        return raceIndex == DWARF ? 0.05D : 0.0D;
    }

    private static String componentRaceName(int raceIndex, int humanClassIndex) {
        return raceIndex == HUMAN ? humanRaceName(humanClassIndex) : raceName(raceIndex);
    }

    /**
     * Keeps a component's class only when that component is human, so a non-human component never
     * picks up the hybrid's human class.
     */
    private static int hybridClass(int raceIndex, int humanClassIndex) {
        return raceIndex == HUMAN ? humanClassIndex : HUMAN_CLASS_NONE;
    }

    /**
     * Dividing by 2.0 keeps the half before Math.round, which rounds halves up. An odd sum such as
     * 5 + 0 therefore gives 3, not the 2 that integer division would.
     */
    private static int average(int first, int second) {
        return (int) Math.round((first + second) / 2.0D);
    }

    private static double average(double first, double second) {
        return (first + second) / 2.0D;
    }

    /**
     * Null becomes an empty string. Otherwise the input is trimmed and lowercased with the root
     * locale, and spaces and hyphens become underscores, so "Half-Elf " and "half elf" both become
     * "half_elf".
     */
    private static String normalize(String input) {
        return input == null ? "" : input.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }
}
