/*
 * Defines a hostile mob with a mana pool that fights using the Cast spells chosen by
 * LotusCombatGoal. Entity data syncs the current cast, the released cast, the windup or release
 * tick and the dodge start tick, and public getters such as castProgress expose them. Every 20
 * server ticks it regains mana and may clear its once-per-fight retreat flag. The entity is
 * discarded once DungeonLotus reports it expired.
 */
package net.ixnetix.entity;

import net.ixnetix.dungeon.DungeonLotus;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverSmokeVeil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class LotusWhomaltEntity extends Monster {
	public static final int BASE_MANA = 3000;
	/**
	 * Stores the ordinal of the current Cast; CAST_END holds the windup end while casting and the
	 * release tick after releasePose.
	 */
	private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(LotusWhomaltEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> CAST_END = SynchedEntityData.defineId(LotusWhomaltEntity.class,
			EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Integer> RELEASED_CAST = SynchedEntityData.defineId(LotusWhomaltEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> DODGE_START = SynchedEntityData.defineId(LotusWhomaltEntity.class,
			EntityDataSerializers.LONG);
	private boolean retreated;

	/**
	 * Windup is in ticks and cost in mana; example: prison takes 26 ticks and 325 mana.
	 */
	public enum Cast {
		NONE(0, 0),
		GARDEN(12, 85),
		CROSS(15, 170),
		PRISON(26, 325),
		RETREAT(14, 220);

		public final int windup;
		final int cost;

		Cast(int windup, int cost) {
			this.windup = windup;
			this.cost = cost;
		}
	}

	public LotusWhomaltEntity(EntityType<LotusWhomaltEntity> type, Level level) {
		super(type, level);
		this.xpReward = 30;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(ACTION, Cast.NONE.ordinal());
		builder.define(CAST_END, 0L);
		builder.define(RELEASED_CAST, Cast.NONE.ordinal());
		// Long.MIN_VALUE marks that no dodge has happened.
		builder.define(DODGE_START, Long.MIN_VALUE);
	}

	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(1, new LotusCombatGoal(this));
		this.goalSelector.addGoal(2, new RandomStrollGoal(this, 0.72D) {
			@Override
			public boolean canUse() {
				// Wandering is allowed only when the mob is not assigned by DungeonLotus.
				return !DungeonLotus.assigned(LotusWhomaltEntity.this) && super.canUse();
			}
		});
		this.goalSelector.addGoal(3, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		// Players are picked up only while assigned; a scan runs about every 10 ticks and needs
		// line of sight.
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
				target -> DungeonLotus.assigned(this) && validTarget(target)));
	}

	public boolean validTarget(LivingEntity target) {
		// The target must pass the shared combat check, be in the same level, not be allied, and
		// stand inside the lotus area.
		return CloverCharacterCombat.valid(this, target) && target.level() == level() && !isAlliedTo(target)
				&& DungeonLotus.contains(this, target.position());
	}

	@Override
	public boolean isAlliedTo(Entity other) {
		// An assigned opponent is never an ally, even another lotus or Mars entity.
		if (CloverCharacterCombat.assignedOpponent(this, other))
			return false;
		return other instanceof MarsEntity || other instanceof LotusWhomaltEntity || super.isAlliedTo(other);
	}

	public int maxMana() {
		return CloverMobManaData.maxMana(this);
	}

	public int mana() {
		return CloverLivingMana.current(this, maxMana());
	}

	/**
	 * Returns false and leaves mana unchanged when there is not enough.
	 */
	boolean spend(int cost) {
		int available = mana();
		if (available < cost)
			return false;
		CloverLivingMana.set(this, available - cost);
		return true;
	}

	/**
	 * Setting NONE clears only ACTION, so the released cast and its tick stay for the release
	 * pose; starting a cast clears them and stores the windup end.
	 */
	void begin(Cast cast) {
		entityData.set(ACTION, cast.ordinal());
		if (cast != Cast.NONE) {
			entityData.set(RELEASED_CAST, Cast.NONE.ordinal());
			entityData.set(CAST_END, level().getGameTime() + cast.windup);
		}
	}

	public Cast casting() {
		// The synced value is an ordinal, so the enum order must match on both ends.
		return Cast.values()[entityData.get(ACTION)];
	}

	public float castProgress(float partial) {
		Cast cast = casting();
		if (cast == Cast.NONE)
			return 0.0F;
		// Example: windup 12, 6 ticks left, partial 0.5 gives 1 - 5.5/12, about 0.54, clamped to
		// 0..1.
		return Math.clamp(1.0F - ((float) (entityData.get(CAST_END) - level().getGameTime()) - partial) / cast.windup, 0.0F, 1.0F);
	}

	void releasePose(Cast cast) {
		entityData.set(RELEASED_CAST, cast.ordinal());
		entityData.set(CAST_END, level().getGameTime());
	}

	public Cast releasedCast() {
		return Cast.values()[entityData.get(RELEASED_CAST)];
	}

	public long castReleaseTick() {
		return entityData.get(CAST_END);
	}

	void showDodge() {
		entityData.set(DODGE_START, level().getGameTime());
	}

	public long dodgeStart() {
		return entityData.get(DODGE_START);
	}

	boolean retreated() {
		return retreated;
	}

	void markRetreated() {
		retreated = true;
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide() || !isAlive())
			return;
		if (tickCount % 20 == 0) {
			// Every 20 ticks it gains 32 mana in combat or 120 without a target, capped at max;
			// the retreat flag resets only out of combat above 60% health and not riding.
			int gain = 32 + (getTarget() == null ? 88 : 0);
			CloverLivingMana.set(this, Math.min(maxMana(), mana() + gain));
			if (getTarget() == null && getHealth() > getMaxHealth() * 0.6F && !isPassenger())
				retreated = false;
		}
		if (DungeonLotus.expired(this))
			discard();
	}

	@Override
	public boolean doHurtTarget(Entity target) {
		// Melee reveals the lotus from its smoke veil before dealing damage.
		CloverSmokeVeil.reveal(this);
		return super.doHurtTarget(target);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag data) {
		super.addAdditionalSaveData(data);
		data.putBoolean("LotusRetreated", retreated);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag data) {
		super.readAdditionalSaveData(data);
		retreated = data.getBoolean("LotusRetreated");
		// Saves without the retreat flag and with 10-health stats get the current attributes, keeping the health fraction
		if (!data.contains("LotusRetreated") && getHealth() > 0.0F && getHealth() <= 10.0F && getAttributeBaseValue(Attributes.MAX_HEALTH) <= 10.0D) {
			float oldHealth = getHealth();
			getAttribute(Attributes.MAX_HEALTH).setBaseValue(135.0D);
			getAttribute(Attributes.ARMOR).setBaseValue(4.0D);
			getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(4.0D);
			getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(36.0D);
			// Example: 5 of 10 health becomes 67.5 of 135.
			setHealth(getMaxHealth() * oldHealth / 10.0F);
		}
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 135.0D)
				.add(Attributes.ARMOR, 4.0D).add(Attributes.MOVEMENT_SPEED, 0.3D)
				.add(Attributes.ATTACK_DAMAGE, 4.0D).add(Attributes.FOLLOW_RANGE, 36.0D)
				.add(Attributes.STEP_HEIGHT, 0.6D);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}
}
