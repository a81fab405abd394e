package net.ixnetix.client;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import net.ixnetix.network.CloverBlackMarketBidPayload;
import net.ixnetix.network.CloverBondStatusPayload;
import net.ixnetix.network.CloverCopyResponse;
import net.ixnetix.network.CloverMissionActionPayload;
import net.ixnetix.network.CloverProgressionUpgradePayload;
import net.ixnetix.network.CloverQuestActionPayload;
import net.ixnetix.network.CloverSquadActionPayload;
import net.ixnetix.network.CloverUndineAppearancePayload;
import net.ixnetix.progression.CloverSkillQuestData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public class CloverGrimoireScreen extends Screen {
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

        Page(String label) {
            this.label = label;
        }
    }

    private Page page = Page.OVERVIEW;
    private int selectedSpellMagicType;
    private int selectedSpellIndex;
    private int codexScroll;
    private boolean firstScaleSetup;
    private int selectedBond;
    private Rect bondPowerRect = new Rect(0, 0, 0, 0);
    private int bondScroll;
    private int bondMaxScroll;
    private final List<MissionTabButton> bondRows = new ArrayList<>();
    private final CloverKingdomMapPage kingdomMap = new CloverKingdomMapPage();
    private Rect grimoireScaleSlider = Rect.EMPTY;
    private boolean draggingGrimoireScale;
    private int pendingGrimoireScale = 100;
    private double scaleDragPhysicalLeft;
    private double scaleDragPhysicalWidth;
    private int spellScroll;
    private int magicScroll;
    private int transformationScroll;
    private Rect transformationScrollRect = Rect.EMPTY;
    private boolean spellDetailsOpen;
    private int detailScroll;
    private int detailMaxScroll;
    private Rect spellDetailsBackRect = Rect.EMPTY;
    private Rect spellDetailsNextRect = Rect.EMPTY;
    private Rect spellDetailsCloseRect = Rect.EMPTY;
    private int questScroll;
    private boolean draggingQuestScroll;
    private double questScrollGrab;
    private int missionTab;
    private int questTab;
    private int selectedSkillQuest = 100;
    private final List<MissionTabButton> skillQuestRows = new ArrayList<>();
    private final List<MissionTabButton> questTabButtons = new ArrayList<>();
    private int squadMemberScroll;
    private int squadInviteScroll;
    private boolean includeTransformationStats = true;
    private boolean squadNameFocused;
    private boolean squadChatFocused;
    private final List<UpgradeButton> upgradeButtons = new ArrayList<>();
    private final List<MissionButton> missionButtons = new ArrayList<>();
    private final List<MissionTabButton> missionTabButtons = new ArrayList<>();
    private final List<QuestButton> questButtons = new ArrayList<>();
    private final List<SquadButton> squadButtons = new ArrayList<>();
    private final List<CodexButton> codexButtons = new ArrayList<>();
    private final List<SettingsButton> settingsButtons = new ArrayList<>();
    private final List<InventoryButton> inventoryButtons = new ArrayList<>();
    private final List<BlackMarketButton> blackMarketButtons = new ArrayList<>();
    private final List<SpellDetailButton> spellDetailButtons = new ArrayList<>();
    private final CloverSocialPanel socialPanel = new CloverSocialPanel();

    private int playtimeRefreshTicks;

    private record Rect(int left, int top, int right, int bottom) {
        private static final Rect EMPTY = new Rect(0, 0, 0, 0);

        /**
         * Left and top are inclusive and right and bottom exclusive, so adjacent rects never both
         * match a point.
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

    private record Layout(int left, int top, int right, int bottom, int centerX) {
        private static final Layout EMPTY = new Layout(0, 0, 0, 0, 0);
    }

    private record UpgradeButton(Rect rect, int category, int tree, int index) {
    }

    private record MissionButton(Rect rect, int mission, int action) {
    }

    private record MissionTabButton(Rect rect, int tab) {
    }

    private record QuestButton(Rect rect, int quest, int action) {
    }

    private record SquadButton(Rect rect, int action, int mission, String targetUuid) {
    }

    private record CodexButton(Rect rect, int action, int value) {
    }

    private record SettingsButton(Rect rect, int action) {
    }

    private record InventoryButton(Rect rect, int action, int slot) {
    }

    private record BlackMarketButton(Rect rect, int listing, int amount) {
    }

    private record SpellDetailButton(Rect rect, boolean transformation, int index) {
    }

    @Override
    protected void init() {
        super.init();
        requestPlaytime();
        playtimeRefreshTicks = 200;
        // The screen is laid out in the book's own scale, so its logical size shrinks or grows with it.
        width = (int) Math.ceil(Minecraft.getInstance().getWindow().getGuiScaledWidth() / localBookScale());
        height = (int) Math.ceil(Minecraft.getInstance().getWindow().getGuiScaledHeight() / localBookScale());
    }

    private void enableBookScissor(GuiGraphics graphics, int left, int top, int right, int bottom) {
        double scale = localBookScale();
        // Book coordinates are scaled into the GUI space that the scissor uses. Left and top are
        // floored and right and bottom are ceiled, so the clip widens rather than cutting off
        // partial pixels.
        graphics.enableScissor((int) Math.floor(left * scale), (int) Math.floor(top * scale),
                (int) Math.ceil(right * scale), (int) Math.ceil(bottom * scale));
    }

    private double localBookScale() {
        Window window = Minecraft.getInstance().getWindow();
        // The grimoire's own scale for the window size, relative to the vanilla GUI scale. A
        // grimoire scale of 3 with a GUI scale of 2 gives 1.5.
        return CloverGrimoireGuiScale.scale(window.getWidth(), window.getHeight()) / window.getGuiScale();
    }

    public static boolean requiresSquadConfirmation(int action) {
        // Actions that open a yes/no dialog before their packet is sent.
        return action == 7
                || action == 8
                || action == 4
                || action == 5
                || action == 6
                || action == 2
                || action == 10;
    }

    private static String squadConfirmationText(int action) {
        return switch (action) {
            case 7 -> "Leave your squad? You will lose your membership.";
            case 8 -> "Disband this squad for every member? This cannot be undone.";
            case 4 -> "Remove this member from the squad?";
            case 5 ->
                "Promote this member and grant their new rank's permissions?";
            case 6 -> "Demote this member?";
            case 2 -> "Decline this squad invitation?";
            default -> "Abandon this squad mission?";
        };
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // All stored rects are in book coordinates, so the raw mouse position is divided by the
        // book scale first.
        mouseX /= localBookScale();
        mouseY /= localBookScale();
        // During the first scale setup only the scale slider accepts clicks.
        if (firstScaleSetup && !grimoireScaleSlider.contains(mouseX, mouseY)) return true;
        if (button == 0 && page == Page.QUESTS && !spellDetailsOpen) {
            Layout l = activeLayout();
            int top = l.top + 89;
            int bottom = questListBottom(l) - 2;
            // The thumb size divides by questListCount(), so the max > 0 test also keeps an empty
            // list from reaching that division.
            int max = Math.max(0, questListCount() - questVisibleRows(l));
            if (max > 0 && mouseX >= l.right - 23 && mouseX <= l.right - 14 && mouseY >= top && mouseY <= bottom) {
                int h = Math.max(12, bottom - top);
                int thumb = Math.min(h, Math.max(18, h * questVisibleRows(l) / questListCount()));
                // The thumb travels over h - thumb pixels as questScroll goes from 0 to max. With
                // h = 120, 6 visible rows and 20 quests, the thumb is 36 and max is 14, so
                // questScroll 7 puts the thumb 42 pixels down.
                double thumbTop = top + (double) ((h - thumb) * questScroll) / max;
                // Grabbing the thumb keeps the cursor's offset inside it. Clicking elsewhere on
                // the track centres the thumb on the cursor, so it jumps there.
                questScrollGrab = mouseY >= thumbTop && mouseY <= thumbTop + thumb ? mouseY - thumbTop : thumb / 2.0D;
                draggingQuestScroll = true;
                updateQuestScrollbar(mouseY);
                return true;
            }
        }
        // While spell details are open, they take every click with any button. Only the close,
        // back and next areas do anything.
        if (spellDetailsOpen) {
            if (button == 0) {
                if (spellDetailsCloseRect.contains(mouseX, mouseY)) { spellDetailsOpen = false; return true; }
                if (spellDetailsBackRect.contains(mouseX, mouseY)) { cycleSpellDetails(-1); return true; }
                if (spellDetailsNextRect.contains(mouseX, mouseY)) { cycleSpellDetails(1); return true; }
            }
            return true;
        }
        Layout l = activeLayout();
        // Inventory buttons accept right clicks as well, so they are checked before the
        // left-button-only handling below.
        if (page == Page.INVENTORY && (button == 0 || button == 1)) {
            for (InventoryButton b : inventoryButtons) if (b.rect.contains(mouseX, mouseY)) {
                handleInventoryButton(b, button); return true;
            }
        }
        if (button == 0) {
            if (page == Page.OVERVIEW && hasCopyMagic()
                    && copiesButton(l).contains(mouseX, mouseY)) {
                PacketDistributor.sendToServer(CloverCopyResponse.open());
                return true;
            }
            if ((page == Page.PARTY || page == Page.SETTINGS)
                    && socialPanel.click(mouseX, mouseY, button)) return true;
            if (page == Page.KINGDOMS && kingdomMap.click(mouseX, mouseY)) return true;
            if (page == Page.SETTINGS && grimoireScaleSlider.contains(mouseX, mouseY)) {
                draggingGrimoireScale = true;
                if (firstScaleSetup) {
                    firstScaleSetup = false;
                    CloverExplorationScreen.scaleConfirmedThisSession = true;
                    CloverExplorationScreen.send(0, "");
                }
                // Remember the slider track in physical pixels so dragging stays stable while the scale changes.
                double scale = Minecraft.getInstance().getWindow().getGuiScale() * localBookScale();
                scaleDragPhysicalLeft = (grimoireScaleSlider.left + 5) * scale;
                scaleDragPhysicalWidth = Math.max(1, grimoireScaleSlider.width() - 10) * scale;
                updateGrimoireScaleSlider(mouseX);
                return true;
            }
            if (page == Page.STATS && transformationStatsToggleRect(l).contains(mouseX, mouseY)) {
                includeTransformationStats = !includeTransformationStats;
                return true;
            }
            if (page == Page.BONDS) {
                if (clickTwinAppearance(mouseX, mouseY)) return true;
                CloverUndineAppearancePayload.Action action = undineActionAt(mouseX, mouseY);
                if (action != null) {
                    PacketDistributor.sendToServer(new CloverUndineAppearancePayload(action));
                    return true;
                }
            }
            if (page == Page.BONDS && bondPowerRect.contains(mouseX, mouseY)) {
                List<CloverBondStatusPayload.Entry> entries = CloverBondClientState.entries();
                // The index is checked against the current list because the entries can shrink
                // while selectedBond stays the same. Bonds with an empty power key open nothing.
                if (selectedBond < entries.size() && !entries.get(selectedBond).powerKey().isEmpty()) {
                    minecraft.setScreen(entries.get(selectedBond).name().equals("Liebe")
                            ? new CloverLiebeBondScreen(this)
                            : new CloverBondPowerScreen(this, entries.get(selectedBond).name()));
                }
                // The click is consumed even when no screen opens, so it cannot fall through to
                // controls underneath.
                return true;
            }
            if (page == Page.BONDS) {
                for (MissionTabButton b : bondRows) if (b.rect.contains(mouseX, mouseY)) {
                    selectedBond = b.tab;
                    bondScroll = 0;
                    return true;
                }
            }
            // Buttons are checked in this order and the first match wins, so tabs take priority
            // over every page control.
            Page[] pages = visiblePages();
            for (int i = 0; i < pages.length; i++) if (tabRect(l, i).contains(mouseX, mouseY)) {
                setPageOrOpen(pages[i]);
                return true;
            }
            for (UpgradeButton b : upgradeButtons) if (b.rect.contains(mouseX, mouseY)) {
                PacketDistributor.sendToServer(new CloverProgressionUpgradePayload(b.category, b.tree, b.index, upgradeAmount(b)));
                return true;
            }
            for (MissionTabButton b : missionTabButtons) if (b.rect.contains(mouseX, mouseY)) {
                missionTab = b.tab;
                return true;
            }
            for (MissionButton b : missionButtons) if (b.rect.contains(mouseX, mouseY)) {
                PacketDistributor.sendToServer(new CloverMissionActionPayload(b.mission, b.action));
                return true;
            }
            for (MissionTabButton b : questTabButtons) if (b.rect.contains(mouseX, mouseY)) {
                questTab = b.tab;
                questScroll = 0;
                return true;
            }
            for (QuestButton b : questButtons) if (b.rect.contains(mouseX, mouseY)) {
                // Only valid skill-quest ids change the selection; the action packet is sent
                // either way.
                if (CloverSkillQuestData.valid(b.quest)) selectedSkillQuest = b.quest;
                PacketDistributor.sendToServer(new CloverQuestActionPayload(b.quest, b.action));
                return true;
            }
            for (MissionTabButton b : skillQuestRows) if (b.rect.contains(mouseX, mouseY)) {
                selectedSkillQuest = b.tab;
                return true;
            }
            for (BlackMarketButton b : blackMarketButtons) if (b.rect.contains(mouseX, mouseY)) {
                PacketDistributor.sendToServer(new CloverBlackMarketBidPayload(b.listing, b.amount));
                return true;
            }
            for (SquadButton b : squadButtons) if (b.rect.contains(mouseX, mouseY)) {
                // Action 21 stays on the client and submits the chat input instead of sending a
                // squad packet.
                if (b.action == 21) {
                    submitSquadChat();
                    return true;
                }
                // Action 0 takes the typed squad name; every other action carries the button's
                // target UUID.
                String value = b.action == 0 ? squadNameValue() : b.targetUuid;
                // Each action listed in requiresSquadConfirmation needs a matching message in
                // squadConfirmationText. Any listed action without its own case shows the
                // mission-abandon text.
                if (requiresSquadConfirmation(b.action)) {
                    CloverSquadActionPayload packet =
                            new CloverSquadActionPayload(b.action, b.mission, value);
                    Minecraft.getInstance().setScreen(new ConfirmScreen(confirmed -> {
                        // The grimoire is reopened before sending. The packet goes only if the
                        // player confirmed and a connection still exists.
                        Minecraft.getInstance().setScreen(this);
                        if (confirmed && Minecraft.getInstance().getConnection() != null) {
                            PacketDistributor.sendToServer(packet);
                        }
                    }, Component.literal("Confirm squad action"),
                            Component.literal(squadConfirmationText(b.action))));
                } else {
                    PacketDistributor.sendToServer(new CloverSquadActionPayload(
                            b.action, b.mission, value));
                }
                return true;
            }
            for (CodexButton b : codexButtons) if (b.rect.contains(mouseX, mouseY)) {
                handleCodexButton(b);
                return true;
            }
            for (SettingsButton b : settingsButtons) if (b.rect.contains(mouseX, mouseY)) {
                handleSettingsButton(b);
                return true;
            }
            if (page == Page.SPELLS) for (SpellDetailButton b : spellDetailButtons) if (b.rect.contains(mouseX, mouseY)) {
                openSpellDetails(b);
                return true;
            }
            if (page == Page.SPELLS) {
                int type = magicTypeAtSpellListMouse(l, mouseX, mouseY);
                if (type >= 0) {
                    selectedSpellMagicType = type;
                    // Selecting a magic type jumps to its first listed spell. A negative result
                    // falls back to index 0.
                    selectedSpellIndex = Math.max(0, CloverClientSettings.cycleSpellAt(type, 0));
                    spellScroll = 0;
                    transformationScroll = 0;
                    return true;
                }
                int spell = spellAtMouse(l, mouseX, mouseY);
                if (spell >= 0) {
                    selectedSpellIndex = spell;
                    return true;
                }
            }
            if (page == Page.CODEX) {
                int category = codexCategoryAtMouse(l, mouseX, mouseY);
                if (category >= 0) {
                    setCodexCategory(category);
                    return true;
                }
            }
            if (page == Page.SQUAD) {
                if (CloverSquadClientState.inSquad()) {
                    squadNameFocused = false;
                    squadChatFocused = squadChatInputRect(l).contains(mouseX, mouseY);
                    // On the squad page, a click elsewhere clears focus and returns its result
                    // without reaching the base screen. Inside a squad only the chat box can take
                    // focus; outside one only the name box can.
                    return squadChatFocused;
                }
                squadChatFocused = false;
                squadNameFocused = squadNameInputRect(l).contains(mouseX, mouseY);
                return squadNameFocused;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void updateGrimoireScaleSlider(double mouseX) {
        Minecraft minecraft = Minecraft.getInstance();
        double fraction = Mth.clamp((mouseX * minecraft.getWindow().getGuiScale()
                * localBookScale() - scaleDragPhysicalLeft) / scaleDragPhysicalWidth, 0D, 1D);
        // Maps the track onto 50 to 200 percent, so the middle of the track (fraction 0.5) gives
        // 50 + 75 = 125.
        pendingGrimoireScale = 50 + (int) Math.round(fraction * 150.0D);
        if (CloverClientSettings.grimoireGuiScalePercent() != pendingGrimoireScale) {
            CloverClientSettings.previewGrimoireGuiScalePercent(pendingGrimoireScale);
        }
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        mouseX /= localBookScale();
        mouseY /= localBookScale();
        if (button == 0 && draggingQuestScroll) { updateQuestScrollbar(mouseY); return true; }
        if (button == 0 && draggingGrimoireScale) {
            updateGrimoireScaleSlider(mouseX);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private void updateQuestScrollbar(double mouseY) {
        // Switching away from the quest page while dragging ends the drag without moving anything.
        if (page != Page.QUESTS) { draggingQuestScroll = false; return; }
        Layout l = activeLayout();
        int top = l.top + 89;
        int h = Math.max(12, questListBottom(l) - 2 - top);
        int max = Math.max(0, questListCount() - questVisibleRows(l));
        int thumb = Math.min(h, Math.max(18, h * questVisibleRows(l) / questListCount()));
        // This is the inverse of the thumb placement in mouseClicked, clamped to 0..max. With h =
        // 120, thumb = 36 and max = 14, a thumb top 42 pixels down gives 42 * 14 / 84 = 7.
        questScroll = Mth.clamp((int) Math.round((mouseY - top - questScrollGrab) * max / Math.max(1, h - thumb)), 0, max);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingQuestScroll) { draggingQuestScroll = false; return true; }
        if (button == 0 && draggingGrimoireScale) {
            draggingGrimoireScale = false;
            CloverClientSettings.setGrimoireGuiScalePercent(pendingGrimoireScale);
            // Resizing re-runs init(), which recomputes width and height for the committed scale.
            Minecraft.getInstance().resizeDisplay();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void removed() {
        // If the screen closes during a drag, the previewed scale is still saved, but the display
        // is not resized here.
        if (draggingGrimoireScale) {
            CloverClientSettings.setGrimoireGuiScalePercent(pendingGrimoireScale);
            draggingGrimoireScale = false;
        }
        super.removed();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        mouseX /= localBookScale();
        mouseY /= localBookScale();
        // The title list scrolls only after the first scale setup is done.
        if (page == Page.SETTINGS && !firstScaleSetup && socialPanel.scrollTitles(mouseX, mouseY, scrollY)) return true;
        if (spellDetailsOpen) {
            // Only the scroll direction is used. Each wheel step moves details by 2, bonds by 16
            // and lists by one row, clamped to each list's range.
            detailScroll = Mth.clamp(detailScroll - (int) Math.signum(scrollY) * 2, 0, detailMaxScroll);
            return true;
        }
        if (page == Page.BONDS) {
            bondScroll = Mth.clamp(bondScroll - (int) Math.signum(scrollY) * 16, 0, bondMaxScroll);
            return true;
        }
        if (page == Page.SPELLS) {
            Layout l = activeLayout();
            // The transformation area is checked first. The rest of the left half scrolls the
            // magic list, and the right half scrolls the spell list.
            if (transformationScrollRect.contains(mouseX, mouseY)) {
                int count = visibleTransformationCount(selectedSpellMagicType);
                int rows = transformationRows(transformationScrollRect);
                transformationScroll = Mth.clamp(transformationScroll - (int) Math.signum(scrollY), 0, Math.max(0, count - rows));
                return true;
            }
            if (mouseX < l.centerX) {
                magicScroll = Mth.clamp(magicScroll - (int) Math.signum(scrollY), 0, Math.max(0, unlockedMagicCount() - magicListRows(l)));
                return true;
            }
            int count = CloverClientSettings.listedSpellCount(selectedSpellMagicType);
            spellScroll = Mth.clamp(spellScroll - (int) Math.signum(scrollY), 0, Math.max(0, count - spellRows(l)));
            return true;
        }
        if (page == Page.CODEX) {
            codexScroll = Mth.clamp(codexScroll - (int) Math.signum(scrollY), 0,
                    Math.max(0, codexListCount() - codexVisibleRows(activeLayout())));
            return true;
        }
        if (page == Page.QUESTS) {
            Layout l = activeLayout();
            questScroll = Mth.clamp(questScroll - (int) Math.signum(scrollY), 0, Math.max(0, questListCount() - questVisibleRows(l)));
            return true;
        }
        if (page == Page.SQUAD) {
            Layout l = activeLayout();
            if (squadInviteListRect(l).contains(mouseX, mouseY)) {
                List<CloverSquadClientState.InviteTarget> targets = CloverSquadClientState.inviteTargets();
                squadInviteScroll = Mth.clamp(squadInviteScroll - (int) Math.signum(scrollY), 0,
                        Math.max(0, targets.size() - squadInviteRows(l)));
                return true;
            }
            if (squadMemberListRect(l).contains(mouseX, mouseY)) {
                List<CloverSquadClientState.MemberView> members = CloverSquadClientState.members();
                squadMemberScroll = Mth.clamp(squadMemberScroll - (int) Math.signum(scrollY), 0,
                        Math.max(0, members.size() - squadMemberRows(l)));
                return true;
            }
            // Scrolling anywhere else on the squad page is consumed without effect.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

}
