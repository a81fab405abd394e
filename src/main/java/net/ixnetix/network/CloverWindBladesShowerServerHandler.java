/*
 * Fires a ring of wind blade entities from a caster, then moves each blade on the server every
 * tick; the blades have no AI, gravity or physics of their own. cast spawns the blades and stores
 * each one's owner, heading, damage multiplier, delay, index, phase, age and distance travelled in
 * its persistent data. onEntityTick reads and updates that data. It steers each blade toward the
 * caster's aim during its delay, then moves it, hits the nearest living target or a block, and
 * removes it once its range or lifetime runs out. Black, wind trident and gale construct blades
 * are skipped.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.UUID;

import net.ixnetix.entity.WindBladesShowerEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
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
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverWindBladesShowerServerHandler {
    /**
     * A blade whose custom name equals this string counts as a wind trident, and the tick handler
     * leaves it alone.
     */
    public static final String WIND_TRIDENT_MARKER = "ixnetix:wind_trident";
    public static final int BLADE_COUNT = 24;
    public static final float BASE_DAMAGE = 5.0F;
    public static final float SPEED = 1.45F;
    public static final float RANGE = 40.0F;

    /**
     * Every blade made by cast carries these keys. The tick handler discards any blade of this
     * type that lacks the initialized flag.
     */
    private static final String INITIALIZED_KEY = "ixnetix_wind_blade_initialized";
    private static final String OWNER_KEY = "ixnetix_wind_blade_owner";
    private static final String DIRECTION_X_KEY = "ixnetix_wind_blade_direction_x";
    private static final String DIRECTION_Y_KEY = "ixnetix_wind_blade_direction_y";
    private static final String DIRECTION_Z_KEY = "ixnetix_wind_blade_direction_z";
    private static final String DAMAGE_MULTIPLIER_KEY = "ixnetix_wind_blade_damage_multiplier";
    private static final String DELAY_KEY = "ixnetix_wind_blade_delay";
    private static final String AGE_KEY = "ixnetix_wind_blade_age";
    private static final String TRAVELED_KEY = "ixnetix_wind_blade_traveled";
    private static final String INDEX_KEY = "ixnetix_wind_blade_index";
    private static final String PHASE_KEY = "ixnetix_wind_blade_phase";
    private static final DustParticleOptions WHITE_WIND_DUST = new DustParticleOptions(new Vector3f(0.96F, 1.0F, 1.0F), 1.3F);

    private CloverWindBladesShowerServerHandler() {
    }

    public static void cast(LivingEntity caster, float damageMultiplier) {
        if (caster == null || !caster.isAlive()) return;
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 look = normalized(caster.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
        // side is look × world up. When looking straight up or down it is near zero, so the X axis
        // is used instead; up then completes the right-handed frame.
        Vec3 side = look.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 1.0e-6) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        Vec3 up = side.cross(look).normalize();
        Vec3 eye = caster.getEyePosition();
        Vec3 aim = eye.add(look.scale(RANGE));
        // The stored multiplier never drops below 0.05.
        float multiplier = Math.max(0.05F, damageMultiplier);
        // A random phase rotates the whole ring, so each cast starts its pattern at a different
        // angle.
        float phase = caster.getRandom().nextFloat() * (float) (Math.PI * 2.0);
        for (int index = 0; index < BLADE_COUNT; index++) {
            float angle = phase + index * (float) (Math.PI * 2.0) / BLADE_COUNT;
            // Origins form a ring around the eye. The radius cycles through 1.45, 1.79, 2.13 and
            // 2.47. Height is 0.80 plus a sine swing of 1.70, plus 0.32 for each group of six, and
            // odd blades start 0.35 further forward. For index 5, the radius is 1.45 + 1×0.34 =
            // 1.79 and the group lift is 0.
            double ringRadius = 1.45 + (index % 4) * 0.34;
            double lateral = Mth.cos(angle) * ringRadius;
            double vertical = 0.80 + Mth.sin(angle) * 1.70 + (index / 6) * 0.32;
            double forward = 0.45 + (index % 2) * 0.35;
            Vec3 origin = eye.add(side.scale(lateral)).add(up.scale(vertical)).add(look.scale(forward));
            // Each blade aims at its own point scattered around the spot RANGE blocks along the
            // look: up to 5.8×1.22 sideways and 4.2×1.22 vertically at the widest spreadWave. This
            // makes the blades fan out.
            double spreadWave = 0.78 + (index % 5) * 0.11;
            Vec3 target = aim
                    .add(side.scale(Mth.cos(angle * 1.7F + index * 0.31F) * 5.8 * spreadWave))
                    .add(up.scale(Mth.sin(angle * 1.3F - index * 0.27F) * 4.2 * spreadWave));
            Vec3 direction = normalized(target.subtract(origin), look);
            WindBladesShowerEntity blade = IxnetixModEntities.WIND_BLADES_SHOWER.get()
                    .spawn(level, BlockPos.containing(origin), MobSpawnType.MOB_SUMMONED);
            // A failed spawn skips only that blade, and the rest of the ring still fires.
            if (blade == null) continue;
            // spawn takes only a block position, so the exact origin is set afterwards.
            blade.setPos(origin.x, origin.y, origin.z);
            configure(blade);
            setRotation(blade, direction);
            CompoundTag data = blade.getPersistentData();
            data.putBoolean(INITIALIZED_KEY, true);
            data.putUUID(OWNER_KEY, caster.getUUID());
            data.putDouble(DIRECTION_X_KEY, direction.x);
            data.putDouble(DIRECTION_Y_KEY, direction.y);
            data.putDouble(DIRECTION_Z_KEY, direction.z);
            data.putFloat(DAMAGE_MULTIPLIER_KEY, multiplier);
            CloverWindLightDamage.capture(data, data.getFloat(DAMAGE_MULTIPLIER_KEY));
            // The launch delay grows with index%4 and index/6. Blade 0 waits 2 ticks, and blade 23
            // waits 2 + 3×2 + 3 = 11, so the ring launches in a staggered wave.
            data.putInt(DELAY_KEY, 2 + (index % 4) * 2 + index / 6);
            data.putInt(INDEX_KEY, index);
            data.putFloat(PHASE_KEY, phase);
            data.putInt(AGE_KEY, 0);
            data.putFloat(TRAVELED_KEY, 0.0F);
            CloverZoneCasting.placeEntity(blade, caster, 0.65 * CloverRuneEntity.state(blade).visualScale());
        }
        level.playSound(null, caster.blockPosition(), SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.65F, 1.65F);
        level.playSound(null, caster.blockPosition(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 1.45F, 1.12F);
        CloverMagicServerHandler.sendSpellScreenShake(level, caster.position(), 24.0F, 7, 0.16F, 0);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Only server-side blades of this type are driven here. The other variants return early
        // and are handled elsewhere.
        if (!(event.getEntity() instanceof WindBladesShowerEntity blade) || blade.level().isClientSide) return;
        if (CloverBlackWindShowerHandler.isBlack(blade) || isWindTrident(blade)
                || CloverGaleWhiteBowServerHandler.isGaleConstruct(blade)) return;
        ServerLevel level = (ServerLevel) blade.level();
        CompoundTag data = blade.getPersistentData();
        if (!data.getBoolean(INITIALIZED_KEY)) {
            blade.discard();
            return;
        }
        // configure runs again each tick and resets the velocity to zero, so the blade moves only
        // through setPos below.
        configure(blade);
        int age = data.getInt(AGE_KEY) + 1;
        data.putInt(AGE_KEY, age);
        int delay = data.getInt(DELAY_KEY);
        // Up to and including the delay tick, the heading is recomputed from the caster's current
        // aim. After that it stays fixed, apart from rune steering.
        if (age <= delay) updateStagedDirection(level, blade, data);
        Vec3 direction = CloverRuneEntity.steer(blade, direction(data));
        setRotation(blade, direction);
        // While waiting, the blade hovers in place and emits dust on even ages only.
        if (age < delay) {
            if ((age & 1) == 0) level.sendParticles(WHITE_WIND_DUST, blade.getX(), blade.getY(), blade.getZ(),
                    2, 0.16, 0.16, 0.16, 0.015);
            return;
        }
        // The sweep sound plays once, on the first moving tick. The blade also moves on that same
        // tick.
        if (age == delay) level.playSound(null, blade.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 0.72F, 1.72F + blade.getRandom().nextFloat() * 0.18F);
        Vec3 start = blade.position();
        // The step length is the rune-adjusted SPEED times the projectile speed multiplier.
        Vec3 intendedEnd = start.add(direction.scale(CloverRuneEntity.speed(blade, SPEED)
                * CloverProjectileInteractions.speedMultiplier(blade)));
        BlockHitResult blockHit = level.clip(new ClipContext(start, intendedEnd, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, blade));
        // A block hit shortens the segment, so targets past the wall are not searched.
        Vec3 end = blockHit.getType() == HitResult.Type.BLOCK ? blockHit.getLocation() : intendedEnd;
        LivingEntity target = firstTarget(level, blade, start, end, data);
        if (target != null) {
            hitTarget(level, blade, target, direction, data);
            impact(level, blade.position());
            CloverRuneEntity.explode(blade, end);
            // After a hit, the blade is discarded unless the rune state lets it continue. A
            // continuing blade is still discarded if the same segment also reached a block.
            if (!CloverRuneEntity.continueAfterHit(blade, target)) {
                blade.discard();
                return;
            }
        }
        if (blockHit.getType() == HitResult.Type.BLOCK) {
            impact(level, end);
            CloverRuneEntity.explode(blade, end);
            blade.discard();
            return;
        }
        blade.setPos(end.x, end.y, end.z);
        // The blade has zero velocity, so hurtMarked flags this position change to be synced.
        blade.hurtMarked = true;
        float traveled = data.getFloat(TRAVELED_KEY) + (float) start.distanceTo(end);
        data.putFloat(TRAVELED_KEY, traveled);
        spawnTrail(level, blade, direction);
        // The blade is removed once its travelled distance reaches RANGE scaled by the duration
        // and speed multipliers, or once its age reaches the delay plus the rune-adjusted 50-tick
        // lifetime.
        if (traveled >= RANGE * CloverRuneEntity.state(blade).durationMultiplier()
                * CloverProjectileInteractions.speedMultiplier(blade)
                || age >= delay + CloverRuneEntity.duration(blade, 50)) blade.discard();
    }

    private static LivingEntity firstTarget(ServerLevel level, WindBladesShowerEntity blade, Vec3 start, Vec3 end,
            CompoundTag data) {
        UUID ownerId = data.hasUUID(OWNER_KEY) ? data.getUUID(OWNER_KEY) : null;
        Entity owner = ownerId == null ? null : level.getEntity(ownerId);
        // The search box spans the segment, grown by the rune-adjusted size (base 0.62). The
        // candidate nearest the start wins, which picks the first target along the path.
        AABB area = new AABB(
                Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
                Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z))
                .inflate(CloverRuneEntity.size(blade, 0.62));
        // Excludes dead entities, entities this blade already hit, other wind blades, the owner,
        // and anything canSpellHit rejects for this owner.
        return level.getEntitiesOfClass(LivingEntity.class, area, target -> target.isAlive()
                        && !CloverRuneEntity.hitBefore(blade, target)
                        && !(target instanceof WindBladesShowerEntity)
                        && target != owner
                        && CloverBlackCocoonServerHandler.canSpellHit(target, ownerId)).stream()
                .min(Comparator.comparingDouble(target -> target.position().distanceToSqr(start)))
                .orElse(null);
    }

    private static void hitTarget(ServerLevel level, WindBladesShowerEntity blade, LivingEntity target,
            Vec3 direction, CompoundTag data) {
        Entity owner = data.hasUUID(OWNER_KEY) ? level.getEntity(data.getUUID(OWNER_KEY)) : null;
        // Damage is 5 times the stored multiplier, floored at 0.05; a multiplier of 2 gives 10.
        float damage = BASE_DAMAGE * Math.max(0.05F, data.getFloat(DAMAGE_MULTIPLIER_KEY));
        // Health plus absorption is compared before and after the hit, so XP counts only damage
        // actually taken and never goes negative.
        float before = target.getHealth() + target.getAbsorptionAmount();
        boolean landed = CloverWindLightDamage.hit(blade, target,
                owner instanceof Player player
                        ? level.damageSources().playerAttack(player)
                        : level.damageSources().indirectMagic(blade, owner), damage);
        if (landed && owner instanceof ServerPlayer caster) {
            float dealt = Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount());
            CloverSpellProgressionData.addDamageXp(caster, "Wind Blades Shower", dealt);
        }
        // Knockback of 0.24 along the flight direction is added even when the hit did not land.
        target.setDeltaMovement(target.getDeltaMovement().add(direction.scale(0.24)));
        target.hasImpulse = true;
        target.hurtMarked = true;
    }

    private static void configure(WindBladesShowerEntity blade) {
        blade.setNoAi(true);
        blade.setNoGravity(true);
        blade.setInvisible(false);
        blade.setInvulnerable(true);
        blade.setPersistenceRequired();
        blade.noPhysics = true;
        blade.setDeltaMovement(Vec3.ZERO);
    }

    private static void updateStagedDirection(ServerLevel level, WindBladesShowerEntity blade, CompoundTag data) {
        // Steering stops once the zone-placed flag is set, or when there is no stored owner or the
        // owner is not a living server player.
        if (data.getBoolean("ixnetix_zone_placed") || !data.hasUUID(OWNER_KEY)) return;
        Entity owner = level.getEntity(data.getUUID(OWNER_KEY));
        if (!(owner instanceof ServerPlayer caster) || !caster.isAlive()) return;
        // The index is clamped so that bad data still maps onto the ring. The target uses the same
        // formula as cast, so each blade keeps its place in the spread while the caster turns.
        int index = Mth.clamp(data.getInt(INDEX_KEY), 0, BLADE_COUNT - 1);
        float phase = data.getFloat(PHASE_KEY);
        Vec3 look = normalized(caster.getLookAngle(), new Vec3(0.0, 0.0, 1.0));
        Vec3 side = look.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 1.0e-6) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        Vec3 up = side.cross(look).normalize();
        float angle = phase + index * (float) (Math.PI * 2.0) / BLADE_COUNT;
        double spreadWave = 0.78 + (index % 5) * 0.11;
        Vec3 target = caster.getEyePosition().add(look.scale(RANGE))
                .add(side.scale(Mth.cos(angle * 1.7F + index * 0.31F) * 5.8 * spreadWave))
                .add(up.scale(Mth.sin(angle * 1.3F - index * 0.27F) * 4.2 * spreadWave));
        // The new heading runs from the blade's current spot, which stays at its origin while it
        // waits.
        Vec3 updated = normalized(target.subtract(blade.position()), look);
        data.putDouble(DIRECTION_X_KEY, updated.x);
        data.putDouble(DIRECTION_Y_KEY, updated.y);
        data.putDouble(DIRECTION_Z_KEY, updated.z);
        setRotation(blade, updated);
    }

    private static void setRotation(WindBladesShowerEntity blade, Vec3 direction) {
        // A direction of (0,0,1) gives yaw 0 and pitch 0, and straight up (0,1,0) gives pitch -90.
        // The previous-tick rotations are set to the same values so no interpolation from an older
        // angle occurs.
        float yaw = (float) (Mth.atan2(-direction.x, direction.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Math.asin(Mth.clamp(direction.y, -1.0, 1.0)) * Mth.RAD_TO_DEG);
        blade.setYRot(yaw);
        blade.setXRot(pitch);
        blade.yRotO = yaw;
        blade.xRotO = pitch;
    }

    private static void spawnTrail(ServerLevel level, WindBladesShowerEntity blade, Vec3 direction) {
        // The trail spawns 0.55 blocks behind the blade, with dust every tick and a cloud on even
        // tick counts.
        Vec3 back = blade.position().subtract(direction.scale(0.55));
        level.sendParticles(WHITE_WIND_DUST, back.x, back.y, back.z, 2, 0.13, 0.13, 0.13, 0.025);
        if ((blade.tickCount & 1) == 0) level.sendParticles(ParticleTypes.CLOUD, back.x, back.y, back.z,
                1, 0.09, 0.09, 0.09, 0.015);
    }

    private static void impact(ServerLevel level, Vec3 position) {
        level.sendParticles(WHITE_WIND_DUST, position.x, position.y, position.z, 18, 0.48, 0.48, 0.48, 0.10);
        level.sendParticles(ParticleTypes.CLOUD, position.x, position.y, position.z, 10, 0.40, 0.40, 0.40, 0.08);
        level.playSound(null, position.x, position.y, position.z, SoundEvents.PLAYER_ATTACK_CRIT,
                SoundSource.PLAYERS, 0.9F, 1.65F);
    }

    private static Vec3 direction(CompoundTag data) {
        // Missing keys read as zero, which gives the +Z fallback.
        return normalized(new Vec3(data.getDouble(DIRECTION_X_KEY), data.getDouble(DIRECTION_Y_KEY),
                data.getDouble(DIRECTION_Z_KEY)), new Vec3(0.0, 0.0, 1.0));
    }

    private static Vec3 normalized(Vec3 vector, Vec3 fallback) {
        // Vectors with a squared length under 1e-6 (length under 0.001) take the fallback instead
        // of being normalized.
        return vector.lengthSqr() < 1.0e-6 ? fallback : vector.normalize();
    }

    public static boolean isWindTrident(WindBladesShowerEntity entity) {
        return entity.getCustomName() != null && WIND_TRIDENT_MARKER.equals(entity.getCustomName().getString());
    }
}
