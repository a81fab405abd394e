/*
 * Base fire-casting mob shared by the Leopold variants. It syncs the casting pose that the combat
 * goal sets, regenerates mana on the server, and decides which targets may be burned. It also
 * registers either fire-spell goals or a plain melee fallback, and shares one spawn placement
 * rule. On load it moves old saves with placeholder stats onto the real defaults, keeping the same
 * health fraction.
 */
package net.ixnetix.entity;

import java.util.List;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class LeopoldVermillionEntity extends Monster {
	public LeopoldVermillionEntity(EntityType<? extends LeopoldVermillionEntity> type, Level world) {
		super(type, world);
		xpReward = 25;
		setNoAi(false);
	}

	/**
	 * Synced so clients see the casting pose; -1 means no pose.
	 */
	private static final EntityDataAccessor<Integer> CAST =
	SynchedEntityData.defineId(LeopoldVermillionEntity.class, EntityDataSerializers.INT);

	/**
	 * True only for the exact base type, so subclasses with their own types get the wider spell
	 * choice.
	 */
	public boolean baseKit() {
		return getType() == IxnetixModEntities.LEOPOLD_VERMILLION.get();
	}
	/**
	 * Any other entity type built on this class returns false and gets the melee goals instead.
	 */
	public boolean usesFireSpells() {
		return baseKit() || this instanceof LeopoldHeartKingdomEntity || this instanceof LeopoldFinalArcEntity;
	}

	public int castingPose() {
		return entityData.get(CAST);
	}

	/**
	 * Package-private, so only code in this package can change the pose.
	 */
	void castingPose(int pose) {
		entityData.set(CAST, pose);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(CAST, -1);
	}

	/**
	 * Refuses invalid targets and allies first. Assigned opponents and capital enemies always
	 * qualify.
	 */
	public boolean canBurn(LivingEntity target) {
		if (!CloverCharacterCombat.valid(this, target) || isAlliedTo(target)) return false;
		if (CloverCharacterCombat.assignedOpponent(this, target) || FuegoleonVermillionEntity.capitalEnemy(target)) return true;
		// summoned wraiths are fair game when their owner is the current target or a hostile spirit
		var linked = target.getPersistentData();
		// A wraith counts only when its stored owner is loaded on the server and is either this
		// mob's target or a non-allied spirit.
		return linked.hasUUID("ixnetix_wraith_owner") && level() instanceof ServerLevel s &&
		s.getEntity(linked.getUUID("ixnetix_wraith_owner")) instanceof LivingEntity owner &&
		(owner == getTarget() || owner instanceof RadesSpiritoEntity && !isAlliedTo(owner));
	}

	@Override
	public void tick() {
		super.tick();
		// Regeneration runs on the server once every 20 ticks, and not while restrained.
		if (!usesFireSpells() || level().isClientSide() || !isAlive() || tickCount % 20 != 0 ||
		CloverRestraintGate.blocked(this)) return;
		int max = CloverMobManaData.maxMana(this);
		// Adds 40 mana when idle and 12 while targeting, capped at max: with a max of 100, 90 idle
		// becomes 100.
		CloverLivingMana.set(this, Math.min(max, CloverLivingMana.current(this, max) +
		(getTarget() == null ? 40 : 12)));
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		if (!usesFireSpells()) {
			// Melee reach here is squared distance below the mob's width squared plus the target's
			// width.
			goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2, false) {
				@Override
				protected boolean canPerformAttack(LivingEntity entity) {
					return isTimeToAttack() && mob.distanceToSqr(entity) < mob.getBbWidth() * mob.getBbWidth() + entity.getBbWidth() && mob.getSensing().hasLineOfSight(entity);
				}
			});
			goalSelector.addGoal(2, new RandomStrollGoal(this, 1));
			targetSelector.addGoal(3, new HurtByTargetGoal(this));
			goalSelector.addGoal(4, new RandomLookAroundGoal(this));
			goalSelector.addGoal(5, new FloatGoal(this));
			return;
		}

		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(1, new LeopoldCombatGoal(this));
		goalSelector.addGoal(3, new RandomStrollGoal(this, 1));
		goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		targetSelector.addGoal(1, new HurtByTargetGoal(this));
		// Looks for capital enemies only while the current target is invalid, so it never replaces
		// a target being fought.
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
		target -> FuegoleonVermillionEntity.capitalEnemy(target) && !isAlliedTo(target)) {
			@Override
			public boolean canUse() {
				return !CloverCharacterCombat.valid(LeopoldVermillionEntity.this, LeopoldVermillionEntity.this.getTarget()) && super.canUse();
			}
		});
	}

	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt"));
	}

	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death"));
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		registerPlacement(event, IxnetixModEntities.LEOPOLD_VERMILLION.get());
	}

	/**
	 * Shared ground spawn rule: it needs non-peaceful difficulty and the character spawn check,
	 * and replaces any existing placement for the type.
	 */
	protected static <T extends LeopoldVermillionEntity> void registerPlacement(RegisterSpawnPlacementsEvent event, EntityType<T> type) {
		event.register(type, SpawnPlacementTypes.ON_GROUND,
		Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
		(entityType, world, reason, pos, random) -> world.getDifficulty() != Difficulty.PEACEFUL &&
		CloverCharacterSpawning.check(entityType, world, reason, pos, random,
		LeopoldVermillionEntity.class::isInstance),
		RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// Every save is marked, so the load migration below never applies to saves written by this
		// code.
		tag.putBoolean("LeopoldArcStats", true);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		if (tag.getBoolean("LeopoldArcStats") || !basePlaceholder(tag))
			return;

		// saves made with placeholder stats get the real defaults, keeping the health fraction
		var defaults = DefaultAttributes.getSupplier(IxnetixModEntities.LEOPOLD_VERMILLION.get());
		// Stored health is read against the old maximum of 10: Health 5 gives 0.5, which restores
		// to 60 of 120.
		float healFraction = Math.clamp(tag.getFloat("Health") / 10, 0, 1);
		var attributes = List.of(Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.ARMOR,
		Attributes.MOVEMENT_SPEED, Attributes.FOLLOW_RANGE, Attributes.STEP_HEIGHT, Attributes.KNOCKBACK_RESISTANCE);
		// Old base values line up with the attribute list. Only attributes still exactly at their
		// old value are replaced, so changed values survive.
		double[] oldBase = {10, 3, 0, .3, 16, .6, 0};
		for (int i = 0; i < attributes.size(); i++) {
			var attribute = getAttribute(attributes.get(i));
			if (Math.abs(attribute.getBaseValue() - oldBase[i]) < 1e-5)
				attribute.setBaseValue(defaults.getBaseValue(attributes.get(i)));
		}
		// Health is set after max health is updated, so the fraction scales to the new maximum.
		setHealth(healFraction * getMaxHealth());
	}

	private boolean basePlaceholder(CompoundTag tag) {
		// Applies only to the base type with a stored health of at most 10.
		if (getType() != IxnetixModEntities.LEOPOLD_VERMILLION.get() || !tag.contains("Health") || tag.getFloat("Health") > 10)
			return false;
		// Also needs max health still at 10, or no saved max_health entry among the compound (type
		// 10) attribute tags.
		return getAttributeBaseValue(Attributes.MAX_HEALTH) == 10 || tag.getList("attributes", 10).stream().noneMatch(entry ->
		entry instanceof CompoundTag attribute && attribute.getString("id").equals("minecraft:generic.max_health"));
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Base stats; both variants raise every one of them.
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 120).add(Attributes.ATTACK_DAMAGE, 6)
		.add(Attributes.ARMOR, 4).add(Attributes.ARMOR_TOUGHNESS, 0).add(Attributes.MOVEMENT_SPEED, .32)
		.add(Attributes.KNOCKBACK_RESISTANCE, .1).add(Attributes.FOLLOW_RANGE, 32).add(Attributes.STEP_HEIGHT, 1);
	}
}
