/*
 * Declares the mod's items and queues them for registration in a single NeoForge item
 * DeferredRegister. Each public static field pairs a registry id with a supplier and keeps the
 * DeferredItem handle that other code uses to reach the item once registration has run. The
 * suppliers are of three kinds: constructor references to the mod's own item classes, lambdas that
 * build DeferredSpawnEggItem instances bound to entity holders in IxnetixModEntities, and calls to
 * block(), which wraps a block from IxnetixModBlocks in a BlockItem. All of this happens during
 * the class's static initialisation, in field order. Nothing is built until the register's entries
 * are added to the game registry.
 */
package net.ixnetix.init;

import net.ixnetix.item.AstaDevilUnionItem;
import net.ixnetix.item.BerserkFormItem;
import net.ixnetix.item.BlackDividerItem;
import net.ixnetix.item.BlackFormItem;
import net.ixnetix.item.BlackStarItem;
import net.ixnetix.item.BlueMagicStoneItem;
import net.ixnetix.item.BroomItemItem;
import net.ixnetix.item.CommonBraceletItem;
import net.ixnetix.item.CommonEarringsItem;
import net.ixnetix.item.CommonNecklaceItem;
import net.ixnetix.item.CommonRingItem;
import net.ixnetix.item.CrazyCycloneItem;
import net.ixnetix.item.CyanMagicStoneItem;
import net.ixnetix.item.DeathScytheItem;
import net.ixnetix.item.DemonDestroyerItem;
import net.ixnetix.item.DemonDestroyerLichtItem;
import net.ixnetix.item.DemonDwellerItem;
import net.ixnetix.item.DemonDwellerLichtItem;
import net.ixnetix.item.DemonSlasherItem;
import net.ixnetix.item.DemonSlayerItem;
import net.ixnetix.item.DemonSlayerLichtItem;
import net.ixnetix.item.EarthScrollItem;
import net.ixnetix.item.ElsdociaItem;
import net.ixnetix.item.EpicBraceletItem;
import net.ixnetix.item.EpicEarringsItem;
import net.ixnetix.item.EpicNecklaceItem;
import net.ixnetix.item.EpicRingItem;
import net.ixnetix.item.FireScrollItem;
import net.ixnetix.item.FlameKnucklesItem;
import net.ixnetix.item.GrandSlamItem;
import net.ixnetix.item.GreenMagicStoneItem;
import net.ixnetix.item.GreyMagicStoneItem;
import net.ixnetix.item.GrimoireItem;
import net.ixnetix.item.HeavyInfightingGladiatorItem;
import net.ixnetix.item.KatanaItem;
import net.ixnetix.item.KikonganItem;
import net.ixnetix.item.LavenderMagicStoneItem;
import net.ixnetix.item.LegendaryBraceletItem;
import net.ixnetix.item.LegendaryEarringsItem;
import net.ixnetix.item.LegendaryNecklaceItem;
import net.ixnetix.item.LegendaryRingItem;
import net.ixnetix.item.MagentaMagicStoneItem;
import net.ixnetix.item.MythicBraceletItem;
import net.ixnetix.item.MythicEarringsItem;
import net.ixnetix.item.MythicNecklaceItem;
import net.ixnetix.item.MythicRingItem;
import net.ixnetix.item.OrangeMagicStoneItem;
import net.ixnetix.item.PinkMagicStoneItem;
import net.ixnetix.item.RareBraceletItem;
import net.ixnetix.item.RareEarringsItem;
import net.ixnetix.item.RareNecklaceItem;
import net.ixnetix.item.RareRingItem;
import net.ixnetix.item.RedMagicStoneItem;
import net.ixnetix.item.SaintSpiritOfZephyrItem;
import net.ixnetix.item.SpiritOfBoreasItem;
import net.ixnetix.item.SpiritOfZephyrItem;
import net.ixnetix.item.SquadStarItem;
import net.ixnetix.item.UncommonBraceletItem;
import net.ixnetix.item.UncommonEarringsItem;
import net.ixnetix.item.UncommonNecklaceItem;
import net.ixnetix.item.UncommonRingItem;
import net.ixnetix.item.ValkyrieSpearItem;
import net.ixnetix.item.WandItem;
import net.ixnetix.item.WaterScrollItem;
import net.ixnetix.item.WhiteMagicStoneItem;
import net.ixnetix.item.WindScrollItem;
import net.ixnetix.item.YamiDemonFormItem;
import net.ixnetix.item.YellowMagicStoneItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static state, so its first use runs every initialiser below, top to bottom. Each
 * initialiser adds one entry to REGISTRY. Entries reach the game registry only when REGISTRY is
 * attached to the mod event bus; until then the fields are handles to items not yet created.
 */
public class IxnetixModItems {
	/**
	 * This must stay the first static field. Every field below calls REGISTRY.register during
	 * class initialisation, and a field placed above this line would see REGISTRY as null and
	 * throw. Every id below is created under the "ixnetix" namespace, so "grimoire" becomes
	 * ixnetix:grimoire.
	 */
	public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("ixnetix");
	/**
	 * GrimoireItem::new acts as a supplier, so the constructor is not run here but when the item
	 * registry is filled. Calling GRIMOIRE.get() before that point fails, because the holder is
	 * not yet bound to an item. After that point it returns the same instance every time.
	 */
	public static final DeferredItem<Item> GRIMOIRE = REGISTRY.register("grimoire", GrimoireItem::new);
	public static final DeferredItem<Item> DEMON_SLAYER = REGISTRY.register("demon_slayer", DemonSlayerItem::new);
	public static final DeferredItem<Item> DEMON_DWELLER = REGISTRY.register("demon_dweller", DemonDwellerItem::new);
	public static final DeferredItem<Item> DEMON_DESTROYER = REGISTRY.register("demon_destroyer", DemonDestroyerItem::new);
	public static final DeferredItem<Item> DEMON_SLASHER = REGISTRY.register("demon_slasher", DemonSlasherItem::new);
	/**
	 * Each armour piece is its own item with its own id and field, built by a nested class of
	 * BlackFormItem. A set's pieces are therefore looked up, given or checked one at a time, and
	 * no combined set entry exists.
	 */
	public static final DeferredItem<Item> BLACK_FORM_HELMET = REGISTRY.register("black_form_helmet", BlackFormItem.Helmet::new);
	public static final DeferredItem<Item> BLACK_FORM_CHESTPLATE = REGISTRY.register("black_form_chestplate", BlackFormItem.Chestplate::new);
	public static final DeferredItem<Item> SQUAD_STAR = REGISTRY.register("squad_star", SquadStarItem::new);
	public static final DeferredItem<Item> BLACK_STAR = REGISTRY.register("black_star", BlackStarItem::new);
	/**
	 * DeferredSpawnEggItem takes the entity holder rather than a resolved EntityType, so the egg
	 * can be built before that type is reachable through the holder. The two ints are the egg's
	 * base and spot colours, packed with red, green and blue in the low 24 bits. For example,
	 * -6750208 is 0xFF990000, which gives red 0x99 with green and blue at 0.
	 */
	public static final DeferredItem<Item> DROUOT_SPAWN_EGG = REGISTRY.register("drouot_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.DROUOT, -6750208, -3355444, new Item.Properties()));
	/**
	 * Worked colours: -3407872 is 0xFFCC0000, a red base of 0xCC, and -39424 is 0xFFFF6600, spots
	 * of red 0xFF and green 0x66. The same pair is reused by the spade raid and final arc
	 * Mereoleona eggs further down.
	 */
	public static final DeferredItem<Item> MEREOLEONA_SPAWN_EGG = REGISTRY.register("mereoleona_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.MEREOLEONA, -3407872, -39424, new Item.Properties()));
	/**
	 * Three separate ids cover the helmet, chestplate and leggings of this set, each built by a
	 * nested class of AstaDevilUnionItem. Adding another piece needs its own field with an id not
	 * used elsewhere in this register.
	 */
	public static final DeferredItem<Item> ASTA_DEVIL_UNION_HELMET = REGISTRY.register("asta_devil_union_helmet", AstaDevilUnionItem.Helmet::new);
	public static final DeferredItem<Item> ASTA_DEVIL_UNION_CHESTPLATE = REGISTRY.register("asta_devil_union_chestplate", AstaDevilUnionItem.Chestplate::new);
	public static final DeferredItem<Item> ASTA_DEVIL_UNION_LEGGINGS = REGISTRY.register("asta_devil_union_leggings", AstaDevilUnionItem.Leggings::new);
	public static final DeferredItem<Item> BERSERK_FORM_HELMET = REGISTRY.register("berserk_form_helmet", BerserkFormItem.Helmet::new);
	public static final DeferredItem<Item> BERSERK_FORM_CHESTPLATE = REGISTRY.register("berserk_form_chestplate", BerserkFormItem.Chestplate::new);
	public static final DeferredItem<Item> BERSERK_FORM_LEGGINGS = REGISTRY.register("berserk_form_leggings", BerserkFormItem.Leggings::new);
	/**
	 * The id "broom_item" is what saved item stacks, recipes, loot tables and model or language
	 * files refer to as ixnetix:broom_item. Renaming the Java field is harmless, but changing this
	 * string breaks those references.
	 */
	public static final DeferredItem<Item> BROOM_ITEM = REGISTRY.register("broom_item", BroomItemItem::new);
	/**
	 * Every plain entry follows the same pattern: the string is the registry path, and the method
	 * reference supplies a new instance when registration runs. Swapping the class behind an id
	 * keeps saved stacks pointing at the same id.
	 */
	public static final DeferredItem<Item> KATANA = REGISTRY.register("katana", KatanaItem::new);
	/**
	 * The egg is built inside a lambda because its constructor needs arguments that a bare method
	 * reference cannot pass. The lambda also creates a fresh Item.Properties for each egg, so no
	 * two eggs share a properties object.
	 */
	public static final DeferredItem<Item> ANTI_BIRD_SPAWN_EGG = REGISTRY.register("anti_bird_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.ANTI_BIRD, -16050637, -11201259, new Item.Properties()));
	public static final DeferredItem<Item> YAMI_DEMON_FORM_HELMET = REGISTRY.register("yami_demon_form_helmet", YamiDemonFormItem.Helmet::new);
	public static final DeferredItem<Item> YAMI_DEMON_FORM_CHESTPLATE = REGISTRY.register("yami_demon_form_chestplate", YamiDemonFormItem.Chestplate::new);
	/**
	 * Rings come in six tiers with one id and one class per tier: common, uncommon, rare, epic,
	 * legendary and mythic. Bracelets, necklaces and earrings below repeat the same six tiers,
	 * which gives 24 accessory entries in total. Any tier-based logic must look up each tier by
	 * its own field.
	 */
	public static final DeferredItem<Item> COMMON_RING = REGISTRY.register("common_ring", CommonRingItem::new);
	public static final DeferredItem<Item> UNCOMMON_RING = REGISTRY.register("uncommon_ring", UncommonRingItem::new);
	public static final DeferredItem<Item> RARE_RING = REGISTRY.register("rare_ring", RareRingItem::new);
	public static final DeferredItem<Item> EPIC_RING = REGISTRY.register("epic_ring", EpicRingItem::new);
	public static final DeferredItem<Item> LEGENDARY_RING = REGISTRY.register("legendary_ring", LegendaryRingItem::new);
	public static final DeferredItem<Item> MYTHIC_RING = REGISTRY.register("mythic_ring", MythicRingItem::new);
	/**
	 * A plain entry like this registers whatever WandItem builds in its own constructor. Any
	 * properties such as stack size or durability come from that class, not from this line.
	 */
	public static final DeferredItem<Item> WAND = REGISTRY.register("wand", WandItem::new);
	public static final DeferredItem<Item> KIKONGAN = REGISTRY.register("kikongan", KikonganItem::new);
	public static final DeferredItem<Item> CRAZY_CYCLONE = REGISTRY.register("crazy_cyclone", CrazyCycloneItem::new);
	/**
	 * The second tiered accessory series begins here and keeps the same tier order as the rings
	 * above. The ids differ only in their prefix and the word bracelet.
	 */
	public static final DeferredItem<Item> COMMON_BRACELET = REGISTRY.register("common_bracelet", CommonBraceletItem::new);
	public static final DeferredItem<Item> UNCOMMON_BRACELET = REGISTRY.register("uncommon_bracelet", UncommonBraceletItem::new);
	public static final DeferredItem<Item> RARE_BRACELET = REGISTRY.register("rare_bracelet", RareBraceletItem::new);
	public static final DeferredItem<Item> EPIC_BRACELET = REGISTRY.register("epic_bracelet", EpicBraceletItem::new);
	public static final DeferredItem<Item> LEGENDARY_BRACELET = REGISTRY.register("legendary_bracelet", LegendaryBraceletItem::new);
	public static final DeferredItem<Item> MYTHIC_BRACELET = REGISTRY.register("mythic_bracelet", MythicBraceletItem::new);
	/**
	 * The necklace series follows the same six-tier layout. Each id must stay distinct from the
	 * ring, bracelet and earring ids, or registration rejects the duplicate.
	 */
	public static final DeferredItem<Item> COMMON_NECKLACE = REGISTRY.register("common_necklace", CommonNecklaceItem::new);
	public static final DeferredItem<Item> UNCOMMON_NECKLACE = REGISTRY.register("uncommon_necklace", UncommonNecklaceItem::new);
	public static final DeferredItem<Item> RARE_NECKLACE = REGISTRY.register("rare_necklace", RareNecklaceItem::new);
	public static final DeferredItem<Item> EPIC_NECKLACE = REGISTRY.register("epic_necklace", EpicNecklaceItem::new);
	public static final DeferredItem<Item> LEGENDARY_NECKLACE = REGISTRY.register("legendary_necklace", LegendaryNecklaceItem::new);
	public static final DeferredItem<Item> MYTHIC_NECKLACE = REGISTRY.register("mythic_necklace", MythicNecklaceItem::new);
	/**
	 * The earring series completes the four accessory kinds. Its ids use the plural "earrings"
	 * while the others are singular, and that plural form is what recipes and saved stacks must
	 * use.
	 */
	public static final DeferredItem<Item> COMMON_EARRINGS = REGISTRY.register("common_earrings", CommonEarringsItem::new);
	public static final DeferredItem<Item> UNCOMMON_EARRINGS = REGISTRY.register("uncommon_earrings", UncommonEarringsItem::new);
	public static final DeferredItem<Item> RARE_EARRINGS = REGISTRY.register("rare_earrings", RareEarringsItem::new);
	public static final DeferredItem<Item> EPIC_EARRINGS = REGISTRY.register("epic_earrings", EpicEarringsItem::new);
	public static final DeferredItem<Item> LEGENDARY_EARRINGS = REGISTRY.register("legendary_earrings", LegendaryEarringsItem::new);
	public static final DeferredItem<Item> MYTHIC_EARRINGS = REGISTRY.register("mythic_earrings", MythicEarringsItem::new);
	/**
	 * Worked colours: -10066330 is 0xFF666666, a grey base, and -10252887 is 0xFF63C2A9. The egg's
	 * look comes only from these two ints, combined with whatever model the id resolves to.
	 */
	public static final DeferredItem<Item> BANDIT_SPAWN_EGG = REGISTRY.register("bandit_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.BANDIT, -10066330, -10252887, new Item.Properties()));
	public static final DeferredItem<Item> TRAP_SPELL_SPAWN_EGG = REGISTRY.register("trap_spell_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.TRAP_SPELL, -9408400, -3488058, new Item.Properties()));
	public static final DeferredItem<Item> BLACK_DIVIDER = REGISTRY.register("black_divider", BlackDividerItem::new);
	/**
	 * Worked colours: -16737895 is 0xFF009999 (green and blue at 0x99, red at 0) and -3355648 is
	 * 0xFFCCCC00. The entrance exam knight egg further down reuses exactly this pair.
	 */
	public static final DeferredItem<Item> MAGIC_KNIGHT_SPAWN_EGG = REGISTRY.register("magic_knight_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.MAGIC_KNIGHT, -16737895, -3355648, new Item.Properties()));
	public static final DeferredItem<Item> ASTA_SPAWN_EGG = REGISTRY.register("asta_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.ASTA, -13421773, -16750951, new Item.Properties()));
	/**
	 * The three Yami eggs share one pair: -16777216 is 0xFF000000, a black base, and -10092442 is
	 * 0xFF660066, spots of red and blue at 0x66. They differ only in id and in the entity holder
	 * each one spawns.
	 */
	public static final DeferredItem<Item> YAMI_SPAWN_EGG = REGISTRY.register("yami_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.YAMI, -16777216, -10092442, new Item.Properties()));
	public static final DeferredItem<Item> YAMI_DARK_TRIAD_SPAWN_EGG = REGISTRY.register("yami_dark_triad_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.YAMI_DARK_TRIAD, -16777216, -10092442, new Item.Properties()));
	public static final DeferredItem<Item> YAMI_FINAL_ARC_SPAWN_EGG = REGISTRY.register("yami_final_arc_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.YAMI_FINAL_ARC, -16777216, -10092442, new Item.Properties()));
	/**
	 * Eleven magic stone ids follow, one class per colour. Like every other entry, each string is
	 * lowercase with underscores, which is the form a registry path must take.
	 */
	public static final DeferredItem<Item> WHITE_MAGIC_STONE = REGISTRY.register("white_magic_stone", WhiteMagicStoneItem::new);
	public static final DeferredItem<Item> GREEN_MAGIC_STONE = REGISTRY.register("green_magic_stone", GreenMagicStoneItem::new);
	public static final DeferredItem<Item> YELLOW_MAGIC_STONE = REGISTRY.register("yellow_magic_stone", YellowMagicStoneItem::new);
	public static final DeferredItem<Item> RED_MAGIC_STONE = REGISTRY.register("red_magic_stone", RedMagicStoneItem::new);
	public static final DeferredItem<Item> ORANGE_MAGIC_STONE = REGISTRY.register("orange_magic_stone", OrangeMagicStoneItem::new);
	public static final DeferredItem<Item> CYAN_MAGIC_STONE = REGISTRY.register("cyan_magic_stone", CyanMagicStoneItem::new);
	public static final DeferredItem<Item> BLUE_MAGIC_STONE = REGISTRY.register("blue_magic_stone", BlueMagicStoneItem::new);
	public static final DeferredItem<Item> PINK_MAGIC_STONE = REGISTRY.register("pink_magic_stone", PinkMagicStoneItem::new);
	public static final DeferredItem<Item> MAGENTA_MAGIC_STONE = REGISTRY.register("magenta_magic_stone", MagentaMagicStoneItem::new);
	public static final DeferredItem<Item> LAVENDER_MAGIC_STONE = REGISTRY.register("lavender_magic_stone", LavenderMagicStoneItem::new);
	public static final DeferredItem<Item> GREY_MAGIC_STONE = REGISTRY.register("grey_magic_stone", GreyMagicStoneItem::new);
	/**
	 * This egg targets a different entity holder from MAGIC_KNIGHT_SPAWN_EGG while using the same
	 * colour ints. The id, not the colour, decides which entity it spawns.
	 */
	public static final DeferredItem<Item> ENTRANCE_EXAM_MAGIC_KNIGHT_SPAWN_EGG = REGISTRY.register("entrance_exam_magic_knight_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.ENTRANCE_EXAM_MAGIC_KNIGHT, -16737895, -3355648, new Item.Properties()));
	/**
	 * Both colours are -1, which is 0xFFFFFFFF: red, green and blue all at 0xFF. The base and the
	 * spots are therefore the same white. Several later eggs use the same -1, -1 pair.
	 */
	public static final DeferredItem<Item> EXERCITUS_LEONUM_WARRIOR_SPAWN_EGG = REGISTRY.register("exercitus_leonum_warrior_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.EXERCITUS_LEONUM_WARRIOR, -1, -1, new Item.Properties()));
	/**
	 * A plain item entry placed between spawn eggs. Field order here changes nothing about how an
	 * item behaves; only REGISTRY's position at the top matters for initialisation.
	 */
	public static final DeferredItem<Item> SPIRIT_OF_ZEPHYR = REGISTRY.register("spirit_of_zephyr", SpiritOfZephyrItem::new);
	public static final DeferredItem<Item> WANDERING_MERCHANT_SPAWN_EGG = REGISTRY.register("wandering_merchant_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.WANDERING_MERCHANT, -16737844, -6710887, new Item.Properties()));
	/**
	 * Worked colours: -14403257 is 0xFF242547 and -1653909 is 0xFFE6C36B. The later Yuno elf
	 * reincarnation and dark triad eggs keep this base and change only the spot colour.
	 */
	public static final DeferredItem<Item> YUNO_GRINBERRYALL_SPAWN_EGG = REGISTRY.register("yuno_grinberryall_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.YUNO_GRINBERRYALL, -14403257, -1653909, new Item.Properties()));
	public static final DeferredItem<Item> VANESSA_ENOTECA_SPAWN_EGG = REGISTRY.register("vanessa_enoteca_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.VANESSA_ENOTECA, -8115640, -877902, new Item.Properties()));
	public static final DeferredItem<Item> MAGNA_SWING_SPAWN_EGG = REGISTRY.register("magna_swing_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.MAGNA_SWING, -14080203, -2763557, new Item.Properties()));
	/**
	 * The Asta variant eggs share a dark base near -14671578 (0xFF202026) and differ in their
	 * second int. Each spawns a separate entity holder, such as ASTA_WITCH_FOREST here.
	 */
	public static final DeferredItem<Item> ASTA_WITCH_FOREST_SPAWN_EGG = REGISTRY.register("asta_witch_forest_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.ASTA_WITCH_FOREST, -14671578, -4841163, new Item.Properties()));
	public static final DeferredItem<Item> ASTA_ELF_REINCARNATION_SPAWN_EGG = REGISTRY.register("asta_elf_reincarnation_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.ASTA_ELF_REINCARNATION, -14671578, -3554123, new Item.Properties()));
	public static final DeferredItem<Item> ASTA_DARK_TRIAD_SPAWN_EGG = REGISTRY.register("asta_dark_triad_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.ASTA_DARK_TRIAD, -14671578, -5626566, new Item.Properties()));
	public static final DeferredItem<Item> ASTA_SPADE_RAID_SPAWN_EGG = REGISTRY.register("asta_spade_raid_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.ASTA_SPADE_RAID, -15198184, -5108696, new Item.Properties()));
	public static final DeferredItem<Item> ASTA_FINAL_ARC_SPAWN_EGG = REGISTRY.register("asta_final_arc_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.ASTA_FINAL_ARC, -15198184, -3407821, new Item.Properties()));
	public static final DeferredItem<Item> YUNO_ROYAL_KNIGHT_SPAWN_EGG = REGISTRY.register("yuno_royal_knight_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.YUNO_ROYAL_KNIGHT, -1120036, -12288667, new Item.Properties()));
	public static final DeferredItem<Item> YUNO_ELF_REINCARNATION_SPAWN_EGG = REGISTRY.register("yuno_elf_reincarnation_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.YUNO_ELF_REINCARNATION, -14403257, -5050442, new Item.Properties()));
	public static final DeferredItem<Item> YUNO_DARK_TRIAD_SPAWN_EGG = REGISTRY.register("yuno_dark_triad_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.YUNO_DARK_TRIAD, -14403257, -11422067, new Item.Properties()));
	public static final DeferredItem<Item> YUNO_SPADE_RAID_SPAWN_EGG = REGISTRY.register("yuno_spade_raid_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.YUNO_SPADE_RAID, -14395057, -1192333, new Item.Properties()));
	public static final DeferredItem<Item> YUNO_FINAL_ARC_SPAWN_EGG = REGISTRY.register("yuno_final_arc_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.YUNO_FINAL_ARC, -989494, -9843799, new Item.Properties()));
	/**
	 * Spade raid and final arc variants of one character each get their own id and entity holder.
	 * They reuse the base character's colour pair, so two such eggs placed side by side look
	 * identical.
	 */
	public static final DeferredItem<Item> MEREOLEONA_SPADE_RAID_SPAWN_EGG = REGISTRY.register("mereoleona_spade_raid_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.MEREOLEONA_SPADE_RAID, -3407872, -39424, new Item.Properties()));
	public static final DeferredItem<Item> MEREOLEONA_FINAL_ARC_SPAWN_EGG = REGISTRY.register("mereoleona_final_arc_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.MEREOLEONA_FINAL_ARC, -3407872, -39424, new Item.Properties()));
	/**
	 * FLAME_KNUCKLES and GRAND_SLAM are plain constructor-reference entries. They are registered
	 * the same way as the weapons above, regardless of where they sit in the list.
	 */
	public static final DeferredItem<Item> FLAME_KNUCKLES = REGISTRY.register("flame_knuckles", FlameKnucklesItem::new);
	public static final DeferredItem<Item> GRAND_SLAM = REGISTRY.register("grand_slam", GrandSlamItem::new);
	/**
	 * The block item takes its id from the block's registry path, so it must stay in step with the
	 * entry in IxnetixModBlocks.
	 */
	public static final DeferredItem<Item> DEVIL_BINDING_ALTAR = block(IxnetixModBlocks.DEVIL_BINDING_ALTAR);
	/**
	 * Worked colours: -6750208 is 0xFF990000 and -16777216 is 0xFF000000, giving a dark red base
	 * with black spots.
	 */
	public static final DeferredItem<Item> LIEBE_SPAWN_EGG = REGISTRY.register("liebe_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LIEBE, -6750208, -16777216, new Item.Properties()));
	/**
	 * A constructor-reference entry again, unlike the egg above, so ValkyrieSpearItem must supply
	 * its own Item.Properties inside its constructor.
	 */
	public static final DeferredItem<Item> VALKYRIE_SPEAR = REGISTRY.register("valkyrie_spear", ValkyrieSpearItem::new);
	/**
	 * The four element scroll ids are split across this file: wind here, and fire, water and earth
	 * further down. Code that treats them as a group must reference all four fields.
	 */
	public static final DeferredItem<Item> WIND_SCROLL = REGISTRY.register("wind_scroll", WindScrollItem::new);
	public static final DeferredItem<Item> HEAVY_INFIGHTING_GLADIATOR = REGISTRY.register("heavy_infighting_gladiator", HeavyInfightingGladiatorItem::new);
	/**
	 * Magna variants reuse a common pattern: one id and one entity holder per variant. The royal
	 * knight and spade raid eggs do not share colours, unlike many other variant groups.
	 */
	public static final DeferredItem<Item> MAGNA_ROYAL_KNIGHT_SPAWN_EGG = REGISTRY.register("magna_royal_knight_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.MAGNA_ROYAL_KNIGHT, -14078667, -1215692, new Item.Properties()));
	public static final DeferredItem<Item> MAGNA_SPADE_RAID_SPAWN_EGG = REGISTRY.register("magna_spade_raid_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.MAGNA_SPADE_RAID, -14342864, -10365451, new Item.Properties()));
	public static final DeferredItem<Item> SAINT_SPIRIT_OF_ZEPHYR = REGISTRY.register("saint_spirit_of_zephyr", SaintSpiritOfZephyrItem::new);
	public static final DeferredItem<Item> DEATH_SCYTHE = REGISTRY.register("death_scythe", DeathScytheItem::new);
	/**
	 * Worked colours: -2830887 is 0xFFD4CDD9 and -7622983 is 0xFF8BAFB9.
	 */
	public static final DeferredItem<Item> MARS_SPAWN_EGG = REGISTRY.register("mars_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.MARS, -2830887, -7622983, new Item.Properties()));
	/**
	 * This and the next three eggs use white for both layers (-1 is 0xFFFFFFFF). Each is still
	 * bound to its own entity holder.
	 */
	public static final DeferredItem<Item> LAEVATEINN_SPAWN_EGG = REGISTRY.register("laevateinn_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LAEVATEINN, -1, -1, new Item.Properties()));
	public static final DeferredItem<Item> HARPE_SPAWN_EGG = REGISTRY.register("harpe_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.HARPE, -1, -1, new Item.Properties()));
	public static final DeferredItem<Item> TALOS_PUPPET_SPAWN_EGG = REGISTRY.register("talos_puppet_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.TALOS_PUPPET, -1, -1, new Item.Properties()));
	public static final DeferredItem<Item> CRYSTAL_MARCH_SPAWN_EGG = REGISTRY.register("crystal_march_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.CRYSTAL_MARCH, -1, -1, new Item.Properties()));
	/**
	 * FIRE_SCROLL, WATER_SCROLL and EARTH_SCROLL complete the element scrolls begun with
	 * WIND_SCROLL. Each id is independent of the others.
	 */
	public static final DeferredItem<Item> FIRE_SCROLL = REGISTRY.register("fire_scroll", FireScrollItem::new);
	public static final DeferredItem<Item> WATER_SCROLL = REGISTRY.register("water_scroll", WaterScrollItem::new);
	public static final DeferredItem<Item> EARTH_SCROLL = REGISTRY.register("earth_scroll", EarthScrollItem::new);
	public static final DeferredItem<Item> JACK_THE_RIPPER_SPAWN_EGG = REGISTRY.register("jack_the_ripper_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.JACK_THE_RIPPER, -15123680, -4728747, new Item.Properties()));
	public static final DeferredItem<Item> JACK_SPADE_RAID_SPAWN_EGG = REGISTRY.register("jack_spade_raid_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.JACK_SPADE_RAID, -15260903, -10031304, new Item.Properties()));
	/**
	 * Calling block() here reads IxnetixModBlocks.MAGIC_TOOL_WORKBENCH. That starts
	 * IxnetixModBlocks' static initialisation if it has not already run, so its block holder
	 * exists before this item is queued.
	 */
	public static final DeferredItem<Item> MAGIC_TOOL_WORKBENCH = block(IxnetixModBlocks.MAGIC_TOOL_WORKBENCH);
	/**
	 * This item's id comes from the block's path via block(), so no string appears on this line.
	 * Renaming the block's id also renames this item.
	 */
	public static final DeferredItem<Item> BARRIER_GENERATOR = block(IxnetixModBlocks.BARRIER_GENERATOR);
	/**
	 * The three Luck eggs share one pair: -16724788 is 0xFF00CCCC and -2377882 is 0xFFDBB766.
	 */
	public static final DeferredItem<Item> LUCK_VOLTIA_SPAWN_EGG = REGISTRY.register("luck_voltia_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LUCK_VOLTIA, -16724788, -2377882, new Item.Properties()));
	public static final DeferredItem<Item> LUCK_ELF_REINCARNATION_SPAWN_EGG = REGISTRY.register("luck_elf_reincarnation_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LUCK_ELF_REINCARNATION, -16724788, -2377882, new Item.Properties()));
	public static final DeferredItem<Item> LUCK_SPADE_RAID_SPAWN_EGG = REGISTRY.register("luck_spade_raid_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LUCK_SPADE_RAID, -16724788, -2377882, new Item.Properties()));
	public static final DeferredItem<Item> WITCH_QUEEN_SPAWN_EGG = REGISTRY.register("witch_queen_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.WITCH_QUEEN, -6684826, -16777216, new Item.Properties()));
	/**
	 * The Noelle variants keep the base -2368277 (0xFFDBDCEB) and vary only the spot colour. For
	 * example, the heart kingdom egg uses -14385757 (0xFF2482A3).
	 */
	public static final DeferredItem<Item> NOELLE_SILVA_SPAWN_EGG = REGISTRY.register("noelle_silva_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.NOELLE_SILVA, -2368277, -8493640, new Item.Properties()));
	public static final DeferredItem<Item> NOELLE_ELF_REINCARNATION_SPAWN_EGG = REGISTRY.register("noelle_elf_reincarnation_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.NOELLE_ELF_REINCARNATION, -2368277, -11810086, new Item.Properties()));
	public static final DeferredItem<Item> NOELLE_HEART_KINGDOM_SPAWN_EGG = REGISTRY.register("noelle_heart_kingdom_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.NOELLE_HEART_KINGDOM, -2368277, -14385757, new Item.Properties()));
	public static final DeferredItem<Item> NOELLE_SPADE_RAID_SPAWN_EGG = REGISTRY.register("noelle_spade_raid_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.NOELLE_SPADE_RAID, -2368277, -5641483, new Item.Properties()));
	public static final DeferredItem<Item> NOELLE_FINAL_ARC_SPAWN_EGG = REGISTRY.register("noelle_final_arc_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.NOELLE_FINAL_ARC, -2368277, -14451032, new Item.Properties()));
	public static final DeferredItem<Item> PATRY_SPAWN_EGG = REGISTRY.register("patry_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.PATRY, -1119789, -3626174, new Item.Properties()));
	/**
	 * A plain item placed among the spawn eggs. Its constructor runs only during item
	 * registration, like every supplier in this class.
	 */
	public static final DeferredItem<Item> SPIRIT_OF_BOREAS = REGISTRY.register("spirit_of_boreas", SpiritOfBoreasItem::new);
	public static final DeferredItem<Item> GADJAH_SPAWN_EGG = REGISTRY.register("gadjah_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.GADJAH, -2239814, -9021302, new Item.Properties()));
	public static final DeferredItem<Item> SEKKE_BRONZAZZA_SPAWN_EGG = REGISTRY.register("sekke_bronzazza_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.SEKKE_BRONZAZZA, -14457080, -12973033, new Item.Properties()));
	public static final DeferredItem<Item> NOZEL_SILVA_SPAWN_EGG = REGISTRY.register("nozel_silva_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.NOZEL_SILVA, -6710887, -13395457, new Item.Properties()));
	public static final DeferredItem<Item> NOZEL_FINAL_ARC_SPAWN_EGG = REGISTRY.register("nozel_final_arc_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.NOZEL_FINAL_ARC, -6710887, -13395457, new Item.Properties()));
	/**
	 * Unlike the other eggs, these ints are positive: 3418158 is 0x34282E and 10854827 is
	 * 0xA5A1AB. The top byte is 0 rather than 0xFF, while the low 24 bits still hold the red,
	 * green and blue values in the same layout.
	 */
	public static final DeferredItem<Item> GAUCHE_ADLAI_SPAWN_EGG = REGISTRY.register("gauche_adlai_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.GAUCHE_ADLAI, 3418158, 10854827, new Item.Properties()));
	public static final DeferredItem<Item> GAUCHE_SPADE_RAID_SPAWN_EGG = REGISTRY.register("gauche_spade_raid_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.GAUCHE_SPADE_RAID, 3418158, 10854827, new Item.Properties()));
	public static final DeferredItem<Item> GAUCHE_FINAL_ARC_SPAWN_EGG = REGISTRY.register("gauche_final_arc_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.GAUCHE_FINAL_ARC, 3418158, 10854827, new Item.Properties()));
	public static final DeferredItem<Item> VETTO_SPAWN_EGG = REGISTRY.register("vetto_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.VETTO, -13261, -6724096, new Item.Properties()));
	public static final DeferredItem<Item> FINRAL_ROULACASE_SPAWN_EGG = REGISTRY.register("finral_roulacase_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.FINRAL_ROULACASE, -16724941, -13395712, new Item.Properties()));
	public static final DeferredItem<Item> FINRAL_ROYAL_KNIGHT_SPAWN_EGG = REGISTRY.register("finral_royal_knight_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.FINRAL_ROYAL_KNIGHT, -16724941, -13395712, new Item.Properties()));
	public static final DeferredItem<Item> FINRAL_SPADE_RAID_SPAWN_EGG = REGISTRY.register("finral_spade_raid_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.FINRAL_SPADE_RAID, -16724941, -13395712, new Item.Properties()));
	public static final DeferredItem<Item> LANGRIS_VAUDE_SPAWN_EGG = REGISTRY.register("langris_vaude_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LANGRIS_VAUDE, -2961043, -16737895, new Item.Properties()));
	public static final DeferredItem<Item> LANGRIS_SPADE_RAID_SPAWN_EGG = REGISTRY.register("langris_spade_raid_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LANGRIS_SPADE_RAID, -2961043, -16737895, new Item.Properties()));
	public static final DeferredItem<Item> UNDINE_SPAWN_EGG = REGISTRY.register("undine_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.UNDINE, -16711681, -16737793, new Item.Properties()));
	public static final DeferredItem<Item> JESTER_GARANDROS_SPAWN_EGG = REGISTRY.register("jester_garandros_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.JESTER_GARANDROS, -3407668, -16737895, new Item.Properties()));
	public static final DeferredItem<Item> LOTUS_WHOMALT_SPAWN_EGG = REGISTRY.register("lotus_whomalt_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LOTUS_WHOMALT, -13421773, -6710887, new Item.Properties()));
	public static final DeferredItem<Item> LEMIEL_SILVAMILLION_SPAWN_EGG = REGISTRY.register("lemiel_silvamillion_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LEMIEL_SILVAMILLION, -256, -16763956, new Item.Properties()));
	public static final DeferredItem<Item> SECRE_SWALLOWTAIL_SPAWN_EGG = REGISTRY.register("secre_swallowtail_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.SECRE_SWALLOWTAIL, -13421773, -16777114, new Item.Properties()));
	/**
	 * ELSDOCIA is a plain constructor-reference entry. Its id is the single word "elsdocia", so it
	 * must stay unique across all ids in the ixnetix namespace.
	 */
	public static final DeferredItem<Item> ELSDOCIA = REGISTRY.register("elsdocia", ElsdociaItem::new);
	public static final DeferredItem<Item> ZORA_IDEALE_SPAWN_EGG = REGISTRY.register("zora_ideale_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.ZORA_IDEALE, -6750208, -13421773, new Item.Properties()));
	public static final DeferredItem<Item> ZORA_SPADE_RAID_SPAWN_EGG = REGISTRY.register("zora_spade_raid_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.ZORA_SPADE_RAID, -6750208, -13421773, new Item.Properties()));
	public static final DeferredItem<Item> NACHT_FAUST_SPAWN_EGG = REGISTRY.register("nacht_faust_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.NACHT_FAUST, -16777216, -13434829, new Item.Properties()));
	public static final DeferredItem<Item> NACHT_FINAL_ARC_SPAWN_EGG = REGISTRY.register("nacht_final_arc_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.NACHT_FINAL_ARC, -16777216, -13434829, new Item.Properties()));
	public static final DeferredItem<Item> FANA_SPAWN_EGG = REGISTRY.register("fana_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.FANA, -26164, -3407821, new Item.Properties()));
	/**
	 * The spots here are -1, which is 0xFFFFFFFF (white), over a base of -16737895, which is
	 * 0xFF009999.
	 */
	public static final DeferredItem<Item> RHYA_SPAWN_EGG = REGISTRY.register("rhya_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.RHYA, -16737895, -1, new Item.Properties()));
	public static final DeferredItem<Item> VALTOS_SPAWN_EGG = REGISTRY.register("valtos_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.VALTOS, -9418542, -15722674, new Item.Properties()));
	public static final DeferredItem<Item> RADES_SPIRITO_SPAWN_EGG = REGISTRY.register("rades_spirito_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.RADES_SPIRITO, -12058291, -7965879, new Item.Properties()));
	/**
	 * Five numbered eggs follow, with ids from no_4 down to no_0, all using -1 for both colours.
	 * The digits are part of the id strings, so they are valid registry path characters.
	 */
	public static final DeferredItem<Item> NO_4_JIMMY_SPAWN_EGG = REGISTRY.register("no_4_jimmy_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.NO_4_JIMMY, -1, -1, new Item.Properties()));
	public static final DeferredItem<Item> NO_3_DAVID_SPAWN_EGG = REGISTRY.register("no_3_david_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.NO_3_DAVID, -1, -1, new Item.Properties()));
	public static final DeferredItem<Item> NO_2_ALFRED_SPAWN_EGG = REGISTRY.register("no_2_alfred_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.NO_2_ALFRED, -1, -1, new Item.Properties()));
	public static final DeferredItem<Item> NO_1_CARL_SPAWN_EGG = REGISTRY.register("no_1_carl_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.NO_1_CARL, -1, -1, new Item.Properties()));
	public static final DeferredItem<Item> NO_0_MICHAEL_CAESAR_SPAWN_EGG = REGISTRY.register("no_0_michael_caesar_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.NO_0_MICHAEL_CAESAR, -1, -1, new Item.Properties()));
	public static final DeferredItem<Item> ORDINARY_CORPSE_SPAWN_EGG = REGISTRY.register("ordinary_corpse_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.ORDINARY_CORPSE, -1, -1, new Item.Properties()));
	public static final DeferredItem<Item> RADES_ELF_REINCARNATION_SPAWN_EGG = REGISTRY.register("rades_elf_reincarnation_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.RADES_ELF_REINCARNATION, -12058291, -7965879, new Item.Properties()));
	/**
	 * Worked colours: -3407770 is 0xFFCC0066 and -1 is white. The id "sally_spawn_egg" binds this
	 * egg to the SALLY entity holder.
	 */
	public static final DeferredItem<Item> SALLY_SPAWN_EGG = REGISTRY.register("sally_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.SALLY, -3407770, -1, new Item.Properties()));
	/**
	 * Each Fuegoleon variant reuses the pair 0xFF990000 and 0xFFFF6600, the same as the Mereoleona
	 * eggs. They are distinguished only by id and entity holder.
	 */
	public static final DeferredItem<Item> FUEGOLEON_VERMILLION_SPAWN_EGG = REGISTRY.register("fuegoleon_vermillion_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.FUEGOLEON_VERMILLION, -6750208, -39424, new Item.Properties()));
	public static final DeferredItem<Item> FUEGOLEON_ELF_REINCARNATION_SPAWN_EGG = REGISTRY.register("fuegoleon_elf_reincarnation_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.FUEGOLEON_ELF_REINCARNATION, -6750208, -39424, new Item.Properties()));
	public static final DeferredItem<Item> FUEGOLEON_FINAL_ARC_SPAWN_EGG = REGISTRY.register("fuegoleon_final_arc_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.FUEGOLEON_FINAL_ARC, -6750208, -39424, new Item.Properties()));
	public static final DeferredItem<Item> LEOPOLD_VERMILLION_SPAWN_EGG = REGISTRY.register("leopold_vermillion_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LEOPOLD_VERMILLION, -6750208, -26368, new Item.Properties()));
	public static final DeferredItem<Item> LEOPOLD_HEART_KINGDOM_SPAWN_EGG = REGISTRY.register("leopold_heart_kingdom_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LEOPOLD_HEART_KINGDOM, -6750208, -26368, new Item.Properties()));
	public static final DeferredItem<Item> LEOPOLD_FINAL_ARC_SPAWN_EGG = REGISTRY.register("leopold_final_arc_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LEOPOLD_FINAL_ARC, -6750208, -26368, new Item.Properties()));
	/**
	 * Worked colours: -16777216 is black (0xFF000000) and -1 is white (0xFFFFFFFF).
	 */
	public static final DeferredItem<Item> LADROS_SPAWN_EGG = REGISTRY.register("ladros_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LADROS, -16777216, -1, new Item.Properties()));
	/**
	 * Another block item that takes its path from IxnetixModBlocks. The block's own registration
	 * must come first, and the block registry is filled before the item registry.
	 */
	public static final DeferredItem<Item> TREE_OF_LIFE_MONUMENT = block(IxnetixModBlocks.TREE_OF_LIFE_MONUMENT);
	/**
	 * The three "_licht" entries are separate items from DEMON_SLAYER, DEMON_DWELLER and
	 * DEMON_DESTROYER. Each has its own class and id, so nothing here links a base item to its
	 * licht form.
	 */
	public static final DeferredItem<Item> DEMON_SLAYER_LICHT = REGISTRY.register("demon_slayer_licht", DemonSlayerLichtItem::new);
	public static final DeferredItem<Item> DEMON_DWELLER_LICHT = REGISTRY.register("demon_dweller_licht", DemonDwellerLichtItem::new);
	public static final DeferredItem<Item> DEMON_DESTROYER_LICHT = REGISTRY.register("demon_destroyer_licht", DemonDestroyerLichtItem::new);
	/**
	 * Worked colours: -1 is white and -3355444 is 0xFFCCCCCC, a light grey. The elf reincarnation
	 * egg on the next line uses the same pair.
	 */
	public static final DeferredItem<Item> LICHT_SPAWN_EGG = REGISTRY.register("licht_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LICHT, -1, -3355444, new Item.Properties()));
	public static final DeferredItem<Item> LICHT_ELF_REINCARNATION_SPAWN_EGG = REGISTRY.register("licht_elf_reincarnation_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LICHT_ELF_REINCARNATION, -1, -3355444, new Item.Properties()));
	/**
	 * Worked colours: -16777216 is black and -16711681 is 0xFF00FFFF (green and blue at full, red
	 * at 0). NAAMAH's egg below pairs black with 0xFFFF6600.
	 */
	public static final DeferredItem<Item> LILITH_SPAWN_EGG = REGISTRY.register("lilith_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LILITH, -16777216, -16711681, new Item.Properties()));
	public static final DeferredItem<Item> NAAMAH_SPAWN_EGG = REGISTRY.register("naamah_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.NAAMAH, -16777216, -39424, new Item.Properties()));
	/**
	 * The fusion egg combines the spot colours of the two eggs above: 0xFF00FFFF as its base and
	 * 0xFFFF6600 as its spots. It spawns its own entity holder, LILITH_NAAMAH_FUSION.
	 */
	public static final DeferredItem<Item> LILITH_NAAMAH_FUSION_SPAWN_EGG = REGISTRY.register("lilith_naamah_fusion_spawn_egg", () -> new DeferredSpawnEggItem(IxnetixModEntities.LILITH_NAAMAH_FUSION, -16711681, -39424, new Item.Properties()));

	/**
	 * Registers a plain BlockItem for a block held in another DeferredRegister. Only the block
	 * id's path is used, so the item always lands in this register's "ixnetix" namespace, even
	 * if the block's namespace differed. Each block passed in must have a path no other item here
	 * uses, or registration rejects the duplicate.
	 */
	private static DeferredItem<Item> block(DeferredHolder<Block, Block> block) {
		// getId() is read right away, while fields are being initialised, because a holder knows
		// its id before its block exists. block.get() is deferred into the supplier, which runs
		// during item registration after blocks are bound. Calling get() outside the lambda would
		// fail during static initialisation.
		return REGISTRY.register(block.getId().getPath(), () -> new BlockItem(block.get(), new Item.Properties()));
	}
}
