/*
 * Draws the Lotus entity with a subclass of its baked model whose pose comes from
 * CloverLotusAnimation each frame, paired with one fixed texture.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.CloverLotusAnimation;
import net.ixnetix.client.model.Modellotus_whomalt;
import net.ixnetix.entity.LotusWhomaltEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class LotusWhomaltRenderer extends MobRenderer<LotusWhomaltEntity, Modellotus_whomalt<LotusWhomaltEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/lotus.png");

	public LotusWhomaltRenderer(EntityRendererProvider.Context context) {
		super(context, new AnimatedLotusModel(context.bakeLayer(Modellotus_whomalt.LAYER_LOCATION)), 0.5f);
	}

	/**
	 * Keeps the baked parts of the base model and changes only how they are posed.
	 */
	private static final class AnimatedLotusModel extends Modellotus_whomalt<LotusWhomaltEntity> {
		private AnimatedLotusModel(ModelPart root) {
			super(root);
		}

		@Override
		public void setupAnim(LotusWhomaltEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
								float netHeadYaw, float headPitch) {
			// The base setupAnim is never called, so every pose change happens inside
			// CloverLotusAnimation.pose, which gets the model and all the animation inputs.
			CloverLotusAnimation.pose(this, entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
		}
	}

	@Override
	public ResourceLocation getTextureLocation(LotusWhomaltEntity entity) {
		return entityTexture;
	}
}
