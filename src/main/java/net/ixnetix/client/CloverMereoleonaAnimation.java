/*
 * Poses the Mereoleona model each frame. It resets waist and body, applies the shared walk and
 * look pose, then overlays combat poses read from a MereoleonaEntity. Later assignments overwrite
 * earlier ones, so the stance, air-step and action branches run from general to specific, and most
 * action branches return once their pose is set. Timed blends pass a tick counter that includes
 * the fraction of the current tick through smooth.
 */
package net.ixnetix.client;

import net.ixnetix.client.model.Modelmereoleona_vermillion;
import net.ixnetix.entity.MereoleonaEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public final class CloverMereoleonaAnimation {
    public static void pose(Modelmereoleona_vermillion<?> m, Entity entity, float walk, float walkSpeed, float age, float yaw, float pitch) {
        m.Waist.resetPose();
        m.Body.resetPose();
        CloverCharacterAnimation.pose(m.Head, m.RightArm, m.LeftArm, m.RightLeg, m.LeftLeg, walk, walkSpeed, age, yaw, pitch);
        if (!(entity instanceof MereoleonaEntity mere)) return;
        int action = mere.combatAction();
        // Adding the part of age beyond the tick count, clamped to 0..1, makes poses move smoothly
        // between ticks instead of stepping once per tick.
        float elapsed = mere.actionTime() + Mth.clamp(age - entity.tickCount, 0.0F, 1.0F);
        if (mere.inCombat()) {
            m.RightArm.xRot = -0.80F; m.LeftArm.xRot = -1.05F;
            m.RightArm.yRot = -0.18F; m.LeftArm.yRot = 0.25F;
            m.RightArm.zRot = 0.12F;  m.LeftArm.zRot = -0.18F;
            m.Waist.yRot = -0.12F;    m.Waist.xRot = 0.06F;
        }
        if (mere.airStepping()) {
            float dash = mere.airDashTime() > 0 ? 1.0F : 0.0F;
            float tuck = Mth.sin(age * 0.22F);
            m.Waist.xRot = Mth.lerp(dash, 0.06F, 0.40F);
            m.RightLeg.xRot = Mth.lerp(dash, 0.15F + tuck * 0.22F, 0.65F);
            m.LeftLeg.xRot  = Mth.lerp(dash, -0.15F - tuck * 0.22F, -0.55F);
            m.RightLeg.zRot = 0.08F; m.LeftLeg.zRot = -0.08F;
            m.Waist.y += Mth.sin(age * 0.12F) * 0.18F;
        }
        if (action == 0) return;

        if (action == 9) {
            // The arms rise over the first 24 ticks. From tick 28, rail narrows the spread by up
            // to 40% over 10 ticks.
            float rise = smooth(elapsed / 24.0F), rail = smooth((elapsed - 28.0F) / 10.0F);
            m.Waist.xRot = -0.10F * rise; m.Waist.yRot = 0.0F;
            m.RightArm.xRot = m.LeftArm.xRot = -0.70F * rise;
            m.RightArm.zRot = (0.35F + 1.10F * rise) * (1.0F - 0.40F * rail);
            m.LeftArm.zRot = -m.RightArm.zRot;
            m.RightLeg.xRot = -0.20F;
            m.LeftLeg.xRot = 0.20F;
            return;
        }
        if (action == 6) {
            // Pull builds over 18 ticks. The throw phase, from tick 19 to 24, then cancels the
            // waist shift and pitch and swings the arms forward.
            float pull = smooth(elapsed / 18.0F), throwPhase = smooth((elapsed - 19.0F) / 5.0F);
            m.Waist.y += 1.80F * pull * (1.0F - throwPhase);
            m.Waist.xRot = 0.22F * pull * (1.0F - throwPhase);
            m.RightArm.xRot = m.LeftArm.xRot = -1.10F * pull + 0.80F * throwPhase;
            m.RightArm.zRot = 0.18F + 0.30F * throwPhase;
            m.LeftArm.zRot = -m.RightArm.zRot;
            m.RightLeg.xRot = -0.28F;
            m.LeftLeg.xRot = 0.30F;
            return;
        }
        if (!mere.airStepping()) {
            m.RightLeg.xRot = -0.18F;
            m.LeftLeg.xRot = 0.25F;
            m.RightLeg.zRot = 0.08F;
            m.LeftLeg.zRot = -0.08F;
        }
        // Twist back while charging, snap forward on the strike, then ease out.
        if (action == 7) {
            float draw = smooth(elapsed / 18.0F);
            // Draw runs over ticks 0-18, the throw over ticks 21-24, and the fade over ticks
            // 29-42. At the throw, the right arm aims at the head's pitch minus 1.57, so it
            // follows where the head looks.
            float throwPose = smooth((elapsed - 21.0F) / 3.0F), end = smooth((elapsed - 29.0F) / 13.0F);
            float active = 1.0F - end;
            m.Waist.yRot = (-0.50F * draw + 0.95F * throwPose) * active;
            m.Waist.xRot = (-0.12F * draw + 0.40F * throwPose) * active;
            m.RightArm.xRot = Mth.lerp(throwPose, -0.60F + draw * 0.85F, -1.57F + m.Head.xRot) * active;
            m.RightArm.yRot = (-0.70F * draw + 0.85F * throwPose) * active;
            m.RightArm.zRot = 0.22F * (1.0F - throwPose) * active; m.LeftArm.xRot = -1.10F + 0.30F * throwPose; m.LeftArm.yRot = 0.25F;
            m.RightLeg.xRot = -0.40F; m.LeftLeg.xRot = 0.40F;
            return;
        }

        // Crouch and raise both arms, brace, then hold a pulsing pose until the late finish.
        if (action == 5) {
            float line = smooth(elapsed / 24.0F), steady = smooth((elapsed - 24.0F) / 5.0F);
            float brace = smooth((elapsed - 24.0F - 5.0F) / 10.0F);
            // The finish starts 200 ticks after the 24-tick rise and fades over 12 ticks. hum is a
            // sine with a 12-tick period (6.2831855 is 2pi) and amplitude 0.035; it is added to
            // one arm and subtracted from the other.
            float end = smooth((elapsed - 24.0F - 200.0F) / 12.0F);
            float active = 1.0F - end;
            float hum = Mth.sin((elapsed - 24.0F) * 6.2831855F / 12.0F) * 0.035F;
            m.Waist.y += Mth.lerp(steady, 2.20F * line, -0.60F) * (1.0F - brace) * active; m.Waist.xRot = Mth.lerp(steady, 0.28F * line, -0.13F) * (1.0F - brace) * active;
            m.Waist.yRot = 0.0F;
            m.RightArm.xRot = Mth.lerp(brace, Mth.lerp(steady, -0.75F - line * 0.55F, -2.10F), -0.95F + hum) * active;
            m.LeftArm.xRot = Mth.lerp(brace, Mth.lerp(steady, -0.85F - line * 0.55F, -2.10F), -1.20F - hum) * active;
            m.RightArm.yRot = Mth.lerp(steady, -0.45F, 0.12F) * active; m.LeftArm.yRot = -m.RightArm.yRot;
            m.RightArm.zRot = Mth.lerp(brace, Mth.lerp(steady, 0.10F, 0.55F), 0.30F) * active; m.LeftArm.zRot = -m.RightArm.zRot;
            m.RightLeg.xRot = -0.30F * active; m.LeftLeg.xRot = 0.35F * active; m.Head.xRot += Mth.lerp(steady, 0.22F, -0.12F) * active;
            return;
        }

        // first is the tick of the first impact, interval the spacing between impacts, and total
        // the number of punches. Action 2 is a single blow, and actions without their own timing
        // fall back to a three-punch combo.
        float first = action == 2 ? mere.calidusImpact() : action == 3 ? mere.barrageFirstImpact()
                : action == 4 ? (float) (mere.zoneImpactPhase() + 1) : mere.comboFirstImpact();
        int interval = action == 3 ? mere.barrageInterval() : action == 4 ? mere.zoneInterval() : mere.comboInterval();
        int total = action == 2 ? 1 : action == 3 ? mere.barragePunches() : action == 4 ? mere.zonePunches() : 3;
        if (action == 8) { first = 12.0F; interval = 3; total = 10; } // fixed ten-punch cadence
        // The index advances up to four ticks before the next impact, so that punch can start its
        // windup. For action 8, elapsed 13 gives floor(3 / 3) = 1. swing is then 10, which puts
        // prep at 1 and hit at 0, so the second punch is fully wound up.
        int index = Mth.clamp((int) Math.floor((elapsed - first + Math.min(4, interval - 1)) / interval), 0, total - 1);
        float swing = elapsed - index * interval;
        // Measured from the impact at swing == first, prep ramps from 7 to 3 ticks before it, hit
        // over the last 2 ticks, and recover over the 4 ticks after. wind peaks before the impact
        // and strike peaks at it.
        float prep = smooth((swing - first + 7.0F) / 4.0F), hit = smooth((swing - first + 2.0F) / 2.0F);
        float recover = smooth((swing - first) / 4.0F);
        // Odd punches use the left arm and mirror every side-dependent angle. The last punch is
        // the finisher except in action 4, and action 2's single blow always is.
        boolean left = (index & 1) == 1;
        boolean finisher = action == 2 || (index == total - 1 && action != 4);
        float side = left ? -1.0F : 1.0F;
        float wind = prep * (1.0F - hit), strike = hit * (1.0F - recover);
        ModelPart punch = left ? m.LeftArm : m.RightArm;
        ModelPart guard = left ? m.RightArm : m.LeftArm;
        m.Waist.yRot = side * (-0.32F * wind + (finisher ? 0.48F : 0.28F) * strike);
        m.Body.yRot = side * (-0.12F * wind + 0.12F * strike);
        m.Waist.xRot += (finisher ? -0.16F : -0.04F) * wind + (finisher ? 0.23F : 0.10F) * strike;
        punch.xRot = Mth.lerp(recover, Mth.lerp(hit, -0.70F + (finisher ? 0.80F : 0.35F) * prep, -1.60F + m.Head.xRot), -0.85F);
        punch.yRot = side * (-0.50F * wind + 0.14F * strike);
        punch.zRot = side * (0.15F + 0.15F * wind);
        guard.xRot = -1.05F - 0.15F * strike; guard.yRot = -side * 0.28F;
        if (!mere.airStepping()) {
            m.RightLeg.xRot += side * 0.18F * strike;
            m.LeftLeg.xRot -= side * 0.18F * strike;
            m.Waist.y += (finisher ? 0.70F : 0.25F) * wind - 0.35F * strike;
        }
        if (action == 4) { punch.zRot = side * (0.20F + 0.20F * strike); m.Waist.xRot *= 0.4F; }
    }

    private static float smooth(float value) {
        // Smoothstep on a clamped input, so a phase holds still before it starts and after it
        // ends. For example, 0.5 maps to 0.5 and 0.25 maps to 0.15625.
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private CloverMereoleonaAnimation() {}
}
