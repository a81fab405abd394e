/*
 * Draws the Witch Queen with a model subclass and adds a layer that shows her main-hand item in
 * the right hand. The layer moves the pose stack into the arm's frame through Waist and then
 * RightArm, rotates and offsets it to the hand, and then hands over to the item-in-hand renderer
 * as a third-person right hand.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverWitchQueenModel;
import net.ixnetix.client.model.Modelwitch_queen;
import net.ixnetix.entity.WitchQueenEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;

public class WitchQueenRenderer extends MobRenderer<WitchQueenEntity, Modelwitch_queen<WitchQueenEntity>> {
    private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/witch_queen.png");

    public WitchQueenRenderer(EntityRendererProvider.Context context) {
        super(context, new CloverWitchQueenModel(context.bakeLayer(Modelwitch_queen.LAYER_LOCATION)), 0.5f);
        this.addLayer(new RenderLayer<>(this) {
            @Override
            public void render(PoseStack stack, MultiBufferSource buffers, int light,
                    WitchQueenEntity entity, float limbSwing, float limbSwingAmount, float partialTick,
                    float ageInTicks, float netHeadYaw, float headPitch) {
                // With an empty main hand it returns before any push, so there is nothing to pop.
                if (entity.getMainHandItem().isEmpty())
                    return;
                stack.pushPose();
                // The Waist transform goes on before the arm's, so the item follows both the waist
                // and the arm.
                this.getParentModel().Waist.translateAndRotate(stack);
                this.getParentModel().RightArm.translateAndRotate(stack);
                // The rotations compose in order, and the translation that follows is in the
                // rotated frame. In sixteenths of a block it is 1 across, 2 up and 10 back.
                stack.mulPose(Axis.XP.rotationDegrees(-90));
                stack.mulPose(Axis.YP.rotationDegrees(180));
                stack.translate(0.0625, 0.125, -0.625);
                // context comes from the constructor. false marks the item as not held in the left
                // hand.
                context.getItemInHandRenderer().renderItem(
                        entity,
                        entity.getMainHandItem(),
                        ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        false,
                        stack,
                        buffers,
                        light);
                stack.popPose();
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(WitchQueenEntity entity) {
        return this.entityTexture;
    }
}
