/*
 * Registers nothing visible for the hawk entity: render is empty and the shadow radius is zeroed,
 * so it draws nothing itself. shouldRender only lets it through within 192 blocks and when a
 * widened box is in view. getTextureLocation returns the same fixed texture for every entity.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.entity.SwiftWhiteHawkEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class CloverSwiftWhiteHawkRenderer extends EntityRenderer<SwiftWhiteHawkEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/blackformtexture.png");

    public CloverSwiftWhiteHawkRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.0F;
    }

    @Override
    public void render(SwiftWhiteHawkEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }

    @Override
    public boolean shouldRender(SwiftWhiteHawkEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // Squared distance is compared with 192 squared (36864) to avoid a square root. The box
        // gains 3.5 on each horizontal side and 1.5 vertically, so the entity counts as visible
        // when only the space around its hitbox is on screen.
        return entity.distanceToSqr(cameraX, cameraY, cameraZ) <= 192.0D * 192.0D
            && frustum.isVisible(entity.getBoundingBox().inflate(3.5D, 1.5D, 3.5D));
    }

    @Override
    public ResourceLocation getTextureLocation(SwiftWhiteHawkEntity entity) {
        return TEXTURE;
    }
}
