/*
 * Registers a single-stack dungeon vault key during the item RegisterEvent and exposes it through
 * a holder created for the same id.
 */
package net.ixnetix.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverDungeonItems {
	private static final ResourceLocation ID = ResourceLocation.parse("ixnetix:dungeon_vault_key");
	/**
	 * The holder is created from the same ID used in register(), so it resolves to that item once
	 * registration has run.
	 */
	public static final DeferredHolder<Item, Item> VAULT_KEY = DeferredHolder.create(Registries.ITEM, ID);

	@SubscribeEvent
	public static void register(RegisterEvent e) {
		e.register(Registries.ITEM, r -> r.register(ID,
				new Item(new Item.Properties().stacksTo(1)) {
					@Override
					public Component getName(ItemStack stack) {
						// This shows the translation for the key when one exists, and otherwise
						// falls back to the English text.
						return Component.translatableWithFallback("item.ixnetix.dungeon_vault_key", "Dungeon Vault Key");
					}
				}));
	}
}
