package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.entity.AntiMagicSwordProjectileEntity;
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
 * Draws a thrown anti-magic sword as the sword it carries, point first along its flight. A
 * spinning Liebe Sword satellite also turns about its own blade plane.
 */
public final class AntiMagicSwordProjectileRenderer extends EntityRenderer<AntiMagicSwordProjectileEntity> {
	private final ItemRenderer items;

	public AntiMagicSwordProjectileRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.items = context.getItemRenderer();
	}

	@Override
	public void render(AntiMagicSwordProjectileEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		ItemStack sword = entity.swordStack();
		// An empty stack draws nothing, as for an item renderer.
		if (!sword.isEmpty()) {
			poseStack.pushPose();
			// Yaw, then pitch, as for an arrow: the flat item's diagonal blade is turned by -45
			// degrees so it lies along the flight direction.
			poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) - 90.0F));
			poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, entity.xRotO, entity.getXRot()) - 45.0F));
			if (entity.liebeSpinning()) {
				// 30 degrees per tick, one turn every 12 ticks.
				poseStack.mulPose(Axis.ZP.rotationDegrees((entity.tickCount + partialTick) * 30.0F));
			}
			// The entity id serves as the render seed.
			this.items.renderStatic(sword, ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY, poseStack,
					bufferSource, entity.level(), entity.getId());
			poseStack.popPose();
		}
		super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
	}

	@Override
	public ResourceLocation getTextureLocation(AntiMagicSwordProjectileEntity entity) {
		return TextureAtlas.LOCATION_BLOCKS;
	}
}
