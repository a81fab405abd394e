package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverThunderGodBootsServerHandler;
import net.ixnetix.network.CloverThunderGodGlovesServerHandler;
import net.ixnetix.transformation.CloverTransformationData;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class CloverGrimoireScreen extends Screen {
    private int selectedSpellMagicType;

    private int transformationScroll;

    private Rect transformationScrollRect = Rect.EMPTY;

    private boolean spellDetailsOpen;

    private int detailScroll;

    private int detailMaxScroll;

    private int spellDetailsEntryIndex;

    private Rect spellDetailsBackRect = Rect.EMPTY;

    private Rect spellDetailsNextRect = Rect.EMPTY;

    private Rect spellDetailsCloseRect = Rect.EMPTY;

    private final List<SpellDetailButton> spellDetailButtons = new ArrayList<>();

    private void drawSpellStats(GuiGraphics graphics, int x, int y, int width, int magicType, int spell) {
        drawSectionHeader(graphics, x, y, width, "Spell Specific Stats");
        // The notice takes one 14px line, so every row below it, including the stat grid and the
        // transformation list, moves down with y.
        if (CloverMagicData.requiresActiveManaZone(magicType, spell)) {
            graphics.drawString(font, "Requires active Mana Zone", x + 4, y + 16, -13472110, false);
            y += 14;
        }
        String spellName = CloverMagicData.spellName(magicType, spell);
        graphics.drawString(font, fit(spellName, width - 8), x + 4, y + 16, -14214383, false);

        int colWidth = (width - 8) / 2;

        // Basic spell properties used by the selected magic type/spell pair.
        String cooldown = CloverMagicData.format(CloverMagicClientState.spellCooldownMaxTicks(magicType, spell));
        String manaCost = String.valueOf(CloverMagicClientState.spellManaCost(magicType, spell));
        String castTime = CloverMagicData.format(CloverMagicClientState.spellCastTicks(magicType, spell));
        int level = CloverMagicClientState.spellLevel(magicType, spell);
        // Level 10 is treated as the cap: mastery XP shows MAX there instead of a progress
        // fraction.
        String masteryXp = level >= 10
                ? "MAX"
                : CloverMagicClientState.spellMasteryXp(magicType, spell) + "/"
                        + CloverMagicClientState.spellMasteryXpNeeded(magicType, spell);

        // Most spells show the generic damage bonus, but special spells
        // display their own scaling stat instead of that generic damage value.
        String bonusName = "Damage Bonus";
        // Default used by any spell not matched below. Branches that change only the label keep
        // this generic damage percentage as the value.
        String bonusValue = "+" + CloverMagicClientState.spellDamageBonusPercent(magicType, spell) + "%";
        // Branch order matters. Spells named before the copied_swords check keep their own stat
        // even under that magic, while those named after it show "Fixed" instead.
        if ("Red Thread of Fate".equals(spellName)) {
            bonusName = "Rewrite Cost";
            // At level 6 this is -((6 - 1) * 2) = "-10%".
            bonusValue = "-" + ((level - 1) * 2) + "%";
        } else if ("Arresting Dark Weave".equals(spellName)) {
            bonusName = "Bind Time Bonus";
        } else if ("Evil Eye".equals(spellName)) {
            bonusName = "Duration Bonus";
        } else if ("Full Reflection".equals(spellName)) {
            bonusName = "Guard Duration";
        } else if ("Silver Shields".equals(spellName)) {
            bonusName = "Shield Guard";
        } else if ("Dancing Doll".equals(spellName)) {
            bonusName = "Pull Speed";
            // Math.round rounds halves up, so level 5 gives round(4 * 4.5) = 18, shown as "+18%".
            bonusValue = "+" + Math.round((level - 1) * 4.5F) + "%";
        } else if ("Grimoire Copy".equals(spellName) || "copied_swords".equals(CloverMagicData.magicId(magicType))) {
            // Copied spells show fixed scaling.
            bonusName = "Spell Scaling";
            bonusValue = "Fixed";
        } else if ("Black Cocoon".equals(spellName)) {
            bonusName = "Durability Bonus";
            bonusValue = "+" + (Math.max(0, level - 1) * 5) + "%";
        } else if ("Dark Binding".equals(spellName)) {
            bonusName = "Bind Time Bonus";
            bonusValue = "+" + (Math.max(0, level - 1) * 3) + "%";
        } else if ("Black Hole".equals(spellName) || "Black Moon".equals(spellName)) {
            bonusName = "Size Bonus";
            bonusValue = "+" + Math.max(0, level - 1) + "%";
        } else if ("Flash of Light".equals(spellName) || "Mirrors Shift".equals(spellName)) {
            bonusName = "Distance Bonus";
            // At level 3 this is round(2 * 5.5) = 11, shown as "+11%". Math.max keeps level 0 from
            // going negative.
            bonusValue = "+" + Math.round(Math.max(0, level - 1) * 5.5F) + "%";
        } else if ("Heavenly Wind Ark".equals(spellName)
                || "Swift White Hawk".equals(spellName)
                || "Silver Eagle".equals(spellName)) {
            bonusName = "Travel Speed";
            bonusValue = "+" + Math.round(Math.max(0, level - 1) * 4.5F) + "%";
        } else if ("Healing Ray of Light".equals(spellName) || "Hydra's Regrowth".equals(spellName)) {
            bonusName = "Healing Bonus";
            bonusValue = "+" + (Math.max(0, level - 1) * 5) + "%";
        } else if ("Thunder God's Gloves".equals(spellName)) {
            bonusName = "Flat Melee Damage";
            bonusValue = "+" + String.format(Locale.ROOT, "%.1f",
                    CloverThunderGodGlovesServerHandler.flatDamageBonus(level));
        } else if ("Thunder God's Boots".equals(spellName)) {
            bonusName = "Movement Speed";
            bonusValue = "+" + Math.round(CloverThunderGodBootsServerHandler.speedBonus(level) * 100.0D) + "%";
        }

        // Six label/value pairs are laid out two per row, giving three rows of 13px at y+30, y+43
        // and y+56. The transformation section at y+86 starts below them.
        String[][] stats = {
                {"Spell Level", level + " / 10"},
                {"Mastery XP", masteryXp},
                {isAntiMagic(magicType) ? "Anti-Magic Cost" : "Mana Cost", manaCost},
                {"Cast Time", castTime},
                {"Cooldown", cooldown},
                {bonusName, bonusValue}
        };

        for (int i = 0; i < stats.length; i++) {
            int col = i % 2;
            int row = i / 2;
            drawTinyStat(graphics, x + col * (colWidth + 8), y + 30 + row * 13, colWidth, stats[i][0], stats[i][1]);
        }
        // Transformations fill the remaining space down to the layout bottom.
        drawTransformations(graphics, x, y + 86, width, magicType, activeLayout().bottom - 14);
    }

    private void drawTransformations(GuiGraphics graphics, int x, int y, int width, int magicType, int bottom) {
        drawSectionHeader(graphics, x, y, width, "Transformations");
        int listTop = y + 16;
        // Keeps the list at least one 13px row tall even when bottom is above listTop.
        int listBottom = Math.max(listTop + 13, bottom);
        transformationScrollRect = new Rect(x, listTop, x + width, listBottom);
        int visibleRows = transformationRows(transformationScrollRect);
        int count = visibleTransformationCount(magicType);
        // The maximum scroll is count minus visible rows. For example, 7 entries in 4 rows allow a
        // scroll of 0..3. The clamp also pulls scroll back when the count shrinks.
        transformationScroll = Mth.clamp(transformationScroll, 0, Math.max(0, count - visibleRows));

        // visibleIndex counts every listed entry across all three sources. It must advance in the
        // same order and under the same conditions that visibleTransformationCount counts them, or
        // scrolling skips or repeats rows.
        int visibleIndex = 0;
        int drawn = 0;
        enableBookScissor(graphics, x, listTop, x + width, listBottom);
        for (int i = 0; i < CloverTransformationData.transformationCount(); i++) {
            if (!CloverTransformationClientState.matchesMagic(i, magicType)) {
                continue;
            }
            if (visibleIndex++ < transformationScroll) {
                continue;
            }
            if (drawn >= visibleRows) {
                break;
            }
            boolean unlocked = CloverMagicClientState.isTransformationUnlocked(i);
            // Locked transformations still take a row but hide their name and get no More button.
            String name = unlocked ? CloverTransformationData.transformationName(i) : "Undiscovered Transformation";
            String value = !unlocked ? "LOCKED"
                    : i == CloverTransformationClientState.activeTransformation() ? "Active"
                    : i == CloverTransformationClientState.selectedTransformation() ? "Selected" : "Unlocked";
            int rowY = listTop + 1 + drawn * 13;
            Rect moreRect = new Rect(x + width - 34, rowY - 1, x + width - 3, rowY + 11);
            drawTinyStat(graphics, x, rowY, width - (unlocked ? 38 : 4), name, value);
            if (unlocked) {
                drawSmallInfoButton(graphics, moreRect);
                spellDetailButtons.add(new SpellDetailButton(moreRect, true, i));
            }
            drawn++;
        }
        // && short-circuits, so visibleIndex only advances for dark magic, matching the extra
        // count in visibleTransformationCount. It still advances when this row is scrolled past.
        if (isDarkMagic(magicType)
                && visibleIndex++ >= transformationScroll
                && drawn < visibleRows) {
            int transformation = 5;
            String value = transformation == CloverTransformationClientState.activeTransformation()
                    ? "Active" : "Kikongan";
            int rowY = listTop + 1 + drawn * 13;
            Rect moreRect = new Rect(x + width - 34, rowY - 1, x + width - 3, rowY + 11);
            drawTinyStat(graphics, x, rowY, width - 38,
                    CloverTransformationData.transformationName(transformation), value);
            drawSmallInfoButton(graphics, moreRect);
            spellDetailButtons.add(new SpellDetailButton(moreRect, true, transformation));
            drawn++;
        }
        // The loop stops as soon as the visible rows are full, because later forms could not be
        // drawn anyway.
        for (int form = 101; form <= 103
                && drawn < visibleRows; form++) {
            if (CloverBondClientState.unionForm(form) == null) {
                continue;
            }
            if (visibleIndex++ < transformationScroll) {
                continue;
            }
            int rowY = listTop + 1 + drawn++ * 13;
            Rect moreRect = new Rect(x + width - 34, rowY - 1, x + width - 3, rowY + 11);
            drawTinyStat(graphics, x, rowY, width - 38,
                    CloverTransformationWheelScreen.formName(form),
                    CloverTransformationWheelScreen.formActive(form) ? "Active" : "Unlocked");
            drawSmallInfoButton(graphics, moreRect);
            spellDetailButtons.add(new SpellDetailButton(moreRect, true, form));
        }
        graphics.disableScissor();
        // When no transformation matches this magic, show an explicit empty-state marker
        // instead of leaving a blank section.
        if (count == 0) {
            graphics.drawString(font, "None for this magic.", x + 4, y + 18, -9811158, false);
        }
    }

    /**
     * Counts the same rows that drawTransformations can list: matching transformations (locked or
     * not), the dark magic extra row, and present union forms 101..103.
     */
    private int visibleTransformationCount(int magicType) {
        int count = 0;
        for (int transformation = 0; transformation < CloverTransformationData.transformationCount();
                transformation++) {
            if (CloverTransformationClientState.matchesMagic(transformation, magicType)) {
                count++;
            }
        }
        if (isDarkMagic(magicType)) {
            count++;
        }
        for (int form = 101; form <= 103; form++) {
            if (CloverBondClientState.unionForm(form) != null) {
                count++;
            }
        }
        return count;
    }

    private int transformationRows(Rect rect) {
        // Floor division of the list height by the 13px row pitch, never less than one row.
        return Math.max(1, rect.height() / 13);
    }

    private void drawSmallInfoButton(GuiGraphics graphics, Rect rect) {
        graphics.fill(rect.left, rect.top, rect.right, rect.bottom, -865187803);
        graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, -2049942);
        graphics.fill(rect.left, rect.bottom - 1, rect.right, rect.bottom, -12769771);
        graphics.drawCenteredString(font, "More", (rect.left + rect.right) / 2, rect.top + 2, -6223);
    }

    private void openSpellDetails(SpellDetailButton button) {
        List<SpellDetailEntry> entries = spellDetailEntries();
        for (int i = 0; i < entries.size(); i++) {
            SpellDetailEntry entry = entries.get(i);
            // Entries are matched on both the transformation flag and the index, because spell and
            // transformation indices share the same number range. If no entry matches, the modal
            // stays closed.
            if (entry.transformation == button.transformation && entry.index == button.index) {
                spellDetailsEntryIndex = i;
                detailScroll = 0;
                spellDetailsOpen = true;
                return;
            }
        }
    }

    private void cycleSpellDetails(int direction) {
        List<SpellDetailEntry> entries = spellDetailEntries();
        if (entries.isEmpty()) {
            spellDetailsOpen = false;
            return;
        }
        // floorMod wraps in both directions. With 5 entries, index 0 and direction -1 gives 4.
        spellDetailsEntryIndex = Math.floorMod(spellDetailsEntryIndex + direction, entries.size());
    }

    /**
     * The list is rebuilt on every call in this order: listed spells, unlocked matching
     * transformations, the dark magic extra, then union forms. A stored position can point at a
     * different entry after unlock state changes, so callers clamp or recheck it.
     */
    private List<SpellDetailEntry> spellDetailEntries() {
        List<SpellDetailEntry> entries = new ArrayList<>();
        // Falls back to the grimoire's own magic when the selected type is not valid.
        int magicType = validMagicType(selectedSpellMagicType) ? selectedSpellMagicType : grimoireMagicType();
        int spellCount = CloverClientSettings.listedSpellCount(magicType);
        for (int orderIndex = 0; orderIndex < spellCount; orderIndex++) {
            int spell = CloverClientSettings.cycleSpellAt(magicType, orderIndex);
            String name = CloverMagicData.spellName(magicType, spell);
            // The item lookup uses the raw spell name, while the displayed name may differ.
            entries.add(new SpellDetailEntry(false, spell, CloverMagicClientState.displaySpellName(magicType, spell), spellItem(name)));
        }
        for (int transformation = 0; transformation < CloverTransformationData.transformationCount(); transformation++) {
            if (CloverMagicClientState.isTransformationUnlocked(transformation)
                    && CloverTransformationClientState.matchesMagic(transformation, magicType)) {
                entries.add(new SpellDetailEntry(true, transformation,
                        CloverTransformationData.transformationName(transformation), ItemStack.EMPTY));
            }
        }
        if (isDarkMagic(magicType)) {
            entries.add(new SpellDetailEntry(true, 5,
                    CloverTransformationData.transformationName(5),
                    new ItemStack((ItemLike) IxnetixModItems.KIKONGAN.get())));
        }
        for (int form = 101; form <= 103; form++) {
            if (CloverBondClientState.unionForm(form) != null) {
                entries.add(new SpellDetailEntry(true, form,
                        CloverTransformationWheelScreen.formName(form), ItemStack.EMPTY));
            }
        }
        return entries;
    }

    private ItemStack spellItem(String spellName) {
        // Only these exact names get an icon. Any other name yields EMPTY, which makes the modal
        // skip the icon and widen the text.
        return switch (spellName) {
            case "Demon-Slayer Sword" -> new ItemStack((ItemLike) IxnetixModItems.DEMON_SLAYER.get());
            case "Demon Dweller" -> new ItemStack((ItemLike) IxnetixModItems.DEMON_DWELLER.get());
            case "Demon-Destroyer Sword" -> new ItemStack((ItemLike) IxnetixModItems.DEMON_DESTROYER.get());
            case "Demon Slasher Katana" -> new ItemStack((ItemLike) IxnetixModItems.DEMON_SLASHER.get());
            case "Black Divider" -> new ItemStack((ItemLike) IxnetixModItems.BLACK_DIVIDER.get());
            default -> ItemStack.EMPTY;
        };
    }

    private void drawSpellDetailsModal(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        List<SpellDetailEntry> entries = spellDetailEntries();
        if (entries.isEmpty()) {
            spellDetailsOpen = false;
            return;
        }
        // Clamps the index because the entry list may have shrunk since the index was stored.
        spellDetailsEntryIndex = Mth.clamp(spellDetailsEntryIndex, 0, entries.size() - 1);
        SpellDetailEntry entry = entries.get(spellDetailsEntryIndex);

        graphics.fill(0, 0, width, height, -1509949440);
        // Width is held between 280 and 440. A 600px-wide layout gives 440, and a 300px one gives
        // 280.
        int panelWidth = Math.min(440, Math.max(280, layout.right - layout.left - 100));
        int panelHeight = Math.min(280, Math.max(190, layout.bottom - layout.top - 70));
        int left = width / 2 - panelWidth / 2;
        int top = height / 2 - panelHeight / 2;
        int right = left + panelWidth;
        int bottom = top + panelHeight;
        graphics.fill(left - 7, top + 7, right + 7, bottom + 9, -1440475891);
        graphics.fill(left, top, right, bottom, -1320532);
        graphics.fill(left, top, right, top + 3, -4617405);
        graphics.fill(left, bottom - 3, right, bottom, -6656203);
        graphics.fill(left + 8, top + 8, right - 8, top + 9, 1721397045);
        // The header and item stay outside the scrolled description.
        graphics.drawCenteredString(font, fit(entry.name, panelWidth - 36), width / 2,
                top + 18, -14214383);
        graphics.fill(left + 20, top + 34, right - 20, top + 36, 1434738476);
        if (!entry.item.isEmpty()) {
            graphics.pose().pushPose();
            float scale = 2.0F;
            // Z 120 draws the item above the panel fills. At scale 2 a 16px item covers 32px,
            // which is why the text shifts right when an item is present.
            graphics.pose().translate(left + 25.0F, top + 49.0F, 120.0F);
            graphics.pose().scale(scale, scale, scale);
            graphics.renderItem(entry.item, 0, 0);
            graphics.pose().popPose();
        }
        int buttonY = bottom - 31;
        drawSpellDetailText(graphics, entry, left, top, right, buttonY);
        spellDetailsBackRect = new Rect(left + 18, buttonY, left + 94, buttonY + 20);
        spellDetailsCloseRect = new Rect(width / 2 - 38, buttonY, width / 2 + 38, buttonY + 20);
        spellDetailsNextRect = new Rect(right - 94, buttonY, right - 18, buttonY + 20);
        drawModalButton(graphics, spellDetailsBackRect, "Back", spellDetailsBackRect.contains(mouseX, mouseY));
        drawModalButton(graphics, spellDetailsCloseRect, "Close", spellDetailsCloseRect.contains(mouseX, mouseY));
        drawModalButton(graphics, spellDetailsNextRect, "Next", spellDetailsNextRect.contains(mouseX, mouseY));
    }

    private void drawSpellDetailText(GuiGraphics graphics, SpellDetailEntry entry,
            int left, int top, int right, int buttonY) {
        List<String> paragraphs = spellDetailParagraphs(validMagicType(selectedSpellMagicType)
                ? selectedSpellMagicType : grimoireMagicType(), entry);
        int y = top + 47;
        int lineIndex = 0;
        int width = right - left - (entry.item.isEmpty() ? 40 : 86);
        int x = left + (entry.item.isEmpty() ? 20 : 66);
        // This is the number of 10px text rows that fit between the text top and the buttons.
        int rows = Math.max(1, (buttonY - y) / 10);
        for (int index = 0; index < paragraphs.size(); index++) {
            for (String line : wrapText(paragraphs.get(index), width, Integer.MAX_VALUE)) {
                // Every wrapped line advances lineIndex, even when it is scrolled out of view, so
                // the total line count is known for detailMaxScroll.
                int row = lineIndex++ - detailScroll;
                if (row >= 0 && row < rows) {
                    graphics.drawString(font, line, x, y + row * 10,
                            index == 0 ? -9811158 : -14214383, false);
                }
            }
        }
        // With 30 wrapped lines and 15 rows, the maximum scroll is 15. With content that fits, the
        // maximum is 0.
        detailMaxScroll = Math.max(0, lineIndex - rows);
        detailScroll = Math.min(detailMaxScroll, detailScroll);
    }

    private record Layout(
            int left,
            int top,
            int right,
            int bottom,
            int centerX
    ) {
        private static final Layout EMPTY = new Layout(0, 0, 0, 0, 0);
    }

    private record Rect(int left, int top, int right, int bottom) {
        private static final Rect EMPTY = new Rect(0,0,0,0);
        /**
         * Left and top edges are inclusive, and right and bottom are exclusive, so adjacent rects
         * never both claim a point.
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

    private record SpellDetailButton(Rect rect, boolean transformation, int index) {
    }

    private record SpellDetailEntry(boolean transformation, int index, String name, net.minecraft.world.item.ItemStack item) {
    }
}
