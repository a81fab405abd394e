/*
 * Poses in three layers: Waist and Body are reset and the shared character pose drives head, arms
 * and legs, riding swaps in the broom pose for arms and legs, and a MagnaSwingEntity with a
 * nonzero combat action then overrides body and arm rotations. The override ramps in with release
 * and fades with settle, both timed against the action's cast windup.
 */
package net.ixnetix.client;

import net.ixnetix.client.model.Modelmagnaentity;
import net.ixnetix.entity.MagnaSpadeRaidEntity;
import net.ixnetix.entity.MagnaSwingEntity;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/** Poses the Magna model, layering combat swing poses over the shared character animation. */
public final class CloverMagnaAnimation {
    public static void pose(Modelmagnaentity<?> model, Entity entity, float swing,
            float amount, float age, float yaw, float pitch) {
        // Reset because the shared pose isn't given these parts, so a combat rotation from an
        // earlier frame would otherwise persist.
        model.Waist.resetPose();
        model.Body.resetPose();
        CloverCharacterAnimation.pose(model.Head, model.RightArm, model.LeftArm,
                model.RightLeg, model.LeftLeg, swing, amount, age, yaw, pitch);
        if (entity.isPassenger()) CloverCharacterAnimation.broomPose(model.RightArm,
                model.LeftArm, model.RightLeg, model.LeftLeg);
        if (!(entity instanceof MagnaSwingEntity magna) || magna.combatAction() == 0) return;
        int action = magna.combatAction();
        // Offsets the action time by however far age runs past the entity's tick count.
        float time = magna.actionTime() + age - entity.tickCount;
        // With a windup of 10, release rises from 0 at time 6 to 1 at time 11 and settle from 0 at
        // 13 to 1 at 20; blend = 1 − settle fades the override, leaving the set angles at zero.
        float release = Mth.clamp((time - magna.castWindup(action) + 4.0F) / 5.0F, 0, 1);
        float settle = Mth.clamp((time - magna.castWindup(action) - 3.0F) / 7.0F, 0, 1);
        float blend = 1.0F - settle;
        // Action 9 has its own pose only on MagnaSpadeRaidEntity; elsewhere it falls to the last
        // branch.
        if (entity instanceof MagnaSpadeRaidEntity && action == 9) {
            model.Body.yRot = Mth.lerp(release, -0.35F, 0.35F) * blend;
            model.RightArm.xRot = Mth.lerp(release, -1.4F, -1.8F) * blend;
            model.RightArm.yRot = Mth.lerp(release, -0.8F, 0.1F) * blend;
            model.LeftArm.xRot = -1.3F * blend;
            model.LeftArm.yRot = 0.45F * blend;
        } else if (action == 3 || action == 4) {
            model.Body.yRot = Mth.lerp(release, -0.55F, 0.6F) * blend;
            model.RightArm.xRot = -1.25F * blend;
            model.RightArm.yRot = Mth.lerp(release, -1.4F, 0.9F) * blend;
            model.RightArm.zRot = -0.3F * blend;
            model.LeftArm.xRot = -0.8F * blend;
            model.LeftArm.yRot = 0.4F * blend;
        } else {
            model.Body.yRot = Mth.lerp(release, -0.35F, 0.25F) * blend;
            model.RightArm.xRot = Mth.lerp(release, -3.1F, -1.1F) * blend;
            model.RightArm.zRot = Mth.lerp(release, 0.45F, -0.15F) * blend;
            model.LeftArm.xRot = -0.7F * blend;
            model.LeftArm.zRot = -0.3F * blend;
        }
    }
    private CloverMagnaAnimation() {}
}
