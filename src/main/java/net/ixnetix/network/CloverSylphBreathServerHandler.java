/*
 * Runs every live Sylph's Breath bullet on the server from a static map keyed by spell id,
 * stepping each once per server tick. cast creates a bullet and announces it. tickBullet first
 * holds it at the caster's muzzle for GATHER ticks. After that it moves it through steering,
 * gravity warping, projectile interception, gate transport, block clipping and barrier checks.
 * sweep then damages and knocks back targets near the travelled segment. Each state change is
 * broadcast with a phase code: 0 while gathering, 1 while moving, 3 once blocked, 2 on a normal
 * end, and -1 when cancelled. Every removal from the map is paired with
 * CloverProjectileInteractions.forget.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side simulation of Sylph's Breath wind bullets. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverSylphBreathServerHandler {

	/**
	 * GATHER is the number of ticks spent charging; SPEED is blocks per tick and RANGE is total
	 * travel, both multiplied by reflectedSpeed.
	 */
	public static final int GATHER = 12;
	public static final double SPEED = 0.8;
	public static final double RANGE = 56.0;
	public static final int FLIGHT_TICKS = 72;
	/**
	 * Ticks a target must wait before the same bullet can hit it again.
	 */
	public static final int HIT_INTERVAL = 10;
	public static final double KNOCKBACK = 5.5;
	/**
	 * Entries leave only on a terminal send (-1 or 2) or on server stop.
	 */
	private static final Map<UUID, Bullet> BULLETS = new HashMap<>();

	private CloverSylphBreathServerHandler() {
	}

	public static void cast(LivingEntity caster, float power) {
		Vec3 direction = caster.getLookAngle().normalize();
		Bullet bullet = new Bullet(caster, muzzle(caster, direction), direction, power);
		// The zone radius is 3 times the rune scale. The muzzle point and look direction serve as
		// the fallbacks when the placement supplies none.
		bullet.zone = CloverZoneCasting.placement(caster, 3F * bullet.runes.scale());
		bullet.position = bullet.zone.originOr(bullet.position);
		bullet.direction = bullet.zone.directionOr(bullet.direction);
		BULLETS.put(bullet.id, bullet);
		// Phase 0 goes out at once so clients can show the charge before the first tick.
		send(bullet, 0);
		((ServerLevel) caster.level()).playSound(null, caster.blockPosition(),
				SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 0.7F, 1.6F);
	}

	private static Vec3 muzzle(LivingEntity caster, Vec3 direction) {
		Vec3 eye = caster.getEyePosition();
		// Clips eye-to-1.8-blocks against colliders so the muzzle stops at a wall surface instead
		// of inside it.
		return caster.level().clip(new ClipContext(eye, eye.add(direction.scale(1.8)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getLocation();
	}

	/**
	 * Holds at 3 through the gather phase, then grows 1.5 per tick up to a cap of 9: age 12 gives
	 * 3, age 14 gives 6, age 16 or later gives 9.
	 */
	public static double radius(double age) {
		return Math.min(9, 3 + Math.max(0, age - GATHER) * 1.5);
	}

	/**
	 * Compares owner by identity, so after a reflection the bullet counts for its new owner.
	 */
	public static int activeCount(LivingEntity caster) {
		return (int) BULLETS.values().stream().filter(bullet -> bullet.owner == caster).count();
	}

	public static void tickBullet(UUID id) {
		Bullet bullet = BULLETS.get(id);
		// A held bullet is frozen: it does not age, move or send.
		if (bullet == null || CloverProjectileInteractions.held(id)) {
			return;
		}
		if (!bullet.owner.isAlive() || bullet.owner.isRemoved() || bullet.owner.level() != bullet.level) {
			send(bullet, -1);
			BULLETS.remove(id);
			CloverProjectileInteractions.forget(id);
			return;
		}
		// Age rises before the check, so ages 1 to 12 gather and the first movement happens at age
		// 13.
		bullet.age++;
		if (bullet.age <= GATHER) {
			if (CloverDarkBindingServerHandler.isBound(bullet.owner)
					|| (bullet.owner instanceof Player pl
							&& CloverBlackHoleServerHandler.isFrozen(pl))) {
				send(bullet, -1);
				BULLETS.remove(id);
				CloverProjectileInteractions.forget(id);
				return;
			}
			// While gathering, the position re-tracks the caster's eye each tick, but the
			// direction stays as it was at cast.
			bullet.position = bullet.zone.originOr(muzzle(bullet.owner, bullet.direction));
			send(bullet, 0);
			return;
		}
		// Steering and gravity are skipped once blocked, so a stuck bullet keeps its last
		// direction.
		if (!bullet.blocked) {
			bullet.direction = bullet.runes.steer(bullet.level, bullet.position, bullet.direction);
		}
		if (!bullet.blocked) {
			bullet.direction = CloverGravityHandler.warpVelocity(
					bullet.level, bullet.position, bullet.direction, bullet.owner.getUUID())
					.normalize();
		}
		Vec3 from = bullet.position;
		// The step is the smaller of one tick's speed and the range left. With reflectedSpeed 1
		// and travel 55.5, the step is min(0.8, 0.5) = 0.5. Once travel reaches the range the step
		// is 0, and the bullet sits until its duration runs out.
		Vec3 to = bullet.blocked ? from : from.add(bullet.direction.scale(Math.min(SPEED * bullet.reflectedSpeed,
				Math.max(0, RANGE * bullet.reflectedSpeed - bullet.travel))));
		// Moving into an unloaded chunk cancels the bullet.
		if (!bullet.level.hasChunkAt(BlockPos.containing(to))) {
			send(bullet, -1);
			BULLETS.remove(id);
			CloverProjectileInteractions.forget(id);
			return;
		}
		// A true result ends this tick. Its callbacks cover removal, reflection and a phase-3
		// send.
		if (!bullet.blocked && CloverProjectileInteractions.step(bullet.level, bullet.id,
				bullet.owner, from, to, bullet.reflectedSpeed, 8F * bullet.power,
				() -> {
					send(bullet, -1);
					BULLETS.remove(id);
					CloverProjectileInteractions.forget(id);
				},
				(owner, dir, power, speed) -> {
					bullet.owner = owner;
					bullet.direction = dir;
					// Reflected: the new owner gets a fresh flight with cleared hit history.
					bullet.power *= power;
					// Reflected speed multiplies but is capped at 8.
					bullet.reflectedSpeed = Math.min(8F, bullet.reflectedSpeed * speed);
					bullet.travel = 0;
					// Restarting at GATHER + 1 skips the charge, restarts the duration count and
					// resets the radius to 4.5.
					bullet.age = GATHER + 1;
					bullet.lastHits.clear();
					bullet.position = from.add(dir);
					send(bullet, 1);
				},
				() -> send(bullet, 3))) {
			return;
		}
		Vec3 routed = CloverFinralGateHandler.transportSpell(bullet.level, bullet.id, from, to);
		// A shift of more than 0.1 blocks (0.01 squared) means a gate moved the bullet. It jumps
		// there and skips clipping and sweeping this tick.
		if (routed.distanceToSqr(to) > 0.01) {
			bullet.position = routed;
			send(bullet, 1);
			return;
		}
		if (!bullet.blocked) {
			BlockHitResult wall = bullet.level.clip(new ClipContext(from, to,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bullet.owner));
			to = wall.getLocation();
			// blocked is never cleared, even by a reflection, so from now on to stays at from and
			// the bullet sweeps in place until its duration ends.
			if (wall.getType() == HitResult.Type.BLOCK) {
				bullet.blocked = true;
				// Backs off 0.08 along the direction so the resting point sits just outside the
				// block face.
				to = to.subtract(bullet.direction.scale(0.08));
				bullet.level.playSound(null, to.x, to.y, to.z,
						SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS,
						1.8F, 0.65F);
			}
		}
		List<net.ixnetix.network.CloverNeverlandServerHandler.Boundary> barriers =
				net.ixnetix.network.CloverNeverlandServerHandler.boundaries(bullet.level,
						bullet.owner, from, to);
		// Only the first boundary hit takes the bullet's 8 × power, and the bullet ends there with
		// phase 2.
		if (!barriers.isEmpty()) {
			var hit = barriers.get(0);
			net.ixnetix.network.CloverNeverlandServerHandler.consumeBoundary(
					hit.owner(), hit.point(), 8F * bullet.power);
			bullet.position = hit.point();
			send(bullet, 2);
			BULLETS.remove(id);
			CloverProjectileInteractions.forget(id);
			return;
		}
		// Travel counts the clipped distance actually covered, not the requested step.
		bullet.travel += from.distanceTo(to);
		bullet.position = to;
		sweep(bullet, from, to);
		// Duration counts only flight ticks, that is age minus GATHER.
		if (bullet.age - GATHER >= bullet.runes.duration(FLIGHT_TICKS)) {
			send(bullet, 2);
			BULLETS.remove(id);
			CloverProjectileInteractions.forget(id);
		} else {
			send(bullet, bullet.blocked ? 3 : 1);
		}
	}

	/**
	 * Excludes the owner, dead entities, spectators, armor stands, allies, players the owner may
	 * not harm, and targets the cocoon check refuses.
	 */
	private static boolean valid(Bullet bullet, LivingEntity target) {
		return target != bullet.owner && target.isAlive() && !target.isSpectator()
				&& !(target instanceof ArmorStand)
				&& !bullet.owner.isAlliedTo(target) && (!(bullet.owner instanceof ServerPlayer pl)
						|| !(target instanceof ServerPlayer other) || pl.canHarmPlayer(other))
				&& net.ixnetix.network.CloverBlackCocoonServerHandler.canSpellHit(target,
						bullet.owner.getUUID());
	}

	private static void sweep(Bullet bullet, Vec3 from, Vec3 to) {
		// The entity search box is inflated by radius + 1; the exact distance test below narrows
		// the results.
		double radius = radius(bullet.age) * bullet.runes.scale();
		for (LivingEntity target : bullet.level.getEntitiesOfClass(LivingEntity.class,
				new AABB(from, to).inflate(radius + 1), e -> valid(bullet, e))) {
			// Defaulting to -HIT_INTERVAL lets a first hit always pass. A target hit at age 20 is
			// next eligible at age 30.
			if (bullet.age - bullet.lastHits.getOrDefault(target.getUUID(), -HIT_INTERVAL)
					< HIT_INTERVAL) {
				continue;
			}
			Vec3 point = target.getBoundingBox().getCenter();
			Vec3 delta = to.subtract(from);
			// Projects the target's centre onto the from-to segment, clamped to [0, 1]. A
			// zero-length step, as when blocked, uses from.
			double fraction = delta.lengthSqr() < 0.0001 ? 0
					: Math.max(0, Math.min(1, point.subtract(from).dot(delta) / delta.lengthSqr()));
			Vec3 nearest = from.add(delta.scale(fraction));
			double reach = radius + target.getBbWidth() * 0.5;
			// The target is reached if it lies within the radius plus half its width of the
			// segment and no block stands between.
			if (point.distanceToSqr(nearest) > reach * reach || bullet.level.clip(new ClipContext(
					nearest, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
					bullet.owner)).getType() != HitResult.Type.MISS) {
				continue;
			}
			// The hit time is recorded before the damage attempt, so a refused hit still waits out
			// the interval.
			bullet.lastHits.put(target.getUUID(), bullet.age);
			// Health plus absorption before the hit, so the XP amount includes absorbed damage and
			// is floored at 0.
			float before = target.getHealth() + target.getAbsorptionAmount();
			if (CloverSpellBudget.hit(bullet.budget, target,
					bullet.owner.damageSources().indirectMagic(bullet.owner, bullet.owner),
					8F * bullet.power)) {
				// Knockback is 5.5 along the flight plus 1.2 upward. hurtMarked makes the new
				// velocity sync to clients.
				target.setDeltaMovement(bullet.direction.scale(KNOCKBACK).add(0, 1.2, 0));
				target.hurtMarked = true;
				if (bullet.owner instanceof ServerPlayer pl) {
					CloverSpellProgressionData.addDamageXp(
							pl, "Sylph's Breath", Math.max(0, before
									- target.getHealth() - target.getAbsorptionAmount()));
				}
			}
		}
	}

	private static void send(Bullet bullet, int phase) {
		CloverSylphBreathPayload packet = new CloverSylphBreathPayload(bullet.id, bullet.owner.getUUID(),
				bullet.position, bullet.direction, bullet.age, phase, bullet.runes.scale());
		for (ServerPlayer player : bullet.level.players()) {
			// Sent within 192 blocks of the bullet, and always to the owner when it is a player in
			// this level.
			if (player.position().distanceToSqr(bullet.position) < 192 * 192
					|| player == bullet.owner) {
				PacketDistributor.sendToPlayer(player, packet);
			}
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Iterates a copy because tickBullet removes entries.
		for (UUID id : List.copyOf(BULLETS.keySet())) {
			tickBullet(id);
		}
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Drops all bullets so none keep references to a stopped server's levels and entities.
		BULLETS.clear();
	}

	private static final class Bullet {

		/**
		 * The spell budget is captured from the current cast context when the bullet is built.
		 */
		final CloverSpellBudget budget = CloverSpellBudget.current();
		final CloverRuneSpell runes;
		CloverManaZoneProjectilePlacement zone = CloverManaZoneProjectilePlacement.NONE;
		final UUID id = CloverSharedCast.spellId();
		LivingEntity owner;
		final ServerLevel level;
		Vec3 direction;
		float power;
		float reflectedSpeed = 1F;
		Vec3 position;
		int age;
		double travel;
		boolean blocked;
		final Map<UUID, Integer> lastHits = new HashMap<>();

		Bullet(LivingEntity caster, Vec3 position, Vec3 direction, float power) {
			this.runes = new CloverRuneSpell(caster);
			// Overwrites the 1F initializer with the rune speed, so RANGE and SPEED scale with
			// runes from the start.
			this.reflectedSpeed = this.runes.speed;
			this.owner = caster;
			this.level = (ServerLevel) caster.level();
			this.position = position;
			this.direction = direction;
			this.power = power;
		}
	}
}
