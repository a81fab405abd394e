/*
 * Draws the tornado entity through the static renderWorldEffect, since the normal render method is
 * empty. A caller passes the camera position, and the effect is drawn relative to it. Two handler
 * checks pick the variant: the black fang, the plain fang, or the standing tornado. Age drives a
 * smoothed grow-in and fade-out that scale the effect's strength. The drawing itself is handed to
 * CloverBlackHurricaneEffects.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverBlackFangRenderTypes;
import net.ixnetix.client.CloverBlackHurricaneEffects;
import net.ixnetix.entity.ToweringTornadoEntity;
import net.ixnetix.network.CloverBlackTornadoFangServerHandler;
import net.ixnetix.network.CloverTornadoFangServerHandler;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class CloverToweringTornadoRenderer extends EntityRenderer<ToweringTornadoEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/blackformtexture.png");

    public CloverToweringTornadoRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.0F;
    }

    @Override
    public void render(ToweringTornadoEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }

    public static void renderWorldEffect(ToweringTornadoEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, Vec3 cameraPosition) {
        // Age counts ticks plus the fraction of the current tick, so the animation moves between
        // ticks.
        float age = entity.tickCount + partialTick;
        boolean fang = CloverTornadoFangServerHandler.isTornadoFang(entity);
        boolean black = CloverBlackTornadoFangServerHandler.isTornadoFang(entity);
        // The black variant is checked first, but its drawing path below is reached only when fang
        // is also true.
        int duration = black ? 80 : fang ? 52 : 140;
        // Ramps from 0 to 1 over 4 ticks for fangs and 8 for the tornado. For example, a tornado
        // at age 4 gives 0.5, which smooth keeps at 0.5.
        float grow = smooth(Mth.clamp(age / (fang ? 4.0F : 8.0F), 0.0F, 1.0F));
        // A tornado at age 134 gives (140-134)/9 ≈ 0.667, which smooth maps to about 0.741. Past
        // the duration, the clamp holds it at 0.
        float fade = smooth(Mth.clamp((duration - age) / (fang ? 6.0F : 9.0F), 0.0F, 1.0F));
        Vec3 position = new Vec3(Mth.lerp(partialTick, entity.xo, entity.getX()), Mth.lerp(partialTick, entity.yo, entity.getY()), Mth.lerp(partialTick, entity.zo, entity.getZ()));
        poseStack.pushPose();
        // Translating by the offset from the camera keeps coordinates small and camera-relative.
        poseStack.translate(position.x - cameraPosition.x, position.y - cameraPosition.y, position.z - cameraPosition.z);
        if (fang) {
            float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
            float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
            // Yaw is applied before pitch, so the pitch tilts about the already-turned X axis.
            poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
            if (black) {
                // Clock is measured in seconds, at 20 ticks per second.
                CloverBlackFangRenderTypes.shader().safeGetUniform("Clock").set(age / 20.0F);
                poseStack.scale(entity.getScale() * 1.6F, entity.getScale() * 1.6F, entity.getScale());
                CloverBlackHurricaneEffects.renderWindFang(poseStack, bufferSource, age, grow * fade, entity.getUUID().hashCode(), true);
                // Flushing the beam batch now draws it while the shared Clock uniform still holds
                // this entity's value.
                if (bufferSource instanceof MultiBufferSource.BufferSource source) {
                    source.endBatch(CloverBlackFangRenderTypes.beam());
                }
            } else {
                CloverBlackHurricaneEffects.renderWindFang(poseStack, bufferSource, age, grow * fade, entity.getUUID().hashCode());
            }
        } else {
            poseStack.translate(0.0D, 0.08D, 0.0D);
            CloverBlackHurricaneEffects.renderWindTornado(poseStack, bufferSource, age, grow * fade, entity.getUUID().hashCode());
        }
        poseStack.popPose();
    }

    @Override
    public boolean shouldRender(ToweringTornadoEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // 256 squared is 65536. The box grows 5.8 horizontally and 9.5 vertically.
        return entity.distanceToSqr(cameraX, cameraY, cameraZ) <= 256.0D * 256.0D
            && frustum.isVisible(entity.getBoundingBox().inflate(5.8F, 9.5D, 5.8F));
    }

    @Override
    public ResourceLocation getTextureLocation(ToweringTornadoEntity entity) {
        return TEXTURE;
    }

    /**
     * Smoothstep, 3v²−2v³: it maps 0, 0.5 and 1 to themselves with flat slopes at both ends. It
     * expects input already clamped to 0..1.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }
}
