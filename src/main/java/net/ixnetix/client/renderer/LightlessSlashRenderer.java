/*
 * Builds world-space geometry for slash effects. The per-entity render draws nothing.
 * renderWorldEffect takes the camera position and places the slash along its travel, shrinks it
 * near a black hole while it is being absorbed, and picks one shape: an origin flash, a scythe
 * crescent, a black-wind crescent from CloverBlackCrescentEffects, or a blade built from
 * cross-sections. Each shape writes quads into a CloverRenderTypes type and ends that batch at
 * once when the buffer is a BufferSource.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import net.ixnetix.client.CloverBlackCrescentEffects;
import net.ixnetix.client.CloverRenderTypes;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.network.CloverBlackHoleServerHandler;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class LightlessSlashRenderer extends EntityRenderer<LightlessSlashEntity> {
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/blackformtexture.png");
	/**
	 * Number of slices along the blade, giving 13 cross-sections from t = -1 to 1.
	 */
	private static final int SEGMENTS = 12;
	/**
	 * Half the blade thickness before visualScale; it also serves as the floor of the black-hole
	 * shrink factor.
	 */
	private static final float HALF_DEPTH = 0.055F;

	public LightlessSlashRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.0F;
	}

	/**
	 * Draws nothing. All geometry comes from renderWorldEffect, which has to be called separately
	 * because it translates from world coordinates using the camera position it is given.
	 */
	@Override
	public void render(LightlessSlashEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int light) {
	}

	public static void renderWorldEffect(LightlessSlashEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, Vec3 cam) {
		if (!entity.initialized())
			return;
		boolean absorbed = entity.isBeingAbsorbed();
		float progress = entity.visualDistance(partialTick);
		Vec3 center = absorbed ? entity.position() : entity.position().add(entity.direction().scale(progress));
		Optional<BlackHoleEntity> absorbingHole = absorbed ? CloverBlackHoleServerHandler.nearestBlackHole(entity, center) : Optional.empty();
		// Distance to the hole divided by 5, clamped to [0.055, 1]: 2.5 blocks away gives 0.5, 5
		// or more gives 1. With no absorbing hole it stays 1.
		float blackHoleScale = absorbingHole.map(hole -> Mth.clamp((float) (center.distanceTo(hole.position()) / 5.0), HALF_DEPTH, 1.0F))
				.orElse(1.0F);
		poseStack.pushPose();
		// absorbingHole is empty whenever the slash is not absorbed, so this tests absorption
		// alone. The travel is applied exactly once: through center, or later through localTravel.
		// For example, progress 3 along +X translates to the entity and then shifts the geometry 3
		// blocks along X.
		if (!absorbed && absorbingHole.isEmpty())
			poseStack.translate(entity.getX() - cam.x, entity.getY() - cam.y, entity.getZ() - cam.z);
		else
			poseStack.translate(center.x - cam.x, center.y - cam.y, center.z - cam.z);
		float visualScale = entity.visualScale();
		poseStack.scale(blackHoleScale, blackHoleScale, blackHoleScale);
		Vec3 forward = entity.direction();
		Vec3 axis = entity.slashAxis();
		// Zero when absorbed, because center already holds the position; this also stops the
		// black-hole shrink from scaling a travel offset.
		Vec3 localTravel = absorbed || absorbingHole.isPresent() ? Vec3.ZERO : forward.scale(progress);
		// An entity flagged for more than one shape gets the first match in this order. The blade
		// is the fallback and the only shape tinted by copiedMagicColor.
		if (entity.isOriginFlash())
			renderOriginFlash(poseStack, buffer, localTravel, axis, forward, entity.slashNormal(), visualScale);
		else if (entity.isDeathScythe())
			renderDeathScythe(poseStack, buffer, localTravel, axis, forward, entity.slashNormal(), visualScale);
		else if (entity.isBlackWind())
			CloverBlackCrescentEffects.render(poseStack, buffer, localTravel, axis, forward, entity.slashNormal(),
					visualScale, entity.tickCount + partialTick);
		else
			renderBladeGeometry(poseStack, buffer, localTravel, axis, forward, entity.slashNormal(),
					1.7F * visualScale, HALF_DEPTH * visualScale, visualScale, entity.copiedMagicColor());
		poseStack.popPose();
	}

	/**
	 * Draws a two-lane fan along the axis: 32 slices with t from -1 to 1 over 1.7 blocks each way,
	 * bulging along forward tilted toward depth. Lane edges sit 0.75, 0.49 and 0.23 out for sides
	 * 0, 1 and 2, times the bell 1 - t²; at t = 0.5 the outer edge is 0.5625 out.
	 */
	private static void renderOriginFlash(PoseStack poseStack, MultiBufferSource buffer, Vec3 center, Vec3 axis, Vec3 forward, Vec3 depth, float visualScale) {
		RenderType type = CloverRenderTypes.copiedBlackSlash();
		VertexConsumer consumer = buffer.getBuffer(type);
		org.joml.Matrix4f matrix = poseStack.last().pose();
		float halfLength = 1.7F;
		Vec3 normal = forward.add(depth.scale(0.65D)).normalize();
		for (int s = 0; s < 32; s++)
			for (int lane = 0; lane < 2; lane++)
				for (int corner = 0; corner < 4; corner++) {
					// Corners 1 and 2 step to the next slice and corners 2 and 3 to the next side,
					// so the four corners go round one quad; s = 31 at corner 1 gives t = 1.
					double t = (s + ((corner == 1 || corner == 2) ? 1 : 0)) / 16.0D - 1.0D;
					double bell = 1.0D - t * t;
					double side = lane + ((corner >= 2) ? 1 : 0);
					double width = 0.75D - side * 0.26D;
					Vec3 world = center.add(axis.scale(t * halfLength * visualScale)).add(normal.scale(width * bell * visualScale));
					int red = 255;
					int green = side == 2.0D ? 191 : 255;
					int edgeBlue = side == 2.0D ? 54 : 222;
					consumer.addVertex(matrix, (float) world.x, (float) world.y, (float) world.z)
							.setColor(red, green, edgeBlue, 255)
							.setUv((float) (t + 1.0D) / 2.0F, (float) side / 2.0F);
				}
		if (buffer instanceof MultiBufferSource.BufferSource bufferSource)
			bufferSource.endBatch(type);
	}

	/**
	 * Draws a crescent as two faces set ±0.025·visualScale apart along depth. Across 40 steps the
	 * angle runs from -π/2 to π/2: sin spreads points 1.7 each way along the axis, and cos pushes
	 * them forward to 1.0 on the outer edge and 0.25 on the inner edge. The middle is 0.75 thick,
	 * and both edges meet at the tips.
	 */
	private static void renderDeathScythe(PoseStack poseStack, MultiBufferSource buffer, Vec3 center, Vec3 axis, Vec3 forward, Vec3 depth, float visualScale) {
		RenderType type = CloverRenderTypes.copiedBlackSlash();
		VertexConsumer consumer = buffer.getBuffer(type);
		org.joml.Matrix4f matrix = poseStack.last().pose();
		int steps = 40;
		for (int lane = 0; lane < 1; lane++) {
			for (int face = 0; face < 2; face++) {
				double side = face == 0 ? -1.0D : 1.0D;
				for (int s = 0; s < steps; s++) {
					for (int corner = 0; corner < 4; corner++) {
						double t = (s + ((corner == 1 || corner == 2) ? 1 : 0)) / (double) steps;
						double angle = (t - 0.5D) * Math.PI;
						double bladeForward = Math.sin(angle) * 1.7D;
						double width = 0.025D + lane * 0.008D;
						double curveWidth = !(corner >= 2) ? (lane == 0 ? 1.0D : 0.87D) : (lane == 0 ? 0.25D : 0.66D);
						double normalWidth = Math.cos(angle) * curveWidth;
						Vec3 localPosition = center.add(axis.scale(bladeForward * visualScale))
								.add(forward.scale(normalWidth * visualScale))
								.add(depth.scale(side * width * visualScale));
						boolean innerEdge = corner >= 2;
						consumer.addVertex(matrix, (float) localPosition.x, (float) localPosition.y, (float) localPosition.z)
								.setColor(innerEdge ? 35 : 80, innerEdge ? 105 : 210, innerEdge ? 20 : 45, 255)
								.setUv((float) t, innerEdge ? 1.0F : 0.0F);
					}
				}
			}
		}
		if (buffer instanceof MultiBufferSource.BufferSource bufferSource)
			bufferSource.endBatch(type);
	}

	public static void renderBladeGeometry(PoseStack poseStack, MultiBufferSource buffer, Vec3 center, Vec3 axis, Vec3 forward, Vec3 depth, float halfLength, float halfDepth, float visualScale) {
		renderBladeGeometry(poseStack, buffer, center, axis, forward, depth, halfLength, halfDepth, visualScale, -1);
	}

	private static void renderBladeGeometry(PoseStack poseStack, MultiBufferSource buffer, Vec3 center, Vec3 axis, Vec3 forward, Vec3 depth, float halfLength,
											float halfDepth, float visualScale, int copiedMagicColor) {
		Vec3 planeDepth = depth.scale(halfDepth);
		// A negative color means untinted white on the blackBlade type; zero or above is packed
		// RGB on the copiedBlackSlash type.
		boolean copiedMagic = copiedMagicColor >= 0;
		VertexConsumer consumer = buffer.getBuffer(copiedMagic ? CloverRenderTypes.copiedBlackSlash() : CloverRenderTypes.blackBlade());
		org.joml.Matrix4f matrix = poseStack.last().pose();

		Section previous = sectionAt(-1.0F, center, axis, forward, halfLength, visualScale);
		for (int i = 1; i <= SEGMENTS; i++) {
			// i = 6 gives t = 0, the middle. Each segment covers one twelfth of the texture width
			// in u.
			float t = -1.0F + 2.0F * i / SEGMENTS;
			Section current = sectionAt(t, center, axis, forward, halfLength, visualScale);
			float u0 = (i - 1.0F) / SEGMENTS;
			float u1 = (float) i / SEGMENTS;
			addSegment(consumer, matrix, previous, current, planeDepth, u0, u1, copiedMagicColor);
			previous = current;
		}
		if (buffer instanceof MultiBufferSource.BufferSource bufferSource)
			bufferSource.endBatch(copiedMagic ? CloverRenderTypes.copiedBlackSlash() : CloverRenderTypes.blackBlade());
	}

	/**
	 * Returns the two edge points at t in [-1, 1]. The edges lie half apart along forward, with
	 * half growing from 0.008 at the tips to 0.098 mid-blade. The section is pushed forward by
	 * 0.28(1 - t²), so at t = 0 and scale 1 the edges sit 0.182 and 0.378 ahead.
	 */
	private static Section sectionAt(float t, Vec3 root, Vec3 axis, Vec3 forward, float halfLength, float visualScale) {
		float sideLength = (float) Math.sqrt(Math.max(0.0F, 1.0F - t * t));
		float tipCurve = (1.0F - t * t) * 0.28F * visualScale;
		float half = (0.008F + sideLength * 0.09F) * visualScale;
		Vec3 point = root.add(axis.scale(t * halfLength)).add(forward.scale(tipCurve));
		return new Section(point.subtract(forward.scale(half)), point.add(forward.scale(half)));
	}

	/**
	 * Joins two cross-sections into a slab whose eight corners are each section's bottom and top
	 * pushed back (0) or front (1) by planeDepth. Four quads cover the back face, front face, top
	 * edge and bottom edge.
	 */
	private static void addSegment(VertexConsumer consumer, org.joml.Matrix4f matrix, Section a, Section b, Vec3 planeDepth, float u0, float u1, int color) {
		Vec3 a0b = a.bottom.subtract(planeDepth);
		Vec3 a0t = a.top.subtract(planeDepth);
		Vec3 a1b = a.bottom.add(planeDepth);
		Vec3 a1t = a.top.add(planeDepth);
		Vec3 b0b = b.bottom.subtract(planeDepth);
		Vec3 b0t = b.top.subtract(planeDepth);
		Vec3 b1b = b.bottom.add(planeDepth);
		Vec3 b1t = b.top.add(planeDepth);
		addQuad(consumer, matrix, a0b, a0t, b0t, b0b, u0, 0.0F, u0, 1.0F, u1, 1.0F, u1, 0.0F, color);
		addQuad(consumer, matrix, a1b, b1b, b1t, a1t, u0, 0.0F, u1, 0.0F, u1, 1.0F, u0, 1.0F, color);
		addQuad(consumer, matrix, a0t, a1t, b1t, b0t, u0, 1.0F, u0, 1.0F, u1, 1.0F, u1, 1.0F, color);
		addQuad(consumer, matrix, a0b, b0b, b1b, a1b, u0, 0.0F, u1, 0.0F, u1, 0.0F, u0, 0.0F, color);
	}

	private static void addQuad(VertexConsumer consumer, org.joml.Matrix4f matrix, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3, int color) {
		addVertex(consumer, matrix, p0, u0, v0, color);
		addVertex(consumer, matrix, p1, u1, v1, color);
		addVertex(consumer, matrix, p2, u2, v2, color);
		addVertex(consumer, matrix, p3, u3, v3, color);
	}

	/**
	 * A negative color gives white. Otherwise red, green and blue come from bits 16-23, 8-15 and
	 * 0-7; for example, 0x3366FF gives 51, 102, 255. Alpha is always 255.
	 */
	private static void addVertex(VertexConsumer consumer, org.joml.Matrix4f matrix, Vec3 point, float u, float v, int color) {
		int red = color < 0 ? 255 : (color >> 16) & 0xFF;
		int green = color < 0 ? 255 : (color >> 8) & 0xFF;
		int blue = color < 0 ? 255 : color & 0xFF;
		consumer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
				.setColor(red, green, blue, 255)
				.setUv(u, v);
	}

	@Override
	public boolean shouldRender(LightlessSlashEntity entity, Frustum frustum, double x, double y, double z) {
		// The frustum is ignored. An initialized slash within 96 blocks (squared distance up to
		// 9216) draws even when its entity position is off-screen.
		return entity.initialized() && entity.distanceToSqr(x, y, z) <= 96.0 * 96.0;
	}

	@Override
	public ResourceLocation getTextureLocation(LightlessSlashEntity entity) {
		return TEXTURE;
	}

	private record Section(Vec3 bottom, Vec3 top) {
	}
}
