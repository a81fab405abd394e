/*
 * Runs the server side of a channeled wind beam that players hold and that certain mobs can fire.
 * A player's cast becomes a Channel in ACTIVE, which tickPlayer checks, drains mana for, and uses
 * to add one Segment per game tick to that owner's list in TAILS. tickTail moves every Segment
 * forward, clips it against blocks, shields and sword or Licht guards, damages entities along its
 * path, and sends each step to nearby clients as a payload. The static maps are all keyed by owner
 * UUID. ADVANCED keeps an owner's tail from moving twice in one game tick when several callers
 * reach tickTail.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.LichtEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Registers the static tick and stopped handlers on the event bus.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverSpiritStormServerHandler {
    /**
     * Ticks after a cast during which only a charging packet is sent, with no segments and no mana
     * drain.
     */
    public static final int WARMUP = 16;
    /**
     * Distance in blocks after which a segment is dropped.
     */
    public static final double RANGE = 48;
    /**
     * Blocks a segment travels per tick at speed 1; tailDistance also uses it.
     */
    public static final double SPEED = 4;
    /**
     * Mob owners of tails, so the tick loop can find owners that are not players.
     */
    private static final Map<UUID, LivingEntity> MOBS = new HashMap<>();
    /**
     * Segments in flight for each owner; an entry is removed once its list empties.
     */
    private static final Map<UUID, List<Segment>> TAILS = new HashMap<>();
    /**
     * Game time of the last tickTail run for each owner.
     */
    private static final Map<UUID, Long> ADVANCED = new HashMap<>();
    private static final Map<UUID, Channel> ACTIVE = new HashMap<>();
    private CloverSpiritStormServerHandler() {}

    public static boolean active(ServerPlayer p) { return ACTIVE.containsKey(p.getUUID()); }

    /**
     * Both ids are looked up by name on every call.
     */
    private static int magic() { return CloverMagicData.findMagicType("spirit_wind"); }
    private static int spell() { return CloverMagicData.findSpell(magic(), "Spirit Storm"); }
    /**
     * Checked at cast start and again on every tick, so any condition turning false ends a running
     * channel.
     */
    private static boolean eligible(ServerPlayer p) {
        return CloverSpiritDiveAccess.canUse(p, magic()) && p.isAlive() && !p.isSpectator()
            && CloverMagicServerHandler.getActiveMagicType(p) == magic()
            && CloverSpellDiscoveryData.canUseSpell(p, magic(), spell(), false)
            && !CloverBlackHoleServerHandler.isFrozen(p)
            && !CloverDarkBindingServerHandler.isBound(p)
            && !CloverSecondSightHandler.active(p)
            && !CloverNachtDevilHandler.paralyzed(p)
            && !CloverShadowServerHandler.active(p)
            && !CloverShadowCorridorHandler.casting(p)
            && !CloverMonumentHandler.bound(p);
    }

    /**
     * Actions 2 and 3 stop the channel, 0 starts one, and 0 or 1 on a running channel only
     * refreshes lastInput. A start must pass eligibility, the charge check and the stored cooldown
     * before mana is spent, and the Channel exists only after mana is paid.
     */
    public static void input(ServerPlayer p, int action) {
        if (action == 2 || action == 3) { stop(p); return; }
        if (action != 0 && action != 1) return;
        Channel current = ACTIVE.get(p.getUUID());
        if (current != null) { current.lastInput = p.serverLevel().getGameTime(); return; }
        if (action != 0 || !eligible(p) || !CloverMagicServerHandler.canChargeSpell(p,
            magic(), spell(), true, false)) return;
        // The cooldown is stored as an end game time in persistent data; a later value than now
        // rejects the cast.
        String key = "ixnetix_spell_" + CloverMagicData.spellKey(magic(), spell()) + "_until";
        if (p.getPersistentData().getLong(key) > p.serverLevel().getGameTime()) return;
        if (!CloverMagicServerHandler.trySpendSpellMana(p, CloverProgressionData.spellManaCost(p,
            CloverMagicData.baseSpellManaCost(magic(), spell())), "Spirit Storm")) return;
        Channel channel = new Channel(p.serverLevel().getGameTime(), p.level().dimension(), new CloverRuneSpell(p));
        channel.budget = CloverSpellBudget.release(p,
            CloverMagicData.findMagicType("spirit_wind"),
            CloverMagicData.findSpell(CloverMagicData.findMagicType("spirit_wind"),
                "Spirit Storm"), 1.0, 1F);
        // Zone placement may later replace the eye-based origin and direction in tickPlayer.
        channel.zone = CloverZoneCasting.placement(p, 1.1);
        ACTIVE.put(p.getUUID(), channel);
        CloverMagicServerHandler.recordSuccessfulCast(p, magic(), spell(),
            CloverProgressionData.spellManaCost(p, CloverMagicData.baseSpellManaCost(magic(), spell())));
        p.serverLevel().playSound(null, p.blockPosition(),
            SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.1F, 0.65F);
    }

    /**
     * Iterates over copies because stop and the removals change the maps during the loop. An
     * offline owner's channel is removed directly once 12 overworld ticks pass without input,
     * without calling stop.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post e) {
        for (UUID id : List.copyOf(ACTIVE.keySet())) {
            ServerPlayer p = e.getServer().getPlayerList().getPlayer(id);
            if (p == null) { Channel c = ACTIVE.get(id); if (e.getServer().overworld().getGameTime() - c.lastInput > 12) ACTIVE.remove(id); }
            else tickPlayer(p);
        }
        // Owners are found as players first, then in MOBS; a missing or removed owner loses its
        // entries in all three maps. Tails already moved this tick by tickPlayer are skipped
        // inside tickTail.
        for (Map.Entry<UUID, List<Segment>> entry : List.copyOf(TAILS.entrySet())) {
            LivingEntity p = e.getServer().getPlayerList().getPlayer(entry.getKey());
            if (p == null) p = MOBS.get(entry.getKey());
            if (p == null || p.isRemoved()) {
                MOBS.remove(entry.getKey());
                TAILS.remove(entry.getKey());
                ADVANCED.remove(entry.getKey());
                continue;
            }
            tickTail(p);
        }
    }

    public static void emitMob(YunoGrinberryallEntity mob) {
        // Fires from 0.3 below the eyes along the mob's look vector.
        emitMob(mob, mob.getEyePosition().add(0, -0.3, 0), mob.getLookAngle());
    }

    /**
     * Mob segments get speed 1 and no budget, and move once right away. Further tickTail calls in
     * the same game tick return early.
     */
    public static void emitMob(YunoGrinberryallEntity mob, Vec3 origin, Vec3 direction) {
        MOBS.put(mob.getUUID(), mob);
        TAILS.computeIfAbsent(mob.getUUID(), id -> new ArrayList<>())
            .add(new Segment(origin, direction.normalize(), mob.level().dimension()));
        tickTail(mob);
    }

    public static void tickPlayer(ServerPlayer p) {
        Channel c = ACTIVE.get(p.getUUID());
        if (c == null) return;
        long now = p.serverLevel().getGameTime();
        // Ends the channel on ineligibility, a dimension change, more than 12 ticks without input,
        // or running past the rune-adjusted duration based on 200 ticks.
        if (!eligible(p) || !p.level().dimension().equals(c.dimension)
            || now - c.lastInput > 12 || now - c.start > c.runes.duration(200)) { stop(p); return; }
        int age = (int) (now - c.start);
        // Drains 40 mana every 5 ticks from the warmup on. The first drain is at age 20, since 16
        // is not a multiple of 5.
        if (age >= WARMUP && age % 5 == 0 && !CloverMagicServerHandler.trySpendManaDrain(p, 40,
            "Spirit Storm")) { stop(p); return; }
        // side is dir crossed with up, and falls back to the x axis when dir is nearly vertical.
        // For example, dir (0,0,1) gives side (-1,0,0), so start moves 0.3 toward +x.
        Vec3 dir = c.runes.steer(p.serverLevel(), p.getEyePosition(), p.getLookAngle().normalize()), side = dir.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 0.001) side = new Vec3(1, 0, 0);
        Vec3 start = p.getEyePosition().add(0, -0.3, 0).add(side.normalize().scale(-0.3));
        // An active zone replaces start and direction. Its origin must pass validOrigin over 5
        // blocks along the direction, or the channel stops.
        if (c.zone.active()) {
            Vec3 origin = c.zone.origin().get(), direction = c.zone.direction().get();
            if (!CloverManaZoneProjectilePlacement.validOrigin(p, origin, origin.add(direction.scale(5)), 1.1)) {
                stop(p); return;
            }
            start = origin; dir = direction;
        }
        c.origin = start; c.direction = dir; c.age = age;
        // During warmup only a zero-length charging packet goes out, and no segment is added.
        if (age < WARMUP) { send(p, p.getUUID(), start, start, age, true, false); return; }
        send(p, p.getUUID(), start, start, age, false, false);
        // emitted limits emission to one segment per game tick even if tickPlayer runs more than
        // once in that tick.
        if (c.emitted != now) {
            // Moves the budget to its next window every 20 ticks after warmup, first at age 36.
            // Age 16 is excluded by age > WARMUP.
            if (age > WARMUP && (age - WARMUP) % 20 == 0 && c.budget != null)
                c.budget = c.budget.nextWindow();
            c.emitted = now;
            TAILS.computeIfAbsent(p.getUUID(), id -> new ArrayList<>())
                .add(new Segment(start, dir, p.level().dimension(), c.runes.speed, c.budget));
        }
        tickTail(p);
    }

    /**
     * Only runs at ages from WARMUP on that are multiples of 5. A target must have its box, grown
     * by 0.7, contain start or be crossed by the segment. It must also be visible from start,
     * meaning the block clip toward its centre ends within about 0.22 blocks of it.
     */
    private static void damage(LivingEntity p, Vec3 start, Vec3 end, Vec3 dir, int age, CloverSpellBudget budget) {
        if (age < WARMUP || age % 5 != 0) return;
        for (LivingEntity t : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(1.05),
            t -> t != p && t.isAlive() && !p.isAlliedTo(t) && (!(p instanceof YunoGrinberryallEntity y) || y.canDamageTarget(t))
                && (!(t instanceof ServerPlayer other) || !(p instanceof ServerPlayer me) || me.canHarmPlayer(other)) && !(t instanceof ArmorStand)
            && CloverBlackCocoonServerHandler.canSpellHit(t, p.getUUID()))) {
            AABB near = t.getBoundingBox().inflate(0.7);
            if (!near.contains(start) && near.clip(start, end).isEmpty()) continue;
            Vec3 point = t.getBoundingBox().getCenter();
            if (clip(p, start, point).distanceToSqr(point) > 0.05) continue;
            float before = t.getHealth() + t.getAbsorptionAmount();
            // Fallback damage is the mob's base attack damage, or 6 for other owners. A hit pushes
            // along dir by 0.18 with at least 0.035 upward, and players gain XP equal to health
            // plus absorption lost, never below 0.
            if (CloverSpellBudget.areaWithUnscaledFallback(budget, t, p.damageSources().indirectMagic(p, p),
                p instanceof YunoGrinberryallEntity
                    ? (float) p.getAttributeBaseValue(Attributes.ATTACK_DAMAGE) : 6F, "wind")) {
                t.push(dir.x * 0.18, Math.max(0.035, dir.y * 0.18), dir.z * 0.18); t.hurtMarked = true;
                if (p instanceof ServerPlayer me) CloverSpellProgressionData.addDamageXp(me, "Spirit Storm",
                    Math.max(0, before - t.getHealth() - t.getAbsorptionAmount()));
            }
        }
    }
    /**
     * Ignores fluids; returns b when no block collider is hit.
     */
    private static Vec3 clip(LivingEntity p, Vec3 a, Vec3 b) {
        return p.level().clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getLocation();
    }
    /**
     * 36864 is 192 squared, so only players in the same level within 192 blocks receive the
     * packet.
     */
    private static void send(LivingEntity p, UUID id, Vec3 a, Vec3 b, int age, boolean active, boolean detached) {
        CloverSpiritStormPayload packet = new CloverSpiritStormPayload(p.getUUID(), id, a.x, a.y, a.z,
            b.x, b.y, b.z, age, active, detached);
        for (ServerPlayer viewer : ((ServerLevel) p.level()).players()) if (viewer.distanceToSqr(p) < 36864)
            PacketDistributor.sendToPlayer(viewer, packet);
    }
    /**
     * Does nothing if no channel is active. Otherwise it clears the client beam, then sets and
     * syncs a cooldown scaled from 160 ticks. Segments already in flight keep moving.
     */
    public static void stop(ServerPlayer p) {
        Channel c = ACTIVE.remove(p.getUUID());
        if (c == null) return;
        send(p, p.getUUID(), p.position(), p.position(), 0, false, false);
        CloverMagicServerHandler.setSpellCooldown(p, magic(), spell(), CloverProgressionData.spellCooldownTicks(p, 160));
        CloverMagicServerHandler.syncSpellCooldowns(p);
    }
    public static boolean tailActive(ServerPlayer p) { return TAILS.containsKey(p.getUUID()) && !TAILS.get(p.getUUID()).isEmpty(); }
    /**
     * For example, 3 elapsed ticks give 12 blocks; negative time gives 0.
     */
    public static double tailDistance(double elapsed) { return Math.max(0, elapsed) * SPEED; }
    /**
     * Returns one entry per segment in flight, in emission order.
     */
    public static List<Vec3> emittedDirections(LivingEntity p) {
        return TAILS.getOrDefault(p.getUUID(), List.of()).stream()
            .map(s -> s.direction).toList();
    }

    public static List<Vec3> emittedOrigins(LivingEntity p) {
        return TAILS.getOrDefault(p.getUUID(), List.of()).stream()
            .map(s -> s.origin).toList();
    }

    public static void tickTail(LivingEntity p) {
        long now = ((ServerLevel) p.level()).getGameTime();
        // The game-time guard makes each owner's tail move at most once per game tick.
        if (ADVANCED.getOrDefault(p.getUUID(), Long.MIN_VALUE) == now) return;
        ADVANCED.put(p.getUUID(), now);
        List<Segment> segments = TAILS.get(p.getUUID());
        if (segments == null) return;
        for (Iterator<Segment> it = segments.iterator(); it.hasNext();) {
            Segment s = it.next();
            // A dead owner, a dimension change or a segment at RANGE removes the segment and sends
            // a detached clearing packet.
            if (!p.isAlive() || !p.level().dimension().equals(s.dimension) || s.distance >= RANGE) {
                send(p, s.id, s.origin, s.origin, 0, false, true); it.remove(); continue;
            }
            Vec3 from = s.origin.add(s.direction.scale(s.distance));
            // next is capped at RANGE. For example, distance 46 at speed 1 gives 48, not 50.
            double next = Math.min(RANGE, s.distance + SPEED * s.speed);
            Vec3 segmentEnd = clip(p, from, s.origin.add(s.direction.scale(next)));
            Vec3 shielded = CloverScutumServerHandler.interceptSpell((ServerLevel) p.level(),
                from, segmentEnd, 2F, p);
            if (shielded != null) segmentEnd = shielded;
            Vec3 stormEnd = segmentEnd;
            // Picks the nearest living player with swords ready who is not friendly to the owner
            // and whose guard touches the segment. A Licht entity is used instead if it is closer
            // to from.
            ServerPlayer defender = ((ServerLevel) p.level()).players().stream()
                .filter(player -> player.isAlive()
                    && CloverLichtSwords.ready(player, true)
                    && !CloverProjectileInteractions.friendly(player, p.getUUID())
                    && CloverDemonSlayerDeflectHandler.touchesGuard(from, stormEnd, player))
                .min(Comparator.comparingDouble(player -> player.distanceToSqr(from))).orElse(null);
            LichtEntity licht = CloverProjectileInteractions.lichtGuard((ServerLevel) p.level(),
                p, from, segmentEnd);
            LivingEntity guard = licht != null&&(defender==null||licht.distanceToSqr(from)<defender.distanceToSqr(from))
                ? licht : defender;
            if (guard != null) {
                float power = p instanceof YunoGrinberryallEntity
                    ? (float) p.getAttributeValue(Attributes.ATTACK_DAMAGE) : 6F;
                // The guard absorbs the budget's weapon power, or the raw power when the segment
                // has no budget.
                float stored = s.budget == null ? power : s.budget.weaponPower(power);
                if (guard == licht) licht.absorbRay(p, stored);
                else CloverLichtSwords.absorb(defender, "wind", stored);
                // Cuts the segment at the guard's eye projected onto the direction, as a clamped
                // fraction of its length. An eye 3 blocks along a 4-block step gives 0.75. The
                // segment then ends without dealing damage.
                segmentEnd = from.lerp(segmentEnd, Math.clamp(guard.getEyePosition()
                    .subtract(from).dot(s.direction) / Math.max(0.001, from.distanceTo(segmentEnd)), 0, 1));
                send(p, s.id, from, segmentEnd, WARMUP + (int) (s.distance / SPEED), true, true);
                it.remove();
                continue;
            }
            // Age WARMUP + 4 is 20, which passes damage's gate, so every step can hit. The age
            // sent to clients is WARMUP plus distance over SPEED, for example 18 at distance 8.
            damage(p, from, segmentEnd, s.direction, WARMUP + 4, s.budget);
            send(p, s.id, from, segmentEnd, WARMUP + (int) (s.distance / SPEED), true, true);
            // A step shorter than its full length means something blocked it, so distance jumps to
            // RANGE and the segment is cleared on its next tick.
            s.distance = from.distanceTo(segmentEnd) < SPEED * s.speed - 0.01 ? RANGE : next;
        }
        // An empty tail drops the owner from all three maps, including ADVANCED.
        if (segments.isEmpty()) { MOBS.remove(p.getUUID()); TAILS.remove(p.getUUID()); ADVANCED.remove(p.getUUID()); }
    }

    /**
     * Clears all static state so nothing carries into a later server start in the same process.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { ACTIVE.clear(); MOBS.clear(); TAILS.clear(); ADVANCED.clear(); }

    private static final class Segment {
        /**
         * Random per segment; clients get it as the beam key in each packet.
         */
        final UUID id = UUID.randomUUID();
        final Vec3 origin;
        final Vec3 direction;
        final ResourceKey<Level> dimension;
        /**
         * Starts at 0 and grows by SPEED times speed per tick.
         */
        double distance;
        final float speed;
        final CloverSpellBudget budget;
        /**
         * Used for mob beams: speed 1 and no budget.
         */
        Segment(Vec3 origin, Vec3 direction, ResourceKey<Level> dimension) {
            this(origin, direction, dimension, 1, null);
        }
        Segment(Vec3 origin, Vec3 direction, ResourceKey<Level> dimension, float speed, CloverSpellBudget budget) {
            this.budget = budget;
            this.origin = origin;
            this.direction = direction;
            this.dimension = dimension;
            this.speed = speed;
        }
    }
    /**
     * Per-player state for a running channel, created only after mana is spent.
     */
    private static final class Channel {
        CloverSpellBudget budget;
        Vec3 origin, direction;
        int age;
        /**
         * Starts at Long.MIN_VALUE so the first emission check passes.
         */
        long emitted = Long.MIN_VALUE;
        CloverManaZoneProjectilePlacement zone = CloverManaZoneProjectilePlacement.NONE;
        final CloverRuneSpell runes;
        /**
         * start fixes the channel age and duration; lastInput is refreshed by input and times the
         * 12-tick keep-alive.
         */
        final long start; long lastInput; final ResourceKey<Level> dimension;
        Channel(long tick, ResourceKey<Level> dimension, CloverRuneSpell runes) {
            this.runes = runes;
            start = tick; lastInput = tick; this.dimension = dimension;
        }
    }
}
