package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverCapitalAttack;
import net.ixnetix.network.CloverOrdinaryCorpses;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * A wraith corpse that climbs out of the ground before it fights. Owned corpses take their
 * targets from CloverOrdinaryCorpses; an unowned corpse hunts on its own.
 */
public class OrdinaryCorpseEntity extends Monster {
	/**
	 * Ticks from the start of the rise until the corpse stands.
	 */
	private static final int RISE_TICKS = 20;
	/**
	 * Game time the rise starts. The default lies far in the past, so a corpse that was never
	 * raised (a spawn egg) stands at once.
	 */
	private static final EntityDataAccessor<Long> RISE_START = SynchedEntityData.defineId(OrdinaryCorpseEntity.class, EntityDataSerializers.LONG);

	public OrdinaryCorpseEntity(EntityType<OrdinaryCorpseEntity> type, Level world) {
		super(type, world);
		this.xpReward = 0;
		this.setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(RISE_START, -1000L);
	}

	/**
	 * A start in the future keeps the corpse underground until then.
	 */
	public void startRising(long gameTime) {
		this.entityData.set(RISE_START, gameTime);
	}

	/**
	 * 0 underground, 1 once standing. The partial tick smooths the client's view.
	 */
	public float riseFraction(float partial) {
		return Math.clamp((this.level().getGameTime() - this.entityData.get(RISE_START) + partial) / RISE_TICKS, 0.0F, 1.0F);
	}

	private boolean risen() {
		return this.riseFraction(0.0F) >= 1.0F;
	}

	private boolean owned() {
		return this.getPersistentData().hasUUID("ixnetix_wraith_owner") || CloverCapitalAttack.isRaider(this);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// Nothing moves or bites while the corpse is still rising, and only allowed targets are
		// bitten.
		this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.15, false) {
			@Override
			public boolean canUse() {
				return risen() && CloverOrdinaryCorpses.allowed(OrdinaryCorpseEntity.this, mob.getTarget()) && super.canUse();
			}

			@Override
			public boolean canContinueToUse() {
				return risen() && CloverOrdinaryCorpses.allowed(OrdinaryCorpseEntity.this, mob.getTarget()) && super.canContinueToUse();
			}
		});
		this.goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.8) {
			@Override
			public boolean canUse() {
				return risen() && !owned() && super.canUse();
			}
		});
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		// Owned corpses are aimed by their owner; only an unowned corpse picks targets itself.
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this) {
			@Override
			public boolean canUse() {
				return !owned() && super.canUse();
			}
		});
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true) {
			@Override
			public boolean canUse() {
				return !owned() && super.canUse();
			}
		});
	}

	@Override
	public boolean isAlliedTo(Entity other) {
		// Raid troops and the summons of the same master never fight each other.
		if (CloverCapitalAttack.alliedRaidTroop(this, other))
			return true;
		CompoundTag data = this.getPersistentData();
		if (data.hasUUID("ixnetix_wraith_owner")) {
			if (data.getUUID("ixnetix_wraith_owner").equals(other.getUUID()))
				return true;
			CompoundTag theirs = other.getPersistentData();
			if (theirs.hasUUID("ixnetix_wraith_owner") && theirs.getUUID("ixnetix_wraith_owner").equals(data.getUUID("ixnetix_wraith_owner")))
				return true;
		}
		return super.isAlliedTo(other);
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		return super.canAttack(target) && CloverOrdinaryCorpses.allowed(this, target);
	}

	@Override
	public void tick() {
		super.tick();
		if (this.level() instanceof ServerLevel level && this.isAlive())
			CloverOrdinaryCorpses.update(this, level);
	}

	@Override
	public void aiStep() {
		// A rising corpse stays where it broke through the ground.
		if (!this.risen()) {
			this.getNavigation().stop();
			this.setDeltaMovement(this.getDeltaMovement().multiply(0.0, 1.0, 0.0));
		}
		super.aiStep();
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
		event.register(IxnetixModEntities.ORDINARY_CORPSE.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, CloverCharacterSpawning::summonedOnly, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.25D);
		builder = builder.add(Attributes.MAX_HEALTH, 20.0D);
		builder = builder.add(Attributes.ARMOR, 2.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 4.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 32.0D);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6D);
		return builder;
	}
}
