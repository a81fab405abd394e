/*
 * Keeps the thunderclap orb out of the normal entity pass. Render is empty and the shadow radius
 * is zero, so this renderer draws nothing of the orb.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.entity.ThunderclapCrumblingOrbEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * render itself draws nothing: CloverThunderclapCrumblingOrbEffects draws every orb in flight
 * after the level.
 */
public final class ThunderclapCrumblingOrbRenderer extends EntityRenderer<ThunderclapCrumblingOrbEntity> {
	public ThunderclapCrumblingOrbRenderer(EntityRendererProvider.Context context) {
		super(context);
		// A zero radius means no shadow is drawn under the orb.
		this.shadowRadius = 0.0F;
	}

	@Override
	public void render(ThunderclapCrumblingOrbEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
	}

	@Override
	public ResourceLocation getTextureLocation(ThunderclapCrumblingOrbEntity entity) {
		// The base class needs a location, but render binds no texture. The block atlas is
		// returned only so the lookup yields a valid value.
		return TextureAtlas.LOCATION_BLOCKS;
	}
}
