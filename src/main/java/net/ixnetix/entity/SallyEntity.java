/*
 * Defines a hostile story character whose fighting is left to SallyCombatGoal, with vanilla goals
 * for floating, wandering and retaliation. It syncs the current gesture code and its start tick so
 * clients can time an animation. Alliances come from a fixed set of story characters unless a duel
 * assignment overrides them, and mana refills on the server once a second. Spawning needs
 * non-peaceful difficulty and a shared character check.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class SallyEntity extends Monster {
	public SallyEntity(EntityType<SallyEntity> type, Level world) {
		super(type, world);
		xpReward = 24;
		setNoAi(false);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// The combat goal sits at priority 1, ahead of strolling and looking around, and claims
		// movement and looking while it runs.
		this.goalSelector.addGoal(1, new SallyCombatGoal(this));
		this.goalSelector.addGoal(3, new RandomStrollGoal(this, 0.8));
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		// An assigned duel opponent comes before retaliation and before hunting Asta entities or
		// players.
		this.targetSelector.addGoal(0, CloverCharacterCombat.keepAssignedDuel(this, this::isStoryAlly));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, AstaEntity.class, true));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	private static final EntityDataAccessor<Integer> GESTURE =
			SynchedEntityData.defineId(SallyEntity.class, EntityDataSerializers.INT);
	/**
	 * START defaults to -100, so a fresh entity reports a gesture age of at least 100 ticks
	 * instead of looking as if a gesture had just begun.
	 */
	private static final EntityDataAccessor<Long> START =
			SynchedEntityData.defineId(SallyEntity.class, EntityDataSerializers.LONG);

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		super.defineSynchedData(data);
		data.define(GESTURE, 0);
		data.define(START, -100L);
	}

	public int gesture() { return entityData.get(GESTURE); }
	/**
	 * Ticks since the last gesture began, plus the partial tick for smooth client interpolation.
	 */
	public float gestureAge(float partial) { return level().getGameTime() - entityData.get(START) + partial; }

	/**
	 * Called when the combat goal begins a cast; setting START as well restarts the age even when
	 * the same code repeats.
	 */
	void gesture(int action) {
		entityData.set(GESTURE, action);
		entityData.set(START, level().getGameTime());
	}
	private boolean isStoryAlly(Entity other) {
		return other instanceof RadesSpiritoEntity || other instanceof ValtosEntity
				|| other instanceof SallyEntity || other instanceof PatryEntity
				|| other instanceof RhyaEntity || other instanceof VettoEntity
				|| other instanceof FanaEntity;
	}

	@Override
	public boolean isAlliedTo(Entity other) {
		return !CloverCharacterCombat.assignedOpponent(this, other)
				&& (super.isAlliedTo(other) || isStoryAlly(other));
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		// Every 20 ticks mana regains 24 out of combat or 5 while targeting something, capped at
		// the maximum; for example, 190 of 200 while idle becomes 200, not 214.
		if (tickCount % 20 == 0) {
			int max = CloverMobManaData.maxMana(this);
			CloverLivingMana.set(this, Math.min(max, CloverLivingMana.current(this, max)
					+ (getTarget() == null ? 24 : 5)));
		}
	}

	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death"));
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Replaces any existing placement rule: ground spawns are refused in peaceful and
		// otherwise left to the shared character check.
		event.register(IxnetixModEntities.SALLY.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> (world.getDifficulty() != Difficulty.PEACEFUL && CloverCharacterSpawning.check(entityType, world, reason, pos, random, SallyEntity.class::isInstance)), RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		// 96 health puts the combat goal's 40% danger threshold at 38.4.
		builder = builder.add(Attributes.MAX_HEALTH, 96);
		builder = builder.add(Attributes.ARMOR, 3);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
		builder = builder.add(Attributes.FOLLOW_RANGE, 36);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}
}
