package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.ixnetix.item.CloverRingData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.race.CloverRaceData;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class CloverGrimoireScreen extends Screen {
    private int selectedSpellMagicType;
    private int selectedSpellIndex;
    private int spellScroll;
    private final List<SpellDetailButton> spellDetailButtons = new ArrayList<>();

    private record Layout(int left, int top, int right, int bottom, int centerX) {
        private static final Layout EMPTY = new Layout(0, 0, 0, 0, 0);
    }

    private record Rect(int left, int top, int right, int bottom) {
        private static final Rect EMPTY = new Rect(0, 0, 0, 0);

        boolean contains(double x, double y) {
            // Half-open bounds, so a point on the right or bottom edge is outside.
            return x >= left && x < right && y >= top && y < bottom;
        }

        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }
    }

    private record SpellDetailButton(Rect rect, boolean transformation, int index) {}

    /**
     * Sums the affix bonus over every equipped accessory. With none equipped the total is 0.
     */
    private int equippedAccessoryBonus(String affixId) {
        int total = 0;
        for (ItemStack stack : CloverRingClientState.equippedAccessories()) {
            total += CloverRingData.bonus(stack, affixId);
        }
        return total;
    }

    private int mainStatColor(double current, double base, boolean lowerIsBetter) {
        double delta = current - base;
        // The tolerance keeps floating-point noise from coloring an unchanged stat as better or
        // worse.
        if (Math.abs(delta) < 0.0001D) {
            return 0xFF271B11;
        }
        // When lowerIsBetter is set, a drop counts as an improvement and shows green.
        boolean improved = lowerIsBetter ? delta < 0.0D : delta > 0.0D;
        return improved ? 0xFF2C7D36 : 0xFF9B2F2F;
    }

    private int clientRaceBonusMaxMana() {
        // Each race bonus below reads the locally known race index and skill tree 2 node unlocks.
        // A race without a branch returns the neutral value.
        int race = CloverProgressionClientState.raceIndex();
        int bonus = 0;
        // Race 1 can total 340 bonus max mana and race 0 can total 100. Other races get none.
        if (race == 1) {
            if (raceNode(2)) bonus += 40;
            if (raceNode(5)) bonus += 70;
            if (raceNode(7)) bonus += 90;
            if (raceNode(8)) bonus += 140;
        } else if (race == 0) {
            if (raceNode(3)) bonus += 25;
            if (raceNode(9)) bonus += 25;
            if (raceNode(8)) bonus += 50;
        }
        return bonus;
    }

    private int clientRaceManaRegenTickReduction() {
        int race = CloverProgressionClientState.raceIndex();
        int reduction = 0;
        if (race == 1) {
            if (raceNode(3)) reduction += 2;
            if (raceNode(5)) reduction += 2;
            if (raceNode(8)) reduction += 3;
        }
        return reduction;
    }

    private double clientRaceMovementSpeedBonus() {
        int race = CloverProgressionClientState.raceIndex();
        double bonus = 0.0D;
        // Race 3 starts with a -0.04 speed penalty, and node 8 recovers half of it. Hybrids that
        // include race 3 take a flat -0.02 instead.
        if (race == 3) {
            bonus -= 0.04D;
            if (raceNode(8)) bonus += 0.02D;
        } else if (race == 4 && CloverRaceData.hybridContains(CloverProgressionClientState.hybridRaceOne(), CloverProgressionClientState.hybridRaceTwo(), 3)) {
            bonus -= 0.02D;
        } else if (race == 0) {
            if (raceNode(1)) bonus += 0.02D;
            if (raceNode(7)) bonus += 0.03D;
        } else if (race == 2 && raceNode(2)) {
            bonus += 0.03D;
        }
        return bonus;
    }

    private double clientRaceArmorBonus() {
        if (CloverProgressionClientState.raceIndex() != 3) {
            return 0.0D;
        }
        double bonus = 0.0D;
        if (raceNode(1)) bonus += 2.0D;
        if (raceNode(4)) bonus += 3.0D;
        if (raceNode(8)) bonus += 4.0D;
        return bonus;
    }

    private double clientRaceKnockbackResistanceBonus() {
        if (CloverProgressionClientState.raceIndex() != 3) {
            return 0.0D;
        }
        double bonus = 0.0D;
        if (raceNode(2)) bonus += 0.18D;
        if (raceNode(4)) bonus += 0.12D;
        if (raceNode(8)) bonus += 0.22D;
        // The total is capped at 0.75.
        return Math.min(0.75D, bonus);
    }

    private double clientRaceAttackDamageBonus() {
        int race = CloverProgressionClientState.raceIndex();
        double bonus = 0.0D;
        if (race == 3) {
            if (raceNode(3)) bonus += 0.08D;
            if (raceNode(6)) bonus += 0.12D;
            if (raceNode(9)) bonus += 0.08D;
            if (raceNode(8)) bonus += 0.15D;
        } else if (race == 0) {
            if (raceNode(3)) bonus += 0.12D;
            if (raceNode(5)) bonus += 0.16D;
            if (raceNode(9)) bonus += 0.12D;
            if (raceNode(8)) bonus += 0.20D;
        }
        return bonus;
    }

    private int clientRaceLuckBonusPercent() {
        // All six nodes give race 1 a total of +100 luck percent.
        if (CloverProgressionClientState.raceIndex() != 1) return 0;
        int bonus = 0;
        if (raceNode(1)) bonus += 15;
        if (raceNode(4)) bonus += 20;
        if (raceNode(5)) bonus += 15;
        if (raceNode(6)) bonus += 15;
        if (raceNode(9)) bonus += 15;
        if (raceNode(8)) bonus += 20;
        return bonus;
    }

    private double clientRaceMiningSpeedMultiplier() {
        if (CloverProgressionClientState.raceIndex() != 3) return 1.0D;
        // This is a multiplier starting at 1.0. All five nodes give 1.90.
        double bonus = 1.0D;
        if (raceNode(3)) bonus += 0.15D;
        if (raceNode(5)) bonus += 0.20D;
        if (raceNode(7)) bonus += 0.20D;
        if (raceNode(9)) bonus += 0.10D;
        if (raceNode(8)) bonus += 0.25D;
        return bonus;
    }

    private int clientRaceBaseFortuneLevel() {
        int race = CloverProgressionClientState.raceIndex();
        // A hybrid containing race 3 gets a flat level 1 and no node bonuses.
        if (race == 4) {
            return CloverRaceData.hybridContains(CloverProgressionClientState.hybridRaceOne(), CloverProgressionClientState.hybridRaceTwo(), 3) ? 1 : 0;
        }
        if (race != 3) return 0;
        // Race 3 starts at fortune level 1 and reaches 5 with all four nodes.
        int bonus = 1;
        if (raceNode(5)) bonus++;
        if (raceNode(7)) bonus++;
        if (raceNode(9)) bonus++;
        if (raceNode(8)) bonus++;
        return bonus;
    }

    private int clientRaceHealingBonusPercent() {
        if (CloverProgressionClientState.raceIndex() != 2) return 0;
        int bonus = 0;
        if (raceNode(3)) bonus += 20;
        if (raceNode(4)) bonus += 20;
        if (raceNode(8)) bonus += 35;
        return bonus;
    }

    private int clientRaceGeneralXpBonusPercent() {
        if (CloverProgressionClientState.raceIndex() != 0) return 0;
        int bonus = 0;
        if (raceNode(2)) bonus += 10;
        if (raceNode(4)) bonus += 10;
        if (raceNode(9)) bonus += 10;
        if (raceNode(8)) bonus += 20;
        return bonus;
    }

    private int clientRaceSpellPracticeXpBonusPercent() {
        if (CloverProgressionClientState.raceIndex() != 1) return 0;
        int bonus = 0;
        if (raceNode(1)) bonus += 15;
        if (raceNode(6)) bonus += 20;
        if (raceNode(9)) bonus += 15;
        if (raceNode(8)) bonus += 35;
        return bonus;
    }

    private double clientRaceBroomSpeedMultiplier() {
        if (CloverProgressionClientState.raceIndex() != 2) return 1.0D;
        // This is a multiplier starting at 1.0. All six nodes give 1.55.
        double bonus = 1.0D;
        if (raceNode(2)) bonus += 0.08D;
        if (raceNode(6)) bonus += 0.08D;
        if (raceNode(5)) bonus += 0.08D;
        if (raceNode(7)) bonus += 0.10D;
        if (raceNode(9)) bonus += 0.09D;
        if (raceNode(8)) bonus += 0.12D;
        return bonus;
    }

    private double clientRacePhysicalDefenseReductionBonus() {
        if (CloverProgressionClientState.raceIndex() != 3) return 0.0D;
        double bonus = 0.0D;
        if (raceNode(1)) bonus += 0.03D;
        if (raceNode(4)) bonus += 0.04D;
        if (raceNode(8)) bonus += 0.06D;
        return bonus;
    }

    private double clientRaceMagicDefenseReductionBonus() {
        int race = CloverProgressionClientState.raceIndex();
        double bonus = 0.0D;
        if (race == 2) {
            if (raceNode(1)) bonus += 0.04D;
            if (raceNode(4)) bonus += 0.04D;
            if (raceNode(8)) bonus += 0.06D;
        } else if (race == 1 && raceNode(8)) {
            bonus += 0.04D;
        }
        return bonus;
    }

    private int clientRaceManaCostReductionPercent() {
        if (CloverProgressionClientState.raceIndex() != 2) return 0;
        int bonus = 0;
        if (raceNode(5)) bonus += 8;
        if (raceNode(9)) bonus += 7;
        if (raceNode(8)) bonus += 12;
        return bonus;
    }

    private int clientRaceMagicControlBonus() {
        if (CloverProgressionClientState.raceIndex() != 2) return 0;
        int bonus = 0;
        if (raceNode(5)) bonus += 25;
        if (raceNode(9)) bonus += 20;
        if (raceNode(8)) bonus += 35;
        return bonus;
    }

    // Skill tree 2 holds the race nodes.
    private boolean raceNode(int node) {
        return CloverProgressionClientState.skillNodeUnlocked(2, node);
    }

    private int reducedSpellManaCost(int full, int controlReductionPercent, int raceReductionPercent) {
        // Two-stage ceiling division: the control reduction applies first, then the race reduction
        // applies to that result. Each stage rounds up and never drops below 1. Example: full 10,
        // control 40, race 15 gives (600+99)/100 = 6, then (510+99)/100 = 6.
        int afterControl = Math.max(1, (full * (100 - controlReductionPercent) + 99) / 100);
        return Math.max(1, (afterControl * (100 - raceReductionPercent) + 99) / 100);
    }

    private int manaCostReductionPercent(int index) {
        // Integer percent, truncated, with negative indexes treated as 0. Index 3 gives 120/100 =
        // 1, and index 10 gives 4.
        return Math.max(0, index) * 40 / 100;
    }

    private int cooldownReductionPercent(int index) {
        // Same truncation as the mana cost reduction, at 25 per 100. Index 3 gives 0, and index 10
        // gives 2.
        return Math.max(0, index) * 25 / 100;
    }

    private String multiplier(double value) {
        double rounded = Math.round(value * 10.0D) / 10.0D;
        // A value within 0.001 of a tenth prints with one decimal, otherwise with two: 1.5 gives
        // "1.5x" and 1.25 gives "1.25x". Locale.ROOT keeps the decimal point a '.' whatever the
        // player's locale.
        return Math.abs(value - rounded) < 0.001D ? String.format(Locale.ROOT, "%.1fx", value) : String.format(Locale.ROOT, "%.2fx", value);
    }

    private String stoneBonusSuffix(int stoneBonus, String unit) {
        return stoneBonus > 0 ? " (+" + stoneBonus + unit + " stones)" : "";
    }

    private String flatBonus(double value, String unit) {
        String prefix = value >= 0.0D ? "+" : "";
        return prefix + compactDecimal(value) + unit;
    }

    private String compactDecimal(double value) {
        // Values within 0.0001 of a whole number print without decimals, so 3.0 gives "3" and 2.5
        // gives "2.5".
        if (Math.abs(value - Math.rint(value)) < 0.0001D) return String.valueOf((int)Math.round(value));
        return oneDecimal(value);
    }

    private String signedPercent(double amount) {
        // Zero gets a "+" too, and negatives keep their own sign. Example: 0.12 gives "+12" and
        // -0.04 gives "-4".
        int value = (int)Math.round(amount * 100.0D);
        return (value >= 0 ? "+" : "") + value;
    }

    private String percent(double amount) {
        return String.valueOf((int)Math.round(amount * 100.0D));
    }

    private String seconds(int ticks) {
        // Uses 20 ticks per second, so 30 ticks gives "1.5s".
        return oneDecimal(ticks / 20.0D) + "s";
    }

    private String oneDecimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private void drawMastery(GuiGraphics graphics, Layout layout, boolean antiMagic) {
        int x = layout.centerX + 14;
        int y = layout.top + 43;
        int w = layout.right - x - 14;
        drawSectionHeader(graphics, x, y, w, "Mastery Menu");
        drawTinyStat(graphics, x, y + 17, w, "Mastery Points", String.valueOf(CloverProgressionClientState.masteryPoints()));
        drawTinyStat(graphics, x, y + 32, w, "Earned", "Every 10 levels");
        int listY = y + 58;
        int pitch = masteryRowPitch(layout, listY);
        // Row height stays between 22 and 34 and leaves 3 px below each row within the pitch.
        int rowHeight = Math.max(22, Math.min(34, pitch - 3));
        // Entries are spaced by a pitch derived from the layout, so all five fit the available
        // height.
        drawMasteryEntry(graphics, x, listY, w, rowHeight, 0, "+20% Luck: loot, fishing, enchants, spirit encounters and scroll chances.", antiMagic);
        drawMasteryEntry(graphics, x, listY + pitch, w, rowHeight, 1, "-10% pressure; stronger offense, defense, and regen at low health.", antiMagic);
        drawMasteryEntry(graphics, x, listY + pitch * 2, w, rowHeight, 2, "-5% spell cost and -8% transformation drain per level.", antiMagic);
        drawMasteryEntry(graphics, x, listY + pitch * 3, w, rowHeight, 3, "+20% spell discovery chance and +10% spell XP per level.", antiMagic);
        drawMasteryEntry(graphics, x, listY + pitch * 4, w, rowHeight, 4, "+5% transformation stats and +10% duration per level.", antiMagic);
        if (canShowFooter(layout)) {
            drawFooterNote(graphics, layout, "Each mastery rank applies immediately.");
        }
    }

    private void drawSkills(GuiGraphics graphics, Layout layout) {
        int x = layout.centerX + 14;
        int y = layout.top + 43;
        int w = layout.right - x - 14;
        drawSectionHeader(graphics, x, y, w, "Skill Trees");
        drawTinyStat(graphics, x, y + 17, w, "Skill Points", String.valueOf(CloverProgressionClientState.skillPoints()));
        drawTinyStat(graphics, x, y + 32, w, "Planned Total", "24 by level 100");
        int listY = y + 58;
        drawSystemEntry(graphics, x, listY, w, "Mana Techniques", "Mana Skin, Reinforcement, Sense, Zone.");
        drawSystemEntry(graphics, x, listY + 44, w, "Combat Techniques", "Dash mastery, counters, weapon handling.");
        drawSystemEntry(graphics, x, listY + 88, w, "Race Tree", "Human, Elf, Witch, Dwarf, or Hybrid growth.");

        int normalY = listY + 138;
        drawSectionHeader(graphics, x, normalY, w, "Current Normal Skills");
        // Lists at most 5 skills, whatever the available count.
        for (int row = 0; row < CloverSkillClientState.availableSkillCount() && row < 5; row++) {
            int index = CloverSkillClientState.availableSkillAt(row);
            int rowY = normalY + 17 + row * 13;
            int cooldown = CloverSkillClientState.cooldownTicks(index);
            // A running cooldown takes precedence over showing the skill as selected.
            String value = cooldown > 0 ? CloverSkillClientState.format(cooldown) : index == CloverSkillClientState.selectedSkillIndex() ? "Selected" : "Ready";
            drawTinyStat(graphics, x, rowY, w, CloverSkillClientState.skillName(index), value);
        }
        if (canShowFooter(layout)) {
            drawFooterNote(graphics, layout, "This page is the future entrance to the three first skill trees.");
        }
    }

    private void drawSpells(GuiGraphics graphics, Layout layout) {
        // Falls back to the grimoire's own magic type when the stored selection is not a valid
        // type.
        int magicType = validMagicType(selectedSpellMagicType) ? selectedSpellMagicType : grimoireMagicType();
        int x = layout.centerX + 14;
        int y = layout.top + 43;
        int w = layout.right - x - 14;
        int count = CloverClientSettings.listedSpellCount(magicType);
        drawSectionHeader(graphics, x, y, w, CloverMagicData.magicName(magicType) + " Spells");
        // An empty list returns early, so no details panel is drawn.
        if (count <= 0) {
            drawCentered(graphics, "No spells recorded.", x + w / 2, y + 55, 0xFF6A4B2A);
            return;
        }
        int visibleRows = spellRows(layout);
        // Keeps the scroll within range after the list shrinks or the layout changes. When
        // everything fits, the only allowed value is 0.
        spellScroll = Mth.clamp(spellScroll, 0, Math.max(0, count - visibleRows));
        for (int row = 0; row < visibleRows; row++) {
            int index = row + spellScroll;
            // Ends the loop early when fewer spells remain than the rows on screen.
            if (index >= count) break;
            int spellIndex = CloverClientSettings.cycleSpellAt(magicType, index);
            int rowY = y + 18 + row * 16;
            boolean unlocked = CloverMagicClientState.isSpellUnlocked(magicType, spellIndex);
            // Selection matches by spell index, not by row, so it follows the spell as the list
            // scrolls.
            boolean selected = spellIndex == selectedSpellIndex;
            int cooldown = CloverMagicClientState.spellCooldownTicks(magicType, spellIndex);
            Rect infoButton = new Rect(x + w - 34, rowY + 1, x + w - 3, rowY + 13);
            graphics.fill(x, rowY, x + w, rowY + 14, selected ? 0x55FFD45A : row % 2 == 0 ? 0x1A000000 : 0x0F000000);
            graphics.drawString(font, fit(unlocked ? CloverMagicData.spellName(magicType, spellIndex) : "Undiscovered Spell", w - 94), x + 4, rowY + 3, unlocked ? selected ? 0xFF160D05 : 0xFF271B11 : 0xFF6A4B2A, false);
            if (!unlocked) {
                graphics.drawString(font, "LOCKED", x + w - 68, rowY + 3, 0xFF7C6B72, false);
            } else if (cooldown > 0) {
                graphics.drawString(font, CloverMagicData.format(cooldown), x + w - 78, rowY + 3, 0xFF8C1F1F, false);
            } else {
                graphics.drawString(font, "Lv " + CloverMagicClientState.spellLevel(magicType, spellIndex), x + w - 69, rowY + 3, 0xFF6E3E88, false);
            }
            // Only unlocked rows get a clickable detail button. Locked rows show no info button.
            if (unlocked) {
                drawSmallInfoButton(graphics, infoButton);
                spellDetailButtons.add(new SpellDetailButton(infoButton, false, spellIndex));
            }
        }
        // Sits below the full visible row area even when fewer rows were drawn, so the details
        // panel stays in a fixed place.
        int detailY = y + 18 + visibleRows * 16 + 7;
        drawSpellStats(graphics, x, detailY, w, magicType, selectedSpellIndex);
    }
}
