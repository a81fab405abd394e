package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;
import net.ixnetix.progression.CloverQuestData;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

public class CloverGrimoireScreen extends Screen {

    /**
     * Filled while drawing; each entry pairs a drawn rect with what clicking it does.
     */
    private final List<MissionTabButton> questTabButtons = new ArrayList<>();
    private final List<QuestButton> questButtons = new ArrayList<>();

	private int selectedSpellMagicType;
	/**
	 * Index of the first visible spell row; spellAtMouse adds it to the row under the cursor.
	 */
	private int spellScroll;

	/**
	 * Index of the first visible quest row, kept within 0..maxScroll by drawQuests.
	 */
	private int questScroll;
	/**
	 * Only changes the thumb colour here, so the bar looks pressed while dragged.
	 */
	private boolean draggingQuestScroll;

	/**
	 * 0 shows story quests and 1 shows skill quests; drawQuestOverview and drawQuests branch on
	 * it.
	 */
	private int questTab;
	private record Layout(int left, int top, int right, int bottom, int centerX) {
		private static final Layout EMPTY = new Layout(0, 0, 0, 0, 0);
	}
	private record Rect(int left, int top, int right, int bottom) {
		private static final Rect EMPTY = new Rect(0, 0, 0, 0);
		/**
		 * Half-open bounds: the right and bottom edges are outside, so adjacent rects never both
		 * claim a pixel.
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
	private record MissionTabButton(Rect rect, int tab) {}
	// action: 0 = claim, 1 = track, 2 = untrack
	private record QuestButton(Rect rect, int quest, int action) {}

	/**
	 * Returns the detail text for a transformation id. Ids without a case, such as 11 and 14, get
	 * the default line.
	 */
	private List<String> transformationDetailParagraphs(int transformation) {
		return switch (transformation) {
			case 0 -> List.of("Speak to the Witch Queen in the Witches Forest, then unlock Black Form in the Anti-Magic tree.",
					"Base Anti-Magic transformation. Double-tap jump to fly at 70% of Devil Union speed.",
					"Activation: 500   Drain: 2 Anti-Magic/s", "Duration: 10m   Cooldown: 1m",
					"Anti-Magic Damage: +15%   Physical Damage: +10%",
					"Magic Defense: +15%   Physical Defense: +10%",
					"Movement: +10%   Attack Speed: +5%   Output: +10%",
					"Transformation Mastery improves these base stats and duration.");
			case 1 -> List.of("An unstable, aggressive Anti-Magic transformation. Double-tap jump to fly at 80% of Devil Union speed.",
					"Activation: 800   Drain: 6 Anti-Magic/s", "Duration: 5m   Cooldown: 2m",
					"Anti-Magic Damage: +35%   Physical Damage: +35%", "Magic Defense: +20%   Physical Defense: +5%",
					"Movement: +25%   Attack Speed: +15%   Output: +25%", "Anti-Magic costs are increased by 10%.");
			case 2 -> List.of("A complete union with Liebe that grants creative flight.",
					"Base activation: 1000   Base drain: 12 Anti-Magic/s", "Duration: 5m   Cooldown: 3m",
					"Anti-Magic Damage: +55%   Physical Damage: +40%", "Magic Defense: +50%   Physical Defense: +30%",
					"Movement: +35%   Attack Speed: +20%   Output: +40%", "Anti-Magic costs are reduced by 10%.");
			case 3 -> List.of("The strongest Anti-Magic union, with access to the four-sword ring.",
					"Base activation: 2000   Base drain: 50 Anti-Magic/s", "Duration: 1m   Cooldown: 5m",
					"Anti-Magic Damage: +85%   Physical Damage: +60%", "Magic Defense: +75%   Physical Defense: +50%",
					"Movement: +50%   Attack Speed: +30%   Output: +65%", "Anti-Magic costs are reduced by 20%. Grants creative flight.",
					"Take swords from the ring or switch your held sword with one in its position.");
			case 4 -> List.of("Luck's lightning-clad battle transformation.", "Activation: 1000   Drain: 9 Mana/s",
					"Duration: 5m   Cooldown: 2m", "Magic Damage: +45%   Physical Damage: +38%",
					"Magic Defense: +28%   Physical Defense: +14%", "Movement: +75%   Attack Speed: +28%   Output: +34%",
					"Cast Time: -10%   Projectile Speed: +20%",
					"Directional dashes become three-tick lightning blitzes with a maximum range of 15 blocks.");
			case 5 -> List.of("A demon transformation activated by eating the Kikongan.",
					"Activation Cost: None   Drain: 30 Mana/s", "Duration: 5m   Cooldown: 3m",
					"Magic Damage: +75%   Physical Damage: +55%", "Magic Defense: +55%   Physical Defense: +35%",
					"Movement: +30%   Attack Speed: +20%   Output: +50%", "Cast Time: -20%   Projectile Speed: +20%",
					"Maximum Rage adds 10% final damage but removes 15% physical defense.");
			case 6 -> List.of(
					"An incandescent orange mantle that grows stronger as your body burns.",
					"Activation: 1200 Mana. Drain: 20-50 Mana/s. Cooldown: 1m.",
					"Hellfire Meter rises 1% each second, up to 150%.",
					"Damage rises from 1.15x to 1.90x. Defense rises from +8% to +26%.",
					"Ignites enemies targeting you or involved in combat with you within 10 blocks.",
					"Regeneration I at ignition, II at 60% heat, III above 100%.",
					"Each lethal hit leaves you at one heart if you can pay 1000 base Mana. Mana Cost reduces this price.",
					"DANGER above 100%: ending the form or exhausting Mana is fatal. Relogging cannot undo this.");
			// Ids 7, 12 and 13 share one text block. Drain is 5 Mana/s for 7 and 10 for the
			// others, and the stat line rises with the id.
			case 7, 12, 13 -> List.of(
					"Bond with a compatible spirit: Dive at 25%, Full Dive at 50%, Saint Dive at 100%. Each tier replaces the previous one in the transformation wheel (H).",
					"Equips the Spirit Dive crown and mantle, and grants flight.",
					"Sylph grants Spirit Wind while transformed. Other spirits retain their matching magic and spirit colors.",
					"Activation: 300 Mana   Drain: " + (transformation == 7 ? 5 : 10) + " Mana/s",
					"Base duration: 5m   Cooldown: 1m",
					transformation == 13 ? "Magic Damage: +65%   Movement: +55%   Output: +50%"
						: transformation == 12 ? "Magic Damage: +50%   Movement: +45%   Output: +40%"
						: "Magic Damage: +25%   Movement: +30%   Output: +20%",
					"Existing head and chest armor is moved into your inventory.");
			case 8 -> List.of("Requires Water (Noelle) and the unlocked Valkyrie Dress transformation. Toggle from the transformation wheel. Your existing equipment stays visible.",
					"Grants slow flight (60% of normal flight speed), +40% magic damage, +20% melee damage, +35% movement speed, +25% magic defense and +20% physical defense. Double-tap jump to hover, then use normal flight controls. Empty-hand left-click releases a 4.5-block water thrust for 9 base damage and 25 mana, with a 0.6-second recovery.",
					"450 base activation mana, 8 mana per second, up to 5 minutes. 45-second cooldown after ending. Mastery improves duration and upkeep. Ending restores your prior flight permissions and grants five seconds of slow falling.");
			case 9 -> List.of("Noelle water transformation. Grants flight, underwater breathing and 2.5x swim speed.",
					"+60% magic damage, +30% magic defense, +25% physical defense; 700 base activation mana and 12 mana/second for 3 minutes. 60-second cooldown after ending. Mastery improves duration and upkeep. Toggle off from the transformation wheel.");
			case 10 -> List.of("Requires level 25 and Black Form unlocked to earn the bargain. One activation before bonding with Liebe.",
					"Activation: 0   Base drain: 9 Anti-Magic/s", "Base duration: 3m. Ending the form consumes it permanently.",
					"Anti-Magic Damage: +45%   Physical Damage: +38%", "Magic Defense: +35%   Physical Defense: +15%",
					"Movement: +30%   Attack Speed: +18%   Output: +30%", "Knockback Resistance: +40%. Transformation Mastery improves base stats and duration.",
					"Between Berserk Mode and Devil Union. Does not grant flight.");
			case 15 -> List.of("A sustained mercury armor transformation. Your skin and worn armor turn silver; equipment is preserved.",
					"Activation: 500 Mana   Drain: 10 Mana/s", "Base duration: 3m   Cooldown: 1m",
					"Magic Damage: +35%   Physical Damage: +25%", "Magic Defense: +30%   Physical Defense: +35%",
					"Movement: +20%   Attack Speed: +15%   Output: +25%",
					"Knockback Resistance: +40%   Cast Time: -10%   Projectile Speed: +10%",
					"Transformation Mastery improves stats, duration and efficiency. No health drain, damage pool or flight.",
					"Defense-focused peer of Valkyrie Dress and Slash Armor; below Saint Dive and Devil Union overall.");
			default -> List.of("More information has not been written for this transformation yet.");
		};
	}

	/**
	 * Returns the detail text for a Dark Magic spell index. Any index outside 0..13 gets the
	 * default line.
	 */
	private List<String> darkMagicSpellDetailParagraphs(int spell) {
		return switch (spell) {
			case 0 -> List.of("Coats the held weapon in Dark Magic and launches a heavy black slash.",
					"Base Damage: 15   Range: 8 blocks", "Cost: 100   Cooldown: 3s   Cast: 0.25s", "Requires a weapon.");
			case 1 -> List.of("Dashes behind the aimed target and strikes with the blunt side.",
					"Base Damage: 4   Target Range: 8 blocks",
					"Applies Blindness, Darkness, Weakness III, Slowness IV and Nausea for 3s.",
					"Cost: 250   Cooldown: 15s   Cast: 0.5s", "Requires a weapon.");
			case 2 -> List.of("A wide blunt Dark Magic sweep that launches enemies away.",
					"Base Damage: 8   Reach: 20 blocks", "Sweeps a 130 degree arc and can hit multiple targets once.",
					"Cost: 150   Cooldown: 8s   Cast: 0.5s", "Requires a weapon.");
			case 3 -> List.of("Launches a fast Dark Magic slash from the held weapon.",
					"Base Damage: 10   Range: 36 blocks", "Stops when it hits an entity or solid block.",
					"Cost: 50   Cooldown: 3s   Cast: 0.25s", "Requires a weapon.");
			case 4 -> List.of("Releases nine large Dark Magic slashes in a storm.", "Base Damage: 15 per slash   Range: 48 blocks",
					"Cost: 750   Cooldown: 25s   Cast: 1.5s", "Requires a weapon.");
			case 5 -> List.of("A spatial cut that tears through entities, blocks and dimensions.",
					"Base Damage: 50   Range: 100 blocks", "Cost: 1500   Cooldown: 5m   Cast: 2.5s",
					"Requires a weapon.");
			case 6 -> List.of("An enormous Dimension Slash with extreme reach and terrain destruction.",
					"Base Damage: 75   Range: 150 blocks", "Can strike through mountains, caves and other obstructions.",
					"Cost: 2000   Cooldown: 15m   Cast: 5s", "Requires a weapon.");
			case 7 -> List.of("Enters a 5 second counter stance and cuts a target within 8 blocks.",
					"Base Damage: 50 inside Black Moon; 25 outside it.",
					"Inside Black Moon it automatically targets and dashes through an enemy.",
					"Outside Black Moon you must look directly at the target.",
					"Cost: 1000   Cooldown: 45s   Cast: 0.5s", "Requires a weapon.");
			case 8 -> List.of("Condenses Dark Magic into a devastating forward thrust.",
					"Base Damage: 100   Range: 20 blocks", "Destroys blocks in a 2 block radius and heavily knocks targets back.",
					"Cost: 2500   Cooldown: 1m   Cast: 1s", "Requires a weapon.");
			case 9 -> List.of("A larger and stronger Black Blade with infinite enemy pierce.",
					"Base Damage: 50   Range: 15 blocks", "Pierces every enemy along its path.",
					"Cost: 1000   Cooldown: 30s   Cast: 1.5s", "Requires a weapon.");
			case 10 -> List.of("A black hole that absorbs enemy spells around it.",
					"Absorption Radius: 5 blocks   Duration: 10s", "Enemies caught near it are unable to move.",
					"Deals no direct damage. Spell levels increase its size by 1% each.",
					"Cost: 250   Cooldown: 20s   Cast: 0.25s");
			case 11 -> List.of("A protective Dark Magic sphere that absorbs incoming spells.",
					"Radius: 3 blocks   Base Health: 100   Duration: 20s",
					"Blocks outsiders and protects everyone admitted when it forms.",
					"Shift while looking at an entity to form it around that target.",
					"While active, hold Shift to move it in your look direction.",
					"Cost: 750   Cooldown: 1m 30s   Cast: 1.5s");
			case 12 -> List.of("Dark tendrils bind the target you are looking at within 15 blocks.",
					"Bind Time: 0.5s to 10s, becoming longer as the target loses health.",
					"Bound targets cannot move, attack or cast magic.",
					"Shift Right Click the target to carry or release it.",
					"Cost: 350   Cooldown: 20s   Cast: 0.5s");
			case 13 -> List.of("A large Dark Magic zone that absorbs enemy spells inside it.",
					"Radius: 7 blocks   Height: 7 blocks   Duration: 25s",
					"Enables Iai Slash's full damage and automatic targeting.",
					"Spell levels increase its size by 1% each.", "Cost: 1500   Cooldown: 2m   Cast: 2.5s");
			default -> List.of("No information is available for this Dark Magic spell yet.");
		};
	}

	private void drawModalButton(GuiGraphics graphics, Rect rect, String label, boolean hovered) {
		// The body is drawn first, then a 1 px highlight on the top edge and a 1 px shadow on the
		// bottom edge over it.
		graphics.fill(rect.left, rect.top, rect.right, rect.bottom, hovered ? 0xFF82562C : 0xFF63401F);
		graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, hovered ? 0xFFFFD45A : 0xFFB98B43);
		graphics.fill(rect.left, rect.bottom - 1, rect.right, rect.bottom, 0xFF352012);
		graphics.drawCenteredString(font, label, (rect.left + rect.right) / 2, rect.top + 6,
				hovered ? 0xFFFFFFFF : 0xFFFFE7B1);
	}

	private int spellAtMouse(Layout layout, double mouseX, double mouseY) {
		int x = layout.centerX + 14;
		int y = layout.top + 43 + 18;
		int width = layout.right - x - 14;
		if (mouseX < x || mouseX >= x + width) return -1;
		int row = ((int) mouseY - y) / 16;
		if (row < 0 || row >= spellRows(layout)) return -1;
		// Rows are 16 px tall and start 18 px below the header. For example, mouseY = y+40 is row
		// 2, and with spellScroll 3 it maps to list position 5. The result is -1 outside the
		// column, beyond the visible rows or past the listed spells.
		int orderIndex = row + spellScroll;
		if (orderIndex >= CloverClientSettings.listedSpellCount(selectedSpellMagicType)) return -1;
		return CloverClientSettings.cycleSpellAt(selectedSpellMagicType, orderIndex);
	}

	private void drawPlaceholderPage(GuiGraphics graphics, Layout layout, String title,
			String lineOne, String lineTwo) {
		int x = layout.centerX + 18;
		int y = layout.top + 54;
		graphics.drawString(font, title, x, y, 0xFF271B11, false);
		graphics.fill(x, y + 13, layout.right - 18, y + 15, 0x55845F2C);
		// Lines are cut to leave the same 18 px right margin as the divider above.
		graphics.drawString(font, fit(lineOne, layout.right - x - 18), x, y + 30, 0xFF6A4B2A, false);
		graphics.drawString(font, fit(lineTwo, layout.right - x - 18), x, y + 45, 0xFF6A4B2A, false);
		drawFooterNote(graphics, layout, "This section is ready for the matching system when you add it.");
	}

	/**
	 * Left page for the story tab. The skill tab is delegated so it can use its own layout.
	 */
	private void drawQuestOverview(GuiGraphics graphics, Layout layout) {
		if (questTab == 1) {
			drawSkillQuestOverview(graphics, layout);
			return;
		}
		int x = layout.left + 18;
		int y = layout.top + 47;
		int width = layout.centerX - x - 16;
		drawSectionHeader(graphics, x, y - 2, width, "Story Progress");
		int completed = 0;
		int ready = 0;
		int focus = -1;
		for (int row = 0; row < CloverQuestData.questCount(); row++) {
			int quest = CloverQuestData.storyAt(row);
			int state = CloverProgressionClientState.questState(quest);
			if (state == 3) completed++;
			if (state == 2) ready++;
			// The focus is the first quest in story order that is not completed (state 3). It
			// stays -1 when every story quest is done.
			if (state != 3 && focus < 0) focus = quest;
		}
		drawTinyStat(graphics, x, y + 18, width, "Completed", completed + " / " + CloverQuestData.questCount());
		drawTinyStat(graphics, x, y + 36, width, "Ready", String.valueOf(ready));
		// When no story quest is pending, the title shown is quest 6's.
		drawTinyStat(graphics, x, y + 54, width, "Current", CloverQuestData.title(focus < 0 ? 6 : focus));

		int detailY = y + 88;
		drawSectionHeader(graphics, x, detailY, width, "Current Objective");
		int textY = detailY + 19;
		graphics.drawString(font, fit(CloverQuestData.title(focus < 0 ? 6 : focus), width - 8),
				x + 4, textY, 0xFF271B11, false);
		textY += 14;
		// Each wrapped block is capped at a line count (3, 2 and 3) so the sections below keep
		// their space.
		for (String line : wrapText(CloverQuestData.description(focus), width - 8, 3)) {
			graphics.drawString(font, line, x + 4, textY, 0xFF6A4B2A, false);
			textY += 10;
		}
		textY += 8;
		drawSectionHeader(graphics, x, textY, width, "Requirement");
		textY += 18;
		for (String line : wrapText(CloverQuestData.requirement(focus), width - 8, 2)) {
			graphics.drawString(font, line, x + 4, textY, 0xFF6A4B2A, false);
			textY += 10;
		}
		textY += 8;
		drawSectionHeader(graphics, x, textY, width, "Rewards");
		textY += 18;
		for (String line : wrapText(questRewardText(focus), width - 8, 3)) {
			graphics.drawString(font, line, x + 4, textY, 0xFF845F2C, false);
			textY += 10;
		}
		drawFooterLeft(graphics, layout, "Story quests are one-time chapter goals with stronger rewards.");
	}

	private void drawQuests(GuiGraphics graphics, Layout layout) {
		int x = layout.centerX + 14;
		int y = layout.top + 43;
		int width = layout.right - x - 14;
		drawSectionHeader(graphics, x, y, width, questTab == 0 ? "Story Quests" : "Skill Quests");
		String[] labels = {"Story Quests", "Skill Quests"};
		for (int tab = 0; tab < 2; tab++) {
			// The two tabs split the width with a 3 px gap. For example, width 200 gives tab 0
			// from x to x+98 and tab 1 from x+101 to x+200. Tab 1's right edge is pinned to
			// x+width so integer rounding never leaves a sliver.
			int left = x + tab * (width + 3) / 2;
			Rect rect = new Rect(left, y + 22, tab == 1 ? x + width : left + (width - 3) / 2, y + 38);
			graphics.fill(rect.left, rect.top, rect.right, rect.bottom, questTab == tab ? 0x665E4627 : 0x22000000);
			graphics.fill(rect.left, rect.top, rect.right, rect.top + 2, questTab == tab ? 0xFF6A9B61 : 0x6670573A);
			graphics.drawCenteredString(font, labels[tab], (rect.left + rect.right) / 2, rect.top + 4,
					questTab == tab ? 0xFF271B11 : 0xFF6A4B2A);
			// Hit regions are recorded here with the exact rect that was drawn, so clicks match
			// what is on screen.
			questTabButtons.add(new MissionTabButton(rect, tab));
		}

		int listY = y + 46;
		int visibleRows = questVisibleRows(layout);
		int maxScroll = Math.max(0, questListCount() - visibleRows);
		// Clamped on every draw so a list that shrank, or a tab switch, never leaves the scroll
		// past the last full page.
		questScroll = Mth.clamp(questScroll, 0, maxScroll);
		int listBottom = questListBottom(layout);
		// Clips the rows to the list area so partly scrolled entries don't draw over the tabs or
		// footer. It must be paired with the disableScissor below.
		enableBookScissor(graphics, x, listY - 2, x + width, listBottom);
		// Rows are spaced 58 px and each entry is 52 px tall, leaving a 6 px gap.
		for (int row = 0; row < visibleRows; row++) {
			int quest = row + questScroll;
			if (quest >= questListCount()) break;
			// Story rows go through storyAt, and the displayed number is the 1-based list
			// position. Skill quest ids are 100 plus the row index.
			if (questTab == 0) drawQuestEntry(graphics, x, listY + row * 58, width, CloverQuestData.storyAt(quest), quest + 1);
			else drawSkillQuestEntry(graphics, x, listY + row * 58, width, 100 + quest);
		}
		graphics.disableScissor();

		// The bar is drawn only when the list overflows.
		if (maxScroll > 0) {
			int barX = x + width - 4;
			int barTop = listY;
			int barBottom = listBottom - 2;
			int trackHeight = Math.max(12, barBottom - barTop);
			// The thumb height is proportional to the visible share of the list, at least 18 and
			// never taller than the track. For example, a 200 px track, 3 visible rows and 10
			// quests give 60 px, and at questScroll 7 of maxScroll 7 the thumb starts 140 px down.
			int thumbHeight = Math.min(trackHeight, Math.max(18, trackHeight * visibleRows / questListCount()));
			int thumbTop = barTop + (maxScroll == 0 ? 0 : (trackHeight - thumbHeight) * questScroll / maxScroll);
			graphics.fill(barX - 4, barTop, barX + 3, barBottom, 0x55845F2C);
			graphics.fill(barX - 4, thumbTop, barX + 3, thumbTop + thumbHeight,
					draggingQuestScroll ? 0xFFE1B967 : 0xFFD0A454);
		}
	}

	/**
	 * Draws one 52 px entry. The right 56 px column holds the Track button at y+18 and the Claim
	 * button or finished badge at y+36.
	 */
	private void drawQuestEntry(GuiGraphics graphics, int x, int y, int width, int quest, int storyNumber) {
		int state = CloverProgressionClientState.questState(quest);
		boolean ready = state == 2;
		boolean completed = state == 3;
		boolean locked = state == 0;
		String status = questStatusText(state);
		int statusWidth = font.width(status);
		int buttonX = x + width - 56;
		// Stripe colour precedence: completed, then ready, then locked (state 0), then every other
		// state.
		int stripe = completed ? 0xCC5EE072 : ready ? 0xFFC79DFF : locked ? 0x77626A72 : 0xCCD8AA48;
		graphics.fill(x, y, x + width, y + 52, 0x1C000000);
		graphics.fill(x, y, x + 3, y + 52, stripe);
		// The title is cut to leave room for the right-aligned status plus 28 px of padding.
		graphics.drawString(font, fit(storyNumber + ". " + CloverQuestData.title(quest), width - statusWidth - 28),
				x + 8, y + 5, 0xFF271B11, false);
		graphics.drawString(font, status, x + width - statusWidth - 8, y + 5, questStatusColor(state), false);
		// The description gets one line, wrapped to end before the button column.
		List<String> description = wrapText(CloverQuestData.description(quest), buttonX - x - 18, 1);
		for (int i = 0; i < description.size(); i++) graphics.drawString(font, description.get(i), x + 8, y + 18 + i * 10, 0xFF6A4B2A, false);
		List<String> rewards = questRewardLines(quest, buttonX - x - 18);
		for (int i = 0; i < rewards.size(); i++) graphics.drawString(font, rewards.get(i), x + 8, y + 30 + i * 10, 0xFF845F2C, false);
		// Claim appears only in state 2. The finished badge is shifted 11 px left of the button
		// column.
		if (ready) drawQuestButton(graphics, buttonX, y + 36, quest);
		else if (completed) drawFinishedBadge(graphics, buttonX - 11, y + 36);
		// Trackable quests get a Track/Untrack button. Quest 9 shows it only while its state is 1.
		if (CloverQuestData.trackable(quest) && (quest != 9 || state == 1)) {
			boolean tracked = CloverQuestTrackingClientState.tracked(quest);
			Rect rect = new Rect(buttonX, y + 18, buttonX + 50, y + 31);
			graphics.fill(rect.left, rect.top, rect.right, rect.bottom, 0xFF315448);
			graphics.drawCenteredString(font, tracked ? "Untrack" : "Track", buttonX + 25, y + 21, 0xFFE6FFEA);
			// The action is 2 (untrack) when the quest is already tracked, otherwise 1 (track).
			questButtons.add(new QuestButton(rect, quest, tracked ? 2 : 1));
		}
	}

	/**
	 * A 50 x 13 Claim button recorded with action 0.
	 */
	private void drawQuestButton(GuiGraphics graphics, int x, int y, int quest) {
		Rect rect = new Rect(x, y, x + 50, y + 13);
		graphics.fill(rect.left, rect.top, rect.right, rect.bottom, 0xFF4A3B73);
		graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, 0xFFC79DFF);
		graphics.drawCenteredString(font, "Claim", x + 25, y + 3, 0xFFF5E9FF);
		questButtons.add(new QuestButton(rect, quest, 0));
	}

}
