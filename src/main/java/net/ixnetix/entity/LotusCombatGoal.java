/*
 * Runs the lotus mob's server-side combat AI as a goal that ticks every game tick while the mob
 * has a valid target or drives an ark. Each tick follows a fixed priority. A restraint cancels
 * everything, and a running retreat only steers toward its escape point. After that the goal drops
 * an invalid target, holds still through a cast's windup and resolves it in finish, then tries
 * dodging, chasing the last seen spot, choosing a spell, melee and repositioning. All timing is
 * kept as absolute game-tick deadlines plus per-spell cooldowns in ready, and clockwise flips the
 * strafing side after dodges and failed repositions.
 */
package net.ixnetix.entity;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;

import net.ixnetix.dungeon.DungeonLotus;
import net.ixnetix.dungeon.DungeonMars;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.network.CloverHeavenlyWindArkServerHandler;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSmokeBinding;
import net.ixnetix.network.CloverSmokeDodge;
import net.ixnetix.network.CloverSmokeGarden;
import net.ixnetix.network.CloverSmokePrison;
import net.ixnetix.network.CloverSmokeVeil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class LotusCombatGoal extends Goal {
	private final LotusWhomaltEntity lotus;
	/**
	 * Holds, for each cast, the game tick before which it may not start again; a cast with no
	 * entry reads as 0 and is ready at once.
	 */
	private final EnumMap<LotusWhomaltEntity.Cast, Long> ready = new EnumMap<>(LotusWhomaltEntity.Cast.class);
	/**
	 * Target captured when a cast begins, so finish resolves against it even if the mob's current
	 * target changes during windup.
	 */
	private LivingEntity castTarget;
	private long castEnd;
	private long nextAction;
	private long nextMove;
	/**
	 * Together with lastSeen, records where and when the target was last seen or sensed, which
	 * drives the 55-tick chase after losing it.
	 */
	private long lastSeenAt;
	private long nextDodge;
	/**
	 * While game time is below this, canContinueToUse keeps the goal alive even without a valid
	 * target, so a started retreat runs its full course.
	 */
	private long retreatEnd;
	private Vec3 lastSeen;
	private Vec3 escape;
	private boolean clockwise;

	LotusCombatGoal(LotusWhomaltEntity lotus) {
		this.lotus = lotus;
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		// Also true while the lotus drives an ark, though tick then returns at once; this keeps
		// the goal from being replaced while riding.
		return lotus.level() instanceof ServerLevel && (lotus.validTarget(lotus.getTarget()) || lotus.getVehicle() instanceof HeavenlyWindArkEntity ark
				&& CloverHeavenlyWindArkServerHandler.isDriver(lotus, ark));
	}

	@Override
	public boolean canContinueToUse() {
		return canUse() || retreatEnd > lotus.level().getGameTime();
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void stop() {
		// Clears any cast and retreat state so a later start does not resume a half-finished cast
		// or flee toward an old escape point.
		lotus.begin(LotusWhomaltEntity.Cast.NONE);
		lotus.getNavigation().stop();
		castTarget = null;
		lastSeen = null;
		escape = null;
		retreatEnd = 0L;
	}

	@Override
	public void tick() {
		ServerLevel level = (ServerLevel) lotus.level();
		long now = level.getGameTime();
		if (lotus.getVehicle() instanceof HeavenlyWindArkEntity)
			return;
		// A restraint drops the cast without calling finish, so no mana is spent and no cooldown
		// is set.
		if (CloverRestraintGate.blocked(lotus)) {
			lotus.getNavigation().stop();
			lotus.begin(LotusWhomaltEntity.Cast.NONE);
			castTarget = null;
			return;
		}
		// During a retreat the path is re-sent every 8 ticks at speed 1.2; if no escape point was
		// found the mob just stands until retreatEnd.
		if (now < retreatEnd) {
			if (escape != null && now >= nextMove) {
				nextMove = now + 8L;
				lotus.getNavigation().moveTo(escape.x, escape.y, escape.z, 1.2D);
			}
			return;
		}
		LivingEntity target = lotus.getTarget();
		if (!lotus.validTarget(target)) {
			lotus.setTarget(null);
			lotus.begin(LotusWhomaltEntity.Cast.NONE);
			return;
		}
		boolean sensed = CloverSmokeGarden.senses(lotus, target);
		// Sight needs line of sight and, unless smoke lets the lotus sense the target, no garden
		// smoke in between.
		boolean sight = hasSight(target, sensed);
		if (sight || sensed) {
			lastSeen = target.position();
			lastSeenAt = now;
			lotus.getLookControl().setLookAt(target, 35.0F, 30.0F);
		}
		// While casting the mob stands still; finish runs on the first tick at or after castEnd.
		if (lotus.casting() != LotusWhomaltEntity.Cast.NONE) {
			lotus.getNavigation().stop();
			if (now >= castEnd)
				finish(level, now);
			return;
		}
		double distance = lotus.distanceTo(target);
		// Dodging is checked before any action, even when the target is neither seen nor sensed.
		if (tryDodge(level, target, distance, now))
			return;
		if (!sight && !sensed) {
			// Example: last seen at tick 100, the mob walks to that spot until tick 154,
			// re-pathing every 10 ticks.
			if (lastSeen != null && now - lastSeenAt < 55L && now >= nextMove) {
				nextMove = now + 10L;
				lotus.getNavigation().moveTo(lastSeen.x, lastSeen.y, lastSeen.z, 0.9D);
			}
			return;
		}
		// Spells are tried in priority order: retreat, garden, cross, prison; tryBegin fails on
		// cooldown or low mana, so the check falls through to the next spell.
		if (now >= nextAction && !lotus.hasEffect(IxnetixModMobEffects.ANTI_MAGIC)) {
			float health = lotus.getHealth() / lotus.getMaxHealth();
			// Example: 33 of 135 health is about 0.244, so the once-only retreat qualifies.
			if (health <= 0.25F && !lotus.retreated() && tryBegin(LotusWhomaltEntity.Cast.RETREAT, target, now))
				return;
			if (sight && distance <= 12.0D && tryBegin(LotusWhomaltEntity.Cast.GARDEN, target, now))
				return;
			// Cross fires within 9 blocks when the target is closer than 5.5 or moving faster than
			// about 0.26 blocks per tick horizontally (0.07 squared).
			if (sight && distance < 9.0D && (distance < 5.5D || target.getDeltaMovement().horizontalDistanceSqr() > 0.07D)
					&& !CloverSmokeBinding.bound(target) && !CloverRestraintGate.blocked(target)
					&& tryBegin(LotusWhomaltEntity.Cast.CROSS, target, now))
				return;
			// Prison needs an unbound target within 12 blocks and either the lotus below 78%
			// health or another valid player or assigned opponent within 4 blocks of the target.
			if (sight && distance <= 12.0D && !CloverSmokeBinding.bound(target) && (health < 0.78F || clustered(level, target))
					&& tryBegin(LotusWhomaltEntity.Cast.PRISON, target, now))
				return;
		}
		// Melee shares nextAction with spells, so a hit delays the next spell by 25 ticks.
		if (distance <= 2.35D && sight && now >= nextAction) {
			lotus.swing(InteractionHand.MAIN_HAND);
			lotus.doHurtTarget(target);
			nextAction = now + 25L;
		}
		if (now >= nextMove)
			reposition(level, target, distance, now);
	}

	private boolean clustered(ServerLevel level, LivingEntity target) {
		return !level.getEntitiesOfClass(LivingEntity.class,
				target.getBoundingBox().inflate(4.0D),
				other -> other != target && lotus.validTarget(other)
						&& (other instanceof Player || CloverCharacterCombat.assignedOpponent(lotus, other))).isEmpty();
	}

	/**
	 * Only cooldown and mana are checked here; finish checks mana again and spends it only on
	 * release. Prison plays a lower-pitched cue.
	 */
	private boolean tryBegin(LotusWhomaltEntity.Cast cast, LivingEntity target, long now) {
		if (now < ready.getOrDefault(cast, 0L) || lotus.mana() < cast.cost)
			return false;
		lotus.begin(cast);
		castEnd = now + cast.windup;
		castTarget = target;
		lotus.getNavigation().stop();
		lotus.playSound(SoundEvents.SOUL_SAND_PLACE, 0.65F, cast == LotusWhomaltEntity.Cast.PRISON ? 0.58F : 0.86F);
		return true;
	}

	private void finish(ServerLevel level, long now) {
		LotusWhomaltEntity.Cast cast = lotus.casting();
		LivingEntity target = castTarget;
		lotus.begin(LotusWhomaltEntity.Cast.NONE);
		castTarget = null;
		// The cast is cleared and the 14-tick action delay is set first, so every early return
		// below still leaves the mob idle; cooldowns are set only when the effect happens.
		nextAction = now + 14L;
		if (lotus.hasEffect(IxnetixModMobEffects.ANTI_MAGIC) || !lotus.validTarget(target)
				|| cast != LotusWhomaltEntity.Cast.RETREAT && !hasSight(target, CloverSmokeGarden.senses(lotus, target)))
			return;
		// Squared distances are compared: 81 for cross, 144 for garden and prison; retreat ignores
		// distance and sight.
		double reach = cast == LotusWhomaltEntity.Cast.CROSS ? 9.0D : 12.0D;
		if (cast != LotusWhomaltEntity.Cast.RETREAT && lotus.distanceToSqr(target) > reach * reach)
			return;
		Vec3 ground = cast == LotusWhomaltEntity.Cast.GARDEN || cast == LotusWhomaltEntity.Cast.PRISON
				? CloverSmokeGarden.groundNear(lotus, target.position())
				: null;
		if ((cast == LotusWhomaltEntity.Cast.GARDEN || cast == LotusWhomaltEntity.Cast.PRISON) && ground == null)
			return;
		// For a retreat this covers only its own 220 cost; the 450 cart cost is checked separately
		// inside retreat.
		if (lotus.mana() < cast.cost)
			return;
		if (cast != LotusWhomaltEntity.Cast.RETREAT)
			CloverSmokeVeil.reveal(lotus);
		switch (cast) {
			case RETREAT -> retreat(level, target, now);
			case GARDEN -> {
				CloverSmokeGarden.cast(lotus, ground, 1.0D);
				ready.put(cast, now + 280L);
			}
			case PRISON -> {
				CloverSmokePrison.cast(lotus, ground, 1.0D, 0.5F);
				ready.put(cast, now + 320L);
				nextAction = now + 36L;
			}
			case CROSS -> {
				// A failed binding returns before spending, so no mana or cooldown is used.
				if (!CloverSmokeBinding.cast(lotus, target, 0.9D))
					return;
				ready.put(cast, now + 152L);
				nextAction = now + 54L;
			}
			default -> {
				return;
			}
		}
		lotus.spend(cast.cost);
		lotus.releasePose(cast);
	}

	private boolean hasSight(LivingEntity target, boolean sensed) {
		return lotus.hasLineOfSight(target) && (sensed || !CloverSmokeGarden.obscures(lotus, target));
	}

	private boolean tryDodge(ServerLevel level, LivingEntity target, double distance, long now) {
		// Checked at most every 4 ticks and only on the ground.
		if (now < nextDodge || !lotus.onGround())
			return false;
		nextDodge = now + 4L;
		Vec3 away = target.position().vectorTo(lotus.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
		// A dodge triggers when the target is within 3.5 blocks and closing at more than 0.18
		// along the away direction, or when a hostile projectile is incoming.
		if ((distance >= 3.5D || target.getDeltaMovement().dot(away) <= 0.18D) && !incomingProjectile(level))
			return false;
		// Side is away turned a quarter turn, 3 blocks long; the preferred side is tried first,
		// then the mirror side.
		Vec3 side = new Vec3(away.z, 0.0D, -away.x).scale(clockwise ? 3.0D : -3.0D);
		if (!moveNear(level, lotus.position().add(away).add(side), 1.38D)
				&& !moveNear(level, lotus.position().add(away).subtract(side), 1.38D))
			return false;
		// The leap heads toward the path target that moveNear just set, flattened, with a 0.62
		// push and a 0.08 hop.
		Vec3 direction = Vec3.atBottomCenterOf(lotus.getNavigation().getTargetPos())
				.subtract(lotus.position())
				.multiply(1.0D, 0.0D, 1.0D)
				.normalize();
		lotus.setDeltaMovement(direction.scale(0.62D).add(0.0D, 0.08D, 0.0D));
		lotus.hasImpulse = true;
		lotus.showDodge();
		CloverSmokeDodge.show(lotus, direction);
		// After a dodge: 48 ticks until the next one, movement paused 12 ticks, actions pushed
		// back at least 6, and the next dodge uses the other side.
		nextDodge = now + 48L;
		nextMove = now + 12L;
		nextAction = Math.max(nextAction, now + 6L);
		clockwise = !clockwise;
		return true;
	}

	private void reposition(ServerLevel level, LivingEntity target, double distance, long now) {
		Vec3 away = target.position().vectorTo(lotus.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
		Vec3 side = new Vec3(away.z, 0.0D, -away.x);
		nextMove = now + 9L;
		// Beyond 10.5 blocks the mob walks straight at the target; closer in it strafes, backing
		// off 3.2 blocks when under 5.5 and otherwise drifting out 0.45, plus 3 blocks sideways.
		if (distance > 10.5D) {
			lotus.getNavigation().moveTo(target, 0.94D);
			return;
		}
		Vec3 step = away.scale(distance < 5.5D ? 3.2D : 0.45D).add(side.scale(clockwise ? 3.0D : -3.0D));
		if (!moveNear(level, lotus.position().add(step), 1.08D)) {
			clockwise = !clockwise;
			// With clockwise already flipped, this offset lands on the side opposite the first
			// attempt, 2 blocks across and 2.2 back.
			moveNear(level, lotus.position().add(away.scale(2.2D))
					.subtract(side.scale(clockwise ? -2.0D : 2.0D)), 1.08D);
		}
	}

	private boolean incomingProjectile(ServerLevel level) {
		AABB path = lotus.getBoundingBox().inflate(0.28D);
		// Counts projectiles within 4.5 blocks whose owner is not allied and whose speed tops 0.2
		// blocks per tick, if they are inside a slightly grown hitbox or their next five ticks of
		// straight flight cross it.
		return !level.getEntitiesOfClass(Projectile.class, lotus.getBoundingBox().inflate(4.5D),
				projectile -> projectile.getOwner() != null && !lotus.isAlliedTo(projectile.getOwner())
						&& projectile.getDeltaMovement().lengthSqr() > 0.04D
						&& (path.contains(projectile.position()) || path.clip(projectile.position(),
						projectile.position().add(projectile.getDeltaMovement().scale(5.0D))).isPresent())).isEmpty();
	}

	private boolean moveNear(ServerLevel level, Vec3 destination, double speed) {
		Vec3 feet = landing(level, destination, 0.9D);
		// False when no landing exists or navigation cannot path, which lets callers try another
		// spot.
		return feet != null && lotus.getNavigation().moveTo(feet.x, feet.y, feet.z, speed);
	}

	/**
	 * Starts vertical above the guess and checks four cells downward; example: y 64.2 with 0.9
	 * starts at 65 and checks 65, 64, 63 and 62.
	 */
	private Vec3 landing(ServerLevel level, Vec3 guess, double vertical) {
		if (!DungeonLotus.contains(lotus, guess) || !level.getWorldBorder().isWithinBounds(BlockPos.containing(guess)))
			return null;
		BlockPos pos = BlockPos.containing(guess.add(0.0D, vertical, 0.0D));
		for (int drop = 0; drop <= 3; drop++) {
			BlockPos feet = pos.below(drop);
			Vec3 center = Vec3.atBottomCenterOf(feet);
			// The first cell wins if it is loaded, inside the lotus area, has a sturdy floor and
			// no fluid, and fits the mob's hitbox; its bottom center is returned.
			if (level.hasChunkAt(feet) && DungeonLotus.contains(lotus, center)
					&& level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
					&& level.getFluidState(feet).isEmpty() && !level.getBlockCollisions(lotus,
					lotus.getBoundingBox().move(center.subtract(lotus.position()))).iterator().hasNext())
				return center;
		}
		return null;
	}

	private void retreat(ServerLevel level, LivingEntity target, long now) {
		lotus.markRetreated();
		// The retreat lasts 46 ticks, and nextMove set to now makes tick path to the escape point
		// immediately.
		retreatEnd = now + 46L;
		nextMove = now;
		Vec3 away = target.position().vectorTo(lotus.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
		// If the target stands on the lotus horizontally, away is near zero, so the mob flees
		// opposite to where it faces.
		if (away.lengthSqr() < 0.1D)
			away = lotus.getLookAngle().multiply(-1.0D, 0.0D, -1.0D).normalize();
		escape = null;
		// The cart needs mana for both costs (220 plus 450 = 670), since finish spends the retreat
		// cost after this returns.
		HeavenlyWindArkEntity candidate = lotus.mana() >= LotusWhomaltEntity.Cast.RETREAT.cost + 450
				? CloverHeavenlyWindArkServerHandler.prepareLotusCart(lotus)
				: null;
		// Radians: straight back, about ±35° and ±72°, 9 blocks out. The first landing becomes the
		// fallback escape, a cart with a clear lane replaces it, and a failed launch stops the
		// search.
		for (float angle : new float[] { 0.0F, 0.62F, -0.62F, 1.25F, -1.25F }) {
			Vec3 feet = landing(level, lotus.position().add(away.yRot(angle).scale(9.0D)), 0.75D);
			if (feet == null)
				continue;
			if (escape == null)
				escape = feet;
			if (candidate == null || !clearCartLane(level, candidate, feet))
				continue;
			if (!CloverHeavenlyWindArkServerHandler.launchLotusCart(lotus, candidate, feet))
				break;
			lotus.spend(450);
			escape = feet;
			boardAllies(level, candidate);
			break;
		}
		// The veil is cast whether or not an escape point was found.
		CloverSmokeVeil.cast(lotus, 1.0D);
	}

	private boolean clearCartLane(ServerLevel level, HeavenlyWindArkEntity vehicle, Vec3 landing) {
		Vec3 start = vehicle.position();
		Vec3 end = landing.add(0.0D, 0.98D, 0.0D);
		// The cart lane must be nearly level: the end is 0.98 above the landing and may differ
		// from the cart by at most 0.65 in height.
		if (Math.abs(start.y - end.y) > 0.65D)
			return false;
		// About one sample per block, both ends included; example: 8.3 blocks gives 9 steps and 10
		// samples.
		int steps = Math.max(1, (int) Math.ceil(start.distanceTo(end)));
		for (int i = 0; i <= steps; i++) {
			Vec3 p = start.lerp(end, i / (double) steps);
			// Each sample's 5.8-wide, about 3.9-tall box must lie in the lotus area, in a loaded
			// chunk, free of blocks and above ground.
			AABB box = new AABB(p.x - 2.9D, p.y - 0.94D, p.z - 2.9D, p.x + 2.9D, p.y + 2.97D, p.z + 2.9D);
			if (!DungeonLotus.contains(lotus, box.getMinPosition()) || !DungeonLotus.contains(lotus, box.getMaxPosition())
					|| !level.hasChunkAt(BlockPos.containing(p)) || level.getBlockCollisions(vehicle, box).iterator().hasNext()
					|| landing(level, p.add(0.0D, -0.95D, 0.0D), 0.4D) == null)
				return false;
		}
		return true;
	}

	private void boardAllies(ServerLevel level, HeavenlyWindArkEntity vehicle) {
		// Boards at most the two nearest allies within 4 blocks that are visible, not players, not
		// already riding, below 55% health and not bound Mars entities.
		level.getEntitiesOfClass(LivingEntity.class, lotus.getBoundingBox().inflate(4.0D),
				ally -> ally != lotus && ally.isAlive() && !(ally instanceof Player) && !ally.isPassenger()
						&& lotus.isAlliedTo(ally) && lotus.hasLineOfSight(ally)
						&& ally.getHealth() < ally.getMaxHealth() * 0.55F && (!(ally instanceof MarsEntity mars) || !DungeonMars.bound(mars)))
				.stream()
				.sorted(Comparator.comparingDouble(lotus::distanceToSqr))
				.limit(2L)
				.forEach(ally -> ally.startRiding(vehicle, true));
	}
}
