/*
 * Runs a server-side spell that launches a marked tornado entity along the caster's gaze, then
 * moves it by hand each tick while it breaks weak blocks, strikes and flings living entities once
 * each, and ends on terrain, range or age. cast writes all per-projectile settings into the
 * entity's persistent data, and onEntityTick reads them back each tick, so both must agree on the
 * key constants. A static in-memory map of already-struck targets per projectile is filled during
 * ticks and cleared by finish or when the entity leaves its level.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.ToweringTornadoEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverTornadoFangServerHandler {
    /**
     * Custom name that marks a tornado as this spell's projectile; isTornadoFang matches on it and
     * cast hides it from view.
     */
    public static final String MARKER = "ixnetix:tornado_fang";
    public static final int DURATION_TICKS = 52;
    public static final float RADIUS = 2.35F;
    public static final float LENGTH = 7.0F;
    public static final float BASE_DAMAGE = 32.0F;
    public static final float SPEED = 0.9F;
    public static final float RANGE = 42.0F;

    private static final String INITIALIZED_KEY = "ixnetix_tornado_fang_initialized";
    private static final String OWNER_KEY = "ixnetix_tornado_fang_owner";
    private static final String DIRECTION_X_KEY = "ixnetix_tornado_fang_direction_x";
    private static final String DIRECTION_Y_KEY = "ixnetix_tornado_fang_direction_y";
    private static final String DIRECTION_Z_KEY = "ixnetix_tornado_fang_direction_z";
    private static final String DAMAGE_MULTIPLIER_KEY = "ixnetix_tornado_fang_damage_multiplier";
    private static final String AGE_KEY = "ixnetix_tornado_fang_age";
    private static final String TRAVELED_KEY = "ixnetix_tornado_fang_traveled";

    /**
     * Projectile UUID to the UUIDs it has already damaged, so each target is struck at most once
     * per projectile while its set exists; it is not saved with the entity, and hitTargets
     * recreates an empty set if one is missing.
     */
    private static final Map<UUID, Set<UUID>> HIT_TARGETS = new HashMap<>();
    private static final DustParticleOptions WHITE_WIND_DUST =
            new DustParticleOptions(new Vector3f(0.93F, 1.0F, 1.0F), 1.55F);

    private CloverTornadoFangServerHandler() {
    }

    public static void cast(LivingEntity caster, float damageMultiplier) {
        if (caster == null || !caster.isAlive()) {
            return;
        }

        // The cast assumes a server-side caster, since the level is cast to ServerLevel without a
        // check.
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 direction = normalized(caster.getLookAngle());
        // Starts 2.2 blocks ahead of the eyes along the normalized look vector.
        Vec3 origin = caster.getEyePosition().add(direction.scale(2.2D));
        ToweringTornadoEntity fang = IxnetixModEntities.TOWERING_TORNADO.get()
                .spawn(level, BlockPos.containing(origin), MobSpawnType.MOB_SUMMONED);
        if (fang == null) {
            return;
        }

        fang.setCustomName(Component.literal(MARKER));
        fang.setCustomNameVisible(false);
        // spawn places the entity at a whole block position, so the exact origin is set here.
        fang.setPos(origin.x, origin.y, origin.z);
        configure(fang);
        setRotation(fang, direction);

        CompoundTag data = fang.getPersistentData();
        data.putBoolean(INITIALIZED_KEY, true);
        data.putUUID(OWNER_KEY, caster.getUUID());
        data.putDouble(DIRECTION_X_KEY, direction.x);
        data.putDouble(DIRECTION_Y_KEY, direction.y);
        data.putDouble(DIRECTION_Z_KEY, direction.z);
        // The multiplier is floored at 0.05, and the stored value is read back on the next line so
        // the damage capture sees the floored figure; for example 0 becomes 0.05.
        data.putFloat(DAMAGE_MULTIPLIER_KEY, Math.max(0.05F, damageMultiplier));
        CloverWindLightDamage.capture(data, data.getFloat(DAMAGE_MULTIPLIER_KEY));
        data.putInt(AGE_KEY, 0);
        data.putFloat(TRAVELED_KEY, 0.0F);
        double castDistance = 2.5D * CloverRuneEntity.state(fang).visualScale();
        CloverZoneCasting.placeEntity(fang, caster, castDistance);
        // Registers an empty hit set up front; finish and onEntityLeave remove it.
        HIT_TARGETS.put(fang.getUUID(), new HashSet<>());

        level.playSound(
                null,
                caster.blockPosition(),
                SoundEvents.WIND_CHARGE_BURST.value(),
                SoundSource.PLAYERS,
                1.8F,
                0.68F);
        level.playSound(
                null,
                caster.blockPosition(),
                SoundEvents.BREEZE_SHOOT,
                SoundSource.PLAYERS,
                1.7F,
                0.62F);
        CloverMagicServerHandler.sendSpellScreenShake(level, caster.position(), 32.0F, 9, 0.26F, 0);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // isTornadoFang also returns true for the black variant, so that variant is excluded again
        // here and left to its own handler.
        if (!(event.getEntity() instanceof ToweringTornadoEntity fang)
                || fang.level().isClientSide()
                || !isTornadoFang(fang)
                || CloverBlackTornadoFangServerHandler.isTornadoFang(fang)) {
            return;
        }

        ServerLevel level = (ServerLevel) fang.level();
        CompoundTag data = fang.getPersistentData();
        // A marked tornado whose data lacks the flag that cast sets is removed at once rather than
        // flown with default values.
        if (!data.getBoolean(INITIALIZED_KEY)) {
            fang.discard();
            return;
        }

        // Reapplied every tick to keep the entity inert with zero velocity, since motion is
        // applied only through setPos below.
        configure(fang);
        int age = data.getInt(AGE_KEY) + 1;
        data.putInt(AGE_KEY, age);

        Vec3 direction = CloverRuneEntity.steer(fang, direction(data));
        setRotation(fang, direction);
        Vec3 start = fang.position();
        // If speed leaves the step at 0.9 blocks a tick, the projectile moves 0.9 blocks each tick
        // along the steered direction.
        Vec3 intendedEnd = start.add(direction.scale(CloverRuneEntity.speed(fang, SPEED)));
        Entity casterEarly = data.hasUUID(OWNER_KEY) ? level.getEntity(data.getUUID(OWNER_KEY)) : null;
        // Blocks around the intended end are broken before the collision test, so the flight only
        // stops on blocks that survived breakBlocks.
        breakBlocks(level, intendedEnd, casterEarly);
        BlockHitResult blockHit = CloverSpellTerrain.flightCollision(level, new ClipContext(
                start,
                intendedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                fang));
        Vec3 end = blockHit.getType() == HitResult.Type.BLOCK
                ? blockHit.getLocation()
                : intendedEnd;
        // Targets are struck along the possibly shortened segment before a block hit ends the
        // flight, so entities near the wall still take damage.
        hitTargets(level, fang, start, end, direction, data, casterEarly);
        if (blockHit.getType() == HitResult.Type.BLOCK) {
            finish(level, fang, true);
            return;
        }
        fang.setPos(end.x, end.y, end.z);
        fang.hurtMarked = true;
        // Distance is added from the actual segment; with a step of 0.9 and a duration multiplier
        // of 1.0, the 42-block range is reached after 47 ticks, before the 52-tick age limit.
        float traveled = data.getFloat(TRAVELED_KEY) + (float) start.distanceTo(end);
        data.putFloat(TRAVELED_KEY, traveled);
        spawnTravelEffects(level, fang, direction, age);
        // A sweep sound plays every tenth tick, with pitch varied between 0.5 and 0.62.
        if (age % 10 == 0) {
            level.playSound(
                    null,
                    fang.blockPosition(),
                    SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS,
                    1.0F,
                    0.5F + fang.getRandom().nextFloat() * 0.12F);
        }

        if (traveled >= RANGE * CloverRuneEntity.state(fang).durationMultiplier()
                || age >= CloverRuneEntity.duration(fang, DURATION_TICKS)) {
            finish(level, fang, true);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Clears the hit set for projectiles removed in any other way, so the static map does not
        // keep their entries.
        if (event.getEntity() instanceof ToweringTornadoEntity fang && !fang.level().isClientSide() && isTornadoFang(fang)) {
            HIT_TARGETS.remove(fang.getUUID());
        }
    }

    private static void hitTargets(
            ServerLevel level,
            ToweringTornadoEntity fang,
            Vec3 start,
            Vec3 end,
            Vec3 direction,
            CompoundTag data,
            Entity caster
    ) {
        UUID ownerId = data.hasUUID(OWNER_KEY) ? data.getUUID(OWNER_KEY) : null;
        Set<UUID> hit = HIT_TARGETS.computeIfAbsent(fang.getUUID(), ignored -> new HashSet<>());
        // The box spans the segment from start to end and is then inflated by the scaled radius on
        // every side, so it finds candidates along the whole step.
        AABB area = new AABB(
                Math.min(start.x, end.x),
                Math.min(start.y, end.y),
                Math.min(start.z, end.z),
                Math.max(start.x, end.x),
                Math.max(start.y, end.y),
                Math.max(start.z, end.z)).inflate(CloverRuneEntity.size(fang, RADIUS));

        // The filter excludes other tornadoes, the caster, targets a YunoGrinberryallEntity caster
        // may not damage, targets already in the hit set, and any target the cocoon check refuses
        // for this owner.
        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class,
                area,
                candidate -> candidate.isAlive()
                        && !(candidate instanceof ToweringTornadoEntity)
                        && candidate != caster
                        && (!(caster instanceof YunoGrinberryallEntity yuno) || yuno.canDamageTarget(candidate))
                        && !hit.contains(candidate.getUUID())
                        && CloverBlackCocoonServerHandler.canSpellHit(candidate, ownerId))) {
            Vec3 offset = target.getBoundingBox().getCenter().subtract(end);
            // A second, tighter test on the squared distance from the target's box center to the
            // segment end; targets skipped here are not recorded, so they can still be hit on a
            // later tick.
            if (offset.lengthSqr() > 7.45537440776825D) {
                continue;
            }

            hit.add(target.getUUID());
            // Health plus absorption is measured before and after the hit, so XP counts only what
            // was actually removed; for example 20 health and 4 absorption dropping to 10 and 0
            // gives 14, and a net gain is floored at 0.
            float before = target.getHealth() + target.getAbsorptionAmount();
            // With a stored multiplier of 1.5 the damage is 32 × 1.5 = 48.
            float damage = BASE_DAMAGE * Math.max(0.05F, data.getFloat(DAMAGE_MULTIPLIER_KEY));
            boolean landed = CloverWindLightDamage.hit(
                    fang,
                    target,
                    caster instanceof Player player
                            ? level.damageSources().playerAttack(player)
                            : level.damageSources().indirectMagic(fang, caster),
                    damage);
            if (landed && caster instanceof ServerPlayer player) {
                float dealt = Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount());
                CloverSpellProgressionData.addDamageXp(player, "Tornado Fang", dealt);
            }

            // The offset minus its projection on the flight direction leaves the sideways part,
            // which becomes a 0.9 push away from the axis; a target dead on the axis gets no
            // sideways push, since the near-zero vector is left as it is.
            Vec3 radial = offset.subtract(direction.scale(offset.dot(direction)));
            if (radial.lengthSqr() > 0.00001D) {
                radial = radial.normalize().scale(0.9D);
            }
            // Each struck target is launched 3.4 along the flight, plus the sideways push and 0.45
            // upward.
            target.setDeltaMovement(direction.scale(3.4D).add(radial).add(0.0D, 0.45D, 0.0D));
            target.hasImpulse = true;
            target.hurtMarked = true;
            level.sendParticles(
                    WHITE_WIND_DUST,
                    target.getX(),
                    target.getY() + target.getBbHeight() * 0.50D,
                    target.getZ(),
                    26,
                    0.70D,
                    0.70D,
                    0.70D,
                    0.16D);
        }
    }

    private static void breakBlocks(ServerLevel level, Vec3 center, Entity caster) {
        BlockPos origin = BlockPos.containing(center);
        // Scans a 5×5×5 cube but keeps only block centers within a squared distance of 2.55; if
        // the center sits on a block center, face neighbors (1) and edge neighbors (2) break while
        // corner neighbors (3) and blocks two away (4) are kept.
        int radius = 2;
        for (BlockPos position : BlockPos.betweenClosed(
                origin.offset(-radius, -radius, -radius),
                origin.offset(radius, radius, radius))) {
            Vec3 blockCenter = Vec3.atCenterOf(position);
            if (blockCenter.distanceToSqr(center) > 2.55D) {
                continue;
            }
            BlockState state = level.getBlockState(position);
            if (state.isAir() || state.hasBlockEntity()) {
                continue;
            }
            float hardness = state.getDestroySpeed(level, position);
            // Unbreakable blocks (negative hardness), blocks harder than 6, and protected arena
            // blocks are left in place, as are air and blocks with a block entity above.
            if (hardness < 0.0F || hardness > 6.0F || CloverEntranceExamServerHandler.isProtectedArenaBlock(level, position)) {
                continue;
            }
            // Only a Player caster is passed on; any other caster is passed as null.
            CloverSpellTerrain.destroy(level, position, false, caster instanceof Player player ? player : null);
        }
    }

    private static void spawnTravelEffects(
            ServerLevel level,
            ToweringTornadoEntity fang,
            Vec3 direction,
            int age
    ) {
        // A trail is emitted two blocks behind the projectile on every tick.
        Vec3 back = fang.position().subtract(direction.scale(2.0D));
        level.sendParticles(WHITE_WIND_DUST, back.x, back.y, back.z, 8, 1.0D, 1.0D, 1.0D, 0.10D);
        level.sendParticles(ParticleTypes.CLOUD, back.x, back.y, back.z, 6, 0.85D, 0.85D, 0.85D, 0.08D);

        // The rotating ring particle is only emitted on even ages.
        if ((age & 1) != 0) {
            return;
        }

        // The side axis is the flight direction crossed with world up; a vertical flight makes
        // that cross product zero, so the x axis is used instead.
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 0.000001D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.normalize();
        Vec3 up = side.cross(direction).normalize();
        // The angle advances 0.72 per tick, so consecutive ring particles, two ticks apart, step
        // 1.44 around a circle of 0.82 × RADIUS set 1.1 blocks behind the projectile.
        double angle = age * 0.72D;
        Vec3 ring = fang.position()
                .subtract(direction.scale(1.1D))
                .add(side.scale(Math.cos(angle) * RADIUS * 0.82D))
                .add(up.scale(Math.sin(angle) * RADIUS * 0.82D));
        // A count of zero makes the particle packet treat the offsets as one particle's motion,
        // sending it forward along the flight direction.
        level.sendParticles(WHITE_WIND_DUST, ring.x, ring.y, ring.z, 0, direction.x * 0.08D, direction.y * 0.08D, direction.z * 0.08D, 1.0D);
    }

    /**
     * The effects flag only controls the burst, sound and screen shake; the hit set is always
     * cleared and the entity removed.
     */
    private static void finish(ServerLevel level, ToweringTornadoEntity fang, boolean effects) {
        if (effects) {
            Vec3 position = fang.position();
            level.sendParticles(WHITE_WIND_DUST, position.x, position.y, position.z, 55, 1.65D, 1.65D, 1.65D, 0.20D);
            level.sendParticles(ParticleTypes.CLOUD, position.x, position.y, position.z, 42, 1.50D, 1.50D, 1.50D, 0.18D);
            level.playSound(
                    null,
                    fang.blockPosition(),
                    SoundEvents.WIND_CHARGE_BURST.value(),
                    SoundSource.PLAYERS,
                    1.75F,
                    0.65F);
            CloverMagicServerHandler.sendSpellScreenShake(level, position, 36.0F, 8, 0.28F, 0);
        }
        HIT_TARGETS.remove(fang.getUUID());
        fang.discard();
    }

    private static void configure(ToweringTornadoEntity fang) {
        fang.setNoAi(true);
        fang.setNoGravity(true);
        fang.setInvisible(false);
        fang.setInvulnerable(true);
        fang.setPersistenceRequired();
        fang.noPhysics = true;
        fang.setDeltaMovement(Vec3.ZERO);
    }

    private static void setRotation(ToweringTornadoEntity fang, Vec3 direction) {
        // Yaw comes from atan2 of -x and z, so a flight along +z gives yaw 0; pitch is the negated
        // arcsine of the clamped y, so climbing gives a negative pitch.
        float yaw = (float) (Mth.atan2(-direction.x, direction.z) * 57.2957763671875D);
        float pitch = (float) (-Math.asin(Mth.clamp(direction.y, -1.0D, 1.0D)) * 57.2957763671875D);
        fang.setYRot(yaw);
        fang.setXRot(pitch);
        // The previous-tick rotations are set too, so the projectile does not turn smoothly from
        // its old heading.
        fang.yRotO = yaw;
        fang.xRotO = pitch;
    }

    private static Vec3 direction(CompoundTag data) {
        return normalized(new Vec3(
                data.getDouble(DIRECTION_X_KEY),
                data.getDouble(DIRECTION_Y_KEY),
                data.getDouble(DIRECTION_Z_KEY)));
    }

    /**
     * A near-zero vector falls back to +z, so a missing or zeroed stored direction still yields a
     * valid heading.
     */
    private static Vec3 normalized(Vec3 vector) {
        return vector.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : vector.normalize();
    }

    /**
     * Because && binds tighter than ||, this returns true for the black variant or for any entity
     * whose custom name equals MARKER.
     */
    public static boolean isTornadoFang(ToweringTornadoEntity entity) {
        return CloverBlackTornadoFangServerHandler.isTornadoFang(entity)
                || entity.getCustomName() != null
                && MARKER.equals(entity.getCustomName().getString());
    }
}
