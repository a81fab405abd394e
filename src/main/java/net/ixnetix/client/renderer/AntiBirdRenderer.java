/*
 * Renders the anti-bird mob through MobRenderer, with a Modelantibird built from its baked layer
 * and one fixed texture.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelantibird;
import net.ixnetix.entity.AntiBirdEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class AntiBirdRenderer extends MobRenderer<AntiBirdEntity, Modelantibird<AntiBirdEntity>> {
	/**
	 * Parsed once per renderer and shared by every entity it draws.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/antibird.png");

	public AntiBirdRenderer(EntityRendererProvider.Context context) {
		// 0.3f is MobRenderer's shadow radius, in blocks.
		super(context, new Modelantibird<>(context.bakeLayer(Modelantibird.LAYER_LOCATION)), 0.3f);
	}

	@Override
	public ResourceLocation getTextureLocation(AntiBirdEntity entity) {
		return entityTexture;
	}
}
