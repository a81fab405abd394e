/*
 * Handles possession, where this client steers another body, and the opposite case, where this
 * client's own player is held. Server payloads arrive through status, which stores the possessed
 * body's spell and mana details with the tick they came in, and receive, which records the
 * controlled body and any held players. check keeps that state current: it clears everything on a
 * level change and expires the controller after 20 silent ticks and held bodies after 8. Event
 * handlers then send input to the server, freeze local movement, move the camera to the controlled
 * body and pin a held player in place. The HUD methods and render read the stored state to draw
 * mana bars, cast progress and glowing marks on possessed bodies.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.init.IxnetixModKeyMappings;
import net.ixnetix.network.CloverFinralGatePayload;
import net.ixnetix.network.CloverPuppetControlPayload;
import net.ixnetix.network.CloverPuppetStatusPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverPuppetBloodflowClient {
	// Selected spell of the possessed body, as sent by the server.
	private static String selectedSpell = "";
	// Possessed body status, supplied by the server.
	private static String spellDetails = ""; private static String bodyMagic = "";
	/**
	 * Countdowns such as remaining and castRemaining are snapshots taken at statusAt and are aged
	 * by comparing with the current game time, not by ticking down.
	 */
	private static int remaining, castRemaining, castTotal, bodyMana, bodyMaximum, chargeTicks;
	private static boolean bodyAntiMagic;
	private static double output, outputCap;
	private static long statusAt;

	// The owner's magic resource, as sent by the server.
	public static int ownerMana, ownerMaximum, ownerMagic;
	public static void status(CloverPuppetStatusPayload p) {
		// "avatar_victim" is a notice that this player is controlled, where spell holds the
		// controller's name and remaining the duration in ticks; "avatar_owner" instead carries
		// the owner's resources, with spell parsed as a number that falls back to 0.
		if (p.magic().equals("avatar_victim")) { CloverPuppetAvatarClient.controlled(p.spell(), p.remaining()); return; }
		if (p.magic().equals("avatar_owner")) { try { ownerMagic = Integer.parseInt(p.spell()); } catch (NumberFormatException ignored) { ownerMagic = 0; } ownerMana = p.mana(); ownerMaximum = p.maximum(); return; }
		// Any other magic value is the possessed body's own status, and statusAt records its
		// arrival so the derived countdowns can age from it.
		selectedSpell = p.spell(); bodyMagic = p.magic(); remaining = p.remaining(); spellDetails = p.details(); castRemaining = p.castRemaining(); castTotal = p.castTotal(); bodyMana = p.mana(); bodyMaximum = p.maximum(); bodyAntiMagic = p.antiMagic(); chargeTicks = p.chargeTicks(); output = p.output(); outputCap = p.outputCap(); var l = net.minecraft.client.Minecraft.getInstance().level; statusAt = l == null ? 0 : l.getGameTime();
	}
	public static String magicName() { return bodyMagic; } public static int bodyMana() { return bodyMana; } public static int bodyMaximum() { return bodyMaximum; } public static int chargeTicks() { return chargeTicks; } public static double output() { return output; }
	public static void renderMana(GuiGraphics g, int x, int y, int w, int h) {
		// A player who has an avatar body sees the shared magic state as "Puppet Mana", 90 pixels
		// to the right of the given position.
		if (CloverPuppetAvatarClient.localBody() != null) { var mc = net.minecraft.client.Minecraft.getInstance(); int bx = x + 90; CloverResourceBarRenderer.drawVertical(g, bx, y, w, h, (float)net.ixnetix.client.CloverMagicClientState.mana() / Math.max(1, net.ixnetix.client.CloverMagicClientState.maxMana())); g.drawString(mc.font, "Puppet Mana", bx, y - 11, 0xFF69F09A, true); g.drawString(mc.font, net.ixnetix.client.CloverMagicClientState.resourceText(), bx + w + 6, y + h - 10, 0xFFB9F5D1, true); return; }
		// The bar is shifted right by the resource text width plus 26, at least 70 pixels, so it
		// clears that text; a zero or negative maximum draws an empty bar, and anti-magic turns it
		// red.
		if (!possessing()) return; var mc = net.minecraft.client.Minecraft.getInstance(); int bx = x + Math.max(70, mc.font.width(net.ixnetix.client.CloverMagicClientState.resourceText()) + 26); CloverResourceBarRenderer.drawVertical(g, bx, y, w, h, bodyMaximum <= 0 ? 0 : (float)bodyMana / bodyMaximum, bodyAntiMagic, bodyAntiMagic ? 0xE3233C : 0x69F09A); g.drawString(mc.font, bodyAntiMagic ? "Possessed Anti-Magic" : "Possessed Mana", bx - 1, y - 11, 0xFF69F09A, true); g.drawString(mc.font, bodyMana + "/" + bodyMaximum, bx + w + 6, y + h - 10, 0xFFB9F5D1, true);
	}
	public static String details() { return spellDetails; }
	public static void renderCast(GuiGraphics g) {
		var mc = net.minecraft.client.Minecraft.getInstance();
		// Ticks left are the stored remaining minus the ticks since statusAt, never below 0: with
		// castRemaining 20 sent at tick 100 and now tick 105, left is 15, and with castTotal 30
		// the bar shows 15 of 30.
		if (!possessing()) return; if (mc.level == null) return; int left = Math.max(0, castRemaining - (int)(mc.level.getGameTime() - statusAt));
		// While charging, the output and cap multipliers are printed instead of the cast bar.
		if (chargeTicks > 0) g.drawCenteredString(mc.font, String.format(Locale.ROOT, "%.2fx / %.2fx", output, outputCap), g.guiWidth() / 2, g.guiHeight() / 2 + 18, 0xFFE8FBFF);
		else if (left > 0) CloverSpellCastClientState.renderCharge(g, mc, castTotal - left, castTotal);
	}
	public static String selectedSpell() { return selectedSpell.isEmpty() ? "Controlling body" : selectedSpell; }
	/**
	 * Ages the stored remaining the same way renderCast does, clamped at 0, and gives 0 with no
	 * level.
	 */
	public static int remaining() { var l = net.minecraft.client.Minecraft.getInstance().level; return l == null ? 0 : Math.max(0, remaining - (int)(l.getGameTime() - statusAt)); }

	private record State(CloverFinralGatePayload packet, long tick) {}
	// Possessed players' bodies keyed by player id, with the latest position packet.
	private static final Map<UUID, State> BODIES = new HashMap<>();
	/**
	 * controller is set only while this client steers a body; since check clears it on any level
	 * change, possessing returning true also means a level exists.
	 */
	private static Object world; private static State controller;

	private static void check() {
		var level = Minecraft.getInstance().level;
		if (world != level) { restore(); world = level; BODIES.clear(); controller = null; }
		// The controller must be refreshed within 20 ticks or possession ends, and the camera is
		// handed back.
		if (level != null && controller != null && level.getGameTime() - controller.tick > 20) { controller = null; restore(); }
		if (level != null) BODIES.values().removeIf(s -> level.getGameTime() - s.tick > 8);
	}

	public static void receive(CloverFinralGatePayload p) {
		// 17/-17: this client starts/stops controlling a body; 16/-16: a player's body is held or released.
		check();
		var mc = Minecraft.getInstance();
		// Kinds 17 and 16 need a level to stamp the time; with no level they are ignored.
		if (p.kind() == -17) { controller = null; restore(); }
		else if (p.kind() == 17 && mc.level != null) controller = new State(p, mc.level.getGameTime());
		else if (p.kind() == -16) BODIES.remove(p.id());
		else if (p.kind() == 16 && mc.level != null) BODIES.put(p.id(), new State(p, mc.level.getGameTime()));
	}

	/**
	 * Non-null when this client's own player is currently held as a body.
	 */
	private static State local() { check(); var p = Minecraft.getInstance().player; return p == null ? null : BODIES.get(p.getUUID()); }
	@SubscribeEvent
	public static void movement(MovementInputUpdateEvent e) {
		// Forward this client's input to the possessed body.
		// Flag bits: 1 jump, 2 attack, 4 use spell, 8 switch spell, 16 sneak, 32 dash, 64 sprint, 128 sneak+use.
		if (possessing()) {
			var mc = Minecraft.getInstance(); var i = e.getInput();
			// Each key adds one bit: jump plus sprint gives 1 | 64 = 65, and sneaking while using
			// a spell gives 16 | 4 | 128 = 148.
			int flags = (i.jumping ? 1 : 0) | (mc.options.keyAttack.isDown() ? 2 : 0) | (IxnetixModKeyMappings.USE_SPELL.isDown() ? 4 : 0) | (IxnetixModKeyMappings.SWITCH_SPELL.isDown() ? 8 : 0) | (i.shiftKeyDown ? 16 : 0) | (i.shiftKeyDown && IxnetixModKeyMappings.USE_SPELL.isDown() ? 128 : 0) | (IxnetixModKeyMappings.DASH.isDown() ? 32 : 0) | (mc.options.keySprint.isDown() ? 64 : 0);
			// With a screen open, movement and flags are sent as zero, but yaw and pitch still go
			// to the server.
			PacketDistributor.sendToServer(new CloverPuppetControlPayload(mc.screen == null ? i.forwardImpulse : 0, mc.screen == null ? i.leftImpulse : 0, e.getEntity().getYRot(), e.getEntity().getXRot(), mc.screen == null ? flags : 0));
		}
		// Both a possessing and a held player lose all local movement, jumping, sneaking and
		// sprinting, so their own player stands still.
		if (local() == null && !possessing()) return; var i = e.getInput();
		i.forwardImpulse = 0; i.leftImpulse = 0; i.up = i.down = i.left = i.right = false; i.jumping = false; i.shiftKeyDown = false; e.getEntity().setSprinting(false);
	}

	@SubscribeEvent
	public static void interact(InputEvent.InteractionKeyMappingTriggered e) {
		// Block vanilla attack/use while possessing or being possessed.
		if (local() != null || possessing()) { e.setCanceled(true); e.setSwingHand(false); }
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post e) {
		check(); var mc = Minecraft.getInstance();
		// The first camera switch records the old camera, so restore knows a switch happened; the
		// camera is set again each tick in case something resets it.
		if (possessing() && mc.level.getEntity(controller.packet.age()) instanceof LivingEntity body) { if (oldCamera == null) oldCamera = mc.getCameraEntity(); mc.setCameraEntity(body); }
		var s = local(); if (s == null) return;
		// A held player is put back at the position from the latest packet, with zero velocity,
		// each tick.
		var p = Minecraft.getInstance().player; p.setPos(s.packet.position()); p.setDeltaMovement(Vec3.ZERO);
	}

	/**
	 * The controlled body's entity id is taken from the packet's age field; the result is null if
	 * that entity is missing or not living.
	 */
	public static LivingEntity body() { var mc = Minecraft.getInstance(); return possessing() && mc.level != null && mc.level.getEntity(controller.packet.age()) instanceof LivingEntity b ? b : null; }

	public static boolean possessing() { check(); return controller != null; }

	private static Entity oldCamera;
	/**
	 * oldCamera only marks that a switch happened; the camera always goes back to the local
	 * player, not to the entity it holds.
	 */
	private static void restore() { selectedSpell = ""; remaining = 0; var mc = Minecraft.getInstance(); if (oldCamera != null) { mc.setCameraEntity(mc.player); oldCamera = null; } }
	@SubscribeEvent
	public static void angles(ViewportEvent.ComputeCameraAngles e) { var mc = Minecraft.getInstance(); if (possessing() && mc.player != null) { e.setYaw(mc.player.getYRot()); e.setPitch(mc.player.getXRot()); } }

	public static void render(VertexConsumer out, Matrix4f m, CloverFinralGatePayload p, Vec3 camera, float partial) {
		// Glowing eyes and two streaks down the front of a possessed body; skipped in first person from that body.
		var mc = Minecraft.getInstance(); if (!(mc.level.getEntity(p.age()) instanceof LivingEntity b)) return;
		// Skipped when viewing from this body in first person, where the marks would sit in the
		// view.
		if (mc.getCameraEntity() == b && mc.options.getCameraType().isFirstPerson()) return;
		// Positions are taken relative to the camera; head yaw a gives a sideways axis (cos a, 0,
		// sin a) and a forward axis (-sin a, 0, cos a).
		var at = b.getPosition(partial).subtract(camera); double a = Math.toRadians(b.getYHeadRot()); var side = new Vec3(Math.cos(a), 0, Math.sin(a)); var front = new Vec3(-Math.sin(a), 0, Math.cos(a));
		double w = b.getBbWidth(); var eyes = at.add(0, b.getEyeHeight(), 0).add(front.scale(w * .45));
		// Each eye sits 0.19 of the width to either side and spans 0.21 of the width by 0.052
		// blocks; for a 0.6-wide body the eyes are 0.114 from centre and 0.27 forward.
		for (int s : new int[]{-1, 1}) { var eye = eyes.add(side.scale(s * w * .19)); var side2 = side.scale(w * .105); var up = new Vec3(0, .026, 0); quad(out, m, eye.subtract(side2).subtract(up), eye.subtract(side2).add(up), eye.add(side2).add(up), eye.add(side2).subtract(up), .99F, .95F); }
		double body = Math.toRadians(b.yBodyRot); side = new Vec3(Math.cos(body), 0, Math.sin(body)); front = new Vec3(-Math.sin(body), 0, Math.cos(body));
		// The streaks follow body yaw rather than head yaw, sit 0.53 of the width in front, run
		// from 0.72 down to 0.25 of the height, widen from 0.27 to 0.38 of the width apart, and
		// are 0.024 blocks wide.
		for (int s : new int[]{-1, 1}) { var top = at.add(side.scale(s * w * .27)).add(front.scale(w * .53)).add(0, b.getBbHeight() * .72, 0); var bottom = at.add(side.scale(s * w * .38)).add(front.scale(w * .53)).add(0, b.getBbHeight() * .25, 0); var s2 = side.scale(.012); quad(out, m, top.subtract(s2), top.add(s2), bottom.add(s2), bottom.subtract(s2), .48F, .65F); }
	}
	/**
	 * Corners get UVs (0,0), (0,1), (1,1), (1,0) in the order passed.
	 */
	private static void quad(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float kind, float alpha) { vertex(out, m, a, 0, 0, kind, alpha); vertex(out, m, b, 0, 1, kind, alpha); vertex(out, m, c, 1, 1, kind, alpha); vertex(out, m, d, 1, 0, kind, alpha); }
	/**
	 * The kind value is written as the red colour channel, with green and blue fixed at 1 and
	 * alpha as given.
	 */
	private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p, float u, float v, float kind, float alpha) { out.addVertex(m, (float)p.x, (float)p.y, (float)p.z).setColor(kind, 1, 1, alpha).setUv(u, v); }
}
