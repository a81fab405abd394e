/*
 * Renders the luck voltia mob with a model baked from Modelluck_voltia.LAYER_LOCATION, one fixed
 * texture and a 0.5 shadow radius, then adds a LuckLightningLayer that draws after the body on
 * each frame.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.LuckLightningLayer;
import net.ixnetix.client.model.Modelluck_voltia;
import net.ixnetix.entity.LuckVoltiaEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class LuckVoltiaRenderer extends MobRenderer<LuckVoltiaEntity, Modelluck_voltia<LuckVoltiaEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/luck_voltia.png");

	public LuckVoltiaRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelluck_voltia<LuckVoltiaEntity>(context.bakeLayer(Modelluck_voltia.LAYER_LOCATION)), 0.5f);
		// The layer receives this renderer as its parent, so it works with the same model instance
		// this renderer poses.
		this.addLayer(new LuckLightningLayer<>(this));
	}

	@Override
	public ResourceLocation getTextureLocation(LuckVoltiaEntity entity) {
		return entityTexture;
	}
}
