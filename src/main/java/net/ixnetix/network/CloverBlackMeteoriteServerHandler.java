/*
 * Runs a server-side dash spell on each caster through two phases: a steered flight and then a
 * frozen strike. `activate` stores a `FlightState` in ACTIVE, and each player tick moves the
 * caster along its look direction and discards magic entities near the path. It also searches for
 * a target; when one is found, `beginStrike` swaps the flight for a `StrikeState` in STRIKES.
 * After `STRIKE_DELAY_TICKS` of holding caster and target in place, `performCut` deals the damage
 * and ends the strike. `cancel` restores the saved gravity flags, and clients get numbered visual
 * payloads (0 start, 3 strike lock, 1 impact, 2 end).
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.BlackSlashEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.LightSwordOfJudgementEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.entity.RougeEntity;
import net.ixnetix.entity.SwiftWhiteHawkEntity;
import net.ixnetix.entity.ThunderclapCrumblingOrbEntity;
import net.ixnetix.entity.ToweringTornadoEntity;
import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.entity.WindBladesShowerEntity;
import net.ixnetix.progression.CloverLiebeBond;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * All state lives in static maps keyed by player UUID, so one class serves every player. A caster
 * is in at most one of ACTIVE or STRIKES, because `activate` clears both before adding a flight
 * and `beginStrike` removes the flight before adding the strike.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverBlackMeteoriteServerHandler {
    /**
     * Longest flight in ticks, also sent to clients as the flight duration; the speed ramp
     * finishes after a quarter of it.
     */
    public static final int FLIGHT_TICKS = 70;
    /**
     * Ticks between locking onto a target and the damaging cut.
     */
    public static final int STRIKE_DELAY_TICKS = 10;
    /**
     * Used both to grow the target search box and as the largest allowed distance from caster to
     * target.
     */
    private static final double APPROACH_RADIUS = 4.75D;
    /**
     * Speed range in blocks per tick that `flightSpeed` ramps between.
     */
    private static final double MIN_SPEED = 1.05D;
    private static final double MAX_SPEED = 1.62D;
    private static final float BASE_DAMAGE = 40.0F;
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.96F, 0.005F, 0.025F), 1.65F);
    private static final DustParticleOptions BLACK = new DustParticleOptions(new Vector3f(0.018F, 0.0F, 0.012F), 1.95F);
    /**
     * Casters flying the variant form: 1.35 times faster, green and pure black particles, dark
     * spell damage instead of anti-magic, no bond callback when cutting spells, and ended as soon
     * as `dwellerInfusion` fails.
     */
    private static final Set<UUID> YUNO = new HashSet<>();
    private static final DustParticleOptions GREEN = new DustParticleOptions(new Vector3f(0.0F, 0.95F, 0.0F), 1.65F);
    private static final DustParticleOptions PURE_BLACK = new DustParticleOptions(new Vector3f(0.0F, 0.0F, 0.0F), 1.95F);
    /**
     * Flight records are immutable, so the tick handler puts a fresh one here every tick.
     */
    private static final Map<UUID, FlightState> ACTIVE = new HashMap<>();
    private static final Map<UUID, StrikeState> STRIKES = new HashMap<>();

    private CloverBlackMeteoriteServerHandler() {
    }

    /**
     * Variant flights scale the ramp by 1.35, so at elapsed 0 the speed is 1.05 × 1.35 = 1.4175.
     */
    public static double flightSpeed(int elapsedTicks, boolean yuno) {
        return flightSpeed(elapsedTicks) * (yuno ? 1.35D : 1.0D);
    }

    /**
     * Linear ramp that reaches `MAX_SPEED` once elapsed reaches 70 / 4 = 17.5 ticks and holds
     * there. For elapsed 7, p = 28 / 70 = 0.4, giving 1.05 + 0.57 × 0.4 = 1.278; negative input
     * clamps to 0.
     */
    public static double flightSpeed(int elapsedTicks) {
        double p = Math.min(1.0D, Math.max(0, elapsedTicks) * 4.0D / FLIGHT_TICKS);
        return MIN_SPEED + (MAX_SPEED - MIN_SPEED) * p;
    }

    /**
     * True during both the flight and the strike wind-up; a null player is never active.
     */
    public static boolean isActive(ServerPlayer player) {
        return player != null && (ACTIVE.containsKey(player.getUUID()) || STRIKES.containsKey(player.getUUID()));
    }

    public static void activate(ServerPlayer caster, float damageMultiplier) {
        activate(caster, damageMultiplier, false);
    }

    /**
     * The variant refuses to start without infusion, and any cast needs a live caster.
     */
    public static void activate(ServerPlayer caster, float damageMultiplier, boolean yuno) {
        if (yuno && (caster == null || !CloverStarInfusion.dwellerInfusion(caster))) {
            return;
        }
        if (caster == null || !caster.isAlive()) {
            return;
        }
        CloverPoweredFlight.stop(caster);
        // Clearing any earlier flight or strike first restores that flight's gravity, so the
        // `isNoGravity` value saved below is the caster's real flag and not the one a previous
        // flight forced on.
        cancel(caster, false);
        // Must come after `cancel`, which removes the caster from YUNO.
        if (yuno) {
            YUNO.add(caster.getUUID());
        }

        Vec3 direction = normalized(caster.getLookAngle());
        // The multiplier is floored at 0.1, and a random seed is chosen here and reused by every
        // later visual of this cast.
        ACTIVE.put(caster.getUUID(), new FlightState(FLIGHT_TICKS, caster.position(), Math.max(0.1F, damageMultiplier),
                caster.isNoGravity(), caster.getRandom().nextInt()));
        caster.setNoGravity(true);
        caster.fallDistance = 0.0F;
        caster.setDeltaMovement(direction.scale(flightSpeed(0, yuno)));
        // Flagging impulse and hurtMarked makes the server push the new velocity to the client,
        // which would otherwise keep predicting its own motion.
        caster.hasImpulse = true;
        caster.hurtMarked = true;

        // Action 0 starts the client-side flight effect along the launch direction for the full
        // duration.
        broadcast(caster.serverLevel(), caster.position(), new CloverBlackMeteoriteVisualPayload(
                0,
                caster.getUUID(),
                caster.getX(),
                caster.getY(),
                caster.getZ(),
                (float) direction.x,
                (float) direction.y,
                (float) direction.z,
                FLIGHT_TICKS,
                ACTIVE.get(caster.getUUID()).seed(),
                yuno));
        caster.serverLevel().playSound(null, caster.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.35F, 1.72F);
        caster.serverLevel().playSound(null, caster.blockPosition(), SoundEvents.TRIDENT_RIPTIDE_3.value(), SoundSource.PLAYERS, 2.1F, 0.62F);
    }

    /**
     * Ends a flight or strike early. Gravity comes from whichever state existed, and the target's
     * flag is restored only if it is still in this level. With no state at all it returns before
     * touching YUNO.
     */
    public static void cancel(ServerPlayer caster, boolean sendVisual) {
        if (caster == null) {
            return;
        }

        FlightState active = ACTIVE.remove(caster.getUUID());
        StrikeState strike = STRIKES.remove(caster.getUUID());
        if (active == null && strike == null) {
            return;
        }

        boolean originalCasterNoGravity = active != null ? active.originalNoGravity() : strike.originalCasterNoGravity();
        int seed = active != null ? active.seed() : strike.seed();
        caster.setNoGravity(originalCasterNoGravity);

        if (strike != null && caster.serverLevel().getEntity(strike.targetId()) instanceof LivingEntity target) {
            target.setNoGravity(strike.originalTargetNoGravity());
        }

        caster.fallDistance = 0.0F;
        // Lifts the caster out of any block they ended up inside after flying or being teleported.
        rescueFromBlocks(caster);
        if (sendVisual) {
            // Action 2 ends the client effect; it is built before YUNO is cleared, so it still
            // carries the variant flag.
            broadcast(caster.serverLevel(), caster.position(), visual(caster, 2, caster.position(), normalized(caster.getLookAngle()), 0, seed));
        }
        YUNO.remove(caster.getUUID());
    }

    /**
     * Order matters: a variant that lost infusion ends first, then a pending strike is ticked, and
     * only without a strike does the flight advance.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer caster)) {
            return;
        }
        if (YUNO.contains(caster.getUUID()) && !CloverStarInfusion.dwellerInfusion(caster)) {
            cancel(caster, true);
            return;
        }

        StrikeState strike = STRIKES.get(caster.getUUID());
        if (strike != null) {
            tickStrike(caster, strike);
            // When `tickStrike` completes the cut it removes the strike without calling `cancel`,
            // so the variant mark is dropped here.
            if (!isActive(caster)) {
                YUNO.remove(caster.getUUID());
            }
            return;
        }

        FlightState state = ACTIVE.get(caster.getUUID());
        if (state == null) {
            return;
        }
        if (!caster.isAlive() || caster.isSpectator() || caster.isRemoved()) {
            cancel(caster, true);
            return;
        }

        // The segment from last tick's position to the current one is the path swept during the
        // last tick, used for both spell cutting and targeting.
        Vec3 start = state.lastPosition();
        Vec3 end = caster.position();
        Vec3 direction = normalized(caster.getLookAngle());
        double travelProgress = 1.0D - state.remainingTicks() / (double) FLIGHT_TICKS;
        // Elapsed ticks are counted from the remaining ticks: 70 remaining on the first tick gives
        // elapsed 0.
        double speed = flightSpeed(FLIGHT_TICKS - state.remainingTicks(), YUNO.contains(caster.getUUID()));

        // Cutting runs before targeting, so spells on the final path segment are removed even on
        // the tick a strike begins.
        cutMagic(caster, start, end, direction);
        LivingEntity target = findApproachTarget(caster, start, end, direction);
        if (target != null) {
            // A strike replaces the flight, so this tick's movement and countdown are skipped.
            beginStrike(caster, target, state);
            return;
        }

        spawnFlightParticles(caster, direction, state.seed());
        // The current look angle is read every tick, so the caster steers the flight; gravity and
        // fall distance are reasserted each tick as well.
        caster.setNoGravity(true);
        caster.fallDistance = 0.0F;
        caster.setDeltaMovement(direction.scale(speed));
        caster.hasImpulse = true;
        caster.hurtMarked = true;

        // Running into a wall ends the flight.
        if (caster.horizontalCollision) {
            cancel(caster, true);
            return;
        }
        // With 70 at start, the flight is processed for 70 ticks and ends on the tick where the
        // count would reach 0.
        int nextTicks = state.remainingTicks() - 1;
        if (nextTicks <= 0) {
            cancel(caster, true);
            return;
        }
        // The current position becomes next tick's segment start.
        ACTIVE.put(caster.getUUID(), new FlightState(nextTicks, end, state.damageMultiplier(), state.originalNoGravity(), state.seed()));
    }

    /**
     * While flying or winding up, damage whose direct source is a dispellable spell entity is
     * cancelled outright.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isActive(player)) {
            return;
        }
        Entity direct = event.getSource().getDirectEntity();
        if (isMagicAttack(direct)) {
            event.setCanceled(true);
        }
    }

    /**
     * Logging out clears state without a visual so no UUID is left in the maps.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player, false);
        }
    }

    /**
     * The search box is the caster box at last tick's position merged with the current box, grown
     * by `APPROACH_RADIUS`. Candidates must be closer than that radius, visible, not allied, and
     * roughly ahead: the dot above 0.12 allows about 83 degrees off the look direction. The
     * nearest to the swept segment, measured from mid-height, wins.
     */
    private static LivingEntity findApproachTarget(ServerPlayer caster, Vec3 start, Vec3 end, Vec3 direction) {
        AABB sweep = caster.getBoundingBox()
                .move(start.subtract(caster.position()))
                .minmax(caster.getBoundingBox())
                .inflate(APPROACH_RADIUS);
        List<LivingEntity> entities = caster.serverLevel().getEntitiesOfClass(
                LivingEntity.class,
                sweep,
                target -> target != caster
                        && target.isAlive()
                        && !(target instanceof ArmorStand)
                        && !caster.isAlliedTo(target)
                        && caster.hasLineOfSight(target)
                        && CloverBlackCocoonServerHandler.canSpellHit(target, caster.getUUID())
                        && target.distanceToSqr(caster) <= APPROACH_RADIUS * APPROACH_RADIUS
                        && normalized(target.getEyePosition().subtract(caster.getEyePosition())).dot(direction) > 0.12D);
        entities.sort(Comparator.comparingDouble(target -> distanceToSegmentSqr(
                target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D),
                start,
                end)));
        return entities.isEmpty() ? null : entities.getFirst();
    }

    /**
     * The lock aims from caster eyes to target eyes, and the caster is teleported to the far side
     * of the target along that line. The target's own gravity flag is saved so it can be restored
     * later.
     */
    private static void beginStrike(ServerPlayer caster, LivingEntity target, FlightState flightState) {
        boolean yuno = YUNO.contains(caster.getUUID());
        ACTIVE.remove(caster.getUUID());
        Vec3 direction = normalized(target.getEyePosition().subtract(caster.getEyePosition()));
        Vec3 start = caster.position();
        // Last tick's position is only the fallback destination, used when no spot past the target
        // is free.
        Vec3 desired = flightState.lastPosition();
        Vec3 destination = safeDestination(caster, target, direction, desired);
        Vec3 targetAnchor = target.position();
        Vec3 center = targetAnchor.add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        // The cut fires on the first tick whose game time reaches this value.
        long cutAt = caster.serverLevel().getGameTime() + STRIKE_DELAY_TICKS;
        STRIKES.put(caster.getUUID(), new StrikeState(
                target.getUUID(),
                destination,
                targetAnchor,
                center,
                direction,
                cutAt,
                flightState.damageMultiplier(),
                flightState.originalNoGravity(),
                target.isNoGravity(),
                flightState.seed()));

        caster.teleportTo(destination.x, destination.y, destination.z);
        caster.setDeltaMovement(Vec3.ZERO);
        target.setDeltaMovement(Vec3.ZERO);
        caster.setNoGravity(true);
        target.setNoGravity(true);
        caster.fallDistance = 0.0F;
        target.fallDistance = 0.0F;

        // Action 3 shows the lock at the target's body centre for the delay length.
        broadcast(caster.serverLevel(), center, visual(caster, 3, center, direction, STRIKE_DELAY_TICKS, flightState.seed()));
        caster.serverLevel().sendParticles(yuno ? GREEN : ParticleTypes.FLASH, center.x, center.y, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        caster.serverLevel().playSound(null, center.x, center.y, center.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.8F, 0.58F);
        caster.serverLevel().playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 2.0F, 1.85F);
        caster.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Ends early if either side dies or leaves. Otherwise both stay pinned at their anchors until
     * `cutAt`, then the cut runs once and the strike is dropped.
     */
    private static void tickStrike(ServerPlayer caster, StrikeState strike) {
        if (!caster.isAlive() || caster.isSpectator() || caster.isRemoved()) {
            cancel(caster, true);
            return;
        }
        if (!(caster.serverLevel().getEntity(strike.targetId()) instanceof LivingEntity target) || !target.isAlive()) {
            cancel(caster, true);
            return;
        }

        freezeAt(caster, strike.casterAnchor());
        freezeAt(target, strike.targetAnchor());
        if (caster.serverLevel().getGameTime() < strike.cutAt()) {
            return;
        }

        performCut(caster, target, strike);
        STRIKES.remove(caster.getUUID());
    }

    /**
     * Deals the hit, awards XP for the health actually lost, knocks the target along the strike
     * direction and restores both gravity flags. With a multiplier of 1.5 the base hit is 39, or
     * 42 for the variant.
     */
    private static void performCut(ServerPlayer caster, LivingEntity target, StrikeState strike) {
        ServerLevel level = caster.serverLevel();
        Vec3 center = strike.cutCenter();
        Vec3 direction = strike.direction();
        // Absorption is counted so XP covers damage soaked by absorption hearts; `dealt` is
        // clamped at 0 in case health rose.
        float healthBefore = target.getHealth() + target.getAbsorptionAmount();
        DamageSource directCut = level.damageSources().playerAttack(caster);
        if (YUNO.contains(caster.getUUID())) {
            target.hurt(new CloverDarkDamage.SpellSource(level.damageSources().indirectMagic(caster, caster)), 28.0F * strike.damageMultiplier());
        } else {
            target.hurt(CloverAntiMagicDamage.scaled(directCut), 26.0F * strike.damageMultiplier());
        }
        float dealt = Math.max(0.0F, healthBefore - target.getHealth() - target.getAbsorptionAmount());
        if (dealt > 0.0F) {
            CloverSpellProgressionData.addDamageXp(caster, "Black Meteorite", dealt);
        }
        // Knockback of 1.15 along the strike direction plus a small upward lift.
        target.setDeltaMovement(direction.scale(1.15D).add(0.0D, 0.22D, 0.0D));
        target.hasImpulse = true;
        target.hurtMarked = true;

        boolean green = YUNO.contains(caster.getUUID());
        spawnImpactParticles(level, center, direction, green);
        // Action 1 plays the 28-tick impact effect.
        broadcast(level, center, visual(caster, 1, center, direction, 28, strike.seed()));
        CloverMagicServerHandler.sendSpellScreenShake(level, center, 96.0F, 26, 2.35F, 11);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.TRIDENT_THUNDER, SoundSource.PLAYERS, 2.7F, 1.62F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.9F, 1.28F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 3.4F, 0.42F);
        caster.swing(InteractionHand.MAIN_HAND, true);

        caster.setNoGravity(strike.originalNoGravity());
        target.setNoGravity(strike.originalTargetNoGravity());
        rescueFromBlocks(caster);
        // A small push along the strike direction so the caster doesn't hang motionless after
        // gravity returns.
        caster.setDeltaMovement(direction.scale(0.14D));
        caster.fallDistance = 0.0F;
        caster.hasImpulse = true;
        caster.hurtMarked = true;
    }

    /**
     * Searches for a free standing spot past the target: 8 forward distances, 7 sideways offsets
     * and 6 heights, 336 candidates in all. Two 0.6-wide bodies give clearance 1.4, so forward
     * runs from 2.05 to 4.99 blocks. If none fits it tries the fallback, the current spot, then 1
     * to 4 blocks up, and finally returns the current spot anyway.
     */
    private static Vec3 safeDestination(ServerPlayer caster, LivingEntity target, Vec3 direction, Vec3 fallback) {
        double clearance = target.getBbWidth() * 0.5D + caster.getBbWidth() * 0.5D + 0.8D;
        Vec3 current = caster.position();
        // A horizontal axis perpendicular to the strike; for a straight-up or straight-down
        // direction the cross product is zero, so the world X axis is used.
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-6D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            side = side.normalize();
        }

        double[] heights = {0.0D, 0.5D, 1.0D, -0.5D, 1.5D, 2.0D};
        for (int distanceStep = 0; distanceStep <= 7; ++distanceStep) {
            double forward = clearance + 0.65D + distanceStep * 0.42D;
            for (int sideStep = 0; sideStep <= 6; ++sideStep) {
                // Sideways offsets alternate around the centre line: 0, +0.42, -0.42, +0.84,
                // -0.84, +1.26, -1.26.
                double offset = sideStep == 0 ? 0.0D : ((sideStep & 1) == 0 ? -1.0D : 1.0D) * ((sideStep + 1) / 2) * 0.42D;
                for (double heightOffset : heights) {
                    Vec3 candidate = target.position()
                            .add(direction.scale(forward))
                            .add(side.scale(offset))
                            .add(0.0D, heightOffset, 0.0D);
                    if (isSafePosition(caster, current, candidate)) {
                        return candidate;
                    }
                }
            }
        }

        if (isSafePosition(caster, current, fallback)) {
            return fallback;
        }
        if (isSafePosition(caster, current, current)) {
            return current;
        }
        for (int step = 1; step <= 4; ++step) {
            Vec3 raised = current.add(0.0D, step, 0.0D);
            if (isSafePosition(caster, current, raised)) {
                return raised;
            }
        }
        return current;
    }

    /**
     * Tests the standing-pose box at the candidate against level collisions, whatever the caster's
     * current pose; `current` is not used.
     */
    private static boolean isSafePosition(ServerPlayer caster, Vec3 current, Vec3 candidate) {
        AABB moved = caster.getDimensions(Pose.STANDING).makeBoundingBox(candidate);
        return caster.serverLevel().noCollision(caster, moved);
    }

    /**
     * Steps up in quarter blocks, up to 8 blocks; if nothing is free the caster is left where they
     * are.
     */
    private static void rescueFromBlocks(ServerPlayer caster) {
        Vec3 current = caster.position();
        if (isSafePosition(caster, current, current)) {
            return;
        }
        for (int step = 1; step <= 32; ++step) {
            Vec3 candidate = current.add(0.0D, step * 0.25D, 0.0D);
            if (isSafePosition(caster, current, candidate)) {
                caster.teleportTo(candidate.x, candidate.y, candidate.z);
                caster.setDeltaMovement(Vec3.ZERO);
                caster.fallDistance = 0.0F;
                caster.hasImpulse = true;
                caster.hurtMarked = true;
                return;
            }
        }
    }

    /**
     * Zeroes motion each tick and teleports only when the entity has drifted more than 0.01
     * blocks, so an entity already on its anchor is not re-teleported. Mobs also have their
     * navigation stopped so their AI doesn't walk them away.
     */
    private static void freezeAt(LivingEntity entity, Vec3 anchor) {
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0F;
        entity.hasImpulse = true;
        entity.hurtMarked = true;
        if (entity.position().distanceToSqr(anchor) > 1.0E-4D) {
            entity.teleportTo(anchor.x, anchor.y, anchor.z);
        }
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
    }

    /**
     * Discards dispellable spell entities in a box around the swept path grown by 1.65, keeping
     * those whose point lies within √5 ≈ 2.24 blocks of the segment. Slash-type spells are
     * measured at their head point instead of their position. Non-variant casts report each cut to
     * the bond handler before discarding.
     */
    private static void cutMagic(ServerPlayer caster, Vec3 start, Vec3 end, Vec3 direction) {
        boolean yuno = YUNO.contains(caster.getUUID());
        ServerLevel level = caster.serverLevel();
        AABB box = caster.getBoundingBox()
                .move(start.subtract(caster.position()))
                .minmax(caster.getBoundingBox())
                .inflate(1.65D);
        for (Entity entity : level.getEntities(caster, box, CloverBlackMeteoriteServerHandler::isMagicAttack)) {
            Vec3 cutCenter = entity instanceof LightlessSlashEntity
                    || entity instanceof BlackBladeEntity
                    || entity instanceof DeathThrustEntity
                    || entity instanceof DimensionSlashEntity
                    ? TrapSpellEntity.reflectableSpellHead(entity)
                    : entity.position();
            if (distanceToSegmentSqr(cutCenter, start, end) > 5.0D) {
                continue;
            }
            if (!yuno) {
                CloverLiebeBond.cancelled(caster, entity);
            }
            entity.discard();
            CloverSharedCast.particles(caster, level, yuno ? GREEN : ParticleTypes.FLASH, cutCenter.x, cutCenter.y, cutCenter.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            CloverSharedCast.particles(caster, level, yuno ? GREEN : RED, cutCenter.x, cutCenter.y, cutCenter.z, 16, 0.45D, 0.45D, 0.45D, 0.15D);
            Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
            if (side.lengthSqr() < 1.0E-6D) {
                side = new Vec3(1.0D, 0.0D, 0.0D);
            }
            side = side.normalize();
            // Seven sparks 0.32 apart across the path; even indexes (-2, 0, 2) use the dark colour
            // and odd ones the bright colour.
            for (int index = -3; index <= 3; ++index) {
                Vec3 spark = cutCenter.add(side.scale(index * 0.32D));
                CloverSharedCast.particles(caster, level, (index & 1) == 0 ? (yuno ? PURE_BLACK : BLACK) : (yuno ? GREEN : RED), spark.x, spark.y, spark.z, 1, 0.03D, 0.03D, 0.03D, 0.0D);
            }
        }
    }

    /**
     * Null is never dispellable.
     */
    public static boolean isDispellableMagic(Entity entity) {
        return entity != null && (entity instanceof RougeEntity
                || TrapSpellEntity.isReflectableSpell(entity)
                || entity instanceof BlackSlashEntity
                || entity instanceof BlackHoleEntity
                || entity instanceof BlackMoonEntity
                || entity instanceof BlackCocoonEntity
                || entity instanceof TrapSpellEntity
                || entity instanceof LightSwordOfJudgementEntity
                || entity instanceof WindBladesShowerEntity
                || entity instanceof ToweringTornadoEntity
                || entity instanceof SwiftWhiteHawkEntity
                || entity instanceof ThunderclapCrumblingOrbEntity);
    }

    /**
     * Shared test for both damage cancelling and spell cutting.
     */
    private static boolean isMagicAttack(Entity entity) {
        return isDispellableMagic(entity);
    }

    /**
     * Nine points rotate around the body centre at 0.74 radians per tick, with radius 0.35 to 0.68
     * and trailing 0.25 to 0.97 blocks behind. The seed shifts the phase per cast. A count of 0
     * makes the offset values act as each particle's velocity, so they stream backward and around.
     */
    private static void spawnFlightParticles(ServerPlayer caster, Vec3 direction, int seed) {
        boolean yuno = YUNO.contains(caster.getUUID());
        ServerLevel level = caster.serverLevel();
        Vec3 center = caster.position().add(0.0D, caster.getBbHeight() * 0.52D, 0.0D);
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-6D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.normalize();
        Vec3 up = side.cross(direction).normalize();

        for (int index = 0; index < 9; ++index) {
            float angle = caster.tickCount * 0.74F + index * (float) Math.PI * 2.0F / 9.0F + seed * 0.001F;
            double radius = 0.35D + (index % 4) * 0.11D;
            Vec3 point = center.subtract(direction.scale(0.25D + (index % 5) * 0.18D))
                    .add(side.scale(Math.cos(angle) * radius))
                    .add(up.scale(Math.sin(angle) * radius));
            Vec3 velocity = direction.scale(-0.32D).add(side.scale(-Math.sin(angle) * 0.08D)).add(up.scale(Math.cos(angle) * 0.08D));
            CloverSharedCast.particles(caster, level, (index & 1) == 0 ? (yuno ? GREEN : RED) : (yuno ? PURE_BLACK : BLACK), point.x, point.y, point.z, 0, velocity.x, velocity.y, velocity.z, 1.0D);
        }
        // Smoke is added only on even ticks to thin it out.
        if ((caster.tickCount & 1) == 0) {
            CloverSharedCast.particles(caster, level, yuno ? PURE_BLACK : ParticleTypes.SQUID_INK, center.x, center.y, center.z, 1, 0.22D, 0.3D, 0.22D, 0.035D);
        }
    }

    public static void spawnImpactParticles(ServerLevel level, Vec3 center, Vec3 direction) {
        spawnImpactParticles(level, center, direction, false);
    }

    /**
     * Lays 37 particles on a tilted line through the centre, reaching ±4.32 blocks sideways and
     * ±0.99 vertically, each drifting outward and forward. Bursts at the centre follow.
     */
    private static void spawnImpactParticles(ServerLevel level, Vec3 center, Vec3 direction, boolean yuno) {
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-6D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.normalize();
        for (int index = -18; index <= 18; ++index) {
            Vec3 point = center.add(side.scale(index * 0.24D)).add(0.0D, index * 0.055D, 0.0D);
            Vec3 velocity = side.scale(index * 0.018D).add(direction.scale(0.12D));
            level.sendParticles((index & 1) == 0 ? (yuno ? GREEN : RED) : (yuno ? PURE_BLACK : BLACK), point.x, point.y, point.z, 0, velocity.x, velocity.y, velocity.z, 1.0D);
        }
        level.sendParticles(yuno ? GREEN : ParticleTypes.FLASH, center.x, center.y, center.z, 3, 0.18D, 0.18D, 0.18D, 0.0D);
        level.sendParticles(yuno ? GREEN : ParticleTypes.SWEEP_ATTACK, center.x, center.y, center.z, 9, 2.4D, 1.3D, 2.4D, 0.0D);
        level.sendParticles(yuno ? GREEN : ParticleTypes.CRIT, center.x, center.y, center.z, 55, 2.2D, 1.4D, 2.2D, 0.28D);
        level.sendParticles(yuno ? PURE_BLACK : ParticleTypes.SQUID_INK, center.x, center.y, center.z, 24, 1.7D, 1.0D, 1.7D, 0.16D);
    }

    /**
     * The variant flag is read from YUNO when called, so callers must build the payload before
     * removing the caster from it.
     */
    private static CloverBlackMeteoriteVisualPayload visual(ServerPlayer caster, int action, Vec3 point, Vec3 direction, int ticks, int seed) {
        return new CloverBlackMeteoriteVisualPayload(
                action,
                caster.getUUID(),
                point.x,
                point.y,
                point.z,
                (float) direction.x,
                (float) direction.y,
                (float) direction.z,
                ticks,
                seed,
                YUNO.contains(caster.getUUID()));
    }

    /**
     * Sends only to players in the same level within 256 blocks, compared squared against 65536.
     */
    private static void broadcast(ServerLevel level, Vec3 center, CloverBlackMeteoriteVisualPayload payload) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(center) <= 256.0D * 256.0D) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Near-zero vectors become +Z so callers always get a unit direction.
     */
    private static Vec3 normalized(Vec3 vector) {
        return vector.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : vector.normalize();
    }

    /**
     * Projects the point onto the segment and clamps the projection. With start (0,0,0), end
     * (4,0,0) and point (6,1,0), progress is 24 / 16 = 1.5, clamped to 1, so the nearest point is
     * (4,0,0) and the result is 5. A zero-length segment falls back to distance from start.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSqr = segment.lengthSqr();
        if (lengthSqr < 1.0E-6D) {
            return point.distanceToSqr(start);
        }
        double progress = Math.max(0.0D, Math.min(1.0D, point.subtract(start).dot(segment) / lengthSqr));
        return point.distanceToSqr(start.add(segment.scale(progress)));
    }

    /**
     * `lastPosition` is the caster position saved on the previous tick; the record is replaced
     * rather than mutated.
     */
    private record FlightState(int remainingTicks, Vec3 lastPosition, float damageMultiplier, boolean originalNoGravity, int seed) {
    }

    /**
     * The anchors are where caster and target are pinned until `cutAt`, and `cutCenter` is the
     * target's body point used for the hit effects.
     */
    private record StrikeState(UUID targetId, Vec3 casterAnchor, Vec3 targetAnchor, Vec3 cutCenter, Vec3 direction, long cutAt, float damageMultiplier, boolean originalCasterNoGravity, boolean originalTargetNoGravity, int seed) {
        /**
         * Exposes the caster's saved flag under the same accessor name `FlightState` uses, which
         * `performCut` calls.
         */
        private boolean originalNoGravity() {
            return originalCasterNoGravity;
        }
    }
}
