/*
 * Flies the mob along a short list of waypoints toward its target when the target is off the
 * ground, well above it, or out of sight after it has stood still, and lands it otherwise.
 * before() decides whether flight starts, continues or ends, and holds gravity and velocity at
 * zero while flying. after() then steers through clipped sub-steps along the route. stop()
 * restores the saved gravity and starts a 40-tick grounded cooldown, and save/load keep only the
 * flight flag and the earlier gravity.
 */
package net.ixnetix.entity;

import java.util.ArrayDeque;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * Devil union flight: flies Asta along a short route toward a target that is airborne,
 * above her or out of sight while she is stuck, then lands her and blocks flight for a
 * grounded cooldown.
 */
final class AstaUnionFlight {
    private final AstaSpadeRaidEntity asta;
    private boolean active;
    /**
     * No-gravity setting captured when flight begins, restored by stop() and load().
     */
    private boolean oldGravity;
    /**
     * Tick count from which after() rebuilds the route.
     */
    private int nextRoute;
    private ArrayDeque<Vec3> route = new ArrayDeque<>();
    private int groundedTicks;
    /**
     * Consecutive idle ticks spent more than 5 blocks from the target without moving; 30 of them
     * let flight start when the target is unseen.
     */
    private int stuckTicks;
    private Vec3 lastGroundPosition = Vec3.ZERO;

    AstaUnionFlight(AstaSpadeRaidEntity asta) {
        this.asta = asta;
    }

    private boolean allowed() {
        int action = asta.combatAction();
        return asta.isDevilUnion() && asta.isAlive() && !asta.isNoAi() && asta.canFight(asta.getTarget())
                && action != 10 && !AstaMobility.isAction(action) && action != 24;
    }

    /**
     * Counts as supported when the bounding box, lowered 0.2, collides with something.
     */
    private boolean supported(LivingEntity entity) {
        return !entity.level().noCollision(entity, entity.getBoundingBox().move(0.0, -0.2, 0.0));
    }

    /**
     * Hysteresis: an unsupported target always wins, even during cooldown; once active, flight
     * lasts while Asta is unsupported, more than 1.2 off the target's height or without sight;
     * starting otherwise needs the target 2.5 higher or 30 stuck ticks.
     */
    private boolean needsFlight() {
        LivingEntity target = asta.getTarget();
        if (!supported(target)) return true;
        if (active) {
            return !supported(asta)
                    || Math.abs(asta.getY() - target.getY()) > 1.2
                    || !asta.hasLineOfSight(target);
        }
        if (groundedTicks > 0) return false;
        return target.getY() > asta.getY() + 2.5
                || (stuckTicks >= 30 && !asta.hasLineOfSight(target));
    }

    void before() {
        // Cooldown runs down every tick, including ticks where flight is not allowed.
        if (groundedTicks > 0) groundedTicks--;
        if (!allowed()) {
            stop();
            return;
        }
        if (!active) {
            // Squared distance under 0.01 means less than 0.1 block moved since last tick.
            if (asta.combatAction() == 0 && asta.distanceTo(asta.getTarget()) > 5.0f
                    && asta.position().distanceToSqr(lastGroundPosition) < 0.01) stuckTicks++;
            else stuckTicks = 0;
            lastGroundPosition = asta.position();
        }
        if (!needsFlight()) {
            stop();
            return;
        }
        if (!active) {
            // Captured only on the transition, so later ticks don't overwrite it with the forced
            // true.
            oldGravity = asta.isNoGravity();
            active = true;
            nextRoute = 0;
        }
        asta.setNoGravity(true);
        asta.setDeltaMovement(Vec3.ZERO);
        asta.fallDistance = 0.0f;
    }

    void after() {
        if (!allowed()) {
            stop();
            return;
        }
        if (!active) return;
        asta.getNavigation().stop();
        asta.setDeltaMovement(Vec3.ZERO);
        asta.setXxa(0.0f);
        asta.setZza(0.0f);
        asta.fallDistance = 0.0f;
        int action = asta.combatAction();
        // Other actions leave her hovering in place.
        if (action != 0 && action != 11 && action != 27) return;

        LivingEntity target = asta.getTarget();
        ServerLevel level = (ServerLevel) asta.level();
        // Horizontal unit vector from target to Asta, so the goal sits 2 blocks on her side;
        // directly overhead it normalizes to zero and -Z is used.
        Vec3 away = asta.position().subtract(target.position()).multiply(1.0, 0.0, 1.0).normalize();
        if (away.lengthSqr() < 0.1) away = new Vec3(0.0, 0.0, -1.0);
        // Airborne target 8 away: (8-3)*0.2 = 1.0 above it, clamped to 0.25..2.5.
        double lift = supported(target) ? 0.0
                : Math.min(2.5, Math.max(0.25, (asta.distanceTo(target) - 3.0f) * 0.2));
        Vec3 goal = target.position().add(away.scale(2.0)).add(0.0, lift, 0.0);
        if (asta.tickCount >= nextRoute) {
            Vec3 lifted = new Vec3(asta.getX(), goal.y, asta.getZ());
            // Rise straight up then go across when the goal is over 1 block higher and both legs
            // are clear; otherwise use the route finder.
            if (goal.y > asta.getY() + 1.0
                    && AstaFlightRoute.clear(level, asta, asta.position(), lifted)
                    && AstaFlightRoute.clear(level, asta, lifted, goal)) {
                route = new ArrayDeque<>();
                route.add(lifted);
                route.add(goal);
            } else {
                route = AstaFlightRoute.find(level, asta, goal);
            }
            nextRoute = asta.tickCount + 10;
        }
        double speed = asta.isTrueUnion() ? 0.70 : 0.52;
        // Three sub-steps of speed/3 cap travel at speed per tick; popping a reached waypoint
        // spends one of the three.
        for (int i = 0; i < 3 && !route.isEmpty(); i++) {
            Vec3 next = route.peek();
            if (asta.position().distanceTo(next) < 0.12) {
                route.remove();
                continue;
            }
            Vec3 delta = next.subtract(asta.position());
            Vec3 step = delta.normalize().scale(Math.min(speed / 3.0, delta.length()));
            // A blocked step drops the route and retries after 5 ticks instead of 10.
            if (!AstaFlightRoute.clear(level, asta, asta.position(), asta.position().add(step))) {
                route.clear();
                nextRoute = asta.tickCount + 5;
                break;
            }
            asta.move(MoverType.SELF, step);
        }
        asta.hasImpulse = true;
        asta.hurtMarked = true;
    }

    void stop() {
        if (!active) return;
        active = false;
        groundedTicks = 40;
        stuckTicks = 0;
        asta.setNoGravity(oldGravity);
        asta.setDeltaMovement(Vec3.ZERO);
        asta.fallDistance = 0.0f;
        asta.hasImpulse = true;
        route.clear();
        // Landing in mid-air with normal gravity gets 100 ticks of slow falling without particles
        // or icon.
        if (!oldGravity && asta.isAlive() && !supported(asta)) {
            asta.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false));
        }
    }

    void save(CompoundTag t) {
        t.putBoolean("RaidWingFlight", active);
        t.putBoolean("RaidWingOldGravity", oldGravity);
    }

    /**
     * Flight never resumes after loading; a flight saved mid-air restores the earlier gravity
     * setting.
     */
    void load(CompoundTag t) {
        active = false;
        route.clear();
        if (t.getBoolean("RaidWingFlight")) asta.setNoGravity(t.getBoolean("RaidWingOldGravity"));
    }
}
