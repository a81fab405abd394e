/*
 * Renders a small mob with a fixed texture, a 0.08 shadow radius, and block light forced to full.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.client.model.ModelRouge;
import net.ixnetix.entity.RougeEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class RougeRenderer extends MobRenderer<RougeEntity, ModelRouge<RougeEntity>> {
    private final ResourceLocation entityTexture = ResourceLocation.parse("ixnetix:textures/entities/rouge_texture.png");

    public RougeRenderer(EntityRendererProvider.Context context) {
        // The 0.08 shadow radius is much smaller than the usual 0.5 used for the other mobs.
        super(context, new ModelRouge<>(context.bakeLayer(ModelRouge.LAYER_LOCATION)), 0.08f);
    }

    @Override
    protected int getBlockLightLevel(RougeEntity entity, BlockPos pos) {
        return 15;
    }

    @Override
    public ResourceLocation getTextureLocation(RougeEntity entity) {
        return entityTexture;
    }
}
