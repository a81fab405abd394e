/*
 * A hostile mob that targets bandits and vanilla monsters, keeps a mana pool that refills every
 * second, and can enter a timed guardian form. Two synced integers carry its state to clients:
 * ACTION holds the current animation, and GUARD holds the guardian ticks left, with zero meaning
 * off. activateGuardian pays mana, starts the countdown and applies attribute modifiers. tick
 * counts the form down, drains mana once a second and ends it through stopGuardian, which removes
 * the modifiers and starts the cooldown. While the form is active, the scaling getters and hurt
 * apply the form's stats; otherwise they return neutral values.
 */
package net.ixnetix.entity;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverStatServerHandler;
import net.ixnetix.transformation.CloverTransformationData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public class NozelSilvaEntity extends Monster {
	/**
	 * Holds the spell index plus one, so that spell 0 differs from the idle value 0; tick resets
	 * it once poseTicks runs out.
	 */
	private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(NozelSilvaEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> GUARD = SynchedEntityData.defineId(NozelSilvaEntity.class, EntityDataSerializers.INT);
	private int poseTicks;
	/**
	 * Server-only ticks before the form may start again; it is not synced, but it is saved.
	 */
	private int guardianCooldown;
	private static final int FORM = 15;
	public static CloverTransformationStats.Stats guardianStats() {
		return CloverTransformationStats.forTransformation(FORM, null, 0);
	}
	private static final ResourceLocation GUARD_MOD = ResourceLocation.parse(
			"ixnetix:nozel_silver_guardian");
	public double guardianOutput() {
		return guardianActive() ?
			guardianStats().outputMultiplier()
				: 1.0;
	}
	public double guardianProjectileSpeed() {
		return guardianActive() ?
			guardianStats().projectileSpeedMultiplier()
				: 1.0;
	}
	/**
	 * Scales a base windup by the form's cast-time multiplier and never returns less than one
	 * tick; with a multiplier of 0.8, a 20-tick windup gives 16.
	 */
	public int castWindup(int ticks) {
		return Math.max(1, (int)Math.round(ticks * (guardianActive()
			? guardianStats().castTimeMultiplier()
				: 1.0)));
	}
	/**
	 * Divides a 30-tick base by the attack-speed multiplier, so a multiplier of 1.5 gives 20 ticks
	 * between swings, with a floor of one tick.
	 */
	public int meleeInterval() {
		return Math.max(1, (int)Math.round(30.0 / (guardianActive()
			? guardianStats().attackSpeedMultiplier()
				: 1.0)));
	}
	private void guardianAttributes(boolean enabled) {
		var stats = guardianStats();
		// ADD_MULTIPLIED_TOTAL multiplies the final value by one plus the amount, so subtracting
		// 1.0 turns a multiplier of 1.25 into +0.25, which gives ×1.25.
		modifier(Attributes.ATTACK_DAMAGE,
			stats.physicalDamageMultiplier() - 1.0,
			AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
			enabled);
		modifier(Attributes.MOVEMENT_SPEED,
			stats.movementSpeedMultiplier() - 1.0,
			AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
			enabled);
		modifier(Attributes.KNOCKBACK_RESISTANCE,
			stats.knockbackResistanceBonus(),
			AttributeModifier.Operation.ADD_VALUE,
			enabled);
	}
	private void modifier(
			Holder<Attribute> attr,
			double amount,
			AttributeModifier.Operation op,
			boolean enabled) {
		var instance = getAttribute(attr);
		if (instance == null) {
			return;
		}
		// Removing the modifier by its fixed id first means a repeated enable replaces the
		// modifier instead of stacking, and a disable simply leaves it removed.
		instance.removeModifier(GUARD_MOD);
		if (enabled) {
			instance.addTransientModifier(new AttributeModifier(
				GUARD_MOD,
				amount,
				op));
		}
	}
	public void stopGuardian() {
		boolean was = guardianActive();
		entityData.set(GUARD, 0);
		guardianAttributes(false);
		// The cooldown starts only when a form actually ended, so calling this while idle costs
		// nothing.
		if (was) {
			guardianCooldown = CloverTransformationData.cooldownTicks(FORM);
		}
	}
	public NozelSilvaEntity(EntityType<? extends NozelSilvaEntity> type, Level level) {
		super(type, level);
		xpReward = 50;
	}
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(ACTION, 0);
		builder.define(GUARD, 0);
	}
	public boolean finalArc() {
		return false;
	}
	public float spellPower() {
		// A base of 1.1, or 1.5 when finalArc is true, multiplied by the form's magic-damage
		// multiplier while the form is active.
		return (finalArc() ? 1.5f : 1.1f)
			* (guardianActive()
				? (float)guardianStats().magicDamageMultiplier()
					: 1.0f);
	}
	public int combatAction() {
		return entityData.get(ACTION);
	}
	public boolean guardianActive() {
		return entityData.get(GUARD) > 0;
	}
	public void animate(int spell, int ticks) {
		entityData.set(ACTION, spell + 1);
		poseTicks = ticks;
	}
	public boolean canDamageTarget(net.minecraft.world.entity.Entity target) {
		// Since && binds tighter than ||, a valid, non-allied target qualifies in three ways: it
		// is an assigned opponent, or it is a vanilla-namespace hostile that is neither neutral
		// nor another of this mob, or it is a bandit.
		return CloverCharacterCombat.valid(this, target)
			&& !isAlliedTo(target)
			&& (
				CloverCharacterCombat.assignedOpponent(this, target)
					|| target instanceof net.minecraft.world.entity.monster.Enemy
						&& !(target instanceof NozelSilvaEntity)
						&& !(target instanceof net.minecraft.world.entity.NeutralMob)
						&& target.getType().builtInRegistryHolder().key().location().getNamespace().equals(
							"minecraft")
					|| target instanceof BanditEntity);
	}
	public boolean spendMana(int cost) {
		var max = CloverMobManaData.maxMana(this);
		var now = CloverLivingMana.current(this, max);
		// If the mana is short, the call fails and deducts nothing, so callers can use the result
		// as a gate.
		if (now < cost) {
			return false;
		}
		CloverLivingMana.set(this, now - cost);
		return true;
	}
	public boolean activateGuardian() {
		// The checks short-circuit left to right, so the mana spend runs last and only takes mana
		// once every other condition has passed.
		if (!finalArc() || guardianActive() || guardianCooldown > 0
				|| !isAlive()
				|| CloverRestraintGate.blocked(this)
				|| !spendMana(CloverTransformationData
					.antiMagicCost(FORM))) {
			return false;
		}
		entityData.set(GUARD,
			CloverTransformationData.durationTicks(FORM));
		guardianAttributes(true);
		animate(5, 20);
		return true;
	}
	@Override
	public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
		if (!level().isClientSide
				&& guardianActive()
				&& !CloverRestraintGate.blocked(this)
				&& !source.is(
					net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)
				&& !source.is(
					net.minecraft.tags.DamageTypeTags.BYPASSES_EFFECTS)) {
			var stats = guardianStats();
			double reduction = CloverStatServerHandler.isMagicDamage(source)
				? stats.magicDefenseBonus()
					: stats.physicalDefenseBonus();
			// The reduction is capped at 90%: a bonus of 0.3 turns 10 damage into 7, and a bonus
			// of 1.2 is capped to 0.9, which leaves 1.
			amount *= (float)(1.0 - Math.min(0.9, reduction));
		}
		return super.hurt(source, amount);
	}
	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide) {
			return;
		}
		// The pre-decrement fires exactly once, on the tick poseTicks reaches zero, and returns
		// the entity to the idle action.
		if (poseTicks > 0 && --poseTicks == 0) {
			entityData.set(ACTION, 0);
		}
		if (guardianCooldown > 0) {
			guardianCooldown--;
		}
		if (guardianActive()) {
			// The form ends when fewer than two ticks remain, or when the mana drain on each 20th
			// tick cannot be paid; otherwise one tick is taken off the count.
			if (CloverRestraintGate.blocked(this)
					|| isNoAi()
					|| !isAlive()
					|| entityData.get(GUARD) <= 1
					|| tickCount % 20 == 0
						&& !spendMana(guardianStats()
							.resourceDrainPerSecond())) {
				stopGuardian();
			} else {
				entityData.set(GUARD, entityData.get(GUARD) - 1);
			}
		}
		// Mana regenerates once a second, by 100 with no target or 25 in combat, and is clamped to
		// the mob's maximum.
		if (isAlive()
				&& tickCount % 20 == 0
				&& !CloverRestraintGate.blocked(this)) {
			var max = CloverMobManaData.maxMana(this);
			CloverLivingMana.set(
				this,
				Math.min(
					max,
					CloverLivingMana.current(this, max)
						+ (getTarget() == null ? 100 : 25)));
		}
	}
	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		goalSelector.addGoal(1, new NozelCombatGoal(this));
		goalSelector.addGoal(3, new RandomStrollGoal(this, 0.8));
		goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 10));
		goalSelector.addGoal(5, new RandomLookAroundGoal(this));
		targetSelector.addGoal(1, new HurtByTargetGoal(this));
		// Scans every 10 ticks on average, needs line of sight, and does not require a reachable
		// path.
		targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
			this,
			LivingEntity.class,
			10,
			true,
			false,
			target -> target instanceof BanditEntity
				|| target instanceof net.minecraft.world.entity.monster.Enemy
					&& !(target instanceof net.minecraft.world.entity.NeutralMob)
					&& target.getType().builtInRegistryHolder().key().location().getNamespace().equals(
						"minecraft")));
	}
	@Override
	public SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource source) {
		return SoundEvents.GENERIC_HURT;
	}
	@Override
	public SoundEvent getDeathSound() {
		return SoundEvents.GENERIC_DEATH;
	}
	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// The load step always clears the form, so an entity saved mid-form is given the full
		// cooldown; this stops a reload from skipping it.
		tag.putInt("NozelGuardianCooldown", guardianActive()
			? CloverTransformationData.cooldownTicks(FORM)
				: guardianCooldown);
	}
	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// The stored value is clamped to the range from zero to one full cooldown, so a corrupt or
		// negative tag cannot lock out or bypass the form.
		guardianCooldown = Math.clamp(
			tag.getInt("NozelGuardianCooldown"),
			0,
			CloverTransformationData.cooldownTicks(FORM));
		entityData.set(GUARD, 0);
		// Transient modifiers are not saved, and GUARD is reset here, so the attributes are
		// cleared to match the form being off.
		guardianAttributes(false);
	}
	public static void init(net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent event) {
		// REPLACE overrides any placement already registered for this type; the spawn decision is
		// delegated to CloverCharacterSpawning with a predicate matching this class.
		event.register(
			IxnetixModEntities.NOZEL_SILVA.get(),
			SpawnPlacementTypes.ON_GROUND,
			Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
			(type, world, reason, pos,
					random) -> CloverCharacterSpawning.check(
						type,
						world,
						reason,
						pos,
						random,
						NozelSilvaEntity.class::isInstance),
			net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}
	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
			.add(Attributes.MAX_HEALTH, 240.0)
			.add(Attributes.ARMOR, 12.0)
			.add(Attributes.ARMOR_TOUGHNESS, 2.0)
			.add(Attributes.ATTACK_DAMAGE, 7.0)
			.add(Attributes.MOVEMENT_SPEED, 0.3)
			.add(Attributes.FOLLOW_RANGE, 64.0)
			.add(Attributes.STEP_HEIGHT, 1.1)
			.add(Attributes.KNOCKBACK_RESISTANCE, 0.2);
	}
}
