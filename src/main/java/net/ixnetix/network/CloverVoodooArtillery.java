/*
 * Runs a timed beam spell on the server. A cast builds a Cannon above the caster's shoulder, aimed
 * at the nearest block or enemy along their view, and stores it in a static map keyed by spell id.
 * The tick handler then moves each cannon through set tick ages: cue sounds, repeated feed-path
 * checks, a discharge test at FIRE, beam growth each tick until FADE, and removal at END. Each
 * change is sent to nearby players as a CloverArtilleryPayload, and a last packet with remove set
 * clears it. Cannons cast with a target re-aim at it while charging.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.entity.JesterGarandrosEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverVoodooArtillery {
    /**
     * Tick ages counted from Cannon.start. From EMITTERS = 32 the other marks work out as FEED 48,
     * FIRE 70, FADE 85 and END 93.
     */
    public static final int SPLIT = 15;
    public static final int EMITTERS = 32;
    public static final int FEED = EMITTERS + 16;
    public static final int FIRE = EMITTERS + 38;
    public static final int FADE = EMITTERS + 53;
    public static final int END = FIRE + 23;
    /**
     * FOCUS, RANGE and RADIUS are in blocks at scale 1, and every use multiplies them by the
     * cannon's scale.
     */
    public static final double FOCUS = 5.8D;
    public static final double RANGE = 128.0D;
    public static final double RADIUS = 1.38D;
    /**
     * Live cannons keyed by spell id, touched from the server tick and event handlers.
     */
    private static final Map<UUID, Cannon> active = new HashMap<>();

    /**
     * Four emitters sit 90 degrees apart on a circle of radius 2.05, turned by 0.45 rad. Emitter 0
     * lands at about (1.85, 0.89), with 0.48 forward along the aim. Indices past 3 repeat the same
     * four spots.
     */
    public static Vec3 lens(final int emitter) {
        final double angle = emitter * Math.PI / 2.0D + 0.45D;
        return new Vec3(Math.cos(angle) * 2.05D, Math.sin(angle) * 2.05D, 0.48D);
    }

    /**
     * One cast's state: its fixed geometry, the aim basis it re-aims with, the beam length built
     * so far, and the set of entities it has already hit.
     */
    private static final class Cannon {
        final CloverSpellBudget budget = CloverSpellBudget.current();
        final UUID id = CloverSharedCast.spellId();
        final LivingEntity owner;
        final LivingEntity tracking;
        final ServerLevel level;
        final Vec3 center;
        /**
         * aim, right, up and focus are only set together, through orient.
         */
        Vec3 aim;
        Vec3 focus;
        Vec3 right;
        Vec3 up;
        final long start;
        final float damage;
        final float scale;
        /**
         * Each entity is struck at most once per cannon, even if the beam passes through it again
         * on a later tick.
         */
        final Set<UUID> struck = new HashSet<>();
        /**
         * Distance the beam has reached, measured from focus along aim.
         */
        double length;
        /**
         * Four bytes, one per emitter, giving the share of its path to focus that is clear of
         * blocks (0 to 255).
         */
        int feeders;
        boolean stopped;

        Cannon(final LivingEntity p, final float power, final double output,
               final LivingEntity target) {
            // An output of 3.0 becomes a scale of 2.5, and 0.5 becomes 0.75. Damage is set by
            // power alone.
            this.scale = (float) Math.clamp(output, 0.75D, 2.5D);
            this.owner = p;
            this.tracking = target;
            this.level = (ServerLevel) p.level();
            this.start = this.level.getGameTime();
            this.damage = 38.0F * power;
            final Vec3 eye = p.getEyePosition();
            final Vec3 look = p.getLookAngle();
            // The view ray is cut at the first solid block, so the enemy search below only looks
            // in front of that wall.
            Vec3 edge = clip(p, eye, eye.add(look.scale(133.8D * this.scale)));
            Vec3 point = edge;
            for (LivingEntity entity : this.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(eye, edge).inflate(0.2D), this::enemy)) {
                // Each enemy box is grown by 0.14 and intersected with the ray. The nearest hit
                // replaces point, so the cannon aims at the first enemy in view, or else at the
                // block.
                Optional<Vec3> hit = entity.getBoundingBox().inflate(0.14D).clip(eye, edge);
                if (hit.isPresent() && eye.distanceToSqr(hit.get()) < eye.distanceToSqr(point)) {
                    point = hit.get();
                }
            }
            Vec3 mount = eye.add(0.0D, 2.35D * this.scale, 0.0D)
                    .add(CloverRegaliaWeapons.right(look).scale(1.45D));
            // The mount is clipped from the eye, so a low ceiling or a wall to the right pulls it
            // back toward the caster and keeps it out of blocks.
            mount = clip(p, eye, mount);
            this.center = mount.lerp(eye, 0.03D);
            Vec3 travel = point.subtract(this.center);
            // If the target point is within 0.1 block of center, the direction would be
            // degenerate, so the raw look vector is used.
            orient(travel.lengthSqr() < 0.01D ? look : travel.normalize());
        }

        void orient(final Vec3 nextAim) {
            this.aim = nextAim;
            this.right = CloverRegaliaWeapons.right(this.aim);
            // up is aim × right, giving a basis for the emitter offsets. Its handedness depends on
            // what CloverRegaliaWeapons.right returns.
            this.up = this.aim.cross(this.right);
            this.focus = this.center.add(this.aim.scale(FOCUS * this.scale));
        }

        /**
         * Re-aims at the target only while it is still an enemy in the same level and the owner
         * can see it. Otherwise the current aim is kept.
         */
        void track() {
            if (this.tracking == null || !enemy(this.tracking) || this.tracking.level() != this.level
                    || !this.owner.hasLineOfSight(this.tracking)) {
                return;
            }
            final Vec3 live = this.tracking.getBoundingBox().getCenter();
            // 64 is 8 squared. A target within 8 blocks of the cannon is not followed, which
            // avoids sharp swings at close range.
            if (this.center.distanceToSqr(live) < 64.0D) {
                return;
            }
            final Vec3 motion = this.tracking.position()
                    .subtract(new Vec3(this.tracking.xo, this.tracking.yo, this.tracking.zo));
            // A per-tick move longer than 1.5 blocks is taken as a teleport and gets no lead.
            // Otherwise the lead is five ticks of motion. A move of 0.4 gives a lead of 2.0, while
            // a move of 0.8 gives 4.0, which is cut down to 2.5.
            Vec3 lead = motion.lengthSqr() > 2.25D ? Vec3.ZERO : motion.scale(5.0D);
            if (lead.lengthSqr() > 6.25D) {
                lead = lead.normalize().scale(2.5D);
            }
            // Moving 55 % of the way toward the new direction each time spreads the turn over
            // several calls.
            orient(this.aim.lerp(live.add(lead).subtract(this.center).normalize(), 0.55D).normalize());
        }

        boolean enemy(final LivingEntity entity) {
            return CloverBarrierCaster.enemy(this.owner, entity);
        }

        /**
         * Maps the lens offset into world space using the right/up/aim basis, so the emitters turn
         * with the aim.
         */
        Vec3 emitter(final int index) {
            final Vec3 lens = lens(index).scale(this.scale);
            return this.center.add(this.right.scale(lens.x))
                    .add(this.up.scale(lens.y))
                    .add(this.aim.scale(lens.z));
        }

        /**
         * The checks run in order with short-circuit, so once one of them reports an interception,
         * the later ones are not called for that segment.
         */
        boolean stoppedByMagic(final Vec3 start, final Vec3 end, final float power) {
            return CloverKingdom.intercept(this.level, start, end, power)
                    || CloverRegaliaWeapons.intercept(this.level, this.owner.getUUID(), start, end, power)
                    || CloverBlackHoleServerHandler.absorbVirtualRay(this.level, this.owner.getUUID(), start,
                    end, power, false) != null
                    || CloverSpatialDefense.intercept(this.level, this.owner.getUUID(), start, end, () -> {},
                    false)
                    || BarrierProtection.intercept(this.level, start, end, power, () -> {});
        }

        boolean canDischarge() {
            // All four feed paths must be fully open (every packed byte 255).
            if (this.feeders != -1) {
                return false;
            }
            // Each emitter-to-focus link is also tested against magic at a quarter of the damage.
            // Any one interception stops the shot.
            for (int index = 0; index < 4; index++) {
                if (stoppedByMagic(emitter(index), this.focus, this.damage * 0.25F)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * For a full byte of 255 the emitter must be reachable from center and its whole path to
         * focus must be free of blocks.
         */
        int feedPaths() {
            int packed = 0;
            for (int index = 0; index < 4; index++) {
                Vec3 emitter = emitter(index);
                // An emitter buried in a block leaves its byte at 0.
                if (clip(this.owner, this.center, emitter).distanceToSqr(emitter) > 1.0E-4D) {
                    continue;
                }
                double total = emitter.distanceTo(this.focus);
                double visible = emitter.distanceTo(clip(this.owner, emitter, this.focus)) / total;
                // The epsilon keeps a fully clear path from flooring to 254 through rounding. A
                // path that is half clear gives floor(127.5) = 127.
                int unit = (int) Math.floor(Math.min(1.0D, visible + 1.0E-7D) * 255.0D);
                // Emitter 3 fills the top byte, so four full bytes make 0xFFFFFFFF, which is -1.
                // That is the value canDischarge looks for.
                packed |= unit << (index * 8);
            }
            return packed;
        }

        /**
         * Length is divided by scale before it is sent. Clients near center, within 128·scale + 64
         * blocks, receive the full state each time.
         */
        void send(final boolean remove) {
            PacketDistributor.sendToPlayersNear(this.level, null, this.center.x, this.center.y,
                    this.center.z, 128.0D * this.scale + 64.0D, new CloverArtilleryPayload(
                            this.id, this.center, this.aim, this.start,
                            (float) (this.length / this.scale), this.scale, this.feeders,
                            remove));
        }

        void sound(final SoundEvent event, final float volume, final float pitch) {
            this.level.playSound(null, BlockPos.containing(this.center), event,
                    SoundSource.PLAYERS, volume, pitch);
        }

        /**
         * Extends the beam by up to 24·scale blocks this tick, capped at 128·scale, in steps of at
         * most 2 blocks. At scale 1 with nothing in the way it grows 24, 48 and so on, up to 120,
         * then reaches 128 on the sixth call.
         */
        void advance() {
            Vec3 start = this.focus.add(this.aim.scale(this.length));
            double end = Math.min(RANGE * this.scale, this.length + 24.0F * this.scale);
            while (this.length < end - 0.001D) {
                Vec3 next = start.add(this.aim.scale(Math.min(2.0D, end - this.length)));
                // If the segment would run into an unloaded area, the beam stops there without
                // striking that segment.
                if (CloverVoodooTravel.loadedEnd(this.level, start, next)
                        .distanceToSqr(next) > 1.0E-8D) {
                    this.stopped = true;
                    break;
                }
                // Only player casters in a level where CloverSpellTerrain allows it bore through
                // blocks. Other casters are stopped by the first block.
                boolean bore = this.owner instanceof ServerPlayer && CloverSpellTerrain.enabled(this.level);
                Vec3 visible = bore ? next : clip(this.owner, start, next);
                // The break comes before strike and before length is added, so a segment that
                // magic intercepts does no damage and adds no length.
                if (stoppedByMagic(start, visible, this.damage)) {
                    this.stopped = true;
                    break;
                }
                // A silver shield takes the full damage and cuts the segment at its contact point.
                // The scutum ward is only checked when no shield was hit.
                CloverSilverShields.Contact shield = CloverSilverShields.contact(
                        this.level, this.owner, start, visible, Double.MAX_VALUE);
                if (shield != null) {
                    CloverSilverShields.strike(shield, this.damage);
                    visible = shield.point();
                    this.stopped = true;
                } else {
                    Vec3 ward = CloverScutumServerHandler.interceptSpell(
                            this.level, start, visible, this.damage, this.owner);
                    if (ward != null) {
                        visible = ward;
                        this.stopped = true;
                    }
                }
                if (!this.stopped && bore) {
                    BlockHitResult hit = this.level.clip(new ClipContext(start, next,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.owner));
                    int opened = 0;
                    while (hit.getType() != HitResult.Type.MISS) {
                        BlockPos hole = hit.getBlockPos();
                        // At most 8 blocks are destroyed in one step. A ninth block, or one that
                        // cannot be destroyed, ends the beam at its surface.
                        if (++opened > 8 || !CloverSpellTerrain.destroy(this.level, hole, false, this.owner)) {
                            visible = hit.getLocation();
                            this.stopped = true;
                            break;
                        }
                        hit = this.level.clip(new ClipContext(start, next, ClipContext.Block.COLLIDER,
                                ClipContext.Fluid.NONE, this.owner));
                    }
                    // Clears a cylinder of radius RADIUS·scale around the segment. A block goes if
                    // its center projects within [0, depth) along the aim and lies within the
                    // radius of the axis.
                    double radius = RADIUS * this.scale;
                    double depth = start.distanceTo(visible);
                    AABB band = new AABB(start, visible).inflate(radius);
                    for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(band.minX, band.minY,
                            band.minZ), BlockPos.containing(band.maxX, band.maxY, band.maxZ))) {
                        if (!this.level.hasChunkAt(pos) || this.level.isEmptyBlock(pos)) {
                            continue;
                        }
                        Vec3 from = Vec3.atCenterOf(pos).subtract(start);
                        double axis = from.dot(this.aim);
                        if (axis >= 0.0D && axis < depth && from.subtract(this.aim.scale(axis))
                                .lengthSqr() <= radius * radius) {
                            CloverSpellTerrain.destroy(this.level, pos, false, this.owner);
                        }
                    }
                }
                strike(start, visible);
                double advanced = start.distanceTo(visible);
                this.length += advanced;
                // The beam ends if anything stopped it, if the step made no progress, or if a
                // block clip cut the segment short of next.
                if (this.stopped || advanced <= 1.0E-5D || visible.distanceToSqr(next) > 1.0E-5D) {
                    this.stopped = true;
                    break;
                }
                start = next;
            }
            // The sparks and explosion sound play at the tip on the tick the beam stops. Later
            // ticks skip advance, so they are not repeated.
            if (this.stopped) {
                Vec3 point = this.focus.add(this.aim.scale(this.length));
                this.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z,
                        18, 0.45D, 0.45D, 0.45D, 0.16D);
                this.level.playSound(null, BlockPos.containing(point),
                        SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.95F, 1.18F);
            }
            send(false);
        }

        /**
         * Strikes each enemy whose box comes within RADIUS·scale of the segment, using the point
         * on the segment closest to the entity's center.
         */
        void strike(final Vec3 start, final Vec3 end) {
            for (LivingEntity entity : this.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(start, end).inflate(RADIUS * this.scale), this::enemy)) {
                if (this.struck.contains(entity.getUUID())) {
                    continue;
                }
                AABB box = entity.getBoundingBox();
                Vec3 center = box.getCenter();
                double along = center.subtract(start).dot(this.aim);
                Vec3 axis = start.add(this.aim.scale(Math.clamp(
                        along, 0.0D, start.distanceTo(end))));
                // Entities whose center is behind the focus, or that a block hides from the focus,
                // are skipped, as are entities outside the radius.
                if (box.distanceToSqr(axis) > RADIUS * RADIUS * this.scale * this.scale
                        || center.subtract(this.focus).dot(this.aim) < 0.0D
                        || clip(this.owner, this.focus, center).distanceToSqr(center) > 0.001D) {
                    continue;
                }
                // The entity is recorded before it is hurt, so a hurt call that returns false does
                // not lead to a second try on later ticks.
                this.struck.add(entity.getUUID());
                if (CloverBarrierCaster.hurt(
                        this.owner, entity, axis, this.damage, 3, this.budget)) {
                    entity.push(this.aim.x * 0.8D, this.aim.y * 0.8D + 0.12D,
                            this.aim.z * 0.8D);
                    // The push adds 0.8 along the aim plus 0.12 upward. hurtMarked marks the
                    // entity so the new motion is sent to clients.
                    entity.hurtMarked = true;
                }
            }
        }
    }

    /**
     * Returns the first block surface hit between start and requested, ignoring fluids, or
     * requested itself when nothing is hit.
     */
    private static Vec3 clip(final LivingEntity source, final Vec3 start,
                             final Vec3 requested) {
        return source.level().clip(new ClipContext(start, requested, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, source)).getLocation();
    }

    /**
     * Player casts have no target, so they never re-aim and are not checked by
     * CloverRestraintGate.
     */
    public static void cast(final ServerPlayer player, final float power, final double output) {
        cast(player, power, output, null);
    }

    public static void cast(final JesterGarandrosEntity jester, final float power,
                            final double output, final LivingEntity tracking) {
        cast((LivingEntity) jester, power, output, tracking);
    }

    /**
     * feedPaths needs the basis that the constructor's orient call sets up. The first packet goes
     * out with real feeder bytes before any tick has run.
     */
    private static void cast(final LivingEntity p, final float power, final double output,
                             final LivingEntity tracking) {
        Cannon cannon = new Cannon(p, power, output, tracking);
        active.put(cannon.id, cannon);
        cannon.feeders = cannon.feedPaths();
        cannon.send(false);
        cannon.sound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.3F, 0.7F);
    }

    /**
     * Removes this jester's cannons, matched by object identity, and sends each a remove packet.
     * With discharged false, cannons at or past FIRE are left alone.
     */
    public static void cancel(final JesterGarandrosEntity jester, final boolean discharged) {
        active.values().removeIf(cannon -> {
            if (cannon.owner != jester || (!discharged
                    && cannon.level.getGameTime() - cannon.start >= FIRE)) {
                return false;
            }
            cannon.send(true);
            return true;
        });
    }

    /**
     * Runs once per server tick after the tick's work. The order of checks matters: removal first,
     * then re-aim, cue sounds, feed checks, the discharge test at FIRE, and then beam growth in
     * the same tick.
     */
    @SubscribeEvent
    public static void tick(final ServerTickEvent.Post event) {
        Iterator<Cannon> iterator = active.values().iterator();
        while (iterator.hasNext()) {
            Cannon cannon = iterator.next();
            long age = cannon.level.getGameTime() - cannon.start;
            // Cannons are dropped at age END, when the owner is gone, or, for a tracking cannon
            // before FIRE, when its owner is restrained.
            if (age >= END || !CloverBarrierCaster.present(cannon.owner, cannon.level)
                    || cannon.tracking != null && age < FIRE
                    && CloverRestraintGate.blocked(cannon.owner)) {
                cannon.send(true);
                iterator.remove();
                continue;
            }
            // Tracking cannons re-aim every third tick up to age 61, which is FEED + 13. After
            // that the aim stays fixed for firing.
            if (cannon.tracking != null && age <= FEED + 13L && age % 3L == 0L) {
                cannon.track();
                cannon.feeders = cannon.feedPaths();
                cannon.send(false);
            }
            if (age == SPLIT) {
                cannon.sound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.85F, 1.25F);
            }
            if (age == EMITTERS) {
                cannon.sound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.85F, 1.55F);
            }
            // Feed paths are recomputed at ages 48, 52, 56 and so on up to 68, and at 70. At 70
            // canDischarge reads the value computed this same tick.
            if (age == FEED || age == FIRE
                    || age > FEED && age < FIRE && age % 4L == 0L) {
                cannon.feeders = cannon.feedPaths();
                cannon.send(false);
                if (age == FEED) {
                    cannon.sound(SoundEvents.BEACON_POWER_SELECT, 0.9F, 1.55F);
                }
                if (age == FIRE) {
                    // A blocked or intercepted feed path cancels the shot at FIRE, playing a break
                    // sound instead of the sonic boom.
                    if (!cannon.canDischarge()) {
                        cannon.sound(SoundEvents.AMETHYST_BLOCK_BREAK, 1.0F, 0.6F);
                        cannon.send(true);
                        iterator.remove();
                        continue;
                    }
                    cannon.sound(SoundEvents.WARDEN_SONIC_BOOM, 1.8F, 1.12F);
                }
            }
            // The beam grows only from FIRE up to FADE. From FADE until END it stays at its final
            // length and is then removed.
            if (age >= FIRE && age < FADE && !cannon.stopped
                    && cannon.length < RANGE * cannon.scale - 0.001D) {
                cannon.advance();
            }
        }
    }

    /**
     * Clears all cannons when the server stops, so none carry their level references into the next
     * server start.
     */
    @SubscribeEvent
    public static void stop(final ServerStoppedEvent event) {
        active.clear();
    }
}
