/*
 * Poses the Lemiel entity's head, body, arms, legs and cape each frame. The awakening state uses a
 * fixed pose. Otherwise the model applies head tracking, a walk cycle and idle sway, then layers
 * the current action's pose on top, faded in and out at its edges.
 */
package net.ixnetix.client;

import net.ixnetix.client.model.Modellumiere;
import net.ixnetix.entity.LemielSilvamillionEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class CloverLemielModel extends Modellumiere<LemielSilvamillionEntity> {
    private final ModelPart[] parts = {Head, Body, RightArm, LeftArm, RightLeg, LeftLeg, Cape};
    public CloverLemielModel(ModelPart root) {super(root);}
    @Override public void setupAnim(LemielSilvamillionEntity lemiel, float swing, float speed, float age, float yaw, float pitch) {
        // Every part is reset first because later steps add to the previous angles (+= and -=),
        // which would otherwise pile up from frame to frame.
        for (var part : parts) part.resetPose();
        // Returns before head tracking, so the head keeps its rest pose while awakening.
        if (lemiel.isAwakening()) {
            RightArm.zRot = 0.09F;
            LeftArm.zRot = -0.09F;
            Cape.xRot = 0.035F;
            return;
        }
        Head.yRot = yaw * Mth.DEG_TO_RAD;
        Head.xRot = pitch * Mth.DEG_TO_RAD;
        // Legs swing opposite each other and arms counter-swing at 70%, all scaled by speed, so a
        // standing entity has no stride.
        var stride = Mth.cos(swing * 0.666F) * speed;
        RightLeg.xRot = stride;
        LeftLeg.xRot = -stride;
        RightArm.xRot = -stride * 0.7F;
        LeftArm.xRot = stride * 0.7F;
        RightArm.zRot = 0.09F + Mth.sin(age * 0.09F) * 0.02F;
        LeftArm.zRot = -RightArm.zRot;
        Cape.xRot = 0.035F + speed * 0.24F + Mth.sin(age * 0.13F) * 0.035F;
        var action = lemiel.action();
        if (action == LemielSilvamillionEntity.Action.IDLE) return;
        // age - tickCount is the partial tick, clamped to 0..1, and is passed to actionAge for
        // smooth in-between frames.
        var elapsed = (float) lemiel.actionAge(Mth.clamp(age - lemiel.tickCount, 0.0F, 1.0F));
        // Ramps in over the action's first 4 ticks and out over its last 4. For example, elapsed 2
        // of 20 gives 0.5, and smoothstep then eases the result.
        var blend = (float) Mth.smoothstep(Mth.clamp(Math.min(elapsed, action.duration() - elapsed) / 4.0F, 0.0F, 1.0F));
        // Goes from 0 to 1 over the 3 ticks after the windup ends, so each pose moves from a
        // wind-up shape to a release shape.
        var release = Mth.clamp((elapsed - action.windup()) / 3.0F, 0.0F, 1.0F);
        switch (action) {
            case AVIOR, BULLET -> {
                // The target includes Head.xRot, so the aiming arm follows the head's pitch.
                RightArm.xRot = Mth.lerp(blend, RightArm.xRot, -1.48F + Head.xRot);
                LeftArm.xRot -= 0.32F * blend;
                Body.yRot -= 0.23F * blend;
            }
            case GLORIA, BIND -> {
                var lift = action == LemielSilvamillionEntity.Action.GLORIA ? -1.9F : -1.42F;
                RightArm.xRot = Mth.lerp(blend, RightArm.xRot, lift);
                LeftArm.xRot = Mth.lerp(blend, LeftArm.xRot, lift);
                // The arms spread to 0.88 rad during windup, then close to 0.36 once release
                // reaches 1. The left arm mirrors the right.
                RightArm.zRot = Mth.lerp(blend, RightArm.zRot, 0.88F - release * 0.52F);
                LeftArm.zRot = -RightArm.zRot;
            }
            case GIANT_SWORD -> {
                RightArm.xRot = Mth.lerp(blend, RightArm.xRot, -2.85F + release * 1.35F);
                LeftArm.xRot -= 0.68F * blend;
                Head.xRot -= 0.20F * blend * (1.0F - release);
                Cape.xRot += 0.18F * blend;
            }
            case THRUST, MELEE -> {
                RightArm.xRot = Mth.lerp(blend, RightArm.xRot, -0.55F - release * 1.02F);
                LeftArm.xRot += 0.54F * blend;
                Body.yRot += (0.31F - release * 0.72F) * blend;
            }
            case ARROW -> {
                Body.xRot += 0.26F * blend;
                RightArm.xRot += 0.53F * blend;
                LeftArm.xRot += 0.63F * blend;
                RightLeg.xRot -= 0.21F * blend;
                LeftLeg.xRot += 0.23F * blend;
                Cape.xRot += 0.81F * blend;
            }
        }
    }
}
