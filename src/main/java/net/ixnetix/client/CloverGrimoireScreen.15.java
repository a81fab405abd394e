package net.ixnetix.client;

import net.minecraft.client.gui.screens.Screen;

public class CloverGrimoireScreen extends Screen {
    /**
     * Returns the range text shown in the codex for a spell. Names must match exactly, including
     * case and punctuation. Any other name falls through to a label based on its spell type.
     */
    private String codexSpellRange(String spellName) {
        if ("Red Thread of Fate".equals(spellName)) return "12 blocks; up to double with output";
        if ("Dancing Doll".equals(spellName)) return "20-block target; 24-block tether";
        if ("Arresting Dark Weave".equals(spellName)) return "18-block placement";
        if ("Salamander's Claw".equals(spellName)) return "36 blocks";
        if ("Salamander's Breath".equals(spellName)) return "56 blocks";
        // A null spellName gets past the equals checks above, but this string switch throws a
        // NullPointerException on null. So all three codex methods reject null here.
        String shadow = switch (spellName) {
            case "Shadow Travel" -> "Self / blink 50 blocks";
            case "Shadow Immobilization" -> "24 blocks";
            case "Shadow Restraint" -> "24 blocks";
            case "Dark Garden Invitation" -> "20-block radius";
            case "Dark Prison Hunting Ground" -> "20-block radius";
            case "Shadow Corridor" -> "Saved location, same dimension";
            case "Heaven's Shadow Second Sight" -> "Sight 32 / eye 48 blocks";
            case "Monument of Atonement" -> "Target within 20 blocks";
            // A null result means the name is not in this group, and the checks below still run.
            default -> null;
        };
        if (shadow != null) return shadow;
        if ("Exercitus Leonum".equals(spellName)) return "32-block command range";
        if ("Calidus Brachium Purgatory: Abyss".equals(spellName)) return "18-30 blocks / charge";
        if ("Calidus Brachium Purgatory: Flame Burial".equals(spellName)) return "26-42 blocks / charge";
        // This matches only the exact base name, so the longer "Calidus Brachium ..." names above
        // and below never reach it. The order of these exact checks does not change any result.
        if ("Calidus Brachium".equals(spellName)) return "3.5-8.5 blocks";
        if ("Calidus Brachium Barrage".equals(spellName)) return "3.2-10.4 blocks";
        if ("Calidus Brachium Purgatory".equals(spellName)) return "25-75 block radius";
        if ("Chrono Stasis".equals(spellName)) return "5-53 / Shift AOE";
        if ("Chrono Projectile".equals(spellName)) return "48 / Shift 8";
        if ("Time Reversal".equals(spellName)) return "Self / Shift 28";
        if ("Chrono Stasis Grigora".equals(spellName)) return "4 blocks";
        if ("Chrono Anastasis".equals(spellName)) return "20-100 blocks";
        if ("Thunder God's Gloves".equals(spellName)) return "+1 melee reach";
        if ("Thunder God's Boots".equals(spellName)) return "Self";
        if ("Thunderclap Crumbling Orb".equals(spellName)) return "52 blocks";
        if ("Thunder Fiend".equals(spellName)) return "24 blocks";
        if ("Keraunos".equals(spellName)) return "50 blocks";
        // Spells not named above get a generic label from their type. Any type not listed here,
        // including an unknown one, gets "100%".
        return switch (spellType(spellName)) {
            case "Self Buff", "Weapon Pull" -> "Self";
            case "Melee" -> "Close";
            case "AOE" -> "Area";
            default -> "100%";
        };
    }

    /**
     * Returns the size or count text for the codex, using the same exact name matching and null
     * behaviour as codexSpellRange.
     */
    private String codexSpellSize(String spellName) {
        if ("Red Thread of Fate".equals(spellName)) return "Rouge and crimson fate threads";
        if ("Dancing Doll".equals(spellName)) return "Four limb threads";
        if ("Arresting Dark Weave".equals(spellName)) return "7 blocks wide at 1x, up to 10.5";
        if ("Salamander's Claw".equals(spellName)) return "Five 6-block claws; scales with output";
        if ("Salamander's Breath".equals(spellName)) return "14-21 block blast radius";
        String shadow = switch (spellName) {
            case "Shadow Travel" -> "One caster";
            case "Shadow Immobilization" -> "One target";
            case "Shadow Restraint" -> "One target / 30 tendril HP";
            case "Dark Garden Invitation" -> "40-block diameter";
            case "Dark Prison Hunting Ground" -> "40-block diameter";
            case "Shadow Corridor" -> "Shared doorway";
            case "Heaven's Shadow Second Sight" -> "One personal shadow eye";
            case "Monument of Atonement" -> "Caster and nearby enemies";
            default -> null;
        };
        if (shadow != null) return shadow;
        if ("Exercitus Leonum".equals(spellName)) return "6 flame warriors";
        if ("Calidus Brachium Purgatory: Abyss".equals(spellName)) return "1.8-3.6 wide / wider finisher";
        if ("Calidus Brachium Purgatory: Flame Burial".equals(spellName)) return "3-6 blocks wide";
        if ("Calidus Brachium".equals(spellName)) return "0.72-1.5 width";
        if ("Calidus Brachium Barrage".equals(spellName)) return "0.59-2.07 width";
        if ("Calidus Brachium Purgatory".equals(spellName)) return "50-150 diameter";
        if ("Chrono Stasis".equals(spellName)) return "1-25 bubbles";
        if ("Chrono Projectile".equals(spellName)) return "0.38 / Shift AOE";
        if ("Time Reversal".equals(spellName)) return "One target";
        if ("Chrono Stasis Grigora".equals(spellName)) return "8-block field";
        if ("Chrono Anastasis".equals(spellName)) return "40-200 diameter";
        if ("Thunderclap Crumbling Orb".equals(spellName)) return "0.45 / 0.245 radius";
        if ("Thunder Fiend".equals(spellName)) return "10-block dome";
        if ("Keraunos".equals(spellName)) return "Blitz path";
        // Only the "AOE" type gets a generic size. Every other unmatched spell shows "100%".
        return "AOE".equals(spellType(spellName)) ? "Large" : "100%";
    }

    /**
     * Returns the duration text for the codex. Both gauntlet and boots items share the "Toggle"
     * label below.
     */
    private String codexSpellDuration(String spellName) {
        if ("Red Thread of Fate".equals(spellName)) return "Up to 60s; ends when mana runs out";
        if ("Dancing Doll".equals(spellName)) return "Up to 6s; strong foes escape sooner";
        if ("Arresting Dark Weave".equals(spellName)) return "20s web, up to 5s restraint";
        if ("Salamander's Claw".equals(spellName)) return "One volley; 6s burn";
        if ("Salamander's Breath".equals(spellName)) return "One impact; 8s burn";
        // As in the other two methods, null here means no shadow spell matched.
        String shadow = switch (spellName) {
            case "Shadow Travel" -> "Hold / mana drain";
            case "Shadow Immobilization" -> "Hold / mana drain";
            case "Shadow Restraint" -> "Up to 5 seconds";
            case "Dark Garden Invitation" -> "12 seconds";
            case "Dark Prison Hunting Ground" -> "15 seconds";
            case "Shadow Corridor" -> "4s cast / 20s portal";
            case "Heaven's Shadow Second Sight" -> "Toggle / mana drain";
            case "Monument of Atonement" -> "Up to 5s / health limited";
            default -> null;
        };
        if (shadow != null) return shadow;
        if ("Exercitus Leonum".equals(spellName)) return "30 seconds";
        if ("Calidus Brachium Purgatory: Abyss".equals(spellName)) return "10 punches / 8s burn";
        if ("Calidus Brachium Purgatory: Flame Burial".equals(spellName)) return "One hit / 14s burn";
        if ("Calidus Brachium".equals(spellName)) return "Instant / 5.2-10s burn";
        if ("Calidus Brachium Barrage".equals(spellName)) return "10 punches / 1.35s";
        if ("Calidus Brachium Purgatory".equals(spellName)) return "10.0s expanding";
        if ("Chrono Stasis".equals(spellName)) return "8s trapped / 15s empty";
        if ("Chrono Projectile".equals(spellName)) return "48 blocks / 0.75s";
        if ("Time Reversal".equals(spellName)) return "5-15s healing";
        if ("Chrono Stasis Grigora".equals(spellName)) return "5.0s field";
        if ("Chrono Anastasis".equals(spellName)) return "10.0s stop";
        // This is a single check for two names, so changing one item's duration means splitting
        // the condition.
        if ("Thunder God's Gloves".equals(spellName) || "Thunder God's Boots".equals(spellName)) return "Toggle";
        if ("Thunderclap Crumbling Orb".equals(spellName)) return "Shift: 12 shots / 2.75s";
        if ("Thunder Fiend".equals(spellName)) return "8.0s";
        if ("Keraunos".equals(spellName)) return "5.0s charge";
        // "Self Buff", "Support" and "Control" share "Timed", and "Weapon Pull" shows "Item". Any
        // other unmatched type falls back to "100%".
        return switch (spellType(spellName)) {
            case "Self Buff", "Support", "Control" -> "Timed";
            case "Weapon Pull" -> "Item";
            default -> "100%";
        };
    }
}
