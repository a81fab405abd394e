/*
 * Animates a biped mob model each frame by setting walk and idle motion first. Then, while the
 * entity reports a cast pose, it blends the arms, body and cloak toward that pose's targets over a
 * window of ticks around the entity's cast release tick. The renderer bakes the layer into a
 * private subclass, so its setupAnim is the one the model uses.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelsecre_swallowtail;
import net.ixnetix.entity.SecreSwallowtailEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class SecreSwallowtailRenderer extends MobRenderer<SecreSwallowtailEntity, Modelsecre_swallowtail<SecreSwallowtailEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/secre_swallowtail.png");

	public SecreSwallowtailRenderer(EntityRendererProvider.Context context) {
		super(context, new SecreSwallowtailModel(context.bakeLayer(Modelsecre_swallowtail.LAYER_LOCATION)), 0.5f);
	}

	@Override
	public ResourceLocation getTextureLocation(SecreSwallowtailEntity entity) {
		return entityTexture;
	}

	private static final class SecreSwallowtailModel extends Modelsecre_swallowtail<SecreSwallowtailEntity> {
		private SecreSwallowtailModel(ModelPart root) {
			super(root);
		}

		@Override
		public void setupAnim(SecreSwallowtailEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
		                      float netHeadYaw, float headPitch) {
			float breathe = Mth.sin(ageInTicks * 0.13F);
			float walk = Mth.cos(limbSwing * 0.6662F) * limbSwingAmount;
			this.Head.yRot = Math.clamp(netHeadYaw, -75.0F, 75.0F) * (float) (Math.PI / 180.0);
			this.Head.xRot = Math.clamp(headPitch, -60.0F, 60.0F) * (float) (Math.PI / 180.0);
			this.RightLeg.xRot = walk * 0.9F;
			this.LeftLeg.xRot = -walk * 0.9F;
			this.RightArm.xRot = -walk * 0.62F + breathe * 0.035F;
			this.LeftArm.xRot = walk * 0.62F - breathe * 0.035F;
			// Arm yaw is zeroed here so arms() can scale its yaw targets by blend alone, which
			// equals a lerp from zero.
			this.LeftArm.yRot = this.RightArm.yRot = 0.0F;
			this.RightArm.zRot = 0.09F;
			this.LeftArm.zRot = -0.09F;
			this.Body.yRot = walk * 0.1F;
			this.Cloak.xRot = -0.05F - limbSwingAmount * 0.18F + breathe * 0.025F;
			this.Cloak.yRot = this.Body.yRot * 0.7F;
			SecreSwallowtailEntity.CastPose pose = entity.castPose();
			if (pose == SecreSwallowtailEntity.CastPose.NONE) {
				return;
			}
			int windup = switch (pose) {
				case HEAL -> 14;
				case PROTECT -> 18;
				case BIND -> 12;
				// This case can't be reached after the early return, but the switch expression
				// still has to cover every enum constant.
				case NONE -> 0;
			};
			// Ticks relative to the release tick, negative before it; vanilla passes ageInTicks as
			// tickCount plus partial tick, so the last two terms leave only the partial-tick
			// fraction.
			float local = entity.level().getGameTime() - entity.castReleaseTick() + ageInTicks - entity.tickCount;
			// Rises over the five ticks from local = -windup, holds at 1, then falls over ten
			// ticks after release; for HEAL it is 0 at -14, 1 from -9 to 0, 0.5 at 5 and 0 at 10.
			float blend = smooth((local + windup) / 5.0F) * (1.0F - smooth(local / 10.0F));
			// Goes from 0 six ticks before release to 1 one tick after, pushing the arms further
			// out at the moment of casting.
			float extend = smooth((local + 6.0F) / 7.0F);
			switch (pose) {
				case HEAL -> arms(blend, -0.85F - 0.55F * extend, -0.54F, -0.37F, 0.34F, 0.26F, -0.34F);
				case PROTECT -> arms(blend, -1.0F - 0.55F * extend, -1.0F - 0.34F * extend, -0.20F, 0.30F, 0.43F, -0.46F);
				case BIND -> arms(blend, -0.7F - 0.95F * extend, -0.7F - 0.95F * extend, 0.31F - 0.6F * extend, -0.31F + 0.6F * extend, 0.36F, -0.36F);
				default -> {}
			}
			// HEAL twists the body to -0.13, while the other poses straighten it toward 0.
			this.Body.yRot = Mth.lerp(blend, this.Body.yRot, pose == SecreSwallowtailEntity.CastPose.HEAL ? -0.13F : 0.0F);
			this.Cloak.xRot -= 0.14F * blend * extend;
		}

		private void arms(float blend, float rightPitch, float leftPitch, float rightYaw, float leftYaw, float rightRoll, float leftRoll) {
			this.RightArm.xRot = Mth.lerp(blend, this.RightArm.xRot, rightPitch);
			this.LeftArm.xRot = Mth.lerp(blend, this.LeftArm.xRot, leftPitch);
			this.RightArm.yRot = blend * rightYaw;
			this.LeftArm.yRot = blend * leftYaw;
			this.RightArm.zRot = Mth.lerp(blend, this.RightArm.zRot, rightRoll);
			this.LeftArm.zRot = Mth.lerp(blend, this.LeftArm.zRot, leftRoll);
		}

		/**
		 * Smoothstep of the clamped step: 0.5 gives 0.5, 0.25 gives about 0.156, and anything
		 * outside 0 to 1 sticks at the ends.
		 */
		private static float smooth(float step) {
			float t = Mth.clamp(step, 0.0F, 1.0F);
			return t * t * (3.0F - 2.0F * t);
		}
	}
}
