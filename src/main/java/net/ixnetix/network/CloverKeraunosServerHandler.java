/*
 * Runs the server side of a charged lightning dash and its related visuals. beginCasting stores a
 * per-caster seed and duration in the shared CASTS map and broadcasts a start visual.
 * cancelCasting removes that entry and broadcasts a cancel visual. release removes it to damage
 * targets along the dash path, teleport the caster, and send trail, sound and shake effects. The
 * stored seed goes into the release and cancel payloads, so all visuals of one cast share it.
 * Other methods send standalone payloads whose first argument picks the visual kind, and every
 * payload goes only to players within 256 blocks of its anchor.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.LuckVoltiaEntity;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

public final class CloverKeraunosServerHandler {
	public static final int CAST_TICKS = 100;
	public static final double RANGE = 50.0;
	public static final float BASE_DAMAGE = 58.0F;
	private static final double HIT_RADIUS = 1.3;
	/**
	 * Keyed by caster UUID; entries leave the map only through cancelCasting or release.
	 */
	private static final Map<UUID, CastState> CASTS = new HashMap<>();
	private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(0.70F, 0.96F, 1.0F), 1.35F);

	private CloverKeraunosServerHandler() {
	}

	public static void beginCasting(LivingEntity caster, int castTicks) {
		// Clearing any earlier cast first also sends its cancel visual, so restarting a cast does
		// not leave a stale start effect on clients.
		cancelCasting(caster);
		Vec3 look = normalized(caster.getLookAngle());
		// Short durations are raised to 5 ticks, e.g. castTicks 0 becomes 5.
		int ticks = Math.max(5, castTicks);
		int seed = caster.getRandom().nextInt();
		CASTS.put(caster.getUUID(), new CastState(seed, ticks));
		send((ServerLevel) caster.level(), caster.position(), new CloverKeraunosVisualPayload(
				0, caster.getUUID(), caster.getX(), caster.getY(), caster.getZ(),
				look.x, look.y, look.z, ticks, seed));
		((ServerLevel) caster.level()).playSound(null, caster.blockPosition(), SoundEvents.BEACON_ACTIVATE,
				SoundSource.PLAYERS, 1.1F, 0.62F);
	}

	public static void cancelCasting(LivingEntity caster) {
		CastState state = CASTS.remove(caster.getUUID());
		// Casters with no stored cast get no cancel packet.
		if (state == null) {
			return;
		}
		Vec3 look = normalized(caster.getLookAngle());
		send((ServerLevel) caster.level(), caster.position(), new CloverKeraunosVisualPayload(
				1, caster.getUUID(), caster.getX(), caster.getY(), caster.getZ(),
				look.x, look.y, look.z, 0, state.seed()));
	}

	public static void showManaMethodRune(LivingEntity caster) {
		Vec3 look = normalized(caster.getLookAngle());
		// The rune is anchored 1.65 blocks ahead of the eyes along the look direction.
		Vec3 anchor = caster.getEyePosition().add(look.scale(1.65));
		send((ServerLevel) caster.level(), anchor, new CloverKeraunosVisualPayload(
				3, caster.getUUID(), anchor.x, anchor.y, anchor.z,
				look.x, look.y, look.z, 28, caster.getRandom().nextInt()));
	}

	public static void setBattleFiendVisual(ServerPlayer player, boolean active) {
		if (player == null) return;
		Vec3 center = player.position();
		send(player.serverLevel(), center, battleFiendPayload(player, active));
	}

	public static void syncBattleFiendVisualTo(ServerPlayer receiver, ServerPlayer target, boolean active) {
		// Only the active state is pushed to a single receiver; inactive calls send nothing.
		if (receiver == null || target == null || !active) return;
		PacketDistributor.sendToPlayer(receiver, battleFiendPayload(target, true));
	}

	public static void showBattleFiendDash(ServerPlayer player, Vec3 start, Vec3 travel) {
		if (player == null || start == null || travel == null) return;
		// The start point is raised by half the player's height so the effect sits at body centre.
		send(player.serverLevel(), start, new CloverKeraunosVisualPayload(
				6, player.getUUID(),
				start.x, start.y + player.getBbHeight() * 0.5, start.z, travel.x, travel.y, travel.z, 10,
				player.getRandom().nextInt()));
	}

	private static CloverKeraunosVisualPayload battleFiendPayload(ServerPlayer player, boolean active) {
		Vec3 look = normalized(player.getLookAngle());
		return new CloverKeraunosVisualPayload(
				active ? 4 : 5,
				player.getUUID(), player.getX(), player.getY(), player.getZ(),
				look.x, look.y, look.z, 0, player.getRandom().nextInt());
	}

	public static void release(LivingEntity caster, float damageMultiplier) {
		CastState state = CASTS.remove(caster.getUUID());
		// Releasing without a prior beginCasting still works, with a fresh seed and the default
		// duration.
		if (state == null) state = new CastState(caster.getRandom().nextInt(), CAST_TICKS);
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 look = normalized(caster.getLookAngle());
		Vec3 origin = caster.position();
		// The planned displacement is capped at RANGE by safeTravel, then adjusted by rescue; diff
		// is the adjusted displacement, used for both hit testing and the visual.
		Vec3 plannedDiff = CloverBlitzMovement.safeTravel(caster, look, RANGE);
		Vec3 rawTarget = CloverBlitzMovement.rescue(caster, origin.add(plannedDiff));
		Vec3 diff = rawTarget.subtract(origin);
		// A coarse box over the caster's sweep, widened by HIT_RADIUS, prefilters candidates
		// before the exact segment test.
		AABB pathBox = caster.getBoundingBox().expandTowards(diff).inflate(HIT_RADIUS);
		// A LuckVoltiaEntity caster hits only its current target or non-allied hostile targets;
		// other casters hit any living entity except themselves and armor stands.
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, pathBox, e -> e.isAlive()
				&& e != caster && !(e instanceof ArmorStand)
				&& (!(caster instanceof LuckVoltiaEntity luckVoltia)
						|| e == luckVoltia.getTarget()
						|| (!luckVoltia.isAlliedTo(e) && LuckVoltiaEntity.hostileTarget(e)))
				&& CloverBlackCocoonServerHandler.canSpellHit(e, caster.getUUID()))) {
			// Only targets whose center lies within the swept capsule along the travel path are hit.
			Vec3 targetCenter = target.getBoundingBox().getCenter();
			// E.g. a 0.6-wide target gives a radius of 1.3 + 0.3 = 1.6, so its centre must lie
			// within 1.6 of the path between the caster's mid-height at origin and at the
			// destination.
			double targetRadius = HIT_RADIUS + target.getBbWidth() * 0.5;
			if (distanceToSegmentSqr(targetCenter, origin.add(0.0, caster.getBbHeight() * 0.5, 0.0), rawTarget.add(0.0, caster.getBbHeight() * 0.5, 0.0)) > targetRadius * targetRadius) continue;
			// Health plus absorption is sampled first, so the damage credited for XP includes
			// damage taken by absorption.
			float before = target.getHealth() + target.getAbsorptionAmount();
			// The multiplier is floored at 0.05, so every hit attempts at least 58 × 0.05 = 2.9
			// damage.
			boolean landed = CloverSpellBudget.hit(CloverSpellBudget.current(), target, caster instanceof ServerPlayer ? level.damageSources().indirectMagic(caster, caster) : level.damageSources().mobAttack(caster), BASE_DAMAGE * Math.max(0.05F, damageMultiplier));
			if (landed) {
				// Clamped so a target that gained health during the hit never yields negative XP.
				float dealt = Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount());
				if (caster instanceof ServerPlayer player) CloverSpellProgressionData.addDamageXp(player, "Keraunos", dealt);
				CloverSharedCast.particles(caster, level, ParticleTypes.FLASH, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 1, 0, 0, 0, 0);
			}
		}
		caster.teleportTo(rawTarget.x, rawTarget.y, rawTarget.z);
		caster.setDeltaMovement(look.scale(0.65));
		caster.hasImpulse = true;
		// Clearing fall distance keeps a mid-air dash from ending in fall damage.
		caster.fallDistance = 0.0F;
		send(level, origin, new CloverKeraunosVisualPayload(2, caster.getUUID(),
				origin.x, origin.y + caster.getBbHeight() * 0.5, origin.z, diff.x, diff.y, diff.z, 20, state.seed()));
		spawnServerTrail(level, origin, rawTarget);
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.8F, 1.25F);
		level.playSound(null, rawTarget.x, rawTarget.y, rawTarget.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 2.0F, 1.52F);
		level.playSound(null, rawTarget.x, rawTarget.y, rawTarget.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.5F, 1.82F);
		CloverMagicServerHandler.sendSpellScreenShake(level, rawTarget, 52.0F, 12, 0.72F, 0);
	}

	private static void spawnServerTrail(ServerLevel level, Vec3 origin, Vec3 target) {
		Vec3 diff = target.subtract(origin);
		double length = diff.length();
		// A near-zero dash has no usable direction, so neither the trail nor the flashes are sent.
		if (length < 0.01) return;
		Vec3 direction = diff.scale(1.0 / length);
		// One dust particle every 1.15 blocks; a 50-block dash gives 44 points, from d = 0 to d =
		// 49.45.
		for (double d = 0.0; d <= length; d += 1.15) {
			Vec3 point = origin.add(direction.scale(d)).add(0.0, 0.9, 0.0);
			level.sendParticles(GOLD, point.x, point.y, point.z, 1, 0.16, 0.16, 0.16, 0.01);
		}
		level.sendParticles(ParticleTypes.FLASH, origin.x, origin.y + 0.9, origin.z, 1, 0, 0, 0, 0);
		level.sendParticles(ParticleTypes.FLASH, target.x, target.y + 0.9, target.z, 2, 0, 0, 0, 0);
	}

	private static Vec3 normalized(Vec3 vector) {
		// A zero-length look vector falls back to +Z so later scaling and payload directions stay
		// finite.
		return vector.lengthSqr() < 1.0E-8 ? new Vec3(0.0, 0.0, 1.0) : vector.normalize();
	}

	private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
		Vec3 segment = end.subtract(start);
		double lengthSq = segment.lengthSqr();
		if (lengthSq < 1.0E-8) return point.distanceToSqr(start);
		// Projects the point onto the segment, clamping to its ends. E.g. start (0,0,0), end
		// (10,0,0) and point (12,1,0) give t = 1.2, clamped to 1, so the distance squared is 4 + 1
		// = 5.
		double t = Math.max(0.0, Math.min(1.0, point.subtract(start).dot(segment) / lengthSq));
		return point.distanceToSqr(start.add(segment.scale(t)));
	}

	private static void send(ServerLevel level, Vec3 center, CloverKeraunosVisualPayload payload) {
		for (ServerPlayer viewer : level.players()) {
			if (viewer.distanceToSqr(center) <= 256.0 * 256.0) {
				PacketDistributor.sendToPlayer(viewer, payload);
			}
		}
	}

	private record CastState(int seed, int durationTicks) {
	}
}
