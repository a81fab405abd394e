/*
 * Renders the heavenly wind ark through a static world-effect hook rather than the normal entity
 * render call, which draws nothing. renderWorldEffect returns early unless isArk accepts the
 * entity. It then interpolates the position and yaw, translates relative to the camera, turns the
 * pose about the Y axis, and hands off to CloverBlackHurricaneEffects with the age, a fade-in
 * factor and a per-entity seed. shouldRender limits rendering to entities within 224 blocks whose
 * slightly enlarged bounding box is in view.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.CloverBlackHurricaneEffects;
import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.network.CloverHeavenlyWindArkServerHandler;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class CloverHeavenlyWindArkRenderer extends EntityRenderer<HeavenlyWindArkEntity> {
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ixnetix",
			"textures/entities/blackformtexture.png");

	public CloverHeavenlyWindArkRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.0F;
	}

	@Override
	public void render(HeavenlyWindArkEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		// All ark geometry is emitted by renderWorldEffect below.
	}

	public static void renderWorldEffect(HeavenlyWindArkEntity entity, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, Vec3 cameraPosition) {
		// This returns before pushPose, so entities that are not arks leave the pose stack
		// untouched.
		if (!CloverHeavenlyWindArkServerHandler.isArk(entity))
			return;
		Vec3 position = new Vec3(Mth.lerp(partialTick, entity.xo, entity.getX()),
				Mth.lerp(partialTick, entity.yo, entity.getY()), Mth.lerp(partialTick, entity.zo, entity.getZ()));
		float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
		// The fade-in factor eases from 0 to 1 over the first 8 ticks; 4 ticks gives 0.5.
		float appear = smooth(Mth.clamp((entity.tickCount + partialTick) / 8.0F, 0.0F, 1.0F));
		poseStack.pushPose();
		poseStack.translate(position.x - cameraPosition.x, position.y - cameraPosition.y, position.z - cameraPosition.z);
		// Rotating by the negated interpolated yaw turns the effect with the entity's heading.
		poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
		// The UUID hash gives each entity an integer that is the same every frame.
		CloverBlackHurricaneEffects.renderHeavenlyWindArk(poseStack, bufferSource, entity.tickCount + partialTick,
				appear, entity.getUUID().hashCode());
		poseStack.popPose();
	}

	@Override
	public boolean shouldRender(HeavenlyWindArkEntity entity, Frustum frustum,
			double cameraX, double cameraY, double cameraZ) {
		// Comparing squared distance with 224² = 50176 avoids a square root. The box is enlarged
		// by 1 block horizontally and 1.5 blocks vertically before the frustum test.
		return entity.distanceToSqr(cameraX, cameraY, cameraZ) <= 224D * 224D
				&& frustum.isVisible(entity.getBoundingBox().inflate(1.0D, 1.5D, 1.0D));
	}

	@Override
	public ResourceLocation getTextureLocation(HeavenlyWindArkEntity entity) {
		return TEXTURE;
	}

	private static float smooth(float value) {
		return value * value * (3.0F - 2.0F * value);
	}
}
