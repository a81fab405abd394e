/*
 * Renders the grimoire item with a baked entity model, but only for stacks whose magic id resolves
 * to time_julius; any other stack draws nothing here. The model is baked once in the constructor
 * and reused on every call. renderByItem positions it in a pushed pose, picks a cutout buffer that
 * adds the enchantment glint when the stack has foil, and pops afterwards.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.model.Modeljuliusgrimoire;
import net.ixnetix.item.GrimoireItem;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class JuliusGrimoireItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ixnetix", "textures/entities/juliusgrimoire.png");

    private final Modeljuliusgrimoire<Entity> model;

    public JuliusGrimoireItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet) {
        super(dispatcher, modelSet);
        this.model = new Modeljuliusgrimoire<>(
                modelSet.bakeLayer(Modeljuliusgrimoire.LAYER_LOCATION));
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // Other ids return before pushPose, so the pose stack stays balanced.
        if (!"time_julius".equals(CloverMagicData.magicId(GrimoireItem.magicType(stack)))) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(0.5F, 0.5F, 0.5F);
        // The first shift moves to the centre of the item's unit cube. The second lowers the model
        // by 1.15625 blocks, which is 18.5 pixels at 16 per block.
        poseStack.translate(0.0F, -1.15625F, 0.0F);
        VertexConsumer vertexConsumer = ItemRenderer.getFoilBufferDirect(
                buffer, RenderType.entityCutout(TEXTURE), false, stack.hasFoil());
        // 0xFFFFFFFF is opaque white, so the texture is drawn untinted.
        model.renderToBuffer(poseStack, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        poseStack.popPose();
    }
}
