/*
 * Registers the devil binding menu type under ixnetix:devil_binding during mod registration, and
 * TYPE is the holder for that id that DevilBindingMenu's constructor uses. The type is built with
 * the buffer-reading constructor, so the client opens it with the altar position sent by the
 * server.
 */
package net.ixnetix.ritual;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class DevilBindingMenus {
	private static final ResourceLocation ID = ResourceLocation.parse("ixnetix:devil_binding");
	public static final DeferredHolder<MenuType<?>, MenuType<DevilBindingMenu>> TYPE = DeferredHolder.create(Registries.MENU, ID);

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.MENU, helper -> helper.register(ID, IMenuTypeExtension.create(DevilBindingMenu::new)));
	}
}
