/*
 * Registers, on the client mod event bus, a client item extension that gives the GRIMOIRE item a
 * custom JuliusGrimoireItemRenderer. The renderer is built on the first getCustomRenderer call
 * from the game's block entity render dispatcher and entity models. It is then held in the
 * extension's field and reused for later calls.
 */
package net.ixnetix.client;

import net.ixnetix.client.renderer.JuliusGrimoireItemRenderer;
import net.ixnetix.init.IxnetixModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverGrimoireClientExtensions {
	private CloverGrimoireClientExtensions() {
	}

	@SubscribeEvent
	public static void registerItemExtensions(RegisterClientExtensionsEvent event) {
		event.registerItem(new IClientItemExtensions() {
			private BlockEntityWithoutLevelRenderer renderer;

			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				// Built lazily so the Minecraft instance is read at render time rather than at
				// registration. This anonymous extension keeps at most one renderer.
				if (renderer == null) {
					Minecraft minecraft = Minecraft.getInstance();
					renderer = new JuliusGrimoireItemRenderer(minecraft.getBlockEntityRenderDispatcher(), minecraft.getEntityModels());
				}
				return renderer;
			}
		}, (Item) IxnetixModItems.GRIMOIRE.get());
	}
}
