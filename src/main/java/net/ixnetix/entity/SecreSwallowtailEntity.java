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
 * Sealing mage who heals, shields and binds through SecreSupportGoal. The cast pose and its
 * release tick are synced so the client can raise her arms before the seal goes out.
 */
public class SecreSwallowtailEntity extends Monster {
	/**
	 * The synced id is the ordinal, so reordering the constants changes what clients show.
	 */
	public enum CastPose {
		NONE, HEAL, PROTECT, BIND
	}

	/**
	 * Ticks the pose lingers after its release before it drops back to NONE.
	 */
	private static final int POSE_FADE = 10;
	private static final EntityDataAccessor<Integer> POSE = SynchedEntityData.defineId(SecreSwallowtailEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> RELEASE = SynchedEntityData.defineId(SecreSwallowtailEntity.class, EntityDataSerializers.LONG);

	public SecreSwallowtailEntity(EntityType<SecreSwallowtailEntity> type, Level world) {
		super(type, world);
		this.xpReward = 30;
		this.setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(POSE, 0);
		builder.define(RELEASE, 0L);
	}

	public CastPose castPose() {
		int id = this.entityData.get(POSE);
		return id > 0 && id < CastPose.values().length ? CastPose.values()[id] : CastPose.NONE;
	}

	/**
	 * Game time at which the seal leaves her hands.
	 */
	public long castReleaseTick() {
		return this.entityData.get(RELEASE);
	}

	/**
	 * Starts the pose now; the seal is released windup ticks later.
	 */
	public void poseForCast(CastPose pose, int windup) {
		this.entityData.set(RELEASE, this.level().getGameTime() + windup);
		this.entityData.set(POSE, pose.ordinal());
	}

	public void cancelCastPose() {
		this.entityData.set(POSE, CastPose.NONE.ordinal());
	}

	/**
	 * Bandits and the hostile monsters of the vanilla namespace are natural enemies.
	 */
	private static boolean naturalEnemy(LivingEntity target) {
		return target instanceof BanditEntity || target instanceof Enemy && !(target instanceof NeutralMob)
				&& BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getNamespace().equals("minecraft");
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// Priority 1 with MOVE and LOOK flags lets support pre-empt strolling and looking around.
		this.goalSelector.addGoal(1, new SecreSupportGoal(this));
		this.goalSelector.addGoal(3, new RandomStrollGoal(this, 0.8));
		this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 10));
		this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false, SecreSwallowtailEntity::naturalEnemy));
	}

	@Override
	protected void customServerAiStep() {
		// The pose ends POSE_FADE ticks after its release, whoever started it.
		if (this.castPose() != CastPose.NONE && this.level().getGameTime() > this.castReleaseTick() + POSE_FADE)
			this.cancelCastPose();
		super.customServerAiStep();
		// Regenerates mana once per second: 30 with no target, 8 while targeting, capped at max.
		if (this.tickCount % 20 == 0) {
			int max = CloverMobManaData.maxMana(this);
			CloverLivingMana.set(this, Math.min(max, CloverLivingMana.current(this, max) + (this.getTarget() == null ? 30 : 8)));
		}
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
		event.register(IxnetixModEntities.SECRE_SWALLOWTAIL.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> CloverCharacterSpawning.check(entityType, world, reason, pos, random, SecreSwallowtailEntity.class::isInstance),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3D);
		builder = builder.add(Attributes.MAX_HEALTH, 80.0D);
		builder = builder.add(Attributes.ARMOR, 2.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 2.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 24.0D);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6D);
		return builder;
	}
}
