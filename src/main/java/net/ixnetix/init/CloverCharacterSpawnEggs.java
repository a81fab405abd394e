/*
 * Offers four character spawn eggs to the creative tab for entities while that tab's contents are
 * being built. The default stack of each egg is added only when the tab's parent entries do not
 * already contain it.
 */
package net.ixnetix.init;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverCharacterSpawnEggs {
	@SubscribeEvent
	public static void addCharacterEggs(BuildCreativeModeTabContentsEvent event) {
		// This handler runs for every tab being built, so every tab other than the entities tab
		// returns here before any egg is touched.
		if (!event.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_ENTITIES.getKey())) return;
		for (DeferredItem<Item> egg : List.of(
				IxnetixModItems.ZORA_IDEALE_SPAWN_EGG,
				IxnetixModItems.ZORA_SPADE_RAID_SPAWN_EGG,
				IxnetixModItems.NACHT_FAUST_SPAWN_EGG,
				IxnetixModItems.NACHT_FINAL_ARC_SPAWN_EGG)) {
			ItemStack stack = egg.get().getDefaultInstance();
			if (!event.getParentEntries().contains(stack)) event.accept(stack);
		}
	}
}
