/*
 * Draws the spade-raid variant with the shared finral model and texture. It uses a 0.5 shadow and
 * has no extra layers.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelfinral;
import net.ixnetix.entity.FinralSpadeRaidEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class FinralSpadeRaidRenderer extends MobRenderer<FinralSpadeRaidEntity, Modelfinral<FinralSpadeRaidEntity>> {
	/**
	 * The texture is fixed and does not depend on the entity's state.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/finral.png");

	public FinralSpadeRaidRenderer(EntityRendererProvider.Context context) {
		// Modelfinral.LAYER_LOCATION supplies the geometry, as it does for the other finral
		// variants.
		super(context, new Modelfinral<FinralSpadeRaidEntity>(context.bakeLayer(Modelfinral.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(FinralSpadeRaidEntity entity) {
		return this.entityTexture;
	}
}
