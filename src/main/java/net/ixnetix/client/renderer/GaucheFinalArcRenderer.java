/*
 * Draws the final-arc gauche with the shared gauche model and texture. It uses a 0.5 shadow and
 * has no extra layers.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelgauche;
import net.ixnetix.entity.GaucheFinalArcEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class GaucheFinalArcRenderer extends MobRenderer<GaucheFinalArcEntity, Modelgauche<GaucheFinalArcEntity>> {
	/**
	 * The texture is fixed and matches the other gauche renderers.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/gauche.png");

	public GaucheFinalArcRenderer(EntityRendererProvider.Context context) {
		// The geometry is baked from the shared Modelgauche layer, the same as the other gauche
		// variants.
		super(context, new Modelgauche<GaucheFinalArcEntity>(context.bakeLayer(Modelgauche.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(GaucheFinalArcEntity entity) {
		return this.entityTexture;
	}
}
