/*
 * Draws Licht entities with a CloverLichtModel baked from the Modellicht layer, one fixed texture,
 * and a layer that renders whatever the entity holds.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.CloverLichtModel;
import net.ixnetix.client.model.Modellicht;
import net.ixnetix.entity.LichtEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class LichtRenderer extends MobRenderer<LichtEntity, CloverLichtModel> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/licht.png");

	public LichtRenderer(EntityRendererProvider.Context context) {
		super(context, new CloverLichtModel(context.bakeLayer(Modellicht.LAYER_LOCATION)), 0.5f);
		// ItemInHandLayer requires an ArmedModel, so CloverLichtModel must supply the hand
		// transforms; the layer draws after the body model each frame.
		this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
	}

	@Override
	public ResourceLocation getTextureLocation(LichtEntity entity) {
		return entityTexture;
	}
}
