/*
 * Each instance belongs to one caster, and spell methods queue Flame waves built from fixed step,
 * lifetime, damage, radius and budget values. tick must run once per server tick. Each tick it
 * lets CloverProjectileInteractions hold, cancel or reflect a wave, clips the wave's step against
 * blocks, and damages enemies near the swept segment. Players within 96 blocks receive a
 * CloverDemonFirePayload to draw each segment. clear drops all waves and sends a kind -1 payload.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.CloverCharacterCombat;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side demon fire waves: each one advances per tick, damages enemies along its path and stops at blocks. */
public final class CloverDemonFire {
    /**
     * Tag passed to CloverSlashAdaptation.scaledAreaHurt with every hit.
     */
    private static final String ATTRIBUTE = "demon_fire";
    private final LivingEntity naamah;
    private final List<Flame> waves = new ArrayList<>();
    /**
     * Game time until which each victim cannot be latched again.
     */
    private final Map<UUID, Long> boundUntil = new HashMap<>();

    /**
     * step is the per-tick displacement and ticks the steps left. amount caps one hit and budget
     * caps the total per target, summed in spent, which several waves may share. touched stops one
     * wave from hitting the same target twice. kind picks behavior and visual: 1 torrent, 2 claw,
     * 4 bolt, 5 shackle.
     */
    private static final class Flame {
        final UUID id = UUID.randomUUID();
        final LivingEntity owner;
        final Vec3 step;
        final float amount;
        final float radius, budget;
        final int kind;
        final Map<UUID, Float> spent;
        final Set<UUID> touched = new HashSet<>();
        Vec3 head;
        int ticks;

        Flame(LivingEntity owner, Vec3 head, Vec3 step, int ticks, float amount, float radius, float budget, int kind, Map<UUID, Float> spent) {
            this.owner = owner; this.head = head; this.step = step; this.ticks = ticks;
            this.amount = amount; this.radius = radius; this.budget = budget; this.kind = kind; this.spent = spent;
        }
    }

    public CloverDemonFire(LivingEntity naamah) { this.naamah = naamah; }

    private ServerLevel level() { return (ServerLevel) naamah.level(); }

    public void visual(int kind, Vec3 from, Vec3 to, float radius, int ticks) {
        PacketDistributor.sendToPlayersNear(level(), null, from.x, from.y, from.z, 96.0,
                new CloverDemonFirePayload(naamah.getId(), kind, from, to, radius, ticks));
    }

    /**
     * The caller's spent map lets several torrents share one 26-point budget per target, so
     * repeated 8-point hits deal 8, 8, 8 and then 2.
     */
    public void torrent(Vec3 from, Vec3 direction, Map<UUID, Float> spent) {
        waves.add(new Flame(naamah, from, direction.normalize().scale(2.45), 9, 8, 0.95f, 26, 1, spent));
    }

    /**
     * Three waves are fanned at -0.32, 0 and 0.32 radians of yaw and share one fresh 18-point
     * budget. A target struck by all three takes 11, then 7, then nothing.
     */
    public void claw(Vec3 from, Vec3 direction) {
        Map<UUID, Float> budget = new HashMap<>();
        for (int i = -1; i <= 1; i++) waves.add(new Flame(naamah, from, direction.normalize()
                .yRot(i * 0.32f).scale(1.75), 3, 11, 0.74f, 18, 2, budget));
    }

    public void bolt(Vec3 from, Vec3 direction, Map<UUID, Float> spent) {
        waves.add(new Flame(naamah, from, direction.normalize().scale(1.48), 22, 7, 0.28f, 19, 4, spent));
    }

    /**
     * Does nothing while the victim's 125-tick rebind window is open. Slowness III lasts 40 ticks
     * from a player caster and 26 otherwise. The window starts only if the effect was actually
     * applied. The kind 6 payload carries the victim's id.
     */
    private void latch(LivingEntity victim) {
        long now = level().getGameTime();
        if (boundUntil.getOrDefault(victim.getUUID(), 0L) > now) return;
        int bind = naamah instanceof ServerPlayer ? 40 : 26;
        if (!victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, bind, 2,
                false, false, true), naamah)) return;
        boundUntil.put(victim.getUUID(), now + 125L);
        if (victim instanceof ServerPlayer target) CloverMagicServerHandler.cancelPendingCastForBinding(target);
        Vec3 center = victim.getBoundingBox().getCenter();
        PacketDistributor.sendToPlayersNear(level(), null, center.x, center.y, center.z, 96.0,
                new CloverDemonFirePayload(naamah.getId(), 6, center, center, 0.32f, bind, victim.getId()));
    }

    public void shackle(Vec3 from, Vec3 direction) {
        waves.add(new Flame(naamah, from, direction.normalize().scale(1.85), 7, 8, 0.35f, 8, 5, new HashMap<>()));
    }

    /**
     * The per-target budget is three times momentum, so at most three full hits land on one
     * target.
     */
    public void unionBolt(Vec3 from, Vec3 direction, float momentum, Map<UUID, Float> budget) {
        waves.add(new Flame(naamah, from, direction.normalize().scale(1.48), 22, momentum, 0.28f, momentum * 3.0f, 4, budget));
    }

    /**
     * Three waves fanned by 0.09 radians each deal momentum/3 per hit and share a budget of
     * momentum.
     */
    public void unionTorrent(Vec3 from, Vec3 direction, float momentum) {
        Map<UUID, Float> budget = new HashMap<>();
        for (int i = -1; i <= 1; i++) waves.add(new Flame(naamah, from, direction.normalize()
                .yRot(i * 0.09f).scale(2.15), 9, momentum / 3.0f, 0.88f, momentum, 1, budget));
    }

    public void unionShackle(Vec3 from, Vec3 direction, float momentum) {
        waves.add(new Flame(naamah, from, direction.normalize().scale(1.6), 10, momentum, 0.35f, momentum, 5, new HashMap<>()));
    }

    public void tick() {
        ServerLevel level = level();
        if (!boundUntil.isEmpty()) boundUntil.values().removeIf(until -> until <= level.getGameTime());
        // Iterates over a copy because removal and reflection change the list during the loop.
        for (Flame wave : List.copyOf(waves)) {
            if (!wave.owner.isAlive() || wave.owner.level() != level) { remove(wave); continue; }
            // A held wave neither moves nor loses lifetime.
            if (CloverProjectileInteractions.held(wave.id)) continue;
            Vec3 from = wave.head, to = from.add(wave.step);
            // The post-decrement gives a wave starting at 9 ticks exactly 9 steps. A wave whose
            // next point lies in an unloaded chunk is dropped.
            if (wave.ticks-- <= 0 || !level.hasChunkAt(BlockPos.containing(to))) { remove(wave); continue; }
            Vec3 end = clip(wave.owner, from, to);
            // When the interaction takes over, the reflect callback replaces the wave with one
            // owned by the defender. The new wave starts at the clipped end, moves back at speed
            // times the old step length, gets at least 3 ticks, and scales amount and budget by
            // the multiplier. It keeps the spent map.
            if (CloverProjectileInteractions.stepLiving(level, wave.id, wave.owner, from, end, 1.0f, wave.amount,
                    () -> remove(wave), (defender, back, multiplier, speed) -> {
                        remove(wave);
                        waves.add(new Flame(defender, end, back.normalize()
                                .scale(wave.step.length() * speed), Math.max(3, wave.ticks),
                                wave.amount * multiplier, wave.radius, wave.budget * multiplier,
                                wave.kind, wave.spent));
                    }, () -> {
            })) continue;
            // Segments shorter than about 0.09 blocks neither draw nor hit. Bolts draw for 3
            // ticks, torrents for 7, others for 9.
            if (from.distanceToSqr(end) > 0.008) {
                visual(wave.kind, from, end, wave.radius, wave.kind == 4 ? 3 : wave.kind == 1 ? 7 : 9);
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(from, end).inflate(wave.radius), candidate -> enemy(wave.owner, candidate)
                                && !wave.touched.contains(candidate.getUUID()))) {
                    Vec3 center = target.getBoundingBox().getCenter();
                    Vec3 delta = end.subtract(from);
                    // Projects the target's center onto the segment and clamps the result to the
                    // segment, giving the closest contact point.
                    double progress = Math.clamp(center.subtract(from).dot(delta)
                            / delta.lengthSqr(), 0.0, 1.0);
                    Vec3 contact = from.lerp(end, progress);
                    // Skip targets the segment only grazes or that are shielded by blocks.
                    if (!target.getBoundingBox().inflate(wave.radius).contains(contact)
                            || clip(wave.owner, contact, center).distanceToSqr(center) > 0.02) continue;
                    wave.touched.add(target.getUUID());
                    float dealt = Math.min(wave.amount, wave.budget - wave.spent.getOrDefault(target.getUUID(), 0f));
                    if (dealt <= 0) continue;
                    int invulnerability = target.invulnerableTime;
                    // Invulnerability frames are zeroed only for targets already damaged from this
                    // budget, so shared waves can land. The finally block restores the larger
                    // value, so existing frames are never shortened.
                    if (wave.spent.containsKey(target.getUUID())) target.invulnerableTime = 0;
                    boolean damaged;
                    try {
                        damaged = CloverSlashAdaptation.scaledAreaHurt(target, wave.owner.damageSources()
                                .indirectMagic(wave.owner, wave.owner), dealt, ATTRIBUTE);
                    } finally {
                        target.invulnerableTime = Math.max(invulnerability, target.invulnerableTime);
                    }
                    if (damaged) {
                        wave.spent.merge(target.getUUID(), dealt, Float::sum);
                        // knockback pushes opposite to the given x and z, so negating the step
                        // drives targets along the wave's path.
                        if (wave.kind == 2 || (wave.kind == 1 && naamah instanceof ServerPlayer)) {
                            target.knockback(0.75, -wave.step.x, -wave.step.z);
                        }
                        if (wave.kind == 5) latch(target);
                    }
                    // Bolts and shackles end at the first target whose hit is attempted, whether
                    // or not damage landed. Targets whose budget is spent are passed through.
                    if (wave.kind == 5 || wave.kind == 4) { remove(wave); break; }
                }
            }
            // A clip that stops short of the full step means a block was hit, so the wave bursts
            // upward and ends.
            if (end.distanceToSqr(to) > 1.0E-4) {
                visual(3, end, end.add(0, 0.65, 0), 0.55f, 8); remove(wave);
            } else wave.head = end;
        }
    }

    /**
     * Stops at block collision shapes and ignores fluids.
     */
    private static Vec3 clip(LivingEntity owner, Vec3 from, Vec3 to) {
        return owner.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner)).getLocation();
    }

    /**
     * Allies, friendly targets of a player caster, armor stands and spell entities are excluded.
     */
    private static boolean enemy(LivingEntity owner, LivingEntity target) {
        return CloverCharacterCombat.valid(owner, target)
                && !owner.isAlliedTo(target)
                && (!(owner instanceof ServerPlayer player)
                || !CloverBlackCrescentHandler.friendly(player, target))
                && !(target instanceof ArmorStand)
                && !CloverManaSenseServerHandler.isSpellEntity(target);
    }

    /**
     * Interaction state keyed by the wave id is released together with the wave.
     */
    private void remove(Flame wave) { waves.remove(wave); CloverProjectileInteractions.forget(wave.id); }

    public void clear() {
        for (Flame wave : waves) CloverProjectileInteractions.forget(wave.id);
        waves.clear();
        visual(-1, naamah.position(), naamah.position(), 0, 1);
    }
}
