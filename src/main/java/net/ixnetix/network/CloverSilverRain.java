/*
 * Runs the server side of the mercury spells as short-lived projectiles called drops. Each drop is
 * kept in one static map keyed by its spell id. The cast methods and cageSpear create drops and
 * announce each one to nearby clients. After every server tick, tick moves each drop along its
 * direction, lets shields, interactions, blocks and entities stop it, then deals damage and awards
 * XP. Every position change goes out as a CloverSilverRainPayload with state 0, and end removes a
 * drop and sends state 1. clearCage and server shutdown remove drops from outside the tick loop.
 */
package net.ixnetix.network;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.NozelSilvaEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSilverRain {
    /**
     * A LinkedHashMap so that tick visits drops in the order they were created; tick, clearCage
     * and end all change this map.
     */
    private static final Map<UUID, Drop> DROPS = new LinkedHashMap<>();

    /**
     * Mutable state for one projectile. spell 0 is falling rain, 1 is a spear (cast or cage), 2 is
     * a bullet and 3 is a homing blade. The value of spell decides step length, travel cap and how
     * far a target's hit box is inflated.
     */
    private static final class Drop {
        UUID cage;
        UUID target;
        /**
         * Taken from CloverSpellBudget.current() when the drop is built; cageSpear overwrites it
         * with the caller's budget, which may be null.
         */
        CloverSpellBudget budget = CloverSpellBudget.current();
        final UUID id = CloverSharedCast.spellId();
        final ServerLevel level;
        LivingEntity owner;
        Vec3 position, direction = new Vec3(0, -1, 0);
        final int delay;
        final float size;
        int spell;
        /**
         * -1 means XP is credited to spell itself; cage spears set it to 6 so their damage counts
         * toward a different spell.
         */
        int xpSpell = -1;
        float damage;
        float speed = 1F;
        /**
         * Distance actually covered. Spears and blades stop at 40 blocks and bullets at 28.
         */
        double traveled;
        /**
         * Counts only the ticks the drop is neither held nor waiting. Once it exceeds 90, the drop
         * ends whatever its state.
         */
        int age;

        /**
         * Sets base damage to 4 × power, which the spell-specific builders then replace. If the
         * owner is a NozelSilvaEntity, its guardian projectile speed scales every step; otherwise
         * speed stays 1.
         */
        Drop(LivingEntity owner, Vec3 position, int delay, float power, float size) {
            this.owner = owner;
            this.level = (ServerLevel) owner.level();
            this.position = position;
            this.delay = delay;
            this.size = size;
            this.damage = 4F * power;
            if (owner instanceof NozelSilvaEntity nozel) this.speed = (float) nozel.guardianProjectileSpeed();
        }
    }

    public static boolean matches(int magic, int spell) {
        return "mercury".equals(CloverMagicData.magicId(magic)) && spell >= 0 && spell <= 3;
    }

    /**
     * Spells 1–3 go to their own builders. Any other value, 0 included, casts the rain: it finds
     * an aim point, then spawns up to 40 drops above it that fall straight down. The aim point is
     * the first block within 24 blocks along the look ray, or the centre of the nearest valid
     * entity whose box (grown by 0.3) the ray enters before that block.
     */
    public static void cast(LivingEntity player, int spell, float power, float output) {
        if (spell == 1) {
            castSpears(player, power, output);
            return;
        }
        if (spell == 2) {
            castBullets(player, power, output);
            return;
        }
        if (spell == 3) {
            castBlades(player, power, output);
            return;
        }

        ServerLevel level = (ServerLevel) player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 direction = player.getLookAngle();
        BlockHitResult block = level.clip(new ClipContext(eye, eye.add(direction.scale(24)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 center = block.getLocation();
        double best = eye.distanceToSqr(center);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, center).inflate(1), target -> target != player && target.isAlive()
                && !target.isSpectator() && !(target instanceof ArmorStand)
                && CloverBlackCocoonServerHandler.canSpellHit(target, player.getUUID())
                && !CloverBlackCrescentHandler.friendly(player, target))) {
            var clip = target.getBoundingBox().inflate(0.3).clip(eye, block.getLocation());
            if (clip.isPresent() && eye.distanceToSqr(clip.get()) < best) {
                best = eye.distanceToSqr(clip.get());
                center = target.getBoundingBox().getCenter();
            }
        }

        // Output is clamped to 1–5 and the radius grows with its square root: output 1 gives 3.8
        // blocks and output 4 gives 7.6.
        double radius = 3.8 * Math.sqrt(Math.clamp(output, 1F, 5F));
        for (int index = 0; index < 40; index++) {
            // Each index turns by the same fixed angle, and its distance grows with the square
            // root of index/39. Index 0 therefore sits at the centre and index 39 at the full
            // radius, which spreads the drops evenly over the disc.
            double angle = index * 2.399963229728653;
            double distance = radius * Math.sqrt(index / 39.0);
            // Spawn height cycles from 7.0 to 8.65 above the centre. Delays cycle from 14 to 32
            // ticks and sizes from 0.14 to 0.28, so the drops do not land all at once.
            Vec3 spawn = center.add(Math.cos(angle) * distance, 7.0 + index % 4 * 0.55, Math.sin(angle) * distance);
            // Drops whose spawn point is in an unloaded chunk are skipped, so fewer than 40 may
            // exist.
            if (level.hasChunkAt(BlockPos.containing(spawn))) {
                Drop drop = new Drop(player, spawn, 14 + index % 10 * 2, power, (float) (0.14 + index % 5 * 0.035));
                DROPS.put(drop.id, drop);
                send(drop, spawn, 0);
            }
        }
        level.playSound(null, player.blockPosition(), SoundEvents.BUCKET_EMPTY, SoundSource.PLAYERS, 1F, 0.65F);
    }

    public static void cageSpear(LivingEntity owner, UUID cage, Vec3 origin, Vec3 direction, float power, float spearScale) {
        cageSpear(owner, cage, origin, direction, power, spearScale, null);
    }

    /**
     * The direction argument is used as a target point: the flight direction is the unit vector
     * from origin to it. The drop waits 6 ticks, deals 6 × power and uses 0.6 of spearScale as its
     * size.
     */
    static void cageSpear(LivingEntity owner, UUID cage, Vec3 origin, Vec3 direction, float power,
            float spearScale, CloverSpellBudget budget) {
        Drop drop = new Drop(owner, origin, 6, power, spearScale * 0.6F);
        drop.budget = budget;
        drop.spell = 1;
        drop.xpSpell = 6;
        drop.cage = cage;
        drop.damage = 6F * power;
        drop.direction = direction.subtract(origin).normalize();
        DROPS.put(drop.id, drop);
        send(drop, origin, 0);
    }

    public static void clearCage(UUID cage) {
        // Iterates over a copy because end removes entries from DROPS.
        for (Drop drop : List.copyOf(DROPS.values())) if (cage.equals(drop.cage)) end(drop);
    }

    /**
     * Spawns four spears around the eye, left or right by 1.25 and 1.1 above or 0.4 below, plus
     * 1.2 ahead. All of them aim at the point 32 blocks along the look, so they converge. Their
     * delays are 12, 15, 18 and 21 ticks.
     */
    private static void castSpears(LivingEntity player, float power, float output) {
        Vec3 direction = player.getLookAngle().normalize();
        Vec3 side = direction.cross(new Vec3(0, 1, 0));
        // Looking almost straight up or down makes the cross product with the world up vector
        // nearly zero, so the world x axis is used as the side vector instead.
        if (side.lengthSqr() < 0.01) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(direction).normalize();
        Vec3 eye = player.getEyePosition();
        Vec3 target = eye.add(direction.scale(32));
        for (int index = 0; index < 4; index++) {
            Vec3 spawn = eye.add(side.scale(index % 2 == 0 ? -1.25 : 1.25))
                    .add(up.scale(index < 2 ? 1.1 : -0.4)).add(direction.scale(1.2));
            Drop drop = new Drop(player, spawn, 12 + index * 3, power, (float) Math.sqrt(Math.clamp(output, 1F, 5F)));
            drop.spell = 1;
            drop.direction = target.subtract(spawn).normalize();
            drop.damage = 10F * power;
            DROPS.put(drop.id, drop);
            send(drop, spawn, 0);
        }
        ((ServerLevel) player.level()).playSound(null, player.blockPosition(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1F, 0.65F);
    }

    /**
     * Spawns 18 bullets on a spiral ring 0.9 ahead of the eye. The ring is raised by 0.5 and
     * squashed vertically to 0.75. Its radius runs from about 1.2 (i=0) to about 2.18 (i=17).
     * Every bullet aims at the single point returned by bulletTarget.
     */
    private static void castBullets(LivingEntity player, float power, float output) {
        Vec3 direction = player.getLookAngle().normalize();
        Vec3 side = direction.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 0.01) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(direction).normalize();
        Vec3 eye = player.getEyePosition();
        Vec3 aim = bulletTarget(player, eye, direction);
        for (int i = 0; i < 18; i++) {
            double angle = i * 2.399963229728653;
            double radius = 1.0 + 1.2 * Math.sqrt((i + 0.5) / 18.0);
            Vec3 spawn = eye.add(direction.scale(0.9))
                    .add(side.scale(Math.cos(angle) * radius))
                    .add(up.scale(0.5 + Math.sin(angle) * radius * 0.75));
            BlockHitResult wallBetween = ((ServerLevel) player.level()).clip(new ClipContext(eye, spawn,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // If a block lies between the eye and the spawn point, the bullet is pulled back to
            // 0.1 in front of the hit point, so it never starts behind a wall.
            if (wallBetween.getType() != net.minecraft.world.phys.HitResult.Type.MISS)
                spawn = wallBetween.getLocation().subtract(spawn.subtract(eye).normalize().scale(0.1));
            // Delays run 10, 12, … 44 ticks. Sizes cycle through three steps from 0.19, scaled by
            // the square root of the clamped output.
            Drop drop = new Drop(player, spawn, 10 + i * 2, power,
                    (float) ((0.19 + i % 3 * 0.035) * Math.sqrt(Math.clamp(output, 1F, 5F))));
            drop.spell = 2;
            drop.direction = aim.subtract(spawn).normalize();
            drop.damage = 5F * power;
            DROPS.put(drop.id, drop);
            send(drop, spawn, 0);
        }
        ((ServerLevel) player.level()).playSound(null, player.blockPosition(),
                SoundEvents.BUCKET_EMPTY, SoundSource.PLAYERS, 0.7F, 1.4F);
    }

    /**
     * Spawns eight blades at 45° steps on a circle of radius 2.3, 0.8 ahead of the eye. With a
     * target, each blade starts flying outward from the ring and steerBlade bends it toward that
     * entity. Without one, every blade flies straight along the look direction.
     */
    private static void castBlades(LivingEntity player, float power, float output) {
        Vec3 direction = player.getLookAngle().normalize();
        Vec3 side = direction.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 0.01) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(direction).normalize();
        Vec3 eye = player.getEyePosition();
        LivingEntity first = bladeTarget(player, eye, direction);
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4;
            Vec3 outwards = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
            Vec3 spawn = eye.add(outwards.scale(2.3)).add(direction.scale(0.8));
            BlockHitResult wallBetween = ((ServerLevel) player.level()).clip(new ClipContext(eye, spawn,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (wallBetween.getType() != net.minecraft.world.phys.HitResult.Type.MISS)
                spawn = wallBetween.getLocation().subtract(spawn.subtract(eye).normalize().scale(0.1));
            Drop drop = new Drop(player, spawn, 18 + i * 3, power, (float) Math.sqrt(Math.clamp(output, 1F, 5F)));
            drop.spell = 3;
            drop.direction = outwards;
            drop.target = first == null ? null : first.getUUID();
            drop.damage = 9F * power;
            if (first == null) drop.direction = direction;
            DROPS.put(drop.id, drop);
            send(drop, spawn, 0);
        }
        ((ServerLevel) player.level()).playSound(null, player.blockPosition(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.9F, 0.85F);
    }

    /**
     * Returns the nearest valid living entity whose box, grown by 0.3, the 28-block look ray
     * enters before the first block. Returns null if there is none.
     */
    private static LivingEntity bladeTarget(LivingEntity player, Vec3 eye, Vec3 direction) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 end = level.clip(new ClipContext(eye, eye.add(direction.scale(28)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).getLocation();
        double best = eye.distanceToSqr(end);
        LivingEntity selected = null;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(0.4),
                target -> target != player && target.isAlive() && !target.isSpectator()
                        && !(target instanceof ArmorStand)
                        && !CloverBlackCrescentHandler.friendly(player, target)
                        && CloverBlackCocoonServerHandler.canSpellHit(target, player.getUUID()))) {
            var clip = target.getBoundingBox().inflate(0.3).clip(eye, end);
            if (clip.isPresent() && eye.distanceToSqr(clip.get()) < best) {
                best = eye.distanceToSqr(clip.get());
                selected = target;
            }
        }
        return selected;
    }

    /**
     * A target that is gone, dead, a spectator or friendly is dropped for good. While blocks stand
     * between the blade and the target's centre, the heading is kept unchanged. Otherwise the
     * heading moves 28% of the way toward the target each tick, so blades curve rather than snap
     * onto it.
     */
    private static void steerBlade(Drop drop) {
        if (drop.target == null) return;
        Entity entity = drop.level.getEntity(drop.target);
        if (!(entity instanceof LivingEntity living) || !living.isAlive() || living.isSpectator()
                || CloverBlackCrescentHandler.friendly(drop.owner, living)) {
            drop.target = null;
            return;
        }
        Vec3 point = living.getBoundingBox().getCenter();
        if (drop.level.clip(new ClipContext(drop.position, point, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, drop.owner)).getType() != net.minecraft.world.phys.HitResult.Type.MISS) return;
        Vec3 desired = point.subtract(drop.position).normalize();
        drop.direction = drop.direction.lerp(desired, 0.28).normalize();
    }

    /**
     * Returns a point rather than an entity. That point is the block hit within 28 blocks, or the
     * nearer point where the ray enters a valid entity's box grown by 0.15.
     */
    private static Vec3 bulletTarget(LivingEntity player, Vec3 eye, Vec3 direction) {
        ServerLevel level = (ServerLevel) player.level();
        BlockHitResult block = level.clip(new ClipContext(eye, eye.add(direction.scale(28)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 best = block.getLocation();
        double bestDistance = eye.distanceToSqr(best);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, best).inflate(1),
                target -> target != player && target.isAlive() && !target.isSpectator()
                        && !(target instanceof ArmorStand)
                        && !CloverBlackCrescentHandler.friendly(player, target)
                        && CloverBlackCocoonServerHandler.canSpellHit(target, player.getUUID()))) {
            var clip = target.getBoundingBox().inflate(0.15).clip(eye, best);
            if (clip.isPresent() && eye.distanceToSqr(clip.get()) < bestDistance) {
                best = clip.get();
                bestDistance = eye.distanceToSqr(best);
            }
        }
        return best;
    }

    private static void send(Drop d, Vec3 from, int state) {
        // Reaches players within 96 blocks of the drop's current position. from carries the
        // previous position so clients can draw the segment just travelled.
        PacketDistributor.sendToPlayersNear(d.level, null, d.position.x, d.position.y, d.position.z, 96,
                new CloverSilverRainPayload(d.id, from, d.position, d.size, state, d.direction, d.spell));
    }

    /**
     * Removes the drop before notifying clients, so nothing ticks it again after the end packet.
     */
    private static void end(Drop d) {
        DROPS.remove(d.id);
        CloverProjectileInteractions.forget(d.id);
        send(d, d.position, 1);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (Drop d : List.copyOf(DROPS.values())) {
            if (!d.owner.isAlive() || d.owner.isRemoved() || d.owner.level() != d.level
                    || d.owner instanceof ServerPlayer player && player.hasDisconnected() || d.age > 90) { end(d); continue; }
            // Because of short-circuiting, a held drop does not age, so it cannot time out while
            // it is held.
            if (CloverProjectileInteractions.held(d.id) || ++d.age < d.delay) continue;
            // The small tolerance absorbs rounding, since the last step is clamped to exactly the
            // remaining distance.
            if (d.spell != 0 && d.traveled >= (d.spell == 2 ? 28 : 40) - 0.0001) { end(d); continue; }
            if (d.spell == 3) steerBlade(d);
            // A degenerate direction, such as a cage spear whose target equals its origin, cannot
            // move, so the drop ends.
            if (d.direction.lengthSqr() < 1.0E-8) { end(d); continue; }
            Vec3 from = d.position;
            // Capped spells never step past their cap; a spear at 39 blocks travelled steps only
            // 1. Rain starts at 0.35 per tick and speeds up by 0.12 each tick until it reaches
            // 1.65, then the result is multiplied by speed.
            double step = switch (d.spell) {
                    case 1 -> Math.min(1.8 * d.speed, 40 - d.traveled);
                    case 2 -> Math.min(2.4 * d.speed, 28 - d.traveled);
                    case 3 -> Math.min(1.25 * d.speed, 40 - d.traveled);
                    default -> Math.min(1.65, 0.35 + (d.age - d.delay) * 0.12) * d.speed;
                };
            Vec3 to = from.add(d.direction.scale(step));
            if (!d.level.hasChunkAt(BlockPos.containing(to))) { end(d); continue; }
            // If the interaction layer handles this step, the tick is done for this drop. It may
            // end the drop, or redirect it: a new owner, no homing target, damage scaled by a
            // factor and speed capped at 4. It may also resync the drop to clients.
            if (CloverProjectileInteractions.stepLiving(d.level, d.id, d.owner, from, to, d.speed, d.damage,
                    () -> end(d), (owner, direction, factor, speedFactor) -> { d.owner = owner; d.target = null; d.direction = direction.normalize();
                        d.damage *= factor; d.speed = Math.min(4F, d.speed * speedFactor); }, () -> send(d, d.position, 0))) continue;
            // The segment is cut short at the first block, so entities behind a wall cannot be
            // hit.
            BlockHitResult block = d.level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, d.owner));
            to = block.getLocation();
            if (CloverScutumServerHandler.interceptSpell(d.level, from, to, d.damage, d.owner) != null) {
                end(d); continue;
            }
            LivingEntity hit = null;
            // Starting best at the length of the block-cut segment keeps hits within it. The <=
            // lets a later candidate at an equal distance win.
            double best = from.distanceToSqr(to);
            for (LivingEntity candidate : d.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(from, to).inflate(Math.max(0.45, d.size)), target -> target != d.owner && target.isAlive()
                    && !target.isSpectator() && !(target instanceof ArmorStand)
                    && !CloverBlackCrescentHandler.friendly(d.owner, target)
                    && CloverBlackCocoonServerHandler.canSpellHit(target, d.owner.getUUID()))) {
                // Spears and blades grow target boxes by only a quarter of their size; rain and
                // bullets use their full size.
                AABB target = candidate.getBoundingBox().inflate(d.spell == 1 || d.spell == 3 ? d.size * 0.25 : d.size);
                // A target already overlapping the start point is hit at distance zero, because a
                // clip that starts inside the box would miss it.
                var clip = target.contains(from) ? java.util.Optional.of(from) : target.clip(from, to);
                if (clip.isPresent() && from.distanceToSqr(clip.get()) <= best) {
                    hit = candidate; to = clip.get(); best = from.distanceToSqr(to);
                }
            }
            d.traveled += from.distanceTo(to);
            d.position = to;
            send(d, from, 0);
            if (hit != null) {
                // Health plus absorption is read before the hit so that the damage actually dealt
                // can be measured. For example, 20 before and 14 after credits 6 XP damage.
                float health = hit.getHealth() + hit.getAbsorptionAmount();
                if (CloverSpellBudget.hit(d.budget, hit,
                        d.owner.damageSources().indirectMagic(d.owner, d.owner), d.damage)
                        && d.owner instanceof ServerPlayer player) {
                    float applied = Math.max(0F, health - hit.getHealth() - hit.getAbsorptionAmount());
                    CloverSpellProgressionData.addDamageXp(player, CloverMagicData.findMagicType("mercury"),
                            d.xpSpell < 0 ? d.spell : d.xpSpell, applied);
                }
            }
            // The drop continues only if it hit nothing, struck no block and is still under its
            // travel cap. In every other case it ends here.
            if (hit == null && block.getType() == net.minecraft.world.phys.HitResult.Type.MISS && !(d.spell != 0 && d.traveled >= (d.spell == 2 ? 28 : 40) - 0.0001)) continue;
            end(d);
        }
    }

    /**
     * Empties the static map so drops belonging to a stopped server are not ticked when the next
     * one starts.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { DROPS.clear(); }
}
