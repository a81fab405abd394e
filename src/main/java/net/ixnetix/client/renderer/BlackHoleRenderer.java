/*
 * Draws a black hole as three nested spheres around the entity's interpolated position: an opaque
 * black core and two tinted translucent shells, each a latitude-longitude quad mesh from
 * renderSphere. renderWorldEffect derives one size factor from the entity's age. The factor grows
 * over the first six ticks and shrinks over the last eight of a lifetime that is 500 ticks for a
 * black moon and 200 otherwise. It is then multiplied by the entity scale.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.CloverRenderTypes;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.network.CloverBlackHoleServerHandler;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Black core sphere surrounded by two translucent glow shells. */
public class BlackHoleRenderer extends EntityRenderer<BlackHoleEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ixnetix", "textures/entities/blackformtexture.png");

    public BlackHoleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0f;
    }

    @Override
    public void render(BlackHoleEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The visible sphere is drawn in world space by renderWorldEffect.
    }

    public static void renderWorldEffect(BlackHoleEntity entity, float partialTick,
                                         PoseStack poseStack, MultiBufferSource bufferSource,
                                         Vec3 cameraPos) {
        // Interpolating from the previous-tick position by partialTick keeps the sphere moving
        // smoothly between ticks.
        double x = Mth.lerp(partialTick, entity.xo, entity.getX());
        double y = Mth.lerp(partialTick, entity.yo, entity.getY());
        double z = Mth.lerp(partialTick, entity.zo, entity.getZ());
        float age = entity.tickCount + partialTick;
        boolean collapsing = CloverBlackHoleServerHandler.isBlackMoon(entity);
        int duration = collapsing ? 500 : 200;
        float inScale = smoothStep(Mth.clamp(age / 6.0F, 0.0F, 1.0F));
        // Example with duration 200: at age 3 the in-factor is 0.5, which smoothStep leaves at
        // 0.5. At age 196 the out-factor is (200-196)/8 = 0.5, also 0.5 after smoothing. From age
        // 200 on it is 0, so nothing is drawn.
        float outScale = Mth.clamp((duration - age) / 8.0F, 0.0F, 1.0F);
        float scale = inScale * smoothStep(outScale);
        // Below 1% of full size, the whole effect is skipped.
        if (scale <= 0.01F) return;

        // The entity scale multiplies every sphere radius.
        float masteryScale = entity.getScale();
        poseStack.pushPose();
        poseStack.translate(x - cameraPos.x, y - cameraPos.y, z - cameraPos.z);
        // Each sphere is flushed separately: the black core first, then the translucent shells.
        renderSphere(poseStack, bufferSource, CloverRenderTypes.blackHoleCore(),
                0.5F * scale * masteryScale, 0, 0, 0, 255);
        renderSphere(poseStack, bufferSource, CloverRenderTypes.blackHoleLens(),
                0.59F * scale * masteryScale, 68, 22, 116, 142);
        renderSphere(poseStack, bufferSource, CloverRenderTypes.blackHoleLens(),
                0.69F * scale * masteryScale, 25, 54, 92, 78);
        poseStack.popPose();
    }

    /**
     * Each sphere has 28 × 18 = 504 quads, which is 2016 vertices per sphere and 6048 per black
     * hole.
     */
    private static final int LONGITUDE_SEGMENTS = 28;
    private static final int LATITUDE_SEGMENTS = 18;

    private static void renderSphere(PoseStack poseStack, MultiBufferSource bufferSource,
                                     RenderType renderType, float radius, int red, int green,
                                     int blue, int alpha) {
        VertexConsumer consumer = bufferSource.getBuffer(renderType);
        Matrix4f matrix = poseStack.last().pose();
        for (int latitude = 0; latitude < LATITUDE_SEGMENTS; latitude++) {
            float vertical0 = latitude / (float) LATITUDE_SEGMENTS;
            float vertical1 = (latitude + 1) / (float) LATITUDE_SEGMENTS;
            // Pitch runs from -π/2 at the bottom pole to +π/2 at the top, and yaw runs from 0 to
            // 2π, so the cells cover the sphere once.
            float pitch0 = -1.57079632679F + 3.14159265359F * vertical0;
            float pitch1 = -1.57079632679F + 3.14159265359F * vertical1;
            for (int longitude = 0; longitude < LONGITUDE_SEGMENTS; longitude++) {
                float horizontal0 = longitude / (float) LONGITUDE_SEGMENTS;
                float horizontal1 = (longitude + 1) / (float) LONGITUDE_SEGMENTS;
                float yaw0 = 6.28318530718F * horizontal0;
                float yaw1 = 6.28318530718F * horizontal1;
                Vec3 v00 = spherePoint(radius, pitch0, yaw0);
                Vec3 v01 = spherePoint(radius, pitch1, yaw0);
                Vec3 v11 = spherePoint(radius, pitch1, yaw1);
                Vec3 v10 = spherePoint(radius, pitch0, yaw1);

                // The cell's corners are emitted in the order v00, v01, v11, v10, walking its edge
                // as one quad. The UV is the normalized longitude and latitude, so a texture wraps
                // the sphere once.
                addVertex(consumer, matrix, v00, horizontal0, vertical0, red, green, blue, alpha);
                addVertex(consumer, matrix, v01, horizontal0, vertical1, red, green, blue, alpha);
                addVertex(consumer, matrix, v11, horizontal1, vertical1, red, green, blue, alpha);
                addVertex(consumer, matrix, v10, horizontal1, vertical0, red, green, blue, alpha);
            }
        }
        // Only an immediate BufferSource is flushed here, which completes the core before the
        // shells are added. Any other buffer source is left for its owner to flush.
        if (bufferSource instanceof MultiBufferSource.BufferSource immediate) {
            immediate.endBatch(renderType);
        }
    }

    /**
     * This converts spherical to Cartesian coordinates with y up. Pitch -π/2 gives (0, -radius,
     * 0), and pitch 0 with yaw 0 gives (radius, 0, 0).
     */
    private static Vec3 spherePoint(float radius, float pitch, float yaw) {
        float cosPitch = Mth.cos(pitch) * radius;
        return new Vec3(cosPitch * Mth.cos(yaw), Mth.sin(pitch) * radius, cosPitch * Mth.sin(yaw));
    }

    private static void addVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 position, float u,
                                  float v, int red, int green, int blue, int alpha) {
        consumer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v);
    }

    /**
     * Cubic ease 3v² − 2v³ for inputs in [0, 1]: 0 maps to 0, 1 to 1, and 0.5 to 0.5, with zero
     * slope at both ends.
     */
    private static float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    @Override
    public boolean shouldRender(BlackHoleEntity entity, Frustum frustum,
                                double cameraX, double cameraY, double cameraZ) {
        // Drawn only within 128 blocks of the camera, compared as squared distances; the frustum
        // is not checked.
        return entity.distanceToSqr(cameraX, cameraY, cameraZ) <= 128.0 * 128.0;
    }

    @Override
    public ResourceLocation getTextureLocation(BlackHoleEntity entity) {
        return TEXTURE;
    }
}
