/*
 * Runs the client side of the bone fangs spell. input() turns the use key into actions sent to the
 * server: 0 on press, 1 on every fourth held call, 2 on release, and 77 on an attack click while
 * any fangs state exists. update() keeps the newest payload for each owner, together with the
 * previous point set for interpolation, and spawns bone particles for newly broken branches. After
 * the level renders, each unbroken branch is drawn as tapered bone tubes, and states not updated
 * for 15 ticks are dropped. dart, rib and joint reuse the tube geometry for other renderers
 * without ending the batch. STATES is cleared on a level change or on logout.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverFangsHandler;
import net.ixnetix.network.CloverFangsPayload;
import net.ixnetix.network.CloverSpellUsePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverFangsEffects {
	/**
	 * Holds the latest payload, the points it replaced and the game time it arrived.
	 */
	private record State(CloverFangsPayload p, List<Vec3> previous, long received) {}
	private static final Map<UUID, State> STATES = new HashMap<>();
	/**
	 * held and attack store the previous call's key states for edge detection; ticks counts held
	 * calls; rendered becomes true once any fangs are drawn and is not reset in this class.
	 */
	private static ClientLevel level; private static boolean held, attack; private static int ticks; public static boolean rendered;
	/**
	 * Returns whether the bone spell is selected, not whether anything was sent.
	 */
	public static boolean input(Minecraft mc, boolean down) {
		if (mc.player == null || mc.level == null) { held = attack = false; return false; }
		boolean selected = CloverBoneSelected();
		boolean holding = selected && down && mc.player.isAlive();
		// ticks is not reset on release, so the first action 1 after a new press can come sooner
		// than four calls.
		if (holding && !held) send(0);
		else if (holding && ++ticks % 4 == 0) send(1);
		// Release is also sent when the selection changes or the player dies with the key still
		// down.
		if (held && !holding) send(2);
		held = holding;
		boolean clicking = mc.screen == null && mc.options.keyAttack.isDown();
		// Fires only on the rising edge of the attack key, with no screen open and at least one
		// state from any owner tracked.
		if (clicking && !attack && !STATES.isEmpty()) send(77);
		attack = clicking; return selected;
	}
	private static boolean CloverBoneSelected() { return "bone".equals(CloverMagicData.magicId(CloverMagicClientState.activeMagicType())) && CloverMagicClientState.selectedSpell() == 0; }
	private static void send(int action) { PacketDistributor.sendToServer(new CloverSpellUsePayload(action, CloverMagicData.findMagicType("bone"), 0, 0)); }
	public static void update(CloverFangsPayload p) {
		Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return;
		// Entering a new level drops the states left from the old one.
		if (level != mc.level) { STATES.clear(); level = mc.level; }
		State old = STATES.get(p.owner());
		if (old != null) {
			// a negative age ends the effect and shatters all six branches
			int mask = p.age() < 0 ? 0b111111 : p.broken() & ~old.p.broken();
			// 114 points are six branches of 19; points 1 to 12 of each branch emit three
			// particles each.
			for (int i = 0; i < 6; i++) if ((mask & 1<<i) != 0 && old.p.points().size() == 114)
				for (int j = 1; j < 13; j++) {
					Vec3 at = old.p.points().get(i*19+j);
					for (int k = 0; k < 3; k++) level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BONE_BLOCK.defaultBlockState()), at.x,at.y,at.z, (level.random.nextDouble()-.5)*.2,level.random.nextDouble()*.16,(level.random.nextDouble()-.5)*.2);
				}
		}
		// previous stores the last payload's points, not the interpolated ones, and received
		// restarts the blend and the timeout.
		if (p.age() < 0) STATES.remove(p.owner()); else STATES.put(p.owner(), new State(p, old == null ? p.points() : old.p.points(), level.getGameTime()));
	}
	@SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { STATES.clear(); level = null; held = attack = false; }
	@SubscribeEvent public static void render(RenderLevelStageEvent e) {
		CloverSharedInk.groups(() -> renderSharedGroup(e));
	}
	private static void renderSharedGroup(RenderLevelStageEvent e) {
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
		Minecraft mc = Minecraft.getInstance();
		// A level mismatch clears the states and skips this frame.
		if (mc.level == null || mc.level != level) { STATES.clear(); level = mc.level; return; }
		double now = level.getGameTime() + e.getPartialTick().getGameTimeDeltaPartialTick(false);
		// Drops any owner not updated for more than 15 ticks, including one whose removal packet
		// never came.
		STATES.values().removeIf(s -> now - s.received > 15);
		if (STATES.isEmpty() || !CloverBoneRenderTypes.ready()) return;
		// The model-view matrix is applied because vertices are sent camera-relative.
		PoseStack pose = e.getPoseStack(); pose.pushPose(); pose.mulPose(e.getModelViewMatrix());
		mc.getMainRenderTarget().bindWrite(false);
		RenderType type = CloverBoneRenderTypes.beam();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		VertexConsumer out = buffers.getBuffer(type);
		Matrix4f matrix = pose.last().pose(); Vec3 camera = e.getCamera().getPosition();
		for (State s : CloverSharedInk.selected(STATES.values(), state -> CloverSharedInk.select(state.p.owner()))) {
			CloverFangsPayload p = s.p; if (p.points().size() != 114) continue;
			// blend from the previous snapshot towards the latest one over two ticks
			double lerp = Math.clamp((now-s.received)/2.0,0,1); ArrayList<Vec3> points = new ArrayList<>();
			// With no usable previous set, the latest points are drawn directly.
			for (int i=0;i<114;i++) points.add(s.previous.size()==114 ? s.previous.get(i).lerp(p.points().get(i),lerp) : p.points().get(i));
			for (int branch=0;branch<6;branch++) if ((p.broken()&1<<branch)==0) {
				List<Vec3[]> segments = CloverFangsHandler.segments(points, branch);
				for (int j=0;j<segments.size();j++) {
					// Segments 0–11 taper from 1.0 to 0.725. From 12 on the factor cycles 0.7,
					// 0.6, 0.5, so j = 13 gives 0.6.
					Vec3[] line = segments.get(j); double taper = j < 12 ? 1.0 - j*0.025 : 0.7 - (j-12)%3*0.1; double radius = CloverFangsHandler.width(p.output())*taper;
					// These segments end in a point: bone runs to 83% of the line, and a cone
					// covers the rest.
					boolean pointed = j == 11 || j == 14 || j == 17;
					Vec3 end = pointed ? line[0].lerp(line[1], 0.83) : line[1];
					// For example, length 3 and radius 0.1 give ceil(3 / 1.4) = 3 pieces.
					int pieces = Math.max(1, (int)Math.ceil(line[0].distanceTo(end) / Math.max(1.4, radius * 7.0)));
					for (int bone=0; bone<pieces; bone++) {
						Vec3 a = line[0].lerp(end, (double)bone/pieces), b = line[0].lerp(end, (bone+1.0)/pieces);
						// Radius is capped at 18% of the piece length, so short pieces do not turn
						// into blobs.
						jointBone(out, matrix, camera, a, b, Math.min(radius, a.distanceTo(b)*0.18));
					}
					// The cone narrows from 0.65 of the radius to almost nothing.
					if (pointed) tube(out, matrix, camera, end, line[1], radius*0.65, 0.001, j);
				}
			}
			rendered = true;
		}
		// Only this type is flushed here; dart, rib and joint leave flushing to their caller.
		buffers.endBatch(type); pose.popPose();
	}
	/**
	 * Uses the event pose stack as it stands, so the caller must already have applied the view.
	 * The three tubes are a flaring tail to 22%, the shaft to 55%, then a tapering tip.
	 */
	public static void dart(RenderLevelStageEvent e, Vec3 tail, Vec3 tip, float radius) {
		Minecraft mc = Minecraft.getInstance(); RenderType type = CloverBoneRenderTypes.beam();
		VertexConsumer out = mc.renderBuffers().bufferSource().getBuffer(type); Matrix4f m = e.getPoseStack().last().pose(); Vec3 camera = e.getCamera().getPosition();
		tube(out, m, camera, tail, tail.lerp(tip, 0.22), radius * 0.55, radius, 0);
		tube(out, m, camera, tail.lerp(tip, 0.22), tail.lerp(tip, 0.55), radius, radius * 0.70, 1);
		tube(out, m, camera, tail.lerp(tip, 0.55), tip, radius * 0.70, 0.001, 2);
	}
	private static void jointBone(VertexConsumer out, Matrix4f m, Vec3 camera, Vec3 a, Vec3 b, double radius) {
		// t places the rings along the segment and r scales their radii: knobs of full radius at
		// 13% and 87%, a 0.48 waist in the middle, and closed ends.
		double[] t = {0.025, 0.060, 0.130, 0.240, 0.400, 0.600, 0.760, 0.870, 0.940, 0.975};
		double[] r = {0.000, 0.840, 1.000, 0.650, 0.480, 0.480, 0.650, 1.000, 0.840, 0.000};
		for (int i = 0; i < t.length - 1; i++) tube(out, m, camera, a.lerp(b, t[i]), a.lerp(b, t[i+1]), radius*r[i], radius*r[i+1], 10);
	}
	public static void rib(RenderLevelStageEvent e, Vec3 a, Vec3 b, double ra, double rb) {
		Minecraft mc = Minecraft.getInstance(); RenderType type = CloverBoneRenderTypes.beam();
		tube(mc.renderBuffers().bufferSource().getBuffer(type), e.getPoseStack().last().pose(), e.getCamera().getPosition(), a, b, ra, rb, 0);
	}
	public static void joint(RenderLevelStageEvent e, Vec3 a, Vec3 b, double radius) {
		Minecraft mc = Minecraft.getInstance(); RenderType type = CloverBoneRenderTypes.beam();
		jointBone(mc.renderBuffers().bufferSource().getBuffer(type), e.getPoseStack().last().pose(), e.getCamera().getPosition(), a, b, radius);
	}
	/**
	 * Shared by tube and vertex; it keeps its last value, starting full bright, when no level is
	 * loaded.
	 */
	private static int boneLight = LightTexture.FULL_BRIGHT;
	private static void tube(VertexConsumer out, Matrix4f matrix, Vec3 camera, Vec3 a, Vec3 b, double ra, double rb, int joint) {
		// Near-zero lengths are skipped, which also avoids normalising a zero vector.
		Vec3 d = b.subtract(a); if (d.lengthSqr() < 1.0e-5) return;
		ClientLevel level = Minecraft.getInstance().level;
		// Light is sampled in the block at the tube's midpoint.
		if (level != null) boneLight = LevelRenderer.getLightColor(level, BlockPos.containing(a.lerp(b, 0.5)));
		// Crossing with the x axis when dir is near vertical keeps side from collapsing to zero.
		Vec3 dir = d.normalize(), side = dir.cross(Math.abs(dir.y) > .9 ? new Vec3(1,0,0) : new Vec3(0,1,0)).normalize(), up = dir.cross(side).normalize();
		// Eight quads of 45° each go around the circumference.
		for (int k = 0; k < 8; k++) {
			double aa = k*Math.PI/4, bb = (k+1)*Math.PI/4, mid = (aa + bb) / 2;
			Vec3 na = side.scale(Math.cos(aa)).add(up.scale(Math.sin(aa))), nb = side.scale(Math.cos(bb)).add(up.scale(Math.sin(bb)));
			// joint segments get a slightly flattened cross-section
			double fa = joint == 10 ? 1.0 + 0.28 * Math.cos(aa * 2.0) : 1.0;
			// The factor runs from 1.28 at angles 0 and π to 0.72 at π/2, giving an oval
			// cross-section.
			double fb = joint == 10 ? 1.0 + 0.28 * Math.cos(bb * 2.0) : 1.0;
			// One normal per quad, taken at its mid angle and tilted along dir by the cone slope
			// (ra - rb) / length.
			Vec3 normal = side.scale(Math.cos(mid)).add(up.scale(Math.sin(mid))).add(dir.scale((ra - rb) / d.length())).normalize();
			// u runs around the circumference in eighths, and v is 0 at a and 1 at b.
			vertex(out, matrix, a.add(na.scale(ra*fa)).subtract(camera), normal, k/8f, 0); vertex(out, matrix, b.add(na.scale(rb*fa)).subtract(camera), normal, k/8f, 1);
			vertex(out, matrix, b.add(nb.scale(rb*fb)).subtract(camera), normal, (k+1)/8f, 1); vertex(out, matrix, a.add(nb.scale(ra*fb)).subtract(camera), normal, (k+1)/8f, 0);
		}
	}
	/**
	 * Opaque white with no overlay, so the shader and texture decide the look.
	 */
	private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p, Vec3 n, float u, float v) { out.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setColor(255,255,255,255).setUv(u,v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(boneLight).setNormal((float)n.x,(float)n.y,(float)n.z); }
}
