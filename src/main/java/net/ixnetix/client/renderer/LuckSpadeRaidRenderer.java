/*
 * Draws this entity with the same Luck Voltia model, texture and lightning layer as the
 * reincarnation renderer; only the entity type differs.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.LuckLightningLayer;
import net.ixnetix.client.model.Modelluck_voltia;
import net.ixnetix.entity.LuckSpadeRaidEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class LuckSpadeRaidRenderer extends MobRenderer<LuckSpadeRaidEntity, Modelluck_voltia<LuckSpadeRaidEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/luck_voltia.png");

	public LuckSpadeRaidRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelluck_voltia<>(context.bakeLayer(Modelluck_voltia.LAYER_LOCATION)), 0.5f);
		// The lightning layer is added after the model is built, so it draws on top of the body
		// each frame.
		this.addLayer(new LuckLightningLayer<>(this));
	}

	@Override
	public ResourceLocation getTextureLocation(LuckSpadeRaidEntity entity) {
		return entityTexture;
	}
}
