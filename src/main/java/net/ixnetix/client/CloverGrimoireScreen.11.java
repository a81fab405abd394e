package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;
import net.ixnetix.network.CloverQuestTrackingPayload;
import net.ixnetix.progression.CloverBlackMarketData;
import net.ixnetix.progression.CloverMissionData;
import net.ixnetix.progression.CloverQuestData;
import net.ixnetix.progression.CloverSkillQuestData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class CloverGrimoireScreen extends Screen {
    private int missionTab = 0;
    private int questTab;
    private int selectedSkillQuest = 100;
    private final List<MissionTabButton> skillQuestRows = new ArrayList<>();
    private int squadMemberScroll;
    private int squadInviteScroll;
    private boolean squadNameFocused;
    private boolean squadChatFocused;
    private final List<MissionTabButton> missionTabButtons = new ArrayList<>();
    private final List<QuestButton> questButtons = new ArrayList<>();
    private final List<BlackMarketButton> blackMarketButtons = new ArrayList<>();
    private ItemStack hoveredTooltipStack = ItemStack.EMPTY;

    private record Layout(int left, int top, int right, int bottom, int centerX) {
        private static final Layout EMPTY = new Layout(0, 0, 0, 0, 0);
    }

    private record Rect(int left, int top, int right, int bottom) {
        private static final Rect EMPTY = new Rect(0, 0, 0, 0);

        boolean contains(double mouseX, double mouseY) {
            // Right and bottom edges are exclusive, so rects that share an edge never both claim
            // the same pixel.
            return mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
        }

        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }
    }

    private record MissionTabButton(Rect rect, int tab) {
    }

    private record QuestButton(Rect rect, int quest, int action) {
    }

    private record BlackMarketButton(Rect rect, int listing, int amount) {
    }

    /**
     * States 1..3 have names; any other value, including 0 and negatives, shows as Locked.
     */
    private String questStatusText(int state) {
        return switch (state) {
            case 1 -> "Available";
            case 2 -> "Ready";
            case 3 -> "Completed";
            default -> "Locked";
        };
    }

    private int questStatusColor(int state) {
        return switch (state) {
            case 1 -> 0xFF845F2C;
            case 2 -> 0xFF7D4CD8;
            case 3 -> 0xFF2F8D3C;
            default -> 0xFF6B737D;
        };
    }

    private String questRewardText(int quest) {
        String reward = CloverQuestData.rewardXp(quest) + " XP / " + CloverQuestData.rewardYul(quest) + " Yul / "
                + CloverQuestData.rewardReputation(quest) + " Rep";
        if (CloverQuestData.rewardMerit(quest) > 0) {
            reward += " / " + CloverQuestData.rewardMerit(quest) + " Merit";
        }
        String points = questPointRewardText(quest);
        // Point rewards are appended only when at least one point type is above zero.
        return points.isEmpty() ? reward : reward + " / " + points;
    }

    /**
     * Returns one or two lines. The second line appears only when there is merit or point rewards.
     */
    private List<String> questRewardLines(int quest, int width) {
        List<String> lines = new ArrayList<>();
        lines.add(fit(CloverQuestData.rewardXp(quest) + " XP / " + CloverQuestData.rewardYul(quest) + " Yul / "
                + CloverQuestData.rewardReputation(quest) + " Rep", width));
        List<String> parts = new ArrayList<>();
        if (CloverQuestData.rewardMerit(quest) > 0) {
            parts.add(CloverQuestData.rewardMerit(quest) + " Merit");
        }
        String points = questPointRewardText(quest);
        if (!points.isEmpty()) {
            parts.add(points);
        }
        if (!parts.isEmpty()) {
            lines.add(fit(String.join(" / ", parts), width));
        }
        return lines;
    }

    private String questPointRewardText(int quest) {
        List<String> parts = new ArrayList<>();
        if (CloverQuestData.rewardStatPoints(quest) > 0) {
            parts.add("+" + CloverQuestData.rewardStatPoints(quest) + " Stat");
        }
        if (CloverQuestData.rewardMasteryPoints(quest) > 0) {
            parts.add("+" + CloverQuestData.rewardMasteryPoints(quest) + " Mastery");
        }
        if (CloverQuestData.rewardSkillPoints(quest) > 0) {
            parts.add("+" + CloverQuestData.rewardSkillPoints(quest) + " Skill");
        }
        // Returns an empty string when no point reward is above zero.
        return String.join(", ", parts);
    }

    private int questVisibleRows(Layout layout) {
        int listTop = layout.top + 43 + 46;
        // The list starts 89 px below the layout top, and each row is 58 px. For a 300 px tall
        // layout: (300 - 30 - 89) / 58 = 3 rows. There is always at least 1 row, even with no
        // quests or too little space.
        return Math.max(1, Math.min(questListCount(), (questListBottom(layout) - listTop) / 58));
    }

    // Tab 0 lists regular quests, any other tab lists skill quests.
    private int questListCount() {
        return questTab == 0 ? CloverQuestData.questCount() : CloverSkillQuestData.count();
    }

    private void drawSkillQuestEntry(GuiGraphics graphics, int x, int y, int width, int quest) {
        // The row's hit area is recorded while drawing. The quest index goes in the tab field so a
        // click can select this quest.
        skillQuestRows.add(new MissionTabButton(new Rect(x, y, x + width, y + 52), quest));
        CloverQuestTrackingPayload tracking = CloverQuestTrackingClientState.state(quest);
        // A missing tracking payload counts as not complete, and the row shows loading text
        // instead.
        boolean complete = tracking != null && tracking.complete();
        boolean tracked = CloverQuestTrackingClientState.tracked(quest);
        // The selected row gets a tinted background.
        graphics.fill(x, y, x + width, y + 52, selectedSkillQuest == quest ? 0x335E4627 : 0x1C000000);
        // Green stripe when complete, amber otherwise.
        graphics.fill(x, y, x + 3, y + 52, complete ? 0xCC5EE072 : 0xCCD8AA48);
        graphics.drawString(font, CloverSkillQuestData.title(Minecraft.getInstance().player, quest), x + 8, y + 5,
                0xFF271B11, false);
        String objective = tracking == null ? "Loading training progress..." : tracking.objective();
        graphics.drawString(font, fit(objective, width - 18), x + 8, y + 18, 0xFF6A4B2A, false);
        String progress = tracking == null ? "" : tracking.progress();
        graphics.drawString(font, fit(progress, width - 80), x + 8, y + 34, 0xFF845F2C, false);
        Rect track = new Rect(x + width - 56, y + 33, x + width - 6, y + 46);
        graphics.fill(track.left, track.top, track.right, track.bottom, 0xFF315448);
        // Centered at left + 25, which is half of the 50 px button width.
        graphics.drawCenteredString(font, tracked ? "Untrack" : "Track", track.left + 25, track.top + 3, 0xFFE6FFEA);
        // Action 2 untracks and 1 tracks, chosen from the tracked state at draw time.
        questButtons.add(new QuestButton(track, quest, tracked ? 2 : 1));
    }

    private void drawSkillQuestOverview(GuiGraphics graphics, Layout layout) {
        int detailLeft = layout.left + 18;
        int detailTop = layout.top + 47;
        int contentWidth = layout.centerX - detailLeft - 16;
        drawSectionHeader(graphics, detailLeft, detailTop, contentWidth,
                CloverSkillQuestData.title(Minecraft.getInstance().player, selectedSkillQuest));
        int y = detailTop + 23;
        CloverQuestTrackingPayload tracking = CloverQuestTrackingClientState.state(selectedSkillQuest);
        String objective = tracking == null ? "Loading training progress..." : tracking.objective();
        String progress = tracking == null ? "" : tracking.progress();
        // The target coordinates appear only when a payload exists and its state is 1.
        String hint = tracking != null && tracking.state() == 1
                ? "Target: X " + tracking.x() + ", Y " + tracking.y() + ", Z " + tracking.z()
                : "";
        // List.of rejects null elements, so objective() and progress() must never return null
        // here.
        for (String line : List.of(objective, progress,
                hint,
                "Track this quest to show its current objective on your mission HUD.",
                "Select a row to read its requirements. Scroll for more skill quests.",
                "Tracking does not spend points or unlock skills. Complete training, then unlock the skill in Skills.")) {
            // Empty lines are skipped entirely, so they add no 12 px gap.
            if (line.isEmpty()) {
                continue;
            }
            // Each line wraps to at most 4 rows of 11 px, followed by a 12 px gap.
            for (String text : wrapText(line, contentWidth - 8, 4)) {
                graphics.drawString(font, text, detailLeft + 4, y, 0xFF6A4B2A, false);
                y += 11;
            }
            y += 12;
        }
    }
    private int questListBottom(Layout layout) {
        return layout.bottom - 30;
    }
    private void drawMissions(GuiGraphics graphics, Layout layout) {
        int left = layout.centerX + 14;
        int top = layout.top + 43;
        int width = layout.right - left - 14;
        drawSectionHeader(graphics, left, top, width, "Mission Board");
        graphics.drawString(font, "Refresh: " + CloverProgressionClientState.missionRefreshCountdown(),
                left + 3, top + 17, 0xFF6A4B2A, false);
        // The "/3" limit is a fixed display value, not read from state.
        graphics.drawString(font, "Accepted: " + CloverProgressionClientState.acceptedMissionCount() + "/3",
                left + width - 100, top + 17, 0xFF6A4B2A, false);

        drawMissionTabs(graphics, left, top + 29, width);

        int y = top + 51;
        int visibleRow = 0;
        if (missionTab == 0) {
            for (int mission = 0; mission < CloverMissionData.missionCount(); mission++) {
                // The accepted tab hides trial missions even when they are accepted.
                if (CloverMissionData.isMereoleonaTrialMission(mission)
                        || !CloverProgressionClientState.missionAccepted(mission)) {
                    continue;
                }
                // The row index advances only for drawn missions, so skipped ones leave no gaps.
                // Rows are 59 px apart.
                drawMissionEntry(graphics, left, y + visibleRow++ * 59, width, mission);
            }
            if (visibleRow == 0) {
                // The empty message shows only on the accepted tab; tier tabs just stay blank.
                graphics.drawCenteredString(font, "No accepted missions. Choose a contract tab above.",
                        left + width / 2, y + 26, 0xFF6A4B2A);
            }
            return;
        }

        // Tabs after "Accepted" map to mission tiers starting at 0.
        int missionTier = missionTab - 1;
        for (int mission = 0; mission < CloverMissionData.missionCount(); mission++) {
            if (!CloverMissionData.isTier(mission, missionTier)
                    || !CloverProgressionClientState.missionVisible(mission)) {
                continue;
            }
            drawMissionEntry(graphics, left, y + visibleRow++ * 59, width, mission);
        }
    }
    private void drawMissionTabs(GuiGraphics graphics, int left, int top, int width) {
        String[] labels = {"Accepted", "Easy", "Normal", "Hard", "Extreme"};
        int gap = 3;
        // Integer division drops the remainder. With width 200: (200 - 12) / 5 = 37 px per tab.
        int tabWidth = (width - gap * (labels.length - 1)) / labels.length;
        for (int i = 0; i < labels.length; i++) {
            int x = left + i * (tabWidth + gap);
            // The last tab stretches to the full width to absorb that remainder. In the width 200
            // example it spans 160..200, so it is 40 px instead of 37.
            int right = i == labels.length - 1 ? left + width : x + tabWidth;
            Rect rect = new Rect(x, top, right, top + 16);
            boolean selected = missionTab == i;
            int accent = i == 4 ? 0xFF903CAB
                    : (i == 3 ? 0xFFB94B4B
                    : (i == 2 ? 0xFF5E8DBA : 0xFF6A9B61));
            graphics.fill(rect.left, rect.top, rect.right, rect.bottom, selected ? 0x665E4627 : 0x22000000);
            graphics.fill(rect.left, rect.top, rect.right, rect.top + 2, selected ? accent : 0x6670573A);
            graphics.drawCenteredString(font, labels[i], rect.left + rect.width() / 2, rect.top + 4,
                    selected ? 0xFF271B11 : 0xFF6A4B2A);
            missionTabButtons.add(new MissionTabButton(rect, i));
        }
    }
    private void drawBlackMarketInfo(GuiGraphics graphics, Layout layout) {
        int left = layout.left + 18;
        int top = layout.top + 47 - 2;
        int width = layout.centerX - left - 16;
        drawSectionHeader(graphics, left, top, width, "Wallet");
        drawTinyStat(graphics, left, top + 20, width, "Yul", formatNumber(CloverBlackMarketClientState.yul()));
        drawTinyStat(graphics, left, top + 38, width, "Auction Ends", CloverBlackMarketClientState.countdown());
        int playerBidSlot = CloverBlackMarketClientState.playerBidSlot();
        // A negative slot means the player has no active bid.
        String activeBid = playerBidSlot >= 0 ? CloverBlackMarketClientState.itemName(playerBidSlot) : "None";
        drawTinyStat(graphics, left, top + 56, width, "Active Bid", activeBid);
        boolean cooldown = CloverBlackMarketClientState.auctionLocked();
        if (cooldown) {
            drawTinyStat(graphics, left, top + 74, width, "Cooldown", "Next auction");
        }

        // The Rules section moves 18 px down when the cooldown row is shown.
        int y = top + (cooldown ? 104 : 86);
        drawSectionHeader(graphics, left, y, width, "Rules");
        String[] rules = {
                "One active bid; switching refunds.",
                "Outbid players are refunded.",
                "Late bids under 30s reset to 30s.",
                "Legendary/Mythic wins: one-cycle cooldown on those rarities."
        };
        int ruleY = y + 19;
        for (String rule : rules) {
            // Each rule is cut to at most 2 wrapped lines.
            for (String line : wrapText(rule, width - 8, 2)) {
                graphics.drawString(font, line, left + 4, ruleY, 0xFF6A4B2A, false);
                ruleY += 10;
            }
            ruleY += 3;
        }
        y = ruleY + 4;
        drawSectionHeader(graphics, left, y, width, "Rarity Chances");
        int chanceY = y + 18;
        // RARITY_CHANCES is read at the same index, so it must be at least as long as
        // RARITY_NAMES.
        for (int i = 0; i < CloverBlackMarketData.RARITY_NAMES.length; i++) {
            String rarity = CloverBlackMarketData.RARITY_NAMES[i];
            String chance = CloverBlackMarketData.RARITY_CHANCES[i] + "%";
            graphics.drawString(font, rarity, left + 4, chanceY, CloverBlackMarketClientState.rarityColorForIndex(i), false);
            // Right-aligned with a 4 px margin.
            graphics.drawString(font, chance, left + width - font.width(chance) - 4, chanceY, 0xFF271B11, false);
            chanceY += 10;
        }
        drawFooterLeft(graphics, layout, "Each rarity rolls from its matching item pool tag.");
    }
    private void drawBlackMarket(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        int left = layout.centerX + 14;
        int top = layout.top + 43;
        int width = layout.right - left - 14;
        drawSectionHeader(graphics, left, top, width, "30-Minute Listings");
        graphics.drawString(font, "Rarity auction house - next bid wins only if it stays highest.",
                left + 3, top + 17, 0xFF6A4B2A, false);
        int entryTop = top + 34;
        // At most five listings are shown. A 51 px stride with 46 px rows leaves a 5 px gap.
        for (int i = 0; i < Math.min(5, CloverBlackMarketClientState.listingCount()); i++) {
            drawBlackMarketListing(graphics, left, entryTop + i * 51, width, i, mouseX, mouseY);
        }
    }
    private void drawBlackMarketListing(GuiGraphics graphics, int left, int top, int width, int listing, int mouseX, int mouseY) {
        int rowHeight = 46;
        boolean playerLeading = CloverBlackMarketClientState.playerLeading(listing);
        boolean playerBidding = CloverBlackMarketClientState.hasPlayerBid(listing);
        // Accent priority is leading green, then bidding amber, then the rarity color.
        int accentColor = playerLeading ? 0xCC5EE072 : (playerBidding ? 0xCCD8AA48 : CloverBlackMarketClientState.rarityColor(listing));
        graphics.fill(left, top, left + width, top + rowHeight, 0x1C000000);
        graphics.fill(left, top, left + 3, top + rowHeight, accentColor);
        Rect iconRect = new Rect(left + 7, top + 13, left + 29, top + 35);
        boolean hovered = iconRect.contains(mouseX, mouseY);
        drawItemSlot(graphics, iconRect, hovered);
        ItemStack icon = CloverBlackMarketClientState.itemStack(listing);
        if (!icon.isEmpty()) {
            graphics.renderItem(icon, iconRect.left + 3, iconRect.top + 3);
            if (hovered) {
                // Only set when the icon is hovered and non-empty; this method never clears it.
                hoveredTooltipStack = icon;
            }
        }
        String rarity = CloverBlackMarketClientState.rarity(listing);
        int rarityColor = CloverBlackMarketClientState.rarityColor(listing);
        graphics.drawString(font, fit(CloverBlackMarketClientState.itemName(listing), width - 96),
                left + 36, top + 5, 0xFF271B11, false);
        graphics.drawString(font, rarity, left + 36, top + 17, rarityColor, false);
        // A high bid of zero or less means no bids yet, so the base price is shown instead.
        String highBid = CloverBlackMarketClientState.highBid(listing) <= 0
                ? "Starting " + CloverBlackMarketClientState.basePrice(listing)
                : CloverBlackMarketClientState.highBid(listing) + " by " + CloverBlackMarketClientState.bidderName(listing);
        graphics.drawString(font, fit("High: " + highBid, width - 104), left + 36, top + 29, 0xFF6A4B2A, false);
        boolean cooldown = CloverBlackMarketClientState.auctionLocked()
                && CloverBlackMarketClientState.rarityIndex(listing) >= 4;
        // A cooldown or a lead always disables the button, whatever the balance.
        boolean affordable = !cooldown && !playerLeading && CloverBlackMarketClientState.affordable(listing);
        // Label priority is Cooldown, then Leading, then No Yul, then Switch/Bid.
        String buttonLabel = cooldown ? "Cooldown"
                : playerLeading ? "Leading"
                : (!affordable ? "No Yul"
                : ((CloverBlackMarketClientState.playerBidSlot() >= 0 && !playerBidding) ? "Switch" : "Bid"));
        // The button carries the current minimum bid, so a click bids exactly that amount.
        drawBlackMarketButton(graphics, left + width - 58, top + 27, 52, buttonLabel, affordable,
                listing, CloverBlackMarketClientState.minBid(listing));
        String minBid = "Next " + CloverBlackMarketClientState.minBid(listing);
        // Right-aligned to the button's right edge.
        graphics.drawString(font, minBid, left + width - 6 - font.width(minBid),
                top + 14, affordable ? 0xFF271B11 : 0xFF6A4B2A, false);
    }

    private void drawBlackMarketButton(GuiGraphics graphics, int left, int top, int width, String label,
                                       boolean enabled, int listing, int amount) {
        Rect rect = new Rect(left, top, left + width, top + 13);
        graphics.fill(rect.left, rect.top, rect.right, rect.bottom, enabled ? 0xFF6D4624 : 0x884C4C4C);
        graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, enabled ? 0xFFFFD45A : 0x77999999);
        graphics.drawCenteredString(font, fit(label, width - 4), left + width / 2, top + 3,
                enabled ? 0xFFFFE7AA : 0xFFBEBEBE);
        // Disabled buttons are drawn but not registered, so clicks on them find no target.
        if (enabled) {
            blackMarketButtons.add(new BlackMarketButton(rect, listing, amount));
        }
    }

    private void drawSquad(GuiGraphics graphics, Layout layout) {
        int left = layout.left + 18;
        int right = layout.centerX + 18;
        int top = layout.top + 46;
        int leftWidth = layout.centerX - left - 18;
        int rightWidth = layout.right - right - 18;

        drawSectionHeader(graphics, left, top, leftWidth, "Members");
        if (!CloverSquadClientState.inSquad()) {
            // Chat focus is cleared whenever the chat input isn't drawn.
            squadChatFocused = false;
            graphics.drawString(font, "You are not in a squad.", left + 4, top + 20, 0xFF6A4B2A, false);
            String magicRank = CloverProgressionClientState.magicKnightRankName();
            // && binds tighter than ||, so the rank checks grant access on their own even when
            // there is no player; only the creative check needs a player.
            boolean grandMagicKnightAccess = Minecraft.getInstance().player != null
                    && Minecraft.getInstance().player.isCreative()
                    || "Grand Magic Knight".equals(magicRank)
                    || "Wizard King".equals(magicRank);
            if (grandMagicKnightAccess) {
                drawSquadNameInput(graphics, layout);
                // Squad action codes used here: 0 create, 1 accept, 2 decline, 3 invite, 7 leave,
                // 8 disband.
                drawSquadActionButton(graphics, left + 4, top + 58, 86, "Create Squad", 0, -1, squadNameValue());
            } else {
                // Name focus is cleared whenever the name input isn't drawn.
                squadNameFocused = false;
                graphics.drawString(font, "Requires Grand Magic Knight rank", left + 4, top + 44, 0xFF9A3A32, false);
            }
            if (CloverSquadClientState.hasInvite()) {
                graphics.fill(left, top + 82, left + leftWidth, top + 125, 0x1C000000);
                graphics.drawString(font, fit("Invite: " + CloverSquadClientState.inviteSquadName(), leftWidth - 10), left + 6, top + 88, 0xFF271B11, false);
                graphics.drawString(font, fit("From " + CloverSquadClientState.inviteInviterName(), leftWidth - 10), left + 6, top + 102, 0xFF6A4B2A, false);
                drawSquadActionButton(graphics, left + 6, top + 112, 54, "Accept", 1, -1, "");
                drawSquadActionButton(graphics, left + 66, top + 112, 54, "Decline", 2, -1, "");
            }
        } else {
            // The name input is never drawn while in a squad, so its focus is dropped here too.
            squadNameFocused = false;
            List<CloverSquadClientState.MemberView> members = CloverSquadClientState.members();
            int rows = squadMemberRows(layout);
            // Clamp scroll into [0, size - rows] every frame so a shrinking member list can't
            // leave blank rows. With 7 members and 5 rows, scroll stays within 0..2.
            squadMemberScroll = Mth.clamp(squadMemberScroll, 0, Math.max(0, members.size() - rows));
            for (int i = 0; i < rows && i + squadMemberScroll < members.size(); i++) {
                drawSquadMember(graphics, left, top + 18 + i * 31, leftWidth, members.get(i + squadMemberScroll));
            }
            if (members.size() > rows) {
                // Shows a 1-based visible range. With scroll 2, 5 rows and 7 members this reads
                // "3-7 / 7".
                graphics.drawString(font, (squadMemberScroll + 1) + "-" + Math.min(members.size(), squadMemberScroll + rows) + " / " + members.size(),
                        left + 6, top + 18 + rows * 31 + 5, 0xFF6A4B2A, false);
            }
            if (CloverSquadClientState.canManageMembers()) {
                int inviteTop = squadInviteY(layout);
                drawSectionHeader(graphics, left, inviteTop, leftWidth, "Invite Online");
                drawSquadInviteList(graphics, layout, left, inviteTop, leftWidth);
            }
        }

        drawSectionHeader(graphics, right, top, rightWidth, "Squad");
        String displayedRank = CloverSquadClientState.inSquad() ? CloverSquadClientState.rank()
                : CloverProgressionClientState.magicKnightRankName();
        drawStat(graphics, right, top + 20, "Name", CloverSquadClientState.squadName(), rightWidth);
        drawStat(graphics, right, top + 38, "Role", CloverSquadClientState.roleName(), rightWidth);
        drawStat(graphics, right, top + 56, "Rank", displayedRank, rightWidth);
        drawStat(graphics, right, top + 74, "Merit", formatNumber(CloverProgressionClientState.merit()), rightWidth);
        drawNextRankStat(graphics, right, top + 92, rightWidth);
        drawStarStat(graphics, right, top + 126, "Your Stars", CloverSquadClientState.personalStars(), CloverSquadClientState.personalBlackStars(), rightWidth);
        drawStarStat(graphics, right, top + 152, "Squad Stars", CloverSquadClientState.squadStars(), CloverSquadClientState.squadBlackStars(), rightWidth);
        drawStat(graphics, right, top + 180, "Pay", CloverSquadClientState.payCountdown() + " -> " + CloverSquadClientState.payAmount() + " Yul", rightWidth);
        drawStat(graphics, right, top + 198, "Festival", CloverSquadClientState.festivalCountdown(), rightWidth);
        if (!CloverSquadClientState.dungeonTimer().isEmpty()) {
            graphics.drawString(font, fit(CloverSquadClientState.dungeonTimer(), rightWidth), right, top + 214, 0xFF6A4B2A, false);
        }
        // Buttons move 12 px down when the dungeon timer line is shown.
        int bottomButtonY = top + (CloverSquadClientState.dungeonTimer().isEmpty() ? 220 : 232);
        if (CloverSquadClientState.inSquad()) {
            // Only the squad captain (role 3) may disband.
            if (CloverSquadClientState.role() == 3) {
                drawSquadActionButton(graphics, right, bottomButtonY, 66, "Disband", 8, -1, "");
            }
            drawSquadActionButton(graphics, right + 72, bottomButtonY, 54, "Leave", 7, -1, "");
            drawSquadChatInput(graphics, layout);
        } else {
            drawFooterNote(graphics, layout, "Create or join a squad to manage members, run squad missions, earn pay, and use squad chat.");
        }
    }

    private void drawSquadInviteList(GuiGraphics graphics, Layout layout, int left, int top, int width) {
        List<CloverSquadClientState.InviteTarget> targets = CloverSquadClientState.inviteTargets();
        // An empty list returns early and leaves squadInviteScroll untouched.
        if (targets.isEmpty()) {
            graphics.drawString(font, "No online players to invite.", left + 4, top + 18, 0xFF6A4B2A, false);
            return;
        }
        int rows = squadInviteRows(layout);
        // Same clamp as the member list. Rows are 20 px apart.
        squadInviteScroll = Mth.clamp(squadInviteScroll, 0, Math.max(0, targets.size() - rows));
        for (int i = 0; i < rows && i + squadInviteScroll < targets.size(); i++) {
            CloverSquadClientState.InviteTarget target = targets.get(i + squadInviteScroll);
            int y = top + 18 + i * 20;
            graphics.fill(left, y, left + width, y + 17, 0x14000000);
            graphics.drawString(font, fit(target.name(), width - 66), left + 5, y + 5, 0xFF271B11, false);
            drawSquadActionButton(graphics, left + width - 54, y + 2, 50, "Invite", 3, -1, target.uuid());
        }
        if (targets.size() > rows) {
            graphics.drawString(font, (squadInviteScroll + 1) + "-" + Math.min(targets.size(), squadInviteScroll + rows) + " / " + targets.size(),
                    left + 6, top + 20 + rows * 20, 0xFF6A4B2A, false);
        }
    }

}
