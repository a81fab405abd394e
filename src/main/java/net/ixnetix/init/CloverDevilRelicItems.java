/*
 * Declares holders for three devil relic items by id, then registers the matching items directly
 * in the item RegisterEvent so that each holder binds to its item. Two relics share the item()
 * factory, which fixes a literal name and a summoning tooltip. The sealed relic is fire resistant
 * and shows a translated tooltip. Only the first two are added to the items tab.
 */
package net.ixnetix.init;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverDevilRelicItems {
	public static final DeferredHolder<Item, Item> FROSTHORN = relic("lilith_frosthorn");
	public static final DeferredHolder<Item, Item> CINDERCLAW = relic("naamah_cinderclaw");
	public static final DeferredHolder<Item, Item> SEALED_DEVIL_RELIC = relic("sealed_devil_relic");

	/**
	 * The holder only refers to the id. It stays unbound until register() below places an item
	 * under that same id.
	 */
	private static DeferredHolder<Item, Item> relic(String name) {
		return DeferredHolder.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("ixnetix", name));
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.ITEM, items -> {
			// Reusing each holder's own id keeps the registration and the holder pointing at the
			// same entry.
			items.register(FROSTHORN.getId(), item("Lilith's Frosthorn", "Lilith"));
			items.register(CINDERCLAW.getId(), item("Naamah's Cinderclaw", "Naamah"));
			items.register(SEALED_DEVIL_RELIC.getId(), new Item(new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC)) {
				@Override
				public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
					tooltip.add(Component.translatable("tooltip.ixnetix.sealed_devil_relic").withStyle(ChatFormatting.GRAY));
				}
			});
		});
	}

	/**
	 * Both items stack to 1 with epic rarity, and getName ignores translation. For example,
	 * item("Lilith's Frosthorn", "Lilith") shows that name and the tooltip "Offer at the Devil
	 * Binding Altar to summon Lilith."
	 */
	private static Item item(String name, String devil) {
		return new Item(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)) {
			@Override
			public Component getName(ItemStack stack) {
				return Component.literal(name);
			}

			@Override
			public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
				tooltip.add(Component.literal("Offer at the Devil Binding Altar to summon " + devil + ".").withStyle(ChatFormatting.GRAY));
			}
		};
	}

	@SubscribeEvent
	public static void creativeTab(BuildCreativeModeTabContentsEvent event) {
		// The sealed relic is left out of this tab, so only the two named relics appear here.
		if (event.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_ITEMS.getKey())) {
			event.accept(FROSTHORN.get());
			event.accept(CINDERCLAW.get());
		}
	}

	private CloverDevilRelicItems() {
	}
}
