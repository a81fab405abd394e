/*
 * Lets a player be drawn as a different living entity, their avatar body, and shows who is being
 * controlled. The server feeds receive, which maps each player's UUID to a body entity id and
 * stamps it with the game time; check drops every entry when the level changes and expires entries
 * older than 40 ticks. The render handler cancels the normal player render, copies the player's
 * pose, rotations, equipment and animation onto the body, draws the body, then restores it. While
 * a body is drawn, controller and effectOwner map that body back to its player. Other handlers
 * show HUD text, suppress the pause screen and forward escape while a puppet is controlled.
 */
package net.ixnetix.client;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverFinralGatePayload;
import net.ixnetix.network.CloverPuppetControlPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverPuppetAvatarClient {
	// Player and body currently being drawn in place of that player; set only while rendering.
	private static Player renderedPlayer;
	private static LivingEntity renderedBody;
	/**
	 * Only the body currently inside render's draw call gets its player back; any other body, or
	 * any call made outside that call, gets null.
	 */
	public static Player controller(LivingEntity body) { return body == renderedBody ? renderedPlayer : null; }
	/**
	 * If the id is the UUID of the body being drawn, the drawing player's UUID is returned
	 * instead; every other id comes back unchanged.
	 */
	public static UUID effectOwner(UUID id) { return renderedBody != null && renderedBody.getUUID().equals(id) ? renderedPlayer.getUUID() : id; }

	private static String controllerName = ""; private static long controlledUntil;
	/**
	 * With no level the deadline is 0, so the HUD message below stays hidden; at game time 500
	 * with ticks 60 the message shows until tick 560.
	 */
	public static void controlled(String name, int ticks) { controllerName = name; var l = Minecraft.getInstance().level; controlledUntil = l == null ? 0 : l.getGameTime() + ticks; }
	/**
	 * "Controlling puppet" wins whenever the local player has a body; otherwise the victim message
	 * shows only while the deadline lies after the current game time.
	 */
	@SubscribeEvent public static void hud(RenderGuiEvent.Post e) { var mc = Minecraft.getInstance(); if (mc.options.hideGui) return; String text = localBody() != null ? "Controlling puppet" : (mc.level == null || controlledUntil <= mc.level.getGameTime() ? "" : controllerName + " is controlling you"); if (!text.isEmpty()) e.getGuiGraphics().drawCenteredString(mc.font, text, e.getGuiGraphics().guiWidth() / 2, 58, 0xFF69F09A); }

	// Avatar body entity per player id, with the tick it was last received.
	private record Avatar(int entity, long at) {}
	private static final Map<UUID, Avatar> AVATARS = new HashMap<>();

	/**
	 * The level is compared by identity only, to notice a level switch; drawing blocks re-entry
	 * when rendering the body raises another player render event.
	 */
	private static Object world; private static boolean drawing;

	private static void check() {
		var l = Minecraft.getInstance().level;
		if (l != world) { world = l; AVATARS.clear(); controllerName = ""; controlledUntil = 0; }
		// Entries must be refreshed by the server: one received at tick 100 is still present at
		// tick 140 and removed at tick 141.
		if (l != null) AVATARS.values().removeIf(a -> l.getGameTime() - a.at > 40);
	}

	public static void receive(CloverFinralGatePayload p) {
		check(); var l = Minecraft.getInstance().level; if (l == null) return;
		// A negative kind removes the player's entry; the payload's age field carries the body's
		// entity id, not an age.
		if (p.kind() < 0) AVATARS.remove(p.id()); else AVATARS.put(p.id(), new Avatar(p.age(), l.getGameTime()));
	}

	public static LivingEntity body(UUID id) {
		check(); var a = AVATARS.get(id); var l = Minecraft.getInstance().level;
		// Returns null when there is no entry, no level, or the id no longer names a living
		// entity.
		return a != null && l != null && l.getEntity(a.entity) instanceof LivingEntity b ? b : null;
	}
	public static LivingEntity localBody() { var p = Minecraft.getInstance().player; return p == null ? null : body(p.getUUID()); }

	@SubscribeEvent public static void tick(ClientTickEvent.Post e) {
		var mc = Minecraft.getInstance(); check(); if (mc.level == null) return;
		// The keys are copied because body calls check, which can remove entries from AVATARS
		// during the loop.
		for (var id : List.copyOf(AVATARS.keySet())) { var p = mc.level.getPlayerByUUID(id); var b = body(id); if (p != null && b != null) b.walkAnimation.update(p.walkAnimation.speed(), 1.0F); }
	}

	@SubscribeEvent public static void pause(ScreenEvent.Opening e) {
		// While a puppet is controlled, the pause screen is suppressed. The escape key code 256
		// goes to the server from the key handler below.
		if (e.getNewScreen() instanceof PauseScreen && localBody() != null) { e.setNewScreen(null); }
	}
	@SubscribeEvent public static void escape(InputEvent.Key e) {
		// Action 1 is a GLFW key press, so held-key repeats send nothing; the payload carries no
		// movement, only the key code.
		if (e.getKey() == 256 && e.getAction() == 1 && localBody() != null) PacketDistributor.sendToServer(new CloverPuppetControlPayload(0, 0, 0, 0, 256));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST) public static void render(RenderPlayerEvent.Pre e) {
		// Lowest priority lets other handlers cancel first; a cancelled event or a nested call
		// from the draw below leaves the player render untouched.
		if (drawing || e.isCanceled()) return; var b = body(e.getEntity().getUUID()); if (b == null) return;
		e.setCanceled(true); var p = e.getEntity(); float bt = b.yBodyRot, bo = b.yBodyRotO, h = b.yHeadRot, ho = b.yHeadRotO;
		float x = b.getXRot(), xo = b.xRotO, att = b.attackAnim, ao = b.oAttackAnim, yy = b.getYRot(), yo = b.yRotO;
		// Every body field overwritten from here on was saved above or is saved in the loop, so
		// the finally block can put it back.
		b.setYRot(p.getYRot()); b.yRotO = p.yRotO;
		// All worn pieces.
		var equipment = new EnumMap<EquipmentSlot, ItemStack>(EquipmentSlot.class);
		// Each body item is saved before the player's item replaces it; the animal armor slot is
		// skipped.
		for (var es : EquipmentSlot.values()) if (es.getType() != EquipmentSlot.Type.ANIMAL_ARMOR) {
			equipment.put(es, b.getItemBySlot(es)); b.setItemSlot(es, p.getItemBySlot(es));
		}
		b.getMainHandItem(); b.getOffhandItem(); b.setItemSlot(EquipmentSlot.MAINHAND, p.getMainHandItem()); b.setItemSlot(EquipmentSlot.OFFHAND, p.getOffhandItem());
		boolean invis = b.isInvisible(); Pose pose = b.getPose();
		b.yBodyRot = p.yBodyRot; b.yBodyRotO = p.yBodyRotO; b.yHeadRot = p.yHeadRot; b.yHeadRotO = p.yHeadRotO;
		b.setXRot(p.getXRot()); b.xRotO = p.xRotO; b.attackAnim = p.attackAnim; b.oAttackAnim = p.oAttackAnim;
		b.setInvisible(p.isInvisible()); b.setPose(p.getPose()); b.walkAnimation.setSpeed(p.walkAnimation.speed());
		// The flags are set just before drawing so controller and effectOwner answer only during
		// this call.
		drawing = true; renderedPlayer = p; renderedBody = b;
		try { var r = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(b); r.render(b, p.getYRot(), e.getPartialTick(), e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight()); }
		finally {
			// Restoring in finally leaves the body unchanged even if the renderer throws.
			renderedPlayer = null; renderedBody = null; drawing = false;
			equipment.forEach(b::setItemSlot);
			b.setYRot(yy); b.yRotO = yo; b.setInvisible(invis); b.setPose(pose); b.yBodyRot = bt; b.yBodyRotO = bo; b.yHeadRot = h;
			b.yHeadRotO = ho; b.setXRot(x); b.xRotO = xo; b.attackAnim = att; b.oAttackAnim = ao;
		}
	}
}
