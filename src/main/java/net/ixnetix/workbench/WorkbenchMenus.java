/*
 * Registers the crafting and reforge menu types on the mod event bus and exposes holders that
 * resolve to them once registration has run. Both use IMenuTypeExtension.create, so the client
 * builds each menu through its buffer constructor. That constructor reads the block position the
 * server sends with openMenu(provider, pos).
 */
package net.ixnetix.workbench;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class WorkbenchMenus {
	/**
	 * Shared id used both to register the crafting menu and to resolve TYPE.
	 */
	private static final ResourceLocation ID = ResourceLocation.parse("ixnetix:magic_tool_workbench");
	public static final DeferredHolder<MenuType<?>, MenuType<WorkbenchMenu>> TYPE = DeferredHolder.create(Registries.MENU, ID);
	@SubscribeEvent public static void register(RegisterEvent event) { event.register(Registries.MENU, helper -> { helper.register(ID, IMenuTypeExtension.create(WorkbenchMenu::new)); helper.register(ResourceLocation.parse("ixnetix:reforge"), IMenuTypeExtension.create(ReforgeMenu::new)); }); }
	/**
	 * This id string must match the one registered in register, or REFORGE never resolves.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<ReforgeMenu>> REFORGE = DeferredHolder.create(Registries.MENU, ResourceLocation.parse("ixnetix:reforge"));
}
