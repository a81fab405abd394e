/*
 * Draws the black blade as world-space geometry, since the normal per-entity render pass emits
 * nothing. renderWorldEffect places the blade using the entity's direction and animated visual
 * distance. While the blade is being absorbed, it anchors the drawing at the entity and shrinks it
 * as it nears the closest black hole found by CloverBlackHoleServerHandler. The mesh itself comes
 * from LightlessSlashRenderer.renderBladeGeometry, which is fed an axis frame and sizes taken from
 * the entity.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Optional;

import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.network.CloverBlackHoleServerHandler;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Renders the black blade in world space, shrinking it while a black hole absorbs it. */
public class BlackBladeRenderer extends EntityRenderer<BlackBladeEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/blackformtexture.png");

    public BlackBladeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0f;
    }

    @Override
    public void render(BlackBladeEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The visible blade is drawn in world space by renderWorldEffect.
    }

    /**
     * Callers pass a pose stack whose origin is at the camera, because each translation below
     * subtracts cameraPos.
     */
    public static void renderWorldEffect(BlackBladeEntity entity, float partialTick,
                                         PoseStack poseStack, MultiBufferSource bufferSource,
                                         Vec3 cameraPos) {
        if (!entity.initialized()) return;

        boolean absorbed = entity.isBeingAbsorbed();
        float visualDistance = entity.visualDistance(partialTick);
        // A blade extended 0.02 blocks or less is skipped unless it is absorbed; an absorbed blade
        // is drawn at any distance.
        if (visualDistance <= 0.02F && !absorbed) return;

        Vec3 head = absorbed
                ? entity.position()
                : entity.position().add(entity.direction().scale(visualDistance));
        Optional<BlackHoleEntity> hole = absorbed
                ? CloverBlackHoleServerHandler.nearestBlackHole(entity, head)
                : Optional.empty();
        // Shrink is the head's distance to the hole divided by 5, clamped. For example, 2.5 blocks
        // gives 0.5, and 0.1 blocks gives 0.02, which clamps to 0.055. With no hole the blade
        // stays at full size.
        float shrink = hole.map(it -> Mth.clamp((float) (head.distanceTo(it.position()) / 5.0), 0.055F, 1.0F))
                .orElse(1.0F);

        poseStack.pushPose();
        if (absorbed || hole.isPresent()) {
            poseStack.translate(head.x - cameraPos.x, head.y - cameraPos.y, head.z - cameraPos.z);
        } else {
            poseStack.translate(entity.getX() - cameraPos.x, entity.getY() - cameraPos.y, entity.getZ() - cameraPos.z);
        }
        // Scaling after the translation shrinks the blade about its anchor point rather than about
        // the camera.
        poseStack.scale(shrink, shrink, shrink);

        Vec3 direction = entity.direction();
        Vec3 blade = entity.bladeUp();
        Vec3 side = direction.cross(blade).normalize();
        float visualScale = entity.visualScale();
        float halfLength = entity.height() * 0.5F * visualScale;
        float horizontalRadius = entity.width() * 0.5F * visualScale;
        // The blade profile is proportioned relative to a 1.7-block half length.
        float profileScale = halfLength / 1.7F;
        // When anchored at the head, the blade sits at the origin. Otherwise the origin is the
        // entity, and the geometry is offset along direction by visualDistance.
        LightlessSlashRenderer.renderBladeGeometry(
                poseStack,
                bufferSource,
                absorbed || hole.isPresent() ? Vec3.ZERO : direction.scale(visualDistance),
                blade,
                direction,
                side,
                halfLength,
                horizontalRadius,
                profileScale);
        poseStack.popPose();
    }

    @Override
    public boolean shouldRender(BlackBladeEntity entity, Frustum frustum,
                                double cameraX, double cameraY, double cameraZ) {
        // The blade is visible only once initialized and within 160 blocks, comparing squared
        // distances; the frustum is not consulted.
        return entity.initialized()
                && entity.distanceToSqr(cameraX, cameraY, cameraZ) <= 160.0 * 160.0;
    }

    @Override
    public ResourceLocation getTextureLocation(BlackBladeEntity entity) {
        return TEXTURE;
    }
}
