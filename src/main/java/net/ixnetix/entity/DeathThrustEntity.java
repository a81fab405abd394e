/*
 * An invisible, motionless monster that acts as a straight-line thrust spell, run only on the
 * server. Callers stage a SpawnConfig in a thread-local with prepareSpawn or prepareTrapReflection
 * before constructing the entity, and the constructor picks it up. On its first server tick,
 * initialize turns that config (or, without one, the nearest player within 5 blocks) into synced
 * origin, direction and multipliers. Each later tick advances the travelled distance toward
 * MAX_DISTANCE, carving a cylinder of blocks and hitting each living entity at most once along the
 * new segment. The synced values let clients draw the thrust through visualOrigin and
 * visualDistance.
 */
package net.ixnetix.entity;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.magic.CloverManaMethodProjectileModifiers;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverEntranceExamServerHandler;
import net.ixnetix.network.CloverSpellTerrain;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.social.CloverTitleFeats;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class DeathThrustEntity extends Monster {
    /**
     * Scaled by damageMultiplier() when a target is hit; a multiplier of 1.5 deals 150.
     */
    public static final float BASE_DAMAGE = 100.0f;
    public static final float MAX_DISTANCE = 20.0f;
    /**
     * With a speed multiplier of 1, the first advance covers 0 to 12 and the next 12 to 20, where
     * MAX_DISTANCE caps it.
     */
    public static final float SPEED_PER_TICK = 12.0f;
    public static final float DESTRUCTION_RADIUS = 2.0f;
    public static final float KNOCKBACK_STRENGTH = 2.85f;
    /**
     * Base lifetime, stretched by the synced duration multiplier in lifetimeTicks().
     */
    public static final int LIFETIME_TICKS = 20;
    public static final int IMPACT_TICKS = 7;

    /**
     * Distance ahead of the caster's eye, along the look direction, where the thrust starts.
     */
    private static final float START_OFFSET = 2.0f;
    /**
     * The direction is synced as three floats; direction() renormalizes it on read.
     */
    private static final EntityDataAccessor<Float> DIRECTION_X =
            SynchedEntityData.defineId(DeathThrustEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIRECTION_Y =
            SynchedEntityData.defineId(DeathThrustEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DIRECTION_Z =
            SynchedEntityData.defineId(DeathThrustEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The origin is synced for client rendering, while server-side hit and block logic uses
     * thrustOrigin.
     */
    private static final EntityDataAccessor<Float> ORIGIN_X =
            SynchedEntityData.defineId(DeathThrustEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ORIGIN_Y =
            SynchedEntityData.defineId(DeathThrustEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ORIGIN_Z =
            SynchedEntityData.defineId(DeathThrustEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Distance already covered from the origin, never above MAX_DISTANCE.
     */
    private static final EntityDataAccessor<Float> TRAVELED =
            SynchedEntityData.defineId(DeathThrustEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DAMAGE_MULTIPLIER =
            SynchedEntityData.defineId(DeathThrustEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SPEED_MULTIPLIER =
            SynchedEntityData.defineId(DeathThrustEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> VISUAL_SCALE =
            SynchedEntityData.defineId(DeathThrustEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DURATION_MULTIPLIER =
            SynchedEntityData.defineId(DeathThrustEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.defineId(DeathThrustEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Becomes true only when initialize succeeds; tick discards the entity if it is still false.
     */
    private static final EntityDataAccessor<Boolean> INITIALIZED =
            SynchedEntityData.defineId(DeathThrustEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The constructor only receives the type and level, so the spawn parameters reach it through
     * this per-thread slot.
     */
    private static final ThreadLocal<SpawnConfig> SPAWN_CONTEXT = new ThreadLocal<>();

    /**
     * Ensures each entity is damaged at most once per thrust, even though the hit boxes of
     * successive ticks overlap.
     */
    private final Set<UUID> damagedEntities = new HashSet<>();
    /**
     * Packed block positions already examined; a position is recorded before its state is checked,
     * so it is never examined twice.
     */
    private final Set<Long> destroyedBlocks = new HashSet<>();
    /**
     * Captured at construction from the cast in progress, so construction must happen while that
     * cast is current.
     */
    private final CloverManaMethodProjectileModifiers manaMethodModifiers;
    private final CloverManaZoneProjectilePlacement manaZonePlacement;
    /**
     * Consumed and set to null by initialize.
     */
    private SpawnConfig pendingSpawnConfig;
    /**
     * Server-side start of the thrust; null until initialize runs.
     */
    private Vec3 thrustOrigin;
    /**
     * Limits the mana method explosion to one per entity.
     */
    private boolean manaMethodExploded;

    /**
     * The thread-local is read with get, not removed, so a staged config applies to every
     * construction on this thread until clearSpawnContext is called.
     */
    public DeathThrustEntity(EntityType<DeathThrustEntity> type, Level world) {
        super(type, world);
        this.pendingSpawnConfig = SPAWN_CONTEXT.get();
        this.manaMethodModifiers = CloverManaMethodProjectileModifiers.currentCast();
        this.manaZonePlacement = CloverManaZoneProjectilePlacement.currentCast();
        this.xpReward = 0;
        setNoAi(true);
        setNoGravity(true);
        setInvisible(true);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * The damage multiplier is floored at 0.75, so 0.5 becomes 0.75.
     */
    public static void prepareSpawn(ServerPlayer caster, float damageMultiplier, float speedMultiplier) {
        SPAWN_CONTEXT.set(spawnConfig(caster, Math.max(0.75f, damageMultiplier), speedMultiplier));
    }

    public static void clearSpawnContext() {
        SPAWN_CONTEXT.remove();
    }

    /**
     * A near-zero look vector falls back to +Z. Example: eye at (0, 65, 0) looking along +Z gives
     * an origin of (0, 64.82, 2). Speed is floored at 0.05 and visual scale is fixed at 1.
     */
    private static SpawnConfig spawnConfig(Player caster, float damageMultiplier, float speedMultiplier) {
        Vec3 direction = caster.getLookAngle();
        if (direction.lengthSqr() < 1.0e-6) {
            direction = new Vec3(0.0, 0.0, 1.0);
        }
        direction = direction.normalize();
        Vec3 origin = caster.getEyePosition()
                .subtract(0.0, 0.18, 0.0)
                .add(direction.scale(START_OFFSET));
        return new SpawnConfig(caster.getUUID(), origin, direction, damageMultiplier, Math.max(0.05f, speedMultiplier), 1.0f);
    }

    /**
     * Trap reflections floor damage and visual scale at 1 and speed at 0.05, and take the origin
     * as given, with no eye offset.
     */
    public static void prepareTrapReflection(UUID ownerUuid, Vec3 origin, Vec3 direction, float damageMultiplier,
                                             float speedMultiplier, float visualScale) {
        Vec3 normalized = direction.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
        SPAWN_CONTEXT.set(new SpawnConfig(ownerUuid, origin, normalized,
                Math.max(1.0f, damageMultiplier), Math.max(0.05f, speedMultiplier), Math.max(1.0f, visualScale)));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DIRECTION_X, 0.0f);
        builder.define(DIRECTION_Y, 0.0f);
        builder.define(DIRECTION_Z, 1.0f);
        builder.define(ORIGIN_X, 0.0f);
        builder.define(ORIGIN_Y, 0.0f);
        builder.define(ORIGIN_Z, 0.0f);
        builder.define(TRAVELED, 0.0f);
        builder.define(DAMAGE_MULTIPLIER, 1.0f);
        builder.define(SPEED_MULTIPLIER, 1.0f);
        builder.define(VISUAL_SCALE, 1.0f);
        builder.define(DURATION_MULTIPLIER, 1.0f);
        builder.define(OWNER_UUID, java.util.Optional.empty());
        builder.define(INITIALIZED, false);
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    public void tick() {
        super.tick();
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        this.noPhysics = true;

        if (level().isClientSide()) {
            return;
        }

        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // initialize can fail when there is no staged config and no player nearby; the check below
        // then discards the entity.
        if (!initialized()) {
            initialize(serverLevel);
        }

        if (!initialized()) {
            discard();
            return;
        }

        // Once the travelled distance reaches MAX_DISTANCE, next equals previous and no further
        // destruction, hits or trail effects happen.
        float previousDistance = traveledDistance();
        float nextDistance = Math.min(MAX_DISTANCE, previousDistance + speed());
        if (nextDistance > previousDistance) {
            // thrust reads the old travelled value only through its arguments, so the distance is
            // stored afterward.
            thrust(serverLevel, previousDistance, nextDistance);
            entityData.set(TRAVELED, nextDistance);
            spawnTravelEffects(serverLevel, previousDistance, nextDistance);
        }

        // The secondary impact always plays at the full MAX_DISTANCE tip, whether or not the
        // thrust got that far.
        if (tickCount == 3) {
            playSecondaryImpact(serverLevel);
        }

        if (tickCount >= lifetimeTicks()) {
            discard();
        }
    }

    /**
     * Priority for the config: the staged one first, then one built from the nearest player within
     * 5 blocks at multipliers of 1. An active mana zone placement supplies the direction;
     * otherwise the mana method modifiers may re-aim it.
     */
    private void initialize(ServerLevel level) {
        SpawnConfig config = pendingSpawnConfig;
        pendingSpawnConfig = null;
        if (config == null) {
            Player nearest = level.getNearestPlayer(this, 5.0);
            if (nearest != null) {
                config = spawnConfig(nearest, 1.0f, 1.0f);
            }
        }
        if (config == null) {
            return;
        }

        Vec3 origin = manaZonePlacement.originOr(config.origin());
        Vec3 direction = manaZonePlacement.active()
                ? manaZonePlacement.directionOr(config.direction())
                : manaMethodModifiers.aimedDirection(level, origin, config.direction());
        thrustOrigin = origin;
        entityData.set(DIRECTION_X, (float) direction.x);
        entityData.set(DIRECTION_Y, (float) direction.y);
        entityData.set(DIRECTION_Z, (float) direction.z);
        entityData.set(ORIGIN_X, (float) origin.x);
        entityData.set(ORIGIN_Y, (float) origin.y);
        entityData.set(ORIGIN_Z, (float) origin.z);
        entityData.set(DAMAGE_MULTIPLIER, config.damageMultiplier());
        entityData.set(SPEED_MULTIPLIER, config.speedMultiplier());
        entityData.set(VISUAL_SCALE, config.visualScale() * manaMethodModifiers.visualScale());
        entityData.set(DURATION_MULTIPLIER, manaMethodModifiers.durationMultiplier());
        entityData.set(OWNER_UUID, java.util.Optional.of(config.ownerUuid()));
        entityData.set(TRAVELED, 0.0f);
        entityData.set(INITIALIZED, true);
        setPos(origin.x, origin.y, origin.z);
        // Yaw is atan2(-x, z) and pitch is -asin(y): direction (0, 0, 1) gives yaw 0 and pitch 0,
        // and (1, 0, 0) gives yaw -90.
        setYRot((float) (Mth.atan2(-direction.x, direction.z) * Mth.RAD_TO_DEG));
        setXRot((float) (-Math.asin(direction.y) * Mth.RAD_TO_DEG));

        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 3.4f, 0.52f);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 2.8f, 0.42f);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 3.2f, 0.28f);
        level.sendParticles(ParticleTypes.FLASH, origin.x, origin.y, origin.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.CLOUD, origin.x, origin.y, origin.z, 22, 1.2, 1.2, 1.2, 0.15);
        level.sendParticles(ParticleTypes.POOF, origin.x, origin.y, origin.z, 30, 1.35, 1.35, 1.35, 0.19);
    }

    /**
     * Works only on the segment added this tick, from fromDistance to toDistance. Blocks are
     * destroyed first, then entities near that segment are hit.
     */
    private void thrust(ServerLevel level, float fromDistance, float toDistance) {
        Vec3 direction = direction();
        Vec3 start = thrustOrigin.add(direction.scale(fromDistance));
        Vec3 end = thrustOrigin.add(direction.scale(toDistance));
        destroyCylinder(level, start, end, direction);

        float destructionRadius = DESTRUCTION_RADIUS * visualScale();
        // A broad box around the segment, padded by the radius plus 1.5; the exact distance test
        // below then filters the candidates.
        AABB hitArea = bounds(start, end).inflate(destructionRadius + 1.5);
        Entity owner = owner(level);
        UUID spellOwnerUuid = ownerUuid().orElse(null);
        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class,
                hitArea,
                entity -> entity.isAlive()
                        && entity != this
                        && entity != owner
                        && CloverBlackCocoonServerHandler.canSpellHit(entity, spellOwnerUuid))) {
            Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            // The reach grows with target size: radius 2 and a target 0.6 wide and 1.95 tall give
            // 2 + 1.95 × 0.35 = 2.6825.
            double hitRadius = destructionRadius + Math.max(target.getBbWidth(), target.getBbHeight()) * 0.35;
            if (distanceToSegmentSqr(targetCenter, start, end) > hitRadius * hitRadius) {
                continue;
            }
            // add returns false for an entity already hit, so repeat hits are skipped.
            if (!damagedEntities.add(target.getUUID())) {
                continue;
            }

            // Dummy owners get indirect magic, player owners a player attack, and any other or
            // missing owner plain magic.
            DamageSource source = owner instanceof DummyEntity
                    ? level.damageSources().indirectMagic(this, owner)
                    : owner instanceof Player player
                    ? level.damageSources().playerAttack(player)
                    : level.damageSources().magic();
            // Damage XP counts the drop in health plus absorption, floored at 0, so a hit on
            // absorption alone still counts.
            float before = target.getHealth() + target.getAbsorptionAmount();
            boolean landed = target.hurt(source, BASE_DAMAGE * damageMultiplier());
            CloverTitleFeats.reflectedHit(this, target, landed);
            if (landed && owner instanceof ServerPlayer caster) {
                float dealt = Math.max(0f, before - target.getHealth()
                        - target.getAbsorptionAmount());
                CloverSpellProgressionData.addDamageXp(caster, "Death Thrust", dealt);
            }
            // Keeps 8% of the target's velocity and adds 2.85 along the thrust direction;
            // resetting the fall distance cancels fall damage from the launch.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.08).add(direction.scale(KNOCKBACK_STRENGTH)));
            target.fallDistance = 0.0f;
            target.hasImpulse = true;
            target.hurtMarked = true;
            triggerManaMethodExplosion(level, targetCenter);
        }
    }

    /**
     * Scans every block in the segment's box padded by the radius plus 1, with Y clamped to the
     * build limits, and keeps those whose centers lie within a capsule around the segment.
     */
    private void destroyCylinder(ServerLevel level, Vec3 start, Vec3 end, Vec3 direction) {
        float destructionRadius = DESTRUCTION_RADIUS * visualScale();
        AABB blockBounds = bounds(start, end).inflate(destructionRadius + 1.0);
        int minX = Mth.floor(blockBounds.minX);
        int maxX = Mth.floor(blockBounds.maxX);
        int minY = Math.max(level.getMinBuildHeight(), Mth.floor(blockBounds.minY));
        int maxY = Math.min(level.getMaxBuildHeight() - 1, Mth.floor(blockBounds.maxY));
        int minZ = Mth.floor(blockBounds.minZ);
        int maxZ = Mth.floor(blockBounds.maxZ);
        double segmentLength = start.distanceTo(end);
        // Radius 2 at visual scale 1 gives a capsule radius of 2.48.
        double radius = destructionRadius + 0.48;
        double alongPadding = 0.72;
        Entity owner = owner(level);
        int debrisBudget = 44;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Vec3 center = new Vec3(x + 0.5, y + 0.5, z + 0.5);
                    Vec3 relative = center.subtract(start);
                    double along = relative.dot(direction);
                    // The 0.72 padding lets block centers slightly before the start or past the
                    // end still count.
                    if (along < -alongPadding || along > segmentLength + alongPadding) {
                        continue;
                    }
                    // Clamping the projection rounds the ends of the cylinder into caps.
                    Vec3 axisPoint = start.add(direction.scale(Mth.clamp(along, 0.0, segmentLength)));
                    if (center.distanceToSqr(axisPoint) > radius * radius) {
                        continue;
                    }

                    pos.set(x, y, z);
                    if (!destroyedBlocks.add(pos.asLong())) {
                        continue;
                    }

                    BlockState state = level.getBlockState(pos);
                    // Air, wither-immune blocks, unbreakable blocks (negative destroy speed) and
                    // protected arena blocks are left in place.
                    if (state.isAir()
                            || state.is(BlockTags.WITHER_IMMUNE)
                            || state.getDestroySpeed(level, pos) < 0.0f
                            || CloverEntranceExamServerHandler.isProtectedArenaBlock(level, pos)) {
                        continue;
                    }

                    if (CloverSpellTerrain.destroy(level, pos, false, owner)) {
                        triggerManaMethodExplosion(level, center);
                        // Each destroyed block has a 50% chance of debris particles, with at most
                        // 44 bursts per call.
                        if (debrisBudget > 0 && level.getRandom().nextFloat() < 0.50f) {
                            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                                    x + 0.5, y + 0.5, z + 0.5, 4, 0.34, 0.34, 0.34, 0.18);
                            debrisBudget--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts particle puffs every 1.15 blocks along the new segment. The spread follows a sine over
     * the full range: 0.72 at distance 0 and 1.6 at distance 10 of 20.
     */
    private void spawnTravelEffects(ServerLevel level, float fromDistance, float toDistance) {
        Vec3 direction = direction();
        for (float distance = fromDistance; distance <= toDistance; distance += 1.15f) {
            Vec3 point = thrustOrigin.add(direction.scale(distance));
            double spread = 0.72 + 0.88 * Mth.sin((distance / MAX_DISTANCE) * Mth.PI);
            level.sendParticles(ParticleTypes.CLOUD, point.x, point.y, point.z, 4, spread, spread, spread, 0.055);
            level.sendParticles(ParticleTypes.POOF, point.x, point.y, point.z, 3, spread * 0.82, spread * 0.82, spread * 0.82, 0.075);
            // Smoke appears only where the distance times 10, truncated, is a multiple of 4;
            // distance 0 qualifies.
            if ((int) (distance * 10.0f) % 4 == 0) {
                level.sendParticles(ParticleTypes.SMOKE, point.x, point.y, point.z, 2, spread * 0.7, spread * 0.7, spread * 0.7, 0.035);
            }
        }

        Vec3 tip = thrustOrigin.add(direction.scale(toDistance));
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, tip.x, tip.y, tip.z, 3, 0.75, 0.75, 0.75, 0.0);
    }

    private void playSecondaryImpact(ServerLevel level) {
        Vec3 tip = thrustOrigin.add(direction().scale(MAX_DISTANCE));
        level.playSound(null, tip.x, tip.y, tip.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 2.8f, 0.58f);
        level.playSound(null, tip.x, tip.y, tip.z, SoundEvents.WITHER_BREAK_BLOCK, SoundSource.PLAYERS, 2.4f, 0.72f);
        level.sendParticles(ParticleTypes.EXPLOSION, tip.x, tip.y, tip.z, 2, 0.55, 0.55, 0.55, 0.0);
        level.sendParticles(ParticleTypes.GUST, tip.x, tip.y, tip.z, 8, 1.25, 1.25, 1.25, 0.16);
        level.sendParticles(ParticleTypes.FLASH, tip.x, tip.y, tip.z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Returns null when there is no owner UUID or no entity with that UUID in this level.
     */
    private Entity owner(ServerLevel level) {
        return entityData.get(OWNER_UUID).map(level::getEntity).orElse(null);
    }

    public Optional<UUID> ownerUuid() {
        return entityData.get(OWNER_UUID);
    }

    public boolean initialized() {
        return entityData.get(INITIALIZED);
    }

    /**
     * A near-zero synced vector falls back to +Z, and others are renormalized to undo float
     * rounding.
     */
    public Vec3 direction() {
        Vec3 direction = new Vec3(
                entityData.get(DIRECTION_X),
                entityData.get(DIRECTION_Y),
                entityData.get(DIRECTION_Z)
        );
        return direction.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
    }

    /**
     * Returns the synced origin, which finralTranslate also shifts.
     */
    public Vec3 visualOrigin(float partialTick) {
        return new Vec3(entityData.get(ORIGIN_X), entityData.get(ORIGIN_Y), entityData.get(ORIGIN_Z));
    }

    public float traveledDistance() {
        return entityData.get(TRAVELED);
    }

    /**
     * Lets clients run ahead of the last synced distance: tickCount 1, partial tick 0.5 and speed
     * 12 give 18, capped at 20.
     */
    public float visualDistance(float partialTick) {
        if (!initialized()) {
            return 0.0f;
        }
        float animatedDistance = Mth.clamp((tickCount + partialTick) * speed(), 0.0f, MAX_DISTANCE);
        return Math.max(traveledDistance(), animatedDistance);
    }

    /**
     * The 0.05 floor keeps the speed at 0.6 blocks per tick or more.
     */
    public float speed() {
        return SPEED_PER_TICK * Math.max(0.05f, entityData.get(SPEED_MULTIPLIER));
    }

    public float damageMultiplier() {
        // Returns at least 0.75, whatever value was synced.
        return Math.max(0.75f, entityData.get(DAMAGE_MULTIPLIER));
    }

    /**
     * Never below 1, and it multiplies the destruction radius: a scale of 1.5 gives radius 3.
     */
    public float visualScale() {
        return Math.max(1.0f, entityData.get(VISUAL_SCALE));
    }

    /**
     * Rounded up: a duration multiplier of 1.03 gives 20.6, so 21 ticks.
     */
    public int lifetimeTicks() {
        return Mth.ceil(LIFETIME_TICKS * Math.max(1.0f, entityData.get(DURATION_MULTIPLIER)));
    }

    /**
     * Both factors are floored at 1, so this only lengthens the lifetime: multiplier 1.5 on 1.0
     * gives 30 ticks. MAX_DISTANCE still caps how far the thrust travels.
     */
    public void multiplyRemainingRange(float multiplier) {
        entityData.set(
                DURATION_MULTIPLIER,
                Math.max(1.0f, entityData.get(DURATION_MULTIPLIER)) * Math.max(1.0f, multiplier)
        );
    }

    /**
     * Fires only when the modifiers have a positive explosion radius, and only at the first block
     * destroyed or target hit.
     */
    private void triggerManaMethodExplosion(ServerLevel level, Vec3 position) {
        if (manaMethodExploded || manaMethodModifiers.explosionRadius() <= 0.0f) {
            return;
        }
        manaMethodExploded = true;
        manaMethodModifiers.explode(level, this, ownerUuid().orElse(null), position);
    }

    /**
     * Builds an axis-aligned box spanning both points, whichever direction the segment points.
     */
    private static AABB bounds(Vec3 start, Vec3 end) {
        return new AABB(
                Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
                Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)
        );
    }

    /**
     * The projection is clamped to the segment. Example: point (0, 3, 5) against segment (0, 0, 0)
     * to (0, 0, 10) gives progress 0.5 and squared distance 9. A degenerate segment is measured as
     * a point.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSquared = segment.lengthSqr();
        if (lengthSquared < 1.0e-6) {
            return point.distanceToSqr(start);
        }
        double progress = Mth.clamp(point.subtract(start).dot(segment) / lengthSquared, 0.0, 1.0);
        return point.distanceToSqr(start.add(segment.scale(progress)));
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
     * Registers no spawn placement; the event is left untouched.
     */
    public static void init(RegisterSpawnPlacementsEvent event) {
    }

    /**
     * Zero movement speed and follow range fit the AI-less, motionless body.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.MAX_HEALTH, 1000.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.ATTACK_DAMAGE, 100.0)
                .add(Attributes.FOLLOW_RANGE, 0.0)
                .add(Attributes.STEP_HEIGHT, 0.0);
    }

    /**
     * Parameters staged before construction and consumed by initialize.
     */
    private record SpawnConfig(
            UUID ownerUuid,
            Vec3 origin,
            Vec3 direction,
            float damageMultiplier,
            float speedMultiplier,
            float visualScale
    ) {
    }

    // Shifts the whole thrust, including its synced visual origin, by the given offset.
    public void finralTranslate(Vec3 offset) {
        // Before initialization there is no thrustOrigin, so the pending spawn origin moves
        // instead.
        if (thrustOrigin != null) {
            thrustOrigin = thrustOrigin.add(offset);
        } else if (pendingSpawnConfig != null) {
            SpawnConfig c = pendingSpawnConfig;
            pendingSpawnConfig = new SpawnConfig(c.ownerUuid(), c.origin().add(offset), c.direction(),
                    c.damageMultiplier(), c.speedMultiplier(), c.visualScale());
        }
        // The entity position and the synced origin move as well, so client rendering follows. The
        // travelled distance is kept, so the thrust continues from the shifted origin. Before
        // initialization, initialize later overwrites these synced origin fields.
        setPos(position().add(offset));
        Vec3 o = visualOrigin(0F).add(offset);
        entityData.set(ORIGIN_X, (float) o.x);
        entityData.set(ORIGIN_Y, (float) o.y);
        entityData.set(ORIGIN_Z, (float) o.z);
    }
}
