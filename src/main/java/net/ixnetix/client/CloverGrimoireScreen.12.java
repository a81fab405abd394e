package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;
import net.ixnetix.progression.CloverMissionData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSquadMissionData;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

/**
 * Grimoire screen that draws the mission, squad and event panels and records every clickable
 * button it draws, with its action code, in missionButtons or squadButtons.
 */
public class CloverGrimoireScreen extends Screen {
	private String squadNameDraft = "";
	private boolean squadNameFocused;
	private String squadChatDraft = "";
	private boolean squadChatFocused;

	private final List<MissionButton> missionButtons = new ArrayList<>();
	private final List<SquadButton> squadButtons = new ArrayList<>();

	private void drawSquadMissions(GuiGraphics graphics, Layout layout) {
		int x = layout.left + 18;
		int y = layout.top + 47;
		int width = layout.centerX - x - 16;
		// Without a squad, nothing but the hint and footer is drawn, so no squad buttons are
		// registered.
		if (!CloverSquadClientState.inSquad()) {
			graphics.drawString(font, "Join a squad to use squad missions.", x + 4, y + 20, -9811158, false);
			drawFooterLeft(graphics, layout, "Squad missions give bigger rewards and stars.");
			return;
		}
		String refreshText;
		if (CloverSquadClientState.squadMissionRefreshBlocked()) {
			refreshText = CloverSquadClientState.squadMissionFailAvailable()
				? "Refresh blocked: finish or fail the ongoing mission."
				: "Ongoing mission must be finished first. Fail in " + CloverSquadClientState.squadMissionFailCountdown();
		} else {
			refreshText = "Refresh: " + CloverSquadClientState.squadMissionRefreshCountdown();
		}
		graphics.drawString(font, fit(refreshText, width - 6), x + 3, y + 17, CloverSquadClientState.squadMissionRefreshBlocked() ? -6669774 : -9811158, false);
		for (int mission = 0; mission < CloverSquadMissionData.missionCount(); mission++) {
			// Entries are 88 px apart and 83 px tall, which leaves a 5 px gap.
			drawSquadMissionEntry(graphics, x, y + 35 + mission * 88, width, mission);
		}
		drawFooterLeft(graphics, layout, "Squad members join and claim the shared missions individually.");
	}

	private void drawSquadMissionEntry(GuiGraphics graphics, int x, int y, int width, int mission) {
		boolean accepted = CloverSquadClientState.squadMissionAccepted(mission);
		boolean complete = CloverSquadClientState.squadMissionComplete(mission);
		boolean acceptedByMe = CloverSquadClientState.squadMissionAcceptedByMe(mission);
		boolean claimableByMe = CloverSquadClientState.squadMissionClaimableByMe(mission);
		boolean claimedByMe = CloverSquadClientState.squadMissionClaimedByMe(mission);
		// Only a member who accepted the mission can fail it.
		boolean failAvailable = accepted && acceptedByMe && CloverSquadClientState.squadMissionFailAvailable();
		// Accept is withheld while another squad mission is active.
		boolean acceptAvailable = !acceptedByMe && !complete && !CloverSquadClientState.hasAnotherActiveSquadMission(mission);
		int progress = CloverSquadClientState.squadMissionProgress(mission);
		int target = CloverSquadMissionData.target(mission);
		int rowHeight = 83;
		// The status checks run from claimed to complete to accepted. A claimed mission reads
		// "Claimed" even though it is also complete.
		String status = claimedByMe ? "Claimed" : complete ? "Complete" : accepted ? "Active" : "Available";
		graphics.fill(x, y, x + width, y + rowHeight, 0x1C000000);
		graphics.fill(x, y, x + 3, y + rowHeight, complete ? -866197390 : accepted ? -1713853880 : 2003851066);
		graphics.drawString(font, fit(CloverSquadMissionData.title(mission), width - font.width(status) - 16), x + 7, y + 5, -14214383, false);
		graphics.drawString(font, status, x + width - font.width(status) - 6, y + 5, complete ? -13660868 : accepted ? -8102100 : -9811158, false);
		graphics.drawString(font, fit(CloverSquadMissionData.objective(mission), width - 14), x + 7, y + 18, -9811158, false);
		String participants = CloverSquadClientState.squadMissionParticipants(mission);
		graphics.drawString(font, fit("Accepted: " + (participants.isBlank() ? "None" : participants), width - 14), x + 7, y + 31, -14214383, false);
		String missionTarget = CloverSquadClientState.squadMissionTarget(mission);
		if (!missionTarget.isBlank()) {
			graphics.drawString(font, fit("Target: " + missionTarget, width - 14), x + 7, y + 44, -6669774, false);
		}
		graphics.drawString(font, squadMissionRewardText(mission), x + 7, y + 57, -8102100, false);
		String progressText = progress + "/" + target;
		graphics.drawString(font, progressText, x + width - font.width(progressText) - 6, y + 57, -14214383, false);
		int barX = x + 7;
		// When a Claim, Fail or Accept button sits at the right end of the bar row, the bar ends
		// 65 px early so the 50 px button does not cover it.
		int barWidth = width - (!claimableByMe && !failAvailable && !acceptAvailable ? 14 : 65);
		// The clamp keeps the fill inside the track when progress is past target. For example,
		// with barWidth 200, progress 3 and target 4, the filled part is 150 px. Unlike mission
		// entries, the target is not raised to at least 1 here.
		int filled = (int) (barWidth * Mth.clamp((float) progress / target, 0.0F, 1.0F));
		graphics.fill(barX, y + 74, barX + barWidth, y + 78, 1143413521);
		graphics.fill(barX, y + 74, barX + filled, y + 78, complete ? -866197390 : -858215864);
		// Only one right-side control is drawn. Claim comes before Fail, Fail before Accept, and
		// text labels only when none of these apply.
		if (claimableByMe) {
			drawSquadActionButton(graphics, x + width - 56, y + 68, 50, "Claim", 11, mission, "");
		} else if (failAvailable) {
			drawSquadActionButton(graphics, x + width - 56, y + 68, 50, "Fail", 10, mission, "");
		} else if (acceptAvailable) {
			drawSquadActionButton(graphics, x + width - 56, y + 68, 50, "Accept", 9, mission, "");
		} else if (!accepted && CloverSquadClientState.hasAnotherActiveSquadMission(mission)) {
			graphics.drawString(font, "Ongoing", x + width - 48, y + 70, -6669774, false);
		} else if (acceptedByMe && !claimedByMe) {
			graphics.drawString(font, complete ? "Ready" : "Joined", x + width - 45, y + 70, complete ? -13660868 : -8102100, false);
		}
	}

	private String squadMissionRewardText(int mission) {
		// Order is XP/Yul/Reputation/Merit/+Stars, with no unit labels.
		return CloverSquadMissionData.rewardXp(mission) + "/"
			+ CloverSquadMissionData.rewardYul(mission) + "/"
			+ CloverSquadMissionData.rewardReputation(mission) + "/"
			+ CloverSquadMissionData.rewardMerit(mission) + "/+"
			+ CloverSquadMissionData.rewardStars(mission);
	}

	private void drawSquadNameInput(GuiGraphics graphics, Layout layout) {
		Rect rect = squadNameInputRect(layout);
		graphics.drawString(font, "Squad Name", rect.left, rect.top - 11, -9811158, false);
		graphics.fill(rect.left, rect.top, rect.right, rect.bottom, squadNameFocused ? 1174393946 : 570425344);
		graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, squadNameFocused ? -11174 : 1719951148);
		// The default name is shown as a dimmed placeholder only when the draft is blank and
		// unfocused. Once focused, the real (possibly empty) draft is shown.
		String text = squadNameDraft.isBlank() && !squadNameFocused ? defaultSquadName() : squadNameDraft;
		int color = squadNameDraft.isBlank() && !squadNameFocused ? -1720690886 : -14214383;
		graphics.drawString(font, fit(text, rect.width() - 8), rect.left + 4, rect.top + 4, color, false);
	}

	private Rect squadNameInputRect(Layout layout) {
		int leftX = layout.left + 18;
		int y = layout.top + 46;
		int leftWidth = layout.centerX - leftX - 18;
		// The input is inset 4 px and its right edge is capped at leftX + 178, so it is at most
		// 174 px wide.
		return new Rect(leftX + 4, y + 38, leftX + Math.min(leftWidth - 4, 178), y + 54);
	}

	private void drawSquadChatInput(GuiGraphics graphics, Layout layout) {
		Rect rect = squadChatInputRect(layout);
		int rightX = layout.centerX + 18;
		int rightWidth = layout.right - rightX - 18;
		drawSectionHeader(graphics, rightX, rect.top - 15, rightWidth, "Squad Chat");
		graphics.fill(rect.left, rect.top, rect.right, rect.bottom, squadChatFocused ? 1174393946 : 570425344);
		graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, squadChatFocused ? -11174 : 1719951148);
		String text;
		int color;
		if (squadChatDraft.isBlank()) {
			// A focused empty field shows only the cursor bar. The placeholder is shown only when
			// the field is unfocused.
			text = squadChatFocused ? "|" : "Type a squad message...";
			color = squadChatFocused ? -14214383 : -1720690886;
		} else {
			text = squadChatDraft + (squadChatFocused ? "|" : "");
			color = -14214383;
		}
		graphics.drawString(font, fitInputTail(text, rect.width() - 8), rect.left + 4, rect.top + 4, color, false);
		drawSquadActionButton(graphics, rect.right + 5, rect.top + 1, 43, "Send", 21, -1, "");
	}

	private Rect squadChatInputRect(Layout layout) {
		int left = layout.centerX + 18;
		// The space to the right is kept for the Send button. 66 = 5 px gap + 43 px button + 18 px
		// margin. The field is always at least 40 px wide.
		int right = Math.max(left + 40, layout.right - 66);
		int top = layout.bottom - 37;
		return new Rect(left, top, right, top + 16);
	}

	private void drawStarStat(GuiGraphics graphics, int x, int y, String label, int stars, int blackStars, int maxWidth) {
		// Black stars subtract, so the total can be negative.
		int total = stars - blackStars;
		drawStat(graphics, x, y, label, total + " Stars", maxWidth);
		String detail = "(" + stars + " Stars and " + blackStars + " Black Stars)";
		graphics.drawString(font, fit(detail, maxWidth - 10), x + 6, y + 11, -9811158, false);
	}

	private void drawNextRankStat(GuiGraphics graphics, int x, int y, int maxWidth) {
		String nextRank = CloverProgressionClientState.nextMagicKnightRankName();
		int needed = CloverProgressionClientState.meritToNextMagicKnightRank();
		graphics.drawString(font, "Next Rank", x, y, -9811158, false);
		// Zero or negative merit needed is taken to mean there is no higher rank.
		if (needed <= 0) {
			graphics.drawString(font, "Max Rank", x + 6, y + 11, -14214383, false);
			return;
		}
		graphics.drawString(font, fit(nextRank, maxWidth - 10), x + 6, y + 11, -14214383, false);
		graphics.drawString(font, formatNumber(needed) + " Merit needed", x + 6, y + 22, -9811158, false);
	}

	private void drawSquadMember(GuiGraphics graphics, int x, int y, int width, CloverSquadClientState.MemberView member) {
		int rowHeight = 28;
		// Role 3 is captain, role 2 is vice captain
		boolean captain = member.role() == 3;
		boolean viceCaptain = member.role() == 2;
		int stripe = captain ? -855649190 : viceCaptain ? -866076161 : -1719378132;
		graphics.fill(x, y, x + width, y + rowHeight, 0x18000000);
		graphics.fill(x, y, x + 3, y + rowHeight, stripe);
		// 92 px are kept for the two 40 px buttons, placed at width - 89 and width - 45. This
		// space is kept only when those buttons are drawn.
		int buttonArea = CloverSquadClientState.canManageMembers() && !captain ? 92 : 0;
		graphics.drawString(font, fit(member.name(), width - buttonArea - 14), x + 7, y + 4, -14214383, false);
		// Net stars, stars minus black stars, as in drawStarStat.
		String detail = member.roleName() + " | " + member.rank() + " | " + (member.stars() - member.blackStars()) + " Stars";
		graphics.drawString(font, fit(detail, width - buttonArea - 14), x + 7, y + 16, -9811158, false);
		// The captain's row never gets management buttons. A vice captain can be demoted and
		// anyone else promoted.
		if (CloverSquadClientState.canManageMembers() && !captain) {
			if (viceCaptain) {
				drawSquadActionButton(graphics, x + width - 89, y + 3, 40, "Demote", 6, -1, member.uuid());
			} else {
				drawSquadActionButton(graphics, x + width - 89, y + 3, 40, "Promote", 5, -1, member.uuid());
			}
			drawSquadActionButton(graphics, x + width - 45, y + 3, 40, "Kick", 4, -1, member.uuid());
			return;
		}
	}

	private void drawSquadActionButton(GuiGraphics graphics, int x, int y, int width, String label, int action, int mission, String targetUuid) {
		Rect rect = new Rect(x, y, x + width, y + 13);
		// Claim actions (11, 20) use one fill colour and actions 4, 8 and 10 another. Every other
		// action code uses the default.
		int fill = switch (action) {
			case 11, 20 -> -13668553;
			case 4, 8, 10 -> -9357774;
			default -> -9615836;
		};
		graphics.fill(rect.left, rect.top, rect.right, rect.bottom, fill);
		graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, action == 11 || action == 20 ? -6294875 : -11174);
		graphics.drawCenteredString(font, fit(label, width - 4), x + width / 2, y + 3, -6230);
		// Registers the drawn rectangle with its action, mission index and target UUID, so the
		// clickable area matches what was drawn. -1 and "" mean there is no mission or no member.
		squadButtons.add(new SquadButton(rect, action, mission, targetUuid));
	}

	private void drawMissionEntry(GuiGraphics graphics, int x, int y, int width, int mission) {
		boolean accepted = CloverProgressionClientState.missionAccepted(mission);
		boolean complete = CloverProgressionClientState.missionComplete(mission);
		boolean claimed = CloverProgressionClientState.missionClaimed(mission);
		// Trial missions, and missions already accepted or claimed, show their own progress even
		// when their tier is locked.
		boolean tierUnlocked = CloverMissionData.isMereoleonaTrialMission(mission)
			|| CloverProgressionClientState.missionTierUnlocked(CloverMissionData.tier(mission))
			|| accepted
			|| claimed;
		// A locked tier shows progress toward unlocking it, out of a fixed 10. This matches the
		// "Complete 10 ... missions" text below.
		int progress = tierUnlocked ? CloverProgressionClientState.missionProgress(mission) : CloverProgressionClientState.missionTierUnlockProgress(CloverMissionData.tier(mission));
		int target = tierUnlocked ? CloverProgressionClientState.missionTarget(mission) : 10;
		String status = !tierUnlocked ? "LOCKED" : claimed ? "Waiting" : accepted ? (complete ? "FINISHED" : "Accepted") : "Available";
		String progressText = progress + "/" + target;
		int rowHeight = 53;
		int buttonX = x + width - 56;
		graphics.fill(x, y, x + width, y + rowHeight, 0x1C000000);
		graphics.fill(x, y, x + 3, y + rowHeight, complete ? -866197390 : accepted ? -1713853880 : claimed ? 2004318071 : 2003851066);
		graphics.drawString(font, fit(CloverProgressionClientState.missionTitle(mission), width - font.width(status) - 24), x + 8, y + 5, -14214383, false);
		graphics.drawString(font, status, x + width - font.width(status) - 8, y + 5, complete ? -13660868 : accepted ? -8102100 : -9811158, false);
		graphics.drawString(font, fit(CloverProgressionClientState.missionObjective(mission), width - 16), x + 8, y + 18, -9811158, false);
		String rewardText = tierUnlocked
			? missionRewardText(mission)
			: "Complete 10 " + (CloverMissionData.tier(mission) == 3 ? "Hard" : CloverMissionData.tier(mission) == 2 ? "Normal" : "Easy") + " missions to unlock";
		graphics.drawString(font, fit(rewardText, width - 72), x + 8, y + 31, -8102100, false);
		graphics.drawString(font, progressText, buttonX - font.width(progressText) - 9, y + 31, -14214383, false);
		int barX = x + 8;
		// When complete, 78 px are kept clear for the FINISHED badge (62 px wide, drawn at buttonX
		// - 68). The bar is never narrower than 20 px.
		int barWidth = Math.max(20, buttonX - barX - (complete ? 78 : 8));
		// Dividing by at least 1 keeps a zero target from dividing by zero, and the clamp keeps
		// extra progress inside the bar. For example, with barWidth 120, progress 15 and target
		// 10, the filled part is 120 px, not 180.
		int filled = (int) (barWidth * Mth.clamp((float) progress / Math.max(1, target), 0.0F, 1.0F));
		graphics.fill(barX, y + 45, barX + barWidth, y + 49, 1143413521);
		graphics.fill(barX, y + 45, barX + filled, y + 49, complete ? -866197390 : -858215864);
		// A completed mission shows the FINISHED badge and also gets a Claim button further down,
		// because drawMissionButton maps complete to action 2.
		if (complete && tierUnlocked) {
			drawFinishedBadge(graphics, buttonX - 68, y + 36);
		} else if (!tierUnlocked) {
			graphics.drawCenteredString(font, "LOCKED", buttonX + 25, y + 39, -9811158);
		}
		// A claimed mission shows no button, only "Refresh", whether or not its tier is unlocked.
		if (claimed) {
			graphics.drawCenteredString(font, "Refresh", buttonX + 25, y + 39, -9811158);
		} else if (tierUnlocked) {
			// Only three missions can be accepted at a time. Missions that are already accepted or
			// complete still get their button.
			if (!accepted && !complete && CloverProgressionClientState.acceptedMissionCount() >= 3) {
				graphics.drawCenteredString(font, "Full", buttonX + 25, y + 39, -6669774);
			} else if (CloverMissionData.isMereoleonaTrialMission(mission) && accepted) {
				graphics.drawCenteredString(font, "Active", buttonX + 25, y + 39, -10580550);
			} else {
				drawMissionButton(graphics, buttonX, y + 36, mission, accepted, complete);
			}
		}
	}

	private void drawFinishedBadge(GuiGraphics graphics, int x, int y) {
		int width = 62;
		graphics.fill(x, y, x + width, y + 13, -14460371);
		graphics.fill(x, y, x + width, y + 1, -6294875);
		graphics.drawCenteredString(font, "FINISHED", x + width / 2, y + 3, -1572888);
	}

	private void drawMissionButton(GuiGraphics graphics, int x, int y, int mission, boolean accepted, boolean complete) {
		// Action codes are 0 for Accept, 1 for Cancel and 2 for Claim. Complete wins over
		// accepted.
		int action = complete ? 2 : accepted ? 1 : 0;
		String label = complete ? "Claim" : accepted ? "Cancel" : "Accept";
		Rect rect = new Rect(x, y, x + 50, y + 13);
		graphics.fill(rect.left, rect.top, rect.right, rect.bottom, complete ? -13668553 : accepted ? -9357774 : -9615836);
		graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, complete ? -6294875 : -11174);
		graphics.drawCenteredString(font, label, x + 25, y + 3, -6230);
		missionButtons.add(new MissionButton(rect, mission, action));
	}

	private String missionRewardText(int mission) {
		return CloverMissionData.rewardXp(mission) + " XP / " + CloverMissionData.rewardYul(mission) + " Yul / " + CloverMissionData.rewardReputation(mission) + " Rep";
	}

	private void drawEvents(GuiGraphics graphics, Layout layout) {
		int x = layout.centerX + 14;
		int y = layout.top + 43;
		int width = layout.right - x - 14;
		drawSectionHeader(graphics, x, y, width, "Star Awards Festival");
		drawTinyStat(graphics, x, y + 18, width, "Next Festival", CloverSquadClientState.festivalCountdown());
		graphics.drawString(font, "Top squads are ranked by total stars.", x + 4, y + 34, -9811158, false);
		graphics.drawString(font, "Members with 0 personal stars get no prize.", x + 4, y + 47, -9811158, false);

		int rewardY = y + 72;
		drawSectionHeader(graphics, x, rewardY, width, "Festival Rewards");
		if (CloverSquadClientState.hasPendingFestivalReward()) {
			CloverSquadClientState.FestivalRewardView reward = CloverSquadClientState.pendingFestivalReward();
			graphics.fill(x, rewardY + 18, x + width, rewardY + 106, 0x1C000000);
			graphics.fill(x, rewardY + 18, x + 3, rewardY + 106, -858215864);
			drawTinyStat(graphics, x + 7, rewardY + 25, width - 14, "Squad", "#" + reward.squadRank() + " " + reward.squadName());
			drawTinyStat(graphics, x + 7, rewardY + 39, width - 14, "Your Season", reward.netStars() + " Stars (" + reward.stars() + " / " + reward.blackStars() + ")");
			drawTinyStat(graphics, x + 7, rewardY + 53, width - 14, "XP", String.valueOf(reward.xp()));
			drawTinyStat(graphics, x + 7, rewardY + 67, width - 14, "Yul / Reputation", reward.yul() + " / " + reward.reputation());
			drawTinyStat(graphics, x + 7, rewardY + 81, width - 14, "Merit", String.valueOf(reward.merit()));
			// Action 20 claims the pending festival reward, which is separate from mission claims.
			drawSquadActionButton(graphics, x + width - 58, rewardY + 87, 52, "Claim", 20, -1, "");
		} else {
			graphics.drawString(font, "No festival rewards waiting.", x + 4, rewardY + 22, -9811158, false);
			graphics.drawString(font, "Offline prizes appear here after the festival.", x + 4, rewardY + 36, -9811158, false);
		}

		int noticeY = rewardY + 114;
		drawSectionHeader(graphics, x, noticeY, width, "Notices");
		int noticeLineY = noticeY + 20;
		for (String notice : List.of(
			"HUD warnings appear at 1 hour, 5 minutes, 1 minute, and 10 seconds.",
			"Closing the festival screen keeps a small result at the top."
		)) {
			// Each notice wraps to at most 3 lines, 11 px apart, with 2 px more between notices.
			for (String line : wrapText(notice, width - 8, 3)) {
				graphics.drawString(font, line, x + 4, noticeLineY, -9811158, false);
				noticeLineY += 11;
			}
			noticeLineY += 2;
		}
		drawFooterNote(graphics, layout, "Events will hold festival claims, future tournament notices, seasonal rewards, and other timed kingdom events.");
	}

	private void drawSystemEntry(GuiGraphics graphics, int x, int y, int width, String title, String description) {
		graphics.fill(x, y, x + width, y + 34, 0x1C000000);
		graphics.fill(x, y, x + 3, y + 34, -1713853880);
		graphics.drawString(font, fit(title, width - 12), x + 8, y + 6, -14214383, false);
		graphics.drawString(font, fit(description, width - 12), x + 8, y + 20, -9811158, false);
	}

	private void drawMasteryEntry(GuiGraphics graphics, int x, int y, int width, int height, int mastery, String description, boolean antiMagic) {
		graphics.fill(x, y, x + width, y + height, 0x1C000000);
		graphics.fill(x, y, x + 3, y + height, -1713853880);
		// With anti-magic, mastery index 2 is shown under its own name instead of the shared
		// mastery name.
		String name = antiMagic && mastery == 2
			? "Anti-Magic Efficiency"
			: CloverProgressionData.masteryName(mastery);
		String title = name + " " + CloverProgressionClientState.masteryValue(mastery) + "/5";
		// Rows under 30 px tall show only the title, moved 1 px lower. The description is dropped.
		graphics.drawString(font, fit(title, width - 39), x + 8, y + (height < 30 ? 7 : 6), -14214383, false);
		if (height >= 30) {
			graphics.drawString(font, fit(description, width - 39), x + 8, y + 20, -9811158, false);
		}
		drawUpgradeButton(graphics, x + width - 24, y + 2, 1, 0, mastery);
	}

	private record Layout(int left, int top, int right, int bottom, int centerX) {
		private static final Layout EMPTY = new Layout(0, 0, 0, 0, 0);
	}

	private record Rect(int left, int top, int right, int bottom) {
		private static final Rect EMPTY = new Rect(0, 0, 0, 0);

		boolean contains(double x, double y) {
			// Right and bottom edges are exclusive, so rectangles that share an edge never both
			// contain the same point.
			return x >= this.left && x < this.right && y >= this.top && y < this.bottom;
		}

		int width() {
			return this.right - this.left;
		}

		int height() {
			return this.bottom - this.top;
		}
	}

	private record MissionButton(Rect rect, int mission, int action) {
	}

	private record SquadButton(Rect rect, int action, int mission, String targetUuid) {
	}
}
