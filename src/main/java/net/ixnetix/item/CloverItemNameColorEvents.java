/*
 * Gives items a colored default name while default components are being built. Each registered
 * item is checked in turn: magic stones get their own name color, and accessories of rarity 4 or 5
 * get gold or pink.
 */
package net.ixnetix.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverItemNameColorEvents {
	private static final int LEGENDARY_GOLD = 0xFFD54A;
	private static final int MYTHIC_PINK = 0xFF5CCB;

	private CloverItemNameColorEvents() {
	}

	@SubscribeEvent
	public static void modifyDefaultComponents(ModifyDefaultComponentsEvent event) {
		for (Item item : BuiltInRegistries.ITEM) {
			if (item instanceof MagicStoneItem magicStone) {
				event.modify(item, components -> components.set(
						DataComponents.ITEM_NAME,
						Component.translatable(item.getDescriptionId()).withColor(magicStone.nameColor())));
				// Stops a magic stone from also being checked as an accessory.
				continue;
			}
			// Items whose accessory type is negative are skipped and keep their default name.
			if (CloverRingData.accessoryType(item) < 0)
				continue;
			int color = switch (CloverRingData.rarityIndex(item)) {
				case 4 -> LEGENDARY_GOLD;
				case 5 -> MYTHIC_PINK;
				default -> -1;
			};
			// Any rarity other than 4 or 5 maps to -1 and is left uncolored; both color constants
			// are positive, so they pass this test.
			if (color >= 0)
				event.modify(item, components -> components.set(
						DataComponents.ITEM_NAME,
						Component.translatable(item.getDescriptionId()).withColor(color)));
		}
	}
}
