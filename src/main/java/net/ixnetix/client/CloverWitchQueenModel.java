/*
 * Animates the witch queen every frame. Poses are reset, then the head look, walking legs,
 * half-strength counter-swinging arms and idle arm sway are set, and the entity's combat action
 * overrides the arms.
 */
package net.ixnetix.client;

import net.ixnetix.client.model.Modelwitch_queen;
import net.ixnetix.entity.WitchQueenEntity;
import net.minecraft.client.model.geom.ModelPart;

public final class CloverWitchQueenModel extends Modelwitch_queen<WitchQueenEntity> {
	public CloverWitchQueenModel(ModelPart root) {
		super(root);
	}

	@Override
	public void setupAnim(WitchQueenEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// Resetting first keeps the combat overrides from one frame from carrying into the next.
		Waist.getAllParts().forEach(ModelPart::resetPose);
		RightLeg.resetPose();
		LeftLeg.resetPose();
		Head.yRot = netHeadYaw * 3.1415927F / 180.0F;
		Head.xRot = headPitch * 3.1415927F / 180.0F;
		RightLeg.xRot = (float) Math.cos(limbSwing * 0.6662) * limbSwingAmount * 0.7F;
		LeftLeg.xRot = -RightLeg.xRot;
		RightArm.xRot = -RightLeg.xRot * 0.5F;
		LeftArm.xRot = -LeftLeg.xRot * 0.5F;
		RightArm.zRot = 0.05F + (float) Math.sin(ageInTicks * 0.07) * 0.035F;
		LeftArm.zRot = -RightArm.zRot;
		int action = entity.combatAction();
		if (action > 0) {
			RightArm.xRot = -1.25F;
			LeftArm.xRot = action == 1 ? -0.5F : -1.25F;
		}
		if (action == 2) {
			RightArm.zRot = 0.55F;
			LeftArm.zRot = -0.55F;
		}
		if (action == 4) {
			// The swing follows attackTime. At 0 the arm sits at -1.6, and at 0.5 it reaches -0.1
			// with the waist turned 0.35.
			RightArm.xRot = -1.6F + (float) Math.sin(this.attackTime * Math.PI) * 1.5F;
			Waist.yRot = (float) Math.sin(this.attackTime * Math.PI) * 0.35F;
		}
	}
}
