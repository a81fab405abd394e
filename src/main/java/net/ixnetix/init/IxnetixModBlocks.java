package net.ixnetix.init;

import net.ixnetix.block.BarrierGeneratorBlock;
import net.ixnetix.block.DevilBindingAltarBlock;
import net.ixnetix.block.MagicToolWorkbenchBlock;
import net.ixnetix.block.TreeOfLifeMonumentBlock;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public class IxnetixModBlocks {
	/**
	 * All ids below live under the ixnetix namespace, e.g. ixnetix:barrier_generator.
	 * Renaming one leaves saved worlds and data files pointing at an unknown id.
	 */
	public static final DeferredRegister.Blocks REGISTRY = DeferredRegister.createBlocks("ixnetix");

	/**
	 * These are typed as plain Block, so code that needs a subclass method must cast the result of
	 * get().
	 */
	public static final DeferredBlock<Block> DEVIL_BINDING_ALTAR = REGISTRY.register("devil_binding_altar", DevilBindingAltarBlock::new);

	public static final DeferredBlock<Block> MAGIC_TOOL_WORKBENCH = REGISTRY.register("magic_tool_workbench", MagicToolWorkbenchBlock::new);
	public static final DeferredBlock<Block> BARRIER_GENERATOR = REGISTRY.register("barrier_generator", BarrierGeneratorBlock::new);
	public static final DeferredBlock<Block> TREE_OF_LIFE_MONUMENT = REGISTRY.register("tree_of_life_monument", TreeOfLifeMonumentBlock::new);
}
