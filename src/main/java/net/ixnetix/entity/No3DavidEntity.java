package net.ixnetix.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverDavid;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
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

/**
 * Corpse that lashes with two mud tendrils. The lash start and its aim are synced, so clients
 * trace the same tendril paths as CloverDavid does on the server.
 */
public class No3DavidEntity extends Monster {
	private static final EntityDataAccessor<Long> LASH = SynchedEntityData.defineId(No3DavidEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Vector3f> AIM = SynchedEntityData.defineId(No3DavidEntity.class, EntityDataSerializers.VECTOR3);
	/**
	 * Targets already struck by the current lash; each is hit at most once per lash.
	 */
	private final Set<UUID> struck = new HashSet<>();
	/**
	 * Set once the opening lash has been thrown, so a reloaded David does not throw it again.
	 */
	private boolean opened;

	public No3DavidEntity(EntityType<No3DavidEntity> type, Level world) {
		super(type, world);
		this.xpReward = 0;
		this.setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// -1000 puts the lash age at 1000 or more, past every tendril window.
		builder.define(LASH, -1000L);
		builder.define(AIM, new Vector3f(0, 0, 1));
	}

	/**
	 * Ticks since the last lash began, plus the partial tick; capped so a very old lash never
	 * wraps.
	 */
	public float lashAge(float partial) {
		return Math.min(100000L, this.level().getGameTime() - this.entityData.get(LASH)) + partial;
	}

	/**
	 * Offset from David's feet to where the tendrils reach.
	 */
	public Vec3 lashAim() {
		return new Vec3(this.entityData.get(AIM));
	}

	public void beginLash(Vec3 aim) {
		this.struck.clear();
		this.entityData.set(AIM, aim.toVector3f());
		this.entityData.set(LASH, this.level().getGameTime());
	}

	/**
	 * Returns true the first time a target is struck during the current lash.
	 */
	public boolean markStruck(LivingEntity target) {
		return this.struck.add(target.getUUID());
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putBoolean("DavidOpened", this.opened);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		this.opened = tag.getBoolean("DavidOpened");
	}

	@Override
	public void tick() {
		// Only the server checks validity; clients always tick normally.
		if (!(this.level() instanceof ServerLevel level) || CloverDavid.valid(this, level)) {
			super.tick();
			return;
		}
		this.discard();
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		// The opening lash goes at the target David rose with, or 6 blocks ahead without one.
		if (!this.opened) {
			this.opened = true;
			LivingEntity target = this.getTarget();
			this.beginLash(target != null ? target.getBoundingBox().getCenter().subtract(this.position())
					: Vec3.directionFromRotation(0.0F, this.getYRot()).scale(6.0).add(0, 1.0, 0));
		}
		CloverDavid.combat(this);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(5, new FloatGoal(this));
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
		event.register(IxnetixModEntities.NO_3_DAVID.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, CloverCharacterSpawning::summonedOnly, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.28D);
		builder = builder.add(Attributes.MAX_HEALTH, 44.0D);
		builder = builder.add(Attributes.ARMOR, 2.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 4.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 24.0D);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6D);
		return builder;
	}
}
