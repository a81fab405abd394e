/*
 * Draws a crystal mesh that stretches up along Y as it appears and shrinks back before it ends,
 * over 25 units of the entity's age. Age comes from the entity with the partial tick, so growth is
 * smooth between ticks; nothing is drawn outside 0 to 25.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.mineral.CrystalMarchMesh;
import net.ixnetix.entity.CrystalMarchEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class CrystalMarchRenderer extends EntityRenderer<CrystalMarchEntity> {
    public CrystalMarchRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(CrystalMarchEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float age = entity.age(partialTick);
        if (age < 0.0F || age > 25.0F) {
            return;
        }
        // Full height is reached at age 4 and fading starts at age 19; at age 2 the scale is 0.5,
        // and at age 22 it is 0.5 again.
        float grow = Math.min(1.0F, age / 4.0F);
        float fade = Math.min(1.0F, (25.0F - age) / 6.0F);
        float scale = grow * fade;
        pose.pushPose();
        // Yaw is negated to turn the mesh to the entity's facing.
        pose.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        pose.scale(1.0F, scale, 1.0F);
        // The mesh writes straight into the buffers with the current matrix, so the Y scale above
        // sets its height.
        CrystalMarchMesh.render(buffers, pose.last().pose());
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(CrystalMarchEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/mars.png");
    }
}
