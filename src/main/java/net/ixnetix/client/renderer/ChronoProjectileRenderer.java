/*
 * Gives the chrono projectile a renderer that emits no geometry and, with a zero shadow radius, no
 * shadow. getTextureLocation still returns a fixed path because EntityRenderer requires that
 * method.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.entity.ChronoProjectileEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Draws nothing for the projectile entity itself. */
public class ChronoProjectileRenderer extends EntityRenderer<ChronoProjectileEntity> {
    private static final ResourceLocation INVISIBLE_TEXTURE = ResourceLocation.parse(
            "ixnetix:textures/entities/blackformtexture.png");

    public ChronoProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means no ground shadow is drawn under the projectile.
        this.shadowRadius = 0f;
    }

    @Override
    public void render(ChronoProjectileEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Intentionally empty: the projectile has no visible model here.
    }

    @Override
    public ResourceLocation getTextureLocation(ChronoProjectileEntity entity) {
        return INVISIBLE_TEXTURE;
    }
}
