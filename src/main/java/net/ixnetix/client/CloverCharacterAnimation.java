/*
 * Static helpers that write rotation angles onto the model parts of several character models each
 * time a pose is computed. pose resets the head and four limbs and layers head tracking, walk
 * stride and idle arm sway on them. devil adds wing beats and an attack swing, and fusion, lilith
 * and naamah build on devil with offsets chosen by an integer action and its elapsed ticks. yuno
 * and yami start from pose, switch to broomPose while riding a broom entity, then override arm
 * angles for casts or sword actions. Order matters: resets come first, base layers next and action
 * overrides last, because later steps add to, read or overwrite earlier angles.
 */
package net.ixnetix.client;

import net.ixnetix.client.model.ModelLilith;
import net.ixnetix.client.model.ModelLilithNaamahFusion;
import net.ixnetix.client.model.ModelNaamah;
import net.ixnetix.client.model.Modelvanessaentity;
import net.ixnetix.client.model.Modelyami;
import net.ixnetix.client.model.Modelyuno;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.CloverYamiEntity;
import net.ixnetix.entity.LilithEntity;
import net.ixnetix.entity.LilithNaamahFusionEntity;
import net.ixnetix.entity.NaamahEntity;
import net.ixnetix.entity.VanessaEnotecaEntity;
import net.ixnetix.entity.YunoFinalArcEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.ixnetix.init.IxnetixModItems;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Compact, weapon-aware pose deltas shared by the current character scene models. */
public final class CloverCharacterAnimation {
    /**
     * Every limb delta here is added after resetPose, so callers can stack further += offsets on
     * top. For example, with cos(walkAnimation * 0.6662) = 1 and walkSpeed 0.5, stride is 0.7 rad:
     * the right leg swings +0.7, the left leg −0.7, and each arm 0.525 opposite its own leg.
     */
    public static void pose(ModelPart head, ModelPart rightArm, ModelPart leftArm, ModelPart rightLeg,
            ModelPart leftLeg, float walkAnimation, float walkSpeed, float ageInTicks,
            float headYaw, float headPitch) {
        // Without this reset the += and -= steps below would pile up on the previous call's
        // angles.
        for (ModelPart part : new ModelPart[] {head, rightArm, leftArm, rightLeg, leftLeg}) part.resetPose();
        head.yRot = Mth.clamp(headYaw, -85.0F, 85.0F) * Mth.DEG_TO_RAD;
        head.xRot = Mth.clamp(headPitch, -60.0F, 60.0F) * Mth.DEG_TO_RAD;
        // walkSpeed is clamped to [0, 1], so speeds above 1 give no larger stride and negative
        // speeds give none.
        float stride = Mth.cos(walkAnimation * 0.6662F) * 1.4F * Mth.clamp(walkSpeed, 0.0F, 1.0F);
        rightLeg.xRot += stride;
        leftLeg.xRot -= stride;
        rightArm.xRot -= stride * 0.75F;
        leftArm.xRot += stride * 0.75F;
        // The +0.035 shift keeps idle between 0 and 0.07 rad, so the arms sway outward and never
        // cross inward; the opposite signs mirror the two arms.
        float idle = Mth.cos(ageInTicks * 0.09F) * 0.035F + 0.035F;
        rightArm.zRot += idle;
        leftArm.zRot -= idle;
        rightArm.xRot += Mth.sin(ageInTicks * 0.067F) * 0.025F;
        leftArm.xRot -= Mth.sin(ageInTicks * 0.067F) * 0.025F;
    }

    /**
     * The attack swing is applied only to LivingEntity instances; other entities get walk, head
     * and wings only.
     */
    public static void devil(ModelPart head, ModelPart rightArm, ModelPart leftArm, ModelPart rightLeg,
            ModelPart leftLeg, ModelPart rightWing, ModelPart leftWing, Entity entity,
            float walk, float speed, float age, float yaw, float pitch) {
        pose(head, rightArm, leftArm, rightLeg, leftLeg, walk, speed, age, yaw, pitch);
        rightWing.resetPose();
        leftWing.resetPose();
        // On the ground the wings sway slowly with a 0.09 rad amplitude; in the air both frequency
        // and amplitude rise to give a full flap of up to 0.32 rad.
        float beat = Mth.sin(age * (entity.onGround() ? 0.09F : 0.24F))
                * (entity.onGround() ? 0.09F : 0.32F);
        rightWing.yRot += beat;
        leftWing.yRot -= beat;
        if (entity instanceof LivingEntity living) {
            // age minus tickCount is the partial-tick fraction. The attack animation progress runs
            // from 0 to 1, so sin(swing * PI) is 0 at both ends and peaks mid-swing, raising the
            // right arm by 1.4 rad at swing 0.5.
            float swing = living.getAttackAnim(age - entity.tickCount);
            rightArm.xRot -= Mth.sin(swing * Mth.PI) * 1.4F;
        }
    }

    /**
     * The ice side is passed as the right limbs and the fire side as the left. Torso and forearms
     * are reset here because devil resets only head, limbs and wings.
     */
    public static void fusion(ModelLilithNaamahFusion<?> model, LilithNaamahFusionEntity boss,
            float walk, float speed, float age, float yaw, float pitch) {
        devil(model.Head, model.Arm_Ice, model.Arm_Fire, model.Leg_Ice, model.Leg_Fire,
                model.Wing_Ice, model.Wing_Fire, boss, walk, speed, age, yaw, pitch);
        model.Torso.resetPose();
        model.Forearm_Ice.resetPose();
        model.Forearm_Fire.resetPose();
        float t = boss.actionAge(age - boss.tickCount);
        // While airborne the legs trail back unevenly and the torso bobs slightly with a faster
        // sine.
        if (!boss.onGround()) {
            model.Leg_Ice.xRot += 0.19F;
            model.Leg_Fire.xRot += 0.32F;
            model.Torso.xRot += 0.05F + Mth.sin(age * 0.22F) * 0.04F;
        }
        switch (boss.fusionAction()) {
            case 1 -> {
                // folded stays 1 until t reaches 40, then falls to 0 by t = 55; at t = 47.5
                // smooth(0.5) = 0.5, so wings, head and forearms are half unfolded and the arms
                // half splayed.
                float folded = 1.0F - smooth((t - 40.0F) / 15.0F);
                model.Wing_Ice.yRot -= folded * 1.03F;
                model.Wing_Fire.yRot += folded * 1.03F;
                model.Head.xRot += folded * 0.38F;
                model.Arm_Ice.zRot += 0.65F * (1.0F - folded);
                model.Arm_Fire.zRot -= 0.65F * (1.0F - folded);
                model.Forearm_Ice.xRot -= folded * 0.49F;
                model.Forearm_Fire.xRot -= folded * 0.68F;
            }
            case 2 -> {
                // The lift is complete after 16 ticks; at t = 8 lift is 0.5 and the ice arm is
                // raised by 1.19 rad.
                float lift = smooth(t / 16.0F);
                model.Arm_Ice.xRot -= 2.38F * lift;
                model.Arm_Fire.xRot -= 2.51F * lift;
                model.Arm_Ice.zRot += 0.59F * lift;
                model.Arm_Fire.zRot -= 0.59F * lift;
                model.Forearm_Ice.xRot -= 0.27F * lift;
                model.Forearm_Fire.xRot -= 0.43F * lift;
                model.Head.xRot -= 0.44F * lift;
                model.Wing_Ice.yRot += 0.50F * lift;
                model.Wing_Fire.yRot -= 0.50F * lift;
            }
            case 3 -> {
                float sweep = smooth(t / 5.0F);
                // The sweep starts from the same 2.38 and 2.51 rad raise that case 2 reaches at
                // full lift, then lowers the arms by 1.42 and 1.48 over 5 ticks, leaving them
                // raised 0.96 and 1.03 rad.
                model.Arm_Ice.xRot -= 2.38F - 1.42F * sweep;
                model.Arm_Fire.xRot -= 2.51F - 1.48F * sweep;
                model.Torso.xRot += 0.42F * sweep;
                model.Wing_Ice.yRot += 0.64F * sweep;
                model.Wing_Fire.yRot -= 0.64F * sweep;
            }
            case 4 -> {
                float reach = smooth(t / 8.0F);
                // beat is added to one arm and subtracted from the other, so the hands alternate
                // while reach scales the whole offset in over 8 ticks.
                float beat = Mth.sin(t * 0.92F) * 0.13F;
                model.Arm_Ice.xRot += (-1.37F + beat) * reach;
                model.Arm_Fire.xRot += (-1.46F - beat) * reach;
                model.Arm_Ice.zRot += 0.49F * reach;
                model.Arm_Fire.zRot -= 0.58F * reach;
            }
            case 5 -> {
                // The wind-up runs over ticks 0 to 5 and the cut over 5 to 9; at the end the torso
                // yaw is 0.55 − 1.20 = −0.65 rad and the fire arm is lowered by 1.66 rad.
                float wind = smooth(t / 5.0F);
                float cut = smooth((t - 5.0F) / 4.0F);
                model.Torso.yRot += 0.55F * wind - 1.20F * cut;
                model.Arm_Fire.xRot -= 0.54F * wind + 1.12F * cut;
                model.Arm_Fire.yRot += 0.91F * wind - 1.40F * cut;
            }
            default -> {
            }
        }
    }

    /**
     * Outer wing segments and torso are reset here because devil resets only the inner wings.
     */
    public static void lilith(ModelLilith<?> model, LilithEntity boss,
            float walk, float speed, float age, float yaw, float pitch) {
        devil(model.head, model.right_arm, model.left_arm, model.right_leg, model.left_leg,
                model.right_wing, model.left_wing, boss, walk, speed, age, yaw, pitch);
        model.torso.resetPose();
        model.right_wing_outer.resetPose();
        model.left_wing_outer.resetPose();
        float t = boss.icePoseAge(age);
        float flap = Mth.sin(age * (boss.onGround() ? 0.10F : 0.27F))
                * (boss.onGround() ? 0.05F : 0.24F);
        model.right_wing_outer.yRot += flap;
        model.left_wing_outer.yRot -= flap;
        // While airborne the legs and torso are assigned rather than added to, replacing the walk
        // stride from pose with a trailing flight pose that moves with the outer-wing flap.
        if (!boss.onGround()) {
            model.right_leg.xRot = 0.18F + flap * 0.25F;
            model.left_leg.xRot = 0.31F - flap * 0.25F;
            model.torso.xRot = 0.055F + flap * 0.20F;
        }
        switch (boss.iceAction()) {
            case 1 -> {
                float load = smooth(t / 10.0F);
                // Math.max holds the sine at 0 until tick 12, and the smooth gate fades the flick
                // in over ticks 11 to 14, so the arm only twitches after the load is complete.
                float flick = Mth.sin(Math.max(0.0F, t - 12.0F) * 1.57F)
                        * smooth((t - 11.0F) / 3.0F);
                model.right_wing.yRot += 0.76F * load;
                model.left_wing.yRot -= 0.28F * load;
                // Blending toward −1.23 plus the head pitch makes the raised arm aim along where
                // the head looks.
                model.right_arm.xRot = Mth.lerp(load, model.right_arm.xRot,
                        -1.23F + model.head.xRot + 0.14F * flick);
                model.right_arm.zRot += 0.34F * load;
                model.torso.yRot -= 0.16F * load;
            }
            case 2 -> {
                // The reach begins at tick 3 and completes at tick 13.
                float reach = smooth((t - 3.0F) / 10.0F);
                model.left_arm.xRot = Mth.lerp(reach, model.left_arm.xRot, -1.58F + model.head.xRot);
                // The 0.07 rad term remains even at full reach, so the left arm keeps a slight
                // outward tilt.
                model.left_arm.zRot -= 0.24F * (1.0F - reach) + 0.07F;
                model.torso.yRot += 0.19F * reach;
            }
            case 3 -> {
                // The arms spread over ticks 0 to 17, then the slam over ticks 17 to 21 takes back
                // half the raise: at the end each arm is raised 1.40 − 0.70 = 0.70 rad while the
                // head and torso pitch forward.
                float spread = smooth(t / 17.0F);
                float slam = smooth((t - 17.0F) / 4.0F);
                model.head.xRot += 0.28F * slam;
                model.torso.xRot += 0.18F * slam;
                model.right_arm.xRot -= 1.40F * spread - 0.70F * slam;
                model.left_arm.xRot -= 1.40F * spread - 0.70F * slam;
                model.right_arm.zRot += 0.72F * spread;
                model.left_arm.zRot -= 0.72F * spread;
                model.right_wing.yRot += 0.46F * spread;
                model.left_wing.yRot -= 0.46F * spread;
            }
            case 5 -> {
                // fold starts at 1 and reaches 0 after 8 ticks, so wings and torso open out from a
                // folded lean.
                float fold = 1.0F - smooth(t / 8.0F);
                model.right_wing.yRot -= 0.31F * fold;
                model.left_wing.yRot += 0.31F * fold;
                model.torso.xRot += 0.14F * fold;
            }
            default -> {
            }
        }
    }

    /**
     * Forearms, outer wings, torso and the three tail segments are reset here because devil resets
     * only the head, limbs and inner wings.
     */
    public static void naamah(ModelNaamah<?> model, NaamahEntity boss,
            float walk, float speed, float age, float yaw, float pitch) {
        devil(model.head, model.right_arm, model.left_arm, model.right_leg, model.left_leg,
                model.right_wing, model.left_wing, boss, walk, speed, age, yaw, pitch);
        model.torso.resetPose();
        model.left_forearm.resetPose();
        model.right_forearm.resetPose();
        model.right_wing_outer.resetPose();
        model.left_wing_outer.resetPose();
        model.tail_1.resetPose();
        model.tail_2.resetPose();
        model.tail_3.resetPose();
        float t = boss.firePoseAge(age);
        float flap = Mth.sin(age * (boss.onGround() ? 0.11F : 0.30F))
                * (boss.onGround() ? 0.055F : 0.27F);
        model.right_wing_outer.yRot += flap;
        model.left_wing_outer.yRot -= flap;
        // Each tail segment lags the previous by 0.7 rad of phase and swings a little wider, so
        // the sway travels down the tail.
        model.tail_1.yRot += Mth.sin(age * 0.12F) * 0.16F;
        model.tail_2.yRot += Mth.sin(age * 0.12F - 0.7F) * 0.22F;
        model.tail_3.yRot += Mth.sin(age * 0.12F - 1.4F) * 0.23F;
        // Unlike lilith, the legs are offset from the walk pose here while the torso pitch is
        // assigned outright.
        if (!boss.onGround()) {
            model.right_leg.xRot -= 0.14F + flap * 0.25F;
            model.left_leg.xRot += 0.36F - flap * 0.29F;
            model.torso.xRot = 0.105F + flap * 0.30F;
        }
        switch (boss.fireAction()) {
            case 1 -> {
                // Three phases overlap: gather over ticks 0 to 10, cast over 8 to 13 and sweep
                // over 11 to 24. Once all are complete the left arm's pitch change is 0.61 − 2.20
                // = −1.59 rad and the torso yaw has reversed to +0.21.
                float gather = smooth(t / 10.0F);
                float cast = smooth((t - 8.0F) / 5.0F);
                float sweep = smooth((t - 11.0F) / 13.0F);
                model.torso.yRot -= 0.33F * gather - 0.54F * sweep;
                model.left_arm.xRot += 0.61F * gather - 2.20F * cast;
                model.left_arm.zRot -= 0.27F * gather;
                model.left_forearm.xRot -= 0.68F * gather - 0.60F * cast;
                model.right_arm.xRot -= 0.45F * cast;
                model.right_wing.yRot += 0.37F * gather;
                model.left_wing.yRot -= 0.55F * gather;
            }
            case 2 -> {
                float tuck = smooth(t / 5.0F);
                // The strike begins at tick 4, one tick before the tuck completes at tick 5, so
                // the two motions blend rather than pause.
                float strike = smooth((t - 4.0F) / 4.0F);
                model.torso.yRot -= 0.52F * tuck - 0.91F * strike;
                model.left_arm.yRot -= 0.71F * tuck - 1.24F * strike;
                model.left_arm.xRot -= 0.61F * tuck + 1.01F * strike;
                model.left_forearm.xRot -= 0.56F * tuck - 0.48F * strike;
            }
            case 3 -> {
                // The flare completes in 3 ticks, making this the quickest action here.
                float flare = smooth(t / 3.0F);
                model.left_arm.zRot -= 0.57F * flare;
                model.right_arm.zRot += 0.65F * flare;
                model.left_arm.xRot += 0.27F * flare;
                model.right_arm.xRot += 0.31F * flare;
                model.right_wing.yRot += 0.61F * flare;
                model.left_wing.yRot -= 0.61F * flare;
                model.head.xRot -= 0.18F * flare;
            }
            case 4 -> {
                float fold = 1.0F - smooth(t / 8.0F);
                model.torso.xRot += 0.22F * fold;
                model.left_arm.xRot -= 0.47F * fold;
                model.left_wing.yRot += 0.32F * fold;
                model.right_wing.yRot -= 0.30F * fold;
            }
            case 5 -> {
                float spread = smooth(t / 8.0F);
                // beat stays 0 until tick 10, then adds an oscillation of opposite sign to each
                // arm on top of the spread.
                float beat = Mth.sin(Math.max(0.0F, t - 10.0F) * 2.10F) * 0.10F;
                model.left_arm.xRot -= 0.84F * spread + beat;
                model.right_arm.xRot -= 0.78F * spread - beat;
                model.left_arm.zRot -= 0.76F * spread;
                model.right_arm.zRot += 0.76F * spread;
                model.left_wing.yRot -= 0.58F * spread;
                model.right_wing.yRot += 0.58F * spread;
            }
            case 6 -> {
                float aim = smooth(t / 11.0F);
                model.left_arm.xRot -= 1.57F * aim;
                // The forearm starts bent by 0.70 rad and straightens as aim reaches 1 at tick 11;
                // the 0.15 roll is applied at every tick of this action.
                model.left_forearm.xRot -= 0.70F * (1.0F - aim);
                model.left_arm.zRot -= 0.15F;
                model.torso.yRot -= 0.29F * aim;
                model.right_arm.xRot += 0.34F * aim;
            }
            default -> {
            }
        }
    }

    /**
     * Gesture 0 returns at once and leaves the existing arm pose untouched. weight rises over
     * ticks 0 to 4 and falls over 12 to 18; at t = 15 it is smooth(1) × (1 − smooth(0.5)) = 0.5,
     * so each arm sits halfway between its prior angles and the gesture target.
     */
    public static void vanessaCast(Modelvanessaentity<?> m, VanessaEnotecaEntity caster, float ageInTicks) {
        int spell = caster.gesture();
        if (spell == 0) return;
        float t = caster.gestureAge(ageInTicks);
        float weight = smooth(t / 4.0F) * (1.0F - smooth((t - 12.0F) / 6.0F));
        float pull = smooth((t - 5.0F) / 5.0F);
        // wrist adds a small opposite-signed oscillation to the two arms in gesture 1.
        float wrist = Mth.sin(t * 0.65F) * 0.10F;
        switch (spell) {
            case 1 -> {
                blendPart(m.right_arm, -1.45F + wrist, -0.30F * pull, 0.50F * pull, weight);
                blendPart(m.left_arm, -1.45F - wrist, 0.30F * pull, -0.50F * pull, weight);
            }
            case 2 -> {
                // Gesture 2 is asymmetric: as pull completes, the right arm drops from −1.55 to
                // −0.75 while the left rises from −0.85 to −1.30.
                blendPart(m.right_arm, -1.55F + 0.80F * pull, -0.25F, 0.32F, weight);
                blendPart(m.left_arm, -0.85F - 0.45F * pull, 0.25F, -0.20F, weight);
            }
            case 3 -> {
                blendPart(m.right_arm, -1.95F, -0.15F, 0.80F, weight);
                blendPart(m.left_arm, -1.95F, 0.15F, -0.80F, weight);
            }
            default -> {}
        }
    }

    /**
     * All angles are assigned outright, replacing any walk stride or sway with a seated pose; the
     * yaw and roll values are mirrored between the two sides.
     */
    public static void broomPose(ModelPart rightArm, ModelPart leftArm,
            ModelPart rightLeg, ModelPart leftLeg) {
        leftLeg.xRot = rightLeg.xRot = -1.35F;
        rightLeg.yRot = 0.28F;
        leftLeg.yRot = -0.28F;
        rightLeg.zRot = 0.07F;
        leftLeg.zRot = -0.07F;
        leftArm.xRot = rightArm.xRot = -0.70F;
        rightArm.yRot = -0.12F;
        leftArm.yRot = 0.12F;
        leftArm.zRot = rightArm.zRot = 0.0F;
    }

    /**
     * Only YunoGrinberryallEntity instances get spell poses; other entities stop after the walk or
     * broom pose. time adds the partial tick to castTime.
     */
    public static void yuno(Modelyuno<?> m, Entity entity, float walkAnimation,
            float walkSpeed, float ageInTicks, float headYaw, float headPitch) {
        m.armorRightBoot.visible = false;
        m.armorLeftBoot.visible = false;
        pose(m.head, m.right_arm, m.left_arm, m.right_leg, m.left_leg,
                walkAnimation, walkSpeed, ageInTicks, headYaw, headPitch);
        if (entity.getVehicle() instanceof BroomEntityEntity) {
            broomPose(m.right_arm, m.left_arm, m.right_leg, m.left_leg);
        }
        if (!(entity instanceof YunoGrinberryallEntity y)) return;
        int spell = y.castAction();
        float time = y.castTime() + ageInTicks - entity.tickCount;
        // This fixed left-arm angle is set before the spell branches, and several of them
        // overwrite it.
        if (y instanceof YunoFinalArcEntity f && f.antiMagicInfused()) {
            m.left_arm.xRot = -0.60F;
        }
        // Spells 15 and 18: both arms swing out and forward over 12 ticks.
        if (spell == 15 || spell == 18) {
            // This ramp is linear rather than smoothed: at time 6 weight is 0.5 and each arm is
            // halfway to −1.20.
            float weight = Mth.clamp(time / 12.0F, 0.0F, 1.0F);
            m.left_arm.xRot = Mth.lerp(weight, m.left_arm.xRot, -1.20F);
            m.right_arm.xRot = Mth.lerp(weight, m.right_arm.xRot, -1.20F);
            m.left_arm.yRot = 0.70F * weight;
            m.right_arm.yRot = -0.70F * weight;
            m.left_arm.zRot = -0.35F * weight;
            m.right_arm.zRot = 0.35F * weight;
            return;
        }
        if (spell == 11) {
            // Spell 11 ignores time and holds both arms along the head pitch, with the right arm
            // yawed well across.
            m.left_arm.xRot = -1.55F + m.head.xRot;
            m.left_arm.yRot = 0.12F;
            m.right_arm.xRot = -1.55F + m.head.xRot;
            m.right_arm.yRot = -1.05F;
            return;
        }
        // Raise overhead, then bring the arms down around the windup point.
        if (spell == 10) {
            // phase is 0 until time reaches windup − 4 and 1 at windup + 2; with a windup of 10 it
            // is 0 at 6, 0.5 at 9 and 1 at 12.
            float phase = Mth.clamp((time - y.castWindup(spell) + 4.0F) / 6.0F, 0.0F, 1.0F);
            m.right_arm.xRot = Mth.lerp(phase, -2.70F, 0.25F);
            m.right_arm.yRot = Mth.lerp(phase, -0.50F, 0.55F);
            m.left_arm.xRot = Mth.lerp(phase, -2.40F, -0.20F);
            return;
        }
        // Wind up behind the right shoulder, then swing forward around the windup point.
        if (spell == 6) {
            // Same timing idea with a 3-tick lead: with a windup of 10, phase goes from 0 at 7 to
            // 1 at 13.
            float phase = Mth.clamp((time - y.castWindup(spell) + 3.0F) / 6.0F, 0.0F, 1.0F);
            m.right_arm.xRot = Mth.lerp(phase, -2.30F, -0.40F);
            m.right_arm.yRot = Mth.lerp(phase, -0.60F, 0.70F);
            return;
        }
        if (spell == 0) {
            // With no spell active, holding the Spirit of Zephyr item lifts the right arm
            // slightly.
            ItemStack held = y.getMainHandItem();
            if (held.is(IxnetixModItems.SPIRIT_OF_ZEPHYR.get())) {
                m.right_arm.xRot = -0.45F;
            }
            return;
        }
        // Any spell not handled above raises the right arm toward the head pitch over 6 ticks; at
        // time 3 it is halfway there.
        float weight = Mth.clamp(time / 6.0F, 0.0F, 1.0F);
        m.right_arm.xRot = Mth.lerp(weight, m.right_arm.xRot, -1.55F + m.head.xRot);
        // Spells from 4 upward raise both arms.
        if (spell >= 4) {
            m.left_arm.xRot = Mth.lerp(weight, m.left_arm.xRot, -1.55F + m.head.xRot);
            m.right_arm.yRot = -0.20F;
            m.left_arm.yRot = 0.20F;
        }
    }

    public static void yami(Modelyami<?> m, Entity entity, float walkAnimation,
            float walkSpeed, float ageInTicks, float headYaw, float headPitch) {
        pose(m.Head, m.RightArm, m.LeftArm, m.RightLeg, m.LeftLeg,
                walkAnimation, walkSpeed, ageInTicks, headYaw, headPitch);
        // Reset the torso so a previous lean does not carry over.
        m.Body.resetPose();
        // Both torso parts are reset because the sword branch assigns their yaw and the other
        // branches leave them unchanged.
        m.Body2.resetPose();
        if (entity.getVehicle() instanceof BroomEntityEntity) {
            broomPose(m.RightArm, m.LeftArm, m.RightLeg, m.LeftLeg);
        } else if (entity instanceof CloverYamiEntity y && !y.getMainHandItem().isEmpty()) {
            // Base sword-carry pose.
            m.RightArm.xRot = -0.35F;
            m.RightArm.yRot = -0.20F;
            m.RightArm.zRot = 0.08F;
            m.LeftArm.xRot = -0.10F;
            m.LeftArm.yRot = 0.10F;

            int action = y.swordAction();
            // partial is the fraction of a tick since the last tick update, added to each stored
            // timer for smooth motion.
            float partial = ageInTicks - entity.tickCount;
            if (action != 0) {
                // Damp the walk cycle into a planted stance while swinging.
                m.RightLeg.xRot = m.RightLeg.xRot * 0.20F - 0.10F;
                m.LeftLeg.xRot = m.LeftLeg.xRot * 0.20F + 0.10F;

                float t = y.swordTime() + partial;
                float windup = y.swordWindup();
                // Action 3 follows its first cut with a reversed sweep back.
                boolean returning = action == 3 && t > windup + 2.0F;
                boolean reverse = action == 2 || returning;
                // During the return sweep the clock is shifted back 11 ticks, so cut and recovery
                // reuse the same windup-relative timing for the second stroke.
                float local = returning ? t - 11.0F : t;
                float cock = smooth(returning
                        ? (t - windup - 2.0F) / 7.0F : t / Math.max(1.0F, windup - 1.0F));
                // The cut spans windup − 1.5 to windup + 1.5, so it is exactly half done at the
                // windup tick.
                float cut = smooth((local - windup + 1.5F) / 3.0F);
                // Recovery is held at 0 through action 3's first stroke so the arm does not ease
                // back before the reversed sweep. The divisor is at least 1, so a recovery of 2 or
                // less still divides safely.
                float recovery = action == 3 && !returning
                        ? 0.0F
                        : smooth((local - windup - 2.0F) / Math.max(1, y.swordRecovery() - 2));
                // dir flips the yaw and roll targets, mirroring the stroke for action 2 and action
                // 3's return.
                float dir = reverse ? -1.0F : 1.0F;
                // The return sweep starts from the end pose of the first cut.
                float cockX = returning ? 0.65F : -0.35F;
                float cockY = returning ? 0.85F : -0.20F;
                float cockZ = returning ? -0.65F : 0.08F;

                // Action 4 swings the arm across and plants the legs in a stance that fades out
                // with recovery.
                if (action == 4) {
                    m.RightArm.xRot = Mth.lerp(cut,
                            Mth.lerp(cock, -0.35F, -0.25F), 0.35F);
                    m.RightArm.yRot = Mth.lerp(cut,
                            Mth.lerp(cock, -0.20F, 0.80F), -0.80F);
                    m.RightArm.zRot = Mth.lerp(cut, 0.10F, 0.80F);
                    m.RightLeg.xRot = -0.15F * (1.0F - recovery);
                    m.LeftLeg.xRot = 0.20F * (1.0F - recovery);
                } else if (action == 5) {
                    // Action 5 is a thrust: the arm lifts with cock and dips by up to 0.40 rad
                    // mid-cut, since sin(cut * PI) is 0 at both ends of the cut.
                    m.RightArm.xRot = Mth.lerp(cock, -0.35F, -0.80F) - 0.40F * Mth.sin(cut * Mth.PI);
                    m.RightArm.yRot = 0.25F * cock;
                } else {
                    // The outer lerp goes from the cocked pose to the finish pose by cut, the
                    // inner one from the start pose to the cocked pose by cock.
                    m.RightArm.xRot = Mth.lerp(cut, Mth.lerp(cock, cockX, -1.05F), 0.65F);
                    m.RightArm.yRot = Mth.lerp(cut, Mth.lerp(cock, cockY, -0.65F * dir), 0.85F * dir);
                    m.RightArm.zRot = Mth.lerp(cut, Mth.lerp(cock, cockZ, 0.40F * dir), -0.65F * dir);
                }

                // Ease back into the carry pose.
                m.RightArm.xRot = Mth.lerp(recovery, m.RightArm.xRot, -0.35F);
                m.RightArm.yRot = Mth.lerp(recovery, m.RightArm.yRot, -0.20F);
                m.RightArm.zRot = Mth.lerp(recovery, m.RightArm.zRot, 0.08F);
                // The left arm lifts 0.30 rad during the action and settles back to the carry
                // angle as recovery reaches 1.
                m.LeftArm.xRot = -0.10F - 0.30F * (1.0F - recovery);
                m.LeftArm.yRot = 0.15F;

                // The torso twists back with cock, then forward to 0.10 rad after the cut,
                // mirrored by dir and faded out by recovery; Body2 copies the result.
                m.Body.yRot = dir * Mth.lerp(cut, -0.10F * cock, 0.10F) * (1.0F - recovery);
                m.Body2.yRot = m.Body.yRot;
            } else if (y.guardPoseTime() + partial < 6.0F) {
                // Hold the guard for two ticks, then ease out over four.
                float decay = 1.0F - smooth((y.guardPoseTime() + partial - 2.0F) / 4.0F);
                m.RightArm.xRot = Mth.lerp(decay, -0.35F, -1.10F);
                m.RightArm.yRot = Mth.lerp(decay, -0.20F, 0.65F);
                m.RightArm.zRot = Mth.lerp(decay, 0.08F, 0.60F);
                m.LeftArm.xRot = Mth.lerp(decay, -0.10F, -0.40F);
            } else if (y.spellPoseTime() + partial < 10.0F) {
                // Cast gesture, then return to the carry pose.
                float t = y.spellPoseTime() + partial;
                // release completes over 4 ticks and recovery over ticks 4 to 10, so the arm snaps
                // through the cast and then returns to carry.
                float release = smooth(t / 4.0F);
                float recovery = smooth((t - 4.0F) / 6.0F);
                m.RightArm.xRot = Mth.lerp(recovery,
                        Mth.lerp(release, -1.05F, 0.40F), -0.35F);
                m.RightArm.yRot = Mth.lerp(recovery,
                        Mth.lerp(release, -0.60F, 0.70F), -0.20F);
                m.RightArm.zRot = Mth.lerp(recovery,
                        Mth.lerp(release, 0.40F, -0.50F), 0.08F);
            }
        }
        // Mirror the leg rotations onto the secondary leg parts.
        copyRotation(m.RightLeg, m.RightLeg2);
        copyRotation(m.LeftLeg, m.LeftLeg2);
    }

    /**
     * A weight of 0 keeps the part's current angles and 1 replaces them with the target; values
     * between give a linear mix on each axis.
     */
    static void blendPart(ModelPart part, float x, float y, float z, float weight) {
        part.xRot = Mth.lerp(weight, part.xRot, x);
        part.yRot = Mth.lerp(weight, part.yRot, y);
        part.zRot = Mth.lerp(weight, part.zRot, z);
    }

    /** Rotates the given parts' positions and orientations by a torso tilt about the waist. */
    static void tiltTorso(float pitch, float yaw, float roll, ModelPart... parts) {
        // JOML composes the tilt as Z·Y·X, matching the Z-Y-X Euler order read back below.
        Quaternionf tilt = new Quaternionf().rotationZYX(roll, yaw, pitch);
        Quaternionf local = new Quaternionf();
        Vector3f point = new Vector3f();
        for (ModelPart part : parts) {
            // Pivot about the waist at Y=12.
            tilt.transform(point.set(part.x, part.y - 12.0F, part.z));
            part.setPos(point.x, point.y + 12.0F, point.z);
            local.rotationZYX(part.zRot, part.yRot, part.xRot);
            // Premultiplying by tilt applies the torso tilt on top of the part's own rotation; the
            // result overwrites local and is decomposed back into angles.
            tilt.mul(local, local).getEulerAnglesZYX(point);
            part.setRotation(point.x, point.y, point.z);
        }
    }

    /**
     * A smoothstep clamped to [0, 1]: 0.25 gives 0.15625, 0.5 gives 0.5, and inputs before a phase
     * starts or after it ends stay at 0 or 1, so callers can pass shifted times freely.
     */
    static float smooth(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Only the rotation is copied; position and visibility of the target part are left as they
     * are.
     */
    private static void copyRotation(ModelPart from, ModelPart to) {
        to.xRot = from.xRot;
        to.yRot = from.yRot;
        to.zRot = from.zRot;
    }

    private CloverCharacterAnimation() {}
}
