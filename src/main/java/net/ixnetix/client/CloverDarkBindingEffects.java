/*
 * Shows a dark binding on the client as two helical ropes and four rings wrapped around a target,
 * and freezes the local player while they are the one bound. Server payloads add or remove a
 * binding keyed by target UUID. The tick handler expires bindings and holds the player in place,
 * and the render handler draws each remaining binding. Each binding grows in over its first ticks
 * and fades out over its last eight.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverDarkBindingVisualPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverDarkBindingEffects {
	private static final Vec3 WORLD_UP = new Vec3(0.0, 1.0, 0.0);
	private static final int SEGMENTS = 52;
	/**
	 * Bindings keyed by target UUID, so a new payload for the same target replaces the old one.
	 */
	private static final Map<UUID, BindingVisual> BINDINGS = new HashMap<>();

	private CloverDarkBindingEffects() {
	}

	public static void handle(CloverDarkBindingVisualPayload payload) {
		if (payload.durationTicks() <= 0) {
			BINDINGS.remove(payload.targetId());
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		// With no level loaded, the start tick falls back to 0.
		long now = minecraft.level == null ? 0 : minecraft.level.getGameTime();
		BINDINGS.put(payload.targetId(), new BindingVisual(payload.caster(), now, Math.max(1, payload.durationTicks()), payload.seed()));
	}

	@SubscribeEvent
	public static void clientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null) {
			BINDINGS.clear();
			return;
		}
		long now = minecraft.level.getGameTime();
		// Expires a binding once its full duration has passed since the client-side start tick.
		BINDINGS.entrySet().removeIf(entry -> now - entry.getValue().startTick() >= entry.getValue().durationTicks());
		if (minecraft.player != null && BINDINGS.containsKey(minecraft.player.getUUID())) {
			// Clearing velocity and the strafe and forward inputs every tick keeps the bound
			// player from moving.
			minecraft.player.setDeltaMovement(Vec3.ZERO);
			minecraft.player.xxa = 0;
			minecraft.player.zza = 0;
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void render(RenderLevelStageEvent event) {
		CloverSharedInk.groups(() -> renderGroup(event));
	}

	private static void renderGroup(RenderLevelStageEvent event) {
		// Returns early outside the after-level stage and when nothing is bound, so no buffer or
		// pose work happens.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || BINDINGS.isEmpty()) return;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || minecraft.player == null) return;
		float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Vec3 camera = event.getCamera().getPosition();
		MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		minecraft.getMainRenderTarget().bindWrite(false);
		event.getPoseStack().pushPose();
		// Vertices are built relative to the camera, so the model-view matrix is applied here
		// before drawing.
		event.getPoseStack().mulPose(event.getModelViewMatrix());
		VertexConsumer buffer = buffers.getBuffer(CloverRenderTypes.blackBladeTrail());
		Matrix4f matrix = event.getPoseStack().last().pose();
		for (Map.Entry<UUID, BindingVisual> entry : CloverSharedInk.selected(BINDINGS.entrySet(), item -> CloverSharedInk.select(item.getValue().caster()))) {
			Entity target = findEntity(minecraft, entry.getKey());
			if (target == null) continue;
			renderBinding(buffer, matrix, target, entry.getValue(), partialTick, camera);
		}
		buffers.endBatch(CloverRenderTypes.blackBladeTrail());
		event.getPoseStack().popPose();
	}

	private static void renderBinding(
			VertexConsumer buffer,
			Matrix4f matrix,
			Entity target,
			BindingVisual visual,
			float partialTick,
			Vec3 camera
	) {
		Vec3 base = new Vec3(
				Mth.lerp(partialTick, target.xo, target.getX()),
				Mth.lerp(partialTick, target.yo, target.getY()),
				Mth.lerp(partialTick, target.zo, target.getZ())
		).subtract(camera);
		// Age counts ticks since the local start tick plus the partial tick, so the reveal and
		// fade animate between ticks.
		float age = (float) (Minecraft.getInstance().level.getGameTime() - visual.startTick()) + partialTick;
		// Reveal reaches 1 after about 4.65 ticks. For example, at age 2 it is 0.47, and the helix
		// loop draws while segment < 52 * 0.47 = 24.4, so 25 of 52 segments appear.
		float reveal = Mth.clamp((age + 0.35F) / 5.0F, 0.0F, 1.0F);
		// Alpha stays at 238 until 8 ticks before the end, then falls linearly to 0.
		float fade = Mth.clamp((visual.durationTicks() - age) / 8.0F, 0.0F, 1.0F);
		int alpha = Mth.floor(238.0F * fade);
		double radius = target.getBbWidth() * 0.68 + 0.24;
		double height = Math.max(0.8, target.getBbHeight());
		// Uses only the seed's low 8 bits, so the starting angle ranges from 0 to about 3.3
		// radians.
		double phase = (visual.seed() & 255) * 0.013;
		for (int rope = 0; rope < 2; rope++) {
			// The second rope is offset by half a turn, so the two ropes wind opposite each other.
			double ropePhase = phase + rope * Math.PI;
			for (int segment = 0; segment < SEGMENTS * reveal; segment++) {
				double t0 = segment / (double) SEGMENTS;
				double t1 = (segment + 1.0) / SEGMENTS;
				Vec3 start = helixPoint(base, radius, height, t0, ropePhase);
				Vec3 end = helixPoint(base, radius, height, t1, ropePhase);
				addRopeSegment(buffer, matrix, start, end, 0.070, alpha);
			}
		}
		for (int ring = 0; ring < 4; ring++) {
			// Rings sit at 20%, 39%, 58% and 77% of the height. Their radius wobbles by up to 2.5%
			// over time, each ring out of step with the next.
			double ringY = height * (0.20 + ring * 0.19);
			double ringRadius = radius * (0.96 + Mth.sin(age * 0.16F + ring) * 0.025);
			int ringSegments = Mth.floor(34.0F * reveal);
			for (int segment = 0; segment < ringSegments; segment++) {
				double angle0 = Mth.TWO_PI * segment / 34.0 + phase;
				double angle1 = Mth.TWO_PI * (segment + 1.0) / 34.0 + phase;
				Vec3 start = base.add(Math.cos(angle0) * ringRadius, ringY, Math.sin(angle0) * ringRadius);
				Vec3 end = base.add(Math.cos(angle1) * ringRadius, ringY, Math.sin(angle1) * ringRadius);
				addRopeSegment(buffer, matrix, start, end, 0.065, alpha);
			}
		}
	}

	private static Vec3 helixPoint(Vec3 base, double radius, double height, double progress, double phase) {
		// The helix makes 3.15 turns while climbing from 12% to 88% of the height.
		double angle = phase + progress * Mth.TWO_PI * 3.15;
		return base.add(Math.cos(angle) * radius, height * (0.12 + progress * 0.76), Math.sin(angle) * radius);
	}

	/**
	 * Each segment becomes one quad stretched straight up and down by halfWidth, whatever the
	 * camera angle. The U coordinate runs along the rope and V runs across it.
	 */
	private static void addRopeSegment(VertexConsumer buffer, Matrix4f matrix, Vec3 start, Vec3 end, double halfWidth, int alpha) {
		Vec3 lowA = start.subtract(WORLD_UP.scale(halfWidth));
		Vec3 highA = start.add(WORLD_UP.scale(halfWidth));
		Vec3 lowB = end.subtract(WORLD_UP.scale(halfWidth));
		Vec3 highB = end.add(WORLD_UP.scale(halfWidth));
		addVertex(buffer, matrix, lowA, 0.0F, 0.0F, alpha);
		addVertex(buffer, matrix, lowB, 1.0F, 0.0F, alpha);
		addVertex(buffer, matrix, highB, 1.0F, 1.0F, alpha);
		addVertex(buffer, matrix, highA, 0.0F, 1.0F, alpha);
	}

	private static void addVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point, float u, float v, int alpha) {
		buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z).setColor(255, 255, 255, alpha).setUv(u, v);
	}

	/**
	 * Linear scan of the entities being rendered. It returns null when the target is not among
	 * them, and that binding is then skipped for the frame.
	 */
	private static Entity findEntity(Minecraft minecraft, UUID uuid) {
		for (Entity entity : minecraft.level.entitiesForRendering()) {
			if (uuid.equals(entity.getUUID())) return entity;
		}
		return null;
	}

	private record BindingVisual(UUID caster, long startTick, int durationTicks, int seed) {
	}
}
