/*
 * A mana-driven boss mob that extends the base Yuno entity with three server-controlled modes,
 * each mirrored to clients through a synced boolean: a damage-reducing mana skin, a ranged mana
 * zone, and a timed spirit dive with flight. Server ticks flow from aiStep, which tears down modes
 * whose conditions lapse, into tickVersion, which calls tickManaSkills, tries to start a dive,
 * charges upkeep and steers hovering flight. While the zone is active, the storm cast (spell 5)
 * fires from a stored origin near the target instead of from the mob itself. Mana, skill lockouts
 * and dive cooldown are shared counters that every mode draws on, and loading a save always
 * returns the mob to a grounded state with no active skills.
 */
package net.ixnetix.entity;

import java.util.Optional;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.CloverSpiritDiveItems;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverLiableTempestServerHandler;
import net.ixnetix.network.CloverSpiritStormServerHandler;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

/**
 * Subclasses can retune costs, ranges, reductions and dive timing by overriding the small
 * protected getters below rather than the tick logic.
 */
public class YunoRoyalKnightEntity extends YunoGrinberryallEntity {
    private static final EntityDataAccessor<Boolean> DIVE = SynchedEntityData.defineId(
            YunoRoyalKnightEntity.class,
            EntityDataSerializers.BOOLEAN
    );
    private static final EntityDataAccessor<Boolean> ZONE = SynchedEntityData.defineId(
            YunoRoyalKnightEntity.class,
            EntityDataSerializers.BOOLEAN
    );
    private static final EntityDataAccessor<Boolean> SKIN = SynchedEntityData.defineId(
            YunoRoyalKnightEntity.class,
            EntityDataSerializers.BOOLEAN
    );
    private static final DustParticleOptions ZONE_DUST = new DustParticleOptions(
            new Vector3f(0.40F, 1.00F, 0.65F),
            1.15F
    );

    /**
     * Counts ticks toward the next upkeep charge; it wraps at 20, so zone and skin upkeep is paid
     * once per 20 ticks.
     */
    private int skillDrain;
    /**
     * Ticks left before the skin or zone may start again after upkeep could not be paid.
     */
    private int skillRetry;
    /**
     * Where the zone storm is emitted from; null means storms use the inherited emission.
     */
    private Vec3 zoneStormOrigin;
    /**
     * Remaining dive ticks, counted down in aiStep unless the dive is sustained.
     */
    private int diveTicks;
    /**
     * Starts at 100 so a fresh mob cannot dive during its first 100 server ticks.
     */
    private int diveCooldown = 100;

    public YunoRoyalKnightEntity(EntityType<? extends YunoRoyalKnightEntity> type, Level level) {
        super(type, level);
        // Spawns at full mana so the 600-mana dive threshold can be met on first sight of a
        // target.
        mana = CloverMobManaData.maxMana(this);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DIVE, false);
        b.define(ZONE, false);
        b.define(SKIN, false);
    }

    public boolean manaZoneActive() {
        return entityData.get(ZONE);
    }

    public boolean manaSkinActive() {
        return entityData.get(SKIN);
    }

    public double manaZoneRange() {
        return 20.0;
    }

    protected int zoneUpkeep() {
        return 12;
    }

    protected int skinUpkeep() {
        return 10;
    }

    protected float skinPhysicalReduction() {
        return 0.04F;
    }

    protected float skinMagicReduction() {
        return 0.12F;
    }

    protected boolean doubleSpiritStorm() {
        return false;
    }

    public Optional<Vec3> manaZoneStormOrigin() {
        return Optional.ofNullable(zoneStormOrigin);
    }

    /**
     * Shared gate for the skin, the zone and zone-origin storms: it needs a live, AI-driven mob
     * that is not recovering mana, has a damageable target and is not held by either binding
     * effect.
     */
    private boolean canUseManaSkills() {
        return isAlive()
                && !isNoAi()
                && !recoveringMana()
                && getTarget() != null
                && canDamageTarget(getTarget())
                && !CloverDarkBindingServerHandler.isBound(this)
                && !CloverLiableTempestServerHandler.isBound(this);
    }

    public boolean beginManaZone() {
        // Needs 60 mana but spends only 40, so at least 20 is left for the first upkeep tick.
        if (!level().isClientSide() && !manaZoneActive() && skillRetry <= 0 && canUseManaSkills() && hasLineOfSight(getTarget()) && currentMana() >= 60) {
            mana -= 40;
            entityData.set(ZONE, true);
            return true;
        }

        return false;
    }

    public boolean beginManaSkin() {
        // Needs 20 mana and spends 10.
        if (!level().isClientSide() && !manaSkinActive() && skillRetry <= 0 && canUseManaSkills() && currentMana() >= 20) {
            mana -= 10;
            entityData.set(SKIN, true);
            return true;
        }

        return false;
    }

    private void clearManaSkills() {
        entityData.set(ZONE, false);
        entityData.set(SKIN, false);
        skillDrain = 0;
        zoneStormOrigin = null;
    }

    /**
     * Runs once per tickVersion call; the lockout counts down even while the skills cannot be
     * used.
     */
    private void tickManaSkills(ServerLevel level) {
        if (skillRetry > 0) {
            skillRetry--;
        }

        if (!canUseManaSkills()) {
            clearManaSkills();
            return;
        }

        // The skin is tried every tick, while the zone is only tried with the target inside the
        // zone radius; each begin call is a no-op once its mode is already on.
        beginManaSkin();
        if (distanceToSqr(getTarget()) <= manaZoneRange() * manaZoneRange()) {
            beginManaZone();
        }

        if (++skillDrain >= 20) {
            skillDrain = 0;
            // With both modes on, each charge is 12 + 10 = 22 mana; holding 21 ends both and locks
            // them out for 60 ticks.
            int cost = (manaZoneActive() ? zoneUpkeep() : 0)
                    + (manaSkinActive() ? skinUpkeep() : 0);

            if (currentMana() < cost) {
                clearManaSkills();
                skillRetry = 60;
                return;
            }

            mana -= cost;
        }

        if (manaSkinActive() && tickCount % 5 == 0) {
            level.sendParticles(ZONE_DUST, getX(), getY() + 0.9, getZ(), 3, 0.32, 0.65, 0.32, 0.0);
        }

        if (manaZoneActive() && tickCount % 10 == 0) {
            for (int i = 0; i < 16; i++) {
                // Sixteen steps of PI/8 cover a full circle, and the tickCount term turns the ring
                // slowly, by 0.06 radians between the 10-tick bursts.
                double angle = i * Math.PI / 8.0 + tickCount * 0.006;
                level.sendParticles(
                        ZONE_DUST,
                        getX() + Math.cos(angle) * manaZoneRange(),
                        getY() + 0.35,
                        getZ() + Math.sin(angle) * manaZoneRange(),
                        1,
                        0.0,
                        0.25,
                        0.0,
                        0.0
                );
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The reduction needs the skin to be on and skill use to still be allowed, so a bound or
        // targetless mob takes full damage.
        if (manaSkinActive() && canUseManaSkills()
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            boolean magic = source.is(DamageTypes.MAGIC)
                    || source.is(DamageTypes.INDIRECT_MAGIC)
                    || source.is(DamageTypes.DRAGON_BREATH)
                    || source.is(DamageTypes.WITHER);
            // Magic always gets the magic cut; non-magic damage gets the physical cut only if it
            // does not bypass armor. Example: 10 magic becomes 8.8, 10 melee becomes 9.6.
            if (magic || !source.is(DamageTypeTags.BYPASSES_ARMOR)) {
                amount *= 1.0F - (magic ? skinMagicReduction() : skinPhysicalReduction());
            }
        }

        return super.hurt(source, amount);
    }

    @Override
    protected void tickSpecialCast(ServerLevel level, LivingEntity target, int spell, int time) {
        super.tickSpecialCast(level, target, spell, time);
        // Only spell 5, the zone storm, gets an origin and windup effects.
        if (spell != 5) {
            return;
        }

        if (time == 1) {
            // The origin is chosen once, on the first cast tick, and then kept unless it stops
            // being valid.
            zoneStormOrigin = CloverManaZoneProjectilePlacement.forMob(this, target).origin().orElse(null);
        }

        // Revalidated on every cast tick; once cleared, emitSpiritStorm falls back to the
        // inherited storm.
        if (zoneStormOrigin != null && !CloverManaZoneProjectilePlacement.validMobOrigin(this, target, zoneStormOrigin)) {
            zoneStormOrigin = null;
        }

        if (zoneStormOrigin != null && time < castWindup(spell) && time % 2 == 0) {
            level.sendParticles(ZONE_DUST, zoneStormOrigin.x, zoneStormOrigin.y, zoneStormOrigin.z, 8, 0.40, 0.40, 0.40, 0.01);

            // Inside the even-tick windup bursts, a gust is added when time is also a multiple of
            // 6.
            if (time % 6 == 0) {
                level.sendParticles(ParticleTypes.GUST, zoneStormOrigin.x, zoneStormOrigin.y, zoneStormOrigin.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    @Override
    protected void emitSpiritStorm(LivingEntity target) {
        if (zoneStormOrigin == null) {
            super.emitSpiritStorm(target);
            return;
        }

        // In double mode the inherited storm always fires, and the zone-origin storm follows only
        // if 4 more mana can be paid.
        if (doubleSpiritStorm()) {
            super.emitSpiritStorm(target);
            if (currentMana() < 4) {
                return;
            }
            mana -= 4;
        }

        CloverSpiritStormServerHandler.emitMob(
                this,
                zoneStormOrigin,
                target.getBoundingBox().getCenter().subtract(zoneStormOrigin)
        );
    }

    @Override
    protected void cancelCast() {
        super.cancelCast();
        // Dropping the origin keeps a cancelled cast from leaving a stale emission point for the
        // next storm.
        zoneStormOrigin = null;
    }

    protected int diveDuration() {
        return 300;
    }

    protected boolean sustainedDive() {
        return false;
    }

    protected int diveRest() {
        return 600;
    }

    protected int diveUpkeep() {
        return 4;
    }

    public boolean spiritDive() {
        return entityData.get(DIVE);
    }

    @Override
    protected int maximumSpell() {
        // Raises the spell ceiling to 5 while diving, the spell index tickSpecialCast treats as
        // the zone storm.
        return spiritDive() ? 5 : 4;
    }

    protected boolean naturalFlight() {
        return false;
    }

    @Override
    protected boolean canUseBroom() {
        return !spiritDive() && !naturalFlight();
    }

    public boolean beginSpiritDive() {
        // Needs 600 mana and spends 200; it does not check the cooldown, which tickVersion checks
        // before calling.
        if (!level().isClientSide() && !spiritDive() && !recoveringMana() && currentMana() >= 600 && isAlive()) {
            mana -= 200;
            diveTicks = diveDuration();
            entityData.set(DIVE, true);

            // A broom or hawk mount is discarded rather than just left, since dive flight replaces
            // riding.
            if (getVehicle() instanceof BroomEntityEntity || getVehicle() instanceof SwiftWhiteHawkEntity) {
                Entity mount = getVehicle();
                this.stopRiding();
                mount.discard();
            }

            setItemSlot(EquipmentSlot.HEAD, new ItemStack(CloverSpiritDiveItems.HELMET.get()));
            setItemSlot(EquipmentSlot.CHEST, new ItemStack(CloverSpiritDiveItems.CHESTPLATE.get()));
            // A zero drop chance keeps the dive armor from being dropped.
            setDropChance(EquipmentSlot.HEAD, 0);
            setDropChance(EquipmentSlot.CHEST, 0);

            return true;
        }

        return false;
    }

    protected void endDive() {
        entityData.set(DIVE, false);
        diveTicks = 0;
        // Each dive end starts the 600-tick rest before tickVersion will try another dive.
        diveCooldown = diveRest();
        setNoGravity(false);

        if (!onGround()) {
            addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false));
        }

        // Dive armor is removed only if it is still in its slot, so other gear placed there is
        // kept.
        if (getItemBySlot(EquipmentSlot.HEAD).is(CloverSpiritDiveItems.HELMET.get())) {
            setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        }
        if (getItemBySlot(EquipmentSlot.CHEST).is(CloverSpiritDiveItems.CHESTPLATE.get())) {
            setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        }
    }

    @Override
    public void aiStep() {
        if (!level().isClientSide()) {
            // Skill teardown and cast cancel run before super.aiStep, so the inherited AI tick
            // already sees the cleared state.
            if (!canUseManaSkills()) {
                clearManaSkills();
                cancelCast();
            }

            if (diveCooldown > 0) {
                diveCooldown--;
            }

            // Any of these conditions drops forced flight; an airborne mob gets 80 ticks of slow
            // falling before gravity returns.
            if (isNoAi() || !isAlive() || getTarget() == null || !getTarget().isAlive()
                    || CloverDarkBindingServerHandler.isBound(this)
                    || currentMana() < 2) {
                if (isNoGravity() && !onGround()) {
                    addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 80, 0, false, false));
                }

                setNoGravity(false);
            }

            if (spiritDive() && (
                    isNoAi()
                            || !isAlive()
                            || recoveringMana()
                            || !retainCombatPower()
                            || !sustainedDive() && --diveTicks <= 0
                            || currentMana() < diveUpkeep()
            )) {
                endDive();
            }
        }

        super.aiStep();
    }

    @Override
    protected void tickVersion(ServerLevel level, LivingEntity target) {
        tickManaSkills(level);

        // Dives start automatically once the cooldown reaches exactly zero and the target is in
        // sight.
        if (!spiritDive() && diveCooldown == 0 && hasLineOfSight(target)) {
            beginSpiritDive();
        }

        if (CloverDarkBindingServerHandler.isBound(this)
                || CloverLiableTempestServerHandler.isBound(this)) {
            setNoGravity(false);
            return;
        }

        // Ending the dive here sends the mob into the non-dive branch below, which grounds it
        // unless it has natural flight.
        if (spiritDive() && currentMana() < diveUpkeep()) {
            endDive();
        }

        if (spiritDive()) {
            mana -= diveUpkeep();
        } else if (!naturalFlight() || currentMana() < 2) {
            setNoGravity(false);
            return;
        }

        // Flight starts when the target is more than 2 blocks above or over 15 blocks away (225
        // squared), and continues while already floating off the ground.
        boolean airborne = target.getY() > getY() + 2.0
                || distanceToSqr(target) > 225.0
                || isNoGravity() && !onGround();
        if (airborne && !spiritDive()) {
            // Only non-dive flight pays this 2 per tick; during a dive the upkeep above covers it.
            mana -= 2;
        }
        setNoGravity(airborne);
        // Resetting fall distance each tick keeps landing after a flight from dealing fall damage.
        fallDistance = 0.0F;
        if (airborne) {
            getNavigation().stop();
            // The flat direction from target to mob sets a hover point 12 blocks out horizontally
            // and 2 blocks above the target.
            Vec3 away = position()
                    .subtract(target.position())
                    .multiply(1.0, 0.0, 1.0)
                    .normalize();
            Vec3 delta = target.position()
                    .add(away.scale(12.0))
                    .add(0.0, 2.0, 0.0)
                    .subtract(position());
            // Speed is a tenth of the remaining distance, capped at 0.65: 4 blocks away gives 0.4,
            // and 10 or more gives 0.65.
            Vec3 motion = delta.normalize().scale(Math.min(0.65, delta.length() * 0.1));
            // If the step would collide, the mob rises 0.35 instead, or holds still when rising is
            // blocked too.
            if (!level.noCollision(this, getBoundingBox().expandTowards(motion))) {
                Vec3 rise = new Vec3(0.0, 0.35, 0.0);
                motion = level.noCollision(this, getBoundingBox().expandTowards(rise))
                        ? rise
                        : Vec3.ZERO;
            }
            // Blending 20% toward the new motion each tick smooths turns instead of snapping
            // velocity.
            setDeltaMovement(getDeltaMovement().lerp(motion, 0.2));
            hasImpulse = true;
        }
        if (tickCount % 4 == 0) {
            level.sendParticles(ParticleTypes.GUST, getX(), getY() + 1.0, getZ(), 1, 0.25, 0.45, 0.25, 0.0);
        }
    }

    @Override
    protected void positionForCast(LivingEntity target, double distance) {
        // While floating, ground pathing to a cast position is skipped and the mob casts from
        // where it hangs.
        if (isNoGravity()) {
            getNavigation().stop();
            return;
        }

        super.positionForCast(target, distance);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Loading always ends the dive, so a mob saved mid-dive stores at least the full rest; a
        // dive with cooldown 0 is saved as 600.
        tag.putInt("RoyalDiveCooldown", Math.max(diveCooldown, spiritDive() ? diveRest() : 0));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // endDive also sets the cooldown to diveRest, but the value read below replaces it.
        endDive();
        clearManaSkills();
        skillRetry = 0;
        // Has a floor of 100 ticks, so even a saved cooldown of 0 delays the first dive after
        // loading.
        diveCooldown = Math.max(100, tag.getInt("RoyalDiveCooldown"));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 150.0)
                .add(Attributes.MOVEMENT_SPEED, 0.35)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.ARMOR_TOUGHNESS, 0.0)
                .add(Attributes.ATTACK_DAMAGE, 9.0)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /**
     * Replaces any existing placement for this entity with a ground placement that uses the
     * heightmap ignoring leaves and the shared Yuno spawn check.
     */
    public static void init(RegisterSpawnPlacementsEvent event) {
        event.register(
                IxnetixModEntities.YUNO_ROYAL_KNIGHT.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                CloverYunoSpawning::check,
                RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
    }
}
