/*
 * Performs a two-phase horizontal blade sweep for a player: a short formation, then a sweep that
 * turns a 20-block blade through a fixed arc around the direction faced at cast time. activate
 * stores per-player sweep state and sends the visual payload, particles and sounds. A per-player
 * tick then advances the sweep from game time, and after formation each tick damages and launches
 * targets inside the wedge swept since the previous tick. Each target is hit at most once per
 * sweep, and successive casts alternate swing direction.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverBluntSlashServerHandler {
    /**
     * Blade length in blocks, and also the horizontal hit range before half the target's width is
     * added.
     */
    public static final float REACH = 20.0F;

    public static final int FORMATION_TICKS = 2;
    public static final int SWEEP_TICKS = 10;
    /**
     * 12 ticks in all: ages 0 and 1 form the blade, and ages 2 to 11 sweep and can hit.
     */
    public static final int TOTAL_TICKS = FORMATION_TICKS + SWEEP_TICKS;

    /**
     * About 65 degrees; the blade travels from minus to plus this angle around forward, mirrored
     * by the swing direction.
     */
    private static final float HALF_ARC_RADIANS = 1.134464F;
    private static final float BASE_DAMAGE = 9.0F;
    private static final double VERTICAL_REACH = 1.65D;
    /**
     * Persistent-data flag flipped on every activation so that consecutive casts swing opposite
     * ways.
     */
    private static final String NEXT_DIRECTION_KEY = "ixnetix:blunt_slash_next_direction";

    /**
     * Active sweeps keyed by player UUID, at most one per player because activate cancels first.
     */
    private static final Map<UUID, SweepState> SWEEPS = new HashMap<>();

    private CloverBluntSlashServerHandler() {
    }

    public static void activate(ServerPlayer player, float damageMultiplier) {
        cancel(player);
        // A missing flag reads as false, so the first cast swings with direction 1 and stores true
        // for the next cast.
        boolean reverse = player.getPersistentData().getBoolean(NEXT_DIRECTION_KEY);
        player.getPersistentData().putBoolean(NEXT_DIRECTION_KEY, !reverse);
        int direction = reverse ? -1 : 1;
        // Forward is frozen here, so later turning by the player does not steer the sweep.
        Vec3 forward = horizontalLook(player);
        long startTick = player.serverLevel().getGameTime();
        // The multiplier is floored at 0.75, so a hit never deals less than 9 * 0.75 = 6.75.
        SWEEPS.put(player.getUUID(), new SweepState(
                player.level().dimension(),
                forward,
                direction,
                startTick,
                Math.max(0.75F, damageMultiplier),
                new HashSet<>()));

        Vec3 bladePosition = bladeOrigin(player);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player,
                new CloverBluntSlashVisualPayload(
                        player.getUUID(),
                        bladePosition.x,
                        bladePosition.y,
                        bladePosition.z,
                        (float) forward.x,
                        (float) forward.z,
                        direction,
                        TOTAL_TICKS,
                        player.getRandom().nextInt()));
        spawnCoatingParticles(player.serverLevel(), bladePosition, forward);
        player.serverLevel().playSound(null, bladePosition.x, bladePosition.y, bladePosition.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.05F, 0.78F);
        player.serverLevel().playSound(null, bladePosition.x, bladePosition.y, bladePosition.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.55F, 0.42F);
    }

    public static void tick(ServerPlayer player) {
        SweepState state = SWEEPS.get(player.getUUID());
        if (state == null) {
            return;
        }

        if (!player.isAlive() || player.isSpectator() || player.level().dimension() != state.dimension()) {
            cancel(player);
            return;
        }

        // Age is measured from world game time rather than counted per call, and it is 0 on the
        // activation tick.
        int age = (int) (player.serverLevel().getGameTime() - state.startTick());
        // After 12 ticks the state is dropped without a final hit pass.
        if (age >= TOTAL_TICKS) {
            SWEEPS.remove(player.getUUID());
            return;
        }

        // Age 2, the first sweep tick, swings the arm and plays the strike sounds once.
        if (age == FORMATION_TICKS) {
            player.swing(InteractionHand.MAIN_HAND, true);
            Vec3 bladePosition = bladeOrigin(player);
            player.serverLevel().playSound(null, bladePosition.x, bladePosition.y, bladePosition.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 2.0F, 0.48F);
            player.serverLevel().playSound(null, bladePosition.x, bladePosition.y, bladePosition.z, SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 0.7F, 0.66F);
        }

        Vec3 bladePosition = bladeOrigin(player);
        // Blade length grows during formation: age 0 gives 0.5 (10 blocks), and age 1 onward gives
        // the full 20.
        float sweepExpansion = Mth.clamp((age + 1.0F) / FORMATION_TICKS, 0.0F, 1.0F);
        float currentProgress = sweepProgress(age);
        // The previous progress lets each tick test the whole arc between the last blade angle and
        // the current one, so targets between two ticks' positions are not skipped.
        float previousProgress = sweepProgress(age - 1);
        float currentAngle = sweepAngle(currentProgress, state.swingDirection());
        Vec3 currentDirection = rotateHorizontal(state.forward(), currentAngle);
        spawnBladeParticles(player.serverLevel(), bladePosition, currentDirection, REACH * sweepExpansion, state.swingDirection());

        // Formation ticks show the blade but deal no damage.
        if (age < FORMATION_TICKS) {
            return;
        }

        hitSweptTargets(player, state, bladePosition, previousProgress, currentProgress);
    }

    public static void cancel(ServerPlayer player) {
        SWEEPS.remove(player.getUUID());
    }

    /**
     * On the first sweep tick both progresses are 0, so the interval shrinks to the starting edge
     * and only the angular padding lets targets there be hit.
     */
    private static void hitSweptTargets(ServerPlayer player, SweepState state, Vec3 bladePosition, float previousProgress, float currentProgress) {
        ServerLevel level = player.serverLevel();
        Vec3 forward = state.forward();
        Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).cross(forward).normalize();
        float previousAngle = sweepAngle(previousProgress, state.swingDirection());
        float currentAngle = sweepAngle(currentProgress, state.swingDirection());
        float minAngle = Math.min(previousAngle, currentAngle);
        float maxAngle = Math.max(previousAngle, currentAngle);
        // The search box reaches 22 blocks horizontally and 3.65 vertically around the blade; the
        // exact tests below trim it.
        AABB box = new AABB(bladePosition, bladePosition).inflate(REACH + 2.0D, VERTICAL_REACH + 2.0D, REACH + 2.0D);

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, entity -> isValidTarget(player, entity))) {
            if (state.hitTargets().contains(target.getUUID())) {
                continue;
            }

            Vec3 offset = centerOf(target).subtract(bladePosition);
            double verticalDistance = Math.abs(offset.y);
            Vec3 horizontalOffset = offset.multiply(1.0D, 0.0D, 1.0D);
            double horizontalDistance = horizontalOffset.length();
            // Targets within 0.35 blocks horizontally are skipped because their angle is unstable.
            // Reach and vertical range widen by half the target's width and by 28% of its height.
            if (horizontalDistance < 0.35D
                    || horizontalDistance > REACH + target.getBbWidth() * 0.5D
                    || verticalDistance > VERTICAL_REACH + target.getBbHeight() * 0.28D) {
                continue;
            }

            // Measured from forward toward the up-cross-forward side, the same sign convention as
            // rotateHorizontal and sweepAngle.
            float targetAngle = (float) Mth.atan2(horizontalOffset.dot(right), horizontalOffset.dot(forward));
            // Padding widens the wedge by 1.15 plus half the target's width, as an angle that
            // shrinks with distance: a 0.6-wide target gets atan2(1.45, 10) ≈ 0.14 rad at 10
            // blocks and about 0.63 rad at 2 blocks.
            float angularPadding = (float) Mth.atan2(1.15D + target.getBbWidth() * 0.5D, Math.max(0.5D, horizontalDistance));
            // Taking min and max lets the overlap test work for both swing directions.
            if (targetAngle + angularPadding < minAngle || targetAngle - angularPadding > maxAngle) {
                continue;
            }

            // Marked before striking, so a target whose hurt call is rejected is not tried again
            // during this sweep.
            state.hitTargets().add(target.getUUID());
            strikeTarget(player, target, state, targetAngle);
        }
    }

    private static void strikeTarget(ServerPlayer player, LivingEntity target, SweepState state, float targetAngle) {
        ServerLevel level = player.serverLevel();
        // Health plus absorption before and after gives the real loss; e.g. 20 health and 4
        // absorption taking 9 end at 15 and 0, which records 9.
        float healthBefore = target.getHealth() + target.getAbsorptionAmount();
        boolean damaged = target.hurt(CloverDarkDamage.source(player, player), BASE_DAMAGE * state.damageMultiplier());
        // A rejected hurt skips XP, knockback, particles and sounds.
        if (!damaged) {
            return;
        }

        float recordedDamage = Math.max(0.0F, healthBefore - target.getHealth() - target.getAbsorptionAmount());
        CloverSpellProgressionData.addDamageXp(player, "Dark Cloaked Black Blade Blunt Slash", recordedDamage);
        Vec3 forward = state.forward();
        Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).cross(forward).normalize();
        Vec3 radial = rotateHorizontal(forward, targetAngle);
        // The derivative of rotateHorizontal at the target's angle, times the swing direction, so
        // the push follows the blade's motion.
        Vec3 tangent = right.scale(Mth.cos(targetAngle)).subtract(forward.scale(Mth.sin(targetAngle))).scale(state.swingDirection()).normalize();
        // The launch goes mostly along the swing, slightly outward and upward, and the old
        // velocity is cut to 8% before the launch is added.
        Vec3 blockLaunch = tangent.scale(1.95D).add(radial.scale(0.32D)).add(0.0D, 0.18D, 0.0D);
        target.setDeltaMovement(target.getDeltaMovement().scale(0.08D).add(blockLaunch));
        target.fallDistance = 0.0F;
        // Resetting fall distance clears any fall already built up; hurtMarked sends the new
        // velocity to clients.
        target.hasImpulse = true;
        target.hurtMarked = true;

        Vec3 targetCenter = centerOf(target);
        CloverSharedCast.particles(player, level, ParticleTypes.SWEEP_ATTACK, targetCenter.x, targetCenter.y, targetCenter.z, 4, 0.45D, 0.35D, 0.45D, 0.0D);
        CloverSharedCast.particles(player, level, ParticleTypes.CRIT, targetCenter.x, targetCenter.y, targetCenter.z, 14, 0.55D, 0.45D, 0.55D, 0.16D);
        CloverSharedCast.particles(player, level, ParticleTypes.SQUID_INK, targetCenter.x, targetCenter.y, targetCenter.z, 8, 0.35D, 0.35D, 0.35D, 0.045D);
        level.playSound(null, targetCenter.x, targetCenter.y, targetCenter.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 1.65F, 0.56F);
        level.playSound(null, targetCenter.x, targetCenter.y, targetCenter.z, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.9F, 0.52F);
    }

    private static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        return target != player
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
                && !player.isAlliedTo(target);
    }

    /**
     * 18 puffs scattered along the first 0.2 to 2.0 blocks of the blade, with every third one ink.
     */
    private static void spawnCoatingParticles(ServerLevel level, Vec3 bladePosition, Vec3 forward) {
        for (int i = 0; i < 18; i++) {
            double distance = 0.20D + level.random.nextDouble() * 1.80D;
            Vec3 point = bladePosition.add(forward.scale(distance)).add(
                    (level.random.nextDouble() - 0.5D) * 0.25D,
                    (level.random.nextDouble() - 0.5D) * 0.45D,
                    (level.random.nextDouble() - 0.5D) * 0.25D);
            level.sendParticles(i % 3 == 0 ? ParticleTypes.SQUID_INK : ParticleTypes.SMOKE, point.x, point.y, point.z, 1, 0.04D, 0.04D, 0.04D, 0.015D);
        }
    }

    private static void spawnBladeParticles(ServerLevel level, Vec3 bladePosition, Vec3 direction, float length, int swingDirection) {
        // Up cross the current direction equals right*cos - forward*sin, the tangent used in
        // strikeTarget, so the particles drift with the swing.
        Vec3 tangent = new Vec3(0.0D, 1.0D, 0.0D).cross(direction).normalize().scale(swingDirection);
        // Points every 1.2 blocks from 1 up to the current length, 16 of them for the full
        // 20-block blade.
        for (double distance = 1.0D; distance <= length; distance += 1.2D) {
            Vec3 point = bladePosition.add(direction.scale(distance));
            Vec3 particleMotion = tangent.scale(0.045D + distance / REACH * 0.055D).add(0.0D, 0.012D, 0.0D);
            // With a count of 0 the offset arguments act as the particle's motion at speed 1.0, so
            // drift rises from about 0.05 near the hilt to about 0.1 at the tip.
            level.sendParticles(distance % 3.0D < 1.2D ? ParticleTypes.SQUID_INK : ParticleTypes.SMOKE, point.x, point.y, point.z, 0, particleMotion.x, particleMotion.y, particleMotion.z, 1.0D);
        }
    }

    /**
     * Maps ages 2..11 onto 0..1 in nine steps; e.g. age 6 gives 4/9 ≈ 0.44, and earlier ages clamp
     * to 0, later ones to 1.
     */
    private static float sweepProgress(int age) {
        int sweepAge = age - FORMATION_TICKS;
        return Mth.clamp(sweepAge / (float) (SWEEP_TICKS - 1), 0.0F, 1.0F);
    }

    /**
     * Progress 0.44 gives about -0.13 rad before the sign is applied, and direction -1 mirrors the
     * whole arc.
     */
    private static float sweepAngle(float progress, int swingDirection) {
        return Mth.lerp(progress, -HALF_ARC_RADIANS, HALF_ARC_RADIANS) * swingDirection;
    }

    /**
     * Rotates about the vertical axis; forward must be horizontal and non-zero for the cross
     * product to normalize.
     */
    private static Vec3 rotateHorizontal(Vec3 forward, float angle) {
        Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).cross(forward).normalize();
        return forward.scale(Mth.cos(angle)).add(right.scale(Mth.sin(angle))).normalize();
    }

    /**
     * Looking straight up or down leaves almost no horizontal component, so the facing is rebuilt
     * from yaw instead.
     */
    private static Vec3 horizontalLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        if (look.lengthSqr() < 1.0E-6D) {
            float yawRadians = player.getYRot() * Mth.DEG_TO_RAD;
            look = new Vec3(-Mth.sin(yawRadians), 0.0D, Mth.cos(yawRadians));
        }

        return look.normalize();
    }

    private static Vec3 bladeOrigin(ServerPlayer player) {
        // 58% of body height, about 1.04 blocks up for a 1.8-block-tall player.
        return player.position().add(0.0D, player.getBbHeight() * 0.58D, 0.0D);
    }

    private static Vec3 centerOf(Entity entity) {
        return entity.position().add(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
    }

    /**
     * hitTargets is the only mutable part, the set of UUIDs struck during this sweep; the other
     * components are fixed at activation.
     */
    private record SweepState(ResourceKey<Level> dimension,
                              Vec3 forward,
                              int swingDirection,
                              long startTick,
                              float damageMultiplier,
                              Set<UUID> hitTargets) {
    }
}
