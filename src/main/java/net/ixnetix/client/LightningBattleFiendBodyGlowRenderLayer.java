/*
 * Decides per player whether to draw the glow. It then copies each base part's pose onto the
 * matching outer skin part and renders all twelve parts at full brightness with one fixed tint.
 * The parts go into a glow render type built from the player's own skin texture.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/** Full-body glow drawn over the player while battle-fiend mode is active. */
public final class LightningBattleFiendBodyGlowRenderLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Maximum block and sky light, so the glow ignores world lighting.
     */
    private static final int FULL_BRIGHT = LightTexture.pack(15, 15);
    /**
     * Packed ARGB tint passed to every part render.
     */
    private static final int LIGHTNING_BLUE = 0xD02A8FFF;

    public LightningBattleFiendBodyGlowRenderLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * True for any player whose UUID has battle-fiend active. For the local player it is also true
     * when the client transformation state reports 4.
     */
    private static boolean active(AbstractClientPlayer player) {
        if (CloverKeraunosEffects.isBattleFiendActive(player.getUUID())) return true;
        Minecraft minecraft = Minecraft.getInstance();
        return player == minecraft.player
                && CloverTransformationClientState.activeTransformation() == 4;
    }

    @Override
    public void render(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        // Invisible players get no glow.
        if (player.isInvisible() || !active(player)) return;
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // Gives the hat, jacket, sleeves and pants the current pose of the head, body, arms and
        // legs so each overlay part lines up with its base part.
        model.hat.copyFrom(model.head);
        model.jacket.copyFrom(model.body);
        model.leftSleeve.copyFrom(model.leftArm);
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftPants.copyFrom(model.leftLeg);
        model.rightPants.copyFrom(model.rightLeg);
        VertexConsumer glow = buffer.getBuffer(CloverRenderTypes.bodyGlow(getTextureLocation(player)));
        // White-flash progress is 0, so only the hurt or death tint from the entity's state shows.
        int overlay = LivingEntityRenderer.getOverlayCoords(player, 0F);
        model.head.render(poseStack, glow, FULL_BRIGHT, overlay, LIGHTNING_BLUE);
        model.body.render(poseStack, glow, FULL_BRIGHT, overlay, LIGHTNING_BLUE);
        model.leftArm.render(poseStack, glow, FULL_BRIGHT, overlay, LIGHTNING_BLUE);
        model.rightArm.render(poseStack, glow, FULL_BRIGHT, overlay, LIGHTNING_BLUE);
        model.leftLeg.render(poseStack, glow, FULL_BRIGHT, overlay, LIGHTNING_BLUE);
        model.rightLeg.render(poseStack, glow, FULL_BRIGHT, overlay, LIGHTNING_BLUE);
        model.hat.render(poseStack, glow, FULL_BRIGHT, overlay, LIGHTNING_BLUE);
        model.jacket.render(poseStack, glow, FULL_BRIGHT, overlay, LIGHTNING_BLUE);
        model.leftSleeve.render(poseStack, glow, FULL_BRIGHT, overlay, LIGHTNING_BLUE);
        model.rightSleeve.render(poseStack, glow, FULL_BRIGHT, overlay, LIGHTNING_BLUE);
        model.leftPants.render(poseStack, glow, FULL_BRIGHT, overlay, LIGHTNING_BLUE);
        model.rightPants.render(poseStack, glow, FULL_BRIGHT, overlay, LIGHTNING_BLUE);
    }
}
