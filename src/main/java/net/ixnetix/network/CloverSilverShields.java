/*
 * Keeps a four-faced silver shield around each caster on the server, held in one static map keyed
 * by owner UUID, and uses it to absorb projectiles and incoming damage. cast replaces any existing
 * guard and broadcasts its faces. The server tick re-broadcasts valid guards every second tick and
 * dismisses invalid ones. The entity-tick and damage listeners trace a segment through contact,
 * and strike drains the guard's reserve, dismissing it at zero or below. hurtPiercing raises a
 * thread-local flag that makes the damage listener ignore that one hit.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.NozelSilvaEntity;
import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSilverShields {
    /**
     * At most one guard per owner UUID, because cast dismisses the previous guard before
     * inserting. Cleared on server stop.
     */
    private static final Map<UUID, Guard> ACTIVE = new HashMap<>();
    /**
     * Read by the damage listener; while true, damage is applied without shield absorption.
     */
    private static final ThreadLocal<Boolean> PIERCING = ThreadLocal.withInitial(() -> false);

    /** Deals damage that passes through active shields instead of being absorbed by them. */
    public static boolean hurtPiercing(LivingEntity target, DamageSource source, float amount) {
        // The previous value is restored afterwards, so a nested piercing call does not clear the
        // flag for the outer one. remove() returns the flag to its initial false.
        boolean previous = PIERCING.get();
        PIERCING.set(true);
        try {
            return target.hurt(source, amount);
        } finally {
            if (previous) PIERCING.set(true); else PIERCING.remove();
        }
    }

    private static final class Guard {
        final LivingEntity owner;
        final ServerLevel level;
        /**
         * Game time at cast, used for the 160-tick lifetime and for the parity of re-broadcasts.
         */
        final long start;
        float reserve;
        final float size;
        final UUID[] ids;

        Guard(LivingEntity p, float output) {
            owner = p;
            level = (ServerLevel) p.level();
            start = level.getGameTime();
            // Output is clamped to 1..5, square-rooted and capped at 1.5. For example, output 1
            // gives 1.0 and output 4 gives 2.0, capped to 1.5.
            size = (float) Math.min(1.5, Math.sqrt(Math.clamp(output, 1F, 5F)));
            // Only players have a progression level; every other owner counts as level 1.
            int level = p instanceof ServerPlayer caster ? CloverSpellProgressionData.level(caster, "Silver Shields") : 1;
            // Each level above 1 adds 3%. For example, level 11 with output 4 gives 120 × 1.3 × 2
            // = 312.
            reserve = 120F * (1F + 0.03F * (level - 1)) * (float) Math.sqrt(Math.clamp(output, 1F, 5F));
            // One id per face, with the first reusing the owner UUID. Sending the same ids each
            // time lets state 1 in send refer to the faces already shown.
            ids = new UUID[]{p.getUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()};
        }

        /**
         * A guard lasts under 160 ticks and requires a live, connected, non-spectator owner in the
         * original level, not restrained. The owner must be a NozelSilvaEntity or a player whose
         * active magic is mercury.
         */
        boolean valid() {
            return owner.isAlive() && (!(owner instanceof ServerPlayer p) || !p.hasDisconnected())
                    && !owner.isSpectator() && owner.level() == level && level.getGameTime() - start < 160
                    && (owner instanceof NozelSilvaEntity
                    || owner instanceof ServerPlayer p
                    && "mercury".equals(CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(p))))
                    && !CloverRestraintGate.blocked(owner);
        }
        /**
         * Pitch 0 with yaw stepped by 90° gives four horizontal normals at right angles around the
         * owner.
         */
        Vec3 normal(int i) { return Vec3.directionFromRotation(0, owner.getYRot() + 90 * i); }
        Vec3 center(int i) {
            // Each face sits 1.25 above the owner's feet and 2.2 out along its normal.
            return owner.position().add(0, 1.25, 0).add(normal(i).scale(2.20));
        }
    }

    public record Contact(UUID owner, Vec3 point) {}

    public static boolean matches(int magic, int spell) {
        return "mercury".equals(CloverMagicData.magicId(magic))
                && "Silver Shields".equals(CloverMagicData.spellName(magic, spell));
    }

    public static boolean active(LivingEntity p) {
        Guard g = ACTIVE.get(p.getUUID()); return g != null && g.valid();
    }
    public static float guard(LivingEntity p) {
        Guard g = ACTIVE.get(p.getUUID()); return g == null ? 0F : g.reserve;
    }

    public static void cast(LivingEntity p, float output) {
        // Dismissing first makes the old faces get their removal packet before the new faces
        // appear.
        dismiss(p);
        Guard g = new Guard(p, output); ACTIVE.put(p.getUUID(), g); send(g, 0);
    }
    public static boolean dismiss(LivingEntity p) {
        Guard g = ACTIVE.remove(p.getUUID()); if (g == null) return false; send(g, 1); return true;
    }
    private static void send(Guard g, int state) {
        for (int i = 0; i < 4; i++) {
            Vec3 at = g.center(i);
            PacketDistributor.sendToPlayersNear(g.level, null, at.x, at.y, at.z, 128,
                    new CloverSilverRainPayload(g.ids[i], at, at, g.size, state, g.normal(i), 9));
        }
    }

    private static boolean bypass(Entity e) {
        return "anti_magic".equals(CloverSlashAdaptation.attribute(e))
                || e != null && CloverProjectileInteractions.exempt(e);
    }

    /**
     * Intersects the segment with the face's plane, then tests the point against a shield outline
     * in face coordinates scaled by size. Radius widens every bound.
     */
    private static Vec3 intersection(Guard g, int index, Vec3 from, Vec3 to, double radius) {
        Vec3 n = g.normal(index), c = g.center(index), delta = to.subtract(from);
        double denom = delta.dot(n);
        // A segment parallel to the plane never crosses it.
        if (Math.abs(denom) < 1E-9) return null;
        double t = c.subtract(from).dot(n) / denom;
        // t outside 0..1 means the plane is crossed beyond either end of the segment.
        if (t < 0 || t > 1) return null;
        Vec3 at = from.lerp(to, t), q = at.subtract(c);
        // x is the horizontal distance along the face, measured on the tangent perpendicular to
        // the normal.
        double y = q.y / g.size, x = Math.abs(q.dot(new Vec3(n.z, 0, -n.x))) / g.size;
        // The half-width is 0.88 above centre and narrows linearly to 0 at y = -1.25. For example,
        // y = -0.625 gives a half-width of 0.44.
        double width = y < 0 ? 0.88 * (y + 1.25) / 1.25 : 0.88;
        return y >= -1.25 - radius / g.size && y <= 1 + radius / g.size
                && x <= Math.max(0, width) + radius / g.size ? at : null;
    }

    public static Contact contact(ServerLevel level, Entity caster, Vec3 from, Vec3 to, double maxDistance) {
        return contact(level, caster, from, to, maxDistance, 0);
    }

    /** Finds the nearest shield face crossed by the segment from {@code from} to {@code to}, or null. */
    public static Contact contact(ServerLevel level, Entity caster, Vec3 from, Vec3 to, double maxDistance, double radius) {
        if (bypass(caster)) return null;
        Contact found = null;
        for (Guard g : ACTIVE.values()) {
            // Skips guards in other levels, invalid guards, and guards whose owner is friendly to
            // the caster.
            if (g.level != level || !g.valid() || caster != null && CloverProjectileInteractions.friendly(g.owner, caster.getUUID())) continue;
            for (int i = 0; i < 4; i++) {
                Vec3 at = intersection(g, i, from, to, radius);
                // maxDistance is compared with squared distances and then replaced by the best
                // hit's squared distance, so the nearest face wins.
                if (at == null || from.distanceToSqr(at) >= maxDistance) continue;
                // A face only counts if no block collider lies between the start and the hit
                // point.
                if (level.clip(new ClipContext(from, at, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, g.owner)).getType() == HitResult.Type.MISS) {
                    found = new Contact(g.owner.getUUID(), at); maxDistance = from.distanceToSqr(at);
                }
            }
        }
        return found;
    }

    public static void strike(Contact hit, float amount) {
        Guard g = ACTIVE.get(hit.owner);
        // Non-finite or non-positive amounts leave the reserve untouched.
        if (g == null || !Float.isFinite(amount) || amount <= 0) return;
        if (g.owner instanceof ServerPlayer p) {
            // Experience is capped at the remaining reserve, so overflow damage earns nothing.
            CloverSpellProgressionData.addDefenseXp(p, "Silver Shields", Math.min(g.reserve, amount));
        }
        g.reserve -= amount;
        g.level.playSound(null, BlockPos.containing(hit.point), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.9F, 1.35F);
        // The reserve may go negative; reaching zero or below removes the guard and its faces.
        if (g.reserve <= 0) dismiss(g.owner);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        // Iterates over a copy because dismiss removes entries from ACTIVE.
        for (Guard g : List.copyOf(ACTIVE.values())) {
            if (!g.valid()) dismiss(g.owner);
            else if ((g.level.getGameTime() - g.start) % 2 == 0) send(g, 0);
        }
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void projectile(EntityTickEvent.Pre event) {
        // Cancelling the tick stops the discarded projectile from running its own tick logic.
        if (interceptEntity(event.getEntity())) event.setCanceled(true);
    }

    private static boolean interceptEntity(Entity e) {
        if (!(e.level() instanceof ServerLevel level) || ACTIVE.isEmpty()
                || !CloverProjectileInteractions.projectile(e) || bypass(e)
                || CloverProjectileInteractions.held(e.getUUID())
                || CloverChronoStasisGrigoraServerHandler.frozen(e)) return false;
        UUID owner = CloverProjectileInteractions.owner(e);
        Entity caster = owner == null ? null : level.getEntity(owner);
        // On the first tick there is no previous position, so the segment starts at the current
        // position.
        Vec3 from = e.tickCount > 0 ? new Vec3(e.xo, e.yo, e.zo) : e.position();
        Vec3 to = e.position().add(e.getDeltaMovement());
        // Reflectable spells are traced one step on each side of their head instead of by motion.
        if (TrapSpellEntity.isReflectableSpell(e)) {
            Vec3 head = TrapSpellEntity.reflectableSpellHead(e), step = TrapSpellEntity.reflectableSpellDirection(e)
                    .scale(TrapSpellEntity.reflectableSpellSpeed(e));
            from = head.subtract(step); to = head.add(step);
        }
        Contact hit = contact(level, caster, from, to, Double.MAX_VALUE);
        if (hit == null) return false;
        // Arrows deal base damage times speed, minimum 4; other projectiles deal 16. For example,
        // base 2 at speed 3 gives 6.
        float damage = e instanceof AbstractArrow arrow
                ? (float) Math.max(4, arrow.getBaseDamage() * e.getDeltaMovement().length()) : 16F;
        strike(hit, damage); e.discard(); return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingIncomingDamageEvent event) {
        // Hits from hurtPiercing, cancelled events and client levels pass through.
        if (PIERCING.get() || event.isCanceled() || !(event.getEntity().level() instanceof ServerLevel level) || ACTIVE.isEmpty()) return;
        DamageSource source = event.getSource();
        Entity caster = source.getEntity(), direct = source.getDirectEntity();
        // Damage with no entity source, from bypassing entities, or tagged to bypass
        // invulnerability is not absorbed.
        if (caster == null && direct == null
                || bypass(caster) || bypass(direct) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // The segment starts at a living attacker's eyes, else at the direct entity, else at the
        // source position. If none exists, the hit is left alone.
        Vec3 from = direct instanceof LivingEntity living ? living.getEyePosition() : direct != null ? direct.position() : source.getSourcePosition();
        if (from == null) return;
        Contact hit = contact(level, caster, from, event.getEntity().getBoundingBox().getCenter(), Double.MAX_VALUE);
        if (hit == null) return;
        Guard g = ACTIVE.get(hit.owner);
        // A crossed shield only absorbs the hit when the victim is its owner or friendly to its
        // owner.
        if (g == null || event.getEntity() != g.owner && !CloverBlackCrescentHandler.friendly(g.owner, event.getEntity())) return;
        strike(hit, event.getAmount()); event.setCanceled(true);
        // The projectile that carried the absorbed hit is removed.
        if (direct != null && direct != caster && CloverProjectileInteractions.projectile(direct)) direct.discard();
    }

    @SubscribeEvent public static void stop(ServerStoppedEvent e) { ACTIVE.clear(); }
}
