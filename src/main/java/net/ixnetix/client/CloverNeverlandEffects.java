/*
 * Keeps client-side copies of Neverland payloads and draws them once per frame. update sends a
 * star-light ring to CloverStarLights and files each payload: phase 1 payloads go to a capped
 * impact list, and all other phases replace the entry for their id. Both collections belong to one
 * ClientLevel, and they are cleared when the level changes or on logout. At the AFTER_LEVEL stage,
 * renderSharedGroup drops entries that have outlived their phase's lifetime. It then draws each
 * field as a textured hemisphere with a ring, stars and a pattern, and each impact as a
 * camera-relative ink quad.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverNeverlandPayload;
import net.ixnetix.network.CloverNeverlandServerHandler;
import net.ixnetix.network.CloverScutumServerHandler;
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
import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverNeverlandEffects {
	/**
	 * Pairs a payload with the game time it arrived, so its age can be measured in ticks.
	 */
	private record Field(CloverNeverlandPayload p, long received) {
	}

	private static final Map<UUID, Field> FIELDS = new HashMap<>();
	private static ClientLevel level;
	private static final List<Field> IMPACTS = new ArrayList<>();

	/**
	 * This is true only when the local player owns a non-black, phase 0 field that arrived within
	 * the last 30 ticks, in the level the state belongs to.
	 */
	public static boolean localActive() {
		Minecraft mc = Minecraft.getInstance();
		return mc.player != null && mc.level == level && FIELDS.values().stream().anyMatch(f -> f.p.owner().equals(mc.player.getUUID()) && !f.p.black() && f.p.phase() == 0 && level.getGameTime() - f.received <= 30);
	}

	public static void update(CloverNeverlandPayload p) {
		// The ring's radius comes from the payload's current age. The light is only lit for
		// non-black, phase 0 payloads.
		CloverStarLights.update("neverland", p.id(), CloverStarLights.ring(p.position(), CloverNeverlandServerHandler.radius(p.age(), p.output(), false)), !p.black() && p.phase() == 0, 15);
		Minecraft mc = Minecraft.getInstance();
		if (mc.level != null) {
			// Entries from another level would be drawn at the wrong place, so switching level
			// empties both collections first.
			if (level != mc.level) {
				FIELDS.clear();
				IMPACTS.clear();
				level = mc.level;
			}
			if (p.phase() == 1) {
				IMPACTS.add(new Field(p, level.getGameTime()));
				// Impacts stay in arrival order, so dropping index 0 removes the oldest one and
				// holds the list at 64 entries.
				if (IMPACTS.size() > 64)
					IMPACTS.remove(0);
			} else
				FIELDS.put(p.id(), new Field(p, level.getGameTime()));
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
		FIELDS.clear();
		IMPACTS.clear();
		level = null;
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent e) {
		CloverSharedInk.groups(() -> renderSharedGroup(e));
	}

	private static void renderSharedGroup(RenderLevelStageEvent e) {
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.level != level) {
			FIELDS.clear();
			IMPACTS.clear();
			level = mc.level;
			return;
		}
		// The partial tick is added so that ages, radii and fades change smoothly between ticks.
		double now = level.getGameTime() + e.getPartialTick().getGameTimeDeltaPartialTick(false);
		FIELDS.values()
				.removeIf(f -> now - f.received > (f.p.phase() == 2 ? (f.p.black() ? 4 : 20) : 30));
		IMPACTS.removeIf(f -> now - f.received > 18);
		// Pruning has already run at this point, so stale entries are removed even on frames that
		// draw nothing.
		if (FIELDS.isEmpty() && IMPACTS.isEmpty() || !CloverNeverlandRenderTypes.ready())
			return;
		PoseStack pose = e.getPoseStack();
		pose.pushPose();
		pose.mulPose(e.getModelViewMatrix());
		mc.getMainRenderTarget().bindWrite(false);
		Matrix4f m = pose.last().pose();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		RenderType type = CloverNeverlandRenderTypes.beam();
		VertexConsumer out = buffers.getBuffer(type);
		Vec3 cam = e.getCamera().getPosition();
		Vec3 right = new Vec3(new Vector3f(1, 0, 0).rotate(e.getCamera().rotation()));
		Vec3 up = new Vec3(new Vector3f(0, 1, 0).rotate(e.getCamera().rotation()));
		// The Clock uniform is in seconds within a 24000-tick cycle. For example, now = 24010
		// gives 10 / 20 = 0.5.
		CloverNeverlandRenderTypes.shader().safeGetUniform("Clock").set((float) (now % 24000.0) / 20f);
		for (Field f : CloverSharedInk.selected(FIELDS.values(), item -> CloverSharedInk.select(item.p.owner()))) {
			// A black field gets its own batch: the beam batch is flushed and the black buffer
			// opened. Every path out of this iteration must flush black and reopen beam.
			if (f.p.black()) {
				buffers.endBatch(type);
				out = buffers.getBuffer(CloverNeverlandRenderTypes.black());
			}
			double elapsed = now - f.received;
			// A phase 2 field keeps the radius of its last payload age, while other phases keep
			// growing by elapsed ticks.
			double radius = CloverNeverlandServerHandler.radius(f.p.age() + (f.p.phase() == 2 ? 0 : elapsed), f.p.output(), f.p.black());
			// Phase 2 fades out linearly. A non-black field at elapsed 10 has a fade of 1 - 10/20
			// = 0.5.
			float fade = f.p.phase() == 2 ? (float) Math.max(0, 1 - elapsed / (f.p.black() ? 4 : 20)) : 1;
			Vec3 center = f.p.position().subtract(cam).add(0, 0.12, 0);
			if (radius < 0.01) {
				if (f.p.black()) {
					buffers.endBatch(CloverNeverlandRenderTypes.black());
					out = buffers.getBuffer(type);
				}
				continue;
			}
			// v runs from 0 to 1, so latitude covers 0 to π/2, the upper hemisphere only. The grid
			// is 20 × 96 = 1920 quads, with corners in the order (0,0), (1,0), (1,1), (0,1).
			for (int lat = 0; lat < 20; lat++)
				for (int lon = 0; lon < 96; lon++)
					for (int k = 0; k < 4; k++) {
						double u = (lon + (k == 1 || k == 2 ? 1 : 0)) / 96.0;
						double v = (lat + (k >= 2 ? 1 : 0)) / 20.0;
						Vec3 point = surface(center, radius, u * Math.PI * 2, v * Math.PI / 2);
						// The red channel is set to a mode value (0 for the surface, 32 for a
						// black surface) rather than a color.
						vertex(out, m, point, (float) u, (float) v, f.p.black() ? 32 : 0, fade * .65f);
					}
			// 128 steps of π/64 close the full 2π ring at ground level of the bubble.
			for (int i = 0; i < 128; i++) {
				double a = i * Math.PI / 64;
				double b = (i + 1) * Math.PI / 64;
				line(out, m, center.add(Math.cos(a) * radius, 0, Math.sin(a) * radius), center.add(Math.cos(b) * radius, 0, Math.sin(b) * radius), cam, .055, fade * .8f, f.p.black());
			}
			for (int i = 0; i < 72; i++) {
				double angle = i * 2.39996;
				// Adding 0.618… and keeping the fractional part spreads the 72 stars over heights
				// between asin(.05) and asin(.95). Star size scales with the square root of
				// output, so an output of 4 doubles it.
				double latitude = Math.asin(.05 + .9 * ((i * .61803398875) % 1));
				Vec3 star = surface(center, radius * .97, angle, latitude);
				quad(out, m, star, right, up, (.65 + .22 * Math.sin(i * 4.1)) * Math.sqrt(f.p.output()), f.p.black() ? 224 : 255, fade * (.6f + .2f * (float) Math.sin(now * .04 + i)));
			}
			// Neverland pattern is kept inside the expanding relativity bubble.
			for (int i = 0; i < 18; i++) {
				// The 18 pattern triangles sit slightly inside the star shell, at 0.96 of the
				// radius. Their latitudes cycle through five bands starting at 0.15.
				double angle = i * 2.39996;
				double latitude = .15 + i % 5 * .23;
				Vec3 a = surface(center, radius * .96, angle, latitude);
				Vec3 b = surface(center, radius * .96, angle + .12, latitude + .10);
				Vec3 c = surface(center, radius * .96, angle + .23, latitude - .04);
				line(out, m, a, b, cam, .03, fade * .4f, f.p.black());
				line(out, m, b, c, cam, .03, fade * .4f, f.p.black());
				for (Vec3 star : List.of(a, b, c))
					quad(out, m, star, right, up, .40 * Math.sqrt(f.p.output()), f.p.black() ? 224 : 255, fade * .85f);
			}
			if (f.p.black()) {
				buffers.endBatch(CloverNeverlandRenderTypes.black());
				out = buffers.getBuffer(type);
			}
		}
		buffers.endBatch(type);
		// Impacts always use the black render type, so they are drawn after the beam batch is
		// closed.
		VertexConsumer ink = buffers.getBuffer(CloverNeverlandRenderTypes.black());
		for (Field impact : CloverSharedInk.selected(IMPACTS, item -> CloverSharedInk.select(item.p.owner()))) {
			CloverNeverlandPayload p = impact.p;
			double age = now - impact.received;
			float fade = (float) Math.max(0, 1 - age / 18);
			// direction is used as a point: the normal points from the payload position to it, and
			// the quad sits 0.06 in front of that point.
			Vec3 normal = p.direction().subtract(p.position()).normalize();
			Vec3 side = CloverScutumServerHandler.right(normal), vertical = side.cross(normal).normalize();
			// The quad grows with age. An impact aged 10 ticks with output 1 has a half-size of 2
			// + 3.5 = 5.5 and a fade of 1 - 10/18.
			quad(ink, m, p.direction().subtract(cam).add(normal.scale(.06)), side, vertical, (2 + age * .35) * Math.sqrt(p.output()), 64, fade);
		}
		buffers.endBatch(CloverNeverlandRenderTypes.black());
		pose.popPose();
	}

	/**
	 * Converts an angle and latitude into a point on a sphere of radius r around c, with y
	 * pointing up.
	 */
	private static Vec3 surface(Vec3 c, double r, double angle, double lat) {
		return c.add(Math.cos(angle) * Math.cos(lat) * r, Math.sin(lat) * r, Math.sin(angle) * Math.cos(lat) * r);
	}

	private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p, float u, float v, int mode, float alpha) {
		out.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(mode, 255, 255, (int) (Math.max(0, alpha) * 255));
	}

	private static void line(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, Vec3 camera, double width, float alpha, boolean black) {
		// Points are camera-relative, so -a points toward the camera. Crossing it with the segment
		// gives a width offset perpendicular to both, which makes a ribbon that faces the viewer.
		Vec3 side = b.subtract(a).cross(a.scale(-1)).normalize().scale(width);
		vertex(out, m, a.add(side), 0, 0, black ? 160 : 128, alpha);
		vertex(out, m, b.add(side), 1, 0, black ? 160 : 128, alpha);
		vertex(out, m, b.subtract(side), 1, 1, black ? 160 : 128, alpha);
		vertex(out, m, a.subtract(side), 0, 1, black ? 160 : 128, alpha);
	}

	/**
	 * Builds a square of half-size size in the plane of r and up, with the same corner order as
	 * the hemisphere grid.
	 */
	private static void quad(VertexConsumer out, Matrix4f m, Vec3 c, Vec3 r, Vec3 up, double size, int mode, float alpha) {
		for (int i = 0; i < 4; i++) {
			float u = i == 1 || i == 2 ? 1 : 0;
			float v = i >= 2 ? 1 : 0;
			vertex(out, m, c.add(r.scale((u * 2 - 1) * size)).add(up.scale((v * 2 - 1) * size)), u, v, mode, alpha);
		}
	}
}
