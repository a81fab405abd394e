/*
 * Abstract hostile mob base that runs timed sword swings, a melee/mid-range phase rhythm and
 * incoming-damage reduction for its subclasses. Synced entity data holds the current action, its
 * start tick, the phase flag and pose start ticks, so both sides can derive timings; server-only
 * fields hold the swing target, damage and counters. Callers pick a move with nextSwordCut, start
 * it with beginSwordAttack, then call tickSwordAttack every tick until it clears the action.
 * updateCombatRhythm switches phases using exchanges counted by beginSwordAttack, casts counted by
 * showSpellCast and the persistent next-melee tick that beginSwordAttack writes.
 */
package net.ixnetix.entity;

import java.util.EnumSet;
import java.util.UUID;

import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverLiableTempestServerHandler;
import net.ixnetix.network.CloverProjectileInteractions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Shared sword-action state for Yami's server moves.
 */
public abstract class CloverYamiEntity extends Monster {
	public static final int CUT = 1;
	public static final int RETURN_CUT = 2;
	public static final int DOUBLE_CUT = 3;
	public static final int IAI = 4;
	public static final int HILT = 5;
	/**
	 * Action 0 means no swing is running; every check for an idle sword compares against 0.
	 */
	private static final EntityDataAccessor<Integer> SWORD_ACTION = SynchedEntityData.defineId(CloverYamiEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> SWORD_STARTED = SynchedEntityData.defineId(CloverYamiEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Boolean> MID_RANGE = SynchedEntityData.defineId(CloverYamiEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Long> SPELL_STARTED = SynchedEntityData.defineId(CloverYamiEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Long> GUARD_STARTED = SynchedEntityData.defineId(CloverYamiEntity.class, EntityDataSerializers.LONG);
	private UUID swordTarget;
	private float swordDamage;
	private int exchange;
	private UUID phaseTarget;
	private long phaseStarted;
	private int meleeExchanges;
	private int rangedCasts;
	private long nextGuard;

	protected CloverYamiEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SWORD_ACTION, 0);
		builder.define(SWORD_STARTED, 0L);
		builder.define(MID_RANGE, false);
		// Starting the pose ticks at -100 makes the pose times large at spawn, so no spell or
		// guard pose appears before the first real one.
		builder.define(SPELL_STARTED, -100L);
		builder.define(GUARD_STARTED, -100L);
	}

	public int swordAction() {
		return entityData.get(SWORD_ACTION);
	}

	public float swordTime() {
		return level().getGameTime() - entityData.get(SWORD_STARTED);
	}

	public int swordTier() {
		// Tier is 2 for the final-arc subclass, 1 for the dark-triad subclass and 0 otherwise; it
		// shortens timings and strengthens defences.
		return this instanceof YamiFinalArcEntity ? 2 : this instanceof YamiDarkTriadEntity ? 1 : 0;
	}

	public int swordWindup() {
		// Ticks until the blow lands: an iai at tier 0 waits 9, a cut at tier 2 waits 3.
		return (swordAction() == IAI ? 9 : 5) - swordTier();
	}

	public int swordRecovery() {
		return 6 - swordTier();
	}

	public int swordDuration() {
		// A double cut at tier 0 lasts 5 + 11 + 6 = 22 ticks, with its second strike at tick 16.
		return swordWindup() + (swordAction() == DOUBLE_CUT ? 11 : 0) + swordRecovery();
	}

	public boolean midRangePhase() {
		return entityData.get(MID_RANGE);
	}

	public long phaseTime() {
		return level().getGameTime() - phaseStarted;
	}

	public float spellPoseTime() {
		return level().getGameTime() - entityData.get(SPELL_STARTED);
	}

	public float guardPoseTime() {
		return level().getGameTime() - entityData.get(GUARD_STARTED);
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Defences apply only on the server while fighting a live target, not while bound, and
		// never against damage that bypasses invulnerability.
		boolean ready = !level().isClientSide() && !isNoAi() && isAlive() && getTarget() != null
				&& getTarget().isAlive() && !CloverLiableTempestServerHandler.isBound(this)
				&& !CloverDarkBindingServerHandler.isBound(this) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
		if (ready) {
			boolean magic = source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC) || source.is(DamageTypes.DRAGON_BREATH);
			boolean anti = source.getDirectEntity() != null && CloverProjectileInteractions.exempt(source.getDirectEntity())
					|| source.getEntity() instanceof LivingEntity attacker && CloverAntiMagicWeaponCutHandler.isAntiMagicWeapon(attacker.getMainHandItem());
			if (magic && !anti)
				amount *= 1.0F - (0.25F + swordTier() * 0.03F);
			// A guard needs a non-magic, armour-respecting hit from a living attacker within 6
			// blocks, in view and in front, while holding an item, idle and off cooldown.
			if (!magic && !source.is(DamageTypeTags.BYPASSES_ARMOR) && source.getEntity() instanceof LivingEntity attacker
					&& distanceTo(attacker) < 6.0F && hasLineOfSight(attacker) && !getMainHandItem().isEmpty()
					&& swordAction() == 0 && level().getGameTime() >= nextGuard
					&& getLookAngle().dot(attacker.position().subtract(position()).normalize()) > 0.20D) {
				// Removes the smaller of 6 + 3 per tier and 35%: at tier 0, 10 damage becomes 6.5
				// and 30 becomes 24.
				amount -= Math.min(6 + swordTier() * 3, amount * 0.35F);
				// Guard cooldown is 32 ticks minus 4 per tier.
				nextGuard = level().getGameTime() + 32 - swordTier() * 4;
				entityData.set(GUARD_STARTED, level().getGameTime());
				level().playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 0.65F, 1.35F);
			}
		}
		return super.hurt(source, amount);
	}

	public void showSpellCast() {
		entityData.set(SPELL_STARTED, level().getGameTime());
		// Casts count only in the mid-range phase, where they end the phase after two.
		if (midRangePhase())
			rangedCasts++;
	}

	public void resetCombatRhythm() {
		phaseTarget = null;
		meleeExchanges = 0;
		rangedCasts = 0;
		entityData.set(MID_RANGE, false);
	}

	public void updateCombatRhythm(LivingEntity target) {
		long now = level().getGameTime();
		// A new target restarts the rhythm from the melee phase with fresh counters.
		if (!target.getUUID().equals(phaseTarget)) {
			resetCombatRhythm();
			phaseTarget = target.getUUID();
			phaseStarted = now;
		}
		if (midRangePhase()) {
			// Mid-range ends after two casts or 120 ticks, returning to melee with the exchange
			// count cleared.
			if (rangedCasts >= 2 || phaseTime() >= 120) {
				entityData.set(MID_RANGE, false);
				phaseStarted = now;
				meleeExchanges = 0;
			}
		} else if ((meleeExchanges >= (swordTier() == 0 ? 2 : 3) || phaseTime() >= 100) && now >= getPersistentData().getLong("ixnetix_yami_next_melee")) {
			entityData.set(MID_RANGE, true);
			phaseStarted = now;
			rangedCasts = 0;
		}
	}

	protected void addSwordCombatGoal() {
		// At priority 1 with MOVE and LOOK flags, this goal holds movement and looking while a
		// target lives or a swing runs, keeping lower goals from steering mid-swing.
		goalSelector.addGoal(1, new Goal() {
			{
				setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
			}

			@Override
			public boolean canUse() {
				return getTarget() != null && getTarget().isAlive() || swordAction() != 0;
			}

			@Override
			public boolean canContinueToUse() {
				return canUse();
			}

			@Override
			public void stop() {
				getNavigation().stop();
			}
		});
	}

	public int nextSwordCut() {
		exchange++;
		if (exchange % 5 == 0)
			return HILT;
		// At tier 0 the sequence runs cut, return cut, cut, double cut, hilt, return cut, cut,
		// double cut; the hilt test comes first, so exchange 20 gives a hilt.
		return exchange % (swordTier() == 0 ? 4 : 3) == 0 ? DOUBLE_CUT : exchange % 2 == 0 ? RETURN_CUT : CUT;
	}

	public boolean beginSwordAttack(int action, LivingEntity target, float damage) {
		// Refused on the client, during another swing, against an invalid target or for an unknown
		// action.
		if (level().isClientSide || swordAction() != 0 || !CloverCharacterCombat.valid(this, target)
				|| action < CUT || action > HILT)
			return false;
		swordTarget = target.getUUID();
		swordDamage = damage;
		meleeExchanges++;
		entityData.set(SWORD_ACTION, action);
		entityData.set(SWORD_STARTED, level().getGameTime());
		getNavigation().stop();
		// Locks out mid-range switching until the swing ends plus 3 ticks, at least 11: a tier 0
		// double cut gives 25 ticks.
		long until = level().getGameTime() + Math.max(11, swordDuration() + 3);
		getPersistentData().putLong("ixnetix_yami_next_melee", until);
		return true;
	}

	public void cancelSwordAttack() {
		entityData.set(SWORD_ACTION, 0);
		swordTarget = null;
	}

	public boolean tickSwordAttack(ServerLevel level, LivingEntity target) {
		int action = swordAction();
		// Returns false only when idle; true tells the caller the sword used this tick.
		if (action == 0)
			return false;
		// Losing or changing the target, riding or an invalid target aborts the swing.
		if (isPassenger() || swordTarget == null || target == null || !swordTarget.equals(target.getUUID())
				|| !CloverCharacterCombat.valid(this, target)) {
			cancelSwordAttack();
			return true;
		}
		getNavigation().stop();
		int time = (int) swordTime();
		int impact = swordWindup();
		// Steps back during windup if the target is closer than 1.4 blocks.
		if (time < impact - 1 && distanceTo(target) < 1.4D && onGround())
			CloverYamiServerHandler.moveYami(level, this, position().subtract(target.position()), 0.18D, false);
		// Tracks the target during windup and again between the double cut's two strikes.
		if (time < impact - 1 || action == DOUBLE_CUT && time > impact + 3 && time < impact + 10) {
			Vec3 toward = target.position().subtract(position());
			float yaw = (float) (Math.atan2(toward.z, toward.x) * 180.0D / Math.PI) - 90.0F;
			setYRot(yaw);
			yBodyRot = yaw;
			setYHeadRot(yaw);
			getLookControl().setLookAt(target, 35.0F, 35.0F);
		}
		// In the iai's last four windup ticks it dashes toward a visible target, at most 0.5 per
		// tick, stopping 1.8 blocks away.
		if (action == IAI && time >= impact - 4 && time < impact && hasLineOfSight(target)) {
			double distance = distanceTo(target);
			if (distance > 1.8D)
				CloverYamiServerHandler.moveYami(level, this, getLookAngle(), Math.min(0.50D, distance - 1.8D), true);
		}
		if (time == impact || action == DOUBLE_CUT && time == impact + 11) {
			swing(InteractionHand.MAIN_HAND, true);
			Vec3 forward = getLookAngle().multiply(1, 0, 1).normalize();
			Vec3 point = position().add(forward.scale(1.3D)).add(0, 1.0D, 0);
			level.sendParticles(ParticleTypes.SWEEP_ATTACK, point.x, point.y, point.z, 1, 0, 0, 0, 0);
			level.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 0.8F, action == HILT ? 0.75F : 1.0F);
			Vec3 toward = target.position().subtract(position()).multiply(1, 0, 1).normalize();
			// A hit needs reach of 2.15 blocks for the hilt or 2.8 otherwise, line of sight and
			// the target inside a frontal cone.
			if (distanceTo(target) <= (action == HILT ? 2.15D : 2.80D) && hasLineOfSight(target) && forward.dot(toward) > 0.25D
					&& CloverBlackCocoonServerHandler.canSpellHit(target, getUUID())) {
				// Each double cut strike does half damage, so both landing equal one full blow.
				float damage = swordDamage * (action == DOUBLE_CUT ? 0.50F : 1.0F);
				if (target.hurt(damageSources().mobAttack(this), damage)) {
					target.setLastHurtByMob(this);
					if (target instanceof Mob mob)
						mob.setTarget(this);
					setLastHurtMob(target);
					if (action == HILT || action == IAI)
						target.knockback(action == HILT ? 0.35D : 0.20D, -forward.x, -forward.z);
				}
			}
		}
		// Clearing the action at the full duration lets the recovery ticks play out first.
		if (time >= swordDuration())
			cancelSwordAttack();
		return true;
	}
}
