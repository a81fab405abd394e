/*
 * Runs server-side magic projectiles (bullets and beams) fired by players and NPC entities, moving
 * each one once per server tick and syncing it to nearby clients. Each fire method builds a
 * Bullet, stores it in the shared ACTIVE map and usually sends a first packet. tickAll, driven by
 * the server tick event, takes every bullet through owner checks, lifetime and range limits,
 * steering, gates, reflection, barriers, block clipping and entity hits. end removes a bullet,
 * sends a final packet and may play a sound; logout, death, dimension change and server stop all
 * go through it. DAMAGE marks when these bullets are applying damage.
 */
package net.ixnetix.network;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.SecurityGolemEntity;
import net.ixnetix.entity.SekkeBronzazzaEntity;
import net.ixnetix.entity.ValtosEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicBulletHandler {
    /**
     * Blocks moved per tick before the bullet's own speed factor is applied; beams move twice as
     * far per tick.
     */
    public static final double SPEED = 1.6;
    public static final double LASER_SPEED = 3.2;
    /**
     * Base range in blocks, passed through the runes' range(...) to get the limit each bullet
     * actually uses.
     */
    public static final double RANGE = 28;
    /**
     * Live bullets keyed by their spell id; insertion order makes tickAll process them in firing
     * order.
     */
    private static final Map<UUID, Bullet> ACTIVE = new LinkedHashMap<>();
    /**
     * True only while a hurt or impact call from this class runs; remove() restores the initial
     * false value.
     */
    private static final ThreadLocal<Boolean> DAMAGE = ThreadLocal.withInitial(() -> false);

    /**
     * Per-projectile state: the final fields are fixed at firing, while owner, position,
     * direction, power, speed, traveled and gate change during flight, on reflection and on gate
     * passage.
     */
    private static final class Bullet {
        final UUID id = CloverSharedCast.spellId();
        final ServerLevel level;
        final int magic;
        final int color;
        final float output;
        final boolean beam;
        final boolean boundedPlayerCast;
        final CloverRuneSpell runes;
        LivingEntity owner;
        Vec3 position, direction;
        float power;
        float speed = 1;
        double traveled;
        int age;
        CloverMyriadBlack.Pair gate;
        Vec3 exitDirection;
        boolean curseShell;
        boolean carlBlade;
        int spellSlot;

        Bullet(LivingEntity owner, int magic, float power, float output, boolean beam) {
            this(owner, magic, power, output, beam, attributeColor(magic));
        }

        Bullet(LivingEntity owner, int magic, float power, float output, boolean beam, int color) {
            this.runes = new CloverRuneSpell(owner);
            // Clamping keeps output in 1..5, so radius(...) stays between 0.15 and about 0.335 for
            // bullets.
            this.output = Math.clamp(output, 1, 5);
            this.beam = beam;
            this.speed = runes.speed;
            this.boundedPlayerCast = owner instanceof ServerPlayer;
            this.owner = owner;
            this.level = (ServerLevel) owner.level();
            this.magic = magic;
            this.power = power;
            this.spellSlot = CloverMagicData.magicBulletIndex(magic);
            // A shared caster overrides the requested color with a near-black one.
            this.color = CloverSharedCast.shared(owner) ? 0x191919 : color;
            // Default start is just below eye height; player casts may replace both position and
            // direction with the mana zone placement below.
            this.position = owner.getEyePosition().add(0, -0.12, 0);
            this.direction = owner.getLookAngle().normalize();
            if (owner instanceof ServerPlayer player) {
                // The zone placement gets the collision radius scaled by the rune scale, the same
                // width used for hit tests in advance.
                CloverManaZoneProjectilePlacement zone = CloverZoneCasting.placement(player, radius(this.output, beam) * runes.scale());
                this.position = zone.originOr(position);
                this.direction = zone.directionOr(direction);
            }
        }
    }

    /**
     * The round first flies from the caster toward the gate entrance; exitDirection is stored for
     * use once advance detects passage through the entrance.
     */
    static void fireThroughMyriad(LivingEntity caster, CloverMyriadBlack.Pair gate, Vec3 aim, float power, float output) {
        var round = new Bullet(caster, CloverMagicData.findMagicType("valtos"), power, output, false, 0xad53bb);
        round.spellSlot = 1;
        round.gate = gate;
        round.position = caster.getEyePosition().add(0, -0.15, 0);
        round.direction = gate.entrance().subtract(round.position).normalize();
        round.exitDirection = aim.subtract(gate.exit()).normalize();
        ACTIVE.put(round.id, round);
        send(round, 0);
    }

    static void fireCarlBlade(LivingEntity owner, Vec3 muzzle, Vec3 direction, float power) {
        var round = new Bullet(owner, CloverMagicData.findMagicType("wraith"), power, 1, false, 0xa991ec);
        round.position = muzzle;
        round.direction = direction;
        round.spellSlot = 4;
        round.carlBlade = true;
        ACTIVE.put(round.id, round);
        send(round, 0);
    }

    static void fireCurseShell(LivingEntity owner, LivingEntity target, Vec3 muzzle, float power) {
        var round = new Bullet(owner, CloverMagicData.findMagicType("wraith"), power, 1, false, 0xaa51de);
        round.position = muzzle;
        // Aims ahead of the target by 1.5 times its current movement vector.
        round.direction = target.getBoundingBox().getCenter().add(target.getDeltaMovement().scale(1.5)).subtract(muzzle).normalize();
        round.spellSlot = 1;
        round.curseShell = true;
        ACTIVE.put(round.id, round);
        send(round, 0);
    }

    public static boolean applyingDamage() {
        return DAMAGE.get();
    }

    public static void fireValtosRound(ValtosEntity caster, LivingEntity target) {
        var round = new Bullet(caster, CloverMagicData.findMagicType("valtos"), 1.4f, 1, false, 0xad53bb);
        // Displacement since the previous tick, from the old coordinates; the aim leads by twice
        // this.
        var travel = target.position().subtract(target.xo, target.yo, target.zo);
        round.direction = target.getBoundingBox().getCenter().add(travel.scale(2))
                .subtract(round.position).normalize();
        ACTIVE.put(round.id, round);
        send(round, 0);
        caster.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.4f);
    }

    public static UUID cast(ServerPlayer player, int magic, float power) {
        return cast(player, magic, power, 1, false);
    }

    public static UUID cast(ServerPlayer player, int magic, float power, float output, boolean beam) {
        // Returns null when release is disabled or the magic has no bullet slot. A beam sends no
        // start packet because beams are drawn per step by sendBeam.
        if (!CloverMagicData.isReleaseEnabled(magic) || CloverMagicData.magicBulletIndex(magic) < 0) return null;
        var b = new Bullet(player, magic, power, output, beam);
        ACTIVE.put(b.id, b);
        if (!beam) send(b, 0);
        // The sound plays for all nearby players because the excluded player argument is null.
        b.level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.35f, 1.8f);
        return b.id;
    }

    public static void castNpc(LivingEntity caster, int magic, float power) {
        var b = new Bullet(caster, magic, power, 1, false);
        ACTIVE.put(b.id, b);
        send(b, 0);
    }

    public static void fireBronzeRound(SekkeBronzazzaEntity caster, LivingEntity target) {
        if (caster.level().isClientSide || !caster.inCannonball() || !caster.canHitWithCannon(target)) return;
        var round = new Bullet(caster, 0, 1.5f, 1, false, 0xca8658);
        round.position = caster.getBoundingBox().getCenter();
        round.direction = target.getBoundingBox().getCenter().subtract(round.position).normalize();
        ACTIVE.put(round.id, round);
        send(round, 0);
        caster.playSound(SoundEvents.FIREWORK_ROCKET_BLAST, 0.65f, 0.75f);
    }

    public static void castGolem(SecurityGolemEntity caster, LivingEntity target) {
        if (caster.level().isClientSide || !target.isAlive() || !caster.getSensing().hasLineOfSight(target)) return;
        var b = new Bullet(caster, 0, 2, 1, false, 0xffffff);
        b.direction = target.getBoundingBox().getCenter().subtract(b.position).normalize();
        ACTIVE.put(b.id, b);
        send(b, 0);
        b.level.playSound(null, caster.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 0.5f, 1.6f);
    }

    public static boolean active(UUID id) {
        return ACTIVE.containsKey(id);
    }

    /**
     * Fixed colors for listed magic ids; any other id uses its glow color, or a pale blue when
     * that color is null.
     */
    public static int attributeColor(int magic) {
        return switch (CloverMagicData.magicId(magic)) {
            case "fire_magna", "fire_mereoleona", "fire_fuegoleon", "fire_leopold", "spirit_fire" -> 0xff801c;
            case "wind_yuno", "spirit_wind" -> 0x55ee8c;
            case "water_noelle", "water_leviathan" -> 0x369eff;
            case "spatial_valtos" -> 0xad53bb;
            case "dark", "gravity" -> 0x843ac9;
            case "mineral" -> 0xb9dbe5;
            default -> {
                var color = CloverMagicData.magicGlowColor(magic).getColor();
                yield color == null ? 0xaadfff : color;
            }
        };
    }

    /**
     * Radius grows with the square root of clamped output: output 4 gives 0.15*2 = 0.3 for a
     * bullet and 0.06*2 = 0.12 for a beam.
     */
    public static double radius(float output, boolean beam) {
        return (beam ? 0.06 : 0.15) * Math.sqrt(Math.clamp(output, 1, 5));
    }

    public static void charging(ServerPlayer p, int magic, float output) {
        // Odd ticks return early, so charge particles appear every other tick.
        if ((p.tickCount & 1) != 0) return;
        var color = CloverSharedCast.shared(p) ? 0x191919 : attributeColor(magic);
        // Unpacks the 0xRRGGBB color into 0..1 channels; particle size grows with sqrt(output),
        // e.g. output 4 gives 1.4.
        var dust = new DustParticleOptions(new Vector3f(((color >> 16) & 255) / 255F, ((color >> 8) & 255) / 255F,
                (color & 255) / 255F), 0.7F * (float) Math.sqrt(output));
        var at = p.getEyePosition().add(p.getLookAngle().scale(0.65)).add(0, -0.18, 0);
        p.serverLevel().sendParticles(dust, at.x, at.y, at.z, 3, 0.07, 0.07, 0.07, 0);
    }

    public static void tickAll() {
        // Iterates a copy because advance can call end, which removes from ACTIVE during the loop.
        for (var b : List.copyOf(ACTIVE.values())) {
            // A held bullet does not age, so hold time does not count toward its duration.
            if (!CloverProjectileInteractions.held(b.id)) b.age++;
            advance(b);
        }
    }

    private static void advance(Bullet b) {
        // Losing the owner (dead, removed, disconnected or in another level) ends the bullet
        // without impact.
        if (!b.owner.isAlive() || b.owner.isRemoved()
                || b.owner instanceof ServerPlayer p && p.hasDisconnected()
                || b.owner.level() != b.level) {
            end(b, false);
            return;
        }
        // Held bullets stay in place until released.
        if (CloverProjectileInteractions.held(b.id)) return;
        if (b.age > b.runes.duration(80)) {
            end(b, false);
            return;
        }
        // Small epsilon so floating-point leftovers of remaining range don't cause one more
        // near-zero step.
        if (b.runes.range(RANGE) - b.traveled <= 1.0e-5) {
            end(b, false);
            return;
        }
        // Rune steering is skipped while heading for a gate so the round stays on the entrance
        // line; gravity warping still applies.
        if (b.gate == null) b.direction = b.runes.steer(b.level, b.position, b.direction);
        b.direction = CloverGravityHandler.warpVelocity(b.level, b.position, b.direction, b.owner.getUUID()).normalize();
        var from = b.position;
        // Step length is capped by remaining range: with SPEED 1.6, speed 1 and 0.5 blocks left,
        // the step is 0.5.
        var to =
                from.add(b.direction.scale(Math.min((b.beam ? LASER_SPEED : SPEED) * b.speed,
                        b.runes.range(RANGE) - b.traveled)));
        // Entering needs the entrance inside the slightly inflated step box and within 0.2 blocks
        // of the flight line; with a unit direction the cross product length is that perpendicular
        // distance, so squared < 0.04.
        boolean entering =
                b.gate != null
                        && new AABB(from, to).inflate(0.12).contains(b.gate.entrance())
                        && b.gate
                        .entrance()
                        .subtract(from)
                        .cross(b.direction)
                        .lengthSqr()
                        < 0.04;
        // Shortens the step to end exactly at the entrance so the exit jump below starts from it.
        if (entering) to = b.gate.entrance();
        // A zero-length step means no progress is possible, so the bullet ends.
        if (from.distanceToSqr(to) < 1.0e-10) {
            end(b, false);
            return;
        }
        // Ends the bullet whenever loadedEnd returns any point other than the planned step end.
        if (CloverVoodooTravel.loadedEnd(b.level, from, to).distanceToSqr(to) > 1.0e-8) {
            end(b, false);
            return;
        }
        // stepLiving returns true when it has handled this step; its callbacks either end with
        // impact, reflect the bullet, or only resend its state.
        if (CloverProjectileInteractions.stepLiving(b.level, b.id, b.owner, from, to, b.speed,
                (b.beam ? 6 : 3) * b.power * b.runes.damageFactor(), () -> end(b, true),
                (owner, dir, power, speed) -> {
                    // On reflection the new owner takes control, gate routing is dropped, power is
                    // scaled, speed is capped at 4 and traveled resets so the bullet gets its full
                    // range again from this step's start.
                    b.owner = owner;
                    b.gate = null;
                    b.runes.reflected();
                    b.direction = dir.normalize();
                    b.power *= power;
                    b.speed = Math.min(4, b.speed * speed);
                    b.traveled = 0;
                    b.position = from;
                    send(b, 0);
                }, () -> send(b, 0))) return;
        // A routed point more than 0.1 blocks from the step end means a gate moved the bullet; the
        // step distance still counts toward range.
        var routed = CloverFinralGateHandler.transportSpell(b.level, b.id, from, to);
        if (routed.distanceToSqr(to) > 0.01) {
            b.traveled += from.distanceTo(to);
            b.position = routed;
            send(b, 0);
            return;
        }
        // The block collision point becomes the step end, so entity hits beyond a wall are
        // ignored.
        var wall = b.level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, b.owner));
        to = wall.getLocation();
        // A barrier hit stops the bullet at the barrier point, drawing the beam up to it first.
        var barrier = CloverScutumServerHandler.interceptSpell(b.level, from, to, (b.beam ? 6 : 3) * b.power, b.owner);
        if (barrier != null) {
            if (b.beam) sendBeam(b, from, barrier);
            b.position = barrier;
            end(b, true);
            return;
        }
        LivingEntity target = null;
        var contact = to;
        // Starts at the full clipped step length so only contacts no farther than the step end
        // count.
        double nearest = from.distanceToSqr(to);
        // Curse shells and Carl blades only hit enemies; every bullet skips friendly, already hit,
        // spectator, armor stand, ridden broom, cocoon-protected and black-moon-protected targets.
        for (var candidate : b.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate((radius(b.output, b.beam) * b.runes.scale())),
                t -> t.isAlive() && ((!b.curseShell && !b.carlBlade) || CloverOrdinaryCorpses.enemy(b.owner, t))
                        && !b.runes.alreadyHit(t)
                        && !t.isSpectator()
                        && !CloverBlackCrescentHandler.friendly(b.owner, t)
                        && (!(b.owner instanceof SekkeBronzazzaEntity sekke1) || sekke1.canHitWithCannon(t))
                        && (!(b.owner instanceof SecurityGolemEntity golem) || golem.canBulletHit(t))
                        && !(t instanceof ArmorStand)
                        && !(t instanceof BroomEntityEntity broom && broom.isVehicle())
                        && CloverBlackCocoonServerHandler.canSpellHit(t, b.owner.getUUID())
                        && !(t instanceof ServerPlayer p
                        && CloverBlackHoleServerHandler.isInsideOwnedBlackMoon(p)))) {
            var box = candidate.getBoundingBox().inflate((radius(b.output, b.beam) * b.runes.scale()));
            // If the step starts inside the inflated box, contact is the start itself.
            var hit = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            // Keeps the closest contact; with <=, a later candidate at equal distance replaces the
            // earlier one.
            if (hit.isPresent() && from.distanceToSqr(hit.get()) <= nearest) {
                target = candidate;
                contact = hit.get();
                nearest = from.distanceToSqr(contact);
            }
        }
        // Beams draw a segment to the contact point every step.
        if (b.beam) sendBeam(b, from, contact);
        b.traveled += from.distanceTo(contact);
        b.position = contact;
        if (target != null) {
            // A target in cannonball form absorbs the round without damage.
            if (target instanceof SekkeBronzazzaEntity sekke && sekke.inCannonball()) {
                end(b, true);
                return;
            }
            if (!b.beam && target instanceof ServerPlayer defender
                    && CloverKiProjectileDefense.intercept(defender, b.owner.getUUID(), from, to, 3 * b.power)) {
                end(b, true);
                return;
            }
            // Only small bullets can be deflected: output at most 1.5 and base damage 3*power at
            // most 8, so power at most about 2.67.
            if (!b.beam && b.output <= 1.5f && 3 * b.power <= 8
                    && target instanceof AstaEntity asta
                    && asta.deflectSmallMagicBullet(b.owner, from, contact)) {
                end(b, true);
                return;
            }
            // Health plus absorption before the hit, used to measure actual damage for XP.
            float before = target.getHealth() + target.getAbsorptionAmount();
            boolean hit;
            // Set so code running inside the hurt call can detect this damage through
            // applyingDamage; finally resets it even if hurt throws.
            DAMAGE.set(true);
            try {
                hit = CloverScaledSpellDamage.hurt(target, b.boundedPlayerCast
                        ? CloverDarkDamage.source(b.owner, b.owner) : b.owner.damageSources().indirectMagic(b.owner, b.owner),
                        (b.beam ? 6 : 3) * b.power * b.runes.damageFactor());
            } finally {
                DAMAGE.remove();
            }
            if (hit && b.curseShell) CloverJimmy.curse(b.owner, target);
            if (hit) CloverSharedCast.woundOnHit(b.id, b.owner, target);
            // XP is the real loss, never negative: before 20, after 14 gives 6 XP, only for
            // unlocked magic with a slot of 0 or more.
            if (hit
                    && b.owner instanceof ServerPlayer player
                    && b.spellSlot >= 0
                    && CloverMagicData.isUnlocked(
                    CloverMagicServerHandler.getUnlockedMagicMask(player), b.magic)) {
                CloverSpellProgressionData.addDamageXp(player, b.magic, b.spellSlot,
                        Math.max(0, before - target.getHealth() - target.getAbsorptionAmount()));
            }
        }
        // Only a step that reached the entrance with no entity or block hit teleports to the gate
        // exit and takes the stored exit direction.
        if (entering && target == null && wall.getType() == HitResult.Type.MISS) {
            b.position = b.gate.exit();
            b.gate = null;
            b.direction = b.exitDirection;
            send(b, 0);
        } else if (target != null && b.runes.pierce(target)) {
            // Moves 0.02 past the contact point so the next step starts beyond the pierced target.
            b.position = contact.add(b.direction.scale(0.02));
            if (!b.beam) send(b, 0);
        } else if (target == null && wall.getType() == HitResult.Type.MISS) {
            // Free flight ends without impact once range is used up; otherwise bullets resend
            // state.
            if (b.traveled >= b.runes.range(RANGE) - 1.0e-5) end(b, false);
            else if (!b.beam) send(b, 0);
        } else {
            // Any other case is a hit on a block or on an unpierced target: rune impact effects
            // run with the base damage, then the bullet ends with impact.
            DAMAGE.set(true);
            try {
                b.runes.impact(b.level, b.owner, b.position, (b.beam ? 6 : 3) * b.power, b.boundedPlayerCast);
            } finally {
                DAMAGE.remove();
            }
            end(b, true);
        }
    }

    private static void sendBeam(Bullet b, Vec3 from, Vec3 to) {
        // Each beam segment gets a fresh id and phase 4 with from and offset; the size uses output
        // times scale squared, as send does.
        var packet = new CloverMagicBulletPayload(CloverSharedCast.spellId(), from, to.subtract(from), b.color, 4,
                (float) (b.output * b.runes.scale() * b.runes.scale()));
        for (var viewer : b.level.players()) {
            // The owner always receives it, other players only within 96 blocks of the segment
            // start.
            if (viewer == b.owner || viewer.distanceToSqr(from) < 96 * 96) {
                PacketDistributor.sendToPlayer(viewer, packet);
            }
        }
    }

    private static void send(Bullet b, int phase) {
        // Velocity is the per-tick movement vector; style flags are ORed above the 24 color bits.
        var packet = new CloverMagicBulletPayload(b.id, b.position, b.direction.scale(b.beam ? LASER_SPEED * b.speed : SPEED * b.speed),
                b.color | (b.carlBlade ? CloverMagicBulletPayload.CARL_BLADE_STYLE : 0)
                        | (b.curseShell ? CloverMagicBulletPayload.CURSE_SHELL_STYLE : 0)
                        | ("spatial_valtos".equals(CloverMagicData.magicId(b.magic))
                        ? CloverMagicBulletPayload.VALTOS_STYLE : 0),
                phase == 0 && CloverProjectileInteractions.held(b.id) ? 3 : phase, (float) (b.output * b.runes.scale() * b.runes.scale()));
        for (var viewer : b.level.players()) {
            if (viewer == b.owner || viewer.distanceToSqr(b.position) < 96 * 96) {
                PacketDistributor.sendToPlayer(viewer, packet);
            }
        }
    }

    private static void end(Bullet b, boolean impact) {
        // Returns at once if the bullet was already removed, so a second end call sends nothing.
        if (ACTIVE.remove(b.id) == null) return;
        CloverProjectileInteractions.forget(b.id);
        send(b, impact ? 1 : 2);
        if (impact) {
            b.level.playSound(null, BlockPos.containing(b.position), SoundEvents.AMETHYST_BLOCK_HIT,
                    SoundSource.PLAYERS, 0.4f, 1.7f);
        }
    }

    public static void clear(ServerPlayer player) {
        // Matches by object identity with the player; copies ACTIVE because end removes from it.
        for (var b : List.copyOf(ACTIVE.values())) if (b.owner == player) end(b, false);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        tickAll();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent e) {
        // Ends every live bullet without impact, sending each a phase 2 packet.
        for (var b : List.copyOf(ACTIVE.values())) end(b, false);
    }
}
