package net.ixnetix.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverBondStatusPayload;
import net.ixnetix.network.CloverSquadActionPayload;
import net.ixnetix.network.CloverUndineAppearancePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public class CloverGrimoireScreen extends Screen {
    /**
     * Enum order sets both tab order and cycling order.
     */
    private static final Page[] PAGES = Page.values();

    private enum Page {
        OVERVIEW("Overview"),
        INVENTORY("Inventory"),
        STATS("Stats"),
        MASTERY("Mastery"),
        SKILLS("Skills"),
        SPELLS("Spells"),
        QUESTS("Quests"),
        MISSIONS("Missions"),
        EVENTS("Events"),
        BLACK_MARKET("Black Market"),
        SQUAD("Squad"),
        PARTY("Party"),
        CODEX("Work in Progress"),
        KINGDOMS("Kingdoms"),
        BONDS("Bonds"),
        SETTINGS("Settings");
        private final String label;
        Page(String label) { this.label = label; }
    }

    private Page page = Page.OVERVIEW;
    private int ticksOpen;
    private boolean firstScaleSetup;
    private int selectedBond;
    private Rect bondPowerRect = new Rect(0,0,0,0);
    private Rect undineFamiliarRect = Rect.EMPTY;
    private Rect undineRealRect = Rect.EMPTY;
    private Rect undineVisibilityRect = Rect.EMPTY;
    private boolean undineVisible;
    private int bondScroll;
    private int bondMaxScroll;
    private final List<MissionTabButton> bondRows = new ArrayList<>();
    private final CloverKingdomMapPage kingdomMap = new CloverKingdomMapPage();
    private boolean spellDetailsOpen;
    private int questTab;
    private String squadNameDraft = "";
    private boolean squadNameFocused;
    private String squadChatDraft = "";
    private boolean squadChatFocused;
    private Layout layout = Layout.EMPTY;

    private record Layout(int left, int top, int right, int bottom, int centerX) {
        private static final Layout EMPTY = new Layout(0, 0, 0, 0, 0);
    }

    private record Rect(int left, int top, int right, int bottom) {
        private static final Rect EMPTY = new Rect(0, 0, 0, 0);

        boolean contains(double x, double y) {
            // The rectangle is half-open: the right and bottom edges are outside, so EMPTY
            // contains no point.
            return x >= left && x < right && y >= top && y < bottom;
        }

        int width() { return right - left; }
        int height() { return bottom - top; }
    }

    private record MissionTabButton(Rect rect, int tab) {}

    private final CloverSocialPanel socialPanel = new CloverSocialPanel();

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While this flag is set every key is swallowed, including Escape, so the screen cannot be
        // closed or navigated.
        if (firstScaleSetup) return true;
        if (page == Page.PARTY && socialPanel.key(keyCode, scanCode, modifiers)) return true;
        if (spellDetailsOpen) {
            // Key codes are GLFW: 256 Escape, 71 G, 263/262 left/right arrows, 65/68 A/D. The
            // overlay consumes all keys, so page cycling and closing do not happen underneath it.
            if (keyCode == 256 || keyCode == 71) spellDetailsOpen = false;
            else if (keyCode == 263 || keyCode == 65) cycleSpellDetails(-1);
            else if (keyCode == 262 || keyCode == 68) cycleSpellDetails(1);
            return true;
        }
        if (squadChatFocused) {
            // 259 Backspace drops one character, 261 Delete clears the whole draft, and 257/335
            // are Enter and keypad Enter. Escape only drops focus; it does not close the screen.
            if (keyCode == 259 && !squadChatDraft.isEmpty()) squadChatDraft = squadChatDraft.substring(0, squadChatDraft.length() - 1);
            else if (keyCode == 261) squadChatDraft = "";
            else if (keyCode == 257 || keyCode == 335) submitSquadChat();
            else if (keyCode == 256) squadChatFocused = false;
            return true;
        }
        if (squadNameFocused) {
            if (keyCode == 259 && !squadNameDraft.isEmpty()) squadNameDraft = squadNameDraft.substring(0, squadNameDraft.length() - 1);
            else if (keyCode == 261) squadNameDraft = "";
            else if (keyCode == 257 || keyCode == 335) { PacketDistributor.sendToServer(new CloverSquadActionPayload(0, -1, squadNameValue())); squadNameFocused = false; }
            else if (keyCode == 256) squadNameFocused = false;
            return true;
        }

        // G closes the grimoire only when no text field or overlay has taken the key above.
        if (keyCode == 71) {
            onClose();
            return true;
        }
        if (keyCode == 263 || keyCode == 65) {
            cyclePage(-1);
            return true;
        }
        if (keyCode == 262 || keyCode == 68) {
            cyclePage(1);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (page == Page.PARTY && socialPanel.typed(codePoint, modifiers)) return true;
		if (spellDetailsOpen) return true;
        if (squadChatFocused) {
            // Characters past 160 are dropped. The return is outside the if, so every character is
            // consumed while the field has focus.
            if (isSquadChatChar(codePoint) && squadChatDraft.length() < 160) squadChatDraft += codePoint; return true;
        }
        if (squadNameFocused) {
            // The squad name is capped at 28 characters, and rejected characters are still
            // consumed.
            if (isSquadNameChar(codePoint) && squadNameDraft.length() < 28) squadNameDraft += codePoint; return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the grimoire is open.
        return false;
    }

    private Layout activeLayout() {
        // A right edge of 0 marks a layout that was never built; in that case a fresh one is
        // computed on each call without being stored.
        return layout.right == 0 ? buildLayout() : layout;
    }

    private void setPageOrOpen(Page nextPage) {
        if (firstScaleSetup) return;
        // A locked Bonds page is ignored before focus is cleared, so typing focus is kept.
        if (nextPage == Page.BONDS && !CloverBondClientState.unlocked()) return;
        squadNameFocused = false; squadChatFocused = false;
        // Codex clears focus but never becomes the current page.
        if (nextPage == Page.CODEX) return;
        if (nextPage == Page.SKILLS) {
            // Skills replaces this screen, so page stays unchanged.
            Minecraft.getInstance().setScreen(new CloverSkillTreeHubScreen(grimoireMagicType()));
            return;
        }
        page = nextPage;
        firstScaleSetup = false;
        if (nextPage == Page.PARTY || nextPage == Page.SETTINGS) CloverSocialPanel.send("refresh", "");
    }

    private void cyclePage(int direction) {
        for (int offset = 1; offset <= PAGES.length; offset++) {
            // floorMod wraps negative steps, so going left from OVERVIEW (ordinal 0) lands on
            // SETTINGS. The loop stops after PAGES.length tries.
            Page next = PAGES[Math.floorMod(page.ordinal() + direction * offset, PAGES.length)];
            // This check matches the filtering in setPageOrOpen. Without it, cycling onto CODEX or
            // a locked BONDS would stop there and do nothing. SKILLS is not skipped, so cycling
            // onto it opens the skill tree screen instead.
            if (next == Page.CODEX || next == Page.BONDS && !CloverBondClientState.unlocked()) continue;
            setPageOrOpen(next);
            return;
        }
    }

    private Layout buildLayout() {
        int tabWidth = tabWidth();
        int minLeft = tabWidth + 8;
        int maxBookWidth = Math.max(220, width - minLeft - 4);
        int bookWidth = Math.min(620, maxBookWidth);
        int bookHeight = Math.min(342, Math.max(220, height - 20));
        // On screens at least 700 wide the book is pushed 18 px right of center to give the tab
        // column room. With width 854 and height 480: bookWidth 620, desiredLeft 117 + 18 = 135,
        // which is inside the clamp range 108..230, so left = 135, top = 69 and centerX = 445.
        int desiredLeft = (width - bookWidth) / 2 + (width >= 700 ? 18 : 0);
        int left = Mth.clamp(desiredLeft, minLeft, Math.max(minLeft, width - bookWidth - 4));
        // The book is shrunk to stay 4 px inside the right edge, but never below 220. At width
        // 300, left is clamped to 108 and the 220-wide book still reaches 328.
        if (left + bookWidth > width - 4) bookWidth = Math.max(220, width - left - 4);
        int top = (height - bookHeight) / 2;
        return new Layout(left, top, left + bookWidth, top + bookHeight, left + bookWidth / 2);
    }

    private float openingProgress(float partialTick) {
        if (!CloverClientSettings.showGrimoireOpeningAnimation()) {
            return 1.0F;
        }

        // This is a smoothstep over 30 ticks. A raw value of 0.25 gives 0.15625 and 0.5 gives 0.5.
        float raw = Mth.clamp((ticksOpen + partialTick) / 30.0F, 0.0F, 1.0F);
        return raw * raw * (3.0F - 2.0F * raw);
    }

    private void drawBookShadow(GuiGraphics graphics, Layout layout) {
        graphics.fill(layout.left + 8, layout.top + 10, layout.right + 8, layout.bottom + 10, 0x77000000);
    }

    private void drawBookPages(GuiGraphics graphics, Layout layout) {
        graphics.fill(layout.left, layout.top, layout.right, layout.bottom, -1433505472);
        graphics.fill(layout.left + 4, layout.top + 4, layout.centerX - 2, layout.bottom - 4, -1320532);
        graphics.fill(layout.centerX + 2, layout.top + 4, layout.right - 4, layout.bottom - 4, -1320532);
        graphics.fill(layout.centerX - 2, layout.top + 6, layout.centerX + 2, layout.bottom - 6, -1434889183);
        graphics.fill(layout.left + 12, layout.top + 16, layout.centerX - 14, layout.top + 18, 1151892793);
        graphics.fill(layout.centerX + 14, layout.top + 16, layout.right - 12, layout.top + 18, 1151892793);
        graphics.fill(layout.left + 12, layout.bottom - 18, layout.centerX - 14, layout.bottom - 16, 1151892793);
        graphics.fill(layout.centerX + 14, layout.bottom - 18, layout.right - 12, layout.bottom - 16, 1151892793);
    }

    private Page[] visiblePages() {
        // Tab indices follow this array, not Page.ordinal(), so every tab after Bonds shifts up by
        // one while Bonds is locked.
        return CloverBondClientState.unlocked() ? PAGES : Arrays.stream(PAGES).filter(p -> p != Page.BONDS).toArray(Page[]::new);
    }

    private void drawTabs(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        Page[] pages = visiblePages();
        for (int i = 0; i < pages.length; i++) {
            Rect rect = tabRect(layout, i);
            boolean selected = pages[i] == page;
            boolean hovered = rect.contains(mouseX, mouseY);
            boolean disabled = pages[i] == Page.CODEX;
            int bg = disabled ? -11713221 : selected ? -2577848 : hovered ? -4091840 : -9615836;
            graphics.fill(rect.left, rect.top, rect.right, rect.bottom, bg);
            graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, disabled ? -9081759 : selected ? -11174 : -4879547);
            graphics.drawString(font, fit(pages[i].label, rect.width() - 8), rect.left + 4, rect.top + Math.max(2, (rect.height() - font.lineHeight) / 2), disabled ? -4673886 : selected ? -15594746 : -6230, false);
        }
    }

    private Rect tabRect(Layout layout, int index) {
        int tabWidth = tabWidth();
        int tabHeight = tabHeight(layout);
        int tabGap = tabGap(layout);
        int tabLeft = Math.max(4, layout.left - tabWidth - 4);
        int tabTop = layout.top + 10 + index * (tabHeight + tabGap);
        return new Rect(tabLeft, tabTop, tabLeft + tabWidth, tabTop + tabHeight);
    }

    private int tabWidth() {
        return 100;
    }
    private int tabHeight(Layout layout) {
        int available = Math.max(1, layout.bottom - layout.top - 24);
        // Each tab gets an equal share of the book height minus 24, after the gaps, clamped to
        // 12..20 px. At bookHeight 342 with 16 tabs: (318 - 15 * 3) / 16 = 17. At 220 the share is
        // 11 and is raised to 12, so the column takes 207 px against 196 available.
        int count = visiblePages().length; return Mth.clamp((available - Math.max(0, count - 1) * tabGap(layout)) / count, 12, 20);
    }
    private int tabGap(Layout layout) {
        return layout.bottom - layout.top < 300 ? 1 : 3;
    }

    private void drawCurrentPage(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        int magicType = grimoireMagicType();
        String leftTitle = leftPageTitle();
        if (!leftTitle.isEmpty()) drawTitle(graphics, (layout.left + layout.centerX) / 2, layout.top + 22, leftTitle);
        if (page == Page.SPELLS) drawSpellMagicList(graphics, layout, mouseX, mouseY);
        else if (page == Page.OVERVIEW) drawGrimoireList(graphics, layout, magicType, true, mouseX, mouseY);
        else if (page == Page.CODEX) drawCodexIndex(graphics, layout, mouseX, mouseY);
        else if (page == Page.QUESTS) drawQuestOverview(graphics, layout);
        else if (page == Page.MISSIONS) drawSquadMissions(graphics, layout);
        else if (page == Page.BLACK_MARKET) drawBlackMarketInfo(graphics, layout);
        drawTitle(graphics, (layout.centerX + layout.right) / 2, layout.top + 22, page.label);

        switch (page) {
            case OVERVIEW -> drawOverview(graphics, layout, magicType, mouseX, mouseY);
            case INVENTORY -> drawInventory(graphics, layout, mouseX, mouseY);
            case STATS -> drawStats(graphics, layout, magicType, mouseX, mouseY);
            case MASTERY -> drawMastery(graphics, layout, "anti_magic".equals(CloverMagicData.magicId(magicType)));
            case SKILLS -> drawSkills(graphics, layout);
            case SPELLS -> drawSpells(graphics, layout);
            case QUESTS -> drawQuests(graphics, layout);
            case MISSIONS -> drawMissions(graphics, layout);
            case EVENTS -> drawEvents(graphics, layout);
            case BLACK_MARKET -> drawBlackMarket(graphics, layout, mouseX, mouseY);
            case SQUAD -> drawSquad(graphics, layout);
            case PARTY -> socialPanel.render(graphics, font, layout.left, layout.top, layout.centerX, layout.right, layout.bottom, mouseX, mouseY);
            case CODEX -> drawCodex(graphics, layout, magicType);
            case KINGDOMS -> kingdomMap.render(graphics, font, layout.left, layout.top, layout.centerX, layout.right, layout.bottom);
            case BONDS -> drawBonds(graphics, layout, mouseX, mouseY);
            case SETTINGS -> drawSettings(graphics, layout);
        }
    }

    private String leftPageTitle() {
        return switch (page) {
            case OVERVIEW -> "Your Grimoires";
            case INVENTORY -> "Character";
            case STATS -> "Main Stats";
            case SPELLS -> "Magic Index";
            case QUESTS -> questTab == 0 ? "Story Path" : "Skill Training";
            case MISSIONS -> "Squad Missions";
            case BLACK_MARKET -> "Auction Rules";
            case CODEX -> "Codex Index";
            case KINGDOMS -> "Kingdom Map";
            case BONDS -> "Your Bonds";
            default -> "";
        };
    }

    private void drawBonds(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        List<CloverBondStatusPayload.Entry> entries = CloverBondClientState.entries();
        if (entries.isEmpty()) return;
        // This keeps the selection valid when the bond list shrinks between frames.
        selectedBond = Mth.clamp(selectedBond, 0, entries.size() - 1);
        int left = layout.left + 18;
        int top = layout.top + 48;
        int leftWidth = layout.centerX - left - 16;
        // Rows share the space below the list top evenly. They are capped at 26 px when there are
        // more than 3 entries (38 otherwise) and never drop below 17. The second text line is
        // drawn only at 24 px or more.
        int rowHeight = Math.min(entries.size() > 3 ? 26 : 38, Math.max(17, (layout.bottom - 34 - top) / entries.size()));

        // Bond list on the left page
        for (int i = 0; i < entries.size(); i++) {
            CloverBondStatusPayload.Entry entry = entries.get(i);
            int y = top + i * rowHeight;
            Rect rect = new Rect(left, y, left + leftWidth, y + rowHeight - 4);
            graphics.fill(rect.left, rect.top, rect.right, rect.bottom, i == selectedBond ? 1147815979 : 409618475);
            graphics.fill(rect.left, rect.top, rect.left + 3, rect.bottom, entry.color());
            graphics.drawString(font, fit(entry.name(), leftWidth - 16), left + 8, y + (rowHeight > 26 ? 5 : 3), -14214383, false);
            if (rowHeight >= 24) {
                graphics.drawString(font, fit(entry.kind() + " / " + entry.affinity(), leftWidth - 16), left + 8, y + (rowHeight > 26 ? 19 : 13), -9811158, false);
            }
            bondRows.add(new MissionTabButton(rect, i));
        }

        CloverBondStatusPayload.Entry entry = entries.get(selectedBond);
        bondPowerRect = new Rect(left, layout.bottom - 25, left + leftWidth, layout.bottom - 7);
        graphics.fill(bondPowerRect.left, bondPowerRect.top, bondPowerRect.right, bondPowerRect.bottom, 1433028651);
        // Liebe shows the selected power as a percentage, Devil bonds show no number, and every
        // other bond shows compatibility.
        String powerLabel = entry.name().equals("Liebe") ? "Liebe bond: " + entry.selectedPower() + "% | Contract & familiar"
                : entry.kind().equals("Devil") ? "Union abilities"
                : "Bond compatibility: " + entry.selectedPower() + "%";
        graphics.drawCenteredString(font, powerLabel, left + leftWidth / 2, layout.bottom - 20, -14214383);

        // Appearance panel below the list, only when there is room for it
        int portraitTop = top + entries.size() * rowHeight + 10;
        boolean undine = entry.name().equals("Undine");
        int twin = twinAspect(entry);
        boolean hasAppearanceControls = undine || twin == 1 || twin == 2;
        // When the bond has appearance controls, 63 px is kept below the panel instead of 88.
        int portraitBottom = Math.min(portraitTop + 132, layout.bottom - (hasAppearanceControls ? 63 : 88));
        // The minimum panel height depends on the bond: Undine 62, a single twin aspect 86, the
        // union 50, others 42. If there is too little room, Undine and the twins draw their
        // appearance on the right page instead. Liebe and other bonds simply show no panel.
        boolean showPortraitPanel = portraitBottom - portraitTop >= (undine ? 62 : hasAppearanceControls ? 86 : twin == 3 ? 50 : 42);
        if (showPortraitPanel) {
            graphics.fill(left, portraitTop, left + leftWidth, portraitBottom, 408173864);
            graphics.renderOutline(left, portraitTop, leftWidth, portraitBottom - portraitTop, -2005378505);
            graphics.drawString(font, "Appearance", left + 8, portraitTop + 7, -9811158, false);
            if (undine) drawUndineAppearance(graphics, left, leftWidth, portraitTop, portraitBottom, entry, mouseX, mouseY);
            else if (twin != 0) drawTwinAppearance(graphics, left, leftWidth, portraitTop, portraitBottom, twin, entry, mouseX, mouseY);
            else if (entry.name().equals("Liebe")) CloverLiebeBondScreen.portrait(graphics, left + 8, portraitTop + 18, left + leftWidth - 8, portraitBottom - 3, !entry.powerStatus().endsWith("_real"));
            else graphics.drawCenteredString(font, "Appearance unavailable", left + leftWidth / 2, (portraitTop + portraitBottom) / 2, -9811158);
        }
        // Math.max keeps the attribute text below the list when portraitBottom is above
        // portraitTop because the panel was skipped.
        int infoY = Math.max(portraitTop, portraitBottom) + 10;
        infoY = drawBondText(graphics, "Attribute: " + entry.affinity(), left, infoY, leftWidth, -14214383) + 4;
        drawBondText(graphics, entry.kind() + " bond / " + entry.name(), left, infoY, leftWidth, -9811158);

        // Details on the right page; appearance moves here when the left page has no room
        int x = layout.centerX + 18;
        int width = layout.right - x - 18;
        int bottom = layout.bottom - 30;
        int detailsTop = top;
        if (undine && !showPortraitPanel) {
            graphics.drawString(font, "Appearance", x + 6, top + 4, -9811158, false);
            drawUndineAppearance(graphics, x, width, top, top + 58, entry, mouseX, mouseY);
            detailsTop += 60;
        }
        if (twin != 0 && !showPortraitPanel) {
            // The moved panel takes half of the detail height, held between 86 (or 50 without
            // controls) and 120.
            int panelHeight = Math.min(120, Math.max(hasAppearanceControls ? 86 : 50, (bottom - top) / 2));
            graphics.drawString(font, "Appearance", x + 6, top + 4, -9811158, false);
            drawTwinAppearance(graphics, x, width, top, top + panelHeight, twin, entry, mouseX, mouseY);
            detailsTop += panelHeight + 4;
        }
        // The scissor clips the scrolled details to the right page below any appearance panel. It
        // must be paired with the disableScissor after the details.
        enableBookScissor(graphics, x, detailsTop, x + width, bottom);
        int y = detailsTop - bondScroll;
        y = drawBondText(graphics, entry.name(), x, y, width, -14214383) + 5;
        y = drawBondText(graphics, entry.description(), x, y, width, -9811158) + 8;
        y = drawBondText(graphics, "Status: " + entry.status(), x, y, width, -14214383) + 8;
        if (entry.goal() > 0) {
            y = drawBondText(graphics, "Bond compatibility: " + entry.progress() + "%", x, y, width, -14214383) + 5;
            CloverResourceBarRenderer.drawHorizontal(graphics, x, y, width, 10, Mth.clamp(entry.progress() / 100.0F, 0.0F, 1.0F));
            y += 23;
        }
        y = drawBondText(graphics, entry.objective(), x, y, width, -9811158) + 10;
        y = drawBondText(graphics, entry.ability(), x, y, width, -14214383) + 4;
        if (entry.saintGoal() > 0) {
            y += 8;
            y = drawBondText(graphics, "Saint Stage", x, y, width, -14214383) + 4;
            y = drawBondText(graphics, "Mastery: " + entry.saintProgress() + " / " + entry.saintGoal(), x, y, width, -14214383) + 3;
            graphics.fill(x, y, x + width, y + 6, 1430927398);
            // saintGoal is checked to be positive above, and the float cast avoids integer
            // division. For example, 3 / 8 fills 0.375 of the width.
            graphics.fill(x, y, x + (int) (width * Mth.clamp((float) entry.saintProgress() / entry.saintGoal(), 0.0F, 1.0F)), y + 6, -2708922);
            y += 14;
            y = drawBondText(graphics, entry.saintRequirement(), x, y, width, -9811158) + 6;
            y = drawBondText(graphics, entry.powerStatus(), x, y, width, -14214383) + 4;
        }
        graphics.disableScissor();
        // y + bondScroll is where the details end without scrolling. If they end at 400 and bottom
        // is 380, the scroll limit is 20; if they fit, it is 0.
        bondMaxScroll = Math.max(0, y + bondScroll - bottom);
        // This pulls the scroll back when switching to a bond with shorter details, so the text
        // does not start above the visible area.
        bondScroll = Math.min(bondScroll, bondMaxScroll);
        if (bondMaxScroll > 0) graphics.drawString(font, "Scroll for details", x, bottom + 6, -9811158, false);
    }

    private CloverUndineAppearancePayload.Action undineActionAt(double x, double y) {
        // The visibility button sends the opposite of the current state. It is tested first, so it
        // takes priority if rectangles overlap.
        if (undineVisibilityRect.contains(x, y)) return undineVisible ? CloverUndineAppearancePayload.Action.HIDE : CloverUndineAppearancePayload.Action.SHOW;
        if (undineRealRect.contains(x, y)) return CloverUndineAppearancePayload.Action.REAL;
        if (undineFamiliarRect.contains(x, y)) return CloverUndineAppearancePayload.Action.FAMILIAR;
        return null;
    }

    // 1 and 2 are the single twin aspects, 3 the joined union, 0 no twin bond
    private static int twinAspect(CloverBondStatusPayload.Entry entry) {
        return switch (entry.name()) {
            case "Lilith" -> 1;
            case "Naamah" -> 2;
            case "Twin Devil Union" -> 3;
            default -> 0;
        };
    }

}
