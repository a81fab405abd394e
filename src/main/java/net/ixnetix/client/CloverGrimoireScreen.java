package net.ixnetix.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.ixnetix.entity.CloverTwinDevilEntity;
import net.ixnetix.entity.UndineEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.IxnetixModKeyMappings;
import net.ixnetix.item.CloverRingData;
import net.ixnetix.item.CloverWandData;
import net.ixnetix.item.GrimoireItem;
import net.ixnetix.magic.CloverAshData;
import net.ixnetix.magic.CloverBoneData;
import net.ixnetix.magic.CloverGravityData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverArmorVisibilityPayload;
import net.ixnetix.network.CloverBearClaw;
import net.ixnetix.network.CloverBlackCrescentHandler;
import net.ixnetix.network.CloverBlackMarketBidPayload;
import net.ixnetix.network.CloverBlackTornadoFangServerHandler;
import net.ixnetix.network.CloverBlackWindShowerHandler;
import net.ixnetix.network.CloverBondStatusPayload;
import net.ixnetix.network.CloverCheetahCharge;
import net.ixnetix.network.CloverCopyResponse;
import net.ixnetix.network.CloverCosmeticArmorCyclePayload;
import net.ixnetix.network.CloverDragonTailHandler;
import net.ixnetix.network.CloverDragonVortexHandler;
import net.ixnetix.network.CloverExplodingFireballHandler;
import net.ixnetix.network.CloverExplosiveReheatingHandler;
import net.ixnetix.network.CloverFinralFlappingHandler;
import net.ixnetix.network.CloverFinralGateHandler;
import net.ixnetix.network.CloverFinralTeleportHandler;
import net.ixnetix.network.CloverFlameRopeHandler;
import net.ixnetix.network.CloverGrandSlamHandler;
import net.ixnetix.network.CloverGrimoireGlowPayload;
import net.ixnetix.network.CloverMissionActionPayload;
import net.ixnetix.network.CloverProgressionUpgradePayload;
import net.ixnetix.network.CloverQuestActionPayload;
import net.ixnetix.network.CloverQuestTrackingPayload;
import net.ixnetix.network.CloverRhinocerosArmor;
import net.ixnetix.network.CloverRingEquipPayload;
import net.ixnetix.network.CloverSeaCradleHandler;
import net.ixnetix.network.CloverSeaDragonHandler;
import net.ixnetix.network.CloverSeaNestHandler;
import net.ixnetix.network.CloverSoulChainHandler;
import net.ixnetix.network.CloverSquadActionPayload;
import net.ixnetix.network.CloverThunderGodBootsServerHandler;
import net.ixnetix.network.CloverThunderGodGlovesServerHandler;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.ixnetix.network.CloverTwinCompanionPayload;
import net.ixnetix.network.CloverUndineAppearancePayload;
import net.ixnetix.network.CloverValkyrieHandler;
import net.ixnetix.network.CloverWhalePassage;
import net.ixnetix.progression.CloverBlackMarketData;
import net.ixnetix.progression.CloverMagicStoneData;
import net.ixnetix.progression.CloverMissionData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverQuestData;
import net.ixnetix.progression.CloverSkillQuestData;
import net.ixnetix.progression.CloverSquadMissionData;
import net.ixnetix.race.CloverRaceData;
import net.ixnetix.transformation.CloverTransformationData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stats;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Matrix4f;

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

    /**
     * mainStatColor compares currentValue with baseValue, and lowerIsBetter reverses which
     * direction counts as an improvement.
     */
    private record MainStat(String label, String value, double baseValue, double currentValue, boolean lowerIsBetter) {
    }

    /**
     * One grimoire detail entry. When transformation is true, index is a transformation index;
     * otherwise it is the spell index within the current magic type. The detail text below reads
     * only transformation and index.
     */
    private record SpellDetailEntry(boolean transformation, int index, String name, ItemStack item) {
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
		// Until the player has chosen a grimoire scale, the book opens on Settings with the scale hint.
		this.firstScaleSetup = CloverExplorationScreen.needsSetup();
		if (firstScaleSetup) this.page = Page.SETTINGS;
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

    private boolean clickTwinAppearance(double x, double y) {
        List<CloverBondStatusPayload.Entry> entries = CloverBondClientState.entries();
        // The selection can outlast a shrinking bond list, so it is checked against the list size.
        if (selectedBond >= entries.size()) {
            return false;
        }
        CloverBondStatusPayload.Entry entry = entries.get(selectedBond);
        int aspect = twinAspect(entry);
        // Only aspects 1 and 2 draw these buttons; aspect 3 draws no buttons and leaves the rects
        // stale, so it must be rejected here before any rect is tested.
        if (aspect != 1 && aspect != 2) {
            return false;
        }
        int action;
        if (twinVisibilityRect.contains(x, y)) {
            // Sends 1 while the twin is currently visible and 0 while hidden, so the same button
            // toggles visibility according to the status text from the last bond update.
            action = entry.powerStatus().startsWith("visible") ? 1 : 0;
        } else if (twinFamiliarRect.contains(x, y)) {
            action = 2;
        } else if (twinNormalRect.contains(x, y)) {
            action = 3;
        } else {
            return false;
        }
        PacketDistributor.sendToServer(new CloverTwinCompanionPayload(aspect, action));
        return true;
    }

    private void drawTwinAppearance(GuiGraphics graphics, int left, int width, int top, int bottom,
                                    int aspect, CloverBondStatusPayload.Entry entry, int mouseX, int mouseY) {
        int middle = left + width / 2;
        LocalPlayer player = this.minecraft.player;
        if (aspect == 3) {
            if (player != null) {
                // Example: a height of 218 gives 200*2/5 = 80, and a width of 300 gives 60, so the
                // size is 60.
                int size = Math.min((bottom - top - 18) * 2 / 5, width / 5);
                CloverTwinUnionLayer.renderPreview(
                        player,
                        aspect,
                        () -> InventoryScreen.renderEntityInInventoryFollowsMouse(
                                graphics,
                                left + 6,
                                top + 16,
                                left + width - 6,
                                bottom - 2,
                                size,
                                0.0625F,
                                middle,
                                (top + bottom + 14) / 2.0F,
                                player
                        )
                );
            }
            return;
        }
        // Form and visibility both come from the status string: the suffix "_real" means the
        // normal form and the prefix "visible" means shown.
        boolean normal = entry.powerStatus().endsWith("_real");
        boolean visible = entry.powerStatus().startsWith("visible");
        // Rects are rebuilt on every draw, so clicks are tested against the geometry of the last
        // rendered frame.
        twinVisibilityRect = new Rect(left + 6, bottom - 42, left + width - 6, bottom - 24);
        twinFamiliarRect = new Rect(left + 6, bottom - 22, middle - 2, bottom - 4);
        twinNormalRect = new Rect(middle + 2, bottom - 22, left + width - 6, bottom - 4);
        drawMiniButton(graphics, twinVisibilityRect, visible ? "Hide " + entry.name() : "Show " + entry.name(), twinVisibilityRect.contains(mouseX, mouseY), false);
        drawMiniButton(graphics, twinFamiliarRect, "Familiar", twinFamiliarRect.contains(mouseX, mouseY), false);
        drawMiniButton(graphics, twinNormalRect, "Normal", twinNormalRect.contains(mouseX, mouseY), false);
        Rect selected = normal ? twinNormalRect : twinFamiliarRect;
        graphics.renderOutline(selected.left, selected.top, selected.width(), selected.bottom - selected.top, -11174);
        // Space above the two button rows; the preview is skipped under 16 px.
        int previewHeight = bottom - top - 62;
        ClientLevel level = this.minecraft.level;
        if (previewHeight < 16 || level == null) {
            return;
        }
        // Portraits are cached per aspect and recreated when the client level changes, because an
        // entity is bound to the level it was created in.
        CloverTwinDevilEntity portrait = twinPortraits.get(aspect);
        if (portrait == null || portrait.level() != level) {
            portrait = aspect == 1
                    ? IxnetixModEntities.LILITH.get().create(level)
                    : IxnetixModEntities.NAAMAH.get().create(level);
            if (portrait == null) {
                return;
            }
            twinPortraits.put(aspect, portrait);
        }
        if (player != null) {
            // Copying the player's tick count keeps the portrait's animation time advancing with
            // the player.
            portrait.tickCount = player.tickCount;
        }
        AttributeInstance scale = portrait.getAttribute(Attributes.SCALE);
        // The cached entity serves both forms, so the scale is set again on every frame: 1.0 for
        // normal, 0.32 for familiar.
        scale.setBaseValue(normal ? 1.0 : 0.32);
        // With previewHeight 156: normal gives 39 and familiar gives 52, each capped at width/6.
        int size = Math.min(normal ? previewHeight / 4 : previewHeight / 3, width / 6);
        // The bottom edge stops 44 px above the panel bottom, so the preview stays clear of the
        // buttons.
        InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, left + 6, top + 17, left + width - 6, bottom - 44, size, 0.0625F, mouseX, mouseY, portrait);
    }

    private void drawUndineAppearance(GuiGraphics graphics, int left, int width, int top, int bottom,
                                      CloverBondStatusPayload.Entry entry, int mouseX, int mouseY) {
        boolean real = entry.powerStatus().endsWith("_real");
        undineVisible = entry.powerStatus().startsWith("visible");
        int middle = left + width / 2;
        undineVisibilityRect = new Rect(left + 6, bottom - 42, left + width - 6, bottom - 24);
        undineFamiliarRect = new Rect(left + 6, bottom - 22, middle - 2, bottom - 4);
        undineRealRect = new Rect(middle + 2, bottom - 22, left + width - 6, bottom - 4);
        drawMiniButton(graphics, undineVisibilityRect, undineVisible ? "Hide Undine" : "Show Undine", undineVisibilityRect.contains(mouseX, mouseY), false);
        drawMiniButton(graphics, undineFamiliarRect, "Familiar", undineFamiliarRect.contains(mouseX, mouseY), false);
        drawMiniButton(graphics, undineRealRect, "Real Form", undineRealRect.contains(mouseX, mouseY), false);
        Rect selected = real ? undineRealRect : undineFamiliarRect;
        graphics.renderOutline(selected.left, selected.top, selected.width(), selected.bottom - selected.top, -11174);
        int previewHeight = bottom - top - 62;
        ClientLevel level = Minecraft.getInstance().level;
        // Below 26 pixels there is no usable room above the two button rows (62 px with the
        // header), so nothing is rendered.
        if (previewHeight < 26 || level == null) {
            return;
        }
        if (undinePortrait == null || undinePortrait.level() != level) {
            undinePortrait = IxnetixModEntities.UNDINE.get().create(level);
        }
        if (undinePortrait == null) {
            return;
        }
        // The familiar flag is the inverse of the real form. Dimensions are refreshed after
        // changing it so the rendered size matches the new form.
        undinePortrait.setFamiliarForm(!real);
        undinePortrait.refreshDimensions();
        if (minecraft.player != null) {
            undinePortrait.tickCount = minecraft.player.tickCount;
        }
        // With previewHeight 120: real gives 112/4 = 28 and familiar gives 112/7 = 16.
        int size = (previewHeight - 8) / (real ? 4 : 7);
        // The look target is a fixed point just left of centre rather than the mouse, so Undine
        // does not follow the cursor.
        InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, left + 7, top + 18, left + width - 7, bottom - 44, size, 0.0625F, middle - 12, (top + bottom - 26) / 2.0F, undinePortrait);
    }

    /**
     * Wraps the text to the width, advances lineHeight + 3 per line and returns the y below the
     * last line. Width is kept at least 1.
     */
    private int drawBondText(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : this.font.split(Component.literal(text), Math.max(1, width))) {
            graphics.drawString(this.font, line, x, y, color, false);
            y += this.font.lineHeight + 3;
        }
        return y;
    }

    private void drawGrimoireList(GuiGraphics graphics, Layout layout, int magicType, boolean overview, int mouseX, int mouseY) {
        int x = layout.left + 18;
        int y = layout.top + 47;
        int width = layout.centerX - x - 16;
        // The selected card shows the four-leaf form only when a grimoire is present.
        drawGrimoireCard(graphics, x, y, width, magicType, "Selected", CloverGrimoireSlotClientState.hasGrimoire() && CloverGrimoireSlotClientState.fourLeaf(), false);
        int playerPanelY = y + 72;
        // The second card appears only in overview and only with two grimoires, and the player
        // panel then moves down 66 px.
        if (overview && CloverGrimoireSlotClientState.twoGrimoires()) {
            drawGrimoireCard(graphics, x, y + 66, width, CloverGrimoireSlotClientState.secondMagicType(), "Second", CloverGrimoireSlotClientState.secondFourLeaf(), true);
            playerPanelY += 66;
        }
        if (overview) {
            drawOverviewPlayerPanel(graphics, x, playerPanelY, width, mouseX, mouseY);
        }
        drawFooterLeft(graphics, layout, CloverMagicData.magicId(magicType));
    }

    private void drawGrimoireCard(GuiGraphics graphics, int x, int y, int width, int magicType, String status, boolean fourLeaf, boolean second) {
        graphics.fill(x, y, x + width, y + 58, 0x22000000);
        graphics.fill(x, y, x + width, y + 2, 1722318137);
        graphics.renderItem(grimoireStackForMagic(magicType, fourLeaf), x + 8, y + 20);
        graphics.drawString(this.font, fit(CloverMagicData.magicName(magicType), width - 36), x + 32, y + 14, -14214383, false);
        graphics.drawString(this.font, status, x + 32, y + 29, -9811158, false);
        graphics.drawString(this.font, grimoireFormText(fourLeaf, second), x + 32, y + 41, -9811158, false);
    }

    private void drawOverviewPlayerPanel(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
        int previewHeight = 112;
        graphics.fill(x, y, x + width, y + previewHeight, 0x1A000000);
        graphics.fill(x, y, x + width, y + 2, 1722318137);
        Minecraft minecraft = Minecraft.getInstance();
        String playerName = minecraft.player == null ? "Player" : minecraft.player.getName().getString();
        graphics.drawString(this.font, fit(playerName, width - 12), x + 6, y + 7, -9811158, false);
        if (minecraft.player != null) {
            int previewLeft = x + width / 2 - 28;
            int previewTop = y + 20;
            int previewRight = x + width / 2 + 28;
            int previewBottom = y + 96;
            InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, previewLeft, previewTop, previewRight, previewBottom, 28, 0.0625F, mouseX, mouseY, minecraft.player);
        }
    }

    private void drawInventory(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        int leftX = layout.left + 18;
        int leftY = layout.top + 46;
        int leftWidth = layout.centerX - leftX - 16;
        int rightX = layout.centerX + 18;
        int rightY = layout.top + 46;
        int rightWidth = layout.right - rightX - 18;

        drawSectionHeader(graphics, leftX, leftY, leftWidth, "Player Preview");
        int previewTop = leftY + 22;
        // The accessory grid is anchored 122 px above the bottom, and the preview panel stops 7 px
        // above it.
        int accessoryY = layout.bottom - 122;
        graphics.fill(leftX, previewTop, leftX + leftWidth, accessoryY - 7, 0x16000000);
        graphics.fill(leftX, previewTop, leftX + leftWidth, previewTop + 2, 1437105465);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            int boxLeft = leftX + leftWidth / 2 - 46;
            int boxRight = leftX + leftWidth / 2 + 46;
            int boxTop = previewTop + 18;
            // The preview ends 12 px above the grid or 154 px below the panel top, whichever comes
            // first.
            int boxBottom = Math.min(accessoryY - 12, previewTop + 154);
            InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, boxLeft, boxTop, boxRight, boxBottom, 42, 0.0625F, mouseX, mouseY, minecraft.player);
        }

        drawAccessoryGrid(graphics, leftX, accessoryY, leftWidth, mouseX, mouseY);
        drawFooterLeft(graphics, layout, "Click a slot to cycle matching accessories.");

        drawSectionHeader(graphics, rightX, rightY, rightWidth, "Armor");
        for (int i = 0; i < ARMOR_SLOT_NAMES.length; i++) {
            drawArmorRow(graphics, rightX, rightY + 18 + i * 27, rightWidth, i, mouseX, mouseY);
        }
        // Four armor rows at 27 px spacing end at +126, just below the cosmetic header at +124.
        int cosmeticY = rightY + 124;
        drawSectionHeader(graphics, rightX, cosmeticY, rightWidth, "Cosmetic Armor");
        for (int i = 0; i < ARMOR_SLOT_NAMES.length; i++) {
            drawCosmeticArmorRow(graphics, rightX, cosmeticY + 18 + i * 27, rightWidth, i, mouseX, mouseY);
        }
        drawFooterNote(graphics, layout, "Click a cosmetic slot to cycle matching armor from your inventory. After the last piece it clears.");
    }

    private void drawAccessoryGrid(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
        drawSectionHeader(graphics, x, y, width, "Magic Accessories");
        int groupGap = 6;
        int groupWidth = (width - groupGap) / 2;
        // Four accessory types, two slots each, laid out in a 2x2 grid of groups
        for (int type = 0; type < 4; type++) {
            // Columns come from type % 2 and rows from type / 2, with rows 34 px apart.
            int groupX = x + (type % 2) * (groupWidth + groupGap);
            int groupY = y + 16 + (type / 2) * 34;
            String label = CloverRingData.accessoryTypeName(type);
            graphics.drawCenteredString(this.font, fit(label, groupWidth), groupX + groupWidth / 2, groupY, -9811158);
            int slotSize = 20;
            // 42 px: two 20-pixel slots and a 2-pixel gap, centred in the group.
            int pairWidth = slotSize * 2 + 2;
            int slotX = groupX + (groupWidth - pairWidth) / 2;
            for (int index = 0; index < 2; index++) {
                // Gives slots 0..7: type 0 uses slots 0 and 1, type 3 uses slots 6 and 7.
                int slot = type * 2 + index;
                Rect slotRect = new Rect(slotX + index * (slotSize + 2), groupY + 10, slotX + index * (slotSize + 2) + slotSize, groupY + 10 + slotSize);
                ItemStack stack = CloverRingClientState.equippedAccessory(slot);
                boolean hovered = slotRect.contains(mouseX, mouseY);
                drawItemSlot(graphics, slotRect, hovered);
                if (!stack.isEmpty()) {
                    graphics.renderItem(stack, slotRect.left + 2, slotRect.top + 2);
                    graphics.renderItemDecorations(this.font, stack, slotRect.left + 2, slotRect.top + 2);
                    if (hovered) {
                        hoveredTooltipStack = stack;
                    }
                }
                // Buttons are registered while drawing, so only slots drawn in this frame can be
                // clicked.
                inventoryButtons.add(new InventoryButton(slotRect, 2, slot));
            }
        }
    }

    private void drawArmorRow(GuiGraphics graphics, int x, int y, int width, int slot, int mouseX, int mouseY) {
        Rect slotRect = new Rect(x, y, x + 22, y + 22);
        boolean visible = CloverClientSettings.armorVisible(slot);
        drawItemSlot(graphics, slotRect, false);
        ItemStack stack = realArmorStack(slot);
        if (!stack.isEmpty()) {
            graphics.renderItem(stack, slotRect.left + 3, slotRect.top + 3);
            graphics.renderItemDecorations(this.font, stack, slotRect.left + 3, slotRect.top + 3);
        }
        String name = stack.isEmpty() ? "Empty" : stack.getHoverName().getString();
        graphics.drawString(this.font, ARMOR_SLOT_NAMES[slot], x + 28, y + 1, -14214383, false);
        // width - 95 leaves room for the 58-pixel toggle plus the icon and label offsets.
        graphics.drawString(this.font, fit(name, width - 95), x + 28, y + 13, -9811158, false);
        Rect toggle = new Rect(x + width - 58, y + 2, x + width, y + 20);
        boolean transformation = CloverTransformationServerHandler.isTransformationArmor(stack);
        // Transformation armor shows "Always", never highlights and registers no button, so its
        // toggle cannot be clicked.
        drawMiniButton(graphics, toggle, transformation ? "Always" : visible ? "Shown" : "Hidden", !transformation && toggle.contains(mouseX, mouseY), !transformation && !visible);
        if (!transformation) {
            inventoryButtons.add(new InventoryButton(toggle, 0, slot));
        }
    }

    private void drawCosmeticArmorRow(GuiGraphics graphics, int x, int y, int width, int slot, int mouseX, int mouseY) {
        Rect slotRect = new Rect(x, y, x + 22, y + 22);
        ItemStack stack = CloverClientSettings.cosmeticArmor(slot);
        drawItemSlot(graphics, slotRect, slotRect.contains(mouseX, mouseY));
        if (!stack.isEmpty()) {
            graphics.renderItem(stack, slotRect.left + 3, slotRect.top + 3);
            graphics.renderItemDecorations(this.font, stack, slotRect.left + 3, slotRect.top + 3);
        }
        String name = stack.isEmpty() ? "Empty" : stack.getHoverName().getString();
        graphics.drawString(this.font, "Cosmetic " + ARMOR_SLOT_NAMES[slot], x + 28, y + 1, -14214383, false);
        graphics.drawString(this.font, fit(name, width - 36), x + 28, y + 13, -9811158, false);
        inventoryButtons.add(new InventoryButton(slotRect, 1, slot));
    }

    private void drawItemSlot(GuiGraphics graphics, Rect rect, boolean hovered) {
        // Hovered slots use the same highlight colour as the selected-form outline.
        graphics.fill(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, hovered ? -11174 : -1720891868);
        graphics.fill(rect.left, rect.top, rect.right, rect.bottom, 0x33000000);
        graphics.fill(rect.left + 1, rect.top + 1, rect.right - 1, rect.bottom - 1, 620756991);
    }

    private void drawMiniButton(GuiGraphics graphics, Rect rect, String label, boolean hovered, boolean warning) {
        // A warning background takes precedence over hover.
        int bg = warning ? -1436603867 : hovered ? -1433772754 : -2006104540;
        graphics.fill(rect.left, rect.top, rect.right, rect.bottom, bg);
        graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, hovered ? -11174 : -1999066552);
        graphics.drawCenteredString(this.font, fit(label, rect.width() - 4), rect.left + rect.width() / 2, rect.top + 5, -6230);
    }

    private ItemStack realArmorStack(int slot) {
        Minecraft minecraft = Minecraft.getInstance();
        // An out-of-range slot returns an empty stack instead of throwing.
        if (minecraft.player == null || slot < 0 || slot >= ARMOR_UI_TO_INVENTORY_INDEX.length) {
            return ItemStack.EMPTY;
        }
        return minecraft.player.getInventory().armor.get(ARMOR_UI_TO_INVENTORY_INDEX[slot]);
    }

    private void drawSpellMagicList(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        int x = layout.left + 14;
        int y = layout.top + 44;
        int width = layout.centerX - x - 12;
        int rows = magicListRows(layout);
        int count = unlockedMagicCount();
        // Clamped so the last page stays full. Example: 12 entries and 8 rows allow scroll 0..4;
        // when count <= rows the scroll is always 0.
        magicScroll = Mth.clamp(magicScroll, 0, Math.max(0, count - rows));
        for (int row = 0; row < rows && row + magicScroll < count; row++) {
            int magicType = unlockedMagicAt(row + magicScroll);
            int rowY = y + row * 20;
            boolean selected = magicType == selectedSpellMagicType;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + 18;
            // Priority: selected, then hovered, then alternating row shading.
            graphics.fill(x, rowY, x + width, rowY + 18, selected ? 1728042074 : hovered ? 0x33000000 : row % 2 == 0 ? 0x18000000 : 0x0D000000);
            graphics.renderItem(grimoireStackForMagic(magicType), x + 2, rowY + 1);
            graphics.drawString(this.font, fit(CloverMagicData.magicName(magicType), width - 24), x + 22, rowY + 5, selected ? -15529211 : -14214383, false);
        }
        if (count <= 0) {
            graphics.drawString(this.font, "No unlocked magic", x + 8, y + 16, -9811158, false);
        }
        drawFooterLeft(graphics, layout, "Pick a magic type to inspect its spells.");
    }

    /**
     * Returns -1 when the point is outside the list column or its rows.
     */
    private int magicTypeAtSpellListMouse(Layout layout, double mouseX, double mouseY) {
        int x = layout.left + 14;
        int y = layout.top + 44;
        int width = layout.centerX - x - 12;
        if (mouseX < x || mouseX >= x + width) {
            return -1;
        }
        // Uses floorDiv so a point just above the list gives row -1 and is rejected; plain
        // division would truncate -5/20 to row 0.
        int row = Math.floorDiv((int) mouseY - y, 20);
        if (row < 0 || row >= magicListRows(layout)) {
            return -1;
        }
        return unlockedMagicAt(row + magicScroll);
    }

    private void requestPlaytime() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() != null) {
            // Asks the server to resend statistics so playtimeText reads an up-to-date play time.
            mc.getConnection().send(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.REQUEST_STATS));
        }
    }

    public static String playtimeText() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return "0h 0m";
        }
        // Play time is counted in ticks, at 1200 ticks per minute. Example: 90000 ticks is 75
        // minutes, shown as "1h 15m".
        long minutes = Math.max(0, player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME))) / 1200L;
        long days = minutes / 1440L;
        long hours = (minutes / 60L) % 24L;
        // Days appear only when nonzero. 3000 minutes gives "2d 2h 0m".
        return (days > 0L ? days + "d " : "") + hours + "h " + (minutes % 60L) + "m";
    }

    private Rect copiesButton(Layout l) {
        // A 92-pixel-wide button in the top-right corner of the layout.
        return new Rect(l.right - 105, l.top + 13, l.right - 13, l.top + 31);
    }

    private boolean hasCopyMagic() {
        return CloverMagicClientState.isUnlocked(CloverMagicData.findMagicType("copy"));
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

    /**
     * Returns the detail paragraphs for an entry. Checks run top to bottom and the first match
     * returns, so the order decides which text wins when several predicates accept the same entry.
     * Lists built here with List.of are unmodifiable.
     */
    private List<String> spellDetailParagraphs(int magicType, SpellDetailEntry detail) {
        // Union forms are looked up only for transformation entries. A null result means the entry
        // is not a union form, and it falls through to the checks below.
        CloverBondStatusPayload.Entry union = detail.transformation()
                ? CloverBondClientState.unionForm(detail.index()) : null;
        // Union forms are handled before anything else, so no later spell predicate can replace
        // their text.
        if (union != null) {
            // Only the exact, case-sensitive name "Twin Devil Union" gets the 1-minute wording.
            // Every other union form is described as 5 minutes.
            return List.of(
                    "Activate this form from the Transformations wheel.",
                    union.description(),
                    union.ability(),
                    (union.name().equals("Twin Devil Union") ? "1 minute" : "5 minutes")
                            + " base duration, plus 10% per Transformation Mastery level. All three Union forms share a 3-minute cooldown.");
        }
        // Putting the constant first in equals keeps a null magicId from throwing here. Gel
        // indices other than 0 and 1 do not return in this block and continue to the later checks.
        if (!detail.transformation() && "gel".equals(CloverMagicData.magicId(magicType))) {
            if (detail.index() == 0) {
                return List.of(
                        "Tap for a 3.2-block-wide salamander, or hold for two seconds to grow it to six blocks wide. Aim at an enemy within 24 blocks to pull them inside the gel, then walk to carry them with you. Breaking the salamander frees the captive. Mirror beams bend through its body.");
            }
            if (detail.index() == 1) {
                return List.of(
                        "Conjure a giant gel salamander. It absorbs punches, rushes the enemy you aim at and spreads over them to pin them in place.");
            }
        }
        // Every non-transformation wraith entry returns inside this block, so wraith spells never
        // reach the generic cost line at the end.
        if (!detail.transformation() && "wraith".equals(CloverMagicData.magicId(magicType))) {
            // Soul Abductor is matched by name before the index checks, so it takes this text even
            // if it sits at one of the indices 0 to 5.
            if ("Soul Abductor".equals(CloverMagicData.spellName(magicType, detail.index()))) {
                return List.of(
                        "Once learned, Soul Abductor automatically recalls your soul on a fatal hit and restores half your maximum health. Keep enough mana for each revival.",
                        "Use the spell to toggle protection for party members within 16 blocks. You pay only when a soul is recalled.");
            }
            // The index checks below are mutually exclusive, so their order among themselves does
            // not matter.
            if (detail.index() == 0) {
                return List.of(
                        "Tap for 3 corpses. Hold for up to 2 seconds to raise 6, 12, 18, or 24. Each costs 15 base mana and lasts 30 seconds. Available mana and clear ground limit the group. Aim to send attackers at an enemy while guards stay with you.",
                        "Recasting replaces your previous group. An anti-magic sword hit breaks the reanimation.");
            }
            if (detail.index() == 5) {
                return List.of("Summon Michael Caesar for 40 seconds. Aim at an enemy to choose his target. He combines Wind and Spike Magic into three spiked tornadoes that knock enemies back.",
                        "Michael aims as he begins casting. Move to the side or take cover to avoid a tornado.");
            }
            if (detail.index() == 4) {
                return List.of("Summon Carl for 40 seconds. Stay inside his sphere to shelter from incoming attacks. Aim at an enemy to mark it for his conjured blades.",
                        "His firing port briefly exposes one side. Heavy damage can break the shell for five seconds.");
            }
            if (detail.index() == 3) {
                return List.of("Raise Alfred for 40 seconds. Aim at an enemy to mark it. Alfred circles overhead, gathers lightning around his body, and releases it in a wave.",
                        "Dodge sideways as he charges or take cover. Recasting replaces your Alfred.");
            }
            if (detail.index() == 2) {
                return List.of("Raise David for 40 seconds. Aim at an enemy to mark it. His twin mud tendrils lash enemies in their path and slow them for two seconds.",
                        "Recasting replaces your David. He can fight alongside Jimmy and Ordinary Corpses.");
            }
            if (detail.index() == 1) {
                return List.of("Raise Jimmy for 40 seconds. Aim at an enemy to mark it. Jimmy keeps his distance and fires bursts of cursed bullets.",
                        "A hit starts four seconds of bleeding. Further hits refresh the curse. Recasting replaces your Jimmy.");
            }
            // Any wraith index not matched above, including negative or out-of-range values, gets
            // this placeholder.
            return List.of("Numbered corpse in Rades’s collection.", "Summoning is not available yet.");
        }
        // Only sword index 2 is described here. Other sword indices continue to the later checks.
        if (!detail.transformation()
                && "sword".equals(CloverMagicData.magicId(magicType))
                && detail.index() == 2) {
            return List.of(
                    "Summon Licht's Demon-Destroyer Sword.",
                    "Sever the Thread: right-click an ally within 6 blocks, or sneak and right-click to free yourself. Cuts one Dark Binding, Flame Rope, or Arresting Dark Weave. A successful cut starts a 12-second cooldown.");
        }
        // This is tested for every magic type before any per-magic branch further down. It always
        // looks up the fixed name "Magic Bullet", so every magic that has one shows the same text.
        if (!detail.transformation()
                && CloverMagicData.isMagicBullet(magicType, detail.index())) {
            return List.of(spellDescription("Magic Bullet"));
        }
        // Index 0 of this magic is excluded here. It continues to the later checks and ends in the
        // default branch with a cost line.
        if (!detail.transformation()
                && "blood_witch_queen".equals(CloverMagicData.magicId(magicType))
                && detail.index() > 0) {
            return List.of(spellDescription(
                    CloverMagicData.spellName(magicType, detail.index())));
        }
        // All indices of this magic, including 0, return only the description, with no cost line.
        if (!detail.transformation()
                && "spatial_langris".equals(CloverMagicData.magicId(magicType))) {
            return List.of(spellDescription(
                    CloverMagicData.spellName(magicType, detail.index())));
        }
        // Mineral index 0 is excluded here and continues to the later checks.
        if (!detail.transformation()
                && "mineral".equals(CloverMagicData.magicId(magicType))
                && detail.index() > 0) {
            // The default arm catches every index above 7.
            return switch (detail.index()) {
                case 1 -> List.of(
                        "Create a giant mineral sword for 20 seconds. Aim to position it and swing your hand to slash downward. Scroll while Laevateinn is selected to move it closer or farther away.",
                        "12 base damage per enemy per swing. Terrain blocks the blade's damage. Recasting replaces your existing sword.",
                        "180 base mana. 8-second cooldown.");
                case 2 -> List.of(
                        "Fire seven mineral blades in a spread along your aim. Each blade strikes one enemy and disappears on impact or solid terrain.",
                        "4 base damage per blade. Maximum range: 48 blocks.",
                        "100 base mana. 6-second cooldown.");
                case 3 -> List.of(
                        "Cover yourself in mineral armor for 20 seconds, reducing incoming damage by 40%. Damage that bypasses effects ignores this protection.",
                        "Cannot be applied while Heavy Armored Titan is active.",
                        "250 base mana. 40-second cooldown.");
                case 4 -> List.of(
                        "Create a mineral puppet that copies your appearance and fights enemies for up to 30 seconds. Your skin, armor and racial features retain a mineral tint.",
                        "40 health and 5 base attack damage. Recasting a puppet spell replaces your existing puppets.",
                        "220 base mana. 45-second cooldown.");
                case 5 -> List.of(
                        "Summon up to six mineral copies around you for 30 seconds. Copies need clear ground and spread their attacks among nearby enemies.",
                        "Each has 40 health and 3 base attack damage. Copies reproduce your appearance with a mineral tint. Replaces existing puppets.",
                        "600 base mana. 60-second cooldown.");
                case 6 -> List.of(
                        "Encase yourself in a massive mineral titan for 60 seconds. Cast again to deactivate it. Requires enough space to form.",
                        "Reduces incoming damage by 65%, except damage that bypasses effects. Replaces Nemean Armor.",
                        "900 base mana. 90-second cooldown.");
                case 7 -> List.of(
                        "Erupt crystals across the ground over 1.5 seconds. Turn your aim to direct later eruptions; each appears farther from the original casting position.",
                        "Up to 24 base damage per enemy. Starts at 8 blocks of range, adding 1 block per 0.1 mana output above 1.0, up to 48 blocks. Walls and unsuitable terrain stop the wave.",
                        "160 base mana. 12-second cooldown. 0.8-second cast.");
                default -> List.of("Shape minerals into weapons and armor.");
            };
        }
        // This rush check requires a non-transformation entry.
        if (!detail.transformation()
                && CloverMagicData.isSeveringRush(magicType, detail.index())) {
            return List.of(
                    "Vanish into a storm of green slashes and rush forward for 6 seconds at approximately 20 blocks per second. Turn your view to steer; looking upward does not lift you into the air.",
                    "Movement is forced for the duration, with increased step height to cross small obstacles. Nearby enemies in your path take 5 base damage per hit, up to 24 per rush, up to once every 0.5 seconds per target. Walls block movement and damage.",
                    "350 base mana. 30-second cooldown. 0.5-second cast. Requires a Death Scythe in either hand.");
        }
        // This check and the next four do not test detail.transformation(). A transformation entry
        // that one of these predicates accepts gets this spell text instead of
        // transformationDetailParagraphs.
        if (CloverMagicData.isSeveringBlades(magicType, detail.index())) {
            return List.of(
                    "Equip a Death Scythe in each hand without transforming. Reuses scythes you already own and summons any missing ones.",
                    "Your previous held items are stored safely. Requires enough inventory room. These are normal weapons you can keep.",
                    "100 base mana. 5-second cooldown. Half-second cast.",
                    "Slash passive: learn multiple enemy attributes through combat. At 40%/100%, penetrate 30%/60% of magical resistance. Full adaptation can cut sufficiently weak projectiles.",
                    "Progress decays after 30 seconds without contact. Slash Armor trains 25% faster and resists up to 40% of adapted AoE damage.");
        }
        if (CloverMagicData.isSpinningSlash(magicType, detail.index())) {
            return List.of(
                    "Become a spinning storm of blades and rush 60 blocks over 2 seconds. Direction locks when released; looking around does not steer the rush.",
                    "24 base damage per enemy per rush. Cuts breakable terrain and stops at protected obstacles.",
                    "400 base mana. 20-second cooldown. Half-second cast.");
        }
        if (CloverMagicData.isFinalSlash(magicType, detail.index())) {
            return List.of(
                    "Last stand only: level 50 and 50 invested Strength. A lethal hit gives you 10 seconds of invulnerability before inevitable death.",
                    "Aim and cast once. Consumes all remaining mana: 300 mana = half size, 1,200 = normal size, 4,800 = double size (maximum triple size).",
                    "28 to 50 base damage depending on remaining mana. 150-block range. Requires a Death Scythe in either hand. Healing cannot save you; the timer continues after firing.");
        }
        if (CloverMagicData.isLunaticSlash(magicType, detail.index())) {
            return List.of(
                    "Release twelve fast green slashes, alternating arms and cutting angles. Turn to aim the remaining barrage.",
                    "2.5 base damage per slash. 48-block range. Cuts breakable terrain while respecting spell terrain settings. Charging increases damage and size.",
                    "300 base mana. 8-second cooldown. 0.5-second cast.");
        }
        if (CloverMagicData.isDeathScythe(magicType, detail.index())) {
            return List.of(
                    "Launch a fast green crescent of Severing Magic. Hits each enemy once and cuts through breakable terrain. Protected and unbreakable blocks stop it.",
                    "Charging increases damage and blade size. Base damage: 10. Range: 48 blocks.",
                    "120 base mana. 3-second cooldown. 0.5-second cast. Requires a Death Scythe in either hand.");
        }
        // Transformation entries reach this point only when they are not union forms and none of
        // the unguarded checks above accepted them.
        if (detail.transformation()) {
            return transformationDetailParagraphs(detail.index());
        }
        // The magic id and spell name are fetched once here for the switch and the default branch.
        String magicId = CloverMagicData.magicId(magicType);
        String detailName = CloverMagicData.spellName(magicType, detail.index());
        // A switch on a String throws NullPointerException when magicId is null. That differs from
        // the constant-first equals checks above, so magicId must be non-null by this point.
        switch (magicId) {
            // These empty arms and the Evil Eye break leave the switch without returning. They
            // reach the final return, which shows only the spell description with no cost line.
            case "thread" -> {
            }
            case "mirror" -> {
            }
            case "mercury" -> {
            }
            case "spirit_fire" -> {
            }
            case "demon_beast" -> {
            }
            case "copy" -> {
            }
            case "copied_swords" -> {
            }
            // Every path through the default branch returns, except Evil Eye, which breaks out of
            // the switch.
            default -> {
                // Evil Eye is tested first, so no predicate below can give it per-spell text or
                // the cost line.
                if ("Evil Eye".equals(detailName)) {
                    break;
                } else if (CloverSeaDragonHandler.isWaterball(magicType, detail.index())) {
                    return List.of(
                            "Gathers a simple sphere of water, then launches it straight along your aim. The ball bursts on terrain or an enemy, damaging nearby enemies once and throwing them backward.",
                            "7 base damage, up to 48-block travel. A compact collision core lets the outer water brush terrain. Splash respects cover and allies. Size scales with mana output.",
                            "Shift: forms three smaller waterballs around you, firing toward your aim every 0.5 seconds. Each has 70% of the normal size and damage.",
                            "Normal: 100 base mana. Shift volley: 200 base mana. Cooldown: 5 seconds.");
                } else if (CloverGrandSlamHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Forms a flaming bat and swings after a short windup. Normal cast bats an explosive fireball forward at high speed: 22 base damage, a 4.5-block blast radius, and 64-block travel range.",
                            "Sneak-cast performs a close-range sweep instead: up to 22 base damage to enemies in the forward arc, burning, and heavy knockback. Walls and shields protect targets. The bat is a temporary spell visual and needs no weapon item.",
                            "Mana output scales fireball, bat, and melee reach up to 5x. Costs 260 base mana. Cooldown: 8 seconds.");
                } else if (CloverFlameRopeHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Wraps a visible enemy within 24 blocks in tight ropes of fire. Stops movement and direct spellcasting for four seconds. Burning targets or nearby fire strengthen the bind to seven seconds.",
                            "Works with Prison Kill Buckshot flames and nearby fire, lava, or lit campfires. Water contact and Noelle water attacks extinguish the ropes; water spells can rescue allies. Magic tools remain usable. Walls and shields prevent capture.",
                            "Costs 280 base mana. Cooldown: 18 seconds. Mana output does not extend the bind duration or range.");
                } else if (CloverGravityData.matches(magicType, detail.index())) {
                    // Gravity and ash entries take their paragraphs from their data classes
                    // instead of inline text.
                    return CloverGravityData.description(detail.index());
                } else if (CloverAshData.matches(magicType, detail.index())) {
                    return CloverAshData.description(detail.index());
                } else if (CloverFinralTeleportHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Shift + Use selects the entity under your crosshair within 32 blocks. Normal Use teleports the selected entity to your aimed point. Selection is free and remains until the target becomes invalid or moves out of range.",
                            "Scroll while this spell is selected adjusts the distance from 5 to 30 blocks, one block per step. The action bar shows your target and range. Solid surfaces limit the destination; blocked landing space is rejected.",
                            "75 base mana. Quarter-second cast. 3-second cooldown. No damage. Targets and their passengers must fit at the destination.");
                } else if (CloverFinralFlappingHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Fire one fast homing spatial orb with a green trail. Charging gradually forms up to thirteen orbs around and above you. They wait until you release; half charge forms about half the volley. Shift + Use chooses a saved destination. Contact deals 4 base magic damage and teleports the target.",
                            "100 base mana, plus normal charging cost. Half-second cast. 3-second cooldown. Uses the selected saved destination; otherwise sends the target to where you cast it. Targets require a safe landing space.",
                            "Orbs acquire nearby enemies during flight and track them directly. Fly at 20 blocks/second, or 13.3 while homing. Can pass through Fallen Angel Gate and expire after eight seconds. Impacts break a small area of terrain.");
                } else if (CloverFinralGateHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Open two linked spatial portals for 20 seconds: an entrance near you and an exit on aimed solid ground within your loaded view distance. Walk into either doorway to travel between them.",
                            "75 base mana. 1-second cast. 25-second cooldown. One pair per caster. Players, mobs, items, vehicles and projectiles can travel, keeping their momentum. Both ends require clear, safe ground.",
                            "Use again to cancel. Shift + Use opens 10 named saved locations. Saved locations are limited to the current dimension. Gates close on death, logout, dimension change, loss of Spatial magic or obstruction. Clear unsafe or blocked exits before travelling.");
                } else if (CloverBoneData.matches(magicType, detail.index())) {
                    // Bone entries also take their paragraphs from their data class.
                    return CloverBoneData.description(detail.index());
                } else if (CloverSoulChainHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "A small fireball links you to its first enemy with an orange soul chain. Current/max health and mana are split equally at impact. Physical/magic attack and defense, armor, movement/attack speed, output and cast speed are equalized, including current transformation bonuses. Each fighter spends their own resources; mana regeneration stops while linked.",
                            "The chain pulls fighters together beyond 16 blocks. Forced separation beyond 48 blocks breaks it and deals 8 damage to both. Ends on defeat, disconnect, dimension change, or after two minutes. Recasting cannot cancel it. Normal stats return afterward, preserving each fighter's remaining health and mana percentages. Later stat buffs cannot raise the shared values.",
                            "One duel per fighter. Terrain and shields stop the initiating fireball. Costs 120 base mana. Cooldown: 60 seconds. Mana output does not increase the chain range or division.");
                } else if (CloverExplodingFireballHandler.isMaximum(magicType, detail.index())) {
                    // The specific fireball variants are tested before the general
                    // CloverExplodingFireballHandler.matches check further down. If matches also
                    // accepts these variants, moving it above them would hide their text.
                    return List.of(
                            "Builds an immense fireball for one second, then launches it in your aimed direction. The released shot travels independently and detonates on contact or after 48 blocks.",
                            "Shift-cast: prime your next successful melee hit to trigger the same explosion. Misses do not consume it; charges do not stack.",
                            "34 base damage in a 7-block blast radius, with six seconds of burning and heavy knockback. Hits multiple enemies once each. Solid cover and shields protect targets.",
                            "Mana output scales projectile and blast size up to 5x. Costs 600 base mana. Cooldown: 12 seconds.");
                } else if (CloverExplodingFireballHandler.isTimed(magicType, detail.index())) {
                    return List.of(
                            "Scatters nine fireballs with a charge-controlled fuse from launch: 0.5 seconds on a tap, rising to 5 seconds at full charge. Aim at or near a visible enemy farther than 20 blocks and within 50 blocks to curve the outer shots into a 3x3 landing pattern with two-block spacing. The center stays straight. Without a target, shots fly straight. Shots stop on impact or on reaching that area, then detonate when their fuse expires. Pulsing rings and sparks warn enemies before the blast.",
                            "7 base damage per blast, up to three hits per enemy per cast, plus burning and knockback. Multiple enemies can be hit. Terrain blocks blast damage and shields intercept incoming shots.",
                            "Holding charges only the explosion delay, not mana output or size. No extra charging mana cost. Cooldown: 8 seconds.");
                } else if (CloverExplodingFireballHandler.isVanishingScattershot(magicType, detail.index())) {
                    // Vanishing Scattershot is tested before plain Vanishing. If isVanishing also
                    // accepts the scattershot entry, swapping these two would show the single-shot
                    // text for it.
                    return List.of(
                            "Launches nine dense fireballs in three waves. Each searches its own firing lane, vanishes near an enemy, then reappears on an open flank. Varied left and right approaches surround exposed targets with explosions.",
                            "7 base damage per explosion, up to three hits per enemy per cast, plus burning and knockback. Each shot checks its route before vanishing and again before reappearing. Solid terrain and enclosing barriers block the attack. Active Mana Sense reveals faint hidden traces.",
                            "48-block travel budget. Mana output scales size up to 5x. Costs 420 base mana. Cooldown: 8 seconds.");
                } else if (CloverExplodingFireballHandler.isVanishing(magicType, detail.index())) {
                    return List.of(
                            "Throws a small, dense fireball. Near the aimed enemy it vanishes briefly and reappears on an open flank, attacking from another angle. Active Mana Sense can reveal a faint trace while it is hidden.",
                            "18 base explosion damage, knockback, and four seconds of burning. One flank jump per cast, only when the route is clear. Solid terrain and enclosing barriers still block it. Allies are protected. 48-block travel budget; mana output scales size up to 5x.",
                            "Costs 180 base mana. Cooldown: 3 seconds.");
                } else if (CloverExplosiveReheatingHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Point at a nearby enemy or surface to engulf that spot in a sudden eruption of intense fire. The flames remain at the aimed location, so enemies can escape the later pulses.",
                            "Three pulses deal 4 base damage each, plus four seconds of burning. Hits multiple enemies in a 2.2-block radius. Range: 10 blocks. Walls and enemy barriers block ignition; allies are protected. Mana output scales the flame area up to 5x.",
                            "Shift-cast: cook the full stack in both hands using furnace recipes. Items without a recipe stay unchanged. Costs 160 base mana once for both hands. Cooldown: 4 seconds. No terrain destruction or spreading fire.");
                } else if (CloverExplodingFireballHandler.isPrison(magicType, detail.index())) {
                    return List.of(
                            "Hurls nine fireballs in three waves. Impact explosions leave persistent magic flames that keep burning at full strength for twelve seconds.",
                            "4 base damage per explosion, up to three hits per enemy. Lingering flames pulse once per second, sharing an 18 base damage limit with the explosions, with overlapping patches sharing one burn pulse per target. Allies are protected; walls and enemy barriers block the spell. Flames do not spread or destroy terrain.",
                            "40-block range. Mana output scales size up to 5x. Costs 380 base mana. Cooldown: 12 seconds.");
                } else if (CloverExplodingFireballHandler.isBuckshot(magicType, detail.index())) {
                    return List.of(
                            "Gathers nine burning fireballs and pitches them in three rapid waves. Each projectile leaves a soft flame trail before exploding on impact. A visible enemy near the crosshair farther than 20 blocks and within 50 blocks activates constant-speed curved outer shots ending in a 3x3 pattern with two-block spacing; otherwise shots fly straight.",
                            "3 base damage per blast, up to three damaging hits per enemy per cast. Each blast covers 2.6 blocks, knocks enemies back and burns them for three seconds. Walls and enemy barriers block the barrage. Range: 40 blocks. Mana output scales size up to 5x.",
                            "Costs 240 base mana. Cooldown: 6 seconds.");
                } else if (CloverExplodingFireballHandler.matches(magicType, detail.index())) {
                    // This general fireball check stays after all the variant checks above.
                    return List.of(
                            "Gathers a turbulent ball of fire and pitches it along your aim. The burning core leaves a fading flame and smoke trail, then erupts on an enemy or solid terrain.",
                            "7 base damage in a 3.5-block blast radius, heavy knockback, and four seconds of burning. Walls block splash damage; allies are protected. Range: 48 blocks. Mana output scales size up to 5x. Does not destroy blocks or place fire.",
                            "Costs 100 base mana. Cooldown: 2 seconds.");
                } else if (CloverValkyrieHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Surrounds you with a flowing water overlay; your equipped items stay untouched. Activate through the transformation wheel or this spell. Grants controlled flight and 35% reduction to damage from attackers. Double-tap jump to toggle hovering; use normal flight controls. Cast this spell again to end it.",
                            "With an empty main hand, left-click for a water thrust up to 4.5 blocks: 28 base magic damage, 25 mana per thrust, 0.6-second recovery. Terrain and shields block thrusts. Your inventory is preserved.",
                            "Costs 450 base mana plus 8 mana per second. Base duration: five minutes, improved by Transformation Mastery. Ends on death, logout, mounting, or another transformation. Cooldown: 45 seconds after ending. Ending grants five seconds of slow falling.");
                } else if (CloverSeaCradleHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "A steerable water sphere carrying you and up to seven allies. Allies on your vanilla scoreboard team can right-click to board. Requires clear space. Radius: 3 blocks, growing up to 5x with mana output.",
                            "WASD steers relative to your aim. Look down and move forward to descend; Space rises, Ctrl boosts, Shift dismounts. The sphere ends when its caster leaves. Solid terrain blocks movement. Air travel is half the swimming speed.",
                            "Passengers breathe underwater and are protected from incoming attacks by 300 base guard, increased by spell power. Attacks from inside still hit. Costs 450 base mana, lasts up to 30 seconds, cooldown 30 seconds. Leaving grants five seconds of slow falling and water breathing.");
                } else if (CloverSeaNestHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Creates a stationary shelter woven from rotating water currents. Grounded casts form a dome; airborne casts form a complete sphere. Base radius: 5 blocks, scaling up to 5x with mana output.",
                            "Protects occupants from attacks crossing the boundary from outside. Outgoing attacks and attacks originating inside pass through. Incoming arrows and magic spend its finite guard; stronger hits can break it. Environmental damage is not blocked.",
                            "Costs 350 base mana. Lasts 20 seconds. Cooldown: 25 seconds. Base guard: 240, increased by spell power. Impact ripples show where it was struck; the water weakens as guard falls.");
                } else if (CloverDragonVortexHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Requires active Valkyrie Dress: Dragon Form. Spin inside a moving whirlpool for 4 seconds, striking nearby enemies repeatedly and blocking incoming projectiles.",
                            "Deals 5 base damage per hit, up to 34 per target, every 0.6 seconds. Base radius: 3 blocks. Mana Output increases damage and radius. Does not block melee, Anti-Magic, spatial erasure, dimension slashes, or Death Thrust.",
                            "Costs 700 base mana. Cooldown: 18 seconds. Base cast time: 1 second. Hold the spell key for Mana Output. Ends if Dragon Form ends or you are restrained.");
                } else if (CloverDragonTailHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Requires active Valkyrie Dress: Dragon Form. Forms a massive curved water tail that swings overhead and slams enemies down.",
                            "Deals 28 base damage once per enemy. Base tail length: 7 blocks; mana output increases damage and size. Solid walls and allies are protected.",
                            "Costs 500 base mana. Cooldown: 10 seconds. Base cast time: 0.7 seconds, followed by the tail swing. Hold the spell key for Mana Output.");
                } else if (CloverSeaDragonHandler.isPointBlank(magicType, detail.index())) {
                    // Point Blank is tested before the general sea dragon matches check, for the
                    // same shadowing reason as the fireball variants.
                    return List.of(
                            "Requires Sea Dragon's Roar. A massive water-dragon head forms around you and snaps its jaws shut in front of you. The head stays where it formed rather than flying away.",
                            "The bite hits nearby enemies once for 34 base damage with heavy knockback. Base reach: 6 blocks, scaling with mana output. Enemies behind you or behind walls are protected. Magic barriers can intercept the bite.",
                            "Costs 900 base mana. Cooldown: 20 seconds. Quick cast followed by a visible jaw snap and water burst.");
                } else if (CloverSeaDragonHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Gather a swirling mass of water, then release a roaring sea dragon. Its open jaws, fins and trailing torrent grow with mana output up to 5x.",
                            "Aim gently guides the dragon after launch. It travels up to 96 blocks and lasts 20% longer, hitting each enemy once for 26 base damage. Breaks ordinary blocks along its path; protected terrain stops it. Respects the BCMagicBlockDestruction gamerule. Allies are protected.",
                            "Costs 700 base mana. Cooldown: 16 seconds. Charge using the normal spell control to increase mana output.");
                } else if (CloverBlackWindShowerHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Requires Wind Blades Shower and active Anti Magic Infusion. Holding Demon Dweller in either hand grants Yuno Anti Magic automatically.",
                            "Forms 96 black wind knives across a wide area and launches six staggered waves. Aim steers blades until each launches; airborne blades keep their own trajectory. Each blade deals 6 base damage and can pierce three enemies. Each enemy can take up to 32 base damage per cast. Range: 80 blocks. Solid terrain blocks the volley.",
                            "Costs 650 base mana and 60 infusion reserve. Cooldown: 12 seconds. Each knife can trade itself for one hostile magical projectile, or strike a magic barrier with 24 cancellation strength. Allies and physical arrows are protected.");
                } else if (CloverBlackTornadoFangServerHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Requires Tornado Fang, active Anti Magic Infusion and the Demon-Dweller Sword in either hand. Holding Demon Dweller in either hand grants Yuno Anti Magic automatically.",
                            "Launches a solid-black wind drill. 84-block range, 36 base damage, 1.6x normal radius and 33% faster travel. Hits multiple enemies once each with stronger knockback. Mana output increases its size up to 5x.",
                            "Costs 850 base mana and 60 infusion reserve. Cooldown: 18 seconds. Carries 120 cancellation strength; intercepted hostile magic projectiles and slash carriers cost 12 each, while barriers contest the remaining strength. Cancellation weakens its damage. Allies and physical arrows are protected. Drills ordinary terrain; protected blocks, inventories and unbreakable walls stop it.");
                } else if (CloverBlackCrescentHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Requires Crescent Kamaitachi, Anti Magic Infusion and the Demon-Dweller Sword in either hand. Holding Demon Dweller in either hand grants Yuno Anti Magic automatically.",
                            "Launches a 2.5x larger solid-black crescent, travelling 35% faster. Base damage: 12. Range: 72 blocks. Hits multiple enemies once each and cuts through terrain. Unbreakable and protected blocks stop it.",
                            "Costs 200 base mana and 40 infusion reserve. Cooldown: 6 seconds. Carries 80 cancellation strength: each intercepted magical projectile costs 12; barriers consume their remaining strength. Cancellation reduces the slash damage. Physical arrows and allied spells pass.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() == 5) {
                    return List.of(
                            "Requires Never-Never Land, Spirit Wind and active Anti Magic Infusion. Tap for a 32-block-radius burst; hold up to 2 seconds to scale with mana output, up to 5x (160-block radius). Lasts three seconds and cannot be manually cancelled.",
                            "Retains Never-Never Land support effects. The boundary cancels incoming hostile magical projectiles and intercepted spell attacks, without ongoing drain. Allied spells pass; enemies and physical attacks can enter. Attacks originating inside bypass the boundary.",
                            "600 base mana scaled by output and 60 infusion reserve, paid once on activation. No upkeep or cancellation drain. Duration: 3 seconds. Cooldown: 60 seconds. The burst persists if infusion ends or you move away.");
                } else if ("star".equals(CloverMagicData.magicId(magicType)) && detail.index() == 6) {
                    return List.of(
                            "Requires Quartile Flagellum and active Anti Magic Infusion. Place five Conjunction stars, then hold cast to sweep a 28-block black whip. Steer with your aim; release returns the stars.",
                            "Cuts multiple enemies once per half-sweep and erases hostile magical projectiles touched by its curved path. Walls stop the whip and protect targets behind them. Physical projectiles are not erased.",
                            "180 base mana + 30 per second. Infusion: 30 on activation + 8 per second, plus reserve for each erased projectile. Base damage: 36 per hit. Wind-up: 0.4 seconds. Maximum duration: 5 seconds. Cooldown: 6 seconds. Ends when reserve is exhausted.");
                } else if ("star".equals(CloverMagicData.magicId(magicType)) && detail.index() == 8) {
                    return List.of(
                            "Requires Quartile Hasta and active Anti Magic Infusion. Place five Conjunction stars. Hold for 0.6 to 2 seconds, then release to converge five black streams into a piercing lance.",
                            "The beam travels up to 128 blocks, hits multiple enemies once each and keeps travelling after release. Cancels magical projectiles and can break through Scutum shields; each cancellation weakens its remaining damage. Solid walls stop it.",
                            "280 base mana and 60 to 120 infusion reserve on release. Cancellation strength: 120 to 240. Base damage: 64 to 128 before cancellation losses. Cooldown: 8 seconds. Early cancellation costs nothing.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() >= 11 && detail.index() <= 13) {
                    // The enclosing range check limits this switch to 11, 12 and 13.
                    return switch (detail.index()) {
                        case 11 -> List.of(
                                "Requires one nearby Conjunction star. Creates a stationary 3-block-radius dome for 6 seconds.",
                                "90 guard. Blocks incoming attacks across its surface, including attacks aimed at others inside. Outgoing and allied attacks pass; attacks originating inside bypass it.",
                                "Cost: 200   Cooldown: 10s   Cast: 0.25s");
                        case 12 -> List.of(
                                "Requires four nearby Conjunction stars. Creates a stationary overhead barrier 5 blocks above you, with a 10-block radius, for 10 seconds.",
                                "240 guard. Protects the area beneath it from attacks above; attacks from the sides or below bypass it. Borrowed stars are not consumed.",
                                "Cost: 700   Cooldown: 20s   Cast: 0.75s");
                        // This arm covers index 13.
                        default -> List.of(
                                "Requires at least one nearby Conjunction star. Up to four placed stars fire fast beams toward your aim point.",
                                "12 base damage per target per volley. Each beam stops at its first enemy, solid block or shield. 64-block range from each star.",
                                "Cost: 120   Cooldown: 1.5s   Cast: 0.25s");
                    };
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() == 7) {
                    return List.of(
                            "Requires Quartile Scutum and Anti Magic Infusion. Hold Demon-Dweller in either hand, place five Conjunction stars, then hold cast to form a pentagonal shield. Release returns your stars.",
                            "Incoming magic consumes the shared 240-point infusion reserve. Physical attacks consume 160 guard. Attacks from behind or around the pentagon bypass it. An overwhelming hit is blocked but breaks the shield.",
                            "Infusion lasts 60 seconds and costs 150 base mana, with a 60-second cooldown after ending. Shield: 150 base mana + 40 per second, maximum 20 seconds. Cooldown: 5 seconds, or 8 if shattered.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() == 4) {
                    return List.of(
                            "Requires Star Magic and Spirit Wind. Tap cast for a stationary 32-block-radius field at 1x. Hold up to 2 seconds, then release to scale with mana output, capped at 5x (160-block radius). Cast again to dismiss; other spells remain usable inside it.",
                            "Allies: +20% movement, +25% magic damage, +50% mana recovery. Enemies: -25% movement and magic damage. Team members, squad members and owned pets count as allies; neutral creatures are unaffected.",
                            "Protects allies against hostile Chrono Stasis. Overlapping fields do not stack. Leaving the field ends its bonuses.",
                            "500 base mana + 40 per second at 1x; both costs scale with output. Duration: 20 seconds. Expansion: 1.5 seconds. Cooldown: 60 seconds after it ends. Ends if you leave its area.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() == 3) {
                    return List.of(
                            "Place four Conjunction stars, then hold cast to connect them with a sweeping whip of light. Steer with your aim; release to return the stars.",
                            "Reaches 14 blocks, cutting multiple enemies along its curved path. Walls block the whip. Each target can be hit once per half-sweep, with moderate knockback.",
                            "120 base mana + 20 per second. Base damage: 18 per hit. Wind-up: 0.4 seconds. Maximum duration: 5 seconds. Cooldown: 5 seconds.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() == 2) {
                    return List.of(
                            "Place four Conjunction stars. Hold cast to gather their light, then release to fire a piercing beam. Charge for 0.6 to 2 seconds to increase power.",
                            "The beam travels up to 64 blocks and hits multiple enemies once each. Solid blocks and Quartile Scutum stop it. Your stars return after the beam passes.",
                            "200 base mana on release. Early cancellation is free. Base damage: 32 to 64. Cooldown: 6 seconds.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() == 1) {
                    return List.of(
                            "Place four Conjunction stars, then hold cast to draw them into a 7 x 5 block shield that follows your aim. Release to return the stars.",
                            "Blocks projectiles and attacks crossing its front surface, protecting everyone behind it. Attacks around its edges or from behind still hit.",
                            "100 base mana + 30 per second. 160 guard strength. Maximum 20 seconds. Cooldown: 5 seconds, or 8 seconds if shattered.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() == 0) {
                    return List.of(
                            "Sneak + cast: place a star up to 32 blocks away. Four stars stay for two minutes; active Anti Magic Infusion allows five. Placing beyond the limit replaces the oldest.",
                            "Aim at a star and tap cast to teleport. Hold on a nearby teammate or owned pet, aim at a star, then release to transport them.",
                            "40 base mana per successful placement or jump. Failed jumps cost nothing. Stars clear on death, logout or dimension change.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))) {
                    // A switch on the spell name throws NullPointerException if spellName returns
                    // null here. Names with no arm get "Star Magic.".
                    String description = switch (CloverMagicData.spellName(
                            magicType, detail.index())) {
                        case "Conjunction" -> "Teleport yourself or another person between created stars.";
                        case "Quartile Scutum" -> "Connect four stars into a defensive barrier.";
                        case "Quartile Hasta" -> "Converge the light of four stars into a powerful beam.";
                        case "Quartile Flagellum" -> "Connect four stars with a cutting whip of starlight.";
                        case "Never-Never Land" -> "Star and Spirit Wind union magic: a vast field that strengthens allies and weakens enemies.";
                        case "Base Run Gamble" -> "Flames reinforce your legs for 5 seconds. Run at 2.5x speed, rising to 3.5x at maximum output. Water or binding interrupts it. 150 mana; 12-second cooldown.";
                        case "Black Neverland" -> "An Anti Magic-infused star field that negates magic within its area.";
                        case "Quintile: Atrum Flagellum" -> "Anti Magic-infused five-star whip.";
                        case "Quintile: Atrum Scutum" -> "Anti Magic-infused five-star shield.";
                        case "Quintile: Atrum Hasta" -> "Anti Magic-infused five-star spear attack.";
                        default -> "Star Magic.";
                    };
                    // Every star entry that reaches this branch also gets the not-implemented
                    // line.
                    return List.of(description, "Planned spell - gameplay is not implemented yet.");
                } else if (CloverWhalePassage.matches(magicType, detail.index())) {
                    return List.of(
                            "Travel inside an orange Beast Magic whale for 30 seconds. It carries up to 12 riders and supplies everyone with air underwater.",
                            "Fly where you look at 12 blocks per second. Sneak to dismount. Solid blocks stop movement. Ends when restrained or switching magic.",
                            "150 base mana. 40-second cooldown.");
                } else if (CloverMagicData.isSpiritOfBoreas(magicType, detail.index())) {
                    return List.of(
                            "Summon Spirit of Boreas into your hand.",
                            "A heavy Spirit Wind axe with powerful, slower melee strikes. Reuses an axe already in your inventory.",
                            "100 base mana. 2-second cooldown.");
                } else if (CloverCheetahCharge.matches(magicType, detail.index())) {
                    return List.of(
                            "Wrap your legs in a golden cheetah aura for 8 seconds.",
                            "Doubles movement speed and adds 0.4 step height, allowing normal players to run over one-block rises. You keep full control of movement. Works with Bear Claw and Rhinoceros Armor.",
                            "75 base mana. 20-second cooldown. Ends on restraint, death, logout, dimension change or switching magic.");
                } else if (CloverRhinocerosArmor.matches(magicType, detail.index())) {
                    return List.of(
                            "Wrap yourself in a golden rhinoceros aura for 20 seconds.",
                            "Reduces incoming damage by 40% and grants 60% knockback resistance. Damage that bypasses effects is unaffected. Works alongside Bear Claw.",
                            "100 base mana. 30-second cooldown. Ends on death, logout, dimension change or switching magic.");
                } else if (CloverBearClaw.matches(magicType, detail.index())) {
                    return List.of(
                            "Surround your hands with golden bear paws and claws for 30 seconds.",
                            "Empty-handed melee gains 6 base attack damage, scaled by spell power, and 0.75 blocks of reach. Right-click with an empty hand to launch a flying claw swipe.",
                            "50 base mana. 30-second cooldown. Ends on death, logout, dimension change or switching magic.");
                } else if (CloverMagicData.isSylphBreath(magicType, detail.index())) {
                    return List.of(
                            "Launch an enormous mass of concentrated wind with tightly packed spiralling currents.",
                            "The blast sweeps through every enemy in its area, repeatedly blasting them away.",
                            "Base cost: 75   Range: 80 blocks   Maximum width: 18 blocks   Cooldown: 7s",
                            "Wind gathers for 0.6s, then persists for 3.6s. Solid walls stop its advance; the wind keeps surging there.");
                } else if (CloverMagicData.isHushedDance(magicType, detail.index())) {
                    return List.of(
                            "Read approaching attacks through the surrounding mana and evade on wind currents.",
                            "Automatically sidesteps incoming projectiles and direct melee attacks when space permits.",
                            "Cost: 350 + 35 per dodge   Duration: 10s   Cooldown: 20s",
                            "Dodge interval: 0.4s. Walls, restraints, and empty mana prevent evasion.");
                } else if (CloverMagicData.isLiableTempest(magicType, detail.index())) {
                    return List.of(
                            "Wrap a visible enemy in a tight wind cocoon anchored to nearby blocks.",
                            "Wind bindings prefer walls, then spread onto ground blocks. Restrains for 6 seconds.",
                            "Cost: 450   Range: 24 blocks   Cooldown: 15s",
                            "Compression: 1s   Sealed cocoon: 5s");
                } else if (CloverMagicData.isSpiritStorm(magicType, detail.index())) {
                    return List.of(
                            "Hold the spell key to concentrate wind in your palm and fire Spirit Storm.",
                            "The swirling beam follows your aim and stops at solid blocks.",
                            "Release cuts off the source; the remaining wind travels onward until impact or expiry.",
                            "Cost: 300 + 100 Mana/s while firing   Range: 48 blocks",
                            "Warmup: 0.8s   Maximum channel: 10s   Cooldown: 8s");
                } else if (CloverMagicData.isValkyrieSpear(magicType, detail.index())) {
                    return List.of(
                            "Requires unlocking Valkyrie Dress first.",
                            "Forms Valkyrie Spear in your main hand, reusing one you already carry.",
                            "A spinning water lance for melee combat. 8 attack damage, 1.4 attack speed.");
                } else if (CloverMagicData.isYunoMeteorite(magicType, detail.index())) {
                    return List.of(
                            "Hold Demon-Dweller in either hand to access Black Meteorite.",
                            "Rush toward your target 35% faster than the standard version, then deliver a 28 base damage Anti-Magic strike. Black and green effects.",
                            "Putting Demon-Dweller away cancels the move. Base cost: 750 mana. Cooldown: 45 seconds.");
                } else if (CloverMagicData.isSaintSpiritOfZephyr(magicType, detail.index())) {
                    return List.of(
                            "Forms Saint Spirit of Zephyr in your main hand, recalling an existing copy if carried.",
                            "Discover Spirit of Zephyr first. Requires 100% Sylph bond and active Spirit Dive.",
                            "Base Attack Damage: 12   Attack Speed: 2.2   Unbreakable",
                            "Base Mana Cost: 780");
                } else if (CloverMagicData.isSpiritOfZephyr(magicType, detail.index())) {
                    return List.of(
                            "Forms Spirit of Zephyr in your main hand, recalling an existing copy if carried.",
                            "Base Attack Damage: 10   Attack Speed: 2.2   Unbreakable",
                            "Base Mana Cost: 650");
                } else if (isAntiMagic(magicType)) {
                    return antiMagicSpellDetailParagraphs(detail.index());
                } else if (isDarkMagic(magicType)) {
                    return darkMagicSpellDetailParagraphs(detail.index());
                } else if (isYunoWindMagic(magicType)) {
                    return yunoWindSpellDetailParagraphs(magicType, detail.index());
                } else if (isLightMagic(magicType)) {
                    return lightMagicSpellDetailParagraphs(magicType, detail.index());
                } else if (isLightningMagic(magicType)) {
                    return lightningMagicSpellDetailParagraphs(magicType, detail.index());
                } else if (isTimeMagic(magicType)) {
                    return timeMagicSpellDetailParagraphs(magicType, detail.index());
                } else if ("shadow".equals(CloverMagicData.magicId(magicType))) {
                    return detail.index() == 0
                            ? List.of(
                            "Hold Use Spell to sink into a moving shadow. Release to emerge. Move faster, step up two blocks, and ignore fall damage. Mobs lose track of you; you cannot attack.",
                            "50 base Mana to start; drains 60 Mana/second. Mana regeneration pauses while channeling.",
                            "Hold Shift BEFORE starting: blink up to 50 blocks, including block sides, for 120 extra Mana. One second sink, one second hidden, one second emerge. Shift during ordinary Travel does not blink.",
                            "Shift-right-click a creature or player to follow their shadow. Look freely and use F5; release Shift and press it again after one second to detach.")
                            : detail.index() == 1
                            ? List.of(
                            "Hold Use Spell while aiming at a grounded enemy within 24 blocks. Your shadow connects to their feet and locks movement while you channel.",
                            "The target can still attack. Taking damage, releasing the key, broken line of sight, or running out of mana breaks your hold.",
                            "50 base Mana to start; drains 40 Mana/second. Mana regeneration pauses while channeling.")
                            : detail.index() == 2
                            ? List.of(
                            "Cast at a grounded enemy within 24 blocks. Physical shadow tendrils wrap around them for up to five seconds while you can move and attack.",
                            "Tendrils have 30 health. Captured players attack to struggle; mobs struggle automatically. Hits on the captive also weaken the tendrils.",
                            "90 base Mana; eight-second base cooldown. No channel required.")
                            : detail.index() == 3
                            ? List.of(
                            "Place your hand on the ground. Shadows spread across nearby surfaces in a 20-block radius and rise up walls. Shadow hands grab other living targets in the room and hold them for up to twelve seconds.",
                            "Shift + Use searches for clear space up to twenty blocks below, then pulls you and captives down where a safe landing exists. Blocks are not destroyed.",
                            "400 base Mana; thirty-second base cooldown. Allies can also be caught.")
                            : detail.index() == 4
                            ? List.of(
                            "Shroud a 20-block battlefield in shadow for 15 seconds. You retain clear sight and enemy markers while opponents see only a few blocks ahead and mobs lose track of you beyond three blocks.",
                            "Canis is optional for the darkness; activate it to make your shadow pack ambush repeatedly from changing directions at twice its normal cadence.",
                            "600 base mana, 40-second cooldown. Press Use again to dismiss. Leaving the field ends it.")
                            : detail.index() == 5
                            ? List.of(
                            "Shift + Use saves your current location and opens the X/Y/Z coordinate editor. Destinations are saved per player in the current dimension.",
                            "Press Use once, then cast for four seconds without moving or taking damage to open a shadow doorway for twenty seconds. You, your squad members, and scoreboard teammates can walk through.",
                            "300 base Mana; forty-second base cooldown. Choose the nearest safe location within 20 blocks of your coordinates, or the highest exposed surface. This is one-way transport within the same dimension.")
                            : detail.index() == 6
                            ? List.of(
                            "Requires Felis (Plumede), including combined unions. Use toggles mana vision: violet outlines reveal living entities through walls within 32 blocks.",
                            "Shift + Use places a shadow eye on an aimed surface within 48 blocks. Use within 128 blocks of your eye to look through it, without aiming or line of sight. The eye reveals living entities through walls within 96 blocks. Your body stays still and vulnerable; look freely, then Use again to return.",
                            "80 base Mana to start or place an eye. Scouting drains 20 Mana/second locally or 40 remotely, plus Devil Union drain. Damage, losing Felis, or empty mana ends scouting. Two-second cooldown; cancellation is always available.")
                            : detail.index() == 7
                            ? List.of(
                            "Aim at a target within 20 blocks. A vast shadow tomb holds you and nearby enemies while grasping hands pull its runed lid down over five seconds.",
                            "Press Use again before closure to cancel and release everyone. Up to nine pulses deal 4 damage each. Requires at least 2.5 hearts. If you cannot afford another full pulse while keeping half a heart, the tomb immediately dispels and releases everyone. Each enemy takes at most the health you actually lose.",
                            "1200 base Mana; sixty-second base cooldown. The tomb sinks into a fading demonic seal. Cancellation does not refund mana.")
                            : List.of("Shadow spell - planned.", "Gameplay effects are not implemented yet.");
                } else if (isMereoleonaFireMagic(magicType)) {
                    // This is the last family check. Entries that pass it return here, and
                    // everything else falls to the description-plus-data return below.
                    return mereoleonaFireSpellDetailParagraphs(magicType, detail.index());
                }
                // Non-Mereoleona individual spells: a concise description plus compact key data.
                return List.of(
                        spellDescription(detailName),
                        "Cost: " + CloverMagicData.baseSpellManaCost(magicType, detail.index())
                                + "   Cooldown: " + CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(magicType, detail.index()))
                                + "   Cast: " + CloverMagicData.format(CloverMagicData.baseSpellCastTicks(magicType, detail.index())));
            }
        }
        // Magics listed above and Evil Eye show only the spell description.
        return List.of(spellDescription(detailName));
    }

    /**
     * Index 0 has fixed text. Other indices take their text from helpers if CloverMagicData
     * reports the spell as implemented, and otherwise show the transformation notice. The
     * magicIndex is passed through to CloverMagicData rather than checked here.
     */
    private List<String> mereoleonaFireSpellDetailParagraphs(int magicIndex, int spellIndex) {
        // The fixed numbers on this page are not read from CloverMagicData, so a balance change
        // there does not reach this text.
        if (spellIndex == 0) {
            return List.of(
                    "Wraps the caster's punching fist in dense, shader-driven fire and strikes the first target in the aimed path.",
                    "Base Damage: 24. The target burns for 5.2-10 seconds and is knocked backward on a successful hit.",
                    "Reach: 3.5 blocks at 1x charge, growing to 8.5 blocks at 5x. The punch path also widens from 0.72 to 1.5 blocks.",
                    "Impact creates an overexposed punch core, broad swept flame sheets, embers, and smoke without screen shake or impact frames.",
                    "Mana Zone: forms five blocks from your target using the selected direction, within your unlocked zone range.",
                    "Cost: 180   Cooldown: 5s   Cast: 0.4s");
        }
        // The name is looked up only after the index 0 branch, so index 0 never consults
        // CloverMagicData.
        String spellName = CloverMagicData.spellName(magicIndex, spellIndex);
        // Every index above 0 that is not reported as implemented gets the transformation text,
        // whatever the spell actually is.
        if (CloverMagicData.isCurrentlyImplementedSpell(magicIndex, spellIndex)) {
            // List.of throws NullPointerException on a null element, so every helper used here
            // must return a non-null string. Indices other than 1 get an empty string in the
            // second slot, so this list always has six entries.
            return List.of(
                    spellDescription(spellName),
                    spellIndex == 1 ? "Mana Zone: ten punches alternate sides around your target; Random chooses a fresh origin each hit." : "",
                    "Damage: " + codexSpellDamage(spellName) + "   Range: " + codexSpellRange(spellName),
                    "Duration: " + codexSpellDuration(spellName),
                    "Cost: " + CloverMagicData.baseSpellManaCost(magicIndex, spellIndex)
                            + "   Cooldown: " + CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(magicIndex, spellIndex))
                            + "   Cast: " + CloverMagicData.format(CloverMagicData.baseSpellCastTicks(magicIndex, spellIndex)));
        }
        // String concatenation turns a null name into the text "null" instead of throwing, unlike
        // the List.of branch above.
        return List.of(spellName + " is a transformation; equip it through the transformation wheel.");
    }

    /**
     * Indices 0 to 7 have fixed text whose numbers are not read from CloverMagicData. Editing a
     * cost, cooldown or cast time there does not update these lines. Any other index uses the
     * default branch.
     */
    private List<String> yunoWindSpellDetailParagraphs(int magicIndex, int spellIndex) {
        return switch (spellIndex) {
            case 0 -> List.of(
                    "A fast white crescent of compressed Wind Magic.",
                    "Slices forward in a broad cutting arc.",
                    "Base Damage: 5   Range: 36 blocks",
                    "Cost: 75   Cooldown: 3s   Cast: 0.25s");
            // The paired values list the normal cast first and the mounted cast second.
            case 1 -> List.of(
                    "Launches a Swift White Hawk through the aimed direction.",
                    "The caster stays in place while the hawk damages enemies it crosses.",
                    "Base Damage: 12   Flight Duration: 0.45s",
                    "Shift Cast: Summon the hawk as a controllable flying mount.",
                    "The mounted hawk dissolves as soon as you dismount.",
                    "Cost: 125 / 250 mounted   Cooldown: 4s / 5s   Cast: 0.25s");
            case 2 -> List.of(
                    "Forms twenty-four small white Wind Magic swords around the caster.",
                    "The blades launch in a staggered shower toward the aimed area.",
                    "Base Damage: 4 per blade   Range: 40 blocks",
                    "Up to 18 base damage per target",
                    "Cost: 450   Cooldown: 15s   Cast: 1s");
            case 3 -> List.of(
                    "A slow-moving tornado launched in the aimed direction.",
                    "On the ground it climbs terrain up to 2 blocks high.",
                    "Pulls enemies upward, repeatedly damages them, then throws them away.",
                    "2 base damage every 0.5s, up to 28 per target over 7s",
                    "Cost: 600   Cooldown: 20s   Cast: 1s");
            case 4 -> List.of(
                    "Hold the spell key to form the white Wind bow and aim it.",
                    "During the cast, six arrows form in one line along your current aim.",
                    "The bow dissolves into Wind as all six arrows launch together.",
                    "Base Damage: 6 per arrow   Range: 64 blocks",
                    "Up to 22 base damage per target",
                    "Cost: 500   Cooldown: 12s   Cast: 1s");
            case 5 -> List.of(
                    "A large horizontal tornado that drills through the aimed path.",
                    "Shatters ordinary terrain, strikes multiple enemies, and blows them away.",
                    "Base Damage: 26   Radius: 2.35 blocks   Range: 42 blocks",
                    "Cost: 700   Cooldown: 20s   Cast: 1s");
            case 6 -> List.of(
                    "Summons a wide Heavenly Wind Ark that up to three players can board.",
                    "The driver stands in the center with one standing passenger on each side.",
                    "Health: 250   Armor: 12",
                    "Cost: 800   Cooldown: 15s   Cast: 1s");
            case 7 -> List.of(
                    "Forms a massive white Wind Trident and launches it forward.",
                    "Pierces up to four enemies before detonating in a wind burst.",
                    "Direct Base Damage: 32   Burst Base Damage: 8",
                    "Up to 40 base damage per target",
                    "Range: 60 blocks",
                    "Cost: 900   Cooldown: 30s   Cast: 1.5s");
            // The fallback shows the spell description plus base cost, cooldown and cast time.
            // Cooldown and cast are passed to format as tick counts, as the method names state.
            default -> List.of(spellDescription(CloverMagicData.spellName(magicIndex, spellIndex)),
                    "Cost: " + CloverMagicData.baseSpellManaCost(magicIndex, spellIndex)
                            + "   Cooldown: " + CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(magicIndex, spellIndex))
                            + "   Cast: " + CloverMagicData.format(CloverMagicData.baseSpellCastTicks(magicIndex, spellIndex)));
        };
    }

    /**
     * Indices 0 to 6 are fixed text; anything else uses the same data-driven fallback as the other
     * magic types.
     */
    private List<String> lightMagicSpellDetailParagraphs(int magicIndex, int spellIndex) {
        return switch (spellIndex) {
            case 0 -> List.of(
                    "Forms twelve golden swords of light around the caster.",
                    "They turn toward your aim, then launch individually over 1 second.",
                    "Waiting swords follow your aim, letting you sweep the volley between targets.",
                    "Every launched sword keeps its own parallel firing lane.",
                    "Base Damage: 5 per sword   Range: 68 blocks",
                    "Up to 10 base damage per target",
                    "Cost: 100   Cooldown: 10s   Cast: 1s");
            case 1 -> List.of(
                    "Highlights a safe destination along your aim before teleporting.",
                    "Refuses the teleport if no collision-free destination can be found.",
                    "Range: 42 blocks",
                    "Cost: 75   Cooldown: 3s   Cast: 0.4s");
            case 2 -> List.of(
                    "Surrounds the aimed ally with a restorative ray of light.",
                    "Restores 24% maximum health (minimum 8 HP) at 1x output. Mana Output and spell mastery increase healing. Also grants Regeneration II for 5 seconds.",
                    "Normal Cast: Heal yourself.   Shift Cast: Heal the aimed entity.",
                    "Target Range: 28 blocks",
                    "Cost: 250   Cooldown: 10s   Cast: 1s");
            case 3 -> List.of(
                    "Forms six light orbs around the caster.",
                    "Each orb sends a bending ray toward the aimed point over 1 second.",
                    "Up to 18 base damage per target   Range: 52 blocks",
                    "Cost: 450   Cooldown: 12s   Cast: 1s");
            case 4 -> List.of(
                    "Arms seven controllable strands of judgment light for 3 seconds.",
                    "Punch with an empty hand to lash the aimed location multiple times.",
                    "10 base damage per lash, up to 30 per target   Range: 34 blocks   Trigger Cooldown: 1s",
                    "Cost: 500   Cooldown: 13s   Cast: 0.9s");
            case 5 -> List.of(
                    "Charges and releases a massive shaft of divine light.",
                    "The beam advances over 1 second, destroys terrain, and heavily shakes the area.",
                    "Base Damage: 32   Range: 68 blocks",
                    "Cost: 1000   Cooldown: 15s   Cast: 2.5s");
            case 6 -> List.of(
                    "Marks every valid enemy within 56 blocks with an arrow of light.",
                    "The arrows follow above their targets before rapidly pummeling downward.",
                    "Base Damage: 36 per target",
                    "Cost: 1500   Cooldown: 45s   Cast: 3s");
            default -> List.of(spellDescription(CloverMagicData.spellName(magicIndex, spellIndex)),
                    "Cost: " + CloverMagicData.baseSpellManaCost(magicIndex, spellIndex)
                            + "   Cooldown: " + CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(magicIndex, spellIndex))
                            + "   Cast: " + CloverMagicData.format(CloverMagicData.baseSpellCastTicks(magicIndex, spellIndex)));
        };
    }

    /**
     * Thunder Arrow is matched by name before any index check. A spell named Thunder Arrow gets
     * this page even if it sits at index 0 to 4, and the index pages below apply only when the
     * name does not match.
     */
    private List<String> lightningMagicSpellDetailParagraphs(int magicIndex, int spellIndex) {
        // The name is resolved against the magic type found for "lightning", not against the
        // magicIndex argument. The fallback at the end does use magicIndex, so the two lookups can
        // refer to different types.
        String spellName = CloverMagicData.spellName(CloverMagicData.findMagicType("lightning"), spellIndex);
        // Calling equals on the literal keeps a null spellName from throwing; a null simply fails
        // to match.
        if ("Thunder Arrow".equals(spellName)) {
            return List.of(
                "Fire a fast cyan lightning arrow where you look. After its first hit, it bounces to up to 20 more enemies, never hitting the same target twice.",
                "Base damage: 20 per target. Initial range: 64 blocks. Bounce range: 12 blocks. Walls block the arrow and its chains.",
                "Cost: 300   Cooldown: 12s   Cast: 0.25s");
        }
        // Indices 0 to 4 are fixed text; any other index, apart from a Thunder Arrow match, uses
        // the data-driven fallback.
        if (spellIndex == 0) {
            return List.of(
                    "Forms two enormous clawed gauntlets from concentrated Lightning Magic.",
                    "The crystalline gloves pulse with animated lightning while active.",
                    "Melee Reach: +1 block   Melee Damage: +5, then +0.5 per spell level.",
                    "Successful melee hits carve five electric scratch trails into the target.",
                    "Recast to dismiss the gloves.",
                    "Cost: 250   Cooldown: 5s   Cast: 0.5s");
        }
        if (spellIndex == 1) {
            return List.of(
                    "Forms a pair of sharp creation-magic boots from concentrated lightning.",
                    "Large branching discharges erupt around the legs while active.",
                    "Movement Speed: +45%, then +5% per spell level.",
                    "Jump Power: +35%   Step Height: +0.55 blocks",
                    "Safe Fall Distance: +3 blocks",
                    "Recast to dismiss the boots.",
                    "Cost: 100   Cooldown: 4s   Cast: 0.5s");
        }
        if (spellIndex == 2) {
            return List.of(
                    "Condenses violent Lightning Magic into a crackling sphere and fires it toward the crosshair.",
                    "Normal Cast: Fires one 0.45-block-radius orb; its impact splashes enemies within 2.2 blocks.",
                    "Shift Cast: Alternates between both hands, firing 12 smaller 0.245-block-radius orbs over 2.75 seconds.",
                    "Base Damage: 36 large / 6 per small orb",
                    "Range: 52 blocks",
                    "Cost: 150   Cooldown: 7s   Cast: 0.5s");
        }
        if (spellIndex == 3) {
            return List.of(
                    "Launches a violent lightning dash in the direction you are looking, with or without a selected target.",
                    "The cinematic only begins if the opening dash physically connects.",
                    "A ten-block lightning dome traps the target while the caster attacks from every direction.",
                    "Sequence: 3 heavy blitzes over 3 seconds, followed by 20 rapid blitzes over 5 seconds.",
                    "Base Damage: 70 finisher",
                    "Lock-on Range: 24 blocks; free dash works without lock-on",
                    "Cost: 1250   Cooldown: 45s   Cast: 0.5s");
        }
        if (spellIndex == 4) {
            return List.of(
                    "Builds five golden rune circles behind the caster before releasing a piercing lightning blitz.",
                    "The caster travels 50 blocks and damages every entity crossed without stopping.",
                    "Requires Mana Method to unlock, and Mana Method must be active to cast.",
                    "Cost: 1000   Cooldown: 25s   Cast: 5s");
        }
        // Reached for any index above 4, or a negative index, that was not matched by name as
        // Thunder Arrow.
        return List.of(
                spellDescription(CloverMagicData.spellName(magicIndex, spellIndex)),
                "Cost: " + CloverMagicData.baseSpellManaCost(magicIndex, spellIndex)
                        + "   Cooldown: " + CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(magicIndex, spellIndex))
                        + "   Cast: " + CloverMagicData.format(CloverMagicData.baseSpellCastTicks(magicIndex, spellIndex)));
    }

    /**
     * Indices 0 to 4 and 6 to 9 have fixed text. Index 5 has no case and goes to the default
     * branch with its data-driven description and base values.
     */
    private List<String> timeMagicSpellDetailParagraphs(int magicIndex, int spellIndex) {
        return switch (spellIndex) {
            // Where a line gives two values separated by "/", the first is the normal cast and the
            // second is the shift cast.
            case 0 -> List.of(
                "Places a Chrono Stasis bubble at the valid point you are looking at.",
                "Each extra 0.1x charge adds another bubble every 5 ticks, up to 25 bubbles; holding one direction creates a line with a 2-block gap.",
                "A bubble only captures entities present when it spawns. Empty bubbles last 15 seconds and grant Jump Boost V while standing on their platform; captured bubbles last 8 seconds.",
                "Shift: release the frozen entity under your crosshair, or create a delayed expanding field that does not freeze its caster.",
                "Cost: 250 / 600 shift   Cooldown: 8s / 18s shift   Cast: 1s");
            case 1 -> List.of(
                "Creates a four-block Chrono Stasis Grigora field around the caster for 5 seconds.",
                "Hostile projectiles and spells inside the field stop completely and are held in place by a Chrono Stasis visual.",
                "Normal: captured spells fade out after 0.5 seconds. Shift: captured spells are released after 1 second, facing back at the attacker with 1.5x speed and range.",
                "Dimension Slashes, Black Slash, and Anti-Magic spells are protected from interception.",
                "Cost: 500 / 650 shift   Cooldown: 15s / 20s shift   Cast: 0.5s");
            case 2 -> List.of(
                "Raises a physical clock 20 blocks above the cast location and stops time in its area.",
                "Radius: 20 blocks at 1x charge, scaling to 100 blocks at 5x charge. Affected entities and hostile spells are held for 10 seconds.",
                "Erases hostile spells caught in the field except Death Thrust, Dimension Slashes, Equinox, Black Slash, and Anti-Magic attacks; allied spells are preserved.",
                "Cost: 1500   Cooldown: 2m   Cast: 1s");
            case 3 -> List.of(
                "Fires a light-blue Chrono Projectile through the aimed direction.",
                "Normal: 20 base damage, 48-block range, and a 2.24-block-per-tick flight speed. Charging above 1x changes it into a piercing beam at 1.5x speed.",
                "Shift: creates one orb beside each hand, waits 0.75 seconds, then detonates an 8-block AOE. Damage increases at close range and on the caster's left or right side.",
                "Cost: 100 / 350 shift   Cooldown: 4s / 12s shift   Cast: 0.5s / 0.75s shift");
            case 4 -> List.of(
                "Rewinds the caster's injuries with a subtle Time Magic restoration.",
                "Normal: heals the caster for 24% of maximum health, with a minimum of 8 health, over 5 seconds at 1x charge.",
                "Shift: heals the living entity under your crosshair within 28 blocks. Charging extends either version up to 15 seconds; spell mastery increases total healing by 5% per level.",
                "Cost: 350 / 450 shift   Cooldown: 20s / 24s shift   Cast: 0.5s / 0.75s shift");
            case 6 -> List.of(
                "Throws a Chrono Stasis-like orb with an orbiting ring of Roman numerals.",
                "2.6-block-wide orb, scaling up to 5x with charged output. 40-block range. 32 base damage per enemy. Carves through breakable blocks throughout its flight. Pierces enemies, hitting each once. Stops at protected/unbreakable terrain; does not freeze targets.",
                "Cost: 450   Cooldown: 12s   Cast: 0.75s");
            case 7 -> List.of(
                "Binds the enemy under your crosshair to a clock face beneath their feet for 5 seconds.",
                "24-block range. Requires a clear line of sight. Cannot bind allies or an already frozen target.",
                "Cost: 400   Cooldown: 20s   Cast: 0.75s");
            case 8 -> List.of(
                "Doubles movement speed and grants unlimited dashes for 8 seconds.",
                "Sneak and cast at a ticking block to speed it up 4\u00d7 for 8 seconds. Cost: 300   Cooldown: 30s   Cast: 0.5s");
            // This page has no cooldown or cast time, only an activation cost and a per-second
            // upkeep.
            case 9 -> List.of(
                "Toggle blue echoes that predict nearby entities and projectiles one second ahead.",
                "Predictions follow current motion and stop at obstacles. Sudden turns, teleports and unstarted attacks cannot be foreseen.",
                "Cost: 10 to activate, then 10 mana per second. Cast again to stop.");
            // Also covers index 5, which has no fixed case above.
            default -> List.of(spellDescription(CloverMagicData.spellName(magicIndex, spellIndex)),
                    "Cost: " + CloverMagicData.baseSpellManaCost(magicIndex, spellIndex)
                            + "   Cooldown: " + CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(magicIndex, spellIndex))
                            + "   Cast: " + CloverMagicData.format(CloverMagicData.baseSpellCastTicks(magicIndex, spellIndex)));
        };
    }

    /**
     * This method takes no magic index and never reads CloverMagicData; every value shown comes
     * from the strings below.
     */
    private List<String> antiMagicSpellDetailParagraphs(int spellIndex) {
        // Indices 0 to 3 describe swords and list weapon stats and right-click uses rather than a
        // spell cost. Indices 4 to 10 describe spells with cost, cooldown and cast lines.
        return switch (spellIndex) {
            case 0 -> List.of(
                    "The first Anti-Magic Sword, originally owned by Licht.",
                    "Damage: 9   Attack Speed: 0.8",
                    "Right Click: Reflect incoming spells for 1 second. Cooldown: 5s.",
                    "Hold Right Click: Charge past 30% to throw it. Throw damage scales with momentum.",
                    "Shift Right Click: Summon its rideable flying form.");
            case 1 -> List.of(
                    "The second Anti-Magic Sword, originally owned by Licht.",
                    "Damage: 7   Attack Speed: 1.1",
                    "Right Click: Give Anti-Magic for 60s to an aimed ally or nearby squadmates.",
                    "Ally Cooldown: 5m   Squad Cooldown: 10m",
                    "Hold Right Click: Charge past 30% to throw it.",
                    "Shift Right Click: Copy supported friendly magic. Cooldown: 30s.",
                    "Copied Black Slash gains 1.5x damage and speed.");
            case 2 -> List.of(
                    "The third Anti-Magic Sword, originally owned by Licht.",
                    "Damage: 8   Attack Speed: 0.8",
                    "Right Click: Cleanse harmful effects and glowing from a target or yourself. Cooldown: 15s.",
                    "Hold Right Click: Charge past 30% to throw it.",
                    "Shift Right Click: Erase magic within 5 blocks. Cooldown: 15s.");
            case 3 -> List.of(
                    "An Anti-Magic katana originally owned by Yami.",
                    "Damage: 8   Attack Speed: 1.4",
                    "Hold Right Click for up to 2s to charge Dante Slash. Base damage rises from 4.5 to 18.",
                    "Hold Shift + Right Click for at least 1s to throw the katana.",
                    "Required for Infinite Slash and Infinite Slash Equinox.");
            // Cost and damage differ by form here, so the cost appears on each form's line instead
            // of in the shared line.
            case 4 -> List.of(
                    "A fixed-direction Anti-Magic charge that cuts through spells.",
                    "One-Horn: One sword. Base Damage: 16. Cost: 500.",
                    "Two-Horn: Demon Slayer + Demon Dweller. Base Damage: 24. Cost: 750.",
                    "Cooldown: 30s   Cast: 0.5s",
                    "Requires Demon Slayer or Demon Dweller.");
            case 5 -> List.of(
                    "Fast steerable Anti-Magic flight lasting up to 3.5 seconds.",
                    "Cuts through spells and dashes through the first enemy hit.",
                    "Base Damage: 26",
                    "Cost: 750   Cooldown: 45s   Cast: 0.5s",
                    "Requires Demon Slayer.");
            case 6 -> List.of(
                    "A moving Anti-Magic tornado lasting 5 seconds.",
                    "Radius: 5.5 blocks   Base Damage: 2.5 every 0.5s",
                    "Maximum Base Damage to one target: 25",
                    "Destroys nearby dispellable magic.",
                    "Cost: 1000   Cooldown: 1m   Cast: 1s");
            case 7 -> List.of(
                    "Transforms Demon Slayer into Black Divider for 60 seconds.",
                    "Starting Size: 1.5x   Base Damage: 15   Attack Speed: 0.60",
                    "Right Click: +0.5x size. Shift Right Click: -0.5x.",
                    "Maximum: Black Form 2x, Berserk 3x, Devil Union/TDU 5x.",
                    "Larger sizes gain damage and reach but lose attack speed.",
                    "Cost: 1250   Cooldown: 2m   Cast: 1s",
                    "Requires Demon Slayer and an Anti-Magic transformation.");
            // The normal and shift forms list their own damage, cost and cooldown. The final line
            // gives the cast time shared by both.
            case 8 -> List.of(
                    "A ranged Anti-Magic slash requiring Demon Dweller.",
                    "Normal Base Damage: 8   Cost: 250   Cooldown: 3s",
                    "Copied magic gains 1.5x damage and speed, then its color is consumed.",
                    "Shift: Four half-sized slashes over 1 second.",
                    "Shift Base Damage: 4 each   Cost: 350   Cooldown: 10s",
                    "Cast: 0.25s");
            case 9 -> List.of(
                    "A massive long-range slash requiring Demon Slasher.",
                    "Base Damage: 36   Range: 150 blocks",
                    "Cost: 2000   Cooldown: 10m   Cast: 5s");
            case 10 -> List.of(
                    "A pure-black vertical slash requiring Demon Slasher.",
                    "Base Damage: 24   Range: 120 blocks",
                    "Twice Dante Slash speed. Cost: 1000   Cooldown: 30s   Cast: 1.5s");
            // Unlike the other magic types, an unknown index here gets a fixed placeholder
            // sentence instead of a data-driven fallback.
            default -> List.of("No information is available for this Anti-Magic spell yet.");
        };
    }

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

    private void drawGrimoireDetail(GuiGraphics graphics, int x, int y, int width, int bottom, int magicType) {
        graphics.renderItem(grimoireStackForMagic(magicType), x + width - 24, y);
        graphics.drawString(font, CloverMagicData.magicName(magicType), x + 4, y + 1, 0xff271b11, false);

        int lineY = y + 18;
        drawTinyStat(graphics, x, lineY, width - 34, "Command", CloverMagicData.magicId(magicType));
        lineY += 13;
        drawTinyStat(graphics, x, lineY, width - 34, "Texture", CloverMagicData.magicTexture(magicType));
        lineY += 13;
        drawTinyStat(graphics, x, lineY, width - 34, "Model Data", String.valueOf(CloverMagicData.magicModelData(magicType)));
        lineY += 13;
        drawTinyStat(graphics, x, lineY, width - 34, "Spell Count", String.valueOf(CloverClientSettings.listedSpellCount(magicType)));

        int spellY = y + 75;
        int actualSpellCount = CloverClientSettings.listedSpellCount(magicType);
        // A selection carried over from another grimoire is not in this cycle list, so it falls
        // back to the first listed spell. Math.max keeps the index at 0 or above if cycleSpellAt
        // returns a negative value.
        if (CloverClientSettings.cycleIndexOf(magicType, selectedCodexSpell) < 0) {
            selectedCodexSpell = Math.max(0, CloverClientSettings.cycleSpellAt(magicType, 0));
        }
        // The list is a third of the panel plus 18, clamped to 92..112. Width 300 gives 118, which
        // becomes 112. Width 200 gives 84, which becomes 92.
        int listWidth = Math.min(112, Math.max(92, width / 3 + 18));
        drawSectionHeader(graphics, x, spellY, listWidth, "Spells");

        int rowHeight = 15;
        // The 22 pixels reserve room for the header and the scroll hint. There are never fewer
        // than 4 rows, even if they overflow bottom. For example, bottom - spellY = 127 gives 105
        // / 15 = 7 rows.
        int rows = Math.max(4, (bottom - spellY - 22) / rowHeight);
        // Scroll stays in 0..count-rows, so the last page is always full. When every spell fits,
        // scroll is 0.
        codexScroll = Mth.clamp(codexScroll, 0, Math.max(0, actualSpellCount - rows));
        for (int i = 0; i < rows; i++) {
            int index = i + codexScroll;
            if (index >= actualSpellCount) {
                break;
            }
            // index is a position in the cycle list. spellIndex is the absolute spell index used
            // for the name, for selection, and in the button value.
            int spellIndex = CloverClientSettings.cycleSpellAt(magicType, index);
            int rowY = spellY + 18 + i * rowHeight;
            Rect row = new Rect(x, rowY, x + listWidth, rowY + 13);
            boolean selected = spellIndex == selectedCodexSpell;
            // A selected row is highlighted. Other rows alternate two faint shades by their
            // position on screen.
            graphics.fill(row.left, row.top, row.right, row.bottom, selected ? 0x55ffd45a : (i % 2 == 0 ? 0x17000000 : 0x0d000000));
            graphics.fill(row.left, row.top, row.left + 2, row.bottom, selected ? 0xffffd45a : 0x6670573a);
            graphics.drawString(font, fit(CloverMagicData.spellName(magicType, spellIndex), listWidth - 8), row.left + 5, row.top + 3, selected ? 0xff130b05 : 0xff6a4b2a, false);
            codexButtons.add(new CodexButton(row, 4, spellIndex));
        }
        drawCodexScrollHint(graphics, x, bottom - 14, listWidth, actualSpellCount, rows);

        // The detail pane starts 10 pixels to the right of the list and takes the rest of the
        // width.
        int detailX = x + listWidth + 10;
        int detailWidth = width - listWidth - 10;
        drawCodexSpellStats(graphics, detailX, spellY, detailWidth, bottom, magicType, selectedCodexSpell);
    }

    /**
     * Layout from top to bottom: a back button with a header, a single row of variant tabs, a
     * two-column spell grid, then details for the selected spell below the grid.
     */
    private void drawNachtFireGuide(GuiGraphics graphics, int x, int y, int width, int bottom, int nachtType, List<Integer> variants) {
        int backWidth = 44;
        Rect back = new Rect(x, y, x + backWidth, y + 14);
        drawSmallCodexButton(graphics, back, "Back", false);
        codexButtons.add(new CodexButton(back, 3, 0));
        drawSectionHeader(graphics, x + backWidth + 6, y, width - backWidth - 6, magicAttributeName(nachtType) + " Grimoires");

        int gap = 5;
        int buttonX = x;
        for (int i = 0; i < variants.size(); i++) {
            String label = magicVariantName(variants.get(i));
            // Each tab is as wide as its label plus 12, clamped to 54..88. Tabs are placed left to
            // right, 5 pixels apart.
            int buttonWidth = Math.min(88, Math.max(54, font.width(label) + 12));
            Rect button = new Rect(buttonX, y + 23, buttonX + buttonWidth, y + 39);
            drawSmallCodexButton(graphics, button, label, i == selectedCodexEntry);
            codexButtons.add(new CodexButton(button, 2, i));
            buttonX += buttonWidth + gap;
        }

        int spellCount = CloverClientSettings.listedSpellCount(nachtType);
        int columns = 2;
        int spellGap = 6;
        // Two equal columns with a 6-pixel gap. Width 206 gives buttons 100 pixels wide.
        int buttonWidth = (width - spellGap) / columns;
        for (int i = 0; i < spellCount; i++) {
            int absoluteIndex = CloverClientSettings.cycleSpellAt(nachtType, i);
            int column = i % columns;
            int bx = x + column * (buttonWidth + spellGap);
            int by = y + 48 + (i / columns) * 17;
            Rect button = new Rect(bx, by, bx + buttonWidth, by + 15);
            String label = CloverMagicData.spellName(nachtType, absoluteIndex);
            String prefix = "Calidus Brachium Purgatory:";
            // The prefix includes the colon, so the bare "Calidus Brachium Purgatory" does not
            // match it and goes to the else branch. "Calidus Brachium Purgatory: Abyss" is shown
            // as "Abyss".
            if (label.startsWith(prefix)) {
                label = label.substring(label.indexOf(':') + 1).trim();
            } else if (label.equals("Calidus Brachium Purgatory")) {
                label = "Purgatory";
            }
            drawSmallCodexButton(graphics, button, label, absoluteIndex == selectedCodexSpell);
            codexButtons.add(new CodexButton(button, 4, absoluteIndex));
        }
        // This check runs after the grid is drawn. It resets a selection that does not belong to
        // this grimoire to its first listed spell.
        if (!CloverMagicData.isListedSpell(nachtType, selectedCodexSpell)) {
            selectedCodexSpell = CloverClientSettings.cycleSpellAt(nachtType, 0);
        }
        int spellIndex = selectedCodexSpell;
        // The details go below the grid, whose row count is spellCount / 2 rounded up. Five spells
        // give 3 rows, so the details start at y + 54 + 51 = y + 105.
        int detailY = y + 54 + ((spellCount + columns - 1) / columns) * 17;
        String name = CloverMagicData.spellName(nachtType, spellIndex);
        drawSectionHeader(graphics, x, detailY, width, fit(name, width - 8));
        String mana = "Mana: " + CloverMagicData.baseSpellManaCost(nachtType, spellIndex);
        String cooldown = "Cooldown: " + CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(nachtType, spellIndex));
        String cast = "Cast: " + CloverMagicData.format(CloverMagicData.baseSpellCastTicks(nachtType, spellIndex));
        graphics.drawString(font, mana + "   " + cooldown, x + 4, detailY + 19, 0xff271b11, false);
        graphics.drawString(font, cast + "   " + spellType(name), x + 4, detailY + 33, 0xff6a4b2a, false);
        String requirement = CloverMagicData.requiresActiveManaZone(nachtType, spellIndex)
                ? "Requires Mana Zone unlocked to discover, and active to cast. " : "";
        String condensed = requirement + quickNachtFireDescription(nachtType, spellIndex, name);
        drawCodexArticle(graphics, x, detailY + 51, width, bottom, new String[]{condensed});
    }

    /**
     * Summaries written out by hand, keyed by the exact, case-sensitive spell name. Any name
     * without a case here falls back to the first paragraph of the general description.
     */
    private String quickNachtFireDescription(int nachtType, int spellIndex, String name) {
        return switch (name) {
            case "Shadow Travel" ->
                    "Hold to move as a shadow; release to emerge. Faster movement, 2-block steps, no fall damage. 60 mana/s. Shift at start: blink 50 blocks. Shift-right-click: follow an entity's shadow.";
            case "Shadow Immobilization" ->
                    "Hold to pin a grounded target within 24 blocks. They can still attack. Release, damage, broken sight or empty mana ends it. Drains 40 mana/s.";
            case "Shadow Restraint" ->
                    "Tendrils capture one target within 24 blocks for up to 5s. You can move and attack. The restraint has 30 HP; struggles and hits on the captive break it.";
            case "Dark Garden Invitation" ->
                    "Blacken a 20-block radius for 12s. Hands grab other creatures, including allies. Shift-cast pulls you and captives into safe space up to 20 blocks below.";
            case "Dark Prison Hunting Ground" ->
                    "Darken a 20-block battlefield for 15s. Your sight stays clear; enemies lose visibility. Canis doubles pack attack speed. Use again or leave to end.";
            case "Shadow Corridor" ->
                    "Shift-use: mark a destination or enter coordinates; choose nearest safe or highest surface. Use: cast 4s to open a 20s portal for allies. Moving or damage interrupts.";
            case "Heaven's Shadow Second Sight" ->
                    "Requires Felis. Use: see mana through walls within 32 blocks (20 mana/s). Shift-use: place an eye within 48 blocks. Use with an eye within 128 blocks: remote view revealing entities through walls within 96 blocks (40 mana/s); no aiming required. Body stays vulnerable; use again to return.";
            case "Monument of Atonement" ->
                    "Needs 2.5 hearts. Traps you and nearby enemies for up to 5s. Pulses cost up to 2 hearts; enemies take only health you lose. Dispels when another full pulse is unsafe. Use again to cancel. Target range: 20 blocks.";
            case "Calidus Brachium" ->
                    "One powerful fire punch: 8 base damage plus burning and knockback. Charge extends reach from 3.5 to 8.5 blocks. Mana Zone can place the strike around your target.";
            case "Calidus Brachium Barrage" ->
                    "Nine rapid punches lead into a heavier tenth strike, up to 24 base damage per enemy. Briefly slows you. Charge extends reach to 10.4 blocks. Mana Zone alternates attacks around your target.";
            case "Calidus Brachium Purgatory" ->
                    "10s inferno, radius 25-75 blocks. Pulses every 0.5s for up to 32 base damage per enemy. Clears shallow ground, up to 1000 blocks/tick. Wood and leaves burn in a 50% wider area; protected blocks survive.";
            case "Calidus Brachium Purgatory: Abyss" ->
                    "Requires Hellfire above 25%. Ten fire-beam punches deal up to 36 base damage per enemy. The last beam is twice as strong. Aim during the volley. Range: 18-30 blocks. Supports Mana Zone; solid walls stop hits.";
            case "Calidus Brachium Purgatory: Flame Burial" ->
                    "Requires Hellfire at 10% or higher. Strongest single fire hit: 40 base damage, 14s burn. Range: 26-42 blocks. Pierces enemies, stops at walls. Supports Mana Zone.";
            case "Exercitus Leonum" ->
                    "Requires Hellfire at 50%+. Summons six flame warriors for 30s. They defend you, follow your attacks and spare allies. Command range: 32 blocks. Ending Hellfire dismisses them.";
            default -> codexDescription(nachtType, spellIndex);
        };
    }

    /**
     * Stats panel for one spell. When the Mana Zone notice is shown, every later line moves down
     * by 14.
     */
    private void drawCodexSpellStats(GuiGraphics graphics, int x, int y, int width, int bottom, int magicType, int selectedSpell) {
        drawSectionHeader(graphics, x, y, width, "Spell Specific Stats");
        int cursor = y;
        if (CloverMagicData.requiresActiveManaZone(magicType, selectedSpell)) {
            graphics.drawString(font, "Requires active Mana Zone", x + 4, cursor + 16, 0xff326e92, false);
            cursor += 14;
        }
        String spellName = CloverMagicData.spellName(magicType, selectedSpell);
        graphics.drawString(font, fit(spellName, width - 8), x + 4, cursor + 16, 0xff271b11, false);
        drawTinyStat(graphics, x, cursor + 31, width, "Type", spellType(spellName));
        drawTwoColumnStat(graphics, x, cursor + 49, width,
                "Spell Level", "1",
                "Cast Time", CloverMagicData.format(CloverMagicData.baseSpellCastTicks(magicType, selectedSpell)));
        drawTwoColumnStat(graphics, x, cursor + 64, width,
                "Cooldown", CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(magicType, selectedSpell)),
                isAntiMagic(magicType) ? "Anti-Magic Cost" : "Mana Cost", String.valueOf(CloverMagicData.baseSpellManaCost(magicType, selectedSpell)));
        int spaceY = cursor + 79;
        drawTwoColumnStat(graphics, x, spaceY, width,
                "Spell Damage", codexSpellDamage(spellName),
                "Spell Range", codexSpellRange(spellName));
        spaceY += 15;
        drawTwoColumnStat(graphics, x, spaceY, width,
                "Spell Size", codexSpellSize(spellName),
                "Spell Duration", codexSpellDuration(spellName));
        spaceY += 15;
        // The alternate line is only non-empty for time_julius spells. When it is shown, the
        // article starts 16 pixels lower instead of 7.
        String shiftLine = codexAlternateStats(magicType, selectedSpell);
        int articleY = spaceY + 7;
        if (!shiftLine.isEmpty()) {
            graphics.drawString(font, fit(shiftLine, width - 8), x + 4, spaceY, 0xff326e92, false);
            articleY = spaceY + 16;
        }
        // The article is skipped entirely if it would start at or below bottom.
        if (articleY < bottom) {
            String requirement = CloverMagicData.requiresActiveManaZone(magicType, selectedSpell) ? "Requires Mana Zone unlocked to discover, and active to cast. " : "";
            drawCodexArticle(graphics, x, articleY, width, bottom, new String[]{requirement + codexDescription(magicType, selectedSpell)});
        }
    }

    private String codexDescription(int magicType, int selectedSpell) {
        String spellName = CloverMagicData.spellName(magicType, selectedSpell);
        // Only the first paragraph is used. getFirst throws if spellDetailParagraphs returns an
        // empty list.
        List<String> copy = spellDetailParagraphs(magicType, new SpellDetailEntry(false, selectedSpell, spellName, ItemStack.EMPTY));
        return copy.getFirst();
    }

    private String codexAlternateStats(int magicType, int selectedSpell) {
        if ("time_julius".equals(CloverMagicData.magicId(magicType))
                && !"Chrono Anastasis".equals(CloverMagicData.spellName(magicType, selectedSpell))) {
            // The trailing true selects the Shift-cast figures for cost, cooldown and cast time.
            int cost = CloverMagicData.baseSpellManaCost(magicType, selectedSpell, true);
            int cooldown = CloverMagicData.baseSpellCooldownTicks(magicType, selectedSpell, true);
            int cast = CloverMagicData.baseSpellCastTicks(magicType, selectedSpell, true);
            return "Shift: " + cost + " mana | " + CloverMagicData.format(cooldown) + " cooldown | " + CloverMagicData.format(cast) + " cast";
        }
        return "";
    }

    /**
     * Labels are left-aligned and values are right-aligned in each half. Values are cut to 28
     * pixels on the left and 34 on the right. Width 200 gives half = 96, and the right column
     * starts at x + 104.
     */
    private void drawTwoColumnStat(GuiGraphics graphics, int x, int y, int width, String leftLabel, String leftValue, String rightLabel, String rightValue) {
        int half = (width - 8) / 2;
        graphics.drawString(font, fit(leftLabel, half - 30), x + 3, y, 0xff6a4b2a, false);
        graphics.drawString(font, fit(leftValue, 28), x + half - font.width(fit(leftValue, 28)) - 2, y, 0xff271b11, false);
        int rx = x + half + 8;
        graphics.drawString(font, fit(rightLabel, half - 36), rx, y, 0xff6a4b2a, false);
        graphics.drawString(font, fit(rightValue, 34), rx + half - font.width(fit(rightValue, 34)), y, 0xff271b11, false);
    }

    /**
     * Exact-name checks come before keyword groups, so a listed name keeps its type even if it
     * contains a later keyword. For example, "calidus brachium barrage" is Melee, not AOE, and
     * "thunder fiend" is Melee, not Self Buff. Among the keyword groups, the first one that
     * matches wins, so reordering them changes results.
     */
    private String spellType(String spellName) {
        if (spellName.equals("Shadow Travel") || spellName.equals("Shadow Corridor")) {
            return "Movement";
        }
        if (spellName.equals("Heaven's Shadow Second Sight")) {
            return "Support";
        }
        if (spellName.equals("Shadow Immobilization") || spellName.equals("Shadow Restraint")
                || spellName.equals("Dark Garden Invitation") || spellName.equals("Monument of Atonement")) {
            return "Control";
        }
        // The checks above this line are case-sensitive. From here on, names are compared in lower
        // case.
        String name = spellName.toLowerCase();
        if ("calidus brachium".equals(name) || "calidus brachium barrage".equals(name)) {
            return "Melee";
        }
        if ("calidus brachium purgatory".equals(name)) {
            return "AOE";
        }
        if (isWeaponPullSpell(name)) {
            return "Weapon Pull";
        }
        if ("thunder fiend".equals(name)) {
            return "Melee";
        }
        if ("keraunos".equals(name)) {
            return "Movement";
        }
        if (containsAny(name, "armor", "dress", "form", "incarnate", "dive", "boots", "gloves", "fiend", "cook: master chef")) {
            return "Self Buff";
        }
        if (containsAny(name, "healing", "reversal", "anastasis")) {
            return "Support";
        }
        if (containsAny(name, "binding", "bondage", "stasis", "cocoon", "cradle", "prison", "restriction")) {
            return "Control";
        }
        if (containsAny(name, "gate", "ark", "passage", "shift", "teleport")) {
            return "Movement";
        }
        if (containsAny(name, "barrage", "shower", "rain", "scattershot", "buckshot", "storm", "hurricane", "vortex", "groundswell", "world", "valhalla", "game", "army", "brigade")) {
            return "AOE";
        }
        if (containsAny(name, "ray", "arrow", "bullet", "spear", "waterball", "fireball", "projectile", "breath", "roar", "flash", "shaft", "orb")) {
            return "Projectile";
        }
        if (containsAny(name, "slash", "blade", "sword", "claw", "strike", "thrust", "fang", "scythe", "saw", "meteorite", "palma")) {
            return "Melee";
        }
        if (containsAny(name, "skin", "sense", "control")) {
            return "Self Inflict";
        }
        return "Technique";
    }

    /**
     * Searches "shadow" first, then "fire_mereoleona". Returns {magicType, spellIndex} for the
     * first exact name match, or null if neither grimoire has that name.
     */
    private int[] nachtOrMereoleonaSpell(String name) {
        for (String id : new String[]{"shadow", "fire_mereoleona"}) {
            int grimoire = CloverMagicData.findMagicType(id);
            for (int i = 0; i < CloverMagicData.spellCount(grimoire); i++) {
                if (name.equals(CloverMagicData.spellName(grimoire, i))) return new int[]{grimoire, i};
            }
        }
        return null;
    }

    /**
     * Real data from the two grimoires takes priority, so the fixed strings below only apply to
     * names not found there. After that, the spell type decides a default.
     */
    private String codexSpellCooldown(String spellName) {
        int[] actual = nachtOrMereoleonaSpell(spellName);
        if (actual != null) {
            return CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(actual[0], actual[1]));
        }
        if ("Exercitus Leonum".equals(spellName)) return "90.0s";
        if ("Calidus Brachium Purgatory: Abyss".equals(spellName)) return "12.0s";
        if ("Calidus Brachium Purgatory: Flame Burial".equals(spellName)) return "10.0s";
        if ("Calidus Brachium".equals(spellName)) return "5.0s";
        if ("Calidus Brachium Barrage".equals(spellName)) return "15.0s";
        if ("Calidus Brachium Purgatory".equals(spellName)) return "60.0s";
        if ("Thunder Fiend".equals(spellName)) return "45.0s";
        if ("Keraunos".equals(spellName)) return "25.0s";
        return switch (spellType(spellName)) {
            case "Weapon Pull" -> "5.0s";
            case "Self Buff" -> "8.0s";
            case "AOE" -> "10.0s";
            case "Support", "Control" -> "7.0s";
            case "Movement" -> "4.0s";
            default -> "5.0s";
        };
    }

    /**
     * Same lookup order as codexSpellCooldown: real data first, then fixed values, then a default
     * by spell type.
     */
    private String codexSpellManaCost(String spellName) {
        int[] actual = nachtOrMereoleonaSpell(spellName);
        if (actual != null) return Integer.toString(CloverMagicData.baseSpellManaCost(actual[0], actual[1]));
        if ("Exercitus Leonum".equals(spellName)) return "2000";
        if ("Calidus Brachium Purgatory: Abyss".equals(spellName)) return "850";
        if ("Calidus Brachium Purgatory: Flame Burial".equals(spellName)) return "650";
        if ("Calidus Brachium".equals(spellName)) return "180";
        if ("Calidus Brachium Barrage".equals(spellName)) return "520";
        if ("Calidus Brachium Purgatory".equals(spellName)) return "1200";
        if ("Thunder Fiend".equals(spellName)) return "1250";
        if ("Keraunos".equals(spellName)) return "1000";
        return switch (spellType(spellName)) {
            case "Weapon Pull" -> "0";
            case "Self Buff", "AOE" -> "10";
            default -> "5";
        };
    }

    /**
     * Display text for the Damage stat, matched by exact, case-sensitive name. Names not listed
     * fall back to a value chosen by spell type.
     */
    private String codexSpellDamage(String spellName) {
        if ("Red Thread of Fate".equals(spellName)) return "None; rewrites incoming harm";
        if ("Dancing Doll".equals(spellName)) return "Moves the selected target";
        if ("Arresting Dark Weave".equals(spellName)) return "None; binds and rescues";
        if ("Salamander's Claw".equals(spellName)) return "72 per enemy per cast";
        if ("Salamander's Breath".equals(spellName)) return "80 at center; falls toward edge";
        String shadow = switch (spellName) {
            case "Shadow Travel" -> "0";
            case "Shadow Immobilization" -> "0";
            case "Shadow Restraint" -> "0";
            case "Dark Garden Invitation" -> "0";
            case "Dark Prison Hunting Ground" -> "Canis pack damage";
            case "Shadow Corridor" -> "0";
            case "Heaven's Shadow Second Sight" -> "0";
            case "Monument of Atonement" -> "Up to 4 per paid pulse";
            default -> null;
        };
        if (shadow != null) return shadow;
        if ("Exercitus Leonum".equals(spellName)) return "18 per warrior strike";
        // 9 punches at 32 each is 288, plus a 64 finisher gives 352.
        if ("Calidus Brachium Purgatory: Abyss".equals(spellName)) return "32 x 9 + 64 finisher = 352 base";
        if ("Calidus Brachium Purgatory: Flame Burial".equals(spellName)) return "140 base / one hit";
        if ("Calidus Brachium".equals(spellName)) return "24 base + burn";
        if ("Calidus Brachium Barrage".equals(spellName)) return "10 x 9 + 24 finisher";
        if ("Calidus Brachium Purgatory".equals(spellName)) return "6-30 every 0.5s";
        return switch (spellName) {
            case "Chrono Stasis", "Chrono Stasis Grigora", "Chrono Anastasis", "Time Reversal" -> "0";
            case "Chrono Projectile" -> "20 base / Shift AOE";
            case "Thunder God's Gloves" -> "+5 melee (+0.5/lvl)";
            case "Thunderclap Crumbling Orb" -> "36 large / 6 small";
            case "Thunder Fiend" -> "70";
            case "Keraunos" -> "58";
            default -> switch (spellType(spellName)) {
                case "Movement", "Self Buff", "Control", "Support" -> "0";
                case "Weapon Pull" -> "Item";
                case "AOE" -> "High";
                default -> "Normal";
            };
        };
    }

    /**
     * Returns the range text shown in the codex for a spell. Names must match exactly, including
     * case and punctuation. Any other name falls through to a label based on its spell type.
     */
    private String codexSpellRange(String spellName) {
        if ("Red Thread of Fate".equals(spellName)) return "12 blocks; up to double with output";
        if ("Dancing Doll".equals(spellName)) return "20-block target; 24-block tether";
        if ("Arresting Dark Weave".equals(spellName)) return "18-block placement";
        if ("Salamander's Claw".equals(spellName)) return "36 blocks";
        if ("Salamander's Breath".equals(spellName)) return "56 blocks";
        // A null spellName gets past the equals checks above, but this string switch throws a
        // NullPointerException on null. So all three codex methods reject null here.
        String shadow = switch (spellName) {
            case "Shadow Travel" -> "Self / blink 50 blocks";
            case "Shadow Immobilization" -> "24 blocks";
            case "Shadow Restraint" -> "24 blocks";
            case "Dark Garden Invitation" -> "20-block radius";
            case "Dark Prison Hunting Ground" -> "20-block radius";
            case "Shadow Corridor" -> "Saved location, same dimension";
            case "Heaven's Shadow Second Sight" -> "Sight 32 / eye 48 blocks";
            case "Monument of Atonement" -> "Target within 20 blocks";
            // A null result means the name is not in this group, and the checks below still run.
            default -> null;
        };
        if (shadow != null) return shadow;
        if ("Exercitus Leonum".equals(spellName)) return "32-block command range";
        if ("Calidus Brachium Purgatory: Abyss".equals(spellName)) return "18-30 blocks / charge";
        if ("Calidus Brachium Purgatory: Flame Burial".equals(spellName)) return "26-42 blocks / charge";
        // This matches only the exact base name, so the longer "Calidus Brachium ..." names above
        // and below never reach it. The order of these exact checks does not change any result.
        if ("Calidus Brachium".equals(spellName)) return "3.5-8.5 blocks";
        if ("Calidus Brachium Barrage".equals(spellName)) return "3.2-10.4 blocks";
        if ("Calidus Brachium Purgatory".equals(spellName)) return "25-75 block radius";
        if ("Chrono Stasis".equals(spellName)) return "5-53 / Shift AOE";
        if ("Chrono Projectile".equals(spellName)) return "48 / Shift 8";
        if ("Time Reversal".equals(spellName)) return "Self / Shift 28";
        if ("Chrono Stasis Grigora".equals(spellName)) return "4 blocks";
        if ("Chrono Anastasis".equals(spellName)) return "20-100 blocks";
        if ("Thunder God's Gloves".equals(spellName)) return "+1 melee reach";
        if ("Thunder God's Boots".equals(spellName)) return "Self";
        if ("Thunderclap Crumbling Orb".equals(spellName)) return "52 blocks";
        if ("Thunder Fiend".equals(spellName)) return "24 blocks";
        if ("Keraunos".equals(spellName)) return "50 blocks";
        // Spells not named above get a generic label from their type. Any type not listed here,
        // including an unknown one, gets "100%".
        return switch (spellType(spellName)) {
            case "Self Buff", "Weapon Pull" -> "Self";
            case "Melee" -> "Close";
            case "AOE" -> "Area";
            default -> "100%";
        };
    }

    /**
     * Returns the size or count text for the codex, using the same exact name matching and null
     * behaviour as codexSpellRange.
     */
    private String codexSpellSize(String spellName) {
        if ("Red Thread of Fate".equals(spellName)) return "Rouge and crimson fate threads";
        if ("Dancing Doll".equals(spellName)) return "Four limb threads";
        if ("Arresting Dark Weave".equals(spellName)) return "7 blocks wide at 1x, up to 10.5";
        if ("Salamander's Claw".equals(spellName)) return "Five 6-block claws; scales with output";
        if ("Salamander's Breath".equals(spellName)) return "14-21 block blast radius";
        String shadow = switch (spellName) {
            case "Shadow Travel" -> "One caster";
            case "Shadow Immobilization" -> "One target";
            case "Shadow Restraint" -> "One target / 30 tendril HP";
            case "Dark Garden Invitation" -> "40-block diameter";
            case "Dark Prison Hunting Ground" -> "40-block diameter";
            case "Shadow Corridor" -> "Shared doorway";
            case "Heaven's Shadow Second Sight" -> "One personal shadow eye";
            case "Monument of Atonement" -> "Caster and nearby enemies";
            default -> null;
        };
        if (shadow != null) return shadow;
        if ("Exercitus Leonum".equals(spellName)) return "6 flame warriors";
        if ("Calidus Brachium Purgatory: Abyss".equals(spellName)) return "1.8-3.6 wide / wider finisher";
        if ("Calidus Brachium Purgatory: Flame Burial".equals(spellName)) return "3-6 blocks wide";
        if ("Calidus Brachium".equals(spellName)) return "0.72-1.5 width";
        if ("Calidus Brachium Barrage".equals(spellName)) return "0.59-2.07 width";
        if ("Calidus Brachium Purgatory".equals(spellName)) return "50-150 diameter";
        if ("Chrono Stasis".equals(spellName)) return "1-25 bubbles";
        if ("Chrono Projectile".equals(spellName)) return "0.38 / Shift AOE";
        if ("Time Reversal".equals(spellName)) return "One target";
        if ("Chrono Stasis Grigora".equals(spellName)) return "8-block field";
        if ("Chrono Anastasis".equals(spellName)) return "40-200 diameter";
        if ("Thunderclap Crumbling Orb".equals(spellName)) return "0.45 / 0.245 radius";
        if ("Thunder Fiend".equals(spellName)) return "10-block dome";
        if ("Keraunos".equals(spellName)) return "Blitz path";
        // Only the "AOE" type gets a generic size. Every other unmatched spell shows "100%".
        return "AOE".equals(spellType(spellName)) ? "Large" : "100%";
    }

    /**
     * Returns the duration text for the codex. Both gauntlet and boots items share the "Toggle"
     * label below.
     */
    private String codexSpellDuration(String spellName) {
        if ("Red Thread of Fate".equals(spellName)) return "Up to 60s; ends when mana runs out";
        if ("Dancing Doll".equals(spellName)) return "Up to 6s; strong foes escape sooner";
        if ("Arresting Dark Weave".equals(spellName)) return "20s web, up to 5s restraint";
        if ("Salamander's Claw".equals(spellName)) return "One volley; 6s burn";
        if ("Salamander's Breath".equals(spellName)) return "One impact; 8s burn";
        // As in the other two methods, null here means no shadow spell matched.
        String shadow = switch (spellName) {
            case "Shadow Travel" -> "Hold / mana drain";
            case "Shadow Immobilization" -> "Hold / mana drain";
            case "Shadow Restraint" -> "Up to 5 seconds";
            case "Dark Garden Invitation" -> "12 seconds";
            case "Dark Prison Hunting Ground" -> "15 seconds";
            case "Shadow Corridor" -> "4s cast / 20s portal";
            case "Heaven's Shadow Second Sight" -> "Toggle / mana drain";
            case "Monument of Atonement" -> "Up to 5s / health limited";
            default -> null;
        };
        if (shadow != null) return shadow;
        if ("Exercitus Leonum".equals(spellName)) return "30 seconds";
        if ("Calidus Brachium Purgatory: Abyss".equals(spellName)) return "10 punches / 8s burn";
        if ("Calidus Brachium Purgatory: Flame Burial".equals(spellName)) return "One hit / 14s burn";
        if ("Calidus Brachium".equals(spellName)) return "Instant / 5.2-10s burn";
        if ("Calidus Brachium Barrage".equals(spellName)) return "10 punches / 1.35s";
        if ("Calidus Brachium Purgatory".equals(spellName)) return "10.0s expanding";
        if ("Chrono Stasis".equals(spellName)) return "8s trapped / 15s empty";
        if ("Chrono Projectile".equals(spellName)) return "48 blocks / 0.75s";
        if ("Time Reversal".equals(spellName)) return "5-15s healing";
        if ("Chrono Stasis Grigora".equals(spellName)) return "5.0s field";
        if ("Chrono Anastasis".equals(spellName)) return "10.0s stop";
        // This is a single check for two names, so changing one item's duration means splitting
        // the condition.
        if ("Thunder God's Gloves".equals(spellName) || "Thunder God's Boots".equals(spellName)) return "Toggle";
        if ("Thunderclap Crumbling Orb".equals(spellName)) return "Shift: 12 shots / 2.75s";
        if ("Thunder Fiend".equals(spellName)) return "8.0s";
        if ("Keraunos".equals(spellName)) return "5.0s charge";
        // "Self Buff", "Support" and "Control" share "Timed", and "Weapon Pull" shows "Item". Any
        // other unmatched type falls back to "100%".
        return switch (spellType(spellName)) {
            case "Self Buff", "Support", "Control" -> "Timed";
            case "Weapon Pull" -> "Item";
            default -> "100%";
        };
    }

    /**
     * Returns the description for one spell display name and never returns null for a non-null
     * argument, because every path ends in a literal or in the fallback below. Matching is by
     * exact display name: letter case, spacing, colons, apostrophes and dashes must all match the
     * caller's string. A null argument gets through the literal equals checks and then throws a
     * NullPointerException at the "Replica Demon-" prefix check, so callers must pass a real name.
     */
    private String spellDescription(String spellName) {
        // Calling equals on the literal rather than on spellName means these early checks return
        // false for null instead of throwing.
        if ("Ice Needles".equals(spellName))
            return "Launch a fan of piercing ice needles. Each target can take a limited amount of damage from the cast.";
        if ("Frozen Grasp".equals(spellName))
            return "Catch an enemy in your aim within 16 blocks and root them for up to one second.";
        if ("Ice Eruption".equals(spellName))
            return "Mark a line on the ground, then erupt with ice spikes that launch enemies upward.";
        if ("Ice Body".equals(spellName))
            return "Coat yourself in brittle ice that absorbs one hit. Anti-Magic breaks the shell.";
        if ("Cinder Bolts".equals(spellName))
            return "Fire a quick fan of three demon-fire bolts.";
        if ("Cinder Shackle".equals(spellName))
            return "Send out a demon-fire cord that slows one enemy for up to two seconds.";
        if ("Demon Fire Torrent".equals(spellName))
            return "Wind up and sweep a stream of demon fire forward, pushing enemies back.";
        if ("Fire Body".equals(spellName))
            return "Briefly become demon fire, then dash sideways when a melee strike reaches you. Anti-Magic breaks the form.";
        if ("Blackout".equals(spellName))
            return "Shift-use on solid ground to mark a destination, then up to four entrances. Cast to flood the marked ground and send enemies to the destination. Shift-use a mark again to remove it. Removing the destination clears all marks.";
        if ("Myriad Black".equals(spellName))
            return "Aim at an enemy within 32 blocks. Open linked portals around them and fire Magic Bullets through the openings from alternating sides.";
        // The figures in these texts, such as ranges, mana costs, cooldowns and cast times, are
        // plain prose. Nothing in this method reads or computes them, so if a gameplay value
        // changes the matching sentence here has to be edited by hand.
        if ("Heavenly Prison: Faint Omen".equals(spellName))
            return "Seal the wounds of an injured ally within 3.5 blocks for up to 6s. The seal absorbs incoming damage up to their missing health, capped at 18 base health. Shift-use protects yourself with a 12-health cap. Mana Output increases reach and protection. Base cost: 185 mana. Cooldown: 18s. Cast: 0.9s.";
        if ("Closed Sorrow".equals(spellName))
            return "Seal the wounds of an injured ally within 4.5 blocks, restoring 12 base health. Shift-use to restore 8 base health to yourself. Mana Output increases reach and recovery. Base cost: 120 mana. Cooldown: 12s. Cast: 0.7s.";
        if ("Eternal Prison".equals(spellName))
            return "Form a transparent seal around an aimed enemy within 16 blocks. Once the cube closes, it stops movement and casting and protects the target from damage for one minute. Anti-Magic or Inverse Release can break it. At 20% health or less, Lilith, Naamah, or their fusion is sealed into a relic. In a Devil Binding trial, only its final boss can be captured. Mana Output increases range and size. Base cost: 210 mana. Cooldown: 14s. Cast: 0.6s.";
        if ("Sea Dragon's Nest".equals(spellName))
            return "Create a water barrier that blocks hostile projectiles and entry. Invite someone in by right-clicking them. It drains 2% of max mana per second before mana cost reductions. Cast again to dismiss. The barrier also falls if its guard breaks or you cannot pay.";
        if ("Chrono Stasis: Throw".equals(spellName))
            return "Throw a Time Magic orb that pierces enemies over 40 blocks. Higher Mana Output enlarges the orb. When magic block destruction is off, the orb passes through terrain and leaves blocks intact. Magical defenses can still intercept it.";
        if ("Phoenix Feather Robe".equals(spellName))
            return "Wrap yourself in phoenix fire for eight seconds. Every second the robe restores 2.5% of your maximum health. It extinguishes burning and goes out in water.";
        if ("Base Run Gamble".equals(spellName))
            return "Ignite your legs for a five-second sprint. Charging increases your speed. Water or a binding spell ends the sprint early.";
        if ("Phoenix Wings".equals(spellName))
            return "Unfurl two wings of flame and fly freely for 20 seconds. Use your flight controls to rise and descend.";
        if ("Inverse Release".equals(spellName))
            return "Free a magically restrained ally or open a door, trapdoor, gate, dungeon treasure vault, or Faust basement door. Hold a devil's relic and aim at clear space to release it. Shift-use closes ordinary doors, trapdoors, and gates within 15 blocks. Normal range is 6 blocks, rising to 12 with Mana Output. Base cost: 45 mana. Cooldown: 5s. Cast: 0.4s.";
        if ("Lamp of Avior".equals(spellName))
            return "Golden light gathers around you and converges on your casting hand. Fire a single flash that bursts on impact and damages nearby enemies in sight. Mana Output increases its damage, width, and reach.";
        // This is a separate exact match from "Lamp of Avior" above. Because equals is used,
        // neither name captures the other, and the two checks could appear in either order.
        if ("Lamp of Avior Gloria".equals(spellName))
            return "Discover Lamp of Avior first. Form up to six points of light around and above you, then fire two volleys toward your aim. Blasts burst on impact. Mana Output increases their power, reach, and spread.";
        if ("Judgment Blade".equals(spellName))
            return "Form a broad sword of light in your main hand for 12 seconds. Mana Output strengthens its melee strikes.";
        if ("Light Sword".equals(spellName))
            return "Thrust a blade of white light through the first enemy in your aim. Shift-use summons a golden sword in your main hand for 12 seconds. Mana Output strengthens both forms and extends the thrust's reach.";
        if ("Travelling Arrow".equals(spellName))
            return "Form a giant arrow of white light, then fly along its beam in the direction you aim. Mana Output extends the trip. Shift-use can bring up to two nearby allies who are sneaking.";
        if ("Light Sword Binding".equals(spellName))
            return "Drop eight swords of light around the enemy you aim at. Threads tighten after the last sword lands and bind the enemy if it is still inside the ring. Mana Output increases reach and bind duration.";
        if ("Giant Light Sword".equals(spellName))
            return "Form a colossal sword of light above your aim. It plunges down and sends a shockwave through nearby enemies. Requires clear space overhead. Mana Output increases the blade's size, reach, and power.";
        if ("Garden of Plundering Smoke".equals(spellName))
            return "Spread thin smoke from the ground you aim at. Enemies inside gradually lose up to 35% movement speed and 30% attack damage. The haze lasts 12 seconds and fades behind solid cover. Leaving the smoke restores strength. Charge with Mana Output to widen the area.";
        if ("Binding Cross Prison".equals(spellName))
            return "Requires Garden of Plundering Smoke. Aim at an enemy within 9 blocks. Smoke rises into a cross and solidifies, pinning the target briefly. Allies can cut it open with an Anti-Magic sword. Mana Output extends the bind within its duration limit.";
        if ("Prison of the Fallen King".equals(spellName))
            return "Requires Binding Cross Prison. Aim at nearby ground to raise a dome of rolling smoke. Once formed, six inward waves deal 4 base damage each, up to 22 per enemy, and pull enemies toward the center. Solid cover blocks the waves. Swing an Anti-Magic sword at the shell to cut a temporary opening. Mana Output increases its size and damage.";
        if ("Hermit's Thick Smoke".equals(spellName))
            return "Requires Prison of the Fallen King. Hide yourself and up to two nearby allies from sight and Mana Sense for 8 seconds. If you are driving a Hustling Lazy Car, the smoke can hide the whole cart and its allied riders. Fighting reveals you. Ki can track you. Mana Output extends the duration and reach.";
        if ("Hustling Lazy Car".equals(spellName))
            return "Requires Hermit's Thick Smoke. Summon a flying smoke cart with room for a driver and four passengers. Right-click to board. Steer with movement and aim, jump to climb, sprint to accelerate, and sneak to dismount. Mana Output increases speed. The cart disperses after sitting empty for 5 seconds.";
        if ("Voodoo Shangrila".equals(spellName))
            return "Release Use Spell to seal the area in a hexagonal dome. Start while sneaking to form a screen ahead of you. Hold longer to add rings of panels to either shape. Upkeep drains 2% of max mana per second before mana cost reductions. Cast again to dismiss. Strong hits shatter individual panels, and each repair costs mana. Spatial portals can cross the shell.";
        // The separator in this name is an en dash, not a hyphen-minus. A caller that passes
        // "Voodoo Regalia - Hammer" with an ASCII hyphen will not match here.
        if ("Voodoo Regalia – Hammer".equals(spellName))
            return "Summon a double-faced crystal hammer for 20 seconds. Punch with an empty main hand to sweep left to right, sweep back, then slam overhead. Each blow knocks enemies along its path.";
        if ("Voodoo Eclipse".equals(spellName))
            return "Requires Voodoo Artillery. Aim and cast to raise a spiral cannon above you. Its central beam strikes first, followed by four volleys of sixteen lances across a 15-block radius. The core blasts a crater and the lances tear up the ground across the impact zone. Hold before release to increase range and spread with Mana Output.";
        if ("Voodoo Guillotine".equals(spellName))
            return "Four violet crystal blades unfold beside you and spin into a broad cutting wheel. After the wind-up, it shoots along your aim. Its tilted rim cuts a path through breakable terrain and can pierce several enemies in a row.";
        // "Voodoo Regalia" is matched whole, so "Voodoo Regalia – Hammer" can never reach this
        // line, and this name can never reach the hammer line.
        if ("Voodoo Regalia".equals(spellName))
            return "Shift-use to cycle Projectile, Barrage, and Twin Swords. Tap Projectile to fire a crystal arrowhead, or hold to guard and release to fold the barrier into the shot. Charge Barrage on the ground for stronger weapon rain. Hold in midair to gather eight lances, then release to dive with them. Right-click a planted weapon within five seconds to wield it. Pick up a second for your offhand. Charge Twin Swords to arm both hands for 20 seconds. In Combat Mode, left-click uses the main hand and right-click uses the offhand. Use Spell again to dismiss.";
        if ("Voodoo Kingdom".equals(spellName))
            return "Cast to raise a rampart. Shift-cast and hold to expand a hexagonal fortress around you, then release to seal it. Higher Mana Output makes either form larger and tougher. Upkeep drains 3% of max mana per second before mana cost reductions. Cast again to dismiss. Shattered sections open a breach and draw mana to repair.";
        if ("Voodoo Artillery".equals(spellName))
            return "Hold to charge with Mana Output, then release to summon a larger, longer-range crystal cannon. Its beam bores through breakable terrain. Four red rays converge ahead of it. Keep that point clear and the cannon fires a piercing beam 3.5 seconds after casting.";
        if ("Silver Rain".equals(spellName))
            return "Call down 40 mercury drops on a point within 24 blocks. Each deals 2 base damage, up to 10 per enemy. Charging spreads the shower over a wider area and strengthens each hit.";
        if ("Silver Spear".equals(spellName))
            return "Launch four mercury spears, each dealing 6 base damage (18 per enemy across the volley) and traveling up to 40 blocks. Charging increases spear size and damage.";
        if ("Silver Bullet".equals(spellName))
            return "Fire a spread of 18 mercury bullets up to 28 blocks. Each deals 2 base damage, up to 10 per enemy. Charging increases bullet size and damage.";
        if ("Silver Blade".equals(spellName))
            return "Send eight guided blades after enemies. Each travels up to 40 blocks and deals 5 base damage, up to 18 per enemy. Charging increases blade size and damage.";
        if ("Silver Shining Regal Spear".equals(spellName))
            return "Extend a mercury spear from your hand up to 32 blocks. Turn to steer it as it extends and retracts. A hit deals 22 base damage. Charging increases its width and damage.";
        if ("Evil Eye".equals(spellName))
            return "Open your third eye. Beast casters also gain the three Mythical Beast spells. It lasts two minutes at level 1, gaining 3% duration per extra spell level. Gain 50% magic damage, 60% melee attack damage, 20% movement speed and 8 armor. Costs 350 base mana. Four-minute cooldown from casting.";
        // This is the only prefix test in the method, so it is the one place where order matters.
        // Every name beginning with "Replica Demon-" gets this single shared text, and an
        // exact-name check for such a name placed after this line would never be reached. Names
        // such as "Demon-Dweller Sword: Conquering Eon" do not start with the prefix and fall
        // through unaffected. It is also the first call made on spellName itself, which is where a
        // null argument throws.
        if (spellName.startsWith("Replica Demon-"))
            return "Summon a one-durability replica. Right-click to throw it. The first impact shatters the blade. It carries no Anti-Magic.";
        if ("Demon-Dweller Sword: Conquering Eon".equals(spellName))
            return "Hold Licht's Demon-Dweller in either hand. Gather magic from up to six allies within 24 blocks, then bring the sword down to unleash one devastating slash. Allies widen and strengthen the impact.";
        // "Origin Flash Barrage" and "Origin Flash" are distinct exact matches, so listing the
        // longer name first is not required for correctness.
        if ("Origin Flash Barrage".equals(spellName))
            return "Unleash five piercing crescents in quick succession. Turn as you swing to sweep across enemies, or keep your aim steady to strike one target repeatedly.";
        if ("Origin Flash".equals(spellName))
            return "Swing your sword to send a piercing crescent of light forward. If neither hand holds a sword, a light blade appears for one second.";
        if ("Grimoire Copy".equals(spellName))
            return "Aim at another mage's floating grimoire and hold right-click or Use Spell for one second. Each copy keeps the spells on its pages at that moment. Store up to ten magic types and compare their spells on the Copied Grimoires page before replacing one. Select your copied magic on the magic wheel. Switching locks spells for three seconds. Copy Magic's Evil Eye or owning all magic types lets you switch freely. Touching an NPC's book provokes its owner.";
        if ("Red Thread of Fate".equals(spellName))
            return "Summon Rouge, a red thread cat that changes harmful outcomes for your chosen targets. Shift + Use Spell opens a free GUI to choose yourself, your current squad, your current party and up to 16 specific nearby players or creatures. Choices save immediately. Group protection follows membership changes. This menu can be opened during cooldown or while Rouge is active without dismissing her. Normal casting costs 600 base mana, plus 25 to 50 per second as output rises. Each rewrite costs 80 plus 8 per point of damage, reduced by 2% per spell level above 1. Lasts up to 60 seconds. Protection range: 12 blocks, up to double with output. Use Spell without sneaking to dismiss. 60-second base cooldown begins when Rouge ends. Cannot prevent void or administrative kills; hostile Anti Magic contact can dispel Rouge.";
        if ("Dancing Doll".equals(spellName))
            return "Shift + Use to select a player or mob. Aim at a destination and use the spell to drag them there on threads. Scroll to set reach from 3 to 20 blocks. Use again during the drag to redirect, or Shift + Use to release. Allied players can sneak to disconnect. Output increases pull speed and raises upkeep from 40 to 60 mana per second. Each spell level above 1 adds 4.5% pull speed. 200 base mana, 18-second cooldown. Shorter control against players and strong foes. Terrain stops movement and a broken line of sight snaps the threads.";
        if ("Arresting Dark Weave".equals(spellName))
            return "Aim at an enemy to place the web on them, or aim at a surface or open space to lay a trap. Enemies touching it are wrapped and immobilized; stronger foes escape sooner. Each enemy can be caught once per web. Allies pass freely and are safely caught when falling. Normal use places a vertical web; alternate use makes a horizontal catching net. Charging widens the web and extends the bind. Each spell level above 1 adds 3% bind time, up to five seconds total. The web shrinks to fit tight spaces. 100 base mana, 12-second cooldown. One web at a time, lasting 20 seconds.";
        if ("Salamander's Breath".equals(spellName))
            return "Requires a bond with Salamander, with no Spirit Dive needed. Launch one enormous fireball that explodes on contact or at 56 blocks. Its blast reaches 14 blocks from the impact, growing to 21 with Mana Output, dealing up to 24 base damage and burning for 8 seconds. Damage falls toward the edge; solid cover and allies are protected. 600 base mana, 12-second cooldown, no upkeep. Destruction rules govern the large crater and liquid removal.";
        if ("Salamander's Claw".equals(spellName))
            return "Release five curved spirit-fire slashes. They travel 36 blocks, piercing enemies and burning them for 6 seconds. Each enemy takes one hit of up to 32 base damage per cast. Mana Output enlarges the claws. They cut trees, soft blocks and liquids when spell destruction is enabled; protected and hard blocks stop each slash. Requires a Salamander bond, with no Spirit Dive needed. 450 base mana, 9-second cooldown.";
        if ("Chimera's Roar".equals(spellName))
            return "Manifest a snarling demonic beast head and fire a broad, piercing mana blast in your release direction. 20 base damage, 40-block range; hits each enemy once and knocks them back. Allies are protected. Costs 200 base mana with a 10-second base cooldown. Can break ordinary blocks when BCMagicBlockDestruction allows it; protected blocks and unbreakable walls stop it. Demon-Slayer guarding cuts the roar apart.";
        if ("Mirrors Shift".equals(spellName))
            return "Summon a mirror at your aimed destination and instantly appear in front of it. Base range is 20 blocks and grows by 5.5% per spell level above 1. Shift + Use selects a visible living entity; aim elsewhere and Use to move it instead. Shift + Use empty space clears selection. Selections last 10 seconds and clear after a successful shift. Requires clear space for the target; respects teleport barriers, restraints and PvP protection. Dismount first. 65 base mana, 3-second base cooldown, 0.3-second base cast. No damage or invulnerability.";
        if ("Double Reflect Refrain".equals(spellName))
            return "Cast together with your nearby Real Double to create sixteen ornate mirrors and two crossing circuits. Learn Reflect Refrain and summon Real Double first; wait for it to emerge. Each caster sends six ricocheting pulses. 4 base damage per hit, up to 26 per enemy across both circuits, at most six hits per caster on each enemy; both casters' hits can connect. Larger area than ordinary Reflect Refrain. Aim up to 24 blocks; allies are spared. Respects solid cover, shields, counters, Dark absorption, Gel refraction and portals. Ends if the double dies, leaves, or becomes restrained. 300 base mana, 13-second base cooldown, 1.5-second base cast.";
        // The three Reflect Refrain variants are matched separately by full name. The plain
        // "Reflect Refrain" text below describes only the ordinary array.
        if ("Large Reflect Refrain".equals(spellName))
            return "Surround your aimed area with eight enlarged ornate mirrors and ricochet broad magic blasts between them. Aim up to 24 blocks; larger 12.8 by 10.8-block circuit with paths at different heights. 6 base damage per hit, up to 34 per enemy, at most six hits per enemy with a 12-tick interval; allies are spared. 360 base mana, 12-second base cooldown, 1.5-second base cast, 4.8-second circuit. Charge for stronger, wider beams. Mirror frames can overlap terrain; beams still stop at solid cover. Cover, shields, counters and Dark Magic can stop beams; gates reroute them and Gel Magic refracts them. Real Double is not required.";
        if ("Reflect Refrain".equals(spellName))
            return "Surround your aimed area with eight ornate mirrors and ricochet violet-white light between them. Six pulses follow a fixed crossing circuit; enemies take 3 base damage per hit, at most six hits per cast, with a short interval between hits. Aim up to 24 blocks. Solid cover, shields, counters and Dark Magic can stop rays; portals reroute them. Allies are spared. Gel Magic refracts the rays. 180 base mana, 9-second base cooldown, 1.25-second base cast. Mirror frames can overlap terrain. This is the ordinary array; Double and Large Reflect Refrain are separate spells.";
        if ("Full Reflection".equals(spellName))
            return "Raise an ornate rectangular mirror in front of you for 3 seconds at level 1. Each spell level above 1 adds 3% to that window. Face an incoming magical projectile or beam: the mirror grows to catch its size and returns that one attack toward its caster at its original power. Supports ordinary spell paths, reflectable spell entities and Light Shaft of Divine Punishment. Protects the frontal mirror area, including allies behind it. Does not stop melee, attacks from behind, ordinary arrows or Anti Magic. 200 base mana, 8-second base cooldown, 0.2-second base cast; no charging. Ends on death, restraint, disconnect, dimension or magic change.";
        if ("Mirrors Brigade".equals(spellName))
            return "Face a willing mage within 12 blocks and have them look at your mirror eye. Six copies of that target emerge from ornate mirrors, using their skin/model and equipment. Supports Asta (including Anti Magic), Magna, Mereoleona, Yuno, Yami, Mars, Jack and players of those attributes; Mirror players use Reflect Ray. Copies assist you and the original, deal 35% native damage at level 1 with a 3% bonus per extra spell level, last 15 seconds, and never drop copied equipment. Requires six clear mirror spaces. 360 base mana, 30-second base cooldown, 1.5-second base cast. Ends if the original is lost, or on caster death, restraint, disconnect, dimension or magic change. Real Double remains a separate spell.";
        if ("Real Double".equals(spellName))
            return "Summon your mirrored double through the ornate mirror. Your skin appears in the glass first, then steps out. The double follows you, attacks enemies you fight with Reflect Ray, and echoes your Reflect Ray when ready. The double uses its own spell level for ray damage. One double at a time; 30-second lifetime, half your max health (10-100), no equipment drops. 160 base mana, 30-second base cooldown, 1-second base cast. Requires room for the mirror; ends on death, restraint, disconnect, dimension or magic change.";
        // "Large Reflect Ray" and "Reflect Ray" are separate exact names. Either check could come
        // first without changing the result.
        if ("Large Reflect Ray".equals(spellName))
            return "Form a large ornate oval mirror beside you and fire a broad violet-white magic blast along your release aim. 28 base magic damage, 48-block range; pierces enemies once each (up to 32), and spares allies. The beam's full width stops at solid terrain. Uses existing shields, counters, dark absorption and Fallen Angel Gates. 180 base mana, 6-second base cooldown, 1-second base cast. Supports charging: output scales damage once, and enlarges both mirror and beam. Requires room for the entire enlarged mirror, rechecked before payment. A standalone heavy shot; Real Double is not required.";
        if ("Reflect Ray".equals(spellName))
            return "Form an ornate mirror beside you and fire a focused violet-white ray toward your aimed target. 7 base magic damage, 36-block range; stops at the first enemy or solid cover. Allies are spared. Supports existing shields, counters and Fallen Angel Gates. 55 base mana, 2-second base cooldown, 0.5-second base cast. This mirror is a casting focus; returning incoming spells belongs to Full Reflection.";
        if ("Hydra's Regrowth".equals(spellName))
            return "Reconstruct your body with demonic mana, healing over two seconds. Base healing is at least 12 HP or half your maximum health, increased by charging and by 5% per spell level above 1, up to 75% of max health before healing-received modifiers. 300 base mana, 30-second cooldown. Recent Anti-Magic wounds block regrowth for eight seconds; another Anti-Magic hit interrupts it. Full health, death, restraint, dimension changes or switching magic end it. Does not provide invulnerability or resurrect you.";
        if ("Demon Porcupine's Stingers".equals(spellName))
            return "Form 21 curved demonic quills around your body, then fire them in an aimed spread up to 36 blocks. Charging increases quill size and damage. Each enemy takes one 6-base-damage hit per burst; quills stop on enemies or solid walls. Shields, Anti-Magic guards, stasis and reflection can intercept them; Fallen Angel Gates transport them. 220 base mana, 12-second base cooldown, 1.5-second base cast. Ends on death, restraint, disconnect, dimension or magic change. Does not apply a healing curse.";
        if ("Silver Shields".equals(spellName))
            return "Four mercury shields follow you for eight seconds, blocking hostile projectiles and attacks that cross their faces. Protects allies behind the shields too. Gaps, overhead attacks, attacks from inside, Anti Magic and dimension slashes bypass them. The shields share 120 base guard. Charging increases their size and guard. Each spell level above 1 adds 3% guard. 100 base mana, 12-second base cooldown. Cast again to dismiss. Ends on death, logout, dimension or magic change.";
        if ("Silver Eagle".equals(spellName))
            return "Summon and ride a great mercury eagle for up to 60 seconds. Movement keys steer along your look direction; Space rises and Sprint boosts. Shift dismounts; cast again to dismiss. 120 base mana, 2 mana per second, 10-second base cooldown. Ends when you change magic, leave the world, run out of mana or the eagle is defeated. Grants five seconds of Slow Falling on release. Carries the caster.";
        if ("Silver Star of Execution".equals(spellName))
            return "Form a giant mercury cage around your aimed enemy or point within 28 blocks. After one second, its bars block enemies from walking out and launch inward spears for ten seconds. Allies pass freely. Shields reflect supported hostile projectiles at the boundary; Anti Magic and dimension slashes pass through. 160 base mana, 20-second base cooldown. The cage has 160 base guard and breaks under sustained fire. Walls stop its spears. Teleports can escape. Ends on death, changing magic or dimension, or moving 64 blocks away.";
        if ("Lifeblood Scythe".equals(spellName))
            return "Summon a large blood scythe for 60 seconds. Your held item moves safely into your inventory. Left-click for melee; right-click sweeps a 4-block frontal arc with a 2-second cooldown. Summons on press without charging. 100 base mana, 5-second summon cooldown. Dissolves when dropped or when you switch magic.";
        if ("Curse-Breaking Blood Cocoon".equals(spellName))
            return "Blood tendrils form a dark cocoon around your aimed target within 12 blocks. Sneak-cast, or aim at no target, to heal yourself. Restores 70% maximum health over 4 seconds at base output, up to 100% with Mana Output. Completion removes harmful status effects and supported lasting magic curses. No invulnerability. Ends if either participant dies, changes dimension, or moves more than 16 blocks apart. 400 mana, 30-second cooldown.";
        if ("Scaffold of Fresh Blood".equals(spellName))
            return "Blood spreads across the ground around you for 8 seconds. Crosses bind enemies caught within 8 blocks for up to 6 seconds, preventing movement, attacks, skills and spells. Mana Output increases the radius up to 16 blocks. Allies are unaffected. Each enemy can be caught once per cast; walls block capture. 500 base mana, 30-second base cooldown.";
        if ("Puppet Bloodflow".equals(spellName))
            return "Mark an enemy with Scaffold or Blood Cocoon, then replace a compatible mob within 24 blocks. Use normal player controls with its appearance, magic, version-specific spells and mana. Your inventory and skills stay yours. Lasts 15 seconds, up to 30 with Mana Output. Escape ends possession and returns you to your attackable caster body. Damage to that body hurts you. Also ends on death, disconnect or changing dimension.";
        // The five spatial spell texts from here down are full descriptions, returned as soon as
        // their exact name matches.
        if ("Spatial Barrier".equals(spellName))
            return "Requires active Mana Zone. A transparent violet sphere follows you and erases incoming spells at its 4-block boundary, sheltering everyone inside. Attacks originating inside can leave freely. Lasts 30 seconds; costs 700 mana, 50 per second and 20 per interception. 45-second cooldown. Replaces Automatic Spatial Defense. Opposing spatial magic cancels both spells. Does not stop physical melee, attacks originating inside, Anti-Magic, dimension slashes, Death Thrust, or Slash attacks fully adapted to Spatial Magic.";
        if ("Archangel Destruction".equals(spellName))
            return "Gather a giant visible spatial sphere and launch it along your aim. Pierces enemies and erases terrain over 80 blocks. 4.9-block base diameter, growing with Mana Output. 36 base damage, 650 base mana, 20-second cooldown. Spatial collisions cancel both spells. Unbreakable blocks and containers are preserved.";
        if ("Automatic Spatial Defense".equals(spellName))
            return "A crackling silver-and-violet spatial shield guards you and moves around you to intercept incoming spells within 4.5 blocks for 8 seconds. Costs 300 mana, then 25 per second and 15 per intercepted attack. 30-second cooldown. Opposing spatial magic cancels the shield and the incoming spell. Also blocks magical damage from area and direct-hit spells. Does not stop physical melee, Anti-Magic, dimension slashes, Death Thrust, or Slash attacks fully adapted to Spatial Magic.";
        if ("Archangel Shootdown".equals(spellName))
            return "Hold to gather up to 13 purple spatial orbs over 2 seconds, then release a staggered barrage. Their magenta cores and violet trails are visible to everyone. Each shot erases terrain and pierces enemies. Spatial attacks cancel on collision with an explosion flash. 320 base mana, 12-second cooldown.";
        if ("Spatial Erasure".equals(spellName))
            return "Launch invisible spatial erasure through terrain and enemies. Only Mana Sense reveals its outline. Travels 18 blocks at 40 blocks per second, carving a 4.8-block-wide path that grows with Mana Output. 10 base damage, 80 mana, 8-second cooldown. Unbreakable blocks and block entities are preserved.";
        if (Set.of("Spatial Erasure", "Archangel Shootdown", "Automatic Spatial Defense",
                "Archangel Destruction", "Spatial Barrier").contains(spellName))
            return "Planned Langris spell. Not available yet; its effects will be added next.";
        if ("Magic Bullet".equals(spellName))
            return "Hold Use Spell to charge mana output, then release a larger, stronger attribute-colored bolt after a short cast. Hold Shift when starting the charge to focus it into a narrow laser burst. Both have a 28-block range. Bolt: 15 base mana, 3 base damage, 0.3-second cast / 0.8-second cooldown. Laser: 30 base mana, 6 base damage, twice the travel speed, 0.5-second cast / 1.6-second cooldown. The laser visibly travels rather than hitting instantly. Higher output costs more mana and increases damage and size. Both stop at the first enemy or solid block without breaking terrain. Available without a grimoire; excluded from Anti Magic.";
        // The switch expression yields null for any name without a case, so control falls through
        // to the checks after it instead of returning. A switch on a String throws for null, but a
        // null argument has already thrown at the prefix check above.
        String shadow = switch (spellName) {
            case "Shadow Travel" ->
                    "Hold Use to sink and move faster as a shadow; release to emerge. Two-block steps and fall immunity. Hold Shift before casting to blink up to 50 blocks; shifting later does not blink. Drains 60 mana/second. Shift-right-click an entity to follow its shadow; release Shift and press again after one second to detach.";
            case "Shadow Immobilization" ->
                    "Hold Use while aiming at a grounded enemy within 24 blocks. Your shadow pins their feet while they can still attack. Release, taking damage, broken line of sight, or empty mana ends the hold. Drains 40 mana/second.";
            case "Shadow Restraint" ->
                    "Capture a grounded enemy within 24 blocks in physical shadow tendrils for up to five seconds. You remain free to move and attack. Tendrils have 30 health: attacks on the captive and escape struggles weaken them.";
            case "Dark Garden Invitation" ->
                    "Spread darkness over a 20-block area for twelve seconds. Shadow hands hold other living targets, including allies. Shift-cast to search for safe space up to 20 blocks below and pull captives down with you.";
            case "Dark Prison Hunting Ground" ->
                    "Shroud a 20-block battlefield for 15 seconds. You retain clear vision while enemies see only a few blocks. Canis doubles the shadow pack attack cadence. Use again or leave the field to dismiss.";
            case "Shadow Corridor" ->
                    "Shift + Use marks your location and opens the coordinate editor. Use casts for four seconds, then opens a twenty-second passage for you and allies. Movement or damage interrupts casting. Choose the nearest safe destination within 20 blocks or the highest exposed surface.";
            case "Heaven's Shadow Second Sight" ->
                    "Requires Felis. Use toggles mana outlines through walls within 32 blocks. Shift + Use places a shadow eye within 48 blocks; Use within 128 blocks of it for remote sight, without aiming or line of sight. The eye reveals living entities through walls within 96 blocks. Your body remains still and vulnerable. Use again, damage, losing Felis, or empty mana ends scouting. Drains 20 mana/second locally or 40 remotely, plus Union drain.";
            case "Monument of Atonement" ->
                    "Requires at least 2.5 hearts. Hold yourself and nearby enemies in a closing shadow tomb for up to five seconds. Each pulse costs up to two hearts; enemy damage is capped by health actually lost. The tomb dispels immediately when another full pulse cannot be paid safely. Use again to cancel.";
            // The null default marks "no shadow spell matched"; it is consumed by the following
            // line and never returned.
            default -> null;
        };
        // This returns only when one of the shadow cases matched; otherwise the remaining
        // exact-name checks continue.
        if (shadow != null) return shadow;

        if ("Exercitus Leonum".equals(spellName))
            return "Requires Hellfire Incarnate at 50% or higher. Summon six Crimson Lion flame warriors for 30 seconds. They follow you, defend you, and focus enemies you hit with staggered lunges. Your attacks command synchronized follow-up strikes. Allies are protected. Ending Hellfire dismisses the army; recasting replaces it.";
        // The three "Calidus Brachium Purgatory" entries and "Calidus Brachium" are all full-name
        // matches. The shorter name does not shadow the longer ones, whatever their order.
        if ("Calidus Brachium Purgatory: Abyss".equals(spellName))
            return "Requires active Hellfire Incarnate above 25%. Unleash ten alternating fire-beam punches. Each beam deals 6 base damage and the final beam deals 12, up to 36 per enemy across the volley. Every punch can connect despite normal hit immunity. Aim throughout the volley, or use Mana Zone to strike your locked target from the selected direction. Solid walls stop it.";
        if ("Calidus Brachium Purgatory: Flame Burial".equals(spellName))
            return "Requires active Hellfire Incarnate at 10% or higher. Release Mereoleona's strongest single-hit attack: 40 base damage in a wide, roaring jet of white-hot fire. Charging increases its reach from 26 to 42 blocks and expands the flame volume. Mana Zone can form the blast around your target from the selected direction. It pierces enemies along the path, stops at walls, burns for 14 seconds, and launches survivors.";
        if ("Calidus Brachium".equals(spellName))
            return "Wrap the fist in a white-hot particle core and curling fire, then drive a tapered flame wake into the first target in the aimed path. Charging expands reach and width from 3.5/0.72 blocks at 1x to 8.5/1.5 at 5x; impact erupts in fire, ignites, and knocks back.";
        if ("Calidus Brachium Barrage".equals(spellName))
            return "Unleash ten rapid, alternating Calidus Brachium punches. The first nine hits lead into a wider finisher that reaches farther, burns longer and launches harder. The full barrage deals up to 24 base damage per enemy.";
        if ("Calidus Brachium Purgatory".equals(spellName))
            return "Release a ten-second shader-driven inferno that expands from the caster to 25 blocks per charge level, capped at 75. Targets near the center take far more damage every half-second. Silently removes four ground layers per column, including beneath the caster, with a shared 1000-block tick budget. Wood and leaves burn within a 50% larger radius.";
        // "Chrono Stasis", "Chrono Stasis Grigora" and "Chrono Stasis: Throw" are three different
        // exact names with independent texts.
        if ("Chrono Stasis".equals(spellName))
            return "Normal: places 1 bubble at 1x charge and one additional bubble per extra 0.1x, up to 25. Each placement follows your current aim, advances by 2 blocks, traps only a target present when spawned, and otherwise remains a jump-boost platform. Shift: releases the frozen crosshair target for free, or creates a delayed expanding stasis field that never freezes its caster.";
        if ("Chrono Projectile".equals(spellName))
            return "Normal: fires a 20-damage time orb for 48 blocks; charging above 1x turns it into a faster piercing beam. Shift: forms an orb beside each hand, waits 0.75 seconds, briefly hides the caster, then detonates an 8-block AOE. Damage increases at close range and along the caster's left and right sides.";
        if ("Time Reversal".equals(spellName))
            return "Normal: gradually restores the caster for 24% of maximum health, with a minimum of 8 health. Shift: heals the living entity under the crosshair from up to 28 blocks away. Mana Output multiplies total healing and extends duration from 5 to 15 seconds. Spell mastery further increases healing.";
        if ("Chrono Stasis Grigora".equals(spellName))
            return "For 5 seconds, stops hostile spells within 4 blocks. Normal cast erases each captured spell after 0.5 seconds; shift cast releases it after 1 second, reflected at 1.5x speed and range.";
        if ("Chrono Anastasis".equals(spellName))
            return "Raises a physical time clock 20 blocks above the cast location. Its radius scales from 20 blocks at 1x charge to 100 at 5x, time-stopping affected entities for 10 seconds and erasing hostile spells except protected dimension, Death Thrust, and Anti-Magic attacks.";
        if ("Thunder God's Gloves".equals(spellName))
            return "Toggle lightning gauntlets on or off. While active, melee attacks gain 1 block of reach and 5 damage, plus 0.5 damage per spell level.";
        if ("Thunder God's Boots".equals(spellName))
            return "Toggle lightning boots on or off. They grant 45% movement speed plus 5% per spell level, 35% jump power, 0.55 step height, and 3 safe-fall blocks.";
        if ("Thunderclap Crumbling Orb".equals(spellName))
            return "Fire a 18-damage large orb up to 52 blocks; its impact hits nearby enemies. Shift-cast fires 12 faster small orbs over 2.75 seconds for 3 base damage each.";
        if ("Thunder Fiend".equals(spellName)) return "Dash where you are looking. Connecting with an entity imprisons them inside a lightning dome and unleashes a cinematic omni-directional blitz.";
        if ("Keraunos".equals(spellName)) return "Conjure five golden rune arrays behind the caster, then become lightning and blitz 50 blocks forward through every target in the path.";
        // The names in this switch get a short one-line text. The return below adds the "Planned
        // spell. " prefix, so the case values must not repeat that prefix themselves.
        String planned = switch (spellName) {
            case "Sheep Cook" -> "Conjure a cotton sheep that cooks food.";
            case "Sleeping Sheep Strike" -> "A giant cotton sheep strikes with its fists.";
            case "Sheep Fluffy Cushion" -> "Form a soft landing cushion from cotton.";
            case "Sheep Bondage" -> "Wrap a target in thick cotton to restrain it.";
            case "Sheep Cook: Master Chef" -> "A sheep chef prepares food that restores magic power.";
            case "Glamour World" -> "Draw opponents into a dream world shaped by its caster.";
            case "Lion's Ray" -> "Concentrate fire in your palm and fire a narrow ray that ignites the first enemy in its path.";
            case "Crimson Eruption" -> "Aim at an enemy, a surface or open air to place a fire array up to 48 blocks away at base output. Fire erupts upward when the circle closes.";
            case "Profound Spiral Flames" -> "Three floating runes each fire a stronger Spiral Flame toward your aim. The flames pierce enemies and reach 44 blocks at base output.";
            case "Wild Bursting Flame" -> "Strike down to raise a ring of fire around you. Fireballs erupt from the ring in every direction, burning nearby enemies. Their paths are unpredictable.";
            case "Spiral Flame" -> "Send a corkscrew of fire 18 blocks from your palm at base output. Hold for one second to combine both hands into a wider, 24-block spiral.";
            case "Sol Linea" -> "Form a miniature sun and fire a narrow beam that ignites its target. Aim through openings in enemy defenses.";
            case "Leo Rugiens" -> "Conjure a great fire lion. It lunges and roars a widening blast of fire through enemies in front of it.";
            case "Ignis Columna" -> "Raise a spiral of fire at your feet to intercept incoming shots, including attacks from above. Tap again to lower it.";
            case "Dux Leo" -> "Ride a great lion of fire. A second rider can board. Sprint to gallop and jump to leap.";
            case "Leo Palma" -> "Pin an enemy within 18 blocks with blazing lion paws. A free paw inspects their open grimoire and reveals its magic.";
            case "Deux Tempetes of Fire and Ice" -> "Paint twin storms of fire and ice.";
            case "Phantom Dragon Vouivre's Shout" -> "Paint a dragon that fires a blast from its mouth.";
            case "Four-Headed Lindworm" -> "Bring a four-headed dragon painting to life.";
            case "Souterrain Giant's Strong Arm" -> "Paint a giant arm that strikes with the force of earth.";
            case "Souterrain Groundswell" -> "Send a surge of painted earth across the ground.";
            case "Sirene's Game" -> "Bring a painted siren to life with water magic.";
            case "Master of Valhalla" -> "Paint a creature that draws enemies toward it.";
            case "God's Game" -> "Bring mythological figures to life through paint.";
            case "Souterrain Giant" -> "Paint an earthen giant to defend the caster.";
            case "Twilight of Valhalla" -> "Empower nearby allies and delay their defeat while the painting lasts.";
            case "Spring of Restriction" -> "Catch an opponent in a painted spring.";
            case "Invasion of Heat-Infused Ice" -> "Combine heat and ice in a single painted attack.";
            case "Verbotenes Obst" -> "Launch a mass of poison at an opponent.";
            case "Violett Schirm" -> "Spread poison into a protective screen.";
            case "Aufwachen Dachs" -> "Shape poison into a badger and send it after a target.";
            case "Dwelling of the Poison Cloud" -> "Surround the caster with a cloud of poison.";
            case "Curse-Worker's Neighbor" -> "Use modified poison magic to help an ally control a curse.";
            case "Magic Convert" -> "Change the attribute of incoming magic through transmutation.";
            case "Magic Tree Descent" -> "Grow a vast tree that draws magic from its surroundings.";
            case "Great Tree Mistilteinn" -> "Raise Mistilteinn, a towering tree fueled by collected mana.";
            case "Mistilteinn Seed" -> "Plant a seed that absorbs mana as it grows.";
            case "Dracaena Formation" -> "Entangle opponents in a network of tree roots.";
            case "Magic Warding Ash" -> "Grow branches to defend against magic.";
            case "Budding of Yggdrasil" -> "Surround wounded allies with healing World Tree Magic.";
            case "Mistilteinn Blade" -> "Form a sword from World Tree Magic.";
            case "Glutton's Banquet" -> "Summon a wolf that eats incoming magic and converts it into mana.";
            // A null default means the name is in neither list; it selects the generic fallback in
            // the return below.
            default -> null;
        };
        // Final fallback, so the method always yields text. Any name not matched anywhere above,
        // including misspelled or differently punctuated ones, gets the generic no-effect
        // sentence. For a planned name the result is a concatenation: "Glamour World" returns
        // "Planned spell. Draw opponents into a dream world shaped by its caster."
        return planned == null ? "This grimoire page has no castable effect yet." : "Planned spell. " + planned;
    }

    /**
     * Matching is case-sensitive, so only lowercase names match.
     */
    private boolean isWeaponPullSpell(String name) {
        return containsAny(name, "demon-slayer", "demon-destroyer", "demon dweller", "demon slasher");
    }

    private boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }

        return false;
    }

    private void drawItemCodex(GuiGraphics graphics, Layout layout, int x, int y, int width) {
        if (selectedCodexGroup < 0) {
            drawSectionHeader(graphics, x, y, width, "Item Categories");
            graphics.drawString(font, "Choose the kind of item you want to inspect.", x + 4, y + 17, 0xFF845F2C, false);
            for (int i = 0; i < CODEX_ITEM_GROUPS.length; i++) {
                // Rows sit 34 px apart and are 28 px tall, leaving a 6 px gap between them.
                Rect rect = new Rect(x, y + 38 + i * 34, x + width, y + 66 + i * 34);
                graphics.fill(rect.left, rect.top, rect.right, rect.bottom, i % 2 == 0 ? 0x1A000000 : 0x0F000000);
                graphics.fill(rect.left, rect.top, rect.left + 3, rect.bottom, 0x99D8AA48);
                graphics.drawString(font, CODEX_ITEM_GROUPS[i], rect.left + 8, rect.top + 5, 0xFF271B11, false);
                graphics.drawString(font, CODEX_ITEM_NAMES[i].length + " entries", rect.left + 8, rect.top + 17, 0xFF6A4B2A, false);
                // Hit areas are recorded from the same rects that were just drawn, so clicks
                // always match what is on screen. Action 1 carries the group index.
                codexButtons.add(new CodexButton(rect, 1, i));
            }
            return;
        }

        // The stored indices may belong to another group, so both are clamped before indexing. For
        // example, entry 3 from Weapons becomes 1 in Armor, which has two entries.
        selectedCodexGroup = Mth.clamp(selectedCodexGroup, 0, CODEX_ITEM_GROUPS.length - 1);
        selectedCodexEntry = Mth.clamp(selectedCodexEntry, 0, CODEX_ITEM_NAMES[selectedCodexGroup].length - 1);
        Rect back = new Rect(x, y, x + 44, y + 14);
        drawSmallCodexButton(graphics, back, "Back", false);
        codexButtons.add(new CodexButton(back, 3, 0));
        drawSectionHeader(graphics, x + 50, y, width - 50, CODEX_ITEM_GROUPS[selectedCodexGroup]);

        int listY = y + 24;
        int entryWidth = 94;
        for (int i = 0; i < CODEX_ITEM_NAMES[selectedCodexGroup].length; i++) {
            // Entry buttons sit 20 px apart and are 16 px tall. Action 2 carries the entry index.
            Rect rect = new Rect(x, listY + i * 20, x + entryWidth, listY + i * 20 + 16);
            drawSmallCodexButton(graphics, rect, CODEX_ITEM_NAMES[selectedCodexGroup][i], i == selectedCodexEntry);
            codexButtons.add(new CodexButton(rect, 2, i));
        }

        drawItemDetail(graphics, x + entryWidth + 10, y + 24, width - entryWidth - 10, layout.bottom - 26, selectedCodexGroup, selectedCodexEntry);
    }

    private void drawItemDetail(GuiGraphics graphics, int x, int y, int width, int bottom, int group, int entry) {
        ItemStack stack = codexItemStack(group, entry);
        if (!stack.isEmpty()) {
            graphics.renderItem(stack, x + width - 22, y);
        }
        graphics.drawString(font, fit(CODEX_ITEM_NAMES[group][entry], width - 28), x, y + 1, 0xFF271B11, false);
        graphics.drawString(font, fit(CODEX_ITEM_SUMMARIES[group][entry], width - 4), x, y + 18, 0xFF845F2C, false);
        drawCodexArticle(graphics, x, y + 38, width, bottom, CODEX_ITEM_DETAILS[group][entry]);
    }

    private void drawTopicCodex(GuiGraphics graphics, Layout layout, int x, int y, int width) {
        String[] names = CODEX_TOPIC_NAMES[selectedCodexCategory];
        // A category without topic names shows one whole-page article and no entry list.
        if (names.length == 0) {
            drawSectionHeader(graphics, x, y, width, CODEX_CATEGORIES[selectedCodexCategory]);
            drawCodexArticle(graphics, x, y + 24, width, layout.bottom - 28, CODEX_ENTRIES[selectedCodexCategory]);
            return;
        }

        // names is non-empty here, so the upper bound is at least 0.
        selectedCodexEntry = Mth.clamp(selectedCodexEntry, 0, names.length - 1);
        drawSectionHeader(graphics, x, y, width, CODEX_CATEGORIES[selectedCodexCategory]);
        int listY = y + 24;
        int entryWidth = 95;
        for (int i = 0; i < names.length; i++) {
            Rect rect = new Rect(x, listY + i * 20, x + entryWidth, listY + i * 20 + 16);
            drawSmallCodexButton(graphics, rect, names[i], i == selectedCodexEntry);
            codexButtons.add(new CodexButton(rect, 2, i));
        }

        int detailX = x + entryWidth + 10;
        graphics.drawString(font, fit(names[selectedCodexEntry], width - entryWidth - 16), detailX, listY + 1, 0xFF271B11, false);
        graphics.drawString(font, fit(CODEX_TOPIC_SUMMARIES[selectedCodexCategory][selectedCodexEntry], width - entryWidth - 16), detailX, listY + 18, 0xFF845F2C, false);
        drawCodexArticle(graphics, detailX, listY + 38, width - entryWidth - 10, layout.bottom - 28, CODEX_TOPIC_DETAILS[selectedCodexCategory][selectedCodexEntry]);
    }

    private void drawSettings(GuiGraphics graphics, Layout layout) {
        // The left page shows the social panel titles unless first scale setup is active. In that
        // case its controls are cleared instead.
        if (!firstScaleSetup) {
            socialPanel.titles(graphics, font, layout.left + 18, layout.top + 30, layout.centerX - layout.left - 34, layout.bottom - layout.top);
        } else {
            socialPanel.clearControls();
        }

        int x = layout.centerX + 18;
        int y = layout.top + 46;
        int width = layout.right - x - 18;
        drawSectionHeader(graphics, x, y, width, "Settings");

        Rect opening = new Rect(x, y + 25, x + width, y + 49);
        Rect fourLeafGlow = new Rect(x, y + 58, x + width, y + 82);
        // The two half-width buttons split the row with a 6 px gap between them.
        Rect configure = new Rect(x, y + 91, x + width / 2 - 3, y + 115);
        Rect armorFit = new Rect(x + width / 2 + 3, y + 91, x + width, y + 115);

        drawSettingsButton(graphics, armorFit, "Armor Fit", ">");
        settingsButtons.add(new SettingsButton(armorFit, 4));

        drawSettingsButton(graphics, opening, "Show Grimoire Opening Animation", CloverClientSettings.showGrimoireOpeningAnimation() ? "On" : "Off");
        drawSettingsButton(graphics, fourLeafGlow, "4-Leaf Glow", CloverGrimoireSlotClientState.fourLeafGlow() ? "On" : "Off");
        drawSettingsButton(graphics, configure, "UI Layout", ">");
        settingsButtons.add(new SettingsButton(opening, 0));
        settingsButtons.add(new SettingsButton(fourLeafGlow, 2));
        settingsButtons.add(new SettingsButton(configure, 1));

        // This row sits below the scale label and slider, which take y + 128 to y + 163.
        Rect tracked = new Rect(x, y + 171, x + width, y + 195);
        drawSettingsButton(graphics, tracked, "Tracked Quests on HUD", CloverClientSettings.showTrackedQuests() ? "On" : "Off");
        settingsButtons.add(new SettingsButton(tracked, 3));

        // While dragging, the slider shows the pending value instead of the saved one.
        int scale = draggingGrimoireScale ? pendingGrimoireScale : CloverClientSettings.grimoireGuiScalePercent();
        graphics.drawString(font, "Grimoire Scale: " + scale + "%", x, y + 128, 0xFF271B11, false);
        // The slider's hit area is 20 px tall, much taller than the 3 px track, so it is easier to
        // grab.
        grimoireScaleSlider = new Rect(x, y + 143, x + width, y + 163);
        int trackLeft = x + 5;
        int trackRight = x + width - 5;
        int trackY = y + 153;
        // The slider covers 50 to 200 percent over the track, which is the panel width minus 5 px
        // on each side. For example, 125% gives (125 - 50) / 150 = 0.5, so the knob sits in the
        // middle of the track.
        int knob = trackLeft + Math.round((trackRight - trackLeft) * (scale - 50) / 150.0F);
        graphics.fill(trackLeft, trackY - 1, trackRight, trackY + 2, 0xFF896B42);
        graphics.fill(trackLeft, trackY - 1, knob, trackY + 2, 0xFFCA9C38);
        // The knob is a 9x11 dark block with a 5x7 gold centre.
        graphics.fill(knob - 4, trackY - 5, knob + 5, trackY + 6, 0xFF271B11);
        graphics.fill(knob - 2, trackY - 3, knob + 3, trackY + 4, 0xFFFFD45A);
    }

    private void drawSettingsButton(GuiGraphics graphics, Rect rect, String label, String value) {
        graphics.fill(rect.left, rect.top, rect.right, rect.bottom, 0x22000000);
        graphics.fill(rect.left, rect.top, rect.left + 3, rect.bottom, 0x99D8AA48);
        graphics.drawString(font, fit(label, rect.width() - font.width(value) - 24), rect.left + 8, rect.top + 8, 0xFF271B11, false);
        graphics.drawString(font, value, rect.right - font.width(value) - 8, rect.top + 8, 0xFFFFD45A, false);
    }

    private void drawManaPanel(GuiGraphics graphics, int x, int y, int width) {
        int mana = CloverMagicClientState.mana();
        int max = CloverMagicClientState.maxMana();
        // The clamp keeps the bar within 0..1 when mana is above max.
        float fill = Mth.clamp(mana / (float) max, 0.0F, 1.0F);
        graphics.drawString(font, CloverMagicClientState.resourceName(), x, y, CloverResourceBarRenderer.labelColor(), false);
        graphics.drawString(font, CloverMagicClientState.resourceText(), x + width - font.width(CloverMagicClientState.resourceText()), y, 0xFF271B11, false);
        CloverResourceBarRenderer.drawHorizontal(graphics, x, y + 12, width, 9, fill);
    }

    private void drawOpeningCover(GuiGraphics graphics, Layout layout, float open) {
        // Nothing is drawn once the book is fully open.
        if (open >= 1.0F) {
            return;
        }

        int pageTop = layout.top + 4;
        int pageBottom = layout.bottom - 4;
        int rightPageLeft = layout.centerX + 2;
        int rightPageRight = layout.right - 4;
        int pageWidth = rightPageRight - rightPageLeft;
        // Smoothstep easing for the cover turning around the hinge.
        float flip = open * open * (3.0F - 2.0F * open);
        float angle = (float) Math.PI * flip;
        float hingeX = rightPageLeft;
        // cos(angle) runs from 1 to -1, so the free edge sweeps from the right page edge, over the
        // hinge, to the mirrored spot on the left. At open = 0.5 the cover is edge-on at the
        // hinge.
        float edgeX = hingeX + pageWidth * (float) Math.cos(angle);
        // Pulling the free edge in by up to 22 px at top and bottom fakes perspective. The pull is
        // largest when the cover stands upright and zero at both ends of the turn.
        float depth = 22.0F * (float) Math.sin(angle);

        for (int sheet = 6; sheet >= 1; sheet--) {
            // Each sheet lags the open value by 0.025 per sheet index, and the 1.2 factor lets all
            // sheets finish turning before the cover does. Sheets are drawn from 6 down to 1, so
            // sheet 1 ends up on top.
            float turn = Mth.clamp(open * 1.2F - sheet * 0.025F, 0.0F, 1.0F);
            int edge = rightPageLeft + (int) (pageWidth * Math.cos(Math.PI * turn));
            int leftEdge = Math.min(rightPageLeft, edge);
            int rightEdge = Math.max(rightPageLeft, edge);
            // Adding sheet * 0x050505 lightens each deeper sheet evenly. Sheet 6 adds 0x1E to each
            // channel, reaching 0xFFD6BA8E, so no channel carries into the next.
            graphics.fill(leftEdge, pageTop + sheet, rightEdge, pageBottom - sheet, 0xFFB89C70 + sheet * 0x00050505);
        }

        float topHingeY = pageTop;
        float bottomHingeY = pageBottom;
        float topEdgeY = pageTop + depth;
        float bottomEdgeY = pageBottom - depth;

        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/item/" + CloverMagicData.magicTexture(grimoireMagicType()) + ".png");

        // The shadow is the same quad offset by 9 px. It is drawn first, at z 260, so the cover at
        // z 280 lands on top of it.
        drawTexturedCoverQuad(graphics, texture, hingeX + 9, topHingeY + 9, edgeX + 9, topEdgeY + 9, edgeX + 9, bottomEdgeY + 9, hingeX + 9, bottomHingeY + 9, true);

        drawTexturedCoverQuad(graphics, texture, hingeX, topHingeY, edgeX, topEdgeY, edgeX, bottomEdgeY, hingeX, bottomHingeY, false);

        graphics.fill((int) hingeX - 3, pageTop + 8, (int) hingeX + 3, pageBottom - 8, 0xAA4E321B);
    }

    private void drawTexturedCoverQuad(GuiGraphics graphics, ResourceLocation texture, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, boolean shadow) {
        // Batched GuiGraphics draws are flushed first so they render under the raw quads. Culling
        // is off because the quad's winding reverses once the free edge crosses the hinge. Blend,
        // cull and depth state are restored at the end.
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        Matrix4f matrix = graphics.pose().last().pose();

        if (shadow) {
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            addColoredVertex(buffer, matrix, x0, y0, 260.0F, 0x66000000);
            addColoredVertex(buffer, matrix, x1, y1, 260.0F, 0x66000000);
            addColoredVertex(buffer, matrix, x2, y2, 260.0F, 0x66000000);
            addColoredVertex(buffer, matrix, x3, y3, 260.0F, 0x66000000);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } else {
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, texture);
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // The UV corners follow the same order as the position corners (hinge top, edge top,
            // edge bottom, hinge bottom), so the texture region stays upright as the cover turns.
            buffer.addVertex(matrix, x0, y0, 280.0F).setUv(0.28125F, 0.50000F).setColor(255, 255, 255, 255);
            buffer.addVertex(matrix, x1, y1, 280.0F).setUv(0.40625F, 0.50000F).setColor(255, 255, 255, 255);
            buffer.addVertex(matrix, x2, y2, 280.0F).setUv(0.40625F, 0.65625F).setColor(255, 255, 255, 255);
            buffer.addVertex(matrix, x3, y3, 280.0F).setUv(0.28125F, 0.65625F).setColor(255, 255, 255, 255);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void addColoredVertex(BufferBuilder buffer, Matrix4f matrix, float x, float y, float z, int color) {
        // Unpacks an ARGB int. For example, 0x66000000 becomes alpha 102 with black colour.
        int alpha = (color >> 24) & 0xFF;
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        buffer.addVertex(matrix, x, y, z).setColor(red, green, blue, alpha);
    }

    private void drawTitle(GuiGraphics graphics, int centerX, int y, String title) {
        drawCentered(graphics, fit(title, 210), centerX, y, 0xFF3A2110);
    }

    private void drawSectionHeader(GuiGraphics graphics, int x, int y, int width, String title) {
        graphics.drawString(font, fit(title, width - 8), x + 4, y, 0xFF271B11, false);
        graphics.fill(x, y + 11, x + width, y + 13, 0x55845F2C);
    }

    private void drawStat(GuiGraphics graphics, int x, int y, String label, String value, int maxWidth) {
        graphics.drawString(font, label, x, y, 0xFF6A4B2A, false);
        // The value column starts 96 px right of the label and gets at least 20 px.
        String fitted = fit(value, Math.max(20, maxWidth - 96));
        graphics.drawString(font, fitted, x + 96, y, 0xFF271B11, false);
    }

    private void drawTinyStat(GuiGraphics graphics, int x, int y, int width, String label, String value) {
        String shownValue = fit(value, Math.max(30, width - 10));
        int valueWidth = font.width(shownValue);
        int valueX = x + width - valueWidth - 3;
        // The value is right-aligned 3 px from the edge. The label gets what remains, but never
        // less than 24 px.
        int labelWidth = Math.max(24, valueX - x - 9);
        graphics.drawString(font, fit(label, labelWidth), x + 3, y, 0xFF6A4B2A, false);
        graphics.drawString(font, shownValue, valueX, y, 0xFF271B11, false);
    }

    private void drawFooterNote(GuiGraphics graphics, Layout layout, String text) {
        if (!canShowFooter(layout)) {
            return;
        }

        int x = layout.centerX + 18;
        int width = layout.right - x - 22;
        List<String> lines = wrapText(text, width - 8, 2);
        // Each line takes 10 px plus 8 px of padding, so two lines make a 28 px box that ends 18
        // px above the layout bottom.
        int boxHeight = 8 + lines.size() * 10;
        int bottom = layout.bottom - 18;
        int top = bottom - boxHeight;
        graphics.fill(x, top, layout.right - 18, bottom, 0xE8D6BF84);
        graphics.fill(x, top, layout.right - 18, top + 1, 0x99A87D39);
        graphics.fill(x, bottom - 1, layout.right - 18, bottom, 0x88A87D39);
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString(font, lines.get(i), x + 4, top + 4 + i * 10, 0xFF6A4B2A, false);
        }
    }

    private List<String> wrapText(String text, int maxWidth, int maxLines) {
        List<String> lines = new ArrayList<>();
        // Null, blank or no allowed lines give an empty list.
        if (text == null || text.isBlank() || maxLines <= 0) {
            return lines;
        }
        // With one line allowed, the text is cut with an ellipsis instead of wrapped.
        if (maxLines == 1) {
            lines.add(fit(text, maxWidth));
            return lines;
        }

        StringBuilder line = new StringBuilder();
        String[] words = text.split(" ");
        for (String word : words) {
            String next = line.isEmpty() ? word : line + " " + word;
            // A word wider than maxWidth is never split. It sits alone on its own line, because a
            // line only breaks when it already holds text.
            if (font.width(next) > maxWidth && !line.isEmpty()) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
                // Once maxLines - 1 lines are full, the current word is left in line so it can
                // become the last line.
                if (lines.size() == maxLines - 1) {
                    break;
                }
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        if (lines.size() < maxLines && !line.isEmpty()) {
            lines.add(line.toString());
        }

        // Pack any words left over after the line limit into the last line while they still fit.
        if (lines.size() == maxLines) {
            int consumedWords = 0;
            for (String existingLine : lines) {
                // Words are counted by splitting each line on spaces again, to find where packing
                // should resume.
                consumedWords += existingLine.split(" ").length;
            }
            if (consumedWords < words.length) {
                StringBuilder last = new StringBuilder(lines.remove(lines.size() - 1));
                for (int i = consumedWords; i < words.length; i++) {
                    String next = last + " " + words[i];
                    if (font.width(next) > maxWidth) {
                        break;
                    }
                    last.append(" ").append(words[i]);
                }
                lines.add(last.toString());
            }
        }
        return lines;
    }

    private void drawFooterLeft(GuiGraphics graphics, Layout layout, String text) {
        if (!canShowFooter(layout)) {
            return;
        }

        int x = layout.left + 18;
        int width = layout.centerX - x - 16;
        List<String> lines = wrapText(text, width - 8, 2);
        int bottom = layout.bottom - 18;
        int top = bottom - 8 - lines.size() * 10;
        graphics.fill(x, top, x + width, bottom, 0xE8D6BF84);
        graphics.fill(x, top, x + width, top + 1, 0x99A87D39);
        graphics.fill(x, bottom - 1, x + width, bottom, 0x88A87D39);
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString(font, lines.get(i), x + 4, top + 4 + i * 10, 0xFF6A4B2A, false);
        }
    }

    private void drawCentered(GuiGraphics graphics, String text, int centerX, int y, int color) {
        // A 1 px offset dark copy is drawn first as a drop shadow.
        graphics.drawCenteredString(font, text, centerX + 1, y + 1, 0x66000000);
        graphics.drawCenteredString(font, text, centerX, y, color);
    }

    private String fit(String text, int maxWidth) {
        if (text == null) {
            return "";
        }

        if (font.width(text) <= maxWidth) {
            return text;
        }

        String suffix = "...";
        int suffixWidth = font.width(suffix);
        String fitted = text;
        // Characters are trimmed from the end until the text plus "..." fits. If nothing fits,
        // only "..." is returned, and that may still be wider than maxWidth.
        while (!fitted.isEmpty() && font.width(fitted) + suffixWidth > maxWidth) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        return fitted.isEmpty() ? suffix : fitted + suffix;
    }

    private void drawScaledToFit(GuiGraphics graphics, String text, int x, int y, int maxWidth, int color) {
        if (text == null || text.isEmpty() || maxWidth <= 0) {
            return;
        }

        int textWidth = font.width(text);
        if (textWidth <= maxWidth) {
            graphics.drawString(font, text, x, y, color, false);
            return;
        }

        // The scale never drops below 0.72, so very long text can still overflow. For example, 200
        // px of text in 90 px is scaled to 0.72 and drawn 144 px wide.
        float scale = Math.max(0.72F, maxWidth / (float) textWidth);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }

    private String fitInputTail(String text, int maxWidth) {
        if (text == null || maxWidth <= 0) {
            return "";
        }
        int start = 0;
        // Leading characters are dropped so the end of the text stays visible. An empty string
        // comes back if not even the last character fits.
        while (start < text.length() && font.width(text.substring(start)) > maxWidth) {
            start++;
        }
        return text.substring(start);
    }

    /**
     * The fallback order is the type the screen opened with, then the grimoire in the slot, then
     * the active type floored at 0.
     */
    private int grimoireMagicType() {
        if (validMagicType(openedMagicType)) {
            return openedMagicType;
        }
        if (CloverGrimoireSlotClientState.hasGrimoire()) {
            return CloverGrimoireSlotClientState.magicType();
        }
        return Math.max(0, CloverMagicClientState.activeMagicType());
    }

    private boolean isAntiMagic(int magicType) {
        return validMagicType(magicType) && "anti_magic".equals(CloverMagicData.magicId(magicType));
    }

    private boolean isDarkMagic(int magicType) {
        return validMagicType(magicType) && "dark".equals(CloverMagicData.magicId(magicType));
    }

    private boolean isYunoWindMagic(int magicType) {
        return validMagicType(magicType) && "wind_yuno".equals(CloverMagicData.magicId(magicType));
    }

	private boolean isLightMagic(int magicType) {
		return validMagicType(magicType) && "light".equals(CloverMagicData.magicId(magicType));
	}

	private boolean isLightningMagic(int magicType) {
		return validMagicType(magicType) && "lightning".equals(CloverMagicData.magicId(magicType));
	}

	private boolean isTimeMagic(int magicType) {
		return validMagicType(magicType) && "time_julius".equals(CloverMagicData.magicId(magicType));
	}

	private boolean isMereoleonaFireMagic(int magicType) {
		return validMagicType(magicType) && "fire_mereoleona".equals(CloverMagicData.magicId(magicType));
	}

	private boolean isOwnFourLeafGrimoire(int magicType) {
		return CloverGrimoireSlotClientState.hasGrimoire()
				&& CloverGrimoireSlotClientState.magicType() == magicType
				&& CloverGrimoireSlotClientState.fourLeaf();
	}

	private ItemStack grimoireStackForMagic(int magicType) {
		boolean ownFourLeaf = isOwnFourLeafGrimoire(magicType);
		return grimoireStackForMagic(magicType, ownFourLeaf);
	}

	private ItemStack grimoireStackForMagic(int magicType, boolean fourLeaf) {
		// Ordinary grimoires always glow, while four-leaf ones follow the client glow setting.
		return GrimoireItem.createForMagicType(magicType, fourLeaf, !fourLeaf || CloverGrimoireSlotClientState.fourLeafGlow(), 1.0F, 1.0F, 1.0F);
	}

	private String grimoireFormText(boolean fourLeaf, boolean second) {
		if (second) {
			return fourLeaf ? "Four-Leaf Slot" : "Grimoire Slot";
		}
		if (CloverGrimoireSlotClientState.selected()) {
			return fourLeaf ? "Four-Leaf Equipped" : "Slot Equipped";
		}
		if (CloverGrimoireSlotClientState.hasGrimoire()) {
			return fourLeaf ? "Four-Leaf Slot" : "Grimoire Slot";
		}
		return "Entity or Held";
	}

	private String selectedSpellName(int magicType) {
		// For a magic that is not active, show its first listed spell instead of the tracked
		// selection.
		if (magicType != CloverMagicClientState.activeMagicType()) {
			return CloverClientSettings.listedSpellCount(magicType) > 0
					? CloverMagicData.spellName(magicType, 0)
					: "None";
		}
		return CloverMagicClientState.selectedSpellName();
	}

	private String formatNumber(int value) {
		// Negative values show as 0. For example, 1234567 becomes "1,234,567" with the default
		// locale's grouping.
		return String.format("%,d", Math.max(0, value));
	}

	private String squadNameValue() {
		String cleaned = cleanSquadName(squadNameDraft);
		return cleaned.isBlank() ? defaultSquadName() : cleaned;
	}

	private void submitSquadChat() {
		String message = squadChatDraft.trim();
		if (message.isBlank()) {
			return;
		}
		// The draft is cleared and focus is kept only after a non-blank message is sent.
		PacketDistributor.sendToServer(new CloverSquadActionPayload(21, -1, message));
		squadChatDraft = "";
		squadChatFocused = true;
	}

	private String defaultSquadName() {
		net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
		String name = minecraft.player == null ? "New" : minecraft.player.getName().getString();
		return cleanSquadName(name + "'s Squad");
	}

	private String cleanSquadName(String name) {
		if (name == null) return "";
		// Bars and line breaks become spaces before the trim, so the stored name never holds them.
		String cleaned = name.replace('|', ' ').replace('\n', ' ').replace('\r', ' ').trim();
		// A single replace only halves each run of spaces, so loop until none remain. For example,
		// four spaces become two, then one.
		while (cleaned.contains("  ")) {
			cleaned = cleaned.replace("  ", " ");
		}
		// Truncating to 28 can leave a trailing space, so trim again. For example, a cut that ends
		// at "Black Bulls " becomes "Black Bulls".
		return cleaned.length() > 28 ? cleaned.substring(0, 28).trim() : cleaned;
	}

	private boolean isSquadNameChar(char codePoint) {
		// Squad names allow only printable ASCII without '|', which matches what cleanSquadName
		// strips.
		return codePoint >= ' ' && codePoint < 127 && codePoint != '|';
	}

	private boolean isSquadChatChar(char codePoint) {
		// Chat allows any non-control character except DEL and '§', Minecraft's formatting prefix.
		return codePoint >= ' ' && codePoint != 127 && codePoint != '§';
	}

	private String reputationStanding(int reputation) {
		// The thresholds are checked from highest to lowest, so the first match wins.
		if (reputation >= 10_000) return "Kingdom Hero";
		if (reputation >= 5_000) return "Royal Knight";
		if (reputation >= 2_500) return "Trusted";
		if (reputation >= 1_000) return "Recognized";
		if (reputation >= 250) return "Known";
		return "Unknown";
	}

	private int unlockedMagicCount() {
		int count = 0;
		for (int i = 0; i < CloverMagicData.magicTypeCount(); i++) {
			int magicType = CloverMagicData.alphabeticalMagicTypeAt(i);
			if (CloverMagicClientState.isUnlocked(magicType)) count++;
		}
		return count;
	}

	/**
	 * This walks the same alphabetical order as unlockedMagicCount and returns -1 when the index
	 * is negative or past the end.
	 */
	private int unlockedMagicAt(int index) {
		if (index < 0) return -1;
		int count = 0;
		for (int i = 0; i < CloverMagicData.magicTypeCount(); i++) {
			int magicType = CloverMagicData.alphabeticalMagicTypeAt(i);
			if (!CloverMagicClientState.isUnlocked(magicType)) continue;
			if (count == index) return magicType;
			count++;
		}
		return -1;
	}

	private int spellRows(Layout layout) {
		// For example, a height of 400 gives (400-205)/16 = 12 rows, and there are never fewer
		// than 4.
		return Math.max(4, (layout.bottom - layout.top - 205) / 16);
	}

	private int squadMemberRows(Layout layout) {
		if (CloverSquadClientState.inSquad() && CloverSquadClientState.canManageMembers()) {
			// Managers get 2 to 4 member rows to make room for invites, and everyone else gets 3
			// to 7. For example, a height of 300 gives (300-115)/31 = 5.
			return Math.max(2, Math.min(4, (layout.bottom - layout.top - 210) / 31));
		}
		return Math.max(3, Math.min(7, (layout.bottom - layout.top - 115) / 31));
	}

	private int squadInviteRows(Layout layout) {
		int inviteY = squadInviteY(layout);
		// This leaves 18 px for the invite header and reserves 54 px at the bottom. For example,
		// 120 px available gives 6 rows, capped to 4.
		int available = layout.bottom - 54 - (inviteY + 18);
		return Math.max(1, Math.min(4, available / 20));
	}

	private int squadInviteY(Layout layout) {
		int y = layout.top + 46;
		// This must stay in step with squadMemberListRect, so the invite header sits 21 px below
		// the member list's bottom edge.
		return y + 18 + squadMemberRows(layout) * 31 + 21;
	}

	private Rect squadMemberListRect(Layout layout) {
		int leftX = layout.left + 18;
		int y = layout.top + 46;
		int leftWidth = layout.centerX - leftX - 18;
		int rows = squadMemberRows(layout);
		return new Rect(leftX, y + 18, leftX + leftWidth, y + 18 + rows * 31);
	}

	private Rect squadInviteListRect(Layout layout) {
		if (!CloverSquadClientState.inSquad() || !CloverSquadClientState.canManageMembers()) return Rect.EMPTY;
		int leftX = layout.left + 18;
		int leftWidth = layout.centerX - leftX - 18;
		int inviteY = squadInviteY(layout);
		int rows = squadInviteRows(layout);
		return new Rect(leftX, inviteY + 18, leftX + leftWidth, inviteY + 18 + rows * 20);
	}

	private int magicListRows(Layout layout) {
		return Math.max(5, (layout.bottom - layout.top - 88) / 20);
	}

	private void clampSpellSelection() {
		// An out-of-range magic type falls back to the grimoire's type before counting spells.
		if (!validMagicType(selectedSpellMagicType)) selectedSpellMagicType = grimoireMagicType();
		int count = CloverClientSettings.listedSpellCount(selectedSpellMagicType);
		if (count <= 0) {
			selectedSpellIndex = 0;
			return;
		}
		// selectedSpellIndex holds a spell index, not a cycle position. If it is not in the cycle,
		// fall back to the first cycled spell, and clamp a negative result to 0.
		if (CloverClientSettings.cycleIndexOf(selectedSpellMagicType, selectedSpellIndex) < 0) {
			selectedSpellIndex = Math.max(0, CloverClientSettings.cycleSpellAt(selectedSpellMagicType, 0));
		}
	}

	private static boolean validMagicType(int magicType) {
		return magicType >= 0 && magicType < CloverMagicData.magicTypeCount();
	}

}
