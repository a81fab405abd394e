/*
 * Implements a flying blade slash as an invisible, AI-less mob that stays put: its visible head is
 * computed as slashOrigin plus direction times the synced traveled distance. A caster or trap
 * first stores a SpawnConfig in a thread-local through prepareSpawn or prepareTrapReflection. The
 * constructor captures that config together with the current mana-method and mana-zone modifiers,
 * and the first server tick turns it into synced data. Each later server tick sweeps the head
 * forward by speed() toward maxRange(), clips it against blocks, and damages living entities in
 * the swept box at most once each. The blade is discarded on a stopping hit, on a block, or after
 * formationTicks plus two linger ticks. gravityRedirect, finralTranslate and black-hole absorption
 * can re-aim or move the blade from outside while keeping the head in place.
 */
package net.ixnetix.entity;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.magic.CloverManaMethodProjectileModifiers;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.social.CloverTitleFeats;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Pushing, picking, incoming damage and far-away despawning are all switched off further down, so
 * the mob never reacts to the world; the synced fields below carry what clients need about the
 * blade's frame, progress and size.
 */
public class BlackBladeEntity extends Monster {
    /**
     * Damage per hit is this base value times damageMultiplier(), which is never below 0.75; for
     * example, a normal blade at multiplier 2 deals 30 and a deep one deals 100.
     */
    public static final float NORMAL_DAMAGE = 15.0F;
    public static final float DEEP_DAMAGE = 50.0F;
    /**
     * Height sets the vertical hit reach and the particle spread, while width only spreads the
     * moving particles.
     */
    public static final float NORMAL_HEIGHT = 3.0F;
    public static final float DEEP_HEIGHT = 7.0F;
    public static final float NORMAL_WIDTH = 0.18F;
    public static final float DEEP_WIDTH = 0.28F;
    /**
     * Range in blocks and speed in blocks per tick fix the formation time: a normal blade needs
     * ceil(8 / 0.5775) = 14 ticks and a deep one ceil(15 / 0.77) = 20 ticks, before any range or
     * speed multipliers.
     */
    public static final float NORMAL_RANGE = 8.0F;
    public static final float DEEP_RANGE = 15.0F;
    public static final float NORMAL_SPEED = 0.5775F;
    public static final float DEEP_SPEED = 0.77F;

    /**
     * Half-width of the damage band across the blade, scaled by visualScale(); the padding is
     * added to the half-height above and below the centre line.
     */
    private static final float NORMAL_HIT_RADIUS = 0.9F;
    private static final float DEEP_HIT_RADIUS = 1.3F;
    private static final float HIT_HEIGHT_PADDING = 0.65F;
    /**
     * Extra ticks the blade stays alive after formationTicks() before it is discarded.
     */
    private static final int LINGER_TICKS = 2;
    /**
     * Distance in blocks ahead of the caster's lowered eye point where a cast blade starts.
     */
    private static final float START_OFFSET = 1.15F;

    /**
     * Direction and blade-up are synced as separate float components; direction() and bladeUp()
     * rebuild and renormalise them, falling back to +Z and +Y when the vector is near zero.
     */
    private static final EntityDataAccessor<Float> DIRECTION_X =
            SynchedEntityData.defineId(BlackBladeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIRECTION_Y =
            SynchedEntityData.defineId(BlackBladeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIRECTION_Z =
            SynchedEntityData.defineId(BlackBladeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BLADE_UP_X =
            SynchedEntityData.defineId(BlackBladeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BLADE_UP_Y =
            SynchedEntityData.defineId(BlackBladeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BLADE_UP_Z =
            SynchedEntityData.defineId(BlackBladeEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Distance of the head from slashOrigin along direction; only the server writes it, and normal
     * flight keeps it at or below maxRange().
     */
    private static final EntityDataAccessor<Float> TRAVELED =
            SynchedEntityData.defineId(BlackBladeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DAMAGE_MULTIPLIER =
            SynchedEntityData.defineId(BlackBladeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SPEED_MULTIPLIER =
            SynchedEntityData.defineId(BlackBladeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> VISUAL_SCALE =
            SynchedEntityData.defineId(BlackBladeEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Only lengthens maxRange(); it is floored at 1 when read and grows through
     * multiplyRemainingRange.
     */
    private static final EntityDataAccessor<Float> DURATION_MULTIPLIER =
            SynchedEntityData.defineId(BlackBladeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.defineId(BlackBladeEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Set once the spawn config has been applied; a blade still lacking it after its first server
     * tick is discarded.
     */
    private static final EntityDataAccessor<Boolean> INITIALIZED =
            SynchedEntityData.defineId(BlackBladeEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DEEP =
            SynchedEntityData.defineId(BlackBladeEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced flag for readers such as visualDistance; server-side absorption is driven by
     * blackHoleTarget instead.
     */
    private static final EntityDataAccessor<Boolean> BLACK_HOLE_ABSORBED =
            SynchedEntityData.defineId(BlackBladeEntity.class, EntityDataSerializers.BOOLEAN);

    // Spawn parameters handed from the caster to the next constructed blade on this thread.
    private static final ThreadLocal<SpawnConfig> SPAWN_CONTEXT = new ThreadLocal<>();

    /**
     * UUIDs of entities already damaged, so each target is hurt at most once over all ticks of
     * this blade.
     */
    private final Set<UUID> damagedEntities = new HashSet<>();
    /**
     * Both modifiers come from the cast that is active while the constructor runs and stay fixed
     * for the blade's lifetime.
     */
    private final CloverManaMethodProjectileModifiers manaMethodModifiers;
    private final CloverManaZoneProjectilePlacement manaZonePlacement;
    /**
     * Config captured at construction and consumed by the first initialize call; finralTranslate
     * may shift its origin before then.
     */
    private SpawnConfig pendingSpawnConfig;
    /**
     * Null until initialization; the head is this point plus direction times the traveled
     * distance.
     */
    private Vec3 slashOrigin;
    /**
     * Non-null once absorption has begun, which also makes any later beginBlackHoleAbsorption
     * return false.
     */
    private Vec3 blackHoleTarget;
    /**
     * Lets triggerManaMethodExplosion fire at most once per blade.
     */
    private boolean manaMethodExploded;

    /**
     * The thread-local is read here but not cleared, so every blade built on the same thread
     * before clearSpawnContext receives the same config; with none set, initialize falls back to
     * the nearest player.
     */
    public BlackBladeEntity(EntityType<BlackBladeEntity> type, Level world) {
        super(type, world);
        this.pendingSpawnConfig = SPAWN_CONTEXT.get();
        this.manaMethodModifiers = CloverManaMethodProjectileModifiers.currentCast();
        this.manaZonePlacement = CloverManaZoneProjectilePlacement.currentCast();
        // No experience, no AI, no gravity, no collision physics and no frustum culling; during
        // flight only the computed head advances, not the entity.
        this.xpReward = 0;
        this.setNoAi(true);
        this.setNoGravity(true);
        this.setInvisible(true);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * Must run on the same thread before the entity is constructed, or the constructor will not
     * see the config.
     */
    public static void prepareSpawn(ServerPlayer caster, float damageMultiplier, boolean deep, float speedMultiplier) {
        // damageMultiplier() also floors the stored value at 0.75 when it is read.
        SPAWN_CONTEXT.set(spawnConfig(caster, Math.max(0.75F, damageMultiplier), deep, speedMultiplier));
    }

    public static void clearSpawnContext() {
        SPAWN_CONTEXT.remove();
    }

    /**
     * Builds an orthonormal frame from the caster's look: side is direction × world up, and
     * bladeUp is side × direction. For example, looking along +Z gives side (-1,0,0) and bladeUp
     * (0,1,0), so a level look yields an upright blade.
     */
    private static SpawnConfig spawnConfig(Player caster, float damageMultiplier, boolean deep, float speedMultiplier) {
        Vec3 direction = caster.getLookAngle();
        // A zero look vector falls back to +Z, so the normalisation below never divides by zero.
        if (direction.lengthSqr() < 1.0E-6) {
            direction = new Vec3(0.0, 0.0, 1.0);
        }
        direction = direction.normalize();
        Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        // Looking straight up or down makes the cross product vanish, so side is taken from the
        // yaw instead.
        if (side.lengthSqr() < 1.0E-6) {
            float yaw = caster.getYRot() * ((float) Math.PI / 180.0F);
            side = new Vec3(Mth.cos(yaw), 0.0, Mth.sin(yaw));
        }
        side = side.normalize();
        Vec3 bladeUp = side.cross(direction).normalize();
        // The start point is 0.32 below the eye and START_OFFSET ahead along the look.
        Vec3 origin = caster.getEyePosition()
                .subtract(0.0, 0.32, 0.0)
                .add(direction.scale(START_OFFSET));
        // Speed multiplier floored at 0.05; visual scale is fixed at 1 for cast blades.
        return new SpawnConfig(
                caster.getUUID(),
                origin,
                direction,
                bladeUp,
                damageMultiplier,
                deep,
                Math.max(0.05F, speedMultiplier),
                1.0F
        );
    }

    /**
     * Stores a thread-local config with an explicit owner, origin and direction; damage and visual
     * scale are floored at 1 rather than 0.75, and a vertical direction takes +X as its side.
     */
    public static void prepareTrapReflection(UUID ownerUuid,
                                             Vec3 origin,
                                             Vec3 direction,
                                             float damageMultiplier,
                                             boolean deep,
                                             float speedMultiplier,
                                             float visualScale) {
        Vec3 normalizedDirection = direction.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
        Vec3 side = normalizedDirection.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 1.0E-6) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        Vec3 bladeUp = side.normalize().cross(normalizedDirection).normalize();
        SPAWN_CONTEXT.set(new SpawnConfig(
                ownerUuid,
                origin,
                normalizedDirection,
                bladeUp,
                Math.max(1.0F, damageMultiplier),
                deep,
                Math.max(0.05F, speedMultiplier),
                Math.max(1.0F, visualScale)
        ));
    }

    /**
     * These defaults give a blade facing +Z with +Y up, all multipliers at 1, no owner and not yet
     * initialised, which is what clients see before the first server update.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DIRECTION_X, 0.0F);
        builder.define(DIRECTION_Y, 0.0F);
        builder.define(DIRECTION_Z, 1.0F);
        builder.define(BLADE_UP_X, 0.0F);
        builder.define(BLADE_UP_Y, 1.0F);
        builder.define(BLADE_UP_Z, 0.0F);
        builder.define(TRAVELED, 0.0F);
        builder.define(DAMAGE_MULTIPLIER, 1.0F);
        builder.define(SPEED_MULTIPLIER, 1.0F);
        builder.define(VISUAL_SCALE, 1.0F);
        builder.define(DURATION_MULTIPLIER, 1.0F);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(INITIALIZED, false);
        builder.define(DEEP, false);
        builder.define(BLACK_HOLE_ABSORBED, false);
    }

    /**
     * No goals are registered, so the blade never acts as a mob.
     */
    @Override
    protected void registerGoals() {
    }

    @Override
    public void tick() {
        super.tick();
        // Gravity, velocity and physics are forced off again after super.tick on every tick, so
        // the entity stays at whatever position was last set.
        this.setNoGravity(true);
        this.setDeltaMovement(Vec3.ZERO);
        this.noPhysics = true;
        // Clients only run the reset above; flight, collision and damage are server-side and reach
        // clients through synced data.
        if (this.level().isClientSide()) {
            return;
        }
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // The first server tick applies the pending config; if there was none and no player was
        // within 5 blocks, the blade stays uninitialised and the next check discards it.
        if (!this.initialized()) {
            this.initialize(serverLevel);
        }
        if (!this.initialized()) {
            this.discard();
            return;
        }
        // While the blade is being absorbed, normal flight, collision and the lifetime check are
        // all skipped.
        if (this.tickBlackHoleAbsorption(serverLevel)) {
            return;
        }
        this.updateManaMethodPursuit(serverLevel);

        float previousDistance = this.traveledDistance();
        // The head advances by speed() but never past maxRange(); once it is there,
        // intendedDistance equals previousDistance and nothing moves further.
        float intendedDistance = Math.min(this.maxRange(), previousDistance + this.speed());
        BlockCollision blockCollision = this.clipAgainstBlocks(serverLevel, previousDistance, intendedDistance);
        // A finite groundY means the nearest block hit was a top face, so the blade came down onto
        // a floor. Instead of stopping, it is flattened to a horizontal heading, raised to 0.3
        // above that floor if it sits lower, and clipped again.
        if (blockCollision.hit() && Double.isFinite(blockCollision.groundY())) {
            Vec3 heading = new Vec3(this.direction().x, 0.0, this.direction().z);
            if (heading.lengthSqr() < 1.0E-6) {
                // A vertical blade has no horizontal heading, so one is built from the owner's yaw
                // (or the blade's own when the owner is absent) with the (-sin, 0, cos) facing
                // vector.
                Entity caster = this.owner(serverLevel);
                float yaw = (caster == null ? this.getYRot() : caster.getYRot()) * ((float) Math.PI / 180.0F);
                heading = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
            }
            this.gravityRedirect(heading.normalize());
            double lift = blockCollision.groundY() + 0.3 - this.visualHeadPosition().y;
            if (lift > 0.0) {
                this.finralTranslate(new Vec3(0.0, lift, 0.0));
            }
            // The second clip runs along the new heading and can still hit something such as a
            // wall, in which case the block branch below ends the blade.
            blockCollision = this.clipAgainstBlocks(serverLevel, previousDistance, intendedDistance);
        }
        float nextDistance = blockCollision.distance();

        // Entities are only swept over real forward movement; a block hit clamped to
        // previousDistance skips the sweep.
        if (nextDistance > previousDistance) {
            boolean stoppedByEntity = this.moveAndDamage(serverLevel, previousDistance, nextDistance);
            // TRAVELED is written after the sweep, which uses explicit from and to distances, and
            // before the particles, so the head matches the new distance.
            this.entityData.set(TRAVELED, nextDistance);
            Vec3 nextPosition = this.slashOrigin.add(this.direction().scale(nextDistance));
            this.spawnMovingParticles(serverLevel, nextPosition);
            // A stopping entity hit ends the blade there, with impact particles and the
            // mana-method explosion if one is configured.
            if (stoppedByEntity) {
                this.spawnImpactParticles(serverLevel, nextPosition);
                this.triggerManaMethodExplosion(serverLevel, nextPosition);
                this.discard();
                return;
            }
            // Reaching full range only shows impact particles, once, on the tick it is reached;
            // the blade itself is kept until the lifetime check below.
            if (nextDistance >= this.maxRange()) {
                this.spawnImpactParticles(serverLevel, nextPosition);
            }
        }

        // Any block hit still present after the floor redirect ends the blade at the clipped
        // distance.
        if (blockCollision.hit()) {
            Vec3 impactPosition = this.slashOrigin.add(this.direction().scale(nextDistance));
            this.spawnImpactParticles(serverLevel, impactPosition);
            this.triggerManaMethodExplosion(serverLevel, impactPosition);
            this.entityData.set(TRAVELED, nextDistance);
            this.discard();
            return;
        }

        // For example, a normal blade with multipliers of 1 is discarded once tickCount reaches 14
        // + 2 = 16.
        if (this.tickCount >= this.formationTicks() + LINGER_TICKS) {
            this.discard();
        }
    }

    /**
     * Casts nine rays from fromDistance to toDistance on a 3x3 grid over the blade's
     * cross-section. Vertical offsets are -0.25, 0 and 0.25 along bladeUp, and lateral offsets are
     * -halfWidth, 0 and +halfWidth along side, where halfWidth is 0.6 (0.8 deep) times
     * visualScale. Returns the smallest hit distance, never below fromDistance, held back by 0.04
     * so the head stops just short of the surface.
     */
    private BlockCollision clipAgainstBlocks(ServerLevel level, float fromDistance, float toDistance) {
        Vec3 direction = this.direction();
        Vec3 bladeUp = this.bladeUp();
        Vec3 side = direction.cross(bladeUp).normalize();
        double halfHeight = 0.25;
        double halfWidth = (this.isDeep() ? 0.8 : 0.6) * this.visualScale();
        float nearestDistance = toDistance;
        boolean hit = false;
        double groundY = Double.NaN;
        for (int verticalIndex = 0; verticalIndex < 3; verticalIndex++) {
            double vertical = -halfHeight + halfHeight * verticalIndex;
            for (int sideIndex = 0; sideIndex < 3; sideIndex++) {
                double lateral = -halfWidth + halfWidth * sideIndex;
                Vec3 offset = bladeUp.scale(vertical).add(side.scale(lateral));
                Vec3 start = this.slashOrigin.add(direction.scale(fromDistance)).add(offset);
                Vec3 end = this.slashOrigin.add(direction.scale(toDistance)).add(offset);
                BlockHitResult result = level.clip(new ClipContext(
                        start,
                        end,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        this
                ));
                if (result.getType() == HitResult.Type.BLOCK) {
                    // Projecting the hit point onto direction gives the distance along the slash
                    // whatever the ray's offset within the grid.
                    float collisionDistance = (float) result.getLocation().subtract(this.slashOrigin).dot(direction) - 0.04F;
                    // groundY follows the hit that is nearest so far: a top face records its Y and
                    // any other face resets it to NaN, so only a floor that is the closest
                    // obstacle leads to the redirect.
                    if (collisionDistance <= nearestDistance) {
                        groundY = result.getDirection() == Direction.UP ? result.getLocation().y : Double.NaN;
                    }
                    nearestDistance = Math.max(fromDistance, Math.min(nearestDistance, collisionDistance));
                    hit = true;
                }
            }
        }
        return new BlockCollision(nearestDistance, hit, groundY);
    }

    /**
     * groundY is NaN unless the nearest hit was a block's top face.
     */
    private record BlockCollision(float distance, boolean hit, double groundY) {
    }

    /**
     * Spawns 4 wisps (7 when deep) at random points in the blade plane around the head, trailing
     * up to 0.8 (1.15 deep) behind it. With a count of 0, sendParticles treats the three offsets
     * as a motion vector scaled by the last argument, so each wisp drifts backward along the
     * blade.
     */
    private void spawnMovingParticles(ServerLevel level, Vec3 center) {
        Vec3 direction = this.direction();
        Vec3 bladeUp = this.bladeUp();
        Vec3 side = direction.cross(bladeUp).normalize();
        int wisps = this.isDeep() ? 7 : 4;
        for (int index = 0; index < wisps; index++) {
            double vertical = (this.random.nextDouble() - 0.5) * this.height() * 0.9;
            double lateral = (this.random.nextDouble() - 0.5) * this.width() * 2.4;
            double trail = this.random.nextDouble() * (this.isDeep() ? 1.15 : 0.8);
            Vec3 position = center.add(bladeUp.scale(vertical))
                    .add(side.scale(lateral))
                    .subtract(direction.scale(trail));
            Vec3 velocity = direction.scale(-0.035 - this.random.nextDouble() * 0.045)
                    .add(bladeUp.scale((this.random.nextDouble() - 0.25) * 0.025))
                    .add(side.scale((this.random.nextDouble() - 0.5) * 0.025));
            level.sendParticles(ParticleTypes.SMOKE, position.x, position.y, position.z, 0,
                    velocity.x, velocity.y, velocity.z, 1.0);
            // About 42% of wisps add ink; the else branch rolls again, so roughly 0.58 × 0.35 ≈
            // 20% add ash instead.
            if (this.random.nextFloat() < 0.42F) {
                level.sendParticles(ParticleTypes.SQUID_INK, position.x, position.y, position.z, 0,
                        velocity.x * 0.55, velocity.y * 0.55, velocity.z * 0.55, 1.0);
            } else if (this.random.nextFloat() < 0.35F) {
                level.sendParticles(ParticleTypes.ASH, position.x, position.y, position.z, 0,
                        velocity.x * 0.7, velocity.y * 0.7, velocity.z * 0.7, 1.0);
            }
        }

        // Heavier smoke and a sweep effect are sent only every third tick.
        if (this.tickCount % 3 == 0) {
            Vec3 smokePosition = center.subtract(direction.scale(this.isDeep() ? 0.7 : 0.45));
            level.sendParticles(ParticleTypes.LARGE_SMOKE, smokePosition.x, smokePosition.y, smokePosition.z,
                    this.isDeep() ? 2 : 1, this.width(), this.height() * 0.25, this.width(), 0.012);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, center.x, center.y, center.z,
                    1, 0.0, this.height() * 0.18, 0.0, 0.0);
        }
    }

    /**
     * One burst of smoke, ink and ash; deep blades use larger counts, and the vertical spread
     * follows the blade height.
     */
    private void spawnImpactParticles(ServerLevel level, Vec3 position) {
        level.sendParticles(ParticleTypes.SMOKE, position.x, position.y, position.z,
                this.isDeep() ? 20 : 12, 0.45, this.height() * 0.30, 0.45, 0.04);
        level.sendParticles(ParticleTypes.SQUID_INK, position.x, position.y, position.z,
                this.isDeep() ? 10 : 6, 0.30, this.height() * 0.24, 0.30, 0.015);
        level.sendParticles(ParticleTypes.ASH, position.x, position.y, position.z,
                this.isDeep() ? 14 : 8, 0.50, this.height() * 0.28, 0.50, 0.025);
    }

    /**
     * Applies the pending config once; without one, a blade that finds a player within 5 blocks
     * uses that player's look with default multipliers.
     */
    private void initialize(ServerLevel level) {
        SpawnConfig config = this.pendingSpawnConfig;
        this.pendingSpawnConfig = null;
        if (config == null) {
            Player nearest = level.getNearestPlayer(this, 5.0);
            if (nearest != null) {
                config = spawnConfig(nearest, 1.0F, false, 1.0F);
            }
        }
        if (config == null) {
            return;
        }

        // The zone placement receives the configured origin and returns the origin used. Direction
        // comes from the placement only while it is active; otherwise the mana-method aim computes
        // it from that origin.
        Vec3 origin = this.manaZonePlacement.originOr(config.origin());
        Vec3 direction = this.manaZonePlacement.active()
                ? this.manaZonePlacement.directionOr(config.direction())
                : this.manaMethodModifiers.aimedDirection(level, origin, config.direction());
        // Blade-up is refitted to the possibly changed direction while keeping the configured roll
        // as closely as possible.
        Vec3 bladeUp = redirectedBladeUp(direction, config.bladeUp());

        this.slashOrigin = origin;
        this.entityData.set(DIRECTION_X, (float) direction.x);
        this.entityData.set(DIRECTION_Y, (float) direction.y);
        this.entityData.set(DIRECTION_Z, (float) direction.z);
        this.entityData.set(BLADE_UP_X, (float) bladeUp.x);
        this.entityData.set(BLADE_UP_Y, (float) bladeUp.y);
        this.entityData.set(BLADE_UP_Z, (float) bladeUp.z);
        this.entityData.set(DAMAGE_MULTIPLIER, config.damageMultiplier());
        this.entityData.set(SPEED_MULTIPLIER, config.speedMultiplier());
        // Visual scale combines the config and mana-method values, while the duration multiplier
        // comes only from the mana-method modifiers.
        this.entityData.set(VISUAL_SCALE, config.visualScale() * this.manaMethodModifiers.visualScale());
        this.entityData.set(DURATION_MULTIPLIER, this.manaMethodModifiers.durationMultiplier());
        this.entityData.set(OWNER_UUID, Optional.of(config.ownerUuid()));
        this.entityData.set(DEEP, config.deep());
        this.entityData.set(TRAVELED, 0.0F);
        this.entityData.set(INITIALIZED, true);
        // The entity is placed at the origin and faced along direction: yaw is atan2(-x, z) and
        // pitch is -asin(y), in degrees. For example, (0,0,1) gives yaw 0 and (-1,0,0) gives yaw
        // 90.
        this.setPos(origin.x, origin.y, origin.z);
        this.setYRot((float) (Mth.atan2(-direction.x, direction.z) * (180.0F / (float) Math.PI)));
        this.setXRot((float) (-Math.asin(direction.y) * (180.0F / (float) Math.PI)));
        // Deep blades sound louder and lower.
        float volume = config.deep() ? 2.8F : 1.9F;
        float pitch = config.deep() ? 0.42F : 0.68F;
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, volume, pitch);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.WITHER_SHOOT,
                SoundSource.PLAYERS, volume * 0.72F, pitch * 0.78F);
    }

    /**
     * Sweeps the cross-section from fromDistance to toDistance and returns true when a hit stops
     * the blade. The eight corners of the swept oriented box are wrapped in an axis-aligned box
     * inflated by 0.35 for the entity query. Each candidate is then tested exactly in the blade's
     * own frame.
     */
    private boolean moveAndDamage(ServerLevel level, float fromDistance, float toDistance) {
        Vec3 direction = this.direction();
        Vec3 bladeUp = this.bladeUp();
        Vec3 side = direction.cross(bladeUp).normalize();
        Vec3 start = this.slashOrigin.add(direction.scale(fromDistance));
        Vec3 end = this.slashOrigin.add(direction.scale(toDistance));
        float hitRadius = this.hitRadius();
        // Half-height of the hit band: a normal blade at scale 1 reaches 3 × 0.5 + 0.65 = 2.15
        // blocks on each side of the centre line.
        Vec3 vertical = bladeUp.scale(this.height() * this.visualScale() * 0.5F + HIT_HEIGHT_PADDING);
        Vec3 lateral = side.scale(hitRadius);
        AABB hitArea = bounds(
                start.subtract(vertical).subtract(lateral), start.subtract(vertical).add(lateral),
                start.add(vertical).subtract(lateral), start.add(vertical).add(lateral),
                end.subtract(vertical).subtract(lateral), end.subtract(vertical).add(lateral),
                end.add(vertical).subtract(lateral), end.add(vertical).add(lateral)
        ).inflate(0.35);

        Entity owner = this.owner(level);
        double segmentLength = start.distanceTo(end);
        UUID spellOwnerUuid = this.ownerUuid().orElse(null);
        // Dead entities, the blade and its owner are excluded, and canSpellHit is also consulted
        // with the owner's UUID.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, hitArea,
                candidate -> candidate.isAlive()
                        && candidate != this
                        && candidate != owner
                        && CloverBlackCocoonServerHandler.canSpellHit(candidate, spellOwnerUuid));
        // Sorted nearest-first along the slash, so a non-piercing blade stops at the first entity
        // it actually reaches.
        targets.sort(Comparator.comparingDouble(candidate -> candidate.position()
                .add(0.0, candidate.getBbHeight() * 0.5, 0.0)
                .subtract(start)
                .dot(direction)));
        for (LivingEntity target : targets) {
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            Vec3 relative = center.subtract(start);
            double along = relative.dot(direction);
            double up = Math.abs(relative.dot(bladeUp));
            double across = Math.abs(relative.dot(side));
            double entityRadius = target.getBbWidth() * 0.5;
            // The target's centre must lie within the segment extended by its own half-width, and
            // within the vertical and lateral half-extents, each grown by the target's half-size.
            if (along < -entityRadius
                    || along > segmentLength + entityRadius
                    || up > this.height() * this.visualScale() * 0.5 + HIT_HEIGHT_PADDING + target.getBbHeight() * 0.5
                    || across > hitRadius + entityRadius) {
                continue;
            }
            // Set.add returns false for an entity this blade has already hit, so it is skipped
            // without damage.
            if (!this.damagedEntities.add(target.getUUID())) {
                continue;
            }

            // An owner that is a DummyEntity gives indirect magic with the blade as the direct
            // cause, a player gives a player attack, and anything else, including no owner, gives
            // plain magic.
            DamageSource source = owner instanceof DummyEntity
                    ? level.damageSources().indirectMagic(this, owner)
                    : owner instanceof Player player
                    ? level.damageSources().playerAttack(player)
                    : level.damageSources().magic();
            // Health plus absorption before the hit, so the XP counts what was actually removed
            // rather than the nominal damage.
            float before = target.getHealth() + target.getAbsorptionAmount();
            boolean landed = target.hurt(source, this.baseDamage() * this.damageMultiplier());
            // Reported for every attempted hit, landed or not.
            CloverTitleFeats.reflectedHit(this, target, landed);
            // XP is granted only when a hit lands and the owner is a server player.
            if (landed && owner instanceof ServerPlayer caster) {
                float dealt = Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount());
                CloverSpellProgressionData.addDamageXp(caster,
                        this.isDeep() ? "Dark Cloaked Deep Black Blade" : "Dark Cloaked Black Blade",
                        dealt);
            }
            // Knockback along the slash is 0.32 (0.58 deep); hurtMarked makes the server send the
            // new velocity to clients.
            target.setDeltaMovement(target.getDeltaMovement().add(direction.scale(this.isDeep() ? 0.58 : 0.32)));
            target.hasImpulse = true;
            target.hurtMarked = true;
            // With an explosion modifier, the first hit explodes at the target's centre and ends
            // the blade, even for deep or piercing blades.
            if (this.manaMethodModifiers.explosionRadius() > 0.0F) {
                this.triggerManaMethodExplosion(level, center);
                return true;
            }
            // Normal blades stop at the first target unless infinite pierce is set, while deep
            // blades keep going.
            if (!this.isDeep() && !this.manaMethodModifiers.infinitePierce()) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, a deep blade at scale 2 has a hit radius of 2.6.
     */
    private float hitRadius() {
        return (this.isDeep() ? DEEP_HIT_RADIUS : NORMAL_HIT_RADIUS) * this.visualScale();
    }

    /**
     * This re-aims the direction and blade roll each tick while the modifier has a target.
     * slashOrigin is shifted so the head stays where it is while the heading changes.
     */
    private void updateManaMethodPursuit(ServerLevel level) {
        if (!this.manaMethodModifiers.hasTarget()) {
            return;
        }
        // The homing direction is computed from the current head position.
        Vec3 current = this.slashOrigin.add(this.direction().scale(this.traveledDistance()));
        Vec3 direction = this.manaMethodModifiers.homingDirection(level, current, this.direction());
        Vec3 bladeUp = redirectedBladeUp(direction, this.bladeUp());
        // The same shift as in gravityRedirect: moving the origin by (old − new) × traveled keeps
        // origin + new × traveled at the old head.
        this.finralTranslate(this.direction().subtract(direction).scale(this.traveledDistance()));
        this.entityData.set(DIRECTION_X, (float) direction.x);
        this.entityData.set(DIRECTION_Y, (float) direction.y);
        this.entityData.set(DIRECTION_Z, (float) direction.z);
        this.entityData.set(BLADE_UP_X, (float) bladeUp.x);
        this.entityData.set(BLADE_UP_Y, (float) bladeUp.y);
        this.entityData.set(BLADE_UP_Z, (float) bladeUp.z);
    }

    private void triggerManaMethodExplosion(ServerLevel level, Vec3 position) {
        // At most one explosion per blade, and only when the radius is positive.
        if (this.manaMethodExploded || this.manaMethodModifiers.explosionRadius() <= 0.0F) {
            return;
        }
        this.manaMethodExploded = true;
        this.manaMethodModifiers.explode(level, this, this.ownerUuid().orElse(null), position);
    }

    /**
     * Returns a unit vector perpendicular to direction that stays as close as possible to
     * previousUp, so a re-aimed blade keeps its roll; if previousUp is parallel to direction,
     * world up is tried, then +X.
     */
    private static Vec3 redirectedBladeUp(Vec3 direction, Vec3 previousUp) {
        Vec3 side = direction.cross(previousUp);
        if (side.lengthSqr() < 1.0E-6) {
            side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        }
        if (side.lengthSqr() < 1.0E-6) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        return side.normalize().cross(direction).normalize();
    }

    /**
     * Looks up the owner UUID first among this level's entities, then among online players; an
     * owner in another level counts as absent. A null owner disables owner exclusion, player
     * damage sources and XP.
     */
    private Entity owner(ServerLevel level) {
        return this.entityData.get(OWNER_UUID)
                .map(id -> {
                    Entity entity = level.getEntity(id);
                    if (entity == null) {
                        entity = level.getServer().getPlayerList().getPlayer(id);
                    }
                    return entity != null && entity.level() == level ? entity : null;
                })
                .orElse(null);
    }

    public Optional<UUID> ownerUuid() {
        return this.entityData.get(OWNER_UUID);
    }

    /**
     * Does nothing before initialisation. Example: with traveled 4, old direction (0,0,1) and new
     * direction (1,0,0), the offset is (-4,0,4), and the new head origin + (-4,0,4) + (4,0,0)
     * equals the old head at origin + (0,0,4).
     */
    public void gravityRedirect(Vec3 direction) {
        if (this.slashOrigin == null) {
            return;
        }
        Vec3 offset = this.direction().subtract(direction).scale(this.traveledDistance());
        this.finralTranslate(offset);
        Vec3 up = redirectedBladeUp(direction, this.bladeUp());
        this.entityData.set(DIRECTION_X, (float) direction.x);
        this.entityData.set(DIRECTION_Y, (float) direction.y);
        this.entityData.set(DIRECTION_Z, (float) direction.z);
        this.entityData.set(BLADE_UP_X, (float) up.x);
        this.entityData.set(BLADE_UP_Y, (float) up.y);
        this.entityData.set(BLADE_UP_Z, (float) up.z);
    }

    public Vec3 visualHeadPosition() {
        // Falls back to the entity position before initialisation.
        Vec3 origin = this.slashOrigin == null ? this.position() : this.slashOrigin;
        return origin.add(this.direction().scale(this.traveledDistance()));
    }

    /**
     * Server-only and at most once per blade: the blade is rebased so the current head becomes the
     * origin at distance 0 and the entity sits there. Returns false on the client or when
     * absorption has already begun.
     */
    public boolean beginBlackHoleAbsorption(Vec3 target) {
        if (this.level().isClientSide() || this.blackHoleTarget != null) {
            return false;
        }
        Vec3 visualPosition = this.visualHeadPosition();
        this.blackHoleTarget = target;
        this.entityData.set(BLACK_HOLE_ABSORBED, true);
        this.slashOrigin = visualPosition;
        this.entityData.set(TRAVELED, 0.0F);
        this.setPos(visualPosition.x, visualPosition.y, visualPosition.z);
        return true;
    }

    /**
     * Each tick moves 54% of the remaining distance toward the target plus a sideways swirl of
     * min(0.11, distance × 0.028); within 0.2 blocks it bursts and discards. For example, 10
     * blocks away it moves 5.4 closer and 0.11 sideways.
     */
    private boolean tickBlackHoleAbsorption(ServerLevel level) {
        if (this.blackHoleTarget == null) {
            return false;
        }
        Vec3 pull = this.blackHoleTarget.subtract(this.position());
        double distance = pull.length();
        if (distance <= 0.20) {
            level.sendParticles(ParticleTypes.SQUID_INK, this.getX(), this.getY(), this.getZ(),
                    9, 0.16, 0.16, 0.16, 0.02);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY(), this.getZ(),
                    12, 0.24, 0.24, 0.24, 0.06);
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7F, 1.72F);
            this.discard();
            return true;
        }

        // The tangent is the pull rotated 90 degrees in the horizontal plane, with a small
        // vertical part.
        Vec3 tangent = new Vec3(-pull.z, pull.y * 0.06, pull.x);
        if (tangent.lengthSqr() > 1.0E-6) {
            tangent = tangent.normalize().scale(Math.min(0.11, distance * 0.028));
        }
        Vec3 next = this.position().add(pull.scale(0.54)).add(tangent);
        this.setPos(next.x, next.y, next.z);
        // The origin follows the entity with distance 0, so the head and the entity position
        // coincide.
        this.slashOrigin = next;
        this.entityData.set(TRAVELED, 0.0F);
        level.sendParticles(ParticleTypes.PORTAL, next.x, next.y, next.z,
                3, 0.08, 0.08, 0.08, 0.025);
        return true;
    }

    public boolean initialized() {
        return this.entityData.get(INITIALIZED);
    }

    public boolean isDeep() {
        return this.entityData.get(DEEP);
    }

    public Vec3 direction() {
        Vec3 direction = new Vec3(
                this.entityData.get(DIRECTION_X),
                this.entityData.get(DIRECTION_Y),
                this.entityData.get(DIRECTION_Z)
        );
        return direction.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
    }

    public Vec3 bladeUp() {
        Vec3 up = new Vec3(
                this.entityData.get(BLADE_UP_X),
                this.entityData.get(BLADE_UP_Y),
                this.entityData.get(BLADE_UP_Z)
        );
        return up.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : up.normalize();
    }

    public float traveledDistance() {
        return this.entityData.get(TRAVELED);
    }

    /**
     * Animation distance for rendering: it grows with (tickCount + partialTick) × speed, is
     * clamped to maxRange, and never lags behind the synced distance. It is 0 before
     * initialisation and during absorption, which puts the head at the origin.
     */
    public float visualDistance(float partialTick) {
        if (!this.initialized()) {
            return 0.0F;
        }
        if (this.isBeingAbsorbed()) {
            return 0.0F;
        }
        float animatedDistance = Mth.clamp((this.tickCount + partialTick) * this.speed(), 0.0F, this.maxRange());
        return Math.max(this.traveledDistance(), animatedDistance);
    }

    public boolean isBeingAbsorbed() {
        return this.entityData.get(BLACK_HOLE_ABSORBED);
    }

    public float height() {
        return this.isDeep() ? DEEP_HEIGHT : NORMAL_HEIGHT;
    }

    public float width() {
        return this.isDeep() ? DEEP_WIDTH : NORMAL_WIDTH;
    }

    public float maxRange() {
        // For example, a normal blade with a duration multiplier of 1.5 reaches 12 blocks.
        return (this.isDeep() ? DEEP_RANGE : NORMAL_RANGE) * Math.max(1.0F, this.entityData.get(DURATION_MULTIPLIER));
    }

    public float speed() {
        return (this.isDeep() ? DEEP_SPEED : NORMAL_SPEED) * this.speedMultiplier();
    }

    public float speedMultiplier() {
        return Math.max(0.05F, this.entityData.get(SPEED_MULTIPLIER));
    }

    public float baseDamage() {
        return this.isDeep() ? DEEP_DAMAGE : NORMAL_DAMAGE;
    }

    public float damageMultiplier() {
        return Math.max(0.75F, this.entityData.get(DAMAGE_MULTIPLIER));
    }

    public float visualScale() {
        return Math.max(1.0F, this.entityData.get(VISUAL_SCALE));
    }

    /**
     * Scales the whole range, including distance already covered, and so also lengthens
     * formationTicks. Example: starting at 1, calls with 1.5 and then 2 give 3, so a normal blade
     * reaches 24 blocks; multipliers below 1 are ignored.
     */
    public void multiplyRemainingRange(float multiplier) {
        this.entityData.set(DURATION_MULTIPLIER, Math.max(1.0F, this.entityData.get(DURATION_MULTIPLIER)) * Math.max(1.0F, multiplier));
    }

    public int formationTicks() {
        // Speed is at least 0.05 × 0.5775 because of the multiplier floor, so the division always
        // has a positive divisor.
        return Mth.ceil(this.maxRange() / this.speed());
    }

    /**
     * Smallest axis-aligned box containing every given point.
     */
    private static AABB bounds(Vec3... points) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (Vec3 point : points) {
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            minZ = Math.min(minZ, point.z);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
            maxZ = Math.max(maxZ, point.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean hurt(DamageSource damageSource, float amount) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    protected void pushEntities() {
    }

    /**
     * Registers no spawn placement.
     */
    public static void init(RegisterSpawnPlacementsEvent event) {
    }

    /**
     * Zero speed and follow range suit the AI-less blade; its health never drops because hurt
     * refuses all damage.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.MAX_HEALTH, 1000.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.ATTACK_DAMAGE, 50.0)
                .add(Attributes.FOLLOW_RANGE, 0.0)
                .add(Attributes.STEP_HEIGHT, 0.0);
    }

    /**
     * Immutable; finralTranslate replaces it with a copy rather than editing it.
     */
    private record SpawnConfig(
            UUID ownerUuid,
            Vec3 origin,
            Vec3 direction,
            Vec3 bladeUp,
            float damageMultiplier,
            boolean deep,
            float speedMultiplier,
            float visualScale
    ) {
    }
    /**
     * Moves the origin and the entity position together, so the head moves by the same offset.
     * Before initialization the pending spawn origin moves instead.
     */
    public void finralTranslate(Vec3 offset) {
        if (slashOrigin != null) {
            slashOrigin = slashOrigin.add(offset);
        } else if (pendingSpawnConfig != null) {
            // The record cannot be changed in place, so a copy with the shifted origin replaces
            // it.
            SpawnConfig c = pendingSpawnConfig;
            pendingSpawnConfig = new SpawnConfig(c.ownerUuid(), c.origin().add(offset), c.direction(), c.bladeUp(),
                    c.damageMultiplier(), c.deep(), c.speedMultiplier(), c.visualScale());
        }
        // The entity position moves in every case, even when neither the origin nor a pending
        // config is set.
        this.setPos(this.position().add(offset));
    }
}
