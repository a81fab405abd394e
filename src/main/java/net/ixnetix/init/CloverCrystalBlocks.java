/*
 * Defines small, medium and large crystal cluster blocks in blue and red, with a block item for
 * each and a plain shard item per color. register(bus) attaches both deferred registers, and none
 * of these entries exist until that call has been made. isCrystal lets other code recognize any of
 * the six blocks. The creative handler puts all eight items into the items tab.
 */
package net.ixnetix.init;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverCrystalBlocks {
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("ixnetix");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("ixnetix");

	/**
	 * The arguments are the inset from each side, then the height. With inset 3 and height 9, the
	 * small crystal is narrower and shorter than the large one, which has inset 0 and height 17.
	 */
	public static final DeferredBlock<Block> SMALL = BLOCKS.register("small_blue_crystal", () -> new Crystal(3, 9));
	public static final DeferredBlock<Block> MEDIUM = BLOCKS.register("medium_blue_crystal", () -> new Crystal(1, 13));
	public static final DeferredBlock<Block> LARGE = BLOCKS.register("large_blue_crystal", () -> new Crystal(0, 17));
	public static final DeferredItem<BlockItem> SMALL_ITEM = ITEMS.registerSimpleBlockItem(SMALL);
	public static final DeferredItem<BlockItem> MEDIUM_ITEM = ITEMS.registerSimpleBlockItem(MEDIUM);
	public static final DeferredItem<BlockItem> LARGE_ITEM = ITEMS.registerSimpleBlockItem(LARGE);
	public static final DeferredItem<Item> SHARD = ITEMS.registerSimpleItem("blue_crystal_shard");
	/**
	 * The red variants reuse the same inset and height pairs, so each red size has the same shape
	 * as its blue counterpart and differs only in map color.
	 */
	public static final DeferredBlock<Block> RED_SMALL = BLOCKS.register("small_red_crystal", () -> new Crystal(3, 9, MapColor.COLOR_RED));
	public static final DeferredBlock<Block> RED_MEDIUM = BLOCKS.register("medium_red_crystal", () -> new Crystal(1, 13, MapColor.COLOR_RED));
	public static final DeferredBlock<Block> RED_LARGE = BLOCKS.register("large_red_crystal", () -> new Crystal(0, 17, MapColor.COLOR_RED));
	public static final DeferredItem<BlockItem> RED_SMALL_ITEM = ITEMS.registerSimpleBlockItem(RED_SMALL);
	public static final DeferredItem<BlockItem> RED_MEDIUM_ITEM = ITEMS.registerSimpleBlockItem(RED_MEDIUM);
	public static final DeferredItem<BlockItem> RED_LARGE_ITEM = ITEMS.registerSimpleBlockItem(RED_LARGE);
	public static final DeferredItem<Item> RED_SHARD = ITEMS.registerSimpleItem("red_crystal_shard");

	public static void register(IEventBus bus) {
		BLOCKS.register(bus);
		ITEMS.register(bus);
	}
	/**
	 * This is true for all six crystal blocks, because every one is built as Crystal. It is false
	 * for vanilla amethyst clusters, since Crystal is a private subclass that only this class
	 * creates.
	 */
	public static boolean isCrystal(BlockState state) {
		return state.getBlock() instanceof Crystal;
	}

	@SubscribeEvent
	public static void creative(BuildCreativeModeTabContentsEvent e) {
		if (e.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_ITEMS.getKey())) {
			// The holders are passed straight to accept. Blue items come first, then red, each in
			// the order small, medium, large, shard.
			e.accept(SMALL_ITEM); e.accept(MEDIUM_ITEM); e.accept(LARGE_ITEM); e.accept(SHARD);
			e.accept(RED_SMALL_ITEM); e.accept(RED_MEDIUM_ITEM); e.accept(RED_LARGE_ITEM); e.accept(RED_SHARD);
		}
	}

	/**
	 * This cluster block shares strength 12, explosion resistance 3 and amethyst cluster sounds
	 * across all sizes. noOcclusion stops it from hiding neighbouring faces. It drops items only
	 * when mined with the correct tool.
	 */
	private static final class Crystal extends AmethystClusterBlock {
		Crystal(int inset, int height) {
			// The two-argument form defaults to light blue. It is what the three blue blocks use.
			this(inset, height, MapColor.COLOR_LIGHT_BLUE);
		}
		/**
		 * The superclass takes height before inset, so the parameters are passed to super in
		 * reverse order.
		 */
		Crystal(int inset, int height, MapColor color) {
			super(height, inset, BlockBehaviour.Properties.of().mapColor(color)
					.strength(12, 3).sound(SoundType.AMETHYST_CLUSTER)
							.noOcclusion().requiresCorrectToolForDrops());
		}
	}
}
