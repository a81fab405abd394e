/*
 * Draws the Dancing Doll spell on the client as puppet strings from a caster's hands to a target's
 * limbs, and handles the spell's key input. Incoming payloads fill a map of active links keyed by
 * caster, and render events read it to draw the strings. A living-render hook records where a
 * linked target's arms and legs sit in model space, so the strings can end on the posed limbs. All
 * state resets when the client level changes or the player logs out.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverArrestingDarkWeave;
import net.ixnetix.network.CloverDancingDoll;
import net.ixnetix.network.CloverDancingDollPayload;
import net.ixnetix.network.CloverSpellUsePayload;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverDancingDollEffects {
	/**
	 * One active link: the latest payload, the tick its fade-in began, and the tick it expires.
	 */
	private record State(CloverDancingDollPayload p, long started, long until) {}
	/**
	 * Limb tip points in model space, in the order left arm, right arm, left leg, right leg, plus
	 * the game tick they were captured.
	 */
	private record Limbs(Vec3[] points, long time) {}
	private static final Map<UUID, State> STATES = new HashMap<>();
	private static final Map<UUID, Limbs> LIMBS = new HashMap<>();
	private static ClientLevel world;
	public static int renderedLinks, renderedCuffs;
	private static boolean held;
	public static int activeCount() { return STATES.size(); }

	/**
	 * Detects a fresh press by comparing with the previous call's held flag. It sends a spell-use
	 * packet only on that edge, and returns true on every call while the spell is selected and the
	 * player is either already casting or sneaking.
	 */
	public static boolean input(Minecraft mc, boolean down) {
		boolean pressed = down && !held;
		held = down;
		boolean linked = mc.player != null && mc.screen == null
				&& CloverDancingDoll.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell())
				&& (STATES.containsKey(mc.player.getUUID()) || mc.player.isShiftKeyDown());
		if (!linked) return false;
		if (pressed) PacketDistributor.sendToServer(new CloverSpellUsePayload(0, CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell(), 0));
		return true;
	}

	public static void handle(CloverDancingDollPayload p) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		// A payload from a different level must not reuse links or limbs from the old one.
		if (world != level) {
			world = level;
			STATES.clear();
			LIMBS.clear();
		}
		if (level == null) return;
		if (!p.active()) {
			STATES.remove(p.caster());
			return;
		}
		long now = level.getGameTime();
		State old = STATES.get(p.caster());
		// Keeping the old start time when the target is unchanged means a refresh extends the link
		// without replaying the fade-in. A new target restarts it.
		STATES.put(p.caster(), new State(p, old != null && old.p.target().equals(p.target()) ? old.started() : now, now + p.ticks()));
	}

	@SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		world = null;
		STATES.clear();
		LIMBS.clear();
		held = false;
	}

	/**
	 * Runs the part's own translate and rotate on an empty pose, then maps a point `length` along
	 * the part's local Y axis, giving the limb tip in model space.
	 */
	private static Vec3 point(ModelPart part, double length) {
		PoseStack pose = new PoseStack();
		part.translateAndRotate(pose);
		Vector3f position = pose.last().pose().transformPosition(new Vector3f(0.0F, (float) length, 0.0F));
		return new Vec3(position.x, position.y, position.z);
	}

	@SubscribeEvent public static void limbs(RenderLivingEvent.Post<?, ?> event) {
		// Limb capture only runs for entities that some active link targets.
		if (world == null || STATES.values().stream().noneMatch(state -> state.p.target().equals(event.getEntity().getUUID()))) return;
		if (event.getRenderer().getModel() instanceof HumanoidModel<?> model) LIMBS.put(event.getEntity().getUUID(), new Limbs(new Vec3[] { point(model.leftArm, 0.5), point(model.rightArm, 0.5), point(model.leftLeg, 0.625), point(model.rightLeg, 0.625) }, world.getGameTime()));
	}

	/**
	 * Works out the four string endpoints relative to the camera, in the same order as Limbs, so
	 * even indexes are left limbs. It uses limb tips captured under 2 ticks ago and falls back to
	 * fixed body proportions otherwise.
	 */
	private static Vec3[] ends(LivingEntity entity, Vec3 at, float partial) {
		Vec3 forward = Vec3.directionFromRotation(0.0F, Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot));
		Vec3 right = CloverArrestingDarkWeave.right(forward);
		Limbs cached = LIMBS.get(entity.getUUID());
		Vec3[] points = new Vec3[4];
		if (cached != null && world.getGameTime() - cached.time() < 2L) {
			double scale = entity.getBbHeight() / 1.8;
			for (int i = 0; i < 4; i++) {
				Vec3 point = cached.points()[i];
				// Model Y points down from about 1.5 blocks above the feet, and X and Z face
				// backward relative to the body. Each axis is therefore flipped and scaled by
				// height / 1.8. For example, a tip at model y 1.2 on a 1.8-tall body lands 0.3
				// above the feet.
				points[i] = at.add(right.scale(-point.x * scale)).add(0.0, (1.5 - point.y) * scale, 0.0).add(forward.scale(-point.z * scale));
			}
		} else {
			double width = entity.getBbWidth();
			// Fallback hands sit at 45% of the height and 0.6 widths to each side; feet sit 0.12
			// up and 0.25 widths out.
			points[0] = at.add(right.scale(-width * 0.6)).add(0.0, entity.getBbHeight() * 0.45, 0.0);
			points[1] = at.add(right.scale(width * 0.6)).add(0.0, entity.getBbHeight() * 0.45, 0.0);
			points[2] = at.add(right.scale(-width * 0.25)).add(0.0, 0.12, 0.0);
			points[3] = at.add(right.scale(width * 0.25)).add(0.0, 0.12, 0.0);
		}
		return points;
	}

	@SubscribeEvent public static void render(RenderLevelStageEvent event) {
		CloverSharedInk.groups(() -> renderSharedGroup(event));
	}

	private static void renderSharedGroup(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
		Minecraft mc = Minecraft.getInstance();
		if (world != mc.level) {
			world = mc.level;
			STATES.clear();
			LIMBS.clear();
		}
		if (world == null || !CloverThreadWebRenderTypes.ready() || CloverShaderCompatibility.shadowPass()) return;
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		double now = world.getGameTime() + partial;
		// Expiry happens here rather than on tick, so a link vanishes on the first frame past its
		// end tick.
		STATES.values().removeIf(state -> now >= state.until());
		LIMBS.values().removeIf(state -> world.getGameTime() - state.time() > 2L);
		PoseStack pose = event.getPoseStack();
		pose.pushPose();
		pose.mulPose(event.getModelViewMatrix());
		mc.getMainRenderTarget().bindWrite(false);
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		CloverThreadWebRenderTypes.time((float) now * 0.05F);
		CloverThreadMesh mesh = new CloverThreadMesh(buffers.getBuffer(CloverThreadWebRenderTypes.type()), pose.last().pose());
		Vec3 camera = event.getCamera().getPosition();
		for (State s : CloverSharedInk.selected(STATES.values(), item -> CloverSharedInk.select(item.p.caster()))) {
			CloverDancingDollPayload p = s.p();
			Entity caster = world.getEntity(p.casterEntity());
			Entity target = world.getEntity(p.targetEntity());
			// Checking the UUIDs as well as the entity ids skips a link whose numeric id now
			// points at a different entity.
			if (!(caster instanceof LivingEntity owner) || !(target instanceof LivingEntity body) || !owner.getUUID().equals(p.caster()) || !body.getUUID().equals(p.target()) || CloverYouBeGoneCloak.under(world, body.position())) continue;
			Vec3 from = owner.getPosition(partial).subtract(camera);
			Vec3 at = body.getPosition(partial).subtract(camera);
			Vec3 look = owner.getViewVector(partial);
			Vec3 right = CloverArrestingDarkWeave.right(Vec3.directionFromRotation(0.0F, owner.getYRot()));
			Vec3[] ends = ends(body, at, partial);
			// Fade ramps over the first 6 and the last 6 ticks of the link. For example, 3 ticks
			// after the start gives 0.5.
			float fade = (float) Math.clamp(Math.min((now - s.started()) / 6.0, (s.until() - now) / 6.0), 0.0, 1.0);
			for (int i = 0; i < 4; i++) {
				boolean left = i % 2 == 0;
				// Each hand sits 0.34 to the side, 58% of the caster's height up and 0.28 forward.
				// Within it, the four fingers spread by (i - 1.5) * 0.045, from -0.0675 to
				// +0.0675.
				Vec3 hand = from.add(right.scale(left ? -0.34 : 0.34)).add(0.0, owner.getBbHeight() * 0.58, 0.0).add(look.scale(0.28));
				Vec3 finger = hand.add(right.scale((i - 1.5) * 0.045));
				Vec3 end = ends[i];
				Vec3 last = finger;
				for (int j = 1; j <= 20; j++) {
					double t = j / 20.0;
					// The sine bow is zero at both ends and peaks mid-string. This gives a 0.045
					// sag and a small side sway only in the middle.
					double bow = Math.sin(t * Math.PI);
					Vec3 v = finger.lerp(end, t).add(0.0, -0.045 * bow, 0.0)
							.add(right.scale(Math.sin(now * 0.12 + j * 0.4 + i) * 0.012 * bow));
					mesh.strand(last, v, 0.013, fade);
					last = v;
				}
				last = null;
				double radius = (i < 2 ? 0.105 : 0.085) * Math.max(0.6, body.getBbHeight() / 1.8);
				// The cuff is a three-turn coil over 48 steps, rising 0.1 through the endpoint.
				// Arms get a 0.105 radius and legs 0.085, scaled by height / 1.8 but never below
				// 0.6 of that.
				for (int j = 0; j <= 48; j++) {
					double t = j / 48.0;
					double angle = t * Math.PI * 6.0;
					Vec3 v = end.add(Math.cos(angle) * radius, (t - 0.5) * 0.1, Math.sin(angle) * radius);
					if (last != null) mesh.strand(last, v, 0.014, fade);
					last = v;
				}
				renderedCuffs++;
			}
			renderedLinks++;
		}
		buffers.endBatch(CloverThreadWebRenderTypes.type());
		pose.popPose();
	}

	private CloverDancingDollEffects() {}
}
