/*
 * Keeps a weakly referenced set of loaded barriers and enforces their rules on the server.
 * Projectiles and spell entities that cross a shell are removed and their damage goes to the
 * barrier, and damage from outside to anything inside is absorbed. Hostile entities are halted
 * before they cross in, and teleports out of or into a protected area are cancelled. Each rule
 * first filters barriers through valid and then checks one bit of the barrier's flags: 1 for
 * projectiles and damage, 2 for hostile non-players, 4 for players and 8 for teleports. crossing
 * serves the projectile, movement and intercept paths; clip, intercept and strikeShell are static
 * entry points that the event handlers here do not call.
 */
package net.ixnetix.barrier;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.network.CloverBlackHoleServerHandler;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverKiProjectileDefense;
import net.ixnetix.network.CloverProjectileInteractions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Server-side protection rules for loaded barriers: blocks projectiles, incoming damage, hostile movement and teleports. */
@EventBusSubscriber(modid = "ixnetix")
public final class BarrierProtection {
    /**
     * Weak keys let a barrier that is no longer referenced elsewhere drop out even if forget is
     * never called. Iteration order is unspecified, so which matching barrier a loop finds first
     * is arbitrary.
     */
    private static final Set<BarrierEntity> LOADED = Collections.newSetFromMap(new WeakHashMap<>());

    public static void track(BarrierEntity b) { LOADED.add(b); }

    public static void forget(BarrierEntity b) { LOADED.remove(b); }

    private static boolean valid(BarrierEntity b, Level l) {
        // A barrier counts only when it is in the queried level, not removed, both active and
        // enabled, and its chunk is loaded.
        return b.getLevel() == l && !b.isRemoved() && b.active && b.enabled && l.hasChunkAt(b.getBlockPos());
    }

    /**
     * True when the entity stands inside a teleport-blocking barrier in its current level, or when
     * the target point lies inside one in the destination level, so both leaving and entering are
     * refused.
     */
    public static boolean blocksTeleport(Entity e, Level destination, Vec3 to) {
        if (e.level().isClientSide) return false;
        // Players not yet added to a level, or without a game mode, are never blocked.
        if (e instanceof ServerPlayer p && (!p.isAddedToLevel() || p.gameMode == null)) return false;
        for (BarrierEntity b : LOADED)
            if ((b.flags & 8) != 0 && ((valid(b, e.level()) && b.inside(e.position())) || (valid(b, destination) && b.inside(to))))
                return true;
        return false;
    }

    public static boolean crossing(BarrierEntity b, Vec3 start, Vec3 end) {
        // Anything already inside is never treated as crossing, so movement and shots from within
        // pass out freely.
        if (b.inside(start)) return false;
        Vec3 delta = end.subtract(start);
        // t projects the barrier centre onto the segment and is clamped to its ends; a near-zero
        // move tests only the start. Example: start (0,0,0), end (10,0,0) and centre (5,3,0) give
        // 50/100 = 0.5, so the closest point (5,0,0) is tested.
        double t = delta.lengthSqr() < 1.0E-12D ? 0.0D : Math.clamp(b.center().subtract(start).dot(delta) / delta.lengthSqr(), 0.0D, 1.0D);
        return b.inside(start.add(delta.scale(t)));
    }

    private static boolean enemy(Entity e, BarrierEntity b) {
        // Riding a mount does not hide a hostile player inside the vehicle.
        for (Entity rider : e.getPassengers()) if (enemy(rider, b)) return true;
        if (e instanceof ServerPlayer p && (p.gameMode == null || !p.isAddedToLevel())) return false;
        // Spectators and the owner are never enemies.
        if (e.isSpectator() || e.getUUID().equals(b.owner)) return false;
        // Players need flag bit 4. Other entities need bit 2 and must also be a monster, an
        // AstaEntity, a mob whose target stands inside the barrier, or of an entity type whose
        // name contains bandit.
        return e instanceof Player ? (b.flags & 4) != 0 : (b.flags & 2) != 0 && (e instanceof Enemy || e instanceof AstaEntity
                || e instanceof Mob m && m.getTarget() != null && b.inside(m.getTarget().position())
                || e.getType().toString().contains("bandit"));
    }

    /** Stops an enemy's movement entirely if it would cross into a barrier. */
    public static Vec3 clip(Entity e, Vec3 movement) {
        if (e.level().isClientSide) return movement;
        // The whole movement vector is zeroed rather than shortened, so the entity stays where it
        // is, outside the shell.
        for (BarrierEntity b : LOADED)
            if (valid(b, e.level()) && enemy(e, b)
                    && crossing(b, e.position(), e.position().add(movement)))
                return Vec3.ZERO;
        return movement;
    }

    /**
     * Uses a default impact of 10.
     */
    public static boolean intercept(ServerLevel l, Vec3 from, Vec3 to, Runnable erase) { return intercept(l, from, to, 10F, erase); }

    /**
     * The first qualifying barrier absorbs the damage and erase runs once; the result tells
     * whether anything was intercepted.
     */
    public static boolean intercept(ServerLevel l, Vec3 from, Vec3 to, float damage, Runnable erase) {
        for (BarrierEntity b : LOADED) {
            if (valid(b, l) && (b.flags & 1) != 0 && crossing(b, from, to)) {
                b.absorb(damage);
                erase.run();
                return true;
            }
        }
        return false;
    }

    /** Lets a fully charged melee swing hit the nearest barrier shell within reach. */
    public static void strikeShell(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator() || player.getAttackStrengthScale(0F) < 0.9F
                || CloverBlackHoleServerHandler.isFrozen(player)
                || CloverDarkBindingServerHandler.isBound(player)) return;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        double reach = player.entityInteractionRange();
        // Blocks or entities in the line of sight shorten the reach, so a shell behind a wall
        // cannot be hit.
        HitResult obstruction = player.pick(reach, 1, false);
        if (obstruction.getType() != HitResult.Type.MISS)
            reach = eye.distanceTo(obstruction.getLocation());

        BarrierEntity nearest = null;
        for (BarrierEntity barrier : LOADED) {
            // Shells around the eye are skipped, so a player inside cannot strike the shell from
            // within.
            if (!valid(barrier, player.level()) || barrier.inside(eye)) continue;
            Vec3 offset = barrier.center().subtract(eye);
            double along = offset.dot(look);
            // Ray-sphere test with look as a unit vector: along is how far ahead the centre lies,
            // and distance is the near intersection. Example: eye at the origin, look (1,0,0),
            // centre (5,0,0) and radius 2 give along 5, discriminant 4 and distance 3.
            double discriminant = barrier.radius * barrier.radius - offset.lengthSqr() + along * along;
            if (along <= 0D || discriminant < 0D) continue;
            double distance = along - Math.sqrt(discriminant);
            if (distance >= 0D && distance <= reach) {
                nearest = barrier;
                // Because reach shrinks to each hit, a later barrier wins only if it is closer,
                // which leaves the nearest one.
                reach = distance;
            }
        }
        if (nearest != null) {
            nearest.absorb((float) player.getAttributeValue(Attributes.ATTACK_DAMAGE));
            // Resetting the cooldown keeps the same charged swing from striking again.
            player.resetAttackStrengthTicker();
        }
    }

    /** Damage a projectile deals to a barrier it hits; falls back to 10 when unknown. */
    public static float impactDamage(Entity e) {
        if (e instanceof LightlessSlashEntity slash) return slash.baseDamage() * slash.damageMultiplier();
        if (e instanceof DeathThrustEntity thrust) return 100F * thrust.damageMultiplier();
        if (e instanceof BlackBladeEntity blade) return blade.baseDamage() * blade.damageMultiplier();
        if (e instanceof AbstractArrow arrow) {
            // Arrow damage scales with speed. For example, base 2 at a speed of 3 gives ceil(6.0)
            // = 6.
            return (float) Math.ceil(arrow.getBaseDamage() * arrow.getDeltaMovement().length());
        }
        double damage = CloverKiProjectileDefense.damage(e);
        // Non-finite results such as NaN or infinity fall back to 10.
        return Double.isFinite(damage) ? (float) damage : 10F;
    }

    private static boolean spell(Entity e) {
        // Any of three tests qualifies; the class-name pattern needs one of the listed words and a
        // name ending in Entity.
        return CloverProjectileInteractions.projectile(e)
                || e instanceof Projectile
                || e.getClass().getSimpleName().matches(".*(Slash|Projectile|Stasis|Thrust|Tornado|WindBlade|Judgement|Harpe|Laevateinn|CrystalMarch|CrumblingOrb|WhiteHawk|BlackHole|BlackBlade).*Entity");
    }

    // Projectiles and spells crossing a barrier this tick are absorbed and removed.
    @SubscribeEvent
    public static void tick(EntityTickEvent.Pre event) {
        Entity e = event.getEntity();
        if (!(e.level() instanceof ServerLevel) || !spell(e)) return;
        // The segment runs from last tick's position to one step past the current one, so a fast
        // projectile cannot jump over a thin shell between ticks.
        Vec3 from = new Vec3(e.xo, e.yo, e.zo);
        Vec3 to = e.position().add(e.getDeltaMovement());
        for (BarrierEntity b : LOADED)
            if (valid(b, e.level()) && (b.flags & 1) != 0 && crossing(b, from, to)) {
                b.absorb(impactDamage(e));
                e.discard();
                // Cancelling skips the rest of this entity's tick after the discard.
                event.setCanceled(true);
                return;
            }
    }

    // Damage to an entity inside a barrier from a source outside it is absorbed by the barrier.
    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        Vec3 from = source.getSourcePosition();
        // Falls back to the attacker's position when the source has no position. Damage with
        // neither is never absorbed.
        if (from == null && source.getEntity() != null)
            from = source.getEntity().position();
        Entity caster = source.getEntity();
        if (from == null) return;
        // Damage is absorbed when the target is inside and either the hit comes from outside or
        // the attacking entity stands outside, so a projectile that is already inside still cannot
        // carry an outside shooter's damage through.
        for (BarrierEntity b : LOADED)
            if (valid(b, target.level()) && (b.flags & 1) != 0 && b.inside(target.position())
                    && (!b.inside(from) || caster != null && !b.inside(caster.position()))) {
                b.absorb(event.getAmount());
                event.setCanceled(true);
                return;
            }
    }

    @SubscribeEvent
    public static void teleport(EntityTeleportEvent e) {
        // The entity's current level serves as the destination level, since only target
        // coordinates are taken from the event.
        if (blocksTeleport(e.getEntity(), e.getEntity().level(), new Vec3(e.getTargetX(), e.getTargetY(), e.getTargetZ())))
            e.setCanceled(true);
    }

    /**
     * Emptied when the server stops, so a later server in the same process starts with no
     * barriers.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) { LOADED.clear(); }
}
