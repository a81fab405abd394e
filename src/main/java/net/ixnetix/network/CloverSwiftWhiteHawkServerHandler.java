/*
 * Summons and drives a wind hawk on the server, either as a straight dash that damages living
 * things along its path or as a mount flown by its caster, who may be a player or a Yuno mob. cast
 * spawns the hawk, tags it through its custom name, and stores the owner, cast direction, damage
 * multiplier, age and rider inputs in its persistent data. The post-tick event reads that data
 * back each tick and hands the hawk to the dash, player-ride or Yuno-ride routine. setControls is
 * public and writes the clamped rider input that tickRide reads. DASH_HITS is static state shared
 * by all hawks; finish and the level-leave event clear a hawk's entry.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.entity.SwiftWhiteHawkEntity;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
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
public final class CloverSwiftWhiteHawkServerHandler {
    /**
     * The custom name is the only tag that marks a hawk as handled here; isSwiftWhiteHawk and
     * isRideableHawk compare against these strings.
     */
    public static final String DASH_MARKER = "ixnetix:swift_white_hawk_dash";
    public static final String RIDE_MARKER = "ixnetix:swift_white_hawk_ride";
    /**
     * BASE_DAMAGE is scaled by the stored multiplier for each dash hit, and DASH_TICKS is the base
     * lifetime passed to CloverRuneEntity.duration.
     */
    public static final float BASE_DAMAGE = 12.0F; public static final int DASH_TICKS = 23;
    /**
     * If the player owner is off the hawk during this many ticks after the cast, tickRide seats
     * them again instead of ending the ride.
     */
    private static final int RIDING_SHIFT_GRACE_TICKS = 20;

    /**
     * Distances per tick. The dash moves by setPos, while the ride speeds set the length of the
     * vector passed to move.
     */
    private static final double DASH_SPEED = 1.55D; private static final double RIDE_SPEED = 0.86D; private static final double BOOST_SPEED = 1.18D;
    private static final String INITIALIZED_KEY = "ixnetix_swift_white_hawk_initialized";
    private static final String OWNER_KEY = "ixnetix_swift_white_hawk_owner";
    private static final String DIRECTION_X_KEY = "ixnetix_swift_white_hawk_direction_x";
    private static final String DIRECTION_Y_KEY = "ixnetix_swift_white_hawk_direction_y";
    private static final String DIRECTION_Z_KEY = "ixnetix_swift_white_hawk_direction_z";
    private static final String DAMAGE_MULTIPLIER_KEY = "ixnetix_swift_white_hawk_damage_multiplier";
    private static final String AGE_KEY = "ixnetix_swift_white_hawk_age";
    private static final String INPUT_STRAFE_KEY = "ixnetix_swift_white_hawk_strafe";
    private static final String INPUT_FORWARD_KEY = "ixnetix_swift_white_hawk_forward";
    private static final String INPUT_ASCENDING_KEY = "ixnetix_swift_white_hawk_ascending";
    private static final String INPUT_BOOSTING_KEY = "ixnetix_swift_white_hawk_boosting";
    private static final String INPUT_YAW_KEY = "ixnetix_swift_white_hawk_yaw";
    private static final String INPUT_PITCH_KEY = "ixnetix_swift_white_hawk_pitch";
    /**
     * Maps a dash hawk's UUID to the UUIDs it has already struck, so each target is damaged at
     * most once per dash.
     */
    private static final Map<UUID, Set<UUID>> DASH_HITS = new HashMap<>();
    private static final DustParticleOptions WHITE_WIND_DUST =
            new DustParticleOptions(new Vector3f(0.94F, 1.0F, 1.0F), 1.35F);

    private CloverSwiftWhiteHawkServerHandler() {}

    public static void cast(LivingEntity caster, float damageMultiplier, boolean rideMode) {
        cast(caster, damageMultiplier, rideMode, false);
    }

    public static void castEagle(ServerPlayer caster) {
        cast(caster, 1.0F, true, true);
    }

    /**
     * Spawns and configures the hawk. For ride mode it then seats the caster. For dash mode it
     * opens a hit set. Cast sound and visuals run unless this is the eagle variant.
     */
    private static void cast(LivingEntity caster, float damageMultiplier, boolean rideMode, boolean eagle) {
        if (caster == null || !caster.isAlive()) return;

        ServerLevel level = (ServerLevel) caster.level();
        Vec3 direction = normalized(caster.getLookAngle());
        // A ride hawk spawns 0.65 below the caster's feet so the caster can sit on it. A dash hawk
        // starts 1.45 blocks ahead of the eyes along the look direction.
        Vec3 origin = rideMode
                ? caster.position().add(0.0D, -0.65D, 0.0D)
                : caster.getEyePosition().add(direction.scale(1.45D));
        SwiftWhiteHawkEntity hawk = IxnetixModEntities.SWIFT_WHITE_HAWK.get()
                .spawn(level, BlockPos.containing(origin), MobSpawnType.MOB_SUMMONED);
        // spawn can return null, in which case nothing is set up.
        if (hawk == null) return;

        if (rideMode) {
            // Lift the spawn point until the hawk fits, at most six half-block steps
            for (int i = 0; i < 6; i++) {
                // Moving the box by origin minus the spawn position tests the hawk's box as if it
                // stood at origin.
                if (level.noCollision(hawk, hawk.getBoundingBox().move(origin.subtract(hawk.position())))) break;
                origin = origin.add(0.0D, 0.5D, 0.0D);
            }
        }
        CloverRuneEntity.capture(hawk, new CloverRuneSpell(caster).modifiers);
        // The eagle name takes precedence over the ride and dash markers, and it still counts as a
        // rideable hawk.
        hawk.setCustomName(Component.literal(eagle
                ? "ixnetix:silver_eagle"
                : rideMode ? RIDE_MARKER : DASH_MARKER));
        hawk.setCustomNameVisible(false);
        // The position is set before configure so that applyHawkHitbox builds the box around
        // origin.
        hawk.setPos(origin.x, origin.y, origin.z);
        configure(hawk, rideMode);
        setRotation(hawk, direction);

        CompoundTag data = hawk.getPersistentData();
        data.putBoolean(INITIALIZED_KEY, true);
        data.putUUID(OWNER_KEY, caster.getUUID());
        data.putDouble(DIRECTION_X_KEY, direction.x);
        data.putDouble(DIRECTION_Y_KEY, direction.y);
        data.putDouble(DIRECTION_Z_KEY, direction.z);
        // The multiplier is floored at 0.05. A zero or negative input still gives 12 × 0.05 = 0.6
        // damage per dash hit.
        data.putFloat(DAMAGE_MULTIPLIER_KEY, Math.max(0.05F, damageMultiplier));
        CloverWindLightDamage.capture(data, data.getFloat(DAMAGE_MULTIPLIER_KEY));
        data.putInt(AGE_KEY, 0);
        // Seeds zero movement and the caster's rotation so the first ride tick hovers facing the
        // caster's way. For a dash hawk setControls returns at once, because it is not rideable.
        setControls(hawk, 0.0F, 0.0F, false, false, caster.getYRot(), caster.getXRot());

        if (rideMode) {
            // The gap from the caster to the seat must be free of collisions, and the forced mount
            // must succeed. Otherwise the hawk is discarded before any sound, particles or hit set
            // are created.
            Vec3 seatTravel = hawk.getPassengerRidingPosition(caster).subtract(caster.position());
            if (!level.noCollision(caster, caster.getBoundingBox().expandTowards(seatTravel)) || !caster.startRiding(hawk, true)) {
                hawk.discard();
                return;
            }
            hawk.positionRider(caster);
            if (caster instanceof Player player) alignRiderYaw(player, hawk);
        } else DASH_HITS.put(hawk.getUUID(), new HashSet<>());

        if (!eagle) {
            level.playSound(null, caster.blockPosition(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS,
                    1.55F, rideMode ? 1.12F : 1.42F);
            CloverSharedCast.particles(caster, level, WHITE_WIND_DUST,
                    origin.x, origin.y, origin.z, 24, 0.8D, 0.45D, 0.8D, 0.12D);
            CloverMagicServerHandler.sendSpellScreenShake(level, caster.position(), 22.0F, 6, 0.14F, 0);
        }
    }

    /**
     * Only server-side hawks that carry a marker are handled. All other entities pass through
     * untouched.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof SwiftWhiteHawkEntity hawk) || hawk.level().isClientSide() || !isSwiftWhiteHawk(hawk)) return;

        ServerLevel level = (ServerLevel) hawk.level();
        CompoundTag data = hawk.getPersistentData();
        // A marked hawk without the initialized flag, meaning one not set up by cast, is removed
        // at once.
        if (!data.getBoolean(INITIALIZED_KEY)) { hawk.discard(); return; }

        // Age is raised before dispatch, so the first handled tick sees age 1.
        int age = data.getInt(AGE_KEY) + 1;
        data.putInt(AGE_KEY, age);
        Entity owner = data.hasUUID(OWNER_KEY) ? level.getEntity(data.getUUID(OWNER_KEY)) : null;
        // The owner is looked up only in this level. If the owner is absent here or is not alive,
        // the hawk ends quietly, with no burst.
        if (!(owner instanceof LivingEntity caster) || !caster.isAlive()) { finish(level, hawk, false); return; }

        // A rideable hawk goes to the player or Yuno routine according to its owner's type. Every
        // other case runs the dash, including a ride hawk owned by some other kind of living
        // entity.
        if (isRideableHawk(hawk) && caster instanceof ServerPlayer player) tickRide(level, hawk, player, data, age);
        else if (isRideableHawk(hawk) && caster instanceof YunoGrinberryallEntity yuno) tickYunoRide(level, hawk, yuno, age);
        else tickDash(level, hawk, caster, data, age);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Drops the hit set whenever a hawk leaves the level, by unloading or by discard alike.
        if (event.getEntity() instanceof SwiftWhiteHawkEntity hawk && !hawk.level().isClientSide() && isSwiftWhiteHawk(hawk)) DASH_HITS.remove(hawk.getUUID());
    }

    /**
     * Ignored for dash hawks. Axes are clamped to [-1, 1], yaw is wrapped into [-180, 180), and
     * pitch is clamped to ±80. For example, a yaw of 370 is stored as 10.
     */
    public static void setControls(
            SwiftWhiteHawkEntity hawk, float strafe, float forward, boolean ascending, boolean boosting, float yaw, float pitch
    ) {
        if (hawk == null || !isRideableHawk(hawk)) return;
        CompoundTag data = hawk.getPersistentData();
        data.putFloat(INPUT_STRAFE_KEY, Mth.clamp(strafe, -1.0F, 1.0F));
        data.putFloat(INPUT_FORWARD_KEY, Mth.clamp(forward, -1.0F, 1.0F));
        data.putBoolean(INPUT_ASCENDING_KEY, ascending);
        data.putBoolean(INPUT_BOOSTING_KEY, boosting);
        data.putFloat(INPUT_YAW_KEY, Mth.wrapDegrees(yaw));
        data.putFloat(INPUT_PITCH_KEY, Mth.clamp(pitch, -80.0F, 80.0F));
    }

    public static boolean isRider(Player player, SwiftWhiteHawkEntity hawk) {
        // Only the first passenger counts as the rider.
        return player != null && hawk != null && isRideableHawk(hawk) && hawk.getFirstPassenger() == player;
    }

    private static void tickDash(ServerLevel level, SwiftWhiteHawkEntity hawk, LivingEntity caster, CompoundTag data, int age) {
        // Called every tick to keep the hawk AI-less, gravity-free, invulnerable and passing
        // through blocks.
        configure(hawk, false);
        // The stored cast direction is passed in on every tick, and the steered result is used for
        // this tick only.
        Vec3 direction = CloverRuneEntity.steer(hawk, direction(data));
        setRotation(hawk, direction);
        double speedScale = caster instanceof ServerPlayer player
                ? CloverSpellProgressionData.travelSpeedMultiplier(player, "Swift White Hawk") : 1.0D;
        // The base speed of 1.55 goes through the rune speed, the progression multiplier and the
        // projectile multiplier. With all three at 1, the hawk covers 1.55 blocks a tick.
        Vec3 motion = direction.scale(CloverRuneEntity.speed(hawk, DASH_SPEED) * speedScale
                * CloverProjectileInteractions.speedMultiplier(hawk));
        Vec3 start = hawk.position(); Vec3 intendedEnd = start.add(motion);
        // A ray against block colliders, ignoring fluids, decides whether this step ends on a
        // wall.
        BlockHitResult blockHit = level.clip(new ClipContext(
                start, intendedEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, hawk));
        boolean hitBlock = blockHit.getType() == HitResult.Type.BLOCK;
        // On a hit the hawk stops 0.08 short of the hit point, along its direction, so it is not
        // left inside the block face.
        Vec3 end = hitBlock ? blockHit.getLocation().subtract(direction.scale(0.08D)) : intendedEnd; Vec3 actualMotion = end.subtract(start);
        // Hit area: the hitbox before and after the step, joined and inflated. Moving 1.55 along
        // +X, the 2.7-wide box spans 4.25 blocks, and inflation by 2.35 on each side makes it
        // 8.95. The height is 0.74 + 2.0 = 2.74.
        AABB swept = hawk.getBoundingBox().minmax(hawk.getBoundingBox().move(actualMotion)).inflate(2.35D, 1.0D, 1.25D);
        // Targets are struck before the hawk moves, using the swept area of this step.
        hitDashTargets(level, hawk, caster, swept, direction, data);

        hawk.setPos(end.x, end.y, end.z);
        // setPos rebuilds the bounding box from the entity's own dimensions, so the wide custom
        // box is reapplied after each move.
        applyHawkHitbox(hawk);
        hawk.setDeltaMovement(Vec3.ZERO); hawk.hurtMarked = true;

        Vec3 trail = hawk.position().subtract(direction.scale(0.85D));
        CloverSharedCast.particles(caster, level, WHITE_WIND_DUST, trail.x, trail.y, trail.z, 5, 0.48D, 0.32D, 0.48D, 0.08D);
        if ((age & 1) == 0) CloverSharedCast.particles(caster, level, ParticleTypes.CLOUD, trail.x, trail.y, trail.z, 2, 0.35D, 0.22D, 0.35D, 0.045D);
        // Reaching a block ends the dash with a burst. Reaching the lifetime ends it silently.
        if (hitBlock || age >= CloverRuneEntity.duration(hawk, DASH_TICKS)) finish(level, hawk, hitBlock);
    }

    private static void hitDashTargets(ServerLevel level, SwiftWhiteHawkEntity hawk, LivingEntity caster, AABB area, Vec3 direction, CompoundTag data) {
        // computeIfAbsent recreates the set if the entry is gone, for example after the map was
        // cleared.
        Set<UUID> hit = DASH_HITS.computeIfAbsent(hawk.getUUID(), ignored -> new HashSet<>());
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, candidate ->
                candidate.isAlive() && candidate != hawk && candidate != caster && !hit.contains(candidate.getUUID())
                        && CloverBlackCocoonServerHandler.canSpellHit(candidate, caster.getUUID()))) {
            // The target is recorded before damage is tried, so a hit that does not land is not
            // retried on later ticks.
            hit.add(target.getUUID());
            // Damage dealt is the drop in health plus absorption, floored at 0. Going from 20
            // health and 4 absorption to 16 and 0 counts as 8, which feeds damage XP for a player
            // caster.
            float before = target.getHealth() + target.getAbsorptionAmount();
            boolean landed = CloverWindLightDamage.hit(hawk, target, caster instanceof Player player
                    ? level.damageSources().playerAttack(player) : level.damageSources().indirectMagic(hawk, caster),
                    BASE_DAMAGE * Math.max(0.05F, data.getFloat(DAMAGE_MULTIPLIER_KEY)));
            if (landed) {
                float dealt = Math.max(0.0F, before - target.getHealth() - target.getAbsorptionAmount());
                if (caster instanceof ServerPlayer serverPlayer) CloverSpellProgressionData.addDamageXp(serverPlayer, "Swift White Hawk", dealt);
            }
            // Knockback is applied whether or not the damage landed: 0.48 along the dash direction
            // plus 0.1 upward.
            target.setDeltaMovement(target.getDeltaMovement().add(direction.scale(0.48D)).add(0.0D, 0.1D, 0.0D));
            target.hasImpulse = true; target.hurtMarked = true;
            CloverSharedCast.particles(caster, level, WHITE_WIND_DUST, target.getX(),
                    target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 16, 0.5D, 0.5D, 0.5D, 0.1D);
        }
    }

    /**
     * Turns the stored rider input into one collision-checked move, then keeps the rider seated
     * and facing the hawk's way.
     */
    private static void tickRide(ServerLevel level, SwiftWhiteHawkEntity hawk, ServerPlayer owner, CompoundTag data, int age) {
        configure(hawk, true);
        Entity passenger = hawk.getFirstPassenger();
        // With no passenger, the owner is reseated if it is still within the first 20 ticks and
        // the owner is within 5 blocks (25 squared). Otherwise the ride ends with a burst.
        if (passenger == null) {
            if (age <= RIDING_SHIFT_GRACE_TICKS && owner.distanceToSqr(hawk) <= 25.0D) {
                owner.startRiding(hawk, true);
                hawk.positionRider(owner);
                return;
            }
            finish(level, hawk, true);
            return;
        }
        // Any passenger other than the owner is dismounted, and the hawk ends.
        if (passenger != owner) {
            passenger.stopRiding();
            finish(level, hawk, true);
            return;
        }

        float yaw = data.getFloat(INPUT_YAW_KEY);
        float pitch = data.getFloat(INPUT_PITCH_KEY);
        float forwardInput = data.getFloat(INPUT_FORWARD_KEY);
        float strafeInput = data.getFloat(INPUT_STRAFE_KEY);
        boolean ascending = data.getBoolean(INPUT_ASCENDING_KEY);
        double speed = (data.getBoolean(INPUT_BOOSTING_KEY) ? BOOST_SPEED : RIDE_SPEED)
                * CloverSpellProgressionData.travelSpeedMultiplier(owner,
                isSilverEagle(hawk) ? "Silver Eagle" : "Swift White Hawk");
        // Forward flight follows the pitched look vector. Backward input and strafe use only the
        // horizontal yaw. For yaw 0, horizontalForward is (0, 0, 1) and right is (1, 0, 0).
        Vec3 look = Vec3.directionFromRotation(pitch, yaw).normalize();
        Vec3 horizontalForward = Vec3.directionFromRotation(0.0F, yaw).normalize();
        Vec3 right = new Vec3(horizontalForward.z, 0.0D, -horizontalForward.x);
        // The weights only mix the direction, because the result is normalized to the speed. With
        // forward 1 and strafe 1 at yaw 0 and pitch 0, (0.72, 0, 1) becomes about (0.50, 0, 0.70)
        // at speed 0.86.
        Vec3 desired = look.scale(Math.max(0.0F, forwardInput))
                .add(horizontalForward.scale(Math.min(0.0F, forwardInput) * 0.68D))
                .add(right.scale(strafeInput * 0.72D));
        // Ascending adds lift before normalization, so it shares the fixed speed with the other
        // inputs.
        if (ascending) desired = desired.add(0.0D, 0.82D, 0.0D);
        // With no input, the previous motion keeps 45% each tick, so the hawk glides to a stop.
        Vec3 velocity = desired.lengthSqr() < 1.0E-5D ? hawk.getDeltaMovement().scale(0.45D)
                : desired.normalize().scale(speed);

        // Motion is cancelled if the rider's swept box would collide, or if the destination is
        // outside the world border or in an unloaded chunk.
        if (!level.noCollision(owner, owner.getBoundingBox().expandTowards(velocity))
                || !level.getWorldBorder().isWithinBounds(BlockPos.containing(hawk.position().add(velocity)))
                || !level.hasChunkAt(BlockPos.containing(hawk.position().add(velocity)))) velocity = Vec3.ZERO;
        // If only the hawk's own box is blocked, the step shrinks to 12%, and move then resolves
        // the remaining collision.
        if (!level.noCollision(hawk, hawk.getBoundingBox().move(velocity))) velocity = velocity.scale(0.12D);

        Vec3 before = hawk.position();
        // Physics is switched on so move stops at blocks. The wide hitbox must then be reapplied.
        hawk.noPhysics = false; hawk.move(MoverType.SELF, velocity); applyHawkHitbox(hawk);
        // The real displacement becomes both the hawk's and the rider's motion, so both stay in
        // step after collisions.
        Vec3 actual = hawk.position().subtract(before); hawk.setDeltaMovement(actual);
        hawk.hasImpulse = true; hawk.hurtMarked = true;
        Vec3 facing = actual.lengthSqr() > 1.0E-5D ? actual.normalize() : look;
        setRotation(hawk, facing); hawk.positionRider(owner); alignRiderYaw(owner, hawk);
        // Clearing fall distance each tick keeps the flight from building up fall damage for the
        // rider.
        owner.fallDistance = 0.0F; owner.setDeltaMovement(actual);
        owner.hasImpulse = true; owner.hurtMarked = true;
        if ((age & 1) == 0 && !isSilverEagle(hawk)) {
            Vec3 trail = hawk.position().subtract(facing.scale(1.05D));
            CloverSharedCast.particles(owner, level, WHITE_WIND_DUST, trail.x, trail.y, trail.z,
                    4, 0.5D, 0.22D, 0.5D, 0.075D);
        }
    }

    private static void tickYunoRide(ServerLevel level, SwiftWhiteHawkEntity hawk, YunoGrinberryallEntity owner, int age) {
        configure(hawk, true);
        LivingEntity target = owner.getTarget();
        // The ride ends if the owner's AI is off, it cannot ride, it is not seated on this hawk,
        // it has no live target, the age passes 400 ticks, or it is bound. Mana is spent last, so
        // 2 points are charged only when every earlier check passes.
        if (owner.isNoAi() || !owner.canRideHawk() || owner.getVehicle() != hawk || target == null || !target.isAlive()
                || age > 400 || CloverDarkBindingServerHandler.isBound(owner) || !owner.spendFlightMana(2)) {
            if (owner.getVehicle() == hawk) owner.stopRiding();
            // After dismounting, the owner gets 100 ticks of slow falling.
            owner.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false));
            finish(level, hawk, true);
            return;
        }
        // The goal is 11 blocks from the target, horizontally on the owner's side, and 1 block up.
        // Vec3.normalize yields zero for a near-zero vector, so an owner straight above the target
        // aims at 1 block over it.
        Vec3 away = owner.position().subtract(target.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
        Vec3 goal = target.position().add(away.scale(11.0D)).add(0.0D, 1.0D, 0.0D);
        Vec3 delta = goal.subtract(owner.position());
        // Speed is 12% of the remaining distance, capped at 0.86. A goal 5 blocks away gives 0.6,
        // and 10 or more blocks gives 0.86.
        Vec3 motion = delta.normalize().scale(Math.min(RIDE_SPEED, delta.length() * 0.12D));
        if (owner.castAction() != 0) motion = motion.scale(0.25D);
        // If either the hawk or the owner is blocked, the hawk tries a 0.3 climb. If that is
        // blocked as well, it holds still.
        if (!level.noCollision(hawk, hawk.getBoundingBox().expandTowards(motion))
                || !level.noCollision(owner, owner.getBoundingBox().expandTowards(motion))) {
            Vec3 rise = new Vec3(0.0D, 0.3D, 0.0D);
            motion = level.noCollision(hawk, hawk.getBoundingBox().expandTowards(rise))
                    && level.noCollision(owner, owner.getBoundingBox().expandTowards(rise))
                    ? rise : Vec3.ZERO;
        }
        Vec3 before = hawk.position();
        Vec3 previousSeat = owner.position();
        hawk.noPhysics = false;
        hawk.move(MoverType.SELF, motion);
        applyHawkHitbox(hawk);
        Vec3 actual = hawk.position().subtract(before);
        hawk.setDeltaMovement(actual);
        hawk.hasImpulse = true;
        hawk.hurtMarked = true;
        setRotation(hawk, actual.lengthSqr() > 0.001D ? actual.normalize() : target.position().subtract(hawk.position()).normalize());
        hawk.positionRider(owner);
        // The owner's previous-position fields are set to the seat before this move, so they span
        // exactly this tick's travel.
        owner.xo = owner.xOld = previousSeat.x;
        owner.yo = owner.yOld = previousSeat.y;
        owner.zo = owner.zOld = previousSeat.z;
        owner.fallDistance = 0.0F;
        owner.setDeltaMovement(actual);
        owner.hurtMarked = true;
        if (age % 3 == 0) level.sendParticles(WHITE_WIND_DUST,
                hawk.getX(), hawk.getY(), hawk.getZ(), 3, 0.4D, 0.15D, 0.4D, 0.03D);
    }

    /**
     * The burst effects are skipped for the eagle. The hit set is removed before discard.
     */
    private static void finish(ServerLevel level, SwiftWhiteHawkEntity hawk, boolean burst) {
        if (burst && !isSilverEagle(hawk)) {
            Vec3 position = hawk.position();
            level.sendParticles(WHITE_WIND_DUST, position.x, position.y, position.z, 24, 0.8D, 0.55D, 0.8D, 0.12D);
            level.sendParticles(ParticleTypes.CLOUD, position.x, position.y, position.z, 10, 0.65D, 0.4D, 0.65D, 0.07D);
            level.playSound(null, hawk.blockPosition(), SoundEvents.WIND_CHARGE_BURST.value(),
                    SoundSource.PLAYERS, 1.0F, 1.25F);
        }
        DASH_HITS.remove(hawk.getUUID());
        hawk.discard();
    }

    private static void configure(SwiftWhiteHawkEntity hawk, boolean rideMode) {
        hawk.setNoAi(true); hawk.setNoGravity(true); hawk.setInvisible(false);
        // Dash hawks cannot be hurt. Ride hawks can be hurt and have their health capped at the
        // maximum.
        hawk.setInvulnerable(!rideMode);
        if (rideMode && hawk.getHealth() > hawk.getMaxHealth()) hawk.setHealth(hawk.getMaxHealth());
        // Persistence keeps the hawk from despawning. A dash hawk ignores block collision, because
        // its path is checked by a ray instead.
        hawk.setPersistenceRequired(); hawk.noPhysics = !rideMode;
        applyHawkHitbox(hawk);
        if (!rideMode) hawk.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * The box does not depend on the entity's own dimensions. It is 2.7 wide on X and Z and runs
     * from 0.12 below the feet to 0.62 above them.
     */
    public static void applyHawkHitbox(SwiftWhiteHawkEntity hawk) {
        double halfWidth = 1.35D;
        hawk.setBoundingBox(new AABB(hawk.getX() - halfWidth, hawk.getY() - 0.12D,
                hawk.getZ() - halfWidth, hawk.getX() + halfWidth, hawk.getY() + 0.62D,
                hawk.getZ() + halfWidth));
    }

    /**
     * The constant converts radians to degrees. A direction of (1, 0, 0) gives yaw -90, and (0, 1,
     * 0) gives pitch -90. Setting the previous-rotation fields as well removes the interpolated
     * turn.
     */
    private static void setRotation(SwiftWhiteHawkEntity hawk, Vec3 direction) {
        float yaw = (float) (Mth.atan2(-direction.x, direction.z) * 57.2957763671875D);
        float pitch = (float) (-Math.asin(Mth.clamp(direction.y, -1.0D, 1.0D)) * 57.2957763671875D);
        hawk.setYRot(yaw); hawk.setXRot(pitch); hawk.yRotO = yaw; hawk.xRotO = pitch;
    }

    /**
     * Copies only the hawk's yaw into the rider's body and head, and leaves pitch unchanged.
     */
    public static void alignRiderYaw(Player rider, SwiftWhiteHawkEntity hawk) {
        if (rider == null || hawk == null) return;
        float yaw = hawk.getYRot();
        rider.yBodyRot = yaw; rider.yBodyRotO = yaw;
        rider.yHeadRot = yaw; rider.yHeadRotO = yaw;
    }

    /**
     * Sets the hawk's rotation and previous rotation to the given look, clamping pitch to ±89.9.
     * Yaw is not wrapped.
     */
    public static void applyLocalRiderLook(SwiftWhiteHawkEntity hawk, float yaw, float pitch) {
        if (hawk == null) {
            return;
        }
        hawk.setYRot(yaw);
        hawk.setXRot(Mth.clamp(pitch, -89.9F, 89.9F));
        hawk.yRotO = yaw;
        hawk.xRotO = hawk.getXRot();
    }

    /**
     * Missing keys read as 0, so a hawk with no stored direction falls back to +Z through
     * normalized.
     */
    private static Vec3 direction(CompoundTag data) {
        return normalized(new Vec3(data.getDouble(DIRECTION_X_KEY),
                data.getDouble(DIRECTION_Y_KEY), data.getDouble(DIRECTION_Z_KEY)));
    }

    private static Vec3 normalized(Vec3 vector) {
        // The threshold on the squared length means any vector shorter than 0.001 becomes (0, 0,
        // 1).
        return vector.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : vector.normalize();
    }

    /**
     * The eagle marker counts as a hawk here, so eagles receive the tick and leave handling.
     */
    public static boolean isSwiftWhiteHawk(SwiftWhiteHawkEntity entity) {
        if (entity.getCustomName() == null) return false;
        String marker = entity.getCustomName().getString();
        return DASH_MARKER.equals(marker) || RIDE_MARKER.equals(marker)
                || "ixnetix:silver_eagle".equals(marker);
    }
    public static boolean isSilverEagle(SwiftWhiteHawkEntity hawk) {
        return hawk.getCustomName() != null
                && "ixnetix:silver_eagle".equals(hawk.getCustomName().getString());
    }
    /**
     * Dash-marked hawks are never rideable. Only the ride and eagle markers qualify.
     */
    public static boolean isRideableHawk(SwiftWhiteHawkEntity entity) {
        return isSilverEagle(entity) || (entity.getCustomName() != null
                && RIDE_MARKER.equals(entity.getCustomName().getString()));
    }
}
