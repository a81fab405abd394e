package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * A patrolling magic knight who hunts bandits. CloverBanditServerHandler gives it its tier,
 * attribute, mana, name and stats when it joins, and picks its targets, moves, casts and dodges
 * every tick; the entity's own goals only let it wander while it is idle.
 */
public class MagicKnightEntity extends Monster {
	public MagicKnightEntity(EntityType<MagicKnightEntity> type, Level world) {
		super(type, world);
		this.xpReward = 10;
		this.setNoAi(false);
	}

	/**
	 * Wandering stops while the knight has a target, is casting or rides a broom, because the
	 * handler moves it then.
	 */
	private boolean idle() {
		return this.getTarget() == null && !this.isPassenger()
				&& this.getPersistentData().getLong("ixnetix_bandit_cast_end") <= this.level().getGameTime();
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.8) {
			@Override
			public boolean canUse() {
				return idle() && super.canUse();
			}

			@Override
			public boolean canContinueToUse() {
				return idle() && super.canContinueToUse();
			}
		});
		this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
		this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
	}

	/**
	 * Knights keep the peace with players, so they stay on Peaceful.
	 */
	@Override
	protected boolean shouldDespawnInPeaceful() {
		return false;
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
		// Patrol caps are applied in CloverNaturalPopulation.
		event.register(IxnetixModEntities.MAGIC_KNIGHT.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				Mob::checkMobSpawnRules,
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	/**
	 * Tier 1 values, as for bandits; CloverBanditServerHandler sets the stats of the rolled tier on join.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.29D);
		builder = builder.add(Attributes.MAX_HEALTH, 30.0D);
		builder = builder.add(Attributes.ARMOR, 1.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 4.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 33.0D);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.08D);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6D);
		return builder;
	}
}
