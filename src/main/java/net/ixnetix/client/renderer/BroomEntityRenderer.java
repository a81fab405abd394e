/*
 * Draws the broom with the ModelBroom model and one texture, adding a banking roll on top of the
 * usual mob rotations.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.model.ModelBroom;
import net.ixnetix.entity.BroomEntityEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class BroomEntityRenderer extends MobRenderer<BroomEntityEntity, ModelBroom<BroomEntityEntity>> {
    private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/broom.png");

    public BroomEntityRenderer(EntityRendererProvider.Context context) {
        super(context, new ModelBroom(context.bakeLayer(ModelBroom.LAYER_LOCATION)), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(BroomEntityEntity entity) {
        return entityTexture;
    }

    @Override
    protected void setupRotations(BroomEntityEntity entity, PoseStack poseStack, float bob,
                                  float yBodyRot, float partialTick, float scale) {
        super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);
        // The roll is the bankRoll value in degrees at this partial tick. It is applied after the
        // inherited body-yaw rotation, so it turns about the broom's own Z axis rather than the
        // world Z axis.
        poseStack.mulPose(Axis.ZP.rotationDegrees(entity.bankRoll(partialTick)));
    }
}
