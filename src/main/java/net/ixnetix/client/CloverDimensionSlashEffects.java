/*
 * Client-side effects for spell entities near the local player: impact-frame post shader, camera
 * shake, world-space effect drawing and mana-sense outlines. Each client tick counts down the
 * manual timers and decides whether the impact frame is on, releasing the shader when it is off.
 * The camera-angle listener takes the strongest shake from recent slashes, thrusts and the manual
 * shake set by triggerServerShake. At AFTER_LEVEL, nearby effects are drawn far to near and then
 * the lazily built post chain runs. At AFTER_ENTITIES, sensed spell entities are drawn again into
 * outline buffers. All state is static and shared between these listeners.
 */
package net.ixnetix.client;

import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.ixnetix.IxnetixMod;
import net.ixnetix.client.renderer.BlackBladeRenderer;
import net.ixnetix.client.renderer.BlackHoleRenderer;
import net.ixnetix.client.renderer.CloverBlackCocoonRenderer;
import net.ixnetix.client.renderer.CloverBlackMoonDomeRenderer;
import net.ixnetix.client.renderer.DeathThrustRenderer;
import net.ixnetix.client.renderer.DimensionSlashRenderer;
import net.ixnetix.client.renderer.LightlessSlashRenderer;
import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverDimensionSlashEffects {
	/**
	 * Post chain definition loaded by impactShader the first time the impact frame is needed after
	 * a close.
	 */
	private static final ResourceLocation IMPACT_FRAME_SHADER =
		ResourceLocation.fromNamespaceAndPath("ixnetix", "shaders/post/dimension_slash_impact.json");
	/**
	 * A dimension slash keeps the impact frame on while its tickCount is at most this value.
	 */
	private static final int IMPACT_FRAME_TICKS = 10;
	/**
	 * Age window for slash shake; the time factor falls as the square of the remaining fraction.
	 */
	private static final int CAMERA_SHAKE_TICKS = 16;
	/**
	 * Blocks from the slash segment at which its shake falls linearly to zero.
	 */
	private static final double CAMERA_SHAKE_RANGE = 96;
	/**
	 * Age window and falloff distance for death thrust shake, used the same way as the slash pair.
	 */
	private static final int DEATH_THRUST_SHAKE_TICKS = 14;
	private static final double DEATH_THRUST_SHAKE_RANGE = 72;

	/**
	 * Written by clientTick and read by renderRifts, which still runs when no effect entity is
	 * nearby as long as this is true.
	 */
	private static boolean impactFrameActive;
	/**
	 * Built on demand by impactShader and closed by closeImpactShader whenever the tick finds the
	 * impact frame off.
	 */
	private static PostChain impactShader;
	/**
	 * Size last passed to resize; closeImpactShader zeroes it so a newly built chain is always
	 * resized on first use.
	 */
	private static int impactWidth;
	private static int impactHeight;
	/**
	 * Remaining ticks of a manually requested impact frame, counted down by clientTick.
	 */
	private static int manualImpactTicks;
	/**
	 * Remaining and starting length of the manual shake; their ratio is its time fade in
	 * cameraShake.
	 */
	private static int manualShakeTicks;
	private static int manualShakeTotalTicks;
	/**
	 * Peak multiplier of the manual shake, reset to zero by clientTick once the shake has run out.
	 */
	private static float manualShakeStrength;
	/**
	 * Falloff distance of the manual shake, put back to the thrust range when the shake ends.
	 */
	private static float manualShakeRange = (float) DEATH_THRUST_SHAKE_RANGE;
	/**
	 * World point the manual shake's distance falloff is measured from.
	 */
	private static Vec3 manualShakeOrigin = Vec3.ZERO;

	private CloverDimensionSlashEffects() {
	}

	/**
	 * Same as triggerServerShake with the death thrust falloff range.
	 */
	public static void triggerManualImpact(Vec3 origin, int impactTicks, int shakeTicks, float strength) {
		triggerServerShake(origin, impactTicks, shakeTicks, strength, (float) DEATH_THRUST_SHAKE_RANGE);
	}

	/**
	 * Ticks, starting length and strength keep the larger of the running and new values, so a
	 * weaker call never shortens or softens a running shake, while range and origin always take
	 * the latest call. Shake length is floored at 1 tick and strength at 0.1. Example: with 10 of
	 * 20 ticks left, a call for 16 gives 16 of 20, a fade ratio of 0.8.
	 */
	public static void triggerServerShake(Vec3 origin, int impactTicks, int shakeTicks, float strength, float range) {
		// A zero or negative impact request leaves the manual impact frame untouched.
		if (impactTicks > 0) {
			manualImpactTicks = Math.max(manualImpactTicks, impactTicks);
		}
		manualShakeTicks = Math.max(manualShakeTicks, Math.max(1, shakeTicks));
		manualShakeTotalTicks = Math.max(manualShakeTotalTicks, Math.max(1, shakeTicks));
		manualShakeStrength = Math.max(manualShakeStrength, Math.max(0.1F, strength));
		// Floored at 1 so the division in cameraShake always has a positive divisor.
		manualShakeRange = Math.max(1.0F, range);
		manualShakeOrigin = origin;
	}

	@SubscribeEvent
	public static void clientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (manualImpactTicks > 0) {
			manualImpactTicks--;
		}
		// The reset runs only on a tick that starts with no shake left, so a shake reaching zero
		// keeps its values one more tick; cameraShake ignores them because it also checks
		// manualShakeTicks.
		if (manualShakeTicks > 0) {
			manualShakeTicks--;
		} else {
			manualShakeTotalTicks = 0;
			manualShakeStrength = 0.0F;
			manualShakeRange = (float) DEATH_THRUST_SHAKE_RANGE;
		}
		// The impact frame stays on while a fresh slash or thrust is nearby, or a manual impact is pending
		impactFrameActive = minecraft.level != null && minecraft.player != null
			&& (!minecraft.level.getEntitiesOfClass(DimensionSlashEntity.class, minecraft.player.getBoundingBox().inflate(180),
			entity -> entity.initialized() && !entity.isInfiniteSlashEquinox() && !entity.isDemonSlasherCut() && entity.tickCount <= IMPACT_FRAME_TICKS).isEmpty()
			|| !minecraft.level.getEntitiesOfClass(DeathThrustEntity.class, minecraft.player.getBoundingBox().inflate(120),
			entity -> entity.initialized() && entity.tickCount <= 7).isEmpty()
			|| manualImpactTicks > 0);
		// Closing frees the chain; renderRifts rebuilds it through impactShader when the frame
		// turns on again.
		if (!impactFrameActive) {
			closeImpactShader();
		}
	}

	/**
	 * LOWEST priority runs after higher-priority listeners, so the offsets are added to their
	 * angles. Contributions are combined by taking the maximum, not by summing.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void cameraShake(ViewportEvent.ComputeCameraAngles event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || minecraft.player == null) {
			return;
		}
		Vec3 camera = event.getCamera().getPosition();
		float partialTick = (float) event.getPartialTick();
		float strongest = 0.0F;
		for (DimensionSlashEntity slash : minecraft.level.getEntitiesOfClass(DimensionSlashEntity.class, minecraft.player.getBoundingBox().inflate(180),
			DimensionSlashEntity::initialized)) {
			// Adding the partial tick lets the fade move smoothly between ticks.
			float age = slash.tickCount + partialTick;
			if (age > CAMERA_SHAKE_TICKS) {
				continue;
			}
			// The measured line starts 7.5 blocks along bladeUp from the visual origin and runs
			// visualDistance along direction.
			Vec3 start = slash.visualOrigin(partialTick).add(slash.bladeUp().scale(7.5));
			Vec3 end = start.add(slash.direction().scale(slash.visualDistance(partialTick)));
			double distance = distanceToSegment(camera, start, end);
			float rangeStrength = Mth.clamp(1.0F - (float) (distance / CAMERA_SHAKE_RANGE), 0.0F, 1.0F);
			float timeStrength = Mth.clamp(1.0F - age / CAMERA_SHAKE_TICKS, 0.0F, 1.0F);
			// Example: 48 blocks from the segment gives rangeStrength 0.5, age 4 gives
			// timeStrength 0.75, so the slash gives 0.5 × 0.5625 = 0.28125.
			strongest = Math.max(strongest, rangeStrength * timeStrength * timeStrength);
		}
		// The search box is 72 + 48 = 120 blocks, and the segment is at least 20 blocks long even
		// before the thrust has travelled.
		for (net.ixnetix.entity.DeathThrustEntity thrust : minecraft.level.getEntitiesOfClass(net.ixnetix.entity.DeathThrustEntity.class,
			minecraft.player.getBoundingBox().inflate(DEATH_THRUST_SHAKE_RANGE + 48), net.ixnetix.entity.DeathThrustEntity::initialized)) {
			float age = thrust.tickCount + partialTick;
			if (age > DEATH_THRUST_SHAKE_TICKS) {
				continue;
			}
			Vec3 start = thrust.visualOrigin(partialTick);
			Vec3 end = start.add(thrust.direction().scale(Math.max(20.0F, thrust.visualDistance(partialTick))));
			double distance = distanceToSegment(camera, start, end);
			float rangeStrength = Mth.clamp(1.0F - (float) (distance / DEATH_THRUST_SHAKE_RANGE), 0.0F, 1.0F);
			float timeStrength = Mth.clamp(1.0F - age / DEATH_THRUST_SHAKE_TICKS, 0.0F, 1.0F);
			// The 1.42 factor lets a thrust exceed 1; a camera on the segment at age 0 gives 1.42.
			strongest = Math.max(strongest, rangeStrength * timeStrength * timeStrength * 1.42F);
		}
		// Unlike the entity terms the time fade is not clamped. Example: origin 36 blocks away
		// with range 72 gives 0.5, 8 of 16 ticks left gives 0.5² = 0.25, so strength 2 yields
		// 0.25.
		if (manualShakeTicks > 0 && manualShakeTotalTicks > 0) {
			float rangeStrength = Mth.clamp(1.0F - (float) (camera.distanceTo(manualShakeOrigin) / manualShakeRange), 0.0F, 1.0F);
			float timeStrength = (float) manualShakeTicks / (float) manualShakeTotalTicks;
			strongest = Math.max(strongest, rangeStrength * timeStrength * timeStrength * manualShakeStrength);
		}
		if (strongest <= 0.001F) {
			return;
		}
		// Three sines with different frequencies and phases keep yaw, pitch and roll out of step;
		// at strength 1 yaw swings up to 1.65 degrees, pitch 1.25 and roll 1.9, with pitch kept
		// within ±90.
		double time = minecraft.level.getGameTime() + partialTick;
		event.setYaw(event.getYaw() + Mth.sin((float) (time * 2.83D)) * 1.65F * strongest);
		event.setPitch(Mth.clamp(event.getPitch() + Mth.sin((float) (time * 3.71D + 1.2D)) * 1.25F * strongest, -90.0F, 90.0F));
		event.setRoll(event.getRoll() + Mth.sin((float) (time * 4.37D + 0.4D)) * 1.9F * strongest);
	}

	@SubscribeEvent
	public static void renderManaSenseOutlines(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || minecraft.player == null) {
			return;
		}
		// Nothing is pushed or drawn unless at least one sensed entry is flagged as a spell.
		boolean hasSensedSpell = CloverManaSenseClientState.targets().values().stream().anyMatch(CloverManaSenseClientState.SensedMana::spell);
		if (!hasSensedSpell) {
			return;
		}
		float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// Push and pop keep any transform the helper leaves on the stack from reaching later
		// drawing.
		event.getPoseStack().pushPose();
		renderManaSenseSpellOutlines(minecraft, partialTick, event.getPoseStack(), event.getCamera().getPosition());
		event.getPoseStack().popPose();
	}

	@SubscribeEvent
	public static void renderRifts(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || minecraft.player == null) {
			return;
		}
		// Search ranges differ by type, and holes, moons and cocoons are taken without the
		// initialized filter.
		List<DimensionSlashEntity> rifts = minecraft.level.getEntitiesOfClass(DimensionSlashEntity.class, minecraft.player.getBoundingBox().inflate(220),
			DimensionSlashEntity::initialized);
		List<BlackBladeEntity> blackBlades = minecraft.level.getEntitiesOfClass(BlackBladeEntity.class,
			minecraft.player.getBoundingBox().inflate(180), BlackBladeEntity::initialized);
		List<LightlessSlashEntity> lightlessSlashes = minecraft.level.getEntitiesOfClass(LightlessSlashEntity.class,
			minecraft.player.getBoundingBox().inflate(120), LightlessSlashEntity::initialized);
		List<BlackHoleEntity> blackHoles = minecraft.level.getEntitiesOfClass(BlackHoleEntity.class,
			minecraft.player.getBoundingBox().inflate(140));
		List<BlackMoonEntity> blackMoons = minecraft.level.getEntitiesOfClass(BlackMoonEntity.class,
			minecraft.player.getBoundingBox().inflate(140));
		List<BlackCocoonEntity> blackCocoons = minecraft.level.getEntitiesOfClass(BlackCocoonEntity.class,
			minecraft.player.getBoundingBox().inflate(140));
		// Returns only when nothing is in range and the impact frame is off; with only the frame
		// on, drawing is skipped and just the shader runs.
		if (rifts.isEmpty() && blackBlades.isEmpty() && lightlessSlashes.isEmpty() && blackHoles.isEmpty()
			&& blackMoons.isEmpty() && blackCocoons.isEmpty() && !impactFrameActive) {
			return;
		}
		Vec3 camera = event.getCamera().getPosition();
		float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		if (!rifts.isEmpty() || !blackBlades.isEmpty() || !lightlessSlashes.isEmpty() || !blackHoles.isEmpty()
			|| !blackMoons.isEmpty() || !blackCocoons.isEmpty()) {
			// Farthest first so translucent effects blend correctly
			rifts.sort(Comparator.<DimensionSlashEntity>comparingDouble(entity -> entity.distanceToSqr(camera)).reversed());
			blackBlades.sort(Comparator.<BlackBladeEntity>comparingDouble(entity -> entity.distanceToSqr(camera)).reversed());
			lightlessSlashes.sort(Comparator.<LightlessSlashEntity>comparingDouble(entity -> entity.distanceToSqr(camera)).reversed());
			blackHoles.sort(Comparator.<BlackHoleEntity>comparingDouble(entity -> entity.distanceToSqr(camera)).reversed());
			blackMoons.sort(Comparator.<BlackMoonEntity>comparingDouble(entity -> entity.distanceToSqr(camera)).reversed());
			blackCocoons.sort(Comparator.<BlackCocoonEntity>comparingDouble(entity -> entity.distanceToSqr(camera)).reversed());
			// Sorting is only within each type; the types are drawn in a fixed order with black
			// holes last, into the main target bound without resetting the viewport.
			MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
			minecraft.getMainRenderTarget().bindWrite(false);
			event.getPoseStack().pushPose();
			event.getPoseStack().mulPose(event.getModelViewMatrix());
			for (DimensionSlashEntity rift : rifts) {
				DimensionSlashRenderer.renderWorldEffect(rift, partialTick, event.getPoseStack(), bufferSource, camera);
			}
			for (BlackBladeEntity blackBlade : blackBlades) {
				BlackBladeRenderer.renderWorldEffect(blackBlade, partialTick, event.getPoseStack(), bufferSource, camera);
			}
			for (LightlessSlashEntity lightlessSlash : lightlessSlashes) {
				LightlessSlashRenderer.renderWorldEffect(lightlessSlash, partialTick, event.getPoseStack(), bufferSource, camera);
			}
			for (BlackMoonEntity blackMoon : blackMoons) {
				CloverBlackMoonDomeRenderer.renderWorldEffect(blackMoon, partialTick, event.getPoseStack(), bufferSource, camera);
			}
			for (BlackCocoonEntity blackCocoon : blackCocoons) {
				CloverBlackCocoonRenderer.renderWorldEffect(blackCocoon, partialTick, event.getPoseStack(), bufferSource, camera);
			}
			for (BlackHoleEntity blackHole : blackHoles) {
				BlackHoleRenderer.renderWorldEffect(blackHole, partialTick, event.getPoseStack(), bufferSource, camera);
			}
			event.getPoseStack().popPose();
		}
		// Runs after the world effects, so the post chain processes a frame that already contains
		// them.
		if (!impactFrameActive) {
			return;
		}
		PostChain shader = impactShader(minecraft);
		if (shader == null) {
			return;
		}
		// Blending and depth testing are off while the chain runs; afterwards the main target is
		// rebound with its viewport and depth testing is turned back on.
		RenderSystem.disableBlend();
		RenderSystem.disableDepthTest();
		RenderSystem.resetTextureMatrix();
		shader.process(event.getPartialTick().getGameTimeDeltaTicks());
		minecraft.getMainRenderTarget().bindWrite(true);
		RenderSystem.enableDepthTest();
	}

	/**
	 * Each sensed spell entry is looked up by entity id, skipping missing or dead entities and
	 * ones for which no outline buffers come back. The entity is drawn with the same
	 * renderWorldEffect used for normal rendering, but into the outline buffers; death thrusts are
	 * drawn only here. The second argument to buffers is false for moons and cocoons and true for
	 * the rest. The outline effect is requested only when at least one entity was drawn.
	 */
	private static void renderManaSenseSpellOutlines(Minecraft minecraft, float partialTick, PoseStack poseStack, Vec3 camera) {
		boolean rendered = false;
		for (Map.Entry<Integer, CloverManaSenseClientState.SensedMana> entry : CloverManaSenseClientState.targets().entrySet()) {
			if (!entry.getValue().spell()) {
				continue;
			}
			Entity entity = minecraft.level.getEntity(entry.getKey());
			if (entity == null || !entity.isAlive()) {
				continue;
			}
			boolean colorGeometry = entity instanceof BlackMoonEntity || entity instanceof BlackCocoonEntity;
			MultiBufferSource outlineBuffers = CloverManaSenseOutline.buffers(entity, !colorGeometry);
			if (outlineBuffers == null) {
				continue;
			}
			if (entity instanceof DimensionSlashEntity slash) {
				DimensionSlashRenderer.renderWorldEffect(slash, partialTick, poseStack, outlineBuffers, camera);
			} else if (entity instanceof BlackBladeEntity blade) {
				BlackBladeRenderer.renderWorldEffect(blade, partialTick, poseStack, outlineBuffers, camera);
			} else if (entity instanceof LightlessSlashEntity slash) {
				LightlessSlashRenderer.renderWorldEffect(slash, partialTick, poseStack, outlineBuffers, camera);
			} else if (entity instanceof BlackMoonEntity moon) {
				CloverBlackMoonDomeRenderer.renderWorldEffect(moon, partialTick, poseStack, outlineBuffers, camera);
			} else if (entity instanceof BlackCocoonEntity cocoon) {
				CloverBlackCocoonRenderer.renderWorldEffect(cocoon, partialTick, poseStack, outlineBuffers, camera);
			} else if (entity instanceof BlackHoleEntity hole) {
				BlackHoleRenderer.renderWorldEffect(hole, partialTick, poseStack, outlineBuffers, camera);
			} else if (entity instanceof DeathThrustEntity thrust) {
				DeathThrustRenderer.renderWorldEffect(thrust, partialTick, poseStack, outlineBuffers, camera);
			} else {
				continue;
			}
			rendered = true;
		}
		if (rendered) {
			CloverManaSenseOutline.requestOutlineEffect();
		}
	}

	/**
	 * On an IOException or JSON syntax error it logs, returns null and leaves the field null, so
	 * the load is tried again on each later frame while the impact frame is on.
	 */
	private static PostChain impactShader(Minecraft minecraft) {
		int width = minecraft.getWindow().getWidth();
		int height = minecraft.getWindow().getHeight();
		if (impactShader == null) {
			try {
				impactShader = new PostChain(minecraft.getTextureManager(), minecraft.getResourceManager(), minecraft.getMainRenderTarget(), IMPACT_FRAME_SHADER);
			} catch (IOException | JsonSyntaxException exception) {
				IxnetixMod.LOGGER.warn("Failed to load Dimension Slash impact shader", exception);
				return null;
			}
		}
		// The chain is resized only when the window size differs from the last recorded one.
		if (impactWidth != width || impactHeight != height) {
			impactShader.resize(width, height);
			impactWidth = width;
			impactHeight = height;
		}
		return impactShader;
	}

	/**
	 * Called every tick while the frame is off; with no chain it only clears the size fields.
	 */
	private static void closeImpactShader() {
		if (impactShader != null) {
			impactShader.close();
		}
		impactShader = null;
		impactWidth = 0;
		impactHeight = 0;
	}

	// Shortest distance from the point to the segment between start and end
	private static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
		Vec3 segment = end.subtract(start);
		double lengthSquared = segment.lengthSqr();
		// A segment shorter than about 0.001 block is treated as the single point start.
		if (lengthSquared < 1.0E-6D) {
			return point.distanceTo(start);
		}
		// Projects the point onto the segment and clamps to its ends. Example: start (0,0,0), end
		// (10,0,0), point (4,3,0) gives progress 0.4 and distance 3; point (-2,0,0) clamps to 0
		// and gives distance 2.
		double progress = Mth.clamp(point.subtract(start).dot(segment) / lengthSquared, 0.0D, 1.0D);
		return point.distanceTo(start.add(segment.scale(progress)));
	}
}
