/*
 * Registers a single-stack faust basement key under a fixed id during the item RegisterEvent,
 * binds a holder to that id, and adds the key to the items tab.
 */
package net.ixnetix.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverFaustItems {
	private static final ResourceLocation ID = ResourceLocation.parse("ixnetix:faust_basement_key");
	public static final DeferredHolder<Item, Item> KEY = DeferredHolder.create(Registries.ITEM, ID);

	@SubscribeEvent
	public static void register(RegisterEvent e) {
		e.register(Registries.ITEM, r -> r.register(ID, new Item(new Item.Properties().stacksTo(1))));
	}

	@SubscribeEvent
	public static void tab(BuildCreativeModeTabContentsEvent e) {
		// Creative tabs are built after registration, so KEY is bound by the time get() runs here.
		if (e.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_ITEMS.getKey())) e.accept(KEY.get());
	}
}
