/*
 * Runs a two-phase sword technique on the server for each player. activate records a stance that
 * roots the caster for up to 100 ticks. tick then looks for a target each tick, either along the
 * caster's look ray or, inside the caster's own black moon, the nearest enemy. A found target
 * turns the stance into a strike: the caster teleports past the target, both are held in place for
 * 18 ticks, and performCut applies damage, knockback, particles and sounds. STANCES and STRIKES
 * are static maps keyed by player UUID, and every state change sends a visual packet to the caster
 * and the players tracking the caster.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverIaiSlashServerHandler {
    /**
     * Stance lifetime in ticks. tick cancels once game time reaches activation time plus this
     * value.
     */
    private static final int STANCE_TICKS = 100;
    /**
     * Ticks between the dash teleport and the cut. The caster and the target are both frozen for
     * this whole span.
     */
    private static final int CUT_DELAY_TICKS = 18;
    /**
     * Delay before auto-targeting may fire inside a black moon. Manual aiming may fire on the
     * first tick.
     */
    private static final int BLACK_MOON_AUTO_TARGET_WINDUP_TICKS = 4;
    /**
     * Reach in blocks. It inflates the search boxes and is squared (64) for the exact distance
     * check in isValidTarget.
     */
    private static final double TRIGGER_RADIUS = 8.0;
    /**
     * Damage before the stance's multiplier, so a 0.375 multiplier deals 18.75.
     */
    private static final float BASE_DAMAGE = 50.0F;
    /**
     * Shared by every player and level. activate and beginStrike keep a player in at most one of
     * these two maps at a time.
     */
    private static final Map<UUID, StanceState> STANCES = new HashMap<>();
    /**
     * An entry stays from the dash until the cut lands or cancel runs. It alone drives isBusy's
     * strike check and the damage immunity.
     */
    private static final Map<UUID, StrikeState> STRIKES = new HashMap<>();

    private CloverIaiSlashServerHandler() {
    }

    public static boolean isBusy(ServerPlayer player) {
        return STANCES.containsKey(player.getUUID()) || STRIKES.containsKey(player.getUUID());
    }

    /**
     * Cancels all incoming damage to a caster during the strike phase only. A caster in stance can
     * still be hurt.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && STRIKES.containsKey(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    /**
     * Clears any earlier stance or strike without a CANCEL packet, because a STANCE packet follows
     * at once. The multiplier is floored at 0.75 and halved outside the caster's black moon, so
     * 0.5 becomes 0.375 outside and 1.2 stays 1.2 inside.
     */
    public static void activate(ServerPlayer caster, float damageMultiplier) {
        cancel(caster, false);
        long now = caster.serverLevel().getGameTime();
        Vec3 anchor = caster.position();
        boolean insideBlackMoon = CloverBlackHoleServerHandler.isInsideOwnedBlackMoon(caster);
        float effectiveDamageMultiplier = Math.max(0.75F, damageMultiplier) * (insideBlackMoon ? 1.0F : 0.5F);
        // Inside a black moon, triggering waits 4 ticks and then picks the nearest target.
        // Otherwise canTriggerAt equals now, so a target already in view triggers on the first
        // tick.
        STANCES.put(caster.getUUID(), new StanceState(anchor, caster.level().dimension(), now + STANCE_TICKS,
                now + (insideBlackMoon ? BLACK_MOON_AUTO_TARGET_WINDUP_TICKS : 0), effectiveDamageMultiplier, insideBlackMoon));
        sendVisual(caster, CloverIaiSlashVisualPayload.STANCE, caster, anchor, anchor, horizontalLook(caster), STANCE_TICKS);
        caster.serverLevel().playSound(null, anchor.x, anchor.y, anchor.z,
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.45F, 0.58F);
        if (!insideBlackMoon) {
            caster.displayClientMessage(Component.literal("Look directly at a target within 8 blocks"), true);
        }
    }

    /**
     * A pending strike takes priority, and returning stops stance logic from running for the same
     * player in the same tick.
     */
    public static void tick(ServerPlayer caster) {
        StrikeState strike = STRIKES.get(caster.getUUID());
        if (strike != null) {
            tickStrike(caster, strike);
            return;
        }

        StanceState stance = STANCES.get(caster.getUUID());
        if (stance == null) {
            return;
        }

        // Death, spectator mode, a dimension change or expiry end the stance and tell clients to
        // drop the stance visual.
        if (!caster.isAlive()
                || caster.isSpectator()
                || caster.level().dimension() != stance.dimension()
                || caster.serverLevel().getGameTime() >= stance.expiresAt()) {
            cancel(caster, true);
            return;
        }

        // Pins the caster to the activation point every tick, so the stance cannot be walked out
        // of while aiming.
        freezeAt(caster, stance.anchor());
        spawnStanceParticles(caster);
        if (caster.serverLevel().getGameTime() < stance.canTriggerAt()) {
            return;
        }

        LivingEntity target = stance.automaticTargeting() ? findNearestTarget(caster) : findLookTarget(caster);
        if (target != null) {
            beginStrike(caster, target, stance);
        }
    }

    public static void cancel(ServerPlayer caster, boolean sendPacket) {
        boolean removed = STANCES.remove(caster.getUUID()) != null;
        removed |= STRIKES.remove(caster.getUUID()) != null;
        if (removed && sendPacket) {
            sendVisual(caster, CloverIaiSlashVisualPayload.CANCEL, caster, caster.position(),
                    caster.position(), horizontalLook(caster), 0);
        }
    }

    /**
     * The inflated box reaches past 8 blocks at its corners, but isValidTarget's squared-distance
     * test trims those out. Sorting by squared distance returns the closest valid entity, or null
     * when none qualify.
     */
    private static LivingEntity findNearestTarget(ServerPlayer caster) {
        AABB searchArea = caster.getBoundingBox().inflate(TRIGGER_RADIUS);
        List<LivingEntity> targets = caster.serverLevel().getEntitiesOfClass(LivingEntity.class, searchArea,
                target -> isValidTarget(caster, target));
        targets.sort(Comparator.comparingDouble(caster::distanceToSqr));
        return targets.isEmpty() ? null : targets.getFirst();
    }

    /**
     * Casts an 8-block segment from the eyes along the normalized look vector. The search box
     * covers that sweep plus one block, and only entities passing isValidTarget can be hit.
     */
    private static LivingEntity findLookTarget(ServerPlayer caster) {
        Vec3 eye = caster.getEyePosition();
        Vec3 end = eye.add(caster.getLookAngle().normalize().scale(TRIGGER_RADIUS));
        AABB searchArea = caster.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(caster.serverLevel(), caster, eye, end,
                searchArea, target -> target instanceof LivingEntity livingTarget && isValidTarget(caster, livingTarget));
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /**
     * Distance is measured between entity positions and must be at most 8 blocks. Black moons are
     * rejected outright, so in isOwnedByCaster only black holes reach the shared ownership branch.
     */
    private static boolean isValidTarget(ServerPlayer caster, LivingEntity target) {
        return target != caster
                && target.isAlive()
                && !target.isSpectator()
                && !(target instanceof ArmorStand)
                && !(target instanceof BlackMoonEntity)
                && !caster.isAlliedTo(target)
                && caster.distanceToSqr(target) <= TRIGGER_RADIUS * TRIGGER_RADIUS
                && !isOwnedByCaster(caster, target)
                && caster.hasLineOfSight(target);
    }

    /**
     * Matches the caster's UUID against the owner of each known summon type. An absent owner and
     * any other entity type both count as not owned.
     */
    private static boolean isOwnedByCaster(ServerPlayer caster, LivingEntity target) {
        UUID casterUuid = caster.getUUID();
        if (target instanceof BlackBladeEntity blade) {
            return blade.ownerUuid().map(casterUuid::equals).orElse(false);
        }
        if (target instanceof LightlessSlashEntity slash) {
            return slash.ownerUuid().map(casterUuid::equals).orElse(false);
        }
        if (target instanceof DimensionSlashEntity dimensionSlash) {
            return dimensionSlash.ownerUuid().map(casterUuid::equals).orElse(false);
        }
        if (target instanceof DeathThrustEntity thrust) {
            return thrust.ownerUuid().map(casterUuid::equals).orElse(false);
        }
        if (target instanceof BlackHoleEntity || target instanceof BlackMoonEntity) {
            return CloverBlackHoleServerHandler.isOwnedBy(target, casterUuid);
        }
        if (target instanceof BlackCocoonEntity cocoon) {
            return CloverBlackCocoonServerHandler.isOwnedBy(cocoon, casterUuid);
        }
        if (target instanceof BroomEntityEntity broom) {
            return broom.ownerUuid().map(casterUuid::equals).orElse(false);
        }
        return false;
    }

    /**
     * The stance entry is removed before the strike entry is added, so the player never sits in
     * both maps. The dash direction is flattened to the horizontal. If the target is straight
     * above or below, its horizontal length is near zero, so the caster's horizontal look is used
     * instead.
     */
    private static void beginStrike(ServerPlayer caster, LivingEntity target, StanceState stance) {
        STANCES.remove(caster.getUUID());

        Vec3 direction = target.position().subtract(caster.position()).multiply(1.0, 0.0, 1.0);
        if (direction.lengthSqr() < 0.000001) {
            direction = horizontalLook(caster);
        } else {
            direction = direction.normalize();
        }
        Vec3 start = caster.position();
        // The destination is computed before the teleport, while the caster's bounding box still
        // sits at the stance point, matching the offsets safeDestination assumes.
        Vec3 destination = safeDestination(caster, target, direction);
        Vec3 targetAnchor = target.position();
        Vec3 cutCenter = targetAnchor.add(0.0, target.getBbHeight() * 0.48, 0.0);
        long cutAt = caster.serverLevel().getGameTime() + CUT_DELAY_TICKS;
        STRIKES.put(caster.getUUID(), new StrikeState(target.getUUID(), destination, targetAnchor,
                cutCenter, direction, caster.level().dimension(), cutAt, stance.damageMultiplier()));

        spawnDashParticles(caster.serverLevel(), start.add(0.0, caster.getBbHeight() * 0.5, 0.0),
                destination.add(0.0, caster.getBbHeight() * 0.5, 0.0), direction);
        // The trail runs at mid-body height, and its duration equals the cut delay so the client
        // visual spans the whole wait.
        sendVisual(caster, CloverIaiSlashVisualPayload.DASH, target, start.add(0.0, caster.getBbHeight() * 0.5, 0.0),
                destination.add(0.0, caster.getBbHeight() * 0.5, 0.0), direction, CUT_DELAY_TICKS);
        caster.swing(InteractionHand.MAIN_HAND, true);
        // Turns the direction into yaw with atan2(-x, z). For example, (0, 0, 1) gives 0 degrees
        // and (1, 0, 0) gives -90 degrees, the angle Minecraft uses for facing +X.
        caster.setYRot((float) (Mth.atan2(-direction.x, direction.z) * Mth.RAD_TO_DEG));
        caster.setYHeadRot(caster.getYRot());
        caster.setYBodyRot(caster.getYRot());
        caster.teleportTo(destination.x, destination.y, destination.z);
        caster.setDeltaMovement(Vec3.ZERO);
        // Clears fall distance so a destination found with a raised or lowered offset causes no
        // fall damage.
        caster.fallDistance = 0.0F;
        caster.serverLevel().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 2.2F, 1.55F);
        caster.serverLevel().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.20F, 0.72F);
    }

    /**
     * Cancels the strike with a packet if the caster becomes invalid. It also cancels if the
     * target can no longer be found as a living entity in the caster's level, for example when
     * unloaded or dead.
     */
    private static void tickStrike(ServerPlayer caster, StrikeState strike) {
        if (!caster.isAlive() || caster.isSpectator() || caster.level().dimension() != strike.dimension()) {
            cancel(caster, true);
            return;
        }

        Entity entity = caster.serverLevel().getEntity(strike.targetId());
        if (!(entity instanceof LivingEntity target) || !target.isAlive()) {
            cancel(caster, true);
            return;
        }

        // Holds both entities at their recorded positions each tick, so neither can move before
        // the cut.
        freezeAt(caster, strike.casterAnchor());
        freezeAt(target, strike.targetAnchor());

        if (caster.serverLevel().getGameTime() < strike.cutAt()) {
            return;
        }

        // Fires on the first tick at or after cutAt. Removing the entry afterwards also ends the
        // caster's damage immunity.
        performCut(caster, target, strike);
        STRIKES.remove(caster.getUUID());
    }

    private static void performCut(ServerPlayer caster, LivingEntity target, StrikeState strike) {
        ServerLevel level = caster.serverLevel();
        // The XP gain is the drop in health plus absorption, clamped at zero. For example, 30+4
        // before and 10+0 after gives 24. XP is counted only when hurt reports the damage took
        // effect.
        float before = target.getHealth() + target.getAbsorptionAmount();
        boolean landed = target.hurt(level.damageSources().playerAttack(caster), BASE_DAMAGE * strike.damageMultiplier());
        if (landed) {
            CloverSpellProgressionData.addDamageXp(caster, "Dark Cloaked Iai Slash",
                    Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount()));
        }
        // Knockback of 0.32 along the dash plus 0.08 upward is applied even when the hit did not
        // land. The flags set after it make the new motion reach clients.
        target.setDeltaMovement(strike.direction().scale(0.32).add(0.0, 0.08, 0.0));
        target.hasImpulse = true;
        target.hurtMarked = true;
        spawnCutParticles(level, strike.cutCenter(), strike.direction());
        sendVisual(caster, CloverIaiSlashVisualPayload.CUT, target, strike.cutCenter(),
                strike.cutCenter(), strike.direction(), 14);
        CloverMagicServerHandler.sendSpellScreenShake(level, strike.cutCenter(), 48.0F, 18, 1.55F, 7);

        level.playSound(null, strike.cutCenter().x, strike.cutCenter().y, strike.cutCenter().z,
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 3.2F, 0.43F);
        level.playSound(null, strike.cutCenter().x, strike.cutCenter().y, strike.cutCenter().z,
                SoundEvents.TRIDENT_THROW, SoundSource.PLAYERS, 2.1F, 1.72F);
        level.playSound(null, strike.cutCenter().x, strike.cutCenter().y, strike.cutCenter().z,
                SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 1.8F, 1.38F);
        level.playSound(null, strike.cutCenter().x, strike.cutCenter().y, strike.cutCenter().z,
                SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.32F, 1.85F);
    }

    /**
     * The first candidate lands behind the target by half of each entity's width plus 1.05. Two
     * 0.6-wide entities give 1.65 blocks past the target's position. The search tries 7 forward
     * steps 0.30 apart, each with 5 sideways and 4 vertical offsets, in that nesting order. The
     * first slightly shrunk box with no collision wins. If all 140 candidates collide, the current
     * position is returned and the caster does not move.
     */
    private static Vec3 safeDestination(ServerPlayer caster, LivingEntity target, Vec3 direction) {
        double behindDistance = target.getBbWidth() * 0.5 + caster.getBbWidth() * 0.5 + 1.05;
        Vec3 current = caster.position();
        Vec3 side = new Vec3(-direction.z, 0.0, direction.x);
        double[] sideOffsets = { 0.0, 0.38, -0.38, 0.76, -0.76 };
        double[] verticalOffsets = { 0.0, 0.5, 1.0, -0.5 };

        for (int forwardStep = 0; forwardStep <= 6; forwardStep++) {
            Vec3 pastTarget = target.position().add(direction.scale(behindDistance + forwardStep * 0.30));
            for (double sideOffset : sideOffsets) {
                for (double verticalOffset : verticalOffsets) {
                    Vec3 candidate = pastTarget.add(side.scale(sideOffset)).add(0.0, verticalOffset, 0.0);
                    AABB movedBox = caster.getBoundingBox().move(candidate.subtract(current)).deflate(0.04);
                    if (caster.serverLevel().noCollision(caster, movedBox)) {
                        return candidate;
                    }
                }
            }
        }

        return current;
    }

    /**
     * Teleports only after drift beyond 0.01 blocks, so an entity already in place is not
     * teleported every tick. Mobs also have their pathing stopped so they do not fight the freeze.
     */
    private static void freezeAt(LivingEntity entity, Vec3 anchor) {
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0.0F;
        entity.hasImpulse = true;
        entity.hurtMarked = true;
        if (entity.position().distanceToSqr(anchor) > 0.0001) {
            entity.teleportTo(anchor.x, anchor.y, anchor.z);
        }
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
    }

    private static void spawnStanceParticles(ServerPlayer caster) {
        // Particles spawn on even ticks only. The heartbeat check still fires, because any
        // multiple of 20 is even.
        if ((caster.tickCount & 1) != 0) {
            return;
        }
        ServerLevel level = caster.serverLevel();
        Vec3 forward = horizontalLook(caster);
        Vec3 side = forward.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        // The particle focus sits beside the caster at about hip height, slightly forward. The
        // four particles per pass drift toward it with a small upward lift.
        Vec3 focus = caster.position().add(0.0, caster.getBbHeight() * 0.58, 0.0)
                .add(side.scale(0.48))
                .add(forward.scale(0.18));
        for (int index = 0; index < 4; index++) {
            double angle = caster.getRandom().nextDouble() * Math.PI * 2.0;
            double radius = 0.28 + caster.getRandom().nextDouble() * 0.55;
            Vec3 position = focus.add(Math.cos(angle) * radius,
                    (caster.getRandom().nextDouble() - 0.5) * 1.25,
                    Math.sin(angle) * radius);
            Vec3 velocity = focus.subtract(position).scale(0.08).add(0.0, 0.018, 0.0);
            level.sendParticles(index % 2 == 0 ? ParticleTypes.SQUID_INK : ParticleTypes.SMOKE,
                    position.x, position.y, position.z, 0, velocity.x, velocity.y, velocity.z, 1.0);
        }
        if (caster.tickCount % 20 == 0) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.85F, 0.72F);
        }
    }

    private static void spawnDashParticles(ServerLevel level, Vec3 start, Vec3 end, Vec3 direction) {
        Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        // Spreads 29 points evenly from start to end, with particles drifting backward against the
        // dash. Indices 0, 7, 14, 21 and 28 also add a sweep, five in total.
        for (int index = 0; index <= 28; index++) {
            double progress = index / 28.0;
            Vec3 position = start.lerp(end, progress)
                    .add(side.scale((level.random.nextDouble() - 0.5) * 0.70))
                    .add(0.0, (level.random.nextDouble() - 0.5) * 1.00, 0.0);
            Vec3 velocity = direction.scale(-0.09 - level.random.nextDouble() * 0.08);
            level.sendParticles(index % 3 == 0 ? ParticleTypes.SQUID_INK : ParticleTypes.SMOKE,
                    position.x, position.y, position.z, 0, velocity.x, velocity.y, velocity.z, 1.0);
            if (index % 7 == 0) {
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, position.x, position.y, position.z,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    private static void spawnCutParticles(ServerLevel level, Vec3 center, Vec3 direction) {
        Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        // Guards against a vertical direction, whose cross product with up would be zero and could
        // not be normalized.
        if (side.lengthSqr() < 0.000001) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        side = side.normalize();

        for (int index = 0; index <= 30; index++) {
            // Maps the index from 0..30 onto -1..1. This draws a 5.3-block line across the cut
            // with a slight tilt, and particles spread outward from the center.
            double progress = ((index / 30.0) * 2.0) - 1.0;
            Vec3 position = center.add(side.scale(progress * 2.65))
                    .add(0.0, progress * 0.28, 0.0);
            Vec3 velocity = side.scale(progress * 0.055).add(direction.scale(0.035));
            level.sendParticles(index % 2 == 0 ? ParticleTypes.SQUID_INK : ParticleTypes.CRIT,
                    position.x, position.y, position.z, 0, velocity.x, velocity.y, velocity.z, 1.0);
        }
        // Places nine sweeps 0.53 apart along the same line. Odd and even indices are staggered
        // 0.08 forward and back along the cut direction.
        for (int index = -4; index <= 4; index++) {
            Vec3 sweepPosition = center.add(side.scale(index * 0.53))
                    .add(0.0, index * 0.055, 0.0)
                    .add(direction.scale((index & 1) == 0 ? 0.08 : -0.08));
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, sweepPosition.x, sweepPosition.y,
                    sweepPosition.z, 1, 0.03, 0.02, 0.03, 0.0);
        }
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 2, 0.35, 0.35, 0.35, 0.0);
        level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, 18, 1.80, 0.48, 1.80, 0.12);
        level.sendParticles(ParticleTypes.SMOKE, center.x, center.y, center.z, 10, 1.45, 0.35, 1.45, 0.035);
    }

    private static Vec3 horizontalLook(Player player) {
        // Drops the vertical part of the look vector. Looking straight up or down leaves nothing,
        // so the yaw-derived vector (-sin, 0, cos) is used instead.
        Vec3 look = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        if (look.lengthSqr() < 0.000001) {
            float yaw = player.getYRot() * net.minecraft.util.Mth.DEG_TO_RAD;
            look = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        }
        return look.normalize();
    }

    /**
     * STANCE and CANCEL pass the caster as the target, so the target id equals the caster id for
     * those actions. Each packet carries a fresh random seed.
     */
    private static void sendVisual(ServerPlayer caster, int action, LivingEntity target, Vec3 start,
                                   Vec3 end, Vec3 direction, int durationTicks) {
        CloverIaiSlashVisualPayload payload = new CloverIaiSlashVisualPayload(action, caster.getUUID(),
                target.getUUID(), start.x, start.y, start.z, end.x, end.y, end.z,
                (float) direction.x, (float) direction.y, (float) direction.z,
                durationTicks, caster.getRandom().nextInt());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
    }

    /**
     * automaticTargeting is true exactly when the stance began inside the caster's black moon.
     * damageMultiplier is already floored and halved.
     */
    private record StanceState(Vec3 anchor, ResourceKey<Level> dimension, long expiresAt,
                               long canTriggerAt, float damageMultiplier, boolean automaticTargeting) {
    }

    /**
     * casterAnchor is the dash destination and targetAnchor is the target's position at dash time.
     * Both are re-applied every tick until cutAt.
     */
    private record StrikeState(UUID targetId, Vec3 casterAnchor, Vec3 targetAnchor, Vec3 cutCenter,
                               Vec3 direction, ResourceKey<Level> dimension,
                               long cutAt, float damageMultiplier) {
    }
}
