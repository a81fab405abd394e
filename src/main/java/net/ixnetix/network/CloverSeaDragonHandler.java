/*
 * Runs three server-side water spells: a long roar that gathers at the caster and then flies while
 * curving toward the caster's aim, a short point-blank blast, and Waterball projectiles fired
 * alone or as a three-ball volley. Each cast builds a Dragon state object, stores it in DRAGONS
 * under its spell id and sends a first payload to clients. On every post server tick, tickDragon
 * advances each entry and hands it to the waterball, point-blank or roar path. Each path moves,
 * collides and calls damage(), and it finishes through end(), which sends a final phase and
 * removes the map entry.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.RealDoubleEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.magic.CloverSpellRaycast;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side Sea Dragon's Roar, Point-Blank roar and Waterball projectiles with block collision. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverSeaDragonHandler {
    /**
     * Length of the roar's gather phase in ticks. During ages 1 to 18 the roar sits at the
     * caster's muzzle and follows their look direction, and it starts flying at age 19.
     */
    public static final int GATHER = 18;
    /**
     * SPEED is the blocks moved per tick and RANGE is the longest flight, and both are multiplied
     * by reflectedSpeed. RANGE also sets how far ahead of the owner's eye the roar's steering
     * target is placed.
     */
    public static final double SPEED = 1.4, RANGE = 96.0;
    public static final int ROAR_FLIGHT_TICKS = 78;
    /**
     * All live projectiles, keyed by spell id. The tick and clear methods iterate over copies
     * because end() removes entries while they loop.
     */
    private static final Map<UUID, Dragon> DRAGONS = new HashMap<>();
    /**
     * Set to true only while damage() hands a hit to the spell budget. The finally block removes
     * it, so the flag cannot stay set after an exception.
     */
    private static final ThreadLocal<Boolean> DAMAGE = ThreadLocal.withInitial(() -> false);

    /**
     * Lets other code tell whether the current thread is inside this handler's damage call.
     */
    public static boolean applyingDamage() {
        return DAMAGE.get();
    }

    /**
     * Matched by magic id and by the spell's display name, so a renamed spell would no longer
     * match.
     */
    public static boolean matches(int magic, int spell) {
        return "water_noelle".equals(CloverMagicData.magicId(magic))
                && "Sea Dragon's Roar".equals(CloverMagicData.spellName(magic, spell));
    }

    /**
     * The Waterball is identified by index 0 in the magic's spell list, not by its name.
     */
    public static boolean isWaterball(int magic, int spell) {
        return "water_noelle".equals(CloverMagicData.magicId(magic)) && spell == 0;
    }

    /**
     * Output is clamped to 1..5, so a single ball's base scale ranges from 0.648 to 3.24 before
     * the rune multiplier is applied.
     */
    public static final float WATERBALL_SCALE = 0.648F;
    public static final float VOLLEY_SCALE = 0.7F;
    /**
     * Volley balls launch at ages 10, 20 and 30 (launchAge = 10 + slot * 10).
     */
    public static final int VOLLEY_COUNT = 3, VOLLEY_INTERVAL = 10;

    /** Single Waterball; its scale is the clamped output times WATERBALL_SCALE. */
    public static UUID castWaterball(LivingEntity p, float power, float output) {
        // Slot -1 marks a single ball, which uses mana-zone placement and a centred gather
        // position.
        return createWaterball(p, power, output, -1);
    }

    /** Waterball volley; each ball has VOLLEY_SCALE of the scale and power and launches VOLLEY_INTERVAL ticks after the previous one. */
    public static List<UUID> castWaterballVolley(LivingEntity p, float power, float output) {
        ArrayList<UUID> ids = new ArrayList<>();
        for (int slot = 0; slot < VOLLEY_COUNT; slot++)
            ids.add(createWaterball(p, power, output, slot));
        // Returns an unmodifiable copy of the ids.
        return List.copyOf(ids);
    }

    private static UUID createWaterball(LivingEntity p, float power, float output, int slot) {
        // Example: output 3 in volley slot 1 gives scale 3 * 0.648 * 0.7 = 1.3608 (before runes),
        // power * 0.7 and launchAge 20.
        Dragon b = new Dragon(p, Math.clamp(output, 1, 5) * WATERBALL_SCALE
                * (slot < 0 ? 1 : VOLLEY_SCALE), power * (slot < 0 ? 1 : VOLLEY_SCALE), false);
        // The constructor has no waterball flag, so it is set after construction. The
        // constructor's own logic only sees pointBlank = false.
        b.waterball = true;
        b.volleySlot = slot;
        b.launchAge = 10 + (slot < 0 ? 0 : slot * VOLLEY_INTERVAL);
        b.position = p.getEyePosition();
        // Only single balls can be anchored to a mana zone. Volley balls always start at their
        // slot's gather spot.
        if (slot < 0) {
            b.zone = CloverZoneCasting.placement(p, 1.35D * b.scale);
            b.position = b.zone.originOr(b.position);
            b.direction = b.zone.directionOr(b.direction);
        }
        // Without an active zone, the constructor's default position (2.6 blocks ahead) is
        // replaced by the gather spot before the first payload is sent.
        if (!b.zone.active()) b.position = waterballGatherPosition(b);
        DRAGONS.put(b.id, b);
        send(b, 0);
        return b.id;
    }

    /**
     * A single ball sits 1.8 blocks ahead along its direction and is raised by max(0, 1.35 * scale
     * - 1.4) so large balls clear the head; scale 2 lifts it 1.3 blocks. Volley slots 0 and 2 sit
     * on opposite sides along the horizontal axis perpendicular to yaw, and slot 1 sits above. All
     * three are offset by spread = 1.3 + 1.35 * scale.
     */
    private static Vec3 waterballGatherPosition(Dragon b) {
        Vec3 eye = b.owner.getEyePosition();
        Vec3 desired;
        if (b.volleySlot < 0)
            desired = eye.add(0, Math.max(0, 1.35D * b.scale - 1.4D), 0)
                    .add(b.direction.scale(1.8D));
        else {
            double yaw = Math.toRadians(b.owner.getYRot());
            double side = b.volleySlot == 0 ? -1 : b.volleySlot == 2 ? 1 : 0;
            double spread = 1.3D + 1.35D * b.scale;
            desired = eye.add(Math.cos(yaw) * side * spread,
                    b.volleySlot == 1 ? spread : 0.2D,
                    Math.sin(yaw) * side * spread)
                    .add(b.owner.getLookAngle().scale(0.5D));
        }
        // If a block lies between the eye and the desired spot, the ball is placed 0.05 short of
        // the hit point along the offset, which keeps it out of the wall.
        BlockHitResult wall = b.level.clip(new ClipContext(eye, desired,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, b.owner));
        return wall.getType() == HitResult.Type.MISS ? desired
                : wall.getLocation().subtract(
                desired.subtract(eye).normalize().scale(0.05D));
    }

    /**
     * Used once, on the launch tick of each volley ball. It raycasts 48 blocks and takes the first
     * living, non-friendly entity along that line, so all three balls converge on the same point
     * from their different gather spots.
     */
    private static Vec3 waterballAim(Dragon b) {
        Vec3 eye = b.owner.getEyePosition();
        Vec3 end = CloverSpellRaycast.aim(b.owner, 48.0D).getLocation();
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                b.level, b.owner, eye, end, new AABB(eye, end).inflate(1), e ->
                        e instanceof LivingEntity && e.isAlive() && e.isPickable()
                                && !e.isSpectator()
                                && !CloverBlackCrescentHandler.friendly(b.owner, e));
        return hit == null ? end : hit.getLocation();
    }

    public static boolean isPointBlank(int magic, int spell) {
        return "water_noelle".equals(CloverMagicData.magicId(magic))
                && "Point-Blank Sea Dragon's Roar".equals(CloverMagicData.spellName(magic, spell));
    }

    public static UUID cast(LivingEntity p, float power, float output) {
        return cast(p, power, output, false);
    }

    /**
     * caster is used to detect a change of owner after reflection, mirror is the direct damage
     * source, distance is a fixed flight range, and hit is a set shared by simultaneously launched
     * roars.
     */
    private record MirrorRoar(LivingEntity caster, LivingEntity mirror, double distance,
                              Set<UUID> hit) {
    }

    /** 鏡像本体が放った Sea Dragon の logical hit cache を同時生成実体で共有する。 */
    static void launchMirrorRoar(LivingEntity owner, LivingEntity mirror, Vec3 origin,
                                 Vec3 aim, float power, Set<UUID> hit) {
        // Uses a fixed scale of 0.78. Setting age to GATHER skips the gather phase, so the first
        // tick is already flight (age 19); the growl and screen shake are skipped because
        // mirrorRoar is set.
        Dragon b = new Dragon(owner, 0.78F, power, false);
        b.direction = aim.subtract(origin).normalize();
        b.position = origin;
        b.age = GATHER;
        b.mirrorRoar = new MirrorRoar(owner, mirror, origin.distanceTo(aim), hit);
        DRAGONS.put(b.id, b);
        send(b, 1);
    }

    public static UUID cast(LivingEntity p, float power, float output, boolean pointBlank) {
        // Scale is the clamped output times the rune scale. Point-blank casts skip zone placement
        // and keep the constructor's position.
        Dragon b = new Dragon(p, Math.clamp(output, 1, 5), power, pointBlank);
        if (!b.pointBlank) {
            b.zone = CloverZoneCasting.placement(b.owner, (b.waterball ? 1.35D : 2.5D) * b.scale);
            b.position = b.zone.originOr(b.position);
            b.direction = b.zone.directionOr(b.direction);
        }
        DRAGONS.put(b.id, b);
        send(b, 0);
        ((ServerLevel) p.level()).playSound(null, p.blockPosition(),
                SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, SoundSource.PLAYERS, 2F, 0.65F);
        return b.id;
    }

    /**
     * Compares owners by identity, so a reflected projectile counts for whoever reflected it.
     */
    public static int activeCount(ServerPlayer p) {
        return (int) DRAGONS.values().stream().filter(d -> d.owner == p).count();
    }

    /**
     * Returns null once the projectile has ended or for an unknown id.
     */
    public static Vec3 position(UUID id) {
        return DRAGONS.containsKey(id) ? DRAGONS.get(id).position : null;
    }

    public static void tickDragon(UUID id) {
        Dragon d = DRAGONS.get(id);
        // While the interactions system holds the projectile, nothing advances, including its age.
        if (d == null || CloverProjectileInteractions.held(id)) return;
        // Ends silently (phase -1) if the owner died, was removed or moved to another level.
        if (!d.owner.isAlive() || d.owner.isRemoved() || d.owner.level() != d.level) {
            end(d, -1);
            return;
        }
        d.age++;
        // Gather length depends on the type: the waterball's launchAge (10, 20 or 30), 4 for
        // point-blank, or 18 for the roar.
        int gather = d.waterball ? d.launchAge : d.pointBlank ? 4 : GATHER;
        // Being restrained, bound or frozen during the gather phase cancels the spell. Once the
        // projectile is in flight, these states no longer stop it.
        if (d.age <= gather && (CloverRestraintGate.blocked(d.owner)
                || CloverDarkBindingServerHandler.isBound(d.owner)
                || (d.owner instanceof Player pl
                && CloverBlackHoleServerHandler.isFrozen(pl)))) {
            end(d, -1);
            return;
        }
        // A zone-placed projectile stays fixed at the zone's origin and direction until its gather
        // phase ends.
        if (d.zone.active() && d.age <= gather) {
            d.position = d.zone.origin().get();
            d.direction = d.zone.direction().get();
            send(d, 0);
        } else if (d.waterball) tickWaterball(d);
        else if (d.pointBlank) tickPointBlank(d);
        else if (d.age <= GATHER) {
            if (CloverRestraintGate.blocked(d.owner) || CloverDarkBindingServerHandler.isBound(d.owner)
                    || (d.owner instanceof Player pl && CloverBlackHoleServerHandler.isFrozen(pl))) {
                end(d, -1);
                return;
            }
            // During the roar's gather phase, the projectile tracks the owner's current look
            // direction and muzzle point every tick.
            d.direction = d.owner.getLookAngle().normalize();
            d.position = muzzle(d);
            send(d, 0);
        } else {
            // The growl and screen shake play once, on the first flight tick, and only for a roar
            // cast directly.
            if (d.age == GATHER + 1 && d.mirrorRoar == null) {
                d.level.playSound(null, d.owner.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
                        SoundSource.PLAYERS, 1.3F, 1.45F);
                CloverMagicServerHandler.sendSpellScreenShake(d.level, d.position,
                        40F, 14, 0.28F, 0);
            }
            // A reflection changes owner, which turns a mirror roar into an ordinary roar with
            // normal range, steering and terrain breaking.
            if (d.mirrorRoar != null && d.owner != d.mirrorRoar.caster)
                d.mirrorRoar = null;
            Vec3 target = d.owner.getEyePosition().add(d.owner.getLookAngle().scale(RANGE));
            Vec3 desired = target.subtract(d.position).normalize();
            // Homing: the direction moves 7% per tick toward the point 96 blocks along the owner's
            // look, but only while that point lies less than about 87° off course (dot > 0.05).
            // Zone-placed and mirror roars fly straight.
            if (d.mirrorRoar == null && !d.zone.active() && desired.dot(d.direction) > 0.05D)
                d.direction = d.direction.lerp(desired, 0.07D).normalize();
            // Example: with reflectedSpeed 1.5, a normal roar flies 144 blocks at 2.1 blocks per
            // tick.
            double range = d.mirrorRoar != null ? d.mirrorRoar.distance
                    : RANGE * d.reflectedSpeed;
            d.direction = d.runes.steer(d.level, d.position, d.direction);
            d.direction = CloverGravityHandler.warpVelocity(
                    d.level, d.position, d.direction, d.owner.getUUID()).normalize();
            Vec3 from = d.position;
            // The step is capped at the remaining range, so the last step lands exactly on the
            // range limit.
            Vec3 to = from.add(d.direction.scale(Math.min(
                    SPEED * d.reflectedSpeed, range - d.travel)));
            // When step returns true, it has handled this tick. The first callback cancels the
            // spell. The second applies a reflection: new owner, rune state, direction, power
            // multiplier, speed capped at 8, travel reset, age set back to the first flight tick,
            // hit set cleared, and a one-block nudge out of the reflector. The third only resends
            // the state.
            if (CloverProjectileInteractions.step(d.level, d.id, d.owner, from, to,
                    d.scale * d.reflectedSpeed,
                    (d.waterball ? 14 : d.pointBlank ? 42 : 28) * d.power,
                    () -> end(d, -1),
                    (q, nd, x, s) -> {
                        d.owner = q;
                        d.runes.reflected();
                        d.direction = nd;
                        d.power *= x;
                        d.reflectedSpeed = Math.min(8F, d.reflectedSpeed * s);
                        d.travel = 0;
                        d.age = d.waterball ? d.launchAge + 1 : GATHER + 1;
                        d.hit.clear();
                        d.position = d.position.add(nd.scale(1));
                        send(d, 1);
                    }, () -> send(d, 1))) return;
            // If a gate moved the projectile, it continues from the exit point next tick, and this
            // tick's collision and damage are skipped.
            Vec3 through = CloverFinralGateHandler.transportSpell(
                    d.level, d.id, from, to);
            if (through.distanceToSqr(to) > 0.01D) {
                d.position = through;
                send(d, 1);
                return;
            }
            // Entering an unloaded chunk ends the roar silently.
            if (!d.level.hasChunkAt(BlockPos.containing(to))) {
                end(d, -1);
                return;
            }
            // The first anti-magic barrier crossed takes the hit at 28 * power and the roar bursts
            // at the barrier point, so it breaks no terrain and deals no area damage there.
            var magicWall = CloverScutumServerHandler.antiMagicBarriers(
                    d.owner, from, to);
            if (!magicWall.isEmpty()) {
                var barrier = magicWall.get(0);
                CloverScutumServerHandler.strikeAntiMagic(barrier, 28F * d.power);
                d.position = barrier.point();
                end(d, 2);
                return;
            }
            // Mirror roars never break blocks. Breaking happens before the collision clip, so
            // blocks removed here no longer stop the segment.
            if (d.mirrorRoar == null) breakRoarTerrain(d, from, to);
            BlockHitResult wall = CloverSpellTerrain.flightCollision(d.level,
                    new ClipContext(from, to, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, d.owner));
            to = wall.getLocation();
            d.position = to;
            d.travel += from.distanceTo(to);
            CloverSharedCast.particles(d.owner, d.level, ParticleTypes.SPLASH,
                    to.x, to.y, to.z, 5, d.scale, d.scale * 0.6D, d.scale, 0.1D);
            // Sweeps damage along the actual segment with radius 2.5 * scale.
            damage(d, from, to, 2.5D * d.scale);
            // The roar ends on a block hit, on reaching its range (1e-6 tolerance for rounding),
            // or at absolute age 96, whichever comes first.
            if (wall.getType() == HitResult.Type.BLOCK
                    || d.travel >= range - 1.0E-6D
                    || d.age >= 96) {
                // The final burst uses radius 4 * scale, centred 0.15 back from the impact point
                // so it sits in front of the block face.
                damage(d, to.subtract(d.direction.scale(0.15D)),
                        to.subtract(d.direction.scale(0.15D)), 4F * d.scale);
                d.level.playSound(null, BlockPos.containing(to),
                        SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS,
                        d.mirrorRoar == null ? 3F : 0.65F, 0.55F);
                end(d, 2);
                return;
            }
            send(d, 1);
        }
    }

    private static void breakRoarTerrain(Dragon d, Vec3 from, Vec3 to) {
        if (!CloverSpellTerrain.enabled(d.level)) return;
        // The tunnel radius is 1.5 * scale capped at 3: scale 1 gives 1.5, and scale 2 or more
        // gives 3.
        double radius = Math.min(3D, 1.5D * d.scale);
        Vec3 axis = to.subtract(from);
        AABB bounds = new AABB(from, to).inflate(radius);
        // Cells are sorted nearest-first from the segment start, so the 96-block budget is spent
        // on the blocks the roar reaches first.
        List<BlockPos> cells = BlockPos.betweenClosedStream(bounds)
                .map(BlockPos::immutable)
                .sorted(Comparator.comparingDouble(pos -> Vec3.atCenterOf(pos)
                        .distanceToSqr(from))).toList();
        int budget = 96;
        for (BlockPos pos : cells) {
            if (!d.level.hasChunkAt(pos)) continue;
            Vec3 center = Vec3.atCenterOf(pos);
            // The fraction along the segment where the cell centre projects, clamped to 0..1.
            // Together with the radius check this keeps a capsule around the path. A zero-length
            // step uses the start point.
            double scale = axis.lengthSqr() < 1.0E-8D ? 0D : Math.clamp(
                    center.subtract(from).dot(axis) / axis.lengthSqr(), 0D, 1D);
            if (center.distanceToSqr(from.add(axis.scale(scale))) > radius * radius) continue;
            BlockState state = d.level.getBlockState(pos);
            // Skips air, blocks without collision, wither-immune blocks, blocks with block
            // entities, and unbreakable blocks (negative hardness).
            if (state.isAir() || state.getCollisionShape(d.level, pos).isEmpty()
                    || state.is(BlockTags.WITHER_IMMUNE) || state.hasBlockEntity()
                    || state.getDestroySpeed(d.level, pos) < 0F) continue;
            // A cell hidden behind a different colliding block, as seen from the segment start, is
            // kept, so the tunnel follows line of sight.
            BlockHitResult blocked = d.level.clip(new ClipContext(from, center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, d.owner));
            if (blocked.getType() == HitResult.Type.BLOCK
                    && !blocked.getBlockPos().equals(pos)) continue;
            // The budget counts only successful destroys, so skipped or refused blocks do not use
            // it up.
            if (CloverSpellTerrain.destroy(d.level, pos, false, d.owner) && --budget <= 0)
                break;
        }
    }

    /**
     * Removes fire blocks and puts out burning living entities inside a capsule of the given
     * radius around from→to. Each one needs a clear block line from its nearest point on the axis.
     * Entities get half their width added to the radius.
     */
    public static void extinguishWaterball(LivingEntity caster, Vec3 from, Vec3 to,
                                           double radius) {
        ServerLevel level = (ServerLevel) caster.level();
        AABB bounds = new AABB(from, to).inflate(radius);
        Vec3 axis = to.subtract(from);
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) {
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).is(BlockTags.FIRE))
                continue;
            Vec3 center = Vec3.atCenterOf(pos);
            double scale = axis.lengthSqr() < 1.0E-8D ? 0D : Math.clamp(
                    center.subtract(from).dot(axis) / axis.lengthSqr(), 0D, 1D);
            Vec3 closest = from.add(axis.scale(scale));
            if (closest.distanceToSqr(center) <= radius * radius && level.clip(
                    new ClipContext(closest, center, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, caster)).getType()
                    == HitResult.Type.MISS) {
                level.removeBlock(pos, false);
            }
        }
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                bounds, e -> e.isOnFire())) {
            Vec3 center = target.getBoundingBox().getCenter();
            double scale = axis.lengthSqr() < 1.0E-8D ? 0D : Math.clamp(
                    center.subtract(from).dot(axis) / axis.lengthSqr(), 0D, 1D);
            Vec3 closest = from.add(axis.scale(scale));
            if (closest.distanceToSqr(center) <= Math.pow(radius
                    + target.getBbWidth() * 0.5D, 2)
                    && level.clip(new ClipContext(closest, center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster))
                    .getType() == HitResult.Type.MISS) {
                target.clearFire();
            }
        }
    }

    private static void tickWaterball(Dragon d) {
        // The ball's hit radius is 1.35 * scale. Block contact uses 45% of it.
        double radius = 1.35D * d.scale;
        // During gather the ball follows the owner's look and its slot's gather spot.
        if (d.age <= d.launchAge) {
            d.direction = d.owner.getLookAngle().normalize();
            d.position = waterballGatherPosition(d);
            send(d, 0);
            return;
        }
        // Volley balls pick their aim on the launch tick. Single balls keep the look direction
        // from the gather phase.
        if (d.age == d.launchAge + 1 && d.volleySlot >= 0)
            d.direction = waterballAim(d).subtract(d.position).normalize();
        d.direction = d.runes.steer(d.level, d.position, d.direction);
        d.direction = CloverGravityHandler.warpVelocity(
                d.level, d.position, d.direction, d.owner.getUUID()).normalize();
        Vec3 from = d.position;
        // The step is 1.65 per tick, capped so travel stays within the rune range times the speed
        // multiplier.
        Vec3 to = from.add(d.direction.scale(Math.min(1.65D * d.reflectedSpeed,
                d.runes.range(48.0D) * d.reflectedSpeed - d.travel)));
        // closest and distance track the earliest intercept along the step; block and entity tests
        // can only shorten it.
        Vec3 closest = to;
        double distance = from.distanceToSqr(closest);
        boolean impact = false;
        LivingEntity projectileHit = null;
        if (CloverProjectileInteractions.step(d.level, d.id, d.owner, from, to,
                d.scale * d.reflectedSpeed,
                (d.waterball ? 14 : d.pointBlank ? 42 : 28) * d.power,
                () -> end(d, -1),
                (q, nd, x, s) -> {
                    d.owner = q;
                    d.runes.reflected();
                    d.direction = nd;
                    d.power *= x;
                    d.reflectedSpeed = Math.min(8F, d.reflectedSpeed * s);
                    d.travel = 0;
                    d.age = d.waterball ? d.launchAge + 1 : GATHER + 1;
                    d.hit.clear();
                    d.position = d.position.add(nd.scale(1));
                    send(d, 1);
                }, () -> send(d, 1))) return;
        Vec3 through = CloverFinralGateHandler.transportSpell(
                d.level, d.id, from, to);
        if (through.distanceToSqr(to) > 0.01D) {
            d.position = through;
            send(d, 1);
            return;
        }
        // Example: radius 2 gives body 0.9, so the ball can brush past corners that its full
        // visual size would touch.
        double body = radius * 0.45D;
        for (VoxelShape shape : d.level.getBlockCollisions(d.owner,
                new AABB(from, to).inflate(body))) {
            for (AABB box : shape.toAabbs()) {
                AABB expanded = box.inflate(body);
                // If the start point is already inside an expanded box, the intercept is the start
                // itself, so the ball stops without moving.
                Optional<Vec3> intercept = expanded.contains(from)
                        ? Optional.of(from) : expanded.clip(from, closest);
                if (intercept.isPresent() && from.distanceToSqr(intercept.get()) <= distance) {
                    closest = intercept.get();
                    distance = from.distanceToSqr(closest);
                    impact = true;
                }
            }
        }
        // Entities already in the hit set are excluded, so a pierced target is not intercepted
        // again on later ticks. projectileHit records the entity with the nearest intercept.
        for (LivingEntity target : d.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, closest).inflate(radius + 1),
                t -> t.isAlive() && !d.hit.contains(t.getUUID())
                        && !t.isSpectator()
                        && !CloverBlackCrescentHandler.friendly(d.owner, t)
                        && CloverBlackCocoonServerHandler.canSpellHit(
                        t, d.owner.getUUID()))) {
            AABB box = target.getBoundingBox().inflate(radius);
            Optional<Vec3> intercept = box.contains(from)
                    ? Optional.of(from) : box.clip(from, closest);
            if (intercept.isPresent() && from.distanceToSqr(intercept.get()) <= distance) {
                closest = intercept.get();
                distance = from.distanceToSqr(closest);
                impact = true;
                projectileHit = target;
            }
        }
        // Barriers are only checked up to the shortened segment, so a target in front of a barrier
        // is hit first. A barrier absorbs 14 * power.
        var magicWall = CloverScutumServerHandler.antiMagicBarriers(
                d.owner, from, closest);
        if (!magicWall.isEmpty()) {
            var barrier = magicWall.get(0);
            CloverScutumServerHandler.strikeAntiMagic(barrier, 14F * d.power);
            d.position = barrier.point();
            end(d, 2);
            return;
        }
        // Fire along the travelled path is put out every tick, not only on impact.
        CloverFlameRopeHandler.extinguishAlong(d.owner, from, closest, radius);
        if (d.waterball) extinguishWaterball(d.owner, from, closest, radius);
        d.travel += from.distanceTo(closest);
        d.position = closest;
        if (!d.level.hasChunkAt(BlockPos.containing(closest))) {
            end(d, -1);
            return;
        }
        // With a pierce limit above 1, the struck entity takes damage right away. If the runes
        // allow it to pass, the ball nudges 0.05 forward and keeps flying instead of bursting.
        if (projectileHit != null && d.runes.pierceLimit > 1) {
            damage(d, closest, closest, radius);
            if (d.runes.pierce(projectileHit)) {
                d.position = d.position.add(d.direction.scale(0.05D));
                send(d, 1);
                return;
            }
        }
        // Lifetime is counted from launchAge - 10, so every ball, including volley balls that wait
        // longer, gets the same 45-tick (rune-adjusted) budget: the single ball ends at age 45,
        // and volley slot 2 at age 65.
        if (impact || d.travel >= d.runes.range(48.0D) * d.reflectedSpeed
                || d.age - (d.launchAge - 10) >= d.runes.duration(45)) {
            damage(d, closest, closest, 3F * d.scale);
            d.level.playSound(null, BlockPos.containing(closest), SoundEvents.GENERIC_SPLASH,
                    SoundSource.PLAYERS, 2F, 0.65F);
            end(d, 2);
            return;
        }
        send(d, 1);
    }

    private static void tickPointBlank(Dragon d) {
        // Ages 1 to 4 track the caster. After that, anchor and direction stay fixed at their last
        // values.
        if (d.age <= 4) {
            if (CloverRestraintGate.blocked(d.owner) || CloverDarkBindingServerHandler.isBound(d.owner)
                    || (d.owner instanceof Player pl && CloverBlackHoleServerHandler.isFrozen(pl))) {
                end(d, -1);
                return;
            }
            d.direction = d.owner.getLookAngle().normalize();
            d.anchor = d.owner.getEyePosition();
            // The visible position is up to 1.4 * scale ahead of the eye, clipped short by blocks.
            d.position = d.level.clip(new ClipContext(d.anchor,
                    d.anchor.add(d.direction.scale(1.4D * d.scale)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, d.owner)).getLocation();
            send(d, 0);
        } else {
            if (d.age == 5) {
                d.level.playSound(null, d.owner.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
                        SoundSource.PLAYERS, 1.5F, 1.15F);
                CloverMagicServerHandler.sendSpellScreenShake(d.level, d.position,
                        30F, 12, 0.35F, 0);
            }
            // The only damage happens at age 13, along a line up to 6 * scale long from the fixed
            // anchor, clipped by terrain. The spell then lingers until age 20 for the visuals.
            if (d.age == 13) {
                Vec3 pointEnd = d.level.clip(new ClipContext(d.anchor,
                        d.anchor.add(d.direction.scale(6F * d.scale)), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, d.owner)).getLocation();
                var magicWall = CloverScutumServerHandler.antiMagicBarriers(
                        d.owner, d.anchor, pointEnd);
                if (!magicWall.isEmpty()) {
                    var barrier = magicWall.get(0);
                    // The barrier takes 42 * power, matching the point-blank base damage.
                    CloverScutumServerHandler.strikeAntiMagic(barrier, 42F * d.power);
                    d.position = barrier.point();
                    end(d, 2);
                    return;
                }
                damage(d, d.anchor, pointEnd, 2.1D * d.scale);
                d.level.playSound(null, BlockPos.containing(d.position), SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS, 1F, 0.8F);
            }
            if (d.age >= 20) {
                end(d, 2);
            } else
                send(d, 1);
        }
    }

    /**
     * Muzzle point up to 2.6 blocks ahead of the eye, stopped by the first colliding block.
     */
    private static Vec3 muzzle(Dragon d) {
        Vec3 eye = d.owner.getEyePosition();
        double limit = 2.6D;
        return d.level.clip(new ClipContext(eye, eye.add(d.direction.scale(limit)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, d.owner)).getLocation();
    }

    /**
     * Fire is put out before damage, so targets that are hit and were burning are extinguished by
     * both this and clearFire.
     */
    private static void damage(Dragon d, Vec3 from, Vec3 to, double radius) {
        CloverFlameRopeHandler.extinguishAlong(d.owner, from, to, radius);
        if (d.waterball) extinguishWaterball(d.owner, from, to, radius);
        // Candidates come from the segment box inflated by radius + 1. Armour stands, friendly
        // targets, already-hit targets and targets that block spells are filtered out here.
        for (LivingEntity t : d.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(radius + 1), t -> t.isAlive()
                        && !t.isSpectator()
                        && !(t instanceof ArmorStand)
                        && !CloverBlackCrescentHandler.friendly(d.owner, t)
                        && !d.hit.contains(t.getUUID())
                        && CloverBlackCocoonServerHandler.canSpellHit(t, d.owner.getUUID()))) {
            Vec3 point = t.getBoundingBox().getCenter();
            Vec3 delta = to.subtract(from);
            if (d.pointBlank) {
                // Point-blank hits also require the target to be between 0 and 6 * scale (plus
                // half its width) ahead of the anchor, with a clear line from the anchor.
                Vec3 relative = point.subtract(d.anchor);
                double forward = relative.dot(d.direction);
                if (forward < 0 || forward > 6F * d.scale + t.getBbWidth() * 0.5D
                        || d.level.clip(new ClipContext(d.anchor, point,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, d.owner))
                        .getType() != HitResult.Type.MISS) continue;
            }
            // Nearest point on the segment to the target centre, with the same projection as the
            // terrain code. A hit needs that distance within radius plus half the target's width,
            // and no block in between.
            double f = delta.lengthSqr() < 1.0E-8D ? 0
                    : Math.clamp(point.subtract(from).dot(delta) / delta.lengthSqr(), 0, 1);
            Vec3 closest = from.add(delta.scale(f));
            if (point.distanceToSqr(closest) > Math.pow(radius + t.getBbWidth() / 2, 2)
                    || d.level.clip(new ClipContext(closest, point, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, d.owner)).getType() != HitResult.Type.MISS)
                continue;
            // Mirror roars skip the mirror itself, meteorite copies, and anything that is not an
            // enemy of both owner and mirror. Set.add returns false for a target already claimed,
            // so among roars sharing one set, only the first to reach a target damages it.
            if (d.mirrorRoar != null && (t == d.mirrorRoar.mirror
                    || t instanceof RealDoubleEntity copy && copy.isMeteorite()
                    || !CloverComboSpells.enemy(d.owner, t)
                    || !CloverComboSpells.enemy(d.mirrorRoar.mirror, t)
                    || !d.mirrorRoar.hit.add(t.getUUID())))
                continue;
            // Each target is damaged at most once per projectile. Only a reflection clears this
            // set.
            d.hit.add(t.getUUID());
            // Health plus absorption before the hit, so the XP counts damage taken by absorption
            // as well.
            float beforeHealth = t.getHealth() + t.getAbsorptionAmount();
            DAMAGE.set(true);
            boolean damaged;
            try {
                // The direct entity is the mirror for mirror roars and the owner otherwise, with
                // the owner as the causing entity. Mirror damage is also tagged with a 0.65 combo
                // factor.
                DamageSource source = d.owner.damageSources().indirectMagic(
                        d.mirrorRoar == null ? d.owner : d.mirrorRoar.mirror, d.owner);
                if (d.mirrorRoar != null)
                    source = new CloverComboDamage(0.65F).mark(source);
                // Base damage is 14 for a waterball, 42 for point-blank and 28 for the roar, times
                // power, handled through the budget captured at cast.
                damaged = CloverSpellBudget.areaWithUnscaledFallback(d.budget, t, source, (d.waterball ? 14
                        : d.pointBlank ? 42 : 28) * d.power, "water");
            } finally {
                DAMAGE.remove();
            }
            if (damaged) {
                CloverSharedCast.woundOnHit(d.id, d.owner, t);
                // Knockback follows the flight direction (2.6, 4.6 or 3.6) plus 0.75 upward.
                // hurtMarked makes the new velocity reach the client.
                t.setDeltaMovement(d.direction.scale(d.waterball ? 2.6D
                        : d.pointBlank ? 4.6D : 3.6D).add(0, .75D, 0));
                t.hurtMarked = true;
                t.clearFire();
                // Players earn damage XP equal to the health and absorption actually lost, never
                // less than zero.
                if (d.owner instanceof ServerPlayer sp)
                    CloverSpellProgressionData.addDamageXp(sp, d.waterball
                            ? "Sea Dragon's Waterball" : d.pointBlank
                            ? "Point-Blank Sea Dragon's Roar"
                            : "Sea Dragon's Roar",
                            Math.max(0.0F, beforeHealth
                                    - t.getHealth() - t.getAbsorptionAmount()));
            }
        }
    }

    private static void end(Dragon d, int phase) {
        // Phase 2 is an impact, -1 a silent cancel. Rune impact effects fire only on a real impact
        // and never for mirror roars.
        if (phase == 2 && d.mirrorRoar == null)
            d.runes.impact(d.level, d.owner, d.position, 28F * d.power);
        CloverProjectileInteractions.forget(d.id);
        if (phase == 2)
            CloverSharedCast.particles(d.owner, d.level, ParticleTypes.SPLASH,
                    d.position.x, d.position.y, d.position.z,
                    90, 2F * d.scale, 2F * d.scale, 2F * d.scale, 0.4D);
        // The final phase is sent before the entry is removed, so clients learn the projectile is
        // gone.
        send(d, phase);
        DRAGONS.remove(d.id);
    }

    private static void send(Dragon d, int phase) {
        // Phases 0 and 1 are offset by type: +8 for waterball, +4 for point-blank. A waterball in
        // flight sends 9 and an impact sends 10; -1 is sent unchanged.
        CloverSeaDragonPayload p = new CloverSeaDragonPayload(d.id, d.owner.getUUID(),
                d.position, d.direction, d.age,
                phase < 0 ? phase : phase + (d.waterball ? 8 : d.pointBlank ? 4 : 0), d.scale);
        // The owner always receives the payload. Others receive it within 256 blocks (65536 =
        // 256²).
        for (ServerPlayer player : d.level.players())
            if (player == d.owner || player.position().distanceToSqr(d.position) < 65536D)
                PacketDistributor.sendToPlayer(player, p);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        // Iterates over a key copy because a tick may remove its own entry through end().
        for (UUID id : List.copyOf(DRAGONS.keySet())) tickDragon(id);
    }

    /** Ends every dragon owned by the player; other players' dragons are untouched. */
    public static void clear(ServerPlayer player) {
        for (Dragon d : List.copyOf(DRAGONS.values()))
            if (d.owner == player) end(d, -1);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // Drops all state when the server stops so nothing carries over to a later server in the
        // same process.
        DRAGONS.clear();
        DAMAGE.remove();
    }

    /**
     * Mutable per-projectile state shared by the tick paths. owner, power, speed, travel, age and
     * the hit set all change on reflection.
     */
    private static final class Dragon {
        /**
         * The damage budget in effect at construction, used for all hits from this projectile.
         */
        final CloverSpellBudget budget = CloverSpellBudget.current();
        MirrorRoar mirrorRoar;
        final UUID id = CloverSharedCast.spellId();
        final CloverRuneSpell runes;
        CloverManaZoneProjectilePlacement zone = CloverManaZoneProjectilePlacement.NONE;
        LivingEntity owner;
        final ServerLevel level;
        final float scale;
        float power, reflectedSpeed = 1F;
        final boolean pointBlank;
        boolean waterball;
        int volleySlot = -1, launchAge = 10;
        final Set<UUID> hit = new HashSet<>();
        Vec3 position, direction, anchor;
        int age;
        double travel;

        /**
         * The default position is 2.6 blocks ahead of the eye along the look direction. Cast paths
         * replace it with a zone, muzzle or gather position where one applies.
         */
        Dragon(LivingEntity p, float scale, float power, boolean pointBlank) {
            this.runes = new CloverRuneSpell(p);
            // The starting speed multiplier comes from the runes, which replaces the field's
            // initial value of 1.
            this.reflectedSpeed = runes.speed;
            this.pointBlank = pointBlank;
            anchor = p.getEyePosition();
            owner = p;
            level = (ServerLevel) p.level();
            // The final scale is the caller's scale times the rune scale, and it cannot change
            // after construction.
            this.scale = scale * runes.scale();
            this.power = power;
            direction = p.getLookAngle().normalize();
            position = p.getEyePosition().add(direction.scale(2.6D));
        }
    }
}
