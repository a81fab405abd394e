/*
 * Decides, on the server, whether a moving projectile or virtual spell ray is stopped, absorbed,
 * held or sent back by a defence along its path. `step` checks one path segment against a fixed
 * chain of intercept handlers, and earlier handlers win regardless of distance. It then gathers
 * candidate defenders (player guards, stasis fields, trap spells) and weighs the nearest against
 * anti-magic barriers, full reflection and Licht guards. Captured projectiles go into `HELD`;
 * `freeze` cancels their entity ticks and `tick` later resolves or erases them. `IMMUNITY` stops a
 * reflected projectile from being caught again by the same defender for 10 ticks, and `forget`
 * clears a projectile's state here and in the other handlers.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.entity.AntiMagicSwordProjectileEntity;
import net.ixnetix.entity.BlackSlashEntity;
import net.ixnetix.entity.ChronoProjectileEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.GaucheAdlaiEntity;
import net.ixnetix.entity.JesterGarandrosEntity;
import net.ixnetix.entity.LichtEntity;
import net.ixnetix.entity.LightSwordOfJudgementEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.entity.SwiftWhiteHawkEntity;
import net.ixnetix.entity.ThunderclapCrumblingOrbEntity;
import net.ixnetix.entity.ToweringTornadoEntity;
import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.entity.WindBladesShowerEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverProjectileInteractions {
    /**
     * Callback that relaunches a projectile from the defender along a return direction, scaled by
     * the given speed and damage multipliers.
     */
    @FunctionalInterface
    public interface Reflection<T extends LivingEntity> {
        void apply(T defender, Vec3 return_direction, float speed_multiplier, float damage_multiplier);
    }

    /**
     * A paused projectile. `valid` is polled every server tick; `erase` runs once it fails,
     * `resolve` runs once the level's game time reaches `until`, and `display` runs on every other
     * tick.
     */
    private record Hold(ServerLevel level, long until, BooleanSupplier valid, Runnable resolve, Runnable erase, Runnable display) {}
    /**
     * Keyed by projectile UUID: until game time `until`, the projectile cannot be caught again by
     * this defender.
     */
    private record Immunity(UUID defender, long until) {}
    /**
     * `distance` is the squared distance from the segment start to the contact. A non-null `trap`
     * means trap capture and `chrono` means a stasis field, with `reflect` saying whether the
     * field returns the projectile. A null `returnDirection` means the reversed path is used.
     */
    private record Candidate(double distance, LivingEntity defender, TrapSpellEntity trap, boolean chrono, boolean reflect, Vec3 returnDirection) {}

    /**
     * Static state shared by every `step` call; both maps are emptied in `stop`.
     */
    private static final Map<UUID, Hold> HELD = new HashMap<>();
    private static final Map<UUID, Immunity> IMMUNITY = new HashMap<>();

    public static boolean held(UUID projectile_id) {return HELD.containsKey(projectile_id); }
    /**
     * Call when a projectile ends, so that its hold, immunity, shared-cast, path and foresight
     * entries do not linger under its UUID.
     */
    public static void forget(UUID projectile_id) { CloverSharedCast.forget(projectile_id); HELD.remove(projectile_id); IMMUNITY.remove(projectile_id); CloverSlashAdaptation.forgetPath(projectile_id); CloverSpellForesightServer.forget(projectile_id); }

    /**
     * Among Licht entities within a box around the segment grown by 3 blocks that can catch the
     * ray, returns the one nearest the start by squared distance, or null if there are none.
     */
    static LichtEntity lichtGuard(net.minecraft.server.level.ServerLevel level, LivingEntity owner, Vec3 from, Vec3 end) {return level.getEntitiesOfClass(LichtEntity.class, new net.minecraft.world.phys.AABB(from, end).inflate(3), l -> l.canCatchRay(owner, from, end)).stream().min(java.util.Comparator.comparingDouble(l -> l.distanceToSqr(from))).orElse(null);}
    /**
     * Kinds that this class never intercepts. Each pattern condition binds only to its own
     * `instanceof`, so `LightlessSlashEntity` is exempt only when it is a black slash.
     */
    public static boolean exempt(Entity entity) {
        return entity instanceof DimensionSlashEntity
                || entity instanceof AntiMagicSwordProjectileEntity
                || entity instanceof BlackSlashEntity
                || entity instanceof LightlessSlashEntity slash && slash.isBlackSlash()
                || entity instanceof WindBladesShowerEntity shower && CloverBlackWindShowerHandler.isBlack(shower)
                || entity instanceof ToweringTornadoEntity tornado && CloverBlackTornadoFangServerHandler.isTornadoFang(tornado);
    }

    /**
     * Exclusions run before the accepting list, so an area-field `ChronoProjectileEntity` returns
     * false even though the last check accepts chrono projectiles in general.
     */
    public static boolean projectile(Entity entity) {
        if (entity == null || entity.isRemoved()) return false;
        if (exempt(entity)) return false;
        if (entity instanceof SwiftWhiteHawkEntity hawk && CloverSwiftWhiteHawkServerHandler.isRideableHawk(hawk)) return false;
        // A light sword counts only once the persistent "fired" flag has been set.
        if (entity instanceof LightSwordOfJudgementEntity && !entity.getPersistentData().getBoolean("ixnetix_light_sword_fired")) return false;
        if (entity instanceof ChronoProjectileEntity chrono && (CloverChronoStasisServerHandler.isAreaField(chrono) || CloverChronoStasisServerHandler.isChargedBubble(chrono) || CloverChronoProjectileServerHandler.isAoeOrb(chrono))) return false;
        return entity instanceof Projectile || TrapSpellEntity.isReflectableSpell(entity)
                || entity instanceof ChronoProjectileEntity
                || entity instanceof LightSwordOfJudgementEntity || entity instanceof WindBladesShowerEntity
                || entity instanceof SwiftWhiteHawkEntity || entity instanceof ThunderclapCrumblingOrbEntity;
    }

    /**
     * A missing key reads as 0, so the result is floored at 1.
     */
    public static double speedMultiplier(Entity entity) {return Math.max(1, entity.getPersistentData().getDouble("ixnetix_reflected_speed"));}
    /**
     * Tries the projectile owner, then the trap-spell owner, then a persistent key ending in
     * "_owner" that holds a UUID. If several such keys exist, the first one the tag's key set
     * yields wins; returns null when none match.
     */
    public static UUID owner(Entity entity) {if (entity instanceof Projectile projectile && projectile.getOwner() != null) return projectile.getOwner().getUUID(); var spell_owner = TrapSpellEntity.reflectableSpellOwner(entity); if (spell_owner.isPresent()) return spell_owner.get(); CompoundTag data = entity.getPersistentData(); for (String key : data.getAllKeys()) if (key.endsWith("_owner") && data.hasUUID(key)) return data.getUUID(key); return null;}
    /**
     * A null attacker is never friendly, and the owner is friendly to itself. The attacker is
     * looked up in the player's level first, then in the server player list so players in other
     * dimensions are found, and an unknown attacker is not friendly.
     */
    public static boolean friendly(ServerPlayer protection_owner, UUID attacker) {
        if (attacker == null) return false;
        if (protection_owner.getUUID().equals(attacker)) return true;
        Entity source = protection_owner.serverLevel().getEntity(attacker);
        if (source == null) source = protection_owner.server.getPlayerList().getPlayer(attacker);
        return source != null && CloverBlackCrescentHandler.friendly(protection_owner, source);
    }
    /**
     * For non-players, the attacker is resolved only within the defender's own server level.
     * `JesterGarandrosEntity` uses the crescent friendship rule, and every other type uses vanilla
     * team alliance.
     */
    public static boolean friendly(LivingEntity defender, UUID attacker) {
        if (defender instanceof ServerPlayer player) return friendly(player, attacker);
        Entity source = attacker != null && defender.level() instanceof net.minecraft.server.level.ServerLevel level ? level.getEntity(attacker) : null;
        return source == defender || source != null && (defender instanceof JesterGarandrosEntity ? CloverBlackCrescentHandler.friendly(defender, source) : defender.isAlliedTo(source));
    }

    /**
     * Reads direction from stored components when they exist. Stripping the trailing "x" gives the
     * prefix, so "a_direction_x" leads to reading "a_direction_y" and "a_direction_z". Otherwise
     * the velocity is used, and a near-zero velocity normalizes to the zero vector.
     */
    public static Vec3 direction(Entity entity) {
        if (TrapSpellEntity.isReflectableSpell(entity)) return TrapSpellEntity.reflectableSpellDirection(entity);
        var data = entity.getPersistentData();
        for (var key : data.getAllKeys()) if (key.endsWith("_direction_x")) { var prefix = key.substring(0, key.length() - 1); return new Vec3(data.getDouble(key), data.getDouble(prefix + "y"), data.getDouble(prefix + "z")).normalize(); }
        return entity.getDeltaMovement().normalize();
    }


    /**
     * Saves the velocity at the moment of capture. After `duration` ticks it restores that
     * velocity and runs `release`; if the entity is removed or `valid` fails first, the entity is
     * discarded. A second hold for the same UUID replaces the first.
     */
    public static void holdEntity(Entity entity, int duration, BooleanSupplier valid, Runnable release) {
        var level=(ServerLevel)entity.level(); var velocity=entity.getDeltaMovement();
        HELD.put(entity.getUUID(), new Hold(level, level.getGameTime()+duration,
                ()->!entity.isRemoved() && valid.getAsBoolean(),
                ()->{entity.setDeltaMovement(velocity); release.run();},
                entity::discard, ()->{}));
    }

    /**
     * Runs at highest priority so that a held entity skips its whole tick and does not move while
     * paused; the client side is left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void freeze(EntityTickEvent.Pre event) {if (!event.getEntity().level().isClientSide() && CloverProjectileInteractions.held(event.getEntity().getUUID())) event.setCanceled(true);}

    /**
     * Player-defender variant that stops at terrain. `stepThroughTerrain` skips the block clip,
     * and `stepLiving` lets trap bodies of any living type defend.
     */
    public static boolean step(ServerLevel level, UUID projectile_id, LivingEntity owner, Vec3 from, Vec3 to, float speed_multiplier, float damage_multiplier, Runnable erase, Reflection<ServerPlayer> reflect, Runnable display) {return step(level, projectile_id, owner, from, to, speed_multiplier, damage_multiplier, erase, ServerPlayer.class, reflect, display, true);}
    static boolean stepThroughTerrain(ServerLevel level, UUID projectile_id, ServerPlayer owner, Vec3 from, Vec3 to, float speed, float damage, Runnable erase, Reflection<ServerPlayer> reflect, Runnable display) {return step(level, projectile_id, owner, from, to, speed, damage, erase, ServerPlayer.class, reflect, display, false);}
    public static boolean stepLiving(ServerLevel level, UUID projectile_id, LivingEntity owner, Vec3 from, Vec3 to, float speed_multiplier, float damage_multiplier, Runnable erase, Reflection<LivingEntity> reflect, Runnable display) {return step(level, projectile_id, owner, from, to, speed_multiplier, damage_multiplier, erase, LivingEntity.class, reflect, display, true);}

    /**
     * Returns true when the projectile was consumed, held or redirected during this segment, so
     * the caller should not advance it. Returns false when the path is clear.
     */
    private static <T extends LivingEntity> boolean step(ServerLevel level, UUID projectile_id, LivingEntity owner, Vec3 from, Vec3 to, float speed_multiplier, float damage_multiplier, Runnable erase, Class<T> defender_type, Reflection<T> reflect, Runnable display, boolean stop_at_terrain) {
        // Adapts `reflect` for handlers that expect player defenders; the cast succeeds for both
        // defender types because `ServerPlayer` extends `LivingEntity`.
        var interact = (Reflection<ServerPlayer>)((player,direction,speed,damage)->reflect.apply(defender_type.cast(player),direction,speed,damage));
        if (held(projectile_id)) return true;
        // Every later contact check uses `blocked`, while return directions are built from the
        // unclipped `to`.
        Vec3 blocked = stop_at_terrain ? level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getLocation() : to;
        if (CloverSharedCast.step(level, projectile_id, owner, from, blocked, speed_multiplier, damage_multiplier, erase)) return true;
        if (CloverIgnisColumna.intercept(level, owner, from, blocked) != null) {erase.run(); return true;}
        // Tripled damage for empowered shared casts reaches only the barrier and kingdom checks;
        // the other handlers receive the raw multiplier.
        float stopped_damage = CloverSharedCast.empowered(projectile_id, owner) ? damage_multiplier * 3F : damage_multiplier;
        if (CloverBlackHoleServerHandler.absorbVirtualRay(level,owner.getUUID(),from,blocked,damage_multiplier,false) != null) {erase.run(); return true;}
        if (CloverMirrorAntiMagic.intercept(level,owner,from,blocked,erase)) return true;
        if (CloverSpatialDefense.intercept(level, owner.getUUID(), from, blocked, erase, false)) return true;
        if (CloverDragonVortexHandler.intercept(level, owner.getUUID(), from, blocked, erase)) return true;
        if (BarrierProtection.intercept(level, from, blocked, stopped_damage, erase)) return true;
        if (!"anti_magic".equals(CloverSlashAdaptation.attribute(owner))) for (var anubis : level.getEntitiesOfClass(GaucheAdlaiEntity.class, new AABB(from,blocked).inflate(20))) { anubis.noticeSpell(from, blocked, owner); if (anubis.reflectSpell(from, blocked, damage_multiplier, owner)) { erase.run(); return true; } }
        CloverSpellForesightServer.path(level, projectile_id, owner, from, blocked);
        long now = level.getGameTime();
        var defenders = new ArrayList<Candidate>();
        Immunity immunity = IMMUNITY.get(projectile_id);
        JesterGarandrosEntity.observeVirtualSpell(level, owner, from, blocked, damage_multiplier);
        if (CloverSlashAdaptation.spellPath(level, projectile_id, owner, from, blocked, erase)) return true;
        if (CloverKingdom.intercept(level, from, blocked, stopped_damage)) { erase.run(); return true; }
        if (CloverRegaliaWeapons.intercept(level, owner.getUUID(), from, blocked, damage_multiplier)) { erase.run(); return true; }
        if (CloverSilverStar.intercept(level, owner, from, blocked, damage_multiplier, erase, interact)) return true;
        if (CloverPressureBurst.returnVirtual(level, owner, from, blocked, damage_multiplier, erase)) return true;
        // Skips dead players, players friendly to the caster, and the player who still holds
        // unexpired immunity for this projectile. Immunity has lapsed once `until <= now`.
        for (var player : level.players()) if (player.isAlive() && !friendly(player,owner.getUUID()) && (immunity == null || immunity.until <= now || !immunity.defender.equals(player.getUUID()))) {
            Vec3 moving_contact = CloverPressureBurst.counterContact(player, owner, from, blocked, damage_multiplier);
            // The counter sends the projectile back toward the centre of the caster's bounding
            // box.
            if (moving_contact != null) defenders.add(new Candidate(from.distanceToSqr(moving_contact), player, null, false, true, owner.getBoundingBox().getCenter().subtract(moving_contact).normalize()));
            // Ready Licht swords in absorbing mode end the step immediately, ahead of any distance
            // comparison.
            if (CloverLichtSwords.ready(player, true) && CloverDemonSlayerDeflectHandler.touchesGuard(from, blocked, player)) { CloverLichtSwords.absorb(player, CloverSlashAdaptation.attribute(owner), damage_multiplier); erase.run(); return true; }
            if (CloverLichtSwords.ready(player, false) && CloverDemonSlayerDeflectHandler.touchesGuard(from, blocked, player)) defenders.add(new Candidate(from.distanceToSqr(player.getEyePosition()), player, null, false, true, player.getLookAngle()));
            if (CloverDemonSlayerDeflectHandler.guarding(player) && CloverDemonSlayerDeflectHandler.touchesGuard(from, blocked, player)) defenders.add(new Candidate(from.distanceToSqr(player.getEyePosition()), player, null, false, true, null));
            if (CloverChronoStasisGrigoraServerHandler.fieldActive(player)) {
                AABB area = player.getBoundingBox().inflate(4);
                // If the segment starts inside the field box (the player's box grown by 4 blocks),
                // contact is at `from` with distance 0; otherwise it is the point where the
                // segment enters the box.
                var intersection = area.contains(from) ? Optional.of(from) : area.clip(from, blocked);
                if (intersection.isPresent()) defenders.add(new Candidate(from.distanceToSqr(intersection.get()), player, null, true, CloverChronoStasisGrigoraServerHandler.reflecting(player), null));
            }
        }
        // Only armed traps (state 0) that are neither pitfall nor paralysis traps and lie within 6
        // blocks of the segment can capture.
        for (TrapSpellEntity trap : level.getEntitiesOfClass(TrapSpellEntity.class, new AABB(from,blocked).inflate(6), entity->entity.state() == 0 && !entity.isPitfall() && !entity.isParalysis())) {
            var target = trap.bodyOwner();
            if (defender_type.isInstance(target) && !friendly(target,owner.getUUID()) && trap.crossesPath(from,blocked) && (immunity == null || immunity.until <= now || !immunity.defender.equals(target.getUUID()))) defenders.add(new Candidate(from.distanceToSqr(trap.position()), target, trap, false, true, null));
        }
        // `List.sort` is stable, so candidates at equal distance keep the order in which they were
        // added.
        defenders.sort(Comparator.comparingDouble(Candidate::distance));
        var antiMagic = new ArrayList<CloverScutumServerHandler.AntiMagicBarrier>();
        antiMagic.addAll(CloverScutumServerHandler.antiMagicBarriers(owner,from,blocked));
        // Barriers owned by anyone friendly to the caster are ignored.
        antiMagic.removeIf(barrier->friendly(owner,barrier.owner()));
        antiMagic.sort(Comparator.comparingDouble(barrier->from.distanceToSqr(barrier.point())));
        // Anti-magic casters bypass full reflection. The contact radius is 0.25 × speed, floored
        // at speed 1: speed 4 gives 1.0.
        var fullReflection = "anti_magic".equals(CloverSlashAdaptation.attribute(owner)) ? null : CloverFullReflection.contact(level, owner.getUUID(), from, blocked, 0.25F * Math.max(1, speed_multiplier));
        // The barrier wins when it is strictly nearer than the full reflection and no farther than
        // the nearest candidate. Strike strength is max(12, 24 × speed), so speed 0.25 gives 12
        // and speed 2 gives 48.
        if (!antiMagic.isEmpty() && (fullReflection == null || from.distanceToSqr(antiMagic.getFirst().point()) < fullReflection.distance()) && (defenders.isEmpty() || from.distanceToSqr(antiMagic.getFirst().point()) <= defenders.getFirst().distance)) { CloverScutumServerHandler.strikeAntiMagic(antiMagic.getFirst(), Math.max(12, 24 * speed_multiplier)); erase.run(); return true; }
        // Full reflection wins ties against both the candidates and the barrier, and it makes the
        // reflector immune for 10 ticks.
        if (fullReflection != null && (defenders.isEmpty() || fullReflection.distance() <= defenders.getFirst().distance) && (antiMagic.isEmpty() || fullReflection.distance() <= from.distanceToSqr(antiMagic.getFirst().point()))) { IMMUNITY.put(projectile_id, new Immunity(fullReflection.owner().getUUID(), now + 10)); CloverFullReflection.reflect(fullReflection, owner, to.subtract(from), interact); return true; }
        LichtEntity swordsman = lichtGuard(level, owner, from, blocked);
        // The Licht guard must be strictly nearer than the nearest candidate, and it does not act
        // on anti-magic casters.
        if (swordsman != null && !"anti_magic".equals(CloverSlashAdaptation.attribute(owner)) && (defenders.isEmpty() || swordsman.distanceToSqr(from) < defenders.getFirst().distance)) { swordsman.absorbRay(owner, damage_multiplier); erase.run(); return true; }
        // A trap that is broken or fails to capture falls through to the next candidate; every
        // other case returns on the first candidate.
        for (Candidate candidate : defenders) {
            Vec3 return_direction = to.subtract(from).normalize().scale(-1);
            // If `to` equals `from`, the reversed path is the zero vector, so the defender's look
            // direction is used instead.
            if (return_direction.lengthSqr() < .1) return_direction = candidate.defender.getLookAngle();
            Vec3 final_return = candidate.returnDirection != null ? candidate.returnDirection : return_direction;
            // Grants this defender 10 ticks of immunity before reflecting, so the returned
            // projectile is not caught again at once. Traps double both speed and damage, stasis
            // gives 1.5× damage, and guards keep 1×.
            Runnable release = () -> { IMMUNITY.put(projectile_id, new Immunity(candidate.defender.getUUID(),level.getGameTime()+10)); reflect.apply(defender_type.cast(candidate.defender),final_return,candidate.trap != null ? 2 : 1,candidate.trap != null ? 2 : candidate.chrono ? 1.5F : 1); };
            if (candidate.trap != null) {
                // Projectiles at 4× speed or more destroy the trap instead of being captured by
                // it.
                if (speed_multiplier >= 4) { candidate.trap.discard(); continue; }
                if (!candidate.trap.captureExternal()) continue;
                // Held for 32 ticks, and released only if the trap and defender are both alive and
                // the defender is still in this level; otherwise the projectile is erased.
                HELD.put(projectile_id, new Hold(level,now+32,() -> candidate.trap.isAlive() && candidate.defender.isAlive() && candidate.defender.level()==level,release,erase,display)); return true;
            }
            if (candidate.chrono) {
                int duration = candidate.reflect ? 20 : 10;
                // Visual size is 0.72 + 0.3 × speed capped at 2.4: speed 1 gives 1.02, and speed 6
                // gives 2.52, which is capped to 2.4.
                var visual=new CloverChronoStasisVisualPayload(UUID.randomUUID(),projectile_id,from.x,from.y,from.z,Math.min(2.4F,.72F+speed_multiplier*.3F),duration,candidate.defender.getRandom().nextInt(),candidate.reflect?0:10);
                // Sent to players within 128 blocks of the contact. When the hold expires, a
                // reflecting field reflects and a stopping field erases.
                for (var player : level.players()) if (player.distanceToSqr(from)<128*128) PacketDistributor.sendToPlayer(player,visual); HELD.put(projectile_id, new Hold(level,now+(candidate.reflect?20:10),()-> candidate.defender.isAlive() && candidate.defender.level()==level,candidate.reflect?release:erase,erase,display)); return true;
            }
            release.run(); return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates a copy because entries are removed, and callbacks may touch `HELD`, during the
        // loop. Validity is checked before the deadline, so a dead defender erases the projectile
        // even on its final tick.
        for (var entry : List.copyOf(HELD.entrySet())) {
            Hold hold = entry.getValue();
            if (!hold.valid.getAsBoolean()) { HELD.remove(entry.getKey()); hold.erase.run(); }
            else if (hold.level.getGameTime() >= hold.until) { HELD.remove(entry.getKey()); hold.resolve.run(); }
            else hold.display.run();
        }
        // Immunity expiry is measured against overworld game time.
        IMMUNITY.values().removeIf(value -> event.getServer().overworld().getGameTime() >= value.until);
    }
    /**
     * Empties both maps so that no holds or immunities carry into a later server started in the
     * same process.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { HELD.clear(); IMMUNITY.clear(); }
}
