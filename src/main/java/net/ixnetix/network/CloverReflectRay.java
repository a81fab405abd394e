package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
 * Mirror spell 0, Reflect Ray, and its large form (spell 7, through CloverLargeReflectRay).
 *
 * <p>An ornate mirror forms beside the caster while the spell charges and fires a violet-white ray
 * from its centre toward the aim. The plain ray deals 12 raw damage times power (7 after the cast
 * budget), reaches 36 blocks and stops at the first enemy or wall. The large ray deals 32 raw (28
 * after the budget), reaches 48 blocks and pierces up to 32 enemies once each; its output widens
 * both mirror and beam. Rays travel over a few ticks, so shields, counters, Dark absorption and
 * gates meet them on the way, and Gel Magic bends them. Allies are spared.</p>
 *
 * <p>Gauche and his doubles fire the same rays through castNpc and castDouble.</p>
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverReflectRay {
    public static final int SPELL = 0;
    public static final int LARGE_SPELL = 7;
    public static final double RANGE = 36.0D;
    public static final double LARGE_RANGE = 48.0D;
    private static final double SPEED = 4.5D;
    private static final double LARGE_SPEED = 4.8D;
    private static final float DAMAGE = 12.0F;
    private static final float LARGE_DAMAGE = 32.0F;
    private static final int LARGE_PIERCE = 32;
    /**
     * Plain mirror size; the large mirror is 2.2 by 3.1 at output 1.
     */
    private static final float MIRROR_WIDTH = 1.1F;
    private static final float MIRROR_HEIGHT = 1.55F;
    private static final float LARGE_WIDTH = 2.2F;
    private static final float LARGE_HEIGHT = 3.1F;
    /**
     * A fired mirror stays this long after the ray leaves it.
     */
    private static final int AFTER_TICKS = 10;

    private record Windup(LivingEntity caster, boolean large, float output, long until) {}

    private static final class Ray {
        final UUID id = CloverSharedCast.spellId();
        final ServerLevel level;
        final LivingEntity source;
        final boolean large;
        final float size;
        final double hitRadius;
        final double speed;
        final CloverSpellBudget budget;
        final Set<UUID> hit = new HashSet<>();
        final Set<UUID> bent = new HashSet<>();
        LivingEntity owner;
        Vec3 origin;
        Vec3 dir;
        double head;
        double travelled;
        double range;
        float power;
        boolean reflected;

        Ray(LivingEntity owner, LivingEntity source, Vec3 origin, Vec3 dir, float power, boolean large, float size,
                CloverSpellBudget budget) {
            this.level = (ServerLevel) source.level();
            this.owner = owner;
            this.source = source;
            this.origin = origin;
            this.dir = dir;
            this.power = power;
            this.large = large;
            this.size = size;
            this.hitRadius = 0.3D * size;
            this.speed = large ? LARGE_SPEED : SPEED;
            this.range = large ? LARGE_RANGE : RANGE;
            this.budget = budget;
        }

        Vec3 headPoint() {
            return origin.add(dir.scale(head));
        }
    }

    private static final Map<UUID, Windup> WINDUPS = new HashMap<>();
    private static final Map<UUID, Ray> RAYS = new HashMap<>();

    private CloverReflectRay() {
    }

    public static boolean matches(int magic, int spell) {
        return "mirror".equals(CloverMagicData.magicId(magic)) && spell == SPELL;
    }

    /**
     * The unit vector to the right of a heading, flat when the heading is flat. A vertical
     * heading takes +X, so the result is always usable as a side axis.
     */
    public static Vec3 right(Vec3 forward) {
        Vec3 side = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-6D) return new Vec3(1.0D, 0.0D, 0.0D);
        return side.normalize();
    }

    private static Vec3 look(LivingEntity caster) {
        Vec3 look = caster.getLookAngle();
        return look.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : look.normalize();
    }

    /** The hand mirror's centre: beside the caster's eyes, a little ahead and to the right. */
    public static Vec3 mirrorCenter(LivingEntity caster) {
        Vec3 look = look(caster);
        double s = caster.getScale();
        return caster.getEyePosition().add(right(look).scale(0.75D * s)).add(look.scale(0.45D * s))
                .add(0.0D, -0.2D * s, 0.0D);
    }

    /**
     * The large mirror stands beside the caster, its lower edge at the feet; output 1 to 5 widens
     * it up to twice its size.
     */
    public static Vec3 largeCenter(LivingEntity caster, float output) {
        Vec3 flat = flatLook(caster);
        double k = largeScale(output) * caster.getScale();
        return caster.position().add(right(flat).scale(1.7D * k)).add(flat.scale(0.4D * k))
                .add(0.0D, LARGE_HEIGHT * 0.5D * k + 0.1D, 0.0D);
    }

    /**
     * The look laid flat; looking straight up or down, the body's heading.
     */
    private static Vec3 flatLook(LivingEntity caster) {
        Vec3 look = look(caster);
        Vec3 flat = new Vec3(look.x, 0.0D, look.z);
        return flat.lengthSqr() < 1.0E-6D ? Vec3.directionFromRotation(0.0F, caster.getYRot()) : flat.normalize();
    }

    private static float largeScale(float output) {
        return 1.0F + 0.25F * (Math.clamp(output, 1.0F, 5.0F) - 1.0F);
    }

    public static boolean prepare(ServerPlayer player, boolean message) {
        Vec3 center = mirrorCenter(player);
        boolean ok = player.serverLevel().hasChunkAt(BlockPos.containing(center))
                && clearPath(player, player.getEyePosition(), center)
                && player.level().noCollision(new AABB(center, center).inflate(0.25D));
        if (!ok && message)
            player.displayClientMessage(Component.literal("Reflect Ray needs room for its mirror"), true);
        return ok;
    }

    /**
     * The whole enlarged mirror must fit in open space with a clear line to it; checked when the
     * charge starts and again before payment.
     */
    public static boolean prepareLarge(LivingEntity caster, boolean message, float output) {
        Vec3 center = largeCenter(caster, output);
        Vec3 flat = flatLook(caster);
        Vec3 side = right(flat);
        double k = largeScale(output) * caster.getScale();
        double halfX = (Math.abs(side.x) * LARGE_WIDTH * 0.5D + Math.abs(flat.x) * 0.2D) * k;
        double halfZ = (Math.abs(side.z) * LARGE_WIDTH * 0.5D + Math.abs(flat.z) * 0.2D) * k;
        double halfY = LARGE_HEIGHT * 0.5D * k;
        AABB mirror = new AABB(center.x - halfX, center.y - halfY, center.z - halfZ,
                center.x + halfX, center.y + halfY, center.z + halfZ);
        boolean ok = caster.level() instanceof ServerLevel level && level.hasChunkAt(BlockPos.containing(center))
                && clearPath(caster, caster.getEyePosition(), center)
                && level.noCollision(mirror) && level.getWorldBorder().isWithinBounds(mirror);
        if (!ok && message && caster instanceof ServerPlayer player)
            player.displayClientMessage(Component.literal("Not enough room for Large Reflect Ray's mirror"), true);
        return ok;
    }

    private static boolean clearPath(LivingEntity caster, Vec3 from, Vec3 to) {
        return caster.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                caster)).getType() == HitResult.Type.MISS;
    }

    public static void windup(ServerPlayer player, int ticks) {
        windup(player, ticks, false, 1.0F);
    }

    /**
     * The mirror forms while the spell charges. It follows the caster until the cast or the
     * cancel.
     */
    public static void windup(LivingEntity caster, int ticks, boolean large, float output) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        WINDUPS.put(caster.getUUID(), new Windup(caster, large, output, level.getGameTime() + ticks + 2));
        sendMirror(caster, large ? largeCenter(caster, output) : mirrorCenter(caster), look(caster),
                large, output, ticks + 2, 0.15F);
    }

    public static void cancelWindup(LivingEntity caster) {
        if (WINDUPS.remove(caster.getUUID()) != null) sendMirror(caster, mirrorCenter(caster),
                look(caster), false, 1.0F, 0, 0.0F);
    }

    public static void cast(ServerPlayer player, float power, float output) {
        cast(player, power, output, false);
    }

    /**
     * The ray leaves the caster's mirror toward what the caster aims at: a player's crosshair, a
     * mob's target. A player's emerged Real Double echoes the plain ray.
     */
    public static void cast(LivingEntity caster, float power, float output, boolean large) {
        if (!(caster.level() instanceof ServerLevel)) return;
        WINDUPS.remove(caster.getUUID());
        Vec3 origin = large ? largeCenter(caster, output) : mirrorCenter(caster);
        Vec3 aim = aim(caster, large ? LARGE_RANGE : RANGE);
        fire(caster, caster, origin, aim, power, large, large ? 3.0F * largeScale(output) : 1.0F, output,
                CloverSpellBudget.current());
        if (!large && caster instanceof ServerPlayer player) {
            RealDoubleEntity mirrorDouble = CloverRealDouble.active(player);
            if (mirrorDouble != null) mirrorDouble.echo(aim, power, output);
        }
    }

    /**
     * Gauche's rays: from any origin he picks, at once, with no budget.
     */
    public static void castNpc(LivingEntity owner, LivingEntity source, Vec3 origin, Vec3 aim, float power,
            boolean large) {
        if (!(source.level() instanceof ServerLevel)) return;
        WINDUPS.remove(source.getUUID());
        fire(owner, source, origin, aim, power, large, large ? 3.0F : 1.0F, 1.0F, null);
    }

    /**
     * A player's double fires from just ahead of its eyes. False when that spot is walled off or
     * the aim is out of reach, so the double may try again on the next tick.
     */
    public static boolean castDouble(LivingEntity owner, RealDoubleEntity mirrorDouble, Vec3 aim, float rayPower,
            float size) {
        if (!(mirrorDouble.level() instanceof ServerLevel) || owner == null) return false;
        Vec3 eye = mirrorDouble.getEyePosition();
        Vec3 toward = aim.subtract(eye);
        if (toward.lengthSqr() < 1.0E-4D || toward.lengthSqr() > RANGE * RANGE) return false;
        Vec3 origin = eye.add(toward.normalize().scale(0.75D));
        if (!clearPath(mirrorDouble, eye, origin)) return false;
        fire(owner, mirrorDouble, origin, aim, rayPower, false, Math.clamp(size, 0.5F, 2.0F), 1.0F, null);
        return true;
    }

    private static Vec3 aim(LivingEntity caster, double range) {
        if (caster instanceof Mob mob && mob.getTarget() != null && mob.getTarget().isAlive())
            return mob.getTarget().getBoundingBox().getCenter();
        Vec3 eye = caster.getEyePosition();
        Vec3 end = eye.add(look(caster).scale(range));
        BlockHitResult block = caster.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        end = block.getLocation();
        // The first enemy on the sight line is the aim, so the ray from the side mirror converges
        // on it.
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity target : caster.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, end).inflate(1.0D), target -> CloverBarrierCaster.enemy(caster, target)
                        && !CloverManaSenseServerHandler.isSpellEntity(target))) {
            var contact = target.getBoundingBox().inflate(0.3D).clip(eye, end);
            if (contact.isPresent() && contact.get().distanceToSqr(eye) < best) {
                best = contact.get().distanceToSqr(eye);
                nearest = target;
            }
        }
        return nearest != null ? nearest.getBoundingBox().getCenter() : end;
    }

    private static void fire(LivingEntity owner, LivingEntity source, Vec3 origin, Vec3 aim, float power,
            boolean large, float size, float output, CloverSpellBudget budget) {
        Vec3 dir = aim.subtract(origin);
        dir = dir.lengthSqr() < 1.0E-6D ? look(source) : dir.normalize();
        Ray ray = new Ray(owner, source, origin, dir, power, large, size, budget);
        RAYS.put(ray.id, ray);
        // Only a caster's own mirror is shown; a double fires from its eyes.
        if (source == owner) sendMirror(source, origin, dir, large, output, AFTER_TICKS, 1.0F);
        ray.level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                large ? 1.6F : 1.0F, large ? 0.75F : 1.45F);
        send(ray, 0);
    }

    /**
     * The mirror visual. A caster's own mirror carries the caster's id, which clients draw as held
     * in first person.
     */
    private static void sendMirror(LivingEntity source, Vec3 center, Vec3 normal, boolean large,
            float output, int ticks, float charge) {
        if (!(source.level() instanceof ServerLevel level)) return;
        float k = large ? largeScale(output) * source.getScale() : source.getScale();
        CloverMirrorPayload payload = new CloverMirrorPayload(source.getUUID(), source.getUUID(), center, normal,
                (large ? LARGE_WIDTH : MIRROR_WIDTH) * k, (large ? LARGE_HEIGHT : MIRROR_HEIGHT) * k, ticks, charge);
        PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z, 128, payload);
    }

    private static void send(Ray ray, int state) {
        Vec3 head = ray.headPoint();
        PacketDistributor.sendToPlayersNear(ray.level, null, head.x, head.y, head.z, 160,
                new CloverReflectRayPayload(ray.id, ray.source.getUUID(), ray.origin, head, ray.size, state));
    }

    /** Ends every ray and the charging mirror of a caster, such as a Gauche leaving the fight. */
    public static void clear(LivingEntity caster) {
        cancelWindup(caster);
        for (Ray ray : List.copyOf(RAYS.values())) {
            if (ray.source == caster || ray.owner == caster) end(ray, 1);
        }
    }

    private static void end(Ray ray, int state) {
        if (RAYS.remove(ray.id) == null) return;
        CloverProjectileInteractions.forget(ray.id);
        send(ray, state);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (Ray ray : new ArrayList<>(RAYS.values())) {
            if (RAYS.containsKey(ray.id)) step(ray);
        }
        // A charging mirror follows its caster; it is re-sent every other tick.
        for (var entry : List.copyOf(WINDUPS.entrySet())) {
            Windup windup = entry.getValue();
            LivingEntity caster = windup.caster();
            if (!caster.isAlive() || caster.isRemoved() || caster.level().getGameTime() >= windup.until()) {
                WINDUPS.remove(entry.getKey());
                continue;
            }
            if (caster.tickCount % 2 == 0) {
                int left = (int) (windup.until() - caster.level().getGameTime());
                sendMirror(caster, windup.large() ? largeCenter(caster, windup.output()) : mirrorCenter(caster),
                        look(caster), windup.large(), windup.output(), left, 0.15F);
            }
        }
    }

    private static void step(Ray ray) {
        ServerLevel level = ray.level;
        if (!ray.owner.isAlive() || ray.owner.level() != level) {
            end(ray, 1);
            return;
        }
        Vec3 from = ray.headPoint();
        double length = Math.min(ray.speed, ray.range - ray.travelled);
        Vec3 to = from.add(ray.dir.scale(length));
        if (length <= 1.0E-4D || !level.hasChunkAt(BlockPos.containing(to))) {
            end(ray, ray.large ? 2 : 1);
            return;
        }
        // Shields, counters, Dark absorption and the like take the step first. A reflection hands
        // the ray to the defender, who sends it back along the new heading with a fresh range.
        if (CloverProjectileInteractions.stepLiving(level, ray.id, ray.owner, from, to, 1.0F,
                (ray.large ? LARGE_DAMAGE : DAMAGE) * ray.power, () -> end(ray, 1),
                (defender, direction, speed, damage) -> {
                    ray.owner = defender;
                    ray.reflected = true;
                    ray.origin = from.add(direction.normalize().scale(0.8D));
                    ray.dir = direction.normalize();
                    ray.head = 0.0D;
                    ray.travelled = 0.0D;
                    ray.power *= damage;
                    ray.hit.clear();
                    send(ray, 0);
                }, () -> send(ray, 0)))
            return;
        // A gate moves the ray on from the far side.
        Vec3 routed = CloverFinralGateHandler.transportSpell(level, ray.id, from, to);
        if (routed.distanceToSqr(to) > 0.01D) {
            ray.origin = routed;
            ray.head = 0.0D;
            ray.travelled += length;
            send(ray, 0);
            return;
        }
        BlockHitResult wall = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                ray.source));
        boolean blocked = wall.getType() != HitResult.Type.MISS;
        if (blocked) to = wall.getLocation();
        // Gel bends the ray once per gel body, from where it enters.
        for (StickySalamanderEntity gel : level.getEntitiesOfClass(StickySalamanderEntity.class,
                new AABB(from, to).inflate(10.0D), gel -> gel.isAlive() && !ray.bent.contains(gel.getUUID()))) {
            var entry = gel.beamContact(from, to, ray.hitRadius);
            if (entry.isEmpty()) continue;
            ray.bent.add(gel.getUUID());
            ray.travelled += from.distanceTo(entry.get());
            ray.origin = entry.get();
            ray.dir = gel.bendBeam(entry.get(), ray.dir);
            ray.head = 0.0D;
            level.broadcastEntityEvent(gel, (byte) 68);
            send(ray, 0);
            return;
        }
        // Enemies along the step, nearest first. The plain ray stops in the first; the large one
        // passes through each once.
        List<Hit> hits = new ArrayList<>();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(ray.hitRadius + 1.0D), target -> targetable(ray, target))) {
            AABB box = target.getBoundingBox().inflate(ray.hitRadius);
            var contact = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            contact.ifPresent(point -> hits.add(new Hit(target, point, point.distanceToSqr(from))));
        }
        hits.sort((a, b) -> Double.compare(a.distance(), b.distance()));
        for (Hit hit : hits) {
            ray.hit.add(hit.target().getUUID());
            strike(ray, hit.target());
            if (!ray.large || ray.hit.size() >= LARGE_PIERCE) {
                ray.head += from.distanceTo(hit.point());
                end(ray, 1);
                return;
            }
        }
        ray.head += from.distanceTo(to);
        ray.travelled += from.distanceTo(to);
        if (blocked || ray.travelled >= ray.range - 1.0E-4D) {
            end(ray, ray.large && !blocked ? 2 : 1);
            return;
        }
        send(ray, 0);
    }

    private record Hit(LivingEntity target, Vec3 point, double distance) {}

    private static boolean targetable(Ray ray, LivingEntity target) {
        return (target != ray.source || ray.reflected) && !ray.hit.contains(target.getUUID())
                && CloverBarrierCaster.enemy(ray.owner, target)
                && !CloverManaSenseServerHandler.isSpellEntity(target)
                && (!(ray.owner instanceof GaucheAdlaiEntity gauche) || gauche.canHit(target))
                && (!(ray.source instanceof RealDoubleEntity mirrorDouble) || mirrorDouble.validTarget(target));
    }

    /**
     * Player casts go through the cast budget, which also credits mastery. Rays without one (NPCs,
     * doubles) deal their raw damage and credit a player owner directly.
     */
    private static void strike(Ray ray, LivingEntity target) {
        DamageSource source = ray.owner.damageSources().indirectMagic(ray.source, ray.owner);
        float raw = (ray.large ? LARGE_DAMAGE : DAMAGE) * ray.power;
        boolean struck;
        if (ray.budget != null) {
            struck = CloverSpellBudget.hitCrediting(ray.budget, target, source, raw);
        } else {
            float before = target.getHealth() + target.getAbsorptionAmount();
            struck = CloverScaledSpellDamage.hurt(target, source, raw);
            if (struck) CloverMirrorCasters.xp(ray.owner, CloverMagicData.findMagicType("mirror"),
                    ray.large ? LARGE_SPELL : SPELL,
                    Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount()));
        }
        if (struck) {
            target.push(ray.dir.x * 0.25D, 0.05D, ray.dir.z * 0.25D);
            target.hurtMarked = true;
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        WINDUPS.clear();
        RAYS.clear();
    }
}
