/*
 * Runs a server-side lightning dash-and-combo spell that locks the target in place, strikes it
 * repeatedly, then lands a finishing hit. prepare stores a look target and activate turns it into
 * a dash. Each tick, tickCast moves the dash until it hits something, then runs a timed cinematic
 * of blitz strikes that ends in finish. Three static maps keyed by the caster's UUID hold this
 * state. cancel and restore put back the gravity flags saved when the cast began. Each step sends
 * a visual payload whose action number (0 to 4) tells clients which stage to draw.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.LuckVoltiaEntity;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverThunderFiendServerHandler {
    /**
     * Length of the combo, counted from the dash hit. finish runs on the first cinematic tick with
     * at least this many elapsed ticks.
     */
    public static final int CINEMATIC_TICKS = 160;
    /**
     * Blitz paths in performBlitz end 10.15 blocks from the target's center, just past this
     * radius.
     */
    public static final float DOME_RADIUS = 10F;
    /**
     * Range for both the look-ray search and validTarget's distance check. The squared form below
     * saves a square root per comparison.
     */
    private static final double TARGET_RANGE = 24D;
    private static final double TARGET_RANGE_SQR = TARGET_RANGE * TARGET_RANGE;
    /**
     * The dash lasts at most 14 ticks at 2.15 blocks per tick, so its longest reach is 14 × 2.15 =
     * 30.1 blocks. That matches the no-target aim point used in activate.
     */
    private static final int OPENING_DASH_TICKS = 14;
    private static final double OPENING_DASH_STEP = 2.15D;
    // Ticks after the cinematic starts at which each blitz strike happens
    private static final int[] BLITZ_TICKS = {
            8, 34, 60,
            82, 100, 114, 124, 132, 137, 141, 144, 147, 149, 151, 153, 155, 157, 159
    };
    /**
     * 18 strikes. The gaps between them shrink from 26 ticks to 2, so the hits speed up toward the
     * end at tick 159.
     */
    private static final int TOTAL_BLITZES = BLITZ_TICKS.length;
    /**
     * Scaled by the cast's damage multiplier, which is at least 0.75. For example, 70 × 0.75 =
     * 52.5.
     */
    private static final float FINISHER_DAMAGE = 70F;

    /**
     * All three maps are static and shared by every level. A caster is never in both DASHES and
     * CINEMATICS, because beginCinematic removes the dash and activate cancels both first.
     */
    private static final Map<UUID, UUID> PREPARED_TARGETS = new HashMap<>();
    private static final Map<UUID, DashState> DASHES = new HashMap<>();
    private static final Map<UUID, CinematicState> CINEMATICS = new HashMap<>();

    private CloverThunderFiendServerHandler() {
    }

    /**
     * Records whatever living entity the caster's look ray finds, or clears any earlier choice
     * when none is found. It returns true either way, so callers cannot tell the two cases apart.
     */
    public static boolean prepare(LivingEntity caster) {
        LivingEntity target = findLookTarget(caster);
        if (target == null) PREPARED_TARGETS.remove(caster.getUUID());
        else PREPARED_TARGETS.put(caster.getUUID(), target.getUUID());
        return true;
    }

    public static void clearPrepared(LivingEntity caster) {
        PREPARED_TARGETS.remove(caster.getUUID());
    }

    /**
     * The prepared target is checked again here for range, line of sight and validity. A target
     * that moved out of sight since prepare is dropped, and the dash then flies straight along the
     * look direction.
     */
    public static void activate(LivingEntity caster, float damageMultiplier) {
        // This must happen before cancel below, which also clears PREPARED_TARGETS and would lose
        // the prepared target.
        UUID preparedTargetId = PREPARED_TARGETS.remove(caster.getUUID());
        Entity preparedEntity = preparedTargetId == null ? null :
                ((ServerLevel) caster.level()).getEntity(preparedTargetId);
        LivingEntity target = preparedEntity instanceof LivingEntity living && validTarget(caster, living)
                ? living : null;

        // Clears any earlier dash or cinematic without sending visuals. That also restores the
        // caster's gravity flag, so the isNoGravity() saved into DashState is the caster's real
        // flag rather than the one this spell forced on.
        cancel(caster, false);
        Vec3 startPosition = caster.position();
        Vec3 aimDirection = caster.getLookAngle();
        // A near-zero look vector cannot be normalized, so it falls back to +Z.
        if (aimDirection.lengthSqr() < 1.0E-6D) aimDirection = new Vec3(0, 0, 1);
        aimDirection = aimDirection.normalize();
        // With no target, the aim point is 30.1 blocks ahead of the eyes, the dash's full reach.
        // With a target, it is the middle of the target's height.
        Vec3 endPosition = target == null
                ? caster.getEyePosition().add(aimDirection.scale(30.099999999999998D))
                : target.position().add(0, target.getBbHeight() * 0.5D, 0);
        // With no target, the caster's own UUID fills the target slot, so the payload always
        // carries a valid id.
        UUID visualTargetId = target == null ? caster.getUUID() : target.getUUID();
        DASHES.put(caster.getUUID(), new DashState(target == null ? null : target.getUUID(),
                caster.level().dimension(), ((ServerLevel) caster.level()).getGameTime() + OPENING_DASH_TICKS,
                Math.max(0.75F, damageMultiplier), caster.isNoGravity(), aimDirection));
        caster.setNoGravity(true);
        // Action 0: opening dash
        sendToParticipants(caster, target, new CloverThunderFiendVisualPayload(
                0, caster.getUUID(), visualTargetId,
                endPosition.x, endPosition.y, endPosition.z,
                startPosition.x, startPosition.y + caster.getBbHeight() * 0.5D, startPosition.z,
                endPosition.x, endPosition.y, endPosition.z,
                OPENING_DASH_TICKS, 0, caster.getRandom().nextInt()));
        ((ServerLevel) caster.level()).playSound(null, startPosition.x, startPosition.y, startPosition.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.48F, 1.72F);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players are ticked here. Other casters rely on something else calling the
        // public tickCast.
        if (event.getEntity() instanceof ServerPlayer caster) tickCast(caster);
    }

    public static boolean active(LivingEntity caster) {
        return DASHES.containsKey(caster.getUUID()) || CINEMATICS.containsKey(caster.getUUID());
    }

    /**
     * The cinematic is checked first and returns early, so a caster only ever advances one stage
     * per tick.
     */
    public static void tickCast(LivingEntity caster) {
        CinematicState cinematic = CINEMATICS.get(caster.getUUID());
        if (cinematic != null) {
            tickCinematic(caster, cinematic);
            return;
        }
        DashState dash = DASHES.get(caster.getUUID());
        if (dash != null) tickDash(caster, dash);
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // CINEMATICS is keyed by caster, so this blocks all incoming damage to casters mid-combo
        // only. Their targets are not covered.
        if (CINEMATICS.containsKey(event.getEntity().getUUID())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer caster) {
            cancel(caster, true);
            // A player leaving while frozen as a target gets its own gravity flag back.
            for (CinematicState state : CINEMATICS.values()) {
                // The leaving player's gravity is reset only here. The other caster's cinematic
                // state is left in the map.
                if (caster.getUUID().equals(state.targetId())) caster.setNoGravity(state.targetNoGravity());
            }
        }
    }

    private static void tickDash(LivingEntity caster, DashState dash) {
        ServerLevel level = (ServerLevel) caster.level();
        // The dash ends (with cancel visuals) if the caster dies, becomes a spectator or changes
        // dimension. It also ends once game time reaches expiresAt, which is 14 ticks after
        // activation.
        if (!caster.isAlive() || caster.isSpectator() || caster.level().dimension() != dash.dimension()
                || level.getGameTime() >= dash.expiresAt()) {
            cancel(caster, true);
            return;
        }

        // Anything already within 0.72 blocks of the caster's box connects before moving. That box
        // has no line-of-sight or range check.
        LivingEntity struckTarget = findDashCollision(caster, caster.getBoundingBox().inflate(0.72D));
        if (struckTarget != null) {
            beginCinematic(caster, struckTarget, dash);
            return;
        }

        // A locked target that has since become invalid is dropped, and the dash continues in a
        // straight line.
        Entity lockedEntity = dash.targetId() == null ? null : level.getEntity(dash.targetId());
        LivingEntity lockedTarget = lockedEntity instanceof LivingEntity living && validImpactTarget(caster, living)
                ? living : null;
        Vec3 casterCenter = caster.position().add(0, caster.getBbHeight() * 0.5D, 0);
        Vec3 direction = dash.direction();
        double availableDistance = OPENING_DASH_STEP;

        if (lockedTarget != null) {
            Vec3 targetCenter = lockedTarget.position().add(0, lockedTarget.getBbHeight() * 0.5D, 0);
            // Contact distance is half of each entity's width plus 0.82. For example, two 0.6-wide
            // entities connect when their centers are 0.3 + 0.3 + 0.82 = 1.42 blocks apart.
            double hitDistance = caster.getBbWidth() * 0.5D + lockedTarget.getBbWidth() * 0.5D + 0.82D;
            if (casterCenter.distanceToSqr(targetCenter) <= hitDistance * hitDistance) {
                beginCinematic(caster, lockedTarget, dash);
                return;
            }
            Vec3 toTarget = targetCenter.subtract(casterCenter);
            availableDistance = toTarget.length();
            // When the centers almost coincide the direction cannot be normalized, so that counts
            // as a hit.
            if (availableDistance < 0.00001D) {
                beginCinematic(caster, lockedTarget, dash);
                return;
            }
            // The dash homes in by re-aiming each tick at the target's current center.
            direction = toTarget.scale(1.0D / availableDistance);
        }

        // The step is capped at the remaining distance, so a locked dash stops at the target
        // instead of overshooting it.
        Vec3 moving = direction.scale(Math.min(OPENING_DASH_STEP, availableDistance));
        // The box swept along this tick's movement catches entities the caster would pass through
        // between ticks.
        LivingEntity sweptTarget = findDashCollision(caster,
                caster.getBoundingBox().expandTowards(moving).inflate(0.64D));
        if (sweptTarget != null) {
            beginCinematic(caster, sweptTarget, dash);
            return;
        }

        Vec3 newPosition = caster.position().add(moving);
        // The destination box is shrunk by 0.03 so that touching a block face is not counted as a
        // collision. A blocked path ends the dash.
        AABB nextBox = caster.getBoundingBox().move(moving).deflate(0.03D);
        if (!level.noCollision(caster, nextBox)) {
            cancel(caster, true);
            return;
        }

        caster.teleportTo(newPosition.x, newPosition.y, newPosition.z);
        caster.setDeltaMovement(moving);
        caster.hasImpulse = true;
        // Resetting fall distance stops the airborne dash from building up fall damage.
        caster.fallDistance = 0;
        face(caster, caster.getEyePosition().add(direction.scale(4D)));
    }

    /**
     * The dash state is replaced by cinematic state. The target's anchor and both gravity flags
     * are saved so restore can put them back. The first blitz is applied at once, so ticking
     * starts from index 1.
     */
    private static void beginCinematic(LivingEntity caster, LivingEntity target, DashState dash) {
        DASHES.remove(caster.getUUID());
        long now = ((ServerLevel) caster.level()).getGameTime();
        Vec3 anchor = target.position();
        CinematicState state = new CinematicState(target.getUUID(), anchor, caster.level().dimension(), now,
                0, dash.damageMultiplier(), dash.casterNoGravity(), target.isNoGravity(),
                caster.getRandom().nextInt());
        CINEMATICS.put(caster.getUUID(), state);
        caster.setNoGravity(true);
        target.setNoGravity(true);
        // freeze runs again every cinematic tick, so the target stays pinned to the anchor for the
        // whole combo.
        freeze(target, anchor);

        Vec3 center = anchor.add(0, target.getBbHeight() * 0.5D, 0);
        // Action 1: dash connected, cinematic begins
        sendToParticipants(caster, target, visual(1, caster, target,
                center, caster.position(), center, CINEMATIC_TICKS, 0, state.seed()));
        // Blitz 0 runs here, at elapsed tick 0, instead of waiting for tickCinematic.
        performBlitz(caster, target, state, 0);
        state = state.withNextBlitz(1);
        CINEMATICS.put(caster.getUUID(), state);

        if (caster instanceof ServerPlayer player) {
            player.displayClientMessage(Component.literal("THUNDER FIEND - DASH CONNECTED")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
        }
        ((ServerLevel) caster.level()).sendParticles(ParticleTypes.FLASH,
                center.x, center.y, center.z, 3, 0.35D, 0.55D, 0.35D, 0);
        ((ServerLevel) caster.level()).playSound(null, center.x, center.y, center.z,
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.45F, 0.82F);
        ((ServerLevel) caster.level()).playSound(null, center.x, center.y, center.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.05F, 0.72F);
        CloverMagicServerHandler.sendSpellScreenShake((ServerLevel) caster.level(), center, 72F, 18, 0.85F, 0);
    }

    private static void tickCinematic(LivingEntity caster, CinematicState state) {
        ServerLevel level = (ServerLevel) caster.level();
        Entity entity = level.getEntity(state.targetId());
        // The combo is cancelled if the target is gone or dead, the caster dies, or the caster
        // leaves the cinematic's dimension.
        if (!(entity instanceof LivingEntity target) || !target.isAlive() || !caster.isAlive()
                || caster.level().dimension() != state.dimension()) {
            cancel(caster, true);
            return;
        }

        freeze(target, state.targetAnchor());
        caster.setNoGravity(true);
        caster.setDeltaMovement(Vec3.ZERO);
        caster.fallDistance = 0;
        long elapsed = level.getGameTime() - state.startedAt();
        int next = state.nextBlitz();
        // If ticks were skipped, every overdue blitz fires in one call. For example, with next =
        // 11 at elapsed 150, hits 11 (tick 147) and 12 (tick 149) fire, and 13 (tick 151) waits.
        while (next < TOTAL_BLITZES && elapsed >= blitzTick(next)) {
            performBlitz(caster, target, state, next);
            next++;
        }
        // The immutable record is replaced only when hits actually fired.
        if (next != state.nextBlitz()) {
            state = state.withNextBlitz(next);
            CINEMATICS.put(caster.getUUID(), state);
        }
        // The blitz loop runs first, so any remaining strikes up to tick 159 fire before the
        // finisher, even after a long gap.
        if (elapsed >= CINEMATIC_TICKS) finish(caster, target, state);
    }

    private static int blitzTick(int index) {
        // The clamp makes any index at or past the end read the last tick (159) instead of
        // throwing.
        return BLITZ_TICKS[Mth.clamp(index, 0, BLITZ_TICKS.length - 1)];
    }

    private static void performBlitz(LivingEntity caster, LivingEntity target, CinematicState state, int hitIndex) {
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 center = state.targetAnchor().add(0, target.getBbHeight() * 0.5D, 0);
        // The angle grows by a fixed step per hit. The first three hits add index × π to that. For
        // example, hit 1 gets 2.39996 + 3.14159 ≈ 5.54 radians.
        double angle = hitIndex * 2.399963229728653D + (hitIndex < 3 ? hitIndex * Math.PI : 0D);
        // The first three hits use fixed vertical tilts. Later hits take the tilt from a sine of
        // the index, ranging from −0.66 to 0.66.
        double verticalFactor = hitIndex < 3
                ? switch (hitIndex) {
                    case 0 -> 0.18D;
                    case 1 -> 0.62D;
                    default -> -0.48D;
                }
                : Math.sin(hitIndex * 1.73D) * 0.66D;
        Vec3 direction = new Vec3(Math.cos(angle), verticalFactor, Math.sin(angle)).normalize();
        double pathLength = 10.149999999999999D;
        // Each strike is a 20.3-block line through the target's center. The caster is placed at
        // the exit end, with its body centered there.
        Vec3 start = center.add(direction.scale(pathLength));
        Vec3 end = center.subtract(direction.scale(pathLength));

        Vec3 desiredBodyPosition = end.subtract(0, caster.getBbHeight() * 0.5D, 0);
        // The anchor is used instead of the target's live position, so the strike geometry stays
        // fixed even if the target drifts between freezes.
        Vec3 safeBodyPosition = safeBlitzPosition(caster, desiredBodyPosition, state.targetAnchor());
        caster.teleportTo(safeBodyPosition.x, safeBodyPosition.y, safeBodyPosition.z);
        caster.setDeltaMovement(Vec3.ZERO);
        face(caster, center);

        // Action 2: single blitz strike through the dome
        sendToParticipants(caster, target, visual(2, caster, target,
                center, start, end, hitIndex < 3 ? 38 : 30, hitIndex, state.seed() + hitIndex * 7919));
        CloverSharedCast.particles(caster, level, ParticleTypes.FLASH,
                center.x, center.y, center.z, 1, 0.1D, 0.1D, 0.1D, 0.0D);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, hitIndex < 3 ? 2.6F : 1.9F, 0.92F + (hitIndex % 5) * 0.07F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, hitIndex < 3 ? 2.25F : 1.65F, 1.55F + (hitIndex % 4) * 0.09F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, hitIndex < 3 ? 1.65F : 1.15F, 1.18F + (hitIndex % 3) * 0.10F);
        CloverMagicServerHandler.sendSpellScreenShake(level, center, 48F,
                hitIndex < 3 ? 5 : 3, hitIndex < 3 ? 0.62F : 0.34F, 0);
    }

    private static void finish(LivingEntity caster, LivingEntity target, CinematicState state) {
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 center = state.targetAnchor().add(0, target.getBbHeight() * 0.5D, 0);
        // Absorption is included so that damage taken from absorption counts toward the actual
        // damage.
        float healthBefore = target.getHealth() + target.getAbsorptionAmount();
        DamageSource source = caster instanceof ServerPlayer player
                ? level.damageSources().playerAttack(player) : level.damageSources().mobAttack(caster);
        // Hurt reports whether the damage went through. Progression XP and the flag below are
        // granted only then.
        boolean didDamage = target.hurt(source, FINISHER_DAMAGE * state.damageMultiplier());
        if (didDamage) {
            if (caster instanceof LuckVoltiaEntity)
                caster.getPersistentData().putBoolean("LuckFiendHit", true);
            // XP uses the real drop in health plus absorption, clamped at zero, not the nominal
            // damage. For example, a target with 20 health and 4 absorption that is killed yields
            // 24 XP damage, not 52.5 or 70.
            float actualDamage = Math.max(0F, healthBefore - target.getHealth() - target.getAbsorptionAmount());
            if (caster instanceof ServerPlayer player)
                CloverSpellProgressionData.addDamageXp(player, "Thunder Fiend", actualDamage);
        }
        Vec3 knockback = target.position().subtract(caster.position());
        // When the caster and target share a position, knockback falls back to +Z so normalize has
        // a direction to work with.
        if (knockback.lengthSqr() < 1.0E-6D) knockback = new Vec3(0, 0, 1);
        // Knockback is 1.25 along the caster-to-target line plus 0.72 upward. hurtMarked and
        // hasImpulse mark the new velocity for syncing.
        target.setDeltaMovement(knockback.normalize().scale(1.25D).add(0, 0.72D, 0));
        target.hasImpulse = true;
        target.hurtMarked = true;
        // Action 3: finisher blast
        sendToParticipants(caster, target, visual(3, caster,
                target, center, caster.position(), center, 18, TOTAL_BLITZES, state.seed() ^ 0x5f3759df));
        CloverMagicServerHandler.sendSpellScreenShake(level, center, 128F, 32, 2.65F, 0);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, 1.55F, 0.54F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.05F, 1.32F);
        // The state is removed after restore, so restore still reads the saved gravity flags.
        restore(caster, target, state);
        CINEMATICS.remove(caster.getUUID());
    }

    /**
     * Safe to call when nothing is active: it then only clears the prepared target and sends
     * nothing. Each active stage restores the gravity flag it saved.
     */
    public static void cancel(LivingEntity caster, boolean sendVisual) {
        PREPARED_TARGETS.remove(caster.getUUID());
        DashState dash = DASHES.remove(caster.getUUID());
        if (dash != null) caster.setNoGravity(dash.casterNoGravity());

        CinematicState cinematic = CINEMATICS.remove(caster.getUUID());
        LivingEntity target = null;
        if (cinematic != null) {
            caster.setNoGravity(cinematic.casterNoGravity());
            // The target is looked up in the cinematic's own dimension rather than the caster's
            // current level, because a caster that changed dimension lands here.
            ServerLevel targetLevel = caster.getServer().getLevel(cinematic.dimension());
            Entity resolved = targetLevel == null ? null : targetLevel.getEntity(cinematic.targetId());
            if (resolved instanceof LivingEntity living) {
                target = living;
                restore(caster, target, cinematic);
            }
        } else if (dash != null && dash.targetId() != null) {
            Entity resolved = ((ServerLevel) caster.level()).getEntity(dash.targetId());
            if (resolved instanceof LivingEntity living) target = living;
        }

        if (sendVisual && (dash != null || cinematic != null)) {
            // After a cinematic, the cancel effect is centered on the target's anchor. After a
            // dash, it is centered on the caster.
            Vec3 center = cinematic == null ? caster.position() : cinematic.targetAnchor();
            UUID targetId = target == null ? caster.getUUID() : target.getUUID();
            // Action 4: cancel visuals
            sendToParticipants(caster, target, new CloverThunderFiendVisualPayload(
                    4, caster.getUUID(), targetId,
                    center.x, center.y, center.z, center.x, center.y, center.z, center.x, center.y, center.z,
                    0, 0, 0));
        }
    }

    /**
     * The caster ends facing the target's eyes. For players, their current position and rotation
     * are sent through their connection, so the client matches the server-side teleports.
     */
    private static void restore(LivingEntity caster, LivingEntity target, CinematicState state) {
        caster.setNoGravity(state.casterNoGravity());
        target.setNoGravity(state.targetNoGravity());
        face(caster, target.getEyePosition());
        if (caster instanceof ServerPlayer player) {
            player.connection.teleport(caster.getX(), caster.getY(), caster.getZ(), caster.getYRot(),
                    caster.getXRot());
        }
    }

    private static void freeze(LivingEntity entity, Vec3 anchor) {
        // Only a drift of more than 0.01 blocks triggers a teleport, which avoids resending the
        // position every tick.
        if (entity.position().distanceToSqr(anchor) > 0.0001D) {
            entity.teleportTo(anchor.x, anchor.y, anchor.z);
        }
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0;
        entity.hasImpulse = true;
        entity.hurtMarked = true;
    }

    private static void face(LivingEntity caster, Vec3 point) {
        Vec3 delta = point.subtract(caster.getEyePosition());
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // atan2 gives radians and the factor converts them to degrees. Subtracting 90 matches the
        // game's yaw convention, so a point straight along +Z gives atan2(1, 0) = 90° and yaw 0.
        float yaw = (float) (Mth.atan2(delta.z, delta.x) * 57.2957763671875D) - 90F;
        float pitch = (float) -(Mth.atan2(delta.y, horizontal) * 57.2957763671875D);
        caster.setYRot(yaw);
        // Pitch is positive when looking down and is clamped to ±85 degrees. The yaw is copied to
        // head and body so the whole model turns.
        caster.setXRot(Mth.clamp(pitch, -85F, 85F));
        caster.setYHeadRot(yaw);
        caster.setYBodyRot(yaw);
    }

    private static Vec3 safeBlitzPosition(LivingEntity caster, Vec3 desiredBodyPosition, Vec3 targetAnchor) {
        Vec3 current = caster.position();
        // Offsets are tried in this order, favoring small upward shifts. The first position whose
        // box (shrunk by 0.03) clears the blocks wins.
        double[] verticalOffsets = {0D, 0.5D, 1D, -0.5D, 1.5D};
        for (double yOffset : verticalOffsets) {
            Vec3 candidate = desiredBodyPosition.add(0, yOffset, 0);
            AABB box = caster.getBoundingBox().move(candidate.subtract(current)).deflate(0.03D);
            if (((ServerLevel) caster.level()).noCollision(caster, box)) return candidate;
        }
        // If every offset is blocked, the fallback is 2 blocks above the target's anchor, and this
        // spot is used without a collision check.
        return targetAnchor.add(0, 2D, 0);
    }

    private static LivingEntity findLookTarget(LivingEntity caster) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle().normalize();
        Vec3 end = eye.add(look.scale(TARGET_RANGE));
        // The search box covers the ray's whole sweep plus 1.15 blocks. The nearest valid entity
        // hit by the ray between the eyes and 24 blocks ahead is returned.
        AABB searchBox = caster.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.15D);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult((ServerLevel) caster.level(), caster, eye, end,
                searchBox, entity -> entity instanceof LivingEntity living && validTarget(caster, living));
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /**
     * This is stricter than validImpactTarget: it adds line of sight and the 24-block range. It is
     * used for choosing targets, while contact hits use only the impact rules.
     */
    private static boolean validTarget(LivingEntity caster, LivingEntity target) {
        return validImpactTarget(caster, target) && caster.hasLineOfSight(target)
                && caster.distanceToSqr(target) <= TARGET_RANGE_SQR;
    }

    private static boolean validImpactTarget(LivingEntity caster, LivingEntity target) {
        // A LuckVoltiaEntity caster may only hit its current target or entities that hostileTarget
        // accepts.
        if (caster instanceof LuckVoltiaEntity luck && target != luck.getTarget()
                && !LuckVoltiaEntity.hostileTarget(target)) return false;
        return target != caster && target.isAlive() && !target.isSpectator()
                && !(target instanceof ArmorStand) && !caster.isAlliedTo(target);
    }

    private static LivingEntity findDashCollision(LivingEntity caster, AABB area) {
        // Among all valid entities in the area, the one nearest to the caster wins. The result is
        // null when there are none.
        return ((ServerLevel) caster.level()).getEntitiesOfClass(LivingEntity.class, area,
                        target -> validImpactTarget(caster, target)).stream()
                .min(Comparator.comparingDouble(caster::distanceToSqr)).orElse(null);
    }

    private static CloverThunderFiendVisualPayload visual(int action, LivingEntity caster, LivingEntity target,
            Vec3 center, Vec3 start, Vec3 end, int duration, int hitIndex, int seed) {
        return new CloverThunderFiendVisualPayload(action, caster.getUUID(), target.getUUID(),
                center.x, center.y, center.z, start.x, start.y, start.z, end.x, end.y, end.z,
                duration, hitIndex, seed);
    }

    private static void sendToParticipants(LivingEntity caster, LivingEntity target,
            CloverThunderFiendVisualPayload payload) {
        for (ServerPlayer viewer : visualRecipients(caster, target, payload)) {
            PacketDistributor.sendToPlayer(viewer, payload);
        }
    }

    public static Set<ServerPlayer> visualRecipients(LivingEntity caster, LivingEntity target,
            CloverThunderFiendVisualPayload payload) {
        // The insertion order puts the caster and target first, and the set removes duplicates.
        // They always receive the effect, wherever they are.
        LinkedHashSet<ServerPlayer> viewers = new LinkedHashSet<>();
        if (caster instanceof ServerPlayer player) viewers.add(player);
        if (target instanceof ServerPlayer player) viewers.add(player);
        Vec3 payloadCenter = new Vec3(payload.centerX(), payload.centerY(), payload.centerZ());
        Vec3 payloadStart = new Vec3(payload.startX(), payload.startY(), payload.startZ());
        Vec3 payloadEnd = new Vec3(payload.endX(), payload.endY(), payload.endZ());
        // Within 128 blocks of any point of the effect
        java.util.function.Predicate<Vec3> nearVisual = point -> point.distanceToSqr(payloadCenter) <= 16384D
                || point.distanceToSqr(payloadStart) <= 16384D
                || point.distanceToSqr(payloadEnd) <= 16384D;
        // Other viewers are taken only from the caster's current level.
        for (ServerPlayer viewer : ((ServerLevel) caster.level()).players()) {
            if (nearVisual.test(viewer.position())) viewers.add(viewer);
        }
        return viewers;
    }

    /**
     * Per-caster dash state. expiresAt is an absolute game time. A null targetId means a straight,
     * unlocked dash.
     */
    private record DashState(UUID targetId, ResourceKey<Level> dimension, long expiresAt,
                             float damageMultiplier, boolean casterNoGravity, Vec3 direction) {
    }

    /**
     * Per-caster combo state. nextBlitz is the index of the next strike to fire. startedAt is the
     * game time elapsed ticks are counted from.
     */
    private record CinematicState(UUID targetId, Vec3 targetAnchor, ResourceKey<Level> dimension,
                                  long startedAt, int nextBlitz, float damageMultiplier,
                                  boolean casterNoGravity, boolean targetNoGravity, int seed) {
        /**
         * The records are immutable, so advancing the strike index builds a copy. The caller must
         * put that copy back into CINEMATICS.
         */
        private CinematicState withNextBlitz(int next) {
            return new CinematicState(targetId, targetAnchor, dimension, startedAt, next,
                    damageMultiplier, casterNoGravity, targetNoGravity, seed);
        }
    }
}
