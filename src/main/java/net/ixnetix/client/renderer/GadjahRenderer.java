/*
 * Draws the gadjah entity with its own baked model layer and one fixed texture. It uses a 0.5
 * shadow and no extra layers.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelgadjah;
import net.ixnetix.entity.GadjahEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class GadjahRenderer extends MobRenderer<GadjahEntity, Modelgadjah<GadjahEntity>> {
	/**
	 * Every gadjah uses this texture, whatever its state.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/gadjah.png");

	public GadjahRenderer(EntityRendererProvider.Context context) {
		// The geometry comes from Modelgadjah's layer location.
		super(context, new Modelgadjah<GadjahEntity>(context.bakeLayer(Modelgadjah.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(GadjahEntity entity) {
		return this.entityTexture;
	}
}
