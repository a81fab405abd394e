/*
 * Draws the Lilith entity with its baked model and fixed texture, but skips rendering entirely
 * while its ice action is 4.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.model.ModelLilith;
import net.ixnetix.entity.LilithEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class LilithRenderer extends MobRenderer<LilithEntity, ModelLilith<LilithEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/lilith.png");

	public LilithRenderer(EntityRendererProvider.Context context) {
		super(context, new ModelLilith<>(context.bakeLayer(ModelLilith.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public void render(LilithEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
					   MultiBufferSource buffer, int packedLight) {
		// With ice action 4 the base render chain never runs, so the model, its layers and the
		// name tag are all hidden in that state.
		if (entity.iceAction() != 4)
			super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
	}

	@Override
	public ResourceLocation getTextureLocation(LilithEntity entity) {
		return entityTexture;
	}
}
