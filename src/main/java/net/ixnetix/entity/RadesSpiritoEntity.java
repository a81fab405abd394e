package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverCapitalAttack;
import net.ixnetix.network.CloverRadesCommandGoal;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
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

/**
 * Wraith mage who fights through the corpses he raises. CloverRadesCommandGoal chooses and
 * releases each summon and keeps him out of reach; the gesture that goes with a summon is synced
 * for the client.
 */
public class RadesSpiritoEntity extends Monster {
	private static final EntityDataAccessor<Integer> GESTURE = SynchedEntityData.defineId(RadesSpiritoEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(RadesSpiritoEntity.class, EntityDataSerializers.LONG);

	public RadesSpiritoEntity(EntityType<? extends RadesSpiritoEntity> type, Level world) {
		super(type, world);
		this.xpReward = 40;
		this.setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(GESTURE, 0);
		// Starting 100 ticks in the past makes gestureAge begin at 100 or more before any gesture
		// is played.
		builder.define(START, -100L);
	}

	/**
	 * Bits of the wraith spells this grimoire holds, by spell slot: ordinary corpses and the five
	 * numbered corpses, without Soul Abductor.
	 */
	public int grimoireSpellMask() {
		return 0x3F;
	}

	/**
	 * 1 raises ordinary corpses, 2 raises a numbered corpse, 3 is Soul Abductor.
	 */
	public int gesture() {
		return this.entityData.get(GESTURE);
	}

	/**
	 * Ticks since the last gesture started, plus the partial tick for smooth client-side timing.
	 */
	public float gestureAge(float partial) {
		return this.level().getGameTime() - this.entityData.get(START) + partial;
	}

	/**
	 * Rewriting START restarts the age even when the same gesture repeats.
	 */
	public void gesture(int action) {
		this.entityData.set(GESTURE, action);
		this.entityData.set(START, this.level().getGameTime());
	}

	/**
	 * Whether the entity is a wraith raised by this Rades.
	 */
	public boolean commands(Entity entity) {
		return entity != null && entity != this && entity.getPersistentData().hasUUID("ixnetix_wraith_owner")
				&& entity.getPersistentData().getUUID("ixnetix_wraith_owner").equals(this.getUUID());
	}

	private boolean isStoryAlly(Entity other) {
		return this.commands(other) || CloverCapitalAttack.alliedRaidTroop(this, other)
				|| other instanceof ValtosEntity || other instanceof SallyEntity;
	}

	@Override
	public boolean isAlliedTo(Entity other) {
		// An assigned opponent is never an ally, even when it is a story character or shares a
		// team.
		return !CloverCharacterCombat.assignedOpponent(this, other)
				&& (super.isAlliedTo(other) || this.isStoryAlly(other));
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// Priority 1 with MOVE and LOOK flags lets the command goal pre-empt strolling and looking
		// around.
		this.goalSelector.addGoal(1, new CloverRadesCommandGoal(this));
		this.goalSelector.addGoal(3, new RandomStrollGoal(this, 0.8));
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		// An assigned duel outranks retaliation and the nearest-target goals.
		this.targetSelector.addGoal(0, CloverCharacterCombat.keepAssignedDuel(this, this::isStoryAlly));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, AstaEntity.class, true));
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		// Regenerates mana once per second: 36 with no target, 9 while targeting, capped at max.
		if (this.tickCount % 20 == 0) {
			int max = CloverMobManaData.maxMana(this);
			CloverLivingMana.set(this, Math.min(max, CloverLivingMana.current(this, max) + (this.getTarget() == null ? 36 : 9)));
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
		registerSpawn(event, IxnetixModEntities.RADES_SPIRITO.get());
	}

	/**
	 * Shared by every Rades form. REPLACE overrides any earlier placement rule; no spawns occur on
	 * Peaceful.
	 */
	protected static <T extends RadesSpiritoEntity> void registerSpawn(RegisterSpawnPlacementsEvent event, EntityType<T> type) {
		event.register(type, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				(entityType, world, reason, pos, random) -> world.getDifficulty() != Difficulty.PEACEFUL
						&& CloverCharacterSpawning.check(entityType, world, reason, pos, random, RadesSpiritoEntity.class::isInstance),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3D);
		builder = builder.add(Attributes.MAX_HEALTH, 180.0D);
		builder = builder.add(Attributes.ARMOR, 5.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 4.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 40.0D);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6D);
		return builder;
	}
}
