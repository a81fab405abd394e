/*
 * Runs two time-magic spells: Time Binding: Chrono Lock picks the nearest eligible entity along
 * the caster's look ray and passes it to the stasis handler. Chrono Stasis: Throw launches an orb
 * held in a static map until it ends. Each server tick, `tickProjectiles` moves every orb in
 * substeps, sweeping its radius-inflated path against block collision shapes and living entities
 * and taking the closest contact. It then asks projectile interactions and players' ki defense
 * whether to stop, before damaging, breaking blocks or ending. Each move and each end is sent as a
 * payload to players within 128 blocks.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.UUID;

import net.ixnetix.entity.ChronoProjectileEntity;
import net.ixnetix.entity.ChronoStasisEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Casts Chrono Stasis: Throw orbs and Time Binding: Chrono Lock, and advances the orbs each server tick. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverLuciusTimeSpells {

    /**
     * Base sweep radius of an orb; the cast multiplier is clamped to 1–5, so a live orb's radius
     * ranges from 1.3 to 6.5 blocks.
     */
    public static final float ORB_RADIUS = 1.3F;

    public static final double IMPACT_RADIUS = 2.6D;

    public static final String CLOCK_MARKER = "ixnetix_lucius_clock";

    public static final String LANCE = "Chrono Stasis: Throw";

    public static final String LOCK = "Time Binding: Chrono Lock";

    /**
     * True when the magic id is "time_julius" and the slot holds either the throw or the lock
     * spell.
     */
    public static boolean matches(int magicType, int spellSlot) {
        return "time_julius".equals(CloverMagicData.magicId(magicType))
                && (LANCE.equals(CloverMagicData.spellName(magicType, spellSlot)) || binding(magicType, spellSlot));
    }

    public static boolean binding(int magicType, int spellSlot) {
        return "time_julius".equals(CloverMagicData.magicId(magicType))
                && LOCK.equals(CloverMagicData.spellName(magicType, spellSlot));
    }

    /**
     * Shared filter for lock targeting and orb collision: it excludes the caster, dead and
     * spectating entities, armor stands, chrono entities, spell entities, friendly targets,
     * targets the cocoon shields from this caster, and targets the Neverland handler protects from
     * time.
     */
    private static boolean eligible(ServerPlayer caster, LivingEntity target) {
        return target != caster
                && target.isAlive()
                && !target.isSpectator()
                && !(target instanceof ArmorStand)
                && !(target instanceof ChronoStasisEntity)
                && !(target instanceof ChronoProjectileEntity)
                && !CloverManaSenseServerHandler.isSpellEntity(target)
                && !CloverBlackCrescentHandler.friendly(caster, target)
                && CloverBlackCocoonServerHandler.canSpellHit(target, caster.getUUID())
                && !CloverNeverlandServerHandler.protectsFromTime(target, caster);
    }

    /**
     * Ray-clips from the eye along the look direction against block collision shapes, ignoring
     * fluids, so the result is the first block hit or the full-range point.
     */
    private static net.minecraft.world.phys.Vec3 endpoint(ServerPlayer caster, double range) {
        net.minecraft.world.phys.Vec3 eye = caster.getEyePosition();
        var clip = caster.serverLevel().clip(new ClipContext(
                eye,
                eye.add(caster.getLookAngle().scale(range)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster));
        return clip.getLocation();
    }

    /**
     * The box from eye to ray end, inflated 0.25, is a coarse search; each candidate must also
     * pass the exact test of the ray crossing its box inflated 0.15. Frozen entities are skipped,
     * the one whose center is nearest the eye wins, and null comes back when nothing qualifies
     * within 24 blocks or before a wall.
     */
    public static LivingEntity findTarget(ServerPlayer caster) {
        net.minecraft.world.phys.Vec3 eye = caster.getEyePosition();
        net.minecraft.world.phys.Vec3 end = endpoint(caster, 24D);
        return caster.serverLevel().getEntitiesOfClass(
                LivingEntity.class,
                new net.minecraft.world.phys.AABB(eye, end).inflate(0.25D),
                target -> eligible(caster, target) && !CloverChronoStasisServerHandler.frozen(target)
                        && target.getBoundingBox().inflate(0.15D).clip(eye, end).isPresent()).stream()
                        .min(Comparator.comparingDouble(target ->
                                target.getBoundingBox().getCenter().distanceToSqr(eye))).orElse(null);
    }

    public static void cast(ServerPlayer caster, int spellSlot, float magnitude) {
        cast(caster, spellSlot, magnitude, 1F);
    }

    /**
     * The spell is chosen by the slot's name under "time_julius": the lock binds a target, or does
     * nothing when there is none, and returns; any other slot launches an orb, which is shown at
     * once at the caster's eye.
     */
    public static void cast(ServerPlayer caster, int spellSlot, float magnitude, float radiusMultiplier) {
        if (LOCK.equals(CloverMagicData.spellName(
                CloverMagicData.findMagicType("time_julius"), spellSlot))) {
            LivingEntity target = findTarget(caster);
            if (target != null) {
                CloverChronoStasisServerHandler.bindLucius(caster, target);
            }
            return;
        }
        Orb orb = new Orb(caster, magnitude, radiusMultiplier);
        ORBS.put(orb.id, orb);
        send(orb, orb.position, orb.position, 0);
    }

    /**
     * Live orbs keyed by spell id; an orb counts as live only while it is in this map, which is
     * why `end` checks the result of `remove` and the substep loop checks `containsKey`.
     */
    private static final java.util.Map<UUID, Orb> ORBS = new java.util.HashMap<>();

    /**
     * The budget is captured when the orb is created and charged on every hit; `speed` is blocks
     * per tick, `remaining` is travel range left, and `hits` keeps each entity from being damaged
     * twice by the same orb.
     */
    private static final class Orb {
        final CloverSpellBudget budget = CloverSpellBudget.current();
        final UUID id = CloverSharedCast.spellId();
        final net.minecraft.server.level.ServerLevel level;
        ServerPlayer owner;
        net.minecraft.world.phys.Vec3 position;
        net.minecraft.world.phys.Vec3 direction;
        final float radius;
        float power;
        double speed = 1.5D;
        double remaining = 40D;
        int age;
        final java.util.Set<UUID> hits = new java.util.HashSet<>();

        Orb(ServerPlayer owner, float power, float radiusMultiplier) {
            this.radius = ORB_RADIUS * Math.clamp(radiusMultiplier, 1F, 5F);
            this.owner = owner;
            this.level = owner.serverLevel();
            this.position = owner.getEyePosition();
            this.direction = owner.getLookAngle().normalize();
            // The power floor of 0.05 keeps the damage, 32 × power, at least 1.6.
            this.power = Math.max(0.05F, power);
        }
    }

    public static void tickProjectiles() {
        // Iterates a copy because `end` removes entries from ORBS during the loop.
        for (Orb orb : java.util.List.copyOf(ORBS.values())) {
            // `age` rises once per tick, even while the orb is held, so an orb lasts at most 100
            // ticks.
            if (!orb.owner.isAlive() || orb.owner.isRemoved()
                    || orb.owner.level() != orb.level || ++orb.age > 100) {
                end(orb); continue;
            }
            if (CloverProjectileInteractions.held(orb.id)) continue;
            // Per-tick travel is capped by the range left: with 0.9 blocks remaining the orb moves
            // 0.9 rather than 1.5.
            double step = Math.min(orb.speed, orb.remaining);
            // Several substeps can run in one tick, because an entity hit or a broken block uses
            // only part of the step; the loop stops when the step is used up, the orb has ended,
            // or after 512 substeps.
            for (int substep = 0; substep < 512 && ORBS.containsKey(orb.id)
                    && step > 1.0E-5D; substep++) {
                net.minecraft.world.phys.Vec3 start = orb.position;
                net.minecraft.world.phys.Vec3 end = start.add(orb.direction.scale(step));
                if (!orb.level.hasChunkAt(net.minecraft.core.BlockPos.containing(end))) { end(orb); break; }
                boolean breakTerrain = CloverSpellTerrain.enabled(orb.level);
                net.minecraft.world.phys.Vec3 hit = end; boolean wall = false;
                java.util.List<net.minecraft.core.BlockPos> blocks = new java.util.ArrayList<>();
                // Squared distance to the closest contact so far; it starts as the full segment,
                // so any nearer contact replaces it.
                double best = start.distanceToSqr(hit);
                net.minecraft.world.phys.AABB path = new net.minecraft.world.phys.AABB(start, end)
                        .inflate(orb.radius);
                // Blocks collide only when terrain breaking is enabled; otherwise the orb passes
                // through them and `intercept` uses the through-terrain step.
                if (breakTerrain) for (net.minecraft.core.BlockPos block : net.minecraft.core.BlockPos.betweenClosed(
                        net.minecraft.core.BlockPos.containing(path.minX, path.minY, path.minZ),
                        net.minecraft.core.BlockPos.containing(path.maxX, path.maxY, path.maxZ))) {
                    if (!orb.level.hasChunkAt(block)) continue;
                    for (net.minecraft.world.phys.AABB local : orb.level.getBlockState(block)
                            .getCollisionShape(orb.level, block,
                                    net.minecraft.world.phys.shapes.CollisionContext.of(orb.owner)).toAabbs()) {
                        net.minecraft.world.phys.AABB box = local.move(block).inflate(orb.radius);
                        // If the start already lies inside the inflated box, the contact is the
                        // start itself, at distance 0.
                        var entry = box.contains(start) ? java.util.Optional.of(start) : box.clip(start, end);
                        if (entry.isEmpty()) continue;
                        double distance = start.distanceToSqr(entry.get());
                        // A strictly nearer contact resets the block list; the tie check below
                        // then adds that block, so every block touched at the same distance breaks
                        // together.
                        if (distance < best - 1.0E-8D) { best = distance; hit = entry.get(); wall = true; blocks.clear(); }
                        if (Math.abs(distance - best) < 1.0E-8D) { wall = true; blocks.add(block.immutable()); }
                    }
                }
                LivingEntity entityHit = null;
                // Entities are searched only between start and the current `hit`, so anything
                // behind the nearest wall is ignored, as are entities this orb already hit.
                for (LivingEntity candidate : orb.level.getEntitiesOfClass(LivingEntity.class,
                        new net.minecraft.world.phys.AABB(start, hit).inflate(orb.radius),
                        candidate -> eligible(orb.owner, candidate) && !orb.hits.contains(candidate.getUUID()))) {
                    net.minecraft.world.phys.AABB box = candidate.getBoundingBox().inflate(orb.radius);
                    var clipped = box.contains(start) ? java.util.Optional.of(start) : box.clip(start, hit);
                    // An entity must be strictly nearer than `best`; on an exact tie the wall
                    // keeps the contact.
                    if (clipped.isPresent() && start.distanceToSqr(clipped.get()) < best) {
                        best = start.distanceToSqr(clipped.get()); hit = clipped.get(); entityHit = candidate;
                    }
                }
                // True means the interaction handler ended, reflected or otherwise took over the
                // orb for this tick.
                if (intercept(orb, start, hit, breakTerrain)) break;
                boolean shielded = false;
                // Any player's ki defense may stop the orb, judged against its 32 × power damage;
                // a stopped orb ends.
                for (ServerPlayer defender : orb.level.players()) if (CloverKiProjectileDefense
                        .intercept(defender, orb.owner.getUUID(), start, hit, 32F * orb.power)) { shielded = true; break; }
                if (shielded) { end(orb); break; }
                orb.position = hit;
                // Both the range and this tick's step shrink by the distance moved: a 1.5 step
                // that meets a wall at 0.4 leaves 1.1 for the next substep, starting from the
                // contact point.
                double moved = start.distanceTo(hit); orb.remaining -= moved; step -= moved;
                send(orb, start, hit, 0);
                if (entityHit != null) {
                    // Health plus absorption before the hit, so the XP given equals the real loss,
                    // floored at 0.
                    float beforeHp = entityHit.getHealth() + entityHit.getAbsorptionAmount();
                    if (CloverSpellBudget.hit(orb.budget, entityHit, orb.owner.damageSources()
                            .indirectMagic(orb.owner, orb.owner), 32F * orb.power))
                        CloverSpellProgressionData.addDamageXp(orb.owner, LANCE, Math.max(0F,
                                beforeHp - entityHit.getHealth() - entityHit.getAbsorptionAmount()));
                    // The orb pierces: it records the hit and keeps going, and `hits` stops the
                    // next substep, which starts inside the target's box, from striking it again.
                    orb.hits.add(entityHit.getUUID()); impact(orb);
                } else if (wall) {
                    boolean protectedBreak = false;
                    // The set removes duplicates, since one block with several collision boxes can
                    // be added more than once.
                    for (var block : new java.util.LinkedHashSet<>(blocks))
                        if (!CloverImpactTerrain.breakQuietBlock(orb.owner, block)) protectedBreak = true;
                    // If any block refuses to break, the orb bursts and ends; otherwise it
                    // continues through the gap.
                    if (protectedBreak) { impact(orb); end(orb); }
                } else if (orb.remaining < 1.0E-3D) {
                    end(orb); break;
                }
            }
        }
    }

    /**
     * Adapts the orb to the interaction handler: `close` ends it, `display` resends its position,
     * and a reflection gives it to the new owner with a new direction, power scaled by the damage
     * factor, speed scaled by the size factor, and a fresh 40-block range.
     */
    private static boolean intercept(Orb orb, net.minecraft.world.phys.Vec3 start,
            net.minecraft.world.phys.Vec3 hit, boolean clipTerrain) {
        Runnable close = () -> end(orb);
        Runnable display = () -> send(orb, orb.position, orb.position, 0);
        CloverProjectileInteractions.Reflection<ServerPlayer> reverse = (owner, direction, damage, size) -> {
            orb.owner = owner; orb.direction = direction.normalize();
            orb.power *= damage; orb.speed *= size; orb.remaining = 40D;
        };
        return clipTerrain
                ? CloverProjectileInteractions.step(orb.level, orb.id, orb.owner, start, hit,
                orb.power, 32F * orb.power, close, reverse, display)
                : CloverProjectileInteractions.stepThroughTerrain(orb.level, orb.id, orb.owner,
                start, hit, orb.power, 32F * orb.power, close, reverse, display);
    }

    /**
     * Visual and sound effects only; damage is dealt in the tick loop.
     */
    private static void impact(Orb orb) {
        orb.level.sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANT,
                orb.position.x, orb.position.y, orb.position.z, 24,
                ORB_RADIUS, ORB_RADIUS, ORB_RADIUS, 0.1D);
        orb.level.playSound(null, orb.position.x, orb.position.y, orb.position.z,
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_BREAK,
                net.minecraft.sounds.SoundSource.PLAYERS, 1F, 0.7F);
    }

    /**
     * Only players within 128 blocks of `start` (16384 = 128²) receive it; the last field is the
     * radius multiplier, and `flags` is 0 in flight and 1 on end.
     */
    private static void send(Orb orb, net.minecraft.world.phys.Vec3 start,
            net.minecraft.world.phys.Vec3 position, int flags) {
        CloverLuciusTimePayload payload = new CloverLuciusTimePayload(
                orb.id, start, position, flags, orb.radius / ORB_RADIUS);
        for (ServerPlayer viewer : orb.level.players()) if (viewer.position()
                .distanceToSqr(start) < 16384D) PacketDistributor.sendToPlayer(viewer, payload);
    }

    /**
     * Calling this twice does nothing the second time, so the end payload (flag 1) is sent only
     * once per orb.
     */
    private static void end(Orb orb) {
        if (ORBS.remove(orb.id) == null) return;
        CloverProjectileInteractions.forget(orb.id);
        send(orb, orb.position, orb.position, 1);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        tickProjectiles();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Ends the orbs whose owner is the player who left, compared by reference.
        for (Orb orb : java.util.List.copyOf(ORBS.values())) if (orb.owner == event.getEntity()) end(orb);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Drops all orbs without sending end payloads.
        ORBS.clear();
    }

    private CloverLuciusTimeSpells() {
    }
}
