/*
 * Client-side visuals for a rush state. An entity counts as rushing if it is a player for whom
 * CloverSeveringRush.active holds, a JackTheRipperEntity whose rushMode is 2, or any entity whose
 * persistent "severing_rush_until" tick lies in the future. While rushing, its model and the local
 * player's hand are hidden and the local player's movement input is zeroed. The client tick adds
 * short-lived slash quads around each rushing entity to the shared TRAILS list and prunes expired
 * ones. The render handler then draws the surviving slashes after the level, fading each one out
 * over LIFETIME ticks.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.ixnetix.entity.JackTheRipperEntity;
import net.ixnetix.network.CloverSeveringRush;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSeveringRushVisual {
	/**
	 * Slashes last 7 game ticks: the tick handler drops them once this age is reached, and the
	 * render handler fades their alpha to zero across it.
	 */
	private static final int LIFETIME = 7;
	/**
	 * pos is the world-space centre, axis and across are unit directions for the quad's long and
	 * short half-extents, and born is the game tick of creation.
	 */
	private record Slash(UUID caster, Vec3 pos, Vec3 axis, Vec3 across, float length, float width, long born) {}
	private static final List<Slash> TRAILS = new ArrayList<>();
	/**
	 * TRAILS is compared against this level by reference, so any level change, including a switch
	 * to null, discards stale slashes.
	 */
	private static ClientLevel trailLevel;
	/**
	 * Adds the UUID's low five bits (0 to 31) to game time, so entities reach beat % 8 == 6 on
	 * different ticks.
	 */
	private static long beat(Entity player) { return player.level().getGameTime() + (player.getUUID().getLeastSignificantBits() & 31L); }
	private static boolean hidden(Player player) { return CloverSeveringRush.active(player); }
	@SubscribeEvent(priority = EventPriority.HIGHEST) public static void hideCaster(RenderPlayerEvent.Pre e) { if (hidden(e.getEntity())) e.setCanceled(true); }
	@SubscribeEvent(priority = EventPriority.HIGHEST) public static void hideMob(RenderLivingEvent.Pre<?, ?> e) { if (e.getEntity().getPersistentData().getLong("severing_rush_until") > e.getEntity().level().getGameTime()) e.setCanceled(true); }
	@SubscribeEvent(priority = EventPriority.HIGHEST) public static void hands(RenderHandEvent e) { var player = Minecraft.getInstance().player; if (player != null && hidden(player)) e.setCanceled(true); }
	/**
	 * While the local player rushes, forward, strafe, jump, sneak and sprint are all cleared, so
	 * keyboard movement has no effect.
	 */
	@SubscribeEvent public static void input(MovementInputUpdateEvent e) { if (!CloverSeveringRush.active(e.getEntity())) return; Input input = e.getInput(); input.forwardImpulse = 0; input.leftImpulse = 0; input.jumping = false; input.shiftKeyDown = false; e.getEntity().setSprinting(false); }
	@SubscribeEvent public static void tick(ClientTickEvent.Post e) {
		Minecraft mc = Minecraft.getInstance();
		// This runs before the null check, so leaving a world empties the list.
		if (mc.level != trailLevel) { TRAILS.clear(); trailLevel = mc.level; }
		if (mc.level == null || mc.isPaused()) return;
		long now = mc.level.getGameTime();
		// For example, a slash born at tick 100 is removed at tick 107.
		TRAILS.removeIf(s -> now - s.born >= LIFETIME);
		for (var found : mc.level.entitiesForRendering()) {
			boolean rushing = found instanceof Player p ? CloverSeveringRush.active(p) : found instanceof JackTheRipperEntity jack && jack.rushMode() == 2;
			rushing |= found.getPersistentData().getLong("severing_rush_until") > now;
			// Players who are not rushing still get CloverSeveringRush.step called with false on
			// every tick.
			if (!rushing) { if (found instanceof Player pp) CloverSeveringRush.step(pp, false); continue; }
			// 9216 is 96 squared, so slashes spawn only within 96 blocks of the local player.
			if (mc.player == null || found.distanceToSqr(mc.player) > 9216) continue;
			// The seed mixes the UUID with game time, so one entity on one tick always produces
			// the same slashes.
			var random = new Random(found.getUUID().getLeastSignificantBits() ^ now * 341873128712L);
			// forward is a half-length yaw direction and right is its horizontal perpendicular.
			// Because of the 0.5 scale, the offsets below are halved.
			var forward = Vec3.directionFromRotation(0, found.getYRot()).scale(0.5);
			var right = new Vec3(forward.z, 0, -forward.x);
			for (int step = 0; step < 2; step++) {
				// sqrt skews radius toward 7.5 within 1.5 to 7.5. After the 0.5 scale, centres sit
				// 0.75 to 3.75 blocks out, shifted half a block back and 0.6 to 3.8 blocks up.
				double angle = random.nextDouble() * Math.PI * 2, radius = 1.5 + Math.sqrt(random.nextDouble()) * 6.0;
				var pos = found.position().add(0, 0.6 + random.nextDouble() * 3.2, 0).add(right.scale(Math.cos(angle) * radius)).add(forward.scale(Math.sin(angle) * radius - 1.0));
				// A uniform z together with a uniform azimuth gives a uniformly random unit
				// direction on the sphere.
				double z = random.nextDouble() * 2 - 1, rim = random.nextDouble() * Math.PI * 2, r = Math.sqrt(1 - z * z);
				var axis = new Vec3(r * Math.cos(rim), z, r * Math.sin(rim));
				// The code crosses with the X axis instead of up when axis is near vertical, so
				// the cross product cannot collapse to zero.
				var across = axis.cross(Math.abs(z) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
				// Rotates across about axis by a random roll. This stays a unit vector because
				// across is perpendicular to axis.
				double roll = random.nextDouble() * Math.PI * 2; across = across.scale(Math.cos(roll)).add(axis.cross(across).scale(Math.sin(roll)));
				// Lengths are 80% short (0.65 to 1.45), 16% medium (1.6 to 2.5) and 4% long (3.2
				// to 4.5). Width grows with length, so length 1.0 gives width 0.69.
				float bucket = random.nextFloat(); float length = bucket < 0.8F ? 0.65F + random.nextFloat() * 0.8F : bucket < 0.96F ? 1.6F + random.nextFloat() * 0.9F : 3.2F + random.nextFloat() * 1.3F, width = 0.45F + length * 0.24F;
				TRAILS.add(new Slash(found.getUUID(), pos, axis, across, length, width, now));
			}
			// On one tick in eight, a mirrored pair of long slashes is added, tilted up-left and
			// up-right, 1.9 blocks up and half a block behind the entity.
			if (beat(found) % 8 == 6) {
				var focus = found.position().add(0, 1.9, 0).add(forward.scale(-1)); for (int side : new int[] {-1, 1}) { var axis = right.scale(side * 0.85).add(0, 0.53, 0).normalize(); TRAILS.add(new Slash(found.getUUID(), focus, axis, forward.cross(axis).normalize(), 3.5F + random.nextFloat(), 0.95F, now)); }
			}
		}
	}
	@SubscribeEvent public static void render(RenderLevelStageEvent e) { CloverSharedInk.groups(() -> renderGroup(e)); }
	private static void renderGroup(RenderLevelStageEvent e) {
		// The event fires once per stage, so drawing happens only at AFTER_LEVEL.
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || TRAILS.isEmpty()) return;
		Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return;
		MultiBufferSource.BufferSource bufs = mc.renderBuffers().bufferSource(); RenderType type = CloverRenderTypes.demonSlasherCut(); VertexConsumer out = bufs.getBuffer(type);
		// Multiplying in the model-view matrix maps the camera-relative positions computed below
		// into view space.
		mc.getMainRenderTarget().bindWrite(false); e.getPoseStack().pushPose(); e.getPoseStack().mulPose(e.getModelViewMatrix()); Matrix4f pose = e.getPoseStack().last().pose();
		float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false); var camera = e.getCamera().getPosition();
		for (var slash : CloverSharedInk.selected(TRAILS, s -> CloverSharedInk.select(s.caster))) {
			// Including the partial tick makes the fade smooth between ticks. life falls from 1 to
			// 0 over LIFETIME.
			float age = mc.level.getGameTime() - slash.born + partial, life = Math.max(0, 1 - age / LIFETIME); if (life <= 0) continue;
			// In first person, slashes within about 0.89 blocks of the eye are skipped so they
			// cannot cover the screen.
			var pos = slash.pos.subtract(camera); if (mc.options.getCameraType().isFirstPerson() && pos.lengthSqr() < 0.8) continue;
			// Width shrinks to 70% and length grows from 82% to full within the first tick. Alpha
			// stays full until life reaches 2/3, so at age 3.5 life is 0.5 and alpha is 191.
			var side = slash.across.scale(slash.width * (0.7 + life * 0.3)); var axis = slash.axis.scale(slash.length * (0.82 + Math.min(age, 1) * 0.18)); int alpha = (int) (255.0 * Math.min(1.0, life * 1.5));
			vertex(out, pose, pos.subtract(axis).subtract(side), 0, 0, alpha); vertex(out, pose, pos.add(axis).subtract(side), 0, 1, alpha); vertex(out, pose, pos.add(axis).add(side), 1, 1, alpha); vertex(out, pose, pos.subtract(axis).add(side), 1, 0, alpha);
		}
		// This type's batch is flushed while the pushed pose is still in effect.
		bufs.endBatch(type); e.getPoseStack().popPose();
	}
	/**
	 * The vertex colour is white, so alpha alone carries the fade.
	 */
	private static void vertex(VertexConsumer out, Matrix4f pose, Vec3 pos, float u, float v, int alpha) { out.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z).setColor(255, 255, 255, alpha).setUv(u, v); }
}
