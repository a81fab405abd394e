/*
 * Defines four creative tabs in one deferred register and chains them with withTabsBefore, so the
 * items, weapons and armor tabs each sit after the one registered before it. Each builder supplier
 * runs when the register fires. The icon and displayItems lambdas run only when a tab's contents
 * or icon are needed. A separate mod-bus handler adds four more spawn eggs to the vanilla
 * spawn-egg tab. Other registers, such as CloverBloodItems, compare against these holders' keys to
 * add entries of their own.
 */
package net.ixnetix.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Tab contents come from the displayItems lambdas, which call get() on item holders only when a
 * tab is built. By then every item is registered, so the lambdas may name any item from
 * IxnetixModItems or IxnetixModBlocks.
 */
@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public class IxnetixModTabs {
	/**
	 * All four tabs share this register under the "ixnetix" namespace. None of the holders
	 * below resolve until it has been attached to the mod event bus.
	 */
	public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "ixnetix");
	/**
	 * This tab sets no withTabsBefore, so it anchors the chain the other three tabs hang from. Its
	 * icon is a vanilla egg, so the icon resolves without any mod item.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BLOCK_CLOVER_ENTITIES = REGISTRY.register("block_clover_entities",
			() -> CreativeModeTab.builder().title(Component.translatable("item_group.ixnetix.block_clover_entities")).icon(() -> new ItemStack(Items.ENDERMAN_SPAWN_EGG))
					.displayItems((parameters, tabData) -> {
						// Entries show in the tab in the order of these accept calls, so moving a
						// line moves that egg. Accepting the same item twice in one tab makes the
						// vanilla builder fail, so each holder must appear only once per list.
						tabData.accept(IxnetixModItems.DROUOT_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.ANTI_BIRD_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.MAGIC_KNIGHT_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.BANDIT_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.WANDERING_MERCHANT_SPAWN_EGG.get());
						// Character variants are kept next to their base egg, so a new variant
						// belongs beside its siblings rather than at the end.
						tabData.accept(IxnetixModItems.ASTA_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.ASTA_WITCH_FOREST_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.ASTA_ELF_REINCARNATION_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.ASTA_DARK_TRIAD_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.ASTA_SPADE_RAID_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.ASTA_FINAL_ARC_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.YUNO_GRINBERRYALL_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.YUNO_ROYAL_KNIGHT_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.YUNO_ELF_REINCARNATION_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.YUNO_DARK_TRIAD_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.YUNO_SPADE_RAID_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.YUNO_FINAL_ARC_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.YAMI_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.YAMI_DARK_TRIAD_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.YAMI_FINAL_ARC_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.MEREOLEONA_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.MEREOLEONA_SPADE_RAID_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.MEREOLEONA_FINAL_ARC_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.VANESSA_ENOTECA_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.MAGNA_SWING_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.MAGNA_ROYAL_KNIGHT_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.MAGNA_SPADE_RAID_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.LIEBE_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.MARS_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.JACK_THE_RIPPER_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.JACK_SPADE_RAID_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.LUCK_VOLTIA_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.LUCK_ELF_REINCARNATION_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.LUCK_SPADE_RAID_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.WITCH_QUEEN_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.NOELLE_SILVA_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.NOELLE_ELF_REINCARNATION_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.NOELLE_HEART_KINGDOM_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.NOELLE_SPADE_RAID_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.NOELLE_FINAL_ARC_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.PATRY_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.GADJAH_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.SEKKE_BRONZAZZA_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.NOZEL_SILVA_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.NOZEL_FINAL_ARC_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.GAUCHE_ADLAI_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.GAUCHE_SPADE_RAID_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.GAUCHE_FINAL_ARC_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.VETTO_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.FINRAL_ROULACASE_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.FINRAL_ROYAL_KNIGHT_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.FINRAL_SPADE_RAID_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.LANGRIS_VAUDE_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.LANGRIS_SPADE_RAID_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.UNDINE_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.JESTER_GARANDROS_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.LOTUS_WHOMALT_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.LEMIEL_SILVAMILLION_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.SECRE_SWALLOWTAIL_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.FANA_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.RHYA_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.VALTOS_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.RADES_SPIRITO_SPAWN_EGG.get());
						// The numbered eggs run from 4 down to 0, and that order is what the
						// player sees.
						tabData.accept(IxnetixModItems.NO_4_JIMMY_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.NO_3_DAVID_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.NO_2_ALFRED_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.NO_1_CARL_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.NO_0_MICHAEL_CAESAR_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.RADES_ELF_REINCARNATION_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.SALLY_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.FUEGOLEON_VERMILLION_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.FUEGOLEON_ELF_REINCARNATION_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.FUEGOLEON_FINAL_ARC_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.LEOPOLD_VERMILLION_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.LEOPOLD_HEART_KINGDOM_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.LEOPOLD_FINAL_ARC_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.LADROS_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.LICHT_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.LICHT_ELF_REINCARNATION_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.LILITH_SPAWN_EGG.get());
						tabData.accept(IxnetixModItems.NAAMAH_SPAWN_EGG.get());
						// Last entry in this tab. Eggs added here appear only in this tab, unlike
						// the four eggs the vanilla-tab handler below adds.
						tabData.accept(IxnetixModItems.LILITH_NAAMAH_FUSION_SPAWN_EGG.get());
					}).build());
	/**
	 * The icon is passed as a supplier, so GRIMOIRE.get() runs only when the icon is first needed,
	 * after item registration. Calling get() directly inside the builder chain would not defer the
	 * lookup the same way.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BLOCK_CLOVER_ITEMS = REGISTRY.register("block_clover_items",
			() -> CreativeModeTab.builder().title(Component.translatable("item_group.ixnetix.block_clover_items")).icon(() -> new ItemStack(IxnetixModItems.GRIMOIRE.get()))
					.displayItems((parameters, tabData) -> {
						// The icon item is also the first entry, so the tab opens on the item
						// shown on its button.
						tabData.accept(IxnetixModItems.GRIMOIRE.get());
						tabData.accept(IxnetixModItems.WAND.get());
						tabData.accept(IxnetixModItems.BROOM_ITEM.get());
						tabData.accept(IxnetixModItems.CRAZY_CYCLONE.get());
						tabData.accept(IxnetixModItems.KIKONGAN.get());
						tabData.accept(IxnetixModItems.COMMON_RING.get());
						tabData.accept(IxnetixModItems.UNCOMMON_RING.get());
						tabData.accept(IxnetixModItems.RARE_RING.get());
						tabData.accept(IxnetixModItems.EPIC_RING.get());
						tabData.accept(IxnetixModItems.LEGENDARY_RING.get());
						tabData.accept(IxnetixModItems.MYTHIC_RING.get());
						tabData.accept(IxnetixModItems.COMMON_BRACELET.get());
						tabData.accept(IxnetixModItems.UNCOMMON_BRACELET.get());
						tabData.accept(IxnetixModItems.RARE_BRACELET.get());
						tabData.accept(IxnetixModItems.EPIC_BRACELET.get());
						tabData.accept(IxnetixModItems.LEGENDARY_BRACELET.get());
						tabData.accept(IxnetixModItems.MYTHIC_BRACELET.get());
						tabData.accept(IxnetixModItems.COMMON_NECKLACE.get());
						tabData.accept(IxnetixModItems.UNCOMMON_NECKLACE.get());
						tabData.accept(IxnetixModItems.RARE_NECKLACE.get());
						tabData.accept(IxnetixModItems.EPIC_NECKLACE.get());
						tabData.accept(IxnetixModItems.LEGENDARY_NECKLACE.get());
						tabData.accept(IxnetixModItems.MYTHIC_NECKLACE.get());
						tabData.accept(IxnetixModItems.COMMON_EARRINGS.get());
						tabData.accept(IxnetixModItems.UNCOMMON_EARRINGS.get());
						tabData.accept(IxnetixModItems.RARE_EARRINGS.get());
						tabData.accept(IxnetixModItems.EPIC_EARRINGS.get());
						tabData.accept(IxnetixModItems.LEGENDARY_EARRINGS.get());
						tabData.accept(IxnetixModItems.MYTHIC_EARRINGS.get());
						// The magic stones follow the jewelry tiers: each accessory type goes from
						// common to mythic before the next type starts.
						tabData.accept(IxnetixModItems.WHITE_MAGIC_STONE.get());
						tabData.accept(IxnetixModItems.GREEN_MAGIC_STONE.get());
						tabData.accept(IxnetixModItems.YELLOW_MAGIC_STONE.get());
						tabData.accept(IxnetixModItems.RED_MAGIC_STONE.get());
						tabData.accept(IxnetixModItems.ORANGE_MAGIC_STONE.get());
						tabData.accept(IxnetixModItems.CYAN_MAGIC_STONE.get());
						tabData.accept(IxnetixModItems.BLUE_MAGIC_STONE.get());
						tabData.accept(IxnetixModItems.PINK_MAGIC_STONE.get());
						tabData.accept(IxnetixModItems.MAGENTA_MAGIC_STONE.get());
						tabData.accept(IxnetixModItems.LAVENDER_MAGIC_STONE.get());
						tabData.accept(IxnetixModItems.GREY_MAGIC_STONE.get());
						// Blocks have no item holder here, so the block's item form comes from
						// asItem(). That yields air if no block item was registered for the block.
						tabData.accept(IxnetixModBlocks.DEVIL_BINDING_ALTAR.get().asItem());
						tabData.accept(IxnetixModItems.WIND_SCROLL.get());
						tabData.accept(IxnetixModItems.FIRE_SCROLL.get());
						tabData.accept(IxnetixModItems.WATER_SCROLL.get());
						tabData.accept(IxnetixModItems.EARTH_SCROLL.get());
						tabData.accept(IxnetixModBlocks.MAGIC_TOOL_WORKBENCH.get().asItem());
						tabData.accept(IxnetixModBlocks.BARRIER_GENERATOR.get().asItem());
						tabData.accept(IxnetixModBlocks.TREE_OF_LIFE_MONUMENT.get().asItem());

					}).withTabsBefore(BLOCK_CLOVER_ENTITIES.getId()).build());
	/**
	 * Only the weapons tab's contents are extended from outside this class. CloverBloodItems
	 * matches this holder's key and adds its scythe during the content-building event.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BLOCK_CLOVER_WEAPONS = REGISTRY.register("block_clover_weapons", () -> CreativeModeTab.builder()
			.title(Component.translatable("item_group.ixnetix.block_clover_weapons")).icon(() -> new ItemStack(IxnetixModItems.DEMON_SLAYER.get())).displayItems((parameters, tabData) -> {
				// Items accepted here come before anything other registers add through
				// BuildCreativeModeTabContentsEvent for this tab.
				tabData.accept(IxnetixModItems.DEMON_SLAYER.get());
				tabData.accept(IxnetixModItems.DEMON_DWELLER.get());
				tabData.accept(IxnetixModItems.DEMON_DESTROYER.get());
				tabData.accept(IxnetixModItems.DEMON_SLASHER.get());
				tabData.accept(IxnetixModItems.BLACK_DIVIDER.get());
				tabData.accept(IxnetixModItems.KATANA.get());
				tabData.accept(IxnetixModItems.SPIRIT_OF_ZEPHYR.get());
				tabData.accept(IxnetixModItems.SAINT_SPIRIT_OF_ZEPHYR.get());
				tabData.accept(IxnetixModItems.VALKYRIE_SPEAR.get());
				tabData.accept(IxnetixModItems.GRAND_SLAM.get());
				tabData.accept(IxnetixModItems.FLAME_KNUCKLES.get());
				tabData.accept(IxnetixModItems.DEATH_SCYTHE.get());
				tabData.accept(IxnetixModItems.HEAVY_INFIGHTING_GLADIATOR.get());
				tabData.accept(IxnetixModItems.SPIRIT_OF_BOREAS.get());
				tabData.accept(IxnetixModItems.ELSDOCIA.get());
				tabData.accept(IxnetixModItems.DEMON_SLAYER_LICHT.get());
				tabData.accept(IxnetixModItems.DEMON_DWELLER_LICHT.get());
				tabData.accept(IxnetixModItems.DEMON_DESTROYER_LICHT.get());
			}).withTabsBefore(BLOCK_CLOVER_ITEMS.getId()).build());
	/**
	 * Last tab in the chain. A new tab placed after it would pass BLOCK_CLOVER_ARMOR.getId() to
	 * withTabsBefore.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BLOCK_CLOVER_ARMOR = REGISTRY.register("block_clover_armor",
			() -> CreativeModeTab.builder().title(Component.translatable("item_group.ixnetix.block_clover_armor")).icon(() -> new ItemStack(IxnetixModItems.BLACK_FORM_CHESTPLATE.get()))
					.displayItems((parameters, tabData) -> {
						// Pieces are grouped per armor set, helmet first. The sets do not all have
						// the same number of pieces.
						tabData.accept(IxnetixModItems.BLACK_FORM_HELMET.get());
						tabData.accept(IxnetixModItems.BLACK_FORM_CHESTPLATE.get());
						tabData.accept(IxnetixModItems.ASTA_DEVIL_UNION_HELMET.get());
						tabData.accept(IxnetixModItems.ASTA_DEVIL_UNION_CHESTPLATE.get());
						tabData.accept(IxnetixModItems.ASTA_DEVIL_UNION_LEGGINGS.get());
						tabData.accept(IxnetixModItems.BERSERK_FORM_HELMET.get());
						tabData.accept(IxnetixModItems.BERSERK_FORM_CHESTPLATE.get());
						tabData.accept(IxnetixModItems.BERSERK_FORM_LEGGINGS.get());
						tabData.accept(IxnetixModItems.YAMI_DEMON_FORM_HELMET.get());
						tabData.accept(IxnetixModItems.YAMI_DEMON_FORM_CHESTPLATE.get());
					}).withTabsBefore(BLOCK_CLOVER_WEAPONS.getId()).build());

	/**
	 * Runs once per tab being built, on the mod bus. Only the vanilla spawn-egg tab passes the
	 * check, so the four mod tabs above are unaffected.
	 */
	@SubscribeEvent
	public static void buildTabContentsVanilla(BuildCreativeModeTabContentsEvent tabData) {
		// Identity comparison works because ResourceKey instances are interned, so the vanilla
		// constant and the event's key are the same object. CloverBloodItems uses equals for the
		// same kind of check.
		if (tabData.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
			// None of these four eggs is in any of the four tab lists above. This handler is the
			// only place in this class that puts them in a creative tab.
			tabData.accept(IxnetixModItems.LAEVATEINN_SPAWN_EGG.get());
			tabData.accept(IxnetixModItems.HARPE_SPAWN_EGG.get());
			tabData.accept(IxnetixModItems.TALOS_PUPPET_SPAWN_EGG.get());
			tabData.accept(IxnetixModItems.CRYSTAL_MARCH_SPAWN_EGG.get());

		}
	}
}
