/*
 * Draws the fana mob with its own model and a fixed texture. It adds an eye layer and, when the
 * entity's state allows, wings and a robe on top. The base render, with its layers, runs first.
 * The wing and robe passes then draw into the same buffers afterwards.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverEvilEyeLayer;
import net.ixnetix.client.CloverFanaModel;
import net.ixnetix.client.CloverPhoenixRobeVisual;
import net.ixnetix.client.CloverPhoenixWingLayer;
import net.ixnetix.client.model.Modelfana;
import net.ixnetix.entity.FanaEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class FanaRenderer extends MobRenderer<FanaEntity, Modelfana<FanaEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/fana.png");

	public FanaRenderer(EntityRendererProvider.Context context) {
		super(context, new CloverFanaModel(context.bakeLayer(Modelfana.LAYER_LOCATION)), 0.5f);
		addLayer(new RenderLayer<>(this) {
			@Override
			public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, FanaEntity entity,
					float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
				// The eye is drawn only while awakened and visible. It is placed from the parent
				// model's Head part, so it follows head motion.
				if (entity.awakened() && !entity.isInvisible())
					CloverEvilEyeLayer.renderEye(poseStack, buffer, packedLight, getParentModel().Head);
			}
		});
	}

	@Override
	public ResourceLocation getTextureLocation(FanaEntity entity) {
		return this.entityTexture;
	}

	@Override
	public void render(FanaEntity fana, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource buffer, int packedLight) {
		// Body and layers are drawn first, and the extra effects are added after them.
		super.render(fana, entityYaw, partialTick, poseStack, buffer, packedLight);
		// Wings also require a living entity, so they vanish during the death animation.
		if (fana.awakened() && fana.isAlive() && !fana.isInvisible())
			CloverPhoenixWingLayer.render(fana, partialTick, poseStack, buffer);
		if (fana.phoenixTicks() > 0 && fana.isAlive() && !fana.isInvisible()) {
			poseStack.pushPose();
			// The robe is turned by the interpolated body yaw, not the head yaw, so it stays lined
			// up with the torso between ticks.
			poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partialTick, fana.yBodyRotO, fana.yBodyRot)));
			float scale = fana.getScale();
			// Scaling by the entity's scale keeps the robe matched to the body size.
			poseStack.scale(scale, scale, scale);
			CloverPhoenixRobeVisual.render(poseStack, buffer, fana.tickCount + partialTick, fana.phoenixTicks());
			// The pop undoes the rotation and scale so later rendering is not affected.
			poseStack.popPose();
		}
	}
}
