/*
 * Tracks a shared state carried by the ANTI_MAGIC effect and lets spells cast under it be bound,
 * empowered and set against each other. The begin method opens a thread-local cast scope and close
 * ends it. While it is open, spellId and every ixnetix entity joining the caster's level bind
 * their ids to the caster, and success spends one charge and empowers those ids. Moving spells
 * report each tick's segment through step, where infused flights erase weaker enemy flights, and
 * empowered projectiles sweep enemy projectiles as they tick. Static maps keyed by spell or entity
 * UUID hold these bindings and are pruned on server ticks, when an entity leaves a level and when
 * the server stops, while CloverSharedInkState packets keep clients informed.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSharedCast implements AutoCloseable {
    /**
     * Innermost open cast on the current thread; each constructor pushes onto it and close
     * restores the enclosing cast, so casts can nest.
     */
    private static final ThreadLocal<CloverSharedCast> CURRENT = new ThreadLocal<>();
    /**
     * Maps a spell or entity id to the UUID of the caster it was bound to; it is read when a
     * watcher starts tracking the entity and when the entity ticks.
     */
    private static final Map<UUID, UUID> SOURCES = new HashMap<>();
    /**
     * True while a shared cast is open on this thread, while a bound entity's server tick runs, or
     * inside particles for a shared owner.
     */
    public static boolean inkParticles() {
        return CURRENT.get() != null || PARTICLE_TICK.get() != null || Boolean.TRUE.equals(PARTICLE_SPELL.get());
    }
    private static final ThreadLocal<Boolean> PARTICLE_SPELL = new ThreadLocal<>();

    public static <T extends ParticleOptions> int particles(
            Entity owner, ServerLevel level, T particle, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        boolean tint = owner instanceof LivingEntity living && shared(living);
        if (!tint) return level.sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
        // The previous value is restored after the send rather than simply cleared, so nested
        // calls leave the outer flag intact.
        Boolean previous = PARTICLE_SPELL.get();
        PARTICLE_SPELL.set(true);
        try { return level.sendParticles(particle, x, y, z, count, dx, dy, dz, speed); }
        finally { if (previous == null) PARTICLE_SPELL.remove(); else PARTICLE_SPELL.set(previous); }
    }

    /**
     * Entity whose server tick is running and whose bound caster is still shared; entityTick sets
     * it and afterEntity clears it.
     */
    private static final ThreadLocal<Entity> PARTICLE_TICK = new ThreadLocal<>();
    /**
     * Maps an id to the game time at which its binding lapses; the periodic server tick purges
     * expired entries together with their SOURCES and EMPOWERED entries.
     */
    private static final Map<UUID, Long> EXPIRES = new HashMap<>();
    /**
     * Maps an id to the UUID of the player whose spent charge empowered it; empowered compares
     * this with the given owner, so an id counts only for that owner.
     */
    private static final Map<UUID, UUID> EMPOWERED = new HashMap<>();
    /**
     * One tick's swept segment of a moving spell: radius is the clamped width, strength is its
     * power, erase destroys the spell and tick is the game time of the report.
     */
    private record Flight(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 to, double radius, boolean infused, float strength, Runnable erase, long tick) {}
    /**
     * Holds the latest segment for each flight id; every check ignores entries older than one
     * tick, and the server tick prunes them.
     */
    private static final Map<UUID, Flight> FLIGHTS = new HashMap<>();
    /**
     * Persistent-data key that holds the game time until which regeneration is blocked.
     */
    private static final String BLOCK_REGEN = "ixnetix_infused_wound_until";

    private final ServerPlayer owner;
    private final int magic;
    private final int slot;
    private final boolean full;
    /**
     * Ids bound during this cast; success empowers all of them, and an empty list makes success
     * fire a hit-scan sweep instead.
     */
    private final List<UUID> ids = new ArrayList<>();
    private final CloverSharedCast previous;
    /**
     * Set once success has spent a charge, so ids bound later in the same cast are empowered at
     * once and a second success does nothing.
     */
    private boolean spent;

    /**
     * Pushes the new cast as the thread's current one, so close must run on the same thread to pop
     * it.
     */
    private CloverSharedCast(ServerPlayer owner, int magic, int slot, boolean full) {
        this.owner = owner;
        this.magic = magic; this.slot = slot; this.full = full;
        this.previous = CURRENT.get();
        CURRENT.set(this);
    }

    /**
     * Opens a cast only when the owner is in shared state; otherwise it returns null and nothing
     * gets bound.
     */
    public static CloverSharedCast begin(ServerPlayer owner, int magic, int slot, boolean full) {
        return shared(owner) ? new CloverSharedCast(owner, magic, slot, full) : null;
    }

    @Override
    public void close() {
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);
    }

    /**
     * Charges come from the ANTI_MAGIC amplifier: no effect or amplifier 0 gives -1 (not shared),
     * amplifier 1 gives 0, 2 gives 1, and 3 or more is capped at 2.
     */
    public static int charges(LivingEntity e) {
        MobEffectInstance status = e.getEffect(IxnetixModMobEffects.ANTI_MAGIC);
        return status != null && status.getAmplifier() >= 1 ? Math.min(2, status.getAmplifier() - 1) : -1;
    }

    public static boolean shared(LivingEntity e) {
        return charges(e) >= 0;
    }

    /**
     * True with the effect at amplifier 0 (charges -1) or at 2 and above, and false at amplifier
     * 1, where shared state has no charge left.
     */
    static boolean cannonReady(LivingEntity e) {
        return e.hasEffect(IxnetixModMobEffects.ANTI_MAGIC)
                && charges(e) != 0;
    }

    /**
     * Outside shared state, firing removes the whole effect; in shared state it only lowers the
     * amplifier by one.
     */
    static void spendCannon(LivingEntity e) {
        if (!shared(e)) {
            e.removeEffect(IxnetixModMobEffects.ANTI_MAGIC);
            return;
        }
        spend(e);
    }

    /**
     * Re-applies the effect one amplifier lower with the same remaining duration; forceAddEffect
     * replaces the current instance outright, which a normal add does not do for a lower
     * amplifier.
     */
    private static void spend(LivingEntity e) {
        MobEffectInstance old = e.getEffect(IxnetixModMobEffects.ANTI_MAGIC);
        // Does nothing at zero charges, so amplifier 1 is never lowered to 0 here.
        if (charges(e) <= 0) return;
        e.forceAddEffect(new MobEffectInstance(IxnetixModMobEffects.ANTI_MAGIC,
                old.getDuration(), old.getAmplifier() - 1, false, false, true), e);
    }

    /** Whether a chargeable, non-transformation spell counts as an attack; support magics and spells are excluded. */
    private static boolean offensive(int magic, int slot) {
        // A magic bullet counts even within the excluded magics; any other spell must pass the
        // magic-id list and then the spell-name list.
        return CloverMagicData.supportsSpellCharging(magic, slot)
                && !CloverMagicData.isTransformationSpellSlot(magic, slot)
                && (CloverMagicData.isMagicBullet(magic, slot) || switch (CloverMagicData.magicId(magic)) {
                    case "thread", "spatial", "sealing", "blood_witch_queen", "copy", "ash", "shadow", "smoke" -> false;
                    default -> switch (CloverMagicData.spellName(magic, slot)) {
                        case "Voodoo Shangrila", "Voodoo Kingdom", "Sea Dragon's Cradle",
                                "Sea Dragon's Nest", "Hydra's Regrowth", "Travelling Arrow",
                                "Light Sword Binding", "Conjunction", "Quartile Scutum", "Quintile: Atrum Scutum",
                                "Never-Never Land", "Black Neverland", "Time Reversal", "Chrono Stasis",
                                "Chrono Stasis Grigora", "Chrono Anastasis", "Silver Shields", "Base Run Gamble",
                                "Explosive Reheating", "Timed Explosion Scattershot" -> false;
                        default -> true;
                    };
                });
    }

    /**
     * Spends one charge for a completed full cast of an offensive spell, but only when the cast
     * matches the open cast's owner, magic and slot and has not already spent.
     */
    static void success(ServerPlayer p, int magic, int slot) {
        CloverSharedCast cast = CURRENT.get();
        if (cast == null || cast.owner != p || cast.magic != magic || cast.slot != slot
                || cast.spent || !cast.full || charges(p) < 1 || !offensive(magic, slot)) return;
        spend(p);
        cast.spent = true;
        for (UUID id : cast.ids) EMPOWERED.put(id, p.getUUID());
        // A cast that bound nothing is treated as hit-scan: it sweeps from the eyes along the look
        // direction for up to 24 blocks or to the first block hit, with width 0.75 and power 28
        // times the cast damage multiplier.
        if (cast.ids.isEmpty()) {
            Vec3 from = p.getEyePosition();
            Vec3 to = from.add(p.getLookAngle().scale(24.0));
            to = p.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p)).getLocation();
            sweep(p.serverLevel(), p, from, to, 0.75F, 28.0F * CloverMagicServerHandler.castDamageMultiplier(p, magic, slot, 1.0));
        }
    }

    /**
     * Gives a spell that has no entity a random id, which is bound to the open cast if there is
     * one.
     */
    public static UUID spellId() {
        UUID id = UUID.randomUUID();
        bind(id);
        return id;
    }

    /**
     * Records the caster and sets expiry to now plus the effect's remaining ticks (game time 1000
     * with 200 ticks left expires at 1200), adds the id to the cast, empowers it if the charge is
     * already spent, and tells every player in the dimension.
     */
    private static void bind(UUID id) {
        CloverSharedCast cast = CURRENT.get();
        if (cast == null) return;
        int duration = cast.owner.getEffect(IxnetixModMobEffects.ANTI_MAGIC).getDuration();
        SOURCES.put(id, cast.owner.getUUID());
        EXPIRES.put(id, cast.owner.level().getGameTime() + duration);
        cast.ids.add(id);
        if (cast.spent) EMPOWERED.put(id, cast.owner.getUUID());
        PacketDistributor.sendToPlayersInDimension(cast.owner.serverLevel(),
                new CloverSharedInkState(id, cast.owner.getUUID(), duration));
    }

    /**
     * Any ixnetix entity joining the caster's level while a shared cast is open on this thread
     * is bound to it.
     */
    @SubscribeEvent
    public static void spawned(EntityJoinLevelEvent e) {
        CloverSharedCast cast = CURRENT.get();
        Entity shot = e.getEntity();
        if (cast != null && shot.level() == cast.owner.level()
                && BuiltInRegistries.ENTITY_TYPE.getKey(shot.getType()).getNamespace().equals("ixnetix"))
            bind(shot.getUUID());
    }

    /**
     * Requires a projectile, as judged by CloverProjectileInteractions, of an ixnetix entity type;
     * sweeps and empowered ticking both use this filter.
     */
    private static boolean magicEntity(Entity e) {
        return CloverProjectileInteractions.projectile(e)
                && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace().equals("ixnetix");
    }

    static boolean empowered(UUID id, LivingEntity owner) {
        return owner.getUUID().equals(EMPOWERED.get(id));
    }

    /**
     * Drops every record of the id; it runs when an entity leaves a level and when step destroys a
     * flight.
     */
    static void forget(UUID id) {
        FLIGHTS.remove(id);
        EMPOWERED.remove(id);
        EXPIRES.remove(id);
        SOURCES.remove(id);
    }

    /**
     * Returns true when an infused enemy flight destroyed this spell, and by then erase has
     * already run and the spell's records are gone. Otherwise the segment is stored, and an
     * infused spell also sweeps with its raw width and power.
     */
    static boolean step(ServerLevel level, UUID id, LivingEntity owner, Vec3 from, Vec3 to,
            float width, float power, Runnable erase) {
        boolean infused = empowered(id, owner);
        // Clamps the width to 0.25..2.0 for flight collisions, so a width of 3 becomes 2.0; sweep
        // applies its own 0.45..2.5 clamp to the raw width.
        double radius = Math.clamp(width, 0.25, 2.0);
        // Skipped while nothing is empowered, because only infused flights erase here; an enemy
        // infused flight from this tick or the last, with strength at least this power and
        // touching within the summed radii, wins, so ties go to the infused side.
        if (!infused && !EMPOWERED.isEmpty()) for (Flight f : FLIGHTS.values())
            if (f.infused && f.level == level && f.tick >= level.getGameTime() - 1
                    && !(f.strength < power) && !CloverProjectileInteractions.friendly(owner, f.owner.getUUID())
                    && CloverFlagellumServerHandler.sweptContact(from, to, f.from, f.to, radius + f.radius) != null) {
                forget(id);
                erase.run();
                return true;
            }
        // Stored with the current game time; a later step on the same id overwrites it.
        FLIGHTS.put(id, new Flight(level, owner, from, to, radius, infused, power, erase, level.getGameTime()));
        if (infused) sweep(level, owner, from, to, width, power);
        return false;
    }

    /** Erases current, non-infused enemy flights whose destination lies within the radius of the center. */
    static int nullifyFlights(ServerPlayer caster, Vec3 center, double radius) {
        int erased = 0;
        // Iterates a copy because erase callbacks may change FLIGHTS; the two-argument remove
        // succeeds only if the entry still holds this flight, so a flight removed or replaced
        // meanwhile is neither erased twice nor counted.
        for (Map.Entry<UUID, Flight> entry : List.copyOf(FLIGHTS.entrySet())) {
            Flight flight = entry.getValue();
            // A flight is stale when it was reported before the last tick; the distance test
            // compares squares, so a radius of 4 allows a squared distance up to 16.
            if (flight.level != caster.serverLevel() || flight.tick < flight.level.getGameTime() - 1
                    || flight.infused || CloverProjectileInteractions.friendly(caster, flight.owner.getUUID())
                    || center.distanceToSqr(flight.to) > radius * radius
                    || !FLIGHTS.remove(entry.getKey(), flight)) continue;
            flight.erase.run();
            erased++;
        }
        return erased;
    }

    /**
     * Discards hostile, non-empowered ixnetix projectiles whose impact damage is at most
     * power. It then erases hostile, non-infused live flights whose strength is at most power, so
     * ties go to the sweeping side.
     */
    private static void sweep(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 to,
            float width, float power) {
        // Cuts the segment at the first block collider so that nothing behind a wall is swept.
        to = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner)).getLocation();
        // The search box is the segment's bounds inflated by this radius, and each candidate then
        // needs its own bounding box, inflated by the same radius, to contain an endpoint or be
        // crossed by the segment.
        double radius = Math.clamp(width, 0.45, 2.5);
        AABB box = new AABB(from, to).inflate(radius);
        for (Entity e : level.getEntities(owner, box, CloverSharedCast::magicEntity)) {
            UUID caster = CloverProjectileInteractions.owner(e);
            // Projectiles survive when they have no owner, are already empowered, are friendly to
            // the sweeper or deal more impact damage than power; equal damage is discarded.
            if (caster == null || EMPOWERED.containsKey(e.getUUID())
                    || CloverProjectileInteractions.friendly(owner, caster)
                    || BarrierProtection.impactDamage(e) > power
                    || !contact(e.getBoundingBox().inflate(radius), from, to)) continue;
            e.discard();
        }
        // Iterates a copy again because erase may alter FLIGHTS.
        for (Map.Entry<UUID, Flight> entry : List.copyOf(FLIGHTS.entrySet())) {
            Flight f = entry.getValue();
            if (f.level == level && f.tick >= level.getGameTime() - 1 && !f.infused
                    && !(f.strength > power) && !CloverProjectileInteractions.friendly(owner, f.owner.getUUID())
                    && CloverFlagellumServerHandler.sweptContact(from, to, f.from, f.to, radius + f.radius) != null) {
                FLIGHTS.remove(entry.getKey());
                f.erase.run();
            }
        }
    }

    /**
     * The endpoint checks cover segments that start or end inside the box, where clip may find no
     * entry point.
     */
    private static boolean contact(AABB box, Vec3 a, Vec3 b) {
        return box.contains(a) || box.contains(b) || box.clip(a, b).isPresent();
    }

    public static boolean suppressesRegrowth(LivingEntity e) {
        // True while the stored time lies in the future; an entity that was never wounded reads 0
        // and is not suppressed.
        return e.getPersistentData().getLong(BLOCK_REGEN) > e.level().getGameTime();
    }

    @SubscribeEvent
    public static void regeneration(MobEffectEvent.Applicable e) {
        // Vetoes any new regeneration while suppressed, so it cannot be reapplied during the
        // wound.
        if (e.getEffectInstance().is(MobEffects.REGENERATION) && suppressesRegrowth(e.getEntity()))
            e.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }

    static void woundOnHit(UUID spell, LivingEntity owner, LivingEntity target) {
        // Wounds only when the spell id is empowered for this owner.
        if (empowered(spell, owner)) wound(target);
    }

    static void wound(LivingEntity target) {
        // Blocks regeneration for 60 ticks from now (three seconds at 20 ticks per second) and
        // strips any regeneration already active.
        target.getPersistentData().putLong(BLOCK_REGEN, target.level().getGameTime() + 60L);
        target.removeEffect(MobEffects.REGENERATION);
    }

    @SubscribeEvent
    public static void hit(LivingDamageEvent.Post e) {
        // Ignores zero damage and damage not credited to a player.
        if (e.getNewDamage() <= 0.0F
                || !(e.getSource().getEntity() instanceof ServerPlayer owner)) return;
        Entity direct = e.getSource().getDirectEntity();
        CloverSharedCast cast = CURRENT.get();
        // Wounds when the direct damage entity is empowered for that player, or when the hit lands
        // during that player's open full offensive cast while a charge remains.
        if ((direct != null && empowered(direct.getUUID(), owner))
                || (cast != null && cast.owner == owner && cast.full && charges(owner) > 0
                && offensive(cast.magic, cast.slot)))
            wound(e.getEntity());
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e) {
        // Brings a new watcher up to date: a shared living entity sends its own state, and a bound
        // spell entity sends its caster's state plus its binding with the caster's current
        // remaining ticks, but only while that caster is loaded in the watcher's level and still
        // shared.
        if (!(e.getEntity() instanceof ServerPlayer watcher)) return;
        Entity target = e.getTarget();
        if (target instanceof LivingEntity living && shared(living))
            PacketDistributor.sendToPlayer(watcher, CloverSharedInkState.of(living));
        UUID source = SOURCES.get(target.getUUID());
        if (source != null && watcher.serverLevel().getEntity(source) instanceof LivingEntity caster
                && shared(caster)) {
            PacketDistributor.sendToPlayer(watcher, CloverSharedInkState.of(caster));
            PacketDistributor.sendToPlayer(watcher, new CloverSharedInkState(target.getUUID(),
                    source, caster.getEffect(IxnetixModMobEffects.ANTI_MAGIC).getDuration()));
        }
    }

    @SubscribeEvent
    public static void entityTick(EntityTickEvent.Pre e) {
        Entity shot = e.getEntity();
        if (!(shot.level() instanceof ServerLevel level)) return;
        // Cleared first in case an earlier tick did not reach afterEntity, then set only for an
        // entity bound to a still-shared caster.
        PARTICLE_TICK.remove();
        UUID source = SOURCES.get(shot.getUUID());
        if (source != null && level.getEntity(source) instanceof LivingEntity caster && shared(caster))
            PARTICLE_TICK.set(shot);
        if (shot instanceof LivingEntity actor) {
            boolean active = shared(actor);
            boolean before = actor.getPersistentData().getBoolean("ixnetix_shared_visible");
            // Living entities mirror their shared state in a persistent flag and broadcast it when
            // it changes, and also every 80 ticks while it stays on (at tickCount 1, 81, 161 and
            // so on) as a refresh.
            if (active != before || (active && actor.tickCount % 80 == 1)) {
                if (active) actor.getPersistentData().putBoolean("ixnetix_shared_visible", true);
                else actor.getPersistentData().remove("ixnetix_shared_visible");
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(actor, CloverSharedInkState.of(actor));
            }
        }
        // Empowered ixnetix projectiles sweep the distance they move this tick, using their
        // width and impact damage as power.
        if (EMPOWERED.isEmpty() || !EMPOWERED.containsKey(shot.getUUID()) || !magicEntity(shot)) return;
        UUID id = CloverProjectileInteractions.owner(shot);
        // The owner must be loaded in this level, and the projectile must be empowered for that
        // owner.
        if (id != null && level.getEntity(id) instanceof LivingEntity shooter
                && empowered(shot.getUUID(), shooter))
            sweep(level, shooter, shot.position(), shot.position().add(shot.getDeltaMovement()),
                    shot.getBbWidth(), BarrierProtection.impactDamage(shot));
    }

    @SubscribeEvent public static void afterEntity(EntityTickEvent.Post e) {
        // Clears the marker after each server-side entity tick, so later particles on the thread
        // are not taken as ink.
        if (!e.getEntity().level().isClientSide()) PARTICLE_TICK.remove();
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent e) {
        // Removes all records of any entity that leaves a server level.
        if (!e.getLevel().isClientSide()) forget(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        // Drops flights not reported this tick or the last.
        FLIGHTS.values().removeIf(f -> f.tick < f.level.getGameTime() - 1);
        // Every 100 server ticks, bindings that expire at or before the overworld's game time are
        // removed together with their source and empowered entries.
        if (e.getServer().getTickCount() % 100 == 0) {
            long now = e.getServer().overworld().getGameTime();
            EXPIRES.entrySet().removeIf(v -> {
                if (v.getValue() > now) return false;
                SOURCES.remove(v.getKey());
                EMPOWERED.remove(v.getKey());
                return true;
            });
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // The maps are static and outlive a server, so they are emptied when it stops; only this
        // thread's PARTICLE_TICK can be cleared here.
        FLIGHTS.clear(); EMPOWERED.clear(); EXPIRES.clear(); SOURCES.clear(); PARTICLE_TICK.remove();
    }
}
