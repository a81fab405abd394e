/*
 * Swaps the first-person held-item render for a bare arm posed by the spiral gesture while that
 * gesture is active. The gesture's hold and thrust values shape one offset and two rotations.
 * These are applied around the renderer's own arm-drawing method, and the vanilla item render for
 * that hand is then cancelled.
 */
package net.ixnetix.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverAviorEffects;
import net.ixnetix.network.CloverLampOfAvior;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class SpiralFlameHandsMixin {
    /**
     * Shadow of the renderer's private arm-drawing method, bound to the real one by the mixin, so
     * this body is never run.
     */
    @Shadow
    private void renderPlayerArm(PoseStack pose, MultiBufferSource buffers, int light, float equip,
            float swing, HumanoidArm arm) {
        throw new AssertionError();
    }

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void ixnetix$spiralPalms(AbstractClientPlayer player, float partialTick,
            float pitch, InteractionHand hand, float swing, ItemStack stack, float equip,
            PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // Invisible or scoping players keep the normal hand render.
        if (player.isInvisible() || player.isScoping()) {
            return;
        }
        CloverAviorEffects.SpiralGesture gesture =
                CloverAviorEffects.spiralGesture(player, partialTick);
        // The main hand maps to the main arm and the off hand to its opposite, which gives a
        // screen side.
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND
                ? player.getMainArm() : player.getMainArm().getOpposite();
        // With no gesture, the item renders normally. A non-twin gesture only takes over the
        // casting arm, while a twin gesture takes both arms.
        if (gesture == null || !gesture.twin()
                && arm != CloverLampOfAvior.castingArm(player)) {
            return;
        }

        // Side mirrors the x offset and the z roll, so the left arm moves like the right arm
        // reflected.
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        float thrust = gesture.thrust();
        float hold = gesture.hold();
        pose.pushPose();
        // Every term scales with hold, so at hold 0 the arm sits where vanilla would place it. For
        // example, at hold 1 and thrust 1 on the right arm, the translation is (-0.13, 0.14,
        // -0.25).
        pose.translate(side * hold * (0.08 - 0.21 * thrust),
                hold * (0.02 + 0.12 * thrust), hold * (0.08 - 0.33 * thrust));
        // At hold 1 the pitch runs from 12 degrees at thrust 0 to -11 degrees at thrust 1, and the
        // roll runs from 9 to 4 degrees.
        pose.mulPose(Axis.XP.rotationDegrees(hold * (12.0F - 23.0F * thrust)));
        pose.mulPose(Axis.ZP.rotationDegrees(side * hold * (9.0F - 5.0F * thrust)));
        // Draws the bare arm in place of the held item.
        renderPlayerArm(pose, buffers, light, equip * (1.0F - hold), 0.0F, arm);
        // Popping balances the push above, so these transforms do not leak into later rendering.
        pose.popPose();
        // Cancelling skips the vanilla item render for this hand only. The other hand goes through
        // its own call.
        ci.cancel();
    }
}
