/*
 * Poses Modelnoelle_silva each frame in layers, where each step may overwrite what the one before
 * it set. It resets four parts and applies the shared character pose. It then adds twin-tail sway
 * and the broom grip, the valkyrie dress and mermaid adjustments, a wand lift, and finally
 * combat-action or attack-swing arm poses.
 */
package net.ixnetix.client;

import net.ixnetix.client.model.Modelnoelle_silva;
import net.ixnetix.entity.NoelleElfReincarnationEntity;
import net.ixnetix.entity.NoelleHeartKingdomEntity;
import net.ixnetix.entity.NoelleSilvaEntity;
import net.ixnetix.init.IxnetixModItems;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class CloverNoelleAnimation {
	public static void pose(Modelnoelle_silva<?> m, Entity entity, float swing, float amount, float age, float yaw, float pitch) {
		m.Waist.resetPose();
		m.Body.resetPose();
		m.RightTwinTail.resetPose();
		m.LeftTwinTail.resetPose();
		CloverCharacterAnimation.pose(m.Head, m.RightArm, m.LeftArm, m.RightLeg, m.LeftLeg, swing, amount, age, yaw, pitch);

		// Twin-tails sway with idle time and walking.
		float sway = Mth.sin(age * .09f) * .035f + Mth.sin(swing * .6662f) * amount * .09f;
		m.RightTwinTail.zRot += sway;
		m.LeftTwinTail.zRot += sway;
		m.RightTwinTail.xRot = m.LeftTwinTail.xRot = amount * .18f;

		// Broom grip while riding.
		if (entity.isPassenger())
			CloverCharacterAnimation.broomPose(m.RightArm, m.LeftArm, m.RightLeg, m.LeftLeg);

		// The valkyrie dress hides the long coat tails.
		boolean dress = entity instanceof NoelleElfReincarnationEntity elf && elf.valkyrie();

		// The coat tails are child parts of the legs, looked up by name, so the names must match
		// the model's part names.
		m.RightLeg.getChild("Right long coat tail_r1").visible = !dress;
		m.LeftLeg.getChild("Left long coat tail_r1").visible = !dress;
		if (dress) {
			m.RightArm.xRot = -.45f;
			m.RightArm.yRot = -.12f;
			if (!entity.onGround()) {
				m.RightLeg.xRot = .25f;
				m.LeftLeg.xRot = -.35f;
				m.LeftArm.zRot = -.2f;
			}
			// This is only reached while the dress is shown, so the payload entity must also pass
			// the valkyrie check.
			if (entity instanceof NoelleHeartKingdomEntity heart && heart.mermaid() && heart.isInWater()) {
				float kick = Mth.sin(age * .4f) * .18f;
				m.Waist.xRot = .25f;
				m.RightLeg.xRot = -.25f + kick;
				m.LeftLeg.xRot = -.25f - kick;
				m.LeftArm.xRot = .35f;
				m.LeftArm.zRot = -.3f;
			}
		}
		// Holding the wand raises the right arm.
		if (!dress && entity instanceof NoelleSilvaEntity silva && silva.getMainHandItem().is(IxnetixModItems.WAND.get()))
			m.RightArm.xRot -= .35f;
		if (entity instanceof NoelleSilvaEntity silva && silva.combatAction() != 0) {
			int action = silva.combatAction();
			float time = silva.actionTime() + age - silva.tickCount;
			// The pose blends in over 6 ticks, so time 3 gives a weight of 0.5 between the current
			// and target rotations.
			float weight = Math.min(1, time / 6f);
			// These action codes use the crossed-arms guard pose. All other codes raise the right
			// arm along the head's pitch.
			boolean guard = action == 2 || action == 3 || action == 5 || action == 8 || action == 10 || action == 11 || action == 13;
			m.RightArm.xRot = Mth.lerp(weight, m.RightArm.xRot, guard ? -1.1f : -1.5f + m.Head.xRot);
			m.LeftArm.xRot = Mth.lerp(weight, m.LeftArm.xRot, guard ? -1.1f : -.8f);
			m.RightArm.yRot = guard ? -.55f : -.12f;
			m.LeftArm.yRot = guard ? .55f : .35f;
			m.RightArm.zRot = guard ? .3f : .08f;
			m.LeftArm.zRot = guard ? -.3f : -.18f;
			if (action == 4 || action == 9) {
				m.LeftArm.xRot = -1.45f + m.Head.xRot;
				m.LeftArm.yRot = .15f;
			}
			if (action == 6 || action == 7) {
				// The reach ramps from 0 to 1 over the 4 ticks that end at the action's windup.
				float reach = Mth.clamp((time - NoelleSilvaEntity.windup(action) + 4f) / 4f, 0f, 1f);
				m.RightArm.xRot = Mth.lerp(reach, -.8f, -1.55f + m.Head.xRot);
				m.RightArm.yRot = 0f;
				m.RightArm.zRot = 0f;
				m.LeftArm.xRot = -.3f;
				m.LeftArm.zRot = -.3f;
			}
			// The recoil is 1 at windup and falls to 0 ten ticks later. Before windup the waist
			// keeps its reset pose.
			float recoil = Math.max(0, 1 - (time - NoelleSilvaEntity.windup(action)) / 10f);
			if (time >= NoelleSilvaEntity.windup(action))
				m.Waist.xRot = -.13f * recoil;
		} else if (entity instanceof LivingEntity living) {
			// The attack swing only applies when no combat action pose is active.
			float attack = living.getAttackAnim(age - entity.tickCount);
			m.RightArm.xRot -= Mth.sin(attack * (float) Math.PI) * 1.4f;
		}
	}
}
