/*
 * Runs a travelling dimension-slash blade as an invisible mob with no AI, gravity or physics. A
 * static prepare* method stores a SpawnConfig in thread-locals, plus a flag for final and infinite
 * slashes; the constructor reads them, and the first server tick turns them into synced data
 * through initialize. Each later server tick moves the blade by speed() along direction() until it
 * reaches maxDistance(), carving blocks and damaging entities in the swept volume. It can bend
 * once around a gravity source, lifts grounded entities for Equinox slashes, and plays effects on
 * a fixed tick schedule until lifetimeTicks() ends it. Clients read the same synced fields, and
 * the static rift profile functions give both sides the same jagged edges.
 */
package net.ixnetix.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.dungeon.CloverDungeon;
import net.ixnetix.magic.CloverManaMethodProjectileModifiers;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverBlackCrescentHandler;
import net.ixnetix.network.CloverDarkDamage;
import net.ixnetix.network.CloverDemonSlasherFilterData;
import net.ixnetix.network.CloverEntranceExamServerHandler;
import net.ixnetix.network.CloverEquinoxServerEffects;
import net.ixnetix.network.CloverGravityHandler;
import net.ixnetix.network.CloverKingdom;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverSilverShields;
import net.ixnetix.network.CloverSlashAdaptation;
import net.ixnetix.network.CloverSpellTerrain;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.social.CloverTitleFeats;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

import org.joml.Vector3f;

public class DimensionSlashEntity extends Monster {
    /**
     * Per-hit damage before the multiplier: baseDamage() picks one of these, or 90 for a final
     * slash, and each entity takes it times damageMultiplier() at most once per slash.
     */
    public static final float BASE_DAMAGE = 50.0F;
    public static final float EQUINOX_BASE_DAMAGE = 75.0F;
    public static final float DEMON_SLASHER_CUT_DAMAGE = 40.0F;
    /**
     * Travel limits in blocks along direction(). maxDistance() picks one and formationTicks()
     * divides it by speed(), so a 100-block slash at 6 blocks per tick stops moving after ceil(100
     * / 6) = 17 steps.
     */
    public static final float MAX_DISTANCE = 100.0F;
    public static final float EQUINOX_MAX_DISTANCE = 150.0F;
    public static final float DEMON_SLASHER_CUT_DISTANCE = 40.0F;
    /**
     * Fixed band for Infinite Slash Equinox style slashes: 13 below to 25 above the 7.5-block
     * middle edge, which is -5.5 to 32.5 along bladeUp from the origin.
     */
    public static final float INFINITE_SLASH_TOP_HEIGHT = 25.0F;
    public static final float INFINITE_SLASH_BOTTOM_DEPTH = 13.0F;
    public static final float SPEED_PER_TICK = 6.0F;
    /**
     * Default lifetime in ticks before DURATION_MULTIPLIER; Infinite Slash Equinox and Demon
     * Slasher style slashes use their formation time plus a few ticks instead, as chosen in
     * lifetimeTicks().
     */
    public static final int LIFETIME_TICKS = 160;
    /**
     * Equinox schedule by tickCount: finale sound, shake and first lightning at 110, finale
     * particles on even ticks up to 138, and the terrain lift ends once its age passes 100.
     */
    private static final int EQUINOX_FINALE_START_TICKS = 110;
    private static final int EQUINOX_FINALE_END_TICKS = 140;
    private static final int EQUINOX_TERRAIN_RETURN_TICKS = 100;
    /**
     * Equinox lift: grounded entities inside a 64-block half-disc, whose centre is pushed 2 blocks
     * sideways, rise up to 5 blocks, and the entity curve is read 4 ticks ahead of the lift age.
     */
    private static final float EQUINOX_LIFT_HEIGHT = 5.0F;
    private static final float EQUINOX_LIFT_RADIUS = 64.0F;
    private static final float EQUINOX_LIFT_SIDE_OFFSET = 2.0F;
    private static final float EQUINOX_ENTITY_LIFT_LEAD_TICKS = 4.0F;
    /**
     * Evaluates to ceil(16.67) = 17 ticks, the move time of a default 100-block slash at 6 blocks
     * per tick; unlike formationTicks(), it ignores the speed and distance of any particular
     * slash.
     */
    public static final int FORMATION_TICKS = (int) Math.ceil((double) 100.0F / (double) 6.0F);
    public static final int INVERSION_START_TICKS;
    public static final int INVERSION_FADE_TICKS = 20;
    public static final float CUT_START_OFFSET = 2.0F;
    public static final int CUT_DEPTH = 5;
    public static final int CUT_HEIGHT = 20;
    /**
     * The blade's middle edge lies this far along bladeUp from slashOrigin. The same 7.5 appears
     * as a literal where origins are built, and vertical scaling pivots around it.
     */
    public static final float CUT_CENTER_OFFSET = 7.5F;
    public static final int CUT_RADIUS = 1;
    /**
     * Base half-height of the ordinary rift around the middle edge, before the ±0.35 breathing
     * term and the taper in riftTopAt and riftBottomAt.
     */
    public static final float RIFT_CORE_HALF_HEIGHT = 5.2F;
    private static final float PHYSICAL_BASE_HALF_HEIGHT = 3.0F;
    /**
     * Demon Slasher style slashes use a flat band 8 blocks above and below the middle edge and a
     * side half-width of 0.125, before visualScale() is applied.
     */
    private static final float DEMON_SLASHER_CUT_HALF_HEIGHT = 8.0F;
    private static final float DEMON_SLASHER_CUT_RADIUS = 0.125F;
    private static final DustParticleOptions DEMON_SLASHER_RED_DUST;
    /**
     * Erosion starts at tick 135 and moves 8 blocks per tick, so at tick 140 the front is 40
     * blocks from the origin.
     */
    public static final int EROSION_START_TICKS = 135;
    public static final float EROSION_SPEED = 8.0F;
    /**
     * Synced blade frame read by clients. The vectors are stored as separate float components and
     * renormalised on read.
     */
    private static final EntityDataAccessor<Float> DIRECTION_X;
    private static final EntityDataAccessor<Float> DIRECTION_Y;
    private static final EntityDataAccessor<Float> DIRECTION_Z;
    private static final EntityDataAccessor<Float> BLADE_UP_X;
    private static final EntityDataAccessor<Float> BLADE_UP_Y;
    private static final EntityDataAccessor<Float> BLADE_UP_Z;
    private static final EntityDataAccessor<Float> ORIGIN_X;
    private static final EntityDataAccessor<Float> ORIGIN_Y;
    private static final EntityDataAccessor<Float> ORIGIN_Z;
    private static final EntityDataAccessor<Float> TRAVELED;
    private static final EntityDataAccessor<Float> DAMAGE_MULTIPLIER;
    private static final EntityDataAccessor<Float> SPEED_MULTIPLIER;
    private static final EntityDataAccessor<Float> VISUAL_SCALE;
    private static final EntityDataAccessor<Float> DURATION_MULTIPLIER;
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID;
    /**
     * Set true only at the end of initialize or from save data; a server tick discards the entity
     * while it is still false after the initialize attempt.
     */
    private static final EntityDataAccessor<Boolean> INITIALIZED;
    private static final EntityDataAccessor<Boolean> EQUINOX;
    private static final EntityDataAccessor<Boolean> INFINITE_SLASH_EQUINOX;
    private static final EntityDataAccessor<Boolean> DEMON_SLASHER_CUT;
    /**
     * Travelled distance where the gravity bend began. WARP_SIDE holds the signed peak offset, and
     * zero means the slash is not warped.
     */
    private static final EntityDataAccessor<Float> WARP_START;
    private static final EntityDataAccessor<Float> WARP_SIDE;
    // Largest sideways bend of a gravity-warped slash in blocks, and the distance
    // over which the bend rises and falls back.
    private static final float WARP_AMPLITUDE = 7.0F;
    private static final float WARP_EASE = 20.0F;

    // Sideways offset of the blade at `traveledAt`: zero before the warp start and
    // after the bend has passed, peaking halfway in between.
    public Vec3 gravityWarpOffset(float traveledAt) {
        // Example: with WARP_START 30, traveledAt 40 gives progress 0.5, a squared sine of 1 and
        // the full 7-block offset. traveledAt 35 gives progress 0.25 and half of it, 3.5 blocks.
        double progress = (traveledAt - this.entityData.get(WARP_START)) / (double) WARP_EASE;
        if (progress <= 0.0 || progress >= 1.0) {
            return Vec3.ZERO;
        }
        // The offset axis is perpendicular to both travel and blade height, so the bend moves the
        // blade across its thin side.
        Vec3 side = this.direction().cross(this.bladeUp()).normalize();
        double bend = Math.sin(Math.PI * progress);
        return side.scale(this.entityData.get(WARP_SIDE) * (bend * bend));
    }

    /**
     * WARP_SIDE is only ever set to plus or minus WARP_AMPLITUDE, so a non-zero value marks a
     * slash that has already bent; checkGravityWarp relies on this to bend each slash at most
     * once.
     */
    public boolean gravityWarped() {
        return this.entityData.get(WARP_SIDE) != 0.0F;
    }

    /**
     * Runs each server tick before the blade moves. It asks the gravity handler for a source
     * between the current middle edge and a point one step plus 6 blocks ahead; on a hit it
     * records where the bend starts and which way it goes.
     */
    private void checkGravityWarp(ServerLevel level) {
        if (this.gravityWarped() || !CloverGravityHandler.warpEligible(this)
                || this.traveledDistance() >= this.maxDistance()) {
            return;
        }

        Vec3 waypoint = this.slashOrigin.add(this.direction().scale(this.traveledDistance())).add(this.bladeUp().scale(7.5D));
        Optional<Vec3> gravity = CloverGravityHandler.warpInfluence(level, waypoint,
                waypoint.add(this.direction().scale(this.speed() + 6.0F)), this.ownerUuid().orElse(null));
        if (gravity.isPresent()) {
            Vec3 side = this.direction().cross(this.bladeUp()).normalize();
            // The bend goes to the side away from the returned point: a point on the positive side
            // axis gives sign -1, and gravityWarpOffset then scales that same axis by -7.
            float sign = gravity.get().subtract(waypoint).dot(side) >= 0.0 ? -1.0F : 1.0F;
            this.entityData.set(WARP_START, this.traveledDistance());
            this.entityData.set(WARP_SIDE, sign * WARP_AMPLITUDE);
        }
    }

    /**
     * Flags for the two slash kinds that are marked through thread-locals at construction. The
     * pending* finals capture those flags, and initialize copies them into synced data.
     */
    private static final EntityDataAccessor<Boolean> INFINITE_SLASH;
    private static final EntityDataAccessor<Boolean> FINAL_SLASH;
    private static final ThreadLocal<Boolean> FINAL_CONTEXT;
    private final boolean pendingFinalSlash;

    public boolean isFinalSlash() {
        return this.entityData.get(FINAL_SLASH);
    }

    public static void prepareFinalSlash(ServerPlayer caster, float damageMultiplier, float speedMultiplier) {
        prepareFinalSlash(caster, damageMultiplier, speedMultiplier, 1.0F);
    }

    /**
     * Final slash from a player: the damage floor here is 0.05 and the visual scale is clamped to
     * 0.2..3. The config is marked as Infinite Slash Equinox, so the slash gets that fixed band,
     * the 150-block range and the short lifetime, while baseDamage() gives it 90.
     */
    public static void prepareFinalSlash(ServerPlayer caster, float damageMultiplier, float speedMultiplier, float visualScale) {
        SpawnConfig base = spawnConfig(caster, Math.max(0.05F, damageMultiplier), false, true, speedMultiplier);
        SPAWN_CONTEXT.set(new SpawnConfig(base.ownerUuid(), base.origin(), base.direction(), base.bladeUp(),
                base.damageMultiplier(), false, true, false, base.speedMultiplier(), Math.clamp(visualScale, 0.2F, 3.0F)));
        // FINAL_CONTEXT stays true on this thread until clearSpawnContext runs. Prepare methods
        // that do not set it leave it untouched, so clearing after each spawn keeps a later slash
        // from inheriting the flag.
        FINAL_CONTEXT.set(true);
    }

    /**
     * NPC variant: the origin starts from the owner's position plus 1, the speed multiplier is
     * fixed at 1, and a straight up or down look falls back to +X for the side. Example: an owner
     * at (0,64,0) looking toward +Z puts the middle edge at (0,65,2) and the origin 7.5 lower, at
     * (0,57.5,2).
     */
    public static void prepareNpcFinalSlash(LivingEntity owner, float damageMultiplier, float visualScale) {
        Vec3 direction = owner.getLookAngle().normalize();
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-4D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 bladeUp = side.normalize().cross(direction).normalize();
        Vec3 origin = owner.position().add(0.0D, 1.0D, 0.0D)
                .add(direction.scale(2.0D))
                .subtract(bladeUp.scale(7.5D));
        SPAWN_CONTEXT.set(new SpawnConfig(owner.getUUID(), origin, direction, bladeUp, damageMultiplier, false, true, false, 1.0F, Math.clamp(visualScale, 0.2F, 3.0F)));
        FINAL_CONTEXT.set(true);
    }

    private static final ThreadLocal<Boolean> INFINITE_CONTEXT;
    private final boolean pendingInfiniteSlash;

    public boolean isInfiniteSlash() {
        return this.entityData.get(INFINITE_SLASH);
    }

    /**
     * Infinite Slash runs at 0.7 times the given speed and carries the Demon Slasher flag, so it
     * gets 40 base damage, the 0.05 damage floor, the flat band and the 0.125 radius.
     * maxDistance() gives it 120 blocks, and spawnDemonSlasherCutEffects skips its particles. The
     * damage multiplier is passed through without the 0.75 floor.
     */
    public static void prepareInfiniteSlash(ServerPlayer caster, float damageMultiplier, float speedMultiplier) {
        SpawnConfig base = spawnConfig(caster, damageMultiplier, false, false, 0.7F * speedMultiplier);
        SPAWN_CONTEXT.set(new SpawnConfig(base.ownerUuid(), base.origin(), base.direction(), base.bladeUp(),
                damageMultiplier, false, false, true, base.speedMultiplier(), 1.0F));
        INFINITE_CONTEXT.set(true);
    }

    /**
     * Per-thread hand-off from a prepare* call to the next constructor on that thread; it is null
     * when nothing was prepared.
     */
    private static final ThreadLocal<SpawnConfig> SPAWN_CONTEXT;
    /**
     * Per-slash memory. The first set holds UUIDs already hit, so each entity is damaged at most
     * once. The second holds packed block positions already tested, each tested once even if
     * nothing broke. The map tracks grounded entities carried by the Equinox lift.
     */
    private final Set<UUID> damagedEntities;
    private final Set<Long> cutBlocks;
    private final Map<UUID, LiftedEntityState> liftedEntities;
    /**
     * Taken from the current cast at construction, so the modifiers active when the entity is
     * created apply for its whole life. They can re-aim the slash, scale its visuals and duration,
     * and supply one explosion.
     */
    private final CloverManaMethodProjectileModifiers manaMethodModifiers;
    /**
     * Consumed and nulled by initialize; before then only finralTranslate changes it.
     */
    private SpawnConfig pendingSpawnConfig;
    /**
     * Straight-line start of the blade, 7.5 blocks below the middle edge along bladeUp. It is set
     * by initialize, loading or finralTranslate, and cutAndDamage replaces it briefly while
     * cutting a warped slash.
     */
    private Vec3 slashOrigin;
    /**
     * Guards the mana-method explosion so it fires at most once per slash.
     */
    private boolean manaMethodExploded;
    /**
     * Client-only smoothing state for the rendered travel distance, advanced by
     * tickClientVisualDistance.
     */
    private boolean clientVisualDistanceInitialized;
    private float clientPreviousVisualDistance;
    private float clientVisualDistance;

    /**
     * Reads the thread-local context on whatever thread constructs it, so a prepare* call must
     * come right before construction on the same thread. The entity has no AI, gravity or physics
     * and is marked persistent.
     */
    public DimensionSlashEntity(EntityType<DimensionSlashEntity> type, Level level) {
        super(type, level);
        this.damagedEntities = new HashSet();
        this.cutBlocks = new HashSet();
        this.liftedEntities = new HashMap();
        this.pendingSpawnConfig = SPAWN_CONTEXT.get();
        // Both flag thread-locals default to false, so these unboxings never see null.
        this.pendingInfiniteSlash = (Boolean) INFINITE_CONTEXT.get();
        this.pendingFinalSlash = (Boolean) FINAL_CONTEXT.get();
        this.manaMethodModifiers = CloverManaMethodProjectileModifiers.currentCast().forDimensionSlash();
        this.xpReward = 0;
        this.setNoAi(true);
        this.setNoGravity(true);
        this.setInvisible(true);
        this.noPhysics = true;
        this.setPersistenceRequired();
    }

    public static void prepareSpawn(ServerPlayer caster, float damageMultiplier) {
        prepareSpawn(caster, damageMultiplier, false, 1.0F);
    }

    public static void prepareSpawn(ServerPlayer caster, float damageMultiplier, boolean equinox) {
        prepareSpawn(caster, damageMultiplier, equinox, 1.0F);
    }

    /**
     * Ordinary or Equinox slash along the caster's look. The damage multiplier is floored at 0.75,
     * the same floor damageMultiplier() applies later, and spawnConfig floors the speed multiplier
     * at 0.05.
     */
    public static void prepareSpawn(ServerPlayer caster, float damageMultiplier, boolean equinox, float speedMultiplier) {
        SPAWN_CONTEXT.set(spawnConfig(caster, Math.max(0.75F, damageMultiplier), equinox, false, speedMultiplier));
    }

    /**
     * Infinite Slash Equinox: same aim and floors as prepareSpawn, but without the Equinox lift
     * and finale, with the fixed tall band, and with a lifetime of formation time plus 4 ticks.
     */
    public static void prepareInfiniteSlashEquinox(ServerPlayer caster, float damageMultiplier, float speedMultiplier) {
        SPAWN_CONTEXT.set(spawnConfig(caster, Math.max(0.75F, damageMultiplier), false, true, speedMultiplier));
    }

    public static void prepareDemonSlasherCut(ServerPlayer caster) {
        prepareDemonSlasherCut(caster, caster.getLookAngle(), 1.0F);
    }

    /**
     * Demon Slasher Cut: the multiplier gains 15% when CloverAntiMagicTree reports entry 17
     * unlocked for a player, then is floored at 1. The speed multiplier is fixed at 0.35, which is
     * 2.1 blocks per tick. The origin is measured from the eye position, not from position plus 1.
     */
    public static void prepareDemonSlasherCut(LivingEntity caster, Vec3 direction, float damageMultiplier) {
        if (caster instanceof ServerPlayer player && CloverAntiMagicTree.unlocked(player, 17)) {
            damageMultiplier *= 1.15F;
        }
        if (direction.lengthSqr() < 1.0E-6D) {
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        }
        direction = direction.normalize();
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-6D) {
            float yawRadians = caster.getYRot() * ((float) Math.PI / 180F);
            // Looking straight up or down leaves no usable cross product, so the side axis is
            // built directly from the yaw.
            side = new Vec3(Mth.cos(yawRadians), 0.0D, Mth.sin(yawRadians));
        }
        side = side.normalize();
        Vec3 baseline = side.cross(direction).normalize();
        // baseline and side are perpendicular unit vectors, so their normalised sum tilts the
        // blade 45 degrees from upright toward the side.
        Vec3 bladeUp = baseline.add(side).normalize();
        Vec3 insideMiddleEdge = caster.getEyePosition().add(direction.scale(2.0D));
        Vec3 origin = insideMiddleEdge.subtract(bladeUp.scale(7.5D));
        SPAWN_CONTEXT.set(new SpawnConfig(caster.getUUID(), origin, direction, bladeUp, Math.max(1.0F, damageMultiplier), false, false, true, 0.35F, 1.0F));
    }

    /**
     * Charge scales damage from 25% to 100% and visual scale from 0.2 to 1. At charge 0.5, a
     * stored multiplier of 1 becomes 0.625 and the scale becomes 0.6, which shortens maxDistance()
     * to 40 × (0.125 + 0.875 × 0.6) = 26 blocks.
     */
    public static void prepareChargedDemonSlasherCut(ServerPlayer caster, float charge) {
        charge = Mth.clamp(charge, 0.0F, 1.0F);
        prepareDemonSlasherCut(caster);
        // Reads back the config the delegate call just stored, so nothing else may prepare a spawn
        // on this thread between the two steps.
        SpawnConfig config = SPAWN_CONTEXT.get();
        SPAWN_CONTEXT.set(new SpawnConfig(config.ownerUuid(), config.origin(), config.direction(), config.bladeUp(), config.damageMultiplier() * (0.25F + 0.75F * charge), false, false, true, config.speedMultiplier(), 0.2F + 0.8F * charge));
    }

    /**
     * Builds the player-aimed frame. The direction is the look vector, or +Z if that is zero; side
     * = direction × world up; and bladeUp = side × direction, which is world up for a level look
     * and tilts with pitch. The origin is placed so the middle edge, 7.5 along bladeUp, sits 2
     * blocks ahead of position plus 1.
     */
    private static SpawnConfig spawnConfig(Player caster, float damageMultiplier, boolean equinox, boolean infiniteEquinox, float speedMultiplier) {
        Vec3 direction = caster.getLookAngle();
        if (direction.lengthSqr() < 1.0E-6D) {
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        }

        direction = direction.normalize();
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-6D) {
            float yawRadians = caster.getYRot() * ((float) Math.PI / 180F);
            // For a vertical look, the yaw gives the horizontal facing, and crossing it with world
            // up restores a side axis.
            Vec3 horizontalFacing = new Vec3(-Mth.sin(yawRadians), 0.0D, Mth.cos(yawRadians));
            side = horizontalFacing.cross(new Vec3(0.0D, 1.0D, 0.0D));
        }

        side = side.normalize();
        Vec3 bladeUp = side.cross(direction).normalize();
        Vec3 insideMiddleEdge = caster.position().add(0.0D, 1.0D, 0.0D).add(direction.scale(2.0D));
        Vec3 origin = insideMiddleEdge.subtract(bladeUp.scale(7.5D));
        return new SpawnConfig(caster.getUUID(), origin, direction, bladeUp, damageMultiplier, equinox, infiniteEquinox, false, Math.max(0.05F, speedMultiplier), 1.0F);
    }

    /**
     * Re-launches a slash from a given middle-edge point, placing the origin 7.5 below
     * releaseCenter along bladeUp. Demon Slasher style slashes keep multipliers down to 0.05 and
     * scales down to 0.1; the others are floored at 1 for both. The final and infinite flags are
     * left as they are on this thread.
     */
    public static void prepareTrapReflection(UUID ownerUuid, Vec3 releaseCenter, Vec3 direction, float damageMultiplier, boolean equinox, boolean infiniteEquinox, boolean demonSlasher, float speedMultiplier, float visualScale) {
        direction = direction.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-6D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 bladeUp = side.normalize().cross(direction).normalize();
        Vec3 origin = releaseCenter.subtract(bladeUp.scale(7.5D));
        SPAWN_CONTEXT.set(new SpawnConfig(ownerUuid, origin, direction, bladeUp, Math.max(demonSlasher ? 0.05F : 1.0F, damageMultiplier), equinox, infiniteEquinox, demonSlasher, Math.max(0.05F, speedMultiplier), Math.max(demonSlasher ? 0.1F : 1.0F, visualScale)));
    }

    /**
     * Resets all three thread-locals so the next construction on this thread starts from the
     * defaults; call it after each prepared spawn.
     */
    public static void clearSpawnContext() {
        SPAWN_CONTEXT.remove();
        INFINITE_CONTEXT.remove();
        FINAL_CONTEXT.remove();
    }

    /**
     * The defaults give an uninitialised entity a +Z direction, a world-up blade, neutral
     * multipliers and no owner.
     */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(WARP_START, 0.0F);
        builder.define(WARP_SIDE, 0.0F);
        builder.define(DIRECTION_X, 0.0F);
        builder.define(DIRECTION_Y, 0.0F);
        builder.define(DIRECTION_Z, 1.0F);
        builder.define(BLADE_UP_X, 0.0F);
        builder.define(BLADE_UP_Y, 1.0F);
        builder.define(BLADE_UP_Z, 0.0F);
        builder.define(ORIGIN_X, 0.0F);
        builder.define(ORIGIN_Y, 0.0F);
        builder.define(ORIGIN_Z, 0.0F);
        builder.define(TRAVELED, 0.0F);
        builder.define(DAMAGE_MULTIPLIER, 1.0F);
        builder.define(SPEED_MULTIPLIER, 1.0F);
        builder.define(INFINITE_SLASH, false);
        builder.define(FINAL_SLASH, false);
        builder.define(VISUAL_SCALE, 1.0F);
        builder.define(DURATION_MULTIPLIER, 1.0F);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(INITIALIZED, false);
        builder.define(EQUINOX, false);
        builder.define(INFINITE_SLASH_EQUINOX, false);
        builder.define(DEMON_SLASHER_CUT, false);
    }

    /**
     * Final and infinite slashes survive peaceful difficulty. The pending flags are checked as
     * well, because the synced flags stay false until initialize runs on the first server tick.
     */
    @Override
    protected boolean shouldDespawnInPeaceful() {
        return !this.pendingFinalSlash && !this.isFinalSlash()
                && !this.pendingInfiniteSlash && !this.isInfiniteSlash()
                && super.shouldDespawnInPeaceful();
    }

    /**
     * No goals; tick() drives the blade entirely.
     */
    protected void registerGoals() {
    }

    /**
     * Gravity, motion and physics are re-applied every tick so the entity stays where setPos puts
     * it from its own distance counter.
     */
    public void tick() {
        super.tick();
        this.setNoGravity(true);
        this.setDeltaMovement(Vec3.ZERO);
        this.noPhysics = true;
        if (this.level().isClientSide()) {
            this.tickClientVisualDistance();
        } else if (this.level() instanceof ServerLevel serverLevel) {
            // With no pending config and no player within 4 blocks, initialize sets nothing and
            // the entity is discarded on the same tick.
            if (!this.initialized()) {
                this.initialize(serverLevel);
            }

            if (!this.initialized()) {
                this.discard();
            } else {
                // The Equinox lift is measured from the fixed origin, so running it before the
                // blade moves changes nothing in its result.
                if (this.isEquinox()) {
                    this.moveEquinoxTerrainEntities(serverLevel);
                }

                this.checkGravityWarp(serverLevel);

                float previousDistance = this.traveledDistance();
                // Example: at speed 6 with a 100-block range, the distance steps 6, 12 … 96, then
                // 100. After that nextDistance equals previousDistance, and no further cutting or
                // moving happens.
                float nextDistance = Math.min(this.maxDistance(), previousDistance + this.speed());
                if (nextDistance > previousDistance) {
                    // A final slash runs every lane of the blade through Slash Adaptation;
                    // if any lane is stopped, the slash ends here.
                    if (this.isFinalSlash() && this.owner(serverLevel) instanceof ServerPlayer caster) {
                        // Seventeen lanes one block apart along bladeUp, measured from slashOrigin
                        // without the warp offset. Any non-null stop point ends the slash before
                        // it cuts or damages anything this tick.
                        for (int lane = -8; lane <= 8; lane++) {
                            Vec3 offset = this.bladeUp().scale(lane);
                            Vec3 stoppedAt = CloverSlashAdaptation.cut(caster,
                                    this.slashOrigin.add(this.direction().scale(previousDistance)).add(offset),
                                    this.slashOrigin.add(this.direction().scale(nextDistance)).add(offset),
                                    this.baseDamage() * this.damageMultiplier());
                            if (stoppedAt != null) {
                                this.discard();
                                return;
                            }
                        }
                    }
                    this.cutAndDamage(serverLevel, previousDistance, nextDistance);
                    this.entityData.set(TRAVELED, nextDistance);
                    // The entity sits at the leading point of the blade's base line, including any
                    // gravity bend, so its position tracks the tip.
                    Vec3 end = this.slashOrigin.add(this.direction().scale(nextDistance))
                            .add(this.gravityWarpOffset(nextDistance));
                    this.setPos(end.x, end.y, end.z);
                    this.spawnTravelEffects(serverLevel, end);
                }

                // One delayed explosion sound on tick 5, at the middle edge at most 30 blocks
                // along the slash.
                if (this.tickCount == 5) {
                    this.playDelayedImpact(serverLevel);
                }

                // Lingering scar effects start after the blade stops forming and run every fourth
                // tick; for Equinox they stop at the 110-tick finale. Infinite Slash Equinox style
                // slashes, which include final slashes, and Demon Slasher style slashes never get
                // them.
                if (!this.isInfiniteSlashEquinox() && !this.isDemonSlasherCut()
                        && this.tickCount > this.formationTicks() && (this.tickCount & 3) == 0
                        && (!this.isEquinox() || this.tickCount < EQUINOX_FINALE_START_TICKS)) {
                    this.spawnLingeringScarEffects(serverLevel);
                }

                if (this.isEquinox() && this.tickCount == EQUINOX_FINALE_START_TICKS) {
                    this.playEquinoxFinale(serverLevel);
                }
                if (this.isEquinox() && this.tickCount >= EQUINOX_FINALE_START_TICKS
                        && this.tickCount < EQUINOX_FINALE_END_TICKS && (this.tickCount & 1) == 0) {
                    this.spawnEquinoxFinaleParticles(serverLevel);
                }
                // Three bolts open the finale, then two fall at tick 125 and two at tick 135.
                if (this.isEquinox() && (this.tickCount == EQUINOX_FINALE_START_TICKS
                        || this.tickCount == 125 || this.tickCount == 135)) {
                    this.spawnEquinoxVisualLightning(serverLevel, this.tickCount == EQUINOX_FINALE_START_TICKS ? 3 : 2);
                }

                // Lifetime counts ticks, so it scales with DURATION_MULTIPLIER; for ordinary
                // slashes it does not depend on speed.
                if (this.tickCount >= this.lifetimeTicks()) {
                    this.discard();
                }
            }
        }
    }

    /**
     * Carries grounded entities up and back down with the lifted terrain. An entity is captured
     * the first time it is seen on the ground inside the half-disc, and its Y at that moment is
     * kept. Each tick it is placed at that Y plus the current lift. Example: at visual age 16 the
     * curve is read at 20, smoothStep(0.5) = 0.5, so a captured entity sits 2.5 blocks up.
     */
    private void moveEquinoxTerrainEntities(ServerLevel level) {
        if (level.dimension().equals(CloverDungeon.DIMENSION)) {
            // No terrain lift inside the dungeon dimension.
            this.liftedEntities.clear();
            return;
        }

        // Lift age is one behind tickCount and never negative.
        int visualAge = Math.max(0, this.tickCount - 1);
        if (visualAge > EQUINOX_TERRAIN_RETURN_TICKS) {
            this.liftedEntities.clear();
            return;
        }

        float displayedLift = equinoxLiftProgress(visualAge + EQUINOX_ENTITY_LIFT_LEAD_TICKS) * EQUINOX_LIFT_HEIGHT;
        Vec3 direction = this.direction();
        Vec3 horizontalDirection = new Vec3(direction.x, 0.0D, direction.z);
        if (horizontalDirection.lengthSqr() < 1.0E-6D) {
            horizontalDirection = new Vec3(0.0D, 0.0D, 1.0D);
        }
        horizontalDirection = horizontalDirection.normalize();
        Vec3 rightSide = new Vec3(-horizontalDirection.z, 0.0D, horizontalDirection.x);
        Vec3 liftOrigin = this.slashOrigin.add(this.bladeUp().scale(7.5D)).add(rightSide.scale(EQUINOX_LIFT_SIDE_OFFSET));
        // The box spans the whole build height and a square around the lift centre widened by the
        // side offset; insideEquinoxLift trims it to the half-disc.
        AABB searchBox = new AABB(liftOrigin.x - EQUINOX_LIFT_RADIUS - EQUINOX_LIFT_SIDE_OFFSET,
                level.getMinBuildHeight(), liftOrigin.z - EQUINOX_LIFT_RADIUS - EQUINOX_LIFT_SIDE_OFFSET,
                liftOrigin.x + EQUINOX_LIFT_RADIUS + EQUINOX_LIFT_SIDE_OFFSET,
                level.getMaxBuildHeight(), liftOrigin.z + EQUINOX_LIFT_RADIUS + EQUINOX_LIFT_SIDE_OFFSET);
        Set<UUID> visited = new HashSet<>();
        for (Entity target : level.getEntities(this, searchBox, entity -> entity.isAlive()
                && !entity.isSpectator() && !entity.isPassenger())) {
            UUID targetId = target.getUUID();
            visited.add(targetId);
            if (!insideEquinoxLift(target.position(), liftOrigin, rightSide)) {
                this.liftedEntities.remove(targetId);
                continue;
            }

            LiftedEntityState state = this.liftedEntities.get(targetId);
            // Only entities on the ground when first seen are captured. After that, their stored
            // entry keeps them moving whatever their ground state.
            if (state == null && target.onGround()) {
                state = new LiftedEntityState(target.getY());
                this.liftedEntities.put(targetId, state);
            }
            if (state != null) {
                moveWithEquinoxTerrain(target, state.baseY + displayedLift);
            }
        }
        // Entries for entities not found this tick, because they died, left the box or became
        // passengers, are dropped.
        this.liftedEntities.keySet().removeIf(targetId -> !visited.contains(targetId));
        if (visualAge >= EQUINOX_TERRAIN_RETURN_TICKS) {
            this.liftedEntities.clear();
        }
    }

    /**
     * Horizontal test only: the point must lie on the non-negative side of rightSide and within 64
     * blocks of the centre. Example: with the centre at x = 0, z = 0 and rightSide (-1,0,0), an
     * entity at x = -10, z = 5 has side 10 and squared distance 125, so it is inside; one at x =
     * 10, z = 5 is not.
     */
    private static boolean insideEquinoxLift(Vec3 position, Vec3 origin, Vec3 rightSide) {
        double relativeX = position.x - origin.x;
        double relativeZ = position.z - origin.z;
        double side = relativeX * rightSide.x + relativeZ * rightSide.z;
        double horizontalDistanceSquared = relativeX * relativeX + relativeZ * relativeZ;
        return side >= 0.0D && horizontalDistanceSquared <= EQUINOX_LIFT_RADIUS * EQUINOX_LIFT_RADIUS;
    }

    private static void moveWithEquinoxTerrain(Entity target, double y) {
        double x = target.getX();
        double z = target.getZ();
        if (target instanceof ServerPlayer player) {
            // Players are moved by a teleport so their client follows the new height.
            player.connection.teleport(x, y, z, player.getYRot(), player.getXRot());
        } else {
            target.setPos(x, y, z);
        }
        // Vertical motion is cancelled, and ground state and fall distance are reset so riding the
        // lift builds up no fall distance. The impulse flags mark the changed motion for sending.
        Vec3 motion = target.getDeltaMovement();
        target.setDeltaMovement(motion.x, 0.0D, motion.z);
        target.setOnGround(true);
        target.fallDistance = 0.0F;
        target.hasImpulse = true;
        if (target instanceof LivingEntity livingTarget) {
            livingTarget.hurtMarked = true;
        }
    }

    /**
     * Piecewise curve over 100 ticks: a smooth rise over 0 to 40, full height from 40 to 60, a
     * smooth fall from 60 to 100, and zero outside. Example: age 70 gives 1 - smoothStep(0.25) = 1
     * - 0.15625 = 0.84375.
     */
    private static float equinoxLiftProgress(float age) {
        if (age < 0.0F || age >= EQUINOX_TERRAIN_RETURN_TICKS) {
            return 0.0F;
        }
        if (age < 40.0F) {
            return smoothStep(age / 40.0F);
        }
        if (age < 60.0F) {
            return 1.0F;
        }
        return 1.0F - smoothStep((age - 60.0F) / 40.0F);
    }

    /**
     * Cubic 3v² - 2v³ on the clamped value, flat at both ends, so the lift starts and stops
     * gently.
     */
    private static float smoothStep(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Takes the pending config once; when it is absent, a player within 4 blocks supplies a
     * default aimed config. The mana-method modifiers may re-aim the direction from the middle
     * edge, and bladeUp is then recomputed to stay perpendicular. All state later ticks and
     * clients need is written to synced data, INITIALIZED last. The entity is then placed at the
     * origin, and opening sounds and a flash play at the middle edge.
     */
    private void initialize(ServerLevel level) {
        SpawnConfig config = this.pendingSpawnConfig;
        this.pendingSpawnConfig = null;
        if (config == null) {
            Player nearest = level.getNearestPlayer(this, 4.0D);
            if (nearest != null) {
                config = spawnConfig(nearest, 1.0F, false, false, 1.0F);
            }
        }

        if (config != null) {
            Vec3 releaseOrigin = config.origin().add(config.bladeUp().scale(7.5D));
            Vec3 direction = this.manaMethodModifiers.aimedDirection(level, releaseOrigin, config.direction());
            Vec3 bladeUp = redirectedBladeUp(direction, config.bladeUp());
            this.slashOrigin = config.origin();
            this.entityData.set(DIRECTION_X, (float) direction.x);
            this.entityData.set(DIRECTION_Y, (float) direction.y);
            this.entityData.set(DIRECTION_Z, (float) direction.z);
            this.entityData.set(BLADE_UP_X, (float) bladeUp.x);
            this.entityData.set(BLADE_UP_Y, (float) bladeUp.y);
            this.entityData.set(BLADE_UP_Z, (float) bladeUp.z);
            // The synced origin mirrors slashOrigin in float precision for rendering through
            // visualOrigin.
            this.entityData.set(ORIGIN_X, (float) config.origin().x);
            this.entityData.set(ORIGIN_Y, (float) config.origin().y);
            this.entityData.set(ORIGIN_Z, (float) config.origin().z);
            this.entityData.set(DAMAGE_MULTIPLIER, config.damageMultiplier());
            this.entityData.set(SPEED_MULTIPLIER, config.speedMultiplier());
            this.entityData.set(INFINITE_SLASH, this.pendingInfiniteSlash);
            this.entityData.set(FINAL_SLASH, this.pendingFinalSlash);
            this.entityData.set(VISUAL_SCALE, config.visualScale() * this.manaMethodModifiers.visualScale());
            this.entityData.set(DURATION_MULTIPLIER, this.manaMethodModifiers.durationMultiplier());
            this.entityData.set(OWNER_UUID, Optional.of(config.ownerUuid()));
            this.entityData.set(EQUINOX, config.equinox());
            this.entityData.set(INFINITE_SLASH_EQUINOX, config.infiniteSlashEquinox());
            this.entityData.set(DEMON_SLASHER_CUT, config.demonSlasherCut());
            this.entityData.set(TRAVELED, 0.0F);
            this.entityData.set(INITIALIZED, true);
            this.setPos(this.slashOrigin.x, this.slashOrigin.y, this.slashOrigin.z);
            // Yaw is atan2(-x, z) converted from radians to degrees, so a +Z direction faces yaw
            // 0.
            this.setYRot((float) (Mth.atan2(-direction.x, direction.z) * 57.2957763671875D));

            Vec3 cut = this.slashOrigin.add(bladeUp.scale(7.5D));
            level.playSound(null, cut.x, cut.y, cut.z, net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 3.2F, this.isDemonSlasherCut() ? 0.86F : 0.42F);
            level.playSound(null, cut.x, cut.y, cut.z, this.isDemonSlasherCut() ? net.minecraft.sounds.SoundEvents.WITHER_SHOOT : net.minecraft.sounds.SoundEvents.WITHER_BREAK_BLOCK, SoundSource.PLAYERS, 2.2F, this.isDemonSlasherCut() ? 1.28F : 0.62F);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH, cut.x, cut.y, cut.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            if (config.equinox()) {
                CloverEquinoxServerEffects.broadcastFire(level, config.ownerUuid(), cut, direction);
            }
        }
    }

    /**
     * A straight slash cuts the step as one segment. A warped slash is cut in half-block pieces,
     * each with slashOrigin shifted by the bend at the piece's midpoint, so the box and per-block
     * projections follow the curve. The finally block restores the straight origin even if a piece
     * throws. Example: a 6-block step becomes 12 pieces.
     */
    private void cutAndDamage(ServerLevel level, float startDistance, float endDistance) {
        if (!this.gravityWarped()) {
            this.cutAndDamageSegment(level, startDistance, endDistance);
            return;
        }

        Vec3 straightLineOrigin = this.slashOrigin;
        try {
            for (float d = startDistance; d < endDistance; d += 0.5F) {
                float next = Math.min(endDistance, d + 0.5F);
                this.slashOrigin = straightLineOrigin.add(this.gravityWarpOffset((d + next) * 0.5F));
                this.cutAndDamageSegment(level, d, next);
            }
        } finally {
            this.slashOrigin = straightLineOrigin;
        }
    }

    /**
     * Cuts blocks first, then walls, then damages each eligible living entity in the segment's
     * box, once per slash.
     */
    private void cutAndDamageSegment(ServerLevel level, float startDistance, float endDistance) {
        Vec3 direction = this.direction();
        Vec3 start = this.slashOrigin.add(direction.scale(startDistance));
        Vec3 end = this.slashOrigin.add(direction.scale(endDistance));
        Vec3 up = this.bladeUp();
        // Demon Slasher style slashes use the flat band -0.5 to 15.5; the others take the rift's
        // extremes over the step. Both are then scaled about 7.5. Example: at visual scale 0.5,
        // -0.5..15.5 becomes 3.5..11.5.
        RiftVerticalBounds bounds = this.isDemonSlasherCut()
                ? new RiftVerticalBounds(-0.5F, 15.5F)
                : this.riftVerticalBounds(startDistance, endDistance);
        bounds = this.scaledVerticalBounds(bounds);

        this.cutSweptVolume(level, startDistance, endDistance, direction, up, start, end, bounds);
        Vec3 startBottom = start.add(up.scale(bounds.bottom()));
        Vec3 startTop = start.add(up.scale(bounds.top()));
        Vec3 endBottom = end.add(up.scale(bounds.bottom()));
        Vec3 endTop = end.add(up.scale(bounds.top()));

        // The hull of the four corners is grown by the cut radius plus 0.35, so entities touching
        // the blade's thickness are caught.
        AABB entityBox = bounds(startBottom, startTop, endBottom, endTop).inflate(this.cutRadius() + 0.35D);
        Entity caster = this.owner(level);
        Vec3 middleEdge = up.scale(7.5D);
        // Demon Slasher Cut and Infinite Slash Equinox cut any wall; the ordinary
        // slashes only cut the jester wall.
        if (this.isDemonSlasherCut() || this.isInfiniteSlashEquinox()) {
            CloverKingdom.cutWall(level, this.ownerUuid().orElse(null), start.add(middleEdge), end.add(middleEdge));
        } else {
            CloverKingdom.cutJesterWall(level, this.ownerUuid().orElse(null), start.add(middleEdge), end.add(middleEdge));
        }
        // The filter applies only to non-final Demon Slasher and Infinite Slash Equinox slashes
        // cast by a player; a null filter owner lets every candidate through.
        ServerPlayer filterOwner = caster instanceof ServerPlayer serverPlayer
                && !this.isFinalSlash() && (this.isDemonSlasherCut() || this.isInfiniteSlashEquinox())
                ? serverPlayer : null;
        UUID blackCocoonOwner = this.ownerUuid().orElse(null);
        // Candidates exclude the blade and its owner and must pass the black cocoon check for this
        // owner. A final slash also spares anything the owner counts as friendly, and it hits
        // nothing when the owner is not a loaded living entity.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, entityBox,
                candidate -> candidate.isAlive() && candidate != this && candidate != caster
                        && (!this.isFinalSlash() || caster instanceof LivingEntity livingCaster
                                && !CloverBlackCrescentHandler.friendly(livingCaster, candidate))
                        && (filterOwner == null || CloverDemonSlasherFilterData.canCutLiving(filterOwner, candidate))
                        && CloverBlackCocoonServerHandler.canSpellHit(candidate, blackCocoonOwner))) {
            // Adding to the set before dealing damage means a target is tried only once per slash,
            // even when the hit is blocked.
            if (this.damagedEntities.add(target.getUUID())) {
                // Final slashes and non-player owners deal indirect magic damage, a player owner
                // deals player-attack damage, and a dark-damage mark replaces either one.
                DamageSource source = this.isFinalSlash()
                        ? level.damageSources().indirectMagic(this, caster)
                        : caster instanceof Player player
                        ? level.damageSources().playerAttack(player)
                        : caster instanceof AstaEntity
                        ? level.damageSources().indirectMagic(this, caster)
                        : level.damageSources().indirectMagic(this, caster);
                // Health plus absorption before the hit, so the XP below counts only what was
                // actually lost, never a negative amount.
                float healthBefore = target.getHealth() + target.getAbsorptionAmount();
                if (CloverDarkDamage.marked(this)) {
                    source = CloverDarkDamage.source(this, caster);
                }
                boolean damaged = CloverSilverShields.hurtPiercing(target, source, CloverDarkDamage.hitAmount(this, target,
                        this.baseDamage() * this.damageMultiplier(), false));
                // A dark-marked slash that failed to damage skips slowness, knockback and the
                // explosion for that target.
                if (!damaged && CloverDarkDamage.marked(this)) {
                    continue;
                }
                CloverTitleFeats.reflectedHit(this, target, damaged);
                if (damaged && caster instanceof ServerPlayer serverCaster) {
                    float damage = Math.max(0.0F, healthBefore - target.getHealth() - target.getAbsorptionAmount());
                    CloverSpellProgressionData.addDamageXp(serverCaster, this.masterySpellName(), damage);
                }
                // Slowness lasts 8 ticks at amplifier 6 with no particles or icon. Motion keeps
                // 15% of its old value and gains 1.15 along the slash plus 0.24 along bladeUp.
                MobEffectInstance slowness = new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 8, 6, false, false, false);
                target.addEffect(slowness);
                target.setDeltaMovement(target.getDeltaMovement().scale(0.15D).add(direction.scale(1.15D)).add(up.scale(0.24D)));
                target.hurtMarked = true;
                this.triggerManaMethodExplosion(level, target.getBoundingBox().getCenter());
            }
        }
    }

    /**
     * Breaks blocks inside the blade's swept slab for this step. Candidates come from the hull of
     * the step's eight corners, grown by 0.87. Each candidate's centre is projected onto the
     * direction, bladeUp and side axes relative to slashOrigin, and the block is kept if it lies
     * within the step, the local vertical band and the side radius.
     */
    private void cutSweptVolume(ServerLevel level, float startDistance, float endDistance, Vec3 direction, Vec3 up, Vec3 start, Vec3 end, RiftVerticalBounds startBounds) {
        Entity caster = this.owner(level);
        // Slashes owned by Asta never cut terrain.
        if (caster instanceof AstaEntity) {
            return;
        }
        // Non-final Demon Slasher and Infinite Slash Equinox slashes leave terrain untouched when
        // CloverDemonSlasherFilterData.enabled reports false for option 64 of the owning player.
        if (caster instanceof ServerPlayer serverPlayer && !this.isFinalSlash() && (this.isDemonSlasherCut() || this.isInfiniteSlashEquinox()) && !CloverDemonSlasherFilterData.enabled(serverPlayer, 64)) {
            return;
        }

        Vec3 side = direction.cross(up).normalize();
        float radius = this.cutRadius();
        Vec3 sideOffset = side.scale(radius);
        Vec3 startBottom = start.add(up.scale(startBounds.bottom()));
        Vec3 startTop = start.add(up.scale(startBounds.top()));
        Vec3 endBottom = end.add(up.scale(startBounds.bottom()));
        Vec3 endTop = end.add(up.scale(startBounds.top()));
        AABB sweptBox = bounds(
                startBottom.subtract(sideOffset), startBottom.add(sideOffset),
                startTop.subtract(sideOffset), startTop.add(sideOffset),
                endBottom.subtract(sideOffset), endBottom.add(sideOffset),
                endTop.subtract(sideOffset), endTop.add(sideOffset)).inflate(0.87D);

        // Half-extent of a unit cube projected on each axis. It widens each test, so a block
        // counts when its projection overlaps the slab, not only when its centre is inside.
        double alongSlop = blockProjectionRadius(direction);
        double upSlop = blockProjectionRadius(up);
        double sideSlop = blockProjectionRadius(side);
        int minX = Mth.floor(sweptBox.minX);
        int maxX = Mth.floor(sweptBox.maxX);
        // Y is clamped to the buildable range; X and Z come straight from the box.
        int minY = Math.max(level.getMinBuildHeight(), Mth.floor(sweptBox.minY));
        int maxY = Math.min(level.getMaxBuildHeight() - 1, Mth.floor(sweptBox.maxY));
        int minZ = Mth.floor(sweptBox.minZ);
        int maxZ = Mth.floor(sweptBox.maxZ);
        int debrisBudget = 22;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Vec3 blockCenter = new Vec3(x + 0.5D, y + 0.5D, z + 0.5D);
                    Vec3 relative = blockCenter.subtract(this.slashOrigin);
                    double alongDistance = relative.dot(direction);
                    double upOffset = relative.dot(up);
                    double sideOffsetDistance = relative.dot(side);
                    // The band is read at the block's own along-distance, clamped to
                    // 0..maxDistance. It is widened to at least 4.5..10.5 and scaled about the
                    // middle edge like the entity band.
                    float localAlong = Mth.clamp((float) alongDistance, 0.0F, this.maxDistance());
                    double scalableBottom = Math.min(riftBottomAtDistance(localAlong, localAlong), 4.5F);
                    double scalableTop = Math.max(riftTopAtDistance(localAlong, localAlong), 10.5F);
                    double localBottom = this.scaledVerticalOffset(scalableBottom);
                    double localTop = this.scaledVerticalOffset(scalableTop);
                    if (!(alongDistance < (double) startDistance - alongSlop)
                            && !(alongDistance > (double) endDistance + alongSlop)
                            && !(upOffset < localBottom - upSlop)
                            && !(upOffset > localTop + upSlop)
                            && !(Math.abs(sideOffsetDistance) > (double) radius + sideSlop)) {
                        pos.set(x, y, z);
                        // Each position is tested once per slash. Air, wither-immune, unbreakable
                        // and protected arena blocks stay in the set and are not retried.
                        if (this.cutBlocks.add(pos.asLong())) {
                            BlockState state = level.getBlockState(pos);
                            if (!state.isAir() && !state.is(BlockTags.WITHER_IMMUNE) && !(state.getDestroySpeed(level, pos) < 0.0F) && !CloverEntranceExamServerHandler.isProtectedArenaBlock(level, pos)) {
                                // Only a successful destroy can trigger the once-per-slash
                                // explosion or debris. Debris is limited to 22 bursts per call,
                                // each with a 38% chance.
                                if (CloverSpellTerrain.destroy(level, pos, false, caster)) {
                                    this.triggerManaMethodExplosion(level, new Vec3(x + 0.5D, y + 0.5D, z + 0.5D));
                                    if (debrisBudget > 0 && level.getRandom().nextFloat() < 0.38F) {
                                        level.sendParticles(new BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK, state), x + 0.5D, y + 0.5D, z + 0.5D, 3, 0.28D, 0.28D, 0.28D, 0.12D);
                                        --debrisBudget;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Example: (0,0,1) gives 0.5, and a diagonal (0.707,0,0.707) gives about 0.707.
     */
    private static double blockProjectionRadius(Vec3 axis) {
        return (Math.abs(axis.x) + Math.abs(axis.y) + Math.abs(axis.z)) * 0.5D;
    }

    /**
     * Side half-width is 1 block for ordinary slashes and 0.125 for Demon Slasher style ones,
     * times visualScale(); a 0.6-scale Demon Slasher cut reaches 0.075 to each side.
     */
    private float cutRadius() {
        return (this.isDemonSlasherCut() ? DEMON_SLASHER_CUT_RADIUS : (float) CUT_RADIUS) * this.visualScale();
    }

    private RiftVerticalBounds scaledVerticalBounds(RiftVerticalBounds bounds) {
        return new RiftVerticalBounds((float) this.scaledVerticalOffset(bounds.bottom()),
                (float) this.scaledVerticalOffset(bounds.top()));
    }

    /**
     * Scales an offset about the middle edge so the blade grows or shrinks around its centre line.
     * Example: offset 15.5 at scale 2 becomes 7.5 + 8 × 2 = 23.5.
     */
    private double scaledVerticalOffset(double offset) {
        return CUT_CENTER_OFFSET + (offset - CUT_CENTER_OFFSET) * this.visualScale();
    }

    /**
     * Fires on the first destroyed block or first struck entity, only when the modifiers have a
     * positive radius, and never again for this slash.
     */
    private void triggerManaMethodExplosion(ServerLevel level, Vec3 position) {
        if (this.manaMethodExploded || this.manaMethodModifiers.explosionRadius() <= 0.0F) {
            return;
        }
        this.manaMethodExploded = true;
        this.manaMethodModifiers.explode(level, this, this.ownerUuid().orElse(null), position);
    }

    /**
     * Computes (d × u) × d, which removes the part of the old up vector along the new direction.
     * If the direction is unchanged and u was already perpendicular, the result is u itself. For
     * parallel inputs the side axis falls back to world up, then to +X.
     */
    private static Vec3 redirectedBladeUp(Vec3 direction, Vec3 previousBladeUp) {
        Vec3 side = direction.cross(previousBladeUp);
        if (side.lengthSqr() < 1.0E-6D) {
            side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        }
        if (side.lengthSqr() < 1.0E-6D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }

        return side.normalize().cross(direction).normalize();
    }

    /**
     * Shorthand that uses one distance for both the body and the edge, and the default 100-block
     * range.
     */
    public static float riftTopAt(float distance) {
        return riftTopAt(distance, distance);
    }

    public static float riftTopAt(float bodyDistance, float spiralDistance) {
        return riftTopAt(bodyDistance, spiralDistance, MAX_DISTANCE);
    }

    /**
     * Top edge offset along bladeUp. It adds a slow wiggle of up to about ±1.17, shared with the
     * bottom edge, to the 7.5 middle edge, then the 5.2 ± 0.35 breathing half-height and the
     * jagged edge, both scaled by the taper. The result depends only on its arguments, so server
     * cutting and client drawing agree.
     */
    public static float riftTopAt(float bodyDistance, float spiralDistance, float maxDistance) {
        float taper = riftTaper(bodyDistance, maxDistance);
        float wiggle = Mth.sin(bodyDistance * 0.075F) * 0.72F + Mth.sin(bodyDistance * 0.031F + 1.7F) * 0.45F;
        float heightBreath = RIFT_CORE_HALF_HEIGHT + Mth.sin(bodyDistance * 0.09F + 0.8F) * 0.35F;
        float top = CUT_CENTER_OFFSET + wiggle + heightBreath * taper;
        return top + animeEdge(spiralDistance, 0.0F, 15.5F, 17.31F) * taper;
    }

    public static float riftBottomAt(float distance) {
        return riftBottomAt(distance, distance);
    }

    public static float riftBottomAt(float bodyDistance, float spiralDistance) {
        return riftBottomAt(bodyDistance, spiralDistance, MAX_DISTANCE);
    }

    /**
     * Mirror of riftTopAt, but the edge is shifted by 6, uses 19-block segments and a different
     * seed, and is scaled by 0.78, so the lower edge does not copy the upper one.
     */
    public static float riftBottomAt(float bodyDistance, float spiralDistance, float maxDistance) {
        float taper = riftTaper(bodyDistance, maxDistance);
        float wiggle = Mth.sin(bodyDistance * 0.075F) * 0.72F + Mth.sin(bodyDistance * 0.031F + 1.7F) * 0.45F;
        float heightBreath = RIFT_CORE_HALF_HEIGHT + Mth.sin(bodyDistance * 0.09F + 0.8F) * 0.35F;
        float bottom = CUT_CENTER_OFFSET + wiggle - heightBreath * taper;
        return bottom - animeEdge(spiralDistance, 6.0F, 19.0F, 53.77F) * 0.78F * taper;
    }

    public static float erosionFront(float initialAge) {
        return erosionFront(initialAge, MAX_DISTANCE);
    }

    /**
     * Distance the erosion has eaten through: zero until tick 135, then 8 blocks per tick, capped
     * at maxDistance + 14. Example: age 140 gives 40; at age 160 the raw 200 is capped at 114 for
     * a 100-block slash.
     */
    public static float erosionFront(float initialAge, float maxDistance) {
        return Mth.clamp((initialAge - (float) EROSION_START_TICKS) * EROSION_SPEED, 0.0F, maxDistance + 14.0F);
    }

    /**
     * Envelope of the rift over a step, sampled every quarter block plus the end point, then
     * widened to at least 4.5..10.5 so the core around the middle edge is always included.
     */
    private RiftVerticalBounds riftVerticalBounds(float startDistance, float endDistance) {
        float bottom = Float.POSITIVE_INFINITY;
        float top = Float.NEGATIVE_INFINITY;
        for (float distance = startDistance; distance < endDistance; distance += 0.25F) {
            bottom = Math.min(bottom, riftBottomAtDistance(distance, distance));
            top = Math.max(top, riftTopAtDistance(distance, distance));
        }
        bottom = Math.min(bottom, riftBottomAtDistance(endDistance, endDistance));
        top = Math.max(top, riftTopAtDistance(endDistance, endDistance));
        bottom = Math.min(bottom, 4.5F);
        top = Math.max(top, 10.5F);
        return new RiftVerticalBounds(bottom, top);
    }

    /**
     * Shrinks the rift near both ends: from 0.36 at the origin up to full height by 2.5 blocks,
     * and down to 0.12 over the last 5 blocks. Example: with a 100-block range, distance 1 gives
     * 0.4 and distance 98 gives min(1, 0.4) = 0.4.
     */
    private static float riftTaper(float distance, float maxDistance) {
        float fromOrigin = Mth.clamp(distance / 2.5F, 0.36F, 1.0F);
        float nearTip = Mth.clamp((maxDistance - distance) / 5.0F, 0.12F, 1.0F);
        return Math.min(fromOrigin, nearTip);
    }

    /**
     * Sawtooth edge repeating every jagCount blocks. Within a segment it rises from 0.8 to upSpike
     * over the first 20%, drops to -downSpike by 52%, climbs to secondUp by 74% and returns to 0.8
     * at the end, so segments join without jumps. Per-segment heights come from jagged: upSpike
     * from 8.5 to under 16, downSpike from 3.4 to under 5.6, and secondUp from 52% to under 80% of
     * upSpike.
     */
    private static float animeEdge(float distance, float phase, float jagCount, float seed) {
        float spiralPosition = distance + phase;
        int segment = Mth.floor(spiralPosition / jagCount);
        float inSegment = Mth.frac(spiralPosition / jagCount);
        float roughness = 0.2F;
        float upSpike = 8.5F + jagged((float) segment, seed) * 7.5F;
        float secondUp = upSpike * (0.52F + jagged((float) segment, seed + 9.17F) * 0.28F);
        float downSpike = 3.4F + jagged((float) segment, seed + 21.43F) * 2.2F;

        if (inSegment < roughness) {
            return Mth.lerp(inSegment / roughness, 0.8F, upSpike);
        } else if (inSegment < 0.52F) {
            return Mth.lerp((inSegment - roughness) / 0.32F, upSpike, -downSpike);
        } else if (inSegment < 0.74F) {
            return Mth.lerp((inSegment - 0.52F) / 0.22F, -downSpike, secondUp);
        } else {
            return Mth.lerp((inSegment - 0.74F) / 0.26F, secondUp, 0.8F);
        }
    }

    /**
     * Repeatable value in [0, 1) from the fractional part of a scaled sine; the same segment and
     * seed always give the same result.
     */
    private static float jagged(float value, float seed) {
        return Mth.frac(Mth.sin(value * 12.9898F + seed) * 43758.547F);
    }

    /**
     * Particles at the blade's new leading point on each step. Final slashes get 12 green points
     * from -5.5 to 32.5 along bladeUp, matching their fixed band. Demon Slasher style slashes get
     * red dust and crits. Others get 9 ink particles scattered through the local band and one
     * block to either side, plus a sweep at the middle edge.
     */
    private void spawnTravelEffects(ServerLevel level, Vec3 end) {
        if (this.isFinalSlash()) {
            DustParticleOptions green = new DustParticleOptions(new Vector3f(0.35F, 1.0F, 0.12F), 1.5F);
            for (int i = 0; i < 12; i++) {
                Vec3 point = end.add(this.bladeUp().scale(-5.5D + 38.0D * i / 11.0D));
                level.sendParticles(green, point.x, point.y, point.z, 1, 0.08D, 0.16D, 0.08D, 0.01D);
            }
        } else if (this.isDemonSlasherCut()) {
            spawnDemonSlasherCutEffects(level, end);
        } else {
            Vec3 up = this.bladeUp();
            Vec3 side = this.direction().cross(up).normalize();
            float localBottom = riftBottomAtDistance(this.traveledDistance(), this.traveledDistance());
            float localTop = riftTopAtDistance(this.traveledDistance(), this.traveledDistance());
            for (int i = 0; i < 9; i++) {
                double upDelta = Mth.lerp(level.getRandom().nextDouble(), localBottom, localTop);
                double sideDelta = (level.getRandom().nextDouble() * 2.0D - 1.0D) * (double) CUT_RADIUS;
                Vec3 point = end.add(up.scale(upDelta)).add(side.scale(sideDelta));
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SQUID_INK, point.x, point.y, point.z, 1, 0.08D, 0.16D, 0.08D, 0.025D);
            }

            Vec3 cutCenter = end.add(up.scale((double) CUT_CENTER_OFFSET));
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK, cutCenter.x, cutCenter.y, cutCenter.z, 2, 0.28D, 0.45D, 0.28D, 0.0D);
        }
    }

    /**
     * Infinite Slash carries the Demon Slasher flag and returns here with no particles. Otherwise
     * 12 points within ±8 of the middle edge alternate red dust and crits.
     */
    private void spawnDemonSlasherCutEffects(ServerLevel level, Vec3 end) {
        if (this.isInfiniteSlash()) {
            return;
        }
        Vec3 up = this.bladeUp();
        Vec3 side = this.direction().cross(up).normalize();
        for (int i = 0; i < 12; i++) {
            double upDelta = (level.getRandom().nextDouble() * 2.0D - 1.0D) * 8.0D;
            double sideDelta = (level.getRandom().nextDouble() * 2.0D - 1.0D) * (double) DEMON_SLASHER_CUT_RADIUS;
            Vec3 point = end.add(up.scale(CUT_CENTER_OFFSET + upDelta)).add(side.scale(sideDelta));
            level.sendParticles((i & 1) == 0 ? DEMON_SLASHER_RED_DUST : net.minecraft.core.particles.ParticleTypes.CRIT, point.x, point.y, point.z, 1, 0.02D, 0.02D, 0.02D, 0.01D);
        }

        Vec3 cutCenter = end.add(up.scale((double) CUT_CENTER_OFFSET));
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK, cutCenter.x, cutCenter.y, cutCenter.z, 2, 0.35D, 0.35D, 0.35D, 0.0D);
    }

    private void playDelayedImpact(ServerLevel level) {
        Vec3 impact = this.slashOrigin.add(this.direction().scale(Math.min(30.0F, this.traveledDistance()))).add(this.bladeUp().scale((double) CUT_CENTER_OFFSET));
        level.playSound(null, impact.x, impact.y, impact.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 2.5F, 0.48F);
    }

    /**
     * The finale sits at the middle edge at most 60 blocks along the slash; the shake radius is
     * 2.5 times the lift radius, 160 blocks.
     */
    private void playEquinoxFinale(ServerLevel level) {
        Vec3 impact = this.slashOrigin.add(this.direction().scale(Math.min(60.0F, this.traveledDistance()))).add(this.bladeUp().scale((double) CUT_CENTER_OFFSET));
        CloverMagicServerHandler.sendSpellScreenShake(level, impact, EQUINOX_LIFT_RADIUS * 2.5F, 24, 1.5F, 8);
        level.playSound(null, impact.x, impact.y, impact.z, net.minecraft.sounds.SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 4.0F, 0.55F);
        level.playSound(null, impact.x, impact.y, impact.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 2.8F, 0.34F);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION, impact.x, impact.y, impact.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    // Finale bursts around the caster and along the scar.
    private void spawnEquinoxFinaleParticles(ServerLevel level) {
        // Five bursts fall in a ring 3 to 10 blocks around the caster, 0.2 to 5.8 blocks up.
        // Flashes appear where tickCount + i is a multiple of 4, and an explosion appears on ticks
        // divisible by 10, which are 110, 120 and 130 within the finale.
        Vec3 center = this.equinoxCasterCenter(level);
        Vec3 direction = this.direction();
        Vec3 up = this.bladeUp();
        Vec3 side = direction.cross(up).normalize();
        for (int i = 0; i < 5; i++) {
            double theta = level.getRandom().nextDouble() * 6.2831854820251465D;
            double radius = 3.0D + level.getRandom().nextDouble() * 7.0D;
            Vec3 point = center.add(Math.cos(theta) * radius,
                    0.2D + level.getRandom().nextDouble() * 5.6D,
                    Math.sin(theta) * radius);
            if (((this.tickCount + i) % 4) == 0) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK,
                    point.x, point.y, point.z, 1, 0.2D, 0.2D, 0.2D, 0.0D);
            if (i == 0 && (this.tickCount % 10) == 0) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                        point.x, point.y, point.z, 1, 0.08D, 0.08D, 0.08D, 0.0D);
            }
        }
        // Four points fall along the scar, from 5 blocks out to 5 plus the smaller of 100 and the
        // travelled distance. They sit 8 below to 24 above the origin along bladeUp and spread
        // sideways with a 7-block standard deviation.
        for (int i = 0; i < 4; i++) {
            double along = 5.0D + level.getRandom().nextDouble()
                    * Math.min((double) MAX_DISTANCE, this.traveledDistance());
            Vec3 point = this.slashOrigin.add(direction.scale(along))
                    .add(up.scale(level.getRandom().nextDouble() * 32.0D - 8.0D))
                    .add(side.scale(level.getRandom().nextGaussian() * 7.0D));
            if (i == 0) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
                        point.x, point.y, point.z, 1, 0.1D, 0.1D, 0.1D, 0.0D);
            }
            if (i == 3 && (this.tickCount % 8) == 4) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                        point.x, point.y, point.z, 1, 0.08D, 0.08D, 0.08D, 0.0D);
            }
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK,
                    point.x, point.y, point.z, 1, 0.24D, 0.24D, 0.24D, 0.0D);
        }
    }
    private void spawnEquinoxVisualLightning(ServerLevel level, int bolts) {
        // Visual-only bolts around the caster; they deal no damage.
        Vec3 casterCenter = this.equinoxCasterCenter(level);
        // Bolts land 2.5 to 9.5 blocks from the centre at random angles, at its height; a null
        // create result is skipped.
        for (int i = 0; i < bolts; i++) {
            double theta = level.getRandom().nextDouble() * 6.2831854820251465D;
            double radius = 2.5D + level.getRandom().nextDouble() * 7.0D;
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(casterCenter.x + Math.cos(theta) * radius, casterCenter.y, casterCenter.z + Math.sin(theta) * radius);
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
        }
    }

    /**
     * Uses the owner player's mid-height when that player is in this level; otherwise the blade's
     * middle edge at the origin.
     */
    private Vec3 equinoxCasterCenter(ServerLevel level) {
        Player caster = this.ownerUuid().map(level::getPlayerByUUID).orElse(null);
        return caster == null
                ? this.slashOrigin.add(this.bladeUp().scale((double) CUT_CENTER_OFFSET))
                : caster.position().add(0.0D, caster.getBbHeight() * 0.5D, 0.0D);
    }

    /**
     * Five particles per call fall between the erosion front and the travelled end, so the visible
     * scar shrinks from the origin once erosion starts. Each sits at a random height in the local
     * band, up to 1.25 blocks sideways, and follows any gravity bend. The first is smoke, the rest
     * ink.
     */
    private void spawnLingeringScarEffects(ServerLevel level) {
        float scarLength = Math.max(1.0F, this.traveledDistance());
        Vec3 direction = this.direction();
        Vec3 up = this.bladeUp();
        Vec3 side = direction.cross(up).normalize();
        float erodedThrough = Math.min(scarLength, this.erosionFrontFor(this.tickCount));
        for (int i = 0; i < 5; i++) {
            double along = Mth.lerp(level.getRandom().nextDouble(), erodedThrough, scarLength);
            double verticalBlend = level.getRandom().nextDouble();
            double localBottom = riftBottomAtDistance((float) along, (float) along);
            double localTop = riftTopAtDistance((float) along, (float) along);
            double upOffset = Mth.lerp(verticalBlend, localBottom, localTop);
            double across = (level.getRandom().nextDouble() * 2.0D - 1.0D) * (CUT_RADIUS + 0.25D);
            Vec3 point = this.slashOrigin.add(direction.scale(along))
                    .add(this.gravityWarpOffset((float) along))
                    .add(up.scale(upOffset))
                    .add(side.scale(across));
            level.sendParticles(i == 0 ? net.minecraft.core.particles.ParticleTypes.SMOKE : net.minecraft.core.particles.ParticleTypes.SQUID_INK,
                    point.x, point.y, point.z, 1, 0.06D, 0.13D, 0.06D, 0.018D);
        }

        // This method runs only on ticks divisible by 4, so the rumble plays on multiples of 40
        // while scar effects run.
        if (this.tickCount % 40 == 0) {
            Vec3 rumble = this.slashOrigin.add(direction.scale(level.getRandom().nextDouble() * scarLength))
                    .add(this.bladeUp().scale((double) CUT_CENTER_OFFSET));
            level.playSound(null, rumble.x, rumble.y, rumble.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, SoundSource.AMBIENT, 0.48F, 0.32F);
        }
    }

    /**
     * Axis-aligned hull of the given points; at least one point is required.
     */
    private static AABB bounds(Vec3... points) {
        double minX = points[0].x;
        double minY = points[0].y;
        double minZ = points[0].z;
        double maxX = points[0].x;
        double maxY = points[0].y;
        double maxZ = points[0].z;
        for (int i = 1; i < points.length; i++) {
            minX = Math.min(minX, points[i].x);
            minY = Math.min(minY, points[i].y);
            minZ = Math.min(minZ, points[i].z);
            maxX = Math.max(maxX, points[i].x);
            maxY = Math.max(maxY, points[i].y);
            maxZ = Math.max(maxZ, points[i].z);
        }

        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Looks the owner up by UUID in this level only, so the result is null when the owner is
     * unset, unloaded or elsewhere.
     */
    private Entity owner(ServerLevel level) {
        return this.ownerUuid().map(level::getEntity).orElse(null);
    }

    public boolean initialized() {
        return this.entityData.get(INITIALIZED);
    }

    /**
     * Rebuilt from the synced floats and renormalised; an all-zero vector, as after loading a tag
     * without direction keys, reads as +Z.
     */
    public Vec3 direction() {
        Vec3 direction = new Vec3(this.entityData.get(DIRECTION_X), this.entityData.get(DIRECTION_Y), this.entityData.get(DIRECTION_Z));
        return direction.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
    }

    public Vec3 bladeUp() {
        Vec3 bladeUp = new Vec3(this.entityData.get(BLADE_UP_X), this.entityData.get(BLADE_UP_Y), this.entityData.get(BLADE_UP_Z));
        return bladeUp.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 1.0D, 0.0D) : bladeUp.normalize();
    }

    public float traveledDistance() {
        return this.entityData.get(TRAVELED);
    }

    public float damageMultiplier() {
        // The floor is 0.75, or 0.05 for Demon Slasher cuts, whatever was stored. A final slash
        // prepared below 0.75 therefore still deals three quarters of base damage.
        return Math.max(this.isDemonSlasherCut() ? 0.05F : 0.75F, this.entityData.get(DAMAGE_MULTIPLIER));
    }

    /**
     * Floors differ by kind: final slashes may shrink to 0.2 and Demon Slasher style ones to 0.1,
     * while other slashes are never drawn or cut below scale 1.
     */
    public float visualScale() {
        return Math.max(this.isFinalSlash() ? 0.2F : this.isDemonSlasherCut() ? 0.1F : 1.0F, this.entityData.get(VISUAL_SCALE));
    }

    public boolean isEquinox() {
        return this.entityData.get(EQUINOX);
    }

    public boolean isInfiniteSlashEquinox() {
        return this.entityData.get(INFINITE_SLASH_EQUINOX);
    }

    public boolean isDemonSlasherCut() {
        return this.entityData.get(DEMON_SLASHER_CUT);
    }

    /**
     * True for both Equinox kinds and therefore for final slashes. It selects the 150-block range
     * and 75 base damage, though baseDamage() checks for a final slash first.
     */
    public boolean hasEquinoxPower() {
        return this.isEquinox() || this.isInfiniteSlashEquinox();
    }

    /**
     * Infinite Slash is checked first and gets 120. Demon Slasher style range then grows with
     * visual scale as 40 × min(1, 0.125 + 0.875 × scale), so scale 0.2 gives 12 blocks and scale 1
     * or more gives 40.
     */
    public float maxDistance() {
        if (this.isInfiniteSlash()) return 120.0F;
        if (this.isDemonSlasherCut()) return DEMON_SLASHER_CUT_DISTANCE * Math.min(1.0F, DEMON_SLASHER_CUT_RADIUS + (1.0F - DEMON_SLASHER_CUT_RADIUS) * this.visualScale());
        return this.hasEquinoxPower() ? EQUINOX_MAX_DISTANCE : MAX_DISTANCE;
    }

    public float baseDamage() {
        if (this.isFinalSlash()) return 90.0F;
        if (this.isDemonSlasherCut()) return DEMON_SLASHER_CUT_DAMAGE;
        return this.hasEquinoxPower() ? EQUINOX_BASE_DAMAGE : BASE_DAMAGE;
    }

    /**
     * Name under which damage XP is credited. The order matters because a final slash also carries
     * the Infinite Slash Equinox flag and an Infinite Slash also carries the Demon Slasher flag.
     */
    private String masterySpellName() {
        if (this.isFinalSlash()) return "Final Slash";
        if (this.isInfiniteSlash()) return "Infinite Slash";
        if (this.isDemonSlasherCut()) return "Demon Slasher Cut";
        if (this.isInfiniteSlashEquinox()) return "Infinite Slash Equinox";
        return this.isEquinox() ? "Dark Cloaked Dimension Slash: Equinox" : "Dark Cloaked Dimension Slash";
    }

    /**
     * Example: a Demon Slasher cut at scale 1 needs ceil(40 / 2.1) = 20 ticks.
     */
    public int formationTicks() {
        return Mth.ceil(this.maxDistance() / this.speed());
    }

    /**
     * Infinite Slash Equinox style slashes live formation time plus 4 ticks, Demon Slasher style
     * ones formation plus 3, and the rest 160; the result is multiplied by a duration of at least
     * 1 and rounded up. Example: a default Infinite Slash moves 4.2 blocks per tick, forms in
     * ceil(120 / 4.2) = 29 ticks and lives 32; an ordinary slash with duration 1.5 lives 240.
     */
    public int lifetimeTicks() {
        int base = this.isInfiniteSlashEquinox() ? this.formationTicks() + 4 : this.isDemonSlasherCut() ? this.formationTicks() + 3 : LIFETIME_TICKS;
        return Mth.ceil((float) base * Math.max(1.0F, this.entityData.get(DURATION_MULTIPLIER)));
    }

    /**
     * Example: multiplier 0.35 gives 2.1 blocks per tick; the 0.05 floor keeps the blade moving
     * forward.
     */
    public float speed() {
        return SPEED_PER_TICK * Math.max(0.05F, this.entityData.get(SPEED_MULTIPLIER));
    }

    public float erosionFrontFor(float initialAge) {
        return erosionFront(initialAge, this.maxDistance());
    }

    /**
     * Kind-aware band used for cutting and effects: a flat 15.5 / -0.5 for Demon Slasher style
     * slashes, a flat 32.5 / -5.5 for Infinite Slash Equinox style ones, otherwise the jagged rift
     * tapered to this slash's range.
     */
    public float riftTopAtDistance(float bodyDistance, float spiralDistance) {
        if (this.isDemonSlasherCut()) return CUT_CENTER_OFFSET + DEMON_SLASHER_CUT_HALF_HEIGHT;
        if (this.isInfiniteSlashEquinox()) return CUT_CENTER_OFFSET + INFINITE_SLASH_TOP_HEIGHT;
        return riftTopAt(bodyDistance, spiralDistance, this.maxDistance());
    }

    public float riftBottomAtDistance(float bodyDistance, float spiralDistance) {
        if (this.isDemonSlasherCut()) return CUT_CENTER_OFFSET - DEMON_SLASHER_CUT_HALF_HEIGHT;
        if (this.isInfiniteSlashEquinox()) return CUT_CENTER_OFFSET - INFINITE_SLASH_BOTTOM_DEPTH;
        return riftBottomAt(bodyDistance, spiralDistance, this.maxDistance());
    }

    public Optional<UUID> ownerUuid() {
        return this.entityData.get(OWNER_UUID);
    }

    /**
     * Clients have this synced origin even though slashOrigin is set only on the server.
     * partialTick is unused because the origin does not move during flight.
     */
    public Vec3 visualOrigin(float partialTick) {
        return new Vec3(this.entityData.get(ORIGIN_X), this.entityData.get(ORIGIN_Y), this.entityData.get(ORIGIN_Z));
    }

    /**
     * On an initialised client this interpolates the smoothed distance by partialTick; elsewhere
     * it is the synced distance capped at the range.
     */
    public float visualDistance(float partialTick) {
        if (this.level().isClientSide() && this.clientVisualDistanceInitialized) {
            return Mth.lerp(partialTick, this.clientPreviousVisualDistance, this.clientVisualDistance);
        }
        return Math.min(this.maxDistance(), this.traveledDistance());
    }

    /**
     * The first call after INITIALIZED arrives snaps both values to the synced distance. After
     * that, the client predicts one speed step per tick, never falls behind the synced value and
     * never passes the range. Example: at speed 6, a client value of 18 and a lagging synced 12
     * give 24 next.
     */
    private void tickClientVisualDistance() {
        if (!this.entityData.get(INITIALIZED)) {
            return;
        }
        float authoritativeDistance = Math.min(this.maxDistance(), this.traveledDistance());
        if (!this.clientVisualDistanceInitialized) {
            this.clientVisualDistanceInitialized = true;
            this.clientPreviousVisualDistance = authoritativeDistance;
            this.clientVisualDistance = authoritativeDistance;
            return;
        }

        this.clientPreviousVisualDistance = this.clientVisualDistance;
        this.clientVisualDistance = Math.min(this.maxDistance(), Math.max(authoritativeDistance,
                this.clientVisualDistance + this.speed()));
    }

    /**
     * The damage multiplier, visual scale and duration are written through their floors, so a
     * stored value below a floor comes back as that floor. The straight origin is written only
     * when it exists.
     */
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("GravityWarpStart", this.entityData.get(WARP_START));
        tag.putFloat("GravityWarpSide", this.entityData.get(WARP_SIDE));
        if (this.slashOrigin != null) {
            tag.putDouble("SlashOriginX", this.slashOrigin.x);
            tag.putDouble("SlashOriginY", this.slashOrigin.y);
            tag.putDouble("SlashOriginZ", this.slashOrigin.z);
        }

        tag.putFloat("SlashDirectionX", this.entityData.get(DIRECTION_X));
        tag.putFloat("SlashDirectionY", this.entityData.get(DIRECTION_Y));
        tag.putFloat("SlashDirectionZ", this.entityData.get(DIRECTION_Z));
        tag.putFloat("SlashBladeUpX", this.entityData.get(BLADE_UP_X));
        tag.putFloat("SlashBladeUpY", this.entityData.get(BLADE_UP_Y));
        tag.putFloat("SlashBladeUpZ", this.entityData.get(BLADE_UP_Z));
        tag.putFloat("SlashTraveled", this.traveledDistance());
        tag.putFloat("SlashDamageMultiplier", this.damageMultiplier());
        tag.putFloat("SlashSpeedMultiplier", Math.max(0.05F, this.entityData.get(SPEED_MULTIPLIER)));
        tag.putFloat("SlashVisualScale", this.visualScale());
        tag.putFloat("SlashDurationMultiplier", Math.max(1.0F, this.entityData.get(DURATION_MULTIPLIER)));
        tag.putBoolean("FinalSlash", this.isFinalSlash());
        tag.putBoolean("SlashInfinite", this.isInfiniteSlash());
        tag.putBoolean("SlashEquinox", this.isEquinox());
        tag.putBoolean("SlashInfiniteEquinox", this.isInfiniteSlashEquinox());
        tag.putBoolean("SlashDemonSlasherCut", this.isDemonSlasherCut());
        this.ownerUuid().ifPresent((uuid) -> tag.putUUID("SlashOwner", uuid));
        tag.putBoolean("SlashInitialized", this.initialized());
    }

    /**
     * Missing blade-up keys default to world up and missing multipliers to 1, and the synced
     * origin is copied from the loaded slashOrigin. A tag with SlashInitialized true skips
     * initialize, so a reloaded slash plays no opening effects and keeps its saved distance and
     * flags.
     */
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(WARP_START, tag.getFloat("GravityWarpStart"));
        this.entityData.set(WARP_SIDE, tag.getFloat("GravityWarpSide"));
        if (tag.contains("SlashOriginX")) {
            this.slashOrigin = new Vec3(tag.getDouble("SlashOriginX"), tag.getDouble("SlashOriginY"), tag.getDouble("SlashOriginZ"));
        }

        this.entityData.set(DIRECTION_X, tag.getFloat("SlashDirectionX"));
        this.entityData.set(DIRECTION_Y, tag.getFloat("SlashDirectionY"));
        this.entityData.set(DIRECTION_Z, tag.getFloat("SlashDirectionZ"));
        this.entityData.set(BLADE_UP_X, tag.contains("SlashBladeUpX") ? tag.getFloat("SlashBladeUpX") : 0.0F);
        this.entityData.set(BLADE_UP_Y, tag.contains("SlashBladeUpY") ? tag.getFloat("SlashBladeUpY") : 1.0F);
        this.entityData.set(BLADE_UP_Z, tag.contains("SlashBladeUpZ") ? tag.getFloat("SlashBladeUpZ") : 0.0F);
        if (this.slashOrigin != null) {
            this.entityData.set(ORIGIN_X, (float) this.slashOrigin.x);
            this.entityData.set(ORIGIN_Y, (float) this.slashOrigin.y);
            this.entityData.set(ORIGIN_Z, (float) this.slashOrigin.z);
        }

        this.entityData.set(TRAVELED, tag.getFloat("SlashTraveled"));
        // These read floors, 0.05 for damage and 0.1 for scale, are the loosest ones; the getters
        // reapply the stricter per-kind floors.
        this.entityData.set(DAMAGE_MULTIPLIER, Math.max(0.05F, tag.getFloat("SlashDamageMultiplier")));
        this.entityData.set(SPEED_MULTIPLIER, tag.contains("SlashSpeedMultiplier") ? Math.max(0.05F, tag.getFloat("SlashSpeedMultiplier")) : 1.0F);
        this.entityData.set(VISUAL_SCALE, tag.contains("SlashVisualScale") ? Math.max(0.1F, tag.getFloat("SlashVisualScale")) : 1.0F);
        this.entityData.set(DURATION_MULTIPLIER, tag.contains("SlashDurationMultiplier") ? Math.max(1.0F, tag.getFloat("SlashDurationMultiplier")) : 1.0F);
        this.entityData.set(FINAL_SLASH, tag.getBoolean("FinalSlash"));
        this.entityData.set(INFINITE_SLASH, tag.getBoolean("SlashInfinite"));
        this.entityData.set(EQUINOX, tag.getBoolean("SlashEquinox"));
        this.entityData.set(INFINITE_SLASH_EQUINOX, tag.getBoolean("SlashInfiniteEquinox"));
        this.entityData.set(DEMON_SLASHER_CUT, tag.getBoolean("SlashDemonSlasherCut"));
        if (tag.hasUUID("SlashOwner")) {
            this.entityData.set(OWNER_UUID, Optional.of(tag.getUUID("SlashOwner")));
        }

        this.entityData.set(INITIALIZED, tag.getBoolean("SlashInitialized"));
    }

    /**
     * Distance never removes the blade; it ends through the stop and lifetime checks in tick().
     */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /**
     * The blade takes no damage from any source.
     */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /**
     * Neither pushed nor pushing, so collisions move neither the blade nor other entities.
     */
    public boolean isPushable() {
        return false;
    }

    protected void doPush(Entity entity) {
    }

    protected void pushEntities() {
    }

    /**
     * The event hook is empty, so no spawn placement is registered.
     */
    public static void init(RegisterSpawnPlacementsEvent event) {
    }

    /**
     * These attributes exist because the entity is a mob; the slash computes its damage in
     * baseDamage() rather than from ATTACK_DAMAGE, and it takes no damage.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.0D).add(Attributes.MAX_HEALTH, 1000.0D).add(Attributes.ARMOR, 0.0D).add(Attributes.ATTACK_DAMAGE, 50.0D).add(Attributes.FOLLOW_RANGE, 0.0D).add(Attributes.STEP_HEIGHT, 0.0D);
    }

    public void finralTranslate(Vec3 pos){
        // Origin, position and synced origin are all shifted by the same offset, so the server cut
        // and the rendered blade stay together. Before initialization the pending spawn origin moves
        // instead.
        if (slashOrigin != null) this.slashOrigin = slashOrigin.add(pos);
        else if (pendingSpawnConfig != null) {
            SpawnConfig c = pendingSpawnConfig;
            pendingSpawnConfig = new SpawnConfig(c.ownerUuid(), c.origin().add(pos), c.direction(), c.bladeUp(), c.damageMultiplier(),
                    c.equinox(), c.infiniteSlashEquinox(), c.demonSlasherCut(), c.speedMultiplier(), c.visualScale());
        }
        this.setPos(this.position().add(pos));
        // The synced origin is shifted from its own stored value rather than copied from
        // slashOrigin, so the rendered origin moves even when slashOrigin is unset.
        Vec3 shiftedOrigin = this.visualOrigin(0f).add(pos);
        entityData.set(ORIGIN_X, (float) shiftedOrigin.x);
        entityData.set(ORIGIN_Y, (float) shiftedOrigin.y);
        entityData.set(ORIGIN_Z, (float) shiftedOrigin.z);
    }

    static {
        // 21 ticks: the fixed 17-tick formation time plus 4.
        INVERSION_START_TICKS = FORMATION_TICKS + 4;
        DEMON_SLASHER_RED_DUST = new DustParticleOptions(new Vector3f(0.95F, 0.01F, 0.025F), 1.35F);
        // Synced ids are assigned in the order of these defineId calls for this class, so
        // reordering them changes the ids both sides use.
        DIRECTION_X = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        DIRECTION_Y = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        DIRECTION_Z = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        BLADE_UP_X = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        BLADE_UP_Y = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        BLADE_UP_Z = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        ORIGIN_X = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        ORIGIN_Y = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        ORIGIN_Z = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        TRAVELED = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        DAMAGE_MULTIPLIER = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        SPEED_MULTIPLIER = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        VISUAL_SCALE = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        DURATION_MULTIPLIER = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        OWNER_UUID = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.OPTIONAL_UUID);
        INITIALIZED = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.BOOLEAN);
        EQUINOX = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.BOOLEAN);
        INFINITE_SLASH_EQUINOX = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.BOOLEAN);
        DEMON_SLASHER_CUT = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.BOOLEAN);
        WARP_START = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        WARP_SIDE = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.FLOAT);
        INFINITE_SLASH = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.BOOLEAN);
        FINAL_SLASH = SynchedEntityData.defineId(DimensionSlashEntity.class, EntityDataSerializers.BOOLEAN);
        // The flag thread-locals start false and the config one starts null, so a constructor
        // called without a prepare call sees a plain slash with no config.
        FINAL_CONTEXT = ThreadLocal.withInitial(() -> false);
        INFINITE_CONTEXT = ThreadLocal.withInitial(() -> false);
        SPAWN_CONTEXT = new ThreadLocal<>();
    }

    /**
     * Aim and tuning for one slash. The origin is 7.5 below the middle edge along bladeUp, every
     * prepare method normalises direction and bladeUp, and the three booleans select Equinox,
     * Infinite Slash Equinox and Demon Slasher behaviour.
     */
    private record SpawnConfig(UUID ownerUuid, Vec3 origin, Vec3 direction, Vec3 bladeUp, float damageMultiplier, boolean equinox, boolean infiniteSlashEquinox, boolean demonSlasherCut, float speedMultiplier, float visualScale) {
    }

    /**
     * Bottom and top offsets along bladeUp from slashOrigin.
     */
    private record RiftVerticalBounds(float bottom, float top) {
    }

    /**
     * Y at which a captured entity stood when the Equinox lift first took it.
     */
    private record LiftedEntityState(double baseY) {
    }
}
