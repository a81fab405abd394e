/*
 * Handles the client side of a held "star" beam spell. `input` turns the key state into start,
 * repeat and stop packets for the server. `update` stores the beam path the server sends for each
 * caster, and `render` draws every stored path as tubes each frame, easing each point from its
 * previous position. `update` and the renderer share the `EFFECTS` map and the tracked `level`,
 * and both clear the map when the level changes or the player logs out.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverFlagellumPayload;
import net.ixnetix.network.CloverScutumServerHandler;
import net.ixnetix.network.CloverSpellUsePayload;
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
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

@net.neoforged.fml.common.EventBusSubscriber(modid = "ixnetix", value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class CloverFlagellumEffects {
	/**
	 * Holds the latest payload, the point list from the owner's payload before it (or the same
	 * points on the first update), and the game time it arrived.
	 */
	private record Effect(CloverFlagellumPayload p, List<Vec3> previous, long time) {
	}

	/**
	 * Keyed by owner, so each caster has at most one beam and every new payload replaces it.
	 */
	private static final Map<UUID, Effect> EFFECTS = new HashMap<>();
	private static ClientLevel level;
	/**
	 * Whether the key was held on the previous call, so `input` can find the press and release
	 * edges.
	 */
	private static boolean held;
	private static int ticks;
	/**
	 * The spell slot (3 or 6) last seen while the star magic was selected, sent in every packet.
	 */
	private static int slot = 3;

	/**
	 * Returns true whenever star spell 3 or 6 is selected, whether or not a packet was sent.
	 */
	public static boolean input(Minecraft mc, boolean down) {
		boolean selected = CloverMagicClientState.activeMagicType() == CloverMagicData.findMagicType("star")
				&& (CloverMagicClientState.selectedSpell() == 3 || CloverMagicClientState.selectedSpell() == 6);
		// With no player or level the hold is dropped quietly, and no stop packet is sent.
		if (mc.player == null || mc.level == null) {
			held = false;
			return false;
		}
		boolean holding = selected && down && mc.player.isAlive() && mc.screen == null;
		// This must run before `slot` is updated, so the stop carries the old slot. For example,
		// switching from slot 3 to 6 while holding sends a stop for 3, and then the next branch
		// sends a start for 6.
		if (held && (!selected || slot != CloverMagicClientState.selectedSpell())) {
			send(3);
			held = false;
		}
		if (selected)
			slot = CloverMagicClientState.selectedSpell();
		// A press edge sends action 0 and every fourth held call sends action 1. A release edge
		// (next check) sends action 3.
		if (holding && !held)
			send(0);
		else if (holding && ++ticks % 4 == 0)
			send(1);
		if (held && !holding)
			send(3);
		held = holding;
		return selected;
	}

	private static void send(int action) {
		net.neoforged.neoforge.network.PacketDistributor.sendToServer(
				new CloverSpellUsePayload(action, CloverMagicData.findMagicType("star"), slot, 0));
	}

	/**
	 * Updates the star lights before the level check, lit only while the beam is neither atrum nor
	 * ended.
	 */
	public static void update(CloverFlagellumPayload p) {
		CloverStarLights.update("flagellum", p.owner(), p.points(), !p.atrum() && !p.ended(), 15);
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;
		if (level != mc.level) {
			EFFECTS.clear();
			level = mc.level;
		}
		Effect old = EFFECTS.get(p.owner());
		// The old payload's points become `previous`, so rendering eases from where the beam was
		// to where it now is.
		EFFECTS.put(p.owner(), new Effect(p, old == null ? p.points() : old.p.points(), level.getGameTime()));
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
		EFFECTS.clear();
		level = null;
		held = false;
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent e) {
		CloverSharedInk.groups(() -> renderSharedGroup(e));
	}

	private static void renderSharedGroup(RenderLevelStageEvent e) {
		// Draws only in the AFTER_LEVEL stage.
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
			return;
		Minecraft mc = Minecraft.getInstance();
		// A changed or missing level wipes stale beams and skips this frame.
		if (mc.level == null || mc.level != level) {
			EFFECTS.clear();
			level = mc.level;
			return;
		}
		// Fractional game time including the partial tick, used for smooth interpolation and
		// fading.
		double now = level.getGameTime() + e.getPartialTick().getGameTimeDeltaPartialTick(false);
		// An ended beam expires 6 ticks after its last update and a live one after 16. For
		// example, a live beam updated at tick 100 is removed once `now` passes 116.
		EFFECTS.values().removeIf(v -> now - v.time > (v.p.ended() ? 6 : 16));
		if (EFFECTS.isEmpty() || !CloverFlagellumRenderTypes.ready())
			return;
		PoseStack pose = e.getPoseStack();
		pose.pushPose();
		pose.mulPose(e.getModelViewMatrix());
		mc.getMainRenderTarget().bindWrite(false);
		Matrix4f m = pose.last().pose();
		MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
		net.minecraft.client.renderer.RenderType type = CloverFlagellumRenderTypes.beam();
		VertexConsumer out = buf.getBuffer(type);
		Vec3 cam = e.getCamera().getPosition();
		// The clock uniform is in seconds within a 24000-tick cycle; `now` = 24100 gives 100 / 20
		// = 5.0.
		CloverFlagellumRenderTypes.shader().safeGetUniform("Clock").set((float) (now % 24000) / 20f);
		for (Effect v : CloverSharedInk.selected(EFFECTS.values(), item -> CloverSharedInk.select(item.p.owner()))) {
			boolean black = v.p.atrum();
			// Each atrum beam is drawn in its own batch with the atrum render type, and the
			// renderer switches back to `type` afterwards.
			if (black) {
				buf.endBatch(type);
				out = buf.getBuffer(CloverFlagellumRenderTypes.atrum());
			}
			// Interpolation fraction, capped at 1 once a full tick has passed since the update.
			double partial = Math.min(1, now - v.time);
			// An ended beam fades linearly over 6 ticks; 3 ticks after the update its alpha is
			// 0.5.
			float fade = v.p.ended() ? (float) Math.max(0, 1 - (now - v.time) / 6.0) : 1f;
			List<Vec3> points = v.p.points();
			for (int i = 1; i < points.size(); i++) {
				Vec3 a = points.get(i - 1), b = points.get(i);
				// Easing needs matching point counts; otherwise the new points are drawn as they
				// are.
				if (v.previous.size() == points.size()) {
					a = v.previous.get(i - 1).lerp(a, partial);
					b = v.previous.get(i).lerp(b, partial);
				}
				// Draws a thin opaque core tube, then a wider, fainter halo tube over the same
				// segment.
				tube(out, m, a.subtract(cam), b.subtract(cam), black ? .12 : .045, fade, black);
				tube(out, m, a.subtract(cam), b.subtract(cam), black ? .2 : .15, fade * (black ? .4f : .30f), black);
				// Draws a faint trail: a tube along the old segment plus one quad joining the old
				// segment to the new one.
				if (v.previous.size() == points.size()) {
					Vec3 pa = v.previous.get(i - 1).subtract(cam), pb = v.previous.get(i).subtract(cam);
					tube(out, m, pa, pb, black ? .12 : .08, fade * (black ? .22f : .12f), black);
					vertex(out, m, pa, 0, 0, fade * (black ? .18f : .07f), black);
					vertex(out, m, pb, 1, 0, fade * (black ? .18f : .07f), black);
					vertex(out, m, b.subtract(cam), 1, 1, fade * (black ? .18f : .07f), black);
					vertex(out, m, a.subtract(cam), 0, 1, fade * (black ? .18f : .07f), black);
				}
			}
			if (black) {
				buf.endBatch(CloverFlagellumRenderTypes.atrum());
				out = buf.getBuffer(type);
			}
		}
		buf.endBatch(type);
		pose.popPose();
	}

	/**
	 * Colour is cyan, with red 32 for atrum; alpha is scaled from 0–1 to 0–255.
	 */
	private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p, float u, float v, float alpha, boolean black) {
		out.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v)
				.setColor(black ? 32 : 0, 255, 255, (int) (alpha * 255f));
	}

	/**
	 * Builds a 12-sided open tube as 12 quads. Vertex k runs start/i, start/i+1, end/i+1, end/i. U
	 * goes from 0.04 to 0.94 along the tube and V from i/12 around it.
	 */
	private static void tube(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double r, float alpha, boolean black) {
		Vec3 d = b.subtract(a);
		// Skips segments shorter than about 0.003 (the square root of 1e-5), whose direction can't
		// be normalized reliably.
		if (d.lengthSqr() < 1.0E-5)
			return;
		Vec3 r1 = CloverScutumServerHandler.right(d.normalize());
		// `u1` is perpendicular to both `r1` and the axis, and with `r1` it forms the basis of the
		// ring.
		Vec3 u1 = r1.cross(d.normalize()).normalize();
		for (int i = 0; i < 12; i++)
			for (int k = 0; k < 4; k++) {
				double t = k >= 2 ? 1 : 0, aa = (double) (i + (k == 1 || k == 2 ? 1 : 0)) / 12 * Math.PI * 2;
				Vec3 p = a.add(d.scale(t)).add(r1.scale(Math.cos(aa) * r)).add(u1.scale(Math.sin(aa) * r));
				vertex(out, m, p, (float) (.04 + t * .9), (float) ((double) (i + (k == 1 || k == 2 ? 1 : 0)) / 12),
						alpha, black);
			}
	}
}
