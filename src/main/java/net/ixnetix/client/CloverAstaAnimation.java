/*
 * Poses a humanoid model each frame from an action code and the ticks elapsed in that action. The
 * pose builds up in layers: the waist parts are reset, a shared walk and look pose is applied to
 * the head, arms and legs, and a held sword tilts the right arm. Then exactly one branch, chosen
 * by the action code, overwrites chosen rotations using eased curves. Finally the primary waist,
 * arm and leg parts are copied onto their second copies. The motion helper shapes several actions
 * around the impact tick and duration that AstaEntity reports for that action.
 */
package net.ixnetix.client;

import net.ixnetix.client.model.Modelasta;
import net.ixnetix.entity.AstaEntity;
import net.minecraft.util.Mth;

public final class CloverAstaAnimation {
    /**
     * The time parameter is ticks since the action began, and every curve below is keyed to it.
     * hayabusaReleaseTime is read only by actions 8 and 10: a negative value holds the charge
     * pose, and a value of zero or more is the tick at which the strike phase starts. hayabusaHit
     * changes only action 8's strike. Action codes without a branch keep the shared pose plus the
     * sword tilt.
     */
    public static void pose(
        Modelasta<?> model,
        int action,
        float time,
        boolean holdingSword,
        float limbSwing,
        float limbSwingAmount,
        float ageInTicks,
        float netHeadYaw,
        float headPitch,
        int hayabusaReleaseTime,
        boolean hayabusaHit
    ) {
        // The waist parts are not passed to the shared pose call, so they are reset here;
        // otherwise a waist rotation or offset set in an earlier frame would persist into actions
        // that never touch the waist.
        model.Waist.resetPose();
        model.Waist2.resetPose();
        CloverCharacterAnimation.pose(
            model.Head,
            model.RightArm,
            model.LeftArm,
            model.RightLeg,
            model.LeftLeg,
            limbSwing,
            limbSwingAmount,
            ageInTicks,
            netHeadYaw,
            headPitch
        );

        // This runs before the action branches, so any branch that assigns RightArm.xRot or zRot
        // outright discards the tilt.
        if (holdingSword) {
            model.RightArm.xRot -= 0.3F;
            model.RightArm.zRot -= 0.12F;
        }

        if (action == 29) {
            // The wind-up rises over ticks 0 to 8, holds, then falls over ticks 16 to 24. At tick
            // 4, smooth(0.5) is 0.5 and the fall term is still 1, so wind is 0.5 and RightArm.xRot
            // is -0.3 - 0.75 = -1.05.
            float wind = smooth(time / 8.0F) * (1.0F - smooth((time - 16.0F) / 8.0F));
            model.RightArm.xRot = -0.3F - 1.50F * wind;
            model.RightArm.yRot = -0.15F;
            model.LeftArm.xRot = -0.70F * wind;
            model.Waist.yRot = 0.15F * wind;
        } else if (action == 28) {
            float ready = smooth(time / 12.0F);
            float cut = smooth((time - 14.0F) / 4.0F);
            float recover = smooth((time - 22.0F) / 12.0F);
            // The waist swings from -0.50 to 0.55 during the cut (ticks 14 to 18). The (1 -
            // recover) factor then eases it back to zero over ticks 22 to 34.
            model.Waist.yRot = Mth.lerp(cut, -0.50F, 0.55F) * (1.0F - recover);
            model.Waist.xRot = 0.20F * cut * (1.0F - recover);
            // The lerps are nested by stage. ready lifts the arm to -2.60 by tick 12, cut drops it
            // to -0.35 by tick 18, and recover settles it at -0.30 by tick 34.
            model.RightArm.xRot = Mth.lerp(recover, Mth.lerp(cut, -2.60F * ready, -0.35F), -0.30F);
            model.RightArm.yRot = Mth.lerp(cut, -0.35F, 0.45F) * (1.0F - recover);
            model.RightArm.zRot = -0.15F;
            model.LeftArm.xRot = -0.80F * ready * (1.0F - recover);
            model.LeftArm.zRot = 0.35F * ready * (1.0F - recover);
            model.RightLeg.xRot = -0.35F * ready * (1.0F - recover);
            model.LeftLeg.xRot = 0.35F * ready * (1.0F - recover);
        } else if (action == 22) {
            model.Waist.yRot = 0.35F;
            model.RightLeg.xRot = -0.18F;
            model.LeftLeg.xRot = 0.25F;
            model.RightLeg.zRot = -0.20F;
            model.LeftLeg.zRot = 0.20F;
            model.Waist.y = 12.80F;
            model.Waist.xRot = 0.15F;
            model.LeftArm.zRot = 0.65F;
            model.LeftArm.xRot = -0.25F;
            // time % 30 makes the slash repeat every 30 ticks, rising over cycle ticks 18 to 24
            // and falling over 24 to 30. At tick 51 the cycle tick is 21, so slash is 0.5 × 1 =
            // 0.5. The stance above stays fixed throughout.
            float slash = smooth((time % 30.0F - 18.0F) / 6.0F) * (1.0F - smooth((time % 30.0F - 24.0F) / 6.0F));
            model.RightArm.xRot = -0.30F - 1.30F * slash;
            model.RightArm.zRot = -0.15F + 0.70F * slash;
        } else if (action == 20) {
            float crouch = smooth(time / 12.0F);
            model.Waist.xRot = 0.65F * crouch;
            model.Head.xRot = -0.40F * crouch;
            model.RightArm.xRot = -0.65F * crouch;
            model.LeftArm.xRot = -0.65F * crouch;
            model.RightArm.yRot = -0.10F;
            model.LeftArm.yRot = 0.10F;
            model.RightLeg.xRot = 0.40F * crouch;
            model.LeftLeg.xRot = -0.35F * crouch;
        } else if (action == 21) {
            // The dodge peaks within 3 ticks, holds until tick 6 and is gone by tick 12. At the
            // peak the waist sits at y = 13.5.
            float dodge = smooth(time / 3.0F) * (1.0F - smooth((time - 6.0F) / 6.0F));
            model.Waist.zRot = 0.30F * dodge;
            model.Waist.y = 12.00F + 1.50F * dodge;
            model.RightLeg.zRot = -0.40F * dodge;
            model.LeftLeg.zRot = 0.40F * dodge;
            model.RightArm.xRot = -0.80F;
        } else if (action == 8) {
            float wind = smooth(time / 5.0F);
            // While no release tick is set, release stays 0 and only the wind-up applies. After
            // release it eases to 1 over 12 ticks, unwinding the crouch and leg spread.
            float release = hayabusaReleaseTime < 0 ? 0.0F : smooth((time - hayabusaReleaseTime) / 12.0F);
            model.Waist.xRot = Mth.lerp(release, 0.38F * wind, 0.0F);
            model.Waist.y = 12.0F + 1.30F * wind * (1.0F - release);
            model.RightArm.xRot = Mth.lerp(wind, -0.30F, 0.60F);
            model.RightArm.yRot = -0.30F * wind;
            model.RightArm.zRot = -0.40F * wind;
            model.LeftArm.xRot = -0.85F * wind;
            model.LeftArm.zRot = 0.20F * wind;
            model.RightLeg.xRot = -0.50F * wind * (1.0F - release);
            model.LeftLeg.xRot = 0.45F * wind * (1.0F - release);
            // After release, the arm and waist values set above are overwritten. On a hit, the
            // thrust moves from -0.70 to 0.15 over the first 3 ticks after release; on a miss it
            // starts at 0.60. Either way, release pulls xRot to -0.30 by 12 ticks after release.
            if (hayabusaReleaseTime >= 0) {
                float lunge = smooth((time - hayabusaReleaseTime) / 3.0F);
                float hitThrust = hayabusaHit ? Mth.lerp(lunge, -0.70F, 0.15F) : 0.60F;
                float missThrust = -0.30F;
                float hitWind = hayabusaHit ? 0.35F : -0.30F;
                float missWind = -0.40F;
                model.RightArm.xRot = Mth.lerp(release, hitThrust, missThrust);
                model.RightArm.yRot = Mth.lerp(release, hitWind, 0.0F);
                model.RightArm.zRot = Mth.lerp(release, hayabusaHit ? 0.45F : missWind, -0.12F);
                model.Waist.yRot = hayabusaHit ? -0.25F * (1.0F - release) : 0.0F;
                // This scales the left arm's wind-up rotation, already set above, so it fades out
                // together with release.
                model.LeftArm.xRot *= (1.0F - release);
            }
        } else if (action == 9 || action == 24) {
            float save = smooth(time / 12.0F);
            model.Waist.xRot = 0.12F * save;
            model.Head.xRot = -0.15F * save;
            model.RightArm.xRot = -0.55F * save;
            model.RightArm.zRot = -0.55F * save;
            model.LeftArm.zRot = 0.30F * save;
        } else if (action == 10) {
            float raise = smooth(time / 8.0F);
            float strike = hayabusaReleaseTime < 0 ? 0.0F : smooth((time - hayabusaReleaseTime) / 12.0F);
            // charge builds over ticks 0 to 8 and unwinds over the 12 ticks after release, so the
            // crouch and leg spread fade while the arm runs its own keyframes below.
            float charge = raise * (1.0F - strike);
            model.Waist.xRot = 0.85F * charge;
            model.Head.xRot = -0.50F * charge;
            model.RightArm.xRot = -1.60F * charge;
            model.RightArm.yRot = -0.20F * charge;
            model.RightArm.zRot = -0.15F;
            model.LeftArm.xRot = 0.90F * charge;
            model.LeftArm.zRot = 0.30F * charge;
            model.RightLeg.xRot = 0.35F * charge;
            model.LeftLeg.xRot = -0.45F * charge;
            if (hayabusaReleaseTime >= 0) {
                // These piecewise keyframes replace the charge-based arm pitch. The arm goes from
                // -1.60 to -2.50 over 6 ticks, then to -0.70 over 4, to 0.20 over 3, and settles
                // at -0.30 over 10.
                float strikeTime = time - hayabusaReleaseTime;
                if (strikeTime < 6.0F) {
                    float t = smooth(strikeTime / 6.0F);
                    model.RightArm.xRot = Mth.lerp(t, -1.60F, -2.50F);
                } else if (strikeTime < 10.0F) {
                    float t = smooth((strikeTime - 6.0F) / 4.0F);
                    model.RightArm.xRot = Mth.lerp(t, -2.50F, -0.70F);
                } else if (strikeTime < 13.0F) {
                    float t = smooth((strikeTime - 10.0F) / 3.0F);
                    model.RightArm.xRot = Mth.lerp(t, -0.70F, 0.20F);
                } else {
                    float t = smooth((strikeTime - 13.0F) / 10.0F);
                    model.RightArm.xRot = Mth.lerp(t, 0.20F, -0.30F);
                }
                // Before strike tick 13, t is clamped to 0, so zRot jumps to 0.30 at release and
                // eases to -0.12 only during the final 10 ticks.
                float t = smooth((strikeTime - 13.0F) / 10.0F);
                model.RightArm.zRot = Mth.lerp(t, 0.30F, -0.12F);
            }
        } else if (action == 11) {
            float spread = smooth(time / 12.0F);
            float spin = smooth((time - 12.0F) / 60.0F);
            // spin eases from 0 to 1 over ticks 12 to 72. Multiplied by 2π × 8, the waist turns
            // eight full revolutions.
            model.Waist.yRot = spin * 6.2831855F * 8.0F;
            model.RightArm.xRot = -0.70F * spread;
            model.LeftArm.xRot = -0.70F * spread;
            model.RightArm.zRot = -1.10F * spread;
            model.LeftArm.zRot = 1.10F * spread;
            model.RightLeg.xRot = 0.15F;
            model.LeftLeg.xRot = -0.15F;
        } else if (action == 12) {
            // The arm pitch has three keyframe segments: it is raised to -2.20 over ticks 0 to 8,
            // swung down to -0.80 by tick 12, then eased back to the rest value of -0.30 by tick
            // 30.
            model.RightArm.xRot = time < 8.0F
                ? Mth.lerp(smooth(time / 8.0F), -0.30F, -2.20F)
                : time < 12.0F ? Mth.lerp(smooth((time - 8.0F) / 4.0F), -2.20F, -0.80F) : Mth.lerp(smooth((time - 12.0F) / 18.0F), -0.80F, -0.30F);
            model.LeftArm.xRot = -0.40F;
            model.Waist.xRot = 0.10F * smooth(time / 12.0F) * (1.0F - smooth((time - 12.0F) / 18.0F));
        } else if (action == 16) {
            float bloom = smooth(time / 10.0F);
            float burst = smooth((time - 12.0F) / 12.0F);
            model.Waist.xRot = 0.35F * bloom * (1.0F - burst);
            model.Head.xRot = -0.35F * burst;
            model.RightArm.zRot = -0.80F * bloom;
            model.LeftArm.zRot = 0.70F * bloom;
            model.RightArm.xRot = -0.50F;
            model.LeftArm.xRot = -0.40F;
        } else if (action == 17) {
            float draw = smooth(time / 8.0F);
            float fire = smooth((time - 10.0F) / 8.0F);
            model.RightArm.xRot = Mth.lerp(fire, -0.30F - 1.10F * draw, -0.30F);
            model.RightArm.yRot = 0.50F * draw * (1.0F - fire);
            model.LeftArm.xRot = -0.40F * (1.0F - fire);
        } else if (action == 25) {
            float wind = smooth(time / 18.0F);
            float cannon = smooth((time - 18.0F) / 10.0F);
            float contain = smooth((time - 32.0F) / 16.0F);
            model.RightArm.xRot = Mth.lerp(contain, -0.30F - 2.30F * wind + 1.90F * cannon, -0.30F);
            model.RightArm.zRot = Mth.lerp(contain, -0.70F * wind + 1.20F * cannon, -0.12F);
            model.LeftArm.xRot = -1.70F * wind * (1.0F - cannon);
            model.Waist.yRot = Mth.lerp(contain, 0.45F * wind - 0.90F * cannon, 0.0F);
            model.Waist.xRot = 0.22F * cannon * (1.0F - contain);
        } else if (action == 18 || action == 26) {
            float wind = smooth(time / 9.0F);
            float strike = smooth((time - 9.0F) / 5.0F);
            float follow = smooth((time - 18.0F) / 14.0F);
            model.RightArm.xRot = Mth.lerp(follow, -0.30F - 2.0F * wind + 1.5F * strike, -0.30F);
            model.RightArm.zRot = Mth.lerp(follow, -0.6F * wind + 1.1F * strike, -0.12F);
            model.Waist.yRot = Mth.lerp(follow, 0.35F * wind - 0.7F * strike, 0.0F);
            model.Waist.xRot = 0.18F * strike * (1.0F - follow);
            model.LeftArm.xRot = -0.5F * wind * (1.0F - follow);
        } else if (action == 19) {
            float windLeft = smooth(time / 4.0F);
            float leftStrike = smooth((time - 4.0F) / 4.0F);
            float windRight = smooth((time - 14.0F) / 6.0F);
            float finish = smooth((time - 23.0F) / 7.0F);
            model.RightArm.xRot = Mth.lerp(finish, -0.30F - 1.10F * windLeft + 0.70F * leftStrike, -0.30F);
            model.RightArm.yRot = Mth.lerp(finish, -0.7F * windLeft + 1.3F * leftStrike - 1.4F * windRight, 0.0F);
            model.RightArm.zRot = Mth.lerp(finish, -0.6F * windLeft + 1.2F * leftStrike - 1.2F * windRight, -0.12F);
            model.Waist.yRot = Mth.lerp(finish, 0.30F * windLeft - 0.60F * leftStrike + 0.60F * windRight, 0.0F);
            model.Waist.xRot = 0.20F * (1.0F - finish);
        } else if (action == 13 || action == 23) {
            float ready = smooth(time / 14.0F);
            float hit = smooth((time - 14.0F) / 6.0F);
            float follow = smooth((time - 20.0F) / 5.0F);
            float recover = smooth((time - 25.0F) / 19.0F);
            model.RightArm.xRot = Mth.lerp(recover, Mth.lerp(follow, Mth.lerp(hit, Mth.lerp(ready, -0.30F, -2.60F), -0.80F), 0.30F), -0.30F);
            model.RightArm.zRot = -0.15F;
            model.LeftArm.xRot = Mth.lerp(recover, -1.80F * ready + 0.80F * hit, 0.0F);
            model.Waist.xRot = Mth.lerp(recover, -0.16F * ready + 0.40F * hit, 0.0F);
            model.RightLeg.xRot = 0.18F * (1.0F - recover);
            model.LeftLeg.xRot = -0.20F * (1.0F - recover);
        } else if (action == 27) {
            // Up to tick 14, cycle follows time. From tick 15 to 32, 9 + ((time - 15) % 6) replays
            // the 9-to-15 strike window every 6 ticks; for example, tick 20 maps to 14 (strike 1)
            // and tick 21 maps to 9 (strike 0). After tick 32, cycle stays at 14 while calm eases
            // the pose back over 12 ticks.
            float cycle = time <= 14.0F ? time : (time <= 32.0F ? 9.0F + ((time - 15.0F) % 6.0F) : 14.0F);
            float ready = smooth(cycle / 9.0F);
            float strike = smooth((cycle - 9.0F) / 5.0F);
            float calm = smooth((time - 32.0F) / 12.0F);
            model.RightArm.xRot = Mth.lerp(calm, -0.30F - 1.10F * ready + 0.90F * strike, -0.30F);
            model.RightArm.yRot = Mth.lerp(calm, -0.8F * ready + 1.4F * strike, 0.0F);
            model.RightArm.zRot = Mth.lerp(calm, -0.5F * ready + 1.1F * strike, -0.12F);
            model.Waist.yRot = Mth.lerp(calm, 0.35F * ready - 0.65F * strike, 0.0F);
            model.LeftArm.xRot = 0.35F * ready * (1.0F - calm);
        } else if (action == 14) {
            float ready = smooth(time / 9.0F);
            float strike = smooth((time - 9.0F) / 5.0F);
            float follow = smooth((time - 17.0F) / 13.0F);
            model.RightArm.xRot = Mth.lerp(follow, -0.30F - 1.10F * ready + 0.90F * strike, -0.30F);
            model.RightArm.yRot = Mth.lerp(follow, -0.8F * ready + 1.4F * strike, 0.0F);
            model.RightArm.zRot = Mth.lerp(follow, -0.5F * ready + 1.1F * strike, -0.12F);
            model.Waist.yRot = Mth.lerp(follow, 0.35F * ready - 0.65F * strike, 0.0F);
            model.LeftArm.xRot = 0.4F * ready * (1.0F - follow);
        } else if (action == 15) {
            float brace = smooth(time / 12.0F) * (1.0F - smooth((time - 18.0F) / 6.0F));
            model.RightArm.xRot = -0.30F - 0.70F * brace;
            model.RightArm.zRot = -0.60F * brace;
            model.LeftArm.xRot = -0.50F * brace;
            model.Waist.xRot = 0.15F * brace;
        } else if (action == 1) {
            // Each call eases one angle through four keyframes: start, then windup, then follow,
            // then settle, and back to start. The timing is placed around this action's impact
            // tick by motion.
            model.RightArm.xRot = motion(action, time, -0.30F, -1.35F, -0.65F, 0.15F);
            model.RightArm.yRot = motion(action, time, 0.0F, -0.65F, 0.35F, 0.60F);
            model.RightArm.zRot = motion(action, time, -0.12F, -0.65F, 0.45F, 0.65F);
            model.Waist.yRot = motion(action, time, 0.0F, 0.30F, -0.20F, -0.35F);
            model.LeftArm.xRot = motion(action, time, 0.0F, 0.30F, -0.35F, -0.20F);
        } else if (action == 2) {
            model.RightArm.xRot = motion(action, time, -0.30F, -2.70F, -0.70F, 0.35F);
            model.RightArm.zRot = motion(action, time, -0.12F, -0.15F, -0.12F, -0.08F);
            model.LeftArm.xRot = motion(action, time, 0.0F, -1.80F, -0.45F, 0.20F);
            model.Waist.xRot = motion(action, time, 0.0F, -0.10F, 0.12F, 0.20F);
        } else if (action == 3) {
            model.RightArm.xRot = motion(action, time, -0.30F, -0.70F, -1.50F, -1.30F);
            model.RightArm.yRot = motion(action, time, 0.0F, -0.30F, -0.10F, 0.0F);
            model.Waist.xRot = motion(action, time, 0.0F, -0.08F, 0.18F, 0.12F);
            model.LeftArm.xRot = motion(action, time, 0.0F, 0.40F, 0.80F, 0.40F);
        } else if (action == 4) {
            model.RightArm.xRot = motion(action, time, -0.30F, -2.60F, -1.25F, -0.40F);
            model.Waist.yRot = motion(action, time, 0.0F, 0.30F, -0.15F, -0.30F);
        } else if (action == 5) {
            // The pose ramps in over the first 3 ticks and out over the last 3 ticks before the
            // action's duration ends. Taking the minimum of the two ramps lets whichever edge is
            // nearer control the pose; for example, 1.5 ticks before the end the second term is
            // 0.5.
            float alternate = smooth(Math.min(time / 3.0F, (AstaEntity.durationTicks(action) - time) / 3.0F));
            model.RightArm.xRot = Mth.lerp(alternate, -0.30F, -1.20F);
            model.RightArm.zRot = Mth.lerp(alternate, -0.12F, -0.90F);
            model.LeftArm.xRot = -0.70F * alternate;
        } else if (action == 6) {
            model.RightArm.xRot = motion(action, time, -0.30F, -1.90F, -0.70F, -0.30F);
            model.RightArm.yRot = motion(action, time, 0.0F, -0.50F, 0.25F, 0.50F);
            model.LeftArm.xRot = motion(action, time, 0.0F, -0.50F, -0.60F, -0.25F);
            model.Waist.yRot = motion(action, time, 0.0F, 0.25F, -0.15F, -0.25F);
        }

        // The copy runs after every branch, so the second parts mirror the final values for this
        // frame, whichever action was chosen.
        model.Waist2.copyFrom(model.Waist);
        model.RightArm2.copyFrom(model.RightArm);
        model.LeftArm2.copyFrom(model.LeftArm);
        model.RightLeg2.copyFrom(model.RightLeg);
        model.LeftLeg2.copyFrom(model.LeftLeg);
    }

    /**
     * Clamped smoothstep, 3t² - 2t³. Because of the clamp, any time before a window gives 0 and
     * any time after it gives 1, which lets expressions like smooth((time - 14) / 4) work as stage
     * gates. For example, smooth(0.5) = 0.5 and smooth(0.25) = 0.15625.
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * There are four phases. The angle eases from start to windup until 4 ticks before impact,
     * from windup to follow during those 4 ticks, and from follow to settle over the 3 ticks after
     * impact. It then returns to start across the remaining duration. Each phase has a positive
     * length only if the impact tick exceeds 4 and the duration exceeds impact + 3. For example,
     * with impact 10, prepTicks is 6 and recoveryTicks is 13, so at tick 8 the angle is halfway
     * from windup to follow.
     */
    private static float motion(int action, float time, float start, float windup, float follow, float settle) {
        float impact = AstaEntity.impactTick(action);
        float prepTicks = impact - 4.0F;
        float recoveryTicks = impact + 3.0F;
        if (time < prepTicks) {
            return Mth.lerp(smooth(time / prepTicks), start, windup);
        }
        if (time < impact) {
            return Mth.lerp(smooth((time - prepTicks) / 4.0F), windup, follow);
        }
        if (time < recoveryTicks) {
            return Mth.lerp(smooth((time - impact) / 3.0F), follow, settle);
        }
        return Mth.lerp(smooth((time - recoveryTicks) / (AstaEntity.durationTicks(action) - recoveryTicks)), settle, start);
    }
}
