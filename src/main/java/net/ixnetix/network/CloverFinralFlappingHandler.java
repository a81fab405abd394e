/*
 * Runs the server side of a spatial orb spell, keeping every live orb in one static map keyed by
 * orb id. A caster first passes prepare, then calls charging repeatedly to add held orbs that
 * hover in a fixed formation, and release turns them into flying projectiles; cast runs those
 * three steps in order. Each server tick moves flying orbs with homing and warping and tests them
 * against interceptions, reflection, gates, walls and living bodies. A struck body takes damage
 * and is moved to the orb's destination. Every change of state is sent to nearby clients as a
 * CloverFinralGatePayload.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverFinralFlappingHandler {
    /**
     * Velocities are added to the orb position once per tick, so these are blocks per tick: 1 when
     * flying straight and 2/3 when homing.
     */
    public static final double STRAIGHT_SPEED = 1D, HOMING_SPEED = 2D / 3D;
    /**
     * Loops that can end orbs iterate over List.copyOf(ORBS.values()), because end removes the orb
     * from this map.
     */
    private static final Map<UUID, Orb> ORBS = new HashMap<>();

    /**
     * All orbs made in one charge share one transported set, so a body that was already moved is
     * skipped by its sibling orbs. slot indexes FORMATION, and updated holds the game time when
     * charging last refreshed the orb.
     */
    private static final class Orb {
        final UUID id = CloverSharedCast.spellId();
        LivingEntity owner;
        final ServerLevel level;
        Vec3 destination, pos, velocity;
        float reflectedSpeed = 1F, power = 1F;
        CloverSpellBudget budget;
        LivingEntity target;
        Set<UUID> transported;
        boolean reflected, held;
        int age, slot;
        long updated;

        Orb(LivingEntity owner, Vec3 at, Vec3 direction, Vec3 destination, Set<UUID> transported) {
            this.owner = owner;
            level = (ServerLevel) owner.level();
            pos = at;
            velocity = direction.scale(STRAIGHT_SPEED);
            this.destination = destination;
            this.transported = transported;
        }
    }

    /**
     * Ends at most one orb per call: the first orb of another owner that is not cooperating with
     * this caster and lies within radius + 0.5 of the segment. With radius .5 the squared limit is
     * 1.0.
     */
    public static boolean cancelSpatialAlong(ServerLevel level, UUID owner, Vec3 from, Vec3 to, double radius) {
        for (Orb orb : List.copyOf(ORBS.values())) {
            if (orb.level != level || orb.owner.getUUID().equals(owner) || CloverSpatialErasure.brothersCooperating(orb.owner, owner)
                    || CloverSpatialErasure.distanceSquared(orb.pos, from, to) > Math.pow(radius + .5, 2)) continue;
            end(orb);
            CloverSpatialErasure.clash(level, orb.pos);
            return true;
        }
        return false;
    }

    public static boolean matches(int magic, int spell) {
        return "spatial".equals(CloverMagicData.magicId(magic)) && spell == 1;
    }

    /**
     * Worked example: chargeTicks 1 gives 0/39, which rounds to 0 and is clamped up to 1 orb. 20
     * gives 19/39 × 13 ≈ 6.33, so 6 orbs. 40 or more gives 13, which is one orb per FORMATION row.
     */
    public static int orbCount(int chargeTicks) {
        return Math.clamp(Math.round(13F * Math.clamp((chargeTicks - 1) / 39D, 0D, 1D)), 1, 13);
    }

    /**
     * With no saved location the caster's own position is used. A saved location in another
     * dimension yields null, and prepare rejects that.
     */
    public static Vec3 destination(ServerPlayer p) {
        CloverFinralLocations.Location selected = CloverFinralLocations.selected(p);
        return selected == null ? p.position()
                : selected.dimension().equals(p.level().dimension().location().toString()) ? selected.feet() : null;
    }

    /**
     * Only for a saved location, the 3×3 chunks around the target are loaded so that the safety
     * check and relocate can read blocks there.
     */
    public static boolean prepare(ServerPlayer p) {
        Vec3 dest = destination(p);
        if (dest != null && CloverFinralLocations.selected(p) != null) {
            BlockPos center = BlockPos.containing(dest);
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++)
                    p.serverLevel().getChunk((center.getX() >> 4) + x, (center.getZ() >> 4) + z);
        }
        if (dest != null && CloverShadowCorridorHandler.safe(p, dest)) return true;
        p.displayClientMessage(net.minecraft.network.chat.Component.literal("Choose a safe saved location in this dimension, or stand on safe ground"), true);
        return false;
    }

    public static void charging(ServerPlayer p, int chargeTicks) {
        charging(p, chargeTicks, destination(p));
    }

    /**
     * New orbs fill slots from the current held count up to count, so a longer charge only adds
     * orbs. Every held orb then gets a fresh updated time so that tick does not expire it.
     */
    public static void charging(LivingEntity p, int chargeTicks, Vec3 destination) {
        int count = orbCount(chargeTicks);
        List<Orb> held = ORBS.values().stream().filter(o -> o.owner == p && o.held)
                .sorted(Comparator.comparingInt(o -> o.slot)).toList();
        Set<UUID> transported = held.isEmpty() ? new HashSet<>() : held.getFirst().transported;
        for (int i = held.size(); i < count; i++) {
            Orb orb = new Orb(p, formationPosition(p.position(), p.getYRot(), i), p.getLookAngle(), destination, transported);
            orb.held = true; orb.slot = i; orb.updated = p.level().getGameTime();
            ORBS.put(orb.id, orb); send(orb, true);
        }
        for (Orb orb : ORBS.values()) if (orb.owner == p && orb.held) orb.updated = p.level().getGameTime();
    }

    public static void cancelCharge(LivingEntity p) {
        for (Orb orb : List.copyOf(ORBS.values())) if (orb.owner == p && orb.held) end(orb);
    }

    public static int cast(ServerPlayer p, int chargeTicks) {
        return cast(p, chargeTicks, 1D);
    }

    /**
     * If prepare fails, the held orbs are ended and 0 is returned. Otherwise all held orbs share
     * one budget, and the number of orbs released is returned.
     */
    public static int cast(ServerPlayer p, int chargeTicks, double output) {
        if (!prepare(p)) { cancelCharge(p); return 0; }
        charging(p, chargeTicks);
        int magic = CloverMagicData.findMagicType("spatial");
        CloverSpellBudget budget = CloverSpellBudget.release(p, magic, 1, output, 1F);
        for (Orb orb : ORBS.values())
            if (orb.owner == p && orb.held) orb.budget = budget;
        return release(p, null, destination(p));
    }

    /**
     * Resetting age makes the 160-tick lifetime count from release. With no target an orb flies
     * along the caster's look direction; with a target it aims at the target's box center.
     */
    public static int release(LivingEntity p, LivingEntity target, Vec3 destination) {
        int count = 0;
        for (Orb orb : ORBS.values()) {
            if (orb.owner != p || !orb.held) continue;
            orb.held = false; orb.destination = destination; orb.target = target; orb.age = 0;
            orb.velocity = (target == null ? p.getLookAngle() : target.getBoundingBox().getCenter().subtract(orb.pos).normalize())
                    .scale(STRAIGHT_SPEED);
            send(orb, true); count++;
        }
        return count;
    }

    // Offsets (right, up, back) from the caster for each held orb slot
    private static final double[][] FORMATION = {
        {0, 1, -3}, {-3, 1, 0}, {3, 1, 0}, {-2, 1, -2}, {2, 1, -2}, {0, 2, -1}, {1, 2, 0},
        {-1, 2, 0}, {0, 4, 1}, {-3, 4, 2}, {3, 4, 2}, {4, 3, 0}, {-4, 3, 0}
    };

    /**
     * Worked example: yaw 0 gives forward (0,0,1) and right (-1,0,0). Slot 0, {0,1,-3}, then lands
     * 1 block up and 3 blocks ahead of the feet. i must stay between 0 and 12.
     */
    public static Vec3 formationPosition(Vec3 feet, float yaw, int i) {
        double[] o = FORMATION[i];
        double a = Math.toRadians(yaw);
        Vec3 forward = new Vec3(-Math.sin(a), 0, Math.cos(a));
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        return feet.add(right.scale(o[0])).add(0, o[1], 0).add(forward.scale(-o[2]));
    }

    /**
     * A mob caster may only hit its current target; the caster itself, dead entities, spectators,
     * armor stands and friendly entities are never valid.
     */
    private static boolean target(LivingEntity p, LivingEntity t) {
        return (!(p instanceof Mob mob) || t == mob.getTarget()) && t != p && t.isAlive()
                && !t.isSpectator() && !(t instanceof ArmorStand) && !CloverBlackCrescentHandler.friendly(p, t);
    }

    public static Vec3 homingVelocity(Vec3 from, Vec3 target) {
        return target.subtract(from).normalize().scale(HOMING_SPEED);
    }

    /**
     * Searches a 20-block cube around at for valid targets that are not excluded and have a clear
     * line of sight through block colliders, and returns the nearest one by squared distance, or
     * null if there is none.
     */
    public static LivingEntity acquire(LivingEntity p, Vec3 at, Set<UUID> excluded) {
        return ((ServerLevel) p.level()).getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(10),
                t -> target(p, t) && !excluded.contains(t.getUUID()) && p.level().clip(new ClipContext(at,
                        t.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
                        .getType() == HitResult.Type.MISS).stream()
                .min(Comparator.comparingDouble(t -> t.distanceToSqr(at))).orElse(null);
    }

    /**
     * Tries the destination first, then square rings of x/z offsets out to 2 blocks at the same
     * height. A spot is accepted when the block 0.05 below it has a sturdy top face and safeEntity
     * passes.
     */
    public static boolean relocate(LivingEntity target, Vec3 destination) {
        if (!target.level().hasChunkAt(BlockPos.containing(destination))) return false;
        for (int radius = 0; radius <= 2; radius++)
            for (int x = -radius; x <= radius; x++)
                for (int z = -radius; z <= radius; z++) {
                    Vec3 pos = destination.add(x, 0, z);
                    BlockPos floor = BlockPos.containing(pos.add(0, -.05, 0));
                    if (!target.level().getBlockState(floor).isFaceSturdy(target.level(), floor, Direction.UP)
                            || !CloverFinralGateHandler.safeEntity(target, pos)) continue;
                    target.stopRiding();
                    CloverFinralGateHandler.move(target, pos.subtract(target.position()));
                    target.setDeltaMovement(Vec3.ZERO);
                    return true;
                }
        return false;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        for (Orb orb : List.copyOf(ORBS.values())) {
            // An orb may already have been ended earlier in this loop, for example by another
            // orb's cancelSpatialAlong.
            if (!ORBS.containsKey(orb.id)) continue;
            if (CloverProjectileInteractions.held(orb.id)) continue;
            LivingEntity p = orb.owner;
            // A player owner must still be the player registered on the server and, unless the orb
            // was reflected to them, must still have spatial magic unlocked.
            if (++orb.age > 160 || !p.isAlive() || p.level() != orb.level || p.isRemoved()
                    || (p instanceof ServerPlayer player && (e.getServer().getPlayerList().getPlayer(player.getUUID()) != player
                    || !orb.reflected && !CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player),
                    CloverMagicData.findMagicType("spatial")))))
            { end(orb); continue; }
            if (orb.held) {
                // A held orb expires after more than 60 ticks without a refresh from charging;
                // otherwise it follows its slot, and age stays 0 so it never reaches the 160
                // limit.
                if (orb.level.getGameTime() - orb.updated > 60L) end(orb);
                else { orb.age = 0; orb.pos = formationPosition(p.position(), p.getYRot(), orb.slot); send(orb, true); }
                continue;
            }
            // A new target is looked for when the old one is invalid, is in another level, or was
            // already moved by this charge.
            if (orb.target == null || !target(p, orb.target) || orb.target.level() != orb.level
                    || orb.transported.contains(orb.target.getUUID())) orb.target = acquire(p, orb.pos, orb.transported);
            if (orb.target != null)
                orb.velocity = homingVelocity(orb.pos, orb.target.getBoundingBox().getCenter()).scale(orb.reflectedSpeed);
            else orb.velocity = orb.velocity.normalize().scale(STRAIGHT_SPEED * orb.reflectedSpeed);
            orb.velocity = CloverGravityHandler.warpVelocity(orb.level, orb.pos, orb.velocity, orb.owner.getUUID());
            Vec3 from = orb.pos, to = from.add(orb.velocity);
            if (CloverSpatialDefense.intercept(orb.level, orb.owner.getUUID(), from, to, () -> end(orb), true)
                    || CloverSpatialErasure.cancelAlong(orb.level, orb.owner.getUUID(), from, to, .5)
                    || cancelSpatialAlong(orb.level, orb.owner.getUUID(), from, to, .5)) { end(orb); continue; }
            // When stepLiving returns true the orb was handled there and this tick ends. On
            // reflection the orb changes owner, its power is multiplied, its speed multiplier
            // grows up to 8, and it gets a fresh transported set.
            if (CloverProjectileInteractions.stepLiving(orb.level, orb.id, orb.owner, from, to, orb.power, 4F * orb.power,
                    () -> end(orb), (q, dir, power, speed) -> {
                        orb.owner = q; orb.reflected = true; orb.target = null; orb.transported = new HashSet<>();
                        orb.power *= power;
                        orb.reflectedSpeed = Math.min(8F, orb.reflectedSpeed * speed);
                        orb.velocity = dir.scale(STRAIGHT_SPEED * orb.reflectedSpeed); orb.age = 0; orb.pos = orb.pos.add(dir); send(orb, true);
                    }, () -> send(orb, true))) continue;
            Vec3 routed = CloverFinralGateHandler.transportSpell(orb.level, orb.id, from, to);
            // A result more than 0.1 blocks (0.01 squared) from to means a gate carried the orb,
            // so it takes the new position for this tick.
            if (routed.distanceToSqr(to) > .01) { orb.pos = routed; send(orb, true); continue; }
            if (!orb.level.hasChunkAt(BlockPos.containing(to))) { end(orb); continue; }
            BlockHitResult wall = CloverSpellTerrain.flightCollision(orb.level,
                    new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            // nearest starts at the squared distance to the wall hit, so only bodies reached
            // before the wall can be struck; among those the earliest hit wins.
            Vec3 end = wall.getLocation(); LivingEntity hit = null; double nearest = from.distanceToSqr(end);
            for (LivingEntity t : orb.level.getEntitiesOfClass(LivingEntity.class, new AABB(from, end).inflate(.5),
                    t -> target(p, t) && !orb.transported.contains(t.getUUID()))) {
                var box = t.getBoundingBox().inflate(.28);
                // A body whose inflated box already contains from is treated as hit at distance 0.
                var intercept = box.contains(from) ? Optional.of(from) : box.clip(from, end);
                if (intercept.isPresent() && from.distanceToSqr(intercept.get()) <= nearest) { hit = t; nearest = from.distanceToSqr(intercept.get()); }
            }
            orb.pos = end;
            if (hit != null) {
                // Damage is 4 × power, credited through the shared budget. For a mob caster, a
                // failed move is retried at heights +1, -1, +2 and -2.
                CloverSpellBudget.hitCrediting(orb.budget, hit, p.damageSources().indirectMagic(p, p), 4F * orb.power);
                boolean moved = relocate(hit, orb.destination);
                if (!moved && p instanceof Mob)
                    for (int dy : new int[]{1, -1, 2, -2})
                        if (relocate(hit, orb.destination.add(0, dy, 0))) { moved = true; break; }
                // Only bodies that were actually moved join the transported set, so a body that
                // could not be moved can still be hit by sibling orbs.
                if (moved) orb.transported.add(hit.getUUID());
                end(orb);
            } else if (wall.getType() != HitResult.Type.MISS) {
                // The terrain sphere of radius 1.25 breaks only for player owners, yet any wall
                // hit ends the orb.
                if (p instanceof ServerPlayer player) CloverImpactTerrain.breakSphere(player, end, 1.25);
                end(orb);
            } else send(orb, true);
        }
    }

    /**
     * Clients get mode 5 for a held orb, 3 for a flying one and -1 once the orb has ended; the
     * payload goes to players within 96 blocks.
     */
    private static void send(Orb o, boolean on) {
        PacketDistributor.sendToPlayersNear(o.level, null, o.pos.x, o.pos.y, o.pos.z, 96,
                new CloverFinralGatePayload(o.id, on ? o.held ? 5 : 3 : -1, o.pos, 0F, 20));
    }

    private static void end(Orb o) {
        CloverProjectileInteractions.forget(o.id); ORBS.remove(o.id); send(o, false);
    }

    /**
     * Clearing the map means no orb keeps a level or entity from a server that has stopped.
     */
    @SubscribeEvent public static void stop(net.neoforged.neoforge.event.server.ServerStoppedEvent e) {
        ORBS.clear();
    }
}
