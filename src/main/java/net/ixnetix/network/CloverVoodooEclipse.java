/*
 * Runs a timed, server-side beam spell. aim picks a hover point above and behind the caster plus a
 * target, and footprint samples the ground depth under 64 lance destinations. cast then registers
 * a Battery in the shared active map. On each server tick, every Battery's tick may steer the
 * target toward a tracked enemy early on, launches one core ray (index 0) and 64 lances on a
 * schedule from CloverEclipsePattern, and advances them through terrain and defenses. It also
 * damages enemies along and around the rays and syncs progress to nearby clients. A Battery is
 * dropped after a final ended sync once its tick returns false or cancel matches it.
 */
package net.ixnetix.network;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.entity.JesterGarandrosEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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

/**
 * Voodoo Eclipse casting.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverVoodooEclipse {
    public static final int SPELL = 6;
    /**
     * Live casts keyed by their spell id; entries leave only through the tick handler, cancel or
     * server stop.
     */
    private static final Map<UUID, Battery> active = new HashMap<>();

    private CloverVoodooEclipse() {
    }

    /**
     * Spell entities are never targets, even when the barrier caster would count them as enemies.
     */
    private static boolean enemy(LivingEntity owner, LivingEntity target) {
        return !CloverManaSenseServerHandler.isSpellEntity(target)
                && CloverBarrierCaster.enemy(owner, target);
    }

    /**
     * Block collider shapes and any fluid stop the clip, and the owner itself is ignored.
     */
    private static BlockHitResult terrain(LivingEntity owner, Vec3 from, Vec3 to) {
        return owner.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, owner));
    }

    /**
     * Player entry point: aims freely along the look direction and may lock onto an enemy.
     */
    public static CloverEclipsePattern aim(ServerPlayer owner, double output) {
        return aim(owner, output, null);
    }

    /** Null aims along the owner's look direction and locks onto the nearest enemy on it. */
    public static CloverEclipsePattern aim(LivingEntity owner, double output, Vec3 aimedPoint) {
        // Scale grows with the square root of output, held to 1.0–1.7; output 2 gives about 1.41,
        // and every distance below multiplies by it.
        float scale = (float) Math.clamp(Math.sqrt(output), 1.0, 1.7);
        ServerLevel level = (ServerLevel) owner.level();
        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getLookAngle();
        // The end point is pulled back to loaded terrain before any clip, so the clip stays within
        // loaded chunks.
        Vec3 far = CloverVoodooTravel.loadedEnd(
                level, eye, aimedPoint == null ? eye.add(look.scale(112.0 * scale)) : aimedPoint);
        BlockHitResult surface = terrain(owner, eye, far);
        Vec3 target = surface.getLocation();
        double nearest = eye.distanceToSqr(target);
        // A block hit pushes the target 0.12 further along the look, just past the struck surface.
        if (surface.getType() == HitResult.Type.BLOCK) {
            target = target.add(look.scale(0.12));
        }
        // Only free aim auto-locks; nearest starts at the terrain distance, so an enemy behind a
        // wall never wins.
        if (aimedPoint == null) {
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(eye, far).inflate(.25), e -> enemy(owner, e))) {
                Optional<Vec3> hit = entity.getBoundingBox().inflate(.1).clip(eye, far);
                if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearest) {
                    nearest = eye.distanceToSqr(hit.get());
                    // Entity hits are pushed 0.22 past the entry point of the slightly inflated
                    // box.
                    target = hit.get().add(look.scale(0.22));
                }
            }
        }
        Vec3 forward = look.multiply(1.0, 0.0, 1.0).normalize();
        // Rise is at least 12*scale above the target and otherwise grows with range: at scale 1, a
        // target 50 blocks away at eye height gives max(12, 11 + min(18, 14)) = 25.
        double rise = Math.max(target.y - eye.y + 12.0F * scale,
                11.0F * scale + Math.min(18.0F * scale, eye.distanceTo(target) * 0.28));
        // The hover point sits above the eye and 4*scale behind it horizontally.
        Vec3 desired = eye.add(0.0, rise, 0.0).subtract(forward.scale(4.0F * scale));
        Vec3 center = terrain(owner, eye, CloverVoodooTravel.loadedEnd(level, eye, desired)).getLocation();
        // If a ceiling or wall cut the path short, the center is pulled 1.25*scale back toward the
        // eye, away from the block it met.
        if (center.distanceToSqr(desired) > 0.01) {
            center = center.add(eye.subtract(center).normalize().scale(1.25 * scale));
        }
        // Too little clearance from the eye or the target aborts with an action-bar message for
        // players and a null pattern.
        if (eye.distanceTo(center) < 4.0F * scale || center.distanceTo(target) < 3.0F * scale) {
            if (owner instanceof ServerPlayer player) player.displayClientMessage(
                    Component.literal(
                            "Voodoo Eclipse needs room above you to form its cannon"), true);
            return null;
        }
        // The random phase is kept for the life of the cast, re-aims included.
        return footprint(owner, center, target, scale, owner.getRandom().nextFloat() * (float) (Math.PI * 2.0));
    }

    /**
     * Builds the pattern and fills its 64 ground depths, one per lance destination; entry i-1
     * belongs to lance i.
     */
    private static CloverEclipsePattern footprint(
            LivingEntity owner, Vec3 center, Vec3 target, float scale, float phase) {
        ServerLevel level = (ServerLevel) owner.level();
        byte[] depths = new byte[64];
        CloverEclipsePattern pattern = new CloverEclipsePattern(
                center, target, scale, phase, depths);
        for (int i = 1; i < 65; i++) {
            Vec3 mark = pattern.destination(i);
            BlockPos column = BlockPos.containing(mark);
            // Columns outside the height limits, the loaded chunks or the world border keep depth
            // 0.
            if (level.isOutsideBuildHeight(column)
                    || !level.hasChunkAt(column)
                    || !level.getWorldBorder().isWithinBounds(column)) continue;
            // The floor probe looks down 24*scale; a miss also leaves depth 0.
            BlockHitResult floor = terrain(owner, mark, CloverVoodooTravel.loadedEnd(
                    level, mark, mark.add(0.0, -24.0F * scale, 0.0)));
            if (floor.getType() == HitResult.Type.BLOCK) {
                // Depth rounds up with a 0.15 margin: a mark 10.3 above the floor stores
                // ceil(10.45) = 11, and the 24*scale probe caps it at 41, well inside a byte.
                depths[i - 1] = (byte) Math.max(0.0,
                        Math.ceil(mark.y - floor.getLocation().y + 0.15));
            }
        }
        return pattern;
    }

    public static void cast(LivingEntity player, CloverEclipsePattern pattern, float power) {
        cast(player, pattern, power, null);
    }

    /**
     * The Battery is registered before the first sync, so clients learn of the cast at once;
     * tracking is null for a fixed target.
     */
    public static void cast(
            LivingEntity player, CloverEclipsePattern pattern, float power,
            LivingEntity tracking) {
        Battery cast = new Battery(player, pattern, power, tracking);
        active.put(cast.id, cast);
        cast.sync(false);
        cast.level.playSound(null, BlockPos.containing(pattern.center),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.0F, 0.48F);
    }

    /**
     * One beam from its emitter toward its destination; distance is how far the tip has travelled,
     * and absorbed marks that a defense stopped it.
     */
    private static final class Ray {
        final Vec3 origin;
        final Vec3 direction;
        final double reach;
        double distance;
        boolean finished;
        boolean absorbed;

        Ray(CloverEclipsePattern pattern, int index) {
            origin = pattern.emitter(index);
            Vec3 delta = pattern.destination(index).subtract(origin);
            direction = delta.normalize();
            reach = delta.length();
        }

        Vec3 at(double length) {
            return origin.add(direction.scale(length));
        }
    }

    /**
     * State of one cast: slot 0 of rays and lengths is the core beam and slots 1–64 are the
     * lances, filled as each launch tick passes.
     */
    private static final class Battery {
        final CloverSpellBudget budget = CloverSpellBudget.current();
        final UUID id = CloverSharedCast.spellId();
        final LivingEntity owner;
        final LivingEntity tracking;
        final ServerLevel level;
        CloverEclipsePattern pattern;
        final long start;
        final float power;
        final Ray[] rays = new Ray[65];
        /**
         * Tip distance per ray as sent to clients; only the first launched entries are sent.
         */
        final float[] lengths = new float[65];
        /**
         * A target takes the core beam at most once per cast.
         */
        final Set<UUID> coreHits = new HashSet<>();
        final Set<UUID> doubleLanceHits = new HashSet<>();
        /**
         * Last tick a lance hurt each target; together with doubleLanceHits this caps lance damage
         * at two hits per target.
         */
        final Map<UUID, Long> lastLanceHit = new HashMap<>();
        /**
         * One past the highest launched index, so the sent prefix of lengths covers every started
         * ray.
         */
        int launched;
        /**
         * Bit i-1 is set when lance i finishes, so the 64 lances fill the long exactly.
         */
        long finishedLances;

        Battery(LivingEntity owner, CloverEclipsePattern pattern, float power,
                LivingEntity tracking) {
            this.owner = owner;
            this.tracking = tracking;
            this.pattern = pattern;
            this.power = power;
            this.level = (ServerLevel) owner.level();
            this.start = level.getGameTime();
        }

        /**
         * Goes to players within the center-to-midpoint distance plus 112 blocks of the midpoint;
         * an ended packet carries no lengths.
         */
        void sync(boolean ended) {
            Vec3 mid = pattern.center.lerp(pattern.target, 0.5);
            double range = pattern.center.distanceTo(mid)
                    + 112.0;
            CloverEclipsePayload packet = new CloverEclipsePayload(
                    id, pattern.center, pattern.target, start, pattern.scale,
                    pattern.phase, pattern.groundDepths,
                    Arrays.copyOf(lengths, ended ? 0 : launched),
                    finishedLances, rays[0] != null && rays[0].finished, ended);
            PacketDistributor.sendToPlayersNear(level, null,
                    mid.x, mid.y, mid.z, range, packet);
        }

        boolean tick() {
            // Returning false ends the cast: the tick handler then sends the ended sync and
            // removes it.
            long age = level.getGameTime() - start;
            // Casts live at most 120 ticks and end early if the caster is gone.
            if (age >= 120L
                    || !CloverBarrierCaster.present(owner, level)) return false;
            // For this caster type the restraint gate can end the cast only before tick 48.
            if (owner instanceof JesterGarandrosEntity
                    && age < 48L
                    && CloverRestraintGate.blocked(owner)) return false;
            if (tracking != null) {
                // Every four ticks of the opening arc, the target point steps
                // at most two blocks toward the tracked enemy.
                if (age <= 36L && age % 4L == 0L && tracking.level() == level
                        && enemy(owner, tracking)) {
                    Vec3 center = tracking.getBoundingBox().getCenter();
                    Vec3 step = center.subtract(pattern.target);
                    // Steering needs more than 0.6 blocks of offset and the enemy within 45 blocks
                    // (2025 = 45²) of the owner; a 5-block offset moves the target 2 blocks.
                    if (step.lengthSqr() > .36 && center.distanceToSqr(owner.position()) < 2025.0) {
                        Vec3 next = pattern.target.add(step.lengthSqr() > 4 ? step.normalize().scale(2) : step);
                        // Re-aiming needs a loaded, unobstructed line from the center; rays
                        // already created keep their old direction, and only later launches use
                        // the rebuilt pattern.
                        if (clear(pattern.center, next)) {
                            pattern = footprint(owner, pattern.center, next, pattern.scale, pattern.phase);
                            sync(false);
                        }
                    }
                }
            }
            if (age == 23) sound(pattern.center, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.8F, .72F);
            if (age == 48L) {
                sound(pattern.center, SoundEvents.WARDEN_SONIC_BOOM, 2.8F, .84F);
                CloverMagicServerHandler.sendSpellScreenShake(
                        level, pattern.center, 45.0F, 6, .23F, 0);
            }
            // Riptide plays at ages 64, 73, 82 and 91.
            if (age >= 64L && age < 100L && (age - 64L) % 9L == 0L) {
                sound(pattern.center, SoundEvents.TRIDENT_RIPTIDE_3.value(), 1.4F, 1.3F);
            }
            boolean changed = false;
            for (int i = 0; i < 65; i++) {
                // Each ray starts on its launch tick and keeps its slot; a new ray whose emitter
                // is blocked from the center finishes at distance 0.
                if (age < CloverEclipsePattern.launch(i)) continue;
                Ray ray = rays[i];
                if (ray == null) {
                    ray = new Ray(pattern, i);
                    rays[i] = ray;
                    launched = Math.max(launched, i + 1);
                    // A lance whose emitter can't be reached from the center
                    // ends at once.
                    if (!clear(pattern.center, ray.origin)) finish(i, ray);
                    changed = true;
                }
                if (ray.finished) {
                    // Finished lances do nothing more; the core is rechecked only before age 105
                    // and only while it has length.
                    if (i != 0 || age >= 105L
                            || age % 4 != 0 || ray.distance <= .1) continue;
                    // The finished core beam is rechecked every four ticks
                    // against terrain and defenses that appear after it landed.
                    Vec3 end = ray.at(ray.distance);
                    Vec3 terrainEnd = terrain(owner, ray.origin, CloverVoodooTravel.loadedEnd(
                            level, ray.origin, end)).getLocation();
                    Vec3 guardEnd = ray.absorbed && ray.origin.distanceToSqr(terrainEnd) > .01
                            ? terrainEnd.subtract(ray.direction.scale(.08)) : terrainEnd;
                    Vec3 cut = interception(ray.origin, guardEnd, 56.0F * power);
                    if (cut != null) ray.absorbed = true;
                    // The core can only get shorter here, when the new end is more than 0.05
                    // closer; sweep then re-hits along its current length, and coreHits limits
                    // each target to one core hit.
                    double reach = ray.origin.distanceTo(cut == null ? terrainEnd : cut);
                    if (reach + .05 < ray.distance) {
                        ray.distance = reach; lengths[0] = (float) reach; changed = true;
                    }
                    sweep(0, ray, ray.origin, ray.at(ray.distance));
                    continue;
                }
                // Tip progress is linear over the flight ticks: with flight 8, the goal is 1/8 of
                // reach on the launch tick and full reach seven ticks later.
                double goal = ray.reach * Math.min(1.0,
                        (age - CloverEclipsePattern.launch(i) + 1.0)
                                / CloverEclipsePattern.flight(i));
                advance(i, ray, goal);
                changed = true;
            }
            // Without changes, clients still get a refresh every 16 ticks.
            if (changed || age % 16 == 0) sync(false);
            return true;
        }

        /**
         * True only if the segment is fully loaded and no block collider lies on it.
         */
        boolean clear(Vec3 from, Vec3 to) {
            return CloverVoodooTravel.loadedEnd(level, from, to).distanceToSqr(to) < 1e-5
                    && terrain(owner, from, to).getType() == HitResult.Type.MISS;
        }

        /**
         * Splits the path into sections of at most 2.5 blocks (7 blocks give 3 sections of about
         * 2.33) and asks each defense in turn per section; returns the stop point, or null when
         * nothing stops the ray.
         */
        Vec3 interception(Vec3 from, Vec3 to, float damage) {
            int sections = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 2.5));
            Vec3 edge = from;
            Vec3 blocked = null;
            for (int i = 1; i <= sections; i++) {
                Vec3 next = from.lerp(to, (double) i / sections);
                // The first section that any defense intercepts stops the ray
                // at its near edge.
                if (CloverKingdom.intercept(level, edge, next, damage)
                        || CloverRegaliaWeapons.intercept(
                        level, owner.getUUID(), edge, next, damage)
                        || CloverSpatialDefense.intercept(
                        level, owner.getUUID(), edge, next, () -> {}, false)
                        || BarrierProtection.intercept(
                        level, edge, next, damage, () -> {})) {
                    blocked = edge;
                    break;
                }
                edge = next;
            }
            Vec3 end = blocked == null ? to : blocked;
            // The black hole and then the Scutum shield are checked over the already shortened
            // path, and a point from either takes precedence over the section edge.
            Vec3 absorbed = CloverBlackHoleServerHandler.absorbVirtualRay(
                    level, owner.getUUID(), from, end, damage);
            if (absorbed != null) return absorbed;
            Vec3 shield = CloverScutumServerHandler.interceptSpell(
                    level, from, end, damage, owner);
            return shield == null ? blocked : shield;
        }

        /**
         * Moves a ray's tip from its current distance toward goal, clipped by loaded terrain,
         * blocks and defenses, then damages along the new stretch.
         */
        void advance(int index, Ray ray, double goal) {
            double previous = ray.distance;
            Vec3 from = ray.at(ray.distance);
            Vec3 next = ray.at(goal);
            Vec3 loaded = CloverVoodooTravel.loadedEnd(level, from, next);
            BlockHitResult hit = terrain(owner, from, loaded);
            Vec3 end = hit.getLocation();
            // Defenses are given 56*power for the core and 14*power for a lance, the same amounts
            // hurt deals.
            Vec3 shield = interception(from, end, (index == 0 ? 56 : 14) * power);
            if (shield != null) { ray.absorbed = true; end = shield; }
            ray.distance = ray.origin.distanceTo(end);
            lengths[index] = (float) ray.distance;
            sweep(index, ray, from, end);
            // True when the path ran into an unloaded area and was cut short.
            boolean boundary = loaded.distanceToSqr(next) > 1e-5;
            // A ray finishes on any stop, on making no progress, or on reaching its destination; a
            // stop by a defense or at the loaded edge skips the impact.
            if (shield != null || boundary || hit.getType() == HitResult.Type.BLOCK
                    || ray.distance <= previous + 1e-5
                    || goal >= ray.reach - 1e-5) {
                finish(index, ray);
                if (shield == null && !boundary) impact(index, ray, hit);
            }
        }

        void finish(int index, Ray ray) {
            ray.finished = true;
            // The core ray has no bit.
            if (index > 0) finishedLances |= 1L << (index - 1);
        }

        void sweep(int index, Ray ray, Vec3 from, Vec3 end) {
            // Hit radius around the segment: 1.65*scale for the core, 0.44*scale for lances.
            double width = (index == 0 ? 1.65 : 0.44) * pattern.scale;
            double span = from.distanceTo(end);
            if (span < .01) return;
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(from, end).inflate(width), e -> enemy(owner, e))) {
                AABB box = target.getBoundingBox();
                Vec3 mid = box.getCenter();
                // Once absorbed, targets whose center projects past the stop point are not hit.
                if (ray.absorbed && mid.subtract(ray.origin).dot(ray.direction) > ray.distance) {
                    continue;
                }
                // Closest point on this stretch to the target's center, clamped to the stretch's
                // ends.
                Vec3 nearest = from.add(ray.direction.scale(Math.clamp(
                        mid.subtract(from).dot(ray.direction), 0.0, span)));
                if (box.distanceToSqr(nearest) <= width * width
                        && clear(nearest.subtract(ray.direction.scale(.04)), mid)) {
                    hurt(index, target, ray.direction);
                }
            }
        }

        /**
         * Splash damage, terrain damage and sound where a ray ended at a block or at its
         * destination.
         */
        void impact(int index, Ray ray, BlockHitResult hit) {
            Vec3 end = ray.at(ray.distance);
            // Splash line of sight starts 0.1 back from the end, on the ray's side of the surface.
            Vec3 outside = end.subtract(ray.direction.scale(0.1));
            double splash = (index == 0 ? 4.2 : 2.8) * pattern.scale;
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                    AABB.ofSize(end, splash * 2, splash * 2, splash * 2),
                    e -> enemy(owner, e))) {
                AABB box = target.getBoundingBox();
                if (box.distanceToSqr(end) <= splash * splash
                        && clear(outside, box.getCenter())) hurt(index, target, ray.direction);
            }
            // Only player casters dig, and only where spell terrain is enabled.
            if (owner instanceof ServerPlayer && CloverSpellTerrain.enabled(level)) {
                // A ray that ended in air probes further (4.5*scale for the core, 1.65*scale for a
                // lance) for ground; if a defense covers that probe, the return skips both the
                // crater and the sound below.
                if (hit.getType() != HitResult.Type.BLOCK) {
                    double groundReach = (index == 0 ? 4.5 : 1.65) * pattern.scale;
                    Vec3 tail = CloverVoodooTravel.loadedEnd(level, end,
                            end.add(ray.direction.scale(groundReach)));
                    hit = terrain(owner, end, tail);
                    if (hit.getType() == HitResult.Type.BLOCK && interception(
                            end, hit.getLocation(), (index == 0 ? 56 : 14) * power) != null) return;
                }
                if (hit.getType() == HitResult.Type.BLOCK) {
                    // At scale 1 the core digs radius 8 and depth 7, a lance radius 1.65 and depth
                    // 2.
                    double craterRadius = (index == 0 ? 8.0 : 1.65) * pattern.scale;
                    int craterDepth = (int) Math.ceil((index == 0 ? 7 : 2) * pattern.scale);
                    crater(hit, craterRadius, craterDepth);
                }
            }
            if (index == 0) {
                sound(end, SoundEvents.GENERIC_EXPLODE.value(), 2.2F, .65F);
                CloverMagicServerHandler.sendSpellScreenShake(
                        level, end, 34.0F * pattern.scale, 8, .42F, 0);
            } else if ((index - 1) % 8 == 0) {
                sound(end, SoundEvents.AMETHYST_BLOCK_BREAK, .82F, .95F + index % 3 * .15F);
            }
        }

        void hurt(int index, LivingEntity target, Vec3 direction) {
            UUID id = target.getUUID();
            long now = level.getGameTime();
            // The ternary binds last: the core checks only coreHits, while a lance checks
            // doubleLanceHits and a 10-tick gap since its last hit; the -100 default lets a first
            // hit through.
            if (index == 0 ? !coreHits.contains(id) : !doubleLanceHits.contains(id)
                    && now - lastLanceHit.getOrDefault(id, -100L) >= 10) {
                float damage = (index == 0 ? 56 : 14) * power;
                // Hit records change only when the damage call reports success.
                if (CloverBarrierCaster.hurt(owner, target, pattern.emitter(index), damage, 6, budget)) {
                    if (index == 0) coreHits.add(id);
                    else if (lastLanceHit.put(id, now) != null) doubleLanceHits.add(id);
                    double shove = index == 0 ? .82 : .30;
                    // Knockback along the ray with a fixed 0.1 upward lift.
                    target.push(direction.x * shove, .1 + direction.y * shove, direction.z * shove);
                    target.hurtMarked = true;
                }
            }
        }

        /**
         * Digs a rounded dish into the struck face: a horizontal disc for top or bottom faces,
         * otherwise a vertical one spanning the face's clockwise side and up.
         */
        void crater(BlockHitResult hit, double radius, int depth) {
            Direction face = hit.getDirection();
            Direction tangent = face.getAxis().isVertical() ? Direction.EAST : face.getClockWise();
            Direction other = face.getAxis().isVertical() ? Direction.SOUTH : Direction.UP;
            int extent = (int) Math.floor(radius);
            for (int x = -extent; x <= extent; x++) {
                for (int y = -extent; y <= extent; y++) {
                    // Thickness falls off with squared offset: radius 8, depth 7 and offset (4, 0)
                    // give fraction 0.75 and ceil(5.25) = 6 blocks.
                    double fraction = 1.0 - (x * x + y * y) / (radius * radius);
                    if (fraction <= 0.0) continue;
                    BlockPos pos = hit.getBlockPos().relative(tangent, x).relative(other, y);
                    int thickness = (int) Math.ceil(depth * fraction);
                    // d starts at -1, the block in front of the face, then goes inward; a column
                    // stops at the first invalid or undestroyed block.
                    for (int d = -1; d < thickness; d++) {
                        BlockPos block = pos.relative(face.getOpposite(), d);
                        if (level.isOutsideBuildHeight(block)
                                || !level.hasChunkAt(block)
                                || !level.getWorldBorder().isWithinBounds(block)) break;
                        if (!level.isEmptyBlock(block)
                                && !CloverSpellTerrain.destroy(level, block, false, owner)) break;
                    }
                }
            }
        }

        void sound(Vec3 at, SoundEvent sound, float volume, float pitch) {
            level.playSound(null, BlockPos.containing(at), sound, SoundSource.PLAYERS, volume, pitch);
        }
    }

    /**
     * Ends this caster's casts with an ended sync; without includeFired, only casts younger than
     * 48 ticks are removed.
     */
    public static void cancel(JesterGarandrosEntity caster, boolean includeFired) {
        active.values().removeIf(c -> {
            if (c.owner == caster && (includeFired
                    || c.level.getGameTime() - c.start < 48L)) {
                c.sync(true);
                return true;
            }
            return false;
        });
    }

    /**
     * Runs after each server tick; a cast whose tick returns false gets its ended sync before
     * removal.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        active.values().removeIf(cast -> {
            if (cast.tick()) return false;
            cast.sync(true);
            return true;
        });
    }

    /**
     * Drops all casts when the server stops, without sending ended syncs.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        active.clear();
    }
}
