/*
 * Runs one boss attack in two phases. begin picks a clear spot and size and starts a charge.
 * tickCharge is then called each tick with the charge age until it launches, and tickFlight moves
 * the orb each tick until it hits, is reflected, expires or is cleared. core is non-null only
 * while charging, and flight only while flying; the radius chosen in begin carries through flight
 * and impact. Each state change is sent to nearby clients as a CloverFusionPayload phase and a
 * sound.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.CloverCharacterCombat;
import net.ixnetix.entity.LilithNaamahFusionEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** The fusion boss's charged orb: aimed during the charge, then flown in a fixed direction. */
public final class CloverFreezingSun {
    public static final int CHARGE_TICKS = 50;
    private static final int AIM_LOCK = 35;
    private static final double SPEED = 1.48;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final LilithNaamahFusionEntity boss;
    /**
     * core is the orb center during the charge, aim the point it will fly toward, and hover where
     * the boss holds position while charging.
     */
    private Vec3 core, aim, hover;
    private float radius;
    /**
     * The orb in flight, or null. A reflection replaces it with a new Flight, so callbacks compare
     * against this field to ignore stale orbs.
     */
    private Flight flight;

    private static final class Flight {
        /**
         * A fresh id for each Flight, used as the key into CloverProjectileInteractions, so a
         * reflected orb is tracked as a new projectile.
         */
        private final UUID id = UUID.randomUUID();
        private final LivingEntity owner;
        private final boolean reflected;
        private final Vec3 velocity;
        private Vec3 at;
        private int age;

        private Flight(LivingEntity owner, boolean reflected, Vec3 at, Vec3 velocity) {
            this.owner = owner;
            this.reflected = reflected;
            this.at = at;
            this.velocity = velocity;
        }
    }

    public CloverFreezingSun(LilithNaamahFusionEntity boss) {
        this.boss = boss;
    }

    public boolean begin(ServerLevel level, LivingEntity target) {
        if (flight != null) return false;
        Vec3 side = target.position().subtract(boss.position()).multiply(1, 0, 1).normalize();
        // When the target is straight above or below, the horizontal direction normalizes to near
        // zero, so the boss's facing is used instead.
        if (side.lengthSqr() < 0.01) side = Vec3.directionFromRotation(0, boss.getYRot());
        // Sizes are tried largest first. Each size first tries a spot high above the boss and 1.7
        // blocks toward the target (about 14 blocks up for size 8). Failing that, it tries a spot
        // size + 1.1 blocks in front, used only if it is no farther from the boss than the target
        // is.
        for (float trySize : new float[] {8, 6, 4, 2.5f}) {
            Vec3 lift = boss.position().add(0, 1.7 + trySize * 0.29, 0);
            Vec3 open = lift.add(side.scale(1.7)).add(0, 3.2 + trySize * 0.85, 0);
            Vec3 low = boss.position().add(side.scale(trySize + 1.1)).add(0, trySize + 0.22, 0);
            if (boss.open(lift.subtract(boss.position()))
                 && fits(level, open, trySize)) {
                core = open;
                hover = lift;
                radius = trySize;
            } else if (fits(level, low, trySize) && boss.distanceToSqr(low) <= boss.distanceToSqr(target)) {
                core = low; hover = boss.position(); radius = trySize;
            } else continue;
            aim = aimAt(level, target);
            visual(level, 1, core, aim, radius);
            sound(level, core, SoundEvents.BEACON_ACTIVATE, 3.2f, 0.52f);
            return true;
        }
        return false;
    }

    private boolean fits(ServerLevel level, Vec3 point, float radius) {
        // The box is slightly smaller than the orb, so merely touching a block face does not count
        // as a collision. The spot must also be within build height, the world border and loaded
        // chunks, and in view of the boss's eyes.
        AABB box = new AABB(point, point).inflate(radius - 0.04);
        return point.y + radius < level.getMaxBuildHeight()
            && point.y - radius >= level.getMinBuildHeight()
            && level.getWorldBorder().isWithinBounds(box)
            && level.hasChunksAt(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))
            && !level.getBlockCollisions(boss, box).iterator().hasNext()
            && clip(level, boss, boss.getEyePosition(), point).getType() == HitResult.Type.MISS;
    }

    /**
     * Returns true while still charging; the caller supplies age. The aim is refreshed every 5
     * ticks up to AIM_LOCK, so it stays fixed for the last 15 ticks. At CHARGE_TICKS the orb
     * launches at SPEED blocks per tick and the method returns false.
     */
    public boolean tickCharge(ServerLevel level, LivingEntity target, int age) {
        if (core == null) return false;
        if (!boss.flyToward(hover, 0.29)) boss.setDeltaMovement(Vec3.ZERO);
        if (age <= AIM_LOCK && age % 5 == 0) { aim = aimAt(level, target); visual(level, 6, core, aim, radius); }
        if (age == AIM_LOCK)
            sound(level, core, SoundEvents.RESPAWN_ANCHOR_CHARGE, 3.2f, 1.24f);
        if (age < CHARGE_TICKS) return true;
        Vec3 direction = aim.subtract(core).normalize();
        // If aim equals core, the normalized direction is zero, so the orb flies at the target's
        // current center instead.
        if (direction.lengthSqr() < 0.5) direction = target.getBoundingBox().getCenter().subtract(core).normalize();
        flight = new Flight(boss, false, core, direction.scale(SPEED));
        visual(level, 2, core, core.add(flight.velocity), radius);
        sound(level, core, SoundEvents.ENDER_DRAGON_GROWL, 3.5f, 0.67f);
        core = null;
        return false;
    }

    /**
     * Leads the target by three ticks of its current motion, then stops the point at the first
     * block between core and there.
     */
    private Vec3 aimAt(ServerLevel level, LivingEntity target) {
        Vec3 aim = target.getBoundingBox().getCenter().add(target.getDeltaMovement().scale(3));
        return clip(level, boss, core, aim).getLocation();
    }

    public void tickFlight(ServerLevel level) {
        Flight orb = flight;
        if (orb == null) return;
        // age is checked before it is incremented, so an orb moves for at most 66 ticks; ticks
        // spent held still count.
        if (!orb.owner.isAlive() || orb.owner.level() != level || orb.age++ > 65) { clear(level); return; }
        // While held, the orb neither moves nor collides this tick, but it still ages.
        if (CloverProjectileInteractions.held(orb.id)) return;
        Vec3 from = orb.at, to = from.add(orb.velocity);
        if (!level.hasChunkAt(BlockPos.containing(to))
            || !level.getWorldBorder().isWithinBounds(BlockPos.containing(to))) {
            clear(level); return;
        }
        // hard is the nearest terrain contact on this step, if there is one. The foe tests end
        // there, so targets behind a wall are not swept.
        Vec3 hard = terrainContact(level, orb, from, to);
        Vec3 stop = hard == null ? to : hard;
        // Foes are enemies whose centers pass within 0.9 × radius plus half their width of the
        // path, sorted nearest first.
        List<LivingEntity> foes = level.getEntitiesOfClass(LivingEntity.class,
            new AABB(from, stop).inflate(radius + 2),
            foe -> enemy(orb, foe) && crosses(foe, from, stop, radius * 0.9));
        foes.sort(Comparator.comparingDouble(foe -> foe.distanceToSqr(from)));
        // Only an unreflected orb can be deflected. The guard test reaches a little past this
        // step's end and is slightly wider, so a guarding player or Asta can reflect the orb
        // before it reaches them. The nearest guard with a clear line to the orb is tried first.
        if (!orb.reflected) {
            Vec3 direction = orb.velocity.normalize();
            Vec3 guardedEnd = to.add(direction.scale(radius * 0.48 + 0.65));
            List<LivingEntity> guards = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, guardedEnd).inflate(radius + 2),
                hero -> (hero instanceof ServerPlayer || hero instanceof AstaEntity)
                    && enemy(orb, hero) && crosses(hero, from, guardedEnd, radius * 0.95));
            guards.sort(Comparator.comparingDouble(hero -> hero.distanceToSqr(from)));
            for (LivingEntity hero : guards)
                if (clip(level, orb.owner, from, hero.getEyePosition()).getType() == HitResult.Type.MISS
                    && deflects(hero, from, orb.velocity)) {
                    reflect(level, orb, hero, from, 1.15); return;
                }
        }
        // If stepLiving handles this step, the tick ends. Its callbacks discard the orb, or
        // discard a reflected orb, or send an unreflected one back at the given speed, or redraw
        // it in place.
        if (CloverProjectileInteractions.stepLiving(level, orb.id, orb.owner, from, stop, radius, 46,
            () -> discard(level, orb),
            (hero, incoming, damage, speed) -> {
                if (orb.reflected) discard(level, orb);
                else reflect(level, orb, hero, from, speed);
            }, () -> visual(level, 2, orb.at, orb.at, radius))) return;
        // The direct hit is the nearest foe with no block between the orb and the foe's center.
        LivingEntity direct = foes.stream().filter(foe ->
            clip(level, orb.owner, from, foe.getBoundingBox().getCenter()).getType() == HitResult.Type.MISS)
            .findFirst().orElse(null);
        if (direct == null && hard == null) {
            orb.at = to;
            visual(level, 2, from, to, radius);
            return;
        }
        // With a direct hit the blast is at stop; otherwise it is at the terrain contact.
        impact(level, orb, direct == null ? hard : stop, direct);
    }

    /**
     * A player deflects only while guarding, while facing against the orb's travel (dot below
     * -0.18) and with the orb in front of their view (dot above 0.30). Facing the orb head-on
     * gives -1 and 1.
     */
    private boolean deflects(LivingEntity hero, Vec3 from, Vec3 incoming) {
        if (hero instanceof AstaEntity asta) return asta.deflectFreezingSun(boss, from);
        if (!(hero instanceof ServerPlayer player)) return false;
        return CloverDemonSlayerDeflectHandler.guarding(player)
            && player.getLookAngle().dot(incoming.normalize()) < -0.18
            && from.subtract(player.getEyePosition()).normalize().dot(player.getLookAngle()) > 0.30;
    }

    private void reflect(ServerLevel level, Flight orb, LivingEntity hero, Vec3 at, double power) {
        // Calls about an orb that was already replaced or discarded are ignored.
        if (flight != orb) return;
        CloverProjectileInteractions.forget(orb.id);
        // The reflected orb heads for the boss's center. If it is already there, it reverses
        // instead.
        Vec3 direction = boss.getBoundingBox().getCenter().subtract(at).normalize();
        if (direction.lengthSqr() < 0.01) direction = orb.velocity.normalize().reverse();
        // The deflector becomes the owner, so enemy and damage checks now follow its side. Speed
        // is SPEED × power, with power clamped to 1.05–1.6; a power of 1.15 gives about 1.70
        // blocks per tick.
        Flight returned = new Flight(hero, true, at, direction.scale(SPEED * Math.clamp(power, 1.05, 1.6)));
        flight = returned;
        visual(level, 3, at, at.add(returned.velocity), radius);
        sound(level, hero.position(), SoundEvents.SHIELD_BLOCK, 3.3f, 0.60f);
    }

    /**
     * Finds the nearest block contact from several rays: one from the center, one from a point
     * 0.82 × radius ahead, and eight from rim points at 45° steps on a ring of 0.79 × radius,
     * pushed 0.38 × radius forward. An orb reflected within the last 3 ticks uses only the center
     * ray.
     */
    private Vec3 terrainContact(ServerLevel level, Flight orb, Vec3 from, Vec3 to) {
        Vec3 direction = orb.velocity.normalize();
        Vec3 contact = sweptPoint(level, orb.owner, from, to, Vec3.ZERO);
        if (orb.reflected && orb.age <= 3) return contact;
        contact = nearer(from, contact, sweptPoint(level, orb.owner, from, to,
            direction.scale(radius * 0.82)));
        Vec3 side = direction.cross(UP).normalize();
        // Vertical travel makes the cross product zero, so any horizontal axis serves as a
        // substitute.
        if (side.lengthSqr() < 0.01) side = new Vec3(1, 0, 0);
        Vec3 vertical = side.cross(direction).normalize();
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4;
            Vec3 offset = side.scale(Math.cos(angle) * radius * 0.79)
                .add(vertical.scale(Math.sin(angle) * radius * 0.79))
                .add(direction.scale(radius * 0.38));
            contact = nearer(from, contact, sweptPoint(level, orb.owner, from, to, offset));
        }
        return contact;
    }

    private static Vec3 sweptPoint(ServerLevel level, Entity owner, Vec3 from, Vec3 to, Vec3 offset) {
        BlockHitResult result = clip(level, owner, from.add(offset), to.add(offset));
        // The hit is shifted back by the offset, so every ray reports where the orb's center would
        // be at contact.
        return result.getType() == HitResult.Type.MISS ? null : result.getLocation().subtract(offset);
    }

    private static Vec3 nearer(Vec3 from, Vec3 first, Vec3 second) {
        if (first == null) return second;
        if (second == null) return first;
        return from.distanceToSqr(second) < from.distanceToSqr(first) ? second : first;
    }

    private static boolean crosses(LivingEntity entity, Vec3 from, Vec3 to, double radius) {
        Vec3 center = entity.getBoundingBox().getCenter();
        Vec3 path = to.subtract(from);
        // Projects the entity center onto the path, clamped to its ends, and compares the distance
        // with radius plus half the entity's width. A near-zero path is treated as the single
        // point from.
        double amount = path.lengthSqr() < 1.0E-4 ? 0
            : Math.clamp(center.subtract(from).dot(path) / path.lengthSqr(), 0, 1);
        return center.distanceToSqr(from.lerp(to, amount))
            <= Math.pow(radius + entity.getBbWidth() * 0.5, 2);
    }

    private boolean enemy(Flight orb, LivingEntity target) {
        // A reflected orb owned by Asta counts only the boss as an enemy.
        return CloverCharacterCombat.valid(orb.owner, target)
            && !orb.owner.isAlliedTo(target) && !(target instanceof ArmorStand)
            && !CloverManaSenseServerHandler.isSpellEntity(target)
            && (!orb.reflected || target == boss || !(orb.owner instanceof AstaEntity));
    }

    private void impact(ServerLevel level, Flight orb, Vec3 center, LivingEntity direct) {
        // Discarding first ends the flight before any damage is dealt.
        discard(level, orb);
        double reach = radius * 1.44 + 1.5;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
            new AABB(center, center).inflate(reach), foe -> enemy(orb, foe))) {
            Vec3 at = target.getBoundingBox().getCenter();
            double distance = at.distanceTo(center);
            if (distance > reach) continue;
            if (target == direct || clip(level, orb.owner, center, at).getType() == HitResult.Type.MISS) {
                // A direct hit takes full damage; others take 1.05 − distance / reach, clamped to
                // 0.18–1. With radius 8, reach is 13.02, so a target 6.51 away gets 0.55: 25.3
                // damage, or 17.6 for a player.
                float amount = target == direct ? 1 : (float) Math.clamp(1.05 - distance / reach, 0.18, 1);
                float damage = (target instanceof Player ? 32 : 46) * amount;
                // The damage is anti_magic only for a reflected orb whose deflector is Asta or a
                // player with the anti_magic attribute.
                String type = orb.reflected && (orb.owner instanceof AstaEntity
                        || orb.owner instanceof Player player
                        && "anti_magic".equals(CloverSlashAdaptation.attribute(player)))
                    ? "anti_magic" : "demon_fire";
                // Knockback pushes the target away from the blast center, and only when the hurt
                // call reports success.
                if (CloverSlashAdaptation.scaledAreaHurt(target,
                        orb.owner.damageSources().indirectMagic(orb.owner, orb.owner), damage, type))
                    target.knockback(1.95 * amount, center.x - target.getX(), center.z - target.getZ());
            }
        }
        visual(level, 4, center, center, radius);
        sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), 5f, 0.61f);
        sound(level, center, SoundEvents.GLASS_BREAK, 3.1f, 0.62f);
        crater(level, orb.owner, center, radius);
    }

    private void crater(ServerLevel level, LivingEntity owner, Vec3 center, float radius) {
        if (!CloverSpellTerrain.enabled(level)) return;
        // A ray reaching radius + 2 below the blast finds the ground; with no ground, the terrain
        // is left unchanged.
        BlockHitResult ground = clip(level, owner, center, center.subtract(0, radius + 2, 0));
        if (ground.getType() == HitResult.Type.MISS) return;
        Vec3 at = ground.getLocation().add(0, 0.3, 0);
        // With a player owner, solid blocks are destroyed inside an ellipsoid squashed vertically
        // by 1.65, on that player's behalf. For radius 8 this is 7.44 horizontally, capped at 4.09
        // vertically by the box.
        if (owner instanceof ServerPlayer player) {
            double reach = radius * 0.93;
            AABB box = new AABB(at, at).inflate(reach, reach * 0.55, reach);
            for (BlockPos position : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
                if (Vec3.atCenterOf(position).subtract(at).multiply(1, 1.65, 1).lengthSqr() < reach * reach
                    && level.hasChunkAt(position) && !level.getBlockState(position).isAir())
                    CloverSpellTerrain.destroy(level, position, false, player);
            return;
        }
        // Otherwise a smoke explosion of power 0.76 × radius breaks terrain only, with no entity
        // damage or knockback. It skips blocks that cannot be altered, that hold block entities,
        // or that are unbreakable.
        level.explode(owner, null, new ExplosionDamageCalculator() {
            @Override public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return false; }
            @Override public float getKnockbackMultiplier(Entity entity) { return 0; }
            @Override public boolean shouldBlockExplode(Explosion explosion, BlockGetter blocks,
                                                        BlockPos position, BlockState state, float power) {
                return CloverSpellTerrain.canAlter(level, position)
                    && !state.hasBlockEntity() && state.getDestroySpeed(level, position) >= 0;
            }
        }, at.x, at.y, at.z, radius * 0.76f, false, Level.ExplosionInteraction.MOB,
            ParticleTypes.SMOKE, ParticleTypes.SMOKE, SoundEvents.GENERIC_EXPLODE);
    }

    private static BlockHitResult clip(ServerLevel level, Entity owner, Vec3 from, Vec3 to) {
        // Traces against block collision shapes and ignores fluids.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, owner));
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch);
    }

    private void visual(ServerLevel level, int phase, Vec3 a, Vec3 b, float size) {
        // Sent to players within 144 blocks of a. Phases used here: 1 charge start, 6 aim update,
        // 2 launch and flight, 3 reflection, 4 impact, 5 removal.
        PacketDistributor.sendToPlayersNear(level, null, a.x, a.y, a.z, 144.0,
            new CloverFusionPayload(boss.getId(), phase, a, b, size));
    }

    public void cancelCharge(ServerLevel level) {
        if (core == null) return;
        visual(level, 5, core, core, 0);
        core = null;
    }

    private void discard(ServerLevel level, Flight orb) {
        // Only the current orb is removed, so a stale callback cannot clear the reflected orb that
        // replaced it.
        if (flight != orb) return;
        CloverProjectileInteractions.forget(orb.id);
        visual(level, 5, orb.at, orb.at, 0);
        flight = null;
    }

    public void clear(ServerLevel level) {
        // Ends whichever phase is active, charge or flight.
        cancelCharge(level);
        if (flight != null) discard(level, flight);
    }
}
