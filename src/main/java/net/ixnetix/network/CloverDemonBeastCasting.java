/*
 * Tracks server-side Demon Beast wind-ups and mirrors the remaining ticks to the caster and
 * everyone tracking them through CloverDemonBeastPayload. windup stores an absolute end game time
 * per player UUID and sends the count at once. After each server tick, every entry is re-checked:
 * it is cleared, sending 0, when its conditions fail. Otherwise it is re-sent whenever the
 * remaining count is a multiple of 10. Players who start tracking a caster get the current count;
 * dimension changes and logouts clear, and server shutdown empties the map.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverDemonBeastCasting {
	private record Cast(ServerPlayer owner, long end) {
	}

	/**
	 * The map is static and keyed by UUID, so a new windup replaces any running one. tick skips
	 * entries whose player belongs to a different server instance.
	 */
	private static final Map<UUID, Cast> ACTIVE = new HashMap<>();

	public static void cast(ServerPlayer player) {
		// Default wind-up is 60 ticks.
		windup(player, 60);
	}

	public static void windup(ServerPlayer player, int ticks) {
		ACTIVE.put(player.getUUID(), new Cast(player, player.level().getGameTime() + ticks));
		sync(player, ticks);
	}

	private static void sync(ServerPlayer player, int ticks) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new CloverDemonBeastPayload(player.getUUID(), ticks));
	}

	public static void clear(ServerPlayer player) {
		// Sends the zero-tick sync only when an entry actually existed, so repeated clears send
		// nothing.
		if (ACTIVE.remove(player.getUUID()) != null)
			sync(player, 0);
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// The loop iterates over a copy because clear removes entries from ACTIVE mid-loop, which
		// would otherwise throw a ConcurrentModificationException.
		for (Cast cast : List.copyOf(ACTIVE.values())) {
			ServerPlayer player = cast.owner();
			if (player.server != event.getServer())
				continue;
			long left = cast.end() - player.level().getGameTime();
			// Ends the wind-up when the timer runs out, the player is gone or spectating, the
			// active magic is no longer demon_beast, or CloverRestraintGate blocks the player.
			if (!player.isAlive() || player.hasDisconnected() || player.isSpectator() || left <= 0L
					|| !"demon_beast".equals(CloverMagicData.magicId(
							CloverMagicServerHandler.getActiveMagicType(player)))
					|| CloverRestraintGate.blocked(player))
				clear(player);
			else if (left % 10L == 0L)
				sync(player, (int) left);
		}
	}

	@SubscribeEvent
	public static void track(PlayerEvent.StartTracking event) {
		// Applies only when one player starts tracking another; the remaining count is clamped at
		// zero before sending.
		if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer caster) {
			var cast = ACTIVE.get(caster.getUUID());
			if (cast != null)
				PacketDistributor.sendToPlayer(viewer, new CloverDemonBeastPayload(caster.getUUID(),
						(int) Math.max(0L, cast.end() - caster.level().getGameTime())));
		}
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clear(player);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clear(player);
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent event) {
		ACTIVE.clear();
	}
}
