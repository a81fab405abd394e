package net.ixnetix.init;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Aliases existing entries of IxnetixModBlocks and IxnetixModItems. It registers nothing
 * itself, so both names point to the same objects.
 */
public final class CloverRitualBlocks {
    public static final DeferredBlock<Block> ALTAR = IxnetixModBlocks.DEVIL_BINDING_ALTAR;
    public static final DeferredItem<Item> ALTAR_ITEM = IxnetixModItems.DEVIL_BINDING_ALTAR;
    private CloverRitualBlocks() {}
}
