/*
 * Sets up a scythe captain whose fighting is handed to JackCombatGoal at goal priority 1, with
 * floating, strolling and looking around as fallbacks. Targets come first from whoever hurt it,
 * then from the nearest natural enemy. The rush mode lives in synced entity data: the combat goal
 * writes it through the setter, and clients read it through the getter. combatPower and
 * lastStandActive return this base form's values, and spawning goes through
 * CloverCharacterSpawning.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Scythe captain driven by JackCombatGoal. The rush mode is synced, because clients hide the body
 * during a spinning rush and draw the severing rush trail.
 */
public class JackTheRipperEntity extends Monster {
	/**
	 * 0 when not rushing, 1 during a spinning slash, 2 during a severing rush.
	 */
	private static final EntityDataAccessor<Integer> RUSH_MODE = SynchedEntityData.defineId(JackTheRipperEntity.class, EntityDataSerializers.INT);

	/**
	 * The wildcard type parameter lets entity types of subclasses reuse this constructor. Killing
	 * this form yields 45 experience.
	 */
	public JackTheRipperEntity(EntityType<? extends JackTheRipperEntity> type, Level world) {
		super(type, world);
		this.xpReward = 45;
		this.setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// The super call must come first so the inherited data keys are defined before RUSH_MODE.
		super.defineSynchedData(builder);
		// A new or reloaded Jack starts at 0, which means not rushing.
		builder.define(RUSH_MODE, 0);
	}

	/**
	 * Reads the synced value, so clients see what the server last set.
	 */
	public int rushMode() {
		return this.entityData.get(RUSH_MODE);
	}

	/**
	 * A value set on the server reaches tracking clients through the entity data. Only 0, 1 and 2
	 * carry a meaning.
	 */
	public void rushMode(int mode) {
		this.entityData.set(RUSH_MODE, mode);
	}

	/**
	 * Multiplies the damage of every slash and rush; later forms hit harder.
	 */
	public float combatPower() {
		return 1.0F;
	}

	/**
	 * Only the spade raid form has a last stand.
	 */
	public boolean lastStandActive() {
		return false;
	}

	/**
	 * Bandits and the hostile monsters of the vanilla namespace are Jack's natural prey.
	 */
	private static boolean naturalEnemy(LivingEntity target) {
		// && binds tighter than ||, so every BanditEntity qualifies from any namespace. Any other
		// target must be an Enemy that is not a NeutralMob and whose type key sits in the
		// minecraft namespace; a neutral zombified piglin, for example, is skipped.
		return target instanceof BanditEntity || target instanceof Enemy && !(target instanceof NeutralMob)
				&& BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getNamespace().equals("minecraft");
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// Priority 1 lets combat pre-empt strolling (3) and looking (4, 5); FloatGoal at 0 still
		// runs first in water.
		this.goalSelector.addGoal(1, new JackCombatGoal(this));
		this.goalSelector.addGoal(3, new RandomStrollGoal(this, 0.8));
		this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 10));
		this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		// Checks roughly one tick in 10, requires line of sight but not a reachable path, and
		// filters candidates with naturalEnemy.
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false, JackTheRipperEntity::naturalEnemy));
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
		// REPLACE overrides any earlier placement for this type. The isInstance test is handed on
		// so the check can recognise existing Jacks.
		event.register(IxnetixModEntities.JACK_THE_RIPPER.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> CloverCharacterSpawning.check(entityType, world, reason, pos, random, JackTheRipperEntity.class::isInstance),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.31D);
		// Sets the base form's stats; a step height of 1.0 lets it walk up full blocks without
		// jumping.
		builder = builder.add(Attributes.MAX_HEALTH, 240.0D);
		builder = builder.add(Attributes.ARMOR, 6.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 9.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 64.0D);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.3D);
		builder = builder.add(Attributes.STEP_HEIGHT, 1.0D);
		return builder;
	}
}
