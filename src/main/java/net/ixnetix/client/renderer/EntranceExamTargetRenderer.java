/*
 * Draws the target entity as one textured square that always turns to face the camera. render
 * builds the quad inside a pushed pose (lift, rotate to the camera orientation, scale), emits four
 * corners through add, and pops the pose before handing off to the base renderer. The same texture
 * location serves both the drawing and getTextureLocation.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.entity.EntranceExamTargetEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class EntranceExamTargetRenderer extends EntityRenderer<EntranceExamTargetEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ixnetix",
            "textures/entity/entrance_exam_target.png");

    public EntranceExamTargetRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius turns off the ground shadow under the floating quad.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(EntranceExamTargetEntity entity, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        pose.pushPose();
        // With the 1.25 scale below, the local -1..1 corners give a square 2.5 blocks wide,
        // centred 0.92 blocks above the entity origin.
        pose.translate(0.0, 0.92, 0.0);
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        pose.scale(1.25F, 1.25F, 1.25F);

        Matrix4f matrix = pose.last().pose();
        PoseStack.Pose normal = pose.last();
        VertexConsumer buffer = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // Corners run counter-clockwise from the bottom-left. v is 1 at the bottom because texture
        // rows count downward, so the image appears upright.
        add(buffer, matrix, normal, -1.0F, -1.0F, 0.0F, 1.0F, packedLight);
        add(buffer, matrix, normal, 1.0F, -1.0F, 1.0F, 1.0F, packedLight);
        add(buffer, matrix, normal, 1.0F, 1.0F, 1.0F, 0.0F, packedLight);
        add(buffer, matrix, normal, -1.0F, 1.0F, 0.0F, 0.0F, packedLight);

        pose.popPose();
        // This is called after popPose, so the base renderer's own drawing, such as the name tag,
        // uses the untransformed pose.
        super.render(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    private static void add(VertexConsumer buffer, Matrix4f matrix, PoseStack.Pose normal,
            float x, float y, float u, float v, int light) {
        buffer.addVertex(matrix, x, y, 0.0F)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(normal, 0.0F, 0.0F, 1.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(EntranceExamTargetEntity entity) {
        return TEXTURE;
    }
}
