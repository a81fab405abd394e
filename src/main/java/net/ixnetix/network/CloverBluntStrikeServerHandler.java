/*
 * Dashes the caster to a free spot behind a target in the line of sight and lands a blunt hit a
 * few ticks later. activate picks the target with findTarget, searches for a collision-free spot
 * with safeDestination, teleports the caster there and stores a StrikeState in STRIKES under the
 * caster's UUID. tick must run for the caster every server tick. Once game time reaches impactAt,
 * tick removes the entry, checks the target again, and calls strike or miss. STRIKES is static and
 * shared by all casters, holding at most one pending strike per caster, and both cancel and a new
 * activate drop it.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CloverBluntStrikeServerHandler {
    /**
     * Length of the look ray used to find targets; findTarget and targetScore also use it as the
     * upper bound of a target's projection onto the ray.
     */
    private static final double TARGET_RANGE = 8.0;
    private static final double STRIKE_REACH = 3.15;
    /**
     * The hit resolves this many game ticks after the dash, so the pending state must live across
     * ticks in STRIKES.
     */
    private static final int STRIKE_DELAY_TICKS = 3;
    /**
     * Sixty ticks is three seconds at the normal 20 ticks per second; every debuff from a landed
     * hit uses this duration.
     */
    private static final int EFFECT_TICKS = 60;
    private static final float BASE_DAMAGE = 4.0F;
    /**
     * Pending strikes keyed by caster UUID; put replaces any earlier entry, so a caster never has
     * two strikes in flight.
     */
    private static final Map<UUID, StrikeState> STRIKES = new HashMap<>();

    private CloverBluntStrikeServerHandler() {
    }

    /**
     * True from activate until tick resolves the strike, or until cancel runs.
     */
    public static boolean isBusy(ServerPlayer caster) {
        return STRIKES.containsKey(caster.getUUID());
    }

    public static void activate(ServerPlayer caster, float damageMultiplier) {
        // Cancelling first means a re-cast drops the old strike even when no new target is found.
        cancel(caster);
        LivingEntity target = findTarget(caster);
        if (target == null) {
            caster.displayClientMessage(Component.literal("No target in sight"), true);
            return;
        }

        Vec3 start = caster.position();
        Vec3 destination = safeDestination(caster, target);
        // The trail runs from mid-body at the old position to mid-body at the new one, using the
        // start point captured before the teleport.
        spawnDashTrail(caster.serverLevel(), start.add(0.0, caster.getBbHeight() * 0.5, 0.0),
                destination.add(0.0, caster.getBbHeight() * 0.5, 0.0));
        caster.teleportTo(destination.x, destination.y, destination.z);
        // Clearing velocity and fall distance stops the dash from carrying momentum or storing up
        // fall damage.
        caster.setDeltaMovement(Vec3.ZERO);
        caster.fallDistance = 0.0F;
        faceTarget(caster, target);
        caster.serverLevel().playSound(null, destination.x, destination.y, destination.z,
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.9F, 1.48F);
        caster.serverLevel().playSound(null, destination.x, destination.y, destination.z,
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.1F, 0.72F);

        // The multiplier is floored at 0.75 when stored, so 0.5 becomes 0.75 while 1.4 is kept.
        long impactAt = caster.serverLevel().getGameTime() + STRIKE_DELAY_TICKS;
        STRIKES.put(caster.getUUID(), new StrikeState(target.getUUID(),
                caster.level().dimension(), impactAt, Math.max(0.75F, damageMultiplier)));
    }

    public static void tick(ServerPlayer caster) {
        StrikeState strike = STRIKES.get(caster.getUUID());
        if (strike == null) {
            return;
        }
        // A strike is dropped without a miss effect if the caster dies, turns spectator or changes
        // dimension before impact.
        if (!caster.isAlive() || caster.isSpectator() || caster.level().dimension() != strike.dimension()) {
            cancel(caster);
            return;
        }
        if (caster.serverLevel().getGameTime() < strike.impactAt()) {
            return;
        }
        // The entry is removed before the hit or miss is resolved, so each strike resolves only
        // once.
        STRIKES.remove(caster.getUUID());
        // The target is looked up again by UUID in the caster's current level; if it is gone or no
        // longer a LivingEntity, the strike counts as a miss.
        Entity entity = caster.serverLevel().getEntity(strike.targetId());
        // 9.9225 is the squared strike reach
        if (!(entity instanceof LivingEntity target) || !isValidTarget(caster, target)
                || caster.distanceToSqr(target) > 9.9225
                || !caster.hasLineOfSight(target)) {
            miss(caster);
            return;
        }
        strike(caster, target, strike.damageMultiplier());
    }

    public static void cancel(ServerPlayer caster) {
        STRIKES.remove(caster.getUUID());
    }

    /**
     * A broad box (the caster's box extended along the look ray and inflated by 1.5) is filtered
     * to entities whose centre projects 0.2 to 8 blocks along the ray and lies within 1.15 plus
     * half their width of it. For example, a 0.6-wide mob gets a radius of 1.45, a squared limit
     * of 2.1025.
     */
    private static LivingEntity findTarget(ServerPlayer caster) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle().normalize();
        Vec3 reach = look.scale(TARGET_RANGE);
        AABB searchArea = caster.getBoundingBox().expandTowards(reach).inflate(1.5);
        List<LivingEntity> targets = caster.serverLevel().getEntitiesOfClass(LivingEntity.class, searchArea,
                target -> {
                    if (!isValidTarget(caster, target) || !caster.hasLineOfSight(target)) {
                        return false;
                    }
                    Vec3 center = centerOf(target);
                    double projection = center.subtract(eye).dot(look);
                    if (projection < 0.2 || projection > TARGET_RANGE) {
                        return false;
                    }
                    Vec3 closest = eye.add(look.scale(projection));
                    double radius = 1.15 + target.getBbWidth() * 0.5;
                    return center.distanceToSqr(closest) <= radius * radius;
                });
        // Sorted by ascending score, so the first element is the best target; an empty list yields
        // null.
        targets.sort(Comparator.comparingDouble(target -> targetScore(eye, look, target)));
        return targets.isEmpty() ? null : targets.getFirst();
    }

    /**
     * Score is the distance along the ray plus three times the squared distance off it. A mob 4
     * blocks out and 0.5 off scores 4 + 0.75 = 4.75, which beats one 2 blocks out and 1.2 off at 2
     * + 4.32 = 6.32.
     */
    private static double targetScore(Vec3 eye, Vec3 look, LivingEntity target) {
        Vec3 center = centerOf(target);
        double projection = Mth.clamp(center.subtract(eye).dot(look), 0.0, TARGET_RANGE);
        double rayDistance = center.distanceToSqr(eye.add(look.scale(projection)));
        return projection + rayDistance * 3.0;
    }

    /**
     * Shared by targeting and impact checks: excludes the caster, dead or spectating entities,
     * armor stands, the listed spell entity classes and allies.
     */
    private static boolean isValidTarget(ServerPlayer caster, LivingEntity target) {
        return target != caster
                && target.isAlive()
                && !target.isSpectator()
                && !(target instanceof ArmorStand)
                && !(target instanceof BlackBladeEntity)
                && !(target instanceof LightlessSlashEntity)
                && !(target instanceof DimensionSlashEntity)
                && !(target instanceof DeathThrustEntity)
                && !(target instanceof BlackHoleEntity)
                && !(target instanceof BlackMoonEntity)
                && !(target instanceof BlackCocoonEntity)
                && !(target instanceof BroomEntityEntity)
                && !caster.isAlliedTo(target);
    }

    private static Vec3 safeDestination(ServerPlayer caster, LivingEntity target) {
        // The forward vector (-sin, 0, cos) of the target's yaw gives the horizontal direction the
        // target faces.
        float yaw = target.getYRot() * (float) (Math.PI / 180.0);
        Vec3 targetForward = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw)).normalize();
        // Forward crossed with up gives a horizontal sideways vector used for the side offsets.
        Vec3 side = targetForward.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        // The gap is both half-widths plus 0.72, so two 0.6-wide bodies end up 1.32 blocks apart,
        // centre to centre, behind the target.
        double behindDistance = target.getBbWidth() * 0.5 + caster.getBbWidth() * 0.5 + 0.72;
        Vec3 desired = target.position().subtract(targetForward.scale(behindDistance));
        Vec3 current = caster.position();
        double[] sideOffsets = {0.0, 0.35, -0.35, 0.7, -0.7};
        double[] verticalOffsets = {0.0, 0.5, -0.5};
        // The search tries 5 forward steps of 0.18 toward the target, then each vertical offset,
        // then each side offset. That makes 75 candidates in fixed priority, and the first one
        // whose slightly shrunk box collides with nothing wins.
        for (int forwardStep = 0; forwardStep <= 4; forwardStep++) {
            for (double verticalOffset : verticalOffsets) {
                for (double sideOffset : sideOffsets) {
                    Vec3 candidate = desired
                            .add(targetForward.scale(forwardStep * 0.18))
                            .add(side.scale(sideOffset))
                            .add(0.0, verticalOffset, 0.0);
                    AABB movedBox = caster.getBoundingBox().move(candidate.subtract(current)).deflate(0.04);
                    if (caster.serverLevel().noCollision(caster, movedBox)) {
                        return candidate;
                    }
                }
            }
        }
        // If no candidate fits, the caster stays in place, but activate still teleports there and
        // schedules the strike.
        return current;
    }

    private static void strike(ServerPlayer caster, LivingEntity target, float damageMultiplier) {
        ServerLevel level = caster.serverLevel();
        faceTarget(caster, target);
        caster.swing(InteractionHand.MAIN_HAND, true);
        Vec3 impact = target.position().add(0.0, target.getBbHeight() * 0.82, 0.0);
        // Knockback is horizontal from caster to target; if the two nearly overlap, the caster's
        // horizontal look direction is used instead.
        Vec3 knockback = target.position().subtract(caster.position()).multiply(1.0, 0.0, 1.0);
        if (knockback.lengthSqr() < 1.0E-6) {
            knockback = caster.getLookAngle().multiply(1.0, 0.0, 1.0);
        }
        knockback = knockback.normalize();

        // Health plus absorption is read before the hit, so the XP below counts damage absorbed
        // too; the drop is clamped at zero.
        float before = target.getHealth() + target.getAbsorptionAmount();
        boolean landed = target.hurt(level.damageSources().playerAttack(caster),
                BASE_DAMAGE * damageMultiplier);
        spawnImpact(level, impact, knockback, landed);
        // Impact particles play either way, but XP, debuffs and knockback need hurt to return
        // true.
        if (!landed) {
            return;
        }

        CloverSpellProgressionData.addDamageXp(caster,
                "Dark Cloaked Lightless Blunt Strike",
                Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount()));
        // Amplifiers count from 0, so weakness 2 is level III and slowness 3 is level IV.
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, EFFECT_TICKS, 0, false, true, true), caster);
        target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, EFFECT_TICKS, 0, false, true, true), caster);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, EFFECT_TICKS, 2, false, true, true), caster);
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, EFFECT_TICKS, 3, false,
                true, true), caster);
        target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, EFFECT_TICKS, 0, false, true, true), caster);
        // The target keeps 15% of its current motion, then gets 0.38 along the knockback and 0.08
        // upward.
        target.setDeltaMovement(target.getDeltaMovement().scale(0.15)
                .add(knockback.scale(0.38))
                .add(0.0, 0.08, 0.0));
        target.hasImpulse = true;
        // hurtMarked makes the server send the changed velocity to clients.
        target.hurtMarked = true;
    }

    private static void miss(ServerPlayer caster) {
        // A miss still swings and shows smoke 0.8 blocks ahead at 72% of body height.
        caster.swing(InteractionHand.MAIN_HAND, true);
        Vec3 position = caster.position().add(caster.getLookAngle().scale(0.8))
                .add(0.0, caster.getBbHeight() * 0.72, 0.0);
        caster.serverLevel().sendParticles(ParticleTypes.SMOKE, position.x, position.y, position.z,
                5, 0.18, 0.18, 0.18, 0.02);
        caster.serverLevel().playSound(null, position.x, position.y, position.z,
                SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS, 0.8F, 0.8F);
    }

    private static void spawnDashTrail(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 movement = end.subtract(start);
        Vec3 direction = movement.lengthSqr() < 1.0E-6 ? Vec3.ZERO : movement.normalize();
        // 25 evenly spaced points (index / 24); indices 0, 3, …, 24 emit squid ink and the rest
        // smoke.
        for (int index = 0; index <= 24; index++) {
            Vec3 position = start.lerp(end, index / 24.0);
            Vec3 velocity = direction.scale(-0.08 - level.random.nextDouble() * 0.08)
                    .add(0.0, 0.015, 0.0);
            // With a count of 0, sendParticles treats the offset arguments as the particle's
            // motion, so each particle drifts back against the dash at 0.08 to 0.16 plus a slight
            // rise.
            level.sendParticles(index % 3 == 0 ? ParticleTypes.SQUID_INK : ParticleTypes.SMOKE,
                    position.x, position.y, position.z, 0, velocity.x, velocity.y, velocity.z, 1.0);
        }
        level.sendParticles(ParticleTypes.POOF, start.x, start.y, start.z, 10, 0.3, 0.45, 0.3, 0.06);
    }

    /**
     * Particle counts scale with landed; the streak and sounds play only on a hit.
     */
    private static void spawnImpact(ServerLevel level, Vec3 impact, Vec3 direction, boolean landed) {
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, impact.x, impact.y, impact.z,
                landed ? 4 : 1, 0.32, 0.25, 0.32, 0.0);
        level.sendParticles(ParticleTypes.CRIT, impact.x, impact.y, impact.z,
                landed ? 18 : 5, 0.45, 0.35, 0.45, 0.18);
        level.sendParticles(ParticleTypes.SQUID_INK, impact.x, impact.y, impact.z,
                landed ? 9 : 3, 0.30, 0.30, 0.30, 0.04);
        if (landed) {
            for (int index = 0; index < 8; index++) {
                // Eight smoke puffs 0.17 apart trace the knockback direction out from the impact
                // point.
                Vec3 streak = impact.add(direction.scale(index * 0.17));
                level.sendParticles(ParticleTypes.SMOKE, streak.x, streak.y, streak.z,
                        1, 0.08, 0.08, 0.08, 0.015);
            }
            level.playSound(null, impact.x, impact.y, impact.z,
                    SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.8F, 0.62F);
            level.playSound(null, impact.x, impact.y, impact.z,
                    SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.15F, 0.48F);
            level.playSound(null, impact.x, impact.y, impact.z,
                    SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.22F, 1.65F);
        }
    }

    /**
     * Skips turning when the target's centre is at the eye, where the direction would be zero.
     */
    private static void faceTarget(ServerPlayer caster, LivingEntity target) {
        Vec3 direction = centerOf(target).subtract(caster.getEyePosition());
        if (direction.lengthSqr() < 1.0E-6) {
            return;
        }
        // Yaw comes from atan2(-x, z) and pitch from the vertical angle, both converted from
        // radians to degrees.
        float yaw = (float) (Mth.atan2(-direction.x, direction.z) * 57.2957763671875);
        double horizontalDistance = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        float pitch = Mth.clamp((float) (-Mth.atan2(direction.y, horizontalDistance) * 57.2957763671875),
                -90.0F, 90.0F);
        // connection.teleport at the current coordinates sends the new rotation to the client; the
        // server-side rotation fields are then set to match.
        caster.connection.teleport(caster.getX(), caster.getY(), caster.getZ(), yaw, pitch);
        caster.setYRot(yaw);
        caster.setXRot(pitch);
        caster.setYHeadRot(yaw);
        caster.setYBodyRot(yaw);
    }

    private static Vec3 centerOf(LivingEntity entity) {
        return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    /**
     * Stores the target by UUID and dimension rather than by reference, so tick can check both
     * again at impact.
     */
    private record StrikeState(UUID targetId, ResourceKey<Level> dimension, long impactAt,
            float damageMultiplier) {
    }
}
