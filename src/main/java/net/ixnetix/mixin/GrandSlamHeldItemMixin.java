/*
 * These client hooks change held-item rendering. In combat mode, a swinging empty off hand draws
 * the bare arm. Third-person items are hidden while CloverOriginFlashLayer shows that hand, the
 * death scythe is hidden while CloverSlashArmorHands reports armor visible, and the grand slam is
 * hidden in every context while its holder is marked as swinging.
 */
package net.ixnetix.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.CloverClientEvents;
import net.ixnetix.client.CloverGrandSlamEffects;
import net.ixnetix.client.CloverOriginFlashLayer;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.CloverOriginFlashItems;
import net.ixnetix.network.CloverSlashArmorHands;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class GrandSlamHeldItemMixin {
    /**
     * Shadow stub; at runtime calls go to the renderer's own renderPlayerArm, so this body never
     * runs.
     */
    @Shadow private void renderPlayerArm(PoseStack pose, MultiBufferSource buffers, int light, float equip, float swing, HumanoidArm arm) { throw new AssertionError(); }
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void ixnetix$offhandPunch(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swing, ItemStack stack,
            float equip, PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // Every condition must hold: off hand, empty stack, a positive swing, player visible and
        // not scoping, combat mode on.
        if (hand != InteractionHand.OFF_HAND || !stack.isEmpty() || swing <= 0F || player.isInvisible() || player.isScoping() || !CloverClientEvents.isCombatMode()) return;
        // Push and pop keep the arm's transforms from leaking into later rendering; the arm
        // opposite the main arm is the off hand's.
        pose.pushPose(); renderPlayerArm(pose, buffers, light, equip, swing, player.getMainArm().getOpposite()); pose.popPose(); ci.cancel();
    }

    @Inject(method = "renderItem", at = @At("HEAD"), cancellable = true)
    private void ixnetix$animatedBat(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean left,
            PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // The blade item is excluded, and only third-person hand contexts are checked.
        if (entity instanceof AbstractClientPlayer player && !stack.is(CloverOriginFlashItems.BLADE.get())
                && (context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)) {
            HumanoidArm arm = left ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            // Maps the rendered side back to a hand: for a left-handed player, left = true gives
            // MAIN_HAND.
            InteractionHand hand = player.getMainArm() == arm ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            if (CloverOriginFlashLayer.showing(player, hand)) ci.cancel();
        }
        // In third person the death scythe is hidden while CloverSlashArmorHands.armorVisible
        // holds for the entity.
        if (stack.is(IxnetixModItems.DEATH_SCYTHE.get())
                && CloverSlashArmorHands.armorVisible(entity)
                && (context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)) {
            ci.cancel();
        }
        // No context check here, so the grand slam is hidden everywhere while its holder's UUID is
        // marked as swinging.
        if (stack.is(IxnetixModItems.GRAND_SLAM.get())
                && CloverGrandSlamEffects.swinging(entity.getUUID())) {
            ci.cancel();
        }
    }
}
