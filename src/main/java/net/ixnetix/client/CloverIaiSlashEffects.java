/*
 * Turns CloverIaiSlashVisualPayload messages into client-side effects. handle starts or clears a
 * stance for each caster and queues dash and cut visuals. clientTick drops expired entries by
 * comparing the level's game time with each record's start tick, and holds the local player still
 * while that player has a stance. render draws every live dash and cut in the AFTER_LEVEL stage as
 * tapered, jagged razor meshes built segment by segment. The three static collections are shared
 * by these handlers, and stances are never drawn.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverIaiSlashVisualPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverIaiSlashEffects {
	private static final Vec3 WORLD_UP = new Vec3(0.0D, 1.0D, 0.0D);
	private static final int CUT_SEGMENTS = 14;
	/**
	 * Keyed by caster UUID, so a second stance from the same caster replaces the first one and
	 * restarts its timer.
	 */
	private static final Map<UUID, StanceVisual> STANCES = new HashMap<>();
	private static final List<DashVisual> DASHES = new ArrayList<>();
	private static final List<CutVisual> CUTS = new ArrayList<>();

	private CloverIaiSlashEffects() {
	}

	/**
	 * Action codes: 0 starts a stance, 1 ends the stance and queues a dash, 2 ends the stance and
	 * queues a cut, and 3 only ends the stance. Any other code is ignored. Durations are raised to
	 * at least one tick, so a zero never gives an entry that expires before it is seen.
	 */
	public static void handle(CloverIaiSlashVisualPayload payload) {
		Minecraft minecraft = Minecraft.getInstance();
		long now = minecraft.level == null ? 0L : minecraft.level.getGameTime();
		Vec3 start = new Vec3(payload.x(), payload.y(), payload.z());
		Vec3 end = new Vec3(payload.endX(), payload.endY(), payload.endZ());
		// A zero-length direction becomes +Z through normalized rather than producing NaN
		// components.
		Vec3 direction = normalized(new Vec3(payload.directionX(), payload.directionY(), payload.directionZ()));

		switch (payload.action()) {
		case 0 -> STANCES.put(payload.casterId(), new StanceVisual(now, Math.max(1, payload.durationTicks()), payload.seed()));
		case 1 -> {
			STANCES.remove(payload.casterId());
			DASHES.add(new DashVisual(start, end, direction, now, Math.max(1, payload.durationTicks()), payload.seed()));
		}
		case 2 -> {
			STANCES.remove(payload.casterId());
			CUTS.add(new CutVisual(start, direction, now, Math.max(1, payload.durationTicks()), payload.seed()));
		}
		case 3 -> STANCES.remove(payload.casterId());
		default -> {
		}
		}
	}

	@SubscribeEvent
	public static void clientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null) {
			STANCES.clear();
			DASHES.clear();
			CUTS.clear();
			return;
		}
		long now = minecraft.level.getGameTime();
		// An entry is removed once the elapsed ticks reach its duration. For example, start 100
		// with duration 20 is removed on tick 120.
		STANCES.entrySet().removeIf(entry -> now - entry.getValue().startTick() >= entry.getValue().durationTicks());
		DASHES.removeIf(dash -> now - dash.startTick() >= dash.durationTicks());
		CUTS.removeIf(cut -> now - cut.startTick() >= cut.durationTicks());

		// Zeroing velocity and the strafe and forward inputs every tick holds the local player in
		// place for as long as their own stance lasts.
		if (minecraft.player != null && STANCES.containsKey(minecraft.player.getUUID())) {
			minecraft.player.setDeltaMovement(Vec3.ZERO);
			minecraft.player.xxa = 0.0F;
			minecraft.player.zza = 0.0F;
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
			return;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || minecraft.player == null || DASHES.isEmpty() && CUTS.isEmpty())
			return;

		float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Vec3 camera = event.getCamera().getPosition();
		MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
		// Rebinds the main render target for writing before the effect geometry is submitted.
		minecraft.getMainRenderTarget().bindWrite(false);
		event.getPoseStack().pushPose();
		// Applying the model-view matrix lets renderRazorAt place geometry with camera-relative
		// translations only.
		event.getPoseStack().mulPose(event.getModelViewMatrix());

		for (DashVisual dash : DASHES)
			renderDash(dash, partialTick, event.getPoseStack(), bufferSource, camera);
		for (CutVisual cut : CUTS)
			renderCut(cut, partialTick, event.getPoseStack(), bufferSource, camera);

		event.getPoseStack().popPose();
	}

	private static void renderDash(DashVisual dash, float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, Vec3 camera) {
		// Age counts ticks plus the partial tick. After age 9 nothing is drawn, even if the
		// duration is longer.
		float age = (float) (Minecraft.getInstance().level.getGameTime() - dash.startTick()) + partialTick;
		if (age > 9.0F)
			return;
		Vec3 path = dash.end().subtract(dash.start());
		if (path.lengthSqr() < 1.0E-6D)
			return;
		Vec3 direction = path.normalize();
		// A vertical path makes the cross product zero, so the X axis is used as the side
		// direction instead.
		Vec3 side = direction.cross(WORLD_UP);
		if (side.lengthSqr() < 1.0E-6D)
			side = new Vec3(1.0D, 0.0D, 0.0D);
		side = side.normalize();
		// Reveal starts near 0.16 at age 0 and reaches 1 at age 1.85. Fade stays at 1 until age 4
		// and then falls linearly, reaching 0.5 at age 6.5 and 0 at age 9.
		float reveal = Mth.clamp((age + 0.35F) / 2.2F, 0.0F, 1.0F);
		float fade = Mth.clamp(1.0F - Math.max(0.0F, age - 4.0F) / 5.0F, 0.0F, 1.0F);
		Vec3 center = dash.start().lerp(dash.end(), 0.5D);
		// The main blade sits at the path midpoint with half its length, so it spans start to end.
		// Its width runs along world up and its depth along the side axis.
		renderRazorAt(poseStack, bufferSource, camera, CloverRenderTypes.blackBlade(), center, direction, WORLD_UP, side, (float) path.length() * 0.5F, 0.07F * fade, 0.025F * fade, reveal, dash.seed(),
				255, 255, 255, 255);
		// Index takes only the values -1 and 1, giving two thinner tinted strands on opposite
		// sides. Each is shifted 0.22 sideways and 0.12 vertically, and their seeds differ by 37
		// in each direction so their ripples do not match.
		for (int index = -1; index <= 1; index += 2) {
			Vec3 offsetCenter = center.add(side.scale(index * 0.22D)).add(0.0D, index * 0.12D, 0.0D);
			renderRazorAt(poseStack, bufferSource, camera, CloverRenderTypes.deathThrustGlow(), offsetCenter, direction, WORLD_UP, side, (float) path.length() * 0.43F, 0.024F * fade,
					0.012F * fade, reveal, dash.seed() + index * 37, 155, 166, 180, 125);
		}
	}

	private static void renderCut(CutVisual cut, float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, Vec3 camera) {
		float age = (float) (Minecraft.getInstance().level.getGameTime() - cut.startTick()) + partialTick;
		Vec3 direction = cut.direction();
		Vec3 side = direction.cross(WORLD_UP);
		if (side.lengthSqr() < 1.0E-6D)
			side = new Vec3(1.0D, 0.0D, 0.0D);
		side = side.normalize();
		// The cut lies across the travel direction, tilted slightly upward from horizontal.
		// widthAxis is perpendicular to both the travel direction and this axis.
		Vec3 mainAxis = side.add(WORLD_UP.scale(0.14D)).normalize();
		Vec3 widthAxis = normalized(direction.cross(mainAxis));
		// Reveal is complete at age 1.2. Fade begins after age 8 and reaches zero at 14.
		float reveal = Mth.clamp((age + 0.25F) / 1.45F, 0.0F, 1.0F);
		float fade = Mth.clamp(1.0F - Math.max(0.0F, age - 8.0F) / 6.0F, 0.0F, 1.0F);
		renderRazorAt(poseStack, bufferSource, camera, CloverRenderTypes.blackBlade(), cut.center(), mainAxis, widthAxis, direction, 2.8F, 0.145F * fade, 0.055F * fade, reveal, cut.seed(), 255, 255,
				255, 255);
		if (age <= 6.5F) {
			// Glow alpha drops linearly from 205 to 0 over 6.5 ticks. At age 3.25 it is
			// floor(102.5) = 102.
			int glowAlpha = Mth.floor(205.0F * Mth.clamp(1.0F - age / 6.5F, 0.0F, 1.0F));
			renderRazorAt(poseStack, bufferSource, camera, CloverRenderTypes.deathThrustGlow(), cut.center().subtract(direction.scale(0.015D)), mainAxis, widthAxis, direction, 2.7F, 0.032F, 0.015F,
					reveal, cut.seed(), 215, 222, 230, glowAlpha);
		}
		// Fragment placement depends only on the seed and index, so the four shards stay put from
		// frame to frame. randomA moves a shard up to 1.95 along the main axis and sets its
		// half-length between 0.38 and 1.0. randomB offsets it across the cut and tilts it. Each
		// later shard sits a little further back along the direction.
		if (age >= 0.6F && age <= 9.0F)
			for (int index = 0; index < 4; index++) {
				float randomA = unitNoise(cut.seed(), index * 2);
				float randomB = unitNoise(cut.seed(), index * 2 + 1);
				Vec3 fragmentCenter = cut.center().add(mainAxis.scale((randomA - 0.5F) * 3.9F)).add(widthAxis.scale((randomB - 0.5F) * 0.62F)).subtract(direction.scale(0.025D + index * 0.008D));
				Vec3 fragmentAxis = normalized(mainAxis.add(widthAxis.scale((randomB - 0.5F) * 0.48F)));
				Vec3 fragmentWidth = normalized(direction.cross(fragmentAxis));
				float fragmentLength = 0.38F + randomA * 0.62F;
				renderRazorAt(poseStack, bufferSource, camera, CloverRenderTypes.blackBlade(), fragmentCenter, fragmentAxis, fragmentWidth, direction, fragmentLength, 0.035F * fade, 0.022F * fade,
						Mth.clamp((age - 0.55F) / 1.15F, 0.0F, 1.0F), cut.seed() + index * 71, 255, 255, 255, 255);
			}
	}

	/**
	 * Sweeps a cross-section along the axis from t = -1 toward t = 1 in CUT_SEGMENTS steps,
	 * extruding each step by depthAxis into a slab. It skips degenerate sizes, zero reveal and
	 * invisible alpha.
	 */
	private static void renderRazorAt(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, Vec3 camera, RenderType renderType, Vec3 center, Vec3 axis, Vec3 widthAxis, Vec3 depthAxis,
			float halfLength, float halfWidth, float halfDepth, float reveal, int seed, int red, int green, int blue, int alpha) {
		if (halfLength <= 0.01F || halfWidth <= 0.001F || halfDepth <= 0.001F || reveal <= 0.0F || alpha <= 0)
			return;
		poseStack.pushPose();
		poseStack.translate(center.x - camera.x, center.y - camera.y, center.z - camera.z);
		VertexConsumer buffer = bufferSource.getBuffer(renderType);
		Matrix4f matrix = poseStack.last().pose();
		Vec3 cutAxis = normalized(axis);
		Vec3 cutWidth = normalized(widthAxis);
		Vec3 depth = normalized(depthAxis).scale(halfDepth);
		// Maps reveal 0..1 onto t from -1 to 1. For example, reveal 0.5 gives maxT 0, so only the
		// first half is drawn.
		float maxT = -1.0F + 2.0F * Mth.clamp(reveal, 0.0F, 1.0F);
		CutSection previous = sectionAt(-1.0F, cutAxis, cutWidth, halfLength, halfWidth, seed);
		for (int index = 1; index <= CUT_SEGMENTS; index++) {
			float segmentEnd = -1.0F + 2.0F * index / CUT_SEGMENTS;
			// A segment is drawn only if it starts before maxT, and the last one is clipped to
			// maxT. With maxT 0, segments 1 to 7 are drawn, and segment 7 ends exactly at 0 and
			// stops the loop.
			if (segmentEnd - 2.0F / CUT_SEGMENTS >= maxT)
				break;
			float t = Math.min(segmentEnd, maxT);
			CutSection current = sectionAt(t, cutAxis, cutWidth, halfLength, halfWidth, seed);
			float u0 = (index - 1.0F) / CUT_SEGMENTS;
			// u1 follows the clipped t, so texture coordinates end where the geometry ends.
			float u1 = (t + 1.0F) * 0.5F;
			addCutSegment(buffer, matrix, previous, current, depth, u0, u1, red, green, blue, alpha);
			previous = current;
			if (segmentEnd >= maxT)
				break;
		}
		// Flushing after every razor draws it immediately with its own render type before the next
		// one is queued.
		bufferSource.endBatch(renderType);
		poseStack.popPose();
	}

	/**
	 * tipDistance is 0 at both ends, so the square-root profile tapers to points. A sine varies
	 * the width by up to 10 percent, and the bend bows the centre sideways by up to 0.26 of
	 * halfWidth at t = 0. The small fracture jitter also fades toward the tips.
	 */
	private static CutSection sectionAt(float t, Vec3 axis, Vec3 widthAxis, float halfLength, float halfWidth, int seed) {
		float tipDistance = Math.max(0.0F, 1.0F - Math.abs(t));
		float profile = Mth.sqrt(tipDistance) * (0.90F + 0.10F * Mth.sin((t + 1.0F) * 10.0F + seed * 0.031F));
		float bend = (1.0F - t * t) * halfWidth * 0.26F;
		float fracture = Mth.sin((t + 1.0F) * 18.0F + seed * 0.017F) * halfWidth * 0.045F * tipDistance;
		Vec3 center = axis.scale(t * halfLength).add(widthAxis.scale(bend + fracture));
		// The floor of 0.0015 leaves the tips a hairline width instead of collapsing two vertices
		// onto one point.
		Vec3 width = widthAxis.scale(Math.max(0.0015F, halfWidth * profile));
		return new CutSection(center.subtract(width), center.add(width));
	}

	/**
	 * Builds the back and front faces plus the high and low edges between two sections. The open
	 * ends are not capped, and the back and front faces list their vertices in opposite orders.
	 */
	private static void addCutSegment(VertexConsumer buffer, Matrix4f matrix, CutSection previous, CutSection current, Vec3 depth, float u0, float u1, int red, int green, int blue, int alpha) {
		Vec3 previousBackLow = previous.low().subtract(depth);
		Vec3 previousBackHigh = previous.high().subtract(depth);
		Vec3 previousFrontLow = previous.low().add(depth);
		Vec3 previousFrontHigh = previous.high().add(depth);
		Vec3 currentBackLow = current.low().subtract(depth);
		Vec3 currentBackHigh = current.high().subtract(depth);
		Vec3 currentFrontLow = current.low().add(depth);
		Vec3 currentFrontHigh = current.high().add(depth);
		addQuad(buffer, matrix, previousBackLow, previousBackHigh, currentBackHigh, currentBackLow, u0, 0.0F, u0, 1.0F, u1, 1.0F, u1, 0.0F, red, green, blue, alpha);
		addQuad(buffer, matrix, previousFrontLow, currentFrontLow, currentFrontHigh, previousFrontHigh, u0, 0.0F, u1, 0.0F, u1, 1.0F, u0, 1.0F, red, green, blue, alpha);
		addQuad(buffer, matrix, previousBackHigh, previousFrontHigh, currentFrontHigh, currentBackHigh, u0, 1.0F, u0, 1.0F, u1, 1.0F, u1, 1.0F, red, green, blue, alpha);
		addQuad(buffer, matrix, previousBackLow, currentBackLow, currentFrontLow, previousFrontLow, u0, 0.0F, u1, 0.0F, u1, 0.0F, u0, 0.0F, red, green, blue, alpha);
	}

	private static void addQuad(VertexConsumer buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float au, float av, float bu, float bv, float cu, float cv, float du, float dv, int red,
			int green, int blue, int alpha) {
		addVertex(buffer, matrix, a, au, av, red, green, blue, alpha);
		addVertex(buffer, matrix, b, bu, bv, red, green, blue, alpha);
		addVertex(buffer, matrix, c, cu, cv, red, green, blue, alpha);
		addVertex(buffer, matrix, d, du, dv, red, green, blue, alpha);
	}

	private static void addVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point, float u, float v, int red, int green, int blue, int alpha) {
		buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z).setColor(red, green, blue, alpha).setUv(u, v);
	}

	private static float unitNoise(int seed, int salt) {
		// Multiplication binds tighter than XOR, so the salt is scaled before mixing with the
		// seed. The shifts and the second multiply spread the bits.
		int value = seed ^ salt * 0x45d9f3b;
		value ^= value >>> 16;
		value *= 0x45d9f3b;
		value ^= value >>> 16;
		// Masking the sign bit and dividing by 2^31 gives a value in [0, 1).
		return (value & 0x7fffffff) / 2_147_483_648.0F;
	}

	private static Vec3 normalized(Vec3 vector) {
		// Near-zero vectors fall back to +Z, so cross products of parallel axes still yield a
		// usable unit axis.
		return vector.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : vector.normalize();
	}

	private record StanceVisual(long startTick, int durationTicks, int seed) {
	}

	private record DashVisual(Vec3 start, Vec3 end, Vec3 direction, long startTick, int durationTicks, int seed) {
	}

	private record CutVisual(Vec3 center, Vec3 direction, long startTick, int durationTicks, int seed) {
	}

	/**
	 * The two edge points of one cross-section of a razor, relative to the razor's centre.
	 */
	private record CutSection(Vec3 low, Vec3 high) {
	}
}
