package net.ixnetix.client.renderer;

import net.ixnetix.entity.MagicKnightEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a patrolling magic knight on the player model with its own skin; the humanoid renderer adds the held items.
 */
public class MagicKnightRenderer extends HumanoidMobRenderer<MagicKnightEntity, HumanoidModel<MagicKnightEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/magic_knight.png");

	public MagicKnightRenderer(EntityRendererProvider.Context context) {
		super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(MagicKnightEntity entity) {
		return entityTexture;
	}
}
