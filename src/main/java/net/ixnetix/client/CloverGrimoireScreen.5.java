package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.ixnetix.init.IxnetixModKeyMappings;
import net.ixnetix.item.CloverWandData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverMagicStoneData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.race.CloverRaceData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class CloverGrimoireScreen extends Screen {
    /**
     * Indices 5 and 7 are absent, so they get no upgrade row. drawStats additionally drops 8 for
     * anti-magic users.
     */
    private static final int[] UPGRADABLE_STATS = {0, 1, 2, 3, 4, 6, 8, 9, 10, 11};
    private boolean includeTransformationStats = true;
    private record Layout(int left, int top, int right, int bottom, int centerX) {
        private static final Layout EMPTY = new Layout(0, 0, 0, 0, 0);
    }

    /**
     * Edges are half-open: right and bottom are outside the rectangle.
     */
    private record Rect(int left, int top, int right, int bottom) {
        private static final Rect EMPTY = new Rect(0, 0, 0, 0);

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

    /**
     * mainStatColor compares currentValue with baseValue, and lowerIsBetter reverses which
     * direction counts as an improvement.
     */
    private record MainStat(String label, String value, double baseValue, double currentValue, boolean lowerIsBetter) {
    }

    private void drawOverview(GuiGraphics graphics, Layout layout, int magicType, int mouseX, int mouseY) {
        if (hasCopyMagic()) {
            Rect r = copiesButton(layout);
            drawMiniButton(graphics, r, "Copied grimoires", r.contains(mouseX, mouseY), false);
        }

        int x = layout.centerX + 18;
        int y = layout.top + 46;
        int width = layout.right - x - 18;
        drawStat(graphics, x, y, "Magic Attribute", CloverMagicData.magicName(magicType), width);
        drawStat(graphics, x, y + 16, "Race", CloverProgressionClientState.raceName(), width);
        drawStat(graphics, x, y + 32, "Level", CloverProgressionClientState.level() + " / 100", width);
        // An xpToNext of zero or less is shown as "Max" instead of a ratio.
        String xp = CloverProgressionClientState.xpToNext() <= 0 ? "Max" : CloverProgressionClientState.xp() + " / "
                + CloverProgressionClientState.xpToNext();
        drawStat(graphics, x, y + 48, "XP", xp, width);
        drawStat(graphics, x, y + 64, "Yul", formatNumber(CloverProgressionClientState.yul()), width);
        drawStat(graphics, x, y + 80, "Reputation", formatNumber(CloverProgressionClientState.reputation()), width);
        drawStat(graphics, x, y + 96, "Merit", formatNumber(CloverProgressionClientState.merit()), width);
        drawStat(graphics, x, y + 112, "Rank", CloverProgressionClientState.magicKnightRankName(), width);
        drawStat(graphics, x, y + 128, "Playtime", playtimeText(), width);
        drawStat(graphics, x, y + 144, "Magic Stage", magicStage(magicType), width);
        // The mana panel sits 26 px below the last 16 px-pitch row, not 16 px.
        drawManaPanel(graphics, x, y + 170, width);
        drawFooterNote(graphics, layout, "Hold " + IxnetixModKeyMappings.SWITCH_MODE.getTranslatedKeyMessage().getString()
                + " for the magic wheel. Sneak + tap to cycle magic.");
        // Tooltip when hovering the "Magic Stage" row
        if (mouseX >= x && mouseX < x + width && mouseY >= y + 142 && mouseY < y + 157) {
            // The hover band starts 2 px above the Magic Stage row drawn at y + 144 and is 15 px
            // tall.
            graphics.renderComponentTooltip(font, List.of(
                    Component.literal("Speak to Gadjah in the Heart Kingdom to learn your stage."),
                    Component.literal("Character level and your best trained spell determine your stage."),
                    Component.literal("Magic Bullet is excluded. Arcane marks exceptional magic.")), mouseX, mouseY);
        }
    }

    /**
     * "?" is shown until the stage has been assessed. Anti-magic is always Arcane and has no
     * number.
     */
    private String magicStage(int magicType) {
        if (!CloverProgressionClientState.stageAssessed)
            return "?";
        String id = CloverMagicData.magicId(magicType);
        if ("anti_magic".equals(id))
            return "Arcane";
        int best = 0;
        // A saint stage or the dark and time_julius attributes mark Arcane up front. Discovering
        // Red Thread of Fate marks it later in the loop.
        boolean arcane = CloverProgressionClientState.saintStage || "dark".equals(id) || "time_julius".equals(id);
        for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++)
            if (CloverMagicClientState.discoveredSpell(magicType, spell)) {
                String name = CloverMagicData.spellName(magicType, spell);
                if ("Magic Bullet".equals(name))
                    continue;
                // Spell level minus one is used, so a level-1 spell counts the same as having
                // none. Magic Bullet never counts.
                best = Math.max(best, CloverMagicClientState.spellLevel(magicType, spell) - 1);
                if ("Red Thread of Fate".equals(name))
                    arcane = true;
            }
        int stage = CloverProgressionClientState.magicStage(best);
        return stage + (arcane ? " (Arcane)" : "");
    }

    private void drawStats(GuiGraphics graphics, Layout layout, int magicType, int mouseX, int mouseY) {
        boolean antiMagic = isAntiMagic(magicType);
        drawMainStatsSummary(graphics, layout, antiMagic, mouseX, mouseY);

        int x = layout.centerX + 14;
        int y = layout.top + 43;
        int width = layout.right - x - 14;
        drawSectionHeader(graphics, x, y, width, "Stat Menu");
        drawTinyStat(graphics, x, y + 17, width, "Stat Points", String.valueOf(CloverProgressionClientState.statPoints()));

        // Two columns share the width with an 8 px gap between them.
        int colWidth = (width - 8) / 2;
        List<Integer> visibleStats = new ArrayList<>();
        for (int stat : UPGRADABLE_STATS) {
            // Mana Sense (stat 8) is hidden for anti-magic users
            if (!antiMagic || stat != 8)
                visibleStats.add(stat);
        }
        int rowPitch = statUpgradeRowPitch(layout, visibleStats.size());
        for (int i = 0; i < visibleStats.size(); i++) {
            int col = i % 2;
            int row = i / 2;
            drawStatUpgradeRow(graphics, x + col * (colWidth + 8), y + 36 + row * rowPitch, colWidth,
                    Math.min(29, rowPitch - 1), visibleStats.get(i), antiMagic);
        }
        if (canShowFooter(layout))
            drawFooterNote(graphics, layout, "Costs rise every 20 ranks. Shift + adds 10 ranks. Ctrl + adds max affordable.");
    }

    /**
     * The start matches drawStats, where rows begin at top + 43 + 36. Space is reserved at the
     * bottom, 72 px when the footer is shown and 20 px otherwise.
     */
    private int statUpgradeRowPitch(Layout layout, int statCount) {
        int startY = layout.top + 43 + 36;
        int available = layout.bottom - (canShowFooter(layout) ? 72 : 20) - startY;
        // Pitch assumes at least 5 rows, so 9 or 10 visible stats spread the same way. A 320-tall
        // panel with footer gives (320 - 151) / 5 = 33.
        int rows = Math.max(5, (statCount + 1) / 2);
        return Mth.clamp(available / rows, 24, 34);
    }

    /**
     * The mastery list is always sized for 5 rows, clamped to 25 to 39 px.
     */
    private int masteryRowPitch(Layout layout, int listY) {
        int available = layout.bottom - (canShowFooter(layout) ? 72 : 12) - listY;
        return Mth.clamp(available / 5, 25, 39);
    }

    /**
     * The footer note only fits when the panel is at least 300 px tall. Both pitch calculations
     * reserve less bottom space without it.
     */
    private boolean canShowFooter(Layout layout) {
        return layout.bottom - layout.top >= 300;
    }

    private void drawMainStatsSummary(GuiGraphics graphics, Layout layout, boolean antiMagic, int mouseX, int mouseY) {
        int x = layout.left + 18;
        int y = layout.top + 43;
        int width = layout.centerX - x - 16;
        drawSectionHeader(graphics, x, y, width, "Current Totals");
        Rect transformationToggle = transformationStatsToggleRect(layout);
        drawMiniButton(graphics, transformationToggle, "Transformation " + (includeTransformationStats ? "On" : "Off"),
                transformationToggle.contains(mouseX, mouseY), !includeTransformationStats);
        List<MainStat> stats = mainStats(antiMagic);
        int colWidth = (width - 8) / 2;
        // Rows start 39 px below the header, which clears the toggle at y + 17 to y + 33.
        int startY = y + 39;
        int rows = (stats.size() + 1) / 2;
        // Math.max keeps an empty list from dividing by zero. With 28 stats in a 320-tall panel,
        // (320 - 20 - 82) / 14 = 15 px pitch.
        int rowPitch = Mth.clamp((layout.bottom - 20 - startY) / Math.max(1, rows), 14, 22);
        // Cell height is pitch minus 2, clamped to 12 to 19. Anything under 17 switches
        // drawMainStatCell to its one-line form.
        int rowHeight = Math.max(12, Math.min(19, rowPitch - 2));
        for (int i = 0; i < stats.size(); i++) {
            int col = i % 2;
            int row = i / 2;
            drawMainStatCell(graphics, x + col * (colWidth + 8), startY + row * rowPitch,
                    colWidth, rowHeight, stats.get(i), row);
        }
    }

    /**
     * This repeats the x, y and width of drawMainStatsSummary so that click tests hit the drawn
     * button. Keep both in step.
     */
    private Rect transformationStatsToggleRect(Layout layout) {
        int x = layout.left + 18;
        int y = layout.top + 43;
        int width = layout.centerX - x - 16;
        // The button takes half the column, clamped to 86 to 104 px, right-aligned and 16 px tall
        // under the header.
        int buttonWidth = Math.min(104, Math.max(86, width / 2));
        return new Rect(x + width - buttonWidth, y + 17, x + width, y + 33);
    }

    private void drawMainStatCell(GuiGraphics graphics, int x, int y, int width, int height, MainStat stat, int row) {
        int color = mainStatColor(stat.currentValue(), stat.baseValue(), stat.lowerIsBetter());
        // Row parity alternates the background shade.
        graphics.fill(x, y, x + width, y + height, row % 2 == 0 ? 0x18000000 : 0x0F000000);
        // When mainStatColor returns 0xFF271B11, the side bar uses 0x6670573A instead. Other
        // colours are reused for the bar.
        graphics.fill(x, y, x + 3, y + height, color == 0xFF271B11 ? 0x6670573A : color);
        // Compact rows show label and value on a single line
        if (height < 17) {
            graphics.drawString(font, fit(stat.label() + " " + stat.value(), width - 12), x + 7, y + 3, color, false);
            return;
        }
        graphics.drawString(font, fit(stat.label(), width - 12), x + 7, y + 2, 0xFF6A4B2A, false);
        graphics.drawString(font, fit(stat.value(), width - 12), x + 7, y + 10, color, false);
    }

    private List<MainStat> mainStats(boolean antiMagic) {
        int strength = CloverProgressionClientState.statValue(0);
        int speed = CloverProgressionClientState.statValue(1);
        int physicalDefense = CloverProgressionClientState.statValue(2);
        int magicDefense = CloverProgressionClientState.statValue(3);
        CloverProgressionClientState.statValue(4);
        int manaRegen = CloverProgressionClientState.statValue(5);
        int manaControl = CloverProgressionClientState.statValue(6);
        int manaOutput = CloverProgressionClientState.statValue(7);
        int manaSense = CloverProgressionClientState.statValue(8);
        int health = CloverProgressionClientState.statValue(9);
        int magicDamage = CloverProgressionClientState.statValue(10);
        int manaRegenAmount = CloverProgressionClientState.statValue(11);

        int stoneMaxMana = CloverMagicStoneData.maxManaBonus(Minecraft.getInstance().player);
        int stoneMagicDamage = CloverMagicStoneData.magicDamageBonusPercent(Minecraft.getInstance().player);
        int accessoryMeleeDamage = equippedAccessoryBonus("melee_damage");
        int accessoryMovementSpeed = equippedAccessoryBonus("movement_speed");
        int accessoryPhysicalDefense = equippedAccessoryBonus("physical_defense");
        int accessoryMagicDefense = equippedAccessoryBonus("magic_defense");
        equippedAccessoryBonus("max_mana");
        int accessoryHealth = equippedAccessoryBonus("health");
        int accessoryLuck = equippedAccessoryBonus("luck");
        ItemStack activeWand = CloverWandData.activeWand(Minecraft.getInstance().player);
        int wandCastTime = CloverWandData.bonus(activeWand, "cast_time");
        int wandManaOutput = CloverWandData.bonus(activeWand, "mana_output");
        int wandManaRegen = CloverWandData.bonus(activeWand, "mana_regen");
        int wandManaCost = CloverWandData.bonus(activeWand, "mana_cost");
        int wandCooldown = CloverWandData.bonus(activeWand, "cooldown");
        int transformationMastery = CloverProgressionClientState.masteryValue(4);
        // The toggle switches between the player's current transformation at their mastery and
        // forTransformation(-1, ...). Both branches feed every transformation term below.
        CloverTransformationStats.Stats transformation = includeTransformationStats
            ? CloverTransformationStats.forPlayer(Minecraft.getInstance().player, transformationMastery)
            : CloverTransformationStats.forTransformation(-1, Minecraft.getInstance().player);
        int willpower = CloverProgressionClientState.masteryValue(1);
        double willpowerDamageBonus = CloverProgressionData.willpowerDamageBonus(Minecraft.getInstance().player,
                willpower);
        double willpowerDefenseBonus = CloverProgressionData.willpowerDefenseBonus(Minecraft.getInstance().player,
                willpower);
        double willpowerRegenSpeedBonus = CloverProgressionData.willpowerRegenSpeedBonus(Minecraft.getInstance().player,
                willpower);
        int race = CloverProgressionClientState.raceIndex();
        int humanClass = CloverProgressionClientState.humanClassIndex();
        int hybridRaceOne = CloverProgressionClientState.hybridRaceOne();
        int hybridRaceTwo = CloverProgressionClientState.hybridRaceTwo();
        int hybridHumanClass = CloverProgressionClientState.hybridHumanClassIndex();
        int baseMaxMana = CloverRaceData.baseMaxMana(race, humanClass, hybridRaceOne, hybridRaceTwo, hybridHumanClass);
        double baseManaRegen = CloverRaceData.baseManaRegenPerSecond(race, humanClass,
                hybridRaceOne, hybridRaceTwo, hybridHumanClass);
        double baseManaOutput = CloverRaceData.baseManaOutput(race, humanClass, hybridRaceOne, hybridRaceTwo,
                hybridHumanClass);

        // Flat bonuses are summed before the transformation multiplies them. Strength 50 with
        // nothing else and a 1.0 transformation gives 1.5x.
        double strengthMultiplier = (1 + strength / 100.0 + clientRaceAttackDamageBonus()
            + accessoryMeleeDamage / 100.0 + willpowerDamageBonus)
            * transformation.physicalDamageMultiplier();
        double speedMultiplier = (1 + CloverProgressionData.speedBonus(speed) + clientRaceMovementSpeedBonus()
            + accessoryMovementSpeed / 100.0) * transformation.movementSpeedMultiplier();
        // Resistances sum every source and are capped at 90%. Knockback resistance below is capped
        // at 100%.
        double physicalResist = Math.min(0.9,
            CloverProgressionData.physicalDefenseReduction(physicalDefense)
            + CloverRaceData.basePhysicalDefenseReduction(race, hybridRaceOne, hybridRaceTwo)
            + clientRacePhysicalDefenseReductionBonus() + accessoryPhysicalDefense / 100.0
                + willpowerDefenseBonus + transformation.physicalDefenseBonus());
        double magicResist = Math.min(0.9,
            CloverProgressionData.magicDefenseReduction(magicDefense) + clientRaceMagicDefenseReductionBonus()
                + accessoryMagicDefense / 100.0 + willpowerDefenseBonus + transformation.magicDefenseBonus());
        int totalMaxMana = CloverMagicClientState.maxMana();
        // The race-adjusted interval is floored at 5 ticks. Later reductions can only push it down
        // to 1.
        int regenTicks = Math.max(5, CloverProgressionData.manaRegenTicksFromStat(manaRegen)
            - clientRaceManaRegenTickReduction());
        // Skill node 4 of branch 0 shortens the regen interval by 15%, rounded up
        if (CloverProgressionClientState.skillNodeUnlocked(0, 4))
            regenTicks = Math.max(1, (regenTicks * 85 + 99) / 100);
        // The wand bonus takes a percentage off with integer truncation. The floor of 1 keeps a
        // bonus of 100 or more from giving a zero or negative interval.
        regenTicks = Math.max(1, regenTicks * (100 - wandManaRegen) / 100);
        // Willpower divides the interval and rounds up, so 20 ticks with a 0.25 bonus become 16.
        regenTicks = Math.max(1, (int) Math.ceil(regenTicks / (1 + willpowerRegenSpeedBonus)));
        // Each carried magic stone adds 10% to regen amount, so 3 stones give 1.3x. A null player
        // counts as 0 stones.
        double regenAmount = CloverProgressionData.manaRegenAmountFromStat(manaRegenAmount) * (1
            + (minecraft.player == null ? 0 : CloverMagicStoneData.carriedStoneCount(minecraft.player)) * 0.10);
        // Effective control never goes below 0. Both the cost and cooldown reductions are derived
        // from it.
        int effectiveControl = Math.max(0, manaControl + CloverRaceData.baseMagicControlBonus(race, humanClass,
            hybridRaceOne, hybridRaceTwo, hybridHumanClass) + clientRaceMagicControlBonus());
        int manaCostReduction = manaCostReductionPercent(effectiveControl);
        int cooldownReduction = cooldownReductionPercent(effectiveControl);
        // A 5-mana reference spell measures cost. costMultiplier divides by 5 again, so 5 stays
        // 1.0x.
        int spellManaCost = reducedSpellManaCost(5, manaCostReduction,
            CloverRaceData.baseManaCostReductionPercent(race, humanClass, hybridRaceOne,
                hybridRaceTwo, hybridHumanClass) + clientRaceManaCostReductionPercent());
        // The wand cost bonus also rounds up with a floor of 1: 5 mana with 20% off gives (400 +
        // 99) / 100 = 4.
        spellManaCost = Math.max(1, (spellManaCost * (100 - wandManaCost) + 99) / 100);
        spellManaCost = CloverProgressionData.applyManaEfficiencyToSpellCost(spellManaCost,
            CloverProgressionClientState.masteryValue(2));
        // Output adds the race base, one fiftieth of the stat and the wand percentage, then the
        // transformation multiplies the sum.
        double outputMultiplier = (baseManaOutput + manaOutput / 50.0 + wandManaOutput / 100.0)
            * transformation.outputMultiplier();
        int senseRange = CloverProgressionData.manaSenseRangeFromStat(manaSense);
        double hybridHealthBonus = CloverRaceData.baseHealthBonus(race, hybridRaceOne, hybridRaceTwo);
        // Health starts from 20 before stat, race and accessory bonuses are added.
        double totalHealth = 20.0 + CloverProgressionData.healthBonusFromStat(health)
            + hybridHealthBonus + accessoryHealth;
        // At 20 ticks per second, 20 / regenTicks is pulses per second, scaled by the race base.
        // The displayed seconds per pulse below is the inverse of this.
        double regenSpeedMultiplier = (20.0 / regenTicks) * baseManaRegen;
        double regenAmountMultiplier = regenAmount;
        double magicDamageMultiplier = (1 + magicDamage / 100.0 + willpowerDamageBonus + stoneMagicDamage / 100.0)
            * transformation.magicDamageMultiplier();
        double controlMultiplier = 1 + effectiveControl / 100.0;
        double costMultiplier = (spellManaCost / 5.0)
            * transformation.resourceCostMultiplier();
        double cooldownMultiplier = ((100.0 - cooldownReduction) / 100.0) * ((100.0 - wandCooldown) / 100.0);
        // Cast time never drops below 0.25x, however large the wand and transformation reductions
        // are.
        double castTimeMultiplier = Math.max(0.25, (1.0 - wandCastTime / 100.0)
            * transformation.castTimeMultiplier());
        CloverReinforcementClientState.ReinforcementConfig reinforcement = CloverReinforcementClientState.ownConfig();
        // While reinforcement is active, each head point adds 10% sense range. The mana zone
        // perception multiplier applies on top.
        double effectiveSenseRange = senseRange
            * (reinforcement.active() ? 1.0 + reinforcement.head() * 0.10 : 1.0)
            * CloverManaZoneClientState.perceptionMultiplier();
        double armorBonus = clientRaceArmorBonus();
        double knockbackResistance = Math.min(1.0, clientRaceKnockbackResistanceBonus()
            + transformation.knockbackResistanceBonus());
        double miningSpeedMultiplier = clientRaceMiningSpeedMultiplier();
        int miningFortune = clientRaceBaseFortuneLevel();
        // Each point of mastery 0 is worth 20 luck percent, added to flat race, slot and accessory
        // percentages.
        int luck = CloverProgressionClientState.masteryValue(0) * 20
            + CloverRaceData.baseLuckPercent(race, hybridRaceOne, hybridRaceTwo)
            + CloverGrimoireSlotClientState.fourLeafLuckBonusPercent() + clientRaceLuckBonusPercent()
            + accessoryLuck;
        double broomSpeedMultiplier = clientRaceBroomSpeedMultiplier();
        double healingMultiplier = 1 + clientRaceHealingBonusPercent() / 100.0;
        double generalXpMultiplier = 1 + clientRaceGeneralXpBonusPercent() / 100.0;
        int spellInsight = CloverProgressionClientState.masteryValue(3);
        // Spell insight adds 10% per point to spell XP, multiplied with the race bonus. Discovery
        // below gets 20% per point.
        double spellXpMultiplier = (1 + clientRaceSpellPracticeXpBonusPercent() / 100.0)
            * (1 + spellInsight * 10 / 100.0);
        double spellDiscoveryMultiplier = 1 + spellInsight * 20 / 100.0;

        String resource = antiMagic ? "Anti-Magic" : "Mana";
        // Cells are laid out two per row in list order, so order decides placement. The list is a
        // mutable copy because entries are inserted and appended after it is built.
        List<MainStat> stats = new ArrayList<>(List.of(
                new MainStat("Strength", multiplier(strengthMultiplier) + " melee", 1.0, strengthMultiplier, false),
                new MainStat("Speed", multiplier(speedMultiplier) + " movement", 1.0, speedMultiplier, false),
                new MainStat("Physical Defense", percent(physicalResist) + "% resist", 0.0, physicalResist, false),
                new MainStat("Magic Defense", percent(magicResist) + "% resist", 0.0, magicResist, false),
                new MainStat(antiMagic ? "Anti-Magic Damage" : "Magic Damage",
                multiplier(magicDamageMultiplier)
                    + " Damage" + stoneBonusSuffix(stoneMagicDamage, "%"), 1.0, magicDamageMultiplier, false),
                new MainStat("Max " + resource, formatNumber(totalMaxMana) + " " + resource
                    + stoneBonusSuffix(stoneMaxMana, ""), baseMaxMana, totalMaxMana, false),
                new MainStat(resource + " Regen Amount", regenAmount + " " + resource.toLowerCase(Locale.ROOT)
                    + " / pulse", 1.0, regenAmountMultiplier, false),
                new MainStat(resource + " Regen Speed", String.format(Locale.ROOT, "%.2fs / pulse",
                    regenTicks / (20.0 * baseManaRegen)), baseManaRegen, regenSpeedMultiplier, false),
                new MainStat(resource + " Control", multiplier(controlMultiplier) + " control", 1.0,
                    controlMultiplier, false),
                new MainStat(resource + " Cost", multiplier(costMultiplier) + " Cost", 1.0, costMultiplier, true),
                new MainStat("Cooldown", multiplier(cooldownMultiplier) + " cooldown", 1.0, cooldownMultiplier, true),
                new MainStat("Cast Time", String.format(Locale.ROOT, "%.2fx casting", castTimeMultiplier), 1.0,
                castTimeMultiplier, true),
                new MainStat(resource + " Output", multiplier(outputMultiplier) + " Output", baseManaOutput,
                outputMultiplier, false),
                new MainStat("Health", compactDecimal(totalHealth) + " Health", 20.0 + hybridHealthBonus, totalHealth,
                false),
                new MainStat("Base Armor", flatBonus(armorBonus, " armor"), 0.0, armorBonus, false),
                new MainStat("Knockback Resist", percent(knockbackResistance) + "% Resistance", 0.0,
                    knockbackResistance, false),
                new MainStat("Attack Speed", multiplier(transformation.attackSpeedMultiplier()) + " Speed", 1.0,
                    transformation.attackSpeedMultiplier(), false),
                new MainStat("Projectile Speed", multiplier(projectileSpeedMultiplier()
                    * transformation.projectileSpeedMultiplier()) + " Speed", 1.0,
                    projectileSpeedMultiplier() * transformation.projectileSpeedMultiplier(), false),
                new MainStat("Mining Speed", multiplier(miningSpeedMultiplier) + " mining", 1.0,
                    miningSpeedMultiplier, false),
                new MainStat("Mining Fortune", flatBonus(miningFortune, " fortune"), 0.0, miningFortune, false),
                new MainStat("Luck", luck + "% luck", 0.0, luck, false),
                new MainStat("Broom Speed", multiplier(broomSpeedMultiplier) + " broom", 1.0,
                    broomSpeedMultiplier, false),
                new MainStat("Healing Received", multiplier(healingMultiplier) + " healing", 1.0,
                    healingMultiplier, false),
                new MainStat("General XP", multiplier(generalXpMultiplier) + " XP", 1.0, generalXpMultiplier,
                    false),
                new MainStat("Spell Discovery", multiplier(spellDiscoveryMultiplier) + " chance", 1.0,
                    spellDiscoveryMultiplier, false),
            new MainStat("Spell XP", multiplier(spellXpMultiplier) + " spell XP", 1.0, spellXpMultiplier, false)
        ));
        // Mana Sense is inserted right after the Output entry; anti-magic users have none
        if (!antiMagic)
            stats.add(13, new MainStat("Mana Sense", compactDecimal(effectiveSenseRange) + " blocks", 4.0,
                    effectiveSenseRange, false));
        // Drain is appended last and only while a transformation is active. It is marked
        // lower-is-better.
        if (transformation.active()) {
            double drain = transformation.resourceDrainPerSecond() * CloverProgressionData
                    .transformationDrainMultiplier(CloverProgressionClientState.masteryValue(2));
            stats.add(new MainStat(resource + " Drain", compactDecimal(drain) + " / second", 0.0, drain, true));
        }
        return stats;
    }

}
