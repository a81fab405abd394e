/*
 * Defines a hostile mob whose combat animation state lives in synced entity data so clients can
 * play it. animate stores an action id and the server game time it began, and tick clears the id
 * once its tick countdown runs out; actionTime turns that start time into elapsed ticks with a
 * partial-tick fraction. Each server tick also copies whether the thunder fiend handler is active
 * into a synced flag, and turns lightning off once there is no living target. On load, base
 * attributes that still hold an older value for the mob's tier are rewritten to the current value.
 */
package net.ixnetix.entity;

import java.util.List;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverKeraunosServerHandler;
import net.ixnetix.network.CloverThunderFiendServerHandler;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class LuckVoltiaEntity extends Monster {
	private static final EntityDataAccessor<Boolean> LIGHTNING = SynchedEntityData.defineId(LuckVoltiaEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(LuckVoltiaEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ACTION_START = SynchedEntityData.defineId(LuckVoltiaEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> FIEND_HIDDEN = SynchedEntityData.defineId(LuckVoltiaEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Server-side countdown for the current action; it is not part of the synced data.
	 */
	private int actionRemaining;
	/**
	 * Action ids stored in ACTION; 0 means no action is playing.
	 */
	public static final int CHARGE = 1;
	public static final int CAST = 2;
	public static final int DASH = 3;
	public static final int FIEND = 4;
	public static final int ULTIMATE = 5;

	public boolean thunderFiendHidden() {
		return entityData.get(FIEND_HIDDEN);
	}

	public int combatAction() {
		return entityData.get(ACTION);
	}

	/**
	 * Game time minus the start gives whole ticks, and age minus tickCount adds the partial tick.
	 * For example, with a start of 1000, game time 1010 and age = tickCount + 0.5, the result is
	 * 10.5.
	 */
	public float actionTime(float age) {
		return (int) level().getGameTime() - entityData.get(ACTION_START) + (age - tickCount);
	}

	/**
	 * A ticks value of 0 leaves the action set until the next animate call, because tick only
	 * counts down from positive values.
	 */
	public void animate(int action, int ticks) {
		entityData.set(ACTION, action);
		entityData.set(ACTION_START, (int) level().getGameTime());
		actionRemaining = ticks;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(LIGHTNING, false);
		builder.define(FIEND_HIDDEN, false);
		builder.define(ACTION, 0);
		builder.define(ACTION_START, 0);
	}

	public boolean lightningActive() {
		return entityData.get(LIGHTNING);
	}

	public void lightningActive(boolean active) {
		entityData.set(LIGHTNING, active);
	}

	public boolean advanced() {
		return false;
	}

	/**
	 * advanced() is false here, so this gives 0.55 unless a subclass overrides advanced().
	 */
	public float spellPower() {
		return advanced() ? 0.80F : 0.55F;
	}

	@Override
	public void tick() {
		super.tick();
		if (!level().isClientSide()) {
			entityData.set(FIEND_HIDDEN, CloverThunderFiendServerHandler.active(this));
		}
		// The decrement runs only while the count is positive. After animate(CAST, 20), ACTION
		// returns to 0 on the twentieth server tick.
		if (!level().isClientSide() && actionRemaining > 0 && --actionRemaining == 0) {
			entityData.set(ACTION, 0);
		}
		// Lightning is switched off when this mob is dead, has no target, or its target is dead.
		if (!level().isClientSide() && (!isAlive() || getTarget() == null || !getTarget().isAlive())) {
			lightningActive(false);
		}
	}

	@Override
	public void readAdditionalSaveData(CompoundTag data) {
		super.readAdditionalSaveData(data);
		// The tier is checked in order: raid subclass gives 2, then advanced gives 1, otherwise 0.
		// It selects the row in both tables.
		int tier = this instanceof LuckSpadeRaidEntity ? 2 : advanced() ? 1 : 0;
		// Base attribute values from older saves are migrated to the current ones per tier
		double[][] oldValues = {{180.0, 6.0, 9.0, 0.34}, {280.0, 10.0, 12.0, 0.38},
				{380.0, 14.0, 15.0, 0.42}};
		double[][] newValues = {{100.0, 3.0, 6.0, 0.32}, {160.0, 5.0, 8.0, 0.35},
				{220.0, 7.0, 10.0, 0.38}};
		List<Holder<Attribute>> attributes =
				List.of(Attributes.MAX_HEALTH, Attributes.ARMOR, Attributes.ATTACK_DAMAGE,
						Attributes.MOVEMENT_SPEED);
		// The health fraction is taken before any max health change, so the same proportion can be
		// restored afterwards.
		float fraction = getHealth() / getMaxHealth();
		boolean healthChanged = false;
		for (int i = 0; i < attributes.size(); i++) {
			AttributeInstance attribute = getAttribute(attributes.get(i));
			// Only a base value within 1e-5 of the old table value is replaced, so any other base
			// value is left untouched.
			if (attribute != null && Math.abs(attribute.getBaseValue() - oldValues[tier][i]) < 1.0E-5) {
				attribute.setBaseValue(newValues[tier][i]);
				// Index 0 is MAX_HEALTH, the only attribute whose change needs health rescaled.
				if (i == 0) {
					healthChanged = true;
				}
			}
		}
		if (healthChanged) {
			// For example, 90 of an old 180 max health is 0.5, which becomes 50 of the new 100.
			setHealth(fraction * getMaxHealth());
		}
	}

	public LuckVoltiaEntity(EntityType<? extends LuckVoltiaEntity> type, Level world) {
		super(type, world);
		xpReward = 20;
		setNoAi(false);
	}

	@Override
	public void onRemovedFromLevel() {
		if (!level().isClientSide()) {
			// The handlers' per-caster state is cancelled on the server before the entity leaves
			// the level.
			CloverThunderFiendServerHandler.cancel(this, true);
			CloverKeraunosServerHandler.cancelCasting(this);
		}
		super.onRemovedFromLevel();
	}

	/**
	 * Accepts bandits, or enemies that are not neutral mobs and whose type is registered in the
	 * minecraft namespace. A vanilla zombie qualifies; an enemy type from another namespace does
	 * not.
	 */
	public static boolean hostileTarget(LivingEntity target) {
		return target instanceof BanditEntity || (target instanceof Enemy
				&& !(target instanceof NeutralMob) && target.getType().builtInRegistryHolder().key()
						.location().getNamespace().equals("minecraft"));
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.goalSelector.addGoal(1, new LuckCombatGoal(this));
		this.goalSelector.addGoal(2, new RandomStrollGoal(this, 1.0));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		// Rechecks about every 10 ticks, needs line of sight, does not require a reachable path,
		// and filters candidates through hostileTarget.
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this,
				LivingEntity.class, 10, true, false, LuckVoltiaEntity::hostileTarget));
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		// FloatGoal runs at the highest priority, 0, even though it is added last; priority, not
		// insertion order, decides precedence.
		this.goalSelector.addGoal(0, new FloatGoal(this));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death"));
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE swaps any existing placement predicate for the shared character spawn check,
		// limited to this entity class.
		event.register(IxnetixModEntities.LUCK_VOLTIA.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> CloverCharacterSpawning.check(
						entityType, world, reason, pos,
						random, entity -> entity instanceof LuckVoltiaEntity),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	/**
	 * These base values equal tier 0 of the newValues table used in migration.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.32);
		builder = builder.add(Attributes.MAX_HEALTH, 100.0);
		builder = builder.add(Attributes.ARMOR, 3.0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 6.0);
		builder = builder.add(Attributes.FOLLOW_RANGE, 40.0);
		builder = builder.add(Attributes.STEP_HEIGHT, 1.1);
		return builder;
	}
}
