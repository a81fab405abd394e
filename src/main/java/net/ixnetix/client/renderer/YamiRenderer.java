/*
 * Renders YamiEntity mobs with the Modelyami model, a 0.5f shadow and one fixed texture.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelyami;
import net.ixnetix.entity.YamiEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class YamiRenderer extends MobRenderer<YamiEntity, Modelyami<YamiEntity>> {
	/**
	 * Parsed once per renderer from namespace ixnetix and the textures/entities path, then reused
	 * for every frame.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/yami.png");

	public YamiRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelyami<>(context.bakeLayer(Modelyami.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(YamiEntity entity) {
		// Every YamiEntity gets this same texture, whatever its state.
		return entityTexture;
	}
}
