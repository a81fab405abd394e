/*
 * Draws the fusion entity, and during fusion action 1 hides it until action age 33, then grows it
 * from a squat size to full over the next 13 ticks. During actions 1 to 3 it also raises the
 * entity's block light to a floor.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.model.ModelLilithNaamahFusion;
import net.ixnetix.entity.LilithNaamahFusionEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class LilithNaamahFusionRenderer extends MobRenderer<LilithNaamahFusionEntity, ModelLilithNaamahFusion<LilithNaamahFusionEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/lilith_naamah_fusion.png");

	public LilithNaamahFusionRenderer(EntityRendererProvider.Context context) {
		super(context, new ModelLilithNaamahFusion<>(context.bakeLayer(ModelLilithNaamahFusion.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(LilithNaamahFusionEntity entity) {
		return entityTexture;
	}

	@Override
	public void render(LilithNaamahFusionEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
		// Skips all drawing while action 1 is younger than 33, so scale only ever sees ages from
		// 33 on.
		if (entity.fusionAction() == 1 && entity.actionAge(partialTick) < 33.0F)
			return;
		super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
	}

	@Override
	protected void scale(LilithNaamahFusionEntity entity, PoseStack poseStack, float partialTickTime) {
		if (entity.fusionAction() != 1)
			return;
		// reveal climbs from 0 to 1 over ages 33 to 46. Age 39.5 gives 0.5, which scales the model
		// 0.88 wide and 0.75 tall. Other actions return early and keep full size.
		float reveal = Mth.clamp((entity.actionAge(partialTickTime) - 33.0F) / 13.0F, 0.0F, 1.0F);
		poseStack.scale(0.76F + 0.24F * reveal, 0.50F + 0.50F * reveal, 0.76F + 0.24F * reveal);
	}

	@Override
	protected int getBlockLightLevel(LilithNaamahFusionEntity entity, BlockPos pos) {
		// Actions 1, 2 and 3 set the floor at 11, and all others at 6. The real light wins when
		// brighter, so action 2 in darkness still lights at 11.
		int floor = switch (entity.fusionAction()) {
			case 1, 2, 3 -> 11;
			default -> 6;
		};
		return Math.max(floor, super.getBlockLightLevel(entity, pos));
	}
}
