/*
 * Draws the vermillion fuegoleon with the shared fuegoleon model and texture. It uses a 0.5 shadow
 * and has no added layers.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelfuegoleon;
import net.ixnetix.entity.FuegoleonVermillionEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class FuegoleonVermillionRenderer extends MobRenderer<FuegoleonVermillionEntity, Modelfuegoleon<FuegoleonVermillionEntity>> {
	/**
	 * The fixed texture is the same one the other fuegoleon renderers use.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/fuegoleon.png");

	public FuegoleonVermillionRenderer(EntityRendererProvider.Context context) {
		// The shared Modelfuegoleon layer supplies the geometry, so edits to that layer reach this
		// entity too.
		super(context, new Modelfuegoleon<FuegoleonVermillionEntity>(context.bakeLayer(Modelfuegoleon.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(FuegoleonVermillionEntity entity) {
		return this.entityTexture;
	}
}
