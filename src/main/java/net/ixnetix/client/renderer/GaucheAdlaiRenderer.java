/*
 * Draws the adlai variant with the shared gauche model and texture. It uses a 0.5 shadow and has
 * no added layers.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelgauche;
import net.ixnetix.entity.GaucheAdlaiEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class GaucheAdlaiRenderer extends MobRenderer<GaucheAdlaiEntity, Modelgauche<GaucheAdlaiEntity>> {
	/**
	 * This texture path is shared by all gauche renderers.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/gauche.png");

	public GaucheAdlaiRenderer(EntityRendererProvider.Context context) {
		// The geometry is baked from Modelgauche's layer, so edits to that layer reach every
		// gauche variant.
		super(context, new Modelgauche<GaucheAdlaiEntity>(context.bakeLayer(Modelgauche.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(GaucheAdlaiEntity entity) {
		return this.entityTexture;
	}
}
