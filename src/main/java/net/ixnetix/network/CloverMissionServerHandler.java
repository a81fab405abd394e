/*
 * Turns server-side game events into mission progress and rewards for players. Client mission
 * actions arrive through handleAction, which accepts, cancels or claims a mission and then resyncs
 * progression. Damage events tag bandits with the players they fought. Death events then credit
 * those recent participants, the killer and nearby party members with hostile-kill progress and
 * bandit rewards. Every progress increase in this class goes through addProgress, which also
 * forwards the amount to squad progress. A once-per-second tick refreshes missions, expires the
 * Siege Breaker streak kept in player persistent data, and decides when to resync.
 */
package net.ixnetix.network;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.DrouotEntity;
import net.ixnetix.progression.CloverMissionData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSquadData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMissionServerHandler {
	/**
	 * Key in the bandit's persistent data for a compound that maps each player's UUID string to
	 * the game time of their last damage exchange with that bandit.
	 */
	private static final String BANDIT_PARTICIPANTS = "ixnetix_bandit_hunt_participants";
	/**
	 * Key in the player's persistent data for the game time of their last kill counted toward
	 * mission 7. Both the kill path and the tick path read it.
	 */
	private static final String SIEGE_BREAKER_LAST_KILL = "ixnetix_siege_breaker_last_kill";
	/**
	 * 20 × 60 × 5 = 6000 ticks, which is five minutes at 20 ticks per second. Participation older
	 * than this is ignored when the bandit dies.
	 */
	private static final long BANDIT_PARTICIPATION_TICKS = 20L * 60L * 5L;
	/**
	 * 160 ticks is eight seconds. A gap this long or longer between kills resets mission 7's
	 * progress.
	 */
	private static final long SIEGE_BREAKER_GAP_TICKS = 160L;

	private CloverMissionServerHandler() {
	}

	/**
	 * Action codes are 0 accept, 1 cancel and 2 claim; any other code counts as unchanged. A sync
	 * follows every server-player action, successful or not, so the client always receives the
	 * server's current mission state.
	 */
	public static void handleAction(Player player, int missionId, int action) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		boolean changed = switch (action) {
			case 0 -> accept(serverPlayer, missionId);
			case 1 -> cancel(serverPlayer, missionId);
			case 2 -> claim(serverPlayer, missionId);
			default -> false;
		};
		if (!changed) {
			serverPlayer.displayClientMessage(Component.literal("Mission action unavailable"), true);
		}
		CloverProgressionServerHandler.sync(serverPlayer);
	}

	public static void addProgress(ServerPlayer player, int missionId, int amount) {
		// Completion is read before adding so the ready message and popup fire only on the change
		// from incomplete to complete, not on later increments. The squad copy of the progress is
		// forwarded even when player progress did not change.
		boolean wasComplete = CloverMissionData.complete(player, missionId);
		if (CloverMissionData.addProgress(player, missionId, amount)) {
			if (!wasComplete && CloverMissionData.complete(player, missionId)) {
				player.displayClientMessage(Component.literal("Mission ready to claim: " + CloverMissionData.title(player, missionId)), true);
				CloverProgressionPopupServerHandler.show(player, "Mission Ready", CloverMissionData.title(player, missionId), 0xFF72E088);
			}
			CloverProgressionServerHandler.sync(player);
		}
		CloverSquadServerHandler.addProgress(player, missionId, amount);
	}

	@SubscribeEvent
	public static void onLivingDamage(LivingDamageEvent.Post event) {
		// Only positive damage on a server level counts. A record is written both when a player
		// hurts a bandit and when a bandit hurts a player, so being attacked alone makes a player
		// a participant. getEntity is the responsible entity, so projectiles fired by either side
		// count too.
		if (event.getNewDamage() <= 0 || !(event.getEntity().level() instanceof ServerLevel level)) return;

		var attacker = event.getSource().getEntity();
		if (event.getEntity() instanceof BanditEntity bandit && attacker instanceof ServerPlayer player) {
			recordBanditParticipant(level, bandit, player);
		} else if (event.getEntity() instanceof ServerPlayer player && attacker instanceof BanditEntity bandit) {
			recordBanditParticipant(level, bandit, player);
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (!(event.getEntity().level() instanceof ServerLevel level)) return;

		MinecraftServer server = level.getServer();
		// The tier-five squad check runs for every bandit death before anyone is credited, so it
		// can complete with no credited player. Its result then decides whether squads are
		// resynced.
		boolean squadMissionCompleted = event.getEntity() instanceof BanditEntity bandit
				&& CloverSquadData.get(server).completeTierFiveMage(server, bandit.getUUID());
		var attacker = event.getSource().getEntity();
		// The direct attacker is used if it is a player, otherwise the kill-credit entity if that
		// is a player, otherwise null.
		ServerPlayer killer = attacker instanceof ServerPlayer directPlayer
				? directPlayer
				: event.getEntity().getKillCredit() instanceof ServerPlayer creditedPlayer ? creditedPlayer : null;
		if (event.getEntity() instanceof BanditEntity bandit) {
			// Participants are recent damage partners who are still online. The killer is added
			// even without a recorded exchange, and the set drops duplicates so each player is
			// rewarded once.
			Set<ServerPlayer> participants = banditParticipants(server, level, bandit);
			if (killer != null) {
				participants.add(killer);
			}
			// With nobody to reward, the only remaining work is the squad resync for all online
			// players.
			if (participants.isEmpty()) {
				if (squadMissionCompleted) {
					for (ServerPlayer online : server.getPlayerList().getPlayers()) {
						CloverSquadServerHandler.sync(online);
					}
				}
				return;
			}

			// Party members within 48 blocks share the bandit kill
			for (ServerPlayer participant : List.copyOf(participants)) {
				for (ServerPlayer nearby : server.getPlayerList().getPlayers()) {
					if (nearby.isAlive() && !nearby.isSpectator() && nearby.level() == level
							&& nearby.distanceToSqr(bandit) <= 2304
							&& CloverSocialServer.sameParty(participant, nearby)) {
						participants.add(nearby);
					}
				}
			}
			// Each bandit participant gets hostile-kill progress and bandit rewards. Bandits never
			// reach the general hostile path below.
			for (ServerPlayer participant : participants) {
				recordHostileProgress(participant, bandit);
				rewardBanditKill(participant, bandit, squadMissionCompleted);
			}
			return;
		}

		// A non-bandit death without a player killer credits no one, not even party members.
		if (killer == null) {
			if (squadMissionCompleted) {
				for (ServerPlayer online : server.getPlayerList().getPlayers()) {
					CloverSquadServerHandler.sync(online);
				}
			}
			return;
		}
		if (!isHostileMissionTarget(event.getEntity())) {
			return;
		}
		recordHostileProgress(killer, event.getEntity());
		// The killer was credited just above, so the loop skips them and adds only same-party
		// players within 48 blocks in the same level.
		for (ServerPlayer nearby : server.getPlayerList().getPlayers()) {
			if (nearby != killer && nearby.isAlive() && !nearby.isSpectator() && nearby.level() == level
					&& nearby.distanceToSqr(event.getEntity()) <= 2304
					&& CloverSocialServer.sameParty(killer, nearby)) {
				recordHostileProgress(nearby, event.getEntity());
			}
		}
	}

	/**
	 * Only Enemy mobs count, minus the two excluded entity types.
	 */
	private static boolean isHostileMissionTarget(LivingEntity entity) {
		return entity instanceof Enemy
				&& !(entity instanceof DrouotEntity)
				&& !(entity instanceof BroomEntityEntity);
	}

	/**
	 * Every call adds one to mission 1 and feeds the mission 7 streak. Ravagers also count for
	 * mission 13, and bounty matches count for mission 11. Missions 3 and 8 ignore bandits and
	 * test the player's current variant for each.
	 */
	private static void recordHostileProgress(ServerPlayer player, LivingEntity defeated) {
		String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(defeated.getType()).toString();
		// Matches the full registry id: the five listed ids give 250 XP, ixnetix:lotus_whomalt
		// gives 150, and any other id gives 0 with no message.
		int bossXp = switch (entityId) {
			case "ixnetix:ladros", "ixnetix:fana", "ixnetix:vetto", "ixnetix:patry", "ixnetix:rhya" -> 250;
			case "ixnetix:lotus_whomalt" -> 150;
			default -> 0;
		};
		if (bossXp > 0) {
			CloverProgressionData.addRewardXp(player, bossXp);
			CloverProgressionServerHandler.sync(player);
			player.displayClientMessage(Component.literal("+" + bossXp + " combat XP"), true);
		}

		addProgress(player, 1, 1);
		recordSiegeBreakerProgress(player);
		if (defeated instanceof Ravager) {
			addProgress(player, 13, 1);
		}
		if (CloverMissionData.matchesBounty(CloverMissionData.variant(player, 11), defeated)) {
			addProgress(player, 11, 1);
		}
		if (!(defeated instanceof BanditEntity)) {
			if (matchesPatrolTarget(defeated, CloverMissionData.variant(player, 3))) {
				addProgress(player, 3, 1);
			}
			if (matchesThreatTarget(defeated, CloverMissionData.variant(player, 8))) {
				addProgress(player, 8, 1);
			}
		}
	}

	/**
	 * Suppose the last kill was at tick 1000. A kill at 1160 has a gap of 160, so progress resets
	 * before this kill is added; a kill at 1159 adds onto the existing streak. The contains check
	 * matters because getLong returns 0 for a missing key, which would look like a very old kill.
	 */
	private static void recordSiegeBreakerProgress(ServerPlayer player) {
		if (!CloverMissionData.accepted(player, 7)) {
			return;
		}
		long now = player.level().getGameTime();
		var data = player.getPersistentData();
		long lastKill = data.getLong(SIEGE_BREAKER_LAST_KILL);
		if (data.contains(SIEGE_BREAKER_LAST_KILL)
				&& CloverMissionData.progress(player, 7) > 0
				&& now - lastKill >= SIEGE_BREAKER_GAP_TICKS) {
			CloverMissionData.resetProgress(player, 7);
			player.displayClientMessage(Component.literal("Siege Breaker reset: keep the fight moving."), true);
		}
		// The time is stored even on the first kill after accepting, so the tick-side expiry has a
		// timestamp to measure from.
		data.putLong(SIEGE_BREAKER_LAST_KILL, now);
		addProgress(player, 7, 1);
	}

	@SubscribeEvent
	public static void onItemPickup(ItemEntityPickupEvent.Post event) {
		// Counts the items actually taken by subtracting what is left in the stack: 16 picked with
		// 4 left over gives 12. The count only decides whether to sync; no mission progress is
		// added here.
		if (event.getPlayer() instanceof ServerPlayer player) {
			ItemStack picked = event.getOriginalStack();
			if (!picked.isEmpty()
					&& picked.is(CloverMissionData.collectionItem(CloverMissionData.variant(player, 2)))) {
				int remaining = event.getCurrentStack().isEmpty() ? 0 : event.getCurrentStack().getCount();
				int count = Math.max(0, picked.getCount() - remaining);
				if (count > 0) {
					CloverProgressionServerHandler.sync(player);
				}
			}
		}
	}

	public static void recordSpellCast(ServerPlayer player, int manaCost) {
		recordSpellCast(player, manaCost, true);
	}

	/**
	 * Mission 0 counts casts and mission 4 adds up mana spent. Each cast adds at least 1, so a
	 * zero-cost spell still advances mission 4.
	 */
	public static void recordSpellCast(ServerPlayer player, int manaCost, boolean countAsMagicMission) {
		if (countAsMagicMission) {
			addProgress(player, 0, 1);
		}
		addProgress(player, 4, Math.max(1, manaCost));
	}

	/**
	 * Maps mission 3's variant to a vanilla mob class; any unknown variant matches nothing.
	 * instanceof also accepts subclasses, for example Husk for Zombie.
	 */
	private static boolean matchesPatrolTarget(LivingEntity entity, int variant) {
		return switch (variant) {
			case 0 -> entity instanceof Zombie;
			case 1 -> entity instanceof Skeleton;
			case 2 -> entity instanceof Spider;
			case 3 -> entity instanceof Creeper;
			case 4 -> entity instanceof Witch;
			case 5 -> entity instanceof EnderMan;
			default -> false;
		};
	}

	/**
	 * Maps mission 8's variant to a mob class; any unknown variant matches nothing.
	 */
	private static boolean matchesThreatTarget(LivingEntity entity, int variant) {
		return switch (variant) {
			case 0 -> entity instanceof EnderMan;
			case 1 -> entity instanceof Witch;
			case 2 -> entity instanceof Ravager;
			case 3 -> entity instanceof Evoker;
			default -> false;
		};
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (event.getServer().getTickCount() % 20 != 0) {
			return;
		}
		for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
			boolean changed = CloverMissionData.refreshIfNeeded(player);
			if (expireSiegeBreaker(player)) {
				changed = true;
			}
			if (changed || event.getServer().getTickCount() % 100 == 0 || CloverMissionData.accepted(player, 2)) {
				CloverProgressionServerHandler.sync(player);
			}
		}
	}

	/**
	 * Tick-side counterpart of the reset in recordSiegeBreakerProgress. After 160 ticks with no
	 * kill it clears progress and removes the timestamp, so the next kill neither resets again nor
	 * is measured against a stale time. Returns true only when it reset.
	 */
	private static boolean expireSiegeBreaker(ServerPlayer player) {
		if (!CloverMissionData.accepted(player, 7) || CloverMissionData.progress(player, 7) <= 0) {
			return false;
		}
		var data = player.getPersistentData();
		long lastKill = data.getLong(SIEGE_BREAKER_LAST_KILL);
		if (!data.contains(SIEGE_BREAKER_LAST_KILL) || player.level().getGameTime() - lastKill < SIEGE_BREAKER_GAP_TICKS) {
			return false;
		}
		CloverMissionData.resetProgress(player, 7);
		data.remove(SIEGE_BREAKER_LAST_KILL);
		player.displayClientMessage(Component.literal("Siege Breaker reset: keep the fight moving."), true);
		return true;
	}

	/**
	 * Merit and reputation index tier - 1 directly, so tier must be 1 to 5; only the XP lookup
	 * clamps. For example, tier 3 with a rare attribute gives 60 XP, 2 + 2 = 4 merit if merit can
	 * be earned, 3 + 3 = 6 reputation, and a star chance of 0.03 + 0.03 = 0.06.
	 */
	private static void rewardBanditKill(ServerPlayer player, BanditEntity bandit, boolean squadMissionCompleted) {
		int tier = CloverBanditServerHandler.tierOf(bandit);
		String attribute = CloverBanditServerHandler.attributeOf(bandit);
		boolean rare = CloverBanditServerHandler.isRareAttribute(attribute);
		boolean uncommon = CloverBanditServerHandler.isUncommonAttribute(attribute);
		int[] merit = {1, 1, 2, 3, 5};
		int[] reputation = {1, 2, 3, 5, 8};
		int meritGain = CloverProgressionData.canEarnMerit(player) ? merit[tier - 1] + (rare ? 2 : uncommon ? 1 : 0) : 0;
		int reputationGain = reputation[tier - 1] + (rare ? 3 : uncommon ? 1 : 0);
		int[] xp = {20, 35, 60, 90, 130};
		int xpGain = xp[Math.max(0, Math.min(xp.length - 1, tier - 1))];

		CloverProgressionData.addXp(player, xpGain);
		CloverProgressionData.addMerit(player, meritGain);
		CloverProgressionData.addReputation(player, reputationGain);
		// Tier 3 and above advance missions 12 and 6; tiers 1 and 2 advance mission 5.
		if (tier >= 3) {
			addProgress(player, 12, 1);
		}
		if (tier <= 2) {
			addProgress(player, 5, 1);
		}
		if (tier >= 3) {
			addProgress(player, 6, 1);
		}
		CloverSquadData squadData = CloverSquadData.get(player.server);
		double starChance = tier * 0.01 + (rare ? 0.03 : uncommon ? 0.01 : 0.0);
		// Short-circuit evaluation means the roll happens only for squad members, and
		// awardBanditStar runs only after a successful roll.
		boolean squadStar = squadData.isInSquad(player)
				&& player.getRandom().nextDouble() < starChance
				&& squadData.awardBanditStar(player);

		player.displayClientMessage(Component.literal("Bandit defeated: +" + xpGain + " XP"
				+ (meritGain > 0 ? ", +" + meritGain + " Merit" : "")
				+ ", +" + reputationGain + " Reputation"
				+ (squadStar ? ", +1 Squad Star" : "")), true);
		CloverProgressionServerHandler.sync(player);
		// Online squad members are resynced when a star was awarded or the tier-five squad mission
		// just completed.
		if (squadStar || squadMissionCompleted) {
			CloverSquadServerHandler.syncSquadOnline(player);
		}
	}

	private static void recordBanditParticipant(ServerLevel level, BanditEntity bandit, ServerPlayer player) {
		// Overwrites the player's entry with the current time, so only the latest exchange counts.
		// The compound is put back because getCompound returns a new, unattached tag when the key
		// is absent.
		CompoundTag participants = bandit.getPersistentData().getCompound(BANDIT_PARTICIPANTS);
		participants.putLong(player.getUUID().toString(), level.getGameTime());
		bandit.getPersistentData().put(BANDIT_PARTICIPANTS, participants);
	}

	/**
	 * Keeps only entries from the last 6000 ticks and resolves their UUID keys to online players.
	 * Offline players and keys that fail to parse as UUIDs are skipped.
	 */
	private static Set<ServerPlayer> banditParticipants(MinecraftServer server, ServerLevel level, BanditEntity bandit) {
		Set<ServerPlayer> players = new LinkedHashSet<>();
		CompoundTag participants = bandit.getPersistentData().getCompound(BANDIT_PARTICIPANTS);
		long cutoff = level.getGameTime() - BANDIT_PARTICIPATION_TICKS;
		for (String key : participants.getAllKeys()) {
			if (participants.getLong(key) < cutoff) {
				continue;
			}
			try {
				ServerPlayer player = server.getPlayerList().getPlayer(UUID.fromString(key));
				if (player != null) {
					players.add(player);
				}
			} catch (IllegalArgumentException ignored) {
			}
		}
		return players;
	}

	/**
	 * Delegates to CloverMissionData and shows a message only on success. The boolean feeds
	 * handleAction's fallback message.
	 */
	private static boolean accept(ServerPlayer player, int missionId) {
		boolean accepted = CloverMissionData.accept(player, missionId);
		if (accepted) {
			player.displayClientMessage(Component.literal("Mission accepted: " + CloverMissionData.title(player, missionId)), true);
		}
		return accepted;
	}

	private static boolean cancel(ServerPlayer player, int missionId) {
		boolean cancelled = CloverMissionData.cancel(player, missionId);
		if (cancelled) {
			player.displayClientMessage(Component.literal("Mission cancelled: " + CloverMissionData.title(player, missionId)), true);
		}
		return cancelled;
	}

	/**
	 * A successful claim also notifies the social system and shows the completion popup, in
	 * addition to the chat message.
	 */
	private static boolean claim(ServerPlayer player, int missionId) {
		boolean claimed = CloverMissionData.claim(player, missionId);
		if (claimed) {
			CloverSocialServer.missionCompleted(player);
			player.displayClientMessage(Component.literal("Mission complete: " + CloverMissionData.title(player, missionId)), true);
			CloverProgressionPopupServerHandler.showMissionComplete(player, CloverMissionData.title(player, missionId));
		}
		return claimed;
	}
}
