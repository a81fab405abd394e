/*
 * Registers the single devil arm item in a deferred item register of its own and offers it in the
 * creative tab for armor.
 */
package net.ixnetix.init;

import net.ixnetix.item.DevilArmItem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverDevilArmItems {
	/**
	 * This register is separate from the other item registers. It has to be attached to the mod
	 * event bus itself before DEVIL_ARM can resolve.
	 */
	public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("ixnetix");
	public static final DeferredItem<DevilArmItem> DEVIL_ARM = REGISTRY.register("devil_arm", DevilArmItem::new);

	@SubscribeEvent
	public static void creative(BuildCreativeModeTabContentsEvent e) {
		if (e.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_ARMOR.getKey()))
			e.accept(DEVIL_ARM.get());
	}
}
