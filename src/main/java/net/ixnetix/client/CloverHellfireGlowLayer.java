/*
 * Adds a glow shell to every player renderer and replaces first-person arm drawing while a player
 * has Hellfire heat. Both paths draw a slightly enlarged copy of the model parts twice at full
 * brightness. The first copy uses the player's skin tinted by CloverHellfireEffects.tint, and the
 * second uses a plain white texture tinted in the heat's flame colour. Whether to draw at all, and
 * every colour, comes from CloverHellfireEffects, keyed by the player's UUID.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;

/** Client-only flame glow drawn over players with active Hellfire heat. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverHellfireGlowLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * A plain white texture, so the second pass shows only the tint colour.
     */
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("neoforge", "textures/white.png");

    public CloverHellfireGlowLayer(PlayerRenderer parent) { super(parent); }

    @Override
    public void render(PoseStack pose, MultiBufferSource source, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float headYaw, float headPitch) {
        if (!player.isAlive() || player.isInvisible() || !CloverHellfireEffects.active(player.getUUID())) return;
        var model = getParentModel();
        pose.pushPose();
        // Scaling by 1.006 puts the shell just outside the base model's surfaces rather than
        // exactly on them.
        pose.scale(1.006F, 1.006F, 1.006F);
        VertexConsumer skin = source.getBuffer(CloverRenderTypes.bodyGlow(player.getSkin().texture()));
        model.renderToBuffer(pose, skin, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                CloverHellfireEffects.tint(player.getUUID(), ageInTicks));

        // Alpha is 0x41 plus a fifth of the meter: meter 150 gives 65 + 30 = 95.
        int flameAlpha = 0x41 + (int) (CloverHellfireEffects.meter(player.getUUID()) * 0.20);
        int flameTint = (flameAlpha << 24) | CloverHellfireEffects.flameColor(player.getUUID());
        VertexConsumer white = source.getBuffer(CloverRenderTypes.bodyGlow(WHITE));
        model.head.render(pose, white, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, flameTint);
        model.body.render(pose, white, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, flameTint);
        model.leftArm.render(pose, white, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, flameTint);
        model.rightArm.render(pose, white, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, flameTint);
        model.leftLeg.render(pose, white, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, flameTint);
        model.rightLeg.render(pose, white, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, flameTint);
        pose.popPose();
    }

    /** Replaces first-person arm rendering so the held arm also shows the flame glow. */
    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        if (player.isInvisible() || !CloverHellfireEffects.active(player.getUUID())) return;
        // Needs the concrete PlayerRenderer for its model; otherwise the arm is left to the
        // default rendering.
        if (!(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) return;

        PlayerModel<AbstractClientPlayer> model = renderer.getModel();
        // Clears swing, crouch and swim state and poses the model at rest, with xRot zeroed below,
        // so the arm is drawn in the neutral first-person position.
        model.attackTime = 0.0F;
        model.crouching = false;
        model.swimAmount = 0.0F;
        model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        ModelPart arm = event.getArm() == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        ModelPart sleeve = event.getArm() == HumanoidArm.RIGHT ? model.rightSleeve : model.leftSleeve;
        sleeve.xRot = 0.0F;
        arm.xRot = 0.0F;
        PoseStack pose = event.getPoseStack();
        MultiBufferSource source = event.getMultiBufferSource();
        ResourceLocation skin = player.getSkin().texture();
        // The event is cancelled at the end, so the normal arm and sleeve are drawn here first
        // with the real light level, before the glow shell.
        arm.render(pose, source.getBuffer(RenderType.entitySolid(skin)), event.getPackedLight(), OverlayTexture.NO_OVERLAY);
        sleeve.render(pose, source.getBuffer(RenderType.entityTranslucent(skin)), event.getPackedLight(), OverlayTexture.NO_OVERLAY);
        pose.pushPose();
        pose.scale(1.006F, 1.006F, 1.006F);
        // Uses whole ticks from tickCount, so the pulse in tint steps once per tick rather than
        // per frame.
        int tint = CloverHellfireEffects.tint(player.getUUID(), player.tickCount);
        VertexConsumer glow = source.getBuffer(CloverRenderTypes.bodyGlow(skin));
        arm.render(pose, glow, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, tint);
        sleeve.render(pose, glow, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, tint);
        VertexConsumer flame = source.getBuffer(CloverRenderTypes.bodyGlow(WHITE));
        // The flame pass covers the arm at a fixed alpha of 0x58 instead of the meter-based alpha
        // used on the body.
        arm.render(pose, flame, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                0x58000000 | CloverHellfireEffects.flameColor(player.getUUID()));
        pose.popPose();
        // Cancelling stops the default arm rendering, which would otherwise draw a second arm over
        // this one.
        event.setCanceled(true);
    }

    /**
     * Runs on the mod bus when renderers are built, adding one layer to the renderer of each
     * player skin model.
     */
    @EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            for (PlayerSkin.Model type : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(type);
                if (renderer != null) renderer.addLayer(new CloverHellfireGlowLayer(renderer));
            }
        }
    }
}
