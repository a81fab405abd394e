/*
 * Animates the Patry model from scratch each frame. It resets every part, then applies head look,
 * walking swing, idle arm sway and cloak motion. Combat action codes 1–4 then override the arm or
 * body poses. After that, an idle sword grip and the attack swing are layered on top.
 */
package net.ixnetix.client;

import net.ixnetix.client.model.Modelpatry;
import net.ixnetix.entity.PatryEntity;
import net.ixnetix.init.CloverGravityItems;
import net.minecraft.client.model.geom.ModelPart;

public final class CloverPatryModel extends Modelpatry<PatryEntity> {
	public CloverPatryModel(ModelPart root) {
		super(root);
	}

	@Override
	public void setupAnim(PatryEntity entity, float swing, float amount, float age, float yaw, float pitch) {
		for (ModelPart part : new ModelPart[]{Head, Body, RightArm, LeftArm, RightLeg, LeftLeg, Cloak})
			part.getAllParts().forEach(ModelPart::resetPose);
		// Yaw and pitch arrive in degrees and are converted to radians.
		Head.yRot = yaw * (float) Math.PI / 180;
		Head.xRot = pitch * (float) Math.PI / 180;
		// At a full stride (amount 1) with swing 0, the right leg is at 1 and the left at -1. The
		// arms swing opposite at 0.65 times that.
		RightLeg.xRot = (float) Math.cos(swing * .6662) * amount;
		LeftLeg.xRot = -RightLeg.xRot;
		RightArm.xRot = -RightLeg.xRot * .65f;
		LeftArm.xRot = -LeftLeg.xRot * .65f;
		RightArm.zRot = .06f + (float) Math.sin(age * .09) * .035f;
		LeftArm.zRot = -RightArm.zRot;
		Cloak.xRot = .03f + amount * .16f + (float) Math.sin(age * .06) * .025f;
		int action = entity.combatAction();
		if (action == 1) {
			RightArm.xRot = -1.4f;
			LeftArm.xRot = -1.1f;
			RightArm.zRot = .35f;
			LeftArm.zRot = -.35f;
		}
		if (action == 2) {
			RightArm.xRot = -1.65f;
			LeftArm.xRot = -.7f;
		}
		if (action == 3) {
			RightArm.xRot = -.9f;
			LeftArm.xRot = -.9f;
			RightArm.zRot = -.3f;
			LeftArm.zRot = .3f;
		}
		if (action == 4) {
			Body.xRot = .15f;
			RightArm.xRot = .6f;
			LeftArm.xRot = .6f;
		}
		// This applies only when no combat action is set. It damps the walking swing to 35% and
		// lifts the arm by 0.52.
		if (entity.getMainHandItem().is(CloverGravityItems.LEMIEL_LIGHT_SWORD.get()) && action == 0)
			RightArm.xRot = RightArm.xRot * .35f - .52f;
		if (attackTime > 0) {
			// The swing peaks at attackTime 0.5, where sin(π/2) = 1 gives -1.3 on the arm and a
			// body turn of 0.2.
			RightArm.xRot -= Math.sin(attackTime * Math.PI) * 1.3f;
			Body.yRot = (float) Math.sin(attackTime * Math.PI) * .2f;
		}
	}
}
