/*
 * Runs devil trials: a player who passes the checks gets one or both twin mobs spawned beside a
 * center block, each tagged with the trial's id, and must defeat or seal the final boss to win.
 * Two static maps index each live trial by its own id and by its owner. Mob lookups read the tag
 * and then the id map, so a mob whose trial has ended resolves to nothing. Event handlers guard
 * damage, deaths and block edits, and a per-tick sweep ends trials whose owner left, failed or
 * won. Players found in the trial dimension are sent back to a saved return point, and the
 * restoring flag lets that one teleport through.
 */
package net.ixnetix.ritual;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.LiebeEntity;
import net.ixnetix.entity.LilithNaamahFusionEntity;
import net.ixnetix.init.IxnetixModBlocks;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverProjectileInteractions;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverTwinTrials {
	public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("ixnetix:devil_trial"));
	private static final String TRIAL = "ixnetix_twin_trial_id";
	private static final String RETURN = "ixnetix_twin_trial_return";
	/**
	 * Distance in blocks from the trial center that the owner must stay within; the per-tick sweep
	 * ends the trial once they are farther away, and death protection and altar use apply only
	 * inside it.
	 */
	private static final int RADIUS = 48;
	/**
	 * Live trials by trial id; mobs carry this id in their persistent data and are matched against
	 * it through trialOf.
	 */
	private static final Map<UUID, Trial> TRIALS = new HashMap<>();
	/**
	 * The same trials by owner UUID, so available lets a player hold at most one trial; remove
	 * keeps both maps in step.
	 */
	private static final Map<UUID, Trial> OWNERS = new HashMap<>();
	/**
	 * Set only while restore teleports a player, so traveling lets that cross-dimension move pass;
	 * it is reset in a finally block.
	 */
	private static boolean restoring;

	private CloverTwinTrials() {
	}

	/**
	 * Compares the level by identity and the center by equality, so a trial at the same block of
	 * the same level blocks a new one.
	 */
	public static boolean occupied(ServerLevel level, BlockPos pos) {
		return TRIALS.values().stream().anyMatch(t -> t.level == level && t.center.equals(pos));
	}

	static boolean available(ServerPlayer p, BlockPos center) {
		// Every check must hold: the player owns no trial, has no pending return point and is not
		// spectating, the center is free, and no living Liebe within 32 blocks has a bondMode
		// below 2.
		return !OWNERS.containsKey(p.getUUID()) && !p.getPersistentData().contains(RETURN) && !p.isSpectator() && !occupied(p.serverLevel(), center) && p.serverLevel().getEntitiesOfClass(LiebeEntity.class, new AABB(center).inflate(32), e -> e.isAlive() && e.bondMode() < 2).isEmpty();
	}

	/**
	 * req is a bit mask: 1 spawns Lilith at the center, 2 spawns Naamah at the center, and 3
	 * spawns both, at lateral offsets -2 and 2. The trial is registered before spawning so that
	 * remove can discard an already spawned twin if the next spawn fails. Targets and the emerge
	 * effect are set only once every required mob exists.
	 */
	static boolean enter(ServerPlayer p, BlockPos center, int req) {
		if (!available(p, center))
			return false;
		ServerLevel level = p.serverLevel();
		Trial trial = new Trial(p, level, center, req);
		TRIALS.put(trial.id, trial);
		OWNERS.put(trial.owner, trial);
		boolean split = req == 3;
		if ((req & 1) != 0) {
			trial.first = spawn(trial, IxnetixModEntities.LILITH.get(), split ? -2 : 0);
			if (trial.first == null) {
				remove(trial);
				return false;
			}
		}
		if ((req & 2) != 0) {
			trial.second = spawn(trial, IxnetixModEntities.NAAMAH.get(), split ? 2 : 0);
			if (trial.second == null) {
				remove(trial);
				return false;
			}
		}
		if (trial.first != null) {
			trial.first.setTarget(p);
			CloverTwinRitual.emerge(level, trial.first, true);
		}
		if (trial.second != null) {
			trial.second.setTarget(p);
			CloverTwinRitual.emerge(level, trial.second, false);
		}
		p.displayClientMessage(Component.literal("Devil trial started at House Faust. Use the altar to leave."), false);
		return true;
	}

	/**
	 * Tries the center height, then one block up; at each height it offsets lateral along X first
	 * and then along Z, and the first spot where the mob collides with nothing wins. With lateral
	 * 0 both candidates are the same block. The mob is tagged with the trial id before it is
	 * added, and null means no spot was free or the level refused the entity.
	 */
	private static Mob spawn(Trial trial, EntityType<? extends Mob> type, int lateral) {
		Mob mob = type.create(trial.level);
		if (mob == null)
			return null;
		for (int y = 0; y <= 1; y++) {
			for (BlockPos p : new BlockPos[]{trial.center.offset(lateral, y, 0), trial.center.offset(0, y, lateral)}) {
				// Adding 0.5 centers the mob in the block, and 0.15 raises it slightly above the
				// block's base.
				mob.moveTo(p.getX() + 0.5, p.getY() + 0.15, p.getZ() + 0.5, 0, 0);
				if (trial.level.noCollision(mob)) {
					mob.setPersistenceRequired();
					mob.getPersistentData().putUUID(TRIAL, trial.id);
					return trial.level.addFreshEntity(mob) ? mob : null;
				}
			}
		}
		return null;
	}

	/**
	 * Resolves an entity to its live trial through the tagged id; null for a null entity, an
	 * untagged one, or one whose trial has already been removed.
	 */
	private static Trial trialOf(Entity entity) {
		if (entity == null)
			return null;
		CompoundTag data = entity.getPersistentData();
		return data.hasUUID(TRIAL) ? TRIALS.get(data.getUUID(TRIAL)) : null;
	}

	/**
	 * A tagged mob can be sealed only by its owner, in a trial that has not failed, and only when
	 * it is the final boss; a tagged mob whose trial is gone cannot be sealed at all.
	 */
	public static boolean canSeal(ServerPlayer p, Mob mob) {
		if (!mob.getPersistentData().hasUUID(TRIAL)) {
			// Mobs outside a trial may be sealed anywhere except the trial dimension.
			return mob.level().dimension() != LEVEL;
		}
		Trial trial = trialOf(mob);
		return trial != null && !trial.failed && trial.owner.equals(p.getUUID()) && finalBoss(trial) == mob;
	}

	/**
	 * Works on saved entity NBT rather than a live entity, deleting the trial tag from the nested
	 * NeoForgeData compound that holds persistent data.
	 */
	public static void clearSavedTrial(CompoundTag data) {
		if (data.contains("NeoForgeData")) data.getCompound("NeoForgeData").remove(TRIAL);
	}

	/**
	 * Rechecks canSeal, then grants the contract reward for the trial's offering count and ends
	 * the trial through leave.
	 */
	public static void sealed(ServerPlayer p, Mob mob) {
		if (trialOf(mob) == null || !canSeal(p, mob))
			return;
		Trial trial = trialOf(mob);
		CloverTwinContracts.win(p, trial.offerings);
		leave(p);
	}

	/**
	 * For a paired trial (3) only the fusion counts, so this is null until trackFusion runs;
	 * otherwise it is the single twin that was spawned.
	 */
	private static Mob finalBoss(Trial trial) {
		return trial.offerings == 3 ? trial.fusion : trial.first != null ? trial.first : trial.second;
	}

	/**
	 * Untagged pairs always count as the same fight; once either side is tagged, both must resolve
	 * to the same live trial. For example, a trial mob against an untagged mob gives false.
	 */
	public static boolean sameFight(Entity a, Entity b) {
		boolean ritual = a.getPersistentData().hasUUID(TRIAL) || b.getPersistentData().hasUUID(TRIAL);
		return !ritual || trialOf(a) != null && trialOf(a) == trialOf(b);
	}

	/**
	 * Copies the survivor's trial id onto the fusion, which trackFusion then needs to find the
	 * trial; a survivor outside a live trial leaves the fusion untagged.
	 */
	public static void markFusion(Entity survivor, LilithNaamahFusionEntity fusion) {
		Trial trial = trialOf(survivor);
		if (trial != null) fusion.getPersistentData().putUUID(TRIAL, trial.id);
	}

	public static void trackFusion(LilithNaamahFusionEntity fusion) {
		Trial trial = trialOf(fusion);
		if (trial != null) trial.fusion = fusion;
	}

	/**
	 * Runs before lower-priority handlers. Damage from a trial mob, or from something whose owner
	 * resolves to a trial entity, is canceled unless it hits that trial's owner. Damage to a trial
	 * mob is canceled unless the attacker, or the attacker's owner, is the trial owner. In a
	 * paired trial before the fusion exists, a twin whose partner is dead or dying takes no
	 * damage.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void damage(LivingIncomingDamageEvent event) {
		Entity target = event.getEntity();
		if (!(target.level() instanceof ServerLevel level))
			return;
		Entity source = event.getSource().getEntity();
		if (source == null)
			source = event.getSource().getDirectEntity();
		// The owner UUID from CloverProjectileInteractions lets hits from an owned entity count as
		// hits by that owner.
		UUID ownerId = source == null ? null : CloverProjectileInteractions.owner(source);
		Trial sourceTrial = trialOf(source);
		if (sourceTrial == null && ownerId != null)
			sourceTrial = trialOf(level.getEntity(ownerId));
		Trial trial = trialOf(target);
		if (sourceTrial != null && !sourceTrial.owner.equals(target.getUUID())) {
			event.setCanceled(true);
			return;
		}
		if (trial == null)
			return;
		if (source == null || !trial.owner.equals(source.getUUID()) && !trial.owner.equals(ownerId))
			event.setCanceled(true);
		else if (trial.offerings == 3 && trial.fusion == null && (target == trial.first || target == trial.second)) {
			Mob other = target == trial.first ? trial.second : trial.first;
			if (other != null && other.isDeadOrDying())
				event.setCanceled(true);
		}
	}

	/**
	 * Blocks every move into or out of the trial dimension except the one restore makes while
	 * restoring is set.
	 */
	@SubscribeEvent
	public static void traveling(EntityTravelToDimensionEvent event) {
		if (!restoring && (event.getEntity().level().dimension() == LEVEL || event.getDimension() == LEVEL))
			event.setCanceled(true);
	}

	/**
	 * Cancels tagged mobs whose trial is no longer live, such as ones loaded back from a save
	 * after their trial was removed; client levels are skipped.
	 */
	@SubscribeEvent
	public static void joining(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob) || trialOf(mob) != null)
			return;
		if (mob.getPersistentData().hasUUID(TRIAL))
			event.setCanceled(true);
	}

	/**
	 * Block breaking here and entity block placing below are both canceled throughout the trial
	 * dimension.
	 */
	@SubscribeEvent
	public static void protect(BlockEvent.BreakEvent event) {
		if (event.getPlayer().level().dimension() == LEVEL)
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void place(BlockEvent.EntityPlaceEvent event) {
		if (event.getLevel() instanceof ServerLevel level && level.dimension() == LEVEL)
			event.setCanceled(true);
	}

	/**
	 * Runs after other death handlers. An owner who would die within RADIUS of the center in their
	 * trial's level is kept at 1 health with fire cleared, and the trial is marked failed; the
	 * next server tick then reports the loss and calls leave.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void defeated(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p))
			return;
		Trial trial = OWNERS.get(p.getUUID());
		if (trial == null || p.level() != trial.level || !trial.center.closerToCenterThan(p.position(), RADIUS))
			return;
		event.setCanceled(true);
		trial.failed = true;
		p.setHealth(1);
		p.clearFire();
	}

	/**
	 * Right-clicking a devil binding altar anywhere in the trial dimension, or within RADIUS of
	 * the player's own trial, is consumed as a success and ends the trial through leave instead of
	 * the altar's normal use.
	 */
	@SubscribeEvent
	public static void interact(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer p))
			return;
		Trial trial = OWNERS.get(p.getUUID());
		if ((p.level().dimension() == LEVEL || trial != null && trial.level == p.level() && trial.center.closerToCenterThan(Vec3.atCenterOf(event.getPos()), RADIUS))
				&& p.level().getBlockState(event.getPos()).is(IxnetixModBlocks.DEVIL_BINDING_ALTAR.get())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			leave(p);
		}
	}

	/**
	 * Registers /ixnetix leave_devil_trial; it returns 1 when leave found a trial or a player in
	 * the trial dimension, else 0, and getPlayerOrException throws for non-player sources.
	 */
	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("ixnetix")
				.then(Commands.literal("leave_devil_trial")
						.executes(ctx -> leave(ctx.getSource().getPlayerOrException()) ? 1 : 0)));
	}

	/**
	 * Any living player in the trial dimension is sent to their return point, or to the overworld
	 * spawn, at the start of their tick.
	 */
	@SubscribeEvent
	public static void tick(PlayerTickEvent.Pre event) {
		if (event.getEntity() instanceof ServerPlayer p && p.level().dimension() == LEVEL && p.isAlive())
			restore(p);
	}

	/**
	 * Iterates a copy because remove and leave delete from TRIALS. In order: an owner who is
	 * offline, dead, in another level or beyond RADIUS ends the trial quietly; a failed trial
	 * reports the loss; a dead final boss pays out; a paired trial whose twins both died before
	 * fusing ends with a notice. Since finalBoss is null for pairs until the fusion is tracked,
	 * the win check cannot fire before the fusion exists.
	 */
	@SubscribeEvent
	public static void postTick(ServerTickEvent.Post event) {
		for (Trial trial : List.copyOf(TRIALS.values())) {
			ServerPlayer p = event.getServer().getPlayerList().getPlayer(trial.owner);
			if (p == null || !p.isAlive() || p.level() != trial.level || !trial.center.closerToCenterThan(p.position(), RADIUS)) {
				remove(trial);
				continue;
			}
			if (trial.failed) {
				p.sendSystemMessage(Component.literal("Devil trial lost."));
				leave(p);
				continue;
			}
			Mob finalBoss = finalBoss(trial);
			if (finalBoss != null && finalBoss.isDeadOrDying()) {
				CloverTwinContracts.win(p, trial.offerings);
				leave(p);
				continue;
			}
			if (trial.offerings == 3 && trial.fusion == null && trial.first != null && trial.second != null
					&& trial.first.isDeadOrDying() && trial.second.isDeadOrDying()) {
				p.displayClientMessage(Component.literal("The twins fell before they could fuse. Start another paired trial to challenge the fusion."), false);
				leave(p);
			}
		}
	}

	/**
	 * Logging out ends the owner's trial and discards its mobs.
	 */
	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		Trial trial = OWNERS.get(event.getEntity().getUUID());
		if (trial != null)
			remove(trial);
	}

	/**
	 * Copies the return point onto the new player object that replaces the old one, so a respawned
	 * player can still be restored.
	 */
	@SubscribeEvent
	public static void clone(PlayerEvent.Clone event) {
		CompoundTag old = event.getOriginal().getPersistentData();
		if (old.contains(RETURN))
			event.getEntity().getPersistentData().put(RETURN, old.getCompound(RETURN).copy());
	}

	/**
	 * A player who logs in or respawns with a pending return point is sent back at once.
	 */
	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer p && p.getPersistentData().contains(RETURN))
			restore(p);
	}

	@SubscribeEvent
	public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer p && p.getPersistentData().contains(RETURN))
			restore(p);
	}

	/**
	 * Once the server has started, releases every chunk that is force-loaded in the trial
	 * dimension, if that dimension exists.
	 */
	@SubscribeEvent
	public static void started(ServerStartedEvent event) {
		ServerLevel level = event.getServer().getLevel(LEVEL);
		if (level != null)
			for (long longPos : level.getForcedChunks().toLongArray())
				level.setChunkForced(ChunkPos.getX(longPos), ChunkPos.getZ(longPos), false);
	}

	/**
	 * Ends every trial and discards its mobs, then clears OWNERS as well.
	 */
	@SubscribeEvent
	public static void stop(ServerStoppingEvent event) {
		for (Trial trial : List.copyOf(TRIALS.values()))
			remove(trial);
		OWNERS.clear();
	}

	/**
	 * Returns false only when the player owns no trial and is outside the trial dimension;
	 * otherwise it ends any owned trial and, if the player is in the trial dimension, sends them
	 * back.
	 */
	private static boolean leave(ServerPlayer p) {
		Trial trial = OWNERS.get(p.getUUID());
		if (trial == null && p.level().dimension() != LEVEL)
			return false;
		if (trial != null)
			remove(trial);
		if (p.level().dimension() == LEVEL)
			restore(p);
		return true;
	}

	/**
	 * Unregisters the trial from both maps before discarding, so the discarded mobs no longer
	 * resolve through trialOf; null and already removed mobs are skipped.
	 */
	private static void remove(Trial trial) {
		TRIALS.remove(trial.id);
		OWNERS.remove(trial.owner);
		for (Mob mob : new Mob[]{trial.first, trial.second, trial.fusion})
			if (mob != null && !mob.isRemoved())
				mob.discard();
	}

	/**
	 * Reads the dimension, position and facing from the saved return compound. When the dimension
	 * resolves and returnPoint finds room, the player goes there; otherwise the player goes to the
	 * overworld shared spawn, block-centered and facing 0, 0. The return point is removed
	 * afterwards in either case.
	 */
	private static void restore(ServerPlayer p) {
		CompoundTag data = p.getPersistentData();
		CompoundTag ret = data.getCompound(RETURN);
		ResourceLocation id = ResourceLocation.tryParse(ret.getString("Dimension"));
		ServerLevel level = id == null ? null : p.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
		restoring = true;
		try {
			Vec3 safe = level == null ? null : returnPoint(level, p, new Vec3(ret.getDouble("X"), ret.getDouble("Y"), ret.getDouble("Z")));
			if (safe != null)
				p.teleportTo(level, safe.x, safe.y, safe.z, ret.getFloat("Yaw"), ret.getFloat("Pitch"));
			else {
				ServerLevel overworld = p.server.overworld();
				BlockPos spawn = overworld.getSharedSpawnPos();
				p.teleportTo(overworld, spawn.getX() + .5, spawn.getY(), spawn.getZ() + .5, 0, 0);
			}
		} finally {
			restoring = false;
		}
		data.remove(RETURN);
	}

	/**
	 * Searches up to 36 spots: for each lift y from 0 to 3 above the saved point, X and Z offsets
	 * in the order 0, -1, 1. For example, saved (10, 64, 10) tries (10,64,10), (10,64,9),
	 * (10,64,11), then (9,64,10) and so on before rising to y 65. A spot qualifies when the
	 * player's box, moved there, is inside the world border, collides with nothing and holds no
	 * liquid.
	 */
	private static Vec3 returnPoint(ServerLevel level, ServerPlayer player, Vec3 saved) {
		int[] xz = {0, -1, 1};
		for (int y = 0; y <= 3; y++)
			for (int x : xz)
				for (int z : xz) {
					Vec3 pos = saved.add(x, y, z);
					// Loads the chunk first so that the collision and liquid checks see its
					// blocks.
					level.getChunkAt(BlockPos.containing(pos));
					AABB box = player.getBoundingBox().move(pos.subtract(player.position()));
					if (level.getWorldBorder().isWithinBounds(box) && level.noCollision(player, box)
							&& !level.containsAnyLiquid(box))
						return pos;
				}
		return null;
	}

	/**
	 * State of one trial: offerings is the req mask given to enter, first and second are the
	 * spawned twins, fusion is set later by trackFusion, and failed is set when the owner's death
	 * was averted.
	 */
	private static final class Trial {
		final UUID id = UUID.randomUUID();
		final UUID owner;
		final ServerLevel level;
		final BlockPos center;
		final int offerings;
		Mob first;
		Mob second;
		LilithNaamahFusionEntity fusion;
		boolean failed;

		Trial(ServerPlayer owner, ServerLevel level, BlockPos center, int offerings) {
			this.owner = owner.getUUID();
			this.level = level;
			this.center = center;
			this.offerings = offerings;
		}
	}
}
