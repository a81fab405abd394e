/*
 * Draws the dummy through the vanilla humanoid mob renderer using the baked PLAYER layer, so its
 * texture must follow the player skin layout.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.entity.DummyEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the training dummy on the player model with its own skin.
 */
public class DummyRenderer extends HumanoidMobRenderer<DummyEntity, HumanoidModel<DummyEntity>> {
	/**
	 * Parsed once; every dummy shares this texture.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/dummy.png");

	public DummyRenderer(EntityRendererProvider.Context context) {
		// 0.5f is the shadow radius in blocks.
		super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(DummyEntity entity) {
		return entityTexture;
	}
}
