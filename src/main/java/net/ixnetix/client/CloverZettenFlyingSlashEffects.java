/*
 * Tracks flying-slash visuals received from network payloads and, each frame, turns them into at
 * most four screen-space warp segments for a post-processing shader. handle adds a SlashVisual, or
 * cancels a caster's slashes. clientTick prunes expired entries and resets all state when the
 * level changes. At the AFTER_LEVEL stage, render samples each slash path for visible spans, ranks
 * them by weight, lazily loads and resizes the PostChain, uploads uniforms, runs it and restores
 * render state. SLASHES, activeLevel and the chain fields are static state shared by all of these
 * handlers.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.ixnetix.network.CloverZettenFlyingSlashVisualPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverZettenFlyingSlashEffects {
	/**
	 * Post chain resource, loaded lazily by ensureChain and released by clear.
	 */
	private static final ResourceLocation WARP_CHAIN = ResourceLocation.fromNamespaceAndPath(
			"ixnetix",
			"shaders/post/zetten_flying_slash_warp.json"
	);
	private static final Vec3 WORLD_UP = new Vec3(0.0D, 1.0D, 0.0D);
	/**
	 * uploadSources writes uniform slots Slash0 through Slash3 from this count, so the shader
	 * chain must declare that many.
	 */
	private static final int MAX_WARPS = 4;
	/**
	 * Active slashes in arrival order, shared by handle, clientTick and render, and emptied by
	 * clear.
	 */
	private static final List<SlashVisual> SLASHES = new ArrayList<>();

	/**
	 * Level the stored slashes belong to; when it differs from the current level, everything is
	 * cleared.
	 */
	private static ClientLevel activeLevel;
	private static PostChain warpChain;
	/**
	 * -1 forces a resize the first time ensureChain runs.
	 */
	private static int warpWidth = -1;
	private static int warpHeight = -1;
	/**
	 * Stops repeated load attempts until clear resets it.
	 */
	private static boolean failedToLoad;

	private CloverZettenFlyingSlashEffects() {
	}

	/**
	 * Builds an orthonormal frame for the slash: the direction falls back to +Z when near zero,
	 * and bladeAxis falls back to +X when the direction is vertical and its cross product with up
	 * vanishes. For direction (0,0,1) the axis is (-1,0,0) and bladeUp is (0,1,0).
	 */
	public static void handle(CloverZettenFlyingSlashVisualPayload payload) {
		// A non-positive distance cancels the caster's active slashes
		if (payload.maxDistance() <= 0.0F) {
			SLASHES.removeIf(existing -> existing.casterId.equals(payload.casterId()));
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null) {
			return;
		}

		// A payload from a new level drops slashes and the shader chain tied to the old one before
		// adding.
		if (activeLevel != level) {
			clear();
			activeLevel = level;
		}

		Vec3 direction = new Vec3(payload.directionX(), payload.directionY(), payload.directionZ());
		if (direction.lengthSqr() < 1.0E-6D) {
			direction = new Vec3(0.0D, 0.0D, 1.0D);
		}
		direction = direction.normalize();
		Vec3 bladeAxis = direction.cross(WORLD_UP);
		if (bladeAxis.lengthSqr() < 1.0E-6D) {
			bladeAxis = new Vec3(1.0D, 0.0D, 0.0D);
		}
		bladeAxis = bladeAxis.normalize();
		Vec3 bladeUp = bladeAxis.cross(direction).normalize();
		// The clamps keep distance at least 1 and tick counts at least 1, so the divisions in
		// collectSources never divide by zero.
		SLASHES.add(new SlashVisual(
				payload.casterId(),
				new Vec3(payload.x(), payload.y(), payload.z()),
				direction,
				bladeUp,
				level.getGameTime(),
				Math.max(1.0F, payload.maxDistance()),
				Math.max(1, payload.travelTicks()),
				Math.max(1, payload.fadeTicks()),
				payload.seed()
		));
	}

	/**
	 * An entry is pruned once its age exceeds travel plus fade; with travelTicks 6 and fadeTicks 4
	 * it goes at age 11. On a level change it returns right after clearing.
	 */
	@SubscribeEvent
	public static void clientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null) {
			clear();
			activeLevel = null;
			return;
		}

		if (activeLevel != minecraft.level) {
			clear();
			activeLevel = minecraft.level;
			return;
		}

		long gameTime = minecraft.level.getGameTime();
		SLASHES.removeIf(slash -> gameTime - slash.startTick() > slash.travelTicks() + slash.fadeTicks());
	}

	/**
	 * Runs at lowest priority and hands the actual work to renderSharedGroup through
	 * CloverSharedInk.groups.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void render(RenderLevelStageEvent event) {
		CloverSharedInk.groups(() -> renderSharedGroup(event));
	}

	private static void renderSharedGroup(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			return;
		}

		if (SLASHES.isEmpty()) {
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || minecraft.player == null) {
			return;
		}

		List<WarpSource> warpSources = collectSources(event, minecraft);
		// The shader chain is only loaded or resized when there is something to draw.
		if (warpSources.isEmpty() || !ensureChain(minecraft)) {
			return;
		}

		uploadSources(warpSources);
		RenderSystem.disableBlend();
		RenderSystem.disableDepthTest();
		RenderSystem.resetTextureMatrix();
		warpChain.process(event.getPartialTick().getGameTimeDeltaTicks());
		// After the chain runs, the main target is rebound and depth and blend state restored so
		// later renderers see the usual defaults.
		minecraft.getMainRenderTarget().bindWrite(true);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.depthMask(true);
		RenderSystem.enableDepthTest();
		RenderSystem.disableBlend();
		RenderSystem.defaultBlendFunc();
	}

	/**
	 * Age includes the partial tick. The reach grows linearly over travelTicks; with maxDistance
	 * 12 and travelTicks 6, age 3 gives 6 blocks. Alpha is 1 during travel, then falls linearly
	 * over fadeTicks. With fadeTicks 4 and age 8 it is 0.5, which the smoothstep keeps at 0.5.
	 */
	private static List<WarpSource> collectSources(RenderLevelStageEvent event, Minecraft minecraft) {
		float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Vec3 cameraPos = event.getCamera().getPosition();
		List<WarpSource> warpSources = new ArrayList<>();

		for (SlashVisual slash : CloverSharedInk.selected(SLASHES, slash -> CloverSharedInk.select(slash.casterId()))) {
			float age = Math.max(0.0F, (float) (minecraft.level.getGameTime() - slash.startTick()) + partialTick);
			float travelProgress = Mth.clamp(age / slash.travelTicks(), 0.0F, 1.0F);
			float effectiveDistance = slash.maxDistance() * travelProgress;
			if (effectiveDistance < 0.08F) {
				continue;
			}

			float alpha = age <= slash.travelTicks()
					? 1.0F
					: Mth.clamp(1.0F - (age - slash.travelTicks()) / slash.fadeTicks(), 0.0F, 1.0F);
			// Smoothstep the fade-out
			alpha = alpha * alpha * (3.0F - 2.0F * alpha);
			if (alpha <= 0.002F) {
				continue;
			}

			// The low byte of the seed offsets the phase per slash, so strength wobbles between
			// 1.0 and 1.24 times alpha.
			float flicker = 1.12F + 0.12F * Mth.sin((slash.seed() & 0xFF) * 0.13F + age * 0.38F);
			float strength = alpha * flicker;
			collectVisibleSpans(warpSources, slash, effectiveDistance, strength, cameraPos, event, minecraft);
		}

		// Keep only the strongest sources the shader can take
		warpSources.sort(Comparator.comparingDouble(WarpSource::weight).reversed());
		if (warpSources.size() > MAX_WARPS) {
			// The sublist is copied so the returned list does not depend on the sorted one.
			return new ArrayList<>(warpSources.subList(0, MAX_WARPS));
		}

		return warpSources;
	}

	/**
	 * Samples the path roughly every 0.75 blocks. A point counts as visible when it projects in
	 * front of the camera and no block collider lies between. For effectiveDistance 6, ceil(5.92 /
	 * 0.75) is 8 intervals, giving 9 points.
	 */
	private static void collectVisibleSpans(
			List<WarpSource> warpSources,
			SlashVisual slash,
			float effectiveDistance,
			float strength,
			Vec3 cameraPos,
			RenderLevelStageEvent event,
			Minecraft minecraft
	) {
		double startDistance = Math.min(0.08D, effectiveDistance);
		// collectSources already skips reaches under 0.08, so startDistance is normally 0.08.
		int sampleCount = Math.max(1, Mth.ceil(Math.max(0.0D, effectiveDistance - startDistance) / 0.75D));
		Vec3 spanStart = null;
		Vec3 lastVisiblePoint = null;

		// Split the slash path into contiguous spans that are on screen and not blocked
		for (int clipIndex = 0; clipIndex <= sampleCount; clipIndex++) {
			double distance = Mth.lerp(clipIndex / (double) sampleCount, startDistance, effectiveDistance);
			Vec3 point = slash.origin().add(slash.direction().scale(distance));
			boolean visible = project(point.subtract(cameraPos), event.getModelViewMatrix(), event.getProjectionMatrix()) != null
					&& hasLineOfSight(minecraft, cameraPos, point);

			if (visible) {
				if (spanStart == null) {
					spanStart = point;
				}
				lastVisiblePoint = point;
			} else if (spanStart != null) {
				addWarpSource(warpSources, slash, spanStart, lastVisiblePoint, strength, cameraPos, event);
				spanStart = null;
				lastVisiblePoint = null;
			}
		}

		// Flushes a span that runs up to the last sample.
		if (spanStart != null) {
			addWarpSource(warpSources, slash, spanStart, lastVisiblePoint, strength, cameraPos, event);
		}
	}

	/**
	 * A point counts as visible when there is no level or camera entity, or when it lies within
	 * 0.2 blocks (0.04 squared). Otherwise only a block hit on the collider ray blocks it; fluids
	 * are ignored.
	 */
	private static boolean hasLineOfSight(Minecraft minecraft, Vec3 cameraPos, Vec3 point) {
		if (minecraft.level == null || minecraft.cameraEntity == null || point.distanceToSqr(cameraPos) < 0.04D) {
			return true;
		}

		ClipContext context = new ClipContext(
				cameraPos,
				point,
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,
				minecraft.cameraEntity
		);
		return minecraft.level.clip(context).getType() != HitResult.Type.BLOCK;
	}

	/**
	 * The screen radius is half the projected distance between points 1.5 blocks above and below
	 * the span midpoint along bladeUp. If either probe is behind the camera, projectedRadius at
	 * the mean depth is used instead. The result is clamped to 0.0045–0.24 in 0–1 screen units.
	 */
	private static void addWarpSource(
			List<WarpSource> warpSources,
			SlashVisual slash,
			Vec3 spanStart,
			Vec3 spanEnd,
			float strength,
			Vec3 cameraPos,
			RenderLevelStageEvent event
	) {
		if (spanStart == null || spanEnd == null) {
			return;
		}

		Projected start = project(spanStart.subtract(cameraPos), event.getModelViewMatrix(), event.getProjectionMatrix());
		Projected end = project(spanEnd.subtract(cameraPos), event.getModelViewMatrix(), event.getProjectionMatrix());
		if (start == null || end == null) {
			return;
		}

		Vec3 midPoint = spanStart.add(spanEnd).scale(0.5D);
		float bladeProbeRadius = 1.5F;
		Projected bladeUp = project(midPoint.add(slash.bladeUp().scale(bladeProbeRadius)).subtract(cameraPos), event.getModelViewMatrix(), event.getProjectionMatrix());
		Projected bladeDown = project(midPoint.add(slash.bladeUp().scale(-bladeProbeRadius)).subtract(cameraPos), event.getModelViewMatrix(), event.getProjectionMatrix());
		float projectedBladeRadius = bladeUp != null && bladeDown != null
				? (float) Math.hypot(bladeUp.x() - bladeDown.x(), bladeUp.y() - bladeDown.y()) * 0.5F
				: projectedRadius(bladeProbeRadius, (start.viewDepth() + end.viewDepth()) * 0.5F, event.getProjectionMatrix());
		float radius = Mth.clamp(projectedBladeRadius, 0.0045F, 0.24F);

		float startX = start.x();
		float startY = start.y();
		float endX = end.x();
		float endY = end.y();
		// A span seen nearly end-on collapses on screen, so warp along the projected blade instead
		if (bladeUp != null && bladeDown != null
				&& Math.hypot(endX - startX, endY - startY) < Math.max(0.003F, radius * 0.25F)) {
			startX = bladeDown.x();
			startY = bladeDown.y();
			endX = bladeUp.x();
			endY = bladeUp.y();
			// The end-on fallback uses a thinner radius, about 0.6 times the original, clamped to
			// 0.0035–0.09.
			radius = Mth.clamp(radius * 0.59999996F, 0.0035F, 0.09F);
		}

		Projected warpStart = new Projected(startX, startY, start.viewDepth());
		Projected warpEnd = new Projected(endX, endY, end.viewDepth());
		// Spans whose radius-padded box misses the screen are dropped.
		if (!overlapsScreen(warpStart, warpEnd, radius)) {
			return;
		}

		float worldLength = (float) spanStart.distanceTo(spanEnd);
		// Weight is used only for ranking and is never uploaded. The length term breaks ties, so
		// radius 0.05, strength 1.1 and a 5-block span give 0.055 + 0.005 = 0.06.
		warpSources.add(new WarpSource(startX, startY, endX, endY, radius, strength, radius * strength + worldLength * 0.001F));
	}

	/**
	 * Returns 0–1 screen coordinates plus positive view depth. It returns null for points behind
	 * or almost at the camera (view z above -0.01, since view space looks down -Z) or with
	 * degenerate w. Points in front of the camera but off-screen still project, to values outside
	 * 0–1.
	 */
	private static Projected project(Vec3 localPos, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
		Vector4f view = new Vector4f((float) localPos.x, (float) localPos.y, (float) localPos.z, 1.0F);
		modelViewMatrix.transform(view);
		if (view.z() > -0.01F) {
			return null;
		}

		Vector4f clip = new Vector4f(view);
		projectionMatrix.transform(clip);
		float w = clip.w();
		if (Math.abs(w) < 1.0E-5F) {
			return null;
		}

		float ndcX = clip.x() / w;
		float ndcY = clip.y() / w;
		if (!Float.isFinite(ndcX) || !Float.isFinite(ndcY)) {
			return null;
		}

		return new Projected(ndcX * 0.5F + 0.5F, ndcY * 0.5F + 0.5F, -view.z());
	}

	/**
	 * m11 is the vertical projection scale, so worldRadius / depth * m11 is a half-height in NDC,
	 * and the 0.5 converts it to 0–1 units. For radius 1.5, depth 10 and m11 1.73, that gives
	 * about 0.13.
	 */
	private static float projectedRadius(double worldRadius, float viewDepth, Matrix4f projectionMatrix) {
		if (viewDepth <= 0.001F) {
			return 0.0F;
		}

		float verticalScale = Math.max(0.001F, Math.abs(projectionMatrix.m11()));
		return (float) ((worldRadius / viewDepth) * verticalScale * 0.5D);
	}

	/**
	 * Expands the segment's bounding box by the radius and tests it against the unit screen
	 * square.
	 */
	private static boolean overlapsScreen(Projected start, Projected end, float radius) {
		float minX = Math.min(start.x(), end.x()) - radius;
		float maxX = Math.max(start.x(), end.x()) + radius;
		float minY = Math.min(start.y(), end.y()) - radius;
		float maxY = Math.max(start.y(), end.y()) + radius;
		return maxX >= 0.0F && minX <= 1.0F && maxY >= 0.0F && minY <= 1.0F;
	}

	private static boolean ensureChain(Minecraft minecraft) {
		if (failedToLoad) {
			return false;
		}

		RenderTarget mainRenderTarget = minecraft.getMainRenderTarget();
		int width = minecraft.getWindow().getWidth();
		int height = minecraft.getWindow().getHeight();

		if (warpChain == null) {
			try {
				warpChain = new PostChain(
						minecraft.getTextureManager(),
						minecraft.getResourceManager(),
						mainRenderTarget,
						WARP_CHAIN
				);
				// A freshly built chain always gets resized below.
				warpWidth = -1;
				warpHeight = -1;
			} catch (Exception exception) {
				failedToLoad = true;
				IxnetixMod.LOGGER.warn("Failed to load Zetten Flying Slash warp shader", exception);
				return false;
			}
		}

		if (width != warpWidth || height != warpHeight) {
			warpChain.resize(width, height);
			warpWidth = width;
			warpHeight = height;
		}

		return true;
	}

	/**
	 * Unused slots get EMPTY's zeros, so no stale segment from an earlier frame stays in the
	 * uniforms.
	 */
	private static void uploadSources(List<WarpSource> sources) {
		warpChain.setUniform("SlashCount", sources.size());
		for (int i = 0; i < MAX_WARPS; i++) {
			WarpSource source = i < sources.size() ? sources.get(i) : WarpSource.EMPTY;
			String prefix = "Slash" + i;
			warpChain.setUniform(prefix + "StartX", source.startX());
			warpChain.setUniform(prefix + "StartY", source.startY());
			warpChain.setUniform(prefix + "EndX", source.endX());
			warpChain.setUniform(prefix + "EndY", source.endY());
			warpChain.setUniform(prefix + "Radius", source.radius());
			warpChain.setUniform(prefix + "Strength", source.strength());
		}
	}

	/**
	 * Closes the chain before dropping it and clears failedToLoad, so the next ensureChain may try
	 * loading again.
	 */
	private static void clear() {
		SLASHES.clear();
		if (warpChain != null) {
			warpChain.close();
		}
		warpChain = null;
		warpWidth = -1;
		warpHeight = -1;
		failedToLoad = false;
	}

	/**
	 * startTick is level game time; bladeUp is perpendicular to direction.
	 */
	private record SlashVisual(
			UUID casterId,
			Vec3 origin,
			Vec3 direction,
			Vec3 bladeUp,
			long startTick,
			float maxDistance,
			int travelTicks,
			int fadeTicks,
			int seed
	) {
	}

	/**
	 * Screen coordinates and radius are in 0–1 units from project.
	 */
	private record WarpSource(
			float startX,
			float startY,
			float endX,
			float endY,
			float radius,
			float strength,
			float weight
	) {
		private static final WarpSource EMPTY = new WarpSource(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
	}

	private record Projected(float x, float y, float viewDepth) {
	}
}
