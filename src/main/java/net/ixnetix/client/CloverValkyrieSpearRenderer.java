/*
 * Item renderer for the valkyrie spear, built from two standalone baked models that are registered
 * as additional models. The handle is drawn as is, and the head is spun about a vertical axis
 * through a fixed pivot at one turn per second. The spear's client extension creates the renderer
 * on the first getCustomRenderer call and reuses it. That delay matters because the constructor
 * reads the block entity dispatcher and entity models from the running client.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.ixnetix.init.IxnetixModItems;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD,
	value = Dist.CLIENT)
public final class CloverValkyrieSpearRenderer extends BlockEntityWithoutLevelRenderer {
	private static final ModelResourceLocation HANDLE = model("valkyrie_spear_handle");
	private static final ModelResourceLocation HEAD = model("valkyrie_spear_head");

	/**
	 * Standalone model location in the ixnetix namespace under custom/.
	 */
	private static ModelResourceLocation model(String name) {
		return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath(
			"ixnetix", "custom/" + name));
	}

	public CloverValkyrieSpearRenderer() {
		super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
			Minecraft.getInstance().getEntityModels());
	}

	@SubscribeEvent
	public static void models(ModelEvent.RegisterAdditional event) {
		// Both locations must be registered here, or the model manager has no baked model for them
		// at render time.
		event.register(HANDLE);
		event.register(HEAD);
	}

	@SubscribeEvent
	public static void extensions(RegisterClientExtensionsEvent event) {
		event.registerItem(new IClientItemExtensions() {
			private CloverValkyrieSpearRenderer renderer;
			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				// Created on first request and then reused.
				return renderer == null ? renderer = new CloverValkyrieSpearRenderer() : renderer;
			}
		}, IxnetixModItems.VALKYRIE_SPEAR.get());
	}

	@Override
	public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
			MultiBufferSource buffers, int light, int overlay) {
		Minecraft mc = Minecraft.getInstance();
		VertexConsumer vertices = buffers.getBuffer(Sheets.cutoutBlockSheet());
		mc.getItemRenderer().renderModelLists(mc.getModelManager().getModel(HANDLE), stack,
			light, overlay, pose, vertices);
		pose.pushPose();
		// Ticks in the range 0 to 20. In a world this is game time mod 20 plus the partial tick;
		// without a level it is milliseconds mod 1000 over 50, which gives the same range each
		// second.
		float ticks = mc.level == null ? Util.getMillis() % 1000L / 50.0F
				: mc.level.getGameTime() % 20L + mc.getTimer().getGameTimeDeltaPartialTick(false);
		// Translating to the pivot, rotating, then translating back spins the head about (0.875,
		// 0.425) in the item's X–Z plane. At 18 degrees per tick, 5 ticks gives 90 degrees and 20
		// ticks a full turn.
		pose.translate(0.875, 0.0, 0.425);
		pose.mulPose(Axis.YP.rotationDegrees(ticks * 18.0F));
		pose.translate(-0.875, 0.0, -0.425);
		mc.getItemRenderer().renderModelLists(mc.getModelManager().getModel(HEAD), stack,
			light, overlay, pose, vertices);
		// The push and pop keep the spin out of the caller's pose.
		pose.popPose();
	}
}
