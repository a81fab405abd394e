/*
 * Supplies the client renderer for the entrance exam examiner. The constructor bakes the player
 * model layer into a humanoid model with a half-block shadow, and the texture lookup returns one
 * fixed skin, so every examiner looks the same.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.entity.EntranceExamMagicKnightEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the entrance exam examiner on the player model with its own skin.
 */
public class EntranceExamMagicKnightRenderer extends HumanoidMobRenderer<EntranceExamMagicKnightEntity, HumanoidModel<EntranceExamMagicKnightEntity>> {
	/**
	 * Parsed once per renderer and returned for every examiner, whatever the entity's state.
	 */
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/entrance_exam_magic_knight.png");

	public EntranceExamMagicKnightRenderer(EntityRendererProvider.Context context) {
		super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(EntranceExamMagicKnightEntity entity) {
		return entityTexture;
	}
}
