/*
 * Poses the Fana model on each frame in layers. A shared base pose comes first, followed by
 * flight, the phoenix window and the most recent gesture. Each later layer blends onto the arm
 * angles left by the earlier ones, so the order of the steps decides the final pose.
 */
package net.ixnetix.client;

import net.ixnetix.client.model.Modelfana;
import net.ixnetix.entity.FanaEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class CloverFanaModel extends Modelfana<FanaEntity> {
	public CloverFanaModel(ModelPart root) {
		super(root);
	}

	@Override
	public void setupAnim(FanaEntity fana, float stride, float speed, float age, float yaw, float pitch) {
		// While flying, the base pose is given zero speed, so the legs do not stride in the air.
		boolean flying = fana.awakened() && fana.isNoGravity();
		CloverCharacterAnimation.pose(this.Head, this.RightArm, this.LeftArm,
				this.RightLeg, this.LeftLeg,
				stride, flying ? 0.0F : speed, age, yaw, pitch);
		// Body is not passed to the base pose, so it is reset here before any tilt below changes
		// it.
		this.Body.resetPose();

		if (flying) {
			// Swings between -1 and 1 with a period of 2π/0.14, which is about 45 ticks.
			float beat = Mth.sin(age * 0.14F);
			this.RightLeg.xRot = -0.43F + 0.09F * beat;
			this.LeftLeg.xRot = 0.24F + 0.06F * beat;
			this.RightArm.zRot = 0.47F + 0.10F * beat;
			this.LeftArm.zRot = -0.47F - 0.10F * beat;
			this.RightArm.xRot = this.LeftArm.xRot = 0.12F;
			CloverCharacterAnimation.tiltTorso(-0.06F, 0.0F, 0.035F * beat,
					this.Head, this.Body, this.RightArm, this.LeftArm);
		}
		if (fana.phoenixTicks() > 0) {
			// age minus tickCount is the partial tick, so t counts the ticks since phoenixTicks
			// was 160. For example, phoenixTicks 155 with partial 0.5 gives t = 5.5.
			float t = 160 - fana.phoenixTicks() + age - fana.tickCount;
			// The first smooth argument goes from 0 to 1 over t 0..5, and the second goes from 0
			// to 1 over t 9..22, which closes the arms again.
			float opening = CloverCharacterAnimation.smooth(t / 5.0F) * (1.0F - CloverCharacterAnimation.smooth((t - 9.0F) / 13.0F));
			CloverCharacterAnimation.blendPart(this.RightArm, -0.48F, -0.22F, 1.04F, opening);
			CloverCharacterAnimation.blendPart(this.LeftArm, -0.48F, 0.22F, -1.04F, opening);
		}
		float t = fana.gestureAge(age);
		// A gesture animates only for the first 19 ticks after it starts.
		if (t < 0.0F || t >= 19.0F) return;
		// extend's argument reaches 1 at t = 4; weight's argument reaches 1 at t = 19, the same
		// tick as the cutoff above.
		float extend = CloverCharacterAnimation.smooth(t / 4.0F), weight = 1.0F - CloverCharacterAnimation.smooth((t - 6.0F) / 13.0F);
		switch (fana.lastGesture()) {
			case -102: {
				// Over 7 ticks the right arm sweeps from a raised pose to a low one, while the
				// torso twists from -0.24 to 0.26.
				float cut = CloverCharacterAnimation.smooth(t / 7.0F);
				CloverCharacterAnimation.blendPart(this.RightArm, Mth.lerp(cut, -2.24F, -0.83F), Mth.lerp(cut, -0.62F, 0.73F), Mth.lerp(cut, 0.74F, -0.18F), weight);
				CloverCharacterAnimation.blendPart(this.LeftArm, -0.28F, 0.22F, -0.52F, weight);
				CloverCharacterAnimation.tiltTorso(weight * 0.10F, weight * Mth.lerp(cut, -0.24F, 0.26F), 0.0F,
						this.Head, this.Body, this.RightArm, this.LeftArm);
				break;
			}
			case -101: {
				// Adding 0.55 of the head pitch aims both arms roughly where the head looks.
				float thrust = Mth.lerp(extend, -0.94F, -1.58F) + this.Head.xRot * 0.55F;
				CloverCharacterAnimation.blendPart(this.RightArm, thrust, -0.18F, 0.14F, weight);
				CloverCharacterAnimation.blendPart(this.LeftArm, thrust + 0.14F, 0.18F, -0.14F, weight);
				CloverCharacterAnimation.tiltTorso(-0.12F * weight, 0.0F, 0.0F,
						this.Head, this.Body, this.RightArm, this.LeftArm);
				break;
			}
			case -103: {
				// The left arm is raised and follows 0.65 of the head pitch, while the right arm
				// holds a fixed pose.
				CloverCharacterAnimation.blendPart(this.LeftArm, -1.55F + this.Head.xRot * 0.65F, 0.10F, -0.10F, weight);
				CloverCharacterAnimation.blendPart(this.RightArm, -0.46F, -0.42F, 0.45F, weight);
				break;
			}
		}
	}
}
