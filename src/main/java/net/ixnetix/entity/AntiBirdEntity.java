/*
 * A tameable flying animal that can ride on the head of a living host, either its owner or a
 * nearby Asta. Two synced values carry the state: PERCH_TARGET holds the host's entity id, and
 * PERCHED says whether the bird has landed. mobInteract, perchOn and the periodic checks in tick()
 * pick a target. A top-priority goal then flies the bird toward the head. tick() lands it once it
 * is within half a block, and after that it snaps the bird onto the head every tick. travel()
 * either freezes movement while perched, applies a one-tick attraction velocity, or flies
 * normally.
 */
package net.ixnetix.entity;

import java.util.EnumSet;
import java.util.List;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverEntranceExamServerHandler;
import net.ixnetix.procedures.AntiBirdOnEntityTickUpdateProcedure;
import net.ixnetix.procedures.AntiBirdPlaybackConditionProcedure;
import net.ixnetix.procedures.AntiBirdidleConditionProcedure;
import net.ixnetix.progression.CloverAdvancements;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class AntiBirdEntity extends TamableAnimal {

	// Velocity set from outside for this tick; consumed (and cleared) by travel().
	private Vec3 attractionVelocity;

	/**
	 * A null value leaves travel() on normal flying movement. A set value is used for exactly one
	 * travel() call, so it must be set again each tick to keep steering.
	 */
	public void setAttractionVelocity(Vec3 velocity) {
		this.attractionVelocity = velocity;
	}

	/**
	 * Set to 1 on every tick while perched. It is saved under "Dataanimation" and restored only
	 * when that key exists, so saves without it keep the default 0.
	 */
	public static final EntityDataAccessor<Integer> DATA_animation = SynchedEntityData.defineId(AntiBirdEntity.class, EntityDataSerializers.INT);

	// Perched: sitting on a host's head. While true, we stop moving and ride that host.
	public static final EntityDataAccessor<Boolean> PERCHED = SynchedEntityData.defineId(AntiBirdEntity.class, EntityDataSerializers.BOOLEAN);

	// Entity id of the host we're perched on (or winging toward); -1 = none.
	public static final EntityDataAccessor<Integer> PERCH_TARGET = SynchedEntityData.defineId(AntiBirdEntity.class, EntityDataSerializers.INT);

	/**
	 * Driven only on the client, at the end of tick(), from the two condition procedures.
	 */
	public final AnimationState animationState0 = new AnimationState();
	public final AnimationState animationState1 = new AnimationState();

	public AntiBirdEntity(EntityType<AntiBirdEntity> type, Level world) {
		super(type, world);
		xpReward = 0;
		setNoAi(false);
		// Turn rate 10, and the third argument makes the bird hover in place rather than sink when
		// it has no move target.
		this.moveControl = new FlyingMoveControl(this, 10, true);
	}

	// Feed with parrot food to tame (a third of the time), then: bare hand while perched = take off,
	// Shift = sit/stand, otherwise bare hand = perch on your head.
	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		if (!this.isTame() && stack.is(ItemTags.PARROT_FOOD)) {
			if (!this.level().isClientSide()) {
				if (!player.isCreative())
					stack.shrink(1);
				// One chance in three per item fed. The item is used up even when taming fails,
				// except in creative mode.
				if (getRandom().nextInt(3) == 0) {
					this.tame(player);
					if (player instanceof ServerPlayer serverPlayer)
						CloverAdvancements.award(serverPlayer, "feathered_friend");
					this.setPersistenceRequired();
					// Entity events 7 and 6 are the standard taming success and failure effects
					// shown on clients.
					this.level().broadcastEntityEvent(this, (byte) 7);
				} else {
					this.level().broadcastEntityEvent(this, (byte) 6);
				}
			}
			// Both sides report success, so the hand swings and the click is not passed on to
			// super.mobInteract.
			return InteractionResult.sidedSuccess(this.level().isClientSide());
		} else if (this.isOwnedBy(player) && stack.isEmpty()) {
			if (!this.level().isClientSide()) {
				// Clearing PERCH_TARGET keeps the perch goal from starting again at once, and
				// sitting keeps the bird in place. AI is re-enabled because tick() turns it off
				// while perched. The bird is dropped 1.2 blocks along the player's look direction.
				if (this.entityData.get(PERCHED)) {
					// Off the head and loose again.
					this.entityData.set(PERCHED, false);
					this.entityData.set(PERCH_TARGET, -1);
					this.setNoAi(false);
					this.setOrderedToSit(true);
					this.setPos(player.position().add(player.getLookAngle().scale(1.2)));
				} else if (player.isShiftKeyDown()) {
					this.setOrderedToSit(!this.isOrderedToSit());
				} else {
					// Duplicate-comrade check: don't perch on someone already carrying one.
					boolean occupied = !this.level().getEntitiesOfClass(AntiBirdEntity.class, player.getBoundingBox().inflate(3), b -> b != this && b.entityData.get(PERCHED) && b.isOwnedBy(player)).isEmpty();
					if (!occupied)
						this.perchOn(player);
				}
			}
			return InteractionResult.sidedSuccess(this.level().isClientSide());
		}
		return super.mobInteract(player, hand);
	}

	@org.jetbrains.annotations.Nullable
	@Override
	public AgeableMob getBreedOffspring(ServerLevel serverWorld, AgeableMob ageable) {
		return null;
	}

	@Override
	public boolean isFood(ItemStack itemstack) {
		return false;
	}

	@Override
	public boolean shouldTryTeleportToOwner() {
		return false;
	}

	@Override
	public boolean isPushable() {
		// Pushes are ignored while perched, so collisions can't knock the bird off the head
		// between snaps.
		return !this.perched() && super.isPushable();
	}

	@Override
	public void push(Entity entityIn) {
		if (!this.perched())
			super.push(entityIn);
	}

	@Override
	public void push(double x, double y, double z) {
		if (!this.perched())
			super.push(x, y, z);
	}

	// Wing over to a host and settle on its head. False if the host is gone, taking the exam,
	// or already carrying another bird.
	public boolean perchOn(LivingEntity player) {
		// takingExam(null) is false, but the null check here comes first anyway.
		if (player == null || !player.isAlive() || AntiBirdEntity.takingExam(player))
			return false;
		// Duplicate-comrade guard: don't perch on a host already wearing one of ours.
		boolean occupied = !this.level().getEntitiesOfClass(AntiBirdEntity.class, player.getBoundingBox().inflate(3), b -> b != this && b.perched() && (b.entityData.get(PERCH_TARGET) == player.getId() || b.isOwnedBy(player))).isEmpty();
		if (occupied)
			return false;
		this.entityData.set(PERCH_TARGET, player.getId());
		// Instantly perched if already at the head; otherwise the perch goal steers us in.
		this.entityData.set(PERCHED, this.position().distanceToSqr(AntiBirdEntity.perchPosition(player)) <= 0.25);
		// The sit order is cleared because the perch goal's canUse refuses while the bird is
		// ordered to sit.
		this.setOrderedToSit(false);
		this.getNavigation().stop();
		return true;
	}

	private static boolean takingExam(Entity entity) {
		return entity instanceof Player player && CloverEntranceExamServerHandler.isExamActive(player);
	}

	// Where the bird sits: on top of the head, tilted along with the host's head pitch and yaw.
	public static Vec3 perchPosition(LivingEntity entity) {
		double pitchRadians = Math.toRadians(entity.getXRot());
		double yawRadians = Math.toRadians(entity.getYHeadRot());
		// Take a standard player: height 1.8 and eye height 1.62 give a radius of 0.32. With level
		// pitch, the point is the eye plus (0, 0.2, 0), which is 1.82 above the feet. Looking
		// straight down (pitch 90), the 0.32 offset becomes horizontal along the facing direction
		// (-sin yaw, cos yaw), so the bird tips forward with the head.
		double radius = entity.getBbHeight() - entity.getEyeHeight() + 0.14;
		return entity.getEyePosition().add(0, -0.12, 0).add(-Math.sin(yawRadians) * Math.sin(pitchRadians) * radius, Math.cos(pitchRadians) * radius, Math.cos(yawRadians) * Math.sin(pitchRadians) * radius);
	}

	public boolean perched() {
		return this.entityData.get(PERCHED);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_animation, 0);
		// Defaults are unperched with no target, which is what a freshly loaded bird gets for
		// PERCH_TARGET, since that value is not saved.
		builder.define(PERCHED, false);
		builder.define(PERCH_TARGET, -1);
	}

	@Override
	protected PathNavigation createNavigation(Level world) {
		return new FlyingPathNavigation(this, world);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// The sit goal and the perch goal share priority 0, but the perch goal refuses while the
		// bird is sitting. Its MOVE and LOOK flags block the lower-priority follow, stroll and
		// look goals while it steers.
		this.goalSelector.addGoal(0, new SitWhenOrderedToGoal(this));
		// Wing toward and land on the perch target.
		this.goalSelector.addGoal(0, new Goal() {
			{
				this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
			}

			@Override
			public boolean canUse() {
				// Goal's default canContinueToUse repeats this test, so the goal stops as soon as
				// the bird lands, sits or loses its target.
				return !AntiBirdEntity.this.perched() && !AntiBirdEntity.this.isOrderedToSit() && AntiBirdEntity.this.entityData.get(PERCH_TARGET) >= 0;
			}

			@Override
			public boolean requiresUpdateEveryTick() {
				return true;
			}

			@Override
			public void tick() {
				// If the id no longer resolves to a living entity, nothing happens here. tick()
				// then clears the target.
				Entity entity = AntiBirdEntity.this.level().getEntity(AntiBirdEntity.this.entityData.get(PERCH_TARGET));
				if (entity instanceof LivingEntity livingEntity) {
					Vec3 perchTarget = AntiBirdEntity.perchPosition(livingEntity);
					AntiBirdEntity.this.getLookControl().setLookAt(livingEntity, 30, 30);
					if (AntiBirdEntity.this.hasLineOfSight(livingEntity)) {
						AntiBirdEntity.this.getNavigation().stop();
						Vec3 toPerch = perchTarget.subtract(AntiBirdEntity.this.position());
						// The speed shrinks near the head. At 2 blocks it is min(0.22, 0.7) =
						// 0.22, giving 0.165 per tick toward the perch. At 0.4 blocks it is 0.14,
						// giving 0.105. A quarter of the old velocity is kept, which damps
						// overshoot. Pathfinding at speed 1.2 is used only when there is no line
						// of sight.
						double approachSpeed = Math.min(0.22, toPerch.length() * 0.35);
						AntiBirdEntity.this.setDeltaMovement(AntiBirdEntity.this.getDeltaMovement().scale(0.25).add(toPerch.normalize().scale(approachSpeed * 0.75)));
					} else {
						AntiBirdEntity.this.getNavigation().moveTo(perchTarget.x, perchTarget.y, perchTarget.z, 1.2);
					}
				}
			}
		});
		// Following starts beyond 2 blocks and stops within 0.7. It is suspended while the owner
		// is taking the exam, and a null owner never counts as taking it.
		this.goalSelector.addGoal(1, new FollowOwnerGoal(this, 1.1, 2, 0.7F) {
			@Override
			public boolean canUse() {
				return !AntiBirdEntity.takingExam(AntiBirdEntity.this.getOwner()) && super.canUse();
			}

			@Override
			public boolean canContinueToUse() {
				return !AntiBirdEntity.takingExam(AntiBirdEntity.this.getOwner()) && super.canContinueToUse();
			}
		});
		this.goalSelector.addGoal(2, new CloverAntiBirdAttractionGoal(this));
		this.goalSelector.addGoal(3, new RandomStrollGoal(this, 0.12, 20) {
			@Override
			protected Vec3 getPosition() {
				RandomSource random = AntiBirdEntity.this.getRandom();
				// The target is random within ±16 on all three axes, so the bird wanders
				// vertically too, inside a 32-block cube.
				double dir_x = AntiBirdEntity.this.getX() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_y = AntiBirdEntity.this.getY() + ((random.nextFloat() * 2 - 1) * 16);
				double dir_z = AntiBirdEntity.this.getZ() + ((random.nextFloat() * 2 - 1) * 16);
				return new Vec3(dir_x, dir_y, dir_z);
			}
		});
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 7f));
		// Shares priority 4 with RandomLookAroundGoal.
		this.goalSelector.addGoal(4, new FloatGoal(this));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(("entity.generic.hurt")));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(("entity.generic.death")));
	}

	@Override
	public boolean causeFallDamage(float l, float d, DamageSource source) {
		return false;
	}

	@Override
	public boolean hurt(DamageSource damagesource, float amount) {
		// Fall damage is blocked three ways: here, in causeFallDamage, and by the empty
		// checkFallDamage.
		if (damagesource.is(DamageTypes.FALL))
			return false;
		return super.hurt(damagesource, amount);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag compound) {
		super.addAdditionalSaveData(compound);
		// PERCH_TARGET is not saved because entity ids change between loads. A bird loaded as
		// perched therefore has target -1, and tick() falls back to its owner as the host.
		compound.putBoolean("HeadPerched", this.entityData.get(PERCHED));
		compound.putInt("Dataanimation", this.entityData.get(DATA_animation));
	}

	@Override
	public void readAdditionalSaveData(CompoundTag compound) {
		super.readAdditionalSaveData(compound);
		this.entityData.set(PERCHED, compound.getBoolean("HeadPerched"));
		if (compound.contains("Dataanimation"))
			this.entityData.set(DATA_animation, compound.getInt("Dataanimation"));
	}

	@Override
	public void tick() {
		super.tick();

		// Let go of a host that is taking the exam.
		if (!this.level().isClientSide() && this.entityData.get(PERCH_TARGET) >= 0 && AntiBirdEntity.takingExam(this.level().getEntity(this.entityData.get(PERCH_TARGET)))) {
			this.entityData.set(PERCHED, false);
			this.entityData.set(PERCH_TARGET, -1);
			this.setNoAi(false);
			this.getNavigation().stop();
		}

		// A tamed, loose bird with no target hops onto its owner's head when close by.
		if (!this.level().isClientSide() && this.isTame() && !this.isOrderedToSit() && !this.entityData.get(PERCHED) && this.entityData.get(PERCH_TARGET) < 0 && this.tickCount % 20 == 0) {
			LivingEntity owner = this.getOwner();
			if (owner instanceof Player player && player.isAlive() && !player.isShiftKeyDown() && !player.isInWater() && this.distanceToSqr(player) < 2.0) {
				boolean occupied = !this.level().getEntitiesOfClass(AntiBirdEntity.class, player.getBoundingBox().inflate(3), b -> b != this && b.perched() && b.isOwnedBy(player)).isEmpty();
				if (!occupied)
					this.perchOn(player);
			}
		}

		// Wild birds now and then settle on a nearby Asta.
		if (!this.level().isClientSide() && !this.isTame() && !this.perched() && !this.isOrderedToSit() && this.entityData.get(PERCH_TARGET) < 0 && this.tickCount % 100 == 0
				&& this.getRandom().nextInt(12) == 0) {
			List<AstaEntity> astas = this.level().getEntitiesOfClass(AstaEntity.class, this.getBoundingBox().inflate(6), a -> a.isAlive() && !a.isInWater());
			if (!astas.isEmpty())
				this.perchOn(astas.get(this.getRandom().nextInt(astas.size())));
		}

		// Land on the perch target once close enough (and still around).
		if (!this.level().isClientSide() && !this.perched() && this.entityData.get(PERCH_TARGET) >= 0) {
			Entity entity = this.level().getEntity(this.entityData.get(PERCH_TARGET));
			// The target is dropped if the host is missing, dead, in water or sneaking, or if the
			// bird was ordered to sit, so it must be chosen again later.
			if (entity instanceof LivingEntity livingEntity && livingEntity.isAlive() && !livingEntity.isInWater() && !livingEntity.isShiftKeyDown() && !this.isOrderedToSit()) {
				Vec3 perchTarget = AntiBirdEntity.perchPosition(livingEntity);
				if (this.position().distanceToSqr(perchTarget) <= 0.25 && this.hasLineOfSight(livingEntity))
					this.entityData.set(PERCHED, true);
			} else {
				this.entityData.set(PERCH_TARGET, -1);
			}
		}

		// This runs on both sides so the client also snaps the bird to the head; only the server
		// unperches. With no target, for example right after loading, the owner is used as the
		// host.
		if (this.entityData.get(PERCHED)) {
			Entity perchEntity = this.level().getEntity(this.entityData.get(PERCH_TARGET));
			LivingEntity player = perchEntity instanceof LivingEntity living ? living : this.getOwner();
			if (player != null && player.isAlive() && !player.isShiftKeyDown() && !player.isInWater()) {
				// Locked to the head: stand still and follow the host's look direction.
				this.setNoAi(true);
				this.getNavigation().stop();
				this.setDeltaMovement(Vec3.ZERO);
				this.setPos(AntiBirdEntity.perchPosition(player));
				this.setYRot(player.getYHeadRot());
				this.setYBodyRot(player.getYHeadRot());
				this.setYHeadRot(player.getYHeadRot());
				this.setXRot(player.getXRot());
				this.entityData.set(DATA_animation, 1);
			} else if (!this.level().isClientSide()) {
				this.entityData.set(PERCHED, false);
				this.entityData.set(PERCH_TARGET, -1);
				this.setNoAi(false);
				// A tame bird that falls off sits where it is. A wild one is set free instead.
				this.setOrderedToSit(this.isTame());
			}
		}

		if (this.level().isClientSide()) {
			this.animationState0.animateWhen(AntiBirdidleConditionProcedure.execute(this), this.tickCount);
			this.animationState1.animateWhen(AntiBirdPlaybackConditionProcedure.execute(this), this.tickCount);
		}
	}

	@Override
	public void baseTick() {
		super.baseTick();
		// The procedure runs on each base tick, on both client and server.
		AntiBirdOnEntityTickUpdateProcedure.execute(this);
	}

	// Perched, stay glued to the head. Otherwise fly normally (no-gravity is reapplied in aiStep).
	@Override
	public void travel(Vec3 dir) {
		if (this.perched()) {
			// Movement is zeroed here as well, because tick() sets the position directly.
			this.setDeltaMovement(Vec3.ZERO);
			return;
		}

		// An attraction velocity was set for this tick: move with it instead of the flying input.
		if (this.attractionVelocity != null) {
			this.setDeltaMovement(this.attractionVelocity);
			this.move(MoverType.SELF, this.getDeltaMovement());
			// The 0.91 drag matches normal air flight, so the momentum left after an attraction
			// tick decays the same way.
			this.setDeltaMovement(this.getDeltaMovement().scale(0.91));
			this.attractionVelocity = null;
			return;
		}

		this.travelFlying(dir);
	}

	// Flying movement, with heavier drag in water and lava.
	private void travelFlying(Vec3 dir) {
		// In fluids, input is fixed at 0.02 instead of FLYING_SPEED, and velocity keeps only 80%
		// per tick in water or 50% in lava.
		if (this.isInWater()) {
			this.moveRelative(0.02F, dir);
			this.move(MoverType.SELF, this.getDeltaMovement());
			this.setDeltaMovement(this.getDeltaMovement().scale(0.8));
		} else if (this.isInLava()) {
			this.moveRelative(0.02F, dir);
			this.move(MoverType.SELF, this.getDeltaMovement());
			this.setDeltaMovement(this.getDeltaMovement().scale(0.5));
		} else {
			this.moveRelative((float) getAttributeValue(Attributes.FLYING_SPEED), dir);
			this.move(MoverType.SELF, this.getDeltaMovement());
			this.setDeltaMovement(this.getDeltaMovement().scale(0.91));
		}
	}

	@Override
	protected void checkFallDamage(double y, boolean onGroundIn, BlockState state, BlockPos pos) {
	}

	// Always fly: gravity can never be switched back on.
	@Override
	public void setNoGravity(boolean ignored) {
		// Whatever argument is passed is ignored, so no caller can turn gravity back on.
		super.setNoGravity(true);
	}

	// Keep no-gravity set every AI step.
	@Override
	public void aiStep() {
		super.aiStep();
		// This reasserts no-gravity after super.aiStep, in case anything in that step changed it.
		this.setNoGravity(true);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Spawning is on the ground, on a block tagged as animal-spawnable, with raw light above
		// 8. REPLACE overrides any earlier rule for this type.
		event.register(IxnetixModEntities.ANTI_BIRD.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> (world.getBlockState(pos.below()).is(BlockTags.ANIMALS_SPAWNABLE_ON) && world.getRawBrightness(pos, 0) > 8),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 10);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
		builder = builder.add(Attributes.FOLLOW_RANGE, 16);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		// FLYING_SPEED is the input strength travelFlying uses in open air.
		builder = builder.add(Attributes.FLYING_SPEED, 0.3);
		return builder;
	}
}
