package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverAlfred;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

/**
 * Floating corpse that charges a bolt and discharges it as a beam. The charge start and the beam
 * are synced so clients can draw the arcs and the flash.
 */
public class No2AlfredEntity extends Monster {
	private static final EntityDataAccessor<Long> CHARGE = SynchedEntityData.defineId(No2AlfredEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Vector3f> BEAM = SynchedEntityData.defineId(No2AlfredEntity.class, EntityDataSerializers.VECTOR3);
	/**
	 * Where the coming shot goes, held by CloverAlfred while the charge locks on. Not saved: a
	 * reloaded Alfred has no charge in progress.
	 */
	public Vec3 lockedAim;

	public No2AlfredEntity(EntityType<No2AlfredEntity> type, Level world) {
		super(type, world);
		this.xpReward = 0;
		this.setNoAi(false);
		this.setNoGravity(true);
		this.moveControl = new FlyingMoveControl(this, 20, true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// -1000 puts a new Alfred's attack age at 1000 or more, so it is ready to charge and shows
		// no beam.
		builder.define(CHARGE, -1000L);
		builder.define(BEAM, new Vector3f());
	}

	@Override
	protected PathNavigation createNavigation(Level level) {
		FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
		navigation.setCanOpenDoors(false);
		navigation.setCanFloat(true);
		return navigation;
	}

	/**
	 * Ticks since the last charge began, plus the partial tick; capped so a very old charge never
	 * wraps.
	 */
	public float attackAge(float partial) {
		return Math.min(100000L, this.level().getGameTime() - this.entityData.get(CHARGE)) + partial;
	}

	public void charge(Vec3 aim) {
		this.lockedAim = aim;
		this.entityData.set(CHARGE, this.level().getGameTime());
	}

	/**
	 * The beam from the body centre to where it stopped.
	 */
	public Vec3 discharge() {
		return new Vec3(this.entityData.get(BEAM));
	}

	public void discharge(Vec3 beam) {
		this.entityData.set(BEAM, beam.toVector3f());
	}

	@Override
	public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
		return false;
	}

	@Override
	public void tick() {
		// Only the server checks validity; clients always tick normally.
		if (!(this.level() instanceof ServerLevel level) || CloverAlfred.valid(this, level)) {
			super.tick();
			return;
		}
		this.discard();
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		CloverAlfred.combat(this);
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
		event.register(IxnetixModEntities.NO_2_ALFRED.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, CloverCharacterSpawning::summonedOnly, RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3D);
		builder = builder.add(Attributes.FLYING_SPEED, 0.5D);
		builder = builder.add(Attributes.MAX_HEALTH, 30.0D);
		builder = builder.add(Attributes.ARMOR, 0.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 24.0D);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6D);
		return builder;
	}
}
