/*
 * Poses the black form armour model each frame from the animation age. apply first resets the
 * armour parts' pose and then takes one of two paths. If CloverBlackFormAwakeningEffects reports a
 * non-negative age, it plays the awakening sequence. Otherwise it plays a 64-tick grow-in followed
 * by an idle sway, plus a wing flap while CloverWingAnimator reports the entity airborne. Every
 * adjustment adds to rotations and offsets or multiplies scales, so it builds on whatever pose a
 * part holds when apply runs, which is why the reset comes first.
 */
package net.ixnetix.client;

import net.ixnetix.client.model.Modelblackform;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class BlackFormArmorAnimator {
    /**
     * Length of the grow-in in ticks; younger ages run applyStart, and idle time is counted from
     * this point.
     */
    private static final float START_DURATION = 64F;

    private BlackFormArmorAnimator() {}

    public static void apply(Modelblackform<?> model, LivingEntity entity, ItemStack stack, EquipmentSlot slot) {
        resetAnimatedParts(model);
        float awakeningAge = CloverBlackFormAwakeningEffects.age(entity,
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));
        // Returning here skips the grow-in, idle and flap below; the awakening path runs its own
        // idle after tick 120.
        if (awakeningAge >= 0F) {
            applyAwakening(model, awakeningAge);
            return;
        }
        float ticks = BlackFormAnimationState.activeTicks(entity, stack, slot);
        // At age 32 the progress is 0.5. Idle receives 0 until age 64, so the sway only begins as
        // the grow-in ends.
        if (ticks < START_DURATION) applyStart(model, ticks / START_DURATION);
        applyIdle(model, Math.max(0F, ticks - START_DURATION));
        // The flap is driven by the full age rather than the idle age, and 0.35 of the yaw swing
        // is added to the roll.
        if (CloverWingAnimator.airborne(entity)) {
            float wingSwing = CloverWingAnimator.flap(ticks, true);
            model.wing.yRot += wingSwing;
            model.wing.zRot += wingSwing * 0.35F;
        }
    }

    /**
     * At progress 1 every lerp reaches its rest value (offset 0, scale 1), the pulse returns to 0
     * and inverse is 0, so the hand-off to idle has no jump. At progress 0.5 eased is 0.5 and
     * pulse is 1, giving an armour scale of 0.52 + 0.08 = 0.60 and a wing scale of 0.505 + 0.16 =
     * 0.665.
     */
    private static void applyStart(Modelblackform<?> model, float linearProgress) {
        float progress = Mth.clamp(linearProgress, 0F, 1F);
        // Smoothstep easing
        float eased = progress * progress * (3F - 2F * progress);
        float inverse = 1F - eased;
        float pulse = Mth.sin(progress * (float) Math.PI);

        float armorScale = Mth.lerp(eased, 0.04F, 1F) + pulse * 0.08F;
        float wingScale = Mth.lerp(eased, 0.01F, 1F) + pulse * 0.16F;
        float appendageScale = Mth.lerp(eased, 0.02F, 1F);
        float headAppearance = Mth.lerp(eased, 0.08F, 1F);

        scale(model.armorHead, headAppearance);
        model.armorHead.y += Mth.lerp(eased, -5.5F, 0F);
        model.armorHead.yRot += inverse * 1.4F;
        model.armorHead.zRot += pulse * 0.18F;

        scale(model.armorBody, armorScale);
        model.armorBody.y += Mth.lerp(eased, 6F, 0F);
        model.Body.xRot += Mth.lerp(eased, -1.1F, 0F);
        model.Body.zRot += pulse * 0.12F;

        scale(model.wing, wingScale);
        model.wing.y += Mth.lerp(eased, 9F, 0F);
        model.wing.z += Mth.lerp(eased, -4.5F, 0F);
        model.wing.xRot += Mth.lerp(eased, -2.75F, 0F) + pulse * 0.38F;
        model.wing.yRot += Mth.lerp(eased, -1.8F, 0F);
        model.wing.zRot += Mth.lerp(eased, 1.55F, 0F) + pulse * 0.45F;

        scale(model.antimagic, Mth.lerp(eased, 0.04F, 1F));
        model.antimagic.y += Mth.lerp(eased, 4.5F, 0F);
        model.antimagic.z += Mth.lerp(eased, -1.8F, 0F);
        model.antimagic.xRot += inverse * -0.9F + pulse * 0.22F;

        // The right arm only shifts and scales; its height starts at 0.04 while its width and
        // depth start at 0.02.
        model.armorRightArm.y += Mth.lerp(eased, -7F, 0F);
        model.armorRightArm.z += Mth.lerp(eased, -1.5F, 0F);
        model.armorRightArm.xScale *= appendageScale;
        model.armorRightArm.yScale *= Mth.lerp(eased, 0.04F, 1F);
        model.armorRightArm.zScale *= appendageScale;
    }

    private static void applyAwakening(Modelblackform<?> model, float ticks) {
        // Parts appear one after another: arm, body, head, wings
        float rightArm = CloverBlackFormAwakeningEffects.smooth((ticks - 10F) / 45F);
        float body = CloverBlackFormAwakeningEffects.smooth((ticks - 40F) / 48F);
        float head = CloverBlackFormAwakeningEffects.smooth((ticks - 64F) / 30F);
        float wings = CloverBlackFormAwakeningEffects.smooth((ticks - 90F) / 29F);

        // Scales are floored at 0.001 rather than 0 before a part's window opens. antimagic uses
        // the body factor, so it appears together with the body.
        scale(model.armorRightArm, Math.max(0.001F, rightArm));
        scale(model.armorBody, Math.max(0.001F, body));
        scale(model.armorHead, Math.max(0.001F, head));
        scale(model.wing, Math.max(0.001F, wings));
        scale(model.antimagic, Math.max(0.001F, body));

        // The yaw and roll offsets shrink as wings grows toward 1, and the pitch offset is zero
        // when wings is 0 or 1.
        model.wing.yRot += (1F - wings) * -1.8F;
        model.wing.zRot += (1F - wings) * 1.3F;
        model.wing.xRot += Mth.sin(wings * (float) Math.PI) * -0.5F;
        applyIdle(model, Math.max(0F, ticks - 120F));
    }

    private static void applyIdle(Modelblackform<?> model, float ticks) {
        // The sway has an amplitude of 0.045 radians and a period of about 39 ticks (2π / 0.16).
        // Wing roll takes the full value, other wing axes take smaller fractions, and the body
        // tilts by a fifth of it.
        float oscillation = Mth.sin(ticks * 0.16F) * 0.045F;
        model.wing.xRot += oscillation * 0.35F;
        model.wing.yRot += oscillation * 0.5F;
        model.wing.zRot += oscillation;
        model.antimagic.xRot += oscillation * 0.12F;
        model.Body.xRot += oscillation * 0.2F;
    }

    /**
     * Only these six armour parts and their children are reset; other fields get reset here only
     * if they sit under one of them.
     */
    private static void resetAnimatedParts(Modelblackform<?> model) {
        model.armorHead.getAllParts().forEach(ModelPart::resetPose);
        model.armorBody.getAllParts().forEach(ModelPart::resetPose);
        model.armorRightArm.getAllParts().forEach(ModelPart::resetPose);
        model.armorLeftArm.getAllParts().forEach(ModelPart::resetPose);
        model.armorLeftLeg.getAllParts().forEach(ModelPart::resetPose);
        model.armorRightLeg.getAllParts().forEach(ModelPart::resetPose);
    }

    /**
     * Multiplies rather than sets, so scaling a part already at 0.5 by 0.5 gives 0.25.
     */
    private static void scale(ModelPart part, float amount) {
        part.xScale *= amount;
        part.yScale *= amount;
        part.zScale *= amount;
    }
}
