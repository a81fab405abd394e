/*
 * Maps mod entity ids to display names of the form "Character (Version)". hasVersion tests whether
 * an id has such a name. resolve rewrites the translation for an entity or spawn egg key whose id
 * is in the table, but only when the text is the plain character name, one of a few full names, or
 * the untranslated key itself. The class holds no state beyond the immutable map.
 */
package net.ixnetix.client;

import java.util.Map;

/// Display names with version labels for character entities and their spawn eggs.
public final class CloverCharacterNames {
    /**
     * Map.ofEntries rejects duplicate keys at class load, so each id appears once. Every value
     * contains " (", which resolve relies on to cut out the character name.
     */
    private static final Map<String, String> NAMES = Map.ofEntries(
            Map.entry("licht", "Licht (Prime)"),
            Map.entry("licht_elf_reincarnation", "Licht (Elf Reincarnation)"),
            Map.entry("rades_spirito", "Rades Spirito (Base)"),
            Map.entry("rades_elf_reincarnation", "Rades Spirito (Elf Reincarnation)"),
            Map.entry("zora_spade_raid", "Zora (Spade Raid)"),
            Map.entry("zora_ideale", "Zora (Base)"),
            Map.entry("nacht_faust", "Nacht (Base)"),
            Map.entry("nacht_final_arc", "Nacht (Final Arc)"),
            Map.entry("finral_roulacase", "Finral (Base)"),
            Map.entry("finral_royal_knight", "Finral (Royal Knight)"),
            Map.entry("finral_spade_raid", "Finral (Spade Raid)"),
            Map.entry("langris_vaude", "Langris (Base)"),
            Map.entry("langris_spade_raid", "Langris (Spade Raid)"),
            Map.entry("gauche_adlai", "Gauche (Base)"),
            Map.entry("gauche_spade_raid", "Gauche (Spade Raid)"),
            Map.entry("gauche_final_arc", "Gauche (Final Arc)"),
            Map.entry("leopold_vermillion", "Leopold (Base)"),
            Map.entry("leopold_heart_kingdom", "Leopold (Heart Kingdom)"),
            Map.entry("leopold_final_arc", "Leopold (Final Arc)"),
            Map.entry("fuegoleon_vermillion", "Fuegoleon (Base)"),
            Map.entry("fuegoleon_elf_reincarnation", "Fuegoleon (Elf Reincarnation)"),
            Map.entry("fuegoleon_final_arc", "Fuegoleon (Final Arc)"),
            Map.entry("nozel_silva", "Nozel (Base)"),
            Map.entry("nozel_final_arc", "Nozel (Final Arc)"),
            Map.entry("noelle_silva", "Noelle (Base)"),
            Map.entry("noelle_elf_reincarnation", "Noelle (Elf Reincarnation)"),
            Map.entry("noelle_heart_kingdom", "Noelle (Heart Kingdom)"),
            Map.entry("noelle_spade_raid", "Noelle (Spade Raid)"),
            Map.entry("noelle_final_arc", "Noelle (Final Arc)"),
            Map.entry("luck_voltia", "Luck (Base)"),
            Map.entry("luck_elf_reincarnation", "Luck (Elf Reincarnation)"),
            Map.entry("luck_spade_raid", "Luck (Spade Raid)"),
            Map.entry("jack_the_ripper", "Jack (Base)"),
            Map.entry("jack_spade_raid", "Jack (Spade Raid)"),
            Map.entry("magna_spade_raid", "Magna (Spade Raid)"),
            Map.entry("magna_royal_knight", "Magna (Royal Knights)"),
            Map.entry("magna_swing", "Magna (Base)"),
            Map.entry("asta", "Asta (Base)"),
            Map.entry("asta_dark_triad", "Asta (Dark Triad)"),
            Map.entry("asta_elf_reincarnation", "Asta (Elf Reincarnation)"),
            Map.entry("asta_final_arc", "Asta (Final Arc)"),
            Map.entry("asta_spade_raid", "Asta (Spade Raid)"),
            Map.entry("asta_witch_forest", "Asta (Witch Forest)"),
            Map.entry("mereoleona", "Mereoleona (Base)"),
            Map.entry("mereoleona_final_arc", "Mereoleona (Final Arc)"),
            Map.entry("mereoleona_spade_raid", "Mereoleona (Spade Raid)"),
            Map.entry("yami", "Yami (Base)"),
            Map.entry("yami_dark_triad", "Yami (Dark Triad)"),
            Map.entry("yami_final_arc", "Yami (Final Arc)"),
            Map.entry("yuno_dark_triad", "Yuno (Dark Triad)"),
            Map.entry("yuno_elf_reincarnation", "Yuno (Elf Reincarnation)"),
            Map.entry("yuno_final_arc", "Yuno (Final Arc)"),
            Map.entry("yuno_grinberryall", "Yuno (Base)"),
            Map.entry("yuno_royal_knight", "Yuno (Royal Knight)"),
            Map.entry("yuno_spade_raid", "Yuno (Spade Raid)"));

    /**
     * Private so the class is only used through its static methods.
     */
    private CloverCharacterNames() {
    }

    /**
     * Exact, case-sensitive match on the id path, for example "yami_final_arc" but not
     * "Yami_final_arc".
     */
    public static boolean hasVersion(String entityId) {
        return NAMES.containsKey(entityId);
    }

    /// Gives a versioned character entity or spawn egg its versioned name when the
    /// translation is missing or still the plain character name; otherwise returns it unchanged.
    public static String resolve(String key, String translated) {
        // Both are assigned in each branch that goes on to the lookup; the else branch returns
        // first.
        String id;
        boolean egg;
        // For example, "item.ixnetix.asta_dark_triad_spawn_egg" gives the id "asta_dark_triad"
        // with egg set to true.
        if (key.startsWith("entity.ixnetix.")) {
            // Everything after the prefix is the id, so "entity.ixnetix.yami" gives "yami".
            id = key.substring("entity.ixnetix.".length());
            egg = false;
        } else if (key.startsWith("item.ixnetix.") && key.endsWith("_spawn_egg")) {
            // The prefix contains no underscore, so it cannot overlap "_spawn_egg" and the end
            // index is never before the start; "item.ixnetix.luck_voltia_spawn_egg" gives
            // "luck_voltia".
            id = key.substring("item.ixnetix.".length(), key.length() - "_spawn_egg".length());
            egg = true;
        } else {
            return translated;
        }
        // Ids without a version entry, such as the NPC-only "patry", keep their translation.
        String name = NAMES.get(id);
        if (name == null) {
            return translated;
        }
        // For "Magna (Royal Knights)" this is "Magna".
        String base = name.substring(0, name.indexOf(" ("));
        // Eggs are both compared and rebuilt with this suffix, so "Yuno Spawn Egg" for the id
        // yuno_grinberryall becomes "Yuno (Base) Spawn Egg".
        String suffix = egg ? " Spawn Egg" : "";
        // Only the plain or full character names are replaced; any other translation is kept.
        if (base.equals("Nozel") && translated.equals("Nozel Silva" + suffix)
                || translated.equals(base + suffix)
                || base.equals("Noelle") && translated.equals("Noelle Silva" + suffix)
                || base.equals("Finral") && translated.equals("Finral Roulacase" + suffix)
                || base.equals("Langris") && translated.equals("Langris Vaude" + suffix)
                || base.equals("Luck") && translated.equals("Luck Voltia" + suffix)
                || base.equals("Jack") && translated.equals("Jack The Ripper" + suffix)
                || base.equals("Magna") && translated.equals("Magna Swing" + suffix)
                || base.equals("Yuno") && translated.equals("Yuno Grinberryall" + suffix)
                || translated.equals(key)) {
            // A translation equal to its own key counts as missing. For
            // "entity.ixnetix.nozel_final_arc" translated as "Nozel Silva", the result is "Nozel
            // (Final Arc)".
            return name + suffix;
        }
        // A translation naming anything else, such as an already versioned name, is returned as
        // is.
        return translated;
    }
}
