/*
 * Runs the server side of a chrono projectile spell: a normal cast spawns one travelling orb,
 * which becomes a faster piercing beam when charged, and an alternate cast spawns two motionless
 * orbs at the caster's hands. Every orb keeps its state in its own persistent NBT. cast writes
 * that state and onEntityTick reads it back each tick. Travelling orbs sweep a segment per tick,
 * clip blocks, pick the nearest living target and are discarded on impact, age or range. Hand orbs
 * follow the caster and, after a delay, set off a single area blast that also removes the sibling
 * orb. Hidden custom names mark beams and hand orbs.
 */
package net.ixnetix.network;

import java.util.Comparator;

import net.ixnetix.entity.ChronoProjectileEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverChronoProjectileServerHandler {
    /**
     * Passed through CloverRuneEntity.size, it widens both the scan box and every candidate's
     * hitbox in firstTarget.
     */
    public static final float ORB_RADIUS = 0.38f;
    /**
     * Flight distance limit in blocks; onEntityTick scales it by the reflected-speed factor, which
     * is never below 1.
     */
    public static final float RANGE = 48f;
    public static final float BASE_DAMAGE = 20f;
    public static final String CHARGED_BEAM_MARKER = "ixnetix:chrono_projectile_beam";
    public static final String AOE_ORB_MARKER = "ixnetix:chrono_projectile_aoe_orb";
    /**
     * Blocks moved per tick; charged beams use 1.5 times this, 3.36.
     */
    private static final float SPEED = 2.24f;
    /**
     * With unmodified speed, RANGE ends the flight first: 22 ticks × 2.24 = 49.28 blocks, well
     * before 60 ticks.
     */
    private static final int MAX_AGE_TICKS = 60;
    /**
     * Hand orbs explode on age 15, and the caster turns briefly invisible on age 13.
     */
    private static final int AOE_DELAY_TICKS = 15;
    /**
     * Used both as the half-size of the search cube and as a spherical cutoff; the screen shake
     * reach is six times this, 48.
     */
    private static final float AOE_RADIUS = 8f;

    /**
     * Keys in each orb's persistent data; the caster's data holds only the last-explosion game
     * time.
     */
    private static final String AOE_SIDE_KEY = "ixnetix_chrono_projectile_aoe_side";
    private static final String AOE_LAST_EXPLOSION_KEY = "ixnetix_chrono_projectile_aoe_last_explosion";
    private static final String INITIALIZED_KEY = "ixnetix_chrono_projectile_initialized";
    private static final String OWNER_KEY = "ixnetix_chrono_projectile_owner";
    private static final String DIRECTION_X_KEY = "ixnetix_chrono_projectile_direction_x";
    private static final String DIRECTION_Y_KEY = "ixnetix_chrono_projectile_direction_y";
    private static final String DIRECTION_Z_KEY = "ixnetix_chrono_projectile_direction_z";
    private static final String DAMAGE_MULTIPLIER_KEY = "ixnetix_chrono_projectile_damage_multiplier";
    private static final String AGE_KEY = "ixnetix_chrono_projectile_age";
    private static final String TRAVELED_KEY = "ixnetix_chrono_projectile_traveled";
    private static final String PIERCE_KEY = "ixnetix_chrono_projectile_pierce";
    private static final String HIT_COUNT_KEY = "ixnetix_chrono_projectile_hit_count";
    /**
     * Joined with an index 0..count-1 to store the UUIDs of hit targets, with the count under
     * HIT_COUNT_KEY.
     */
    private static final String HIT_TARGET_PREFIX = "ixnetix_chrono_projectile_hit_";
    private static final DustParticleOptions TIME_DUST =
            new DustParticleOptions(new Vector3f(0.18f, 0.84f, 1f), 1.15f);

    private CloverChronoProjectileServerHandler() {
    }

    /**
     * Same as a normal, non-alternate cast.
     */
    public static void cast(ServerPlayer caster, float damageMultiplier, float chargeMultiplier) {
        cast(caster, damageMultiplier, chargeMultiplier, false);
    }

    /**
     * A null or dead caster does nothing; chargeMultiplier only decides charged versus normal.
     */
    public static void cast(ServerPlayer caster, float damageMultiplier, float chargeMultiplier, boolean alternateUse) {
        if (caster == null || !caster.isAlive()) {
            return;
        }
        if (alternateUse) {
            spawnAoeOrbs(caster, damageMultiplier);
            return;
        }

        var level = caster.serverLevel();
        // Falls back to +Z if the look vector is nearly zero.
        var direction = normalized(caster.getLookAngle());
        // Starts 0.88 blocks ahead of the eyes and 0.16 lower.
        var origin = caster.getEyePosition().add(direction.scale(0.88d)).add(0d, -0.16d, 0d);
        var orb = IxnetixModEntities.CHRONO_PROJECTILE.get().spawn(
                level,
                BlockPos.containing(origin),
                MobSpawnType.MOB_SUMMONED
        );
        // If the spawn yields no entity, the cast ends silently with no sound.
        if (orb == null) {
            return;
        }

        // spawn places the entity by block position, so the exact fractional origin is set again
        // here.
        orb.setPos(origin.x, origin.y, origin.z);
        var data = orb.getPersistentData();
        // The multiplier is kept twice: once through capture for CloverWindLightDamage, and once
        // floored at 0.05, so a multiplier of 0 still deals 20 × 0.05 = 1 damage.
        CloverWindLightDamage.capture(data, damageMultiplier);
        // onEntityTick discards any non-hand orb without this flag, so only orbs set up here fly.
        data.putBoolean(INITIALIZED_KEY, true);
        data.putUUID(OWNER_KEY, caster.getUUID());
        data.putDouble(DIRECTION_X_KEY, direction.x);
        data.putDouble(DIRECTION_Y_KEY, direction.y);
        data.putDouble(DIRECTION_Z_KEY, direction.z);
        data.putFloat(DAMAGE_MULTIPLIER_KEY, Math.max(0.05f, damageMultiplier));
        data.putInt(AGE_KEY, 0);
        data.putFloat(TRAVELED_KEY, 0f);
        CloverZoneCasting.placeEntity(orb, caster, 1.0f
                * CloverRuneEntity.state(orb).visualScale());

        // The small margin above 1.0 keeps a charge of exactly 1 from counting as charged because
        // of float error.
        var charged = chargeMultiplier > 1.001f;
        // This flag also sets the per-tick speed, the trail density and whether hit targets are
        // excluded later.
        data.putBoolean(PIERCE_KEY, charged);
        configure(orb, direction(data), charged ? SPEED * 1.5f : SPEED);
        if (charged) {
            // The hidden name is the marker isChargedBeam compares with.
            orb.setCustomName(Component.literal(CHARGED_BEAM_MARKER));
            orb.setCustomNameVisible(false);
        }
        data.putInt(HIT_COUNT_KEY, 0);

        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.72f, 1.82f);
    }

    /**
     * Needs an exact name match.
     */
    public static boolean isChargedBeam(ChronoProjectileEntity orb) {
        return orb != null
                && orb.getCustomName() != null
                && CHARGED_BEAM_MARKER.equals(orb.getCustomName().getString());
    }

    /**
     * Matches by prefix because the name ends with the side, as in the marker followed by ":-1".
     */
    public static boolean isAoeOrb(ChronoProjectileEntity orb) {
        return orb != null
                && orb.getCustomName() != null
                && orb.getCustomName().getString().startsWith(AOE_ORB_MARKER + ":");
    }

    /**
     * One orb per side, -1 and 1. These orbs get no INITIALIZED_KEY and no direction; onEntityTick
     * routes them to handleAoeOrb by name before that check.
     */
    private static void spawnAoeOrbs(ServerPlayer caster, float damageMultiplier) {
        for (var side : new int[]{-1, 1}) {
            var position = handPosition(caster, side);
            var orb = IxnetixModEntities.CHRONO_PROJECTILE.get().spawn(
                    caster.serverLevel(),
                    BlockPos.containing(position),
                    MobSpawnType.MOB_SUMMONED
            );
            if (orb == null) {
                continue;
            }
            orb.setCustomName(Component.literal(AOE_ORB_MARKER + ":" + side));
            orb.setCustomNameVisible(false);
            orb.setPos(position.x, position.y, position.z);
            var data = orb.getPersistentData();
            data.putUUID(OWNER_KEY, caster.getUUID());
            data.putFloat(DAMAGE_MULTIPLIER_KEY, Math.max(0.05f, damageMultiplier));
            CloverWindLightDamage.capture(data, damageMultiplier);
            data.putInt(AOE_SIDE_KEY, side);
            data.putInt(AGE_KEY, 0);
            // Zero speed keeps the orb from moving on its own; handleAoeOrb moves it each tick.
            configure(orb, Vec3.ZERO, 0f);
        }
        caster.serverLevel().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.45f);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Runs only on the server and skips the stasis fields and bubbles, which share this entity
        // type.
        if (!(event.getEntity() instanceof ChronoProjectileEntity orb) || orb.level().isClientSide()
                || CloverChronoStasisServerHandler.isAreaField(orb)
                || CloverChronoStasisServerHandler.isChargedBubble(orb)) {
            return;
        }
        if (isAoeOrb(orb)) {
            handleAoeOrb((ServerLevel) orb.level(), orb);
            return;
        }

        var level = (ServerLevel) orb.level();
        var data = orb.getPersistentData();
        if (!data.getBoolean(INITIALIZED_KEY)) {
            orb.discard();
            return;
        }

        var direction = CloverRuneEntity.steer(orb, direction(data));
        // The reflected factor is clamped to at least 1, so it can only speed the orb up. A value
        // of 1.5 gives 3.36 blocks per tick and a range of 72.
        var reverseMultiplier = (float) Math.max(1d, data.getDouble("ixnetix_reflected_speed"));
        var speed = CloverRuneEntity.speed(orb, 1f)
                * (data.getBoolean(PIERCE_KEY) ? SPEED * 1.5f : SPEED)
                * reverseMultiplier;
        // Flags and motion are applied again each tick with the steered direction and the current
        // speed.
        configure(orb, direction, speed);
        var age = data.getInt(AGE_KEY) + 1;
        data.putInt(AGE_KEY, age);
        // Age is checked before moving, so an orb lasts at most the duration in ticks.
        if (age > CloverRuneEntity.duration(orb, MAX_AGE_TICKS)) {
            orb.discard();
            return;
        }

        var start = orb.position();
        var intendedEnd = start.add(direction.scale(speed));
        // Block colliders only, ignoring fluids; on a hit, the sweep is cut short at the block
        // face.
        var blockHit = level.clip(new ClipContext(start, intendedEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, orb));
        var end = blockHit.getType() == HitResult.Type.BLOCK ? blockHit.getLocation() : intendedEnd;
        var pierce = data.getBoolean(PIERCE_KEY);
        // The trail is drawn at the position before this tick's move.
        spawnTrailParticles(level, orb.position(), pierce);
        // If the path is intercepted, the rest of the tick is skipped and the orb is not moved.
        if (CloverKiProjectileDefense.interceptPath(orb, start, end)) {
            return;
        }
        var entityHit = firstTarget(level, orb, start, end, data);
        if (entityHit != null) {
            var entityImpact = entityHit.getBoundingBox().getCenter();
            impact(level, orb, entityHit, entityImpact, data);
            CloverRuneEntity.explode(orb, entityImpact);
            // Piercing or continuing orbs record the target and fly on; hasHit excludes recorded
            // targets only for piercing orbs.
            if (pierce || CloverRuneEntity.continueAfterHit(orb, entityHit)) {
                markHit(data, entityHit);
            } else {
                // Otherwise the orb stops at the target's centre and is removed.
                orb.setPos(entityImpact.x, entityImpact.y, entityImpact.z);
                orb.discard();
                return;
            }
        }
        // A block hit ends even a piercing orb. If an entity was already hit this tick, the block
        // impact effects are skipped so they don't play twice.
        if (blockHit.getType() == HitResult.Type.BLOCK) {
            orb.setPos(end.x, end.y, end.z);
            if (entityHit == null) {
                impact(level, orb, null, end, data);
            }
            orb.discard();
            return;
        }

        orb.setPos(intendedEnd.x, intendedEnd.y, intendedEnd.z);
        // Because noPhysics is set, the orb is moved by hand. hurtMarked has the new motion sent
        // to clients.
        orb.setDeltaMovement(direction.scale(speed));
        orb.hurtMarked = true;
        // Distance counts the full speed each tick, even though the orb is discarded on a block
        // hit before this point.
        var traveled = data.getFloat(TRAVELED_KEY) + speed;
        data.putFloat(TRAVELED_KEY, traveled);
        if (traveled >= RANGE * Math.max(1d, data.getDouble("ixnetix_reflected_speed"))) {
            orb.discard();
        }
    }

    /**
     * Keeps a hand orb pinned to the caster until it explodes; a missing, dead or non-player owner
     * removes it.
     */
    private static void handleAoeOrb(ServerLevel level, ChronoProjectileEntity orb) {
        var data = orb.getPersistentData();
        var caster = data.hasUUID(OWNER_KEY) ? level.getEntity(data.getUUID(OWNER_KEY)) : null;
        if (!(caster instanceof ServerPlayer player) || !player.isAlive()) {
            orb.discard();
            return;
        }

        // Any stored side that isn't negative counts as 1.
        var side = data.getInt(AOE_SIDE_KEY) < 0 ? -1 : 1;
        var position = handPosition(player, side);
        configure(orb, Vec3.ZERO, 0f);
        orb.setPos(position.x, position.y, position.z);
        var age = data.getInt(AGE_KEY) + 1;
        data.putInt(AGE_KEY, age);
        spawnTrailParticles(level, position, false);
        if (age == AOE_DELAY_TICKS - 2) {
            // A 4-tick invisibility covers ticks 13 to 16 around the blast; it is ambient, with no
            // particles and no icon.
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 4, 0, true, false, false));
        }
        if (age < AOE_DELAY_TICKS) {
            return;
        }

        // Both hand orbs reach age 15 on the same tick. The first one to tick records the game
        // time and explodes, and any orb seeing the same time just discards itself, so each caster
        // gets at most one blast per tick.
        var gameTime = level.getGameTime();
        if (player.getPersistentData().getLong(AOE_LAST_EXPLOSION_KEY) == gameTime) {
            orb.discard();
            return;
        }
        player.getPersistentData().putLong(AOE_LAST_EXPLOSION_KEY, gameTime);
        explodeAoe(level, player, orb, data.getFloat(DAMAGE_MULTIPLIER_KEY));
        // Hand positions lie about a block from the eyes, so a 4-block inflation of the player's
        // box covers both siblings.
        for (var other : level.getEntitiesOfClass(
                ChronoProjectileEntity.class,
                player.getBoundingBox().inflate(4d),
                candidate -> isAoeOrb(candidate)
                        && candidate.getPersistentData().hasUUID(OWNER_KEY)
                        && player.getUUID().equals(candidate.getPersistentData().getUUID(OWNER_KEY))
        )) {
            other.discard();
        }
        orb.discard();
    }

    /**
     * Forward is the look vector flattened and normalized, or +Z when looking straight up or down.
     * Right is (-z, 0, x). Looking along +Z, side 1 gives eye + (-1, -0.52, 0.32).
     */
    private static Vec3 handPosition(ServerPlayer caster, int side) {
        var look = normalized(caster.getLookAngle());
        var horizontalForward = new Vec3(look.x, 0d, look.z);
        if (horizontalForward.lengthSqr() < 1.0E-6d) {
            horizontalForward = new Vec3(0d, 0d, 1d);
        } else {
            horizontalForward = horizontalForward.normalize();
        }
        var horizontalRight = new Vec3(-horizontalForward.z, 0d, horizontalForward.x);
        return caster.getEyePosition()
                .add(horizontalForward.scale(0.32d))
                .add(horizontalRight.scale(side))
                .add(0d, -0.52d, 0d);
    }

    /**
     * Damage falls off with distance and grows for targets off to the side. A target 4 blocks away
     * directly to the right, with multiplier 1, gets distanceFactor 0.5, power 1.16 and scale
     * 1.48, so 20 × 1.16 × 1.48 ≈ 34.3.
     */
    private static void explodeAoe(
            ServerLevel level,
            ServerPlayer caster,
            ChronoProjectileEntity orb,
            float damageMultiplier
    ) {
        // The centre is at mid body height, not at the hands.
        var center = caster.position().add(0d, caster.getBbHeight() * 0.5d, 0d);
        var look = caster.getLookAngle();
        var horizontalForward = new Vec3(look.x, 0d, look.z);
        if (horizontalForward.lengthSqr() < 1.0E-6d) {
            horizontalForward = new Vec3(0d, 0d, 1d);
        } else {
            horizontalForward = horizontalForward.normalize();
        }
        var horizontalRight = new Vec3(-horizontalForward.z, 0d, horizontalForward.x);
        var totalDamage = 0f;
        for (var target : level.getEntitiesOfClass(
                LivingEntity.class,
                new net.minecraft.world.phys.AABB(center, center).inflate(AOE_RADIUS),
                candidate -> candidate.isAlive()
                        && candidate != caster
                        && CloverBlackCocoonServerHandler.canSpellHit(candidate, caster.getUUID())
        )) {
            var toTarget = target.getBoundingBox().getCenter().subtract(center);
            var distance = toTarget.length();
            // Trims the 16-block cube to a sphere.
            if (distance > AOE_RADIUS) {
                continue;
            }
            var distanceFactor = 1d - (distance / AOE_RADIUS);
            var horizontalTarget = new Vec3(toTarget.x, 0d, toTarget.z);
            // A target straight above or below has no horizontal direction and gets no side bonus.
            var sideFactor = horizontalTarget.lengthSqr() < 1.0E-6d
                    ? 0d
                    : Math.abs(horizontalTarget.normalize().dot(horizontalRight));
            // Runs from 1.6 at the centre down to 0.72 at the edge.
            var power = 0.72d + (distanceFactor * 0.88d);
            var directionalScale = 1d + sideFactor * 0.48d;
            var damage = BASE_DAMAGE
                    * Math.max(0.05f, damageMultiplier)
                    * (float) power
                    * (float) directionalScale;
            // XP counts the real drop in health plus absorption, clamped at zero, not the nominal
            // damage.
            var healthBefore = target.getHealth() + target.getAbsorptionAmount();
            if (CloverWindLightDamage.areaHit(
                    orb,
                    target,
                    level.damageSources().playerAttack(caster),
                    damage,
                    "time"
            )) {
                var dealt = Math.max(
                        0f,
                        healthBefore - target.getHealth() - target.getAbsorptionAmount()
                );
                totalDamage += dealt;
            }
        }
        // XP is granted once for all targets together and only when something was taken.
        if (totalDamage > 0f) {
            CloverSpellProgressionData.addDamageXp(caster, "Chrono Projectile", totalDamage);
        }
        // Visuals only: a large dust cloud at the centre, small bursts at both hands, end rods and
        // a flash.
        CloverSharedCast.particles(
                caster,
                level,
                TIME_DUST,
                center.x,
                center.y,
                center.z,
                110,
                2.2d,
                1.45d,
                2.2d,
                0.22d
        );
        for (var side : new int[]{-1, 1}) {
            var currentOrb = handPosition(caster, side);
            CloverSharedCast.particles(
                    caster,
                    level,
                    TIME_DUST,
                    currentOrb.x,
                    currentOrb.y,
                    currentOrb.z,
                    38,
                    0.34d,
                    0.34d,
                    0.34d,
                    0.16d
            );
            CloverSharedCast.particles(
                    caster,
                    level,
                    ParticleTypes.END_ROD,
                    currentOrb.x,
                    currentOrb.y,
                    currentOrb.z,
                    10,
                    0.24d,
                    0.24d,
                    0.24d,
                    0.12d
            );
        }
        CloverSharedCast.particles(
                caster,
                level,
                ParticleTypes.END_ROD,
                center.x,
                center.y,
                center.z,
                34,
                1.55d,
                1.0d,
                1.55d,
                0.28d
        );
        CloverSharedCast.particles(
                caster,
                level,
                ParticleTypes.FLASH,
                center.x,
                center.y,
                center.z,
                2,
                0d,
                0d,
                0d,
                0d
        );
        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS,
                0.95f,
                1.55f
        );
        CloverMagicServerHandler.sendSpellScreenShake(level, center, AOE_RADIUS * 6f, 10, 0.72f, 3);
    }

    /**
     * Piercing orbs leave 5 wider dust puffs instead of 2, plus an end rod on even game ticks.
     */
    private static void spawnTrailParticles(ServerLevel level, Vec3 position, boolean pierce) {
        level.sendParticles(TIME_DUST, position.x, position.y, position.z, pierce ? 5 : 2, pierce ? 0.18d : 0.09d, pierce ? 0.18d : 0.09d, pierce ? 0.18d : 0.09d, pierce ? 0.035d : 0.015d);
        if (pierce && level.getGameTime() % 2L == 0L) {
            level.sendParticles(ParticleTypes.END_ROD, position.x, position.y, position.z, 1, 0.08d, 0.08d, 0.08d, 0.01d);
        }
    }

    /**
     * The orb is driven entirely by this handler: no AI, gravity or collision physics, and it is
     * invisible, invulnerable, silent and exempt from despawning. Motion is direction × speed, so
     * Vec3.ZERO or 0 leaves it still.
     */
    private static void configure(ChronoProjectileEntity orb, Vec3 direction, float speed) {
        orb.setNoAi(true);
        orb.setNoGravity(true);
        orb.setInvisible(true);
        orb.setInvulnerable(true);
        orb.setSilent(true);
        orb.setPersistenceRequired();
        orb.noPhysics = true;
        orb.setDeltaMovement(direction.scale(speed));
    }

    /**
     * Returns the living entity whose enlarged hitbox the segment enters first, or null. The scan
     * box is the swept segment grown by the orb size plus 1. Targets the segment misses get
     * infinity and are filtered out.
     */
    private static LivingEntity firstTarget(
            ServerLevel level,
            ChronoProjectileEntity orb,
            Vec3 start,
            Vec3 end,
            CompoundTag data
    ) {
        var ownerId = data.hasUUID(OWNER_KEY) ? data.getUUID(OWNER_KEY) : null;
        var owner = ownerId == null ? null : level.getEntity(ownerId);
        var scan = new net.minecraft.world.phys.AABB(start, end).inflate(
                CloverRuneEntity.size(orb, ORB_RADIUS) + 1d
        );
        return level.getEntitiesOfClass(
                        LivingEntity.class,
                        scan,
                        target -> target.isAlive()
                                && !CloverRuneEntity.hitBefore(orb, target)
                                && target != owner
                                && target != orb
                                && (!data.getBoolean(PIERCE_KEY) || !hasHit(data, target))
                                && CloverBlackCocoonServerHandler.canSpellHit(target, ownerId)
                ).stream()
                .map(target -> new TargetHit(target, hitDistanceSquared(
                        target.getBoundingBox().inflate(CloverRuneEntity.size(orb, ORB_RADIUS)),
                        start,
                        end
                )))
                .filter(candidate -> Double.isFinite(candidate.distanceSquared()))
                .min(Comparator.comparingDouble(TargetHit::distanceSquared))
                .map(TargetHit::target)
                .orElse(null);
    }

    /**
     * Linear scan of the indexed UUIDs from 0 to count-1.
     */
    private static boolean hasHit(CompoundTag data, LivingEntity target) {
        var count = data.getInt(HIT_COUNT_KEY);
        for (var index = 0; index < count; index++) {
            var key = HIT_TARGET_PREFIX + index;
            if (data.hasUUID(key) && target.getUUID().equals(data.getUUID(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends at the next index; it does not check for duplicates itself.
     */
    private static void markHit(CompoundTag data, LivingEntity target) {
        var count = data.getInt(HIT_COUNT_KEY);
        data.putUUID(HIT_TARGET_PREFIX + count, target.getUUID());
        data.putInt(HIT_COUNT_KEY, count + 1);
    }

    /**
     * A segment starting inside the box counts as distance 0, so a target already overlapping the
     * orb wins.
     */
    private static double hitDistanceSquared(net.minecraft.world.phys.AABB box, Vec3 start, Vec3 end) {
        if (box.contains(start)) {
            return 0d;
        }
        return box.clip(start, end).map(hit -> hit.distanceToSqr(start)).orElse(Double.POSITIVE_INFINITY);
    }

    /**
     * With a null target, only the effects play, as for a block hit. Damage is 20 × max(0.05,
     * multiplier). Marked orbs use CloverWindLightDamage with indirect magic. Otherwise a player
     * owner gives player-attack damage, and any other case gives plain magic. The owner is looked
     * up only in this level.
     */
    private static void impact(
            ServerLevel level,
            ChronoProjectileEntity orb,
            LivingEntity target,
            Vec3 position,
            CompoundTag data
    ) {
        var ownerId = data.hasUUID(OWNER_KEY) ? data.getUUID(OWNER_KEY) : null;
        var owner = ownerId == null ? null : level.getEntity(ownerId);
        if (target != null) {
            var damage = BASE_DAMAGE * Math.max(0.05f, data.getFloat(DAMAGE_MULTIPLIER_KEY));
            var healthBefore = target.getHealth() + target.getAbsorptionAmount();
            var applied = CloverWindLightDamage.marked(orb)
                    ? CloverWindLightDamage.hit(
                            orb,
                            target,
                            level.damageSources().indirectMagic(orb, owner),
                            damage
                    )
                    : owner instanceof Player player
                            ? target.hurt(level.damageSources().playerAttack(player), damage)
                            : target.hurt(level.damageSources().magic(), damage);
            // XP needs the damage to have been applied and the owner found as a server player.
            if (applied && owner instanceof ServerPlayer caster) {
                var dealt = Math.max(
                        0f,
                        healthBefore - target.getHealth() - target.getAbsorptionAmount()
                );
                CloverSpellProgressionData.addDamageXp(caster, "Chrono Projectile", dealt);
            }
        }
        level.sendParticles(TIME_DUST, position.x, position.y, position.z, 14, 0.24d, 0.24d, 0.24d, 0.08d);
        level.sendParticles(ParticleTypes.FLASH, position.x, position.y, position.z, 1, 0d, 0d, 0d, 0d);
        level.playSound(null, position.x, position.y, position.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.76f, 1.62f);
    }

    /**
     * Stored components that are zero or missing fall back to +Z through normalized.
     */
    private static Vec3 direction(CompoundTag data) {
        return normalized(new Vec3(
                data.getDouble(DIRECTION_X_KEY),
                data.getDouble(DIRECTION_Y_KEY),
                data.getDouble(DIRECTION_Z_KEY)
        ));
    }

    /**
     * Vectors with squared length under 1e-8 become +Z instead of being normalized.
     */
    private static Vec3 normalized(Vec3 vector) {
        return vector.lengthSqr() < 1.0E-8d ? new Vec3(0d, 0d, 1d) : vector.normalize();
    }

    /**
     * Pairs a candidate with the squared distance to its entry point, so the stream can take the
     * minimum.
     */
    private record TargetHit(LivingEntity target, double distanceSquared) {
    }
}
