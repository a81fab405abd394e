/*
 * Draws a translucent air-blast effect for DeathThrustEntity: a launch ring near the origin, up to
 * eight pressure rings spaced back from the tip, and eleven wavy streaks running along the thrust
 * axis. Both the normal entity pass and renderWorldEffect feed renderGeometry. renderGeometry
 * builds a side/up frame around the entity direction, scales by visualScale and emits every shape
 * as quads into one vertex consumer. Alpha fades quadratically over the last ten ticks of the
 * entity's lifetime.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.CloverRenderTypes;
import net.ixnetix.entity.DeathThrustEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class DeathThrustRenderer extends EntityRenderer<DeathThrustEntity> {

	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
		"ixnetix",
		"textures/entities/blackformtexture.png"
	);
	/**
	 * Each segment emits three quads (back face, front face, outer wall), so a full ring is 84
	 * quads.
	 */
	private static final int RING_SEGMENTS = 28;

	public DeathThrustRenderer(EntityRendererProvider.Context context) {
		super(context);
		// A zero radius means no ground shadow is drawn under the effect.
		shadowRadius = 0.0F;
	}

	@Override
	public void render(DeathThrustEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		renderGeometry(entity, partialTick, poseStack, bufferSource);
	}

	/**
	 * The pose stack is taken as camera-relative, so the code translates by visual origin minus
	 * camera position to place the geometry at the interpolated origin.
	 */
	public static void renderWorldEffect(DeathThrustEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, Vec3 cameraPosition) {
		if (!entity.initialized()) {
			return;
		}

		Vec3 origin = entity.visualOrigin(partialTick);
		poseStack.pushPose();
		poseStack.translate(origin.x - cameraPosition.x, origin.y - cameraPosition.y, origin.z - cameraPosition.z);
		renderGeometry(entity, partialTick, poseStack, bufferSource);
		poseStack.popPose();
	}

	private static void renderGeometry(DeathThrustEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
		if (!entity.initialized()) {
			return;
		}

		float visualScale = entity.visualScale();
		// The length is divided by visualScale because the pose is scaled by it later, so the
		// world length comes out unchanged; a distance of 12 at scale 2 gives 6 local units.
		float length = entity.visualDistance(partialTick) / visualScale;
		if (length <= 0.05F) {
			return;
		}

		float age = entity.tickCount + partialTick;
		float fadeStart = entity.lifetimeTicks() - 10.0F;
		// With a lifetime of 40, fadeStart is 30, and age 35 gives 1 - 5/10 = 0.5, squared to
		// 0.25, so alpha = floor(205 * 0.25) = 51. Before fadeStart the max() yields 0, so alpha
		// stays at 205.
		float fade = Mth.clamp(1.0F - Math.max(0.0F, age - fadeStart) / 10.0F, 0.0F, 1.0F);
		fade *= fade;
		int alpha = Mth.clamp(Mth.floor(205.0F * fade), 0, 255);
		if (alpha <= 0) {
			return;
		}

		poseStack.pushPose();
		poseStack.scale(visualScale, visualScale, visualScale);
		Vec3 direction = entity.direction();
		// When the direction is nearly vertical (|y| > 0.92), crossing it with world up would give
		// a near-zero vector, so the X axis is used as the reference instead.
		Vec3 reference = Math.abs(direction.y) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
		Vec3 side = direction.cross(reference).normalize();
		Vec3 up = side.cross(direction).normalize();
		Matrix4f matrix = poseStack.last().pose();
		VertexConsumer air = bufferSource.getBuffer(CloverRenderTypes.deathThrust());

		addPressureRings(air, matrix, direction, side, up, length, age, alpha);
		addWindStreaks(air, matrix, direction, side, up, length, age, alpha);
		poseStack.popPose();
	}

	private static void addPressureRings(VertexConsumer buffer, Matrix4f matrix, Vec3 direction, Vec3 side, Vec3 up, float length, float age, int alpha) {
		// launchExpansion ramps from 0 to 1 over the first 4 ticks. Over that time the launch
		// ring's radius grows from 0.65 to 3.9 and its alpha falls to 42% of the base value.
		float launchExpansion = Mth.clamp(age / 4.0F, 0.0F, 1.0F);
		addThickRing(buffer, matrix, direction, side, up, 0.12F, 0.65F + launchExpansion * 3.25F, 0.18F, 0.10F, 178, 183, 188, Mth.floor(alpha * (1.0F - launchExpansion * 0.58F)));

		for (int ring = 0; ring < 8; ring++) {
			// Rings sit at the tip and every 2.35 units back from it, and any that would fall at
			// or behind the origin are skipped. A length of 5 gives rings at 5, 2.65 and 0.3.
			float distance = length - ring * 2.35F;
			if (distance <= 0.0F) {
				continue;
			}

			// trail goes from 0 at the tip to 1 at 17 units behind it. Rings further back get up
			// to 0.32 more radius and a thicker band, and their alpha factor drops from 0.86 to
			// 0.40.
			float trail = Mth.clamp((length - distance) / 17.0F, 0.0F, 1.0F);
			float radius = 1.92F + Mth.sin(distance * 0.62F + ring * 1.3F) * 0.18F + trail * 0.32F;
			int ringAlpha = Mth.floor(alpha * (0.86F - trail * 0.46F));
			addThickRing(buffer, matrix, direction, side, up, distance, radius, 0.12F + trail * 0.08F, 0.075F, 168, 174, 180, ringAlpha);
		}
	}

	private static void addWindStreaks(VertexConsumer buffer, Matrix4f matrix, Vec3 direction, Vec3 side, Vec3 up, float length, float age, int alpha) {
		for (int streak = 0; streak < 11; streak++) {
			float angle = (Mth.TWO_PI * streak / 11.0F) + Mth.sin(age * 0.16F + streak) * 0.045F;
			float radialDistance = 1.30F + (streak % 3) * 0.26F;
			Vec3 radial = angularVector(side, up, angle);
			Vec3 widthDirection = angularVector(side, up, angle + Mth.HALF_PI);
			float start = 0.30F + (streak % 4) * 0.55F;

			// The streak is cut into 1.15-unit pieces, and d1 clips the final piece at the tip.
			for (float d0 = start; d0 < length; d0 += 1.15F) {
				float d1 = Math.min(length, d0 + 1.15F);
				// Subtracting age makes the ±0.16 ripple travel along the axis over time.
				float wave0 = Mth.sin(d0 * 0.72F + streak * 2.13F - age * 0.28F) * 0.16F;
				float wave1 = Mth.sin(d1 * 0.72F + streak * 2.13F - age * 0.28F) * 0.16F;
				Vec3 center0 = direction.scale(d0).add(radial.scale(radialDistance + wave0));
				Vec3 center1 = direction.scale(d1).add(radial.scale(radialDistance + wave1));
				Vec3 width = widthDirection.scale(0.045 + (streak % 2) * 0.018);
				// The two clamps fade each streak in over its first 2 units from the origin and
				// out over the last 1.25 units before the tip.
				float tailFade = Mth.clamp(d0 / 2.0F, 0.0F, 1.0F) * Mth.clamp((length - d0) / 1.25F, 0.0F, 1.0F);
				int streakAlpha = Mth.floor(alpha * 0.58F * tailFade);
				addQuad(buffer, matrix,
					center0.subtract(width), center0.add(width), center1.add(width), center1.subtract(width),
					d0 / 20.0F, 0.0F, d0 / 20.0F, 1.0F, d1 / 20.0F, 1.0F, d1 / 20.0F, 0.0F,
					198, 202, 205, streakAlpha);
			}
		}
	}

	private static void addThickRing(VertexConsumer buffer, Matrix4f matrix, Vec3 direction, Vec3 side, Vec3 up, float distance, float radius, float radialWidth, float depth, int red, int green, int blue, int alpha) {
		if (alpha <= 0) {
			return;
		}

		// Both clamps stop the inner radius from going negative and the back face from passing
		// behind the origin.
		float innerRadius = Math.max(0.0F, radius - radialWidth);
		float outerRadius = radius + radialWidth;
		float backDistance = Math.max(0.0F, distance - depth);
		float frontDistance = distance + depth;

		for (int index = 0; index < RING_SEGMENTS; index++) {
			float angle0 = Mth.TWO_PI * index / RING_SEGMENTS;
			float angle1 = Mth.TWO_PI * (index + 1) / RING_SEGMENTS;
			Vec3 backInner0 = pointOnRing(direction, side, up, backDistance, innerRadius, angle0);
			Vec3 backOuter0 = pointOnRing(direction, side, up, backDistance, outerRadius, angle0);
			Vec3 backOuter1 = pointOnRing(direction, side, up, backDistance, outerRadius, angle1);
			Vec3 backInner1 = pointOnRing(direction, side, up, backDistance, innerRadius, angle1);
			Vec3 frontInner0 = pointOnRing(direction, side, up, frontDistance, innerRadius, angle0);
			Vec3 frontOuter0 = pointOnRing(direction, side, up, frontDistance, outerRadius, angle0);
			Vec3 frontOuter1 = pointOnRing(direction, side, up, frontDistance, outerRadius, angle1);
			Vec3 frontInner1 = pointOnRing(direction, side, up, frontDistance, innerRadius, angle1);

			addQuad(buffer, matrix, backInner0, backOuter0, backOuter1, backInner1,
				0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F,
				red, green, blue, alpha);
			// The front face lists its vertices in the reverse order of the back face, so the two
			// face opposite ways. Only the outer wall is drawn, at 72% alpha.
			addQuad(buffer, matrix, frontInner1, frontOuter1, frontOuter0, frontInner0,
				0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F,
				red, green, blue, alpha);
			addQuad(buffer, matrix, backOuter0, frontOuter0, frontOuter1, backOuter1,
				0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F,
				red, green, blue, Mth.floor(alpha * 0.72F));
		}
	}

	private static Vec3 pointOnRing(Vec3 direction, Vec3 side, Vec3 up, float distance, float radius, float angle) {
		return direction.scale(distance).add(angularVector(side, up, angle).scale(radius));
	}

	private static Vec3 angularVector(Vec3 side, Vec3 up, float angle) {
		// This gives a unit vector at the given angle in the plane spanned by side and up, since
		// both are normalized and perpendicular.
		return side.scale(Mth.cos(angle)).add(up.scale(Mth.sin(angle)));
	}

	private static void addQuad(VertexConsumer buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float au, float av, float bu, float bv, float cu, float cv, float du, float dv, int red, int green, int blue, int alpha) {
		addVertex(buffer, matrix, a, au, av, red, green, blue, alpha);
		addVertex(buffer, matrix, b, bu, bv, red, green, blue, alpha);
		addVertex(buffer, matrix, c, cu, cv, red, green, blue, alpha);
		addVertex(buffer, matrix, d, du, dv, red, green, blue, alpha);
	}

	/**
	 * Each vertex carries the matrix-transformed position, a colour and a UV. No light or normal
	 * is written.
	 */
	private static void addVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point, float u, float v, int red, int green, int blue, int alpha) {
		buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
			.setColor(red, green, blue, alpha)
			.setUv(u, v);
	}

	@Override
	public boolean shouldRender(DeathThrustEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
		// Culling depends only on distance, with a 256-block limit measured from the entity
		// position. The frustum is not consulted.
		return entity.initialized() && entity.distanceToSqr(cameraX, cameraY, cameraZ) <= 256.0D * 256.0D;
	}

	@Override
	public ResourceLocation getTextureLocation(DeathThrustEntity entity) {
		return TEXTURE;
	}
}
