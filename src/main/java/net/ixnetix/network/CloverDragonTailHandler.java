/*
 * Runs the server side of the water_leviathan slot-0 tail sweep. A cast stores one Tail per owner
 * in TAILS, and each server tick ages every tail. During ages 8 to 17, the tick tests entities and
 * ground against the path each tail point moved since the previous tick. CloverDragonTailMotion
 * places those points from a progress value (0 to 1 along the tail) and an age. Each live tick is
 * broadcast as a mode-12 payload, and mode -1 tells clients the tail is gone.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.NoelleFinalArcEntity;
import net.ixnetix.magic.CloverDragonTailMotion;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sea Dragon God's Tail: a sweep animated by the client.  Collision is sampled along the spans between
 * the previous and current tick, with ground contact found on upward-facing block surfaces.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverDragonTailHandler {
    /**
     * Keyed by owner UUID, so an owner has at most one live tail and a new cast replaces the old
     * one.
     */
    private static final Map<UUID, Tail> TAILS = new HashMap<>();

    /**
     * Per-cast state. hit and splashed last for the whole sweep, so each entity is struck at most
     * once and at most 12 block positions ever splash.
     */
    private static final class Tail {
        final CloverSpellBudget budget = CloverSpellBudget.current();
        final UUID id = UUID.randomUUID(); final LivingEntity owner; final ServerLevel level; Vec3 origin; final Vec3 direction; final float scale, damage; final Set<UUID> hit = new HashSet<>(); final Set<BlockPos> splashed = new HashSet<>(); int age; boolean impactSound;
        /**
         * Scale is clamped to 1..5 and square-rooted, so a requested 4 becomes 2 and the maximum
         * is about 2.24. The direction uses yaw with pitch 0, so the sweep stays level. Damage is
         * 36 per unit of power.
         */
        Tail(LivingEntity owner, float power, float scale) { this.owner = owner; this.level = (ServerLevel) owner.level(); this.origin = owner.position(); this.direction = Vec3.directionFromRotation(0, owner.getYRot()); this.scale = (float) Math.sqrt(Math.clamp(scale, 1, 5)); this.damage = 36 * power; }
    }

    public static boolean matches(int magicIndex, int slot) { return "water_leviathan".equals(CloverMagicData.magicId(magicIndex)) && slot == 0; }
    /**
     * Ready only while the active transformation id is 14. The chat notice is shown only when
     * notify is set.
     */
    public static boolean prepare(ServerPlayer player, boolean notify) { boolean ready = CloverTransformationServerHandler.activeTransformationId(player) == 14; if (!ready && notify) player.displayClientMessage(Component.literal("Sea Dragon God's Tail requires Dragon Form"), true); return ready; }
    /**
     * Any owner that is neither a player nor a NoelleFinalArcEntity is never ready. tick re-checks
     * this each tick, so leaving the form ends the sweep.
     */
    private static boolean ready(LivingEntity owner) { return owner instanceof ServerPlayer player ? prepare(player, false) : owner instanceof NoelleFinalArcEntity noelle && noelle.dragonForm(); }
    public static boolean castMob(NoelleFinalArcEntity noelle, float power, float scale) { if (!(noelle.level() instanceof ServerLevel) || !ready(noelle)) return false; castLiving(noelle, power, scale); return true; }
    public static void cast(ServerPlayer player, float power, float scale) { if (!prepare(player, false)) return; castLiving(player, power, scale); }
    private static void castLiving(LivingEntity owner, float power, float scale) {
        // Clients get -1 for the replaced tail before the new one starts under the same owner.
        Tail old = TAILS.remove(owner.getUUID()); if (old != null) send(old, -1);
        Tail tail = new Tail(owner, power, scale); TAILS.put(owner.getUUID(), tail); send(tail, 12);
        tail.level.playSound(null, owner.blockPosition(), SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 1.4F, 0.65F);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because ended tails are removed from TAILS inside the loop.
        for (Tail tail : List.copyOf(TAILS.values())) {
            // Age is incremented first, so a tail runs at ages 1 to 25. The distance test uses the
            // origin from the last tick, so moving more than 8 blocks (64 squared) in one tick
            // ends the sweep.
            if (++tail.age >= 26 || !tail.owner.isAlive() || (tail.owner instanceof ServerPlayer player && player.hasDisconnected()) || tail.owner.level() != tail.level || !ready(tail.owner) || CloverRestraintGate.blocked(tail.owner) || tail.owner.position().distanceToSqr(tail.origin) > 64) { TAILS.remove(tail.owner.getUUID()); send(tail, -1); continue; }
            tail.origin = tail.owner.position();
            // Hits and splashes happen only in this ten-tick window.
            if (tail.age >= 8 && tail.age <= 17) { strike(tail); splashGround(tail); }
            send(tail, 12);
        }
    }

    /**
     * Fluids are included in the clip, so a water surface counts as ground. Only the top face of a
     * hit is accepted, and the contact is raised 0.06 so effects sit above it.
     */
    public static Optional<Vec3> groundImpact(ServerLevel level, LivingEntity owner, Vec3 start, Vec3 end) {
        // Only a descending tail can touch ground.
        if (end.y >= start.y) return Optional.empty();
        BlockHitResult result = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, owner));
        return result.getType() == HitResult.Type.BLOCK && result.getDirection() == Direction.UP ? Optional.of(result.getLocation().add(0, 0.06, 0)) : Optional.empty();
    }

    private static void splashGround(Tail tail) {
        // Samples progress from 6/28 (about 0.21) to 1, skipping the part nearest the owner, and
        // stops once 12 positions have splashed.
        for (int sample = 6; sample <= 28 && tail.splashed.size() < 12; sample++) {
            double progress = sample / 28.0; double radius = CloverDragonTailMotion.radius(progress) * tail.scale;
            // Trace the underside of the tail between the previous and current tick.
            Vec3 previous = CloverDragonTailMotion.world(tail.origin, tail.direction, tail.scale, progress, tail.age - 1).add(0, -radius, 0);
            Vec3 current = CloverDragonTailMotion.world(tail.origin, tail.direction, tail.scale, progress, tail.age).add(0, -radius, 0);
            Optional<Vec3> contact = groundImpact(tail.level, tail.owner, previous, current);
            // A block position that already splashed on any earlier tick is skipped.
            if (contact.isEmpty()) continue; Vec3 point = contact.get(); if (!tail.splashed.add(BlockPos.containing(point))) continue;
            CloverSharedCast.particles(tail.owner, tail.level, ParticleTypes.SPLASH,point.x,point.y,point.z,22,.35*tail.scale,.12,.35*tail.scale,.16);
            // A ring of falling water spokes with random outward speed.
            for(int spoke=0;spoke<10;spoke++){double angle=spoke*Math.PI*2/10;double speed=(.18+tail.owner.getRandom().nextDouble()*.16)*tail.scale;CloverSharedCast.particles(tail.owner,tail.level,ParticleTypes.FALLING_WATER,point.x,point.y+.1,point.z,0,Math.cos(angle)*speed,.25+tail.owner.getRandom().nextDouble()*.25,Math.sin(angle)*speed,1.0);}
            // Sound and screen shake fire only at the first ground contact of the tail.
            if (!tail.impactSound) { tail.impactSound = true; tail.level.playSound(null, point.x, point.y, point.z, SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 2.0F, 0.6F); CloverMagicServerHandler.sendSpellScreenShake(tail.level, point, 20, 8, 0.18F, 0); }
        }
    }

    private static void strike(Tail tail) {
        // Candidates lie within 9 blocks times scale of the owner's box. Targets this tail has
        // already hit are filtered out here.
        for (LivingEntity candidate : tail.level.getEntitiesOfClass(LivingEntity.class, tail.owner.getBoundingBox().inflate(9 * tail.scale), target -> target != tail.owner && target.isAlive() && !target.isSpectator() && !tail.hit.contains(target.getUUID()) && !(target instanceof ArmorStand) && !CloverBlackCrescentHandler.friendly(tail.owner, target) && CloverBlackCocoonServerHandler.canSpellHit(target, tail.owner.getUUID()))) {
            Vec3 center = candidate.getBoundingBox().getCenter();
            // Require line of sight from the owner's eyes.
            if (tail.level.clip(new ClipContext(tail.owner.getEyePosition(), center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, tail.owner)).getType() != HitResult.Type.MISS) continue;
            // Swept test from sample 2/28 to 1. The candidate's box grows by the tail radius at
            // that progress and is tested against the segment that point moved along, so a fast
            // tail cannot skip a target between ticks.
            boolean inside = false; for (int sample = 2; sample <= 28 && !inside; sample++) {
                double progress = sample / 28.0;
                Vec3 previous = CloverDragonTailMotion.world(tail.origin, tail.direction, tail.scale, progress, tail.age - 1);
                Vec3 current = CloverDragonTailMotion.world(tail.origin, tail.direction, tail.scale, progress, tail.age);
                AABB volume = candidate.getBoundingBox().inflate(CloverDragonTailMotion.radius(progress) * tail.scale);
                inside = volume.contains(previous) || volume.clip(previous, current).isPresent();
            }
            if (!inside) continue;
            // Marked before the barrier check, so a blocked strike still uses up this target.
            tail.hit.add(candidate.getUUID());
            // An anti-magic barrier in the way takes the hit instead.
            List<CloverScutumServerHandler.AntiMagicBarrier> barriers = CloverScutumServerHandler.antiMagicBarriers(tail.owner, tail.owner.getEyePosition(), center); if (!barriers.isEmpty()) { CloverScutumServerHandler.strikeAntiMagic(barriers.get(0), tail.damage); continue; }
            // Health plus absorption is read first, so the XP equals what was really lost, floored
            // at 0. Only landed damage throws the target along the sweep and downward. hurtMarked
            // sends the velocity to clients.
            float before = candidate.getHealth() + candidate.getAbsorptionAmount(); if (CloverSpellBudget.area(tail.budget, candidate, tail.owner.damageSources().indirectMagic(tail.owner, tail.owner), tail.damage, "water")){candidate.setDeltaMovement(tail.direction.scale(1.2).add(0,-1.6,0));candidate.hurtMarked=true;candidate.clearFire();if(tail.owner instanceof ServerPlayer player)CloverSpellProgressionData.addDamageXp(player,CloverMagicData.findMagicType("water_leviathan"),0,Math.max(0,before-candidate.getHealth()-candidate.getAbsorptionAmount()));}
        }
    }

    /**
     * Reaches players within 128 blocks of the current origin.
     */
    private static void send(Tail tail, int mode) { PacketDistributor.sendToPlayersNear(tail.level, null, tail.origin.x, tail.origin.y, tail.origin.z, 128, new CloverSeaDragonPayload(tail.id, tail.owner.getUUID(), tail.origin, tail.direction, tail.age, mode, tail.scale)); }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { TAILS.clear(); }
    private CloverDragonTailHandler() {}
}
