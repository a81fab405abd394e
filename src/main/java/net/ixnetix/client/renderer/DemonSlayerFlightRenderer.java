package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverAstaSwordItemModelEvents;
import net.ixnetix.entity.DemonSlayerEntityEntity;
import net.ixnetix.init.IxnetixModItems;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the placed Demon-Slayer Sword as its item, lying flat under its rider and turned with the
 * flight yaw. While its owner is transformed it shows the black blade.
 */
public final class DemonSlayerFlightRenderer extends EntityRenderer<DemonSlayerEntityEntity> {
	private final ItemRenderer items;

	public DemonSlayerFlightRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.items = context.getItemRenderer();
	}

	@Override
	public void render(DemonSlayerEntityEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		// A fresh stack is built each frame, swapped for the black visual variant when asked.
		ItemStack sword = new ItemStack(IxnetixModItems.DEMON_SLAYER.get());
		if (entity.isBlackVisual()) {
			sword = CloverAstaSwordItemModelEvents.blackVisualStack(sword);
		}
		poseStack.pushPose();
		// Negated because entity yaw and the Y-axis rotation turn in opposite directions.
		poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
		poseStack.translate(0.0D, 0.1D, 0.0D);
		// The same two turns as the sword-flight layer lay the blade flat, pointing along the yaw.
		poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
		poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
		// The entity id serves as the render seed.
		this.items.renderStatic(sword, ItemDisplayContext.NONE, packedLight, OverlayTexture.NO_OVERLAY, poseStack,
				bufferSource, entity.level(), entity.getId());
		poseStack.popPose();
		super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
	}

	@Override
	public ResourceLocation getTextureLocation(DemonSlayerEntityEntity entity) {
		return TextureAtlas.LOCATION_BLOCKS;
	}
}
