/*
 * Draws the Leopold Vermillion entity with its baked model and one fixed texture, which is
 * returned for every instance whatever its state.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelleopold_vermillion;
import net.ixnetix.entity.LeopoldVermillionEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class LeopoldVermillionRenderer extends MobRenderer<LeopoldVermillionEntity, Modelleopold_vermillion<LeopoldVermillionEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/leopold_vermillion.png");

	public LeopoldVermillionRenderer(EntityRendererProvider.Context context) {
		// Bakes the model once from its registered layer when the renderer is built; 0.5 is the
		// shadow radius in blocks.
		super(context, new Modelleopold_vermillion<>(context.bakeLayer(Modelleopold_vermillion.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(LeopoldVermillionEntity entity) {
		return entityTexture;
	}
}
