/*
 * Draws the entity with the shared finral model layer and the finral texture. It uses a 0.5 shadow
 * and has no added layers.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelfinral;
import net.ixnetix.entity.FinralRoulacaseEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class FinralRoulacaseRenderer extends MobRenderer<FinralRoulacaseEntity, Modelfinral<FinralRoulacaseEntity>> {
	/**
	 * This texture path is the same for every entity that uses this model.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/finral.png");

	public FinralRoulacaseRenderer(EntityRendererProvider.Context context) {
		// The model is baked from Modelfinral's own layer location, so it shares its geometry with
		// the other finral renderers.
		super(context, new Modelfinral<FinralRoulacaseEntity>(context.bakeLayer(Modelfinral.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(FinralRoulacaseEntity entity) {
		return this.entityTexture;
	}
}
