package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.GaucheAdlaiEntity;
import net.ixnetix.entity.RealDoubleEntity;
import net.ixnetix.entity.StickySalamanderEntity;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Mirror spell 2, Reflect Refrain, with its double (spell 4) and large (spell 8) forms.
 *
 * <p>Eight ornate mirrors ring the aimed area, up to 24 blocks away, and six pulses of light
 * ricochet between them along a fixed crossing circuit (straight across through the middle, then
 * back three mirrors, and so on round, so the legs cross the whole area). Enemies a pulse passes take 6 raw damage times power (3 after the cast
 * budget, at most six hits per enemy for each caster and a short interval between hits). The double
 * form adds the caster's Real Double with a second ring of eight, turned half a step, on a wider
 * area; the large form widens the ring to 12.8 by 10.8 blocks with paths at two heights, and its
 * broad blasts deal 12 raw with a 12-tick interval. Solid cover, shields, counters and Dark
 * absorption stop a pulse; gates reroute it and Gel Magic bends it off the circuit. Allies are
 * spared.</p>
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverReflectRefrain {
    public static final int SPELL = 2;
    public static final int DOUBLE_SPELL = 4;
    public static final int LARGE_SPELL = 8;
    public static final double AIM_RANGE = 24.0D;
    private static final int MIRRORS = 8;
    /**
     * The order a pulse visits the mirrors in: every other leg crosses the centre.
     */
    private static final int[] CIRCUIT = {0, 4, 1, 5, 2, 6, 3, 7};
    private static final int PULSES = 6;
    /**
     * Each pulse leaves mirror 0 this many ticks after the one before it.
     */
    private static final int PULSE_GAP = 4;
    private static final int MAX_HITS = 6;
    private static final int TICKS = 80;
    private static final int LARGE_TICKS = 96;
    private static final double PULSE_SPEED = 1.6D;
    private static final double LARGE_PULSE_SPEED = 2.0D;

    /**
     * The shape of one form: ellipse half-axes, mirror heights above the floor, mirror size, pulse
     * width and damage, and the interval between hits on one enemy.
     */
    private record Form(double halfX, double halfZ, double low, double high, float width, float height,
            float pulseSize, float damage, int interval, int ticks, double speed) {}

    private static final Form PLAIN = new Form(4.0D, 3.4D, 1.5D, 1.5D, 1.2F, 1.7F, 0.7F, 6.0F, 8, TICKS, PULSE_SPEED);
    private static final Form DOUBLE = new Form(5.2D, 4.4D, 1.5D, 2.0D, 1.2F, 1.7F, 0.75F, 6.0F, 8, TICKS,
            PULSE_SPEED);
    private static final Form LARGE = new Form(6.4D, 5.4D, 1.1D, 2.7D, 2.0F, 2.8F, 1.6F, 12.0F, 12, LARGE_TICKS,
            LARGE_PULSE_SPEED);

    /**
     * One ring of mirrors and the pulses running its circuit. Each ring belongs to one caster: the
     * spell's caster, or the Real Double in the double form.
     */
    private static final class Ring {
        final LivingEntity source;
        final List<UUID> mirrorIds = new ArrayList<>();
        final List<Vec3> mirrors = new ArrayList<>();
        final List<Vec3> normals = new ArrayList<>();
        final List<Pulse> pulses = new ArrayList<>();
        final Map<UUID, Integer> hits = new HashMap<>();

        Ring(LivingEntity source) {
            this.source = source;
        }
    }

    private static final class Pulse {
        final UUID id = CloverSharedCast.spellId();
        final Set<UUID> bent = new HashSet<>();
        int leg;
        Vec3 start;
        Vec3 end;
        double done;
        boolean free;
        boolean over;
    }

    private static final class Circuit {
        final LivingEntity owner;
        final ServerLevel level;
        final Form form;
        final float power;
        final float size;
        final CloverSpellBudget budget;
        final List<Ring> rings = new ArrayList<>();
        final Map<UUID, Long> lastHit = new HashMap<>();
        final RealDoubleEntity partner;
        final long until;
        int age;

        Circuit(LivingEntity owner, Form form, float power, float output, CloverSpellBudget budget,
                RealDoubleEntity partner) {
            this.owner = owner;
            this.level = (ServerLevel) owner.level();
            this.form = form;
            this.power = power;
            // Charging only widens the large form's blasts, up to twice at output 5.
            this.size = form == LARGE ? form.pulseSize() * (1.0F + 0.25F * (Math.clamp(output, 1.0F, 5.0F) - 1.0F))
                    : form.pulseSize();
            this.budget = budget;
            this.partner = partner;
            this.until = level.getGameTime() + form.ticks();
        }
    }

    private record Windup(Form form, List<UUID> mirrors) {}

    private static final Map<UUID, Circuit> ACTIVE = new HashMap<>();
    private static final Map<UUID, Windup> WINDUPS = new HashMap<>();

    private CloverReflectRefrain() {
    }

    public static boolean matches(int magic, int spell) {
        return "mirror".equals(CloverMagicData.magicId(magic)) && spell == SPELL;
    }

    private static Form form(boolean dbl, boolean large) {
        return large ? LARGE : dbl ? DOUBLE : PLAIN;
    }

    public static boolean prepare(LivingEntity caster, boolean message) {
        return prepare(caster, message, false, false);
    }

    public static boolean prepare(LivingEntity caster, boolean message, boolean dbl) {
        return prepare(caster, message, dbl, false);
    }

    /**
     * The aimed area must be loaded, and the double form needs Reflect Refrain learned and an
     * emerged, unrestrained Real Double.
     */
    public static boolean prepare(LivingEntity caster, boolean message, boolean dbl, boolean large) {
        if (!(caster.level() instanceof ServerLevel level)) return false;
        String refusal = null;
        if (!level.hasChunkAt(BlockPos.containing(center(caster))))
            refusal = "Reflect Refrain needs a loaded area to surround";
        else if (dbl && !CloverMirrorCasters.discovered(caster))
            refusal = "Learn Reflect Refrain first";
        else if (dbl) {
            RealDoubleEntity partner = CloverRealDouble.active(caster);
            if (partner == null)
                refusal = "Summon Real Double first";
            else if (!partner.emerged() || CloverRestraintGate.blocked(partner))
                refusal = "Wait for Real Double to emerge";
        }
        if (refusal != null && message)
            CloverMirrorCasters.message(caster, Component.literal(refusal), true);
        return refusal == null;
    }

    /**
     * The middle of the aimed area on the floor: the first block hit within 24 blocks along the
     * look (a mob aims at its target), then down to the ground below it.
     */
    private static Vec3 center(LivingEntity caster) {
        Vec3 point;
        if (caster instanceof Mob mob && mob.getTarget() != null && mob.getTarget().isAlive()) {
            point = mob.getTarget().position();
        } else {
            Vec3 eye = caster.getEyePosition();
            point = caster.level().clip(new ClipContext(eye, eye.add(caster.getLookAngle().scale(AIM_RANGE)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getLocation();
        }
        // Backed off the struck face, then dropped up to 8 blocks to the floor.
        Vec3 lifted = point.add(0.0D, 0.05D, 0.0D);
        BlockHitResult floor = caster.level().clip(new ClipContext(lifted, lifted.add(0.0D, -8.0D, 0.0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return floor.getType() == HitResult.Type.MISS ? point : floor.getLocation();
    }

    public static void windup(ServerPlayer player, int ticks) {
        windup(player, ticks, false, false);
    }

    public static void windup(LivingEntity caster, int ticks, boolean dbl) {
        windup(caster, ticks, dbl, false);
    }

    /**
     * The caster's ring of mirrors forms faintly over the aimed area while the spell charges; the
     * double form has the double start channelling with it.
     */
    public static void windup(LivingEntity caster, int ticks, boolean dbl, boolean large) {
        if (!(caster.level() instanceof ServerLevel)) return;
        cancelWindup(caster);
        Form form = form(dbl, large);
        Vec3 center = center(caster);
        Ring ring = ring(caster, form, center, 0.0D);
        WINDUPS.put(caster.getUUID(), new Windup(form, List.copyOf(ring.mirrorIds)));
        sendMirrors(caster, ring, form, ticks + 2, 0.15F);
        if (dbl) {
            RealDoubleEntity partner = CloverRealDouble.active(caster);
            if (partner != null && partner.emerged()) partner.channelRefrain(center, ticks + 2);
        }
    }

    public static void cancelWindup(LivingEntity caster) {
        Windup windup = WINDUPS.remove(caster.getUUID());
        if (windup == null || !(caster.level() instanceof ServerLevel level)) return;
        for (UUID id : windup.mirrors()) {
            PacketDistributor.sendToPlayersNear(level, null, caster.getX(), caster.getY(), caster.getZ(), 160,
                    new CloverMirrorPayload(id, caster.getUUID(), caster.position(), new Vec3(0, 0, 1), 1, 1, 0, 0));
        }
        if (windup.form() == DOUBLE) {
            RealDoubleEntity partner = CloverRealDouble.active(caster);
            if (partner != null) partner.releaseRefrain();
        }
    }

    public static void cast(ServerPlayer player, float power, float output) {
        cast(player, power, output, false, false);
    }

    public static void cast(LivingEntity caster, float power, float output, boolean dbl) {
        cast(caster, power, output, dbl, false);
    }

    public static void cast(LivingEntity caster, float power, float output, boolean dbl, boolean large) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        cancelWindup(caster);
        dismiss(caster);
        Form form = form(dbl, large);
        Vec3 center = center(caster);
        RealDoubleEntity partner = dbl ? CloverRealDouble.active(caster) : null;
        if (partner != null && !partner.emerged()) partner = null;
        Circuit circuit = new Circuit(caster, form, power, output, CloverSpellBudget.current(), partner);
        circuit.rings.add(ring(caster, form, center, 0.0D));
        if (partner != null) {
            // The double's ring sits half a mirror step round from the caster's.
            circuit.rings.add(ring(partner, form, center, Math.PI / MIRRORS));
            partner.channelRefrain(center, form.ticks());
        }
        ACTIVE.put(caster.getUUID(), circuit);
        for (Ring ring : circuit.rings) sendMirrors(ring.source, ring, form, form.ticks() + 6, 1.0F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS,
                form == LARGE ? 1.6F : 1.2F, form == LARGE ? 0.8F : 1.2F);
    }

    /**
     * Mirrors on the ellipse round the centre, facing inward. In the large form every other
     * mirror stands high, so the legs run at different heights.
     */
    private static Ring ring(LivingEntity source, Form form, Vec3 center, double turn) {
        Ring ring = new Ring(source);
        for (int i = 0; i < MIRRORS; i++) {
            double angle = turn + i * Math.PI * 2.0D / MIRRORS;
            double lift = (i % 2 == 0 ? form.low() : form.high()) + (turn != 0.0D ? 0.5D : 0.0D);
            Vec3 at = center.add(Math.cos(angle) * form.halfX(), lift, Math.sin(angle) * form.halfZ());
            Vec3 inward = new Vec3(center.x - at.x, 0.0D, center.z - at.z);
            ring.mirrorIds.add(UUID.randomUUID());
            ring.mirrors.add(at);
            ring.normals.add(inward.lengthSqr() < 1.0E-6D ? new Vec3(0, 0, 1) : inward.normalize());
        }
        return ring;
    }

    private static void sendMirrors(LivingEntity source, Ring ring, Form form, int ticks, float charge) {
        if (!(source.level() instanceof ServerLevel level)) return;
        for (int i = 0; i < MIRRORS; i++) {
            Vec3 at = ring.mirrors.get(i);
            PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 160,
                    new CloverMirrorPayload(ring.mirrorIds.get(i), source.getUUID(), at, ring.normals.get(i),
                            form.width(), form.height(), ticks, charge));
        }
    }

    /** Ends the caster's circuit, charging or running, and takes its mirrors down. */
    public static void dismiss(LivingEntity caster) {
        cancelWindup(caster);
        Circuit circuit = ACTIVE.get(caster.getUUID());
        if (circuit != null) end(circuit);
    }

    private static void end(Circuit circuit) {
        if (ACTIVE.get(circuit.owner.getUUID()) != circuit) return;
        ACTIVE.remove(circuit.owner.getUUID());
        for (Ring ring : circuit.rings) {
            for (Pulse pulse : ring.pulses) {
                if (!pulse.over) finish(circuit, ring, pulse);
            }
            for (int i = 0; i < MIRRORS; i++) {
                Vec3 at = ring.mirrors.get(i);
                PacketDistributor.sendToPlayersNear(circuit.level, null, at.x, at.y, at.z, 160,
                        new CloverMirrorPayload(ring.mirrorIds.get(i), ring.source.getUUID(), at, ring.normals.get(i),
                                circuit.form.width(), circuit.form.height(), 0, 0.0F));
            }
        }
        if (circuit.partner != null) circuit.partner.releaseRefrain();
    }

    private static void finish(Circuit circuit, Ring ring, Pulse pulse) {
        pulse.over = true;
        CloverProjectileInteractions.forget(pulse.id);
        send(circuit, ring, pulse, 1);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (Circuit circuit : List.copyOf(ACTIVE.values())) {
            if (ACTIVE.get(circuit.owner.getUUID()) != circuit) continue;
            if (!present(circuit.owner, circuit.level)
                    || circuit.level.getGameTime() >= circuit.until
                    || circuit.partner != null && (!circuit.partner.isAlive() || circuit.partner.isRemoved()
                    || circuit.partner.level() != circuit.level || CloverRestraintGate.blocked(circuit.partner))) {
                end(circuit);
                continue;
            }
            for (Ring ring : circuit.rings) {
                // Pulses leave the first mirror one after another, then run until the circuit ends.
                if (circuit.age % PULSE_GAP == 0 && ring.pulses.size() < PULSES) launch(ring);
                for (Pulse pulse : ring.pulses) {
                    if (!pulse.over) step(circuit, ring, pulse);
                }
            }
            circuit.age++;
        }
    }

    /**
     * Players and Gauche must still qualify as mirror casters; any other caster, such as Rhya,
     * only has to be alive, here and unrestrained.
     */
    private static boolean present(LivingEntity caster, ServerLevel level) {
        if (caster instanceof ServerPlayer || caster instanceof GaucheAdlaiEntity)
            return CloverMirrorCasters.valid(caster, level);
        return caster.isAlive() && !caster.isRemoved() && caster.level() == level
                && !CloverRestraintGate.blocked(caster);
    }

    private static void launch(Ring ring) {
        Pulse pulse = new Pulse();
        pulse.leg = 0;
        pulse.start = ring.mirrors.get(CIRCUIT[0]);
        pulse.end = ring.mirrors.get(CIRCUIT[1]);
        ring.pulses.add(pulse);
    }

    private static void step(Circuit circuit, Ring ring, Pulse pulse) {
        ServerLevel level = circuit.level;
        double length = pulse.start.distanceTo(pulse.end);
        if (pulse.done >= length - 1.0E-4D) {
            // A free pulse (bent or rerouted) ends at the end of its leg; a circuit pulse turns at
            // the mirror toward the next one of the circuit.
            if (pulse.free) {
                finish(circuit, ring, pulse);
                return;
            }
            pulse.leg = (pulse.leg + 1) % MIRRORS;
            pulse.start = ring.mirrors.get(CIRCUIT[pulse.leg]);
            pulse.end = ring.mirrors.get(CIRCUIT[(pulse.leg + 1) % MIRRORS]);
            pulse.done = 0.0D;
            length = pulse.start.distanceTo(pulse.end);
            level.playSound(null, pulse.start.x, pulse.start.y, pulse.start.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 0.35F, 1.6F);
        }
        Vec3 dir = pulse.end.subtract(pulse.start).normalize();
        Vec3 from = pulse.start.add(dir.scale(pulse.done));
        double advance = Math.min(circuit.form.speed(), length - pulse.done);
        Vec3 to = from.add(dir.scale(advance));
        // Defenses stop a pulse; a reflected pulse leaves the circuit and ends as well.
        if (CloverProjectileInteractions.stepLiving(level, pulse.id, circuit.owner, from, to, 1.0F,
                circuit.form.damage() * circuit.power, () -> finish(circuit, ring, pulse),
                (defender, direction, speed, damage) -> finish(circuit, ring, pulse),
                () -> send(circuit, ring, pulse, 0)))
            return;
        Vec3 routed = CloverFinralGateHandler.transportSpell(level, pulse.id, from, to);
        if (routed.distanceToSqr(to) > 0.01D) {
            double left = length - pulse.done - advance;
            pulse.start = routed;
            pulse.end = routed.add(dir.scale(Math.max(0.0D, left)));
            pulse.done = 0.0D;
            pulse.free = true;
            send(circuit, ring, pulse, 0);
            return;
        }
        BlockHitResult wall = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                ring.source));
        boolean blocked = wall.getType() != HitResult.Type.MISS;
        if (blocked) to = wall.getLocation();
        double radius = 0.3D * circuit.size;
        for (StickySalamanderEntity gel : level.getEntitiesOfClass(StickySalamanderEntity.class,
                new AABB(from, to).inflate(10.0D), gel -> gel.isAlive() && !pulse.bent.contains(gel.getUUID()))) {
            var entry = gel.beamContact(from, to, radius);
            if (entry.isEmpty()) continue;
            double left = length - pulse.done - from.distanceTo(entry.get());
            pulse.bent.add(gel.getUUID());
            pulse.start = entry.get();
            pulse.end = entry.get().add(gel.bendBeam(entry.get(), dir).scale(Math.max(1.0D, left)));
            pulse.done = 0.0D;
            pulse.free = true;
            level.broadcastEntityEvent(gel, (byte) 68);
            send(circuit, ring, pulse, 0);
            return;
        }
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(radius + 1.0D), target -> targetable(circuit, ring, target))) {
            AABB box = target.getBoundingBox().inflate(radius);
            if (!box.contains(from) && box.clip(from, to).isEmpty()) continue;
            strike(circuit, ring, target);
        }
        pulse.done += from.distanceTo(to);
        if (blocked) {
            finish(circuit, ring, pulse);
            return;
        }
        send(circuit, ring, pulse, 0);
    }

    private static boolean targetable(Circuit circuit, Ring ring, LivingEntity target) {
        Long last = circuit.lastHit.get(target.getUUID());
        return target != ring.source
                && ring.hits.getOrDefault(target.getUUID(), 0) < MAX_HITS
                && (last == null || circuit.level.getGameTime() - last >= circuit.form.interval())
                && CloverBarrierCaster.enemy(circuit.owner, target)
                && !CloverManaSenseServerHandler.isSpellEntity(target)
                && (!(circuit.owner instanceof GaucheAdlaiEntity gauche) || gauche.canHit(target));
    }

    /**
     * Hits from both rings share one budget, so the per-enemy total covers both circuits, while
     * each ring counts its own six hits.
     */
    private static void strike(Circuit circuit, Ring ring, LivingEntity target) {
        circuit.lastHit.put(target.getUUID(), circuit.level.getGameTime());
        ring.hits.merge(target.getUUID(), 1, Integer::sum);
        DamageSource source = circuit.owner.damageSources().indirectMagic(ring.source, circuit.owner);
        float raw = circuit.form.damage() * circuit.power;
        if (circuit.budget != null) {
            CloverSpellBudget.hitCrediting(circuit.budget, target, source, raw);
        } else {
            float before = target.getHealth() + target.getAbsorptionAmount();
            if (CloverScaledSpellDamage.hurt(target, source, raw))
                CloverMirrorCasters.xp(circuit.owner, CloverMagicData.findMagicType("mirror"),
                        circuit.form == LARGE ? LARGE_SPELL : circuit.form == DOUBLE ? DOUBLE_SPELL : SPELL,
                        Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount()));
        }
    }

    private static void send(Circuit circuit, Ring ring, Pulse pulse, int state) {
        double length = pulse.start.distanceTo(pulse.end);
        Vec3 head = length < 1.0E-6D ? pulse.start
                : pulse.start.add(pulse.end.subtract(pulse.start).scale(Math.min(1.0D, pulse.done / length)));
        PacketDistributor.sendToPlayersNear(circuit.level, null, head.x, head.y, head.z, 160,
                new CloverReflectRayPayload(pulse.id, ring.source.getUUID(), pulse.start, head, circuit.size, state));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) dismiss(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        ACTIVE.clear();
        WINDUPS.clear();
    }
}
