/*
 * Runs a two-volley light spell on the server. A windup builds a ring of up to six emitter points
 * around the caster's eyes and shows them to clients. prepare (players) or castNpc then keeps only
 * emitters that are still clear and requires at least two. cast fires the even-indexed emitters at
 * once and stores the odd-indexed ones as a Volley due VOLLEY_INTERVAL ticks later. The tick
 * handler drops stale windups and fires or cancels pending volleys. All state lives in two
 * UUID-keyed maps that cancel and server stop clear.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.LemielSilvamillionEntity;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverAviorGloria {
    /**
     * Spell index that matches checks against, also sent in every payload this class emits.
     */
    public static final int SPELL = 1;
    /**
     * Upper bound on ring slots; CloverAviorPayload rejects any emitter list longer than this.
     */
    public static final int EMITTER_COUNT = 6;
    /**
     * Ticks between the first volley and the stored second volley.
     */
    private static final int VOLLEY_INTERVAL = 11;
    private static final double RANGE = 44.0;
    private static final float DAMAGE = 19.0F;
    /**
     * HEIGHTS and SPACING are indexed by ring slot i, so each of the six slots has its own height
     * and distance multiplier.
     */
    private static final double[] HEIGHTS = {0.15, 1.4, 3.05, 0.32, 1.38, 2.7};
    private static final double[] SPACING = {1.0, 0.92, 1.09, 0.72, 0.95, 1.04};
    /**
     * At most one windup per caster; a new windup replaces the old one.
     */
    private static final Map<UUID, Formation> WINDUPS = new HashMap<>();
    /**
     * At most one pending second volley per caster; cast overwrites any earlier entry.
     */
    private static final Map<UUID, Volley> VOLLEYS = new HashMap<>();

    /**
     * expires is an absolute game time; center is the caster's eye position when the ring was
     * built.
     */
    record Formation(LivingEntity caster, ServerLevel level, Vec3 center, List<Vec3> emitters,
                     float scale, long expires) {}

    private record Volley(
            Formation formation,
            List<Vec3> emitters,
            Vec3 aim,
            float damage,
            long fireAt,
            CloverSpellBudget shared
    ) {}

    private CloverAviorGloria() {}

    public static boolean matches(int type, int spell) {
        return spell == SPELL && "light_lemiel".equals(CloverMagicData.magicId(type));
    }

    /**
     * The formation lives three ticks beyond the shown windup duration before the tick handler
     * expires it.
     */
    public static void windup(LivingEntity p, int duration, double strength) {
        Formation f = form(p, strength, duration + 3);
        WINDUPS.put(p.getUUID(), f);
        showEmitters(f, f.emitters(), duration);
    }

    /**
     * Reuses the windup only if it is still present and the caster's eyes are within 3 blocks (9
     * squared) of its center. Otherwise it builds a fresh ring with lifetime 0. Either way only
     * emitters that are clear now are kept. Fewer than two cancels the cast, warns the player and
     * returns null.
     */
    static Formation prepare(ServerPlayer p, double strength) {
        Formation f = WINDUPS.remove(p.getUUID());
        if (f == null || !present(f) || f.center().distanceToSqr(p.getEyePosition()) > 9.0) {
            f = form(p, strength, 0);
        }
        List<Vec3> usable = f.emitters().stream()
                .filter(e -> clear(p, e))
                .toList();
        if (usable.size() < 2) {
            cancel(p);
            p.displayClientMessage(Component.literal("Lamp of Avior Gloria needs room for at least two bursts of light"), true);
            return null;
        }
        return new Formation(p, f.level(), f.center(), usable, f.scale(), f.expires());
    }

    /**
     * The aim point is looked up out to 40 blocks times the formation scale.
     */
    static void cast(Formation f, float power) {
        Vec3 aim = CloverLampOfAvior.aimPoint(f.level(), f.caster(), 40.0 * f.scale());
        cast(f, power, aim);
    }

    /**
     * Unlike prepare, an NPC needs an existing, still-present windup; there is no fresh-ring
     * fallback, so without one the call returns false.
     */
    public static boolean castNpc(LemielSilvamillionEntity caster, LivingEntity target, float power) {
        Formation f = WINDUPS.remove(caster.getUUID());
        if (f == null || !present(f)) return false;
        List<Vec3> usable = f.emitters().stream()
                .filter(e -> clear(caster, e))
                .toList();
        if (usable.size() < 2) {
            cancel(caster);
            return false;
        }
        Formation cast = new Formation(caster, f.level(), f.center(), usable, f.scale(), f.expires());
        cast(cast, power, target.getBoundingBox().getCenter());
        return true;
    }

    /**
     * Alternates emitters between the volleys: with five usable emitters, indices 0, 2 and 4 fire
     * now at pitch 1.33 and indices 1 and 3 fire later at pitch 1.55. Damage is DAMAGE times
     * power, for example 19 × 1.5 = 28.5 per volley. The second volley's emitters are shown again
     * for the interval.
     */
    private static void cast(Formation f, float power, Vec3 aim) {
        LivingEntity p = f.caster();
        ArrayList<Vec3> first = new ArrayList<>();
        ArrayList<Vec3> second = new ArrayList<>();
        for (int i = 0; i < f.emitters().size(); i++) (i % 2 == 0 ? first : second).add(f.emitters().get(i));
        float damage = DAMAGE * power;
        fire(f, first, aim, damage, 1.33F, CloverSpellBudget.current());
        Volley v = new Volley(
                f, List.copyOf(second), aim, damage,
                f.level().getGameTime() + VOLLEY_INTERVAL, CloverSpellBudget.current());
        VOLLEYS.put(p.getUUID(), v);
        showEmitters(f, v.emitters(), VOLLEY_INTERVAL);
    }

    public static void cancel(LivingEntity p) {
        WINDUPS.remove(p.getUUID());
        VOLLEYS.remove(p.getUUID());
        CloverLampOfAvior.cancelWindup(p);
    }

    /**
     * radius = 1 + (size − 1) × 0.62, so size 2 gives 1.62. angle = π(i + 0.5)/3 spaces slots 60°
     * apart starting at 30°. Forward comes from yaw alone, so the ring is level. Slot 0 at radius
     * 1 sits 3.25 × 1.0 blocks out, 0.15 up. Each slot tries depths 1.0, 0.66 and 0.4, which also
     * scale its height, and keeps the first clear one. A slot with no clear depth is dropped, so
     * rings can hold fewer than six points.
     */
    private static Formation form(LivingEntity p, double strength, int lifetime) {
        ServerLevel level = (ServerLevel) p.level();
        float size = CloverLampOfAvior.scale(strength);
        // Output widens the emitter ring, at a reduced rate.
        double radius = 1.0 + (size - 1.0F) * 0.62;
        Vec3 eye = p.getEyePosition();
        Vec3 forward = Vec3.directionFromRotation(0.0F, p.getYRot());
        Vec3 right = CloverReflectRay.right(forward);
        ArrayList<Vec3> emitters = new ArrayList<>(EMITTER_COUNT);
        for (int i = 0; i < EMITTER_COUNT; i++) {
            double angle = Math.PI * (i + 0.5) / 3.0;
            Vec3 offset = right.scale(Math.sin(angle))
                    .add(forward.scale(Math.cos(angle)))
                    .scale(3.25 * SPACING[i] * radius)
                    .add(0.0, HEIGHTS[i] * radius, 0.0);
            for (double depth : new double[]{1.0, 0.66, 0.4}) {
                Vec3 origin = eye.add(offset.scale(depth));
                if (clear(p, origin)) {
                    emitters.add(origin);
                    break;
                }
            }
        }
        return new Formation(
                p, level, eye, List.copyOf(emitters), size, level.getGameTime() + lifetime);
    }

    /**
     * A point is clear when its chunk is loaded, a 0.3-wide box around it is inside the world
     * border and free of collisions, and a clip from the caster's eyes to it hits nothing.
     */
    private static boolean clear(LivingEntity p, Vec3 origin) {
        ServerLevel level = (ServerLevel) p.level();
        BlockPos pos = BlockPos.containing(origin);
        AABB box = new AABB(origin, origin).inflate(0.15);
        return level.hasChunkAt(pos)
                && level.getWorldBorder().isWithinBounds(box)
                && level.noCollision(box)
                && CloverLampOfAvior.clip(level, p, p.getEyePosition(), origin)
                .getType() == HitResult.Type.MISS;
    }

    /**
     * Requires a live caster in the formation's level and no restraint. An NPC also needs a combat
     * target. A player also needs an active mana zone with "light_lemiel" as the active magic, and
     * must be neither frozen nor bound.
     */
    private static boolean present(Formation f) {
        LivingEntity p = f.caster();
        return CloverBarrierCaster.present(p, f.level())
                && (p instanceof LemielSilvamillionEntity l && l.hasCombatTarget()
                || p instanceof ServerPlayer player && CloverSkillCooldownServerHandler.isManaZoneActive(player)
                && "light_lemiel".equals(
                CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(player))))
                && !CloverRestraintGate.blocked(p)
                && (!(p instanceof ServerPlayer frozen)
                || !CloverBlackHoleServerHandler.isFrozen(frozen)
                && !CloverDarkBindingServerHandler.isBound(frozen));
    }

    /**
     * Each origin is rechecked at fire time. An origin whose direction normalizes to zero because
     * it coincides with the aim is skipped. The sound plays once, and only if at least one emitter
     * fired.
     */
    private static void fire(
            Formation f, List<Vec3> emitters, Vec3 aim, float damage, float pitch,
            CloverSpellBudget shared) {
        LivingEntity p = f.caster();
        CloverLampOfAvior.Blast blast = new CloverLampOfAvior.Blast(
                RANGE * f.scale(), f.scale() * 0.79F, damage, 1, shared);
        boolean fired = false;
        for (Vec3 origin : emitters) {
            Vec3 direction = aim.subtract(origin).normalize();
            if (!clear(p, origin) || direction.lengthSqr() < 0.5) continue;
            CloverLampOfAvior.discharge(f.level(), p, origin, direction, blast, true);
            fired = true;
        }
        if (fired) {
            f.level().playSound(null, p.blockPosition(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.12F, pitch);
        }
    }

    /**
     * Sends from as the ring center, to as zero and burst false, so clients receive an emitter
     * display rather than a shot.
     */
    private static void showEmitters(Formation f, List<Vec3> emitters, int duration) {
        LivingEntity p = f.caster();
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new CloverAviorPayload(
                p.getId(), f.center(), Vec3.ZERO, f.scale(), duration, false, SPELL, emitters));
    }

    /**
     * Iterates copies because cancel removes entries from both maps. Only formations on this
     * event's server are handled. A volley is cancelled if the caster stops being present or moves
     * its eyes more than 9 blocks (81 squared) from the center. Once fireAt is reached it fires
     * once and cancel clears the caster's entries.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        for (Formation f : List.copyOf(WINDUPS.values())) {
            if (f.level().getServer() == e.getServer()
                    && (!present(f) || f.level().getGameTime() >= f.expires())) {
                cancel(f.caster());
            }
        }
        for (Volley v : List.copyOf(VOLLEYS.values())) {
            Formation f = v.formation();
            if (f.level().getServer() != e.getServer()) continue;
            if (!present(f) || f.center().distanceToSqr(f.caster().getEyePosition()) > 81.0) {
                cancel(f.caster());
                continue;
            }
            if (f.level().getGameTime() >= v.fireAt()) {
                fire(f, v.emitters(), v.aim(), v.damage(), 1.55F, v.shared());
                cancel(f.caster());
            }
        }
    }

    /**
     * Both maps hold entity and level references, so they are emptied when the server stops.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        WINDUPS.clear();
        VOLLEYS.clear();
    }
}
