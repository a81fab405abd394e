/*
 * Tracks grand-slam swings announced by network payloads and draws them after the level renders.
 * Early in phase 0 it draws a fireball ahead of the swinger, and for every swing it draws an
 * enlarged bat item sweeping around a grip point. update keys each payload by id with its arrival
 * game time, removes that id on a negative phase, and clears the map on a level change. render
 * prunes entries older than 24 ticks and draws those that CloverSharedInk.selected passes for
 * their owner.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverGrandSlamPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverGrandSlamEffects {
	private record State(CloverGrandSlamPayload packet, long time) {
	}

	private static final Map<UUID, State> SWINGS = new HashMap<>();
	private static ClientLevel level;

	/**
	 * True only while the cached level is the current one and the owner has an entry under 24
	 * ticks old.
	 */
	public static boolean swinging(UUID owner) {
		return level == Minecraft.getInstance().level && SWINGS.values().stream().anyMatch(
				s -> s.packet().owner().equals(owner) && level.getGameTime() - s.time() < 24);
	}

	/**
	 * seenBat is set by any non-negative phase and seenMelee only by phase 1; both stay set until
	 * logout.
	 */
	public static boolean seenBat;
	public static boolean seenMelee;
	public static int renderedBats;

	public static void update(CloverGrandSlamPayload p) {
		ClientLevel l = Minecraft.getInstance().level;
		if (l == null) {
			return;
		}
		if (level != l) {
			SWINGS.clear();
			level = l;
		}
		// A negative phase is a removal notice for that id, not an effect to draw.
		if (p.phase() < 0) {
			SWINGS.remove(p.id());
		} else {
			SWINGS.put(p.id(), new State(p, l.getGameTime()));
			seenBat = true;
			if (p.phase() == 1) {
				seenMelee = true;
			}
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
		SWINGS.clear();
		level = null;
		seenMelee = false;
		seenBat = false;
		renderedBats = 0;
	}

	// Wind-up for the first 8 ticks, then the swing sweeps across over the next 8
	private static double angle(double age) {
		// Radians fed to cos and sin in bat: age 0 gives -1.8, age 8 gives -2.12 so both pieces
		// meet, age 12 gives 0, and from age 16 it holds at 2.12.
		if (age < 8) {
			return -1.8 - age * 0.04;
		}
		return -2.12 + Math.clamp((age - 8) / 8, 0, 1) * 4.24;
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		CloverSharedInk.groups(() -> renderSharedGroup(event));
	}

	private static void renderSharedGroup(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// On a world change this frame only empties the map and caches the new level.
		if (mc.level == null || level != mc.level) {
			SWINGS.clear();
			level = mc.level;
			return;
		}
		SWINGS.values().removeIf(s -> level.getGameTime() - s.time() > 24);
		if (SWINGS.isEmpty() || !CloverExplodingFireballRenderTypes.ready()) {
			return;
		}
		double now = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Vec3 camera = event.getCamera().getPosition();
		PoseStack pose = event.getPoseStack();
		pose.pushPose();
		pose.mulPose(event.getModelViewMatrix());
		mc.getMainRenderTarget().bindWrite(false);
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		CloverExplodingFireballRenderTypes.beam();
		ArrayList<CloverFireballMesh.Ball> balls = new ArrayList<>();
		for (State state : CloverSharedInk.selected(SWINGS.values(), item -> CloverSharedInk.select(item.packet.owner()))) {
			CloverGrandSlamPayload p = state.packet();
			double age = p.age() + now - state.time();
			double scale = p.scale();
			if (p.phase() == 0 && age < 12) {
				// Raised only at large scales: at scale 1, 0.8 - 1.3 is negative, so no lift; at
				// scale 2 the lift is 0.3.
				Vec3 ball = p.position().add(0, Math.max(0, 0.8 * scale - 1.3), 0).add(p.direction().normalize().scale(2.2));
				// Radius ramps from an eighth of 0.8 * scale at age 0 to full at age 7; the id
				// hash gives a stable value 0 to 255.
				balls.add(new CloverFireballMesh.Ball(ball.subtract(camera), p.direction(), 0.8 * scale * Math.min(1, (age + 1) / 8), p.id().hashCode() & 255, false));
			}
		}
		CloverFireballMesh.render(balls, pose.last(), buffers, now);
		for (State state : CloverSharedInk.selected(SWINGS.values(), item -> CloverSharedInk.select(item.packet.owner()))) {
			CloverGrandSlamPayload p = state.packet();
			double age = p.age() + now - state.time();
			double scale = p.scale();
			double alpha = Math.clamp((24 - age) / 6, 0, 1);
			Vec3 forward = p.direction().normalize();
			// Horizontal and perpendicular to forward; near-vertical forward makes the cross
			// product tiny, so the x axis is used instead.
			Vec3 right = forward.cross(new Vec3(0, 1, 0)).normalize();
			if (right.lengthSqr() < 0.01) {
				right = new Vec3(1, 0, 0);
			}
			Vec3 up = right.cross(forward).normalize();
			Vec3 grip = p.position().add(forward.scale(0.35)).add(right.scale(0.32)).add(0, -0.45, 0);
			bat(pose, buffers, grip, forward, right, up, angle(age), scale, camera);
			renderedBats++;
		}
		buffers.endBatch();
		pose.popPose();
	}

	private static void bat(PoseStack pose, MultiBufferSource buffers, Vec3 grip, Vec3 forward, Vec3 right, Vec3 up,
			double angle, double scale, Vec3 camera) {
		// Turns in the forward-right plane: angle 0 points forward, -2.12 gives about -0.52
		// forward and -0.85 right, and 2.12 mirrors it rightward.
		Vec3 axis = forward.scale(Math.cos(angle)).add(right.scale(Math.sin(angle))).add(up.scale(0.12)).normalize();
		Vec3 position = grip.subtract(camera);
		pose.pushPose();
		pose.translate(position.x, position.y, position.z);
		pose.mulPose(new Quaternionf().rotationTo(new Vector3f(0, 0, 1), new Vector3f((float) axis.x, (float) axis.y, (float) axis.z)));
		float size = (float) (4.5 * scale);
		pose.scale(size, size, size);
		pose.translate(0.0703125, 0.100, 0.4875);
		// Rendered at full brightness
		Minecraft.getInstance().getItemRenderer().renderStatic(new ItemStack(IxnetixModItems.GRAND_SLAM.get()),
				ItemDisplayContext.NONE, 0x00f000f0, OverlayTexture.NO_OVERLAY, pose, buffers,
				Minecraft.getInstance().level, 0);
		pose.popPose();
	}

	private static void billboard(VertexConsumer out, Matrix4f matrix, Vec3 center, Vec3 camera, double radius, int mode,
			double alpha) {
		Vec3 normal = camera.subtract(center).normalize();
		Vec3 right = normal.cross(new Vec3(0, 1, 0)).normalize();
		if (right.lengthSqr() < 0.01) {
			right = new Vec3(1, 0, 0);
		}
		Vec3 up = right.cross(normal).normalize();
		// Corners run (-1,-1), (1,-1), (1,1), (-1,1), each mapped to UV 0..1; red carries mode.
		for (int k = 0; k < 4; k++) {
			double x = k == 1 || k == 2 ? 1 : -1;
			double y = k >= 2 ? 1 : -1;
			Vec3 q = center.add(right.scale(x * radius)).add(up.scale(y * radius)).subtract(camera);
			out.addVertex(matrix, (float) q.x, (float) q.y, (float) q.z)
					.setUv((float) (x * 0.5 + 0.5), (float) (y * 0.5 + 0.5)).setColor(mode, 255, 255, (int) (Math.clamp(alpha, 0, 1) * 255));
		}
	}
}
