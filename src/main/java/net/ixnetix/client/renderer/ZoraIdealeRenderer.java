/*
 * Draws Zora Ideale entities and their subtypes with a baked model and one fixed texture, and
 * raises the name tag above its usual height.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.model.Modelzora_ideale;
import net.ixnetix.entity.ZoraIdealeEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class ZoraIdealeRenderer<T extends ZoraIdealeEntity> extends MobRenderer<T, Modelzora_ideale<T>> {
    private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/zora_ideale.png");

    public ZoraIdealeRenderer(EntityRendererProvider.Context context) {
        super(context, new Modelzora_ideale<>(context.bakeLayer(Modelzora_ideale.LAYER_LOCATION)), 0.5f);
    }

    @Override
    protected void renderNameTag(T entity, Component name, PoseStack stack, MultiBufferSource buffers,
            int packedLight, float partialTick) {
        stack.pushPose();
        // The tag is lifted 0.28 blocks above where the base renderer puts it. The push and pop
        // keep that shift from leaking into later drawing.
        stack.translate(0, 0.28, 0);
        super.renderNameTag(entity, name, stack, buffers, packedLight, partialTick);
        stack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return this.entityTexture;
    }
}
