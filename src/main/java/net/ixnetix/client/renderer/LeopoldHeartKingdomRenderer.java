/*
 * Renders the Heart Kingdom Leopold with the leopold_vermillion model layer, its texture and a 0.5
 * shadow, with nothing added.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelleopold_vermillion;
import net.ixnetix.entity.LeopoldHeartKingdomEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class LeopoldHeartKingdomRenderer extends MobRenderer<LeopoldHeartKingdomEntity, Modelleopold_vermillion<LeopoldHeartKingdomEntity>> {

	/**
	 * This path is shared with LeopoldFinalArcRenderer, so the two differ only in the entity type
	 * they draw.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/leopold_vermillion.png");

	public LeopoldHeartKingdomRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelleopold_vermillion<>(context.bakeLayer(Modelleopold_vermillion.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(LeopoldHeartKingdomEntity entity) {
		return entityTexture;
	}
}
