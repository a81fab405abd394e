/*
 * Renders a mob with a model whose pose is rebuilt every frame: the head follows look angles, the
 * legs swing with walking, and the arms and spine react to the attack swing. While the mob is
 * aggressive the right arm is held raised instead of swinging.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.Modelcorpse_four_jimmy;
import net.ixnetix.entity.No4JimmyEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class No4JimmyRenderer extends MobRenderer<No4JimmyEntity, Modelcorpse_four_jimmy<No4JimmyEntity>> {

	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/corpse_four_jimmy.png");

	public No4JimmyRenderer(EntityRendererProvider.Context context) {
		super(context, new Modelcorpse_four_jimmy<>(context.bakeLayer(Modelcorpse_four_jimmy.LAYER_LOCATION)) {
			@Override
			public void setupAnim(No4JimmyEntity entity, float limb, float speed, float age, float yaw, float pitch) {
				Head.resetPose();
				Head.yRot += (float) Math.toRadians(yaw);
				Head.xRot += (float) Math.toRadians(pitch);

				RightArm.resetPose();
				LeftArm.resetPose();
				RightLeg.resetPose();
				LeftLeg.resetPose();
				float gait = (float) Math.cos(limb * 0.67F) * speed;
				RightLeg.xRot += gait;
				LeftLeg.xRot -= gait;

				RightForearm.resetPose();
				LeftForearm.resetPose();
				Spine.resetPose();
				// sin(π·x) turns the 0-to-1 attack progress into a bump: 0 at the start and end, 1
				// at the midpoint, so the forearm dips by 0.48 at mid-swing.
				float strike = (float) Math.sin(Math.PI * entity.getAttackAnim(age - entity.tickCount));
				RightForearm.xRot -= 0.48F * strike;
				Spine.zRot += 0.06F * (float) Math.sin(age * 0.14) + 0.09F * strike;
				// The left forearm keeps a base bend of 0.24 that deepens by up to 0.22 with
				// walking speed.
				LeftForearm.xRot -= 0.24F + 0.22F * speed;
				LeftArm.xRot += gait * 0.55F;
				// When aggressive, the right arm is held at 1.55 radians plus up to 0.22 more
				// during a swing; otherwise it swings with the gait opposite the left arm.
				RightArm.xRot -= entity.isAggressive() ? 1.55F + 0.22F * entity.getAttackAnim(age - entity.tickCount) : gait * 0.55F;
			}
		}, 0.5F);
	}

	@Override
	public ResourceLocation getTextureLocation(No4JimmyEntity entity) {
		return entityTexture;
	}
}
