package net.ixnetix.entity;

import net.ixnetix.dungeon.DungeonExplorers;
import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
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
 * A magic-casting bandit. CloverBanditServerHandler gives it its tier, attribute, mana, name and
 * stats when it joins, and picks its targets, moves, casts and dodges every tick; the entity's
 * own goals only let it wander while it is idle.
 */
public class BanditEntity extends Monster {
	public BanditEntity(EntityType<BanditEntity> type, Level world) {
		super(type, world);
		this.xpReward = 10;
		this.setNoAi(false);
	}

	/**
	 * Wandering stops while the bandit has a target, is casting, rides a broom or explores a
	 * dungeon, because the handler moves it then.
	 */
	private boolean idle() {
		return this.getTarget() == null && !this.isPassenger() && !DungeonExplorers.explorer(this)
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

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death"));
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Never spawns on Peaceful. Patrol caps are applied in CloverNaturalPopulation.
		event.register(IxnetixModEntities.BANDIT.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> world.getDifficulty() != Difficulty.PEACEFUL && Mob.checkMobSpawnRules(entityType, world, reason, pos, random),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	/**
	 * Tier 1 values; CloverBanditServerHandler sets the stats of the rolled tier on join.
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
