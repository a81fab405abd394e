/*
 * Runs a server-side fire column spell. cast stores one cylinder per caster in ACTIVE, keyed by
 * level and then by caster UUID, and broadcasts its shape. Projectile tick and incoming-damage
 * events run each attack segment through intercept, which uses entry to find the nearest live
 * column in the way, cancels the hit and sends an impact payload. The level tick expires columns
 * whose end tick has passed or whose owner is no longer present, and sends an end payload for
 * each. Tracking, leave and unload events keep clients and ACTIVE in step with players and levels.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverIgnisColumna {
    /**
     * Base lifetime passed through the rune spell's duration; the result is added to the current
     * game time to give the end tick.
     */
    public static final int DURATION = 120;

    /**
     * Inner maps are removed once empty (dismiss, tick), so the event handlers can bail out early
     * on containsKey(level).
     */
    private static final Map<ServerLevel, Map<UUID, Field>> ACTIVE = new HashMap<>();

    /**
     * The owner is kept for the alive and presence checks; the payload carries the geometry and
     * the start and end ticks.
     */
    private record Field(LivingEntity owner, CloverIgnisColumnaPayload shape) {}

    public static boolean matches(int magic, int slot) {
        return slot == 2 && "fire_fuegoleon".equals(CloverMagicData.magicId(magic));
    }

    /**
     * Example: scale 1 gives 1.62 blocks, scale 2 gives 3.24.
     */
    public static double radius(float scale) {
        return 1.62 * scale;
    }

    /**
     * Quadratic ease-out over the first 8 ticks of age: at age 0 it is 1.9 × scale, at age 4 eased
     * is 0.75 giving 5.575 × scale, and from age 8 on it stays at 6.8 × scale.
     */
    public static double height(float scale, double age) {
        double eased = 1.0 - Math.pow(1.0 - Math.clamp(age / 8.0, 0.0, 1.0), 2.0);
        return (1.9 + 4.9 * eased) * scale;
    }

    static boolean active(ServerPlayer player) {
        var fields = ACTIVE.get(player.serverLevel());
        return fields != null && fields.containsKey(player.getUUID());
    }

    public static void cast(LivingEntity caster, double points) {
        if (!(caster.level() instanceof ServerLevel level) || !CloverBarrierCaster.present(caster, level)) return;
        var spell = new CloverRuneSpell(caster);
        float scale = CloverLampOfAvior.scale(points) * spell.scale();
        long now = level.getGameTime();
        var shape = new CloverIgnisColumnaPayload(caster.getUUID(), caster.position(), scale, now,
                now + spell.duration(DURATION));
        // put replaces any column this caster already had in the level, so each caster has at most
        // one.
        ACTIVE.computeIfAbsent(level, key -> new HashMap<>()).put(caster.getUUID(), new Field(caster, shape));
        PacketDistributor.sendToPlayersInDimension(level, shape);
        level.playSound(null, caster.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.15F, 0.67F);
    }

    /**
     * Returns true only when a column was actually removed; clients then receive the ENDED marker.
     */
    public static boolean dismiss(LivingEntity caster) {
        if (!(caster.level() instanceof ServerLevel level)) return false;

        var fields = ACTIVE.get(level);
        if (fields == null) return false;

        var field = fields.remove(caster.getUUID());
        if (field == null) return false;

        sendEnd(level, field);
        if (fields.isEmpty()) ACTIVE.remove(level);
        return true;
    }

    private static void sendEnd(ServerLevel level, Field field) {
        var shape = field.shape;
        // Owner, base, scale and start are kept so clients can match the column; only end changes
        // to ENDED.
        PacketDistributor.sendToPlayersInDimension(level, new CloverIgnisColumnaPayload(
                shape.owner(), shape.base(), shape.scale(), shape.start(), CloverIgnisColumnaPayload.ENDED));
    }

    // Where the segment first reaches the surface of a cylinder along its axis (+y): the entry time in
    // [0 near the shooter, 1 at the target], or POSITIVE_INFINITY if it misses or starts inside.
    static double entry(Vec3 tail, Vec3 head, Vec3 base, double radius, double height) {
        Vec3 d = tail.subtract(base), v = head.subtract(tail);
        double r2 = radius * radius;
        double a = d.x * d.x + d.z * d.z;
        // A segment that starts inside the column is never stopped by it.
        if (a < r2 && d.y >= 0 && d.y <= height) return Double.POSITIVE_INFINITY;

        // Clips the parameter range [0,1] first against the circle in x/z, then against the y slab
        // [0, height].
        double t0 = 0, t1 = 1;
        double a2 = v.x * v.x + v.z * v.z;
        // With no horizontal motion the x/z distance never changes: outside the circle it misses,
        // inside it the whole range survives.
        if (a2 < 1.0E-12) {
            if (a > r2) return Double.POSITIVE_INFINITY;
        } else {
            double b = 2.0 * (d.x * v.x + d.z * v.z);
            // Solves a2·t² + b·t + (a − r²) = 0. Example: d = (−3, ·, 0), v = (6, ·, 0), r = 1.62
            // gives t0 ≈ 0.23 (x = −1.62) and t1 ≈ 0.77.
            double disc = b * b - 4.0 * a2 * (a - r2);
            if (disc < 0) return Double.POSITIVE_INFINITY;
            double root = Math.sqrt(disc);
            t0 = Math.max(t0, (-b - root) / (2.0 * a2));
            t1 = Math.min(t1, (-b + root) / (2.0 * a2));
        }
        // With flat motion y stays at d.y, which must already lie within the column's height.
        if (Math.abs(v.y) < 1.0E-9) {
            if (d.y < 0 || d.y > height) return Double.POSITIVE_INFINITY;
        } else {
            // Parameters where y crosses 0 and the height; min and max order them when the segment
            // moves downward.
            double near = -d.y / v.y, far = (height - d.y) / v.y;
            t0 = Math.max(t0, Math.min(near, far));
            t1 = Math.min(t1, Math.max(near, far));
        }
        // t1 <= 0 means the overlap lies entirely behind the tail; t0 is never below 0, so the
        // result stays within [0,1].
        if (t0 > t1 || t1 <= 0) return Double.POSITIVE_INFINITY;
        return t0;
    }

    static Vec3 intercept(ServerLevel level, Entity maker, Vec3 tail, Vec3 head) {
        var fields = ACTIVE.get(level);
        if (fields == null) return null;

        double best = Double.POSITIVE_INFINITY;
        Field hitField = null;
        long now = level.getGameTime();
        for (var field : fields.values()) {
            var shape = field.shape;
            // Expired columns stay in the map until the next level tick, so they are skipped here.
            if (now >= shape.end() || !field.owner.isAlive()) continue;

            // With no maker the friendliness check is skipped, and every column can block.
            if (maker != null && CloverBlackCrescentHandler.friendly(field.owner, maker)) continue;
            double t = entry(tail, head, shape.base(), radius(shape.scale()), height(shape.scale(), now - shape.start()));
            if (t < best) {
                best = t;
                hitField = field;
            }
        }
        if (hitField == null) return null;

        // best is the earliest entry parameter over all columns, so the nearest wall in the path
        // wins.
        Vec3 wall = tail.lerp(head, best);
        // The impact payload reuses base for the hit point and start for the current tick, and is
        // sent to players within 80 blocks.
        PacketDistributor.sendToPlayersNear(level, null, wall.x, wall.y, wall.z, 80.0,
                new CloverIgnisColumnaPayload(hitField.shape.owner(), wall, hitField.shape.scale(), now,
                        CloverIgnisColumnaPayload.IMPACT));
        level.sendParticles(ParticleTypes.CRIT, wall.x, wall.y, wall.z, 6, 0.08, 0.12, 0.08, 0.16);
        level.sendParticles(ParticleTypes.FLAME, wall.x, wall.y, wall.z, 9, 0.11, 0.15, 0.11, 0.075);
        level.playSound(null, wall.x, wall.y, wall.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.42F, 1.72F);
        return wall;
    }

    @SubscribeEvent
    public static void projectile(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof Projectile projectile) || !(projectile.level() instanceof ServerLevel level)) return;

        if (!ACTIVE.containsKey(level) || projectile.isRemoved()) return;

        Vec3 tail = projectile.position(), swing = projectile.getDeltaMovement();
        if (swing.lengthSqr() < 1.0E-8) return;

        Vec3 head = tail.add(swing);
        Vec3 blocked = level.clip(new ClipContext(tail, head, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, projectile)).getLocation();
        if (intercept(level, projectile.getOwner(), tail, blocked) != null) {
            projectile.discard();
            event.setCanceled(true);
        }
    }

    // Hits that aren't projectiles: from the direct attacker's eye (or the source position) to the
    // centre of the struck body, tested the same way as a projectile's path.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // Skips damage that is already cancelled, bypasses invulnerability, has no causing entity,
        // or arrives while CloverMagicBulletHandler reports that it is applying damage.
        if (!(target.level() instanceof ServerLevel level) || !ACTIVE.containsKey(level) || event.isCanceled()
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.getEntity() == null
                || CloverMagicBulletHandler.applyingDamage()) return;

        Vec3 tail = source.getDirectEntity() instanceof LivingEntity attacker
                ? attacker.getEyePosition() : source.getSourcePosition();
        // A source with neither a living direct attacker nor a position cannot be traced.
        if (tail == null) return;

        Vec3 head = target.getBoundingBox().getCenter();
        if (intercept(level, source.getEntity(), tail, head) != null) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Ends each column past its end tick or whose owner fails the presence check, sending an
        // end payload for each removed column.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        var fields = ACTIVE.get(level);
        if (fields == null) return;

        long now = level.getGameTime();
        fields.values().removeIf(field -> {
            if (now < field.shape.end() && CloverBarrierCaster.present(field.owner, level)) return false;

            sendEnd(level, field);
            return true;
        });
        if (fields.isEmpty()) ACTIVE.remove(level);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        var fields = ACTIVE.get(player.serverLevel());
        if (fields == null) return;

        for (var field : fields.values()) {
            if (field.owner == event.getTarget()) PacketDistributor.sendToPlayer(player, field.shape);
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof LivingEntity entity) || !(event.getLevel() instanceof ServerLevel level)
                || !ACTIVE.containsKey(level)) return;

        dismiss(entity);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) ACTIVE.remove(level);
    }
}
