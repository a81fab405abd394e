/*
 * Renders the Spade raid Langris with the Modellangris layer, the langris texture and a 0.5
 * shadow, adding no layers or render changes.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modellangris;
import net.ixnetix.entity.LangrisSpadeRaidEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class LangrisSpadeRaidRenderer extends MobRenderer<LangrisSpadeRaidEntity, Modellangris<LangrisSpadeRaidEntity>> {
	/**
	 * LangrisVaudeRenderer uses this same texture path with the same model layer.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/langris.png");

	public LangrisSpadeRaidRenderer(EntityRendererProvider.Context context) {
		super(context, new Modellangris<>(context.bakeLayer(Modellangris.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(LangrisSpadeRaidEntity entity) {
		return entityTexture;
	}
}
