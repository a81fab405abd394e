/*
 * Receives gravity payloads and draws their effects after the level renders. update passes phases
 * 0 and 8 to CloverBoulderEffects and phases 5 and 6 to CloverSingularityEffects. Other phases are
 * stored by id with their arrival game time, removed on a negative age, and cleared on a level
 * change. Each render prunes stale entries, then draws each entry passed by
 * CloverSharedInk.selected according to its phase. Phase 1 becomes a ground field with falling
 * streaks, and phase 7 becomes block fragments gathering into a gladiator mesh.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverGravityPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverGravityEffects {
	private record State(CloverGravityPayload p, long received) {
	}

	private static final Map<UUID, State> EFFECTS = new HashMap<>();
	private static ClientLevel level;

	/**
	 * True while the local player owns a phase 4 entry received no more than 25 ticks ago in the
	 * cached level.
	 */
	public static boolean localFlightActive() {
		Minecraft mc = Minecraft.getInstance();
		return mc.player != null && mc.level == level && EFFECTS.values().stream()
				.anyMatch(s -> s.p.phase() == 4 && s.p.owner().equals(mc.player.getUUID())
						&& level.getGameTime() - s.received <= 25);
	}

	/**
	 * One bit per phase received, so phase 7 sets 1 << 7 = 128; cleared only on logout.
	 */
	public static int seenMask;

	public static void update(CloverGravityPayload p) {
		if (p.phase() == 0 || p.phase() == 8) {
			CloverBoulderEffects.update(p);
			seenMask |= 1 << p.phase();
			return;
		}
		if (p.phase() == 6 || p.phase() == 5) {
			CloverSingularityEffects.update(p);
			seenMask |= 1 << p.phase();
			return;
		}
		ClientLevel l = Minecraft.getInstance().level;
		if (l == null) {
			return;
		}
		if (l != level) {
			EFFECTS.clear();
			level = l;
		}
		if (p.age() < 0) {
			EFFECTS.remove(p.id());
		} else {
			EFFECTS.put(p.id(), new State(p, l.getGameTime()));
			seenMask |= 1 << p.phase();
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
		EFFECTS.clear();
		level = null;
		seenMask = 0;
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent e) {
		CloverSharedInk.groups(() -> renderSharedGroup(e));
	}

	private static void renderSharedGroup(RenderLevelStageEvent e) {
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || level != mc.level) {
			EFFECTS.clear();
			level = mc.level;
			return;
		}
		double now = level.getGameTime() + e.getPartialTick().getGameTimeDeltaPartialTick(false);
		// Phase 7 entries last 8 ticks after arrival and all others last 25, measured with the
		// fractional time.
		EFFECTS.values().removeIf(s -> now - s.received > (s.p.phase() == 7 ? 8 : 25));
		if (EFFECTS.isEmpty()) {
			return;
		}
		PoseStack pose = e.getPoseStack();
		pose.pushPose();
		pose.mulPose(e.getModelViewMatrix());
		mc.getMainRenderTarget().bindWrite(false);
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		RenderType type = RenderType.debugQuads();
		buffers.getBuffer(type);
		Matrix4f matrix = pose.last().pose();
		Vec3 camera = e.getCamera().getPosition();
		for (State state : CloverSharedInk.selected(EFFECTS.values(), item -> CloverSharedInk.select(item.p.owner()))) {
			CloverGravityPayload p = state.p;
			// Extrapolates at most 2 ticks: payload age 10 received 5 ticks ago gives 12.
			double age = p.age() + Math.min(2, now - state.received);
			Vec3 pos = p.position();
			Vec3 dir = p.direction().normalize();
			// Phases 0 and 6 past age 8 drift forward between updates, up to 1.5 or 0.55 blocks
			// per tick.
			if ((p.phase() == 0 || p.phase() == 6) && p.age() > 8) {
				pos = pos.add(dir.scale(Math.min(1, now - state.received) * (p.phase() == 0 ? 1.5 : 0.55)));
			}
			Mesh mesh = new Mesh(buffers, matrix, camera);
			switch (p.phase()) {
				case 0 -> {
					mesh.sphere(pos, 0.48, 0x49404F, 1.0);
					mesh.ring(pos, 0.67, age * 0.1, 0xBA61F4, 0.9, false);
					for (int i = 0; i < 3; i++) {
						mesh.ring(pos.subtract(dir.scale(i * 0.35)), 0.35 - i * 0.08, age * 0.1, 0x6C32B2, 0.4, false);
					}
				}
				case 1 -> {
					// grow reaches 1 at age 12; fade starts 12 ticks before age 200, so age 194
					// gives 0.5.
					double grow = Math.min(1, age / 12);
					double fade = Math.min(1, (200 - age) / 12);
					Vec3 ground = pos.add(0, 0.07, 0);
					mesh.ring(ground, 20 * grow, 0, 0xA265CD, 0.65 * fade, true);
					if (age < 24) {
						// A brighter ring expands 1.1 blocks per tick up to 20 while fading to
						// nothing by age 24.
						mesh.ring(ground, Math.min(20, age * 1.1), 0, 0xE0BBFF, (1 - age / 24) * 0.8, true);
					}
					for (int band = 0; band < 3; band++) {
						// Three bands sink from height 5 to 0 and wrap, spaced 1.7 blocks apart.
						double h = 5 - (age * 0.13 + band * 1.7) % 5;
						mesh.ring(ground.add(0, h, 0), 20 * grow, 0, 0x50246B, 0.13 * fade, true);
					}
					// Falling streaks spread over the field on a golden-angle spiral
					for (int i = 0; i < 48; i++) {
						double a = i * 2.399;
						// Square-root spacing spreads the streaks evenly: radius 2 for i = 0,
						// about 19.5 for i = 47.
						double r = 2 + Math.sqrt(i / 48.0) * 17.7;
						double h = 5 - (age * 0.23 + i * 0.79) % 5;
						Vec3 at = ground.add(Math.cos(a) * r, h, Math.sin(a) * r);
						mesh.line(at.add(0, 0.65, 0), at, 0.022, 0x8B52A9, 0.32 * grow * fade);
					}
					if (age >= 12) {
						// The 20-block box is narrowed to a 20-block radius around the payload
						// position, excluding the owner.
						for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
								new AABB(pos, pos).inflate(20),
								t -> t.isAlive() && !t.getUUID().equals(p.owner()) && t.distanceToSqr(p.position()) < 400)) {
							Vec3 foot = target.getPosition(e.getPartialTick().getGameTimeDeltaPartialTick(false));
							mesh.ring(foot.add(0, 0.06, 0), target.getBbWidth() * 0.7 + 0.2, 0, 0x40164E, 0.8 * fade, true);
							for (int i = 0; i < 5; i++) {
								double a = i * Math.PI * 2 / 5;
								double h = (age * 0.17 + i * 0.31) % 1.6;
								Vec3 at = foot.add(Math.cos(a) * 0.5, h, Math.sin(a) * 0.5);
								mesh.line(at.add(0, 0.55, 0), at, 0.04, 0xC993DF, 0.65 * fade);
							}
						}
					}
				}
				case 5 -> {
					// direction is not normalized, so its length sets the span; rings fade out by
					// age 12.
					Vec3 end = pos.add(p.direction());
					for (int i = 0; i < 8; i++) {
						Vec3 at = pos.lerp(end, i / 7.0).add(0, 1, 0);
						mesh.ring(at, 0.5, age * 0.1 + i, 0xB96CF2, Math.max(0, 1 - age / 12) * 0.6, false);
					}
				}
				case 7 -> {
					float formation = (float) Math.clamp(age / 30, 0, 1);
					if (age < 30) {
						// Block fragments are pulled in along an arc and shrink as they arrive
						double gather = Math.clamp(age / 26, 0, 1);
						double smooth = gather * gather * (3 - 2 * gather);
						for (int i = 0; i < p.fragments().size(); i++) {
							CloverGravityPayload.Fragment fragment = p.fragments().get(i);
							Vec3 source = Vec3.atCenterOf(fragment.pos());
							Vec3 rock = source.lerp(pos, smooth).add(0, Math.sin(gather * Math.PI) * 1.7, 0);
							double spin = age * 0.15 + i;
							pose.pushPose();
							Vec3 at = rock.subtract(camera);
							pose.translate(at.x, at.y, at.z);
							pose.mulPose(Axis.YP.rotation((float) spin));
							pose.mulPose(Axis.ZP.rotation((float) (spin * 0.6)));
							// Never below 0.025, and height flattens by up to 70% as formation
							// completes.
							float shrink = (float) Math.max(0.025, 1 - smooth);
							pose.scale(shrink, shrink * (1 - 0.7F * formation), shrink);
							pose.translate(-0.5, -0.5, -0.5);
							mc.getBlockRenderer().renderSingleBlock(Block.stateById(fragment.state()), pose, buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
							pose.popPose();
							if (age > 6) {
								mesh.line(rock, pos, 0.014, 0xAE70DE, (1 - gather) * 0.55);
							}
						}
						for (int i = 0; i < 3; i++) {
							mesh.ring(pos, (1 - formation) * 1.3 + 0.15, age * 0.12 + i, 0xAF68DB, 0.55, false);
						}
					}
					// Appears at age 12 at 0.4 of p.scale(), reaching full size at age 30.
					if (age >= 12) {
						pose.pushPose();
						Vec3 at = pos.subtract(camera);
						pose.translate(at.x, at.y, at.z);
						// Aims the model's +Y along dir: the pitch tips +Y toward +Z by the angle
						// from vertical, then the yaw swings it horizontally.
						pose.mulPose(Axis.YP.rotation((float) Math.atan2(dir.x, dir.z)));
						pose.mulPose(Axis.XP.rotation((float) (Math.PI / 2 - Math.asin(dir.y))));
						float size = p.scale() * Math.max(0.1f, formation);
						pose.scale(size, size, size);
						pose.translate(-0.5, -0.8, -0.4);
						CloverGladiatorMesh.render(pose, buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
						pose.popPose();
					}
				}
			}
		}
		buffers.endBatch();
		pose.popPose();
	}

	/**
	 * Every primitive becomes camera-relative debugQuads vertices; colors are 0xRRGGBB.
	 */
	private record Mesh(MultiBufferSource.BufferSource buffers, Matrix4f matrix, Vec3 camera) {
		void vertex(Vec3 p, int color, double alpha) {
			p = p.subtract(camera);
			buffers.getBuffer(RenderType.debugQuads()).addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
					.setColor(color >> 16 & 255, color >> 8 & 255, color & 255, (int) (255 * Math.clamp(alpha, 0, 1)));
		}

		// A camera-facing quad from a to b
		void line(Vec3 a, Vec3 b, double width, int color, double alpha) {
			// side is perpendicular to the segment and the view ray, so the quad, 2 * width
			// across, faces the camera.
			Vec3 side = b.subtract(a).cross(camera.subtract(a)).normalize().scale(width);
			vertex(a.subtract(side), color, alpha);
			vertex(b.subtract(side), color, alpha);
			vertex(b.add(side), color, alpha);
			vertex(a.add(side), color, alpha);
		}

		void ring(Vec3 p, double radius, double phase, int color, double alpha, boolean horizontal) {
			// 64 steps of pi/32 close the circle; upright rings lie in the x-y plane with a
			// quarter-radius z wobble.
			for (int i = 0; i < 64; i++) {
				double a = i * Math.PI / 32 + phase;
				double b = (i + 1) * Math.PI / 32 + phase;
				Vec3 v = horizontal ? new Vec3(Math.cos(a) * radius, 0, Math.sin(a) * radius)
						: new Vec3(Math.cos(a) * radius, Math.sin(a) * radius, Math.sin(a * 2 + phase) * radius * 0.25);
				Vec3 w = horizontal ? new Vec3(Math.cos(b) * radius, 0, Math.sin(b) * radius)
						: new Vec3(Math.cos(b) * radius, Math.sin(b) * radius, Math.sin(b * 2 + phase) * radius * 0.25);
				line(p.add(v), p.add(w), radius > 0.8 ? 0.035 : 0.022, color, alpha);
			}
		}

		void sphere(Vec3 p, double r, int color, double alpha) {
			// 8 latitude bands from top to bottom times 16 longitude steps give 128 quads.
			for (int j = 0; j < 8; j++) {
				for (int i = 0; i < 16; i++) {
					for (int k = 0; k < 4; k++) {
						double a = (i + (k == 1 || k == 2 ? 1 : 0)) * Math.PI / 8;
						double b = (j + (k >= 2 ? 1 : 0)) * Math.PI / 8;
						vertex(p.add(Math.cos(a) * Math.sin(b) * r, Math.cos(b) * r, Math.sin(a) * Math.sin(b) * r), color, alpha);
					}
				}
			}
		}
	}
}
