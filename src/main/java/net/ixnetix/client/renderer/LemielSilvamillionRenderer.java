/*
 * Renders Lemiel with CloverLemielModel baked from the Modellumiere layer. The renderer is typed
 * on Modellumiere, so that subclass fills the model slot, and only the lumiere texture is added.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.CloverLemielModel;
import net.ixnetix.client.model.Modellumiere;
import net.ixnetix.entity.LemielSilvamillionEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class LemielSilvamillionRenderer extends MobRenderer<LemielSilvamillionEntity, Modellumiere<LemielSilvamillionEntity>> {
	/**
	 * The texture is named after the lumiere model, not the entity.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/lumiere.png");

	public LemielSilvamillionRenderer(EntityRendererProvider.Context context) {
		super(context, new CloverLemielModel(context.bakeLayer(Modellumiere.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(LemielSilvamillionEntity entity) {
		return entityTexture;
	}
}
