/*
 * Registers one statue block, its block item and two block entity types through three deferred
 * registers under the "ixnetix" namespace, and puts the item into a creative tab. None of the
 * holders can be resolved until register has attached all three registers to the mod event bus and
 * the registry events have run. Both block entity suppliers call get() on block holders, so they
 * only work once those blocks exist.
 */
package net.ixnetix.init;

import net.ixnetix.block.SealedLemielBlock;
import net.ixnetix.block.entity.SealedLemielBlockEntity;
import net.ixnetix.block.entity.TreeOfLifeMonumentBlockEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverStatueBlocks {
    /**
     * Blocks, items and block entity types are kept in separate registers because each registry
     * fills at its own point of the registration event.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("ixnetix");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("ixnetix");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "ixnetix");
    public static final DeferredBlock<SealedLemielBlock> SEALED_LEMIEL =
            BLOCKS.register("sealed_lemiel", SealedLemielBlock::new);
    /**
     * The block item takes the block's registry name and is created with default item properties.
     */
    public static final DeferredItem<BlockItem> ITEM =
            ITEMS.registerSimpleBlockItem(SEALED_LEMIEL);
    /**
     * The supplier is run only when the block entity type registry fills, which comes after
     * blocks, so SEALED_LEMIEL.get() resolves there; build(null) passes no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SealedLemielBlockEntity>> ENTITY =
            BLOCK_ENTITIES.register("sealed_lemiel", () -> BlockEntityType.Builder.of(SealedLemielBlockEntity::new, SEALED_LEMIEL.get()).build(null));
    /**
     * This depends on TREE_OF_LIFE_MONUMENT from IxnetixModBlocks, which must be registered
     * before this supplier runs.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TreeOfLifeMonumentBlockEntity>> MONUMENT =
            BLOCK_ENTITIES.register("tree_of_life_monument", () -> BlockEntityType.Builder.of(TreeOfLifeMonumentBlockEntity::new, IxnetixModBlocks.TREE_OF_LIFE_MONUMENT.get()).build(null));

    private CloverStatueBlocks() {
    }

    /**
     * Must be called with the mod event bus before registration begins; if any of the three calls
     * is left out, get() on that register's holders fails.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }

    @SubscribeEvent public static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // Each tab's build event reaches this handler, but the item is added only when the tab
        // being built is BLOCK_CLOVER_ITEMS.
        if (event.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_ITEMS.getKey())) {
            event.accept(ITEM);
        }
    }
}
