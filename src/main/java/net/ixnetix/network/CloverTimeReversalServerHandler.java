/*
 * Server-side heal-over-time spell: prepare remembers the living entity the caster is aiming at,
 * and a later cast heals either that prepared target or the caster over 100 to 300 ticks. cast
 * turns charge, spell level and the target's maximum health into a per-tick heal rate and stores
 * it with an expiry time under the target's UUID. The entity tick handler then pays out the heal
 * in five-tick chunks until the state expires or the target dies. Both static maps are keyed by
 * UUID and are pruned on logout. A cast aimed at a target does nothing unless prepare succeeded
 * first.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverSpellRaycast;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverTimeReversalServerHandler {

    public static final int BASE_DURATION_TICKS = 100;
    public static final double TARGET_RANGE = 28.0D;

    private static final int HEAL_INTERVAL_TICKS = 5;
    private static final DustParticleOptions TIME_DUST =
            new DustParticleOptions(new Vector3f(0.43F, 0.82F, 1.0F), 0.65F);
    /**
     * Caster UUID to the target chosen by prepare; a caster holds at most one entry, and a new
     * prepare overwrites the old one.
     */
    private static final Map<UUID, PreparedTarget> PREPARED_TARGETS = new HashMap<>();
    /**
     * Keyed by the target, so casting again on a target that already has a reversal replaces the
     * running one instead of stacking.
     */
    private static final Map<UUID, ReversalState> REVERSALS = new HashMap<>();

    private CloverTimeReversalServerHandler() {}

    /**
     * Returns false and shows an action-bar hint when no valid living entity is under the
     * crosshair.
     */
    public static boolean prepare(ServerPlayer caster) {
        LivingEntity target = findLookTarget(caster);
        if (target == null) {
            caster.displayClientMessage(Component.literal("Shift-use Time Reversal while looking at a living target"), true);
            return false;
        }

        PREPARED_TARGETS.put(caster.getUUID(), new PreparedTarget(target.getUUID()));
        return true;
    }

    public static void clearPrepared(ServerPlayer caster) {
        if (caster != null) {
            PREPARED_TARGETS.remove(caster.getUUID());
        }
    }

    public static void cast(ServerPlayer caster, boolean healAimedTarget, float chargeMultiplier) {
        LivingEntity target = caster;
        if (healAimedTarget) {
            // remove consumes the preparation, so each prepare serves only one cast; if the target
            // has since died or left sight or range, the cast ends silently.
            PreparedTarget prepared = PREPARED_TARGETS.remove(caster.getUUID());
            Entity entity = prepared == null ? null : caster.serverLevel().getEntity(prepared.targetId());
            if (!(entity instanceof LivingEntity living) || !validTarget(caster, living)) {
                return;
            }
            target = living;
        }

        ServerLevel level = caster.serverLevel();
        float charge = Mth.clamp(chargeMultiplier, 0.75F, 5.0F);
        // Charge 0.75 rounds to 75 and is raised to 100; charge 2.0 gives 200; charge 5.0 gives
        // 500, capped at 300.
        int duration = Mth.clamp(Math.round(BASE_DURATION_TICKS * charge), BASE_DURATION_TICKS, 300);
        // Level 1 or lower gives 1.0, and each level above adds 5%, so level 5 gives 1.2.
        float mastery = 1.0F + Math.max(0, CloverSpellProgressionData.level(caster, "Time Reversal") - 1) * 0.05F;
        // A 20-health target gives 4.8, raised to the floor of 8; at mastery 1.2 and charge 2 that
        // is 19.2 total, or 0.096 per tick over 200 ticks.
        float totalHeal = Math.max(8.0F, target.getMaxHealth() * 0.24F) * mastery * charge;
        // nextHealAt starts at the current game time, so the first heal lands on the target's next
        // tick.
        REVERSALS.put(target.getUUID(), new ReversalState(
                caster.getUUID(),
                level.getGameTime() + duration,
                totalHeal / duration,
                level.getGameTime()));
        spawnParticles(level, target, 4);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.45F, 1.82F);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity target) || target.level().isClientSide()
                || !(target.level() instanceof ServerLevel level)) {
            return;
        }

        ReversalState state = REVERSALS.get(target.getUUID());
        if (state == null) {
            return;
        }

        long now = level.getGameTime();
        // Expiry is checked before healing, so no heal is paid at or after expiresAt, and dead
        // targets drop their state.
        if (!target.isAlive() || now >= state.expiresAt()) {
            REVERSALS.remove(target.getUUID());
            return;
        }
        if (now < state.nextHealAt()) {
            return;
        }

        // Pays five ticks' worth at once: 0.096 per tick gives 0.48 per heal, and 40 heals over
        // 200 ticks add up to the 19.2 total.
        target.heal(state.healPerTick() * HEAL_INTERVAL_TICKS);
        REVERSALS.put(target.getUUID(), new ReversalState(
                state.casterId(),
                state.expiresAt(),
                state.healPerTick(),
                now + HEAL_INTERVAL_TICKS));
        // Reached only on ticks that also heal, so the periodic particles appear at most on every
        // other heal.
        if (now % 10L == 0L) {
            spawnParticles(level, target, 2);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().getUUID();
        PREPARED_TARGETS.remove(playerId);
        REVERSALS.remove(playerId);
        // The leaving player loses both a reversal on themselves and every reversal they cast on
        // others.
        REVERSALS.values().removeIf(state -> state.casterId().equals(playerId));
    }

    private static LivingEntity findLookTarget(ServerPlayer caster) {
        Vec3 eye = caster.getEyePosition();
        HitResult blockHit = CloverSpellRaycast.aim(caster, TARGET_RANGE);
        // A block hit shortens the ray, so entities behind a wall cannot be picked; on a miss the
        // ray runs the full 28 blocks.
        Vec3 end = blockHit.getType() == HitResult.Type.MISS
                ? eye.add(caster.getLookAngle().scale(TARGET_RANGE))
                : blockHit.getLocation();
        // The box covers the caster's bounding box swept along the look direction, padded by 1.25
        // blocks, which bounds the candidates the entity ray test checks.
        AABB search = caster.getBoundingBox()
                .expandTowards(caster.getLookAngle().scale(TARGET_RANGE))
                .inflate(1.25D);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(
                caster.serverLevel(),
                caster,
                eye,
                end,
                search,
                entity -> entity instanceof LivingEntity livingTarget && validTarget(caster, livingTarget));
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /**
     * Used both when aiming and again at cast time; the range is compared squared, within 784.
     */
    private static boolean validTarget(ServerPlayer caster, LivingEntity target) {
        return target != caster
                && target.isAlive()
                && !target.isSpectator()
                && caster.hasLineOfSight(target)
                && caster.distanceToSqr(target) <= TARGET_RANGE * TARGET_RANGE;
    }

    private static void spawnParticles(ServerLevel level, LivingEntity target, int count) {
        level.sendParticles(
                TIME_DUST,
                target.getX(),
                target.getY() + target.getBbHeight() * 0.52D,
                target.getZ(),
                count,
                target.getBbWidth() * 0.18D,
                target.getBbHeight() * 0.20D,
                target.getBbWidth() * 0.18D,
                0.008D);
        // Only the cast burst uses 4 particles, so the END_ROD spark marks the cast and not the
        // periodic two-particle ticks.
        if (count >= 4) {
            level.sendParticles(
                    ParticleTypes.END_ROD,
                    target.getX(),
                    target.getY() + target.getBbHeight() * 0.52D,
                    target.getZ(),
                    1,
                    0.05D,
                    0.12D,
                    0.05D,
                    0.002D);
        }
    }

    private record PreparedTarget(UUID targetId) {}

    private record ReversalState(
            UUID casterId,
            long expiresAt,
            float healPerTick,
            long nextHealAt) {}
}
