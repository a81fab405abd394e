/*
 * Draws the final-arc fuegoleon with the shared model and texture. It adds the spirit-dive layer,
 * which places armour and flame shapes on top while that state is active.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelfuegoleon;
import net.ixnetix.entity.FuegoleonFinalArcEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class FuegoleonFinalArcRenderer extends MobRenderer<FuegoleonFinalArcEntity, Modelfuegoleon<FuegoleonFinalArcEntity>> {
	/**
	 * The base texture is fixed. The spirit-dive look comes only from the added layer.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/fuegoleon.png");

	public FuegoleonFinalArcRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelfuegoleon<FuegoleonFinalArcEntity>(context.bakeLayer(Modelfuegoleon.LAYER_LOCATION)), 0.5f);
		// The layer is built with this renderer, so it reads the posed fuegoleon model from it.
		addLayer(new FuegoleonSpiritDiveLayer(this));
	}

	@Override
	public ResourceLocation getTextureLocation(FuegoleonFinalArcEntity entity) {
		return this.entityTexture;
	}
}
