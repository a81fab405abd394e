/*
 * Draws the royal-knight variant with the same finral model and texture as the other finral
 * renderers. It uses a 0.5 shadow.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelfinral;
import net.ixnetix.entity.FinralRoyalKnightEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class FinralRoyalKnightRenderer extends MobRenderer<FinralRoyalKnightEntity, Modelfinral<FinralRoyalKnightEntity>> {
	/**
	 * Every instance gets this fixed texture, whatever the entity's state.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/finral.png");

	public FinralRoyalKnightRenderer(EntityRendererProvider.Context context) {
		// The geometry is baked from the shared Modelfinral layer, so any change to that layer
		// affects every finral renderer.
		super(context, new Modelfinral<FinralRoyalKnightEntity>(context.bakeLayer(Modelfinral.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(FinralRoyalKnightEntity entity) {
		return this.entityTexture;
	}
}
