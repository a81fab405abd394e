/*
 * Poses the jester model each frame: it lays down a shared base pose, then adds hover and blade
 * adjustments, then blends an action gesture over the result. The gesture is chosen from the
 * entity's current action and timed from its start, release, windup and duration ticks. A table
 * maps each action to a Gesture. Each Gesture holds a windup Pose and a finish Pose, and each Pose
 * holds two Arm angle sets plus torso lean and twist. The arms move from windup toward finish as
 * release rises, while the weight fades the whole gesture in and out. DODGE and STAGGER skip the
 * table and use a separate sideways evade blend.
 */
package net.ixnetix.client;

import java.util.Map;

import net.ixnetix.client.model.Modeljester_garandros;
import net.ixnetix.entity.JesterGarandrosEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class CloverJesterAnimation {
    /**
     * One arm's target rotation. Mirroring negates yaw and roll but keeps pitch, so a right-side
     * swing becomes the same swing on the left.
     */
    private record Arm(float pitch, float yaw, float roll) {
        Arm mirror() {
            return new Arm(pitch, -yaw, -roll);
        }

        /**
         * Interpolates each angle from this windup arm toward the finish arm by release. It then
         * hands the result to blendPart with the gesture weight, so release picks the target and
         * weight decides how strongly it is applied.
         */
        void apply(ModelPart part, Arm end, float release, float weight) {
            CloverCharacterAnimation.blendPart(
                    part,
                    Mth.lerp(release, pitch, end.pitch),
                    Mth.lerp(release, yaw, end.yaw),
                    Mth.lerp(release, roll, end.roll),
                    weight);
        }
    }

    /**
     * Full gesture keyframe: both arms, a forward lean and a sideways twist. Both are later passed
     * to tiltTorso.
     */
    private record Pose(Arm right, Arm left, float lean, float twist) {
        Pose mirror() {
            // Swaps the arms as well as mirroring them, so the right arm takes the mirrored left
            // angles. Twist flips sign and lean is kept.
            return new Pose(left.mirror(), right.mirror(), lean, -twist);
        }
    }

    /**
     * The delay is subtracted from the ticks since the entity's release, which holds the windup
     * pose that many ticks longer.
     */
    private record Gesture(Pose windup, Pose finish, int delay) {
        Gesture(Pose windup, Pose finish) {
            this(windup, finish, 0);
        }

        Gesture mirror() {
            return new Gesture(windup.mirror(), finish.mirror(), delay);
        }
    }

    private static final Gesture CUT = new Gesture(
            pose(-1.02F, 0.79F, 0.28F, -0.72F, 0.18F, -0.24F, -0.05F, -0.27F),
            pose(-1.37F, -0.95F, 0.05F, -0.36F, -0.27F, -0.42F, 0.14F, 0.34F));
    private static final Gesture HAMMER_SWEEP = new Gesture(
            pose(-1.02F, 1.14F, 0.36F, -0.34F, 0.25F, -0.57F, -0.13F, -0.34F),
            pose(-1.26F, -0.82F, 0.12F, -0.80F, 0.40F, -0.61F, 0.17F, 0.42F));
    /**
     * Keyed by action. LEFT_CUT and HAMMER_LEFT reuse the right-hand gestures mirrored. The eight
     * pose arguments are right pitch, yaw and roll, then left pitch, yaw and roll, then lean and
     * twist.
     */
    private static final Map<JesterGarandrosEntity.Action, Gesture> GESTURES = Map.ofEntries(
            Map.entry(JesterGarandrosEntity.Action.SHOT, new Gesture(
                    pose(-0.82F, 0.55F, 0.28F, -0.29F, 0.15F, -0.32F, -0.04F, -0.16F),
                    pose(-1.58F, -0.17F, 0.12F, -0.31F, -0.33F, -0.38F, 0.16F, 0.11F))),
            Map.entry(JesterGarandrosEntity.Action.GUARD, new Gesture(
                    pose(-1.34F, -0.17F, 0.19F, -1.22F, 0.17F, -0.24F, 0.09F, 0.00F),
                    pose(-1.53F, -0.10F, 0.15F, -0.81F, -0.12F, -0.48F, 0.17F, 0.19F))),
            Map.entry(JesterGarandrosEntity.Action.RAIN, new Gesture(
                    pose(-2.34F, 0.03F, 0.37F, -1.24F, 0.16F, -0.33F, -0.11F, -0.10F),
                    pose(-1.07F, 0.20F, 0.25F, -0.70F, -0.46F, -0.63F, 0.13F, 0.16F))),
            Map.entry(JesterGarandrosEntity.Action.DIVE, new Gesture(
                    pose(-0.61F, 0.32F, 0.82F, -0.59F, -0.32F, -0.82F, -0.10F, 0.00F),
                    pose(-1.39F, 0.10F, 0.56F, -1.39F, -0.10F, -0.56F, 0.31F, 0.00F))),
            Map.entry(JesterGarandrosEntity.Action.DRAW, new Gesture(
                    pose(-0.68F, -0.62F, 0.05F, -0.68F, 0.62F, -0.05F, 0.11F, 0.00F),
                    pose(-0.95F, 0.42F, 0.65F, -0.95F, -0.42F, -0.65F, -0.08F, 0.00F))),
            Map.entry(JesterGarandrosEntity.Action.RIGHT_CUT, CUT),
            Map.entry(JesterGarandrosEntity.Action.LEFT_CUT, CUT.mirror()),
            Map.entry(JesterGarandrosEntity.Action.JAB, new Gesture(
                    pose(-0.64F, 0.34F, 0.29F, -0.67F, 0.09F, -0.24F, -0.06F, -0.16F),
                    pose(-1.61F, -0.21F, 0.07F, -0.61F, 0.14F, -0.21F, 0.19F, 0.28F))),
            Map.entry(JesterGarandrosEntity.Action.SCREEN, new Gesture(
                    pose(-0.91F, -0.13F, 0.23F, -0.82F, 0.13F, -0.24F, 0.09F, 0.00F),
                    pose(-1.45F, 0.25F, 0.33F, -1.45F, -0.25F, -0.33F, 0.15F, 0.00F))),
            Map.entry(JesterGarandrosEntity.Action.DOME, new Gesture(
                    pose(-1.98F, -0.14F, 0.36F, -1.98F, 0.14F, -0.36F, -0.04F, 0.00F),
                    pose(-1.42F, 0.54F, 0.72F, -1.42F, -0.54F, -0.72F, -0.11F, 0.00F))),
            Map.entry(JesterGarandrosEntity.Action.RAMPART, new Gesture(
                    pose(-0.32F, 0.15F, 0.58F, -0.32F, -0.15F, -0.58F, 0.23F, 0.00F),
                    pose(-2.16F, 0.14F, 0.34F, -1.91F, -0.14F, -0.34F, -0.08F, 0.00F))),
            Map.entry(JesterGarandrosEntity.Action.FORTRESS, new Gesture(
                    pose(-1.45F, 0.38F, 0.98F, -1.45F, -0.38F, -0.98F, -0.09F, 0.00F),
                    pose(-1.24F, -0.38F, 0.29F, -1.24F, 0.38F, -0.29F, 0.12F, 0.00F))),
            Map.entry(JesterGarandrosEntity.Action.ARTILLERY, new Gesture(
                    pose(-1.24F, 0.29F, 0.54F, -0.86F, -0.29F, -0.64F, -0.10F, -0.11F),
                    pose(-1.54F, -0.10F, 0.15F, -0.57F, -0.48F, -0.61F, 0.17F, 0.16F),
                    70)),
            Map.entry(JesterGarandrosEntity.Action.GUILLOTINE, new Gesture(
                    pose(-1.46F, 0.63F, 0.64F, -0.57F, -0.23F, -0.42F, -0.09F, -0.22F),
                    pose(-1.36F, -0.45F, 0.14F, -0.68F, -0.29F, -0.62F, 0.20F, 0.24F),
                    25)),
            Map.entry(JesterGarandrosEntity.Action.HAMMER, new Gesture(
                    pose(-0.56F, 0.37F, 0.31F, -1.05F, 0.09F, -0.23F, -0.03F, -0.12F),
                    pose(-2.11F, 0.36F, 0.42F, -0.57F, -0.31F, -0.38F, -0.09F, -0.20F))),
            Map.entry(JesterGarandrosEntity.Action.HAMMER_RIGHT, HAMMER_SWEEP),
            Map.entry(JesterGarandrosEntity.Action.HAMMER_LEFT, HAMMER_SWEEP.mirror()),
            Map.entry(JesterGarandrosEntity.Action.HAMMER_DOWN, new Gesture(
                    pose(-2.62F, 0.18F, 0.25F, -2.35F, -0.16F, -0.24F, -0.18F, 0.00F),
                    pose(-0.82F, 0.06F, 0.33F, -0.82F, -0.06F, -0.33F, 0.35F, 0.00F))),
            Map.entry(JesterGarandrosEntity.Action.PRESSURE, new Gesture(
                    pose(-1.25F, -0.52F, 0.23F, -1.25F, 0.52F, -0.23F, -0.16F, 0.00F),
                    pose(-1.47F, 0.22F, 0.32F, -1.47F, -0.22F, -0.32F, 0.24F, 0.00F))),
            Map.entry(JesterGarandrosEntity.Action.ECLIPSE, new Gesture(
                    pose(-2.29F, 0.28F, 0.28F, -2.29F, -0.28F, -0.28F, -0.14F, 0.00F),
                    pose(-1.38F, 0.39F, 0.57F, -1.38F, -0.39F, -0.57F, 0.21F, 0.00F),
                    48)));

    private CloverJesterAnimation() {
    }

    /**
     * Must run after the model's own reset, because it adds to rotations left by
     * CloverCharacterAnimation.pose. The order base, hover, blades, gesture matters because later
     * steps scale or blend the earlier values.
     */
    public static void pose(Modeljester_garandros<JesterGarandrosEntity> model,
                            JesterGarandrosEntity jester, float gait, float stride, float age,
                            float yaw, float pitch) {
        model.Body.resetPose();
        model.Cloak.resetPose();
        boolean airborne = jester.hovering();
        // While hovering, zero stride goes to the shared pose so the legs do not walk in the air.
        CloverCharacterAnimation.pose(model.Head, model.RightArm, model.LeftArm,
                model.RightLeg, model.LeftLeg, gait, airborne ? 0.0F : stride * 0.86F,
                age, yaw, pitch);
        model.Cloak.xRot += 0.04F + stride * 0.20F + (airborne ? 0.29F : 0.0F)
                + Mth.sin(age * 0.23F) * 0.037F;
        model.Cloak.zRot = Mth.sin(age * 0.17F) * (airborne ? 0.045F : 0.022F);
        if (airborne) {
            float drift = Mth.sin(age * 0.14F) * 0.055F;
            // setRotation overwrites the walk-cycle leg angles with a slow opposed sway, so the
            // airborne legs ignore the gait.
            model.RightLeg.setRotation(-0.36F + drift, -0.12F, 0.13F);
            model.LeftLeg.setRotation(0.22F - drift, 0.14F, -0.10F);
            model.RightArm.xRot -= 0.18F;
            model.LeftArm.xRot -= 0.28F;
            model.RightArm.zRot += 0.16F;
            model.LeftArm.zRot -= 0.16F;
        }
        if (jester.hasRegaliaBlades()) {
            // Keeps only 36% of the current arm swing and adds a fixed raised offset, so the arms
            // stay close to a held-blade stance.
            model.RightArm.xRot = model.RightArm.xRot * 0.36F - 0.51F;
            model.LeftArm.xRot = model.LeftArm.xRot * 0.36F - 0.37F;
            model.RightArm.zRot += 0.27F;
            model.LeftArm.zRot -= 0.31F;
        }

        JesterGarandrosEntity.Action action = jester.action();
        // Fraction of the current tick, clamped so an age behind or ahead of tickCount stays
        // within one tick.
        float partial = Mth.clamp(age - jester.tickCount, 0.0F, 1.0F);
        long now = jester.level().getGameTime();
        float time = now - jester.actionStart() + partial;
        int duration = jester.actionDuration();
        float restingLean = airborne ? 0.11F : stride * 0.07F;
        // Outside the action window only the resting lean is applied. A negative time (start still
        // in the future) and time at or past the duration both count as outside.
        if (action == JesterGarandrosEntity.Action.IDLE || time < 0.0F || time >= duration) {
            lean(model, restingLean, 0.0F, 0.0F);
            return;
        }
        if (action == JesterGarandrosEntity.Action.DODGE
                || action == JesterGarandrosEntity.Action.STAGGER) {
            evade(model, jester, action, time, duration);
            return;
        }

        // MAGIC_BULLET borrows the SHOT gesture. An action with no entry returns here, leaving the
        // base pose with no torso lean applied.
        Gesture gesture = GESTURES.get(action == JesterGarandrosEntity.Action.MAGIC_BULLET
                ? JesterGarandrosEntity.Action.SHOT : action);
        if (gesture == null) {
            return;
        }
        // Example: release at tick 100, now 104, partial 0.5, delay 25 gives 4.5 - 25 = -20.5. A
        // negative actionRelease gives -1.
        float releaseTime = jester.actionRelease() >= 0L
                ? now - jester.actionRelease() + partial - gesture.delay : -1.0F;
        // Windup is capped at 6 ticks. The Math.max below keeps the divisor at least 2, so a zero
        // windup cannot divide by zero.
        int windup = Math.min(6, jester.actionWindup());
        if (action.hammerSwing()) {
            // Hammer swings ignore the entity's release tick and use a fixed timeline: a five-tick
            // ramp and a release point 12 ticks after the start.
            windup = 5;
            releaseTime = time - 12.0F;
        }
        // The argument reaches 1 two ticks after releaseTime crosses zero. For example,
        // releaseTime 1.0 gives 2/3.
        float release = CloverCharacterAnimation.smooth((releaseTime + 1.0F) / 3.0F);
        // A fade-in product times a fade-out product. With windup 6 and time 2.25, the fade-in
        // argument is 3/6 = 0.5. With duration 40 and time 37.5, the fade-out argument is 2.5/5 =
        // 0.5.
        float weight = CloverCharacterAnimation.smooth((time + 0.75F) / Math.max(2, windup))
                * CloverCharacterAnimation.smooth((duration - time) / 5.0F);
        gesture.windup.right.apply(model.RightArm, gesture.finish.right, release, weight);
        gesture.windup.left.apply(model.LeftArm, gesture.finish.left, release, weight);
        // SHOT and RAIN keep whatever leg pose came before. Every other gesture blends the legs
        // into a braced stance, wider when airborne.
        if (action != JesterGarandrosEntity.Action.SHOT && action != JesterGarandrosEntity.Action.RAIN) {
            CloverCharacterAnimation.blendPart(model.RightLeg, airborne ? -0.45F : -0.23F, -0.15F, 0.10F, weight);
            CloverCharacterAnimation.blendPart(model.LeftLeg, airborne ? 0.21F : 0.20F, 0.17F, -0.12F, weight);
        }
        if (action == JesterGarandrosEntity.Action.DIVE) {
            // Applied after the stance and scaled by release, so the dive tucks the legs only as
            // the strike lands.
            CloverCharacterAnimation.blendPart(model.RightLeg, 0.46F, -0.12F, 0.11F, weight * release);
            CloverCharacterAnimation.blendPart(model.LeftLeg, 0.62F, 0.13F, -0.11F, weight * release);
        }
        float lean = Mth.lerp(release, gesture.windup.lean, gesture.finish.lean);
        float twist = Mth.lerp(release, gesture.windup.twist, gesture.finish.twist);
        // Only forward (positive) lean drags the cloak back further.
        model.Cloak.xRot += Math.max(0.0F, lean) * weight * 0.80F;
        // Blends from the resting lean toward the gesture lean by weight, so the torso returns to
        // rest as the gesture fades.
        lean(model, Mth.lerp(weight, restingLean, lean), twist * weight, 0.0F);
    }

    private static void evade(Modeljester_garandros<JesterGarandrosEntity> model, JesterGarandrosEntity jester,
                              JesterGarandrosEntity.Action action, float time, int duration) {
        // Fades in over about two ticks and out over the last four, which is shorter than the
        // gesture fades.
        float weight = CloverCharacterAnimation.smooth((time + 0.7F) / 2.0F)
                * CloverCharacterAnimation.smooth((duration - time) / 4.0F);
        // Displacement since the previous tick, taken from the old position fields.
        Vec3 motion = jester.position().subtract(jester.xo, jester.yo, jester.zo);
        // Projects that displacement onto the horizontal axis 90 degrees from the body yaw, scaled
        // by 5 and clamped to [-1, 1]. For example, 0.1 blocks sideways per tick gives 0.5 and 0.3
        // gives 1.
        float side = Mth.clamp((float) motion.dot(Vec3.directionFromRotation(0.0F, jester.yBodyRot + 90.0F)) * 5.0F, -1.0F, 1.0F);
        boolean dodge = action == JesterGarandrosEntity.Action.DODGE;
        CloverCharacterAnimation.blendPart(model.RightArm, -0.53F, 0.21F, 0.60F, weight);
        CloverCharacterAnimation.blendPart(model.LeftArm, -0.55F, -0.21F, -0.60F, weight);
        CloverCharacterAnimation.blendPart(model.RightLeg, -0.25F - 0.22F * side, -0.13F, 0.15F, weight);
        CloverCharacterAnimation.blendPart(model.LeftLeg, 0.27F + 0.22F * side, 0.12F, -0.15F, weight);
        model.Cloak.xRot += 0.45F * weight;
        // DODGE and STAGGER lean by opposite signs. The sideways motion adds both twist and roll
        // in the direction of travel.
        lean(model, (dodge ? 0.19F : -0.26F) * weight, -0.13F * side * weight, 0.33F * side * weight);
    }

    /**
     * Sends one tilt to the body, head, both arms and cloak together, so they move as a unit.
     */
    private static void lean(Modeljester_garandros<JesterGarandrosEntity> model, float pitch, float yaw, float roll) {
        CloverCharacterAnimation.tiltTorso(pitch, yaw, roll,
                model.Body, model.Head, model.RightArm, model.LeftArm, model.Cloak);
    }

    /**
     * Argument order matches the GESTURES table: right arm angles, left arm angles, then lean and
     * twist.
     */
    private static Pose pose(float rightPitch, float rightYaw, float rightRoll,
                             float leftPitch, float leftYaw, float leftRoll,
                             float lean, float twist) {
        return new Pose(new Arm(rightPitch, rightYaw, rightRoll),
                new Arm(leftPitch, leftYaw, leftRoll), lean, twist);
    }
}
