/*
 * Runs a one-second timing window for the attack. begin records the start time, clamped latency
 * and dimension, then sends state 1. finish grades when the second input arrived and fires the
 * slash scaled by the grade. tick finishes the window as missed once the window plus latency has
 * passed. It cancels the window if the player dies, becomes a spectator or changes dimension.
 * Windows sit in a static map keyed by UUID, and begin overwrites any existing one.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverZettenTiming {
	public static final long WINDOW_MS = 1000L;
	/**
	 * Green is ±40 ms and orange ±140 ms around the middle of the 1000 ms window.
	 */
	public static final double GREEN_MIN = 0.46D, GREEN_MAX = 0.54D;
	public static final double ORANGE_MIN = 0.36D, ORANGE_MAX = 0.64D;

	private record Window(long started, int latency, ResourceKey<Level> dimension) {}
	private static final Map<UUID, Window> WINDOWS = new HashMap<>();

	public static boolean pending(ServerPlayer p) { return WINDOWS.containsKey(p.getUUID()); }

	// States: 0 cancelled, 1 started, 2 perfect, 3 imperfect, 4 missed
	public static int grade(double progress) {
		// For example, 0.50 gives 2, 0.40 gives 3 and 0.70 gives 4.
		return progress >= GREEN_MIN && progress <= GREEN_MAX ? 2
				: progress >= ORANGE_MIN && progress <= ORANGE_MAX ? 3 : 4;
	}

	/**
	 * Only grades 2 and 3 fire the slash, so the 0 returned for any other result is never used
	 * there.
	 */
	public static float damageScale(int result) { return result == 2 ? 2.0F : result == 3 ? 0.75F : 0.0F; }

	public static void begin(ServerPlayer p) {
		// Latency is clamped to 0–250 ms, which limits how much extra time a slow connection gets.
		WINDOWS.put(p.getUUID(), new Window(System.nanoTime(), Math.clamp(p.connection.latency(), 0, 250),
				p.level().dimension()));
		PacketDistributor.sendToPlayer(p, new CloverZettenTimingPayload(1));
	}

	public static void finish(ServerPlayer p) {
		Window w = WINDOWS.remove(p.getUUID());
		if (w == null) return;
		// Elapsed time in milliseconds, with the player's latency allowed on top of the window
		double elapsed = (System.nanoTime() - w.started) / 1_000_000.0D;
		// Latency is taken off before grading. With latency 100, an elapsed time of 620 grades
		// 0.52, which is perfect. Over 1100 is missed, and an elapsed time below the latency
		// grades negative, which is also missed.
		int result = valid(p, w) && elapsed <= WINDOW_MS + w.latency ? grade((elapsed - w.latency) / WINDOW_MS) : 4;
		if (result == 2 || result == 3) CloverZettenFlyingSlashServerHandler.fire(p, damageScale(result));
		PacketDistributor.sendToPlayer(p, new CloverZettenTimingPayload(result));
		p.displayClientMessage(Component.literal(result == 2 ? "Perfect Zetten!" : result == 3 ? "Imperfect Zetten" : "Zetten timing missed"), true);
	}

	private static boolean valid(ServerPlayer p, Window w) { return p.isAlive() && !p.isSpectator() && p.level().dimension() == w.dimension; }
	/**
	 * Sends state 0 only when a window actually existed.
	 */
	public static void cancel(ServerPlayer p) { if (WINDOWS.remove(p.getUUID()) != null) PacketDistributor.sendToPlayer(p, new CloverZettenTimingPayload(0)); }

	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post e) {
		if (!(e.getEntity() instanceof ServerPlayer p)) return;
		Window w = WINDOWS.get(p.getUUID());
		if (w == null) return;
		if (!valid(p, w)) { cancel(p); return; }
		// Past this point finish sees an elapsed time over the limit and grades the window as
		// missed.
		if ((System.nanoTime() - w.started) / 1_000_000.0D > WINDOW_MS + w.latency) finish(p);
	}

	/**
	 * Logout and respawn cloning drop the window without sending a packet.
	 */
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { WINDOWS.remove(e.getEntity().getUUID()); }
	@SubscribeEvent public static void clone(PlayerEvent.Clone e) { WINDOWS.remove(e.getOriginal().getUUID()); }
}
