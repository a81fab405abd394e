/*
 * Draws the whale passage entity at three times model size with no shadow. It uses one lazily made
 * 1×1 white texture that all instances share, and a translucent render type.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.CloverWhalePassageModel;
import net.ixnetix.client.model.Modelwhale;
import net.ixnetix.entity.WhalePassageEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public class WhalePassageRenderer extends MobRenderer<WhalePassageEntity, CloverWhalePassageModel> {
    private static ResourceLocation texture;

    public WhalePassageRenderer(EntityRendererProvider.Context context) {
        // A shadow radius of 0 means no ground shadow is drawn.
        super(context, new CloverWhalePassageModel(context.bakeLayer(Modelwhale.LAYER_LOCATION)), 0F);
    }

    @Override
    protected void scale(WhalePassageEntity entity, PoseStack stack, float partialTick) {
        // A uniform 3× scale on all axes, applied to the pose before the model is drawn.
        stack.scale(3F, 3F, 3F);
    }

    @Override
    public ResourceLocation getTextureLocation(WhalePassageEntity entity) {
        // The texture is built on first use from one opaque white pixel, registered with the
        // texture manager, and then reused through the static field.
        if (texture == null) {
            NativeImage image = new NativeImage(1, 1, false);
            image.setPixelRGBA(0, 0, 0xFFFFFFFF);
            texture = Minecraft.getInstance().getTextureManager().register("ixnetix_beast_whale", new DynamicTexture(image));
        }
        return texture;
    }

    @Override
    protected RenderType getRenderType(WhalePassageEntity entity, boolean visible, boolean translucent, boolean glow) {
        // An invisible, glowing entity gets only an outline. An invisible one that is not
        // translucent returns null, so nothing is drawn. Every other case uses the translucent
        // type, even when the entity is fully visible.
        if (glow && !visible && !translucent)
            return RenderType.outline(this.getTextureLocation(entity));
        return !visible && !translucent ? null : RenderType.entityTranslucent(this.getTextureLocation(entity));
    }
}
