/*
 * Renders Langris Vaude with the Modellangris layer, the langris texture and a 0.5 shadow, adding
 * nothing else.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modellangris;
import net.ixnetix.entity.LangrisVaudeEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class LangrisVaudeRenderer extends MobRenderer<LangrisVaudeEntity, Modellangris<LangrisVaudeEntity>> {
	/**
	 * This is the same path that LangrisSpadeRaidRenderer uses.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/langris.png");

	public LangrisVaudeRenderer(EntityRendererProvider.Context context) {
		super(context, new Modellangris<>(context.bakeLayer(Modellangris.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(LangrisVaudeEntity entity) {
		return entityTexture;
	}
}
