package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.entity.CloverTwinDevilEntity;
import net.ixnetix.entity.UndineEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// Grimoire menu screen: a scaled book with tabbed pages and an opening animation.
public class CloverGrimoireScreen extends Screen {
	private final CloverSocialPanel socialPanel = new CloverSocialPanel();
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

	/**
	 * Page bounds in book space. centerX is the spine: the opening animation reveals pages
	 * leftward from it.
	 */
	private record Layout(int left, int top, int right, int bottom, int centerX) {
		/**
		 * Placeholder until the first render builds a real layout.
		 */
		private static final Layout EMPTY = new Layout(0, 0, 0, 0, 0);
	}

	private record Rect(int left, int top, int right, int bottom) {
		private static final Rect EMPTY = new Rect(0, 0, 0, 0);

		/**
		 * Half-open test: left and top are inside, right and bottom are not. A Rect(10, 10, 20,
		 * 20) contains x = 10 but not x = 20, and EMPTY contains no point.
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

	private static final int OPEN_TICKS = 30;
	private static final int SQUAD_CHAT_MAX_LENGTH = 160;
	private static final int PAGE_BG = -1320532;
	private static final int PAGE_SHADOW = -1433505472;
	private static final int INK = -14214383;
	private static final int MUTED_INK = -9811158;
	private static final int GOLD = -11174;
	private static final int STAT_HIGHER = -13861578;
	private static final int STAT_LOWER = -6607057;
	private static final int COVER = -13886702;
	// Cover texture UVs.
	private static final float COVER_U0 = 72.0F / 256.0F;
	private static final float COVER_V0 = 128.0F / 256.0F;
	private static final float COVER_U1 = 104.0F / 256.0F;
	private static final float COVER_V1 = 168.0F / 256.0F;
	/**
	 * values() returns a new array on every call, so it is cached once. Its order is the enum's
	 * declaration order.
	 */
	private static final Page[] PAGES = Page.values();
	/**
	 * Stat indices 5 and 7 are not in this list.
	 */
	private static final int[] UPGRADABLE_STATS = {0, 1, 2, 3, 4, 6, 8, 9, 10, 11};
	/**
	 * These action codes share the action field of CodexButton, so each value must stay distinct
	 * within its group.
	 */
	private static final int CODEX_ACTION_CATEGORY = 0;
	private static final int CODEX_ACTION_GROUP = 1;
	private static final int CODEX_ACTION_ENTRY = 2;
	private static final int CODEX_ACTION_BACK = 3;
	private static final int CODEX_ACTION_SPELL = 4;
	private static final int SETTINGS_ACTION_TOGGLE_OPENING = 0;
	private static final int SETTINGS_ACTION_CONFIGURE_UI = 1;
	private static final int SETTINGS_ACTION_TOGGLE_FOUR_LEAF_GLOW = 2;
	private static final int SETTINGS_ACTION_TRACKED_QUESTS = 3;
	private static final int INVENTORY_ACTION_TOGGLE_ARMOR = 0;
	private static final int INVENTORY_ACTION_SET_COSMETIC = 1;
	private static final int INVENTORY_ACTION_CYCLE_ACCESSORY = 2;
	/**
	 * One quest row plus its gap takes 6 + 52 = 58 pixels of vertical space.
	 */
	private static final int QUEST_ROW_HEIGHT = 52;
	private static final int QUEST_ROW_GAP = 6;
	/**
	 * UI row 0 (Head) maps to inventory armor index 3, because the player's armor list runs from
	 * feet at 0 to head at 3.
	 */
	private static final int[] ARMOR_UI_TO_INVENTORY_INDEX = {3, 2, 1, 0}; // Head, Chest, Legs, Feet
	private static final String[] ARMOR_SLOT_NAMES = {"Head", "Chest", "Legs", "Feet"};
	/**
	 * CODEX_CATEGORIES, CODEX_SUMMARIES, CODEX_ENTRIES and the CODEX_TOPIC_* arrays are all
	 * indexed by category. They must keep the same length and order.
	 */
	private static final String[] CODEX_CATEGORIES = {
			"Grimoires", "Entities", "Skills", "Items", "Mechanics", "World and Structures", "Mana / Magic"
	};
	private static final String[] CODEX_SUMMARIES = {
			"Books, owners, slots, and entity form.",
			"Living systems, summons, and world actors.",
			"Techniques outside direct spell casting.",
			"Grimoires, gear, weapons, and materials.",
			"Leveling, missions, rolls, and discovery.",
			"Places, dungeons, towns, and bases.",
			"Mana rules, attributes, and spell growth."
	};
	private static final String[][] CODEX_ENTRIES = {
			{
					"Grimoires are your main magic record. They hold the magic attribute, spell list, grimoire model, and the special slot beside the hotbar.",
					"Right click an item or entity grimoire to open this book. Shift right click swaps between item form and the floating entity form.",
					"The entity grimoire belongs to its owner. Other players should not be able to use your opened grimoire."
			},
			{
					"Entities are living or floating world objects added by the mod. Right now the most important entity is the floating grimoire.",
					"Future codex entries can explain enemies, civilians, mission targets, summons, spirits, and bosses once those systems are added.",
					"Entity pages should list how to interact with them, what they drop, and which missions or quests use them."
			},
			{
					"Skills are non-spell actions and techniques. They live outside the spell list and can be selected from the skill controls.",
					"Skill trees split into Mana, Combat, and Race paths. The grimoire is the entrance, but each tree has its own full screen.",
					"Normal skills belong in the skill/stat systems, while spell-specific upgrades belong under the spell that owns them."
			},
			{
					"Items include grimoires, weapons, armor, and future materials. Some items are normal inventory items, while the grimoire uses its own slot.",
					"Anti-Magic weapons can be pulled from an opened grimoire when a spell asks for a grimoire-pull item.",
					"Item pages should explain where to get the item, what it does, and whether it has special animations or restrictions."
			},
			{
					"Mechanics are the rules behind the mod: leveling, missions, cooldowns, race rolls, transformations, stats, and spell discovery.",
					"Progression uses Level XP, Stat Points, Mastery Points, and Skill Points. Missions give XP, Yul, Reputation, and Merit.",
					"Life-or-death moments can later increase spell discovery chances when hidden requirements are met."
			},
			{
					"Explore generated structures, mission locations, dungeons, and special biomes.",
					"Dungeon gates lead to expeditions with explorer groups, traps, Mars, and a treasure vault.",
					"Structure entries should list where they spawn, what danger level they have, and which quests or missions send you there."
			},
			{
					"Mana is the resource used for spells. You start with 100 mana, regenerate over time, and spend mana when casting.",
					"Magic attributes decide the spell list and grimoire appearance. Named variants like Fire (Fuegoleon) or Water (Noelle) can have different spells.",
					"Spell level will improve each individual spell, while magic level and XP track your overall growth with magic."
			}
	};
	private static final String[] CODEX_ITEM_GROUPS = {"Grimoires", "Weapons", "Armor", "Systems"};
	/**
	 * CODEX_ITEM_NAMES, CODEX_ITEM_SUMMARIES and CODEX_ITEM_DETAILS are indexed first by
	 * CODEX_ITEM_GROUPS and then by item. All three must keep matching shapes.
	 */
	private static final String[][] CODEX_ITEM_NAMES = {
			{"Grimoire"},
			{"Demon-Slayer Sword", "Demon Dweller", "Demon-Destroyer Sword", "Demon Slasher Katana"},
			{"Black Form Helmet", "Black Form Chestplate"},
			{"Grimoire Slot", "Floating Grimoire", "3D Animator"}
	};
	private static final String[][] CODEX_ITEM_SUMMARIES = {
			{"Magic book, spell record, and main mod menu."},
			{
					"Heavy Anti-Magic blade.",
					"Absorbing Anti-Magic sword.",
					"Causality-breaking Anti-Magic sword.",
					"Fast Anti-Magic katana."
			},
			{"Black Form head armor.", "Black Form body armor."},
			{"Extra slot beside the hotbar.", "Entity form of your grimoire.", "Debug tool for real-time player animations."}
	};
	private static final String[][][] CODEX_ITEM_DETAILS = {
			{
					{
							"A grimoire stores the selected magic type and changes its cover to match the magic.",
							"It can sit in the special grimoire slot, open this GUI, or become a floating entity."
					}
			},
			{
					{
							"Pulled by Demon-Slayer Sword.",
							"Base damage 8. Slow but heavy. Intended for Anti Magic combat and grimoire-pull animations."
					},
					{
							"Pulled by Demon Dweller.",
							"Base damage 6. Built as a flexible Anti-Magic weapon that can later absorb or release magic."
					},
					{
							"Pulled by Demon-Destroyer Sword.",
							"Base damage 5. Planned for dispelling, curse-breaking, and special mechanic interactions."
					},
					{
							"Pulled by Demon Slasher Katana.",
							"Base damage 7. Faster than the greatswords and meant for cleaner slashing animations."}
			},
			{
					{
							"Equipped by Black Form.",
							"Uses the Black Form armor model and should follow the transformation animation state."},
					{
							"Equipped by Black Form.",
							"This is the main visible Black Form armor piece and carries the transformation model."}
			},
			{
					{
							"Only grimoires can use this slot.",
							"Press G or 0 to select it. It appears opposite the offhand slot and cannot hold normal items."
					},
					{
							"Created by shift right clicking the item grimoire.",
							"Only the owner can use it. Shift right click the entity to return it to item form."
					},
					{
							"Opened with /ixnetix debug 3danimator.",
							"Used to create, save, load, export, and preview player/grimoire/item animations."
					}
			}
	};
	/**
	 * Categories 0 and 3 hold empty arrays, so those categories have no topics. The empty arrays
	 * keep the other indices aligned with CODEX_CATEGORIES.
	 */
	private static final String[][] CODEX_TOPIC_NAMES = {
			new String[0],
			{"Floating Grimoire", "Future Civilians", "Hostile Mobs", "Summons and Spirits"},
			{"Normal Skills", "Mana Techniques", "Combat Techniques", "Race Tree", "Transformations"},
			new String[0],
			{"Leveling", "Stat Points", "Mastery Points", "Missions", "Spell Discovery", "Cooldowns"},
			{"Structures", "Mission Locations", "Squad Bases", "Special Areas"},
			{"Mana Bar", "Magic Attributes", "Spell Levels", "Named Variants", "Spirit Magic"}
	};
	private static final String[][] CODEX_TOPIC_SUMMARIES = {
			new String[0],
			{
					"Your opened book in the world.",
					"Mission and quest NPCs planned later.",
					"Enemies that can advance missions.",
					"Special allies or magic beings."
			},
			{
					"Skills outside the spell wheel.",
					"Mana Skin, sensing, reinforcement.",
					"Movement, weapons, counters.",
					"Race-based growth.",
					"Black Form and future forms."
			},
			new String[0],
			{
					"Overall progression.",
					"Basic stat upgrade currency.",
					"Rare upgrade currency.",
					"Repeatable task system.",
					"How new spells can appear.",
					"Spell lockout timing."
			},
			{
					"Generated mod places.",
					"Where active tasks send you.",
					"Future squad home areas.",
					"Rare biome or dungeon content."
			},
			{
					"Blue resource bar.",
					"The kind of magic you own.",
					"Individual spell growth.",
					"Character-specific spell lists.",
					"Spirit-granted spell groups."}
	};
	private static final String[][][] CODEX_TOPIC_DETAILS = {
			new String[0][],
			{
					{
							"The floating grimoire follows its owner and stays readable in front or beside the player.",
							"It is required for grimoire-pull spells that pull weapons from the pages."
					},
					{
							"Civilians are planned for rescue, escort, story, and town missions.",
							"They are not spawned by the current systems yet."
					},
					{
							"Hostile mobs already matter for Combat Patrol missions.",
							"Later enemy entries can explain drops, weaknesses, and danger level."
					},
					{
							"Summons and spirits should get their own entries once they become real entities.",
							"Spirit bonds unlock Spirit Dive at 25% and Full Spirit Dive at 50% compatibility."
					}
			},
			{
					{
							"Normal skills are selectable abilities that are not bound to one spell.",
							"They belong in the skill and stat systems instead of the spell menu."
					},
					{
							"Mana techniques will cover Mana Skin, mana sensing, mana control, reinforcement, and mana zone style upgrades.",
							"This tree should support mages and Anti-Magic users differently."
					},
					{
							"Combat techniques should improve dashing, weapon handling, counters, physical pressure, and close-range survivability.",
							"This is where Anti-Magic can lean hard into physical fighting."
					},
					{
							"Race trees will hold Human, Elf, Witch, Dwarf, and Hybrid bonuses.",
							"The race screen chooses the race, but the tree should define long-term growth."
					},
					{
							"Transformations are unlocked forms such as Black Form, Berserk Mode, and Devil Union.",
							"They should appear in spell/transform sections when unlocked."}
			},
			new String[0][],
			{
					{
							"Level and XP are the overall progression track.",
							"Leveling should give stat points and sometimes rarer point types."
					},
					{
							"Stat Points upgrade basic stats like speed, strength, defense, mana, and magic output.",
							"These are the broad build-defining upgrades."
					},
					{
							"Mastery Points upgrade rarer stats: Luck, Willpower, Mana Efficiency, Spell Insight, and Transformation Mastery.",
							"They are earned less often than stat points."
					},
					{
							"Missions are repeatable tasks you can accept, cancel, and claim.",
							"Current rewards are XP, Yul, Reputation, and Merit."
					},
					{
							"Spell discovery can later favor life-or-death moments.",
							"Hidden requirements can include mana spent, stats, spell usage, or current danger."
					},
					{
							"Cooldowns prevent spell spam after use.",
							"Each spell can eventually own a different cooldown and cost."
					}
			},
			{
					{
							"Enter a dungeon through its gate, defeat Mars, and use his key to reach the treasure vault.",
							"Escape through the exit portal before the dungeon finishes crumbling."
					},
					{
							"Mission locations are places that active tasks can send the player.",
							"Current missions work without special structures."
					},
					{
							"Squad bases can become hubs for squad rank, reputation, training, and missions.",
							"This is planned content for later."
					},
					{
							"Special areas can cover rare biomes, magic zones, spirit areas, and boss arenas.",
							"No special areas are active yet."}
			},
			{
					{
							"Mana is the blue resource bar. You start with 100 mana and regenerate over time.",
							"Current spell casting costs 5 mana unless a later spell changes it."
					},
					{
							"Magic attributes decide the grimoire, spell list, and command id.",
							"Some attributes have named variants for specific characters."
					},
					{
							"Spell Level is per spell, while Magic Level is overall.",
							"A higher spell level can later improve damage, range, size, duration, cast speed, and cooldown."
					},
					{
							"Named variants split characters under one attribute.",
							"Examples include Fire (Fuegoleon), Fire (Magna), Fire (Mereoleona), Water (Noelle), and Water (Leviathan)."
					},
					{
							"Reach 25% bond with Sylph to unlock Spirit Dive and Spirit Wind.",
							"Sylph's Breath unlocks first; discover the other Spirit Wind spells while using Spirit Dive."}
			}
	};
	private final int openedMagicType;
	private Page page = Page.OVERVIEW;
	private int selectedSpellMagicType;
	private int selectedSpellIndex;
	private int selectedCodexCategory;
	/**
	 * Starts at -1, which is outside every group index.
	 */
	private int selectedCodexGroup = -1;
	private int selectedCodexEntry;
	private int selectedCodexSpell;
	private int codexScroll;
	private int ticksOpen;
	private boolean firstScaleSetup;
	/**
	 * Set at construction, so the 10-second wait in tick() counts from when the screen was
	 * created. It does not count from when firstScaleSetup became true.
	 */
	private final long scaleSetupOpenedAt = net.minecraft.Util.getMillis();
	private int selectedBond;
	/**
	 * Same bounds as Rect.EMPTY: an empty rectangle that contains no point.
	 */
	private Rect bondPowerRect = new Rect(0, 0, 0, 0);
	private Rect undineFamiliarRect = Rect.EMPTY;
	private Rect undineRealRect = Rect.EMPTY;
	private Rect twinVisibilityRect = Rect.EMPTY;
	private Rect twinFamiliarRect = Rect.EMPTY;
	private Rect twinNormalRect = Rect.EMPTY;
	private final java.util.Map<Integer, CloverTwinDevilEntity>
		twinPortraits = new java.util.HashMap<>();
	private Rect undineVisibilityRect = Rect.EMPTY;
	private boolean undineVisible;
	private UndineEntity undinePortrait;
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
	private int spellDetailsEntryIndex;
	private Rect spellDetailsBackRect = Rect.EMPTY;
	private Rect spellDetailsNextRect = Rect.EMPTY;
	private Rect spellDetailsCloseRect = Rect.EMPTY;
	private int questScroll;
	private boolean draggingQuestScroll;
	private double questScrollGrab;
	private int missionTab = 0;
	private int questTab;
	private int selectedSkillQuest = 100;
	private final List<MissionTabButton> skillQuestRows = new ArrayList<>();
	private final List<MissionTabButton> questTabButtons = new ArrayList<>();
	private int squadMemberScroll;
	private int squadInviteScroll;
	private boolean includeTransformationStats = true;
	private String squadNameDraft = "";
	private boolean squadNameFocused;
	private String squadChatDraft = "";
	private boolean squadChatFocused;
	private Layout layout = Layout.EMPTY;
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
	private net.minecraft.world.item.ItemStack hoveredTooltipStack =
			net.minecraft.world.item.ItemStack.EMPTY;
	private int playtimeRefreshTicks;

	/**
	 * An invalid magic type falls back to type 0. A negative result from cycleSpellAt is raised to
	 * 0, so the spell index never starts below zero.
	 */
	public CloverGrimoireScreen(int magicType) {
		super(Component.literal("Grimoire"));
		this.openedMagicType = validMagicType(magicType) ? magicType : 0;
		this.selectedSpellMagicType = openedMagicType;
		this.selectedSpellIndex = Math.max(0, CloverClientSettings.cycleSpellAt(openedMagicType, 0));
	}

	/**
	 * Opens directly on Settings, with ticksOpen already at OPEN_TICKS, so the opening animation
	 * is skipped.
	 */
	public static CloverGrimoireScreen settings(int magicType) {
		CloverGrimoireScreen screen = new CloverGrimoireScreen(magicType);
		screen.page = Page.SETTINGS;
		screen.ticksOpen = OPEN_TICKS;
		return screen;
	}

	@Override
	public void tick() {
		// The counter starts at 0, so the first tick requests playtime at once. After that it
		// requests again every 200 ticks.
		if (--playtimeRefreshTicks <= 0) {
			requestPlaytime();
			playtimeRefreshTicks = 200;
		}
		// While the scale setup is showing, 10 seconds without a choice confirms the current scale
		// for the session.
		if (firstScaleSetup && net.minecraft.Util.getMillis() - scaleSetupOpenedAt >= 10_000L) {
			firstScaleSetup = false;
			CloverExplorationScreen.scaleConfirmedThisSession = true;
			CloverExplorationScreen.send(0, "");
		}
		// With the animation turned off, the book jumps to fully open on every tick. The early
		// return keeps the counter from moving past OPEN_TICKS.
		if (!CloverClientSettings.showGrimoireOpeningAnimation()) {
			ticksOpen = OPEN_TICKS;
			return;
		}
		if (ticksOpen < OPEN_TICKS) {
			ticksOpen++;
		}
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		final double bookScale = localBookScale();
		// width and height are redefined in book space so that layout fills the window at any
		// scale. Math.ceil rounds up so the book space never falls short of the window. For
		// example, 427 / 0.75 = 569.33, which becomes 570.
		this.width = (int) Math.ceil(Minecraft.getInstance().getWindow().getGuiScaledWidth() / bookScale);
		this.height = (int) Math.ceil(Minecraft.getInstance().getWindow().getGuiScaledHeight() / bookScale);
		// Mouse coordinates are brought into the same book space and truncated to whole pixels, so
		// they match the Rects built during drawing.
		mouseX = (int) (mouseX / bookScale);
		mouseY = (int) (mouseY / bookScale);
		// This outer pose stays pushed until the end of render, so widgets, tooltips and the spell
		// modal are drawn at book scale too.
		graphics.pose().pushPose();
		graphics.pose().scale((float) bookScale, (float) bookScale, 1.0F);
		// If bonds are locked, the Bonds page falls back to Overview before anything is drawn.
		if (page == Page.BONDS && !CloverBondClientState.unlocked()) page = Page.OVERVIEW;
		// Hit areas are rebuilt by the draw calls below on every frame. Clearing them first keeps
		// a rect from a page that is no longer shown from catching clicks.
		this.bondRows.clear();
		this.undineFamiliarRect = undineRealRect = Rect.EMPTY;
		this.twinVisibilityRect = twinFamiliarRect = twinNormalRect = Rect.EMPTY;
		this.undineVisibilityRect = Rect.EMPTY;
		this.layout = buildLayout();
		// Reset each frame. Only a hover that happens during this frame's page drawing sets it
		// again.
		this.hoveredTooltipStack = net.minecraft.world.item.ItemStack.EMPTY;
		this.transformationScrollRect = Rect.EMPTY;
		// The selection is clamped before drawing, so page code never reads an out-of-range spell
		// index.
		clampSpellSelection();
		float open = openingProgress(partialTick);
		this.upgradeButtons.clear();
		this.missionButtons.clear();
		this.missionTabButtons.clear();
		this.questButtons.clear();
		this.questTabButtons.clear();
		this.skillQuestRows.clear();
		this.squadButtons.clear();
		this.codexButtons.clear();
		this.settingsButtons.clear();
		this.inventoryButtons.clear();
		this.blackMarketButtons.clear();
		this.spellDetailButtons.clear();

		graphics.pose().pushPose();
		// Dims the world behind the book: 0xB8 alpha is about 72% opaque black.
		graphics.fill(0, 0, width, height, 0xB8000000);
		drawBookShadow(graphics, layout);

		// Tabs and live hover only exist once the book is fully open.
		if (open >= 1.0F) {
			drawBookPages(graphics, layout);
			drawTabs(graphics, layout, mouseX, mouseY);
			drawCurrentPage(graphics, layout, mouseX, mouseY);
			// The first-time scale hint overlays the left page of Settings only.
			if (firstScaleSetup && page == Page.SETTINGS) {
				final int sx = layout.left + 20, sy = layout.top + 52, sw = layout.centerX - sx - 20;
				graphics.drawString(font, "Make your grimoire comfortable", sx, sy, INK, false);
				int ly = sy + 24;
				for (var ln : font.split(Component.literal("Drag the point on Grimoire Scale to preview the size. This changes only your grimoire menu. Choose a size now, or wait 10 seconds to continue without changing it. You can adjust it later."), sw)) {
					graphics.drawString(font, ln, sx, ly, INK, false);
					ly += font.lineHeight + 5;
				}
			}
		} else {
			// The scissor uncovers the pages from the spine leftward in proportion to open. At
			// open = 0.5, half the left page shows.
			enableBookScissor(graphics,
					layout.centerX - (int) ((layout.centerX - layout.left) * open),
					layout.top,
					layout.right,
					layout.bottom);
			drawBookPages(graphics, layout);
			// Page content appears only after the book is more than half open. A far-away mouse
			// position keeps any hover effects from triggering during the animation.
			if (open > 0.55F) {
				drawCurrentPage(graphics, layout, -10000, -10000);
			}
			graphics.disableScissor();
			// The cover is drawn after the scissor is released, so it is not clipped by the reveal
			// area.
			drawOpeningCover(graphics, layout, open);
		}

		graphics.pose().popPose();
		// Runs inside the outer pose, so the base screen's widgets are drawn at book scale with
		// book-space mouse coordinates.
		super.render(graphics, mouseX, mouseY, partialTick);
		// The title tooltip is held back while the first-time scale hint covers the Settings page.
		if (page == Page.SETTINGS && !firstScaleSetup) socialPanel.titleTooltip(graphics, font, mouseX, mouseY);
		// An open spell details modal takes the place of the item tooltip, so the two never draw
		// together.
		if (spellDetailsOpen) {
			drawSpellDetailsModal(graphics, layout, mouseX, mouseY);
		} else if (!hoveredTooltipStack.isEmpty()) {
			graphics.renderTooltip(font, hoveredTooltipStack, mouseX, mouseY);
		}
		graphics.pose().popPose();
	}

}
