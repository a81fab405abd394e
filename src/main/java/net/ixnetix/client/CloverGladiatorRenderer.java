/*
 * Supplies a custom item renderer for two gladiator items that draws them with
 * CloverGladiatorMesh. On the client mod event bus, register attaches one anonymous extension to
 * both items. Its first getCustomRenderer call builds the renderer, and later calls return that
 * same instance. renderByItem ignores the stack and display context, so every context draws the
 * same mesh with the light and overlay it is given.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.CloverGravityItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverGladiatorRenderer extends BlockEntityWithoutLevelRenderer {
	public CloverGladiatorRenderer() {
		// Reads the block entity render dispatcher and entity models from the running client, so
		// this must not run before those exist.
		super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
	}

	@SubscribeEvent
	public static void register(RegisterClientExtensionsEvent event) {
		event.registerItem(new IClientItemExtensions() {
			private CloverGladiatorRenderer renderer;

			// Created lazily, once the client is ready to render
			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				if (renderer == null) {
					renderer = new CloverGladiatorRenderer();
				}
				return renderer;
			}
		}, IxnetixModItems.HEAVY_INFIGHTING_GLADIATOR.get(), CloverGravityItems.GLADIATOR.get());
	}

	@Override
	public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
			MultiBufferSource buffers, int light, int overlay) {
		CloverGladiatorMesh.render(pose, buffers, light, overlay);
	}
}
