/*
 * Runs a shadow spell that pins a caster and every eligible hostile between it and its target in
 * place, then repeatedly drains the caster's health and deals the same amount to each captive.
 * Each active monument is a Tomb keyed by the caster's UUID in a static map: cast creates it, the
 * server tick and tickPlayer advance it, and clear removes it and tells nearby clients to drop it.
 * While a pulse is dealt, the static pulse and protectedCaster fields mark that hit so the
 * lowest-priority damage and death handlers can cap it and keep the caster alive. Entities are
 * re-pinned after their own ticks until the monument lands at age 100.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.LilithEntity;
import net.ixnetix.entity.NaamahEntity;
import net.ixnetix.entity.NachtFaustEntity;
import net.ixnetix.magic.CloverMagicBalance;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMonumentHandler {
    /**
     * PULSE_DAMAGE is the health the caster pays per pulse; MIN_HEALTH of 5 is the 2.5-heart floor
     * below which a monument can neither start nor continue.
     */
    public static final float PULSE_DAMAGE = 4.0F, MIN_HEALTH = 5.0F;
    private static final Map<UUID, Tomb> TOMBS = new HashMap<>();
    /**
     * Set only for the duration of a single hurt call so the damage handlers can recognise that
     * exact hit; null otherwise.
     */
    private static Pulse pulse;
    /**
     * Holds the caster only while a pulse is in progress, so any damage it takes then is capped
     * and its death cancelled.
     */
    private static LivingEntity protectedCaster;

    private record Hold(LivingEntity entity, Vec3 anchor) {
    }

    /**
     * cap is the ceiling for a captive hit; caster marks the caster's own payment, which is
     * instead limited to leave one health.
     */
    private record Pulse(LivingEntity victim, DamageSource source, float cap, boolean caster) {
    }

    private static final class Tomb {
        final LivingEntity caster;
        final ServerLevel level;
        final Vec3 a, center;
        final float radius;
        final long started;
        final Map<UUID, Hold> holds = new LinkedHashMap<>();
        boolean impacted;
        /**
         * Starts at 1 so the first pulse falls at age 20, where age / 10 first exceeds it.
         */
        int lastPulse = 1;
        float budget;

        Tomb(LivingEntity p, LivingEntity target) {
            caster = p;
            level = (ServerLevel) p.level();
            a = p.position();
            Vec3 b = target.position();
            // The centre sits midway between caster and target horizontally, just above the lower
            // of their two heights.
            center = new Vec3((a.x + b.x) / 2, Math.min(a.y, b.y) + 0.045, (a.z + b.z) / 2);
            // Half the larger horizontal gap plus 2, at least 3; a caster at x=0,z=0 and a target
            // at x=10,z=4 give 10 / 2 + 2 = 7.
            radius = (float) Math.max(3, Math.max(Math.abs(a.x - b.x), Math.abs(a.z - b.z)) / 2 + 2);
            started = level.getGameTime();
            // Total health the caster can spend on pulses without dropping below one point
            budget = Math.max(0, p.getHealth() - 1);
            holds.put(target.getUUID(), new Hold(target, b));
            // Capture every other hostile in the area between caster and target
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(center.x - radius, center.y - 3, center.z - radius, center.x + radius, center.y + 7, center.z + radius))) {
                // Players pick enemies and allies through the Nacht Devil rules; any other caster
                // is cast to NachtFaustEntity and uses its threat check and team alliance.
                // Entities already held by another live monument are skipped.
                if (e != target && (p instanceof ServerPlayer player ? CloverNachtDevilHandler.enemy(player, e)
                        : ((NachtFaustEntity) p).threat(e))
                        && e != p && !bound(e) && !e.isPassenger() && e.isAlive() && !e.isSpectator() && p.hasLineOfSight(e)
                        && !(p instanceof ServerPlayer player ? CloverNachtDevilHandler.ally(player, e) : p.isAlliedTo(e)))
                    holds.put(e.getUUID(), new Hold(e, e.position()));
            }
        }
    }

    /**
     * True for the caster or any captive of a monument that has not yet landed; landed monuments
     * no longer hold anyone.
     */
    public static boolean bound(Entity e) {
        return TOMBS.values().stream().anyMatch(t -> !t.impacted && (t.caster == e || t.holds.containsKey(e.getUUID())));
    }

    static boolean canDismiss(ServerPlayer player) {
        Tomb tomb = TOMBS.get(player.getUUID());
        return tomb != null && !tomb.impacted;
    }

    public static boolean cast(NachtFaustEntity caster, LivingEntity target) {
        // Rejects targets more than 20 blocks away (400 squared) or more than 3 blocks above or
        // below, and any caster that already owns a monument.
        if (caster.unionMask() != 12 || caster.getHealth() < MIN_HEALTH || bound(target)
            || target.isPassenger() || TOMBS.containsKey(caster.getUUID()) || caster.distanceToSqr(target) > 400
            || Math.abs(target.getY() - caster.getY()) > 3 || !caster.hasLineOfSight(target)) return false;
        Tomb tomb = new Tomb(caster, target);
        TOMBS.put(caster.getUUID(), tomb);
        sync(tomb, 0);
        return true;
    }

    public static void cast(ServerPlayer p) {
        // A monument that has already landed stays in the map until it ages out, so recasting in
        // that window does nothing.
        Tomb old = TOMBS.get(p.getUUID());
        if (old != null) {
            // Casting again while the monument is still active cancels it
            if (!old.impacted) {
                clear(old);
                p.displayClientMessage(Component.literal("Monument cancelled - all captives released"), true);
            }
            return;
        }
        int magic = CloverMagicData.findMagicType("shadow");
        if (p.getHealth() < MIN_HEALTH) {
            p.displayClientMessage(Component.literal("Monument requires at least 2.5 hearts"), true);
            return;
        }
        // Refuses silently while the player is held or busy with another shadow effect, or when
        // slot 7 cannot be charged.
        if (bound(p) || CloverShadowServerHandler.active(p) || CloverShadowCorridorHandler.casting(p)
                || CloverShadowRestraintHandler.restrained(p) || CloverDarkGardenHandler.captured(p)
                || !CloverMagicServerHandler.canChargeSpell(p, magic, 7, true, false)) return;
        LivingEntity target = CloverManaZoneProjectilePlacement.findLookedAtTarget(p, 20);
        if (!CloverShadowServerHandler.validTarget(p, target) || bound(target) || CloverNachtDevilHandler.ally(p, target)
                || target.isPassenger() || Math.abs(target.getY() - p.getY()) > 3 || !p.hasLineOfSight(target)) {
            p.displayClientMessage(Component.literal("Aim at a nearby target on the same floor"), true);
            return;
        }
        // Mana is spent only after every check has passed; the cooldown is then derived from a
        // base of 1200 ticks.
        if (!CloverMagicServerHandler.trySpendSpellMana(p, CloverProgressionData.spellManaCost(p, CloverMagicBalance.cost("shadow", 7)), "Monument of Atonement"))
            return;
        Tomb t = new Tomb(p, target);
        TOMBS.put(p.getUUID(), t);
        CloverMagicServerHandler.setSpellCooldown(p, magic, 7, CloverProgressionData.spellCooldownTicks(p, 1200));
        CloverMagicServerHandler.syncState(p);
        p.displayClientMessage(Component.literal("Monument: Use again to cancel. Repeated crushing shares your health cost; dispels when you cannot afford another pulse."), true);
        sync(t, 0);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        // Iterates a copy because tickTomb may remove the tomb from the map.
        for (Tomb t : List.copyOf(TOMBS.values())) tickTomb(t);
    }

    /**
     * An extra call in the same game tick only repeats pinning; pulses are gated by lastPulse, so
     * they do not double.
     */
    public static void tickPlayer(ServerPlayer p) {
        Tomb t = TOMBS.get(p.getUUID());
        if (t != null) tickTomb(t);
    }

    static boolean isCaptivePulse(LivingEntity victim, DamageSource source) {
        // Matches the source by object identity, so only the exact DamageSource built for that
        // captive hit counts.
        return pulse != null && !pulse.caster && pulse.victim == victim && pulse.source == source;
    }

    // Keeps the caster alive during a pulse and caps captive damage to what the caster paid
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void limitDamage(LivingDamageEvent.Pre e) {
        // Running at LOWEST priority means these caps apply after other listeners have changed the
        // amount.
        if (e.getEntity() == protectedCaster)
            e.setNewDamage(Math.min(e.getNewDamage(), Math.max(0, e.getEntity().getHealth() - 1)));
        Pulse p = pulse;
        // A captive is capped at what the caster actually paid; the caster's own pulse always
        // leaves at least one health.
        if (p != null && e.getEntity() == p.victim && e.getSource() == p.source)
            e.setNewDamage(Math.min(e.getNewDamage(), p.caster ? Math.max(0, e.getEntity().getHealth() - 1) : p.cap));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void protectCaster(LivingDeathEvent e) {
        if (e.getEntity() != protectedCaster) return;
        // Cancelling the death and setting health to 1 covers lethal damage that got past the cap
        // while the caster was protected.
        e.setCanceled(true);
        e.getEntity().setHealth(1);
    }

    private static void hurt(LivingEntity e, DamageSource source, float amount, boolean caster) {
        pulse = new Pulse(e, source, amount, caster);
        try {
            // Clearing invulnerableTime lets the pulse land even if the entity was hit moments
            // earlier.
            e.invulnerableTime = 0;
            e.hurt(source, amount);
        } finally {
            // Cleared in finally so a throwing hurt call cannot leave a stale marker that would
            // cap later, unrelated damage.
            pulse = null;
        }
    }

    private static void tickTomb(Tomb t) {
        long age = t.level.getGameTime() - t.started;
        // After 200 ticks any monument ends; before landing it also ends at once if the caster
        // dies, leaves the level or turns spectator.
        if (age >= 200 || !t.impacted && (!t.caster.isAlive() || t.caster.isRemoved() || t.caster.level() != t.level || t.caster.isSpectator())) {
            clear(t);
            return;
        }
        // Assuming each pulse costs the full 4, a caster at 20 health starts with budget 19 and
        // can pay four pulses (19, 15, 11, 7) before 3 remains and the spell dispels.
        if (!t.impacted && (t.caster.getHealth() < MIN_HEALTH || t.budget < 4)) {
            dispel(t);
            return;
        }
        t.holds.values().removeIf(hold -> !hold.entity.isAlive() || hold.entity.isRemoved()
                || hold.entity.level() != t.level || hold.entity.isSpectator());
        // From age 14, a held Lilith or Naamah may break the monument, which releases everyone at
        // once.
        if (!t.impacted && age >= 14)
            for (Hold hold : t.holds.values())
                if (hold.entity instanceof LilithEntity lilith && lilith.breakMonument(t.caster)
                        || hold.entity instanceof NaamahEntity naamah && naamah.breakMonument(t.caster)) {
                    clear(t);
                    return;
                }
        if (!t.impacted) {
            pin(t.caster, t.a);
            for (Hold h : t.holds.values()) pin(h.entity, h.anchor);
            // One pulse every 10 ticks between ticks 20 and 100
            if (age >= 20 && age <= 100 && age / 10 > t.lastPulse) {
                t.lastPulse = (int) (age / 10);
                float amount = PULSE_DAMAGE;
                // No pulse is taken when no captives remain, so the caster pays nothing for an
                // empty monument.
                if (amount > 0 && !t.holds.isEmpty()) {
                    protectedCaster = t.caster;
                    try {
                        float before = t.caster.getHealth();
                        hurt(t.caster, t.level.damageSources().magic(), amount, true);
                        // Captives take exactly the health the caster actually lost
                        float paid = Math.min(amount, Math.max(0, before - t.caster.getHealth()));
                        t.budget -= paid;
                        if (paid > 0) {
                            // Each captive takes the full paid amount, not a share, sourced to the
                            // caster as indirect magic.
                            for (Hold h : List.copyOf(t.holds.values()))
                                hurt(h.entity, t.level.damageSources().indirectMagic(t.caster, t.caster), paid, false);
                        }
                    } finally {
                        protectedCaster = null;
                    }
                    // Checked again right after paying so a spent caster dispels before the next
                    // pulse window.
                    if (t.caster.getHealth() < MIN_HEALTH || t.budget < 4) {
                        dispel(t);
                        return;
                    }
                }
            }
            // Landing at age 100 stops pinning and pulses; the tomb then lingers only for client
            // syncing until age 200.
            if (age >= 100) {
                t.impacted = true;
                t.level.playSound(null, t.center.x, t.center.y, t.center.z, SoundEvents.IRON_GOLEM_DEATH,
                        SoundSource.PLAYERS, 2, 0.55F);
            }
        }
        // Clients get a state update every 4 ticks carrying the elapsed age.
        if (age % 4 == 0) sync(t, 0);
    }

    private static void pin(LivingEntity e, Vec3 at) {
        e.setDeltaMovement(Vec3.ZERO);
        e.fallDistance = 0;
        // Teleports only when drift exceeds 0.01 blocks (0.0001 squared); players use the
        // server-player teleport so their client follows and keeps its rotation.
        if (e.position().distanceToSqr(at) > 0.0001) {
            if (e instanceof ServerPlayer p) p.teleportTo(p.serverLevel(), at.x, at.y, at.z, p.getYRot(), p.getXRot());
            else e.teleportTo(at.x, at.y, at.z);
        }
        // hurtMarked sends the zeroed velocity to clients; stopping navigation keeps mobs from
        // walking off the anchor again.
        e.hurtMarked = true;
        if (e instanceof Mob m) m.getNavigation().stop();
    }

    @SubscribeEvent
    public static void entityTick(EntityTickEvent.Post e) {
        if (e.getEntity().level().isClientSide) return;
        for (Tomb t : TOMBS.values()) {
            if (t.impacted) continue;
            // Re-pins right after each entity's own server tick, undoing any movement it made
            // during that tick.
            if (t.caster == e.getEntity()) pin(t.caster, t.a);
            Hold h = t.holds.get(e.getEntity().getUUID());
            if (h != null) pin(h.entity, h.anchor);
        }
    }

    /**
     * kind 0 is a live update and -1 tells clients within 128 blocks to remove the monument.
     */
    private static void sync(Tomb t, int kind) {
        PacketDistributor.sendToPlayersNear(t.level, null, t.center.x, t.center.y, t.center.z, 128,
                new CloverMonumentStatePayload(t.caster.getUUID(), kind, t.level.dimension().location().toString(),
                        t.center.x, t.center.y, t.center.z, t.radius, (int) (t.level.getGameTime() - t.started)));
    }

    private static void dispel(Tomb t) {
        if (t.caster instanceof ServerPlayer player)
            player.displayClientMessage(Component.literal("Monument dispelled - not enough health for another pulse"), true);
        clear(t);
    }

    private static void clear(Tomb t) {
        TOMBS.remove(t.caster.getUUID());
        sync(t, -1);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        for (Tomb t : List.copyOf(TOMBS.values())) {
            // A copy is needed because clear removes from the map; a departing captive is simply
            // dropped from its monument.
            if (t.caster == e.getEntity()) clear(t);
            else t.holds.remove(e.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // Resets static state so a later server start in the same process begins with no
        // monuments.
        TOMBS.clear();
    }
}
