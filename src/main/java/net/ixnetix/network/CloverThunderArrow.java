/*
 * Moves server-side Thunder Arrows held in ACTIVE, advancing each one once per server tick. On
 * each tick an arrow checks its owner and age, may be held or redirected by
 * CloverProjectileInteractions, re-aims at a chain target if it has one, then moves up to its
 * speed, stopping at the first collider block or the nearest eligible entity on its path. A struck
 * entity takes damage, and the arrow then picks the nearest visible entity within 12 blocks to
 * bounce to. Each move, hit and end is sent to nearby players with event code 0, 1 or 2.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.LuckVoltiaEntity;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-owned Thunder Arrows that stop at block walls and chain between targets. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverThunderArrow {
    /**
     * The limit is checked as hits reaching MAX_BOUNCES + 1, so an arrow strikes at most 21
     * distinct entities: the first hit plus 20 bounces.
     */
    public static final int MAX_BOUNCES = 20;
    public static final double SPEED = 3.5;
    public static final double RANGE = 64.0;
    public static final double BOUNCE_RANGE = 12.0;
    public static final float DAMAGE = 20.0F;

    /**
     * Insertion order makes arrows tick in the order they were cast.
     */
    private static final Map<UUID, Arrow> ACTIVE = new LinkedHashMap<>();
    private static final class Arrow {
        /**
         * Taken once at construction and passed to every hit this arrow makes.
         */
        final CloverSpellBudget budget = CloverSpellBudget.current();
        final UUID id = CloverSharedCast.spellId();
        final ServerLevel level;
        /**
         * UUIDs already struck; eligible rejects them, so an arrow never hits the same entity
         * twice.
         */
        final Set<UUID> hit = new HashSet<>();
        LivingEntity owner;
        Vec3 position;
        Vec3 direction;
        UUID target;
        float power;
        double speed;
        /**
         * Distance left to travel: 64 at launch and after a redirect, 12 after each hit.
         */
        double remaining = RANGE;
        int age;
        Arrow(LivingEntity owner, float power, float speed) {
            this.owner = owner;
            this.level = (ServerLevel) owner.level();
            this.power = power;
            // The speed factor has a floor of 0.1, so a speed of 0 still moves 0.35 blocks per
            // tick.
            this.speed = SPEED * Math.max(0.1, speed);
            direction = owner.getLookAngle().normalize();
            position = owner.getEyePosition();
        }
    }

    public static UUID cast(LivingEntity owner, float power, float speed) {
        Arrow arrow = new Arrow(owner, Math.max(0.05F, power), speed);
        ACTIVE.put(arrow.id, arrow);
        // The first packet is a 0.01-long segment, which gives clients the launch point and
        // direction.
        send(arrow, arrow.position, arrow.position.add(arrow.direction.scale(0.01)), 0);
        arrow.level.playSound(null, owner.blockPosition(), SoundEvents.TRIDENT_THROW.value(),
            SoundSource.PLAYERS, 1.0F, 1.7F);
        return arrow.id;
    }
    public static boolean active(UUID id) { return ACTIVE.containsKey(id); }

    private static boolean eligible(Arrow arrow, LivingEntity target) {
        // An arrow fired by a LuckVoltiaEntity may only hit that entity's current target or a
        // hostile target.
        if (arrow.owner instanceof LuckVoltiaEntity volt
            && target != volt.getTarget() && !LuckVoltiaEntity.hostileTarget(target)) return false;
        return target.isAlive() && !target.isSpectator() && !(target instanceof ArmorStand)
            && !arrow.hit.contains(target.getUUID()) && !CloverBlackCrescentHandler.friendly(arrow.owner, target)
            && CloverBlackCocoonServerHandler.canSpellHit(target, arrow.owner.getUUID());
    }
    /**
     * True when no collider block lies between the arrow and the point; used as the line-of-sight
     * check for bounce targets.
     */
    private static boolean clear(Arrow arrow, Vec3 end) {
        return arrow.level.clip(new ClipContext(arrow.position, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, arrow.owner)).getType() == HitResult.Type.MISS;
    }
    private static LivingEntity nextTarget(Arrow arrow) {
        AABB box = new AABB(arrow.position, arrow.position).inflate(BOUNCE_RANGE);
        // The entity search uses a cube around the arrow, then the filter trims it to a 12-block
        // sphere (squared distance at most 144) with a clear line to the target's centre. The
        // nearest wins, and ties go to the lower UUID, so the choice is deterministic.
        return arrow.level.getEntitiesOfClass(LivingEntity.class, box, target -> eligible(arrow, target)
            && target.getBoundingBox().getCenter().distanceToSqr(arrow.position) <= BOUNCE_RANGE * BOUNCE_RANGE
            && clear(arrow, target.getBoundingBox().getCenter())).stream()
            .min(Comparator.comparingDouble((LivingEntity target) ->
                target.getBoundingBox().getCenter().distanceToSqr(arrow.position)).thenComparing(Entity::getUUID))
            .orElse(null);
    }

    public static void tickArrow(UUID id) {
        Arrow arrow = ACTIVE.get(id);
        if (arrow == null) return;
        // Age is incremented before the comparison, so the arrow ends on its 241st tick.
        if (!arrow.owner.isAlive() || arrow.owner.isRemoved() || arrow.owner.level() != arrow.level || ++arrow.age > 240) {
            end(arrow); return;
        }
        // A held arrow neither moves nor sends packets, but its age still advances.
        if (CloverProjectileInteractions.held(id)) return;
        if (arrow.target != null) {
            Entity targetEntity = arrow.level.getEntity(arrow.target);
            if (!(targetEntity instanceof LivingEntity target) || !eligible(arrow, target)) {
                LivingEntity next = nextTarget(arrow);
                if (next == null) { end(arrow); return; }
                targetEntity = next;
                arrow.target = next.getUUID();
            }
            // The arrow re-aims at the target's centre every tick, so its path bends toward a
            // moving target.
            arrow.direction = targetEntity.getBoundingBox().getCenter().subtract(arrow.position).normalize();
        }
        Vec3 start = arrow.position;
        // A step never exceeds the remaining range: at speed 3.5 with 2 blocks left, it moves 2.
        Vec3 step = start.add(arrow.direction.scale(Math.min(arrow.speed, arrow.remaining)));
        if (!arrow.level.hasChunkAt(BlockPos.containing(step))
            || !arrow.level.getWorldBorder().isWithinBounds(BlockPos.containing(step))) { end(arrow); return; }
        BlockHitResult block = arrow.level.clip(new ClipContext(start, step, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, arrow.owner));
        Vec3 wallEnd = block.getLocation();
        Vec3 next = wallEnd;
        LivingEntity struck = null;
        // Squared distance to the wall point. Entities whose entry point lies beyond the wall are
        // ignored, and a start already inside a box counts as a hit at distance 0.
        double distance = start.distanceToSqr(wallEnd);
        for (LivingEntity target : arrow.level.getEntitiesOfClass(LivingEntity.class,
            new AABB(start, wallEnd).inflate(0.35), candidate -> eligible(arrow, candidate))) {
            AABB box = target.getBoundingBox().inflate(0.2);
            Optional<Vec3> point = box.contains(start) ? Optional.of(start) : box.clip(start, wallEnd);
            if (point.isPresent() && start.distanceToSqr(point.get()) <= distance) {
                distance = start.distanceToSqr(point.get());
                next = point.get();
                struck = target;
            }
        }
        // When step returns true, it has already taken the tick: the arrow may have ended, or the
        // callback may have redirected it with a new owner, direction, power and speed, a cleared
        // target and full range.
        if (CloverProjectileInteractions.step(arrow.level, arrow.id, arrow.owner, start, next,
            arrow.power, DAMAGE * arrow.power, () -> end(arrow),
            (owner, direction, scale, speedScale) -> {
                arrow.owner = owner;
                arrow.direction = direction.normalize();
                arrow.power *= scale;
                arrow.speed *= speedScale;
                arrow.target = null;
                arrow.remaining = RANGE;
            }, () -> send(arrow, arrow.position, arrow.position.add(arrow.direction.scale(0.01)), 0))) return;
        // Any player's ki defence that intercepts the segment ends the arrow before it moves.
        for (ServerPlayer candidate : arrow.level.players()) {
            if (CloverKiProjectileDefense.intercept(candidate, arrow.owner.getUUID(), start, next, DAMAGE * arrow.power)) {
                end(arrow); return;
            }
        }
        arrow.position = next;
        arrow.remaining -= start.distanceTo(next);
        send(arrow, start, next, struck == null ? 0 : 1);
        if (struck != null) {
            arrow.hit.add(struck.getUUID());
            // Health plus absorption is read before the hit, so the XP reflects the damage
            // actually dealt, never less than 0.
            float before = struck.getHealth() + struck.getAbsorptionAmount();
            if (CloverSpellBudget.hit(arrow.budget, struck,
                arrow.owner.damageSources().indirectMagic(arrow.owner, arrow.owner), DAMAGE * arrow.power)
                && arrow.owner instanceof ServerPlayer owner) {
                CloverSpellProgressionData.addDamageXp(owner, "Thunder Arrow",
                    Math.max(0.0F, before - struck.getHealth() - struck.getAbsorptionAmount()));
            }
            CloverSharedCast.particles(arrow.owner, arrow.level, ParticleTypes.ELECTRIC_SPARK,
                next.x, next.y, next.z, 12, 0.3, 0.3, 0.3, 0.12);
            arrow.level.playSound(null, BlockPos.containing(next), SoundEvents.TRIDENT_HIT,
                SoundSource.PLAYERS, 0.6F, 1.8F);
            if (arrow.hit.size() >= MAX_BOUNCES + 1) { end(arrow); return; }
            LivingEntity bounce = nextTarget(arrow);
            if (bounce == null) { end(arrow); return; }
            arrow.target = bounce.getUUID();
            arrow.remaining = BOUNCE_RANGE;
        } else if (block.getType() == HitResult.Type.BLOCK || arrow.remaining <= 0.001) end(arrow);
    }

    /**
     * Only players within 128 blocks of either end of the segment receive the packet.
     */
    private static void send(Arrow arrow, Vec3 start, Vec3 end, int event) {
        CloverThunderArrowPayload packet = new CloverThunderArrowPayload(arrow.id, start, end, event);
        for (ServerPlayer player : arrow.level.players()) {
            if (player.position().distanceToSqr(start) < 128.0 * 128.0
                || player.position().distanceToSqr(end) < 128.0 * 128.0) PacketDistributor.sendToPlayer(player, packet);
        }
    }
    private static void end(Arrow arrow) {
        // The remove result makes this safe to call more than once: only the first call clears
        // interaction state and sends the end event.
        if (ACTIVE.remove(arrow.id) == null) return;
        CloverProjectileInteractions.forget(arrow.id);
        send(arrow, arrow.position, arrow.position, 2);
    }
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        // The keys are copied because tickArrow removes ended arrows from the map during the loop.
        for (UUID id : List.copyOf(ACTIVE.keySet())) tickArrow(id);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Compares by identity against the current owner, which can differ from the original
        // caster after a redirect.
        for (Arrow arrow : List.copyOf(ACTIVE.values())) if (arrow.owner == event.getEntity()) end(arrow);
    }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { ACTIVE.clear(); }
    private CloverThunderArrow() {}
}
