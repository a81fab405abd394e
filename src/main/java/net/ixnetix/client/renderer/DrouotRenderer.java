/*
 * Renders the Drouot mob through MobRenderer, with a Modeldrouot built from its baked layer and a
 * single texture.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modeldrouot;
import net.ixnetix.entity.DrouotEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class DrouotRenderer extends MobRenderer<DrouotEntity, Modeldrouot<DrouotEntity>> {
	/**
	 * Parsed once and returned for every entity.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/drouot.png");

	public DrouotRenderer(EntityRendererProvider.Context context) {
		// 0.5f is the shadow radius in blocks passed to MobRenderer.
		super(context, new Modeldrouot<>(context.bakeLayer(Modeldrouot.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(DrouotEntity entity) {
		return entityTexture;
	}
}
