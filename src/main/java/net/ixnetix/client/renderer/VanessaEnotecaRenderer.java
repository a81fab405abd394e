/*
 * Draws the Vanessa Enoteca mob with its baked model and one fixed texture, and adds a layer that
 * draws a separately baked hat part over the head. The hat layer copies the parent model's body
 * and head transforms onto the pose stack before drawing, so the hat follows the animated head.
 * The pose is pushed and popped around the hat, so later layers see the stack unchanged.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.CloverHeadwearModels;
import net.ixnetix.client.model.Modelvanessaentity;
import net.ixnetix.entity.VanessaEnotecaEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class VanessaEnotecaRenderer extends MobRenderer<VanessaEnotecaEntity, Modelvanessaentity<VanessaEnotecaEntity>> {
    private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/vanessa.png");

    public VanessaEnotecaRenderer(EntityRendererProvider.Context context) {
        super(context, new Modelvanessaentity<>(context.bakeLayer(Modelvanessaentity.LAYER_LOCATION)), 0.5f);
        this.addLayer(new RenderLayer<>(this) {
            // The hat part is baked once, when the renderer builds this layer, and reused for
            // every frame and every entity.
            private final ModelPart wearable = CloverHeadwearModels.hat().bakeRoot().getChild("head");

            @Override
            public void render(PoseStack stack, MultiBufferSource buffers, int light,
                    VanessaEnotecaEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                    float netHeadYaw, float headPitch) {
                // Invisible entities get no hat; this returns before any push, so no pop is owed.
                if (entity.isInvisible())
                    return;
                stack.pushPose();
                // The body transform goes on before the head's, so the hat takes both the body's
                // and the head's rotation.
                this.getParentModel().body.translateAndRotate(stack);
                this.getParentModel().head.translateAndRotate(stack);
                // The hat texture is parsed on each call; NO_OVERLAY keeps the red hurt flash off
                // the hat.
                this.wearable.render(stack, buffers.getBuffer(RenderType.entityCutoutNoCull(ResourceLocation.parse("ixnetix:textures/entities/vanessahat.png"))), light,
                        OverlayTexture.NO_OVERLAY);
                stack.popPose();
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(VanessaEnotecaEntity entity) {
        return this.entityTexture;
    }
}
