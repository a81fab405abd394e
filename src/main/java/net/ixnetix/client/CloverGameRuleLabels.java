/*
 * Supplies English display names and descriptions for the mod's gamerules, keyed by translation
 * key, plus the label for their category. contains tells a caller whether a key has text here.
 * resolve returns that text, or the caller's fallback, and prefixes names but never descriptions.
 * ORDER lists the gamerule IDs themselves, without the gamerule. prefix, as a fixed sequence.
 */
package net.ixnetix.client;

import java.util.List;
import java.util.Map;

/** Display names and descriptions for Block Clover gamerules; names get a BC prefix. */
public final class CloverGameRuleLabels {
    /**
     * Twelve IDs, each with both a name and a description entry in TEXT; the list is immutable.
     */
    public static final List<String> ORDER = List.of(
            "BCRerollTokens", "BCRandomMagic", "BCMagicBlockDestruction", "BCUniqueMagic",
            "BCAllowDuplicateMagicWhenFull", "BCUniqueSpirits", "BCSpiritMinimumLevel",
            "BCPartyMemberLimit", "BCEntranceExamWaitMinutes", "BCBlackMarketResetMinutes",
            "BCStarFestivalMinutes", "BCDungeonGateMinutes");
    /**
     * Built with Map.ofEntries, so a duplicated key fails class initialisation and iteration order
     * is unspecified. The defaults and ranges quoted in descriptions are display text only and
     * nothing here enforces them.
     */
    private static final Map<String, String> TEXT = Map.ofEntries(
            Map.entry("gamerule.BCDungeonGateMinutes", "Dungeon Gate Interval (Minutes)"),
            Map.entry("gamerule.BCDungeonGateMinutes.description", "Minutes between dungeon gate spawns."),
            Map.entry("gamerule.category.ixnetix", "Block Clover"),
            Map.entry("gamerule.BCEntranceExamWaitMinutes", "Entrance Exam Wait (Minutes)"),
            Map.entry("gamerule.BCEntranceExamWaitMinutes.description",
                    "Minutes between entrance exams. Default: 30. Range: 1 to 10080."),
            Map.entry("gamerule.BCBlackMarketResetMinutes", "Black Market Reset (Minutes)"),
            Map.entry("gamerule.BCBlackMarketResetMinutes.description",
                    "Minutes between auction resets. Default: 30. Range: 1 to 10080."),
            Map.entry("gamerule.BCStarFestivalMinutes", "Star Festival Interval (Minutes)"),
            Map.entry("gamerule.BCStarFestivalMinutes.description",
                    "Minutes between Star Festivals. Default: 600. Range: 1 to 10080."),
            Map.entry("gamerule.BCRerollTokens", "Starting Reroll Tokens"),
            Map.entry("gamerule.BCRerollTokens.description",
                    "Number of origin reroll tokens available to each player."),
            Map.entry("gamerule.BCRandomMagic", "Randomize Magic"),
            Map.entry("gamerule.BCRandomMagic.description",
                    "Assign magic randomly instead of letting players choose their magic."),
            Map.entry("gamerule.BCMagicBlockDestruction", "Magic Block Destruction"),
            Map.entry("gamerule.BCMagicBlockDestruction.description",
                    "Allow spells and anti-magic sword abilities to destroy terrain. Normal block mining is unaffected."),
            Map.entry("gamerule.BCUniqueMagic", "Unique Magic"),
            Map.entry("gamerule.BCUniqueMagic.description",
                    "Reserve each magic for one player, including offline players. Existing magic is preserved."),
            Map.entry("gamerule.BCAllowDuplicateMagicWhenFull", "Allow Duplicate Magic When Full"),
            Map.entry("gamerule.BCAllowDuplicateMagicWhenFull.description",
                    "Allow duplicate attributes when every starting magic is claimed. Otherwise new players wait without magic."),
            Map.entry("gamerule.BCUniqueSpirits", "Unique Spirits"),
            Map.entry("gamerule.BCUniqueSpirits.description",
                    "Allow only one player to own each spirit in this world."),
            Map.entry("gamerule.BCSpiritMinimumLevel", "Minimum Spirit Level"),
            Map.entry("gamerule.BCSpiritMinimumLevel.description",
                    "Minimum player level required to acquire a spirit."),
            Map.entry("gamerule.BCPartyMemberLimit", "Party Member Limit"),
            Map.entry("gamerule.BCPartyMemberLimit.description",
                    "Maximum players in a party, including its leader. Supported range: 2 to 16."));
    private CloverGameRuleLabels() {}
    /**
     * Exact key match only; a map built by Map.ofEntries throws NullPointerException for a null
     * key instead of returning false.
     */
    public static boolean contains(String key) { return TEXT.containsKey(key); }
    /**
     * Unknown keys fall back to original, and a null key throws as in contains.
     * gamerule.BCRerollTokens gives BC Starting Reroll Tokens, its .description key gives the text
     * unchanged, and gamerule.category.ixnetix gives Block Clover with no prefix.
     */
    public static String resolve(String key, String original) {
        String value = TEXT.getOrDefault(key, original);
        // The prefix depends only on the key's shape, so an unlisted gamerule.BCFoo with the
        // original Foo still becomes BC Foo.
        return key.startsWith("gamerule.BC") && !key.endsWith(".description") ? "BC " + value : value;
    }
}
