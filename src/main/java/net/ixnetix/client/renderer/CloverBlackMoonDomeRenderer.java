/*
 * Draws the black moon entity as two dark ellipsoidal shells centred on its interpolated position.
 * The shells grow over the first 12 ticks and shrink away over the 14 ticks before age 500.
 * renderWorldEffect works out the eased scale and the entity's own scale, then calls renderSphere
 * twice: an inner shell at alpha 118 and a slightly larger outer shell at alpha 32. Each
 * renderSphere call fetches its own buffer and flushes it when the buffer source is immediate.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.CloverRenderTypes;
import net.ixnetix.entity.BlackMoonEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class CloverBlackMoonDomeRenderer {
	private static final int LONGITUDE_SEGMENTS = 40;
	private static final int LATITUDE_SEGMENTS = 28;

	private CloverBlackMoonDomeRenderer() {
	}

	public static void renderWorldEffect(BlackMoonEntity entity, float partialTick, PoseStack poseStack,
			MultiBufferSource buffers, Vec3 cameraPosition) {
		double x = Mth.lerp(partialTick, entity.xo, entity.getX());
		double y = Mth.lerp(partialTick, entity.yo, entity.getY());
		double z = Mth.lerp(partialTick, entity.zo, entity.getZ());
		float age = entity.tickCount + partialTick;
		float growth = smoothStep(Mth.clamp(age / 12.0F, 0.0F, 1.0F));
		// The ending factor stays at 1 until age 486 and then eases to 0 at age 500; age 493 gives
		// t = 0.5 and a factor of 0.5.
		float ending = smoothStep(Mth.clamp((500.0F - age) / 14.0F, 0.0F, 1.0F));
		// Both fades multiply, so either one alone can hide the dome; age 6 gives growth 0.5 and
		// scale 0.5.
		float scale = growth * ending;
		// This returns before pushPose, so a hidden dome leaves the pose stack untouched.
		if (scale <= 0.01F)
			return;

		float masteryScale = entity.getScale();
		// Full size is 7 blocks, multiplied by the entity's scale; a scale of 1.5 gives radius
		// 10.5. Radius and height are equal here, so the shape is a sphere.
		float radius = 7.0F * scale * masteryScale;
		float height = 7.0F * scale * masteryScale;
		poseStack.pushPose();
		// No vertical offset is applied, so the shape is centred on the entity and its lower half
		// extends below the entity's position.
		poseStack.translate(x - cameraPosition.x, y - cameraPosition.y, z - cameraPosition.z);
		renderSphere(poseStack, buffers, CloverRenderTypes.blackMoonDome(), radius, height, 0, 0, 0, 118);
		renderSphere(poseStack, buffers, CloverRenderTypes.blackMoonDome(), radius + 0.055F, height + 0.055F, 0, 0, 0,
				32);
		poseStack.popPose();
	}

	/**
	 * Emits 28 × 40 = 1120 quads, then ends the batch for this render type when the source is an
	 * immediate BufferSource.
	 */
	private static void renderSphere(PoseStack poseStack, MultiBufferSource buffers, RenderType renderType,
			float radius, float height, int red, int green, int blue, int alpha) {
		VertexConsumer buffer = buffers.getBuffer(renderType);
		Matrix4f matrix = poseStack.last().pose();

		for (int latitude = 0; latitude < LATITUDE_SEGMENTS; latitude++) {
			float v0 = latitude / (float) LATITUDE_SEGMENTS;
			float v1 = (latitude + 1.0F) / (float) LATITUDE_SEGMENTS;
			float elevation0 = -Mth.HALF_PI + Mth.PI * v0;
			float elevation1 = -Mth.HALF_PI + Mth.PI * v1;

			for (int longitude = 0; longitude < LONGITUDE_SEGMENTS; longitude++) {
				float u0 = longitude / (float) LONGITUDE_SEGMENTS;
				float u1 = (longitude + 1.0F) / (float) LONGITUDE_SEGMENTS;
				float phi0 = Mth.TWO_PI * u0;
				float phi1 = Mth.TWO_PI * u1;

				Vec3 a = domePoint(radius, height, elevation0, phi0);
				Vec3 b = domePoint(radius, height, elevation1, phi0);
				Vec3 c = domePoint(radius, height, elevation1, phi1);
				Vec3 d = domePoint(radius, height, elevation0, phi1);
				addVertex(buffer, matrix, a, red, green, blue, alpha);
				addVertex(buffer, matrix, b, red, green, blue, alpha);
				addVertex(buffer, matrix, c, red, green, blue, alpha);
				addVertex(buffer, matrix, d, red, green, blue, alpha);
			}
		}

		if (buffers instanceof MultiBufferSource.BufferSource immediate)
			immediate.endBatch(renderType);
	}

	/**
	 * Elevation runs from -π/2 to π/2. The horizontal radius and the vertical height scale
	 * separately, which allows a flattened or stretched ellipsoid.
	 */
	private static Vec3 domePoint(float radius, float height, float elevation, float phi) {
		float horizontal = Mth.cos(elevation) * radius;
		return new Vec3(Mth.cos(phi) * horizontal, Mth.sin(elevation) * height, Mth.sin(phi) * horizontal);
	}

	private static void addVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point, int red, int green, int blue,
			int alpha) {
		buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z).setColor(red, green, blue, alpha);
	}

	private static float smoothStep(float value) {
		return value * value * (3.0F - 2.0F * value);
	}
}
