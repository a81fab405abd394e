/*
 * Poses the lotus model for one frame by choosing a single state in priority order: riding the
 * ark, an active cast, recovery from a released cast, a dodge, an attack, and otherwise walking or
 * idling. It first applies the shared character pose to the head and limbs, then blends limbs
 * toward each state's target angles and tilts the torso through lean. Timing comes from the
 * entity's tick counters plus a partial tick, so the blends stay smooth between ticks.
 */
package net.ixnetix.client;

import net.ixnetix.client.model.Modellotus_whomalt;
import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.entity.LotusWhomaltEntity;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class CloverLotusAnimation {
    private CloverLotusAnimation() {
    }

    public static void pose(Modellotus_whomalt<LotusWhomaltEntity> model, LotusWhomaltEntity lotus,
                              float gait, float stride, float age, float yaw, float pitch) {
        // Partial tick is age minus the whole tick count, clamped to 0..1. For example, age 120.4
        // at tickCount 120 gives 0.4.
        float partial = Mth.clamp(age - lotus.tickCount, 0.0F, 1.0F);
        // Body is not among the parts passed to the shared pose below, so it is reset here before
        // lean tilts it.
        model.Body.resetPose();
        // Stride is scaled to 0.78 of its value, which damps the shared limb swing for this model.
        CloverCharacterAnimation.pose(
                model.Head, model.RightArm, model.LeftArm, model.RightLeg, model.LeftLeg,
                gait, stride * 0.78F, age, yaw, pitch
        );
        // While riding the ark, fixed seated angles replace the limb pose, with only a small roll
        // sway of ±0.03 radians. The return skips every other state.
        if (lotus.getVehicle() instanceof HeavenlyWindArkEntity) {
            model.RightLeg.setRotation(-1.34F, -0.16F, 0.13F);
            model.LeftLeg.setRotation(-1.19F, 0.16F, -0.13F);
            model.RightArm.setRotation(-0.98F, -0.17F, 0.12F);
            model.LeftArm.setRotation(-0.94F, 0.17F, -0.12F);
            lean(model, 0.14F, 0.0F, Mth.sin(age * 0.17F) * 0.03F);
            return;
        }
        LotusWhomaltEntity.Cast cast = lotus.casting();
        if (cast != LotusWhomaltEntity.Cast.NONE) {
            // The wind-up weight uses progress/0.57, which reaches 1 at progress 0.57. The release
            // term uses (progress − 0.69)/0.31, which runs from 0 at 0.69 to 1 at 1.0. For
            // example, progress 0.845 gives 0.5 before smoothing.
            float progress = lotus.castProgress(partial);
            cast(model, cast, CloverCharacterAnimation.smooth(progress / 0.57F),
                    CloverCharacterAnimation.smooth((progress - 0.69F) / 0.31F));
            return;
        }
        // Ticks since the cast was released, plus the partial tick. Over an 8-tick window the
        // release stays at 1 and the weight eases out. Recovery 1 gives a smooth argument of 0 and
        // recovery 8 gives 1.
        float recovery = lotus.level().getGameTime() - lotus.castReleaseTick() + partial;
        if (lotus.releasedCast() != LotusWhomaltEntity.Cast.NONE && recovery >= 0.0F && recovery < 8.0F) {
            cast(model, lotus.releasedCast(), 1.0F - CloverCharacterAnimation.smooth((recovery - 1.0F) / 7.0F), 1.0F);
            return;
        }
        // The dodge has a 9-tick window. The blend-in argument (dodge + 0.75)/2 reaches 1 at 1.25
        // ticks, and the fade-out runs from tick 3 to tick 9.
        float dodge = (float) (lotus.level().getGameTime() - lotus.dodgeStart()) + partial;
        if (dodge >= 0.0F && dodge < 9.0F) {
            float weight = CloverCharacterAnimation.smooth((dodge + 0.75F) / 2.0F)
                    * (1.0F - CloverCharacterAnimation.smooth((dodge - 3.0F) / 6.0F));
            Vec3 motion = lotus.position().subtract(lotus.xo, lotus.yo, lotus.zo);
            // Side is this tick's motion projected onto the direction at body yaw plus 90 degrees,
            // times 4, clamped to ±1. Sideways motion of 0.25 blocks per tick therefore already
            // gives full side, which spreads the legs and rolls the torso.
            float side = Mth.clamp((float) motion.dot(Vec3.directionFromRotation(0.0F, lotus.yBodyRot + 90.0F)) * 4.0F, -1.0F, 1.0F);
            CloverCharacterAnimation.blendPart(model.RightArm, -0.74F, -0.26F, 0.43F, weight);
            CloverCharacterAnimation.blendPart(model.LeftArm, -0.35F, 0.32F, -0.56F, weight);
            CloverCharacterAnimation.blendPart(model.RightLeg, -0.34F - side * 0.3F, 0.0F, 0.19F, weight);
            CloverCharacterAnimation.blendPart(model.LeftLeg, -0.34F + side * 0.3F, 0.0F, -0.19F, weight);
            lean(model, 0.22F * weight, -0.17F * side * weight, 0.27F * side * weight);
            return;
        }
        float attack = lotus.getAttackAnim(partial);
        if (attack > 0.0F) {
            // Punch is 0 at attack 0 and at attack 1, and peaks at attack 0.25, where the square
            // root is 0.5 and the sine of π/2 is 1.
            float punch = Mth.sin(Mth.sqrt(attack) * Mth.PI);
            CloverCharacterAnimation.blendPart(model.RightArm, -1.63F, 0.27F, 0.16F, punch);
            CloverCharacterAnimation.blendPart(model.LeftArm, -0.45F, 0.16F, -0.18F, punch);
            lean(model, 0.12F * punch, 0.25F * punch, 0.0F);
        } else {
            // The idle lean pitches forward more as stride grows and sways its yaw with the gait
            // phase, scaled by stride so it is still when standing.
            lean(model, 0.04F + 0.07F * stride, Mth.sin(gait * 0.6662F) * stride * 0.055F, 0.0F);
        }
    }

    /**
     * Weight blends the cast pose over the current pose, and release moves each arm from its
     * wind-up angle to its release angle. The default case, which covers NONE, returns before the
     * shared leg stance and lean are applied.
     */
    private static void cast(Modellotus_whomalt<LotusWhomaltEntity> model, LotusWhomaltEntity.Cast cast,
                             float weight, float release) {
        float pitch;
        // Yaw starts at 0 because only GARDEN and RETREAT set it. Each case that falls through
        // assigns pitch, and the default case returns.
        float yaw = 0.0F;
        switch (cast) {
            case GARDEN -> {
                CloverCharacterAnimation.blendPart(model.RightArm, Mth.lerp(release, -0.58F, -1.12F), -0.16F, 0.26F, weight);
                CloverCharacterAnimation.blendPart(model.LeftArm, -0.60F, 0.25F, -0.34F - 0.46F * release, weight);
                pitch = 0.08F + 0.12F * release;
                yaw = -0.11F + 0.24F * release;
            }
            case CROSS -> {
                CloverCharacterAnimation.blendPart(model.RightArm, Mth.lerp(release, -1.48F, -1.21F),
                        Mth.lerp(release, -0.65F, 0.45F), 0.22F, weight);
                CloverCharacterAnimation.blendPart(model.LeftArm, Mth.lerp(release, -1.29F, -1.05F),
                        Mth.lerp(release, 0.56F, -0.45F), -0.25F, weight);
                pitch = 0.06F + 0.14F * release;
            }
            case PRISON -> {
                CloverCharacterAnimation.blendPart(model.RightArm, Mth.lerp(release, -2.29F, -1.15F), -0.26F, 0.48F, weight);
                CloverCharacterAnimation.blendPart(model.LeftArm, Mth.lerp(release, -2.29F, -1.15F), 0.26F, -0.48F, weight);
                pitch = Mth.lerp(release, -0.10F, 0.21F);
            }
            case RETREAT -> {
                CloverCharacterAnimation.blendPart(model.RightArm, Mth.lerp(release, -0.55F, -0.97F), 0.16F, 0.26F, weight);
                CloverCharacterAnimation.blendPart(model.LeftArm, Mth.lerp(release, -1.81F, -0.93F), 0.26F, -0.68F, weight);
                pitch = Mth.lerp(release, 0.06F, 0.26F);
                yaw = -0.19F * (1.0F - release);
            }
            default -> {
                return;
            }
        }
        // All casts share this leg stance, and the torso lean is scaled by the same weight as the
        // arms.
        CloverCharacterAnimation.blendPart(model.RightLeg, -0.13F, -0.09F, 0.04F, weight);
        CloverCharacterAnimation.blendPart(model.LeftLeg, 0.17F, 0.14F, -0.08F, weight);
        lean(model, pitch * weight, yaw * weight, 0.0F);
    }

    /**
     * Sends the torso tilt to the shared helper together with the body, head and both arms.
     */
    private static void lean(Modellotus_whomalt<LotusWhomaltEntity> model, float pitch, float yaw, float roll) {
        CloverCharacterAnimation.tiltTorso(pitch, yaw, roll, model.Body, model.Head, model.RightArm, model.LeftArm);
    }
}
