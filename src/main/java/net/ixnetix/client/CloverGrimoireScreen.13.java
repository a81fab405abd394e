package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverArmorVisibilityPayload;
import net.ixnetix.network.CloverCosmeticArmorCyclePayload;
import net.ixnetix.network.CloverGrimoireGlowPayload;
import net.ixnetix.network.CloverRingEquipPayload;
import net.ixnetix.progression.CloverMagicStoneData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Every draw helper that shows a clickable control also appends its hit area to upgradeButtons or
 * codexButtons, so clicks are matched against what was drawn.
 */
public class CloverGrimoireScreen extends Screen {
	/**
	 * Parallel to CODEX_SUMMARIES by index; both arrays must keep the same length and order.
	 * Indexes 0 and 3 get dedicated pages in drawCodex.
	 */
	private static final String[] CODEX_CATEGORIES = new String[] {
		"Grimoires",
		"Entities",
		"Skills",
		"Items",
		"Mechanics",
		"World and Structures",
		"Mana / Magic"
	};
	private static final String[] CODEX_SUMMARIES = new String[] {
		"Books, owners, slots, and entity form.",
		"Living systems, summons, and world actors.",
		"Techniques outside direct spell casting.",
		"Grimoires, gear, weapons, and materials.",
		"Leveling, missions, rolls, and discovery.",
		"Places, dungeons, towns, and bases.",
		"Mana rules, attributes, and spell growth."
	};

	private int selectedCodexCategory;
	/**
	 * -1 means no attribute group is chosen, so the grimoire page lists attributes instead of one
	 * attribute's variants.
	 */
	private int selectedCodexGroup = -1;
	private int selectedCodexEntry;
	private int selectedCodexSpell;
	private int codexScroll;
	private int ticksOpen;
	private final List<UpgradeButton> upgradeButtons = new ArrayList<>();
	private final List<CodexButton> codexButtons = new ArrayList<>();

	/**
	 * Half-open bounds: left and top are inside, right and bottom are not, so EMPTY contains no
	 * point.
	 */
	private record Rect(int left, int top, int right, int bottom) {
		private static final Rect EMPTY = new Rect(0, 0, 0, 0);

		boolean contains(double mouseX, double mouseY) {
			return mouseX >= this.left && mouseX < this.right && mouseY >= this.top && mouseY < this.bottom;
		}

		int width() {
			return this.right - this.left;
		}

		int height() {
			return this.bottom - this.top;
		}
	}

	/**
	 * Category 0 marks a stat row, where index is the stat id. Only those rows support bulk
	 * upgrades.
	 */
	private record UpgradeButton(Rect rect, int category, int tree, int index) {
	}

	private record Layout(int left, int top, int right, int bottom, int centerX) {
		private static final Layout EMPTY = new Layout(0, 0, 0, 0, 0);
	}

	/**
	 * Actions: 0 picks a category, 1 an attribute group, 2 a variant tab, 3 goes back to the
	 * attribute list, 4 picks a spell.
	 */
	private record CodexButton(Rect rect, int action, int value) {
	}

	private record SettingsButton(Rect rect, int action) {
	}

	private record InventoryButton(Rect rect, int action, int slot) {
	}

	private void drawStatUpgradeRow(GuiGraphics graphics, int x, int y, int width, int height, int stat, boolean antiMagic) {
		int value = CloverProgressionClientState.statValue(stat);
		boolean max = value >= 100;
		String rank = value + "/100";
		String cost = max ? "Max" : "Cost " + CloverProgressionData.statCostForNext(value);
		String effect = statEffectText(stat, value, antiMagic);
		String stoneBonus = statStoneBonusText(stat);
		graphics.fill(x, y, x + width, y + height, 0x15000000);
		graphics.fill(x, y, x + 3, y + height, max ? 0xAA5EE072 : 0x9970573A);
		// Non-max rows reserve 21 px on the right: the 13 px plus button sits 17 px from the edge,
		// plus a gap. Max rows have no button, so only 6 px.
		int rankX = x + width - this.font.width(rank) - (max ? 6 : 21);
		int nameWidth = Math.max(28, rankX - (x + 6) - 5);
		drawScaledToFit(graphics, statName(stat, antiMagic), x + 6, y + 4, nameWidth, 0xFF271B11);
		graphics.drawString(this.font, rank, rankX, y + 4, 0xFF6A4B2A, false);
		// The cost and effect line only fits in rows at least 24 px tall.
		if (height >= 24) {
			String effectLine = cost + " | " + effect;
			if (stoneBonus.isEmpty()) {
				graphics.drawString(this.font, fit(effectLine, width - 12), x + 6, y + 17, 0xFF6A4B2A, false);
			} else {
				int stoneWidth = this.font.width(stoneBonus);
				// The effect text shrinks to leave room for the right-aligned stone bonus and the
				// gaps around it, but never below 24 px.
				int effectWidth = Math.max(24, width - 17 - stoneWidth);
				graphics.drawString(this.font, fit(effectLine, effectWidth), x + 6, y + 17, 0xFF6A4B2A, false);
				graphics.drawString(this.font, stoneBonus, x + width - stoneWidth - 6, y + 17, 0xFF8A4FA5, false);
			}
		}
		if (!max) {
			drawUpgradeButton(graphics, x + width - 17, y + 2, 0, 0, stat);
		}
	}

	private String statName(int stat, boolean antiMagic) {
		if (!antiMagic) {
			return CloverProgressionData.statName(stat);
		}
		return switch (stat) {
			case 4 -> "Max AM";
			case 10 -> "AM Damage";
			case 11 -> "AM Regen";
			case 6 -> "AM Control";
			default -> CloverProgressionData.statName(stat);
		};
	}

	private String statEffectText(int stat, int value, boolean antiMagic) {
		String text = CloverProgressionData.statEffectText(stat, value);
		if (!antiMagic) {
			return text;
		}
		// These replacements only take effect if the shared effect text contains these exact
		// phrases. Otherwise the mana wording is shown unchanged.
		return switch (stat) {
			case 4 -> text.replace("max mana", "max AM");
			case 10 -> text.replace("spell damage", "AM damage");
			case 11 -> text.replace("mana per regen", "AM per regen");
			case 6 -> text.replace("% cost", "% AM cost");
			default -> text;
		};
	}

	private String statStoneBonusText(int stat) {
		// With no local player there is nothing to read stone bonuses from, so no suffix is shown.
		if (Minecraft.getInstance().player == null) {
			return "";
		}
		return switch (stat) {
			case 4 -> {
				int bonus = CloverMagicStoneData.maxManaBonus(Minecraft.getInstance().player);
				yield bonus > 0 ? "+" + bonus + " stone" : "";
			}
			case 10 -> {
				int bonus = CloverMagicStoneData.magicDamageBonusPercent(Minecraft.getInstance().player);
				yield bonus > 0 ? "+" + bonus + "% stone" : "";
			}
			default -> "";
		};
	}

	private void drawReadOnlyStatRow(GuiGraphics graphics, int x, int y, int width, int height, String name, String value, String effect) {
		graphics.fill(x, y, x + width, y + height, 0x15000000);
		graphics.fill(x, y, x + 3, y + height, 0x9970573A);
		graphics.drawString(this.font, fit(name, Math.max(28, width - 58)), x + 6, y + 4, 0xFF271B11, false);
		graphics.drawString(this.font, value, x + width - this.font.width(value) - 6, y + 4, 0xFF6A4B2A, false);
		if (height >= 24) {
			graphics.drawString(this.font, fit(effect, width - 12), x + 6, y + 17, 0xFF6A4B2A, false);
		}
	}

	private double projectileSpeedMultiplier() {
		return 1.0D;
	}

	private void drawUpgradeRow(GuiGraphics graphics, int x, int y, int width, String name, String value, int category, int tree, int upgrade) {
		graphics.fill(x, y, x + width, y + 16, 0x15000000);
		graphics.drawString(this.font, fit(name, Math.max(28, width - 48)), x + 3, y + 4, 0xFF6A4B2A, false);
		graphics.drawString(this.font, fit(value, 24), x + width - 42, y + 4, 0xFF271B11, false);
		drawUpgradeButton(graphics, x + width - 17, y + 2, category, tree, upgrade);
	}

	private void drawUpgradeButton(GuiGraphics graphics, int x, int y, int category, int tree, int upgrade) {
		Rect button = new Rect(x, y, x + 13, y + 13);
		graphics.fill(button.left, button.top, button.right, button.bottom, 0xFF6D4624);
		graphics.fill(button.left, button.top, button.right, button.top + 1, 0xFFFFD45A);
		drawCenteredPlus(graphics, button);
		this.upgradeButtons.add(new UpgradeButton(button, category, tree, upgrade));
	}

	private void drawCenteredPlus(GuiGraphics graphics, Rect button) {
		// For odd sizes this is the middle pixel. A 13 px button gives cx = left + 6, and the plus
		// arms span 2 px on each side of it.
		int cx = button.left + (button.width() - 1) / 2;
		int cy = button.top + (button.height() - 1) / 2;
		graphics.fill(cx - 2, cy, cx + 3, cy + 1, 0xFFFFE7AA);
		graphics.fill(cx, cy - 2, cx + 1, cy + 3, 0xFFFFE7AA);
	}

	/**
	 * This returns at least 1, so a click always asks for one rank even when none is affordable.
	 * Control is checked first, so Control+Shift means up to 100.
	 */
	private int upgradeAmount(UpgradeButton button) {
		if (button.category != 0) {
			return 1;
		}
		if (Screen.hasControlDown()) {
			return Math.max(1, affordableStatRanks(button.index, 100));
		}
		if (Screen.hasShiftDown()) {
			return Math.max(1, affordableStatRanks(button.index, 10));
		}
		return 1;
	}

	/**
	 * Simulates spending the client's known points one rank at a time. It stops at the 100 cap, at
	 * maxCount, when points run out, or when the cost is not positive. Example: 10 points at a
	 * cost of 3 per rank gives 3 ranks with 1 point left.
	 */
	private int affordableStatRanks(int stat, int maxCount) {
		int remainingPoints = CloverProgressionClientState.statPoints();
		int value = CloverProgressionClientState.statValue(stat);
		int affordable = 0;
		while (affordable < maxCount && value < 100) {
			int cost = CloverProgressionData.statCostForNext(value);
			if (cost <= 0 || remainingPoints < cost) {
				break;
			}
			remainingPoints -= cost;
			value++;
			affordable++;
		}
		return affordable;
	}

	private void drawCodexIndex(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
		int x = layout.left + 18;
		int y = layout.top + 47;
		int width = layout.centerX - x - 16;

		drawSectionHeader(graphics, x, y - 2, width, "Categories");
		for (int i = 0; i < CODEX_CATEGORIES.length; i++) {
			Rect row = codexCategoryRect(layout, i);
			boolean selected = i == this.selectedCodexCategory;
			boolean hovered = row.contains(mouseX, mouseY);
			// Selected beats hovered, and unselected, unhovered rows get alternating stripes.
			int bg = selected ? 0x55FFD45A : hovered ? 0x33000000 : (i % 2 == 0 ? 0x19000000 : 0x10000000);
			graphics.fill(row.left, row.top, row.right, row.bottom, bg);
			graphics.fill(row.left, row.top, row.left + 3, row.bottom, selected ? 0xFFFFD45A : 0x9970573A);
			graphics.drawString(this.font, fit(CODEX_CATEGORIES[i], row.width() - 14), row.left + 8, row.top + 5, selected ? 0xFF130B05 : 0xFF271B11, false);
			graphics.drawString(this.font, fit(CODEX_SUMMARIES[i], row.width() - 14), row.left + 8, row.top + 17, selected ? 0xFF5B3B18 : 0xFF6A4B2A, false);
			this.codexButtons.add(new CodexButton(row, 0, i));
		}
		drawFooterLeft(graphics, layout, "Click a category to read the wiki entry.");
	}

	/**
	 * Uses the same rectangles as drawing, so hit-testing matches the drawn rows. Returns -1 when
	 * the mouse is over no category.
	 */
	private int codexCategoryAtMouse(Layout layout, double mouseX, double mouseY) {
		for (int i = 0; i < CODEX_CATEGORIES.length; i++) {
			if (codexCategoryRect(layout, i).contains(mouseX, mouseY)) {
				return i;
			}
		}
		return -1;
	}

	private Rect codexCategoryRect(Layout layout, int index) {
		int x = layout.left + 18;
		// Rows start 34 px apart and are 29 px tall, leaving 5 px gaps. Row 6 spans top+270 to
		// top+299.
		int y = layout.top + 66 + index * 34;
		int width = layout.centerX - x - 16;
		return new Rect(x, y, x + width, y + 29);
	}

	private void drawCodex(GuiGraphics graphics, Layout layout, int magicType) {
		int x = layout.centerX + 18;
		int y = layout.top + 46;
		int width = layout.right - x - 18;
		// Clamped so a stale or out-of-range selection can never pick a page outside the category
		// list.
		this.selectedCodexCategory = Mth.clamp(this.selectedCodexCategory, 0, CODEX_CATEGORIES.length - 1);
		if (this.selectedCodexCategory == 0) {
			drawGrimoireCodex(graphics, layout, x, y, width);
		} else if (this.selectedCodexCategory == 3) {
			drawItemCodex(graphics, layout, x, y, width);
		} else {
			drawTopicCodex(graphics, layout, x, y, width);
		}
	}

	/**
	 * Each line advances 10 px and each paragraph adds 6 px. A line starting exactly at bottom is
	 * still drawn, so text can extend past bottom by up to one line height.
	 */
	private void drawCodexArticle(GuiGraphics graphics, int x, int y, int width, int bottom, String[] paragraphs) {
		int cy = y;
		for (String paragraph : paragraphs) {
			List<String> lines = wrapText(paragraph, width - 8, 6);
			for (String line : lines) {
				if (cy > bottom) {
					return;
				}
				graphics.drawString(this.font, line, x + 4, cy, 0xFF6A4B2A, false);
				cy += 10;
			}
			cy += 6;
		}
	}

	/**
	 * Choosing a higher level resets everything below it. A spell pick changes only the spell, and
	 * unknown actions are ignored.
	 */
	private void handleCodexButton(CodexButton button) {
		switch (button.action) {
			case 0 -> {
				setCodexCategory(button.value);
			}
			case 1 -> {
				this.selectedCodexGroup = button.value;
				this.selectedCodexEntry = 0;
				this.selectedCodexSpell = 0;
				this.codexScroll = 0;
			}
			case 2 -> {
				this.selectedCodexEntry = button.value;
				this.selectedCodexSpell = 0;
				this.codexScroll = 0;
			}
			case 3 -> {
				this.selectedCodexGroup = -1;
				this.selectedCodexEntry = 0;
				this.selectedCodexSpell = 0;
				this.codexScroll = 0;
			}
			case 4 -> {
				this.selectedCodexSpell = button.value;
			}
		}
	}

	/**
	 * Ring equip and cosmetic cycling react only to the left mouse button. The cosmetic cycle is
	 * also only sent while a player and connection exist. Visibility toggles on any button,
	 * updating local settings before telling the server.
	 */
	private void handleInventoryButton(InventoryButton button, int mouseButton) {
		if (button.action == 2) {
			if (mouseButton == 0) {
				PacketDistributor.sendToServer(new CloverRingEquipPayload(button.slot));
			}
			return;
		}
		if (button.action == 0) {
			CloverClientSettings.toggleArmorVisible(button.slot);
			PacketDistributor.sendToServer(new CloverArmorVisibilityPayload(button.slot));
			return;
		}
		if (button.action != 1) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mouseButton == 0 && mc.player != null && mc.getConnection() != null) {
			PacketDistributor.sendToServer(new CloverCosmeticArmorCyclePayload(button.slot));
		}
	}

	private void handleSettingsButton(SettingsButton button) {
		switch (button.action) {
			case 0 -> {
				boolean enabled = !CloverClientSettings.showGrimoireOpeningAnimation();
				CloverClientSettings.setShowGrimoireOpeningAnimation(enabled);
				if (!enabled) {
					// Turning the animation off jumps ticksOpen to 30; turning it on leaves the
					// counter unchanged.
					this.ticksOpen = 30;
				}
			}
			case 1 -> Minecraft.getInstance().setScreen(new CloverHudLayoutScreen(grimoireMagicType()));
			// Requests the opposite of the currently known glow state. No local state is changed
			// here.
			case 2 -> PacketDistributor.sendToServer(new CloverGrimoireGlowPayload(!CloverGrimoireSlotClientState.fourLeafGlow()));
			case 3 -> CloverClientSettings.setShowTrackedQuests(!CloverClientSettings.showTrackedQuests());
			case 4 -> Minecraft.getInstance().setScreen(new CloverArmorAdjustmentScreen(this));
		}
	}

	private void setCodexCategory(int category) {
		this.selectedCodexCategory = Mth.clamp(category, 0, CODEX_CATEGORIES.length - 1);
		this.selectedCodexGroup = -1;
		this.selectedCodexEntry = 0;
		this.selectedCodexSpell = 0;
		this.codexScroll = 0;
	}

	/**
	 * Only the grimoire category has a countable list. Every other category reports 0.
	 */
	private int codexListCount() {
		if (this.selectedCodexCategory == 0 && this.selectedCodexGroup < 0) {
			return codexMagicAttributes().size();
		}
		if (this.selectedCodexCategory == 0 && this.selectedCodexGroup >= 0) {
			return CloverClientSettings.listedSpellCount(selectedCodexMagicType());
		}
		return 0;
	}

	private int codexVisibleRows(Layout layout) {
		// Rows are 24 px, with 112 px reserved for headers and footer, and there are never fewer
		// than 4. A 256 px tall layout gives (256 - 112) / 24 = 6.
		return Math.max(4, (layout.bottom - layout.top - 112) / 24);
	}

	/**
	 * Attributes appear in the order their magic types sort alphabetically, with duplicates
	 * dropped. selectedCodexGroup indexes this list, so its order must stay stable.
	 */
	private List<String> codexMagicAttributes() {
		List<String> attributes = new ArrayList<>();
		for (int i = 0; i < CloverMagicData.magicTypeCount(); i++) {
			int type = CloverMagicData.alphabeticalMagicTypeAt(i);
			String attribute = magicAttributeName(type);
			if (!attributes.contains(attribute)) {
				attributes.add(attribute);
			}
		}
		return attributes;
	}

	private List<Integer> magicTypesForAttribute(String attribute) {
		List<Integer> magicTypes = new ArrayList<>();
		for (int i = 0; i < CloverMagicData.magicTypeCount(); i++) {
			int type = CloverMagicData.alphabeticalMagicTypeAt(i);
			if (attribute.equals(magicAttributeName(type))) {
				magicTypes.add(type);
			}
		}
		return magicTypes;
	}

	/**
	 * The attribute is the magic name up to " (", so "Fire (Variant)" yields "Fire". Names without
	 * it are used whole.
	 */
	private String magicAttributeName(int magicType) {
		String name = CloverMagicData.magicName(magicType);
		int variantStart = name.indexOf(" (");
		return variantStart >= 0 ? name.substring(0, variantStart) : name;
	}

	/**
	 * The text between the first '(' and the last ')'. Names without a valid pair return the full
	 * name as the tab label.
	 */
	private String magicVariantName(int magicType) {
		String name = CloverMagicData.magicName(magicType);
		int start = name.indexOf('(');
		int end = name.lastIndexOf(')');
		return start >= 0 && end > start ? name.substring(start + 1, end) : name;
	}

	/**
	 * Falls back to the player's own grimoire type when no group is open or a list is empty. The
	 * clamped indexes are used but not stored.
	 */
	private int selectedCodexMagicType() {
		if (this.selectedCodexCategory == 0 && this.selectedCodexGroup >= 0) {
			List<String> attributes = codexMagicAttributes();
			if (attributes.isEmpty()) {
				return grimoireMagicType();
			}
			int attributeIndex = Mth.clamp(this.selectedCodexGroup, 0, attributes.size() - 1);
			List<Integer> magicTypes = magicTypesForAttribute(attributes.get(attributeIndex));
			if (magicTypes.isEmpty()) {
				return grimoireMagicType();
			}
			return magicTypes.get(Mth.clamp(this.selectedCodexEntry, 0, magicTypes.size() - 1));
		}
		return grimoireMagicType();
	}

	private void drawSmallCodexButton(GuiGraphics graphics, Rect rect, String label, boolean active) {
		graphics.fill(rect.left, rect.top, rect.right, rect.bottom, active ? 0x66FFD45A : 0x22000000);
		graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, active ? 0xFFFFD45A : 0x66845F2C);
		drawCentered(graphics, fit(label, rect.width() - 6), rect.left + rect.width() / 2, rect.top + 4, active ? 0xFF130B05 : 0xFF271B11);
	}

	private void drawCodexScrollHint(GuiGraphics graphics, int x, int y, int width, int total, int visibleRows) {
		if (total <= visibleRows) {
			return;
		}
		String hint = "Scroll for more entries";
		graphics.fill(x, y, x + width, y + 14, 0x1E000000);
		graphics.drawCenteredString(this.font, hint, x + width / 2, y + 3, 0xFF6A4B2A);
	}

	/**
	 * Only these group and entry pairs have a display stack. Everything else is ItemStack.EMPTY.
	 */
	private ItemStack codexItemStack(int group, int entry) {
		if (group == 0 && entry == 0) {
			return grimoireStackForMagic(grimoireMagicType());
		}
		if (group == 1) {
			return switch (entry) {
				case 0 -> new ItemStack(IxnetixModItems.DEMON_SLAYER.get());
				case 1 -> new ItemStack(IxnetixModItems.DEMON_DWELLER.get());
				case 2 -> new ItemStack(IxnetixModItems.DEMON_DESTROYER.get());
				case 3 -> new ItemStack(IxnetixModItems.DEMON_SLASHER.get());
				default -> ItemStack.EMPTY;
			};
		}
		if (group == 2) {
			return switch (entry) {
				case 0 -> new ItemStack(IxnetixModItems.BLACK_FORM_HELMET.get());
				case 1 -> new ItemStack(IxnetixModItems.BLACK_FORM_CHESTPLATE.get());
				default -> ItemStack.EMPTY;
			};
		}
		return ItemStack.EMPTY;
	}

	private void drawGrimoireCodex(GuiGraphics graphics, Layout layout, int x, int y, int width) {
		List<String> attributes = codexMagicAttributes();
		if (this.selectedCodexGroup >= 0 && !attributes.isEmpty()) {
			this.selectedCodexGroup = Mth.clamp(this.selectedCodexGroup, 0, attributes.size() - 1);
			String attribute = attributes.get(this.selectedCodexGroup);
			List<Integer> magicTypes = magicTypesForAttribute(attribute);
			if (magicTypes.isEmpty()) {
				return;
			}
			this.selectedCodexEntry = Mth.clamp(this.selectedCodexEntry, 0, magicTypes.size() - 1);
			int selectedType = magicTypes.get(this.selectedCodexEntry);
			// Shadow and Mereoleona's fire use a dedicated guide page instead of the variant tabs.
			if ("shadow".equals(CloverMagicData.magicId(selectedType)) || "fire_mereoleona".equals(CloverMagicData.magicId(selectedType))) {
				drawNachtFireGuide(graphics, x, y, width, layout.bottom - 16, selectedType, magicTypes);
				return;
			}

			Rect back = new Rect(x, y, x + 44, y + 14);
			drawSmallCodexButton(graphics, back, "Back", false);
			this.codexButtons.add(new CodexButton(back, 3, 0));
			drawSectionHeader(graphics, x + 50, y, width - 50, attribute + " Grimoires");

			int variantY = y + 23;
			for (int i = 0; i < magicTypes.size(); i++) {
				int type = magicTypes.get(i);
				// Tab width follows the label plus 12 px of padding, clamped to 54..88 px.
				int buttonWidth = Math.min(88, Math.max(54, this.font.width(magicVariantName(type)) + 12));
				Rect variant = new Rect(x + i * (buttonWidth + 5), variantY, x + i * (buttonWidth + 5) + buttonWidth, variantY + 16);
				// Tabs that would overflow the page are neither drawn nor clickable.
				if (variant.right > x + width) {
					break;
				}
				drawSmallCodexButton(graphics, variant, magicVariantName(type), i == this.selectedCodexEntry);
				this.codexButtons.add(new CodexButton(variant, 2, i));
			}

			drawGrimoireDetail(graphics, x, y + 48, width, layout.bottom - 26, selectedType);
			return;
		}

		drawSectionHeader(graphics, x, y, width, "Grimoire Attributes");
		graphics.drawString(this.font, "Sorted alphabetically by attribute.", x + 4, y + 17, 0xFF845F2C, false);
		int rowY = y + 36;
		int visibleRows = codexVisibleRows(layout);
		// Clamped so the last page stays full. max(0, ...) pins the scroll at 0 when everything
		// fits.
		this.codexScroll = Mth.clamp(this.codexScroll, 0, Math.max(0, attributes.size() - visibleRows));
		for (int row = 0; row < visibleRows && row + this.codexScroll < attributes.size(); row++) {
			int attributeIndex = row + this.codexScroll;
			String attribute = attributes.get(attributeIndex);
			List<Integer> magicTypes = magicTypesForAttribute(attribute);
			Rect rect = new Rect(x, rowY + row * 24, x + width, rowY + row * 24 + 20);
			graphics.fill(rect.left, rect.top, rect.right, rect.bottom, row % 2 == 0 ? 0x1A000000 : 0x0F000000);
			graphics.fill(rect.left, rect.top, rect.left + 3, rect.bottom, 0x99D8AA48);
			graphics.drawString(this.font, fit(attribute, width - 88), rect.left + 8, rect.top + 6, 0xFF271B11, false);
			String count = magicTypes.size() == 1 ? "1 grimoire" : magicTypes.size() + " grimoires";
			graphics.drawString(this.font, count, rect.right - this.font.width(count) - 8, rect.top + 6, 0xFF6A4B2A, false);
			// The button stores the absolute attribute index, row plus scroll, not the visible
			// row.
			this.codexButtons.add(new CodexButton(rect, 1, attributeIndex));
		}
		drawCodexScrollHint(graphics, x, layout.bottom - 34, width, attributes.size(), visibleRows);
	}

}
