/*
 * Poses the rhya model each frame by stacking adjustments in order: the shared character pose,
 * fixed arm offsets, an attack swing, a casting raise, and then a gesture lasting up to 13 ticks.
 * Each later step is blended with its own weight onto what the earlier steps produced, so
 * reordering the steps changes which pose wins.
 */
package net.ixnetix.client;

import net.ixnetix.client.model.Modelrhya;
import net.ixnetix.entity.RhyaEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;

public final class CloverRhyaModel extends Modelrhya<RhyaEntity> {
    public CloverRhyaModel(ModelPart root) { super(root); }

    @Override public void setupAnim(RhyaEntity entity, float walk, float speed, float age, float yRot, float xRot) {
        CloverCharacterAnimation.pose(Head, RightArm, LeftArm, RightLeg, LeftLeg, walk, speed, age, yRot, xRot);
        // The body is reset here because tiltTorso changes it and the shared pose call does not
        // touch it.
        Body.resetPose();
        RightArm.xRot -= 0.12F;
        if (entity.awakened()) { LeftArm.xRot -= 0.29F; LeftArm.zRot -= 0.12F; }

        boolean offhand = entity.swingingArm == InteractionHand.OFF_HAND;
        // sin(attackTime * pi) is 0 at the start and end of the swing and 1 halfway through, so
        // the swinging arm blends in and then back out.
        float swing = Mth.sin(attackTime * (float) Math.PI);
        if (swing > 0) {
            ModelPart arm = offhand ? LeftArm : RightArm;
            // The sideways angle moves from -0.25 to 0.40 across the swing and is mirrored for the
            // off hand.
            CloverCharacterAnimation.blendPart(arm, -1.55F + Head.xRot * 0.40F,
                    (offhand ? -1 : 1) * (0.65F * attackTime - 0.25F), 0.0F, swing);
            CloverCharacterAnimation.tiltTorso(0.09F * swing, (offhand ? -0.2F : 0.2F) * swing, 0.0F,
                    Head, Body, RightArm, LeftArm);
        }

        int hands = entity.castingHands();
        if (hands > 0) {
            // The blend weight eases from 0 to 1 over the first 5 ticks of charging; with one
            // casting hand, only the right arm is raised.
            float charge = CloverCharacterAnimation.smooth(entity.chargeAge(age) / 5.0F);
            float hover = 0.045F * Mth.sin(age * 0.32F);
            CloverCharacterAnimation.blendPart(RightArm, -1.12F + hover, -0.33F, 0.43F, charge);
            if (hands == 2) CloverCharacterAnimation.blendPart(LeftArm, -1.12F - hover, 0.33F, -0.43F, charge);
        }

        float t = entity.gestureAge(age);
        if (t < 0.0F || t >= 13.0F) return;
        // Stays at full strength until tick 4, then fades out by tick 13; for example, t = 8.5
        // gives 1 - smooth(0.5).
        float fade = 1.0F - CloverCharacterAnimation.smooth((t - 4.0F) / 9.0F);
        switch (entity.lastGesture()) {
            // -104 raises only the left arm, -102 only the right, and -103 both; the snap angle
            // lerps from -1.2 to -1.64 over the first 2 ticks.
            case -104, -103, -102 -> {
                float snap = Mth.lerp(CloverCharacterAnimation.smooth(t / 2.0F), -1.2F, -1.64F) + Head.xRot * 0.60F;
                if (entity.lastGesture() != -104) CloverCharacterAnimation.blendPart(RightArm, snap, -0.15F, 0.16F, fade);
                if (entity.lastGesture() != -102) CloverCharacterAnimation.blendPart(LeftArm, snap, 0.15F, -0.16F, fade);
            }
            case -101 -> {
                float pinch = CloverCharacterAnimation.smooth(t / 3.0F) * fade;
                CloverCharacterAnimation.blendPart(LeftArm, -1.37F + Head.xRot * 0.35F, 0.19F, -0.20F, pinch);
                CloverCharacterAnimation.tiltTorso(0.14F * pinch, -0.22F * pinch, 0.0F, Head, Body, RightArm, LeftArm);
            }
            default -> { }
        }
    }
}
