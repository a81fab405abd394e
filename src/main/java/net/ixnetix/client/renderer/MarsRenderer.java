/*
 * Draws the Mars mob either as its normal animated model or, when controller returns null and
 * titanVisual is set, as a titan mesh with a shrunken copy of the model above it.
 * AnimatedMarsModel supplies the pose: head tracking always, then walking, breathing, attack swing
 * and casting or phoenix arm poses unless CloverRestraintGate blocks the entity. After either
 * branch a phoenix robe is drawn while phoenixTicks is positive and the mob is alive and visible.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverPhoenixRobeVisual;
import net.ixnetix.client.CloverPuppetAvatarClient;
import net.ixnetix.client.MarsNemeanLayer;
import net.ixnetix.client.mineral.HeavyArmoredTitanMesh;
import net.ixnetix.client.model.ModelMars;
import net.ixnetix.entity.MarsEntity;
import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class MarsRenderer extends MobRenderer<MarsEntity, ModelMars<MarsEntity>> {
	private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/mars.png");

	private static final class AnimatedMarsModel extends ModelMars<MarsEntity> {
		AnimatedMarsModel(ModelPart root) { super(root); }

		@Override
		public void setupAnim(MarsEntity e, float ls, float la, float t, float yaw, float pitch) {
			// Every part is reset first because later lines set only some angles; without this,
			// rotations from the previous entity or frame would carry over.
			this.Waist.getAllParts().forEach(ModelPart::resetPose);
			this.Head.yRot = yaw * (float)Math.PI / 180F;
			this.Head.xRot = pitch * (float)Math.PI / 180F;
			// A blocked entity keeps only the head tracking set above, and its limbs stay in the
			// reset pose.
			if (CloverRestraintGate.blocked(e)) return;
			// The legs swing opposite each other and each arm follows the opposite-side leg at
			// 80%; with la 1 and a cosine of 1, the left leg gets 1.3 radians and the right arm
			// 1.04.
			this.Left_Leg.xRot = (float)Math.cos(ls * 0.6662) * 1.30F * la;
			this.Right_Leg.xRot = -this.Left_Leg.xRot;
			this.Right_Arm.xRot = this.Left_Leg.xRot * 0.80F;
			this.Left_Arm.xRot = this.Right_Leg.xRot * 0.80F;
			float breath = (float)Math.sin(t * 0.08) * 0.025F;
			this.Right_Arm.zRot = 0.045F + breath;
			this.Left_Arm.zRot = -0.045F - breath;
			// ageInTicks minus tickCount leaves the partial tick. The arc peaks at swing 0.25,
			// where sqrt gives 0.5 and sin(0.5π) is 1, lowering Right_Arm xRot by 1.9 and turning
			// the waist -0.25.
			float swing = e.getAttackAnim(t - e.tickCount);
			if (swing > 0.0F) {
				float arc = (float)Math.sin(Math.sqrt(swing) * Math.PI);
				this.Right_Arm.xRot -= arc * 1.90F;
				this.Waist.yRot = -arc * 0.25F;
			}
			// Casting overwrites the arm x angles outright, discarding walk and swing, while the
			// phoenix branch only widens the arm z angles.
			if (e.casting()) {
				this.Right_Arm.xRot = -1.4F + breath;
				this.Left_Arm.xRot = -0.9F - breath;
				this.Right_Arm.yRot = -0.25F;
				this.Left_Arm.yRot = 0.25F;
			} else if (e.phoenixTicks() > 0) {
				this.Right_Arm.zRot = 0.30F + breath;
				this.Left_Arm.zRot = -0.30F - breath;
			}
		}
	}

	public MarsRenderer(EntityRendererProvider.Context context) {
		super(context, new AnimatedMarsModel(context.bakeLayer(ModelMars.LAYER_LOCATION)), 0.5f);
		this.addLayer(new MarsNemeanLayer(this, context));
	}

	@Override
	public ResourceLocation getTextureLocation(MarsEntity entity) {
		return entityTexture;
	}

	@Override
	public void render(MarsEntity entity, float yaw, float partial, PoseStack poseStack, MultiBufferSource bufferSource, int light) {
		// In the titan branch the mesh gets its own body-yaw rotation and a scale of getScale()/3,
		// e.g. 1.5 for a scale of 4.5, with walk speed capped at 1.
		if (CloverPuppetAvatarClient.controller(entity) == null && entity.titanVisual()) {
			poseStack.pushPose();
			poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot)));
			float scale = entity.getScale() / 3f;
			poseStack.scale(scale, scale, scale);
			HeavyArmoredTitanMesh.render(bufferSource, poseStack, entity.walkAnimation.position(partial),
					Math.min(1f, entity.walkAnimation.speed(partial)), entity.getAttackAnim(partial));
			poseStack.popPose();
			// A fresh push drops the titan rotation, so super.render applies its own transforms to
			// a model raised by 4.35 and scaled to 0.22.
			poseStack.pushPose();
			poseStack.translate(0.0, 4.35, 0.0);
			poseStack.scale(0.22f, 0.22f, 0.22f);
			super.render(entity, yaw, partial, poseStack, bufferSource, light);
			poseStack.popPose();
		} else super.render(entity, yaw, partial, poseStack, bufferSource, light);
		// The robe gets its own pushed pose, turned by the interpolated body yaw and sized by the
		// full entity scale, with tickCount plus partial as its time.
		if (entity.phoenixTicks() > 0 && entity.isAlive() && !entity.isInvisible()) {
			poseStack.pushPose();
			poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot)));
			float scale = entity.getScale();
			poseStack.scale(scale, scale, scale);
			CloverPhoenixRobeVisual.render(poseStack, bufferSource, entity.tickCount + partial, entity.phoenixTicks());
			poseStack.popPose();
		}
	}

}
