/*
 * Runs a timed spell around a server player. cast stores an entry in a static map keyed by the
 * caster's UUID, sends a visual packet to nearby players and plays sounds. The post-tick handler
 * then drives the effect every tick until the entry's countdown reaches zero. Each tick it
 * discards listed spell entities near the caster and spawns swirling particles. Every tenth tick
 * it damages and spins living targets inside a cylinder around the caster. Positions are read from
 * the caster on each tick, so the area moves with them, and a recast replaces the entry and
 * restarts the countdown.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.progression.CloverLiebeBond;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBlackHurricaneServerHandler {
    /**
     * Length in ticks, also sent in the visual packet. With the countdown in onPlayerTick, elapsed
     * runs from 0 to 99, so damage pulses land at 0, 10, ..., 90: ten pulses in all.
     */
    public static final int DURATION_TICKS = 100;
    /**
     * Horizontal reach in blocks, used for the damage cylinder and, plus 0.75, for the dispel box.
     */
    public static final float RADIUS = 5.5F;
    /**
     * Full vertical extent: damage and dispel checks use fractions of it, and the rising particles
     * climb up to it.
     */
    public static final float HEIGHT = 8.5F;

    /**
     * Base damage per pulse, multiplied by the cast power.
     */
    private static final float PULSE_DAMAGE = 2.5F;
    private static final int PULSE_INTERVAL = 10;
    /**
     * DustParticleOptions take RGB components in 0..1 and a particle scale, and both dusts are
     * reused by all three particle rings.
     */
    private static final DustParticleOptions CRIMSON_DUST =
            new DustParticleOptions(new Vector3f(0.88F, 0.008F, 0.045F), 1.85F);
    private static final DustParticleOptions BLACK_DUST =
            new DustParticleOptions(new Vector3f(0.035F, 0.0F, 0.018F), 2.05F);
    /**
     * Pending hurricanes keyed by caster UUID, at most one per player. cast writes an entry, and
     * onPlayerTick rewrites or removes it each tick.
     */
    private static final Map<UUID, ActiveHurricane> ACTIVE = new HashMap<>();

    private CloverBlackHurricaneServerHandler() {
    }

    /**
     * Derives power from CloverAntiMagicDamage.strength with arguments 6 and 1.0 and delegates.
     * The null check has to run before that call.
     */
    public static void cast(ServerPlayer caster) {
        if (caster == null) {
            return;
        }
        cast(caster, CloverAntiMagicDamage.strength(caster, 6, 1.0));
    }

    public static void cast(ServerPlayer caster, float power) {
        if (caster == null || !caster.isAlive()) {
            return;
        }
        // The random seed is kept in the map entry for the server particles and is also sent in
        // the packet.
        int seed = caster.getRandom().nextInt();
        // put replaces any running entry for the same caster, restarting the full 100-tick
        // countdown with the new power.
        ACTIVE.put(caster.getUUID(), new ActiveHurricane(DURATION_TICKS, seed, power));
        CloverBlackHurricaneVisualPayload payload = new CloverBlackHurricaneVisualPayload(
                caster.getUUID(),
                caster.getX(),
                caster.getY(),
                caster.getZ(),
                DURATION_TICKS,
                seed);
        // Only players in the caster's own level within 256 blocks receive the packet (compared
        // squared, against 65536).
        for (ServerPlayer viewer : caster.serverLevel().players()) {
            if (viewer.distanceToSqr(caster) <= 256.0 * 256.0) {
                PacketDistributor.sendToPlayer(viewer, payload);
            }
        }
        caster.serverLevel().playSound(null, caster.blockPosition(), SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 1.8F, 0.62F);
        caster.serverLevel().playSound(null, caster.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 2.6F, 0.58F);
        CloverMagicServerHandler.sendSpellScreenShake(caster.serverLevel(), caster.position(), 28.0F, 10, 0.30F, 0);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Entities that are not ServerPlayer are skipped, so the map is only touched for
        // server-side players.
        if (!(event.getEntity() instanceof ServerPlayer caster)) {
            return;
        }
        ActiveHurricane active = ACTIVE.get(caster.getUUID());
        if (active == null) {
            return;
        }
        // A dead or removed caster drops its entry at once, with no final pulse.
        if (!caster.isAlive() || caster.isRemoved()) {
            ACTIVE.remove(caster.getUUID());
            return;
        }

        // On the first tick after cast, remaining is 100 and elapsed is 0, so a pulse lands
        // immediately. The last processed tick has remaining 1 and elapsed 99.
        int elapsed = DURATION_TICKS - active.remainingTicks();
        // Dispelling runs every tick and before the damage pulse, so spells in range are removed
        // before targets are hit.
        neutralizeMagic(caster);
        if (elapsed % PULSE_INTERVAL == 0) {
            damagePulse(caster, active.power());
        }
        spawnTravelParticles(caster, elapsed, active.seed());
        // The sweep sound plays at elapsed 15, 30, ..., 90, six times. The elapsed > 0 check skips
        // tick 0.
        if (elapsed > 0 && elapsed % 15 == 0) {
            caster.serverLevel().playSound(null, caster.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.7F, 0.48F + caster.getRandom().nextFloat() * 0.18F);
        }

        // The record is immutable, so the decremented count is stored as a new entry. When the
        // count reaches 0, the entry is removed and the effect ends.
        int remaining = active.remainingTicks() - 1;
        if (remaining <= 0) {
            ACTIVE.remove(caster.getUUID());
        } else {
            ACTIVE.put(caster.getUUID(), new ActiveHurricane(remaining, active.seed(), active.power()));
        }
    }

    /**
     * Deals PULSE_DAMAGE times power to each candidate that passes
     * CloverBlackCocoonServerHandler.canSpellHit, awards XP for what was lost, and pushes the
     * target around the caster. For example, power 1.0 gives 2.5 damage per pulse.
     */
    private static void damagePulse(ServerPlayer caster, float power) {
        ServerLevel level = caster.serverLevel();
        AABB area = caster.getBoundingBox().inflate(RADIUS, HEIGHT * 0.5, RADIUS);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, candidate ->
                candidate.isAlive()
                        && candidate != caster
                        && CloverBlackCocoonServerHandler.canSpellHit(candidate, caster.getUUID()))) {
            Vec3 delta = target.position().subtract(caster.position());
            double horizontalDistance = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
            // The box query is coarse: its corners reach past RADIUS, and vertically it extends
            // 4.25 blocks beyond the caster's box. This check keeps only targets within 5.5 blocks
            // horizontally of the caster's feet and 5.525 blocks vertically.
            if (horizontalDistance > RADIUS || Math.abs(delta.y) > HEIGHT * 0.65F) {
                continue;
            }
            // Health plus absorption before the hit, so XP counts damage taken from both. For
            // example, 20 + 4 before and 20 + 0 after gives 4.
            float before = target.getHealth() + target.getAbsorptionAmount();
            if (target.hurt(CloverAntiMagicDamage.scaled(level.damageSources().playerAttack(caster)), PULSE_DAMAGE * power)) {
                // Clamped at 0, so a rise in health or absorption during the hit never yields
                // negative XP.
                float dealt = Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount());
                CloverSpellProgressionData.addDamageXp(caster, "Black Hurricane", dealt);
            }
            // A target at the caster's exact centre has no direction, so +x is used instead of
            // dividing by a near-zero length.
            Vec3 radial = horizontalDistance < 0.0001
                    ? new Vec3(1.0, 0.0, 0.0)
                    : new Vec3(delta.x / horizontalDistance, 0.0, delta.z / horizontalDistance);
            // Perpendicular to radial in the horizontal plane. For example, delta (3, 0, 4) gives
            // radial (0.6, 0, 0.8) and tangent (-0.8, 0, 0.6).
            Vec3 tangent = new Vec3(-radial.z, 0.0, radial.x);
            // Keeps 45% of the current motion, adds a 0.62 sideways swirl, pulls 0.18 toward the
            // caster and lifts by 0.16. This runs whether or not hurt succeeded.
            target.setDeltaMovement(target.getDeltaMovement()
                    .scale(0.45)
                    .add(tangent.scale(0.62))
                    .subtract(radial.scale(0.18))
                    .add(0.0, 0.16, 0.0));
            // Flags the new velocity so it is sent to clients, which matters for players, whose
            // motion is client-driven.
            target.hurtMarked = true;
        }
    }

    /**
     * Discards each listed spell entity other than the caster in a box reaching 6.25 blocks
     * horizontally and 5.1 blocks vertically beyond the caster's box. There is no cylinder trim
     * here, and an ink puff is left at each spot.
     */
    private static void neutralizeMagic(ServerPlayer caster) {
        ServerLevel level = caster.serverLevel();
        AABB area = caster.getBoundingBox().inflate(RADIUS + 0.75, HEIGHT * 0.6F, RADIUS + 0.75);
        for (Entity spell : level.getEntities(caster, area, CloverBlackHurricaneServerHandler::isDispellableMagic)) {
            // The position is captured before discard so the ink spawns where the spell was.
            Vec3 point = spell.position();
            // Reported to CloverLiebeBond before discard, while the entity still exists.
            CloverLiebeBond.cancelled(caster, spell);
            spell.discard();
            CloverSharedCast.particles(caster, level, ParticleTypes.SQUID_INK,
                    point.x,
                    point.y + spell.getBbHeight() * 0.5,
                    point.z,
                    5,
                    0.25,
                    0.25,
                    0.25,
                    0.04);
        }
    }

    /**
     * Dimension slashes and lightless slashes count only when their flagged variants are false.
     * The other five entity types always count, and anything else is never dispelled.
     */
    private static boolean isDispellableMagic(Entity entity) {
        if (entity instanceof DimensionSlashEntity slash) {
            return !slash.isInfiniteSlashEquinox() && !slash.isDemonSlasherCut();
        }
        if (entity instanceof LightlessSlashEntity lightlessSlash) {
            return !lightlessSlash.isBlackSlash();
        }
        return entity instanceof DeathThrustEntity
                || entity instanceof BlackBladeEntity
                || entity instanceof BlackHoleEntity
                || entity instanceof BlackMoonEntity
                || entity instanceof BlackCocoonEntity;
    }

    /**
     * Computes every particle's place from elapsed and the seed alone, with no stored state. It
     * draws three rings each tick, plus floor debris every fourth tick.
     */
    private static void spawnTravelParticles(ServerPlayer caster, int elapsed, int seed) {
        ServerLevel level = caster.serverLevel();
        // A rising spiral of 24 particles: progress in [0, 1) sets both height and radius, and
        // seed & 31 (0 to 31) shifts the phase per cast.
        for (int index = 0; index < 24; index++) {
            // Wrap into [0, 1) even when the sum is negative
            float progress = ((elapsed * 0.048F + index * 0.119F + (seed & 31) * 0.013F) % 1.0F + 1.0F) % 1.0F;
            float angle = elapsed * 0.38F + index * Mth.TWO_PI / 24.0F + progress * Mth.TWO_PI * 2.8F;
            // The radius widens toward the top. Progress 0 gives 0.7, progress 0.5 gives about 0.7
            // + 0.607 * 4.4 = 3.37, and progress near 1 approaches 5.1.
            double radius = 0.7 + Math.pow(progress, 0.72) * 4.4;
            double px = caster.getX() + Mth.cos(angle) * radius;
            double py = caster.getY() + 0.25 + progress * HEIGHT;
            double pz = caster.getZ() + Mth.sin(angle) * radius;
            Vec3 radial = new Vec3(Mth.cos(angle), 0.0, Mth.sin(angle));
            Vec3 tangent = new Vec3(-radial.z, 0.0, radial.x);
            Vec3 velocity = tangent.scale(0.42 + progress * 0.28)
                    .subtract(radial.scale(0.05 + progress * 0.035))
                    .add(0.0, 0.065 + progress * 0.09, 0.0);
            // The index picks the particle type: 0, 5, 10, 15, 20 draw ink; 3, 6, 9, 12, 18, 21
            // crimson; 1, 4, 7, 13, 16, 19, 22 black; 2, 8, 14 large smoke; and 11, 17, 23 ash.
            if (index % 5 == 0) {
                CloverSharedCast.particles(caster, level, ParticleTypes.SQUID_INK,
                        px,
                        py,
                        pz,
                        0,
                        velocity.x * 0.72,
                        velocity.y * 0.72,
                        velocity.z * 0.72,
                        1.0);
            } else if (index % 3 == 0) {
                CloverSharedCast.particles(caster, level, CRIMSON_DUST, px, py, pz, 0, velocity.x, velocity.y, velocity.z, 1.0);
            } else if (index % 3 == 1) {
                CloverSharedCast.particles(caster, level, BLACK_DUST, px, py, pz, 0, velocity.x * 1.08, velocity.y * 0.92, velocity.z * 1.08, 1.0);
            } else {
                CloverSharedCast.particles(caster,
                        level,
                        index % 2 == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.ASH,
                        px,
                        py,
                        pz,
                        0,
                        velocity.x * 0.68,
                        velocity.y * 0.68,
                        velocity.z * 0.68,
                        1.0);
            }
        }

        // A low ring of 18 particles near the floor, with three angular speeds chosen by index % 3
        // and five heights chosen by index % 5.
        for (int index = 0; index < 18; index++) {
            float angle = elapsed * (0.29F + (index % 3) * 0.035F) + index * Mth.TWO_PI / 18.0F;
            // Every term is non-negative, so the remainder is 0 to 46. That gives radii from 0.65
            // to about 0.65 + 46/47 * 4.9 = 5.45, and the sum advances by 5 each tick.
            double radius = 0.65 + ((index * 13 + elapsed * 5 + (seed & 63)) % 47) / 47.0 * 4.9;
            double px = caster.getX() + Mth.cos(angle) * radius;
            double pz = caster.getZ() + Mth.sin(angle) * radius;
            double py = caster.getY() + 0.08 + (index % 5) * 0.075;
            Vec3 radial = new Vec3(Mth.cos(angle), 0.0, Mth.sin(angle));
            Vec3 tangent = new Vec3(-radial.z, 0.0, radial.x);
            Vec3 velocity = tangent.scale(0.38 + radius * 0.025)
                    .subtract(radial.scale(0.055))
                    .add(0.0, 0.05 + (index % 5) * 0.012, 0.0);
            CloverSharedCast.particles(caster,
                    level,
                    (index & 1) == 0 ? CRIMSON_DUST : BLACK_DUST,
                    px,
                    py,
                    pz,
                    0,
                    velocity.x,
                    velocity.y,
                    velocity.z,
                    1.0);
        }

        // A counter-rotating ring of 10 particles: the angle runs backwards and the tangent is
        // flipped. Start angles cover only a quarter turn (10 steps of a 40-step circle), the
        // radius runs from 2.25 to 5.7, and the height reaches up to 0.35 + 0.92 * 8.5 = 8.17.
        for (int index = 0; index < 10; index++) {
            float progress = ((elapsed * 0.038F + index * 0.083F + (seed & 127) * 0.005F) % 1.0F + 1.0F) % 1.0F;
            float angle = -elapsed * 0.27F + index * Mth.TWO_PI / 40.0F - progress * Mth.TWO_PI * 1.6F;
            double radius = 2.25 + progress * 3.45;
            double px = caster.getX() + Mth.cos(angle) * radius;
            double py = caster.getY() + 0.35 + progress * HEIGHT * 0.92;
            double pz = caster.getZ() + Mth.sin(angle) * radius;
            Vec3 radial = new Vec3(Mth.cos(angle), 0.0, Mth.sin(angle));
            Vec3 tangent = new Vec3(radial.z, 0.0, -radial.x);
            Vec3 velocity = tangent.scale(0.48 + progress * 0.24)
                    .subtract(radial.scale(0.065))
                    .add(0.0, 0.08 + progress * 0.08, 0.0);
            CloverSharedCast.particles(caster,
                    level,
                    (index & 1) == 0 ? BLACK_DUST : CRIMSON_DUST,
                    px,
                    py,
                    pz,
                    0,
                    velocity.x,
                    velocity.y,
                    velocity.z,
                    1.0);
        }

        // Every fourth tick (elapsed 0, 4, 8, ...) adds crit sparks and, unless the block below
        // the caster is air, debris of that block.
        if ((elapsed & 3) == 0) {
            BlockState floorState = level.getBlockState(caster.blockPosition().below());
            if (!floorState.isAir()) {
                BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, floorState);
                CloverSharedCast.particles(caster,
                        level,
                        debris,
                        caster.getX(),
                        caster.getY() + 0.14,
                        caster.getZ(),
                        13,
                        3.4,
                        0.18,
                        3.4,
                        0.12);
            }
            CloverSharedCast.particles(caster, level, ParticleTypes.CRIT, caster.getX(), caster.getY() + 0.7, caster.getZ(), 9, 2.8, 1.0, 2.8, 0.30);
        }
    }

    /**
     * Holds the countdown, the seed also sent in the visual packet, and the damage multiplier for
     * one caster's hurricane.
     */
    private record ActiveHurricane(int remainingTicks, int seed, float power) {
    }
}
