/*
 * Replaces player rendering while CloverTitanSpell.active reports true for that player. In third
 * person, vanilla rendering is cancelled and HeavyArmoredTitanMesh is drawn at a third of the
 * player's scale. The head, arms and torso model parts are then drawn 4.9 units up in that scaled
 * space. In first person, both hand renders are cancelled and two titan fists are drawn, and the
 * fist on the positive x side follows the attack swing.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.ixnetix.client.mineral.HeavyArmoredTitanMesh;
import net.ixnetix.network.CloverTitanSpell;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverTitanVisual {
    @SubscribeEvent
    public static void render(RenderPlayerEvent.Pre event) {
        // Cancelling comes before the invisibility check, so an invisible active player shows
        // neither the vanilla body nor the titan.
        if (!(event.getEntity() instanceof AbstractClientPlayer player) || !CloverTitanSpell.active(player)) return;
        event.setCanceled(true);
        if (player.isInvisible()) return;
        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        float partial = event.getPartialTick();
        float yaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        float scale = player.getScale() / 3.0F;
        pose.scale(scale, scale, scale);
        HeavyArmoredTitanMesh.render(buffers, pose, player.walkAnimation.position(partial),
                Math.min(1.0F, player.walkAnimation.speed(partial)), player.getAttackAnim(partial));
        // The 180° turn plus negative x/y scale flips into the y-down space that model parts are
        // built in.
        pose.translate(0.0D, 4.9D, 0.0D);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        pose.scale(-0.7F, -0.7F, 0.7F);
        PlayerModel<AbstractClientPlayer> model = (PlayerModel<AbstractClientPlayer>) event.getRenderer().getModel();
        // Clearing these flags and passing zero limb swing makes setupAnim give a still, upright
        // pose; only head yaw (relative to the body) and pitch move.
        model.attackTime = 0.0F; model.riding = false; model.crouching = false; model.swimAmount = 0.0F;
        model.setupAnim(player, 0.0F, 0.0F, player.tickCount + partial,
                Mth.rotLerp(partial, player.yHeadRotO, player.yHeadRot) - yaw, player.getViewXRot(partial));
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(player.getSkin().texture()));
        // Legs and pants are left out, so only the upper body appears above the mesh.
        for (ModelPart part : new ModelPart[]{model.head, model.hat, model.body, model.jacket, model.leftArm,
                model.leftSleeve, model.rightArm, model.rightSleeve})
            part.render(pose, out, event.getPackedLight(), OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    @SubscribeEvent
    public static void hands(RenderHandEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !CloverTitanSpell.active(player)) return;
        event.setCanceled(true);
        // Both hand events are cancelled, but drawing happens only on the main-hand one, so the
        // pair of fists is drawn once per frame.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        PoseStack pose = event.getPoseStack();
        // sin(√attack · π) peaks at attack 0.25 (√0.25 = 0.5, sin(π/2) = 1) and returns to 0 at 1.
        float strike = (float) Math.sin(Math.sqrt(player.getAttackAnim(event.getPartialTick())) * Math.PI);
        for (int side : new int[]{-1, 1}) {
            float punch = side == 1 ? strike : 0.0F;
            pose.pushPose();
            // At the peak the punching fist rises 0.1 and moves 0.45 further forward along -z.
            pose.translate(side * 0.57d, -0.62d + punch * 0.1d, -0.95d - punch * 0.45d);
            pose.mulPose(Axis.XP.rotationDegrees(-15));
            HeavyArmoredTitanMesh.renderFist(event.getMultiBufferSource(), pose);
            pose.popPose();
        }
    }
}
