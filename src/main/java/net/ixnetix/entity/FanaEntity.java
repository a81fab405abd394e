/*
 * Runs a boss monster with a red boss bar, one-time phoenix-robe healing, and ranged spells that
 * alternate on a shared cooldown. customServerAiStep drives the robe, the quarter-health
 * awakening, flight and casting, while a melee-free goal keeps it at range on foot until it
 * awakens. Cast animations reach clients as custom entity events, which handleEntityEvent records
 * for rendering. State such as cooldowns, robe ticks and awakening is saved and restored, and
 * entities saved with old base stats are upgraded on load.
 */
package net.ixnetix.entity;

import java.util.EnumSet;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverMineralSpells;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSalamanderBreath;
import net.ixnetix.network.CloverSalamanderClaw;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class FanaEntity extends Monster {
	/**
	 * Remaining phoenix-robe ticks, synced so clients can see the robe state. A value of 0 means
	 * the robe is off.
	 */
	private static final EntityDataAccessor<Integer> ROBE = SynchedEntityData.defineId(FanaEntity.class, EntityDataSerializers.INT);
	/**
	 * Shown to each player tracking the entity. Its name and progress are refreshed every AI step.
	 */
	private final ServerBossEvent bar = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
	/**
	 * Makes the robe trigger at most once per entity. It is saved as PhoenixUsed.
	 */
	private boolean robeUsed;

	/**
	 * Set once health falls to a quarter. Apart from loading a save, nothing here clears it.
	 */
	private static final EntityDataAccessor<Boolean> EYE = SynchedEntityData.defineId(FanaEntity.class, EntityDataSerializers.BOOLEAN);
	public boolean awakened() {
		return entityData.get(EYE);
	}
	/**
	 * Broadcast by the server after each cast. handleEntityEvent consumes these ids instead of
	 * passing them to the superclass.
	 */
	public static final byte BREATH = -101, CLAW = -102, HARPE = -103;
	private byte lastGesture;
	/**
	 * The client tickCount when the last gesture arrived.
	 */
	private int gestureTick;
	/**
	 * Makes breath and claw alternate. It stays true when a claw was due but the target was over
	 * 32 blocks away.
	 */
	private boolean clawNext;

	public byte lastGesture() { return lastGesture; }
	/**
	 * Returns ticks since the last gesture, assuming renderAge is on the tickCount scale.
	 */
	public float gestureAge(float renderAge) { return renderAge - gestureTick; }

	@Override
	public void handleEntityEvent(byte event) {
		if (event == BREATH || event == CLAW || event == HARPE) {
			lastGesture = event;
			gestureTick = tickCount;
		} else {
			super.handleEntityEvent(event);
		}
	}
	/**
	 * The first breath or claw comes no earlier than 24 AI steps after spawning.
	 */
	private int castDelay = 24;
	/**
	 * Starts at 0, so Harpe can be cast as soon as the eye opens.
	 */
	private int harpeDelay;

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(ROBE, 0);
		builder.define(EYE, false);
	}

	public int phoenixTicks() {
		return entityData.get(ROBE);
	}

	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		bar.addPlayer(player);
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		bar.removePlayer(player);
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		bar.setProgress(getHealth() / getMaxHealth());
		bar.setName(getDisplayName());
		// Water douses the phoenix robe
		if (isInWaterOrBubble())
			entityData.set(ROBE, 0);
		// While restrained, an awakened Fana gets gravity back and so falls. Timers and the robe
		// also pause.
		if (CloverRestraintGate.blocked(this)) {
			if (awakened()) setNoGravity(false);
			return;
		}
		LivingEntity t = getTarget();
		boolean engaged = t != null && t.isAlive();
		// At a quarter health his eye opens: he takes flight and can cast Harpe
		if (engaged && !awakened() && getHealth() <= getMaxHealth() * 0.25F) {
			entityData.set(EYE, true);
			playSound(SoundEvents.FIRECHARGE_USE, 1.2F, 0.7F);
		}
		if (awakened()) {
			// Flight is active only while engaged. Without a target, gravity returns.
			setNoGravity(engaged);
			if (engaged) {
				getNavigation().stop();
				// Hover above the target and ease toward combat range
				Vec3 to = t.position().subtract(position()).multiply(1, 0, 1);
				Vec3 dir = to.normalize();
				// This aims for 5 blocks above the target. Being 10 blocks short gives 1.4, which
				// is clamped to a 0.42 climb.
				double poise = (t.getY() + 5.0 - getY()) * 0.14;
				// Fana closes in beyond 15 blocks and backs off inside them. At 25 blocks drift is
				// 0.5, clamped to 0.36; at 10 blocks it is -0.25.
				double drift = Math.clamp((to.length() - 15.0) * 0.05, -0.3, 0.36);
				// A sideways sway perpendicular to the target, repeating about every 180 ticks.
				double swirl = Math.sin(tickCount * 0.035) * 0.14;
				Vec3 intent = new Vec3(dir.x * drift - dir.z * swirl, Math.clamp(poise, -0.3, 0.42),
						dir.z * drift + dir.x * swirl);
				// Blending 35% toward the intent each step smooths direction changes.
				setDeltaMovement(getDeltaMovement().lerp(intent, 0.35));
			}
			// Resetting fall distance while awakened prevents fall damage after landing.
			this.fallDistance = 0;
		}
		if (engaged && !robeUsed && !isInWaterOrBubble()
				&& getHealth() < getMaxHealth() * 0.5F) {
			// The robe starts once, below half health, only out of water, and lasts 160 ticks.
			robeUsed = true;
			entityData.set(ROBE, 160);
			playSound(SoundEvents.BLAZE_SHOOT, 1.0F, 0.7F);
		}
		int robe = phoenixTicks();
		if (robe > 0) {
			// Phoenix robe: fire put out, small heal every second over the eight seconds
			clearFire();
			// elapsed runs from 1 to 160, so heals land at 20, 40 and so on up to 160. That gives
			// 8 heals of 2.5% each, 20% in total, or 72 of 360 health. Water cuts this short.
			int elapsed = 160 - robe + 1;
			if (elapsed % 20 == 0)
				heal(getMaxHealth() * 0.025F);
			entityData.set(ROBE, robe - 1);
		}
		// Both delays count down even without a target.
		if (harpeDelay > 0) harpeDelay--;
		if (castDelay > 0) castDelay--;
		// 2304 is 48 squared, so casting needs line of sight within 48 blocks.
		if (!engaged || !getSensing().hasLineOfSight(t) || distanceToSqr(t) > 2304) return;
		Vec3 look = t.getBoundingBox().getCenter().subtract(getEyePosition());
		// Turns body, head and pitch toward the target's centre before casting, so spells aim at
		// it.
		setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
		setYHeadRot(getYRot());
		setXRot((float) -Math.toDegrees(Math.atan2(look.y, look.horizontalDistance())));
		// Harpe takes priority and returns early, leaving castDelay unchanged.
		if (awakened() && harpeDelay == 0) {
			CloverMineralSpells.cast(this, 2, 1.0F, 1.0F);
			level().broadcastEntityEvent(this, HARPE);
			harpeDelay = 160;
			return;
		}
		if (castDelay != 0) return;
		// 1024 is 32 squared. A due claw on a farther target falls back to breath.
		if (clawNext && distanceToSqr(t) < 1024.0) {
			CloverSalamanderClaw.cast(this, 0.32F, 1.0F);
			level().broadcastEntityEvent(this, CLAW);
			clawNext = false;
		} else {
			CloverSalamanderBreath.cast(this, 0.32F, 1.0F);
			level().broadcastEntityEvent(this, BREATH);
			clawNext = true;
		}
		// 80 ticks separate breath and claw casts.
		castDelay = 80;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag compound) {
		super.addAdditionalSaveData(compound);
		compound.putBoolean("PhoenixUsed", this.robeUsed);
		compound.putInt("PhoenixTicks", phoenixTicks());
		compound.putBoolean("HarpeUnlocked", awakened());
		compound.putInt("HarpeDelay", this.harpeDelay);
		compound.putInt("FanaCastDelay", this.castDelay);
		compound.putBoolean("ClawNext", this.clawNext);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag compound) {
		super.readAdditionalSaveData(compound);
		this.robeUsed = compound.getBoolean("PhoenixUsed");
		// The clamp keeps saved robe ticks within the robe's 160-tick length.
		entityData.set(ROBE, Math.clamp(compound.getInt("PhoenixTicks"), 0, 160));
		entityData.set(EYE, compound.getBoolean("HarpeUnlocked"));
		this.harpeDelay = compound.getInt("HarpeDelay");
		this.castDelay = compound.getInt("FanaCastDelay");
		this.clawNext = compound.getBoolean("ClawNext");
		// Entities saved with a max health base of 10 get the current stats, keeping their health fraction
		if (getAttributeBaseValue(Attributes.MAX_HEALTH) == 10.0) {
			float ratio = getHealth() / getMaxHealth();
			getAttribute(Attributes.MAX_HEALTH).setBaseValue(360.0);
			getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(9.0);
			getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(48.0);
			setHealth(getMaxHealth() * ratio);
		}
	}

	public FanaEntity(EntityType<FanaEntity> type, Level world) {
		super(type, world);
		xpReward = 180;
		setNoAi(false);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.goalSelector.addGoal(1, new Goal() {
			{
				// Claiming MOVE and LOOK keeps the strolling and look-around goals from running
				// while this goal is active.
				this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
			}

			@Override
			public boolean canUse() {
				return FanaEntity.this.getTarget() != null && FanaEntity.this.getTarget().isAlive();
			}

			@Override
			public void stop() {
				FanaEntity.this.getNavigation().stop();
			}

			@Override
			public void tick() {
				LivingEntity t = FanaEntity.this.getTarget();
				// Restraint stops pathing but leaves the goal active.
				if (t == null || CloverRestraintGate.blocked(FanaEntity.this)) {
					FanaEntity.this.getNavigation().stop();
					return;
				}
				FanaEntity.this.getLookControl().setLookAt(t, 60, 60);
				// Once the eye is open the flight movement takes over
				if (FanaEntity.this.awakened())
					return;
				double distSq = FanaEntity.this.distanceToSqr(t);
				// Before awakening, Fana keeps between 8 and 22 blocks of a visible target. Closer
				// than 8, it retreats 5 blocks directly away; otherwise it holds still. Without
				// sight, or beyond 22 blocks, it paths toward the target.
				if (FanaEntity.this.getSensing().hasLineOfSight(t) && distSq <= 22.0 * 22.0) {
					if (distSq < 8.0 * 8.0) {
						Vec3 away = FanaEntity.this.position().subtract(t.position()).multiply(1, 0, 1).normalize()
								.scale(5);
						FanaEntity.this.getNavigation().moveTo(FanaEntity.this.getX() + away.x, FanaEntity.this.getY(),
								FanaEntity.this.getZ() + away.z, 1.15);
					} else {
						FanaEntity.this.getNavigation().stop();
					}
				} else {
					FanaEntity.this.getNavigation().moveTo(t, 1.05);
				}
			}
		});
		this.goalSelector.addGoal(2, new RandomStrollGoal(this, 1));
		this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
		// Besides retaliating against attackers, Fana hunts nearby players that it can see.
		this.targetSelector.addGoal(4, new NearestAttackableTargetGoal(this, Player.class, true));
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
		// Ground spawns are refused on Peaceful, and further checks go to CloverCharacterSpawning.
		// REPLACE overrides any earlier placement registered for this type.
		event.register(IxnetixModEntities.FANA.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, serverLevelAccessor, mobSpawnType, pos, random) -> serverLevelAccessor
						.getDifficulty() != Difficulty.PEACEFUL
						&& CloverCharacterSpawning.check(entityType, serverLevelAccessor, mobSpawnType, pos, random,
								FanaEntity.class::isInstance),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		// These values match those applied by the load-time upgrade.
		builder = builder.add(Attributes.MAX_HEALTH, 360);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 9);
		builder = builder.add(Attributes.FOLLOW_RANGE, 48);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}
}
