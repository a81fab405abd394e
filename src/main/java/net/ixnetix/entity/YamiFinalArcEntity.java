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
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Yami in his final arc form, with the fastest swings (sword tier 2) and the Kikongan
 * transformation when his health runs low. His combat is run by CloverYamiServerHandler.
 */
public class YamiFinalArcEntity extends CloverYamiEntity {
	public YamiFinalArcEntity(EntityType<YamiFinalArcEntity> type, Level world) {
		super(type, world);
		this.xpReward = 90;
		this.setNoAi(false);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// CloverYamiServerHandler picks Yami's targets and fights; the sword goal holds his
		// movement and gaze while he has a target or a swing is running.
		this.addSwordCombatGoal();
		this.goalSelector.addGoal(3, new RandomStrollGoal(this, 0.8));
		this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 10));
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
		// isInstance matches every Yami form, so one Yami nearby blocks the others.
		event.register(IxnetixModEntities.YAMI_FINAL_ARC.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> CloverCharacterSpawning.check(entityType, world, reason, pos, random, CloverYamiEntity.class::isInstance),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.36D);
		builder = builder.add(Attributes.MAX_HEALTH, 500.0D);
		builder = builder.add(Attributes.ARMOR, 20.0D);
		builder = builder.add(Attributes.ARMOR_TOUGHNESS, 6.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 18.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 42.0D);
		builder = builder.add(Attributes.KNOCKBACK_RESISTANCE, 0.55D);
		builder = builder.add(Attributes.STEP_HEIGHT, 1.1D);
		return builder;
	}
}
