/*
 * Runs a timed, server-side ritual event whose state is kept as saved data on the overworld. A
 * player starts it at a full monument, and then any player within 1000 blocks of that monument can
 * free possessed mobs before a deadline. A server tick handler places the shrine and advances the
 * ritual once a second. It spawns named hosts at their sites, and it possesses or spawns ordinary
 * knights near players. Entity event handlers limit targeting, turn weakening player hits into
 * releases and detect the final Patry kill. Possession is stored on each mob as persistent-data
 * tags keyed to the current ritual UUID, and ending a ritual clears every possession, resets
 * state, starts a cooldown and queues rewards for delivery when each player is online.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.block.TreeOfLifeMonumentBlock;
import net.ixnetix.block.entity.TreeOfLifeMonumentBlockEntity;
import net.ixnetix.entity.MagicKnightEntity;
import net.ixnetix.init.IxnetixModBlocks;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.potion.ElfReincarnationMobEffect;
import net.ixnetix.progression.CloverPlayerPersistentData;
import net.ixnetix.progression.CloverQuestData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.ixnetix.worldgen.CloverDemonSkull;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverElfReincarnation extends SavedData {
	/**
	 * Builds a fresh instance when nothing is stored and uses load for saved data; the third
	 * argument is a null data-fixer type.
	 */
	private static final Factory<CloverElfReincarnation> FACTORY = new Factory<>(CloverElfReincarnation::new,
			(tag, registries) -> load(tag), null);

	/**
	 * Persistent-data keys. POSSESSION and ENCOUNTER go on mobs; EPHEMERAL marks mobs spawned by
	 * the ritual rather than taken over; RELEASED_UNTIL holds a game time after a release; BONUS
	 * and FORM go on players.
	 */
	private static final String POSSESSION = "ixnetix_elf_possession";
	private static final String ENCOUNTER = "ixnetix_elf_encounter";
	private static final String EPHEMERAL = "ixnetix_elf_ritual_spawn";
	private static final String RELEASED_UNTIL = "ixnetix_elf_released_until";
	private static final String BONUS = "ixnetix_elf_ritual_bonus";
	private static final String FORM = "ixnetix_elf_ritual_visual_active";
	/**
	 * Shared id of the health and attack modifiers added to possessed knights, so clearPossession
	 * can remove them by id.
	 */
	private static final ResourceLocation POSSESSED_POWER = ResourceLocation.fromNamespaceAndPath(
			"ixnetix", "elf_possession_power");
	/**
	 * 20 ticks per second, so 36000 ticks: a 30 minute ritual.
	 */
	private static final int TIME_LIMIT = 20 * 60 * 30;
	/**
	 * 54000 ticks (45 minutes) after a completed ritual; a faded ritual instead waits 20 * 60 * 5
	 * = 6000 ticks.
	 */
	private static final int RETRY_COOLDOWN = 20 * 60 * 45;
	/**
	 * Horizontal radius in blocks around the monument centre; its square, 1,000,000, still fits in
	 * an int.
	 */
	private static final int RITUAL_RADIUS = 1_000;
	private static final int ANTI_MAGIC = CloverMagicData.findMagicType("anti_magic");
	private static final int KNIGHT_GOAL = 6;
	/**
	 * A non-Patry host is freed instead of damaged once a player's hit would leave it at or below
	 * 15% of max health.
	 */
	private static final float WEAKENED = 0.15F;
	/**
	 * sever only works on a mob at or below half of its max health.
	 */
	private static final float CLEANSE_THRESHOLD = 0.50F;
	private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.72F, 0.24F), 1.1F);
	private static final DustParticleOptions WHITE_GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.93F, 0.70F),
			0.75F);

	/**
	 * Host indices. Each is the bit position in freedHosts, the index into HOST_NAMES and the
	 * value stored under ENCOUNTER; KNIGHT is the unnamed, repeatable kind.
	 */
	private static final int KNIGHT = 0;
	private static final int LUCK = 1;
	private static final int GAUCHE = 2;
	private static final int LANGRIS = 3;
	private static final int MAGNA = 4;
	private static final int PATRY = 5;
	// Bits of Luck, Gauche and Langris; Magna is optional
	private static final int REQUIRED_HOSTS = 0b1110;
	private static final String[] HOST_NAMES = {
			"Magic Knight", "Luck", "Gauche", "Langris", "Magna", "Patry"
	};

	/**
	 * Id of the running ritual, or null when idle. Mobs carry it under POSSESSION, so tags from an
	 * earlier ritual no longer match in possessed().
	 */
	private UUID ritual;
	private UUID caster;
	/**
	 * Centre of the ritual area while running; insideArea returns false for everything when it is
	 * null.
	 */
	private BlockPos monument;
	/**
	 * Position of the monument placed by placeShrine. It survives ritual ends and is saved even
	 * when no ritual runs.
	 */
	private BlockPos shrine;
	private long deadline;
	private long cooldownUntil;
	/**
	 * Count of freed ordinary knights, capped at KNIGHT_GOAL by release.
	 */
	private int knights;
	/**
	 * Bitmask of freed named hosts, one bit per host index.
	 */
	private int freedHosts;
	private boolean rareHost;
	private boolean casterDisqualified;
	private final Set<UUID> contributors = new HashSet<>();
	/**
	 * Rewards and bonuses waiting for delivery. They outlive end() so offline players receive them
	 * when next seen by the tick.
	 */
	private final Set<UUID> pendingRewards = new HashSet<>();
	private final Set<UUID> pendingBonuses = new HashSet<>();
	/**
	 * Host index to UUID of its current live mob; deploy uses it to avoid duplicates and hostTick
	 * uses it to drop stray copies.
	 */
	private final Map<Integer, UUID> encounters = new HashMap<>();
	/**
	 * Host index to last known position, which overrides the fixed offsets in site() once a host
	 * has spawned or moved.
	 */
	private final Map<Integer, BlockPos> sites = new HashMap<>();

	/**
	 * Callers always pass the overworld, so one instance serves every dimension.
	 */
	private static CloverElfReincarnation get(ServerLevel overworld) {
		return overworld.getDataStorage().computeIfAbsent(FACTORY, "ixnetix_elf_reincarnation");
	}

	/**
	 * Mirrors save: the fields kept between rituals are always read, and the ritual fields only
	 * when both Ritual and Caster ids exist, because save writes them only while a ritual runs.
	 */
	private static CloverElfReincarnation load(CompoundTag tag) {
		CloverElfReincarnation quest = new CloverElfReincarnation();
		if (tag.contains("Shrine")) quest.shrine = BlockPos.of(tag.getLong("Shrine"));
		quest.cooldownUntil = tag.getLong("Cooldown");
		readIds(tag, "Rewards", quest.pendingRewards);
		readIds(tag, "Bonuses", quest.pendingBonuses);
		if (!tag.hasUUID("Ritual") || !tag.hasUUID("Caster")) return quest;
		quest.ritual = tag.getUUID("Ritual");
		quest.caster = tag.getUUID("Caster");
		quest.monument = BlockPos.of(tag.getLong("Monument"));
		quest.deadline = tag.getLong("Deadline");
		quest.knights = tag.getInt("Knights");
		quest.freedHosts = tag.getInt("Freed");
		quest.rareHost = tag.getBoolean("Rare");
		quest.casterDisqualified = tag.getBoolean("CasterDisqualified");
		readIds(tag, "Contributors", quest.contributors);
		// Reads keys Host1 to Host5 and Site1 to Site5; KNIGHT (0) never has an entry.
		for (int host = 1; host <= PATRY; host++) {
			if (tag.hasUUID("Host" + host)) quest.encounters.put(host, tag.getUUID("Host" + host));
			if (tag.contains("Site" + host)) quest.sites.put(host, BlockPos.of(tag.getLong("Site" + host)));
		}
		return quest;
	}

	/**
	 * Entries that are not compounds or lack an Id are skipped; duplicate ids collapse in the set.
	 */
	private static void readIds(CompoundTag tag, String key, Set<UUID> ids) {
		for (Tag entry : tag.getList(key, Tag.TAG_COMPOUND)) {
			if (entry instanceof CompoundTag value && value.hasUUID("Id")) ids.add(value.getUUID("Id"));
		}
	}

	private static void writeIds(CompoundTag tag, String key, Set<UUID> ids) {
		ListTag list = new ListTag();
		for (UUID id : ids) {
			CompoundTag value = new CompoundTag();
			value.putUUID("Id", id);
			list.add(value);
		}
		tag.put(key, list);
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		if (shrine != null) tag.putLong("Shrine", shrine.asLong());
		tag.putLong("Cooldown", cooldownUntil);
		writeIds(tag, "Rewards", pendingRewards);
		writeIds(tag, "Bonuses", pendingBonuses);
		if (ritual == null) return tag;
		tag.putUUID("Ritual", ritual);
		tag.putUUID("Caster", caster);
		tag.putLong("Monument", monument.asLong());
		tag.putLong("Deadline", deadline);
		tag.putInt("Knights", knights);
		tag.putInt("Freed", freedHosts);
		tag.putBoolean("Rare", rareHost);
		tag.putBoolean("CasterDisqualified", casterDisqualified);
		writeIds(tag, "Contributors", contributors);
		encounters.forEach((host, id) -> tag.putUUID("Host" + host, id));
		sites.forEach((host, site) -> tag.putLong("Site" + host, site.asLong()));
		return tag;
	}

	/**
	 * True only for the online caster of a running, undisqualified ritual, before the deadline,
	 * inside the overworld area, without anti-magic and with no other transformation, twin union
	 * or Nacht mask active. syncForm mirrors this into the FORM flag.
	 */
	public static boolean active(Player player) {
		if (!(player instanceof ServerPlayer serverPlayer)) return false;
		ServerLevel level = serverPlayer.server.overworld();
		CloverElfReincarnation quest = get(level);
		return quest.ritual != null && !quest.casterDisqualified && player.getUUID().equals(quest.caster)
				&& level.getGameTime() < quest.deadline && quest.insideArea(player)
				&& !ownsAntiMagic(player)
				&& CloverTransformationStats.equippedTransformation(player) < 0 && !CloverTwinUnion.active(player)
				&& CloverNachtDevilHandler.mask(player) == 0;
	}

	private boolean insideArea(Entity entity) {
		return Level.OVERWORLD.equals(entity.level().dimension()) && insideArea(entity.getX(), entity.getZ());
	}

	private boolean insideArea(BlockPos pos) {
		return insideArea(pos.getX() + 0.5, pos.getZ() + 0.5);
	}

	/**
	 * Compares squared horizontal distance from the block centre of the monument. Example:
	 * monument at 0,0 and a point at x 600.5, z 800.5 gives 600² + 800² = 1,000,000, which is
	 * exactly on the edge and counts as inside.
	 */
	private boolean insideArea(double x, double z) {
		if (monument == null) return false;
		double dx = x - (monument.getX() + 0.5), dz = z - (monument.getZ() + 0.5);
		return dx * dx + dz * dz <= RITUAL_RADIUS * RITUAL_RADIUS;
	}

	private boolean canContribute(ServerPlayer player) {
		return !player.isSpectator() && insideArea(player);
	}

	public static boolean hasBonus(Player player) {
		// The stored flag stops counting while the player owns anti-magic, and counts again once
		// that magic is no longer unlocked.
		return player != null && player.getPersistentData().getBoolean(BONUS) && !ownsAntiMagic(player);
	}

	private static boolean ownsAntiMagic(Player player) {
		return CloverMagicData.isUnlocked(CloverPuppetAvatar.originalMagicMask(player), ANTI_MAGIC);
	}

	/**
	 * Reports the slot as taken while active() holds, optionally showing why on the action bar.
	 */
	public static boolean occupiesTransformationSlot(ServerPlayer player, boolean notify) {
		if (!active(player)) return false;
		if (notify) message(player, "Elf Reincarnation is active until the ritual ends.");
		return true;
	}

	/**
	 * True only for the monument block of a running ritual in the overworld.
	 */
	public static boolean locked(ServerLevel level, BlockPos pos) {
		CloverElfReincarnation quest = get(level.getServer().overworld());
		return Level.OVERWORLD.equals(level.dimension()) && quest.ritual != null && pos.equals(quest.monument);
	}

	/**
	 * Checks run in order, and the first failure shows its message and stops: dimension, ritual
	 * already running (which also turns on tracking), prior quest 9, Peaceful, cooldown, full
	 * sockets and any current transformation.
	 */
	public static void activate(ServerPlayer player, TreeOfLifeMonumentBlockEntity tablet) {
		ServerLevel level = player.serverLevel();
		if (!Level.OVERWORLD.equals(level.dimension())) {
			message(player, "The ritual must be performed in the Overworld.");
			return;
		}
		CloverElfReincarnation quest = get(level);
		if (quest.ritual != null) {
			CloverQuestTrackingServerHandler.setTracked(player, 10, true);
			message(player, "Elf Reincarnation is already underway. Help free the possessed hosts.");
			return;
		}
		if (!CloverQuestData.completed(player, 9)) {
			message(player, "Complete Track the Eye of the Midnight Sun before starting Elf Reincarnation.");
			return;
		}
		if (level.getDifficulty() == Difficulty.PEACEFUL) {
			message(player, "The ritual requires a difficulty above Peaceful.");
			return;
		}
		if (quest.cooldownUntil > level.getGameTime()) {
			message(player, "The monument is recovering. Try again in "
					+ time(quest.cooldownUntil - level.getGameTime()) + ".");
			return;
		}
		int filled = tablet.filledSockets();
		if (filled != TreeOfLifeMonumentBlockEntity.SOCKETS) {
			message(player, "Place 10 different Magic Stones (" + filled + "/10).");
			return;
		}
		if (CloverTransformationServerHandler.activeTransformationId(player) >= 0
				|| CloverTwinUnion.active(player) || CloverNachtDevilHandler.mask(player) != 0) {
			message(player, "End your current transformation before starting the ritual.");
			return;
		}
		// A fresh UUID makes every possession tag from earlier rituals stale.
		quest.ritual = UUID.randomUUID();
		quest.caster = player.getUUID();
		// A caster who already owns anti-magic can run the ritual but gets no form, reward or
		// bonus; step also sets this flag later if anti-magic is gained.
		quest.casterDisqualified = ownsAntiMagic(player);
		quest.monument = tablet.getBlockPos();
		quest.deadline = level.getGameTime() + TIME_LIMIT;
		// About a 15% chance that Magna is also deployed during this ritual.
		quest.rareHost = level.random.nextFloat() < 0.15F;
		quest.setDirty();
		// Applies the caster's form at once instead of waiting for the next tick.
		quest.syncForm(player);
		quest.pulse(level);
		CloverQuestTrackingServerHandler.setTracked(player, 10, true);
		quest.announce(level, player.getGameProfile().getName()
				+ " began Elf Reincarnation. Free the possessed Magic Knights within 1000 blocks of the monument.");
		level.playSound(null, quest.monument, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 1.0F, 1.25F);
	}

	/**
	 * Example: Luck, Gauche and Langris freed gives freedHosts 0b1110, and with 6 knights this is
	 * true; an extra Magna bit (0b10000) is masked away.
	 */
	private boolean hostsFreed() {
		return (freedHosts & REQUIRED_HOSTS) == REQUIRED_HOSTS && knights >= KNIGHT_GOAL;
	}

	private boolean freed(int host) {
		return (freedHosts & (1 << host)) != 0;
	}

	/**
	 * Uses the recorded position when there is one, otherwise a fixed offset from the monument;
	 * PATRY and any other index fall to 13 blocks north.
	 */
	private BlockPos site(int host) {
		return sites.getOrDefault(host, switch (host) {
			case LUCK -> monument.offset(-62, 0, -28);
			case GAUCHE -> monument.offset(65, 0, -34);
			case LANGRIS -> monument.offset(0, 0, -91);
			case MAGNA -> monument.offset(49, 0, -81);
			default -> monument.offset(0, 0, -13);
		});
	}

	/**
	 * Builds the tracker shown to one player. Before a ritual it points at the shrine or landmark
	 * and gives start hints. Outside the area it points at the monument. Inside, it points at
	 * Patry once hosts are freed, else at the nearest unfreed required host, else at the nearest
	 * possessed knight within 64 blocks.
	 */
	static CloverQuestTrackingPayload tracker(ServerPlayer player, boolean tracked) {
		ServerLevel level = player.server.overworld();
		CloverElfReincarnation quest = get(level);
		if (!tracked) return new CloverQuestTrackingPayload(10, false, 2, 0, 0, 0);
		BlockPos target = quest.shrine;
		String objective = "Start Elf Reincarnation";
		String progress = "Fill the monument with 10 different Magic Stones";
		if (quest.ritual == null) {
			boolean antiMagic = ownsAntiMagic(player);
			if (antiMagic) {
				objective = "Stop Elf Reincarnation";
				progress = "Start the ritual with 10 Magic Stones, then free the hosts";
			}
			// With no placed shrine yet, it falls back to the skull's ritual landmark when that
			// feature is enabled.
			if (target == null && CloverDemonSkull.enabled(level)) target = CloverDemonSkull.get(level).ritualLandmark();
			if (quest.cooldownUntil > level.getGameTime()) {
				progress = "Ritual ready in "
						+ time(quest.cooldownUntil - level.getGameTime());
			} else if (target != null && level.hasChunkAt(target)
					&& level.getBlockEntity(target) instanceof TreeOfLifeMonumentBlockEntity tablet
					&& tablet.filledSockets() == TreeOfLifeMonumentBlockEntity.SOCKETS) {
				progress = "Right-click the monument with both hands empty";
			}
		} else if (!quest.insideArea(player)) {
			target = quest.monument;
			objective = "Travel within 1000 blocks of the monument";
			progress = "";
		} else {
			target = null;
			objective = "Free possessed Magic Knights " + quest.knights + "/" + KNIGHT_GOAL;
			if (quest.hostsFreed()) {
				target = quest.site(PATRY);
				objective = "Return to the monument and defeat Patry";
			} else {
				int nearestHost = 0;
				double nearestDistance = Double.MAX_VALUE;
				// Only Luck, Gauche and Langris are guided to; Magna is optional and never becomes
				// the target.
				for (int host = LUCK; host <= LANGRIS; host++) {
					if (quest.freed(host)) continue;
					BlockPos site = quest.site(host);
					double distance = player.blockPosition().distSqr(site);
					if (distance >= nearestDistance) continue;
					nearestDistance = distance;
					nearestHost = host;
					target = site;
				}
				if (nearestHost != 0) {
					objective = "Rescue " + HOST_NAMES[nearestHost] + "  X " + target.getX() + "  Z "
							+ target.getZ();
				} else {
					// All three required hosts are freed but knights are short, so it points at
					// the closest possessed knight in range, or at nothing.
					List<MagicKnightEntity> nearby = level.getEntitiesOfClass(MagicKnightEntity.class,
							player.getBoundingBox().inflate(64), mob -> quest.possessed(mob) && quest.insideArea(mob));
					Optional<MagicKnightEntity> nearest = nearby.stream()
							.min(Comparator.comparingDouble(player::distanceToSqr));
					if (nearest.isPresent()) target = nearest.get().blockPosition();
				}
			}
			// The named count uses the REQUIRED_HOSTS mask, so a freed Magna never shows in the
			// "/3".
			progress = quest.knights + "/" + KNIGHT_GOAL + " knights \u00b7 "
					+ Integer.bitCount(quest.freedHosts & REQUIRED_HOSTS) + "/3 named \u00b7 "
					+ time(quest.deadline - level.getGameTime());
		}
		// The first argument after tracked is 2 when there is no target and 1 when there is one,
		// with zero coordinates for no target.
		return new CloverQuestTrackingPayload(10, tracked, target == null ? 2 : 1,
				target == null ? 0 : target.getX(), target == null ? 0 : target.getY(),
				target == null ? 0 : target.getZ(), objective, progress, false);
	}

	/**
	 * Rounds ticks up to whole seconds: 1 tick gives "0:01" and 1210 ticks gives 1229 / 20 = 61
	 * seconds, "1:01". Negative input truncates toward zero and is clamped, so -100 gives "0:00".
	 */
	private static String time(long ticks) {
		long seconds = Math.max(0, (ticks + 19) / 20);
		return (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		ServerLevel level = event.getServer().overworld();
		// Everything here runs once a second (every 20 ticks). The shrine check runs every 100
		// ticks, and step adds its own 60-tick gate.
		if (level.getGameTime() % 20 != 0) return;
		CloverElfReincarnation quest = get(level);
		if (level.getGameTime() % 100 == 0) quest.placeShrine(level);
		if (quest.ritual != null) quest.step(level);
		// Every online player gets queued rewards and a form refresh each second, in any
		// dimension.
		for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
			quest.deliverRewards(player);
			quest.syncForm(player);
		}
	}

	@SubscribeEvent
	public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) get(player.server.overworld()).syncForm(player);
	}

	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) get(player.server.overworld()).syncForm(player);
	}

	/**
	 * Always strips the ElfReincarnationMobEffect, then keeps the FORM flag equal to active(). The
	 * mana, transformation and race syncs run only when that flag changes.
	 */
	private void syncForm(ServerPlayer player) {
		boolean transformed = active(player);
		if (player.hasEffect(ElfReincarnationMobEffect.effect())) player.removeEffect(ElfReincarnationMobEffect.effect());
		CompoundTag data = player.getPersistentData();
		if (data.getBoolean(FORM) == transformed) return;
		if (transformed) data.putBoolean(FORM, true);
		else data.remove(FORM);
		CloverMagicServerHandler.syncMana(player);
		CloverTransformationServerHandler.syncTransformationState(player);
		CloverRaceServerHandler.syncRace(player);
	}

	/**
	 * Called once a second while a ritual runs. An unloaded monument chunk is not treated as the
	 * monument being gone.
	 */
	private void step(ServerLevel level) {
		// The ritual fades on timeout, on Peaceful, or when the loaded monument is gone
		if (level.getGameTime() >= deadline || level.getDifficulty() == Difficulty.PEACEFUL
				|| level.hasChunkAt(monument)
						&& !level.getBlockState(monument).is(IxnetixModBlocks.TREE_OF_LIFE_MONUMENT.get())) {
			end(level, false);
			return;
		}
		// An online caster who gains anti-magic mid-ritual is disqualified for good; an offline
		// caster is checked when next online.
		ServerPlayer owner = level.getServer().getPlayerList().getPlayer(caster);
		if (owner != null && ownsAntiMagic(owner) && !casterDisqualified) {
			casterDisqualified = true;
			setDirty();
		}
		// Since tick only calls this on multiples of 20, this lets every third call through, about
		// every 3 seconds.
		if (level.getGameTime() % 60 != 0) return;
		pulse(level);
		// Once all required hosts and knights are freed, only Patry is deployed and no new knights
		// are seeded.
		if (hostsFreed()) {
			deploy(level, PATRY);
			return;
		}
		for (int host = LUCK; host <= LANGRIS; host++) deploy(level, host);
		if (rareHost) deploy(level, MAGNA);
		if (knights < KNIGHT_GOAL) {
			for (ServerPlayer player : level.players()) seedKnights(level, player);
		}
	}

	/**
	 * For one available player in the area, it first takes over an existing plain Magic Knight
	 * within 32 blocks horizontally and 9 vertically. If none fits, it tries to spawn a fresh one
	 * on every second pass (every 120 ticks). Nothing happens while 2 or more possessed knights
	 * are already near.
	 */
	private void seedKnights(ServerLevel level, ServerPlayer player) {
		if (!availablePlayer(player) || !insideArea(player)) return;
		List<MagicKnightEntity> nearby = level.getEntitiesOfClass(MagicKnightEntity.class,
				player.getBoundingBox().inflate(32, 9, 32), candidate -> insideArea(candidate)
						&& candidate.getType() == IxnetixModEntities.MAGIC_KNIGHT.get()
						&& candidate.isAlive()
						&& !CloverEntranceExamServerHandler.isExamDuelKnight(candidate));
		if (nearby.stream().filter(this::possessed).count() >= 2) return;
		for (MagicKnightEntity knight : nearby) {
			// Skips riders, named mobs, knights already possessed and knights released in this
			// ritual. A non-ephemeral release stores the deadline, which meets the >= test.
			if (knight.isPassenger() || knight.hasCustomName()
					|| knight.getPersistentData().hasUUID(POSSESSION)
					|| knight.getPersistentData().getLong(RELEASED_UNTIL) >= deadline) continue;
			possess(level, knight, KNIGHT, false, player);
			return;
		}
		if (level.getGameTime() % 120 != 0) return;
		// Up to 12 random points on a ring 8 to 21 blocks out (8 + nextInt(14)); points more than
		// 10 blocks above or below the player are rejected.
		for (int i = 0; i < 12; i++) {
			double angle = level.random.nextDouble() * Math.PI * 2;
			int range = 8 + level.random.nextInt(14);
			BlockPos search = player.blockPosition().offset((int) (Math.cos(angle) * range), 0,
					(int) (Math.sin(angle) * range));
			BlockPos feet = ground(level, search);
			if (feet == null || Math.abs(feet.getY() - player.getY()) > 10) continue;
			if (spawn(level, KNIGHT, feet, player) != null) return;
		}
	}

	/**
	 * A host is spawned only when an available player stands within 38 blocks horizontally of its
	 * site, and that nearest player becomes its target and spawn reference.
	 */
	private void deploy(ServerLevel level, int host) {
		if (freed(host)) return;
		BlockPos site = site(host);
		ServerPlayer defender = level.players().stream().filter(CloverElfReincarnation::availablePlayer)
				.filter(this::insideArea)
				.filter(p -> p.distanceToSqr(site.getX() + 0.5, p.getY(), site.getZ() + 0.5) <= 38 * 38)
				.min(Comparator.comparingDouble(p -> p.blockPosition().distSqr(site))).orElse(null);
		if (defender == null) return;
		UUID live = encounters.get(host);
		// A recorded host that is still alive, possessed and in the area blocks a respawn. If it
		// cannot be found, a new one spawns only when the site's chunk is ticking entities, so a
		// host that getEntity cannot reach in an unloaded area is not replaced by a copy.
		if (live != null) {
			if (level.getEntity(live) instanceof Mob mob && mob.isAlive() && possessed(mob)
					&& insideArea(mob)) return;
			if (!level.isPositionEntityTicking(site)) return;
		}
		BlockPos feet = findGround(level, site, defender);
		if (feet == null) return;
		Mob mob = spawn(level, host, feet, defender);
		if (mob == null) return;
		// The actual ground position replaces the site, so later checks and the tracker follow
		// where the host really stood.
		sites.put(host, feet);
		encounters.put(host, mob.getUUID());
		setDirty();
		defender.sendSystemMessage(Component.literal(mob.getName().getString() + " appeared nearby.")
				.withStyle(ChatFormatting.GOLD));
	}

	/**
	 * Searches square rings of radius 0, 3, 6, 9, 12 and 15 around the centre, sampling only
	 * corners and edge midpoints: 1 point at radius 0, then 8 per ring (for radius 3, dx and dz
	 * each in -3, 0, 3). A spot must be inside the area and at least 4 blocks from the defender.
	 */
	private BlockPos findGround(ServerLevel level, BlockPos center, ServerPlayer defender) {
		for (int step = 0; step < 6; step++) {
			int radius = step * 3;
			for (int dx = -radius; dx <= radius; dx += Math.max(1, radius))
				for (int dz = -radius; dz <= radius; dz += Math.max(1, radius))
					if (Math.max(Math.abs(dx), Math.abs(dz)) == radius) {
						BlockPos feet = ground(level, center.offset(dx, 0, dz));
						if (feet != null && insideArea(feet)
								&& defender.distanceToSqr(Vec3.atBottomCenterOf(feet)) >= 16) return feet;
					}
		}
		return null;
	}

	/**
	 * Returns the first open block above the highest motion-blocking, non-leaf block, or null when
	 * the chunk is not loaded, the spot is outside the border or too high, there is no sturdy
	 * non-water floor, there is fluid at the feet, or a column 0.76 wide and 2.5 tall is blocked.
	 */
	private static BlockPos ground(ServerLevel level, BlockPos pos) {
		if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)) return null;
		BlockPos feet = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos);
		if (level.isOutsideBuildHeight(feet.above(3))
				|| !level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
				|| level.getFluidState(feet.below()).is(FluidTags.WATER)
				|| !level.getFluidState(feet).isEmpty()
				|| !level.noCollision(new AABB(feet).inflate(-0.12, 0, -0.12).expandTowards(0, 1.5, 0))) return null;
		return feet;
	}

	/**
	 * Returns null when the player has left the level or the area, the spot is outside the area,
	 * creation fails, the mob would collide or it could not be added.
	 */
	private Mob spawn(ServerLevel level, int host, BlockPos feet, ServerPlayer player) {
		if (player.level() != level || !canContribute(player) || !insideArea(feet)) return null;
		EntityType<? extends Mob> entityType = switch (host) {
			case LUCK -> IxnetixModEntities.LUCK_ELF_REINCARNATION.get();
			case GAUCHE -> IxnetixModEntities.GAUCHE_ADLAI.get();
			case LANGRIS -> IxnetixModEntities.LANGRIS_VAUDE.get();
			case MAGNA -> IxnetixModEntities.MAGNA_ROYAL_KNIGHT.get();
			case PATRY -> IxnetixModEntities.PATRY.get();
			default -> IxnetixModEntities.MAGIC_KNIGHT.get();
		};
		Mob mob = entityType.create(level);
		if (mob == null) return null;
		Vec3 at = Vec3.atBottomCenterOf(feet);
		// Yaw is set opposite to the player's facing.
		mob.moveTo(at.x, at.y, at.z, player.getYRot() + 180, 0);
		if (!level.noCollision(mob)) return null;
		mob.finalizeSpawn(level, level.getCurrentDifficultyAt(feet), MobSpawnType.EVENT, null);
		mob.setPersistenceRequired();
		// Possession tags and the name are set before addFreshEntity, so the mob is already marked
		// when players start tracking it and trackHost sends the visual.
		possess(level, mob, host, true, player);
		return level.addFreshEntity(mob) ? mob : null;
	}

	/**
	 * Tags the mob with the current ritual, its host index and whether the ritual spawned it. Only
	 * ordinary knights get the +16 max health and +2 attack modifiers, and their health is then
	 * refilled to the new maximum.
	 */
	private void possess(ServerLevel level, Mob mob, int host, boolean spawned, ServerPlayer player) {
		CompoundTag data = mob.getPersistentData();
		data.putUUID(POSSESSION, ritual);
		data.putInt(ENCOUNTER, host);
		data.putBoolean(EPHEMERAL, spawned);
		if (spawned && host != KNIGHT) {
			mob.setCustomName(Component.literal(host == PATRY ? "Patry \u00b7 Reincarnation Ritual"
					: HOST_NAMES[host] + " \u00b7 Possessed").withStyle(ChatFormatting.GOLD));
			mob.setCustomNameVisible(true);
		}
		if (host == KNIGHT) {
			AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
			if (health != null) health.addPermanentModifier(new AttributeModifier(POSSESSED_POWER, 16,
					AttributeModifier.Operation.ADD_VALUE));
			AttributeInstance attack = mob.getAttribute(Attributes.ATTACK_DAMAGE);
			if (attack != null) attack.addPermanentModifier(new AttributeModifier(POSSESSED_POWER, 2,
					AttributeModifier.Operation.ADD_VALUE));
			mob.setHealth(mob.getMaxHealth());
		}
		mob.setTarget(player);
		// A mob taken over in place already has watchers, so they are told directly; a freshly
		// spawned one has none yet and is covered by trackHost.
		if (!spawned) PacketDistributor.sendToPlayersTrackingEntity(mob,
				new CloverElfPossessionVisualPayload(mob.getUUID(), true));
		soulBurst(level, mob, true);
	}

	@SubscribeEvent
	public static void trackHost(PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer viewer) || !(event.getTarget() instanceof Mob mob)
				|| !mob.getPersistentData().hasUUID(POSSESSION)
				|| mob.getPersistentData().getInt(ENCOUNTER) == PATRY) return;
		CloverElfReincarnation quest = get(viewer.server.overworld());
		if (quest.possessed(mob) && quest.insideArea(mob)) {
			PacketDistributor.sendToPlayer(viewer, new CloverElfPossessionVisualPayload(mob.getUUID(), true));
		}
	}

	private static boolean availablePlayer(ServerPlayer player) {
		return player.isAlive() && !player.isSpectator() && !player.isCreative();
	}

	private boolean possessed(Mob mob) {
		CompoundTag data = mob.getPersistentData();
		return ritual != null && data.hasUUID(POSSESSION) && ritual.equals(data.getUUID(POSSESSION));
	}

	/**
	 * Mobs without a possession tag may target anything. Possessed ones may only target an
	 * available player in the same level when the possession is current and both are inside the
	 * area; any other target, including null, is refused.
	 */
	public static boolean canTarget(Mob mob, LivingEntity target) {
		if (!mob.getPersistentData().hasUUID(POSSESSION)) return true;
		if (!(target instanceof ServerPlayer player) || !availablePlayer(player)
				|| mob.level() != player.level()) return false;
		CloverElfReincarnation quest = get(player.server.overworld());
		return quest.possessed(mob) && quest.insideArea(mob) && quest.insideArea(player);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void targetChanged(LivingChangeTargetEvent event) {
		if (!(event.getEntity() instanceof Mob mob)) return;
		if (!canTarget(mob, event.getNewAboutToBeSetTarget())
				|| event.getNewAboutToBeSetTarget() instanceof Player
						&& mob.getPersistentData().getLong(RELEASED_UNTIL) > mob.level().getGameTime()) {
			event.setNewAboutToBeSetTarget(null);
		}
	}

	@SubscribeEvent
	public static void hostTick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
		CompoundTag data = mob.getPersistentData();
		if (!data.hasUUID(POSSESSION)) {
			if (data.getBoolean(EPHEMERAL)
					&& data.getLong(RELEASED_UNTIL) <= level.getGameTime()) mob.discard();
			return;
		}
		CloverElfReincarnation quest = get(level.getServer().overworld());
		int host = data.getInt(ENCOUNTER);
		if (!quest.insideArea(mob) || !quest.possessed(mob)
				|| host != KNIGHT && !mob.getUUID().equals(quest.encounters.get(host))) {
			clearPossession(level, mob, false);
			return;
		}
		// The remaining upkeep runs every 10 ticks of the mob's own age.
		if (mob.tickCount % 10 != 0) return;
		// A named host that wanders into another chunk moves its recorded site, so respawns and
		// the tracker follow it.
		if (host != KNIGHT && !mob.chunkPosition().equals(new ChunkPos(quest.site(host)))) {
			quest.sites.put(host, mob.blockPosition());
			quest.setDirty();
		}
		if (!canTarget(mob, mob.getTarget())) mob.setTarget(null);
		if (mob.getTarget() == null) {
			// Picks the nearest available player in the area within 24 blocks, or leaves no
			// target.
			mob.setTarget(level.players().stream().filter(CloverElfReincarnation::availablePlayer)
					.filter(quest::insideArea)
					.filter(p -> p.distanceToSqr(mob) < 24 * 24)
					.min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null));
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void damage(LivingDamageEvent.Pre event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& event.getSource().getEntity() instanceof Mob attacker
				&& attacker.getPersistentData().hasUUID(POSSESSION)) {
			CloverElfReincarnation quest = get(player.server.overworld());
			if (!quest.insideArea(player) || !quest.insideArea(attacker)) {
				event.setNewDamage(0);
				return;
			}
		}
		if (!(event.getEntity() instanceof Mob mob) || !mob.getPersistentData().hasUUID(POSSESSION)
				|| !(mob.level() instanceof ServerLevel level)
				|| event.getNewDamage() <= 0 || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
		CloverElfReincarnation quest = get(level.getServer().overworld());
		if (!quest.possessed(mob) || !quest.insideArea(mob)) return;
		int host = mob.getPersistentData().getInt(ENCOUNTER);
		if (event.getSource().getEntity() instanceof ServerPlayer attackingPlayer) {
			// Players who cannot contribute, or are in another level, cannot hurt hosts at all.
			if (attackingPlayer.level() != level || !quest.canContribute(attackingPlayer)) {
				event.setNewDamage(0);
				return;
			}
			quest.contribute(attackingPlayer);
			// Hosts other than Patry are freed instead of killed once weakened
			if (host != PATRY && mob.getHealth() - event.getNewDamage() <= mob.getMaxHealth() * WEAKENED) {
				event.setNewDamage(0);
				quest.release(level, mob, host);
			}
			return;
		}
		// Damage from anything other than a player cannot take a possessed mob below 1 health: at
		// 3 health, a 5 damage hit becomes 2.
		if (mob.getHealth() - event.getNewDamage() < 1) event.setNewDamage(Math.max(0, mob.getHealth() - 1));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void death(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof Mob mob)
				|| !mob.getPersistentData().hasUUID(POSSESSION)
				|| !(mob.level() instanceof ServerLevel level)) return;
		CloverElfReincarnation quest = get(level.getServer().overworld());
		if (!quest.possessed(mob) || !quest.insideArea(mob)) return;
		if (mob.getPersistentData().getInt(ENCOUNTER) == PATRY
				&& event.getSource().getEntity() instanceof ServerPlayer player
				&& player.level() == level && quest.canContribute(player)
				&& mob.getUUID().equals(quest.encounters.get(PATRY))
				&& quest.hostsFreed()) {
			quest.contribute(player);
			quest.end(level, true);
		}
	}

	/**
	 * Frees a possessed non-Patry mob at or below half health for a player who can contribute, and
	 * returns true only when the release happened. Example: max health 40 and health 20 qualifies,
	 * but health 21 does not.
	 */
	public static boolean sever(ServerPlayer player, LivingEntity target) {
		if (!(target instanceof Mob mob) || !mob.getPersistentData().hasUUID(POSSESSION)
				|| mob.getHealth() > mob.getMaxHealth() * CLEANSE_THRESHOLD
				|| player.isSpectator()) return false;
		CloverElfReincarnation quest = get(player.server.overworld());
		int host = mob.getPersistentData().getInt(ENCOUNTER);
		if (host == PATRY || !quest.possessed(mob) || player.level() != mob.level()
				|| !quest.insideArea(mob) || !quest.canContribute(player)) return false;
		quest.contribute(player);
		quest.release(player.serverLevel(), mob, host);
		return true;
	}

	/**
	 * Only the first contribution from each player marks state dirty and turns on tracking.
	 */
	private void contribute(ServerPlayer player) {
		if (!contributors.add(player.getUUID())) return;
		setDirty();
		CloverQuestTrackingServerHandler.setTracked(player, 10, true);
	}

	/**
	 * Knights raise a capped counter and keep a RELEASED_UNTIL value: 600 ticks ahead for spawned
	 * ones, or the deadline for knights taken over in place, which stops them being possessed
	 * again this ritual. Named hosts set their bit and drop their encounter entry.
	 */
	private void release(ServerLevel level, Mob mob, int host) {
		clearPossession(level, mob, true);
		if (host == KNIGHT) {
			knights = Math.min(KNIGHT_GOAL, knights + 1);
			mob.getPersistentData().putLong(RELEASED_UNTIL,
					mob.getPersistentData().getBoolean(EPHEMERAL) ? level.getGameTime() + 600 : deadline);
		} else {
			freedHosts |= 1 << host;
			encounters.remove(host);
		}
		setDirty();
		if (hostsFreed()) announce(level, "The hosts are free. Return to the Tree of Life and defeat Patry.");
	}

	/**
	 * Removes the tags and the visual. Ephemeral Patry is discarded if still alive, and other
	 * ephemeral mobs are renamed, frozen without AI and set to vanish after 600 ticks when rescued
	 * or 100 otherwise. The possession modifiers are removed and health is clamped to between 1
	 * and the new maximum.
	 */
	private static void clearPossession(ServerLevel level, Mob mob, boolean rescued) {
		CompoundTag data = mob.getPersistentData();
		int host = data.getInt(ENCOUNTER);
		data.remove(POSSESSION);
		data.remove(ENCOUNTER);
		if (host != PATRY) PacketDistributor.sendToPlayersTrackingEntity(mob,
				new CloverElfPossessionVisualPayload(mob.getUUID(), false));
		if (data.getBoolean(EPHEMERAL)) {
			if (host == PATRY) {
				if (mob.getHealth() > 0) mob.discard();
				return;
			}
			mob.setCustomName(Component.literal(HOST_NAMES[host]).withStyle(ChatFormatting.WHITE));
			mob.setNoAi(true);
			data.putLong(RELEASED_UNTIL, level.getGameTime() + (rescued ? 600 : 100));
		}
		AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
		if (health != null) health.removeModifier(POSSESSED_POWER);
		AttributeInstance attack = mob.getAttribute(Attributes.ATTACK_DAMAGE);
		if (attack != null) attack.removeModifier(POSSESSED_POWER);
		mob.setHealth(Math.max(1, Math.min(mob.getMaxHealth(), mob.getHealth())));
		mob.setTarget(null);
		mob.setLastHurtByMob(null);
		mob.getNavigation().stop();
		soulBurst(level, mob, false);
	}

	/**
	 * On completion every contributor is rewarded, plus the caster unless disqualified, and the
	 * bonus goes only to an undisqualified caster who also contributed.
	 */
	private void end(ServerLevel level, boolean completed) {
		if (completed) {
			pendingRewards.addAll(contributors);
			if (!casterDisqualified) pendingRewards.add(caster);
			if (!casterDisqualified && contributors.contains(caster)) pendingBonuses.add(caster);
		}
		// Possessed mobs are gathered first, while ritual is still set for possessed(), and are
		// changed after the loop, since clearPossession may discard them.
		ArrayList<Mob> remaining = new ArrayList<>();
		for (Entity entity : level.getAllEntities()) {
			if (entity instanceof Mob mob && possessed(mob)) remaining.add(mob);
		}
		for (Mob mob : remaining) clearPossession(level, mob, false);
		// Announced before monument is cleared, because announce relies on insideArea and would
		// reach nobody afterwards.
		announce(level, completed ? "Patry has fallen. Elf Reincarnation has ended."
				: "The ritual has faded. The remaining hosts are free.");
		ritual = null;
		caster = null;
		monument = null;
		deadline = 0;
		rareHost = false;
		casterDisqualified = false;
		knights = 0;
		freedHosts = 0;
		contributors.clear();
		encounters.clear();
		sites.clear();
		cooldownUntil = level.getGameTime() + (completed ? RETRY_COOLDOWN : 20 * 60 * 5);
		setDirty();
		// Rewards and form changes go out to online players at once; offline ones wait for the
		// tick.
		for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
			deliverRewards(player);
			syncForm(player);
		}
	}

	/**
	 * Pending ids are removed when handled. A bonus is granted only to a player without anti-magic
	 * and without the flag already, but its entry is used up either way. A reward entry completes
	 * the quest and stops tracking.
	 */
	private void deliverRewards(ServerPlayer player) {
		UUID id = player.getUUID();
		if (!pendingBonuses.contains(id) && !pendingRewards.contains(id)) return;
		if (pendingBonuses.remove(id) && !ownsAntiMagic(player) && !hasBonus(player)) {
			player.getPersistentData().putBoolean(BONUS, true);
			player.sendSystemMessage(Component.literal(
					"Reincarnation Bonus \u00b7 +120 max mana, +8% mana regen, "
							+ "+0.10\u00d7 Mana Output, +2% magic defense")
					.withStyle(ChatFormatting.GOLD));
			CloverPlayerPersistentData.save(player);
			CloverMagicServerHandler.syncMana(player);
		}
		if (pendingRewards.remove(id)) {
			CloverQuestData.completeElfRitual(player);
			CloverQuestTrackingServerHandler.setTracked(player, 10, false);
			CloverSquadServerHandler.sync(player);
		}
		setDirty();
	}

	/**
	 * Rebuilds only when there is no shrine, or when its chunk is loaded and the monument block is
	 * gone. It also needs the landmark and a player within 112 blocks horizontally of it.
	 */
	private void placeShrine(ServerLevel level) {
		if (shrine != null && (!level.hasChunkAt(shrine)
				|| level.getBlockState(shrine).is(IxnetixModBlocks.TREE_OF_LIFE_MONUMENT.get()))) return;
		if (!CloverDemonSkull.enabled(level)) return;
		BlockPos landmark = CloverDemonSkull.get(level).ritualLandmark();
		if (landmark == null || level.players().stream().noneMatch(p -> p.distanceToSqr(
				landmark.getX(), p.getY(), landmark.getZ()) <= 112 * 112)) return;
		// Tries rows from the landmark to 36 blocks north in steps of 4, widening outward by 6
		// blocks per try: 10 rows by 7 columns, 70 spots in total.
		for (int z = 0; z >= -36; z -= 4) {
		for (int x : new int[]{0, -6, 6, -12, 12, -18, 18}) {
			BlockPos feet = ground(level, landmark.offset(x, 0, z));
			if (feet == null || !shrineSpace(level, feet)) continue;
			// Lays a 5 by 4 floor one block down, with polished deepslate on the sides at dx ±2
			// and on the dz 2 row, and deepslate tiles inside.
			for (int dx = -2; dx <= 2; dx++)
				for (int dz = -1; dz <= 2; dz++)
					level.setBlockAndUpdate(feet.offset(dx, -1, dz),
							(Math.abs(dx) == 2 || dz == 2 ? Blocks.POLISHED_DEEPSLATE
									: Blocks.DEEPSLATE_TILES).defaultBlockState());
			TreeOfLifeMonumentBlock block = (TreeOfLifeMonumentBlock) IxnetixModBlocks.TREE_OF_LIFE_MONUMENT.get();
			block.placeRitualMonument(level, feet, Direction.NORTH);
			shrine = feet;
			setDirty();
			return;
		}
		}
	}

	/**
	 * Each floor block of the 5 by 4 footprint must be loaded, inside the border and natural
	 * ground or air; an air floor needs a sturdy block under it. The three blocks above may only
	 * hold air, grass, ferns or snow, and the 5 by 3 by 4 box must be free of entities.
	 */
	private static boolean shrineSpace(ServerLevel level, BlockPos feet) {
		for (int dx = -2; dx <= 2; dx++)
			for (int dz = -1; dz <= 2; dz++) {
				BlockPos floor = feet.offset(dx, -1, dz);
				if (!level.hasChunkAt(floor) || !level.getWorldBorder().isWithinBounds(floor)) return false;
				BlockState floorState = level.getBlockState(floor);
				if (!floorState.is(Blocks.GRASS_BLOCK) && !floorState.is(Blocks.DIRT)
						&& !floorState.is(Blocks.STONE) && !floorState.is(Blocks.SAND)
						&& !floorState.is(Blocks.SNOW_BLOCK) && !floorState.isAir()) return false;
				if (!level.getBlockState(floor.below()).isFaceSturdy(level, floor.below(),
						Direction.UP) && floorState.isAir()) return false;
				for (int height = 1; height <= 3; height++) {
					BlockPos space = floor.above(height);
					BlockState state = level.getBlockState(space);
					if (!state.isAir() && !state.is(Blocks.SHORT_GRASS) && !state.is(Blocks.TALL_GRASS)
							&& !state.is(Blocks.FERN) && !state.is(Blocks.SNOW)) return false;
				}
			}
		return level.getEntities(null, new AABB(Vec3.atLowerCornerOf(feet.offset(-2, 0, -1)),
				Vec3.atLowerCornerOf(feet.offset(3, 3, 3)))).isEmpty();
	}

	/**
	 * Draws 32 gold dust points around a full circle (angle step π/16), with radius cycling 2 to 5
	 * and height 0 to 0.6, plus an end rod column; it does nothing while the monument chunk is
	 * unloaded.
	 */
	private void pulse(ServerLevel level) {
		if (!level.hasChunkAt(monument)) return;
		Vec3 center = Vec3.atCenterOf(monument).add(0, 1.2, 0);
		for (int i = 0; i < 32; i++) {
			double angle = i * Math.PI / 16.0, radius = 2 + i % 4;
			level.sendParticles(GOLD, center.x + Math.cos(angle) * radius, center.y + (i % 4) * 0.2,
					center.z + Math.sin(angle) * radius, 1, 0, 0.04, 0, 0);
		}
		level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 2.5, center.z, 24,
				0.12, 2.2, 0.12, 0.02);
	}

	/**
	 * Gold dust and a lower chime mark a possession; white-gold dust and a higher chime mark a
	 * release.
	 */
	private static void soulBurst(ServerLevel level, Mob mob, boolean start) {
		Vec3 center = mob.getBoundingBox().getCenter();
		level.sendParticles(start ? GOLD : WHITE_GOLD, center.x, center.y, center.z, 24,
				0.35, 0.72, 0.35, 0.06);
		level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 8,
				0.26, 0.60, 0.26, 0.03);
		level.playSound(null, mob.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
				SoundSource.HOSTILE, 0.7F, start ? 0.8F : 1.3F);
	}

	/**
	 * Only players in the overworld area receive the message, so it must be sent while monument is
	 * still set.
	 */
	private void announce(ServerLevel level, String text) {
		Component message = Component.literal(text).withStyle(ChatFormatting.GOLD);
		for (ServerPlayer player : level.players()) if (insideArea(player)) player.sendSystemMessage(message);
	}

	/**
	 * Shown on the action bar rather than in chat.
	 */
	private static void message(ServerPlayer player, String text) {
		player.displayClientMessage(Component.literal(text), true);
	}
}
