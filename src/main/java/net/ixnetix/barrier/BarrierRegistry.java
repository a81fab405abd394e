/*
 * Registers the barrier generator's block entity type and menu type under one shared id on the mod
 * event bus, and exposes the block entity's inventory as an item-handler capability.
 */
package net.ixnetix.barrier;

import net.ixnetix.init.IxnetixModBlocks;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public class BarrierRegistry {
    static final ResourceLocation ID = ResourceLocation.parse("ixnetix:barrier_generator");
    /**
     * Both holders resolve to what register adds under ID, so get() works only after RegisterEvent
     * has run.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BarrierEntity>> BLOCK_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, ID);
    public static final DeferredHolder<MenuType<?>, MenuType<BarrierMenu>> MENU = DeferredHolder.create(Registries.MENU, ID);

    @SubscribeEvent
    public static void register(RegisterEvent e) {
        // The type is bound to the barrier generator block alone; build(null) supplies no
        // data-fixer type.
        e.register(Registries.BLOCK_ENTITY_TYPE, h -> h.register(ID, BlockEntityType.Builder.of(BarrierEntity::new, IxnetixModBlocks.BARRIER_GENERATOR.get()).build(null)));
        // IMenuTypeExtension lets BarrierMenu read the extra data that the server writes when the
        // menu opens.
        e.register(Registries.MENU, h -> h.register(ID, IMenuTypeExtension.create(BarrierMenu::new)));
    }

    @SubscribeEvent
    public static void capabilities(RegisterCapabilitiesEvent e) {
        // Queries without a side are mapped to the top face, so the wrapper always receives a
        // concrete direction.
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BLOCK_ENTITY.get(), (be, side) -> new SidedInvWrapper(be, side == null ? Direction.UP : side));
    }
}
