package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Codex screen for a grimoire. While drawing, it records each clickable area in codexButtons with
 * an action code and a value: 2 means variant tab (value is the position in the variants list), 3
 * means back (value is always 0), and 4 means spell (value is the absolute spell index).
 */
public class CloverGrimoireScreen extends Screen {
    private int selectedCodexEntry;
    private int selectedCodexSpell;
    private int codexScroll;

    private final List<CodexButton> codexButtons = new ArrayList<>();

    private record CodexButton(Rect rect, int action, int value) {
    }

    private void drawGrimoireDetail(GuiGraphics graphics, int x, int y, int width, int bottom, int magicType) {
        graphics.renderItem(grimoireStackForMagic(magicType), x + width - 24, y);
        graphics.drawString(font, CloverMagicData.magicName(magicType), x + 4, y + 1, 0xff271b11, false);

        int lineY = y + 18;
        drawTinyStat(graphics, x, lineY, width - 34, "Command", CloverMagicData.magicId(magicType));
        lineY += 13;
        drawTinyStat(graphics, x, lineY, width - 34, "Texture", CloverMagicData.magicTexture(magicType));
        lineY += 13;
        drawTinyStat(graphics, x, lineY, width - 34, "Model Data", String.valueOf(CloverMagicData.magicModelData(magicType)));
        lineY += 13;
        drawTinyStat(graphics, x, lineY, width - 34, "Spell Count", String.valueOf(CloverClientSettings.listedSpellCount(magicType)));

        int spellY = y + 75;
        int actualSpellCount = CloverClientSettings.listedSpellCount(magicType);
        // A selection carried over from another grimoire is not in this cycle list, so it falls
        // back to the first listed spell. Math.max keeps the index at 0 or above if cycleSpellAt
        // returns a negative value.
        if (CloverClientSettings.cycleIndexOf(magicType, selectedCodexSpell) < 0) {
            selectedCodexSpell = Math.max(0, CloverClientSettings.cycleSpellAt(magicType, 0));
        }
        // The list is a third of the panel plus 18, clamped to 92..112. Width 300 gives 118, which
        // becomes 112. Width 200 gives 84, which becomes 92.
        int listWidth = Math.min(112, Math.max(92, width / 3 + 18));
        drawSectionHeader(graphics, x, spellY, listWidth, "Spells");

        int rowHeight = 15;
        // The 22 pixels reserve room for the header and the scroll hint. There are never fewer
        // than 4 rows, even if they overflow bottom. For example, bottom - spellY = 127 gives 105
        // / 15 = 7 rows.
        int rows = Math.max(4, (bottom - spellY - 22) / rowHeight);
        // Scroll stays in 0..count-rows, so the last page is always full. When every spell fits,
        // scroll is 0.
        codexScroll = Mth.clamp(codexScroll, 0, Math.max(0, actualSpellCount - rows));
        for (int i = 0; i < rows; i++) {
            int index = i + codexScroll;
            if (index >= actualSpellCount) {
                break;
            }
            // index is a position in the cycle list. spellIndex is the absolute spell index used
            // for the name, for selection, and in the button value.
            int spellIndex = CloverClientSettings.cycleSpellAt(magicType, index);
            int rowY = spellY + 18 + i * rowHeight;
            Rect row = new Rect(x, rowY, x + listWidth, rowY + 13);
            boolean selected = spellIndex == selectedCodexSpell;
            // A selected row is highlighted. Other rows alternate two faint shades by their
            // position on screen.
            graphics.fill(row.left, row.top, row.right, row.bottom, selected ? 0x55ffd45a : (i % 2 == 0 ? 0x17000000 : 0x0d000000));
            graphics.fill(row.left, row.top, row.left + 2, row.bottom, selected ? 0xffffd45a : 0x6670573a);
            graphics.drawString(font, fit(CloverMagicData.spellName(magicType, spellIndex), listWidth - 8), row.left + 5, row.top + 3, selected ? 0xff130b05 : 0xff6a4b2a, false);
            codexButtons.add(new CodexButton(row, 4, spellIndex));
        }
        drawCodexScrollHint(graphics, x, bottom - 14, listWidth, actualSpellCount, rows);

        // The detail pane starts 10 pixels to the right of the list and takes the rest of the
        // width.
        int detailX = x + listWidth + 10;
        int detailWidth = width - listWidth - 10;
        drawCodexSpellStats(graphics, detailX, spellY, detailWidth, bottom, magicType, selectedCodexSpell);
    }

    /**
     * Layout from top to bottom: a back button with a header, a single row of variant tabs, a
     * two-column spell grid, then details for the selected spell below the grid.
     */
    private void drawNachtFireGuide(GuiGraphics graphics, int x, int y, int width, int bottom, int nachtType, List<Integer> variants) {
        int backWidth = 44;
        Rect back = new Rect(x, y, x + backWidth, y + 14);
        drawSmallCodexButton(graphics, back, "Back", false);
        codexButtons.add(new CodexButton(back, 3, 0));
        drawSectionHeader(graphics, x + backWidth + 6, y, width - backWidth - 6, magicAttributeName(nachtType) + " Grimoires");

        int gap = 5;
        int buttonX = x;
        for (int i = 0; i < variants.size(); i++) {
            String label = magicVariantName(variants.get(i));
            // Each tab is as wide as its label plus 12, clamped to 54..88. Tabs are placed left to
            // right, 5 pixels apart.
            int buttonWidth = Math.min(88, Math.max(54, font.width(label) + 12));
            Rect button = new Rect(buttonX, y + 23, buttonX + buttonWidth, y + 39);
            drawSmallCodexButton(graphics, button, label, i == selectedCodexEntry);
            codexButtons.add(new CodexButton(button, 2, i));
            buttonX += buttonWidth + gap;
        }

        int spellCount = CloverClientSettings.listedSpellCount(nachtType);
        int columns = 2;
        int spellGap = 6;
        // Two equal columns with a 6-pixel gap. Width 206 gives buttons 100 pixels wide.
        int buttonWidth = (width - spellGap) / columns;
        for (int i = 0; i < spellCount; i++) {
            int absoluteIndex = CloverClientSettings.cycleSpellAt(nachtType, i);
            int column = i % columns;
            int bx = x + column * (buttonWidth + spellGap);
            int by = y + 48 + (i / columns) * 17;
            Rect button = new Rect(bx, by, bx + buttonWidth, by + 15);
            String label = CloverMagicData.spellName(nachtType, absoluteIndex);
            String prefix = "Calidus Brachium Purgatory:";
            // The prefix includes the colon, so the bare "Calidus Brachium Purgatory" does not
            // match it and goes to the else branch. "Calidus Brachium Purgatory: Abyss" is shown
            // as "Abyss".
            if (label.startsWith(prefix)) {
                label = label.substring(label.indexOf(':') + 1).trim();
            } else if (label.equals("Calidus Brachium Purgatory")) {
                label = "Purgatory";
            }
            drawSmallCodexButton(graphics, button, label, absoluteIndex == selectedCodexSpell);
            codexButtons.add(new CodexButton(button, 4, absoluteIndex));
        }
        // This check runs after the grid is drawn. It resets a selection that does not belong to
        // this grimoire to its first listed spell.
        if (!CloverMagicData.isListedSpell(nachtType, selectedCodexSpell)) {
            selectedCodexSpell = CloverClientSettings.cycleSpellAt(nachtType, 0);
        }
        int spellIndex = selectedCodexSpell;
        // The details go below the grid, whose row count is spellCount / 2 rounded up. Five spells
        // give 3 rows, so the details start at y + 54 + 51 = y + 105.
        int detailY = y + 54 + ((spellCount + columns - 1) / columns) * 17;
        String name = CloverMagicData.spellName(nachtType, spellIndex);
        drawSectionHeader(graphics, x, detailY, width, fit(name, width - 8));
        String mana = "Mana: " + CloverMagicData.baseSpellManaCost(nachtType, spellIndex);
        String cooldown = "Cooldown: " + CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(nachtType, spellIndex));
        String cast = "Cast: " + CloverMagicData.format(CloverMagicData.baseSpellCastTicks(nachtType, spellIndex));
        graphics.drawString(font, mana + "   " + cooldown, x + 4, detailY + 19, 0xff271b11, false);
        graphics.drawString(font, cast + "   " + spellType(name), x + 4, detailY + 33, 0xff6a4b2a, false);
        String requirement = CloverMagicData.requiresActiveManaZone(nachtType, spellIndex)
                ? "Requires Mana Zone unlocked to discover, and active to cast. " : "";
        String condensed = requirement + quickNachtFireDescription(nachtType, spellIndex, name);
        drawCodexArticle(graphics, x, detailY + 51, width, bottom, new String[]{condensed});
    }

    /**
     * Summaries written out by hand, keyed by the exact, case-sensitive spell name. Any name
     * without a case here falls back to the first paragraph of the general description.
     */
    private String quickNachtFireDescription(int nachtType, int spellIndex, String name) {
        return switch (name) {
            case "Shadow Travel" ->
                    "Hold to move as a shadow; release to emerge. Faster movement, 2-block steps, no fall damage. 60 mana/s. Shift at start: blink 50 blocks. Shift-right-click: follow an entity's shadow.";
            case "Shadow Immobilization" ->
                    "Hold to pin a grounded target within 24 blocks. They can still attack. Release, damage, broken sight or empty mana ends it. Drains 40 mana/s.";
            case "Shadow Restraint" ->
                    "Tendrils capture one target within 24 blocks for up to 5s. You can move and attack. The restraint has 30 HP; struggles and hits on the captive break it.";
            case "Dark Garden Invitation" ->
                    "Blacken a 20-block radius for 12s. Hands grab other creatures, including allies. Shift-cast pulls you and captives into safe space up to 20 blocks below.";
            case "Dark Prison Hunting Ground" ->
                    "Darken a 20-block battlefield for 15s. Your sight stays clear; enemies lose visibility. Canis doubles pack attack speed. Use again or leave to end.";
            case "Shadow Corridor" ->
                    "Shift-use: mark a destination or enter coordinates; choose nearest safe or highest surface. Use: cast 4s to open a 20s portal for allies. Moving or damage interrupts.";
            case "Heaven's Shadow Second Sight" ->
                    "Requires Felis. Use: see mana through walls within 32 blocks (20 mana/s). Shift-use: place an eye within 48 blocks. Use with an eye within 128 blocks: remote view revealing entities through walls within 96 blocks (40 mana/s); no aiming required. Body stays vulnerable; use again to return.";
            case "Monument of Atonement" ->
                    "Needs 2.5 hearts. Traps you and nearby enemies for up to 5s. Pulses cost up to 2 hearts; enemies take only health you lose. Dispels when another full pulse is unsafe. Use again to cancel. Target range: 20 blocks.";
            case "Calidus Brachium" ->
                    "One powerful fire punch: 8 base damage plus burning and knockback. Charge extends reach from 3.5 to 8.5 blocks. Mana Zone can place the strike around your target.";
            case "Calidus Brachium Barrage" ->
                    "Nine rapid punches lead into a heavier tenth strike, up to 24 base damage per enemy. Briefly slows you. Charge extends reach to 10.4 blocks. Mana Zone alternates attacks around your target.";
            case "Calidus Brachium Purgatory" ->
                    "10s inferno, radius 25-75 blocks. Pulses every 0.5s for up to 32 base damage per enemy. Clears shallow ground, up to 1000 blocks/tick. Wood and leaves burn in a 50% wider area; protected blocks survive.";
            case "Calidus Brachium Purgatory: Abyss" ->
                    "Requires Hellfire above 25%. Ten fire-beam punches deal up to 36 base damage per enemy. The last beam is twice as strong. Aim during the volley. Range: 18-30 blocks. Supports Mana Zone; solid walls stop hits.";
            case "Calidus Brachium Purgatory: Flame Burial" ->
                    "Requires Hellfire at 10% or higher. Strongest single fire hit: 40 base damage, 14s burn. Range: 26-42 blocks. Pierces enemies, stops at walls. Supports Mana Zone.";
            case "Exercitus Leonum" ->
                    "Requires Hellfire at 50%+. Summons six flame warriors for 30s. They defend you, follow your attacks and spare allies. Command range: 32 blocks. Ending Hellfire dismisses them.";
            default -> codexDescription(nachtType, spellIndex);
        };
    }

    /**
     * Stats panel for one spell. When the Mana Zone notice is shown, every later line moves down
     * by 14.
     */
    private void drawCodexSpellStats(GuiGraphics graphics, int x, int y, int width, int bottom, int magicType, int selectedSpell) {
        drawSectionHeader(graphics, x, y, width, "Spell Specific Stats");
        int cursor = y;
        if (CloverMagicData.requiresActiveManaZone(magicType, selectedSpell)) {
            graphics.drawString(font, "Requires active Mana Zone", x + 4, cursor + 16, 0xff326e92, false);
            cursor += 14;
        }
        String spellName = CloverMagicData.spellName(magicType, selectedSpell);
        graphics.drawString(font, fit(spellName, width - 8), x + 4, cursor + 16, 0xff271b11, false);
        drawTinyStat(graphics, x, cursor + 31, width, "Type", spellType(spellName));
        drawTwoColumnStat(graphics, x, cursor + 49, width,
                "Spell Level", "1",
                "Cast Time", CloverMagicData.format(CloverMagicData.baseSpellCastTicks(magicType, selectedSpell)));
        drawTwoColumnStat(graphics, x, cursor + 64, width,
                "Cooldown", CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(magicType, selectedSpell)),
                isAntiMagic(magicType) ? "Anti-Magic Cost" : "Mana Cost", String.valueOf(CloverMagicData.baseSpellManaCost(magicType, selectedSpell)));
        int spaceY = cursor + 79;
        drawTwoColumnStat(graphics, x, spaceY, width,
                "Spell Damage", codexSpellDamage(spellName),
                "Spell Range", codexSpellRange(spellName));
        spaceY += 15;
        drawTwoColumnStat(graphics, x, spaceY, width,
                "Spell Size", codexSpellSize(spellName),
                "Spell Duration", codexSpellDuration(spellName));
        spaceY += 15;
        // The alternate line is only non-empty for time_julius spells. When it is shown, the
        // article starts 16 pixels lower instead of 7.
        String shiftLine = codexAlternateStats(magicType, selectedSpell);
        int articleY = spaceY + 7;
        if (!shiftLine.isEmpty()) {
            graphics.drawString(font, fit(shiftLine, width - 8), x + 4, spaceY, 0xff326e92, false);
            articleY = spaceY + 16;
        }
        // The article is skipped entirely if it would start at or below bottom.
        if (articleY < bottom) {
            String requirement = CloverMagicData.requiresActiveManaZone(magicType, selectedSpell) ? "Requires Mana Zone unlocked to discover, and active to cast. " : "";
            drawCodexArticle(graphics, x, articleY, width, bottom, new String[]{requirement + codexDescription(magicType, selectedSpell)});
        }
    }

    private String codexDescription(int magicType, int selectedSpell) {
        String spellName = CloverMagicData.spellName(magicType, selectedSpell);
        // Only the first paragraph is used. getFirst throws if spellDetailParagraphs returns an
        // empty list.
        List<String> copy = spellDetailParagraphs(magicType, new SpellDetailEntry(false, selectedSpell, spellName, ItemStack.EMPTY));
        return copy.getFirst();
    }

    private String codexAlternateStats(int magicType, int selectedSpell) {
        if ("time_julius".equals(CloverMagicData.magicId(magicType))
                && !"Chrono Anastasis".equals(CloverMagicData.spellName(magicType, selectedSpell))) {
            // The trailing true selects the Shift-cast figures for cost, cooldown and cast time.
            int cost = CloverMagicData.baseSpellManaCost(magicType, selectedSpell, true);
            int cooldown = CloverMagicData.baseSpellCooldownTicks(magicType, selectedSpell, true);
            int cast = CloverMagicData.baseSpellCastTicks(magicType, selectedSpell, true);
            return "Shift: " + cost + " mana | " + CloverMagicData.format(cooldown) + " cooldown | " + CloverMagicData.format(cast) + " cast";
        }
        return "";
    }

    /**
     * Labels are left-aligned and values are right-aligned in each half. Values are cut to 28
     * pixels on the left and 34 on the right. Width 200 gives half = 96, and the right column
     * starts at x + 104.
     */
    private void drawTwoColumnStat(GuiGraphics graphics, int x, int y, int width, String leftLabel, String leftValue, String rightLabel, String rightValue) {
        int half = (width - 8) / 2;
        graphics.drawString(font, fit(leftLabel, half - 30), x + 3, y, 0xff6a4b2a, false);
        graphics.drawString(font, fit(leftValue, 28), x + half - font.width(fit(leftValue, 28)) - 2, y, 0xff271b11, false);
        int rx = x + half + 8;
        graphics.drawString(font, fit(rightLabel, half - 36), rx, y, 0xff6a4b2a, false);
        graphics.drawString(font, fit(rightValue, 34), rx + half - font.width(fit(rightValue, 34)), y, 0xff271b11, false);
    }

    /**
     * Exact-name checks come before keyword groups, so a listed name keeps its type even if it
     * contains a later keyword. For example, "calidus brachium barrage" is Melee, not AOE, and
     * "thunder fiend" is Melee, not Self Buff. Among the keyword groups, the first one that
     * matches wins, so reordering them changes results.
     */
    private String spellType(String spellName) {
        if (spellName.equals("Shadow Travel") || spellName.equals("Shadow Corridor")) {
            return "Movement";
        }
        if (spellName.equals("Heaven's Shadow Second Sight")) {
            return "Support";
        }
        if (spellName.equals("Shadow Immobilization") || spellName.equals("Shadow Restraint")
                || spellName.equals("Dark Garden Invitation") || spellName.equals("Monument of Atonement")) {
            return "Control";
        }
        // The checks above this line are case-sensitive. From here on, names are compared in lower
        // case.
        String name = spellName.toLowerCase();
        if ("calidus brachium".equals(name) || "calidus brachium barrage".equals(name)) {
            return "Melee";
        }
        if ("calidus brachium purgatory".equals(name)) {
            return "AOE";
        }
        if (isWeaponPullSpell(name)) {
            return "Weapon Pull";
        }
        if ("thunder fiend".equals(name)) {
            return "Melee";
        }
        if ("keraunos".equals(name)) {
            return "Movement";
        }
        if (containsAny(name, "armor", "dress", "form", "incarnate", "dive", "boots", "gloves", "fiend", "cook: master chef")) {
            return "Self Buff";
        }
        if (containsAny(name, "healing", "reversal", "anastasis")) {
            return "Support";
        }
        if (containsAny(name, "binding", "bondage", "stasis", "cocoon", "cradle", "prison", "restriction")) {
            return "Control";
        }
        if (containsAny(name, "gate", "ark", "passage", "shift", "teleport")) {
            return "Movement";
        }
        if (containsAny(name, "barrage", "shower", "rain", "scattershot", "buckshot", "storm", "hurricane", "vortex", "groundswell", "world", "valhalla", "game", "army", "brigade")) {
            return "AOE";
        }
        if (containsAny(name, "ray", "arrow", "bullet", "spear", "waterball", "fireball", "projectile", "breath", "roar", "flash", "shaft", "orb")) {
            return "Projectile";
        }
        if (containsAny(name, "slash", "blade", "sword", "claw", "strike", "thrust", "fang", "scythe", "saw", "meteorite", "palma")) {
            return "Melee";
        }
        if (containsAny(name, "skin", "sense", "control")) {
            return "Self Inflict";
        }
        return "Technique";
    }

    /**
     * Searches "shadow" first, then "fire_mereoleona". Returns {magicType, spellIndex} for the
     * first exact name match, or null if neither grimoire has that name.
     */
    private int[] nachtOrMereoleonaSpell(String name) {
        for (String id : new String[]{"shadow", "fire_mereoleona"}) {
            int grimoire = CloverMagicData.findMagicType(id);
            for (int i = 0; i < CloverMagicData.spellCount(grimoire); i++) {
                if (name.equals(CloverMagicData.spellName(grimoire, i))) return new int[]{grimoire, i};
            }
        }
        return null;
    }

    /**
     * Real data from the two grimoires takes priority, so the fixed strings below only apply to
     * names not found there. After that, the spell type decides a default.
     */
    private String codexSpellCooldown(String spellName) {
        int[] actual = nachtOrMereoleonaSpell(spellName);
        if (actual != null) {
            return CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(actual[0], actual[1]));
        }
        if ("Exercitus Leonum".equals(spellName)) return "90.0s";
        if ("Calidus Brachium Purgatory: Abyss".equals(spellName)) return "12.0s";
        if ("Calidus Brachium Purgatory: Flame Burial".equals(spellName)) return "10.0s";
        if ("Calidus Brachium".equals(spellName)) return "5.0s";
        if ("Calidus Brachium Barrage".equals(spellName)) return "15.0s";
        if ("Calidus Brachium Purgatory".equals(spellName)) return "60.0s";
        if ("Thunder Fiend".equals(spellName)) return "45.0s";
        if ("Keraunos".equals(spellName)) return "25.0s";
        return switch (spellType(spellName)) {
            case "Weapon Pull" -> "5.0s";
            case "Self Buff" -> "8.0s";
            case "AOE" -> "10.0s";
            case "Support", "Control" -> "7.0s";
            case "Movement" -> "4.0s";
            default -> "5.0s";
        };
    }

    /**
     * Same lookup order as codexSpellCooldown: real data first, then fixed values, then a default
     * by spell type.
     */
    private String codexSpellManaCost(String spellName) {
        int[] actual = nachtOrMereoleonaSpell(spellName);
        if (actual != null) return Integer.toString(CloverMagicData.baseSpellManaCost(actual[0], actual[1]));
        if ("Exercitus Leonum".equals(spellName)) return "2000";
        if ("Calidus Brachium Purgatory: Abyss".equals(spellName)) return "850";
        if ("Calidus Brachium Purgatory: Flame Burial".equals(spellName)) return "650";
        if ("Calidus Brachium".equals(spellName)) return "180";
        if ("Calidus Brachium Barrage".equals(spellName)) return "520";
        if ("Calidus Brachium Purgatory".equals(spellName)) return "1200";
        if ("Thunder Fiend".equals(spellName)) return "1250";
        if ("Keraunos".equals(spellName)) return "1000";
        return switch (spellType(spellName)) {
            case "Weapon Pull" -> "0";
            case "Self Buff", "AOE" -> "10";
            default -> "5";
        };
    }

    /**
     * Display text for the Damage stat, matched by exact, case-sensitive name. Names not listed
     * fall back to a value chosen by spell type.
     */
    private String codexSpellDamage(String spellName) {
        if ("Red Thread of Fate".equals(spellName)) return "None; rewrites incoming harm";
        if ("Dancing Doll".equals(spellName)) return "Moves the selected target";
        if ("Arresting Dark Weave".equals(spellName)) return "None; binds and rescues";
        if ("Salamander's Claw".equals(spellName)) return "72 per enemy per cast";
        if ("Salamander's Breath".equals(spellName)) return "80 at center; falls toward edge";
        String shadow = switch (spellName) {
            case "Shadow Travel" -> "0";
            case "Shadow Immobilization" -> "0";
            case "Shadow Restraint" -> "0";
            case "Dark Garden Invitation" -> "0";
            case "Dark Prison Hunting Ground" -> "Canis pack damage";
            case "Shadow Corridor" -> "0";
            case "Heaven's Shadow Second Sight" -> "0";
            case "Monument of Atonement" -> "Up to 4 per paid pulse";
            default -> null;
        };
        if (shadow != null) return shadow;
        if ("Exercitus Leonum".equals(spellName)) return "18 per warrior strike";
        // 9 punches at 32 each is 288, plus a 64 finisher gives 352.
        if ("Calidus Brachium Purgatory: Abyss".equals(spellName)) return "32 x 9 + 64 finisher = 352 base";
        if ("Calidus Brachium Purgatory: Flame Burial".equals(spellName)) return "140 base / one hit";
        if ("Calidus Brachium".equals(spellName)) return "24 base + burn";
        if ("Calidus Brachium Barrage".equals(spellName)) return "10 x 9 + 24 finisher";
        if ("Calidus Brachium Purgatory".equals(spellName)) return "6-30 every 0.5s";
        return switch (spellName) {
            case "Chrono Stasis", "Chrono Stasis Grigora", "Chrono Anastasis", "Time Reversal" -> "0";
            case "Chrono Projectile" -> "20 base / Shift AOE";
            case "Thunder God's Gloves" -> "+5 melee (+0.5/lvl)";
            case "Thunderclap Crumbling Orb" -> "36 large / 6 small";
            case "Thunder Fiend" -> "70";
            case "Keraunos" -> "58";
            default -> switch (spellType(spellName)) {
                case "Movement", "Self Buff", "Control", "Support" -> "0";
                case "Weapon Pull" -> "Item";
                case "AOE" -> "High";
                default -> "Normal";
            };
        };
    }

    /**
     * The codex always builds this with transformation false and an empty item.
     */
    private record SpellDetailEntry(boolean transformation, int index, String name, ItemStack item) {
    }

    private record Rect(int left, int top, int right, int bottom) {
        private static final Rect EMPTY = new Rect(0, 0, 0, 0);

        /**
         * Left and top are inclusive, right and bottom are exclusive, so a point on an edge shared
         * by two touching rects hits only one of them. EMPTY contains no point.
         */
        boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }

        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }
    }
}
