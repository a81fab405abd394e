/*
 * Defines a hostile boss mob whose combat is run by a RhyaCombatGoal and whose visible state
 * reaches clients through two synced values and a set of entity events. On the server, each AI
 * step refreshes a purple boss bar for the players tracking the mob, regenerates its mana once per
 * second, and opens the eye once health falls to half during a fight. Gesture events and changes
 * to the casting-hands value are stamped with tickCount when they arrive, so render code can work
 * out animation ages from them. Only the open eye is written to save data.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class RhyaEntity extends Monster {
	// EYE: whether the eye is open (saved as RhyaEyeOpen). HANDS: number of hands currently casting.
	private static final EntityDataAccessor<Boolean> EYE = SynchedEntityData.defineId(RhyaEntity.class,
			EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> HANDS = SynchedEntityData.defineId(RhyaEntity.class,
			EntityDataSerializers.INT);
	/**
	 * Name and progress are refreshed every server AI step, and players are added or removed as
	 * tracking starts and stops.
	 */
	private final ServerBossEvent bar = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.PURPLE,
			BossEvent.BossBarOverlay.PROGRESS);
	// Entity event ids for hand gestures; the last one received is kept for rendering.
	public static final byte COPY_TOUCH = -101;
	public static final byte RELEASE_ONE = -102;
	public static final byte RELEASE_TWO = -103;
	public static final byte RELEASE_OFF_HAND = -104;
	/**
	 * Plain fields set only where the event or data update is received, holding the last gesture
	 * id and the tickCount stamps used by gestureAge and chargeAge.
	 */
	private byte lastGesture;
	private int gestureTick, chargeTick;
	/**
	 * Assigned in registerGoals, and imitatedAttribute and imitatedPages read through it.
	 */
	private RhyaCombatGoal imitation;

	public RhyaEntity(EntityType<RhyaEntity> type, Level world) {
		super(type, world);
		this.xpReward = 180;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(EYE, false);
		builder.define(HANDS, 0);
	}

	public byte lastGesture() {
		return lastGesture;
	}

	/**
	 * Example: a gesture stamped at tick 100 and rendered at renderTick 103.5 is 3.5 ticks old.
	 */
	public float gestureAge(float renderTick) {
		return renderTick - gestureTick;
	}

	public float chargeAge(float renderTick) {
		return renderTick - chargeTick;
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// The stamp is reset only when the value changes to something nonzero, so a drop to 0
		// keeps the old stamp and chargeAge keeps growing.
		if (key.equals(HANDS) && castingHands() > 0) chargeTick = tickCount;
	}

	@Override
	public void handleEntityEvent(byte id) {
		// Only these four ids are kept, and every other id goes on to the default handling.
		if (id == COPY_TOUCH || id == RELEASE_ONE || id == RELEASE_TWO || id == RELEASE_OFF_HAND) {
			lastGesture = id;
			gestureTick = tickCount;
		} else
			super.handleEntityEvent(id);
	}

	public int imitatedAttribute() {
		return imitation.currentAttribute();
	}

	public int imitatedPages(int attribute) {
		return imitation.pageMask(attribute);
	}

	public boolean awakened() {
		return entityData.get(EYE);
	}

	public int castingHands() {
		return entityData.get(HANDS);
	}

	/**
	 * Package-private setter for the synced value. A nonzero value resets the chargeAge stamp
	 * through onSyncedDataUpdated.
	 */
	void castingHands(int mask) {
		entityData.set(HANDS, mask);
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		bar.setProgress(getHealth() / getMaxHealth());
		bar.setName(getDisplayName());
		// Regenerates mana once per second, faster while without a target.
		if (tickCount % 20 == 0) {
			int max = CloverMobManaData.maxMana(this);
			int current = CloverLivingMana.current(this, max);
			// The result is capped at max. Example: with max 500 and current 470, having no target
			// gives min(500, 530) = 500, while having a target gives 490.
			CloverLivingMana.set(this, Math.min(max, current + (getTarget() == null ? 60 : 20)));
		}
		// Opens the eye once, when fighting at or below half health.
		if (!awakened() && getTarget() != null && getHealth() <= getMaxHealth() * 0.5F) {
			// With 280 max health this fires at 140 or below. Once set, awakened() stays true, so
			// the sound plays only on the change.
			entityData.set(EYE, true);
			playSound(SoundEvents.BEACON_ACTIVATE, 1.3F, 0.68F);
		}
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// A tag without the key reads as false, leaving the eye closed.
		entityData.set(EYE, tag.getBoolean("RhyaEyeOpen"));
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putBoolean("RhyaEyeOpen", awakened());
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
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		this.imitation = new RhyaCombatGoal(this);
		goalSelector.addGoal(1, imitation);
		// Lower numbers take precedence, so strolling and looking around rank below floating and
		// the combat goal.
		goalSelector.addGoal(3, new RandomStrollGoal(this, 1.0));
		goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		targetSelector.addGoal(1, new HurtByTargetGoal(this));
		// Retaliates against whatever hurt it first, and otherwise targets the nearest player it
		// can see.
		targetSelector.addGoal(2, new NearestAttackableTargetGoal(this, Player.class, true));
	}

	public SoundEvent getHurtSound(DamageSource ds) {
		// Both sounds are looked up by id on each call.
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death"));
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE overrides any earlier placement rule. Spawning is refused on peaceful before the
		// shared character check runs, and that check is given a predicate that matches Rhya
		// instances.
		event.register(IxnetixModEntities.RHYA.get(), SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> (world.getDifficulty() != Difficulty.PEACEFUL
						&& CloverCharacterSpawning.check(entityType, world, reason, pos, random, RhyaEntity.class::isInstance)),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		// This health value sets the half-health threshold of 140 used in customServerAiStep.
		builder = builder.add(Attributes.MAX_HEALTH, 280);
		builder = builder.add(Attributes.ARMOR, 8);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 8);
		builder = builder.add(Attributes.FOLLOW_RANGE, 48);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}
}
