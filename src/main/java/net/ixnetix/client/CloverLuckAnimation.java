/*
 * Poses the luck_voltia model each frame by layering adjustments in a fixed order: base character
 * animation, then storm, airborne, combat action, melee swing and hurt wobble. Later blocks
 * overwrite or add to rotations set by earlier ones, so the order decides which pose wins. When a
 * player controls the entity through CloverPuppetAvatarClient, storm and grounded state come from
 * that player and combat actions are ignored. Entities that are not LuckVoltiaEntity get only the
 * base pose, and passengers get the broom pose.
 */
package net.ixnetix.client;

import net.ixnetix.client.model.Modelluck_voltia;
import net.ixnetix.entity.LuckVoltiaEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class CloverLuckAnimation {
   public static void pose(Modelluck_voltia<?> m, Entity entity, float swing, float amount, float age, float yaw, float pitch) {
      // Waist and Body are reset because later blocks use += on Waist, which would otherwise build
      // up frame after frame.
      m.Waist.resetPose();
      m.Body.resetPose();
      CloverCharacterAnimation.pose(m.Head, m.RightArm, m.LeftArm, m.RightLeg, m.LeftLeg, swing, amount, age, yaw, pitch);
      if (!(entity instanceof LuckVoltiaEntity luck)) {
      } else if (entity.isPassenger()) {
         CloverCharacterAnimation.broomPose(m.RightArm, m.LeftArm, m.RightLeg, m.LeftLeg);
      } else {
         Player controller = CloverPuppetAvatarClient.controller(luck);
         boolean storm = controller == null
            ? luck.lightningActive()
            : CloverThunderGodGlovesClientState.isActive(controller.getUUID()) || CloverThunderGodBootsClientState.isActive(controller.getUUID());
         if (storm) {
            m.RightArm.xRot -= 0.65F;
            m.LeftArm.xRot -= 0.65F;
            m.RightArm.yRot = -0.18F;
            m.LeftArm.yRot = 0.18F;
            // Lean grows with walk amount, from 0.1 when standing still to 0.22 at full amount.
            m.Waist.xRot = 0.1F + Mth.clamp(amount, 0.0F, 1.0F) * 0.12F;
            m.Waist.y += Mth.sin(age * 0.35F) * 0.12F;
         }

         boolean grounded = controller == null ? luck.onGround() : controller.onGround();
         if (!grounded) {
            m.RightLeg.xRot = -0.45F;
            m.LeftLeg.xRot = 0.35F;
            m.RightArm.zRot = 0.3F;
            m.LeftArm.zRot = -0.3F;
         }

         // A controlled entity always uses action 0, so only its storm, airborne, attack and hurt
         // poses apply.
         int action = controller == null ? luck.combatAction() : 0;
         float time = luck.actionTime(age);
         // Actions 4 and 5 start in the wind-up branch below and switch to this running pose once
         // actionTime reaches 14 and 20 respectively.
         boolean rush = action == 3 || action == 4 && time >= 14.0F || action == 5 && time >= 20.0F;
         if (rush) {
            m.Waist.xRot = 0.48F;
            m.Head.xRot -= 0.25F;
            m.RightArm.xRot = 0.65F;
            m.LeftArm.xRot = 0.45F;
            m.RightArm.zRot = 0.18F;
            m.LeftArm.zRot = -0.18F;
            float stride = Mth.sin(age * 1.1F) * 0.95F;
            m.RightLeg.xRot = stride;
            m.LeftLeg.xRot = -stride;
         } else if (action != 1 && action != 4 && action != 5) {
            if (action == 2) {
               // thrust rises and falls over ten ticks of actionTime and peaks at 5, where the
               // right arm reaches -1.75.
               float thrust = Mth.sin(Mth.clamp(time / 10.0F, 0.0F, 1.0F) * (float) Math.PI);
               m.RightArm.xRot = -1.3F - 0.45F * thrust;
               m.LeftArm.xRot = -0.85F;
               m.Waist.yRot = -0.2F * thrust;
            }
         } else {
            // This branch is reached by action 1, and by actions 4 and 5 before they turn into a
            // rush. The arms blend from their current pose toward -1.25 over the first six ticks.
            float weight = Mth.clamp(time / 6.0F, 0.0F, 1.0F);
            m.Waist.xRot = 0.2F;
            m.RightLeg.xRot = -0.18F;
            m.LeftLeg.xRot = 0.22F;
            m.RightArm.xRot = Mth.lerp(weight, m.RightArm.xRot, -1.25F);
            m.LeftArm.xRot = Mth.lerp(weight, m.LeftArm.xRot, -1.25F);
            m.RightArm.yRot = -0.55F;
            m.LeftArm.yRot = 0.55F;
            m.RightArm.zRot = 0.15F;
            m.LeftArm.zRot = -0.15F;
         }

         // age holds tickCount plus the partial tick, so subtracting tickCount recovers the
         // partial value for getAttackAnim.
         float partial = Mth.clamp(age - luck.tickCount, 0.0F, 1.0F);
         float attack = luck.getAttackAnim(partial);
         if (attack > 0.0F) {
            float punch = Mth.sin(attack * (float) Math.PI);
            // An off-hand swing sets side to -1, which mirrors the arm choice, the arm yaw and the
            // waist twist.
            float side = luck.swingingArm == InteractionHand.OFF_HAND ? -1.0F : 1.0F;
            ModelPart arm = side > 0.0F ? m.RightArm : m.LeftArm;
            arm.xRot = -0.65F - 1.15F * punch;
            arm.yRot = -side * 0.2F * (1.0F - punch);
            arm.zRot = side * 0.08F;
            m.Waist.yRot = side * (0.2F - 0.5F * punch);
            m.Waist.xRot += 0.12F * punch;
         }

         if (luck.hurtTime > 0) {
            m.Waist.zRot += Mth.sin(luck.hurtTime * 0.65F) * 0.1F;
         }
      }
   }

   private CloverLuckAnimation() {
   }
}
