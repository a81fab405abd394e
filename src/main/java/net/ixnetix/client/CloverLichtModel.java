/*
 * Poses a Licht model each frame. Every part is reset and the head follows the look angles. A
 * suspended reincarnation entity then gets a scripted crouch-to-standing pose driven by its
 * awakening age. Otherwise a walk cycle is applied, and unless the move is IDLE, a per-move pose
 * is added on top, scaled by a weight that fades in and out.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.model.Modellicht;
import net.ixnetix.entity.LichtElfReincarnationEntity;
import net.ixnetix.entity.LichtEntity;
import net.ixnetix.entity.LichtEntity.Move;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

public final class CloverLichtModel extends Modellicht<LichtEntity> implements ArmedModel {
	private final ModelPart[] limbs = {
			this.Head, this.Body, this.RightArm, this.LeftArm, this.RightLeg, this.LeftLeg
	};

	public CloverLichtModel(ModelPart root) {
		super(root);
	}

	@Override
	public void translateToHand(HumanoidArm arm, PoseStack poseStack) {
		(arm == HumanoidArm.RIGHT ? this.RightArm : this.LeftArm).translateAndRotate(poseStack);
	}

	@Override
	public void setupAnim(final LichtEntity licht, final float walkAnimationPosition, final float walkAnimationSpeed,
			final float ageInTicks, final float netHeadYaw, final float headPitch) {
		// Resetting first is required because the move poses below use += and -=; without it
		// rotations would pile up from frame to frame.
		for (final ModelPart limb : this.limbs) {
			limb.resetPose();
		}

		this.Head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
		this.Head.xRot = headPitch * Mth.DEG_TO_RAD;

		if (licht instanceof LichtElfReincarnationEntity elf && elf.suspended()) {
			final int storedAge = elf.awakeningAge();
			// Adds the partial-tick fraction of ageInTicks so the pose moves smoothly between
			// ticks; a negative stored age pins the pose at its start.
			final float elapsedTicks = storedAge < 0 ? 0 : storedAge + Mth.clamp(ageInTicks - licht.tickCount, 0, 1);
			// The child pose holds at 1 until 42 ticks, then eases to 0 by 65; at 53.5 ticks
			// (53.5-42)/23 = 0.5 and smoothstep gives 0.5.
			final float ChildPose = 1 - (float) Mth.smoothstep(Mth.clamp((elapsedTicks - 42) / 23, 0, 1));
			// Settle is a single sine bump from 58 to 74 ticks, peaking at 66, while wake eases
			// from 0 to 1 between 65 and 82 ticks.
			final float settle = Mth.sin((float) Math.PI * Mth.clamp((elapsedTicks - 58) / 16, 0, 1));
			final float wake = (float) Mth.smoothstep(Mth.clamp((elapsedTicks - 65) / 17, 0, 1));

			this.Head.xRot = 0.4F * (1 - wake) - 0.045F * wake;
			this.Body.xRot = 0.05F * ChildPose + 0.17F * settle;
			this.RightLeg.xRot = -0.28F * ChildPose - 0.32F * settle;
			this.LeftLeg.xRot = 0.17F * ChildPose + 0.2F * settle;

			final float guard = 0.13F + ChildPose * (0.35F + 0.035F * Mth.sin(ageInTicks * 0.06F));
			this.RightArm.zRot = guard;
			this.LeftArm.zRot = -guard;
			this.RightArm.xRot = -0.14F - 0.55F * wake;
			this.LeftArm.xRot = -0.12F + 0.15F * wake;
			this.Body.yRot = 0.18F * wake;
			return;
		}

		final float stride = Mth.cos(walkAnimationPosition * 0.666F) * walkAnimationSpeed;
		this.RightLeg.xRot = stride;
		this.LeftLeg.xRot = -stride;
		this.LeftArm.xRot = stride * 0.68F;
		this.RightArm.xRot = -0.26F - stride * 0.46F;
		this.RightArm.zRot = 0.1F + Mth.sin(ageInTicks * 0.07F) * 0.025F;
		this.LeftArm.zRot = -this.RightArm.zRot;

		final Move move = licht.move();
		if (move == Move.IDLE) {
			return;
		}
		final float age = licht.ageOfMove() + Mth.clamp(ageInTicks - licht.tickCount, 0, 1);
		// Weight fades in over the first ticks and out over the last four; for a 20-tick move it
		// is 1/3 at age 0, 1 from age 2, and (20-18)/4 = 0.5 at age 18.
		final float weight = Mth.clamp(Math.min((age + 1) / 3, (move.duration - age) / 4), 0, 1);
		// Progress runs from 0 to 1 across four ticks, starting one tick before windup; with
		// windup 10 it is (11-10+1)/4 = 0.5 at age 11.
		final float progress = Mth.clamp((age - move.windup + 1) / 4, 0, 1);
		switch (move) {
		case FLASH, SEVER, SWEEP, EDGE, BARRAGE -> {
			// Barrage oscillates the sweep with a cosine of period 8 ticks after windup; the other
			// slashes sweep once from +1 to -1 as progress completes.
			final float follow = move == Move.BARRAGE
					? Mth.cos(Math.max(0, age - move.windup) * (float) Math.PI / 4)
					: 1 - 2 * progress;
			this.RightArm.xRot -= 1.14F * weight;
			this.RightArm.yRot += 1.03F * follow * weight;
			this.RightArm.zRot += 0.55F * weight;
			this.LeftArm.xRot += 0.45F * weight;
			this.Body.yRot += 0.33F * follow * weight;
		}
		case PASSING_CUT -> {
			this.RightArm.xRot -= (1.45F - 0.5F * progress) * weight;
			this.RightArm.yRot += (0.95F - 2.05F * progress) * weight;
			this.LeftArm.xRot -= 0.8F * weight;
			this.LeftArm.zRot -= 0.38F * weight;
			this.Body.yRot += (0.36F - 0.83F * progress) * weight;
			this.Body.xRot += 0.22F * weight;
		}
		case DWELLER_IMPACT -> {
			final float chargeAge = Mth.clamp(age / move.windup, 0, 1);
			this.RightArm.xRot -= (1.1F + 0.72F * chargeAge - 0.28F * progress) * weight;
			this.RightArm.yRot += (0.75F * chargeAge - 1.24F * progress) * weight;
			this.LeftArm.xRot -= (0.65F + 0.55F * chargeAge) * weight;
			this.Body.yRot += (0.48F * chargeAge - 0.9F * progress) * weight;
			this.Body.xRot += (0.16F * progress - 0.08F * chargeAge) * weight;
		}
		case RISING_STRIKE -> {
			this.Body.yRot += (0.64F - 1.45F * progress) * weight;
			this.RightArm.xRot -= (0.62F + 1.33F * progress) * weight;
			this.LeftArm.zRot -= 0.5F * weight;
			this.RightLeg.xRot -= 0.4F * weight;
		}
		case AIR_PURSUIT -> {
			this.Body.xRot += 0.45F * weight;
			this.RightLeg.xRot -= 0.85F * weight;
			this.LeftLeg.xRot += 0.55F * weight;
			this.RightArm.zRot += 0.48F * weight;
		}
		case HEEL_DROP -> {
			// The drop runs from 0 to 1 over 2.5 ticks, starting one tick before windup, lowering
			// the right leg from -2.5 to -0.08 radians at full weight.
			final float drop = Mth.clamp((age - move.windup + 1) / 2.5F, 0, 1);
			this.Body.xRot -= (0.32F - 0.56F * drop) * weight;
			this.RightLeg.xRot -= (2.5F - 2.42F * drop) * weight;
			this.LeftLeg.xRot += 0.72F * weight;
			this.RightArm.zRot += 0.9F * weight;
			this.LeftArm.zRot -= 0.82F * weight;
		}
		case EON -> {
			this.RightArm.xRot += (-2.7F + 2.18F * progress) * weight;
			this.LeftArm.xRot += (-2.4F + 1.9F * progress) * weight;
			this.LeftArm.zRot -= 0.45F * weight;
			this.Body.xRot += (-0.12F + 0.45F * progress) * weight;
		}
		case PARRY, BEAM -> {
			this.RightArm.xRot -= 1.3F * weight;
			this.RightArm.zRot += (move == Move.PARRY ? 0.9F : 0.16F) * weight;
			this.LeftArm.xRot -= 0.65F * weight;
			this.Body.yRot += 0.3F * weight;
		}
		default -> {}
		}
	}

}
