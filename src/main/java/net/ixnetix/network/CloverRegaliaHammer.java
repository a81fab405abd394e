/*
 * Runs the server side of a three-swing hammer held by a living owner, with one instance per owner
 * UUID in a static map. cast creates and registers an instance, and each server tick advances
 * every instance; any instance whose advance returns false is sent an END phase and dropped. A
 * swing starts only through punch, reached from the Punch packet or from swing, and only while
 * ready holds. The stroke then counts ticks and samples the head pose from frame in quarter-tick
 * steps to find terrain contact and enemies to hurt. Every state change is broadcast as a
 * CloverShangrilaPayload around the pivot.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.JesterGarandrosEntity;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server authority for Clover's Regalia Hammer weapon spell. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverRegaliaHammer {
    public static final int WEAPON = 6;
    public static final int SPELL = 5;
    /**
     * Ticks after cast. Once this is reached an idle hammer ends and a finished stroke does not
     * return to idle, but a stroke already under way may finish.
     */
    public static final int LIFETIME = 400;
    /**
     * Ticks before the first swing is allowed; until then the idle phase is reported as GATHER
     * instead of GUARD.
     */
    public static final int FORM_TICKS = 8;

    /**
     * HEAD is the distance along the shaft from pivot to head centre, FACE the offset from that
     * centre to each striking face, and the half sizes place the corner points tested against
     * terrain.
     */
    public static final double HEAD = 6.25;
    public static final double FACE = 1.85;
    public static final double HALF_HEIGHT = 0.84;
    public static final double HALF_DEPTH = 0.70;
    /**
     * Stroke timeline in ticks: wind-up ends at WINDUP, the strike runs to IMPACT, and RECOVER
     * closes the stroke.
     */
    public static final int WINDUP = 5;
    public static final int IMPACT = 12;

    private static final int RECOVER = 20;
    /**
     * Live hammers keyed by owner UUID, one per owner; tick, the Punch handler and the entity
     * helpers all go through this map.
     */
    private static final Map<UUID, CloverRegaliaHammer> hammers = new HashMap<>();

    private final LivingEntity owner;
    private final ServerLevel level;
    /**
     * Captured once at cast and passed to every hurt call this hammer makes.
     */
    private final CloverSpellBudget budget = CloverSpellBudget.current();
    private final float power;
    private final long start;
    /**
     * Targets already processed in the current stroke, cleared by punch so one stroke handles each
     * target once.
     */
    private final Set<UUID> struck = new HashSet<>();
    private Vec3 pivot, aim;
    /**
     * Swings left. It is decremented when a stroke starts, so during a stroke it already excludes
     * the swing in progress.
     */
    private int uses = 3;
    /**
     * -1 while idle, otherwise ticks since the stroke began.
     */
    private int stroke = -1;
    /**
     * Fractional stroke age at which the head met terrain. It stays at IMPACT when nothing was
     * hit, and any lower value stops further sweeping in that stroke.
     */
    private double contactTick = IMPACT;

    private CloverRegaliaHammer(LivingEntity p, float s) {
        owner = p;
        level = (ServerLevel) p.level();
        power = s;
        start = level.getGameTime();
        follow();
    }

    /**
     * Uses only the owner's yaw, so aim is horizontal; the pivot sits ahead of and to the right of
     * the eyes. It is called each idle tick and at stroke start, so the pivot stays fixed while
     * swinging.
     */
    private void follow() {
        aim = Vec3.directionFromRotation(0, owner.getYRot());
        pivot = owner.getEyePosition()
                .add(CloverRegaliaWeapons.right(aim).scale(.95))
                .add(aim.scale(.55))
                .add(0, .18, 0);
    }

    /**
     * Unit axes of the head: shaft runs from pivot to head, face runs across the striking faces,
     * and depth is their cross product.
     */
    public record Frame(Vec3 shaft, Vec3 face, Vec3 depth) {}

    /**
     * sweep, bite and recover are eased 0-to-1 ramps over wind-up, strike and recovery. Clamping
     * age at contactTick freezes bite at the contact pose.
     */
    public static Frame frame(Vec3 aim, int step, double age, double contactTick) {
        double sweep = ease(age / WINDUP);
        double bite = ease((Math.min(age, contactTick) - WINDUP) / (IMPACT - WINDUP));
        double recover = ease((age - IMPACT) / (RECOVER - IMPACT));
        double yaw = 0, pitch = 0, cant = 0;
        if (step < 2) {
            double side = step == 0 ? 1 : -1;
            // Swing angle in degrees: 55 at age 0, 78 after wind-up and -78 at IMPACT, mirrored by
            // side for the second swing.
            double value = 55 + 23 * sweep - 156 * bite;
            // Recovery blends the yaw to -55 for the first swing and to 0 for the second.
            yaw = side * (value + ((step == 0 ? -55 : 0) - value) * recover);
            // The second swing also recovers to pitch 22 and a quarter-turn cant, which is the
            // pose the third swing starts from.
            if (step == 1) {
                pitch = 22 * recover;
                cant = Math.PI / 2 * recover;
            }
        } else {
            // Overhead slam: pitch goes from 22 up to 77 over wind-up, then down to -61 at IMPACT.
            pitch = 22 + 55 * sweep - 138 * bite;
            cant = Math.PI / 2;
        }
        double angle = Math.toRadians(yaw), lift = Math.toRadians(pitch);
        Vec3 right = CloverRegaliaWeapons.right(aim);
        // Turns aim toward right by the yaw in the horizontal plane; flatright stays perpendicular
        // to it.
        Vec3 flat = aim.scale(Math.cos(angle)).add(right.scale(Math.sin(angle)));
        Vec3 flatright = right.scale(Math.cos(angle)).subtract(aim.scale(Math.sin(angle)));
        Vec3 shaft = flat.scale(Math.cos(lift)).add(0, Math.sin(lift), 0);
        Vec3 facePull = flat.scale(Math.sin(lift)).add(0, -Math.cos(lift), 0);
        // Cant turns the face axis from flatright at 0 to facePull at a quarter turn; both are
        // perpendicular to the shaft.
        Vec3 face = flatright.scale(Math.cos(cant)).add(facePull.scale(Math.sin(cant)));
        return new Frame(shaft, face, shaft.cross(face));
    }

    /**
     * Swing index. While idle it is the next swing (uses 3 gives 0); during a stroke it is the
     * swing in progress (uses 2 gives 0). Swings therefore run 0, 1, 2.
     */
    private int step() { return stroke < 0 ? 3 - uses : 2 - uses; }
    /**
     * Clamped smoothstep: 0 at or below 0, 1 at or above 1, and 0.5 at 0.5.
     */
    private static double ease(double v) { v = Math.clamp(v, 0, 1); return v * v * (3 - 2 * v); }

    private void send(CloverShangrilaPayload.Phase phase, int value) {
        // FLIGHT packs contactTick in quarter ticks above the five low bits that hold the stroke:
        // contactTick 9.5 and stroke 7 give 38 << 5 | 7 = 1223.
        if (phase == CloverShangrilaPayload.Phase.FLIGHT) value = (int) Math.round(contactTick * 4) << 5 | value;
        // The swing index, capped at 2, goes from bit 12 up; index 1 turns 1223 into 5319.
        value |= Math.min(2, step()) << 12;
        PacketDistributor.sendToPlayersNear(level, null, pivot.x, pivot.y, pivot.z, 96,
                new CloverShangrilaPayload(owner.getUUID(), phase, pivot, aim, value, WEAPON));
    }

    /**
     * Registers the hammer under the owner's UUID and announces it with a GATHER phase, the swing
     * count and a sound.
     */
    public static void cast(LivingEntity p, float power) {
        CloverRegaliaHammer hammer = new CloverRegaliaHammer(p, power);
        hammers.put(p.getUUID(), hammer);
        hammer.send(CloverShangrilaPayload.Phase.GATHER, 0);
        hammer.indicate();
        hammer.sound(hammer.pivot, SoundEvents.AMETHYST_BLOCK_RESONATE, .68F);
    }

    private void indicate() {
        if (owner instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal("Regalia Hammer · " + uses + " / 3 swings"), true);
        }
    }

    /**
     * Client request to swing; it carries no data, so the unit codec writes nothing.
     */
    public record Punch() implements CustomPacketPayload {
        public static final Type<Punch> TYPE = new Type<>(ResourceLocation.parse("ixnetix:regalia_hammer_punch"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Punch> CODEC = StreamCodec.unit(new Punch());
        @Override public Type<Punch> type() { return TYPE; }
        public static void handle(Punch p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                // Runs on the server thread and swings only the sender's own hammer; a sender
                // without one is ignored.
                if (ctx.player() instanceof ServerPlayer player
                        && hammers.get(player.getUUID()) instanceof CloverRegaliaHammer hammer
                        && hammer.owner == player) hammer.punch();
            });
        }
    }

    /**
     * The owner must still have a barrier caster present, and a player must also have barrier as
     * the active magic; failing this ends the hammer on the next tick.
     */
    private boolean present() {
        return CloverBarrierCaster.present(owner, level)
                && (!(owner instanceof ServerPlayer player)
                || CloverMagicServerHandler.getActiveMagicType(player) == CloverMagicData.findMagicType("barrier"));
    }

    /**
     * Index of the swing that would start now, or -1 if no swing may start.
     */
    public static int readySwing(JesterGarandrosEntity owner) {
        CloverRegaliaHammer hammer = hammers.get(owner.getUUID());
        return hammer != null && hammer.ready() ? hammer.step() : -1;
    }
    public static void swing(JesterGarandrosEntity owner) {
        CloverRegaliaHammer hammer = hammers.get(owner.getUUID());
        if (hammer != null) hammer.punch();
    }
    public static boolean holding(JesterGarandrosEntity owner) { return hammers.containsKey(owner.getUUID()); }
    public static void dismiss(JesterGarandrosEntity owner) {
        CloverRegaliaHammer hammer = hammers.remove(owner.getUUID());
        if (hammer != null) hammer.send(CloverShangrilaPayload.Phase.END, 0);
    }

    /**
     * A swing needs an empty main hand, no restraint, no stroke in progress, swings left, and an
     * age in [FORM_TICKS, LIFETIME).
     */
    private boolean ready() {
        long age = level.getGameTime() - start;
        return present() && owner.getMainHandItem().isEmpty() && !CloverRestraintGate.blocked(owner)
                && stroke < 0 && uses > 0 && age >= FORM_TICKS && age < LIFETIME;
    }

    /**
     * Re-aims from the owner's current facing, then starts the stroke at tick 0 with no contact
     * and an empty hit set.
     */
    private void punch() {
        if (!ready()) return;
        follow();
        stroke = 0;
        contactTick = IMPACT;
        uses--;
        struck.clear();
        send(CloverShangrilaPayload.Phase.FLIGHT, 0);
        indicate();
    }

    private void sound(Vec3 position, SoundEvent sound, float pitch) {
        level.playSound(null, BlockPos.containing(position), sound, SoundSource.PLAYERS, 1, pitch);
    }

    private Vec3 clip(Vec3 from, Vec3 to) {
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getLocation();
    }

    /**
     * Casts rays from the pivot to eight points, the four corners of each striking face shrunk to
     * 85 percent, and returns the first point where a ray stops. It returns null when every ray
     * reaches its point.
     */
    private Vec3 terrainContact(double age) {
        Frame frame = frame(aim, step(), age, IMPACT);
        Vec3 hub = pivot.add(frame.shaft.scale(HEAD));
        for (int side = -1; side <= 1; side += 2) {
            Vec3 face = hub.add(frame.face.scale(side * FACE));
            for (int tip = 0; tip < 4; tip++) {
                Vec3 point = face
                        .add(frame.shaft.scale((tip < 2 ? -1 : 1) * HALF_HEIGHT * .85))
                        .add(frame.depth.scale((tip % 2 == 0 ? -1 : 1) * HALF_DEPTH * .85));
                Vec3 stopped = clip(pivot, point);
                // A ray counts as blocked when it stops more than 0.01 blocks short of its point.
                if (stopped.distanceToSqr(point) > 1.0E-4) return stopped;
            }
        }
        return null;
    }

    /**
     * The third swing adds an explosion and a ring of 32 puffs at radius 1.4, spaced 11.25 degrees
     * apart.
     */
    private void impact(Vec3 point) {
        sound(point, SoundEvents.ANVIL_LAND, step() == 2 ? .56F : .84F);
        if (step() == 2) {
            sound(point, SoundEvents.GENERIC_EXPLODE.value(), .8F);
            for (int i = 0; i < 32; i++) {
                double angle = i * Math.PI / 16;
                level.sendParticles(ParticleTypes.POOF, point.x + Math.cos(angle) * 1.4,
                        point.y + .12, point.z + Math.sin(angle) * 1.4, 0,
                        Math.cos(angle), .12, Math.sin(angle), .24);
            }
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.AMETHYST_BLOCK.defaultBlockState()),
                point.x, point.y + .15, point.z, 30, .85, .22, .85, .12);
    }

    private void sweep(double age) {
        int step = step();
        Frame frame = frame(aim, step, age, IMPACT);
        // Nothing is hit while terrain lies between the owner's eyes and the pivot.
        if (clip(owner.getEyePosition(), pivot).distanceToSqr(pivot) > .01) return;
        Vec3 top = pivot.add(frame.shaft.scale(HEAD));
        Vec3 right = frame.face.scale(FACE);
        Vec3 a = top.subtract(right), b = top.add(right);
        // Coarse search box spanning shaft and head, padded by 0.95, used before the exact segment
        // tests.
        AABB box = new AABB(a, b).minmax(new AABB(pivot, top)).inflate(.95);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> !struck.contains(entity.getUUID()) && CloverBarrierCaster.enemy(owner, entity))) {
            AABB handle = target.getBoundingBox().inflate(.2), head = target.getBoundingBox().inflate(.76);
            // Skips targets crossed by neither the shaft segment (box padded 0.2) nor the head
            // segment between the faces (box padded 0.76).
            if (!handle.contains(pivot) && handle.clip(pivot, top).isEmpty()
                    && !head.contains(a) && head.clip(a, b).isEmpty()) continue;
            Vec3 center = target.getBoundingBox().getCenter();
            if (clip(pivot, center).distanceToSqr(center) > .01) continue;
            // Recorded before intercept and hurt, so a blocked or failed hit still uses up this
            // target for the stroke.
            struck.add(target.getUUID());
            if (owner instanceof JesterGarandrosEntity
                    && CloverKingdom.intercept(level, pivot, center, power * 30)) continue;
            if (!CloverBarrierCaster.hurt(owner, target, pivot, power * 30,
                    5, budget)) continue;
            Vec3 push;
            // The slam throws targets outward by 2.35, up by 0.78 if grounded and down by 1.7 if
            // airborne; side swings push along the face axis, in opposite directions for swings 0
            // and 1.
            if (step == 2) {
                Vec3 away = target.position().subtract(pivot).multiply(1, 0, 1).normalize();
                push = away.scale(2.35).add(0, target.onGround() ? .78 : -1.7, 0);
            } else {
                push = frame.face.scale(step == 0 ? -2.0 : 2.0).add(frame.shaft.scale(.45)).add(0, .38, 0);
            }
            target.push(push.x, push.y, push.z);
            // Flags the velocity change so the server sends it to the client.
            target.hurtMarked = true;
            // Plays only when struck holds exactly one entry.
            if (struck.size() == 1) sound(center, SoundEvents.MACE_SMASH_GROUND, step == 2 ? .65F : .94F);
            level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, 9, .23, .25, .23, .2);
        }
    }

    private boolean advance() {
        long elapsed = level.getGameTime() - start;
        // Lifetime ends only an idle hammer here; a stroke that runs past it still completes.
        if (!present() || stroke < 0 && elapsed >= LIFETIME) return false;
        if (stroke < 0) {
            follow();
            if (elapsed % 2 == 0) {
                send(elapsed < FORM_TICKS ? CloverShangrilaPayload.Phase.GATHER : CloverShangrilaPayload.Phase.GUARD, (int) elapsed);
            }
        } else {
            stroke++;
            // Strike window is stroke ticks 6 to 12, sampled only while no terrain contact has
            // happened.
            if (stroke > WINDUP && stroke <= IMPACT && contactTick == IMPACT) {
                if (stroke == WINDUP + 1) sound(pivot, SoundEvents.PLAYER_ATTACK_SWEEP, .58F);
                for (int i = 1; i <= 4; i++) {
                    // Quarter-tick ages: stroke 6 gives 5.25, 5.5, 5.75 and 6.0, so the span from
                    // WINDUP to IMPACT is covered without gaps.
                    double age = stroke - 1 + i * .25;
                    Vec3 contact = terrainContact(age);
                    // On contact, the sweep uses the previous quarter, the last pose clear of
                    // terrain, and that age becomes contactTick; contact at 9.5 gives 9.25.
                    sweep(contact == null ? age : age - .25);
                    if (contact != null) {
                        contactTick = age - .25;
                        impact(contact);
                        break;
                    }
                    // Reached only at age 12.0 with no contact, when the swing hit no terrain.
                    if (age == IMPACT) {
                        Frame frame = frame(aim, step(), age, IMPACT);
                        sound(pivot.add(frame.shaft.scale(HEAD)), SoundEvents.TRIDENT_THROW.value(), .68F);
                    }
                }
            }
            // A stroke ends at RECOVER, or at 14 on the last swing. The hammer is then dropped if
            // it has no swings left or is past its lifetime; otherwise it returns to idle.
            if (stroke >= RECOVER || uses == 0 && stroke >= WINDUP + 9) {
                if (uses == 0 || elapsed >= LIFETIME) return false;
                stroke = -1;
                follow();
                send(CloverShangrilaPayload.Phase.GUARD, (int) elapsed);
            } else {
                send(CloverShangrilaPayload.Phase.FLIGHT, stroke);
            }
        }
        return true;
    }

    /**
     * Ends each hammer whose advance returns false, sending END before removing it.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        hammers.values().removeIf(hammer -> {
            if (hammer.advance()) return false;
            hammer.send(CloverShangrilaPayload.Phase.END, 0);
            return true;
        });
    }

    /**
     * Empties the static map when the server stops.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { hammers.clear(); }
}
