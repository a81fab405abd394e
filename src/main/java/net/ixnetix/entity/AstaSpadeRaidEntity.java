/*
 * A boss mob variant that adds a timed Devil Union buff state, a one-time True Union at low
 * health, and two Slasher-based ranged finishers, Equinox and Raid Slash, on top of the dark-triad
 * Asta. Each server tick counts down cooldowns and union timers. tryVariantAction picks an action,
 * beginAttack checks its gates and sets cooldowns, and tickVariantAction drives the chosen action
 * tick by tick, spawning a dimension slash at its hit tick. The union flags and the orbit mask
 * live in synced entity data that clients can read. The timers are server fields saved to NBT; on
 * load, the attribute modifiers are stripped and reapplied from them. Wing flight brackets
 * super.tick through before and after calls.
 */
package net.ixnetix.entity;

import java.util.List;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.BlackDividerItem;
import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverBlackMeteoriteServerHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverProjectileInteractions;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class AstaSpadeRaidEntity extends AstaDarkTriadEntity {
	/**
	 * The three action ids must stay consecutive, because raidAction tests the range from
	 * UNION_START to RAID_SLASH.
	 */
	public static final int UNION_START = 24;
	public static final int EQUINOX = 25;
	public static final int RAID_SLASH = 26;
	/**
	 * At 20 ticks a second, union lasts 6000 ticks (five minutes) and recovery is 600 ticks
	 * (thirty seconds).
	 */
	public static final int UNION_DURATION = 20 * 5 * 60;
	public static final int UNION_RECOVERY = 20 * 30;
	public static final int TRUE_UNION_DURATION = 100; // 5 seconds
	/**
	 * Only the server writes these flags, in tick, tickVariantAction, endUnion and load; the
	 * getters read the synced values.
	 */
	private static final EntityDataAccessor<Boolean> UNION = SynchedEntityData.defineId(AstaSpadeRaidEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> TRUE_UNION = SynchedEntityData.defineId(AstaSpadeRaidEntity.class, EntityDataSerializers.BOOLEAN);
	// 4-bit mask of the orbiting swords, bit order Slayer, Dweller, Destroyer, Slasher (0 outside true union).
	private static final EntityDataAccessor<Integer> ORBIT_SWORDS = SynchedEntityData.defineId(AstaSpadeRaidEntity.class, EntityDataSerializers.INT);
	/**
	 * Fixed modifier ids, so removeModifier can strip the union bonuses by id without tracking the
	 * modifier instances.
	 */
	private static final ResourceLocation POWER = ResourceLocation.parse("ixnetix:asta_raid_union");
	private static final ResourceLocation TRUE_POWER = ResourceLocation.parse("ixnetix:asta_raid_true_union");
	/**
	 * unionTicks and trueTicks count down the remaining union and true-union time. trueUnionUsed
	 * limits True Union to once per union and is reset only when a new union begins.
	 */
	private int unionTicks;
	private int unionCooldown;
	private int trueTicks;
	private int equinoxCooldown;
	private int raidSlashCooldown;
	/**
	 * Counts consecutive ticks with a target that canFight accepts and drops to 0 as soon as there
	 * is none.
	 */
	private int engagedTicks;
	private boolean trueUnionUsed;
	/**
	 * Unit vector from the eyes to the target's centre; it is refreshed during wind-up and then
	 * frozen.
	 */
	private Vec3 aim = Vec3.ZERO;
	private final AstaUnionFlight wingFlight = new AstaUnionFlight(this);

	// Keep the heavy ranged actions (Equinox, Raid Slash) from firing in quick succession.
	private int heavyRangedRecovery;
	/**
	 * Throttles how often the finishers are even considered, independent of their own cooldowns.
	 */
	private int finisherThinkCooldown;

	public AstaSpadeRaidEntity(EntityType<? extends AstaSpadeRaidEntity> type, Level world) {
		super(type, world);
	}

	@Override
	public double combatTempo() {
		return isTrueUnion() ? 2.4 : isDevilUnion() ? 2.2 : 2.0;
	}

	@Override
	protected float dividerScale() {
		return isDevilUnion() ? (isTrueUnion() ? 4.0F : 3.0F) : super.dividerScale();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(UNION, false);
		builder.define(TRUE_UNION, false);
		builder.define(ORBIT_SWORDS, 0);
	}

	/** Orbiting-swords bitmask for true union; 0 whenever true union isn't active. */
	public int orbitSwordMask() {
		return isTrueUnion() && isAlive() ? entityData.get(ORBIT_SWORDS) : 0;
	}

	/** Recomputes which demon swords orbit during true union; a sword held in either hand is left out. */
	private void syncOrbitSwords() {
		// Bit i stands for swords[i]. For example, with Slayer and Destroyer available and the
		// Slasher held, bits 0 and 2 give a mask of 5.
		int mask = 0;
		if (isTrueUnion() && isAlive()) {
			List<Item> swords = List.of(
					IxnetixModItems.DEMON_SLAYER.get(), IxnetixModItems.DEMON_DWELLER.get(),
					IxnetixModItems.DEMON_DESTROYER.get(), IxnetixModItems.DEMON_SLASHER.get());
			boolean[] available = { hasSlayer(), hasDweller(), hasDestroyer(), hasSlasher() };
			for (int i = 0; i < 4; i++) {
				if (!available[i] || getMainHandItem().is(swords.get(i)) || getOffhandItem().is(swords.get(i)))
					continue;
				// The Slayer leaves the orbit while the Black Divider is drawn or action 22 runs.
				if (i == 0 && (getMainHandItem().is(IxnetixModItems.BLACK_DIVIDER.get())
						|| combatAction() == 22))
					continue;
				mask |= 1 << i;
			}
		}
		// Written on every call, so the mask drops to 0 as soon as true union ends or the entity
		// dies.
		entityData.set(ORBIT_SWORDS, mask);
	}

	public boolean isDevilUnion() {
		return entityData.get(UNION);
	}

	protected int unionDuration() {
		return UNION_DURATION;
	}

	protected int unionRecovery() {
		return UNION_RECOVERY;
	}

	protected boolean allowsTrueUnion() {
		return true;
	}

	protected int trueUnionDuration() {
		return TRUE_UNION_DURATION;
	}

	public boolean isTrueUnion() {
		return entityData.get(TRUE_UNION);
	}

	public int unionTicks() {
		return unionTicks;
	}

	public int unionCooldown() {
		return unionCooldown;
	}

	@Override
	protected boolean usesHealthPhases() {
		return false;
	}

	@Override
	protected boolean usesSlasher() {
		return true;
	}

	@Override
	public boolean slasherUnlocked() {
		// This variant has the Slasher from the start.
		return true;
	}

	@Override
	protected void chooseCombatWeapon() {
		if (hasSlasher() && random.nextBoolean())
			equipSlasher();
		else
			super.chooseCombatWeapon();
	}

	@Override
	protected void equipDashSword() {
		if (hasSlasher())
			equipSlasher();
		else
			super.equipDashSword();
	}

	@Override
	protected boolean shouldThrowCombatSword() {
		// Never throw the Demon Slasher.
		return !getMainHandItem().is(IxnetixModItems.DEMON_SLASHER.get());
	}

	@Override
	public void tick() {
		// Timers and union logic run only on the server; clients see the results through synced
		// data.
		if (level() instanceof ServerLevel level) {
			if (heavyRangedRecovery > 0)
				heavyRangedRecovery--;
			if (finisherThinkCooldown > 0)
				finisherThinkCooldown--;
			if (unionCooldown > 0)
				unionCooldown--;
			if (equinoxCooldown > 0)
				equinoxCooldown--;
			if (raidSlashCooldown > 0)
				raidSlashCooldown--;
			if (canFight(getTarget()))
				engagedTicks++;
			else
				engagedTicks = 0;
			if (isDevilUnion()) {
				// Pre-decrement: a union with 1 tick left ends on this tick. It also ends early on
				// death or disabled AI. endUnion restarts the cooldown.
				if (--unionTicks <= 0 || !isAlive() || isNoAi()) {
					endUnion();
				} else {
					// Keeps the black form lasting 40 ticks past the remaining union time.
					ensureBlackForm(unionTicks + 40);
					if (isTrueUnion()) {
						// When true union expires, endUnion ends the whole union, not just the
						// true phase.
						if (--trueTicks <= 0)
							endUnion();
					} else if (allowsTrueUnion() && !trueUnionUsed && getHealth() <= getMaxHealth() * 0.25F && canFight(getTarget())) {
						trueUnionUsed = true;
						trueTicks = trueUnionDuration();
						// The flag must be set before applyUnion, which adds TRUE_POWER only when
						// isTrueUnion is already true.
						entityData.set(TRUE_UNION, true);
						applyUnion();
						CloverBlackCocoonServerHandler.spawnNullificationFlash(level, position().add(0, 1, 0));
						playSound(SoundEvents.WITHER_SPAWN, 0.8F, 1.4F);
					}
					// Rechecked because endUnion above may have just cleared the union. Magic is
					// then cut on every fourth tick.
					if (isDevilUnion() && tickCount % 4 == 0)
						cutNearbyMagic(level);
				}
			}
			// A raid action caught by disabled AI or death is cancelled and a normal weapon
			// re-chosen.
			if ((isNoAi() || !isAlive()) && raidAction()) {
				chooseCombatWeapon();
				finishAction(20);
			}
		}
		// Wing flight brackets the parent tick. Orbit swords are synced afterwards so they reflect
		// any item changes made in super.tick.
		if (!level().isClientSide)
			wingFlight.before();
		super.tick();
		if (!level().isClientSide) {
			wingFlight.after();
			syncOrbitSwords();
		}
	}

	@Override
	protected boolean tryVariantAction(ServerLevel level, LivingEntity target) {
		// Enter Devil Union once hurt or after a long engagement.
		if (!isDevilUnion() && unionCooldown == 0 && hasSlayer()
				&& (getHealth() < getMaxHealth() * 0.8F || engagedTicks >= 60 && target.getMaxHealth() >= 80
						|| engagedTicks >= 180)) {
			beginAttack(UNION_START, target);
			// beginAttack can refuse silently, so the current action is checked; if it did not
			// start, the other options are tried.
			if (combatAction() == UNION_START)
				return true;
		}
		// At mid range on level ground, try a mobility attack.
		double range = distanceTo(target);
		// Mobility attacks are tried only between 9 and 18 blocks, with less than 2 blocks of
		// height difference and a clear line of sight.
		if (range >= 9 && range <= 18 && Math.abs(target.getY() - getY()) < 2 && hasLineOfSight(target)
				&& mobility.tryAttack(level, target))
			return true;
		// Heavy finishers are considered at most every 40 ticks and never during heavy recovery.
		boolean considerFinisher = finisherThinkCooldown <= 0 && heavyRangedRecovery == 0;
		if (considerFinisher)
			finisherThinkCooldown = 40;
		// Equinox lasts 48 ticks, so it needs more than 48 union ticks left. endUnion would cancel
		// it anyway if the union ran out.
		if (considerFinisher && isDevilUnion() && unionTicks > 48 && hasSlasher() && equinoxCooldown == 0 && range >= 2 && range <= 32 && hasLineOfSight(target)) {
			beginAttack(EQUINOX, target);
			if (combatAction() == EQUINOX)
				return true;
		}
		if (considerFinisher && hasSlasher() && raidSlashCooldown == 0 && range >= 2 && range <= 20 && hasLineOfSight(target)) {
			beginAttack(RAID_SLASH, target);
			if (combatAction() == RAID_SLASH)
				return true;
		}
		return super.tryVariantAction(level, target);
	}

	void releaseWingFlight() {
		wingFlight.stop();
	}

	@Override
	public void beginAttack(int type, LivingEntity target) {
		// Actions 15 to 19 are never started by this variant.
		if (type == 16 || type == 19 || type == 17 || type == 15 || type == 18)
			return;
		if (type == UNION_START || type == EQUINOX || type == RAID_SLASH) {
			// Raid actions start only from idle (action 0) against a visible target that can be
			// fought.
			if (combatAction() == 0 && !isNoAi() && canFight(target) && hasLineOfSight(target)) {
				if (type == UNION_START) {
					if (isDevilUnion() || unionCooldown > 0 || !hasSlayer())
						return;
					equip(false);
					// The cooldown starts when the union action starts; endUnion sets it again
					// when the union ends.
					unionCooldown = unionRecovery();
				} else {
					// The same gates as in tryVariantAction are repeated here, so direct callers
					// cannot bypass cooldowns or the union requirement.
					if (heavyRangedRecovery > 0 || !hasSlasher() || type == EQUINOX && (!isDevilUnion() || unionTicks <= 48 || equinoxCooldown > 0) || type == RAID_SLASH && raidSlashCooldown > 0)
						return;
					equipSlasher();
					// 140 ticks of shared heavy recovery, plus the finisher's own cooldown:
					// Equinox 900 ticks (45 s), Raid Slash 300 ticks (15 s).
					heavyRangedRecovery = 140;
					if (type == EQUINOX)
						equinoxCooldown = 20 * 45;
					else
						raidSlashCooldown = 15 * 20;
				}
				aim = target.getBoundingBox().getCenter().subtract(getEyePosition()).normalize();
				startSpecialAction(type);
			}
			// Raid actions always return here and never reach the parent's beginAttack.
			return;
		}
		// Action 10 and mobility actions stop the union wing flight before the parent starts them.
		if (type == 10 || AstaMobility.isAction(type))
			wingFlight.stop();
		super.beginAttack(type, target);
		// In union, action 13 draws the Black Divider at union scale.
		if (type == 13 && combatAction() == 13 && isDevilUnion())
			setItemSlot(EquipmentSlot.MAINHAND, BlackDividerItem.forNpc(dividerScale(), level().getGameTime()));
	}

	private boolean raidAction() {
		return combatAction() >= UNION_START && combatAction() <= RAID_SLASH;
	}

	@Override
	protected boolean tickVariantAction(ServerLevel level, LivingEntity target, int action, int time) {
		if (action != UNION_START && action != EQUINOX && action != RAID_SLASH)
			return super.tickVariantAction(level, target, action, time);
		// Roots the entity horizontally while keeping vertical velocity, so it still falls.
		getNavigation().stop();
		setDeltaMovement(0, getDeltaMovement().y, 0);
		setXxa(0);
		setZza(0);
		if (!canFight(target) || action == EQUINOX && !isDevilUnion()) {
			// Target lost, or Equinox without union: cancel the action.
			chooseCombatWeapon();
			finishAction(20);
			return true;
		}
		if (action == UNION_START) {
			level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 1, getZ(), 8, 0.5, 0.7, 0.5, 0.025);
			if (time == 1)
				playSound(SoundEvents.BEACON_POWER_SELECT, 1, 0.4F);
			// The union takes effect at tick 24 of the action and resets trueUnionUsed, so a new
			// union allows one more True Union.
			if (time == 24) {
				unionTicks = unionDuration();
				trueUnionUsed = false;
				entityData.set(UNION, true);
				ensureBlackForm(unionDuration() + 40);
				applyUnion();
				CloverBlackCocoonServerHandler.spawnNullificationFlash(level, position().add(0, 1, 0));
				playSound(SoundEvents.ENDER_DRAGON_GROWL, 1, 0.8F);
			}
			if (time >= 32) {
				equipSlasher();
				finishAction(8);
			}
			return true;
		}
		// Equinox hits at tick 28 and ends at 48; Raid Slash hits at 14 and ends at 32. Aim
		// follows the target until hit minus 10 (tick 18 or tick 4), then stays locked.
		int hit = action == EQUINOX ? 28 : 14;
		int end = action == EQUINOX ? 48 : 32;
		if (time <= hit - 10)
			aim = target.getBoundingBox().getCenter().subtract(getEyePosition()).normalize();
		// Faces a point 8 blocks along the locked aim, with the body turned to match.
		lookAt(EntityAnchorArgument.Anchor.EYES, getEyePosition().add(aim.scale(8)));
		setYBodyRot(getYRot());
		// The slash fires only if sight holds on that exact tick; otherwise the action plays out
		// with no hit.
		if (time == hit && hasSlasher() && hasLineOfSight(target)) {
			if (action == EQUINOX) {
				// Damage is 0.32 times combatDamageScale, at least 1; a scale of 10 gives 3.2.
				DimensionSlashEntity.prepareTrapReflection(getUUID(), getEyePosition().add(aim.scale(2)), aim, (float) Math.max(1, 0.32 * combatDamageScale()), false, true, false, 0.7F, 1);
			} else {
				DimensionSlashEntity.prepareDemonSlasherCut(this, aim, (float) Math.max(1, 0.3 * combatDamageScale()));
			}
			// The prepare calls set up spawn context for the next dimension slash. The finally
			// block clears it even if spawning throws, so later spawns don't reuse it.
			try {
				IxnetixModEntities.DIMENSION_SLASH.get().spawn(level, blockPosition(), MobSpawnType.MOB_SUMMONED);
			} finally {
				DimensionSlashEntity.clearSpawnContext();
			}
			playSound(SoundEvents.PLAYER_ATTACK_SWEEP, action == EQUINOX ? 2.0F : 1.2F, action == EQUINOX ? 0.45F : 1);
			if (action == EQUINOX)
				CloverMagicServerHandler.sendSpellScreenShake(level, position(), 64, 16, 1.3F, 7);
		}
		if (time >= end) {
			equipSlasher();
			finishAction(16);
		}
		return true;
	}

	private void cutNearbyMagic(ServerLevel level) {
		// The inflated box is a coarse search; the squared-distance check below narrows it to a
		// sphere (1.75 squared is 3.0625).
		double radius = isTrueUnion() ? 3.0 : 1.75;
		for (Entity entity : level.getEntities(this, getBoundingBox().inflate(radius), CloverBlackMeteoriteServerHandler::isDispellableMagic)) {
			UUID id = CloverProjectileInteractions.owner(entity);
			Entity owner = id == null ? null : level.getEntity(id);
			// Skips magic owned by itself or an ally, and anything out of sight or outside the
			// radius.
			if (owner == this || owner != null && isAlliedTo(owner) || !hasLineOfSight(entity) || distanceToSqr(entity) > radius * radius)
				continue;
			// Overwhelming-strength magic can be cut only during true union.
			if (!isTrueUnion() && AstaProjectileDefense.strength(entity) == AstaProjectileDefense.Strength.OVERWHELMING)
				continue;
			CloverAntiMagicWeaponCutHandler.cut(level, this, entity);
		}
	}

	private void applyUnion() {
		// ADD_MULTIPLIED_TOTAL scales the final value by 1 plus the amount: +50% attack, +20%
		// speed. Armor gets a flat +8 and knockback resistance +0.20.
		modifier(POWER, Attributes.ATTACK_DAMAGE, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		modifier(POWER, Attributes.MOVEMENT_SPEED, 0.20, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		modifier(POWER, Attributes.ARMOR, 8.0, AttributeModifier.Operation.ADD_VALUE);
		modifier(POWER, Attributes.KNOCKBACK_RESISTANCE, 0.20, AttributeModifier.Operation.ADD_VALUE);
		// TRUE_POWER is removed and re-added only during true union, so applyUnion can be called
		// repeatedly without stacking.
		getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(TRUE_POWER);
		if (isTrueUnion())
			modifier(TRUE_POWER, Attributes.ATTACK_DAMAGE, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
	}

	private void modifier(ResourceLocation id, Holder<Attribute> type, double amount, AttributeModifier.Operation op) {
		AttributeInstance a = getAttribute(type);
		// Removing by id first makes repeated calls replace the modifier. Transient modifiers are
		// not saved, which is why loading reapplies them.
		a.removeModifier(id);
		a.addTransientModifier(new AttributeModifier(id, amount, op));
	}

	private void endUnion() {
		wingFlight.stop();
		unionTicks = 0;
		trueTicks = 0;
		entityData.set(UNION, false);
		entityData.set(TRUE_UNION, false);
		// Recovery is counted from when the union ends, not from when it started.
		unionCooldown = unionRecovery();
		limitBlackForm(40);
		for (Holder<Attribute> type : List.of(Attributes.ATTACK_DAMAGE, Attributes.MOVEMENT_SPEED, Attributes.ARMOR, Attributes.KNOCKBACK_RESISTANCE)) {
			getAttribute(type).removeModifier(POWER);
			getAttribute(type).removeModifier(TRUE_POWER);
		}
		// An Equinox still running is cut off, because it needs the union.
		if (combatAction() == EQUINOX) {
			equipSlasher();
			finishAction(UNION_START);
		}
	}

	@Override
	public AntiMagicSwordProjectileEntity throwSword() {
		// No sword throws during the raid actions.
		return raidAction() ? null : super.throwSword();
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		wingFlight.save(tag);
		tag.putInt("RaidHeavyRecovery", heavyRangedRecovery);
		tag.putInt("RaidUnionTicks", unionTicks);
		tag.putInt("RaidUnionCooldown", unionCooldown);
		tag.putInt("RaidTrueTicks", trueTicks);
		tag.putBoolean("RaidTrueUsed", trueUnionUsed);
		tag.putInt("RaidEquinoxCooldown", equinoxCooldown);
		tag.putInt("RaidSlashCooldown", raidSlashCooldown);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		// Works on a copy with the three Triad keys reset before the parent reads it, so those
		// states never resume after loading; the caller's tag is untouched.
		CompoundTag copy = tag.copy();
		copy.putInt("TriadArmTicks", 0);
		copy.putInt("TriadBerserkTicks", 0);
		copy.putBoolean("TriadSlasherDrawn", false);
		super.readAdditionalSaveData(copy);
		wingFlight.load(tag);
		heavyRangedRecovery = Math.max(0, tag.getInt("RaidHeavyRecovery"));
		// Finisher choice is held off for 40 ticks after loading.
		finisherThinkCooldown = 40;
		// Loaded counters are clamped to their valid ranges. True-union time is kept only if a
		// union is still running.
		unionTicks = Math.clamp(tag.getInt("RaidUnionTicks"), 0, unionDuration());
		trueTicks = unionTicks > 0 ? Math.clamp(tag.getInt("RaidTrueTicks"), 0, trueUnionDuration()) : 0;
		unionCooldown = Math.max(0, tag.getInt("RaidUnionCooldown"));
		trueUnionUsed = tag.getBoolean("RaidTrueUsed");
		equinoxCooldown = Math.max(0, tag.getInt("RaidEquinoxCooldown"));
		raidSlashCooldown = Math.max(0, tag.getInt("RaidSlashCooldown"));
		// The synced flags are rebuilt from the counters rather than read from the tag.
		entityData.set(UNION, unionTicks > 0);
		entityData.set(TRUE_UNION, trueTicks > 0);
		// Any leftover union modifiers are stripped, then reapplied only if the union is active.
		for (Holder<Attribute> type : List.of(Attributes.ATTACK_DAMAGE, Attributes.MOVEMENT_SPEED, Attributes.ARMOR, Attributes.KNOCKBACK_RESISTANCE)) {
			getAttribute(type).removeModifier(POWER);
			getAttribute(type).removeModifier(TRUE_POWER);
		}
		if (isDevilUnion()) {
			ensureBlackForm(unionTicks + 40);
			applyUnion();
		}
		if (hasSlasher())
			equipSlasher();
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// Replaces the spawn placement with a ground check that passes a predicate matching Asta
		// entities.
		event.register(IxnetixModEntities.ASTA_SPADE_RAID.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, world, reason, pos, random) -> CloverCharacterSpawning.check(type, world, reason, pos, random, e -> e instanceof AstaEntity), RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Base stats: 400 health, 20 armor, 3 toughness, 18 attack damage, 0.36 speed, 40 follow
		// range, 0.5 knockback resistance and a step height of 1.
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 400.0).add(Attributes.MOVEMENT_SPEED, 0.36).add(Attributes.ARMOR, 20.0).add(Attributes.ARMOR_TOUGHNESS, 3.0).add(Attributes.ATTACK_DAMAGE, 18.0).add(Attributes.FOLLOW_RANGE, 40.0).add(Attributes.KNOCKBACK_RESISTANCE, 0.5).add(Attributes.STEP_HEIGHT, 1.0);
	}
}
