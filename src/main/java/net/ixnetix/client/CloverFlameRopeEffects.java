/*
 * Draws flame rope bindings on the client. `update` stores the server's payload per bound target
 * and removes it on a release packet. `render` draws a rising spiral, four arcs and, early on,
 * strands from each anchor, all as camera-facing quads. Entries expire 24 ticks after their last
 * packet and are cleared when the level changes or on logout. The public flags and counter record
 * whether ropes or releases have been seen and the largest spiral drawn.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverFlameRopePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverFlameRopeEffects {
	/**
	 * `received` is the client game time of arrival, used to advance the packet's age between
	 * updates.
	 */
	private record State(CloverFlameRopePayload packet, long received) {
	}

	/**
	 * Keyed by target, so each target has one binding and each active packet replaces it.
	 */
	private static final Map<UUID, State> BINDS = new HashMap<>();
	private static ClientLevel level;
	public static boolean seenRopes;
	public static boolean seenRelease;
	/**
	 * The largest revealed spiral point count seen; reset only on logout.
	 */
	public static int renderedSegments;

	public static void update(CloverFlameRopePayload p) {
		ClientLevel l = Minecraft.getInstance().level;
		// Packets arriving with no level are dropped.
		if (l == null)
			return;
		if (l != level) {
			BINDS.clear();
			level = l;
		}
		if (!p.active()) {
			BINDS.remove(p.target());
			seenRelease = true;
		} else {
			BINDS.put(p.target(), new State(p, l.getGameTime()));
			seenRopes = true;
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
		BINDS.clear();
		level = null;
		seenRelease = false;
		seenRopes = false;
		renderedSegments = 0;
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		CloverSharedInk.groups(() -> renderSharedGroup(event));
	}

	private static void renderSharedGroup(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.level != level) {
			BINDS.clear();
			level = mc.level;
			return;
		}
		// A binding with no packet for 24 ticks is dropped.
		BINDS.values().removeIf(s -> level.getGameTime() - s.received() > 24);
		if (BINDS.isEmpty() || !CloverExplodingFireballRenderTypes.ready())
			return;
		double time = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Vec3 camera = event.getCamera().getPosition();
		PoseStack pose = event.getPoseStack();
		pose.pushPose();
		pose.mulPose(event.getModelViewMatrix());
		mc.getMainRenderTarget().bindWrite(false);
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		net.minecraft.client.renderer.RenderType type = CloverExplodingFireballRenderTypes.beam();
		VertexConsumer out = buffers.getBuffer(type);
		CloverExplodingFireballRenderTypes.shader().safeGetUniform("Clock").set((float) (time % 24_000) / 20f);
		for (State state : CloverSharedInk.selected(BINDS.values(), item -> CloverSharedInk.select(item.packet.caster()))) {
			CloverFlameRopePayload p = state.packet();
			// Server age plus the ticks since arrival, so the animation keeps moving between
			// packets.
			double age = p.age() + time - state.received();
			// Reveal grows over 12 ticks; at age 5 it is 0.5.
			double reveal = Math.min(1, (age + 1) / 12.0);
			// Full until 8 ticks before the end; with duration 100 and age 96 it is 0.5.
			double fade = Math.clamp((p.duration() - age) / 8.0, 0, 1);
			// The radius starts at 1.8 times its value and shrinks to it as the reveal completes.
			double radius = p.radius() * (1 + .8 * (1 - reveal));
			Vec3 anchor = new Vec3(p.x(), p.y(), p.z());
			// Of 240 spiral points, only the revealed share is drawn. The full spiral makes five
			// turns and climbs from 0.12 to 82% of the height.
			int count = (int) (240 * reveal);
			Vec3 last = null;
			// Spiral winding up around the target
			for (int i = 0; i <= count; i++) {
				double t = i / 240.0;
				double angle = t * Math.PI * 10;
				Vec3 at = anchor.add(Math.cos(angle) * radius, .12 + p.height() * .82 * t, Math.sin(angle) * radius);
				if (last != null)
					segment(out, pose.last().pose(), last, at, camera, .115, fade);
				last = at;
			}
			// Four arcs: `x` sweeps across the radius, in either direction per strand, and `z`
			// stays on the circle on either side, rising from 0.18 to 72% of the height.
			for (int side : new int[] { -1, 1 }) {
				for (int strand : new int[] { -1, 1 }) {
					last = null;
					for (int i = 0; i <= 48 * reveal; i++) {
						double t = i / 48.0;
						double x = (t * 2 - 1) * radius * strand;
						Vec3 at = anchor.add(x, .18 + p.height() * .72 * t,
								side * Math.sqrt(Math.max(0, radius * radius - x * x)));
						if (last != null)
							segment(out, pose.last().pose(), last, at, camera, .105, fade);
						last = at;
					}
				}
			}
			// For the first 20 ticks, an arched strand links each anchor to the target's
			// mid-height, fading out between ages 12 and 20; at age 16 its alpha is half the fade.
			if (age < 20) {
				double alpha = (1 - Math.clamp((age - 12) / 8.0, 0, 1)) * fade;
				for (Vec3 source : p.anchors()) {
					last = source;
					Vec3 end = anchor.add(0, p.height() * .5, 0);
					for (int i = 1; i <= 32; i++) {
						double t = i / 32.0;
						Vec3 at = source.lerp(end, t).add(0, Math.sin(t * Math.PI) * .7, 0);
						segment(out, pose.last().pose(), last, at, camera, .10, alpha);
						last = at;
					}
				}
			}
			renderedSegments = Math.max(renderedSegments, count);
		}
		buffers.endBatch(type);
		pose.popPose();
	}

	/**
	 * Offsets the segment sideways, perpendicular to both its direction and the line to the camera
	 * from its midpoint, giving a quad of total width 2·`width`. Vertices are made
	 * camera-relative, and the UVs run (0,0), (1,0), (1,1), (0,1).
	 */
	private static void segment(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 camera, double width, double alpha) {
		// Camera-facing quad along the segment
		Vec3 side = b.subtract(a).cross(camera.subtract(a.add(b).scale(.5))).normalize().scale(width);
		Vec3[] points = { a.subtract(side), b.subtract(side), b.add(side), a.add(side) };
		for (int i = 0; i < 4; i++) {
			Vec3 v = points[i].subtract(camera);
			out.addVertex(matrix, (float) v.x, (float) v.y, (float) v.z)
					.setUv(i == 1 || i == 2 ? 1 : 0, i >= 2 ? 1 : 0).setColor(110, 255, 255,
							(int) (Math.clamp(alpha, 0, 1) * 255));
		}
	}
}
