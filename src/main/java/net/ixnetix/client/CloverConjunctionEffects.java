/*
 * Drives the client side of the star magic's first spell: it turns held input into spell-use
 * packets and draws the sprites the server reports. Server payloads reach update, which keeps the
 * latest one per id with the game time it arrived and clears the table when the client level
 * changes. After the level has rendered, renderSharedGroup ages out old entries, picks the star
 * the player looks at, draws each entry according to its phase, and adds an aiming marker while
 * sneaking. The static level field is shared by update and rendering, so effects never outlive the
 * world they came from.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverConjunctionPayload;
import net.ixnetix.network.CloverSpellUsePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverConjunctionEffects {

	private static ClientLevel level;
	private static int starColor;
	private static boolean held;
	private static int inputTicks;

	/**
	 * Called with the spell button state each tick; it returns whether the star spell is selected,
	 * even when no packet is sent.
	 */
	public static boolean input(Minecraft minecraft, boolean down) {
		int star = CloverMagicData.findMagicType("star");
		boolean spell = CloverMagicClientState.activeMagicType() == star && CloverMagicClientState.selectedSpell() == 0;
		if (minecraft.player == null || minecraft.level == null) {
			held = false;
			return false;
		}
		boolean gameplay = spell && down && minecraft.player.isAlive();
		// A new press sends action 0 and resets the counter; while held, the counter goes 1, 2, 3,
		// 4 and action 1 goes out on every fourth tick.
		if (gameplay && !held) {
			inputTicks = 0;
			sendInput(0);
		} else if (gameplay && ++inputTicks % 4 == 0) {
			sendInput(1);
		}
		if (held && !gameplay) {
			// On release, action 2 goes out if the spell is still selected and no screen is open,
			// otherwise action 3.
			sendInput(spell && minecraft.screen == null ? 2 : 3);
		}
		held = gameplay;
		return spell;
	}

	private static void sendInput(int action) {
		PacketDistributor.sendToServer(new CloverSpellUsePayload(action, CloverMagicData.findMagicType("star"), 0, 0));
	}
	private record Effect(CloverConjunctionPayload p, long received) {}
	/**
	 * Latest payload per id, together with the game time it arrived; read and pruned only from the
	 * render path.
	 */
	private static final Map<UUID, Effect> EFFECTS = new HashMap<>();

	public static void update(CloverConjunctionPayload p) {
		// Star lights are updated before the level check, so they still see payloads that arrive
		// while no level is loaded.
		CloverStarLights.update("star", p.id(), List.of(p.position(), p.direction()), p.phase() == 0 || p.phase() == 2, p.phase() == 2 ? 18 : 25);
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null) {
			return;
		}
		if (level != minecraft.level) {
			EFFECTS.clear();
			level = minecraft.level;
		}
		// A negative phase removes the effect; any other phase replaces the stored one and
		// restarts its age.
		if (p.phase() < 0) {
			EFFECTS.remove(p.id());
		} else {
			EFFECTS.put(p.id(), new Effect(p, level.getGameTime()));
		}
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
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		// A level change clears all effects and skips this frame, so no stale positions are drawn.
		if (minecraft.level == null || minecraft.level != level) {
			EFFECTS.clear();
			level = minecraft.level;
			return;
		}
		double now = level.getGameTime() + e.getPartialTick().getGameTimeDeltaPartialTick(false);
		// Phases 2 and 4 expire 18 ticks after receipt and all others after 30; for example a
		// phase 0 entry received at tick 100 is dropped once now passes 130.
		EFFECTS.values().removeIf(v -> now - v.received > (v.p.phase() == 2 || v.p.phase() == 4 ? 18 : 30));
		if (!CloverConjunctionRenderTypes.ready()) {
			return;
		}
		PoseStack pose = e.getPoseStack();
		pose.pushPose();
		pose.mulPose(e.getModelViewMatrix());
		minecraft.getMainRenderTarget().bindWrite(false);
		Matrix4f m = pose.last().pose();
		MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		RenderType layer = CloverConjunctionRenderTypes.beam();
		VertexConsumer out = buffers.getBuffer(layer);
		// Time wraps at 24000 ticks and is turned into seconds, so at tick 24010 the clock reads
		// 10 / 20 = 0.5.
		CloverConjunctionRenderTypes.shader().safeGetUniform("Clock").set((float) (now % 24000.0) / 20.0f);
		Vec3 camera = e.getCamera().getPosition();
		Vec3 right = new Vec3(new Vector3f(1, 0, 0).rotate(e.getCamera().rotation()));
		Vec3 up = new Vec3(new Vector3f(0, 1, 0).rotate(e.getCamera().rotation()));
		UUID selected = null;
		// Only a star within about 10 degrees of the look direction (cosine over 0.985) can be
		// focused, and the closest match to the look line wins.
		double best = 0.985;
		if (minecraft.player != null) {
			for (Effect visible : CloverSharedInk.selected(EFFECTS.values(), v -> CloverSharedInk.select(v.p.owner()))) {
				if ((visible.p.phase() == 0
						|| visible.p.phase() == 3)
						&& visible.p.owner().equals(minecraft.player.getUUID())) {
					Vec3 d = visible.p.position().subtract(minecraft.player.getEyePosition());
					double dot = d.normalize().dot(minecraft.player.getLookAngle());
					// Stars within 1 block of the eye or more than 64 away are never focused.
					if (d.length() > 1 && d.length() <= 64 && dot > best) {
						best = dot;
						selected = visible.p.id();
					}
				}
			}
		}
		for (Effect visible : CloverSharedInk.selected(EFFECTS.values(), v -> CloverSharedInk.select(v.p.owner()))) {
			CloverConjunctionPayload p = visible.p;
			starColor = Math.floorMod(p.age(), 4);
			Vec3 a = p.position().subtract(camera);
			double age = now - visible.received;
			if (p.phase() == 3 || p.phase() == 4) {
				// Phases 3 and 4 use a different render type, so the beam batch is flushed first
				// and reopened after, which keeps draw order intact.
				buffers.endBatch(layer);
				RenderType ink = CloverScutumRenderTypes.atrum();
				VertexConsumer dark = buffers.getBuffer(ink);
				// A phase 4 sprite fades linearly to zero over 18 ticks and is drawn at both the
				// position and the direction point.
				float fade = p.phase() == 4 ? (float) Math.max(0, 1 - age / 18) : 1.0f;
				quad(dark, m, a, right, up, 1.05, 1.4, 224, fade);
				if (p.phase() == 4) {
					quad(dark, m, p.direction().subtract(camera), right, up, 1.05, 1.4, 224, fade);
				}
				buffers.endBatch(ink);
				out = buffers.getBuffer(layer);
			} else if (p.phase() == 0) {
				boolean focused = p.id().equals(selected);
				// Each star's hash code offsets its pulse phase so stars do not throb in step; the
				// size varies by 4.5 percent.
				double pulse = 1 + .045 * Math.sin(now * .07 + p.id().hashCode());
				quad(out, m, a, right, up, .95 * pulse, 1.25 * pulse, 0, focused ? 1 : .78f);
				quad(out, m, a, right, up, focused ? 1.9 : 1.5, focused ? 1.9 : 1.5, 128, focused ? .85f : .28f);
				for (int i = 0; i < 3; i++) {
					// Three motes sit 120 degrees apart on an ellipse 0.8 wide and 0.38 high that
					// turns with time.
					double angle = now * .025 + i * Math.PI * 2 / 3;
					Vec3 mote = a.add(right.scale(Math.cos(angle) * .8)).add(up.scale(Math.sin(angle) * .38));
					quad(out, m, mote, right, up, .1, .1, 0, .7f);
				}
			} else {
				// Any other phase draws a burst at both ends that grows with age, twelve sparks 30
				// degrees apart, and a beam joining the two ends.
				float fade = (float) Math.max(0, 1 - age / 18);
				Vec3 b = p.direction().subtract(camera);
				for (Vec3 source : List.of(a, b)) {
					quad(out, m, source, right, up, .65 + age * .18, 1.3 + age * .18, 128, fade);
					quad(out, m, source, right, up, 1.5 + age * .07, 2.5 + age * .07, 0, fade * fade);
					for (int i = 0; i < 12; i++) {
						double angle = i * Math.PI / 6;
						Vec3 star = source.add(right.scale(Math.cos(angle) * age * .11)).add(up.scale(Math.sin(angle) * age * .11));
						quad(out, m, star, right, up, .065, .065, 0, fade * .7f);
					}
				}
				Vec3 delta = b.subtract(a);
				Vec3 side = delta.cross(camera.subtract(p.position())).normalize();
				// When the view is nearly in line with the beam, the cross product is close to
				// zero, so camera up serves as the beam's width axis instead.
				if (side.lengthSqr() < .01) {
					side = up;
				}
				// A quad of half-width delta.length() * 0.5 centred on the midpoint and aimed
				// along the beam spans exactly from one end to the other.
				quad(out, m, a.add(delta.scale(.5)), delta.normalize(), side, delta.length() * .5, .045 + fade * .08, 255, fade * fade * .65f);
			}
		}
		// Aiming preview while sneaking with the star spell selected: a 32-block ray stops at
		// blocks, and a block hit moves the marker 1.1 blocks off the face.
		if (minecraft.player != null && minecraft.screen == null && minecraft.player.isShiftKeyDown() && CloverMagicClientState.activeMagicType() == CloverMagicData.findMagicType("star") && CloverMagicClientState.selectedSpell() == 0) {
			Vec3 eye = minecraft.player.getEyePosition();
			HitResult hit = level.clip(new ClipContext(eye, eye.add(minecraft.player.getLookAngle().scale(32)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player));
			Vec3 target = hit.getLocation();
			if (hit.getType() == HitResult.Type.BLOCK) {
				target = target.add(Vec3.atLowerCornerOf(((BlockHitResult) hit).getDirection().getNormal()).scale(1.1));
			}
			// While the player owns a phase 3 star, the marker uses the ink render type instead of
			// the beam layer.
			if (EFFECTS.values().stream().anyMatch(v -> v.p.phase() == 3 && v.p.owner().equals(minecraft.player.getUUID()))) {
				buffers.endBatch(layer);
				RenderType ink = CloverScutumRenderTypes.atrum();
				quad(buffers.getBuffer(ink), m, target.subtract(camera), right, up, .7, .7, 224, .7f);
				buffers.endBatch(ink);
				out = buffers.getBuffer(layer);
			} else {
				quad(out, m, target.subtract(camera), right, up, .7, .7, 128, .55f);
			}
		}
		buffers.endBatch(layer);
		pose.popPose();
	}

	/**
	 * Camera-facing sprite with half-width w and half-height h; corners go (0,0), (1,0), (1,1),
	 * (0,1) in UV order.
	 */
	private static void quad(VertexConsumer out, Matrix4f m, Vec3 c, Vec3 right, Vec3 up, double w, double h, int mode, float alpha) {
		for (int i = 0; i < 4; i++) {
			float u = i == 1 || i == 2 ? 1 : 0, v = i >= 2 ? 1 : 0;
			Vec3 p = c.add(right.scale((u * 2 - 1) * w)).add(up.scale((v * 2 - 1) * h));
			// Red holds mode and green holds starColor * 80, so star colours 0 to 3 give green 0,
			// 80, 160 or 240; alpha is the fade scaled to 0..255.
			out.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(mode, starColor * 80, 255, (int) (alpha * 255));
		}
	}
}
