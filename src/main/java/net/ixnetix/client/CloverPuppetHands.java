/*
 * Replaces first-person hand rendering while a puppet body is active, drawing that body's own arm
 * and the held item instead of the player's. The handler runs at highest priority and cancels the
 * vanilla hand event whenever it takes over, so the normal hands are not drawn as well. Items,
 * main arm and swing come from the local player when an avatar body exists, otherwise from the
 * bloodflow body itself. The body's renderer supplies the arm model and texture, and the arm part
 * is found through the humanoid model or, failing that, by public field name.
 */
package net.ixnetix.client;

import com.mojang.math.Axis;

import net.ixnetix.network.CloverSeveringRush;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverPuppetHands {
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hand(RenderHandEvent event) {
        // The avatar body takes precedence; the bloodflow body is used only when no avatar body is
        // set.
        LivingEntity puppet = CloverPuppetAvatarClient.localBody();
        if (puppet == null) puppet = CloverPuppetBloodflowClient.body();
        var minecraft = Minecraft.getInstance();
        // Only take over the first-person hands while a puppet body is active.
        if (puppet == null || !minecraft.options.getCameraType().isFirstPerson()) return;
        // A cancellation by another highest-priority handler is respected, so nothing is drawn
        // over it.
        if (event.isCanceled()) return;
        // During either of these moves the hands are hidden entirely: the event is cancelled and
        // nothing is drawn.
        if (minecraft.player != null
                && (CloverSeveringRush.active(minecraft.player)
                || CloverSpinningSlashVisual.active(minecraft.player.getUUID()))) {
            event.setCanceled(true);
            return;
        }
        event.setCanceled(true);
        // An empty off hand draws nothing, and because the event is already cancelled the vanilla
        // off hand stays hidden too.
        if (event.getHand() == InteractionHand.OFF_HAND
                && (CloverPuppetAvatarClient.localBody() != null ? minecraft.player : puppet)
                .getOffhandItem().isEmpty()) return;
        // True means the right side: main hand with a right main arm, or off hand with a left main
        // arm (false == false).
        var right = (event.getHand() == InteractionHand.MAIN_HAND)
                == ((CloverPuppetAvatarClient.localBody() != null ? minecraft.player : puppet)
                .getMainArm() == HumanoidArm.RIGHT);
        var side = right ? 1 : -1;
        var bodyRenderer = minecraft.getEntityRenderDispatcher().getRenderer(puppet);
        var pose = event.getPoseStack();
        // Swing follows the attack animation of the controlling entity.
        var progress = Math.sqrt((CloverPuppetAvatarClient.localBody() != null ? minecraft.player : puppet)
                .getAttackAnim(event.getPartialTick()));
        // The square root eases the attack progress and the sine rises from 0 to 1 and back; an
        // attack animation of 0.25 gives progress 0.5 and the full swing of 1.
        var swing = (float) Math.sin(progress * Math.PI);
        pose.pushPose();
        // With no equip progress the arm sits at (0.48 * side, -0.62, -0.5) at rest and at (0.36 *
        // side, -0.47, -0.8) at full swing, pulling in, up and forward.
        pose.translate(side * (0.48 - 0.12 * swing), -0.62
                + 0.15 * swing - event.getEquipProgress() * 0.6, -0.5 - 0.3 * swing);
        // The bare arm is drawn only for an empty main hand, and only when the renderer is a
        // living-entity renderer whose model yields an arm part.
        if (event.getHand() == InteractionHand.MAIN_HAND
                && (CloverPuppetAvatarClient.localBody() != null ? minecraft.player : puppet)
                .getMainHandItem().isEmpty()
                && bodyRenderer instanceof LivingEntityRenderer<?, ?> livingBody
                && arm(livingBody.getModel(), right) != null) {
            EntityModel<?> model = livingBody.getModel();
            var limb = arm(livingBody.getModel(), right);
            // The unchecked cast lets getTextureLocation accept the puppet as a LivingEntity.
            @SuppressWarnings("unchecked")
            var livingRenderer = (LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>>)
                    livingBody;
            // The part's pose and visibility belong to the body's world render, so they are saved
            // here and restored after drawing.
            var pivot = limb.storePose();
            var previousVisibility = limb.visible;
            pose.pushPose();
            // The X tilt eases from 120 to 95 degrees at full swing, and the small Z roll mirrors
            // with side.
            pose.mulPose(Axis.XP.rotationDegrees(120 - 25 * swing));
            pose.mulPose(Axis.ZP.rotationDegrees(side * 8));
            // Draw the body's own arm with its texture, reset to the origin,
            // then restore the model part.
            pose.scale(1, -1, -1);
            limb.loadPose(PartPose.ZERO);
            limb.visible = true;
            var vertices = event.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(livingRenderer
                    .getTextureLocation(puppet)));
            limb.render(pose, vertices, event.getPackedLight(), OverlayTexture.NO_OVERLAY);
            limb.loadPose(pivot);
            limb.visible = previousVisibility;
            // Player models carry a separate sleeve layer, which gets the same save, zero, draw
            // and restore steps into the same texture buffer.
            if (model instanceof PlayerModel<?> playerModel) {
                var sleeve = right ? playerModel.rightSleeve : playerModel.leftSleeve;
                var sleevePose = sleeve.storePose();
                var sleeveVisibility = sleeve.visible;
                sleeve.loadPose(PartPose.ZERO);
                sleeve.visible = true;
                sleeve.render(pose, vertices, event.getPackedLight(), OverlayTexture.NO_OVERLAY);
                sleeve.loadPose(sleevePose);
                sleeve.visible = sleeveVisibility;
            }
            pose.popPose();
            // Counts arm draws made on this path.
            rendered++;
        }
        pose.popPose();
        // Held item.
        pose.pushPose();
        // The item sits at (0.56 * side, -0.52, -0.72) at rest, yawed 45 degrees outward per side,
        // easing to 25 at full swing, where it is also pitched -35 degrees.
        pose.translate(side * (0.56 - 0.2 * swing), -0.52
                + 0.15 * swing - event.getEquipProgress() * 0.6, -0.72 - 0.2 * swing);
        pose.mulPose(Axis.YP.rotationDegrees(side * (45 - 20 * swing)));
        pose.mulPose(Axis.XP.rotationDegrees(-35 * swing));
        var stack = (CloverPuppetAvatarClient.localBody() != null ? minecraft.player : puppet)
                .getItemInHand(event.getHand());
        // The item is rendered against the puppet even when the stack comes from the local player;
        // the left-hand flag is the opposite of right.
        if (!stack.isEmpty()) minecraft.getEntityRenderDispatcher().getItemInHandRenderer()
                .renderItem(puppet, stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                        : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, !right, pose,
                event.getMultiBufferSource(), event.getPackedLight());
        pose.popPose();
    }

    /**
     * Returns the first matching arm part for the given side, or null when none is found or the
     * field can't be read.
     */
    private static ModelPart arm(Object model, boolean right) {
        if (model instanceof HumanoidModel<?> humanoid) return right
                ? humanoid.rightArm : humanoid.leftArm;
        // Other models: look for a public arm field by name.
        for (var field : model.getClass().getFields()) {
            if (field.getType() == ModelPart.class
                    && field.getName().replace("_", "").equalsIgnoreCase(right
                    ? "rightarm" : "leftarm")) {
                try {
                    return (ModelPart) field.get(model);
                } catch (IllegalAccessException ignored) {}
            }
        }
        return null;
    }

    public static int rendered;
}
