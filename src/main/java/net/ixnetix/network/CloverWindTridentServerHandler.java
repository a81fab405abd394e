/*
 * Runs a Wind Trident projectile on the server. cast spawns a WindBladesShowerEntity ahead of the
 * caster and stores owner, direction, damage multiplier and the active wind/light snapshot in its
 * persistent data; it also opens an entry in HIT_TARGETS. Each server tick, onEntityTick first
 * holds the trident in a forming phase. It then moves one step along the steered direction,
 * damaging living entities swept by that step through CloverWindLightDamage. The pierce limit, a
 * block, the range or the lifetime ends flight with a burst in finish. HIT_TARGETS is static and
 * keyed by trident UUID, and both finish and the leave event remove entries.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.WindBladesShowerEntity;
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
public final class CloverWindTridentServerHandler {
    /**
     * Raw pierce and burst damage before the multiplier; a stamped trident rescales both through
     * its stored ratio.
     */
    public static final float BASE_DAMAGE = 40.0F;
    public static final float BURST_DAMAGE = 10.0F;
    /**
     * Base step per tick handed to CloverRuneEntity.speed; RANGE is in blocks and FORM_TICKS
     * counts ticks of age.
     */
    public static final float SPEED = 1.25F;
    public static final float RANGE = 60.0F;
    public static final int FORM_TICKS = 16;

    /**
     * Targets one trident may pierce before bursting, unless infinite pierce raises it to a larger
     * rune pierce limit.
     */
    private static final int MAX_PIERCED_TARGETS = 4;
    private static final String INITIALIZED_KEY = "ixnetix_wind_trident_initialized";
    private static final String OWNER_KEY = "ixnetix_wind_trident_owner";
    private static final String DIRECTION_X_KEY = "ixnetix_wind_trident_direction_x";
    private static final String DIRECTION_Y_KEY = "ixnetix_wind_trident_direction_y";
    private static final String DIRECTION_Z_KEY = "ixnetix_wind_trident_direction_z";
    private static final String DAMAGE_MULTIPLIER_KEY = "ixnetix_wind_trident_damage_multiplier";
    private static final String AGE_KEY = "ixnetix_wind_trident_age";
    private static final String TRAVELED_KEY = "ixnetix_wind_trident_traveled";
    /**
     * Near-white dust of size 1.55, used for the form ring, trail and impact effects.
     */
    private static final DustParticleOptions WHITE_WIND_DUST = new DustParticleOptions(new Vector3f(0.96F, 1.0F, 1.0F), 1.55F);
    /**
     * Maps each trident UUID to the UUIDs it has already pierced, so each entity takes the pierce
     * hit at most once per trident. The map lives only in memory.
     */
    private static final Map<UUID, Set<UUID>> HIT_TARGETS = new HashMap<>();

    private CloverWindTridentServerHandler() {
    }

    public static void cast(LivingEntity caster, float damageMultiplier) {
        if (caster == null || !caster.isAlive()) {
            return;
        }
        // The cast to ServerLevel requires this to run on the server.
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 direction = normalized(caster.getLookAngle());
        // Spawn point lies 1.65 blocks ahead of the eyes along the look direction.
        Vec3 forwardOrigin = caster.getEyePosition().add(direction.scale(1.65D));
        WindBladesShowerEntity trident = IxnetixModEntities.WIND_BLADES_SHOWER.get().spawn(
                level,
                BlockPos.containing(forwardOrigin),
                MobSpawnType.MOB_SUMMONED);
        // spawn can return null, and then nothing is cast.
        if (trident == null) {
            return;
        }

        trident.setCustomName(Component.literal("ixnetix:wind_trident"));
        trident.setCustomNameVisible(false);
        trident.setPos(forwardOrigin.x, forwardOrigin.y, forwardOrigin.z);
        // configure stops the entity from moving or falling on its own; the tick handler positions
        // it with setPos.
        configure(trident);
        setRotation(trident, direction);

        CompoundTag data = trident.getPersistentData();
        data.putBoolean(INITIALIZED_KEY, true);
        data.putUUID(OWNER_KEY, caster.getUUID());
        data.putDouble(DIRECTION_X_KEY, direction.x);
        data.putDouble(DIRECTION_Y_KEY, direction.y);
        data.putDouble(DIRECTION_Z_KEY, direction.z);
        // The multiplier is floored at 0.05 and written before capture, because capture divides
        // the snapshot ratio by this same stored value. With no active snapshot the trident stays
        // unmarked and deals raw damage.
        data.putFloat(DAMAGE_MULTIPLIER_KEY, Math.max(0.05F, damageMultiplier));
        CloverWindLightDamage.capture(data, data.getFloat(DAMAGE_MULTIPLIER_KEY));
        data.putInt(AGE_KEY, 0);
        data.putFloat(TRAVELED_KEY, 0.0F);
        CloverZoneCasting.placeEntity(trident, caster,
                1.1 * CloverRuneEntity.state(trident).visualScale());
        // A fresh empty set starts this trident's pierce record.
        HIT_TARGETS.put(trident.getUUID(), new HashSet<>());

        level.playSound(null, trident.blockPosition(), SoundEvents.ILLUSIONER_CAST_SPELL,
                SoundSource.PLAYERS, 1.8F, 1.25F);
        level.playSound(null, trident.blockPosition(), SoundEvents.WIND_CHARGE_BURST.value(),
                SoundSource.PLAYERS, 1.7F, 0.72F);
        CloverMagicServerHandler.sendSpellScreenShake(level, forwardOrigin, 32.0F, 10, 0.25F, 0);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof WindBladesShowerEntity trident)
                || trident.level().isClientSide()
                || !CloverWindBladesShowerServerHandler.isWindTrident(trident)) {
            return;
        }
        ServerLevel level = (ServerLevel) trident.level();
        CompoundTag data = trident.getPersistentData();
        // The flag is only set by cast; a wind trident without it has no stored direction or
        // owner, so it is removed.
        if (!data.getBoolean(INITIALIZED_KEY)) {
            trident.discard();
            return;
        }

        // Reapplied every tick so the flags and zero velocity hold even if something else changed
        // them.
        configure(trident);
        // Age rises before the checks, so ticks 1 to 15 only form, and tick 16 plays the launch
        // effects and makes the first move.
        int age = data.getInt(AGE_KEY) + 1;
        data.putInt(AGE_KEY, age);
        // The stored direction goes through CloverRuneEntity.steer each tick and the result is not
        // written back, so steering always starts from the cast direction.
        Vec3 direction = CloverRuneEntity.steer(trident, direction(data));
        setRotation(trident, direction);

        if (age < FORM_TICKS) {
            spawnFormParticles(level, trident, direction, age);
            return;
        }
        if (age == FORM_TICKS) {
            level.playSound(null, trident.blockPosition(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 1.8F, 0.72F);
            CloverMagicServerHandler.sendSpellScreenShake(level, trident.position(), 36.0F, 7, 0.2F, 0);
        }

        Vec3 start = trident.position();
        Vec3 intendedEnd = start.add(direction.scale(CloverRuneEntity.speed(trident, SPEED)));
        // The step is clipped against block colliders, ignoring fluids, and cut short at the first
        // block.
        BlockHitResult blockHit = level.clip(new ClipContext(
                start,
                intendedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                trident));
        Vec3 end = blockHit.getType() == HitResult.Type.BLOCK ? blockHit.getLocation() : intendedEnd;
        // Targets along the clipped step are hit before the finish check, so entities in the final
        // segment still take the pierce hit.
        hitTargets(level, trident, start, end, direction, data);

        // Bursts once the pierce count reaches the limit or a block stopped the step; in that case
        // the trident bursts at start and does not move to the block.
        if (HIT_TARGETS.getOrDefault(trident.getUUID(), Set.of()).size()
                >= (CloverRuneEntity.state(trident).infinitePierce()
                ? Math.max(MAX_PIERCED_TARGETS, CloverRuneEntity.state(trident).pierceLimit())
                : MAX_PIERCED_TARGETS)
                || blockHit.getType() == HitResult.Type.BLOCK) {
            finish(level, trident, true);
            return;
        }

        trident.setPos(end.x, end.y, end.z);
        trident.hurtMarked = true;
        // Distance adds the actual clipped step, not the intended one.
        float traveled = data.getFloat(TRAVELED_KEY) + (float) start.distanceTo(end);
        data.putFloat(TRAVELED_KEY, traveled);
        spawnTravelParticles(level, trident, direction);
        // If the rune values leave speed at 1.25, range at 60 and duration at 55, the 60 blocks
        // take 48 moving ticks and run out at age 63, before the age cap of 16 + 55 = 71.
        if (traveled >= RANGE * CloverRuneEntity.state(trident).durationMultiplier()
                || age >= FORM_TICKS + CloverRuneEntity.duration(trident, 55)) {
            finish(level, trident, true);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Covers removal by any path other than finish, such as unloading or being killed, so the
        // static map drops entries for tridents that are gone.
        if (event.getEntity() instanceof WindBladesShowerEntity entity
                && !entity.level().isClientSide()
                && CloverWindBladesShowerServerHandler.isWindTrident(entity)) {
            HIT_TARGETS.remove(entity.getUUID());
        }
    }

    private static void hitTargets(ServerLevel level, WindBladesShowerEntity trident, Vec3 start,
                                   Vec3 end, Vec3 direction, CompoundTag data) {
        // The owner is null when it was never stored or is not loaded in this level. Then no
        // entity is excluded as owner, and damage is indirect magic with no attacker.
        UUID ownerId = data.hasUUID(OWNER_KEY) ? data.getUUID(OWNER_KEY) : null;
        Entity owner = ownerId == null ? null : level.getEntity(ownerId);
        Set<UUID> hit = HIT_TARGETS.computeIfAbsent(trident.getUUID(), ignored -> new HashSet<>());
        // The box spans the whole step, inflated by the rune-scaled 1.05, so a long step does not
        // skip entities between its endpoints.
        AABB area = new AABB(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
                Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z))
                .inflate(CloverRuneEntity.size(trident, 1.05D));
        // Skips other tridents, the owner, targets a YunoGrinberryallEntity owner may not damage,
        // entities already pierced, and anything CloverBlackCocoonServerHandler rules out.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> candidate.isAlive()
                        && !(candidate instanceof WindBladesShowerEntity)
                        && candidate != owner
                        && !(owner instanceof YunoGrinberryallEntity y && !y.canDamageTarget(candidate))
                        && !hit.contains(candidate.getUUID())
                        && CloverBlackCocoonServerHandler.canSpellHit(candidate, ownerId))) {
            // The target is recorded before damage, so it counts toward the pierce limit and is
            // not retried even if its hit is blocked or capped to nothing.
            hit.add(target.getUUID());
            float before = target.getHealth() + target.getAbsorptionAmount();
            // Example: multiplier 2 gives 80 raw; on a stamped trident, CloverWindLightDamage
            // scales this by the ratio and caps it per target.
            float damage = BASE_DAMAGE * Math.max(0.05F, data.getFloat(DAMAGE_MULTIPLIER_KEY));
            boolean landed = CloverWindLightDamage.hit(trident, target, owner instanceof Player player
                            ? level.damageSources().playerAttack(player)
                            : level.damageSources().indirectMagic(trident, owner),
                    damage);
            if (landed && owner instanceof ServerPlayer caster) {
                // XP uses the real drop in health plus absorption, so damage taken by absorption
                // counts as dealt.
                float dealt = Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount());
                CloverSpellProgressionData.addDamageXp(caster, "Wind Trident", dealt);
            }
            // Knockback of 0.72 along the flight and 0.16 upward is applied even when the hit did
            // not land.
            target.setDeltaMovement(target.getDeltaMovement().add(direction.scale(0.72D)).add(0.0D, 0.16D, 0.0D));
            target.hasImpulse = true;
            target.hurtMarked = true;
            level.sendParticles(WHITE_WIND_DUST, target.getX(), target.getY() + target.getBbHeight() * 0.5D,
                    target.getZ(), 20, 0.55D, 0.55D, 0.55D, 0.12D);
            // Scanning stops once the limit is reached in this step; the tick then sees the full
            // set and bursts.
            if (hit.size() >= (CloverRuneEntity.state(trident).infinitePierce()
                    ? Math.max(MAX_PIERCED_TARGETS, CloverRuneEntity.state(trident).pierceLimit())
                    : MAX_PIERCED_TARGETS)) {
                break;
            }
        }
    }

    private static void finish(ServerLevel level, WindBladesShowerEntity trident, boolean burst) {
        CompoundTag data = trident.getPersistentData();
        if (burst) {
            UUID ownerId = data.hasUUID(OWNER_KEY) ? data.getUUID(OWNER_KEY) : null;
            Entity owner = ownerId == null ? null : level.getEntity(ownerId);
            float multiplier = Math.max(0.05F, data.getFloat(DAMAGE_MULTIPLIER_KEY));
            // The burst reaches 3.25 blocks around the trident's box and, unlike the pierce,
            // includes targets already pierced. On a stamped trident they share the cast's ledger,
            // so pierce plus burst stays within the limit, for example 32 + 8 = 40 at strength 1.
            AABB area = trident.getBoundingBox().inflate(3.25D);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                    candidate -> candidate.isAlive()
                            && !(candidate instanceof WindBladesShowerEntity)
                            && candidate != owner
                            && !(owner instanceof YunoGrinberryallEntity y && !y.canDamageTarget(candidate))
                            && CloverBlackCocoonServerHandler.canSpellHit(candidate, ownerId))) {
                float before = target.getHealth() + target.getAbsorptionAmount();
                boolean landed = CloverWindLightDamage.hit(trident, target, owner instanceof Player player
                                ? level.damageSources().playerAttack(player)
                                : level.damageSources().indirectMagic(trident, owner),
                        BURST_DAMAGE * multiplier);
                if (landed && owner instanceof ServerPlayer caster) {
                    float dealt = Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount());
                    CloverSpellProgressionData.addDamageXp(caster, "Wind Trident", dealt);
                }
                Vec3 push = target.position().subtract(trident.position());
                // A target exactly at the centre gets no push or lift, because a zero vector
                // cannot be normalized.
                if (push.lengthSqr() > 0.00001D) {
                    target.setDeltaMovement(target.getDeltaMovement().add(push.normalize().scale(0.65D))
                            .add(0.0D, 0.30D, 0.0D));
                }
                target.hasImpulse = true;
                target.hurtMarked = true;
            }
            Vec3 position = trident.position();
            level.sendParticles(WHITE_WIND_DUST, position.x, position.y, position.z,
                    55, 1.5D, 1.5D, 1.5D, 0.20D);
            level.sendParticles(ParticleTypes.CLOUD, position.x, position.y, position.z,
                    32, 1.35D, 1.35D, 1.35D, 0.16D);
            level.playSound(null, trident.blockPosition(), SoundEvents.WIND_CHARGE_BURST.value(),
                    SoundSource.PLAYERS, 2.0F, 0.62F);
            CloverMagicServerHandler.sendSpellScreenShake(level, position, 40.0F, 9, 0.32F, 0);
        }
        // The entry is removed before discard, so the leave event's later removal finds nothing.
        HIT_TARGETS.remove(trident.getUUID());
        trident.discard();
    }

    /**
     * Places six dust motes 60 degrees apart on a 1.2-block ring around the flight axis, rotating
     * 0.38 radians per tick. With a count of 0, sendParticles treats the offsets as one particle's
     * velocity, here 6.5% of the way to the centre, so the ring converges.
     */
    private static void spawnFormParticles(ServerLevel level, WindBladesShowerEntity trident,
                                           Vec3 direction, int age) {
        // For straight up or down flight the cross product is zero, and normalized falls back to
        // +Z as the side axis.
        Vec3 side = normalized(direction.cross(new Vec3(0.0D, 1.0D, 0.0D)));
        Vec3 up = side.cross(direction).normalize();
        for (int index = 0; index < 6; index++) {
            double angle = age * 0.38D + index * Math.PI / 3.0D;
            Vec3 position = trident.position()
                    .add(side.scale(Math.cos(angle) * 1.2D))
                    .add(up.scale(Math.sin(angle) * 1.2D));
            Vec3 velocity = trident.position().subtract(position).scale(0.065D);
            level.sendParticles(WHITE_WIND_DUST, position.x, position.y, position.z,
                    0, velocity.x, velocity.y, velocity.z, 1.0D);
        }
    }

    /**
     * The trail puffs appear 2 blocks behind the tip, opposite the flight direction.
     */
    private static void spawnTravelParticles(ServerLevel level, WindBladesShowerEntity trident,
                                             Vec3 direction) {
        Vec3 back = trident.position().subtract(direction.scale(2.0D));
        level.sendParticles(WHITE_WIND_DUST, back.x, back.y, back.z,
                7, 0.42D, 0.42D, 0.42D, 0.08D);
        level.sendParticles(ParticleTypes.CLOUD, back.x, back.y, back.z,
                3, 0.32D, 0.32D, 0.32D, 0.045D);
    }

    /**
     * Turns off AI, gravity and physics, keeps the entity visible, invulnerable and from
     * despawning, and clears its velocity, so only setPos moves it.
     */
    private static void configure(WindBladesShowerEntity trident) {
        trident.setNoAi(true);
        trident.setNoGravity(true);
        trident.setInvisible(false);
        trident.setInvulnerable(true);
        trident.setPersistenceRequired();
        trident.noPhysics = true;
        trident.setDeltaMovement(Vec3.ZERO);
    }

    private static void setRotation(WindBladesShowerEntity trident, Vec3 direction) {
        // 57.2957763671875 converts radians to degrees. Yaw uses atan2(-x, z), so +Z gives 0 and
        // +X gives -90, and looking up gives negative pitch.
        float yaw = (float) (Mth.atan2(-direction.x, direction.z) * 57.2957763671875D);
        float pitch = (float) (-Math.asin(Mth.clamp(direction.y, -1.0D, 1.0D)) * 57.2957763671875D);
        trident.setYRot(yaw);
        trident.setXRot(pitch);
        // Setting the previous rotation as well keeps clients from interpolating from an old
        // angle.
        trident.yRotO = yaw;
        trident.xRotO = pitch;
    }

    private static Vec3 direction(CompoundTag data) {
        // Missing keys read as 0, and the zero vector then falls back to +Z through normalized.
        return normalized(new Vec3(
                data.getDouble(DIRECTION_X_KEY),
                data.getDouble(DIRECTION_Y_KEY),
                data.getDouble(DIRECTION_Z_KEY)));
    }

    private static Vec3 normalized(Vec3 vector) {
        // Vectors with squared length below 1e-6 become +Z instead of being normalized.
        return vector.lengthSqr() < 0.000001D ? new Vec3(0.0D, 0.0D, 1.0D) : vector.normalize();
    }
}
