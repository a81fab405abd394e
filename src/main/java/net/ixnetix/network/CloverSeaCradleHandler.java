/*
 * Spawns and runs a rideable cradle entity for a mob or player caster, and keeps a static
 * registry, ACTIVE, mapping each owner's UUID to their latest cradle. The cast checks refuse a new
 * cradle while the owner's registered one is still live. Every tick is routed by the first
 * passenger: mob owners steer toward their target, players steer themselves, and both paths
 * destroy hostile projectiles about to enter, charging the cradle through absorb. Rider damage,
 * beam interception and strike also draw on absorb. finish is the shared teardown that splashes,
 * unregisters, ejects and discards the cradle.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.SeaDragonsCradleEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSeaCradleHandler {
    /**
     * Base lifetime in ticks handed to CloverRuneEntity.duration for player cradles; mob cradles
     * stop at a fixed 160 ticks instead.
     */
    public static final int DURATION = 600;
    /**
     * Static and shared across all levels; an entry leaves only through finish (and only if it
     * still maps to that cradle) or when the server stops, so lookups must also treat removed
     * entities as absent.
     */
    private static final Map<UUID, SeaDragonsCradleEntity> ACTIVE = new HashMap<>();

    public static boolean canCastMob(Mob owner, float output) {
        // The clear-space box is 2r wide and h tall, starting 0.05 above the feet; with output 1,
        // r is 3 and h is 5.16, giving a 6 by 5.16 by 6 box.
        double r = 3 * output, h = r * 1.72;
        AABB box = new AABB(owner.getX() - r, owner.getY() + .05, owner.getZ() - r, owner.getX() + r, owner.getY() + h + .05, owner.getZ() + r);
        return !owner.isPassenger() && (ACTIVE.get(owner.getUUID()) == null || ACTIVE.get(owner.getUUID()).isRemoved()) && owner.level().noCollision(owner, box) && owner.level().getWorldBorder().isWithinBounds(box);
    }

    public static SeaDragonsCradleEntity castMob(Mob owner) {
        // Mob cradles are always checked and configured at output 1.
        if (!(owner.level() instanceof ServerLevel level) || !canCastMob(owner, 1f)) return null;
        SeaDragonsCradleEntity cradle = (SeaDragonsCradleEntity) ((EntityType) IxnetixModEntities.SEA_DRAGONS_CRADLE.get()).create(level);
        if (cradle == null) return null;
        cradle.configure(owner, 1f, 1f);
        cradle.setPos(owner.position().add(0, .05, 0));
        level.addFreshEntity(cradle);
        // Registered before mounting so that finish on the failure path finds and removes the
        // matching entry.
        ACTIVE.put(owner.getUUID(), cradle);
        if (!owner.startRiding(cradle, true)) { finish(cradle); return null; }
        // Snaps the rider into the seat immediately instead of waiting for the next tick.
        cradle.positionRider(owner);
        return cradle;
    }

    private static void tickMob(SeaDragonsCradleEntity cradle, Mob owner) {
        // Ends when the owner dies, loses AI, no longer matches the cradle's owner id, is
        // restrained, or after 160 ticks.
        if (!owner.isAlive() || owner.isRemoved() || owner.isNoAi() || !owner.getUUID().equals(cradle.ownerId()) || cradle.tickCount >= 160 || CloverRestraintGate.blocked(owner)) {
            finish(cradle);
            return;
        }
        LivingEntity target = owner.getTarget();
        if (target == null || !target.isAlive()) {
            finish(cradle);
            return;
        }
        Vec3 delta = target.position().subtract(owner.position());
        // Yaw uses atan2(-dx, dz) and pitch is negated and clamped to ±35 degrees; a target 10
        // blocks up at 10 blocks horizontal gives -45, clamped to -35.
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        float pitch = (float) Math.clamp(-Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance())), -35.0, 35.0);
        // Distances are squared: under 64 (closer than 8 blocks) backs away at -0.7, over 324
        // (beyond 18 blocks) closes in at 0.7, otherwise holds.
        cradle.controls(.25f, owner.distanceToSqr(target) < 64 ? -.7f : owner.distanceToSqr(target) > 324 ? .7f : 0, false, false, yaw, pitch);
        cradle.moveControlled();
        for (Projectile q : cradle.level().getEntitiesOfClass(Projectile.class, cradle.getBoundingBox().inflate(8),
                q -> !q.isRemoved() && !CloverBlackCrescentHandler.friendly(owner, q.getOwner()))) {
            // Only projectiles outside the box whose next-tick segment enters it count; ones
            // already inside are ignored, and each caught one costs 12.
            if (!cradle.getBoundingBox().contains(q.position()) && cradle.getBoundingBox().clip(q.position(), q.position().add(q.getDeltaMovement())).isPresent()) {
                q.discard(); cradle.absorb(12);
                // absorb can break the cradle, so iteration stops once it is removed.
                if (cradle.isRemoved()) return;
            }
        }
    }

    public static boolean matches(int magic, int spell) { return "water_noelle".equals(CloverMagicData.magicId(magic)) && spell == 2; }

    /**
     * Returns null both when no cradle is registered and when the registered one was removed.
     */
    public static SeaDragonsCradleEntity active(ServerPlayer player) {
        SeaDragonsCradleEntity e = ACTIVE.get(player.getUUID());
        return e == null || e.isRemoved() ? null : e;
    }

    public static boolean prepare(ServerPlayer player, float output) {
        // Output is clamped to 1..5 and multiplied by the rune scale; output 2 at scale 1 gives r
        // = 6 and h = 10.32.
        double r = 3 * Math.clamp(output, 1f, 5f) * new CloverRuneSpell(player).scale(), h = r * 1.72;
        AABB box = new AABB(player.getX() - r, player.getY() + .05, player.getZ() - r, player.getX() + r, player.getY() + h + .05, player.getZ() + r);
        boolean ok = !player.isPassenger() && active(player) == null && player.level().noCollision(player, box) && player.level().getWorldBorder().isWithinBounds(box);
        // Passing true shows the message on the action bar instead of chat.
        if (!ok) player.displayClientMessage(Component.literal("Cradle needs clear space around and above you"), true);
        return ok;
    }

    /**
     * Does not recheck space or an existing cradle; prepare performs those checks.
     */
    public static SeaDragonsCradleEntity cast(ServerPlayer player, float power, float output) {
        SeaDragonsCradleEntity e = (SeaDragonsCradleEntity) ((EntityType) IxnetixModEntities.SEA_DRAGONS_CRADLE.get()).create(player.level());
        if (e == null) return null;
        // Output is scaled by the same rune factor prepare used for its box.
        e.configure(player, power, output * new CloverRuneSpell(player).scale());
        e.setPos(player.position().add(0, .05, 0));
        player.serverLevel().addFreshEntity(e);
        ACTIVE.put(player.getUUID(), e);
        if (!player.startRiding(e, true)) { finish(e); return null; }
        e.positionRider(player);
        player.displayClientMessage(Component.literal("Cradle: WASD steer, look down + W to descend, Space rise, Ctrl boost, Shift leave"), true);
        return e;
    }

    /**
     * Boarding needs a player-owned cradle under 8 passengers, the boarder within radius + 4
     * blocks, and either the owner or an ally of the owner.
     */
    public static boolean canBoard(SeaDragonsCradleEntity e, Player player) {
        Entity owner = e.getFirstPassenger();
        return owner instanceof Player && e.getPassengers().size() < 8 && !player.isPassenger() && !player.isSpectator()
                && player.distanceToSqr(e) <= Math.pow(e.radius() + 4, 2) && (player == owner || owner.isAlliedTo(player));
    }

    public static void tick(SeaDragonsCradleEntity e) {
        Entity owner = e.getFirstPassenger();
        if (owner instanceof Mob mob) { tickMob(e, mob); return; }
        // Player cradles end on the same kinds of conditions as mob ones, plus leaving the seat,
        // running out of duration, or being bound, frozen or paralyzed.
        if (!(owner instanceof ServerPlayer player) || !player.getUUID().equals(e.ownerId()) || !player.isAlive() || player.getVehicle() != e || e.tickCount >= CloverRuneEntity.duration(e, DURATION)
                || CloverDarkBindingServerHandler.isBound(player) || CloverBlackHoleServerHandler.isFrozen(player) || CloverNachtDevilHandler.paralyzed(player)) { finish(e); return; }
        e.moveControlled();
        // Hostile projectiles about to cross into the cradle are destroyed and their hit taken by the cradle
        for (Projectile q : e.level().getEntitiesOfClass(Projectile.class, e.getBoundingBox().inflate(8), q -> !q.isRemoved() && !CloverBlackCrescentHandler.friendly(player, q.getOwner()))) {
            Vec3 a = q.position(), b = a.add(q.getDeltaMovement());
            if (!e.getBoundingBox().contains(a) && e.getBoundingBox().clip(a, b).isPresent()) {
                q.discard(); e.absorb(12);
                if (e.isRemoved()) return;
            }
        }
    }

    public static void splash(SeaDragonsCradleEntity e) {
        // Emits 22 splash particles at the cradle's center, spread in proportion to its radius.
        if (e.level() instanceof ServerLevel l)
            l.sendParticles(ParticleTypes.SPLASH, e.getX(), e.center().y, e.getZ(), 22, e.radius() * .65, e.radius() * .6, e.radius() * .65, .18);
    }

    public static void finish(SeaDragonsCradleEntity e) {
        // Makes teardown idempotent, since it is reached from ticks, failed casts and other paths.
        if (e.isRemoved()) return;
        splash(e);
        // The two-argument remove leaves a newer cradle registered for the same owner untouched.
        ACTIVE.remove(e.ownerId(), e);
        e.ejectPassengers();
        e.discard();
    }

    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        // Applies only to entities riding a cradle; damage that bypasses invulnerability passes
        // through unchanged.
        if (!(event.getEntity().getVehicle() instanceof SeaDragonsCradleEntity e) || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        if (event.getSource().is(DamageTypes.DROWN) || event.getSource().is(DamageTypes.FALL)) { event.setCanceled(true); return; }
        Vec3 origin = event.getSource().getSourcePosition();
        // Damage with no source position, or coming from inside the cradle, is not absorbed.
        if (origin == null || e.getBoundingBox().contains(origin)) return;
        float spent = e.absorb(event.getAmount());
        // spent is what absorb took; with 10 incoming and 4 spent the rider takes 6, and with 10
        // spent the event is cancelled.
        if (spent >= event.getAmount()) event.setCanceled(true); else event.setAmount(event.getAmount() - spent);
    }

    /**
     * maxDistance is compared against squared distances and tightened after each hit, so only the
     * nearest crossed cradle absorbs the damage; the hit point is returned, or null if none.
     */
    public static Vec3 intercept(ServerLevel level, Entity caster, Vec3 a, Vec3 b, float damage, double maxDistance) {
        SeaDragonsCradleEntity nearest = null;
        Vec3 point = null;
        for (SeaDragonsCradleEntity e : List.copyOf(ACTIVE.values())) {
            // Skips cradles in other levels, removed ones, ones the ray starts inside, and the
            // caster's own.
            if (e.level() != level || e.isRemoved() || e.getBoundingBox().contains(a) || e.getPassengers().contains(caster)) continue;
            var hit = e.getBoundingBox().clip(a, b);
            if (hit.isPresent() && a.distanceToSqr(hit.get()) < maxDistance) { nearest = e; point = hit.get(); maxDistance = a.distanceToSqr(point); }
        }
        if (nearest != null) nearest.absorb(damage);
        return point;
    }

    /**
     * Reports every cradle the segment crosses as a barrier with its owner, entry point and
     * current health, without charging any of them.
     */
    public static List<CloverScutumServerHandler.AntiMagicBarrier> barriers(Entity caster, Vec3 a, Vec3 b) {
        var out = new ArrayList<CloverScutumServerHandler.AntiMagicBarrier>();
        for (SeaDragonsCradleEntity e : ACTIVE.values()) {
            if (e.isRemoved() || e.level() != caster.level() || e.getPassengers().contains(caster) || e.getBoundingBox().contains(a)) continue;
            var hit = e.getBoundingBox().clip(a, b);
            if (hit.isPresent()) out.add(new CloverScutumServerHandler.AntiMagicBarrier(e.ownerId(), hit.get(), e.getHealth(), false, false, true));
        }
        return out;
    }

    public static float strike(UUID owner, float amount) {
        // No removed check here, so a stale entry still receives the absorb call.
        SeaDragonsCradleEntity e = ACTIVE.get(owner);
        return e == null ? 0f : e.absorb(amount);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) { ACTIVE.clear(); }
}
