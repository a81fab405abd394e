// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ItemInHandRenderer {
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    /**
     * The first-person hands: for each, RenderHandEvent (cancelling skips that hand), then the held item, or for an
     * empty main hand the arm, after RenderArmEvent (cancelling skips the arm).
     */
    public void renderHandsWithItems(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource buffers, LocalPlayer player, int packedLight) {
        float pitch = player.getViewXRot(partialTick);
        float swing = player.getAttackAnim(partialTick);
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            boolean mainHand = hand == InteractionHand.MAIN_HAND;
            // Equip progress is always 0 and the swing goes to the main hand only, unlike
            // Minecraft, which animates equipping and swings whichever hand was swung.
            if (NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, poseStack, buffers, packedLight, partialTick, pitch, mainHand ? swing : 0.0F, 0.0F, stack)).isCanceled()) continue;
            renderArmWithItem(player, partialTick, pitch, hand, mainHand ? swing : 0.0F, stack, 0.0F, poseStack, buffers, packedLight);
        }
    }

    /** One hand: the held item, or for an empty main hand the bare arm. */
    private void renderArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swing, ItemStack stack,
            float equip, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        boolean mainHand = hand == InteractionHand.MAIN_HAND;
        HumanoidArm arm = mainHand ? player.getMainArm() : player.getMainArm().getOpposite();
        poseStack.pushPose();
        // No bobbing, swing or equip transforms come before drawing, unlike Minecraft, which also
        // draws maps and crossbows in their own poses.
        if (!stack.isEmpty()) {
            renderItem(player, stack, arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    arm == HumanoidArm.LEFT, poseStack, buffers, packedLight);
        } else if (mainHand && !player.isInvisible()) {
            renderPlayerArm(poseStack, buffers, packedLight, equip, swing, arm);
        }
        poseStack.popPose();
    }

    /** The local player's bare arm, after RenderArmEvent (cancelling skips it). */
    private void renderPlayerArm(PoseStack poseStack, MultiBufferSource buffers, int packedLight, float equip, float swing, HumanoidArm arm) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || NeoForge.EVENT_BUS.post(new RenderArmEvent(poseStack, buffers, packedLight, player, arm)).isCanceled()) return;
        if (Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer) {
            if (arm == HumanoidArm.RIGHT) renderer.renderRightHand(poseStack, buffers, packedLight, player);
            else renderer.renderLeftHand(poseStack, buffers, packedLight, player);
        }
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (stack.isEmpty()) return;
        itemRenderer.renderStatic(entity, stack, displayContext, leftHand, poseStack, buffers, entity.level(), packedLight,
                LivingEntityRenderer.getOverlayCoords(entity, 0.0F), entity.getId() + displayContext.ordinal());
    }
}
