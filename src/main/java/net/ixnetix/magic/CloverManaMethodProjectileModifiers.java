/*
 * Turns a caster's mana-method mode into per-cast projectile modifiers and applies them while
 * projectiles fly. forCast resolves the mode into visual scale, duration, pierce count, explosion
 * radius, speed and an optional homing target. beginCast stores the result in a thread-local that
 * currentCast reads and clearCast removes. Projectiles then call aimedDirection or homingDirection
 * to steer toward the stored target, and explode to deal area damage on impact. Target picking and
 * explosion filtering share the same exclusions: the caster, allies, squadmates, armor stands and
 * spell entities.
 */
package net.ixnetix.magic;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.network.CloverBlackCrescentHandler;
import net.ixnetix.network.CloverDarkDamage;
import net.ixnetix.network.CloverNaturalMana;
import net.ixnetix.network.CloverScaledSpellDamage;
import net.ixnetix.network.CloverSkillCooldownServerHandler;
import net.ixnetix.network.CloverWindLightDamage;
import net.ixnetix.progression.CloverSquadData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * pierceLimit counts how many hits a projectile may take; the shorter constructors derive it from
 * infinitePierce.
 */
public record CloverManaMethodProjectileModifiers(float visualScale, float durationMultiplier,
        boolean infinitePierce, float explosionRadius, Optional<UUID> targetUuid,
        float homingStrength, float speedMultiplier, int pierceLimit) {

    /**
     * Defaults speed to 1.0 and derives pierceLimit as 6 when infinitePierce is set, otherwise 1.
     */
    public CloverManaMethodProjectileModifiers(float visualScale, float durationMultiplier,
            boolean infinitePierce, float explosionRadius, Optional<UUID> targetUuid,
            float homingStrength) {
        this(visualScale, durationMultiplier, infinitePierce, explosionRadius, targetUuid,
                homingStrength, 1.0F, infinitePierce ? 6 : 1);
    }

    /**
     * Same derivation of pierceLimit as above, but keeps the supplied speed multiplier.
     */
    public CloverManaMethodProjectileModifiers(float visualScale, float durationMultiplier,
            boolean infinitePierce, float explosionRadius, Optional<UUID> targetUuid,
            float homingStrength, float speedMultiplier) {
        this(visualScale, durationMultiplier, infinitePierce, explosionRadius, targetUuid,
                homingStrength, speedMultiplier, infinitePierce ? 6 : 1);
    }

    /**
     * Upper bound for the look ray in lookedAtTarget; a block hit can shorten it.
     */
    private static final double LOOK_TARGET_RANGE = 64.0D;
    private static final float BASE_EXPLOSION_RADIUS = 2.0F;
    private static final float RUNE_EXPLOSION_RADIUS = 3.0F;
    private static final float HOMING_STRENGTH = 0.16F;
    /**
     * Holds the modifiers of the cast in progress for the current thread, so code reached during a
     * cast can read them without a parameter; it needs a matching clearCast.
     */
    private static final ThreadLocal<CloverManaMethodProjectileModifiers> CAST_CONTEXT = new ThreadLocal<>();

    /**
     * Neutral modifiers: unit scale, duration and speed, no explosion or homing, and a pierce
     * limit of 1 through the six-argument constructor.
     */
    public static final CloverManaMethodProjectileModifiers NONE =
            new CloverManaMethodProjectileModifiers(1.0F, 1.0F, false, 0.0F, Optional.empty(), 0.0F);

    /**
     * Clamps scale and duration to at least 0.1, radius to at least 0, and homing to 0..1, and
     * replaces a null target with empty; speedMultiplier and pierceLimit pass through unchanged.
     */
    public CloverManaMethodProjectileModifiers {
        visualScale = Math.max(0.1F, visualScale);
        durationMultiplier = Math.max(0.1F, durationMultiplier);
        explosionRadius = Math.max(0.0F, explosionRadius);
        targetUuid = targetUuid == null ? Optional.empty() : targetUuid;
        homingStrength = Mth.clamp(homingStrength, 0.0F, 1.0F);
    }

    /**
     * Returns NONE when the mode is negative or natural mana is not allowed. Otherwise each mode
     * enables one effect: 0 scale, 1 homing, 3 pierce, 4 explosion, 5 duration. Mastery
     * ("runeActive") strengthens it; for example mode 4 with mastery gives radius 3 instead of 2.
     */
    public static CloverManaMethodProjectileModifiers forCast(ServerPlayer caster, boolean runePassive) {
        int mode = CloverSkillCooldownServerHandler.manaMethodMode(caster);
        if (mode < 0 || !CloverNaturalMana.allowed(caster)) {
            return NONE;
        }

        boolean runeActive = CloverNaturalMana.mastered(caster);
        float visualScale = mode == 0 ? (runeActive ? 1.5F : 1.25F) : 1.0F;
        float durationMultiplier = mode == 5 ? (runeActive ? 1.5F : 1.25F) : 1.0F;
        boolean infinitePierce = mode == 3;
        float explosionRadius = mode == 4 ? (runeActive ? RUNE_EXPLOSION_RADIUS : BASE_EXPLOSION_RADIUS) : 0.0F;

        Optional<UUID> targetUuid = Optional.empty();
        float homingStrength = 0.0F;
        if (mode == 1) {
            // Homing only keeps a target if one is found; with no target the strength stays 0, so
            // hasTarget is false.
            LivingEntity target = acquireTarget(caster, runeActive ? 12.0D : 8.0D);
            targetUuid = target == null ? Optional.empty() : Optional.of(target.getUUID());
            homingStrength = target == null ? 0.0F : (runeActive ? 0.2F : 0.12F);
        }
        // With mastery, infinite pierce allows 12 hits instead of 6; other modes allow 1.
        return new CloverManaMethodProjectileModifiers(visualScale, durationMultiplier, infinitePierce,
                explosionRadius, targetUuid, homingStrength,
                (float) CloverSkillCooldownServerHandler.manaMethodProjectileSpeedMultiplier(caster),
                infinitePierce ? (runeActive ? 12 : 6) : 1);
    }

    /**
     * Keeps duration, homing and speed but drops scale, pierce and explosion. The seven-argument
     * constructor therefore sets pierceLimit to 1.
     */
    public CloverManaMethodProjectileModifiers forDimensionSlash() {
        return new CloverManaMethodProjectileModifiers(1.0F, durationMultiplier, false, 0.0F,
                targetUuid, homingStrength, speedMultiplier);
    }

    /**
     * A null argument is stored as NONE, so currentCast never hands out null.
     */
    public static void beginCast(CloverManaMethodProjectileModifiers modifiers) {
        CAST_CONTEXT.set(modifiers == null ? NONE : modifiers);
    }

    public static CloverManaMethodProjectileModifiers currentCast() {
        CloverManaMethodProjectileModifiers modifiers = CAST_CONTEXT.get();
        return modifiers == null ? NONE : modifiers;
    }

    /**
     * Removing the value stops stale modifiers leaking into a later cast on the same pooled server
     * thread.
     */
    public static void clearCast() {
        CAST_CONTEXT.remove();
    }

    /**
     * Aims from origin at the target's box center. It falls back to the normalized fallback when
     * there is no live target or the target is closer than 0.001.
     */
    public Vec3 aimedDirection(ServerLevel level, Vec3 origin, Vec3 fallback) {
        Vec3 safeFallback = normalized(fallback);
        LivingEntity target = target(level);
        if (target == null) {
            return safeFallback;
        }
        Vec3 direction = target.getBoundingBox().getCenter().subtract(origin);
        return direction.lengthSqr() < 1.0E-6D ? safeFallback : direction.normalize();
    }

    /**
     * Bends the current heading toward the target by homingStrength each call. Example: with
     * strength 0.2, current (0,0,1) and desired (1,0,0), the lerp gives (0.2,0,0.8), which
     * normalizes to about (0.243,0,0.970).
     */
    public Vec3 homingDirection(ServerLevel level, Vec3 projectilePosition, Vec3 currentDirection) {
        Vec3 current = normalized(currentDirection);
        if (homingStrength <= 0.0F) {
            return current;
        }
        LivingEntity target = target(level);
        if (target == null) {
            return current;
        }
        // A ray from the projectile to the target is checked against block colliders. If anything
        // solid is in between, the heading is left unchanged so homing does not steer into walls.
        HitResult block = level.clip(new ClipContext(projectilePosition,
                target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, target));
        if (block.getType() != HitResult.Type.MISS) {
            return current;
        }
        Vec3 desired = target.getBoundingBox().getCenter().subtract(projectilePosition);
        if (desired.lengthSqr() < 1.0E-6D) {
            return current;
        }
        return current.lerp(desired.normalize(), homingStrength).normalize();
    }

    public boolean hasTarget() {
        return targetUuid.isPresent() && homingStrength > 0.0F;
    }

    /**
     * Does nothing when the radius is zero or the owner UUID no longer resolves to a loaded living
     * entity.
     */
    public void explode(ServerLevel level, Entity projectile, UUID ownerUuid, Vec3 center) {
        if (explosionRadius <= 0.0F) {
            return;
        }
        Entity owner = ownerUuid == null ? null : level.getEntity(ownerUuid);
        if (!(owner instanceof LivingEntity caster)) {
            return;
        }

        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        // The query box is a cube of side twice the radius around center; the distance check below
        // trims its corners to a sphere.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(explosionRadius),
                target -> target != caster
                        && target.isAlive()
                        && !target.isSpectator()
                        && !(target instanceof ArmorStand)
                        && !isSpellEntity(target)
                        && !CloverBlackCrescentHandler.friendly(caster, target));
        for (LivingEntity target : targets) {
            Vec3 targetCenter = target.getBoundingBox().getCenter();
            // Example with radius 3: a target centered at offset (2.5,0,2.5) is inside the box,
            // but its squared distance 12.5 exceeds 9, so it is skipped.
            if (targetCenter.distanceToSqr(center) > explosionRadius * explosionRadius) {
                continue;
            }
            // Targets behind blocks, as seen from the impact point, take no damage.
            HitResult block = level.clip(new ClipContext(center, targetCenter,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
            if (block.getType() != HitResult.Type.MISS) {
                continue;
            }
            // Base damage is 4 times the radius, for example 12 at radius 3. A wind/light or dark
            // marking on the projectile picks the damage path; otherwise scaled magic damage
            // applies.
            if (CloverWindLightDamage.marked(projectile)) {
                CloverWindLightDamage.splash(projectile, target,
                        level.damageSources().indirectMagic(projectile, caster),
                        4.0F * explosionRadius);
            } else if (CloverDarkDamage.marked(projectile)) {
                float amount = CloverDarkDamage.hitAmount(projectile, target,
                        4.0F * explosionRadius, true);
                // The dark path can reduce the amount to zero, and then no hurt call is made.
                if (amount > 0.0F) {
                    target.hurt(CloverDarkDamage.source(projectile, caster), amount);
                }
            } else {
                CloverScaledSpellDamage.hurt(target,
                        caster.damageSources().indirectMagic(projectile, caster),
                        4.0F * explosionRadius);
            }
        }
    }

    /**
     * Resolves the UUID anew on each call, so an unloaded, dead or spectating target yields null
     * and callers fall back.
     */
    private LivingEntity target(ServerLevel level) {
        if (targetUuid.isEmpty()) {
            return null;
        }
        Entity entity = level.getEntity(targetUuid.get());
        return entity instanceof LivingEntity living && living.isAlive() && !living.isSpectator()
                ? living : null;
    }

    /**
     * A target under the crosshair wins; otherwise the nearest entity passing isEnemy within
     * fallbackRadius of the caster's box is chosen, or null.
     */
    private static LivingEntity acquireTarget(ServerPlayer caster, double fallbackRadius) {
        LivingEntity lookedAt = lookedAtTarget(caster);
        if (lookedAt != null) {
            return lookedAt;
        }
        AABB search = caster.getBoundingBox().inflate(fallbackRadius);
        return caster.serverLevel().getEntitiesOfClass(LivingEntity.class, search,
                target -> isEnemy(caster, target)).stream()
                .min(Comparator.comparingDouble(caster::distanceToSqr))
                .orElse(null);
    }

    /**
     * The ray length is cut to the first block hit, so entities behind a wall cannot be picked.
     * For example, a wall 20 blocks away limits the search to 20 blocks.
     */
    private static LivingEntity lookedAtTarget(ServerPlayer caster) {
        Vec3 start = caster.getEyePosition();
        HitResult block = CloverSpellRaycast.aim(caster, LOOK_TARGET_RANGE);
        double range = block.getType() == HitResult.Type.MISS ? LOOK_TARGET_RANGE
                : Math.min(LOOK_TARGET_RANGE, start.distanceTo(block.getLocation()));
        Vec3 end = start.add(caster.getLookAngle().scale(range));
        // Sweeps the caster's box along the look vector, padded by 1, as the candidate area for
        // the entity ray test.
        AABB search = caster.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.0D);
        EntityHitResult result = ProjectileUtil.getEntityHitResult(caster.serverLevel(), caster,
                start, end, search, entity -> entity instanceof LivingEntity living
                        && isDirectTarget(caster, living));
        return result != null && result.getEntity() instanceof LivingEntity living
                ? living : null;
    }

    /**
     * Any player passing isDirectTarget counts as an enemy. A mob counts only if it implements
     * Enemy or has recently hurt or been hurt by the caster.
     */
    public static boolean isEnemy(Player caster, LivingEntity target) {
        if (!isDirectTarget(caster, target)) {
            return false;
        }
        if (target instanceof Player) {
            return true;
        }
        return target instanceof Enemy
                || target.getLastHurtByMob() == caster
                || target.getLastHurtMob() == caster;
    }

    /**
     * Rejects the caster, dead or spectating entities, armor stands, spell entities and allies in
     * either direction. Between two server players it also rejects members of the same squad.
     */
    private static boolean isDirectTarget(Player caster, LivingEntity target) {
        if (target == caster || !target.isAlive() || target.isSpectator()
                || target instanceof ArmorStand || isSpellEntity(target)
                || caster.isAlliedTo(target) || target.isAlliedTo(caster)) {
            return false;
        }
        return !(caster instanceof ServerPlayer first && target instanceof ServerPlayer second
                && sameSquad(first, second));
    }

    /**
     * Requires both players to be in a squad with the same non-blank name, so two squads with
     * blank names do not count as shared.
     */
    private static boolean sameSquad(ServerPlayer first, ServerPlayer second) {
        CloverSquadData data = CloverSquadData.get(first.server);
        CloverSquadData.SquadSnapshot firstSquad = data.snapshotFor(first);
        CloverSquadData.SquadSnapshot secondSquad = data.snapshotFor(second);
        return firstSquad.inSquad()
                && secondSquad.inSquad()
                && !firstSquad.squadName().isBlank()
                && firstSquad.squadName().equals(secondSquad.squadName());
    }

    /**
     * These spell effects are LivingEntity subclasses, so they are excluded explicitly from
     * targeting and explosions.
     */
    private static boolean isSpellEntity(LivingEntity entity) {
        return entity instanceof LightlessSlashEntity
                || entity instanceof BlackBladeEntity
                || entity instanceof DimensionSlashEntity
                || entity instanceof DeathThrustEntity
                || entity instanceof BlackHoleEntity
                || entity instanceof BlackMoonEntity
                || entity instanceof BlackCocoonEntity;
    }

    /**
     * A null or near-zero vector becomes +Z (0,0,1), so callers always get a unit direction.
     */
    private static Vec3 normalized(Vec3 direction) {
        return direction == null || direction.lengthSqr() < 1.0E-6D
                ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
    }
}
