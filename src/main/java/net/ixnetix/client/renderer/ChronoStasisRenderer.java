/*
 * Gives the chrono stasis entity a renderer that draws nothing. The constructor turns off the
 * shadow and render is left empty. getTextureLocation still returns a fixed texture path, because
 * every EntityRenderer must supply one even when it is never bound.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.entity.ChronoStasisEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class ChronoStasisRenderer extends EntityRenderer<ChronoStasisEntity> {
	private static final ResourceLocation INVISIBLE_TEXTURE = ResourceLocation
			.parse("ixnetix:textures/entities/blackformtexture.png");

	public ChronoStasisRenderer(EntityRendererProvider.Context context) {
		super(context);
		// A zero shadow radius stops the base renderer from drawing a ground shadow under an
		// entity that draws no geometry of its own.
		this.shadowRadius = 0.0F;
	}

	@Override
	public void render(ChronoStasisEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		// Do not render any block, model, or debug marker.
	}

	@Override
	public ResourceLocation getTextureLocation(ChronoStasisEntity entity) {
		return INVISIBLE_TEXTURE;
	}
}
