/*
 * A summoned storm caster that keeps its storm state in synced entity data, so client and server
 * read the same values. beginStorm fixes the origin, aim and start tick, and stopped lanes are
 * tracked as a bitmask. Lifetime and combat go through CloverMichaelCaesar: on the server the
 * entity is discarded once valid fails, and combat runs on every server AI step. A per-storm UUID
 * set lets a target be struck once per storm.
 */
package net.ixnetix.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverMichaelCaesar;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

public class No0MichaelCaesarEntity extends Monster {
	public No0MichaelCaesarEntity(EntityType<No0MichaelCaesarEntity> type, Level world) {
		super(type, world);
		xpReward = 0;
		setNoAi(false);
	}

	/**
	 * START defaults to -1,000, so before any storm stormAge reads at least 1,000 ticks.
	 */
	private static final EntityDataAccessor<Long> START = SynchedEntityData
			.defineId(No0MichaelCaesarEntity.class, EntityDataSerializers.LONG);
	/**
	 * The origin is a block position plus a float offset from its lower corner, so the float part
	 * stays small and precise far from the world origin.
	 */
	private static final EntityDataAccessor<BlockPos> ROOT = SynchedEntityData
			.defineId(No0MichaelCaesarEntity.class, EntityDataSerializers.BLOCK_POS);
	private static final EntityDataAccessor<Vector3f> OFFSET = SynchedEntityData
			.defineId(No0MichaelCaesarEntity.class, EntityDataSerializers.VECTOR3);
	private static final EntityDataAccessor<Vector3f> AIM = SynchedEntityData
			.defineId(No0MichaelCaesarEntity.class, EntityDataSerializers.VECTOR3);
	/**
	 * One bit per stopped lane, at bit slot+1.
	 */
	private static final EntityDataAccessor<Integer> STOPPED = SynchedEntityData
			.defineId(No0MichaelCaesarEntity.class, EntityDataSerializers.INT);
	/**
	 * Targets already hit in the current storm; a plain field, not synced, cleared by beginStorm.
	 */
	private final Set<UUID> struck = new HashSet<>();

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(START, -1_000L);
		builder.define(ROOT, BlockPos.ZERO);
		builder.define(OFFSET, new Vector3f());
		builder.define(AIM, new Vector3f(0, 0, 1));
		builder.define(STOPPED, 0);
	}

	public void beginStorm(Vec3 aim) {
		// Root and offset come from the current position, so stormOrigin returns the hitbox center
		// at the moment the storm began, even if the entity moves later.
		BlockPos root = blockPosition();
		entityData.set(ROOT, root);
		entityData.set(OFFSET, getBoundingBox().getCenter()
				.subtract(Vec3.atLowerCornerOf(root)).toVector3f());
		entityData.set(AIM, aim.normalize().toVector3f());
		entityData.set(STOPPED, 0);
		// A new start also clears every stopped lane and the struck set.
		entityData.set(START, level().getGameTime());
		struck.clear();
	}

	public Vec3 stormOrigin() {
		return Vec3.atLowerCornerOf(entityData.get(ROOT))
				.add(new Vec3(entityData.get(OFFSET)));
	}

	public Vec3 stormAim() {
		return new Vec3(entityData.get(AIM));
	}

	/**
	 * Ticks since the storm began plus the frame fraction, for smooth timing between ticks.
	 */
	public float stormAge(float partialTick) {
		return level().getGameTime() - entityData.get(START) + partialTick;
	}

	public boolean stopped(int slot) {
		// stopLane(2) sets bit 3, value 8; stops only accumulate until the next beginStorm.
		return (entityData.get(STOPPED) & 1 << (slot + 1)) != 0;
	}

	public void stopLane(int slot) {
		entityData.set(STOPPED, entityData.get(STOPPED) | 1 << (slot + 1));
	}

	public boolean markStruck(LivingEntity target) {
		// True only the first time a target is marked in the current storm.
		return struck.add(target.getUUID());
	}

	@Override
	public void tick() {
		// The check runs on the server before super.tick, so a discarded caster does nothing more
		// this tick.
		if (level() instanceof ServerLevel serverLevel
				&& !CloverMichaelCaesar.valid(this, serverLevel)) {
			discard();
			return;
		}
		super.tick();
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		CloverMichaelCaesar.combat(this);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(5, new FloatGoal(this));
	}

	public SoundEvent getHurtSound(DamageSource ds) {
		// Looked up by id in the sound registry on each call.
		return BuiltInRegistries.SOUND_EVENT
				.get(ResourceLocation.parse("entity.generic.hurt"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT
				.get(ResourceLocation.parse("entity.generic.death"));
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Spawns only through summonedOnly and replaces any earlier placement rule.
		event.register(IxnetixModEntities.NO_0_MICHAEL_CAESAR.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, CloverCharacterSpawning::summonedOnly,
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 46);
		builder = builder.add(Attributes.ARMOR, 4);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
		builder = builder.add(Attributes.FOLLOW_RANGE, 16);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}
}
