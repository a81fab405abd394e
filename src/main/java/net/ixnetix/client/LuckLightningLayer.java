/*
 * Adds lightning extras to a LuckVoltiaEntity model. When a puppet controller exists, each extra
 * follows that player's client state; otherwise it follows the entity's own flags. In battle-fiend
 * mode the whole model is drawn again as a tinted glow, and then gloves go on both arms and boots
 * on both legs.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.model.Modelluck_voltia;
import net.ixnetix.entity.LuckSpadeRaidEntity;
import net.ixnetix.entity.LuckVoltiaEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.player.Player;

public class LuckLightningLayer<T extends LuckVoltiaEntity> extends RenderLayer<T, Modelluck_voltia<T>> {

    public LuckLightningLayer(RenderLayerParent<T, Modelluck_voltia<T>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int light,
                       T entity, float swing, float amount, float partial, float age,
                       float yaw, float pitch) {
        // Null when no player drives the entity; the entity's lightningActive flag then decides
        // both gloves and boots.
        Player controller = CloverPuppetAvatarClient.controller(entity);
        boolean gloves = controller == null
                ? entity.lightningActive()
                : CloverThunderGodGlovesClientState.isActive(controller.getUUID());
        boolean boots = controller == null
                ? entity.lightningActive()
                : CloverThunderGodBootsClientState.isActive(controller.getUUID());
        // Nothing is drawn for invisible entities or during a shader shadow pass.
        if (entity.isInvisible() || CloverShaderCompatibility.shadowPass()) return;
        // Without a controller, only a LuckSpadeRaidEntity with its ultimate active gets the glow.
        boolean battleFiend = controller == null
                ? entity instanceof LuckSpadeRaidEntity spade && spade.ultimateActive()
                : CloverKeraunosEffects.isBattleFiendActive(controller.getUUID());
        if (battleFiend) {
            VertexConsumer glow = buffer.getBuffer(
                    CloverRenderTypes.bodyGlow(getTextureLocation(entity)));
            // Redraws the whole model at full brightness in the glow render type with a
            // translucent blue tint.
            getParentModel().renderToBuffer(pose, glow, LightTexture.FULL_BRIGHT,
                    LivingEntityRenderer.getOverlayCoords(entity, 0F),
                    0xD02A8FFF);
        }
        if (!gloves && !boots) return;
        Modelluck_voltia<T> model = getParentModel();
        // Shared animation clock in ticks; the left side is offset by 3.1 ticks for gloves and 2.7
        // for boots, so the two sides are out of phase.
        float time = entity.tickCount + partial;
        pose.pushPose();
        // Gloves are placed in the Waist frame; the pose is popped before the boots, which use the
        // layer's base frame.
        model.Waist.translateAndRotate(pose);
        if (gloves) {
            // -1 is the right side and 1 the left.
            CloverThunderGodGlovesLayer.renderAttachedGlove(pose, buffer,
                    model.RightArm, -1F, time);
            CloverThunderGodGlovesLayer.renderAttachedGlove(pose, buffer,
                    model.LeftArm, 1F, time + 3.1F);
        }
        pose.popPose();
        if (boots) {
            CloverThunderGodBootsLayer.renderBoot(pose, buffer, model.RightLeg,
                    -1F, time);
            CloverThunderGodBootsLayer.renderBoot(pose, buffer, model.LeftLeg,
                    1F, time + 2.7F);
        }
    }
}
