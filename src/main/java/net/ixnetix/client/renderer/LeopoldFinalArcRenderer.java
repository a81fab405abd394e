/*
 * Renders the Final Arc Leopold with the leopold_vermillion model layer, its texture and a 0.5
 * shadow, adding no layers or render changes.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelleopold_vermillion;
import net.ixnetix.entity.LeopoldFinalArcEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class LeopoldFinalArcRenderer extends MobRenderer<LeopoldFinalArcEntity, Modelleopold_vermillion<LeopoldFinalArcEntity>> {

	/**
	 * LeopoldHeartKingdomRenderer uses this same texture path.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/leopold_vermillion.png");

	public LeopoldFinalArcRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelleopold_vermillion<>(context.bakeLayer(Modelleopold_vermillion.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(LeopoldFinalArcEntity entity) {
		return entityTexture;
	}
}
