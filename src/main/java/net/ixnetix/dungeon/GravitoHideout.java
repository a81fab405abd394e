/*
 * Runs timed raids into the Gravito hideout dimension. A raid clock kept in the hideout's saved
 * data opens a window of RAID_DURATION ticks at the start of every RAID_INTERVAL, and gates in
 * other dimensions let players through only while that window is open. Crossing stores a return
 * record in the player's persistent data and sends them into the current instance. A once-a-second
 * server tick drives a boss-bar countdown and sends gate entrants home through leave() when the
 * window ends. Player ticks spawn each room's resident boss once per instance, and killing the
 * Licht resident during the current raid clears the raid and closes the gate until the next
 * interval.
 */
package net.ixnetix.dungeon;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.ixnetix.IxnetixMod;
import net.ixnetix.entity.LichtElfReincarnationEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverExploration;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The Gravito Hideout dimension: a timed raid into a seeded instance of the ruin, whose
 *  rooms spawn their resident bosses as players approach, with Licht in the sanctum. */
@EventBusSubscriber(modid = "ixnetix")
public final class GravitoHideout {
	/**
	 * Handlers compare level.dimension() against this key with ==.
	 */
	public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION,
			ResourceLocation.parse("ixnetix:gravito_hideout"));

	/** Gate and arrival point of the base hideout, used outside any numbered instance. */
	static final BlockPos GATE = new BlockPos(0, 64, 59);
	/**
	 * One block above and four blocks north of GATE, giving (0, 65, 55); arrival() applies the
	 * same offset to a numbered instance's gate.
	 */
	static final BlockPos ARRIVAL = GATE.offset(0, 1, -4);
	/**
	 * Eleven blocks above the Licht room centre, giving (0, 86, -27); manaCoreAt returns it for
	 * positions outside any numbered instance.
	 */
	public static final BlockPos MANA_CORE = new BlockPos(Room.LICHT.x,
			Room.LICHT.y + 11, Room.LICHT.z);

	/**
	 * Key of the return record in player persistent data; its presence marks a player who came in
	 * through a gate, and the tick handlers and leave() depend on it.
	 */
	private static final String RETURN = "ixnetix_gravito_return";
	/**
	 * 20 × 60 × 90 = 108000 ticks between raid starts (90 minutes at 20 ticks per second); the
	 * duration below is 36000 ticks, so each window is open for the first third of its interval.
	 */
	static final long RAID_INTERVAL = 20L * 60L * 90L;
	static final long RAID_DURATION = 20L * 60L * 30L;

	/**
	 * Fixed rooms of the base hideout, each with a centre, horizontal half-extents rx and rz, and
	 * an interior height; ENTRY and CROSSING have no occupant, so tick() never spawns anything for
	 * them.
	 */
	enum Room {
		ENTRY(0, 64, 52, 10, 10, 10, null),
		CROSSING(0, 67, 20, 12, 11, 12, null),
		FANA(-48, 71, 20, 15, 13, 14, IxnetixModEntities.FANA),
		VETTO(48, 63, 20, 16, 14, 13, IxnetixModEntities.VETTO),
		RHYA(48, 75, -27, 15, 15, 15, IxnetixModEntities.RHYA),
		PATRY(-48, 80, -27, 14, 15, 16, IxnetixModEntities.PATRY),
		LICHT(0, 75, -27, 21, 21, 23, IxnetixModEntities.LICHT_ELF_REINCARNATION);

		final int x;
		final int y;
		final int z;
		final int rx;
		final int rz;
		final int height;
		/** Resident boss of the room, or null for rooms without one. */
		final Supplier<? extends EntityType<? extends Mob>> occupant;

		Room(int x, int y, int z, int rx, int rz, int height, Supplier<? extends EntityType<? extends Mob>> occupant) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.rx = rx;
			this.rz = rz;
			this.height = height;
			this.occupant = occupant;
		}
	}

	/** Whether the current raid window is open; advances the raid clock first. */
	public static boolean gateOpen(ServerLevel overworld) {
		ServerLevel hideout = overworld.getServer().getLevel(LEVEL);
		if (hideout == null) return false;
		// The clock always reads the overworld's game time, so it stays the same whichever level
		// is passed in; cross() passes the gate's own level here.
		long now = overworld.getServer().overworld().getGameTime();
		Encounters state = encounters(hideout);
		updateRaid(state, now);
		// A cleared raid keeps the gate shut for the rest of its window, even while time remains.
		return !state.cleared && remaining(state, now) > 0;
	}

	/**
	 * Gives 0 while the window is open, otherwise the whole seconds until nextRaid rounded up: 41
	 * ticks left gives (41 + 19) / 20 = 3. It does not advance the clock itself; cross() calls
	 * gateOpen first.
	 */
	public static int raidWaitSeconds(MinecraftServer server) {
		ServerLevel hideout = server.getLevel(LEVEL);
		if (hideout == null) return 0;
		Encounters state = encounters(hideout);
		long now = server.overworld().getGameTime();
		return !state.cleared && remaining(state, now) > 0
				? 0
				: (int)Math.max(0L, (state.nextRaid - now + 19L) / 20L);
	}

	/**
	 * The first branch starts the clock: an unset state gets last = 0 and nextRaid one interval
	 * ahead, so a window opens at once. The second branch moves to a new instance once nextRaid
	 * has passed and jumps whole intervals until it lies ahead. For example, nextRaid 100000 and
	 * now 320000 give 220000 / 108000 = 2, plus 1, so nextRaid becomes 424000. The instance id
	 * still rises by only one.
	 */
	private static void updateRaid(Encounters state, long now) {
		if (state.last < 0 || state.nextRaid <= 0) {
			state.last = Math.max(0, state.last);
			state.nextRaid = now + RAID_INTERVAL;
		} else if (now >= state.nextRaid) {
			state.last += 1;
			state.nextRaid += (1 + (now - state.nextRaid) / RAID_INTERVAL) * RAID_INTERVAL;
		} else return;
		state.cleared = false;
		state.setDirty();
	}

	/**
	 * The window starts at nextRaid - RAID_INTERVAL and ends RAID_DURATION later. With nextRaid
	 * 208000 it runs from 100000 to 136000, so at now 130000 this returns 6000. After the window
	 * closes the result is negative.
	 */
	private static long remaining(Encounters state, long now) {
		return state.nextRaid - RAID_INTERVAL + RAID_DURATION - now;
	}

	/**
	 * Raid state stored in the hideout's data storage: the per-instance resident spawn flags, the
	 * current instance id, the first grand instance id, the next raid start and whether the raid
	 * was cleared.
	 */
	private static final class Encounters extends SavedData {
		/**
		 * Maps encounterKey strings to true once that room's resident has been spawned or found.
		 */
		final CompoundTag started;
		/**
		 * Not saved; tickRaidClock rebuilds its viewers every second.
		 */
		final ServerBossEvent clock = new ServerBossEvent(Component.empty(),
				BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
		/**
		 * -1 means the clock has not started. tickRaidClock leaves it alone until gateOpen starts
		 * it on the first gate crossing.
		 */
		int last = -1;
		/**
		 * Instances from this id onward get the grand layout; a new state starts at 0.
		 */
		int grandFrom;
		long nextRaid;
		boolean cleared;

		Encounters(CompoundTag started) { this.started = started; }

		static final SavedData.Factory<Encounters> FACTORY = new SavedData.Factory<>(
				() -> new Encounters(new CompoundTag()),
				(t, p) -> {
					Encounters r = new Encounters(t.getCompound("rooms"));
					r.last = t.contains("lastExpedition") ? t.getInt("lastExpedition") : -1;
					r.nextRaid = t.getLong("nextRaid");
					r.cleared = t.getBoolean("raidCleared");
					// Older saves without grandFrom get last + 1, so instances up to the current
					// one keep their existing layout and only later ones become grand.
					r.grandFrom = t.contains("grandFrom") ? t.getInt("grandFrom") : r.last + 1;
					return r;
				},
				null
		);

		public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookups) {
			tag.put("rooms", started);
			tag.putInt("lastExpedition", last);
			tag.putInt("grandFrom", grandFrom);
			tag.putLong("nextRaid", nextRaid);
			tag.putBoolean("raidCleared", cleared);
			return tag;
		}
	}

	/** Crosses the gate a tick later, if the player is still there and the gate block still stands. */
	public static void travel(ServerPlayer player, BlockPos gate) {
		// Passengers and players on portal cooldown are ignored; the 5-tick cooldown stops the
		// gate from queuing several crossings while the player stands in it.
		if (player.isPassenger() || player.isOnPortalCooldown()) return;
		ServerLevel level = player.serverLevel();
		BlockPos trigger = gate.immutable();
		player.setPortalCooldown(5);
		// The delayed check runs one tick later and needs the player to still be alive, still in
		// the same level, and the gate block to still be there.
		IxnetixMod.queueServerWork(1, () -> {
			if (player.isAlive() && !player.isRemoved() && player.serverLevel() == level
					&& level.getBlockState(trigger).is(DungeonGateBlocks.GRAVITO.get()))
				cross(player, level, trigger);
		});
	}

	private static void cross(ServerPlayer player, ServerLevel from, BlockPos portal) {
		if (from.dimension() == LEVEL) {
			// Inside the hideout the only gate that leads out is the one matching this instance's
			// exit; a negative id means the base hideout and its fixed GATE.
			int id = GravitoLayout.instance(portal.getX(), portal.getZ());
			BlockPos exit = id < 0 ? GATE : GravitoLayout.origin(id).offset(GravitoLayout.GATE);
			// The portal block must be within one block of the exit in x, share its z, and lie one
			// to five blocks above it. Other gate blocks in the hideout do nothing.
			if (Math.abs(portal.getX() - exit.getX()) <= 1 && portal.getZ() == exit.getZ()
					&& portal.getY() > exit.getY() && portal.getY() <= exit.getY() + 5)
				leave(player);
			return;
		}
		ServerLevel hideout = player.server.getLevel(LEVEL);
		if (hideout == null) return;
		if (from.dimension() == Level.OVERWORLD) {
			BlockPos rock = GravitoRock.entrance(from);
			// A distSqr of 30 allows about 5.5 blocks. The visit is recorded even when the gate
			// turns out to be closed.
			if (rock != null && rock.distSqr(portal) <= 30)
				CloverExploration.visitGravito(player, rock);
		}
		if (!gateOpen(from)) {
			int wait = raidWaitSeconds(from.getServer());
			player.displayClientMessage(Component.literal(
					"Gravito gate reopens in " + formatTime(wait) + "."), true);
			// The longer cooldown keeps the closed-gate message from repeating every tick while
			// the player stands in the gate.
			player.setPortalCooldown(30);
			return;
		}
		// Reads AXIS from the gate block state; travel() already confirmed that the block is a
		// Gravito gate.
		Direction.Axis axis = from.getBlockState(portal).getValue(DungeonPortal.AXIS);
		BlockPos base = portal;
		// Walks down through at most four more gate blocks to reach the bottom of the gate column,
		// which leave() later uses as its base.
		for (int i = 0; i < 4 && from.getBlockState(base.below()).is(DungeonGateBlocks.GRAVITO.get()); i++)
			base = base.below();
		CompoundTag data = new CompoundTag();
		data.putString("dimension", from.dimension().location().toString());
		data.putLong("base", base.asLong());
		data.putBoolean("along_x", axis == Direction.Axis.X);
		player.getPersistentData().put(RETURN, data);
		Encounters state = encounters(hideout);
		// gateOpen has just run updateRaid, so state.last is at least 0 and the player lands in
		// the current numbered instance, facing north (yaw 180).
		teleport(player, hideout, arrival(state.last), 180);
	}

	private static String formatTime(long seconds) {
		// For example, 125 seconds formats as "2:05".
		return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
	}

	@SubscribeEvent
	public static void tickRaidClock(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		long now = server.overworld().getGameTime();
		// The rest of the handler runs once per second of overworld time.
		if (now % 20 != 0) return;
		ServerLevel hideout = server.getLevel(LEVEL);
		if (hideout == null) return;
		Encounters state = encounters(hideout);
		if (state.last >= 0) updateRaid(state, now);
		long left = remaining(state, now);
		state.clock.setName(Component.literal("Gravito Raid  "
				+ formatTime(Math.max(0, (left + 19) / 20))));
		state.clock.setProgress(Mth.clamp(left / (float)RAID_DURATION, 0, 1));
		// The viewers are iterated over a copy because entries are removed during the loop;
		// viewers who left the dimension or disconnected are dropped, and all viewers are dropped
		// once the raid is cleared.
		for (ServerPlayer watching : List.copyOf(state.clock.getPlayers()))
			if (watching.serverLevel() != hideout || watching.hasDisconnected() || state.cleared)
				state.clock.removePlayer(watching);
		for (ServerPlayer who : List.copyOf(hideout.players())) {
			// Only players who came in through a gate are timed; players in the dimension without
			// a return record are left alone.
			if (!who.getPersistentData().contains(RETURN) || !who.isAlive()) continue;
			if (left > 0 && instanceOf(who) == state.last) {
				if (!state.cleared) state.clock.addPlayer(who);
			} else {
				state.clock.removePlayer(who);
				who.sendSystemMessage(Component.literal("The Gravito raid window has ended."));
				leave(who);
			}
		}
	}

	private static int instanceOf(Entity entity) {
		// A negative result means the position lies in no numbered instance, which the id < 0
		// checks treat as the base hideout.
		return GravitoLayout.instance(entity.getBlockX(), entity.getBlockZ());
	}

	private static BlockPos arrival(int id) {
		// Applies the same offset from the gate as ARRIVAL, but within the numbered instance's
		// layout.
		return id < 0 ? ARRIVAL : GravitoLayout.origin(id).offset(GravitoLayout.GATE).offset(0, 1, -4);
	}

	/** The Mana Core block position of the instance containing the given position. */
	public static BlockPos manaCoreAt(BlockPos core) {
		int id = GravitoLayout.instance(core.getX(), core.getZ());
		return id < 0 ? MANA_CORE : GravitoLayout.origin(id).offset(GravitoLayout.CORE);
	}

	private static Encounters encounters(ServerLevel hideout) {
		// Loads the stored state under this name, or creates an empty one on first use.
		return hideout.getDataStorage().computeIfAbsent(Encounters.FACTORY, "gravito_hideout_encounters");
	}

	/** Per-level copy of the first grand instance id, read by layout(); weak so it never
	 *  holds on to an unloaded level. */
	private static final Map<ServerLevel, Integer> grandFrom =
			Collections.synchronizedMap(new WeakHashMap<>());

	@SubscribeEvent
	public static void load(LevelEvent.Load event) {
		// Copies grandFrom into the static map when the hideout loads, so layout() can read it
		// without opening saved data.
		if (event.getLevel() instanceof ServerLevel s && s.dimension() == LEVEL) {
			Encounters e = encounters(s);
			grandFrom.put(s, e.grandFrom);
		}
	}

	static GravitoLayout layout(ServerLevel hideout, int id) {
		// Before the hideout has loaded, the default of 0 makes every non-negative id count as
		// grand.
		return GravitoLayout.get(hideout.getSeed(), id, id >= grandFrom.getOrDefault(hideout, 0));
	}

	private static String encounterKey(int id, Room room) {
		// Base-hideout keys are the bare room name, such as "LICHT"; instance keys carry the id,
		// such as "3_LICHT", so each instance has its own spawn flags.
		return id < 0 ? room.name() : id + "_" + room.name();
	}

	private static void teleport(ServerPlayer p, ServerLevel to, BlockPos dest, float yaw) {
		p.setPortalCooldown(60);
		p.teleportTo(to, dest.getX() + 0.5, dest.getY(), dest.getZ() + 0.5, yaw, 0);
		// Velocity and fall distance are cleared so that motion or fall damage from before the
		// jump does not carry over to the arrival point.
		p.setDeltaMovement(0, 0, 0);
		p.fallDistance = 0;
	}

	private static void leave(ServerPlayer player) {
		CompoundTag data = player.getPersistentData().getCompound(RETURN);
		ResourceLocation id = ResourceLocation.tryParse(data.getString("dimension"));
		ServerLevel level = id == null ? null : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
		if (level != null && data.contains("base")) {
			BlockPos base = BlockPos.of(data.getLong("base"));
			// Steps perpendicular to the gate plane: along z for a gate along the x axis,
			// otherwise along x. Distance 1 is tried on both sides first, then 2, and so on up to
			// 4.
			Direction side0 = data.getBoolean("along_x") ? Direction.SOUTH : Direction.EAST;
			for (int d = 1; d <= 4; d++) for (Direction side : new Direction[]{side0, side0.getOpposite()}) {
				BlockPos dest = base.relative(side, d);
				// Loads the chunk so the block and collision checks below see the real terrain.
				level.getChunkAt(dest);
				// A spot needs a sturdy top face beneath it and room for the player's current
				// bounding box. The player ends up facing away from the gate.
				if (level.getBlockState(dest.below()).isFaceSturdy(level, dest.below(), Direction.UP)
						&& level.noCollision(player, player.getDimensions(player.getPose())
						.makeBoundingBox(dest.getX() + 0.5, dest.getY(), dest.getZ() + 0.5))) {
					teleport(player, level, dest, side.toYRot());
					player.getPersistentData().remove(RETURN);
					return;
				}
			}
		}
		// If no spot is found, or the recorded dimension is gone, the player goes to the overworld
		// spawn on top of the heightmap. The return record is removed on both paths.
		ServerLevel spawn = player.server.overworld();
		BlockPos home = spawn.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				spawn.getSharedSpawnPos());
		teleport(player, spawn, home, 0);
		player.getPersistentData().remove(RETURN);
	}

	/** The ruin is empty until people walk in. Residents are created on entry. */
	@SubscribeEvent
	public static void naturalSpawns(MobSpawnEvent.SpawnPlacementCheck event) {
		// Other spawn types, including the STRUCTURE spawns used by tryEncounter, pass through
		// unchanged.
		if (event.getLevel().getLevel().dimension() != LEVEL) return;
		MobSpawnType type = event.getSpawnType();
		if (type == MobSpawnType.NATURAL || type == MobSpawnType.CHUNK_GENERATION
				|| type == MobSpawnType.PATROL) event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
	}

	@SubscribeEvent
	public static void lichtWounded(LivingDamageEvent.Post event) {
		LivingEntity hurt = event.getEntity();
		// Triggers when a hit actually deals damage and leaves the Licht resident at or below 10%
		// of its maximum health, but only in the current uncleared raid.
		if (!(hurt.level() instanceof ServerLevel level) || level.dimension() != LEVEL
				|| !hurt.getTags().contains("gravito_resident_" + Room.LICHT.name())
				|| event.getNewDamage() <= 0 || hurt.getHealth() > hurt.getMaxHealth() * 0.10F
				|| !currentRaid(level, hurt)) return;
		awardDestroyer(level, hurt);
	}

	private static void awardDestroyer(ServerLevel level, Entity licht) {
		for (ServerPlayer p : level.players()) {
			// 2304 is 48 squared, so only living non-spectators within 48 blocks are counted.
			if (p.isSpectator() || !p.isAlive() || p.distanceToSqr(licht) > 2304) continue;
			if (CloverAntiMagicTree.owns(p)
					&& CloverSpellDiscoveryData.unlockSpell(p, CloverAntiMagicTree.magic(), 2)) {
				ItemStack sword = new ItemStack(IxnetixModItems.DEMON_DESTROYER.get());
				// The sword is given only when unlockSpell reports true and the player does not
				// already carry one; if the inventory is full it is dropped at the player.
				if (!p.getInventory().contains(sword) && !p.getInventory().add(sword)) p.drop(sword, false);
			}
		}
	}

	/** Killing Licht during the current raid clears it and closes the Gravito gate. */
	@SubscribeEvent
	public static void defeated(EntityLeaveLevelEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		// Only a kill counts; discards and unloads do not clear the raid.
		if (level.dimension() != LEVEL || event.getEntity().getRemovalReason() != Entity.RemovalReason.KILLED
				|| !event.getEntity().getTags().contains("gravito_resident_" + Room.LICHT.name()))
			return;
		Encounters state = encounters(level);
		if (!currentRaid(level, event.getEntity())) return;
		awardDestroyer(level, event.getEntity());
		state.cleared = true;
		state.setDirty();
		state.clock.removeAllPlayers();
		// Only players standing in the current instance get the message.
		for (ServerPlayer p : level.players())
			if (instanceOf(p) == state.last)
				p.sendSystemMessage(Component.literal("Licht has fallen. Gravito raid cleared."));
	}

	private static boolean currentRaid(ServerLevel level, Entity entity) {
		Encounters state = encounters(level);
		// True only while the raid is uncleared, the entity stands in the current instance, and
		// the window still has time left.
		return !state.cleared && state.last == instanceOf(entity)
				&& remaining(state, level.getServer().overworld().getGameTime()) > 0;
	}

	/** Residents discarded on Peaceful are forgotten, so their room spawns them again later. */
	@SubscribeEvent
	public static void peacefulDespawn(EntityLeaveLevelEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		if (level.dimension() != LEVEL || level.getDifficulty() != Difficulty.PEACEFUL
				|| event.getEntity().getRemovalReason() != Entity.RemovalReason.DISCARDED) return;
		for (Room role : Room.values())
			if (event.getEntity().getTags().contains("gravito_resident_" + role.name())) {
				Encounters state = encounters(level);
				// Clears the spawn flag for the instance the resident was in, so tryEncounter can
				// spawn it again once the difficulty is no longer Peaceful.
				state.started.remove(encounterKey(instanceOf(event.getEntity()), role));
				state.setDirty();
				return;
			}
	}

	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer p) || p.level().dimension() != LEVEL) return;
		int id = instanceOf(p);
		// Anyone who falls below y 12 is sent back to the arrival point of the instance they were
		// in.
		if (p.getY() < 12) {
			teleport(p, p.serverLevel(), arrival(id), 180);
			return;
		}
		// Gate entrants trigger encounters only during their current raid; players without a
		// return record are not limited this way.
		if (p.getPersistentData().contains(RETURN) && !currentRaid(p.serverLevel(), p)) return;
		// Encounter checks run every 10 ticks and never on Peaceful.
		if (p.level().getDifficulty() == Difficulty.PEACEFUL || p.isSpectator() || !p.isAlive()
				|| p.tickCount % 10 != 0) return;
		ServerLevel level = p.serverLevel();
		// The base hideout uses the fixed Room table with ZERO as its origin; numbered instances
		// use the seeded layout for their id.
		if (id < 0) {
			for (Room role : Room.values())
				if (role.occupant != null)
					tryEncounter(p, new GravitoLayout.Chamber(role), BlockPos.ZERO, id);
			return;
		}
		BlockPos origin = GravitoLayout.origin(id);
		for (GravitoLayout.Chamber room : layout(level, id).rooms)
			if (room.role != null && room.role.occupant != null)
				tryEncounter(p, room, origin, id);
	}

	private static void tryEncounter(ServerPlayer p, GravitoLayout.Chamber room, BlockPos origin, int id) {
		int cx = origin.getX() + room.x, cz = origin.getZ() + room.z;
		int approach = 48;
		// A player triggers the room from within 48 blocks of its horizontal edges and within 16
		// blocks below its floor or above its top.
		if (Math.abs(p.getX() - cx) > room.rx + approach || Math.abs(p.getZ() - cz) > room.rz + approach) return;
		if (p.getY() < room.y - 16 || p.getY() > room.y + room.height + 16) return;
		ServerLevel level = p.serverLevel();
		// Nothing spawns until the room centre's chunk is loaded.
		if (!level.hasChunkAt(new BlockPos(cx, room.y, cz))) return;
		Encounters state = encounters(level);
		String key = encounterKey(id, room.role);
		if (state.started.getBoolean(key)) return;
		String tag = "gravito_resident_" + room.role.name();
		AABB interior = new AABB(cx - room.rx, room.y, cz - room.rz,
				cx + room.rx + 1, room.y + room.height + 1, cz + room.rz + 1);
		// If a tagged resident is already inside, the room is marked as started and no duplicate
		// is spawned.
		if (!level.getEntitiesOfClass(Mob.class, interior, e -> e.getTags().contains(tag)).isEmpty()) {
			state.started.putBoolean(key, true);
			state.setDirty();
			return;
		}
		Mob guardian = room.role.occupant.get().create(level);
		// create() may return null, in which case the room is checked again on a later tick.
		if (guardian == null) return;
		guardian.moveTo(cx + 0.5, room.y + 1, cz + 0.5, 0, 0);
		guardian.finalizeSpawn(level, level.getCurrentDifficultyAt(guardian.blockPosition()),
				MobSpawnType.STRUCTURE, null);
		guardian.setPersistenceRequired();
		// The home radius keeps two blocks from the nearer wall; the Licht room's half-extents of
		// 21 and 21 give 19.
		guardian.restrictTo(guardian.blockPosition(), Math.min(room.rx, room.rz) - 2);
		guardian.addTag(tag);
		if (guardian instanceof LichtElfReincarnationEntity licht) {
			// atan2 gives the angle toward the player measured from +x, and subtracting 90 turns
			// it into a Minecraft yaw where 0 faces +z. A player due south (+z) gives 90 - 90 = 0.
			float yaw = (float)Math.toDegrees(Math.atan2(
					p.getZ() - cz - 0.5, p.getX() - cx - 0.5)) - 90;
			licht.setYRot(yaw);
			licht.setYBodyRot(yaw);
			licht.setYHeadRot(yaw);
			licht.suspendInSanctum(new BlockPos(cx, room.y + 1, cz), room.rx, room.rz, room.height);
		}
		// If the world refuses the entity, the flag stays unset and the room is tried again on a
		// later tick.
		if (!level.addFreshEntity(guardian)) return;
		// The resident now exists; the room never spawns it again.
		state.started.putBoolean(key, true);
		state.setDirty();
	}

}
