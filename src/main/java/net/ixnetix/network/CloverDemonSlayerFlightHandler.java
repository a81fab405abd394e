/*
 * Turns the Demon-Slayer item into a rideable flying sword entity and back again, entirely through
 * persistent-data tags on the player and the sword. spawnAndRide consumes the item, spawns an
 * owned sword and mounts the player; interact and recallForWeaponSpell go through retrieve to
 * discard it and return the item. Rider input arrives through setControls and is only stored; the
 * pre-tick handler reasserts the sword's flags and zeroes vanilla motion, then the post-tick
 * handler applies one self-move, either steered flight or an unoccupied fall. The sword's owner
 * UUID, the player's pointer to the sword and the player's placement lock link these calls
 * together.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.entity.DemonSlayerEntityEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.progression.CloverRaceSkillBonuses;
import net.ixnetix.progression.CloverStatOverrides;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverDemonSlayerFlightHandler {
    /**
     * Owner UUID lives on the sword; the vehicle pointer and the placement lock, a game time in
     * ticks, live on the player.
     */
    private static final String OWNER_KEY = "ixnetix_demon_slayer_flight_owner";
    private static final String VEHICLE_POINTER_KEY = "ixnetix_demon_slayer_flight_entity";
    private static final String PLACEMENT_LOCK_UNTIL_KEY = "ixnetix_demon_slayer_place_lock_until";

    /**
     * Written only by setControls, already clamped, and read each post-tick by
     * tickControlledFlight.
     */
    private static final String INPUT_STRAFE_KEY = "ixnetix_demon_slayer_strafe";
    private static final String INPUT_FORWARD_KEY = "ixnetix_demon_slayer_forward";
    private static final String INPUT_ASCENDING_KEY = "ixnetix_demon_slayer_ascending";
    private static final String INPUT_BOOSTING_KEY = "ixnetix_demon_slayer_boosting";
    private static final String INPUT_YAW_KEY = "ixnetix_demon_slayer_yaw";
    private static final String INPUT_PITCH_KEY = "ixnetix_demon_slayer_pitch";

    // Persisted actual movement velocity, applied in post-tick as one self-move.
    private static final String VELOCITY_X_KEY = "ixnetix_demon_slayer_velocity_x";
    private static final String VELOCITY_Y_KEY = "ixnetix_demon_slayer_velocity_y";
    private static final String VELOCITY_Z_KEY = "ixnetix_demon_slayer_velocity_z";
    /**
     * Flight speed holds the length of last tick's actual movement; fall speed holds the signed
     * vertical speed used only while no one rides.
     */
    private static final String FLIGHT_SPEED_KEY = "ixnetix_demon_slayer_flight_speed";
    private static final String FALL_SPEED_KEY = "ixnetix_demon_slayer_fall_speed";

    // Speeds are in blocks per tick. Acceleration is a fraction of the target
    // speed added per tick, so the sword ramps up instead of snapping to top speed.
    private static final double NORMAL_SPEED = 0.87D;
    /**
     * Exactly 1.5 times NORMAL_SPEED; both are scaled by the rider's broom speed multiplier before
     * use.
     */
    private static final double BOOST_SPEED = 1.305D;
    private static final double ACCELERATION = 0.16D;
    /**
     * Fraction of the gap between current and target velocity closed per tick while input is held;
     * IDLE_DRAG shrinks velocity when there is no input.
     */
    private static final double VELOCITY_TURN_BLEND = 0.13D;
    private static final double IDLE_DRAG = 0.78D;

    // Turn rate limits in degrees per tick, scaled by current speed.
    private static final float MIN_TURN_RATE = 3.0F;
    private static final float MAX_TURN_RATE = 5.5F;
    private static final float LOOK_TURN_RATE = 3.5F;

    /**
     * Gives a 1.24 by 1.24 block footprint, 0.20 tall, with its bottom at the entity's Y.
     */
    private static final double SWORD_HITBOX_RADIUS = 0.62D;
    private static final double SWORD_HITBOX_HEIGHT = 0.20D;

    // Vertical drop from the player's position to the sword spawn point.
    private static final double RIDER_Y_OFFSET = 0.74D;

    // Red and black anti-magic particle colors.
    private static final DustParticleOptions RED_ANTI_MAGIC = new DustParticleOptions(
            new Vector3f(0.950F, 0.012F, 0.035F), 1.1F
    );
    private static final DustParticleOptions BLACK_ANTI_MAGIC = new DustParticleOptions(
            new Vector3f(0.025F, 0.000F, 0.015F), 1.3F
    );

    private CloverDemonSlayerFlightHandler() {
    }

    /**
     * Returns true whenever the use is handled, including the lock and existing-sword cases, and
     * false only for a wrong item or a failed spawn or mount.
     */
    public static boolean spawnAndRide(ServerPlayer player, InteractionHand hand, ItemStack held) {
        if (player == null || held == null || !held.is(IxnetixModItems.DEMON_SLAYER.get())) return false;
        // A lock set by retrieve makes a use within 10 ticks of pickup do nothing but still count
        // as handled.
        if (player.serverLevel().getGameTime() < player.getPersistentData().getLong(PLACEMENT_LOCK_UNTIL_KEY)) return true;

        // A pointer that resolves to an owned sword means the item must not spawn a second one, so
        // the player remounts and the held stack is left untouched.
        DemonSlayerEntityEntity existing = findOwnedVehicle(player);
        if (existing != null) {
            if (existing.getPassengers().isEmpty()) {
                player.startRiding(existing, true);
            } else {
                player.displayClientMessage(Component.literal("Your Demon-Slayer Sword is already being ridden"), true);
            }
            return true;
        }

        ServerLevel level = player.serverLevel();
        DemonSlayerEntityEntity sword = IxnetixModEntities.DEMON_SLAYER_ENTITY.get().create(level);
        if (sword == null) return false;

        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        // Looking straight up or down leaves almost no horizontal component, so the forward
        // direction falls back to the body yaw.
        if (horizontal.lengthSqr() < 1.0E-5D) horizontal = Vec3.directionFromRotation(0.0F, player.getYRot());
        horizontal = horizontal.normalize();
        // Aims 0.2 blocks ahead of the player and 0.74 below, so the rider's seat lands near where
        // the player already stands.
        Vec3 desiredSpawn = player.position().add(horizontal.scale(0.20D)).add(0.0D, -RIDER_Y_OFFSET, 0.0D);
        Vec3 spawn = findOpenSpawn(level, sword, desiredSpawn, player.getYRot());
        sword.moveTo(spawn.x, spawn.y, spawn.z, player.getYRot(), 0.0F);
        sword.setNoAi(true);
        sword.setNoGravity(true);
        sword.setInvulnerable(true);
        sword.setSilent(true);
        sword.setPersistenceRequired();
        // The owner must be set before updateTransformationVisual, which reads it to choose the
        // tint.
        sword.getPersistentData().putUUID(OWNER_KEY, player.getUUID());
        updateTransformationVisual(sword);
        setControls(sword, 0.0F, 0.0F, false, false, player.getYRot(), player.getXRot());
        setFlightVelocity(sword, Vec3.ZERO);
        applySwordHitbox(sword);

        // The held item is only shrunk after both adding and mounting succeed; a failed mount
        // discards the new sword so no riderless copy remains.
        if (!level.addFreshEntity(sword)) return false;
        if (!player.startRiding(sword, true)) {
            sword.discard();
            return false;
        }
        syncRiderSeat(sword, player);

        held.shrink(1);
        // Recorded so findOwnedVehicle can locate this sword for remounts and recalls.
        player.getPersistentData().putUUID(VEHICLE_POINTER_KEY, sword.getUUID());
        player.containerMenu.broadcastChanges();
        level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_RIPTIDE_2.value(), SoundSource.PLAYERS, 1.15F, 0.68F);
        level.sendParticles(RED_ANTI_MAGIC, sword.getX(), sword.getY() + 0.85D, sword.getZ(), 22, 0.75D, 0.22D, 0.75D, 0.085D);
        level.sendParticles(BLACK_ANTI_MAGIC, sword.getX(), sword.getY() + 0.85D, sword.getZ(), 14, 0.60D, 0.18D, 0.60D, 0.055D);
        return true;
    }

    /**
     * Tries 17 heights from the desired point upward in 0.125-block steps, up to 2.0 blocks
     * higher; if all collide it returns 2.125 blocks up without checking it. The sword is left at
     * the last tried spot, so the caller moves it again.
     */
    private static Vec3 findOpenSpawn(ServerLevel level, DemonSlayerEntityEntity sword, Vec3 desired, float yaw) {
        for (int step = 0; step <= 16; step++) {
            Vec3 candidate = desired.add(0.0D, step * 0.125D, 0.0D);
            sword.moveTo(candidate.x, candidate.y, candidate.z, yaw, 0.0F);
            applySwordHitbox(sword);
            if (level.noCollision(sword, sword.getBoundingBox())) return candidate;
        }
        return desired.add(0.0D, 2.125D, 0.0D);
    }

    /**
     * Non-owners get false; owners sneaking pick the sword up only when nobody rides it, otherwise
     * they mount an empty sword.
     */
    public static boolean interact(ServerPlayer player, DemonSlayerEntityEntity sword) {
        if (player == null || sword == null || !isOwnedBy(sword, player)) return false;
        if (player.isShiftKeyDown()) {
            if (!sword.getPassengers().isEmpty()) {
                player.displayClientMessage(Component.literal("Dismount before picking up the Demon-Slayer Sword"), true);
                return true;
            }
            retrieve(player, sword);
            return true;
        }
        if (sword.getPassengers().isEmpty()) player.startRiding(sword, true);
        return true;
    }

    /**
     * Returns false when the player has no live owned sword, otherwise dismounts everyone and
     * gives the item back.
     */
    public static boolean recallForWeaponSpell(ServerPlayer player) {
        DemonSlayerEntityEntity sword = findOwnedVehicle(player);
        if (sword == null) return false;
        retrieve(player, sword);
        return true;
    }

    /**
     * Yaw is wrapped into the -180 to 180 range, so 370 is stored as 10; pitch is clamped to 75
     * degrees either way and movement axes to -1..1.
     */
    public static void setControls(
            DemonSlayerEntityEntity sword,
            float strafe,
            float forward,
            boolean ascending,
            boolean boosting,
            float yaw,
            float pitch
    ) {
        if (sword == null) return;
        CompoundTag data = sword.getPersistentData();
        data.putFloat(INPUT_STRAFE_KEY, Mth.clamp(strafe, -1.0F, 1.0F));
        data.putFloat(INPUT_FORWARD_KEY, Mth.clamp(forward, -1.0F, 1.0F));
        data.putBoolean(INPUT_ASCENDING_KEY, ascending);
        data.putBoolean(INPUT_BOOSTING_KEY, boosting);
        data.putFloat(INPUT_YAW_KEY, Mth.wrapDegrees(yaw));
        data.putFloat(INPUT_PITCH_KEY, Mth.clamp(pitch, -75.0F, 75.0F));
    }

    public static boolean isRider(Player player, DemonSlayerEntityEntity sword) {
        // Only the first passenger counts as the rider.
        return player != null && sword != null && sword.getFirstPassenger() == player;
    }

    /**
     * Runs on both sides and reasserts the sword's flags every tick, so anything that changes them
     * is undone before the entity's own tick.
     */
    @SubscribeEvent
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof DemonSlayerEntityEntity sword)) return;
        Entity passenger = sword.getFirstPassenger();
        boolean occupied = passenger instanceof Player;
        sword.setNoAi(true);
        sword.setNoGravity(true);
        sword.setInvulnerable(true);
        sword.setSilent(true);
        sword.fallDistance = 0.0F;
        applySwordHitbox(sword);
        if (!sword.level().isClientSide()) updateTransformationVisual(sword);

        // Movement itself is applied in the post-tick handler.
        if (passenger instanceof Player rider) {
            sword.getPersistentData().putDouble(FALL_SPEED_KEY, 0.0D);
            // A rider who is not the owner is dismounted on the server before any flight is
            // applied.
            if (!sword.level().isClientSide() && !isOwnedBy(sword, rider)) {
                rider.stopRiding();
                return;
            }
            // Vanilla motion is zeroed so the entity's own tick moves nothing; the post-tick
            // handler then makes the single real move.
            if (!sword.level().isClientSide()) sword.setDeltaMovement(Vec3.ZERO);
            return;
        }

        // Without a rider, stored velocity and speed reset, so a later mount starts from rest;
        // fall speed is kept because tickUnoccupiedFall accumulates it.
        if (!sword.level().isClientSide()) {
            setFlightVelocity(sword, Vec3.ZERO);
            sword.getPersistentData().putDouble(FLIGHT_SPEED_KEY, 0.0D);
            sword.setDeltaMovement(Vec3.ZERO);
        }
    }

    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof DemonSlayerEntityEntity sword)) return;
        Entity passenger = sword.getFirstPassenger();
        // A Player passenger gets steered flight and an empty sword falls; any other passenger
        // type gets neither.
        if (passenger instanceof Player rider) {
            if (!sword.level().isClientSide()) tickControlledFlight(sword, rider);
        } else if (passenger == null && !sword.level().isClientSide()) {
            tickUnoccupiedFall(sword);
        }
        applySwordHitbox(sword);
    }

    public static boolean isBlackVisual(DemonSlayerEntityEntity sword) {
        return sword != null && sword.isBlackVisual();
    }

    private static void updateTransformationVisual(DemonSlayerEntityEntity sword) {
        // The tint needs a loaded owner entity in a server level; an absent owner gives -1 and so
        // the normal tint.
        if (!(sword.level() instanceof ServerLevel serverLevel) || !sword.getPersistentData().hasUUID(OWNER_KEY)) return;
        Entity owner = serverLevel.getEntity(sword.getPersistentData().getUUID(OWNER_KEY));
        int active = owner instanceof Player player ? CloverTransformationStats.activeTransformation(player) : -1;
        // Black applies only for active transformation indexes 0 through 3.
        boolean black = active >= 0 && active <= 3;
        sword.setBlackVisual(black);

        // Older swords stored the tint choice in the entity's custom name; clear it.
        if (sword.getCustomName() != null && "ixnetix:demon_slayer_black_visual".equals(sword.getCustomName().getString())) {
            sword.setCustomName(null);
        }
    }

    private static void tickUnoccupiedFall(DemonSlayerEntityEntity sword) {
        CompoundTag data = sword.getPersistentData();
        // Each tick adds 0.08 of downward speed, floors it at -1.50 and multiplies by 0.98: from
        // rest the first step is -0.0784, and the steady value is -1.47.
        double fallSpeed = Math.max(-1.50D, data.getDouble(FALL_SPEED_KEY) - 0.08D) * 0.98D;
        Vec3 beforeMove = sword.position();
        applySwordHitbox(sword);
        sword.move(MoverType.SELF, new Vec3(0.0D, fallSpeed, 0.0D));
        double actualY = sword.getY() - beforeMove.y;
        // A move that comes up short, such as landing on a block, resets fall speed to zero so it
        // does not keep growing while the sword rests.
        if (Math.abs(actualY - fallSpeed) > 1.0E-4D) fallSpeed = 0.0D;
        data.putDouble(FALL_SPEED_KEY, fallSpeed);
        // Delta movement reports the real displacement and hasImpulse marks it for syncing, though
        // the motion itself already happened through move.
        sword.setDeltaMovement(0.0D, actualY, 0.0D);
        sword.hasImpulse = true;
    }

    private static void tickControlledFlight(DemonSlayerEntityEntity sword, Player rider) {
        CompoundTag data = sword.getPersistentData();
        float strafe = data.getFloat(INPUT_STRAFE_KEY);
        float forwardInput = data.getFloat(INPUT_FORWARD_KEY);
        boolean ascending = data.getBoolean(INPUT_ASCENDING_KEY);
        boolean boosting = data.getBoolean(INPUT_BOOSTING_KEY);
        float yaw = data.getFloat(INPUT_YAW_KEY);
        float pitch = data.getFloat(INPUT_PITCH_KEY);

        // Forward input follows the full look including pitch, strafe stays horizontal, and
        // ascending adds a fixed 0.85 upward.
        Vec3 controlLook = vectorFromRotation(pitch, yaw);
        Vec3 right = rightVector(yaw);
        Vec3 desired = Vec3.ZERO;
        if (Math.abs(forwardInput) > 0.01F) desired = desired.add(controlLook.scale(forwardInput));
        if (Math.abs(strafe) > 0.01F) desired = desired.add(right.scale(strafe));
        if (ascending) desired = desired.add(0.0D, 0.85D, 0.0D);

        boolean hasInput = desired.lengthSqr() > 1.0E-4D;
        // With no input the sword keeps turning toward the look direction, so it still aims where
        // the rider looks.
        Vec3 facing = hasInput ? desired.normalize() : controlLook;
        double storedSpeed = data.getDouble(FLIGHT_SPEED_KEY);
        double broomSpeedMultiplier = CloverStatOverrides.broomSpeedMultiplier(
                rider, CloverRaceSkillBonuses.broomSpeedMultiplier(rider));
        // Turn rate grows from 3.0 to 5.5 degrees with speed relative to boost speed, but never
        // drops under 3.5: at rest it is 3.5, at full boost 5.5.
        float speedFactor = (float)Mth.clamp(storedSpeed / (BOOST_SPEED * broomSpeedMultiplier), 0.0D, 1.0D);
        turnToward(sword, facing, Math.max(LOOK_TURN_RATE, Mth.lerp(speedFactor, MIN_TURN_RATE, MAX_TURN_RATE)));

        double targetSpeed = (boosting ? BOOST_SPEED : NORMAL_SPEED) * broomSpeedMultiplier;
        Vec3 current = flightVelocity(sword);
        Vec3 smoothed;
        if (hasInput) {
            // With a multiplier of 1 the step is 0.1392 per tick normally and 0.2088 boosting; the
            // 0.060 floor only matters for small multipliers.
            double speedStep = Math.max(0.060D, targetSpeed * ACCELERATION);
            // A near-zero stored speed is seeded from the current velocity, capped at the target,
            // so resuming input continues existing motion instead of restarting.
            if (storedSpeed <= 0.01D) storedSpeed = Math.min(current.length(), targetSpeed);
            storedSpeed = approach(storedSpeed, targetSpeed, speedStep);
            // Velocity follows the sword's actual, rate-limited rotation rather than the raw input
            // direction, which makes the turn radius depend on turnToward.
            Vec3 forward = vectorFromRotation(sword.getXRot(), sword.getYRot());
            Vec3 target = forward.scale(storedSpeed);
            // Below 0.06 blocks per tick (0.0036 squared) the velocity snaps to the target;
            // otherwise it blends 13% per tick, curving gradually.
            smoothed = current.lengthSqr() < 0.0036D
                    ? target
                    : current.lerp(target, VELOCITY_TURN_BLEND);
        } else {
            // Blending 11% toward 78% of current velocity leaves 97.58% per tick; once vertical
            // speed is under 0.02 its target is halved, so it keeps 93.29% per tick.
            Vec3 target = current.scale(IDLE_DRAG);
            storedSpeed = target.length();
            if (Math.abs(target.y) < 0.02D) target = new Vec3(target.x, target.y * 0.5D, target.z);
            smoothed = current.lerp(target, 0.11D);
        }

        // Cap the final velocity rather than normalizing it.
        smoothed = clampVelocity(smoothed, targetSpeed * 1.22D);

        Vec3 beforeMove = sword.position();
        applySwordHitbox(sword);
        sword.move(MoverType.SELF, smoothed);
        // Storing the collision-limited displacement instead of the requested one means hitting a
        // wall removes the blocked component from next tick's velocity.
        Vec3 actualMovement = sword.position().subtract(beforeMove);
        setFlightVelocity(sword, actualMovement);
        data.putDouble(FLIGHT_SPEED_KEY, actualMovement.length());
        sword.setDeltaMovement(actualMovement);
        sword.hasImpulse = true;
        rider.fallDistance = 0.0F;
        // The rider gets the same motion and a resynced seat, and fall distance is cleared on both
        // so landing deals no damage.
        rider.setDeltaMovement(actualMovement);
        syncRiderSeat(sword, rider);

        // Every fourth tick while boosting with input, cloud particles appear 0.9 blocks behind
        // the sword along its facing.
        if (sword.level() instanceof ServerLevel level && boosting && hasInput && sword.tickCount % 4 == 0) {
            Vec3 forward = vectorFromRotation(sword.getXRot(), sword.getYRot());
            Vec3 exhaust = sword.position().subtract(forward.scale(0.90D)).add(0.0D, 0.08D, 0.0D);
            level.sendParticles(ParticleTypes.CLOUD, exhaust.x, exhaust.y, exhaust.z, 2, 0.08D, 0.04D, 0.08D, 0.010D);
        }
    }

    private static void retrieve(ServerPlayer player, DemonSlayerEntityEntity sword) {
        // All passengers are dismounted before the discard so none remain attached to a removed
        // entity.
        for (Entity passenger : sword.getPassengers()) passenger.stopRiding();
        sword.discard();
        // The pointer is cleared only when it names this sword, so a pointer to another sword
        // survives.
        if (player.getPersistentData().hasUUID(VEHICLE_POINTER_KEY)
                && player.getPersistentData().getUUID(VEHICLE_POINTER_KEY).equals(sword.getUUID())) {
            player.getPersistentData().remove(VEHICLE_POINTER_KEY);
        }
        // Blocks spawnAndRide for the next 10 ticks, so the same use does not place the sword
        // again straight after pickup.
        player.getPersistentData().putLong(PLACEMENT_LOCK_UNTIL_KEY, player.serverLevel().getGameTime() + 10L);

        ItemStack returned = new ItemStack(IxnetixModItems.DEMON_SLAYER.get());
        // A full inventory drops the returned item at the player instead.
        if (!player.getInventory().add(returned)) player.drop(returned, false);
        player.containerMenu.broadcastChanges();
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.9F, 1.25F);
    }

    private static DemonSlayerEntityEntity findOwnedVehicle(ServerPlayer player) {
        if (!player.getPersistentData().hasUUID(VEHICLE_POINTER_KEY)) return null;
        UUID id = player.getPersistentData().getUUID(VEHICLE_POINTER_KEY);
        // Searches every level, since the sword may be in another dimension from the player.
        for (ServerLevel level : player.server.getAllLevels()) {
            Entity found = level.getEntity(id);
            if (found instanceof DemonSlayerEntityEntity sword && isOwnedBy(sword, player)) return sword;
        }
        // A pointer that no longer resolves to an owned sword is removed, so later calls skip the
        // search.
        player.getPersistentData().remove(VEHICLE_POINTER_KEY);
        return null;
    }

    private static boolean isOwnedBy(DemonSlayerEntityEntity sword, Entity entity) {
        return sword.getPersistentData().hasUUID(OWNER_KEY)
                && sword.getPersistentData().getUUID(OWNER_KEY).equals(entity.getUUID());
    }

    /**
     * The box is rebuilt from the current position each time, so it must be reapplied before
     * collision checks and after every move.
     */
    private static void applySwordHitbox(DemonSlayerEntityEntity sword) {
        sword.setBoundingBox(new AABB(
                sword.getX() - SWORD_HITBOX_RADIUS, sword.getY(), sword.getZ() - SWORD_HITBOX_RADIUS,
                sword.getX() + SWORD_HITBOX_RADIUS, sword.getY() + SWORD_HITBOX_HEIGHT, sword.getZ() + SWORD_HITBOX_RADIUS));
    }

    private static void syncRiderSeat(DemonSlayerEntityEntity sword, Player rider) {
        // positionRider places the rider; the previous-position fields are then shifted by the
        // same seat offset.
        sword.positionRider(rider);
        Vec3 seat = rider.position();

        // Move the rider's previous-position sample by the same seat offset from
        // the sword's previous position, so interpolation follows the sword.
        Vec3 seatOffset = seat.subtract(sword.position());
        Vec3 oldSeat = new Vec3(sword.xo, sword.yo, sword.zo).add(seatOffset);
        rider.xo = oldSeat.x;
        rider.yo = oldSeat.y;
        rider.zo = oldSeat.z;
        // Both the xo and xOld fields are set, which Minecraft uses as previous positions for
        // interpolation and movement.
        rider.xOld = oldSeat.x;
        rider.yOld = oldSeat.y;
        rider.zOld = oldSeat.z;
        rider.fallDistance = 0.0F;
    }

    private static Vec3 flightVelocity(DemonSlayerEntityEntity sword) {
        CompoundTag data = sword.getPersistentData();
        return new Vec3(
                data.getDouble(VELOCITY_X_KEY),
                data.getDouble(VELOCITY_Y_KEY),
                data.getDouble(VELOCITY_Z_KEY)
        );
    }

    private static void setFlightVelocity(DemonSlayerEntityEntity sword, Vec3 velocity) {
        CompoundTag data = sword.getPersistentData();
        data.putDouble(VELOCITY_X_KEY, velocity.x);
        data.putDouble(VELOCITY_Y_KEY, velocity.y);
        data.putDouble(VELOCITY_Z_KEY, velocity.z);
    }

    /**
     * Follows Minecraft's convention: yaw 0 points to +Z, yaw 90 to -X, and positive pitch points
     * downward.
     */
    private static Vec3 vectorFromRotation(float pitchDegrees, float yawDegrees) {
        float yaw = yawDegrees * Mth.DEG_TO_RAD;
        float pitch = pitchDegrees * Mth.DEG_TO_RAD;
        float cosPitch = Mth.cos(pitch);
        return new Vec3(-Mth.sin(yaw) * cosPitch, -Mth.sin(pitch), Mth.cos(yaw) * cosPitch).normalize();
    }

    /**
     * Horizontal and perpendicular to vectorFromRotation's heading for the same yaw: yaw 0 gives
     * (1, 0, 0), yaw 90 gives (0, 0, 1).
     */
    private static Vec3 rightVector(float yawDegrees) {
        float yaw = yawDegrees * Mth.DEG_TO_RAD;
        return new Vec3(Mth.cos(yaw), 0.0D, Mth.sin(yaw));
    }

    private static void turnToward(DemonSlayerEntityEntity sword, Vec3 desiredDirection, float maxTurnDegrees) {
        if (desiredDirection.lengthSqr() < 1.0E-4D) return;
        // Target angles come from the direction with the same conventions as vectorFromRotation;
        // 57.2957... converts radians to degrees.
        float targetYaw = (float)(Mth.atan2(-desiredDirection.x, desiredDirection.z) * 57.29577951308232D);
        float targetPitch = (float)-(Mth.atan2(desiredDirection.y, desiredDirection.horizontalDistance()) * 57.29577951308232D);
        float yawDelta = Mth.wrapDegrees(targetYaw - sword.getYRot());
        float newYaw = sword.getYRot() + Mth.clamp(yawDelta, -maxTurnDegrees, maxTurnDegrees);
        // Pitch turns at 55% of the yaw rate, 1.925 degrees per tick at the 3.5 floor, and is
        // clamped to 55 degrees either way.
        float newPitch = approach(sword.getXRot(), Mth.clamp(targetPitch, -55.0F, 55.0F), maxTurnDegrees * 0.55F);
        sword.setYRot(newYaw);
        sword.setXRot(newPitch);
        sword.yBodyRot = newYaw;
        sword.yHeadRot = newYaw;
        // On the client the previous-rotation fields are set to the new values, so rendering shows
        // the new rotation without blending from the old one.
        if (sword.level().isClientSide()) {
            sword.yRotO = newYaw;
            sword.xRotO = newPitch;
            sword.yBodyRotO = newYaw;
            sword.yHeadRotO = newYaw;
        }
    }

    /**
     * Moves by at most step and never overshoots: 0.2 toward 0.87 with step 0.1392 gives 0.3392,
     * and 0.85 gives 0.87.
     */
    private static double approach(double current, double target, double step) {
        if (current < target) return Math.min(current + step, target);
        return Math.max(current - step, target);
    }

    private static float approach(float current, float target, float step) {
        if (current < target) return Math.min(current + step, target);
        return Math.max(current - step, target);
    }

    private static Vec3 clampVelocity(Vec3 velocity, double maximum) {
        // A non-positive maximum leaves the velocity unchanged; otherwise longer vectors keep
        // their direction and are scaled to the maximum length.
        if (maximum <= 0.0D || velocity.lengthSqr() <= maximum * maximum) return velocity;
        return velocity.normalize().scale(maximum);
    }
}
