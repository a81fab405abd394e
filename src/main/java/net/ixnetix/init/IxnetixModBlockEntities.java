package net.ixnetix.init;

import net.ixnetix.block.entity.DevilBindingAltarBlockEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Block entity types of the blocks in IxnetixModBlocks. The statue, booth, gate and barrier block
 * entities register their own types beside their blocks.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public class IxnetixModBlockEntities {
	public static final DeferredRegister<BlockEntityType<?>> REGISTRY = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "ixnetix");

	// Passing null supplies no data-fixer type.
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DevilBindingAltarBlockEntity>> DEVIL_BINDING_ALTAR = REGISTRY.register("devil_binding_altar",
			() -> BlockEntityType.Builder.of(DevilBindingAltarBlockEntity::new, IxnetixModBlocks.DEVIL_BINDING_ALTAR.get()).build(null));

	/**
	 * Hoppers and pipes reach the altar through its own item handler, which holds back the ritual
	 * slots while a twin ritual runs.
	 */
	@SubscribeEvent
	public static void registerCapabilities(RegisterCapabilitiesEvent event) {
		event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, DEVIL_BINDING_ALTAR.get(), (altar, side) -> altar.getItemHandler());
	}
}
