/*
 * Runs the server side of squads: it turns numbered client actions into calls on the saved
 * CloverSquadData, relays squad chat, pays members and drives the star festival and mission
 * timers. After each of these, it pushes a fresh CloverSquadSyncPayload snapshot to players, and
 * where missions, rewards or pay are involved it also calls CloverProgressionServerHandler.sync.
 * Event hooks resend a player's snapshot on login, respawn and dimension change, and a per-player
 * tick counter resends it every 100 ticks. Festival starts and countdown threshold crossings go to
 * every online player as their own payloads.
 */
package net.ixnetix.network;

import java.util.List;

import net.ixnetix.dungeon.DungeonGates;
import net.ixnetix.progression.CloverSquadData;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSquadServerHandler {
	/**
	 * Persistent-data key holding the ticks since this player's last squad snapshot; onPlayerTick
	 * reads it, bumps it and writes it back every tick.
	 */
	private static final String SQUAD_SYNC_TICK_KEY = "ixnetix_squad_sync_tick";

	private CloverSquadServerHandler() {
	}

	/**
	 * Dispatches a client request by its action code; mission is read only by codes 9 to 11, and
	 * targetUuid is passed on for codes 0, 3 to 6 and 21. Non-server players are ignored. Apart
	 * from the early returns for chat and a refused create, every online player gets a new squad
	 * snapshot at the end, even when nothing changed.
	 */
	public static void handleAction(Player player, int action, int mission, String targetUuid) {
		if (player instanceof ServerPlayer serverPlayer) {
			CloverSquadData data = CloverSquadData.get(serverPlayer.server);
			// Creating (code 0) is checked before any data call; the refusal goes to the action
			// bar (the true flag) and no sync is sent.
			if (action == 0 && !CloverSquadData.canCreateCustomSquad(serverPlayer)) {
				serverPlayer.displayClientMessage(Component.literal("You must be Grand Magic Knight or Wizard King to create your own squad in Survival.")
					.withStyle(net.minecraft.ChatFormatting.RED), true);
				return;
			}
			// Squad chat reuses the target field to carry the message text
			if (action == 21) {
				handleSquadChat(serverPlayer, data, targetUuid);
				return;
			}
			// Each data method reports whether it changed anything; unknown codes fall through to
			// false.
			boolean changed = switch (action) {
				case 0 -> data.createSquad(serverPlayer, targetUuid);
				case 1 -> data.acceptInvite(serverPlayer);
				case 2 -> data.declineInvite(serverPlayer);
				case 3 -> data.invite(serverPlayer, targetUuid);
				case 4 -> data.kick(serverPlayer, targetUuid);
				case 5 -> data.promote(serverPlayer, targetUuid);
				case 6 -> data.demote(serverPlayer, targetUuid);
				case 7 -> data.leave(serverPlayer);
				case 8 -> data.disband(serverPlayer);
				case 9 -> data.acceptMission(serverPlayer, mission);
				case 10 -> data.failMission(serverPlayer, mission);
				case 11 -> data.claimMission(serverPlayer, mission);
				case 20 -> data.claimFestivalReward(serverPlayer);
				default -> false;
			};
			// Mission accept and fail (9 and 10) fail silently; every other failed action shows a
			// generic action-bar note. Example: a kick (4) that returns false shows the note.
			if (!changed && action != 9 && action != 10) {
				serverPlayer.displayClientMessage(Component.literal("Squad action unavailable"), true);
			}
			// For mission claims and festival reward claims, the progression sync goes to every
			// online player rather than only the sender.
			if (changed && (action == 20 || action == 11)) {
				for (ServerPlayer online : serverPlayer.server.getPlayerList().getPlayers()) {
					CloverProgressionServerHandler.sync(online);
				}
			}
			if (changed) {
				CloverProgressionServerHandler.sync(serverPlayer);
			}
			// The online list is copied into an array first, then each player is sent their own
			// snapshot.
			syncAllOnline(serverPlayer.server.getPlayerList().getPlayers().toArray(ServerPlayer[]::new));
		}
	}

	/**
	 * An empty onlineMembers list is taken to mean the sender has no squad, so membership is
	 * checked before the text. Each recipient gets the same gold-prefixed system message.
	 */
	private static void handleSquadChat(ServerPlayer sender, CloverSquadData data, String rawMessage) {
		List<ServerPlayer> recipients = data.onlineMembers(sender);
		if (recipients.isEmpty()) {
			sender.displayClientMessage(Component.literal("You are not in a squad"), true);
			return;
		}
		String message = cleanSquadChatMessage(rawMessage);
		if (message.isBlank()) {
			sender.displayClientMessage(Component.literal("Enter a squad message"), true);
			return;
		}
		Component chatLine = Component.literal("[SQUAD] ").withStyle(net.minecraft.ChatFormatting.GOLD)
			.append(Component.literal(sender.getName().getString() + ": ").withStyle(net.minecraft.ChatFormatting.YELLOW))
			.append(Component.literal(message).withStyle(net.minecraft.ChatFormatting.WHITE));
		for (ServerPlayer recipient : recipients) {
			recipient.sendSystemMessage(chatLine);
		}
	}

	/**
	 * Keeps characters at or above space, except codes 127 and 167, and stops after 160 kept
	 * characters; trimming happens after the cap. Example: "  hi\n" drops the newline to give "
	 * hi", then trims to "hi". A null message gives "", which the caller reports as blank.
	 */
	private static String cleanSquadChatMessage(String rawMessage) {
		if (rawMessage == null) {
			return "";
		}
		StringBuilder cleaned = new StringBuilder(Math.min(160, rawMessage.length()));
		for (int index = 0; index < rawMessage.length() && cleaned.length() < 160; index++) {
			char character = rawMessage.charAt(index);
			if (character >= 32 && character != 127 && character != 167) {
				cleaned.append(character);
			}
		}
		return cleaned.toString().trim();
	}

	public static void addProgress(ServerPlayer player, int normalMission, int amount) {
	}

	/**
	 * Builds one snapshot for this player and sends it only to them; the dungeon timer string
	 * comes from DungeonGates, not from the snapshot.
	 */
	public static void sync(ServerPlayer player) {
		CloverSquadData.SquadSnapshot snapshot = CloverSquadData.get(player.server).snapshotFor(player);
		PacketDistributor.sendToPlayer(player, new CloverSquadSyncPayload(
			snapshot.inSquad(),
			snapshot.squadName(),
			snapshot.role(),
			snapshot.personalStars(),
			snapshot.personalBlackStars(),
			snapshot.squadStars(),
			snapshot.squadBlackStars(),
			snapshot.rank(),
			snapshot.payTicksRemaining(),
			snapshot.payAmount(),
			snapshot.members(),
			snapshot.invitablePlayers(),
			snapshot.inviteSquadName(),
			snapshot.inviteInviterName(),
			snapshot.squadMissionStates(),
			snapshot.squadMissionProgress(),
			snapshot.squadMissionMemberStates(),
			snapshot.squadMissionParticipants(),
			snapshot.squadMissionTargets(),
			snapshot.squadMissionRefreshTicks(),
			snapshot.squadMissionRefreshBlocked(),
			snapshot.squadMissionFailTicks(),
			snapshot.festivalTicksRemaining(),
			snapshot.pendingFestivalRewardLine(),
			DungeonGates.squadTimer(player)
		));
	}

	/**
	 * Sends every online player on the server their own snapshot, not only members of this
	 * player's squad.
	 */
	public static void syncSquadOnline(ServerPlayer player) {
		for (ServerPlayer online : player.server.getPlayerList().getPlayers()) {
			sync(online);
		}
	}

	private static void syncAllOnline(ServerPlayer[] players) {
		for (ServerPlayer player : players) {
			sync(player);
		}
	}

	/**
	 * Starts the festival, then sends the festival payload (skipped if the result is null), squad
	 * snapshots and progression syncs, in that order.
	 */
	public static void startStarFestival(MinecraftServer server) {
		CloverSquadData.FestivalResult result = CloverSquadData.get(server).startFestival(server);
		broadcastFestival(server, result);
		syncAllOnline(server.getPlayerList().getPlayers().toArray(ServerPlayer[]::new));
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			CloverProgressionServerHandler.sync(player);
		}
	}

	/**
	 * Only squad snapshots are resent, so clients pick up the new countdown; no notice or festival
	 * payload is sent here.
	 */
	public static void setStarFestivalTime(MinecraftServer server, int ticks) {
		CloverSquadData.get(server).setFestivalTicksRemaining(ticks);
		syncAllOnline(server.getPlayerList().getPlayers().toArray(ServerPlayer[]::new));
	}

	private static void broadcastFestival(MinecraftServer server, CloverSquadData.FestivalResult result) {
		if (result == null) {
			return;
		}
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			PacketDistributor.sendToPlayer(player, new CloverStarFestivalPayload(
				result.durationTicks(),
				result.squadLines(),
				result.rewardLines()
			));
		}
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			sync(player);
		}
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			sync(player);
		}
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			sync(player);
		}
	}

	/**
	 * Missions advance once every 20 server ticks and cause a full resync only when tickMissions
	 * reports a change; the festival advances every tick.
	 */
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		CloverSquadData data = CloverSquadData.get(event.getServer());
		if (event.getServer().getTickCount() % 20 == 0 && data.tickMissions(event.getServer())) {
			syncAllOnline(event.getServer().getPlayerList().getPlayers().toArray(ServerPlayer[]::new));
			for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
				CloverProgressionServerHandler.sync(player);
			}
		}
		// Read before tickFestival so the countdown notice can compare the count across this
		// single tick.
		int previousFestivalTicks = data.festivalTicksRemaining();
		CloverSquadData.FestivalResult result = data.tickFestival(event.getServer());
		broadcastFestivalCountdownNotice(event.getServer(), previousFestivalTicks, data.festivalTicksRemaining());
		// A non-null result is broadcast and resynced the same way as in startStarFestival.
		if (result != null) {
			broadcastFestival(event.getServer(), result);
			syncAllOnline(event.getServer().getPlayerList().getPlayers().toArray(ServerPlayer[]::new));
			for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
				CloverProgressionServerHandler.sync(player);
			}
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
			return;
		}
		int pay = CloverSquadData.get(player.server).tickPay(player);
		// getInt gives 0 for a missing key, so counting starts at 1. Without pay, ticks 1 to 99
		// only store the count; at 100 the snapshot is sent and the count returns to 0, about
		// every 5 seconds at 20 ticks per second.
		int syncTick = player.getPersistentData().getInt(SQUAD_SYNC_TICK_KEY) + 1;
		// A payout resyncs progression and every online player's snapshot, and it restarts the
		// 100-tick count because a fresh snapshot was just sent.
		if (pay > 0) {
			player.displayClientMessage(Component.literal("Squad pay: +" + pay + " Yul"), true);
			CloverProgressionServerHandler.sync(player);
			syncSquadOnline(player);
			syncTick = 0;
		} else if (syncTick >= 100) {
			sync(player);
			syncTick = 0;
		}
		player.getPersistentData().putInt(SQUAD_SYNC_TICK_KEY, syncTick);
	}

	/**
	 * At 20 ticks per second the thresholds are 1 hour, 5 minutes, 1 minute and 10 seconds. A
	 * notice fires when the count moves from at or above a threshold to below it. Example:
	 * 6000 → 5999 fires the 6_000 notice. A jump from 80000 to 100
	 * fires all four in one tick. Nothing is sent once the count reaches 0.
	 */
	private static void broadcastFestivalCountdownNotice(MinecraftServer server, int previousTicks, int currentTicks) {
		final int[] thresholds = {72_000, 6_000, 1_200, 200};
		for (int threshold : thresholds) {
			boolean crossed = previousTicks >= threshold && currentTicks < threshold;
			if (crossed && currentTicks > 0) {
				for (ServerPlayer player : server.getPlayerList().getPlayers()) {
					PacketDistributor.sendToPlayer(player, new CloverStarFestivalNoticePayload(threshold));
				}
			}
		}
	}
}
