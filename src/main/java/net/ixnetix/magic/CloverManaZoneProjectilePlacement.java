/*
 * Picks a spawn point and aim for spells cast while a mana zone is active: the point lies 5 blocks
 * from the target's bounding-box center and the aim points back at that center. Players go through
 * forCast, which takes the locked or looked-at target and then searches randomly or along the
 * direction mask; mobs go through forMob, which tries a fixed list of offsets. Every accepted
 * point must be in a loaded chunk, inside the world border, within range, free of block collision,
 * and joined by unobstructed block rays to both the caster's eye and the target. A chosen
 * placement is handed to spell code through the thread-local beginCast/currentCast/clearCast
 * sequence, and NONE (both parts empty) leaves the spell at its normal position.
 */
package net.ixnetix.magic;

import java.util.Optional;

import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.BlackSlashEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.ChronoProjectileEntity;
import net.ixnetix.entity.ChronoStasisEntity;
import net.ixnetix.entity.CrystalMarchEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.ExercitusLeonumWarriorEntity;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.entity.HarpeEntity;
import net.ixnetix.entity.LaevateinnEntity;
import net.ixnetix.entity.LightSwordOfJudgementEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.entity.SwiftWhiteHawkEntity;
import net.ixnetix.entity.ThunderclapCrumblingOrbEntity;
import net.ixnetix.entity.ToweringTornadoEntity;
import net.ixnetix.entity.WindBladesShowerEntity;
import net.ixnetix.entity.YunoRoyalKnightEntity;
import net.ixnetix.network.CloverNaturalMana;
import net.ixnetix.network.CloverSkillCooldownServerHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Immutable spawn point plus unit aim; after construction both parts are present or both are
 * empty, and active() tests exactly that.
 */
public record CloverManaZoneProjectilePlacement(Optional<Vec3> origin, Optional<Vec3> direction) {
    /**
     * Distance from the target's center at which every candidate origin is placed.
     */
    private static final double TARGET_RANGE = 50.0D;
    private static final double PROJECTILE_DISTANCE = 5.0D;
    /**
     * Half the edge of the cube around a candidate that must be free of block collision; 0.62
     * gives a 1.24-block cube.
     */
    private static final double SAFE_HALF_SIZE = 0.62D;
    /**
     * Holds the placement for the cast running on the current thread so that spell code can read
     * it without being passed it.
     */
    private static final ThreadLocal<CloverManaZoneProjectilePlacement> CAST_CONTEXT = new ThreadLocal<>();

    public static final CloverManaZoneProjectilePlacement NONE =
        new CloverManaZoneProjectilePlacement(Optional.empty(), Optional.empty());

    /**
     * Nulls become empty, and a present direction is normalized so readers can use it as a unit
     * vector.
     */
    public CloverManaZoneProjectilePlacement {
        origin = origin == null ? Optional.empty() : origin;
        direction = direction == null ? Optional.empty() : direction.map(CloverManaZoneProjectilePlacement::normalized);
    }

    public static CloverManaZoneProjectilePlacement forCast(ServerPlayer caster) {
        return forCast(caster, false, false, SAFE_HALF_SIZE);
    }

    /**
     * Returns NONE unless this knight's zone is active and the target is non-null and damageable,
     * then searches within the knight's own zone range.
     */
    public static CloverManaZoneProjectilePlacement forMob(YunoRoyalKnightEntity caster, LivingEntity target) {
        if (!caster.manaZoneActive() || target == null || !caster.canDamageTarget(target)) {
            return NONE;
        }
        return forMob(caster, target, caster.manaZoneRange());
    }

    /**
     * Tries four points 5 blocks from the target in order: beyond the target on the far side from
     * the caster, to one side, to the other side, then straight above; the first that passes
     * validMobOrigin wins. The caller must pass a non-null target.
     */
    public static CloverManaZoneProjectilePlacement forMob(
        net.minecraft.world.entity.LivingEntity caster,
        LivingEntity target,
        double range
    ) {
        Vec3 targetCenter = target.getBoundingBox().getCenter();
        // The caster-to-target direction is flattened to the horizontal plane, so the first
        // candidate stays level with the target's center.
        Vec3 away = targetCenter.subtract(caster.getEyePosition()).multiply(1.0D, 0.0D, 1.0D).normalize();
        // When the caster stands directly above or below the target, the flattened vector
        // collapses to zero length, so +Z is used instead.
        if (away.lengthSqr() < 0.01D) away = new Vec3(0.0D, 0.0D, 1.0D);
        // Horizontal perpendicular of away, a 90° turn; for away (0,0,1) it is (-1,0,0).
        Vec3 side = new Vec3(-away.z, 0.0D, away.x);
        for (Vec3 offset : new Vec3[]{away, side, side.scale(-1.0D), new Vec3(0.0D, 1.0D, 0.0D)}) {
            Vec3 origin = targetCenter.add(offset.scale(PROJECTILE_DISTANCE));
            if (validMobOrigin(caster, target, origin, range)) {
                return new CloverManaZoneProjectilePlacement(Optional.of(origin), Optional.of(targetCenter.subtract(origin)));
            }
        }
        return NONE;
    }

    /**
     * Public check for a knight that repeats the zone, null and damage gates of forMob before the
     * geometric checks.
     */
    public static boolean validMobOrigin(YunoRoyalKnightEntity caster, LivingEntity target, Vec3 origin) {
        return caster.manaZoneActive()
            && target != null
            && caster.canDamageTarget(target)
            && validMobOrigin(caster, target, origin, caster.manaZoneRange());
    }

    private static boolean validMobOrigin(
        net.minecraft.world.entity.LivingEntity caster,
        LivingEntity target,
        Vec3 origin,
        double range
    ) {
        // Only server levels are tested; any other level rejects the point.
        if (!(caster.level() instanceof ServerLevel level)) return false;
        // Range is compared squared on both sides: for range 20, the caster must be within 20
        // blocks of the target and the origin within 20 blocks of the caster's eye.
        if (!caster.hasLineOfSight(target)
            || caster.distanceToSqr(target) > range * range
            || origin.distanceToSqr(caster.getEyePosition()) > range * range
            || !level.hasChunkAt(BlockPos.containing(origin))
            || !level.getWorldBorder().isWithinBounds(BlockPos.containing(origin))
            || !safe(level, origin)) return false;
        return clearPath(level, caster.getEyePosition(), origin, caster)
            && clearPath(level, origin, target.getBoundingBox().getCenter(), caster);
    }

    /**
     * The opposite-side flag mirrors the player's horizontal direction choice; see the mask swap
     * below.
     */
    public static CloverManaZoneProjectilePlacement forCalidus(ServerPlayer caster, boolean oppositeSide) {
        return forCast(caster, oppositeSide, true, SAFE_HALF_SIZE);
    }

    /**
     * The requested half-size can only enlarge the collision cube, never shrink it below
     * SAFE_HALF_SIZE.
     */
    public static CloverManaZoneProjectilePlacement forCast(ServerPlayer caster, double requestedSafeRadius) {
        return forCast(caster, false, false, Math.max(SAFE_HALF_SIZE, requestedSafeRadius));
    }

    private static CloverManaZoneProjectilePlacement forCast(
        ServerPlayer caster,
        boolean oppositeSide,
        boolean calidus,
        double requestedSafeRadius
    ) {
        // The zone must be active and natural mana allowed for this player; otherwise the spell
        // uses its normal placement.
        if (!CloverSkillCooldownServerHandler.isManaZoneActive(caster) || !CloverNaturalMana.allowed(caster)) {
            return NONE;
        }
        double range = CloverSkillCooldownServerHandler.manaZoneTargetRange(caster);
        LivingEntity target = CloverSkillCooldownServerHandler.manaZoneLockedTarget(caster);
        // A locked target takes priority; only without one is the look ray used, limited to the
        // zone range.
        if (target == null) target = findLookedAtTarget(caster, range);
        if (target == null) return NONE;
        Vec3 targetCenter = target.getBoundingBox().getCenter();
        // Range is measured from the target to the player's feet, while the line-of-sight ray
        // starts at the eyes and ends at the target's center.
        if (target.distanceToSqr(caster) > range * range
            || !clearPath(caster.serverLevel(), caster.getEyePosition(), targetCenter, caster)
            || target instanceof ExercitusLeonumWarriorEntity) return NONE;

        // Mask 1 means random placement; otherwise horizontal pairs (2/4, 32/64) are mirrored and vertical bits kept
        int directionMask = CloverSkillCooldownServerHandler.manaZoneDirectionMask(caster);
        // Example: mask 10 (2|8) becomes 12 (4|8); mask 34 (2|32) becomes 68 (4|64).
        if (oppositeSide && directionMask != 1) {
            int swapped = 0;
            int[] pairs = {2, 4, 32, 64};
            for (int i = 0; i < pairs.length; i += 2) {
                if ((directionMask & pairs[i]) != 0) swapped |= pairs[i + 1];
                if ((directionMask & pairs[i + 1]) != 0) swapped |= pairs[i];
            }
            directionMask = (swapped | (directionMask & 0x18));
            // With no horizontal bit set (for example mask 8 alone), bit 4 is added so the
            // mirrored cast still has a sideways offset: 8 becomes 12.
            if (swapped == 0) directionMask |= 4;
        }
        java.util.Optional<Vec3> safeOrigin = directionMask == 1
            ? findRandomSafeOrigin(caster.serverLevel(), targetCenter, caster, requestedSafeRadius)
            : findDirectionalSafeOrigin(
            caster.serverLevel(), target, targetCenter, caster, directionMask, requestedSafeRadius
        );
        // The origin must also lie within range of the player's feet, and the stored direction
        // runs from the origin to the target's center.
        if (safeOrigin.isEmpty() || safeOrigin.get().distanceToSqr(caster.position()) > range * range) return NONE;
        Vec3 inward = targetCenter.subtract(safeOrigin.get());
        if (inward.lengthSqr() < 1.0e-6D) return NONE;
        return new CloverManaZoneProjectilePlacement(safeOrigin, Optional.of(inward.normalize()));
    }

    /**
     * Shortens a projectile's reach so that it stops where its ray leaves the zone sphere, of
     * radius range centred on the caster's feet. This solves |offset + t·aim| = range for the
     * positive root t. Example: range 20, origin 10 blocks ahead along aim: dot 10, root
     * √(100+400−100) = 20, exit 10; a normal reach of 30 becomes 10. With aim pointing back at the
     * caster, dot −10 and exit 30.
     */
    public double calidusReach(ServerPlayer caster, double normalReach) {
        if (!active()) return normalReach;
        Vec3 offset = origin.get().subtract(caster.position());
        Vec3 aim = direction.get();
        double range = CloverSkillCooldownServerHandler.manaZoneTargetRange(caster);
        double dot = offset.dot(aim);
        // Clamping the discriminant at zero keeps sqrt defined when the ray misses the sphere; the
        // outer max stops the reach from going negative.
        double exit = -dot + Math.sqrt(Math.max(0.0D, dot * dot + range * range - offset.lengthSqr()));
        // The normal reach is raised to at least 6 before the zone-exit cap is applied.
        return Math.min(Math.max(6.0D, normalReach), Math.max(0.0D, exit));
    }

    /**
     * A null placement is stored as NONE. clearCast must follow on the same thread, or a later
     * currentCast on that thread still returns this placement.
     */
    public static void beginCast(CloverManaZoneProjectilePlacement placement) {
        CAST_CONTEXT.set(placement == null ? NONE : placement);
    }

    /**
     * With no beginCast on this thread, NONE is returned, so callers never see null.
     */
    public static CloverManaZoneProjectilePlacement currentCast() {
        CloverManaZoneProjectilePlacement placement = CAST_CONTEXT.get();
        return placement == null ? NONE : placement;
    }

    public static void clearCast() {
        CAST_CONTEXT.remove();
    }

    public boolean active() {
        return origin.isPresent() && direction.isPresent();
    }

    public Vec3 originOr(Vec3 fallback) {
        return origin.orElse(fallback);
    }

    /**
     * Fallbacks are normalized the same way as stored directions; a zero or null fallback yields
     * +Z.
     */
    public Vec3 directionOr(Vec3 fallback) {
        return direction.orElseGet(() -> normalized(fallback));
    }

    /**
     * Samples up to 72 points on the 5-block sphere around the target and returns the first that
     * passes validOrigin, or empty if none does.
     */
    private static Optional<Vec3> findRandomSafeOrigin(
        ServerLevel level,
        Vec3 targetCenter,
        ServerPlayer caster,
        double requestedSafeRadius
    ) {
        // The seed mixes the player's UUID bits with game time divided by 20, so the same player
        // gets the same candidate sequence for 20 game ticks.
        RandomSource random = RandomSource.create(
            caster.getUUID().getLeastSignificantBits() ^ (level.getGameTime() / 20L)
        );
        for (int index = 0; index < 72; index++) {
            // Choosing y uniformly in [-1, 1] and the angle uniformly spreads candidates evenly
            // over the sphere surface, not bunched at the poles.
            double y = random.nextDouble() * 2.0D - 1.0D;
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
            Vec3 candidate = targetCenter.add(
                Math.cos(angle) * horizontal * PROJECTILE_DISTANCE,
                y * PROJECTILE_DISTANCE,
                Math.sin(angle) * horizontal * PROJECTILE_DISTANCE
            );
            if (validOrigin(caster, candidate, targetCenter, requestedSafeRadius)) return Optional.of(candidate);
        }
        return Optional.empty();
    }

    /**
     * Builds an offset from the selected mask bits relative to the target's yaw, tries that exact
     * point, then up to 48 jittered variants near it.
     */
    private static Optional<Vec3> findDirectionalSafeOrigin(
        ServerLevel level,
        LivingEntity target,
        Vec3 targetCenter,
        ServerPlayer caster,
        int requestedMask,
        double requestedSafeRadius
    ) {
        // A mask that sanitizes to 1 falls back to the random search.
        int mask = CloverManaZoneDirection.sanitize(requestedMask);
        if (mask == 1) {
            return findRandomSafeOrigin(level, targetCenter, caster, requestedSafeRadius);
        }
        // Pitch is fixed at zero so the target's head tilt does not affect the frame; only yaw is
        // used.
        Vec3 forward = Vec3.directionFromRotation(0.0F, target.getYRot());
        forward = new Vec3(forward.x, 0.0D, forward.z).normalize();
        if (forward.lengthSqr() < 1.0e-6D) forward = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);

        // Offset is built relative to the target's facing: 2/4 sideways, 8/16 vertical, 32/64 back/front
        Vec3 offset = Vec3.ZERO;
        // Within each pair the first bit tested wins when both are set, because of else-if.
        // Combining bits gives diagonals: 2|8 gives (−right + up), normalized, about 45° upward.
        if (CloverManaZoneDirection.selected(mask, 2)) offset = offset.subtract(right);
        else if (CloverManaZoneDirection.selected(mask, 4)) offset = offset.add(right);
        if (CloverManaZoneDirection.selected(mask, 8)) offset = offset.add(0.0D, 1.0D, 0.0D);
        else if (CloverManaZoneDirection.selected(mask, 16)) {
            offset = offset.add(0.0D, -1.0D, 0.0D);
        }
        if (CloverManaZoneDirection.selected(mask, 32)) offset = offset.subtract(forward);
        else if (CloverManaZoneDirection.selected(mask, 64)) offset = offset.add(forward);
        // Ends the search when no usable bit produced an offset.
        if (offset.lengthSqr() < 1.0e-6D) return Optional.empty();
        Vec3 intendedDirection = offset.normalize();
        Vec3 exact = targetCenter.add(intendedDirection.scale(PROJECTILE_DISTANCE));
        if (validOrigin(caster, exact, targetCenter, requestedSafeRadius)) return Optional.of(exact);
        // Jitter adds up to ±0.21 to each component of the unit direction, and the result is kept
        // only if within about 23° of the intended one (dot ≥ 0.92).
        for (int index = 0; index < 48; index++) {
            Vec3 jitter = new Vec3(
                caster.getRandom().nextDouble() - 0.5D,
                caster.getRandom().nextDouble() - 0.5D,
                caster.getRandom().nextDouble() - 0.5D
            ).scale(0.42D);
            Vec3 adjustedDirection = intendedDirection.add(jitter);
            if (adjustedDirection.lengthSqr() < 1.0e-6D) continue;
            adjustedDirection = adjustedDirection.normalize();
            if (adjustedDirection.dot(intendedDirection) < 0.92D) continue;
            Vec3 candidate = targetCenter.add(adjustedDirection.scale(PROJECTILE_DISTANCE));
            if (validOrigin(caster, candidate, targetCenter, requestedSafeRadius)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * The safe cube has edge 2 × requestedSafeRadius around the point; both the point and the
     * target must be within range of the caster's feet.
     */
    public static boolean validOrigin(ServerPlayer caster, Vec3 point, Vec3 target, double requestedSafeRadius) {
        ServerLevel level = caster.serverLevel();
        double range = CloverSkillCooldownServerHandler.manaZoneTargetRange(caster);
        AABB bounds = AABB.ofSize(point, requestedSafeRadius * 2.0D, requestedSafeRadius * 2.0D, requestedSafeRadius * 2.0D);
        return point.distanceToSqr(caster.position()) <= range * range
            && target.distanceToSqr(caster.position()) <= range * range
            && level.hasChunkAt(BlockPos.containing(point))
            && level.getWorldBorder().isWithinBounds(bounds)
            && level.noCollision(bounds)
            && clearPath(level, caster.getEyePosition(), point, caster)
            && clearPath(level, point, target, caster);
    }

    /**
     * Fixed-size collision test used only for mob origins.
     */
    private static boolean safe(ServerLevel level, Vec3 position) {
        AABB bounds = AABB.ofSize(position, SAFE_HALF_SIZE * 2.0D, SAFE_HALF_SIZE * 2.0D, SAFE_HALF_SIZE * 2.0D);
        return level.noCollision(bounds);
    }

    /**
     * Tests block collision shapes only; fluids and entities do not block the path, and any block
     * hit counts as obstructed.
     */
    private static boolean clearPath(ServerLevel level, Vec3 origin, Vec3 targetCenter, LivingEntity caster) {
        BlockHitResult hit = level.clip(new ClipContext(
            origin,
            targetCenter,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            caster
        ));
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * Finds the nearest valid living entity along the player's look ray, up to 128 blocks.
     */
    public static LivingEntity findLookedAtTarget(ServerPlayer caster, double requestedRange) {
        double targetRange = Mth.clamp(requestedRange, 0.0D, 128.0D);
        Vec3 eye = caster.getEyePosition();
        HitResult blockHit = CloverSpellRaycast.aim(caster, targetRange);
        // When the aim ray hits something, the entity search stops at that distance, so entities
        // behind it are not chosen.
        double range = blockHit.getType() == HitResult.Type.MISS
            ? targetRange
            : Math.min(targetRange, eye.distanceTo(blockHit.getLocation()));
        Vec3 end = eye.add(caster.getLookAngle().scale(range));
        // The search box covers the caster's box swept along the look segment, grown by 1 block,
        // so entities close to the ray are tested.
        AABB search = caster.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0D);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
            caster.serverLevel(),
            caster,
            eye,
            end,
            search,
            entity -> entity instanceof LivingEntity living && validTarget(caster, living)
        );
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /**
     * Entities rejected here are ignored by the look ray, so it can pick a creature behind them.
     */
    private static boolean validTarget(ServerPlayer caster, LivingEntity target) {
        return target != caster
            && target.isPickable()
            && target.isAlive()
            && !target.isSpectator()
            && !(target instanceof ArmorStand)
            && !isSpellEntity(target);
    }

    /**
     * The listed entity classes can never be mana-zone targets.
     */
    private static boolean isSpellEntity(Entity entity) {
        return entity instanceof SwiftWhiteHawkEntity
            || entity instanceof BlackSlashEntity
            || entity instanceof ChronoProjectileEntity
            || entity instanceof ChronoStasisEntity
            || entity instanceof WindBladesShowerEntity
            || entity instanceof LightSwordOfJudgementEntity
            || entity instanceof ToweringTornadoEntity
            || entity instanceof ThunderclapCrumblingOrbEntity
            || entity instanceof GrimoireEntity
            || entity instanceof BroomEntityEntity
            || entity instanceof HarpeEntity
            || entity instanceof LaevateinnEntity
            || entity instanceof CrystalMarchEntity
            || entity instanceof LightlessSlashEntity
            || entity instanceof BlackBladeEntity
            || entity instanceof DimensionSlashEntity
            || entity instanceof DeathThrustEntity
            || entity instanceof BlackHoleEntity
            || entity instanceof BlackMoonEntity
            || entity instanceof BlackCocoonEntity;
    }

    /**
     * Shared by the constructor and directionOr; vectors shorter than 0.001 are replaced by +Z
     * instead of being divided by a near-zero length.
     */
    private static Vec3 normalized(Vec3 vector) {
        if (vector == null || vector.lengthSqr() < 1.0e-6D) return new Vec3(0.0D, 0.0D, 1.0D);
        double inverseLength = Mth.invSqrt(vector.lengthSqr());
        return vector.scale(inverseLength);
    }
}
