/*
 * Adds a synced spirit dive for the FinalArc Fuegoleon, entered for a mana fee and kept with
 * upkeep. During the dive it makes short wing flights and widens burning to mobs that threaten
 * allies. FuegoleonCombatGoal calls considerDive each tick, calls repositionWithWings when
 * unsealed and not holding ground, and calls leaveDive on stop. release reads spiritDive to
 * strengthen spells.
 */
package net.ixnetix.entity;

import java.util.List;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverSmokeBinding;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class FuegoleonFinalArcEntity extends FuegoleonVermillionEntity {
	public FuegoleonFinalArcEntity(EntityType<FuegoleonFinalArcEntity> type, Level level) {
		super(type, level);
		xpReward = 80;
	}

	private static final EntityDataAccessor<Boolean> DIVE = SynchedEntityData
			.defineId(FuegoleonFinalArcEntity.class,
					EntityDataSerializers.BOOLEAN);
	/**
	 * diveUntil ends the dive; diveReady is the earliest re-entry; engaged counts undived combat
	 * ticks; wingUntil ends a flight burst; nextWing is the earliest next burst.
	 */
	private int diveUntil, diveReady, engaged, wingUntil, nextWing;
	private double flightHeight;
	/**
	 * Entry needs 660 mana but charges 600, leaving at least one upkeep payment.
	 */
	private static final int ENTRY_MANA = 600, UPKEEP = 60;

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DIVE, false);
	}

	public boolean spiritDive() {
		return entityData.get(DIVE);
	}

	void leaveDive() {
		engaged = 0;
		wingUntil = 0;
		if (spiritDive()) {
			entityData.set(DIVE, false);
			// The 160-tick re-entry delay applies only when a dive actually ended.
			diveReady = tickCount + 160;
		}
	}

	void considerDive(LivingEntity target, boolean sealed) {
		int max = CloverMobManaData.maxMana(this);
		int mana = CloverLivingMana.current(this, max);
		if (sealed) {
			leaveDive();
			return;
		}
		if (spiritDive()) {
			// Pays 60 every 20 ticks; the dive ends at 400 ticks or when mana drops below 60.
			if (tickCount < diveUntil && mana >= UPKEEP) {
				if (tickCount % 20 == 0)
					CloverLivingMana.set(this, mana - UPKEEP);
			} else
				leaveDive();
			return;
		}
		engaged++;
		// Dive when badly hurt, or after a long fight against a comparably sturdy foe.
		boolean dangerous = getHealth() < getMaxHealth() * .65F
				|| target.getMaxHealth() >= getMaxHealth() * .65F
						&& engaged >= 48;
		if (dangerous && tickCount >= diveReady && mana >= UPKEEP + ENTRY_MANA) {
			entityData.set(DIVE, true);
			diveUntil = tickCount + 400;
			CloverLivingMana.set(this, mana - ENTRY_MANA);
			ServerLevel level = (ServerLevel) level();
			level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 1.2,
					getZ(), 50, .55, .8, .55, .08);
			playSound(SoundEvents.BLAZE_SHOOT, 1.4F, .52F);
		}
	}

	void repositionWithWings(LivingEntity target) {
		if (!spiritDive() || isPassenger() || isInWater()
				|| !hasLineOfSight(target)) return;
		double distance = distanceTo(target);
		// A burst starts when closer than 9, farther than 18, the target is over 2 blocks higher,
		// or on the dive's first tick, where diveUntil is exactly 400 ahead.
		if (tickCount >= nextWing && (distance < 9 || distance > 18
				|| target.getY() > getY() + 2
				|| diveUntil - tickCount == 400)) {
			Vec3 from = getEyePosition();
			BlockHitResult ceiling = level().clip(new ClipContext(from,
					from.add(0, 5, 0), ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, this));
			// Flies at most 3.2 blocks up and keeps the eyes 0.5 below any ceiling within 5
			// blocks; under 0.6 of gain it retries in 20 ticks.
			flightHeight = Math.min(getY() + 3.2,
					ceiling.getLocation().y - getEyeHeight() - .5);
			if (flightHeight <= getY() + .6) {
				nextWing = tickCount + 20;
				return;
			}
			wingUntil = tickCount + 28;
			nextWing = tickCount + 95;
		}
		if (tickCount >= wingUntil || horizontalCollision) return;
		Vec3 line = target.position().subtract(position())
				.multiply(1, 0, 1).normalize();
		// Approaches at .34 beyond 16 and retreats at .26 under 10, drifting .16 sideways with the
		// side chosen by nextWing's parity. The climb is clamped: 3 blocks below gives .84, capped
		// at .32.
		double approach = distance > 16 ? .34
				: distance < 10 ? -.26 : 0;
		double across = nextWing % 2 == 0 ? .16 : -.16;
		Vec3 velocity = line.scale(approach).add(-line.z * across,
				Math.clamp((flightHeight - getY()) * .28, -.16, .32),
				line.x * across);
		// Blends 66% toward the wing velocity only when the moved box is free, and clears fall
		// distance.
		if (level().noCollision(this, getBoundingBox().move(velocity))) {
			setDeltaMovement(getDeltaMovement().lerp(velocity, .66));
			fallDistance = 0;
		}
	}

	boolean threatensAlly(Mob mob) {
		LivingEntity victim = mob.getTarget();
		// A mob threatens an ally when it is not allied itself and targets a villager, an ally, a
		// Fuegoleon or Mereoleona, other than this captain or its own target.
		return victim != null && victim != this && victim != getTarget()
				&& !isAlliedTo(mob) && (victim instanceof AbstractVillager
						|| isAlliedTo(victim)
						|| victim instanceof FuegoleonVermillionEntity
						|| victim instanceof MereoleonaEntity);
	}

	@Override
	public boolean canBurn(LivingEntity target) {
		return super.canBurn(target) || target instanceof Mob mob
				&& (CloverCharacterCombat.valid(this, target)
						&& threatensAlly(mob));
	}

	LivingEntity spiritTarget(LivingEntity opponent) {
		// Candidates lie within 40 blocks and in sight; those within 7 or smoke-bound are skipped.
		// Each scores 5 for threatening an ally, 1 for being the opponent, 1 per other foe within
		// 8, minus distance squared over 3200. A lone ally threatener at 20 blocks scores 4.875; a
		// candidate must beat 1 or the opponent stays.
		List<Mob> foes = level().getEntitiesOfClass(Mob.class,
				getBoundingBox().inflate(40, 16, 40),
				mob -> canBurn(mob) && distanceToSqr(mob) <= 1600
						&& hasLineOfSight(mob));
		LivingEntity best = opponent;
		double bestScore = 1;
		for (Mob candidate : foes) {
			double distance = distanceToSqr(candidate);
			if (distance < 49 || CloverSmokeBinding.bound(candidate)) continue;
			double score = (threatensAlly(candidate) ? 5 : 0)
					+ (candidate == opponent ? 1 : 0);
			for (Mob other : foes)
				if (other != candidate
						&& other.distanceToSqr(candidate) < 64) score++;
			score -= distance / 3200;
			if (score > bestScore) {
				bestScore = score;
				best = candidate;
			}
		}
		return best;
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		registerPlacement(event,
				IxnetixModEntities.FUEGOLEON_FINAL_ARC.get());
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 420)
				.add(Attributes.ATTACK_DAMAGE, 13).add(Attributes.ARMOR, 24)
				.add(Attributes.ARMOR_TOUGHNESS, 9)
				.add(Attributes.MOVEMENT_SPEED, .37)
				.add(Attributes.KNOCKBACK_RESISTANCE, .55)
				.add(Attributes.FOLLOW_RANGE, 64)
				.add(Attributes.STEP_HEIGHT, 1.1);
	}
}
