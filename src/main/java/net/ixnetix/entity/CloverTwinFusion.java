/*
 * Turns the death of one twin devil into a fusion with its partner. Player damage is logged per
 * twin with a 200-tick window. A death is queued at the lowest priority and handled on the next
 * server tick, and only if the twin is still dead. fuse picks the nearest eligible partner and
 * spawns the fusion at a free spot near it, passing on target, team and tag. It then notifies
 * nearby involved players and removes the partner. Server shutdown clears all static state.
 */
package net.ixnetix.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverFusionPayload;
import net.ixnetix.ritual.CloverTwinTrials;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverTwinFusion {
	public static final int INTRO_TICKS = 10 * 7;
	private static final double RANGE = 24.0;
	/**
	 * Maps each twin to player UUIDs and the game time until which each player's hit still counts;
	 * weak keys let an unreferenced mob drop out.
	 */
	private static final Map<Mob, Map<UUID, Long>> FIGHTERS = new WeakHashMap<>();
	private static final List<Fallen> PENDING = new ArrayList<>();
	private record Fallen(Mob twin, Entity killer) {}
	private CloverTwinFusion() {}

	@SubscribeEvent
	public static void onDamage(LivingDamageEvent.Post event) {
		// Only positive damage dealt by a player to a non-companion twin is logged.
		if (!(event.getNewDamage() > 0.0F) || !(event.getSource().getEntity() instanceof ServerPlayer player)
				|| !(event.getEntity() instanceof Mob mob) || !twin(mob))
			return;
		long now = mob.level().getGameTime();
		Map<UUID, Long> fighters = FIGHTERS.computeIfAbsent(mob, ignored -> new HashMap<>());
		// Expired entries are pruned here, and each hit gives that player a window of 200 ticks
		// from now.
		fighters.values().removeIf(until -> until < now);
		fighters.put(player.getUUID(), now + 200L);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDeath(LivingDeathEvent event) {
		// LOWEST priority lets other handlers run first; whether the twin really died is checked
		// again on the tick.
		if (event.getEntity() instanceof Mob mob && twin(mob) && mob.level() instanceof ServerLevel)
			PENDING.add(new Fallen(mob, event.getSource().getEntity()));
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		if (PENDING.isEmpty())
			return;
		// The queue is copied and cleared before fusing, so deaths queued during fusion wait for
		// the next tick.
		List<Fallen> deaths = List.copyOf(PENDING);
		PENDING.clear();
		for (Fallen death : deaths)
			if (death.twin.isDeadOrDying())
				fuse(death);
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent event) {
		PENDING.clear();
		FIGHTERS.clear();
	}

	private static boolean twin(Entity entity) {
		return entity instanceof CloverTwinDevilEntity devil && !devil.isCompanion();
	}

	/**
	 * A partner must share the trial fight, be alive, be of the other twin type, be a
	 * non-companion twin and not be the killer. It must also be within 24 blocks, with neither
	 * twin targeting the other. With all that met, twins on two non-allied teams are rejected, and
	 * otherwise both must count each other as allies; failing any check returns false.
	 */
	private static boolean eligible(Mob dead, Mob other, Entity killer) {
		if (!CloverTwinTrials.sameFight(dead, other))
			return false;
		if (other.isAlive() && !other.isRemoved() && dead.getType() != other.getType() && twin(other)
				&& killer != other && !(dead.distanceToSqr(other) > RANGE * RANGE)
				&& dead.getTarget() != other && other.getTarget() != dead)
			if (dead.getTeam() != null && other.getTeam() != null && !dead.getTeam().isAlliedTo(other.getTeam()))
				return false;
		else
			return dead.isAlliedTo(other) && other.isAlliedTo(dead);
		return false;
	}

	private static void fuse(Fallen fallen) {
		Mob dead = fallen.twin;
		ServerLevel level = (ServerLevel) dead.level();
		// The nearest candidate wins, and ties go to the lower entity id so the choice is stable.
		Mob survivor = level.getEntitiesOfClass(Mob.class, dead.getBoundingBox().inflate(RANGE),
						mob -> eligible(dead, mob, fallen.killer))
				.stream().min(Comparator.<Mob>comparingDouble(dead::distanceToSqr).thenComparingInt(Mob::getId))
				.orElse(null);
		if (survivor == null)
			return;
		LilithNaamahFusionEntity fusion = IxnetixModEntities.LILITH_NAAMAH_FUSION.get().create(level);
		if (fusion == null)
			return;
		Vec3 origin = survivor.position();
		fusion.moveTo(origin.x, origin.y, origin.z, survivor.getYRot(), 0.0F);
		// With no free spot the fusion is dropped and the survivor stays.
		Vec3 location = firstOpen(fusion);
		if (location == null)
			return;
		fusion.setPos(location);
		// The target falls back from the survivor's target to the killer to the dead twin's
		// target, keeping the first that is a valid, non-allied opponent.
		LivingEntity target = opponent(survivor, survivor.getTarget());
		if (target == null)
			target = opponent(survivor, fallen.killer);
		if (target == null)
			target = opponent(survivor, dead.getTarget());
		Vec3 corpse = dead.getBoundingBox().getCenter();
		fusion.beginIntro(corpse, dead instanceof LilithEntity, target);
		CloverTwinTrials.markFusion(survivor, fusion);
		// Marking comes before spawning; if spawning fails the survivor is kept and the fusion is
		// not tracked.
		if (!level.addFreshEntity(fusion))
			return;
		CloverTwinTrials.trackFusion(fusion);
		if (survivor.getTeam() != null)
			level.getScoreboard().addPlayerToTeam(fusion.getScoreboardName(), survivor.getTeam());
		else if (dead.getTeam() != null)
			level.getScoreboard().addPlayerToTeam(fusion.getScoreboardName(), dead.getTeam());
		if (survivor.getTags().contains("mobbattle:AddedAI"))
			fusion.addTag("mobbattle:AddedAI");
		long now = level.getGameTime();
		// Only players within 40 blocks who are the target, or who hit either twin in the last 200
		// ticks, get the fusion packet.
		for (ServerPlayer player : level.players())
			if (player.isAlive() && !player.isSpectator() && player.distanceToSqr(fusion) < 40.0 * 40.0
					&& (target == player || isFighter(dead, player, now) || isFighter(survivor, player, now)))
				PacketDistributor.sendToPlayer(player,
						new CloverFusionPayload(fusion.getId(), 0, corpse, fusion.position(), 0));
		// The survivor is removed last, after its position, target, team and tag have been used.
		survivor.discard();
		FIGHTERS.remove(dead);
		FIGHTERS.remove(survivor);
	}

	private static Vec3 firstOpen(LilithNaamahFusionEntity fusion) {
		// Tries 20 offsets, lowest rise first, with the unshifted spot before four 0.8-block
		// sideways nudges at each height.
		for (double rise : new double[] { 0.0, 0.75, 1.5, 2.5 })
			for (Vec3 nudge : List.of(Vec3.ZERO, new Vec3(0.8, 0.0, 0.0), new Vec3(-0.8, 0.0, 0.0),
					new Vec3(0.0, 0.0, 0.8), new Vec3(0.0, 0.0, -0.8))) {
				Vec3 step = nudge.add(0.0, rise, 0.0);
				if (fusion.open(step))
					return fusion.position().add(step);
			}
		return null;
	}

	private static LivingEntity opponent(Mob survivor, Entity entity) {
		return CloverCharacterCombat.valid(survivor, entity) && !survivor.isAlliedTo(entity)
				? (LivingEntity) entity : null;
	}

	private static boolean isFighter(Mob mob, ServerPlayer player, long now) {
		Map<UUID, Long> fighters = FIGHTERS.get(mob);
		// A player with no entry defaults to -1 and so fails the check.
		return fighters != null && fighters.getOrDefault(player.getUUID(), -1L) >= now;
	}
}
