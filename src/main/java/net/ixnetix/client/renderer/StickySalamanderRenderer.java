/*
 * Draws the salamander as a translucent mesh whose size and fade follow its age. `huge()` picks
 * one of two meshes and textures. When the entity has a marked target, the offset from the entity
 * to the target's mid-height drives the effect. The huge variant slides onto the target, flattens
 * and draws a coating around it. The normal variant bends its mesh toward the target through a
 * trail vector. Both branches pop their pose before calling `super.render`.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.entity.StickySalamanderEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class StickySalamanderRenderer extends EntityRenderer<StickySalamanderEntity> {
	private static final ResourceLocation SKIN = ResourceLocation.parse("ixnetix:textures/entity/sticky_salamander.png");
	private static final ResourceLocation HUGE_SKIN = ResourceLocation.parse("ixnetix:textures/entity/huge_sticky_salamander.png");
	private final StickySalamanderMesh mesh;
	private final StickySalamanderMesh hugeMesh;

	public StickySalamanderRenderer(EntityRendererProvider.Context context) {
		super(context);
		shadowRadius = 1.35F;
		mesh = new StickySalamanderMesh(context.getResourceManager(), "sticky_salamander");
		hugeMesh = new StickySalamanderMesh(context.getResourceManager(), "huge_sticky_salamander");
	}

	@Override
	public ResourceLocation getTextureLocation(StickySalamanderEntity entity) {
		return entity.huge() ? HUGE_SKIN : SKIN;
	}

	@Override
	public boolean shouldRender(StickySalamanderEntity entity, Frustum frustum, double camX, double camY, double camZ) {
		// A salamander outside the frustum still renders if it is within render distance and the
		// box joining it and its target, grown by 2, is visible.
		LivingEntity target = entity.marked();
		return super.shouldRender(entity, frustum, camX, camY, camZ)
				|| target != null && entity.shouldRenderAtSqrDistance(entity.distanceToSqr(camX, camY, camZ))
						&& frustum.isVisible(entity.getBoundingBox().minmax(target.getBoundingBox()).inflate(2));
	}

	@Override
	public void render(StickySalamanderEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
		float age = entity.age(partialTick);
		// The normal variant grows linearly over 10 ticks (age 5 gives 0.5); the huge variant
		// eases in with smoothstep over 25 ticks.
		float growth = entity.huge() ? (float) net.minecraft.util.Mth.smoothstep(Mth.clamp(age / 25.0F, 0, 1)) : Mth.clamp(age / 10.0F, 0, 1);
		// Fades out over the last 7 ticks of the lifespan: with lifespan 100, age 96.5 gives 0.5.
		float outline = Mth.clamp((entity.lifespan() - age) / 7.0F, 0, 1);
		float coverage = growth * outline;
		// Nothing is drawn before growth starts or after the fade ends, and `super.render` is
		// skipped as well.
		if (coverage <= 0) {
			return;
		}
		LivingEntity target = entity.marked();
		// World-space vector from this entity to the middle of the target's height.
		Vec3 mark = target == null ? null
				: target.getPosition(partialTick).add(0, target.getBbHeight() * 0.5, 0)
						.subtract(entity.getPosition(partialTick));
		// A negative `flowStart` means no flow has begun; otherwise flow eases from 0 to 1 over 22
		// ticks.
		float flow = entity.flowStart() < 0 ? 0
				: (float) net.minecraft.util.Mth.smoothstep(Mth.clamp((age - entity.flowStart()) / 22.0F, 0, 1));
		// The coating is drawn before the yaw rotation and scaling, so it sits in world
		// orientation at the target's feet.
		if (entity.huge() && target != null && flow > 0) {
			pose.pushPose();
			pose.translate(mark.x, mark.y - target.getBbHeight() * 0.5, mark.z);
			StickySalamanderCoating.render(pose.last(), buffers, light, target.getBbWidth(), target.getBbHeight(), age, flow, outline);
			pose.popPose();
		}
		pose.pushPose();
		float rot = entity.getYRot();
		pose.mulPose(Axis.YP.rotationDegrees(-rot));
		// Rotates the mark against the pose's yaw so it matches the mesh's local axes.
		Vec3 local = mark == null ? null : mark.yRot((float) Math.toRadians(rot));
		float modelScale = entity.getScale();
		float pulse = (float) Math.sin(age * 0.21) * 0.02F;
		float width = modelScale * 0.93707675F * (0.72F + 0.28F * growth);
		float height = modelScale * growth * outline * (1 + pulse);
		float depth = modelScale * (0.75F + 0.25F * growth);
		if (entity.huge()) {
			width = modelScale * 0.93707675F * growth;
			depth = modelScale * growth;
		}
		pose.scale(width, height, depth);
		if (entity.huge()) {
			float ripple = entity.ripple(partialTick) * Mth.sin(entity.ripple(partialTick) * 11.0F) * 0.09F;
			float step = age >= 28.0F && flow == 0 ? Mth.sin(age * 0.32F) * 0.035F : 0;
			float settle = 0.065F;
			if (local != null) {
				// The pose is already scaled, so dividing by width and depth makes flow 1 move the
				// mesh horizontally onto the target.
				pose.translate(flow * local.x / width, 0, flow * local.z / depth);
			}
			// At full flow, x widens by 1.18 and z by 1.24, and height lerps toward `settle`,
			// flattening to 6.5 percent.
			pose.scale(1.0F + 0.18F * flow + ripple, (1.0F + step - ripple) * Mth.lerp(flow, 1, settle), 1.0F + 0.24F * flow);
			// Opacity drops from 196 to 34 as flow rises; the trail is zero for the huge mesh.
			hugeMesh.draw(pose.last(), buffers.getBuffer(RenderType.entityTranslucentCull(HUGE_SKIN)), light, (int) Mth.lerp(flow, 196, 34), age, 0, 0, 0);
			pose.popPose();
			super.render(entity, yaw, partialTick, pose, buffers, light);
			return;
		}
		float crawl = Mth.clamp((age - 9.0F) / 13.0F, 0, 1) * (1.0F - Mth.clamp((age - 22.0F - 9.0F) / 8.0F, 0, 1));
		crawl = crawl * crawl * (3.0F - 2.0F * crawl);
		// Undoes the pose scale on the local mark, offsets it by a fixed model point and weights
		// it by crawl.
		Vec3 trail = local == null ? Vec3.ZERO
				: local.multiply(1.0F / width, 1.0F / height, 1.0F / depth)
						.subtract(45 / 32.0F, 3.6 / 32.0, 37 / 32.0F)
						.scale(crawl);
		// Caught salamanders draw at lower opacity.
		int alpha = entity.caught() ? 86 : 196;
		mesh.draw(pose.last(), buffers.getBuffer(RenderType.entityTranslucentCull(SKIN)), light, alpha, age, (float) trail.x, (float) trail.y, (float) trail.z);
		pose.popPose();
		super.render(entity, yaw, partialTick, pose, buffers, light);
	}
}
