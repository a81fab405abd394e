/*
 * Runs a twelve-sword spell on the server: beginCasting spawns swords in rows above and behind the
 * caster and stores owner, index and cast length in each sword's persistent data. The entity tick
 * event then moves each sword through three phases chosen by the FIRED and QUEUED flags: staged
 * (following the formation and turning from down towards the look direction), queued (re-aiming
 * until its launch delay ends) and fired (moved by hand each tick). release aims every unfired
 * owned sword and spreads their launches over the volley window. All state lives in persistent
 * data and the hidden custom-name marker, so swords are found again by scanning a box around the
 * caster.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.ixnetix.entity.LightSwordOfJudgementEntity;
import net.ixnetix.entity.PatryEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverManaMethodProjectileModifiers;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

/**
 * Receives entity tick events through the bus subscription; onEntityTick itself narrows them to
 * marked swords on the server.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverLightSwordsJudgementServerHandler {
    /**
     * Set as a hidden custom name on each spawned sword; isLightSword compares against it to tell
     * these swords from other entities of the same type.
     */
    public static final String MARKER = "ixnetix:light_swords_of_judgement";
    public static final int SWORD_COUNT = 12;

    /**
     * A sword that carries the marker but lacks this flag is discarded on its next tick.
     */
    private static final String INITIALIZED_KEY = "ixnetix_light_sword_initialized";
    private static final String OWNER_KEY = "ixnetix_light_sword_owner";
    private static final String INDEX_KEY = "ixnetix_light_sword_index";
    private static final String CAST_TICKS_KEY = "ixnetix_light_sword_cast_ticks";
    private static final String AGE_KEY = "ixnetix_light_sword_age";
    private static final String FIRED_KEY = "ixnetix_light_sword_fired";
    private static final String QUEUED_KEY = "ixnetix_light_sword_queued";
    private static final String LAUNCH_DELAY_KEY = "ixnetix_light_sword_launch_delay";
    private static final String DAMAGE_MULTIPLIER_KEY = "ixnetix_light_sword_damage_multiplier";
    private static final String DIRECTION_X_KEY = "ixnetix_light_sword_direction_x";
    private static final String DIRECTION_Y_KEY = "ixnetix_light_sword_direction_y";
    private static final String DIRECTION_Z_KEY = "ixnetix_light_sword_direction_z";

    /**
     * SPEED is blocks per tick before the rune and interaction multipliers. RANGE also caps travel
     * by age: with a duration multiplier of 1, 28 × 2.35 = 65.8 stays in flight and 29 × 2.35 =
     * 68.15 is discarded, so a sword lives 29 fired ticks whatever its actual speed.
     */
    private static final double SPEED = 2.35D;
    private static final double RANGE = 68.0D;
    /**
     * The last queued sword in a volley launches at this delay.
     */
    private static final int VOLLEY_TICKS = 20;
    private static final float BASE_DAMAGE = 5.0F;

    private static final DustParticleOptions GOLD_LIGHT = new DustParticleOptions(
            new Vector3f(1.0F, 0.9F, 0.28F), 1.3F);

    private CloverLightSwordsJudgementServerHandler() {
    }

    /**
     * Unfired swords from an earlier cast are cleared first, so repeat casts do not stack. A
     * failed create is skipped, so fewer than SWORD_COUNT swords can appear. castTicks is floored
     * at 1 because tickStaged divides by it.
     */
    public static void beginCasting(LivingEntity caster, int castTicks) {
        cancelCasting(caster);
        ServerLevel level = (ServerLevel) caster.level();

        for (int index = 0; index < SWORD_COUNT; index++) {
            LightSwordOfJudgementEntity sword = IxnetixModEntities.LIGHT_SWORD_OF_JUDGEMENT
                    .get().create(level);
            if (sword == null) {
                continue;
            }

            sword.setCustomName(Component.literal(MARKER));
            sword.setCustomNameVisible(false);
            configure(sword);
            CompoundTag data = sword.getPersistentData();
            data.putBoolean(INITIALIZED_KEY, true);
            data.putUUID(OWNER_KEY, caster.getUUID());
            data.putInt(INDEX_KEY, index);
            data.putInt(CAST_TICKS_KEY, Math.max(1, castTicks));
            data.putInt(AGE_KEY, 0);
            data.putBoolean(FIRED_KEY, false);
            data.putBoolean(QUEUED_KEY, false);

            // Pitch 90 and a straight-down rotation match the start of the staged smoothstep,
            // where rotate is 0.
            Vec3 position = formationPosition(caster, index);
            sword.moveTo(position.x, position.y, position.z,
                    caster.getYRot(), 90.0F);
            setRotation(sword, new Vec3(0.0D, -1.0D, 0.0D));
            level.addFreshEntity(sword);
        }

        level.playSound(null, caster.blockPosition(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.45F);
    }

    /**
     * Swords are sorted by formation index, so launch delays follow the formation order. If no
     * unfired sword exists, a fresh set is spawned with one cast tick and launched at once; that
     * second list is not sorted.
     */
    public static void release(LivingEntity caster, float damageMultiplier) {
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 target = aimedPoint(level, caster);
        Vec3 aimDirection = normalized(target.subtract(caster.getEyePosition()),
                caster.getLookAngle());
        List<LightSwordOfJudgementEntity> swords = ownedSwords(
                level, caster.getUUID(), caster.position()).stream()
                .filter(sword -> !sword.getPersistentData()
                        .getBoolean(FIRED_KEY))
                .sorted(Comparator.comparingInt(
                        sword -> sword.getPersistentData().getInt(INDEX_KEY)))
                .toList();

        if (swords.isEmpty()) {
            beginCasting(caster, 1);
            swords = ownedSwords(level, caster.getUUID(), caster.position())
                    .stream()
                    .filter(sword -> !sword.getPersistentData()
                            .getBoolean(FIRED_KEY))
                    .toList();
        }

        for (int launchOrder = 0; launchOrder < swords.size(); launchOrder++) {
            LightSwordOfJudgementEntity sword = swords.get(launchOrder);
            if (caster instanceof ServerPlayer player) {
                CloverRuneEntity.capture(sword,
                        CloverManaMethodProjectileModifiers.forCast(player, false));
            }
            CompoundTag data = sword.getPersistentData();
            Vec3 direction = aimDirection;
            // Marking the sword queued but not fired makes tickStaged hand it to tickQueued on the
            // next tick.
            data.putBoolean(FIRED_KEY, false);
            data.putBoolean(QUEUED_KEY, true);
            // Launches are spread evenly across the volley window
            data.putInt(LAUNCH_DELAY_KEY, swords.size() <= 1 ? 0
                    : Mth.floor((float) (launchOrder * VOLLEY_TICKS)
                            / (swords.size() - 1)));
            // Age restarts so the launch delay counts from release. With twelve swords, floor(i ×
            // 20 / 11) gives delays 0, 1, 3, 5, 7, 9, 10, 12, 14, 16, 18 and 20.
            data.putInt(AGE_KEY, 0);
            // The 0.05 floor keeps damage above zero; hitTarget applies the same floor again when
            // it reads the value back.
            data.putFloat(DAMAGE_MULTIPLIER_KEY, Math.max(0.05F, damageMultiplier));
            CloverWindLightDamage.capture(data,
                    data.getFloat(DAMAGE_MULTIPLIER_KEY));
            // tickQueued keeps this stored direction when the ixnetix_zone_placed flag is set;
            // otherwise it re-aims and overwrites the direction each tick.
            putDirection(data, direction);
            if (caster instanceof ServerPlayer player) {
                CloverZoneCasting.placeEntity(sword, player,
                        0.6D * CloverRuneEntity.state(sword).visualScale());
            }
            setRotation(sword, direction(data));
            sword.setDeltaMovement(Vec3.ZERO);
            // Flags the entity so its changed motion is sent to clients.
            sword.hurtMarked = true;
        }

        level.playSound(null, caster.blockPosition(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.4F, 1.85F);
        CloverSharedCast.particles(caster, level, GOLD_LIGHT,
                caster.getX(), caster.getY() + 2.3D, caster.getZ(), 46,
                2.3D, 1.2D, 1.5D, 0.16D);
        CloverMagicServerHandler.sendSpellScreenShake(level,
                caster.position(), 42.0F, 8, 0.28F, 0);
    }

    /**
     * Discards only swords not yet fired, which includes queued swords still waiting for their
     * delay; swords already in flight keep going. A null caster does nothing.
     */
    public static void cancelCasting(LivingEntity caster) {
        if (caster == null) {
            return;
        }
        for (LightSwordOfJudgementEntity sword : ownedSwords(
                (ServerLevel) caster.level(), caster.getUUID(),
                caster.position())) {
            if (!sword.getPersistentData().getBoolean(FIRED_KEY)) {
                sword.discard();
            }
        }
    }

    public static boolean isLightSword(
            LightSwordOfJudgementEntity entity) {
        return entity != null && entity.getCustomName() != null
                && MARKER.equals(entity.getCustomName().getString());
    }

    /**
     * A fixed 0.48-block cube around the current position, reapplied in configure and after every
     * manual move in tickFired.
     */
    public static void applyHitbox(LightSwordOfJudgementEntity sword) {
        sword.setBoundingBox(new AABB(
                sword.getX() - 0.24D, sword.getY() - 0.24D,
                sword.getZ() - 0.24D, sword.getX() + 0.24D,
                sword.getY() + 0.24D, sword.getZ() + 0.24D));
    }

    /**
     * Only runs on the server for marked swords. Age is incremented before the phase dispatch, so
     * each phase first sees age 1 after a reset to 0.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LightSwordOfJudgementEntity sword)
                || sword.level().isClientSide() || !isLightSword(sword)) {
            return;
        }

        CompoundTag data = sword.getPersistentData();
        if (!data.getBoolean(INITIALIZED_KEY)
                || !(sword.level() instanceof ServerLevel level)) {
            sword.discard();
            return;
        }

        configure(sword);
        int age = data.getInt(AGE_KEY) + 1;
        data.putInt(AGE_KEY, age);
        if (data.getBoolean(FIRED_KEY)) {
            tickFired(level, sword, data, age);
        } else {
            tickStaged(level, sword, data, age);
        }
    }

    /**
     * The owner is looked up by UUID in this level only; if it is missing, not living or dead, the
     * sword is removed. An unreleased sword times out 12 ticks after its cast length.
     */
    private static void tickStaged(ServerLevel level,
            LightSwordOfJudgementEntity sword, CompoundTag data, int age) {
        Entity owner = data.hasUUID(OWNER_KEY)
                ? level.getEntity(data.getUUID(OWNER_KEY))
                : null;
        if (!(owner instanceof LivingEntity caster) || !caster.isAlive()) {
            sword.discard();
            return;
        }

        if (data.getBoolean(QUEUED_KEY)) {
            tickQueued(level, sword, data, age, caster);
            return;
        }

        int castTicks = Math.max(1, data.getInt(CAST_TICKS_KEY));
        if (age > castTicks + 12) {
            sword.discard();
            return;
        }

        Vec3 position = formationPosition(caster, data.getInt(INDEX_KEY));
        sword.setPos(position.x, position.y, position.z);
        // Smoothstep from pointing down towards the caster's look direction
        float progress = Mth.clamp((float) age / castTicks, 0.0F, 1.0F);
        // For example, progress 0.5 gives rotate 0.5 × 0.5 × (3 − 1) = 0.5, an even blend of down
        // and look.
        float rotate = progress * progress * (3.0F - 2.0F * progress);
        Vec3 down = new Vec3(0.0D, -1.0D, 0.0D);
        // If the blend cancels out, such as looking straight up at half progress, the look angle
        // is used instead.
        Vec3 direction = normalized(
                down.scale(1.0F - rotate).add(caster.getLookAngle().scale(rotate)),
                caster.getLookAngle());
        setRotation(sword, direction);
        sword.setDeltaMovement(Vec3.ZERO);
        sword.hurtMarked = true;

        // True on every fourth tick.
        if ((age & 3) == 0) {
            level.sendParticles(GOLD_LIGHT, position.x, position.y, position.z,
                    1, 0.04D, 0.04D, 0.04D, 0.015D);
        }
    }

    /**
     * Re-aims each tick so queued swords track the caster's aim until their delay passes. Then it
     * switches the flags to fired and resets age, so the fired range counts from launch.
     */
    private static void tickQueued(ServerLevel level,
            LightSwordOfJudgementEntity sword, CompoundTag data, int age,
            LivingEntity caster) {
        Vec3 target = aimedPoint(level, caster);
        Vec3 direction = normalized(target.subtract(caster.getEyePosition()),
                caster.getLookAngle());
        if (data.getBoolean("ixnetix_zone_placed")) {
            direction = direction(data);
        }
        putDirection(data, direction);
        setRotation(sword, direction);
        sword.setDeltaMovement(Vec3.ZERO);
        sword.hurtMarked = true;

        // A negative stored delay acts as zero.
        if (age < Math.max(0, data.getInt(LAUNCH_DELAY_KEY))) {
            if ((age & 3) == 0) {
                Vec3 position = sword.position();
                CloverSharedCast.particles(caster, level, GOLD_LIGHT,
                        position.x, position.y, position.z, 1,
                        0.04D, 0.04D, 0.04D, 0.015D);
            }
            return;
        }

        data.putBoolean(QUEUED_KEY, false);
        data.putBoolean(FIRED_KEY, true);
        data.putInt(AGE_KEY, 0);
        // Velocity is set for client display only; tickFired moves the sword by setting its
        // position.
        sword.setDeltaMovement(direction.scale(CloverRuneEntity.speed(
                sword, SPEED) * CloverProjectileInteractions.speedMultiplier(sword)));
        level.playSound(null, sword.blockPosition(),
                SoundEvents.FIREWORK_ROCKET_SHOOT, SoundSource.PLAYERS,
                0.48F, 1.65F + sword.getRandom().nextFloat() * 0.22F);
    }

    /**
     * Each tick builds a path from the steered direction, shortens it at the first block, and
     * returns without moving if the path was intercepted. A target on the shortened path is
     * damaged before the block check, so a sword allowed to continue still stops at a wall reached
     * in the same tick. The steered direction is used for this tick only and is not stored.
     */
    private static void tickFired(ServerLevel level,
            LightSwordOfJudgementEntity sword, CompoundTag data, int age) {
        Vec3 direction = CloverRuneEntity.steer(sword, direction(data));
        Vec3 start = sword.position();
        Vec3 intendedEnd = start.add(direction.scale(CloverRuneEntity.speed(
                sword, SPEED) * CloverProjectileInteractions.speedMultiplier(sword)));
        BlockHitResult blockHit = level.clip(new ClipContext(start, intendedEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sword));
        Vec3 end = blockHit.getType() == HitResult.Type.BLOCK
                ? blockHit.getLocation()
                : intendedEnd;

        if (CloverKiProjectileDefense.interceptPath(sword, start, end)) {
            return;
        }

        // The search uses the block-clipped end, so targets behind a wall are not hit.
        LivingEntity target = firstTarget(level, sword, start, end, data);
        if (target != null) {
            hitTarget(level, sword, target, direction, data);
            impact(level, target.position().add(0.0D,
                    target.getBbHeight() * 0.5D, 0.0D));
            CloverRuneEntity.explode(sword, end);
            if (!CloverRuneEntity.continueAfterHit(sword, target)) {
                sword.discard();
                return;
            }
        }

        if (blockHit.getType() == HitResult.Type.BLOCK) {
            impact(level, end);
            sword.discard();
            return;
        }

        sword.setPos(end.x, end.y, end.z);
        applyHitbox(sword);
        sword.setDeltaMovement(direction.scale(CloverRuneEntity.speed(
                sword, SPEED) * CloverProjectileInteractions.speedMultiplier(sword)));
        sword.hurtMarked = true;

        // Trail particles appear 0.42 blocks behind the new position, along the flight direction.
        Vec3 trail = end.subtract(direction.scale(0.42D));
        level.sendParticles(GOLD_LIGHT, trail.x, trail.y, trail.z,
                2, 0.07D, 0.07D, 0.07D, 0.025D);

        // Age here counts from launch, because tickQueued reset it, and uses the base SPEED, not
        // the modified speed.
        if (age * SPEED >= RANGE * CloverRuneEntity.state(sword)
                .durationMultiplier()) {
            sword.discard();
        }
    }

    /**
     * Gathers candidates in the path's bounding box widened by the rune size, drops the owner,
     * dead targets, other swords, targets already hit and any target the owner-specific checks
     * reject. It then keeps only boxes the segment actually crosses and returns the one whose feet
     * position is nearest the start, or null.
     */
    private static LivingEntity firstTarget(ServerLevel level,
            LightSwordOfJudgementEntity sword, Vec3 start, Vec3 end,
            CompoundTag data) {
        UUID ownerId = data.hasUUID(OWNER_KEY)
                ? data.getUUID(OWNER_KEY)
                : null;
        Entity owner = ownerId == null
                ? null
                : level.getEntity(ownerId);
        // Min and max per axis keep the box valid when the direction is negative on any axis.
        AABB swept = new AABB(Math.min(start.x, end.x),
                Math.min(start.y, end.y),
                Math.min(start.z, end.z),
                Math.max(start.x, end.x),
                Math.max(start.y, end.y),
                Math.max(start.z, end.z))
                .inflate(CloverRuneEntity.size(sword, 0.36D));

        return level.getEntitiesOfClass(LivingEntity.class, swept, target ->
                target.isAlive()
                && !CloverRuneEntity.hitBefore(sword, target)
                && target != owner
                && !(target instanceof LightSwordOfJudgementEntity)
                && (!(owner instanceof PatryEntity patry)
                        || patry.canSpellHit(target))
                && CloverBlackCocoonServerHandler.canSpellHit(
                        target, ownerId)).stream()
                .filter(target -> target.getBoundingBox()
                        .inflate(CloverRuneEntity.size(sword, 0.18D))
                        .clip(start, end).isPresent())
                .min(Comparator.comparingDouble(
                        target -> target.position().distanceToSqr(start)))
                .orElse(null);
    }

    /**
     * Damage is 5 × the stored multiplier; a multiplier of 1.6 deals 8. XP uses the drop in health
     * plus absorption, floored at 0, and is only given when the hit landed and the owner is a
     * server player.
     */
    private static void hitTarget(ServerLevel level,
            LightSwordOfJudgementEntity sword, LivingEntity target,
            Vec3 direction, CompoundTag data) {
        Entity owner = data.hasUUID(OWNER_KEY)
                ? level.getEntity(data.getUUID(OWNER_KEY))
                : null;
        float damage = BASE_DAMAGE * Math.max(0.05F,
                data.getFloat(DAMAGE_MULTIPLIER_KEY));
        float before = target.getHealth() + target.getAbsorptionAmount();
        boolean landed = CloverWindLightDamage.hit(sword, target,
                owner instanceof Player player
                        ? level.damageSources().playerAttack(player)
                        : level.damageSources().indirectMagic(sword, owner),
                damage);
        if (landed && owner instanceof ServerPlayer caster) {
            float dealt = Math.max(0.0F, before - target.getHealth()
                    - target.getAbsorptionAmount());
            CloverSpellProgressionData.addDamageXp(caster,
                    "Light Swords of Judgement", dealt);
        }
    }

    /**
     * Forward is the look vector flattened to the horizontal; when looking straight up or down it
     * falls back to yaw alone. Indices 0 to 11 fill three rows of four, and the clamp keeps any
     * higher index in row 2. Index 5 is row 1, column 1: side −0.46 + 0.23 = −0.23, up 2.05 + 0.78
     * + 0.12 = 2.95, forward −0.38 + 0.22 = −0.16.
     */
    private static Vec3 formationPosition(LivingEntity caster, int index) {
        Vec3 forward = caster.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        if (forward.lengthSqr() < 1.0E-6D) {
            forward = Vec3.directionFromRotation(0.0F, caster.getYRot());
        }
        forward = forward.normalize();
        // A horizontal unit vector at right angles to forward.
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        // Swords are arranged in rows of four above and behind the caster
        int row = Mth.clamp(index / 4, 0, 2);
        int column = index % 4;
        double side = (column - 1.5D) * 0.92D
                + (row == 1 ? 0.23D : -0.08D);
        double up = 2.05D + row * 0.78D + (column % 2) * 0.12D;
        double forwardOffset = -0.38D + row * 0.22D;
        return caster.position()
                .add(forward.scale(forwardOffset))
                .add(right.scale(side))
                .add(0.0D, up, 0.0D);
    }

    /**
     * Players, and mobs without a target, aim RANGE blocks along their look; mobs with a target
     * aim at its centre, with PatryEntity using its own prediction. The point is pulled back to
     * the first block in the way.
     */
    private static Vec3 aimedPoint(ServerLevel level, LivingEntity caster) {
        Vec3 start = caster.getEyePosition();
        Vec3 end = caster instanceof Mob mob
                && mob.getTarget() != null
                ? mob instanceof PatryEntity patry
                ? patry.predictedAim(mob.getTarget())
                : mob.getTarget().getBoundingBox().getCenter()
                : start.add(caster.getLookAngle().scale(RANGE));
        BlockHitResult hit = level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end;
    }

    /**
     * Only swords within 96 blocks of the centre on each axis are found, so release and
     * cancelCasting miss swords farther away.
     */
    private static List<LightSwordOfJudgementEntity> ownedSwords(
            ServerLevel level, UUID owner, Vec3 center) {
        return level.getEntitiesOfClass(LightSwordOfJudgementEntity.class,
                new AABB(center, center).inflate(96.0D),
                sword -> isLightSword(sword)
                        && sword.getPersistentData().hasUUID(OWNER_KEY)
                        && owner.equals(sword.getPersistentData()
                                .getUUID(OWNER_KEY)));
    }

    /**
     * Reapplied every tick so the flags stay set; the handler, not AI, gravity or physics,
     * controls movement.
     */
    private static void configure(LightSwordOfJudgementEntity sword) {
        sword.setNoAi(true);
        sword.setNoGravity(true);
        sword.setInvulnerable(true);
        sword.setSilent(true);
        sword.setPersistenceRequired();
        sword.noPhysics = true;
        sword.fallDistance = 0.0F;
        applyHitbox(sword);
    }

    /**
     * Converts radians to degrees with yaw atan2(−x, z) and pitch −asin(y); a straight-down vector
     * gives pitch 90. Previous-tick rotations are set too, so clients do not interpolate from an
     * old angle.
     */
    private static void setRotation(
            LightSwordOfJudgementEntity sword, Vec3 direction) {
        Vec3 normalized = normalized(direction, new Vec3(0.0D, 0.0D, 1.0D));
        float yaw = (float) (Mth.atan2(-normalized.x, normalized.z)
                * 57.2957763671875D);
        float pitch = (float) (-Math.asin(Mth.clamp(
                normalized.y, -1.0D, 1.0D)) * 57.2957763671875D);
        sword.setYRot(yaw);
        sword.setXRot(pitch);
        sword.yRotO = yaw;
        sword.xRotO = pitch;
    }

    private static void putDirection(CompoundTag data, Vec3 direction) {
        data.putDouble(DIRECTION_X_KEY, direction.x);
        data.putDouble(DIRECTION_Y_KEY, direction.y);
        data.putDouble(DIRECTION_Z_KEY, direction.z);
    }

    /**
     * Missing keys read as 0, so an unset direction falls back to +Z.
     */
    private static Vec3 direction(CompoundTag data) {
        return normalized(new Vec3(data.getDouble(DIRECTION_X_KEY),
                data.getDouble(DIRECTION_Y_KEY),
                data.getDouble(DIRECTION_Z_KEY)), new Vec3(0.0D, 0.0D, 1.0D));
    }

    /**
     * Vectors with squared length below 1e-6 are treated as zero and replaced by the fallback.
     */
    private static Vec3 normalized(Vec3 vector, Vec3 fallback) {
        return vector.lengthSqr() < 1.0E-6D
                ? fallback.normalize()
                : vector.normalize();
    }

    /**
     * Visual and sound effect only; damage is handled separately in hitTarget.
     */
    private static void impact(ServerLevel level, Vec3 position) {
        level.sendParticles(GOLD_LIGHT, position.x, position.y, position.z,
                18, 0.34D, 0.34D, 0.34D, 0.12D);
        level.sendParticles(ParticleTypes.END_ROD, position.x,
                position.y, position.z, 7, 0.22D, 0.22D, 0.22D, 0.08D);
        level.playSound(null, position.x, position.y, position.z,
                SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS,
                0.7F, 1.9F);
    }
}
