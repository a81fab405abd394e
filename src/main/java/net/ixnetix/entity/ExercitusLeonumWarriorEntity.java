/*
 * Runs one summoned fire warrior that serves an owner, which is either a player or a
 * MereoleonaFinalArcEntity, for at most 600 game ticks. Each server tick it checks that the owner
 * is alive and active, picks or clears a target, and then either holds a ring formation around the
 * owner or surrounds and strikes the target. Warriors bound with the same cooldown map share
 * per-target hit cooldowns, so one army lands at most one hit on a target per 16 ticks. bind must
 * run before the first server tick, because a warrior without an owner dissolves at once.
 */
package net.ixnetix.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverBlackHoleServerHandler;
import net.ixnetix.network.CloverCalidusBrachiumServerHandler;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverDarkDamage;
import net.ixnetix.network.CloverExercitusServerHandler;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.transformation.CloverHellfireData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class ExercitusLeonumWarriorEntity extends Monster {
	/**
	 * Synced so the client can stagger particles by slot; on the server the slot also sets the
	 * formation angle, strike timing, swing hand and sound pitch.
	 */
	private static final EntityDataAccessor<Integer> SLOT = SynchedEntityData.defineId(ExercitusLeonumWarriorEntity.class, EntityDataSerializers.INT);
	/**
	 * Synced so both sides choose soul-fire or normal flame particles.
	 */
	private static final EntityDataAccessor<Boolean> SOUL = SynchedEntityData.defineId(ExercitusLeonumWarriorEntity.class, EntityDataSerializers.BOOLEAN);
	private LivingEntity owner;
	/**
	 * Game-time tick at which the warrior dissolves, set by bind.
	 */
	private long expires;
	/**
	 * Multiplies strike damage; bind floors it at 0.1.
	 */
	private float power = 1.0F;
	/**
	 * Compared against tickCount, not game time.
	 */
	private int nextStrike;
	// Per-target hit cooldowns, shared by all warriors of one army
	private Map<UUID, Long> armyHitReady;

	public ExercitusLeonumWarriorEntity(EntityType<ExercitusLeonumWarriorEntity> type, Level level) {
		super(type, level);
		this.xpReward = 0;
		this.setPersistenceRequired();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SLOT, 0);
		builder.define(SOUL, false);
	}

	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(0, new FloatGoal(this));
	}

	@Override
	protected boolean shouldDespawnInPeaceful() {
		return false;
	}

	/**
	 * Empty, so this registers no natural spawn rule for the warrior.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 80)
				.add(Attributes.MOVEMENT_SPEED, 0.34)
				.add(Attributes.ARMOR, 10)
				.add(Attributes.ATTACK_DAMAGE, 18)
				.add(Attributes.FOLLOW_RANGE, 32)
				.add(Attributes.STEP_HEIGHT, 1.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.7);
	}

	public void bind(ServerPlayer owner, int slot, float power) {
		bind((LivingEntity) owner, slot, power);
	}

	public void bind(LivingEntity owner, int slot, float power) {
		// A fresh map means this warrior shares hit cooldowns with no other warrior.
		bind(owner, slot, power, new HashMap<>());
	}

	public void bind(LivingEntity owner, int slot, float power, Map<UUID, Long> armyHitReady) {
		this.armyHitReady = armyHitReady;
		this.owner = owner;
		this.entityData.set(SOUL, owner instanceof ServerPlayer player && CloverCalidusBrachiumServerHandler.isSoulFlame(player));
		this.entityData.set(SLOT, slot);
		this.power = Math.max(0.1F, power);
		// 600 ticks is 30 seconds at the normal 20 ticks per second.
		this.expires = level().getGameTime() + 600L;
		// The first strike waits 20 ticks plus 3 per slot, so slot 0 can strike at tick 20 and
		// slot 5 at tick 35.
		this.nextStrike = 20 + slot * 3;
	}

	public boolean soul() {
		return this.entityData.get(SOUL);
	}

	public int slot() {
		return this.entityData.get(SLOT);
	}

	public long expiresAt() {
		return this.expires;
	}

	public ServerPlayer commander() {
		return this.owner instanceof ServerPlayer player ? player : null;
	}

	public LivingEntity summoner() {
		return this.owner;
	}

	/**
	 * Any other owner type counts as inactive, so its warriors dissolve on their next server tick.
	 */
	private boolean ownerActive() {
		return this.owner instanceof ServerPlayer player
				? CloverHellfireData.active(player)
				: this.owner instanceof MereoleonaFinalArcEntity mere
						&& mere.hellfireActive() && !mere.isNoAi() && !mere.isRemoved();
	}

	/**
	 * Player owners use the spell handler's rules. Under Mereoleona, the warrior must stay within
	 * 48 blocks of her and the target within 32. Any other owner never has a valid target.
	 */
	private boolean validTarget(LivingEntity target) {
		if (this.owner instanceof ServerPlayer player)
			return CloverExercitusServerHandler.validTarget(player, target);
		return this.owner instanceof MereoleonaFinalArcEntity mere
				&& target != null && target.isAlive() && target.level() == level()
				&& !(target instanceof ExercitusLeonumWarriorEntity) && this.distanceToSqr(this.owner) < 48.0 * 48.0
				&& target.distanceToSqr(this.owner) < 32.0 * 32.0 && mere.canDamageTarget(target)
				&& CloverBlackCocoonServerHandler.canSpellHit(target, this.owner.getUUID());
	}

	public Vec3 formationPosition() {
		if (this.owner == null)
			return position();
		// Slots sit π/3 apart, offset by 0.15π from the owner's yaw, 3.2 blocks out. For example,
		// slot 2 lies at yaw plus 0.817π, and six slots fill the full circle.
		double angle = Math.toRadians(this.owner.getYRot()) + Math.PI * (slot() / 3.0 + 0.15);
		return this.owner.position().add(Math.cos(angle) * 3.2, 0.0, Math.sin(angle) * 3.2);
	}

	public void commandStrike() {
		// Taking the minimum only pulls a strike earlier. At tick 100, slot 2 strikes by tick 108,
		// while a strike already due at 103 stays at 103.
		this.nextStrike = Math.min(this.nextStrike, this.tickCount + 4 + slot() * 2);
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide) {
			// Warriors of odd and even slots emit particles on alternate ticks.
			if (this.tickCount % 2 == slot() % 2)
				level().addParticle(soul() ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
						getX() + (this.random.nextDouble() - 0.5) * 0.55, getY() + this.random.nextDouble() * 1.8,
						getZ() + (this.random.nextDouble() - 0.5) * 0.55, 0.0, 0.035, 0.0);
			return;
		}
		// Losing the owner, the owner leaving the dimension, the owner's spell ending, or reaching
		// the expiry tick each removes the warrior.
		if (!isAlive() || this.owner == null || !this.owner.isAlive() || this.owner.level() != level() || !ownerActive()
				|| level().getGameTime() >= this.expires) {
			dissolve();
			return;
		}
		this.entityData.set(SOUL, this.owner instanceof ServerPlayer player && CloverCalidusBrachiumServerHandler.isSoulFlame(player));
		clearFire();
		// While frozen or bound, the warrior halts and skips targeting and attacking for this
		// tick.
		if ((this.owner instanceof ServerPlayer player && CloverBlackHoleServerHandler.isFrozen(player))
				|| CloverDarkBindingServerHandler.isBound(this) || CloverDarkBindingServerHandler.isBound(this.owner)) {
			getNavigation().stop();
			return;
		}
		// Under Mereoleona, the warrior adopts her target whenever that target passes the
		// warrior's own checks.
		if (this.owner instanceof MereoleonaFinalArcEntity mere && validTarget(mere.getTarget()))
			setTarget(mere.getTarget());
		LivingEntity target = getTarget();
		if (!validTarget(target)) {
			setTarget(null);
			target = null;
		}
		if (target == null) {
			Vec3 point = formationPosition();
			// If the warrior is over 24 blocks from the owner, it snaps to its slot, but only when
			// the box there is free of collisions. Otherwise it walks, re-pathing every 8 ticks.
			if (this.distanceToSqr(this.owner) > 24 * 24
					&& level().noCollision(this, getBoundingBox().move(point.subtract(position())))) {
				teleportTo(point.x, point.y, point.z);
				getNavigation().stop();
			} else if (this.tickCount % 8 == 0 && position().distanceToSqr(point) > 1.4) {
				getNavigation().moveTo(point.x, point.y, point.z, 1.15);
			}
			// 1.4 is a squared distance, about 1.18 blocks, the same radius that stops re-pathing.
			if (position().distanceToSqr(point) < 1.4)
				getNavigation().stop();
			this.getLookControl().setLookAt(this.owner, 30.0F, 30.0F);
		} else {
			this.getLookControl().setLookAt(target, 60.0F, 60.0F);
			if (this.tickCount % 6 == 0) {
				// Each slot approaches a point 1.1 blocks from the target at its own angle, so an
				// army rings the target.
				double angle = slot() * Math.PI / 3.0;
				getNavigation().moveTo(target.getX() + Math.cos(angle) * 1.1, target.getY(),
						target.getZ() + Math.sin(angle) * 1.1, 1.5);
			}
			if (this.tickCount >= this.nextStrike && hasLineOfSight(target)) {
				double distance = this.distanceToSqr(target);
				if (distance < 3.1 * 3.1) {
					swing(slot() % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
					long now = level().getGameTime();
					// If another warrior hit recently, this one waits out the shared cooldown plus
					// a slot stagger. With now 1000, ready 1010 and slot 4, it retries after 11
					// ticks.
					long ready = this.armyHitReady.getOrDefault(target.getUUID(), 0L);
					if (now < ready) {
						this.nextStrike = this.tickCount + (int) (ready - now) + slot() % 3;
						return;
					}
					// Health plus absorption is measured before the hit, so the XP counts only
					// damage actually taken.
					float before = target.getHealth() + target.getAbsorptionAmount();
					boolean hit = this.owner instanceof ServerPlayer
							? target.hurt(CloverDarkDamage.source(this, this.owner), 4.0F * this.power)
							: target.hurt(damageSources().indirectMagic(this, this.owner), 18.0F * this.power);
					if (hit) {
						// Every warrior sharing this map must now wait 16 ticks before hitting
						// this target.
						this.armyHitReady.put(target.getUUID(), now + 16L);
						target.igniteForSeconds(5.0F);
						if (this.owner instanceof ServerPlayer player) {
							CloverSpellProgressionData.addDamageXp(player, "Exercitus Leonum",
									Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount()));
						}
						((ServerLevel) level()).sendParticles(soul() ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
								target.getX(), target.getY() + 1.0, target.getZ(), 8, 0.25, 0.4, 0.25, 0.025);
						level().playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS,
								0.6F, 1.1F + slot() * 0.07F);
					}
					// A swing in range costs 30 ticks, even when hurt returns false.
					this.nextStrike = this.tickCount + 30;
				} else if (distance < 16.0 * 16.0 && onGround()) {
					// The direction is normalised in 3D, but only x and z are used, so a height
					// gap shortens the horizontal push. The warrior retries in 5 ticks.
					Vec3 dash = target.position().subtract(position()).normalize().scale(0.85);
					setDeltaMovement(dash.x, 0.22, dash.z);
					this.hasImpulse = true;
					this.nextStrike = this.tickCount + 5;
				}
			}
		}
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// The warrior is immune to fire, falls, drowning, its owner and other warriors.
		if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING))
			return false;
		if (source.getEntity() == this.owner || source.getEntity() instanceof ExercitusLeonumWarriorEntity)
			return false;
		return super.hurt(source, amount);
	}

	@Override
	public boolean isAlliedTo(Entity other) {
		// The owner and anything the owner is allied to count as allies.
		return other == this.owner || this.owner != null && this.owner.isAlliedTo(other) || super.isAlliedTo(other);
	}

	public void dissolve() {
		// This guard keeps a second call from sending another particle burst.
		if (isRemoved())
			return;
		if (level() instanceof ServerLevel server)
			server.sendParticles(soul() ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, getX(), getY() + 0.8,
					getZ(), 14, 0.3, 0.65, 0.3, 0.04);
		discard();
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// The owner is not saved, so a reloaded warrior dissolves on its first server tick.
		this.owner = null;
	}
}
