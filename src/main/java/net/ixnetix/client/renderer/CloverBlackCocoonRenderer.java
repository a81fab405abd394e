/*
 * Draws a black cocoon entity as a shell of coloured quads centred 3 blocks above the entity,
 * growing in over its first 8 ticks. renderWorldEffect interpolates the position, computes growth
 * and break progress, and draws two concentric spheres and a set of crack ribbons into the same
 * dome buffer. Break progress starts from a tick number carried in the entity's custom name, read
 * by breakStartTick. Once breaking begins, the sphere quads fade, drift outward and down, and drop
 * out according to a fixed per-quad hash. All vertices are baked through the current pose matrix,
 * so the pose must be pushed and translated before any geometry is added.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.CloverRenderTypes;
import net.ixnetix.entity.BlackCocoonEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class CloverBlackCocoonRenderer {
	private static final int LONGITUDE_SEGMENTS = 36;
	private static final int LATITUDE_SEGMENTS = 22;

	private CloverBlackCocoonRenderer() {
	}

	public static void renderWorldEffect(BlackCocoonEntity entity, float partialTick, PoseStack poseStack,
			MultiBufferSource buffers, Vec3 cameraPosition) {
		double x = Mth.lerp(partialTick, entity.xo, entity.getX());
		double y = Mth.lerp(partialTick, entity.yo, entity.getY());
		double z = Mth.lerp(partialTick, entity.zo, entity.getZ());
		float age = entity.tickCount + partialTick;
		// The shell grows over 8 ticks with an eased curve; for example, age 4 gives t = 0.5 and
		// scale 0.5, and age 8 or more gives 1.
		float scale = smoothStep(Mth.clamp(age / 8.0F, 0.0F, 1.0F));
		int breakStart = breakStartTick(entity);
		// A break start of -1 means no break, so progress stays 0. Otherwise progress eases from 0
		// to 1 over the 14 ticks after the start tick.
		float breakProgress = breakStart < 0 ? 0.0F : smoothStep(Mth.clamp((age - breakStart) / 14.0F, 0.0F, 1.0F));
		// This returns before pushPose, so the pose stack is never left unbalanced.
		if (scale <= 0.01F)
			return;
		poseStack.pushPose();
		// The pose is made camera-relative, and the centre is raised 3 blocks so that a full-size
		// radius-3 shell has its bottom at the entity's feet.
		poseStack.translate(x - cameraPosition.x, y + 3.0D - cameraPosition.y, z - cameraPosition.z);
		Matrix4f matrix = poseStack.last().pose();
		VertexConsumer buffer = buffers.getBuffer(CloverRenderTypes.blackMoonDome());
		// The shell swells by up to 8% while breaking; at full scale and progress 1 the radius is
		// 3 × 1.08 = 3.24.
		float radius = 3.0F * scale * (1.0F + breakProgress * 0.08F);
		// The inner shell's alpha fades from 112 toward 0 as the break proceeds; progress 0.5
		// gives 56. The outer shell below fades from 42 in the same way.
		renderSphere(buffer, matrix, radius, 0, 0, 0, Mth.clamp(Math.round(112.0F * (1.0F - breakProgress)), 0, 112),
				breakProgress);
		renderSphere(buffer, matrix, radius + 0.045F, 0, 0, 0,
				Mth.clamp(Math.round(42.0F * (1.0F - breakProgress)), 0, 42), breakProgress);
		float healthRatio = Mth.clamp(entity.getHealth() / 100.0F, 0.0F, 1.0F);
		// Before a break, cracks grow with lost health: 50 health gives ratio 0.5 and ceil(4.5) =
		// 5 cracks, with a cap of 9. During a break, 12 cracks are drawn.
		int crackCount = breakProgress > 0.0F ? 12 : Mth.clamp(Mth.ceil((1.0F - healthRatio) * 9.0F), 0, 9);
		for (int crack = 0; crack < crackCount; crack++)
			renderCrack(buffer, matrix, radius + 0.065F, crack);
		// With an immediate BufferSource, the dome batch is flushed here so these vertices are
		// drawn at once. Other buffer sources are left to flush themselves.
		if (buffers instanceof MultiBufferSource.BufferSource immediate)
			immediate.endBatch(CloverRenderTypes.blackMoonDome());
		poseStack.popPose();
	}

	/**
	 * Tiles the sphere into 22 latitude bands and 36 longitude sectors, 792 quads in all. Each
	 * quad is emitted as corners a, b, c, d in winding order.
	 */
	private static void renderSphere(VertexConsumer buffer, Matrix4f matrix, float radius, int red, int green, int blue,
			int alpha, float breakProgress) {
		for (int latitude = 0; latitude < LATITUDE_SEGMENTS; latitude++) {
			float v0 = latitude / (float) LATITUDE_SEGMENTS;
			float v1 = (latitude + 1.0F) / (float) LATITUDE_SEGMENTS;
			float theta0 = -Mth.HALF_PI + Mth.PI * v0;
			float theta1 = -Mth.HALF_PI + Mth.PI * v1;
			for (int longitude = 0; longitude < LONGITUDE_SEGMENTS; longitude++) {
				float shardRandom = shardRandom(latitude, longitude);
				// Past 30% progress, a quad is skipped when its hash falls below a threshold that
				// rises to 0.588 at progress 1. At progress 0.8 the threshold is 0.42.
				if (breakProgress > 0.30F && shardRandom < (breakProgress - 0.30F) * 0.84F)
					continue;
				float phi0 = Mth.TWO_PI * longitude / LONGITUDE_SEGMENTS;
				float phi1 = Mth.TWO_PI * (longitude + 1.0F) / LONGITUDE_SEGMENTS;
				Vec3 a = spherePoint(radius, theta0, phi0);
				Vec3 b = spherePoint(radius, theta1, phi0);
				Vec3 c = spherePoint(radius, theta1, phi1);
				Vec3 d = spherePoint(radius, theta0, phi1);
				// The averaged corner position, normalised, gives the outward direction of this
				// quad's shard.
				Vec3 radial = a.add(b).add(c).add(d).scale(0.25D).normalize();
				double progressSquared = breakProgress * breakProgress;
				// The offset scales with progress squared, so shards barely move at first. At
				// progress 1 they move 0.08 to 0.58 outward and 0.05 to 0.47 down, depending on
				// the hash. All four corners share the offset, so each shard keeps its shape.
				Vec3 shardOffset = radial.scale(progressSquared * (0.08D + shardRandom * 0.50D))
						.add(0.0D, -progressSquared * (0.05D + shardRandom * 0.42D), 0.0D);
				addVertex(buffer, matrix, a.add(shardOffset), red, green, blue, alpha);
				addVertex(buffer, matrix, b.add(shardOffset), red, green, blue, alpha);
				addVertex(buffer, matrix, c.add(shardOffset), red, green, blue, alpha);
				addVertex(buffer, matrix, d.add(shardOffset), red, green, blue, alpha);
			}
		}
	}

	/**
	 * Hashes a grid cell into a value between 0 and 1. The same cell yields the same value every
	 * frame, so shards break off consistently. Masking the sign bit keeps the numerator
	 * non-negative.
	 */
	private static float shardRandom(int latitude, int longitude) {
		int hash = latitude * 73428767 ^ longitude * 912931;
		hash ^= hash >>> 16;
		return (hash & 0x7FFFFFFF) / (float) Integer.MAX_VALUE;
	}

	/**
	 * Returns -1 when the custom name is absent or lacks the marker prefix. Otherwise it returns
	 * the integer after the prefix, and a suffix that does not parse falls back to the entity's
	 * current tick count.
	 */
	private static int breakStartTick(BlackCocoonEntity entity) {
		if (entity.getCustomName() == null)
			return -1;
		String marker = entity.getCustomName().getString();
		if (!marker.startsWith("ixnetix:black_cocoon_break:"))
			return -1;
		try {
			return Integer.parseInt(marker.substring("ixnetix:black_cocoon_break:".length()));
		} catch (NumberFormatException ignored) {
			return entity.tickCount;
		}
	}

	/**
	 * Traces one crack as six ribbon segments from a start point fixed by the seed. Seed 1 starts
	 * at theta -0.86 + 3/16 × 1.72 ≈ -0.54. Each segment climbs about 0.11 in theta and zigzags in
	 * phi. The clamp to ±1.35 keeps cracks away from the poles, and the width widens from 0.028 to
	 * 0.038.
	 */
	private static void renderCrack(VertexConsumer buffer, Matrix4f matrix, float radius, int seed) {
		float phi = (seed * 2.39996F + 0.43F) % Mth.TWO_PI;
		float theta = -0.86F + ((seed * 37) % 17) / 16.0F * 1.72F;
		Vec3 previous = spherePoint(radius, theta, phi);
		for (int segment = 0; segment < 6; segment++) {
			theta = Mth.clamp(theta + 0.110F + Mth.sin(seed * 1.7F + segment * 2.2F) * 0.055F, -1.35F, 1.35F);
			phi += (segment % 2 == 0 ? 0.120F : -0.085F) + Mth.sin(seed * 2.3F + segment) * 0.040F;
			Vec3 current = spherePoint(radius, theta, phi);
			addRibbon(buffer, matrix, previous, current, 0.028F + segment * 0.002F, 138, 138, 145, 205);
			previous = current;
		}
	}

	/**
	 * The cross product of the segment direction and the outward radial lies along the sphere's
	 * surface, so the ribbon lies flat on the shell. Near-zero results, from zero-length segments,
	 * are skipped rather than normalised.
	 */
	private static void addRibbon(VertexConsumer buffer, Matrix4f matrix, Vec3 start, Vec3 end, float width, int red,
			int green, int blue, int alpha) {
		Vec3 direction = end.subtract(start);
		Vec3 radial = start.add(end).scale(0.5D).normalize();
		Vec3 side = direction.cross(radial);
		if (side.lengthSqr() < 0.000001D)
			return;
		side = side.normalize().scale(width);
		addVertex(buffer, matrix, start.add(side), red, green, blue, alpha);
		addVertex(buffer, matrix, end.add(side), red, green, blue, alpha);
		addVertex(buffer, matrix, end.subtract(side), red, green, blue, alpha);
		addVertex(buffer, matrix, start.subtract(side), red, green, blue, alpha);
	}

	/**
	 * theta is the latitude, from -π/2 at the bottom to π/2 at the top, and phi is the longitude
	 * around the Y axis.
	 */
	private static Vec3 spherePoint(float radius, float theta, float phi) {
		float horizontal = Mth.cos(theta) * radius;
		return new Vec3(Mth.cos(phi) * horizontal, Mth.sin(theta) * radius, Mth.sin(phi) * horizontal);
	}

	private static void addVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point, int red, int green, int blue,
			int alpha) {
		buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z).setColor(red, green, blue, alpha);
	}

	/**
	 * Eases t in [0, 1] with 3t² - 2t³, which keeps 0, 0.5 and 1 fixed and has zero slope at both
	 * ends.
	 */
	private static float smoothStep(float value) {
		return value * value * (3.0F - 2.0F * value);
	}
}
