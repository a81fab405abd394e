/*
 * Defines one looping keyframe animation that swings a chain of model bones named tail2 through
 * tail10, each through its own rotation and position curve over a cycle of just over ten seconds.
 * The animation is built once, during class initialisation, and stored in a single static field
 * that client model code can read and play. Each bone gets two channels, one for rotation in
 * degrees and one for position offset, and every keyframe interpolates linearly. Each channel ends
 * at ten seconds on the same value it starts with at zero, so the loop wraps without a visible
 * jump.
 */
package net.ixnetix.client;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds only the static animation constant, which is built when the class is first loaded and
 * shared by every reader.
 */
public final class CloverDevilTailAnimation {

	/**
	 * The length of 10.0417 seconds runs past the last keyframe at 10, so the library holds each
	 * bone at its final value for that last 0.0417 seconds. That value equals the start pose, so
	 * the hold reads as a brief pause before the loop restarts. Between two keyframes the value is
	 * a straight blend. For tail5 rotation, halfway between 0.75 s and 1.5 s (1.125 s), Y moves
	 * from -1 to 6 degrees and reaches 2.5, while X moves from 0 to -10 and reaches -5. The
	 * builder keeps both channels added under the same bone name, and they drive different
	 * targets. A name with no matching part in the model is skipped rather than failing. Keyframes
	 * in each channel must stay in ascending time order, because the library searches them by
	 * time. degreeVec converts degrees to radians. posVec flips the sign of Y, so a positive Y
	 * here moves the part the opposite way from a raw Y offset.
	 */
	public static final AnimationDefinition tail = AnimationDefinition.Builder.withLength(10.0417F).looping()
		.addAnimation("tail2", new AnimationChannel(AnimationChannel.Targets.ROTATION,
			new Keyframe(0.0F, KeyframeAnimations.degreeVec(-15F, -11F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.75F, KeyframeAnimations.degreeVec(-6.4091F, 17.0257F, -7.5406F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.2917F, KeyframeAnimations.degreeVec(1.2237F, 22.8163F, -8.3385F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2F, KeyframeAnimations.degreeVec(-7.6681F, 36.8792F, -10.2763F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(3F, KeyframeAnimations.degreeVec(-8.8044F, 45.7872F, -11.9917F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(4F, KeyframeAnimations.degreeVec(-13.8044F, 45.7872F, -11.9917F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.degreeVec(-12.1468F, -37.7442F, 5.502F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(6F, KeyframeAnimations.degreeVec(-15.7931F, -52.3127F, 10.6128F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(8F, KeyframeAnimations.degreeVec(-14.5288F, -48.4516F, 8.9725F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.degreeVec(-15F, -11F, 0F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail2", new AnimationChannel(AnimationChannel.Targets.POSITION,
			new Keyframe(0.0F, KeyframeAnimations.posVec(-0.1F, -0.2F, -0.3F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.75F, KeyframeAnimations.posVec(0.2F, -0.1F, -0.3F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(4F, KeyframeAnimations.posVec(0.7F, -0.1F, -0.3F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.posVec(-0.4F, -0.1F, -0.6F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(6F, KeyframeAnimations.posVec(-0.4F, -0.1F, -0.9F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.posVec(-0.1F, -0.2F, -0.3F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail3", new AnimationChannel(AnimationChannel.Targets.ROTATION,
			new Keyframe(0F, KeyframeAnimations.degreeVec(-9.5715F, -25.8827F, 1.5587F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.75F,  KeyframeAnimations.degreeVec(-8.9538F, -16.0123F, -0.1627F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.2917F, KeyframeAnimations.degreeVec(-13.8713F, -13.4181F, -0.5728F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2F,  KeyframeAnimations.degreeVec(-8.671F, -7.118F, -1.5687F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(3F,  KeyframeAnimations.degreeVec(-8.6335F, 4.7464F, -3.3711F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(4F,  KeyframeAnimations.degreeVec(-8.6169F, -3.1634F, -2.1722F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.degreeVec(-1.6310F, 8.7666F, -3.2412F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(6F, KeyframeAnimations.degreeVec(-1.6154F, 3.7686F, -3.0988F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(8F, KeyframeAnimations.degreeVec(-1.6494F, -12.225F, -2.6433F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.degreeVec(-9.5715F, -25.8827F, 1.5587F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail3", new AnimationChannel(AnimationChannel.Targets.POSITION,
			new Keyframe(0.0F, KeyframeAnimations.posVec(-0.3F, 0.0F, -0.3F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.75F, KeyframeAnimations.posVec(-0.3F, -0.1F, -0.3F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.2917F, KeyframeAnimations.posVec(-0.21F, -0.1F, -0.3F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2F, KeyframeAnimations.posVec(0F, -0.1F, -0.3F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.posVec(0.1F, 0.0F, -0.3F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(8F, KeyframeAnimations.posVec(-0.1F, 0.0F, -0.3F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.posVec(-0.3F, 0.0F, -0.3F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail4", new AnimationChannel(AnimationChannel.Targets.ROTATION,
			new Keyframe(0F, KeyframeAnimations.degreeVec(-9F, -12F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.75F, KeyframeAnimations.degreeVec(-0.9819F, -5.0010F, -0.1223F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2F, KeyframeAnimations.degreeVec(-1.0228F, 16.9957F, -0.5069F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(3F, KeyframeAnimations.degreeVec(-1.1078F, 27.9938F, -0.7279F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(4F, KeyframeAnimations.degreeVec(-1.0228F, 16.9957F, -0.5069F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.degreeVec(-1.4079F, 45.9896F, -1.2206F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(6F, KeyframeAnimations.degreeVec(-1.1183F, 28.9936F, -0.75F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(7F, KeyframeAnimations.degreeVec(-0.9855F, 6.9972F, -0.328F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(8F, KeyframeAnimations.degreeVec(-1F, -12F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.degreeVec(-9F, -12F, 0F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail4", new AnimationChannel(AnimationChannel.Targets.POSITION,
			new Keyframe(0.0F, KeyframeAnimations.posVec(-0.2F, -0.1F, -0.4F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.75F, KeyframeAnimations.posVec(-0.1F, 0.0F, -0.4F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2F, KeyframeAnimations.posVec(0.3F, 0.0F, -0.4F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(3F, KeyframeAnimations.posVec(0.4F, 0.0F, -0.4F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.posVec(0.7F, 0.0F, -0.4F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(6F, KeyframeAnimations.posVec(0.5F, 0.0F, -0.4F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(7F, KeyframeAnimations.posVec(0.1F, 0.0F, -0.4F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(8F, KeyframeAnimations.posVec(-0.1F, 0.0F, -0.4F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.posVec(-0.2F, -0.1F, -0.4F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail5", new AnimationChannel(AnimationChannel.Targets.ROTATION,
			new Keyframe(0F, KeyframeAnimations.degreeVec(0F, -14F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.75F, KeyframeAnimations.degreeVec(0F, -1F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.5F,  KeyframeAnimations.degreeVec(-10F, 6F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2F, KeyframeAnimations.degreeVec(0F, 23F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(3F, KeyframeAnimations.degreeVec(0F, 32F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(4F, KeyframeAnimations.degreeVec(0F, 16F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.degreeVec(0F, 50F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(6F, KeyframeAnimations.degreeVec(0F, 29F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(7F, KeyframeAnimations.degreeVec(0F, 13F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(8F, KeyframeAnimations.degreeVec(0F, -7F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.degreeVec(0F, -14F, 0F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail5", new AnimationChannel(AnimationChannel.Targets.POSITION,
			new Keyframe(0F, KeyframeAnimations.posVec(0.1F, 0.0F, -0.6F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.5F, KeyframeAnimations.posVec(0.1F, -0.1F, -0.28F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2F,  KeyframeAnimations.posVec(0.1F, 0.0F, -0.1F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F,  KeyframeAnimations.posVec(0.2F, 0.1F, -0.3F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.posVec(0.1F, 0.0F, -0.6F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail6", new AnimationChannel(AnimationChannel.Targets.ROTATION,
			new Keyframe(0F, KeyframeAnimations.degreeVec(0F, -19F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.75F, KeyframeAnimations.degreeVec(0F, -10F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.5F, KeyframeAnimations.degreeVec(6F, -2.4167F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2F, KeyframeAnimations.degreeVec(0F, 16F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(3F, KeyframeAnimations.degreeVec(11F, 8F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(4F, KeyframeAnimations.degreeVec(2.9077F, 3.0910F, -0.9543F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.degreeVec(3.1116F, 21.0666F, 0.0083F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(6F, KeyframeAnimations.degreeVec(2.9934F, 14.0765F, -0.3825F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(7F, KeyframeAnimations.degreeVec(2.9038F, -0.9039F, -1.1570F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(8F, KeyframeAnimations.degreeVec(3.1290F, -21.8755F, -2.2780F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.degreeVec(0F, -19F, 0F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail6", new AnimationChannel(AnimationChannel.Targets.POSITION,
			new Keyframe(0F, KeyframeAnimations.posVec(-0.2F, 0.0F, -0.6F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2F, KeyframeAnimations.posVec(0.1F, 0.1F, -0.6F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(3F,  KeyframeAnimations.posVec(0.1F, 0.2F, -0.6F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(4F,  KeyframeAnimations.posVec(0.1F, 0.1F, -0.6F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.posVec(0.3F, 0.1F, -0.2F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(6F,  KeyframeAnimations.posVec(0.1F, 0.1F, -0.2F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(7F,  KeyframeAnimations.posVec(-0.1F, 0.1F, -0.2F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(8F,  KeyframeAnimations.posVec(-0.4F, 0.1F, -0.2F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.posVec(-0.2F, 0.0F, -0.6F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail7", new AnimationChannel(AnimationChannel.Targets.ROTATION,
			new Keyframe(0F, KeyframeAnimations.degreeVec(0F, -38F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.75F, KeyframeAnimations.degreeVec(0F, -18F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.5F, KeyframeAnimations.degreeVec(12.1835F, -13.1614F, 0.7534F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2.5417F, KeyframeAnimations.degreeVec(-6.2282F, -1.4105F, 2.5832F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(3F,  KeyframeAnimations.degreeVec(-1.2452F, 9.5870F, 2.3456F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(4F,  KeyframeAnimations.degreeVec(-1.2386F, 7.5874F, 2.3894F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.degreeVec(-1.3032F, 19.5845F, 2.1161F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(7F,  KeyframeAnimations.degreeVec(-1.2290F, 2.5886F, 2.4975F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(8F,  KeyframeAnimations.degreeVec(-1.3379F, -23.4051F, 3.0845F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.degreeVec(0F, -38F, 0F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail7", new AnimationChannel(AnimationChannel.Targets.POSITION,
			new Keyframe(0F, KeyframeAnimations.posVec(-0.4F, 0.0F, -0.5F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.75F, KeyframeAnimations.posVec(-0.2F, 0.1F, -0.5F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.5F, KeyframeAnimations.posVec(-0.14F, 0.14F, -0.41F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2.5417F,  KeyframeAnimations.posVec(0.0F, -0.1F, -0.2F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(3F,  KeyframeAnimations.posVec(0.2F, 0.0F, -0.2F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.posVec(0.3F, 0.0F, -0.2F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(6F,  KeyframeAnimations.posVec(0.3F, 0.0F, -0.2F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(7F,  KeyframeAnimations.posVec(0.0F, 0.0F, -0.2F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(8F,  KeyframeAnimations.posVec(-0.2F, 0.0F, -0.2F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.posVec(-0.4F, 0.0F, -0.5F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail8", new AnimationChannel(AnimationChannel.Targets.ROTATION,
			new Keyframe(0F, KeyframeAnimations.degreeVec(0F, -23F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.75F, KeyframeAnimations.degreeVec(0F, -8F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.5F, KeyframeAnimations.degreeVec(15F, -3.0417F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2.5417F, KeyframeAnimations.degreeVec(0F, 9F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(3F,  KeyframeAnimations.degreeVec(0F, 13F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F,  KeyframeAnimations.degreeVec(0F, 17F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(6F,  KeyframeAnimations.degreeVec(0F, 13F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(7F,  KeyframeAnimations.degreeVec(0F, -31F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.degreeVec(0F, -23F, 0F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail8", new AnimationChannel(AnimationChannel.Targets.POSITION,
			new Keyframe(0F, KeyframeAnimations.posVec(-0.3F, 0.0F, -0.5F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.75F, KeyframeAnimations.posVec(-0.2F, 0.0F, -0.5F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.5F, KeyframeAnimations.posVec(-0.14F, 0.2F, -0.5F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2.5417F,  KeyframeAnimations.posVec(0.0F, 0.0F, -0.5F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(3F,  KeyframeAnimations.posVec(0.0F, 0.1F, -0.8F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.posVec(0.2F, 0.1F, -0.2F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(7F,  KeyframeAnimations.posVec(-0.4F, 0.1F, -0.2F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.posVec(-0.3F, 0.0F, -0.5F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail9", new AnimationChannel(AnimationChannel.Targets.ROTATION,
			new Keyframe(0F, KeyframeAnimations.degreeVec(0F, -28F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.75F, KeyframeAnimations.degreeVec(-3.8249F, -1.5446F, 13.5811F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.5F, KeyframeAnimations.degreeVec(14.0211F, 4.2804F, 8.5623F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2.5417F, KeyframeAnimations.degreeVec(-0.9244F, 18.4267F, -3.6262F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(3F,  KeyframeAnimations.degreeVec(-9.9244F, 18.4267F, -3.6262F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(4F, KeyframeAnimations.degreeVec(-9.5445F, 9.5557F, -2.0595F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(6F,  KeyframeAnimations.degreeVec(-9.4947F, 7.5832F, -1.7250F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(7F,  KeyframeAnimations.degreeVec(-13.7371F, -46.4832F, 9.5921F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.degreeVec(0F, -28F, 0F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail9", new AnimationChannel(AnimationChannel.Targets.POSITION,
			new Keyframe(0F, KeyframeAnimations.posVec(-0.2F, -0.2F, -0.9F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(0.75F, KeyframeAnimations.posVec(-0.1F, 0.2F, -0.9F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.5F, KeyframeAnimations.posVec(-0.04F, 0.24F, -0.9F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2.5417F,  KeyframeAnimations.posVec(0.1F, 0.0F, -0.9F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(3F,  KeyframeAnimations.posVec(0.1F, 0.1F, -0.9F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(4F, KeyframeAnimations.posVec(0.1F, 0.0F, -0.6F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F,  KeyframeAnimations.posVec(0.1F, 0.05F, -0.6F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(7F,  KeyframeAnimations.posVec(-0.6F, 0.05F, -0.6F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.posVec(-0.2F, -0.2F, -0.9F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail10", new AnimationChannel(AnimationChannel.Targets.ROTATION,
			new Keyframe(0F, KeyframeAnimations.degreeVec(0F, -21F, 0F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.5F, KeyframeAnimations.degreeVec(-2.0652F, 0.9194F, 106.6757F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2F, KeyframeAnimations.degreeVec(-3.2222F, 10.1491F, 92.4515F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(3F, KeyframeAnimations.degreeVec(0.0728F, 13.8996F, 88.4026F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.degreeVec(10.0752F, 19.8996F, 88.4107F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(7F, KeyframeAnimations.degreeVec(-31.9248F, 19.8996F, 88.4107F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.degreeVec(0F, -21F, 0F), AnimationChannel.Interpolations.LINEAR)
		))
		.addAnimation("tail10", new AnimationChannel(AnimationChannel.Targets.POSITION,
			new Keyframe(0F, KeyframeAnimations.posVec(-0.2F, 0.0F, -0.6F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(1.5F, KeyframeAnimations.posVec(0.06F, 0.26F, -0.2F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(2F, KeyframeAnimations.posVec(-0.1F, 0.1F, -0.6F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(3F, KeyframeAnimations.posVec(0.1F, 0.0F, -0.6F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(5F, KeyframeAnimations.posVec(0.2F, -0.1F, -0.2F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(7F, KeyframeAnimations.posVec(-0.5F, -0.1F, -0.4F), AnimationChannel.Interpolations.LINEAR),
			new Keyframe(10F, KeyframeAnimations.posVec(-0.2F, 0.0F, -0.6F), AnimationChannel.Interpolations.LINEAR)
		))
		.build();
}
