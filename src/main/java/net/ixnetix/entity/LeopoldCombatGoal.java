/*
 * Runs a fire-casting mob's combat each tick while its target can be burned and is within follow
 * range. It turns the mob to face the target and picks a spell from distance, mana, cooldowns and
 * nearby foes. It winds that spell up and releases it after a fixed number of ticks, unless the
 * cast is interrupted first. The entity's synced casting pose records which spell is in flight,
 * while mark and array hold its target and any prepared array until release or cancel clears them.
 * Between casts it punches in melee reach and either chases or strafes, repathing every six ticks.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverCrimsonEruption;
import net.ixnetix.network.CloverFireArray;
import net.ixnetix.network.CloverLampOfAvior;
import net.ixnetix.network.CloverLionsRay;
import net.ixnetix.network.CloverProfoundSpiralFlames;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSpiralFlame;
import net.ixnetix.network.CloverWildBurstingFlame;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

final class LeopoldCombatGoal extends Goal {
	/**
	 * Magic type index used to look up each spell slot's base mana cost and cooldown.
	 */
	private static final int MAGIC = CloverMagicData.findMagicType("fire_leopold");
	/**
	 * Pose numbers index RANGE. Spell slots index ready, and TWIN casts from slot SINGLE while RAY
	 * casts from slot TWIN.
	 */
	private static final int SINGLE = 0;
	private static final int BURST = 2;
	private static final int PROFOUND = 3;
	private static final int ERUPTION = 4;
	private static final int TWIN = 5;
	private static final int RAY = 6;
	/**
	 * Maximum cast distance per pose, kept while winding up; index 1 is 0 and no pose here uses
	 * it.
	 */
	private static final double[] RANGE = {18, 0, 8, 44, 48, 24, 36};
	private final LeopoldVermillionEntity leo;
	/**
	 * Tick at which each spell slot (0 to 5) comes off cooldown; pose RAY (6) is never used as an
	 * index here.
	 */
	private final int[] ready = new int[6];
	/**
	 * True for the final-arc subclass: spells hit 1.18 times harder, RAY becomes available, and
	 * the chase and back-off distances widen.
	 */
	private final boolean veteran;
	/**
	 * Target of the current windup; non-null means a cast is in progress and tick does nothing
	 * else.
	 */
	private LivingEntity mark;
	/**
	 * Array prepared for PROFOUND or ERUPTION; it stays null for the other poses.
	 */
	private CloverFireArray array;
	private LivingEntity studied;
	/**
	 * Consecutive ticks the studied target has been in sight, capped at 60 and reset to 0 on a
	 * target switch or a blind tick.
	 */
	private int visibleTicks;
	private int releaseAt;
	private int recoverUntil;
	private int nextPath;
	private int nextPunch;

	LeopoldCombatGoal(LeopoldVermillionEntity leo) {
		this.leo = leo;
		this.veteran = leo instanceof LeopoldFinalArcEntity;
		// Claims movement and looking so lower-priority goals using those flags don't steer the
		// mob during a fight.
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		var target = leo.getTarget();
		return target != null && leo.canBurn(target) && leo.distanceTo(target) <= leo.getAttributeValue(Attributes.FOLLOW_RANGE);
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		// Every windup, cooldown and repath delay is counted in ticks, so this goal must run every
		// game tick.
		return true;
	}

	@Override
	public void stop() {
		cancel();
		studied = null;
		visibleTicks = 0;
		leo.getNavigation().stop();
	}

	/**
	 * Undoes the windup effect of the current pose. BURST resets its flame windup, array spells
	 * zero the array's windup, and every other pose goes through CloverLampOfAvior.cancelWindup.
	 * Then the pose goes back to -1.
	 */
	private void cancel() {
		if (mark != null) {
			if (leo.castingPose() == BURST)
				CloverWildBurstingFlame.windup(leo, 0, 1);
			else if (array != null)
				array.windup(leo, 0);
			else
				CloverLampOfAvior.cancelWindup(leo);
		}
		leo.castingPose(-1);
		mark = null;
		array = null;
	}

	private int mana() {
		return CloverLivingMana.current(leo, CloverMobManaData.maxMana(leo));
	}

	/**
	 * A slot is usable only once its cooldown tick has passed and current mana covers its base
	 * cost.
	 */
	private boolean ready(int spell) {
		return leo.tickCount >= ready[spell] && mana() >= CloverMagicData.baseSpellManaCost(MAGIC, spell);
	}

	/**
	 * Returns the pose to cast, or -1, checking in priority order. For example, at distance 15 the
	 * base kit gives TWIN because 15 is above 12 and within RANGE[TWIN] of 24.
	 */
	private int choose(LivingEntity target, double distance) {
		if (distance <= RANGE[BURST] && ready(BURST) && CloverWildBurstingFlame.ground(leo) != null) {
			// Counts burnable foes around the mob within 7 blocks (49 squared) that it can see;
			// two or more make BURST worthwhile.
			boolean group = leo.level().getEntitiesOfClass(LivingEntity.class, leo.getBoundingBox().inflate(7), foe ->
			leo.canBurn(foe) && leo.distanceToSqr(foe) <= 49 && leo.hasLineOfSight(foe)).size() >= 2;
			// A lone foe still triggers BURST if it is closer than 4 blocks while the mob is below
			// half health.
			if (group || distance < 4 && leo.getHealth() < leo.getMaxHealth() * .5f)
				return BURST;
		}
		// The base type only ever casts SINGLE or TWIN, besides BURST.
		if (leo.baseKit()) {
			if (ready(SINGLE) && distance <= RANGE[TWIN])
				return distance > 12 ? TWIN : SINGLE;

			return -1;
		}

		// ERUPTION needs 32 ticks of steady sight. It fires if other burnable foes stand within 7
		// blocks of the target, if the target is 20 or more away, or if it is 9 or more away while
		// the mob is below 60% health.
		if (visibleTicks >= 32 && ready(ERUPTION) && distance <= RANGE[ERUPTION]) {
			boolean multiple = leo.level().getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(7), other ->
			other != target && leo.canBurn(other) && other.distanceToSqr(target) <= 49).stream().findAny().isPresent();
			if (multiple || distance >= 20 || distance >= 9 && leo.getHealth() < leo.getMaxHealth() * .6f)
				return ERUPTION;
		}

		// the ray pose uses spell slot 5
		if (veteran && ready(TWIN) && distance <= RANGE[RAY] && (
		target.getDeltaMovement().horizontalDistanceSqr() > .025 ||
		!ready(PROFOUND) || target.getHealth() <= target.getMaxHealth() * .25f))
			return RAY;

		// PROFOUND is kept for ranges of 16 or more, or for when SINGLE is not ready.
		if (ready(PROFOUND) && distance <= RANGE[PROFOUND] && (distance >= 16 || !ready(SINGLE)))
			return PROFOUND;

		if (ready(SINGLE) && distance <= RANGE[TWIN]) return distance > 12 ? TWIN : SINGLE;

		return -1;
	}

	private void face(LivingEntity target) {
		// The yaw atan2(-x, z) follows Minecraft's convention, where 0 faces +Z; a target due +X
		// gives -90. Pitch is negated because positive pitch looks down.
		var aim = target.getBoundingBox().getCenter().subtract(leo.getEyePosition());
		float yaw = (float)Math.toDegrees(Math.atan2(-aim.x, aim.z));
		leo.getLookControl().setLookAt(target, 90, 90);
		// Sets body, head and yaw directly instead of waiting for the look control to turn
		// gradually.
		leo.setYRot(yaw);
		leo.setYHeadRot(yaw);
		leo.yBodyRot = yaw;
		leo.setXRot((float)-Math.toDegrees(Math.atan2(aim.y, aim.horizontalDistance())));
	}

	private void begin(int pose, LivingEntity target) {
		// Windup length per pose; for example ERUPTION sets releaseAt 32 ticks ahead. Any other
		// value, including -1, throws.
		int ticks = switch (pose) {
			case SINGLE -> 9;
			case BURST -> 12;
			case PROFOUND -> 18;
			case ERUPTION -> 32;
			case TWIN -> 22;
			case RAY -> 8;
			default -> throw new IllegalArgumentException();
		};
		mark = target;
		leo.castingPose(pose);
		leo.getNavigation().stop();
		releaseAt = leo.tickCount + ticks;
		if (pose == SINGLE || pose == TWIN) CloverSpiralFlame.windup(leo, ticks, 1, ticks);
		if (pose == BURST) CloverWildBurstingFlame.windup(leo, ticks, 1);
		if (pose == RAY) CloverLionsRay.windup(leo, ticks, 1);
		if (pose == ERUPTION)
			array = CloverCrimsonEruption.prepare(leo, 1);
		if (pose == PROFOUND)
			array = CloverProfoundSpiralFlames.prepare(leo, 1);
		if (array != null) array.windup(leo, ticks);
	}

	private void release(int pose, int spell) {
		// Veteran spells get 1.18 times power.
		float power = veteran ? 1.18f : 1;
		switch (pose) {
			case SINGLE, TWIN -> CloverSpiralFlame.cast(leo, power, 1, pose == TWIN ? 22 : 9);
			case BURST -> {
				var ground = CloverWildBurstingFlame.ground(leo);
				// The ground can vanish during the windup; the cast is then dropped without
				// spending mana or starting a cooldown.
				if (ground == null) {
					cancel();
					return;
				}

				CloverWildBurstingFlame.cast(leo, ground, power, 1);
			}
			case PROFOUND, ERUPTION -> array.fire(leo, power);
			case RAY -> CloverLionsRay.cast(leo, power, 1);
		}

		// Mana and cooldown are charged only after a successful cast, to the slot rather than the
		// pose.
		CloverLivingMana.set(leo, mana() - CloverMagicData.baseSpellManaCost(MAGIC, spell));
		ready[spell] = leo.tickCount + CloverMagicData.baseSpellCooldownTicks(MAGIC, spell);
		// BURST leaves 20 ticks of recovery before the next cast, and every other spell leaves 12.
		recoverUntil = leo.tickCount + (pose == BURST ? 20 : 12);
		leo.swing(InteractionHand.MAIN_HAND);
		leo.castingPose(-1);
		mark = null;
		array = null;
	}

	@Override
	public void tick() {
		var target = leo.getTarget();
		if (target == null) {
			cancel();
			return;
		}

		boolean visible = leo.hasLineOfSight(target);
		// A new target restarts the sight count that ERUPTION depends on.
		if (studied != target) {
			studied = target;
			visibleTicks = 0;
		}

		visibleTicks = visible ? Math.min(60, visibleTicks + 1) : 0;
		// Anti-magic or a restraint gate blocks new casts and breaks off any windup in progress.
		boolean sealed = leo.hasEffect(IxnetixModMobEffects.ANTI_MAGIC) || CloverRestraintGate.blocked(leo);
		double distance = leo.distanceTo(target);
		face(target);
		if (mark != null) {
			int pose = leo.castingPose();
			// Maps the pose to its spell slot: TWIN uses 0 and RAY uses 5.
			int spell = pose == TWIN ? SINGLE : pose == RAY ? TWIN : pose;
			// The windup breaks if the target changes, sight is lost, casting is sealed, the
			// target leaves the pose's range, or the slot stops being ready (for example when mana
			// drops). A short 4-tick recovery follows.
			if (target != mark || !visible || sealed || distance > RANGE[pose] || !ready(spell)) {
				cancel();
				recoverUntil = leo.tickCount + 4;
			} else if (leo.tickCount >= releaseAt)
				release(pose, spell);

			// While winding up, the mob neither punches nor moves.
			return;
		}

		if (!sealed && visible && leo.tickCount >= recoverUntil) {
			int ready = choose(target, distance);
			if (ready >= 0) {
				begin(ready, target);
				return;
			}
		}

		// Punches at most once every 20 ticks, alongside casting.
		if (visible && leo.isWithinMeleeAttackRange(target) && leo.tickCount >= nextPunch) {
			leo.swing(InteractionHand.MAIN_HAND);
			leo.doHurtTarget(target);
			nextPunch = leo.tickCount + 20;
		}

		if (leo.tickCount < nextPath) return;
		nextPath = leo.tickCount + 6;
		// Chases at speed 1.12 when it cannot cast or lacks mana for SINGLE, or when the target is
		// beyond 12 blocks (22 for the veteran). Otherwise it holds position and strafes.
		if (!visible || sealed || distance > (veteran ? 22 : 12) || mana() < CloverMagicData.baseSpellManaCost(MAGIC, SINGLE))
			leo.getNavigation().moveTo(target, 1.12);
		else {
			leo.getNavigation().stop();
			// Backs off inside 6 blocks (10 for the veteran). The sideways direction flips every
			// 35 ticks: at tick 70, 70/35 is 2, which is even, so it strafes at 0.55.
			leo.getMoveControl().strafe(distance < (veteran ? 10 : 6) ? -0.8f : 0.1f,
			leo.tickCount / 35 % 2 == 0 ? 0.55f : -0.55f);
		}
	}
}
