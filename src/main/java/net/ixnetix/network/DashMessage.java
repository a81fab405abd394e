/*
 * Handles the dash key on the server. A client packet carries strafe and forward input, and dash()
 * runs a series of gates before anything happens. It then spends a charge from a counter kept in
 * the player's persistent NBT and turns the input into one of three outcomes: a velocity impulse,
 * a short teleport for the time and light magics, or a Battle Fiend glide stored in a per-player
 * map. tickPlayer advances that glide, refills charges from the stored tick timestamps and resends
 * the charge state to the client on every fifth call. Every path ends with sync(), so the client's
 * display follows the server's values.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.dungeon.SixSurfaceGravity;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Registered on the mod event bus so that registerMessage runs during common setup; the packet
 * carries four values, of which the server handler reads strafe and forward.
 */
@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public record DashMessage(int eventType, int pressedms, float strafe, float forward) implements CustomPacketPayload {
    /**
     * Shared by the codec registration and type(), linking incoming payloads to handleData.
     */
    public static final Type<DashMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "key_dash"));
    /**
     * Current charge count; written by charges(), updateCharges() and dash().
     */
    private static final String DASH_CHARGES_KEY = "ixnetix_dash_charges";
    /**
     * Game tick before which another dash is refused, unless the player is accelerated.
     */
    private static final String DASH_NEXT_USE_TICK_KEY = "ixnetix_dash_next_use_tick";
    /**
     * Game tick at which the next charge arrives, or at which all charges refill when the count is
     * zero.
     */
    private static final String DASH_RECHARGE_TICK_KEY = "ixnetix_dash_recharge_tick";
    /**
     * Number of tickPlayer calls since the last periodic sync.
     */
    private static final String DASH_SYNC_TICK_KEY = "ixnetix_dash_sync_tick";
    /**
     * Maximum charges in force the last time charges() ran, so that a change of config can shift
     * the stored count.
     */
    private static final String DASH_LAST_MAX_CHARGES_KEY = "ixnetix_dash_last_max_charges";

    /**
     * Field order is maxCharges, useCooldownTicks, emptyCooldownTicks, rechargeTicks,
     * verticalLook: three charges, 20 ticks between dashes, a 100 tick lockout once empty, one
     * charge back per 60 ticks, and ground dashes only.
     */
    private static final DashConfig NORMAL_DASH = new DashConfig(3, 20, 100, 60, false);
    /**
     * The mana zone gives five charges, shorter waits, dashes in the air and vertical aim.
     */
    private static final DashConfig MANA_ZONE_DASH = new DashConfig(5, 10, 60, 20, true);
    private static final DashConfig BATTLE_FIEND_DASH = new DashConfig(5, 12, 80, 40, true);
    /**
     * Only a 2 tick gap between uses; airborne use for this config is allowed by the separate
     * magic check in dash(), not by airDash().
     */
    private static final DashConfig MAGIC_TELEPORT_DASH = new DashConfig(3, 2, 100, 60, false);
    /**
     * A Battle Fiend dash covers up to 15 blocks, split evenly over 3 ticks.
     */
    private static final int BATTLE_FIEND_TRAVEL_TICKS = 3;
    private static final double BATTLE_FIEND_MAX_DISTANCE = 15.0D;
    /**
     * Held in memory only, keyed by player UUID; an entry exists only while a glide is in
     * progress.
     */
    private static final Map<UUID, LightningDashState> LIGHTNING_DASHES = new HashMap<>();
    /**
     * Upper clamp in charges(), applied whatever the active config's maximum is.
     */
    private static final int ABSOLUTE_MAX_DASH_CHARGES = 5;
    private static final double DASH_STRENGTH = 2.05D;
    private static final double MANA_ZONE_HORIZONTAL_DASH_STRENGTH = 2.28D;
    private static final double DASH_GROUND_LIFT = 0.34D;
    private static final double MANA_ZONE_UPWARD_DASH_MULTIPLIER = 0.78D;
    private static final double MANA_ZONE_DOWNWARD_DASH_MULTIPLIER = 1.12D;
    private static final double MANA_ZONE_UPWARD_DASH_BONUS = 0.18D;
    private static final double MANA_ZONE_MAX_UPWARD_DASH = 1.35D;
    private static final double MANA_ZONE_MAX_DOWNWARD_DASH = -1.65D;
    private static final double MAGIC_TELEPORT_DISTANCE = 6.0D;

    /**
     * The writer and reader must keep the same order: int, int, float, float.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DashMessage> STREAM_CODEC = StreamCodec.of(
            (buffer, message) -> {
                buffer.writeInt(message.eventType);
                buffer.writeInt(message.pressedms);
                buffer.writeFloat(message.strafe);
                buffer.writeFloat(message.forward);
            },
            buffer -> new DashMessage(buffer.readInt(), buffer.readInt(), buffer.readFloat(), buffer.readFloat())
    );

    @Override
    public Type<DashMessage> type() {
        return TYPE;
    }

    /**
     * Serverbound packets only; the work is queued to run on the server thread, and any exception
     * it throws disconnects the sender with the exception message.
     */
    public static void handleData(final DashMessage message, final IPayloadContext context) {
        if (context.flow() == PacketFlow.SERVERBOUND) {
            context.enqueueWork(() -> {
                        Player playerTemp = context.player();
                        if (!(playerTemp instanceof ServerPlayer player)) {
                            return;
                        }
                        dash(player, message.strafe, message.forward);
                    })
                    .exceptionally(e -> {
                        context.connection().disconnect(Component.literal(e.getMessage()));
                        return null;
                    });
        }
    }

    /**
     * The gate order matters here: blocked states first, then the ground rule, then the charge
     * refill, cooldown and charge checks, then the direction and space checks. Only after all of
     * these is a charge spent.
     */
    private static void dash(ServerPlayer player, float strafe, float forward) {
        if (CloverRestraintGate.blocked(player) || player.isSpectator() || player.isPassenger() || CloverBlackHoleServerHandler.isFrozen(player)) {
            return;
        }
        // An accelerated player skips the use cooldown and the charge check below.
        boolean accelerated = CloverTemporalBuffs.accelerated(player);

        CompoundTag data = player.getPersistentData();
        long now = player.level().getGameTime();
        DashConfig config = config(player);
        // Airborne dashes need either an air-dash config or an active teleport magic.
        // MAGIC_TELEPORT_DASH has verticalLook false, so the magic is checked here directly.
        if (!player.onGround() && !config.airDash() && magicTeleportDash(player) == MagicTeleportDash.NONE) {
            return;
        }
        // Refills are applied before the checks, so charges that are due count now.
        updateCharges(player, now, config);
        // A refused dash still syncs, which corrects a client that predicted an available dash.
        if (!accelerated && data.getLong(DASH_NEXT_USE_TICK_KEY) > now) {
            sync(player, now, config);
            return;
        }

        int charges = charges(data, config);
        if (!accelerated && charges <= 0) {
            sync(player, now, config);
            return;
        }

        // dashDirection can return zero when there is no input, no horizontal motion and a purely
        // vertical look; such a press costs nothing.
        Vec3 direction = dashDirection(player, strafe, forward, config);
        if (direction.lengthSqr() < 0.00001D) {
            return;
        }

        MagicTeleportDash magicTeleport = magicTeleportDash(player);
        // Teleport magic moves the player by the safe travel distance along the direction, at most
        // MAGIC_TELEPORT_DISTANCE; under 0.1 blocks (squared length 0.01) the dash is abandoned.
        Vec3 teleportTravel = magicTeleport == MagicTeleportDash.NONE
                ? Vec3.ZERO
                : CloverBlitzMovement.safeTravel(player, direction, MAGIC_TELEPORT_DISTANCE);
        if (magicTeleport != MagicTeleportDash.NONE && teleportTravel.lengthSqr() < 0.01D) {
            return;
        }
        // Transformation id 4 is the one config() maps to BATTLE_FIEND_DASH; this dry run of the
        // same travel check keeps a blocked glide from costing a charge.
        if (CloverTransformationServerHandler.activeTransformationId(player) == 4
                && CloverBlitzMovement.safeTravel(player, direction.normalize(), BATTLE_FIEND_MAX_DISTANCE).lengthSqr() < 0.01D) {
            return;
        }

        // Charges are only spent after the direction and any teleport or Battle Fiend distance have been checked,
        // so a dash with no direction or no room costs nothing. An accelerated player never spends
        // charges or gets a cooldown.
        if (!accelerated) {
            charges--;
            data.putInt(DASH_CHARGES_KEY, charges);
            // An emptied counter locks both timestamps at now + emptyCooldownTicks, and
            // updateCharges then refills to the full maximum at that tick.
            if (charges <= 0) {
                data.putLong(DASH_NEXT_USE_TICK_KEY, now + config.emptyCooldownTicks());
                data.putLong(DASH_RECHARGE_TICK_KEY, now + config.emptyCooldownTicks());
            } else {
                data.putLong(DASH_NEXT_USE_TICK_KEY, now + config.useCooldownTicks());
                // The recharge tick becomes the later of its stored value and now + use cooldown +
                // recharge. For a normal dash at tick 1000 that is 1080, so a stored 1050 moves to
                // 1080.
                long rechargeTick = data.getLong(DASH_RECHARGE_TICK_KEY);
                long earliestRechargeTick = now + config.useCooldownTicks() + config.rechargeTicks();
                if (rechargeTick <= now || rechargeTick < earliestRechargeTick) {
                    data.putLong(DASH_RECHARGE_TICK_KEY, earliestRechargeTick);
                }
            }
        }

        Vec3 current = player.getDeltaMovement();
        // Battle Fiend takes precedence over teleport magic, matching the order in config().
        if (CloverTransformationServerHandler.activeTransformationId(player) == 4) {
            startBattleFiendDash(player, direction);
            sync(player, now, config);
            return;
        }
        if (magicTeleport != MagicTeleportDash.NONE) {
            teleportMagicDash(player, teleportTravel, magicTeleport == MagicTeleportDash.LIGHT);
            sync(player, now, config);
            return;
        }

        // Both vectors are converted into the gravity-local frame, so that y means "up" for the
        // current surface; the result is converted back before it is applied.
        current = SixSurfaceGravity.toLocal(player, current);
        direction = SixSurfaceGravity.toLocal(player, direction);
        double dashStrength = config.verticalLook() ? MANA_ZONE_HORIZONTAL_DASH_STRENGTH : DASH_STRENGTH;
        double x = current.x + direction.x * dashStrength;
        // On the ground the vertical speed is raised to at least 0.34 so the dash leaves the
        // floor; a stronger upward motion is kept as it is.
        double y = player.onGround() ? Math.max(current.y, DASH_GROUND_LIFT) : current.y;
        double z = current.z + direction.z * dashStrength;
        if (config.verticalLook()) {
            // Aiming nearly straight up clears all horizontal motion, including the momentum the
            // player already had.
            if (direction.y > 0.05D && direction.x * direction.x + direction.z * direction.z < 0.00001D) {
                x = 0.0D;
                z = 0.0D;
            }
            // Vertical dashes use the base strength, not the horizontal mana zone strength
            if (direction.y > 0.05D) {
                // Example: current.y 0 and direction.y 0.75 give 0.75 × 2.05 × 0.78 + 0.18 ≈
                // 1.379, which is capped to 1.35.
                y = Math.min(MANA_ZONE_MAX_UPWARD_DASH,
                        current.y + direction.y * DASH_STRENGTH * MANA_ZONE_UPWARD_DASH_MULTIPLIER
                                + MANA_ZONE_UPWARD_DASH_BONUS);
            } else if (direction.y < -0.05D) {
                // Example: current.y 0 and direction.y -0.65 give about -1.49, which is above the
                // -1.65 floor and so is kept.
                y = Math.max(MANA_ZONE_MAX_DOWNWARD_DASH,
                        current.y + direction.y * DASH_STRENGTH * MANA_ZONE_DOWNWARD_DASH_MULTIPLIER);
            }
        }

        player.setDeltaMovement(SixSurfaceGravity.toWorld(player, new Vec3(x, y, z)));
        // These two flags make the server send the new motion to the client.
        player.hasImpulse = true;
        player.hurtMarked = true;
        CloverSmokeDodge.showForPlayer(player, player.getDeltaMovement());
        sync(player, now, config);
    }

    /**
     * The glide step runs first so it can end or continue before the charges are refreshed for
     * this tick.
     */
    public static void tickPlayer(ServerPlayer player) {
        tickBattleFiendDash(player);
        long now = player.level().getGameTime();
        DashConfig config = config(player);
        updateCharges(player, now, config);
        CompoundTag data = player.getPersistentData();
        // The counter lives in NBT, so a sync goes out on every fifth call and the count then
        // restarts from zero.
        int syncTick = data.getInt(DASH_SYNC_TICK_KEY) + 1;
        if (syncTick >= 5) {
            sync(player, now, config);
            syncTick = 0;
        }
        data.putInt(DASH_SYNC_TICK_KEY, syncTick);
    }

    public static void sync(ServerPlayer player) {
        sync(player, player.level().getGameTime(), config(player));
    }

    /**
     * Calling charges() applies any shift from the changed maximum at once, instead of waiting for
     * the next tick or dash.
     */
    public static void refreshForManaZoneChange(ServerPlayer player) {
        DashConfig config = config(player);
        CompoundTag data = player.getPersistentData();
        charges(data, config);
        sync(player, player.level().getGameTime(), config);
    }

    /**
     * Refill state machine. A full counter clears the recharge tick. An empty counter waits for a
     * refill of every charge at once. During a use cooldown the recharge is pushed back. Otherwise
     * charges come back one interval at a time.
     */
    private static void updateCharges(ServerPlayer player, long now, DashConfig config) {
        CompoundTag data = player.getPersistentData();
        int charges = charges(data, config);
        long rechargeTick = data.getLong(DASH_RECHARGE_TICK_KEY);
        long nextUseTick = data.getLong(DASH_NEXT_USE_TICK_KEY);
        if (charges >= config.maxCharges()) {
            data.remove(DASH_RECHARGE_TICK_KEY);
            return;
        }
        if (charges <= 0) {
            // An empty counter with no recharge tick starts the empty lockout from now.
            if (rechargeTick <= 0L) {
                data.putLong(DASH_RECHARGE_TICK_KEY, now + config.emptyCooldownTicks());
                return;
            }
            if (now >= rechargeTick) {
                data.putInt(DASH_CHARGES_KEY, config.maxCharges());
                data.remove(DASH_RECHARGE_TICK_KEY);
                data.remove(DASH_NEXT_USE_TICK_KEY);
            }
            return;
        }

        if (nextUseTick > now) {
            // A recharge can land no sooner than rechargeTicks after the use cooldown ends.
            long earliestRechargeTick = nextUseTick + config.rechargeTicks();
            if (rechargeTick <= 0L || rechargeTick < earliestRechargeTick) {
                data.putLong(DASH_RECHARGE_TICK_KEY, earliestRechargeTick);
            }
            return;
        }

        if (rechargeTick <= 0L) {
            data.putLong(DASH_RECHARGE_TICK_KEY, now + config.rechargeTicks());
            return;
        }

        // Several overdue intervals are caught up in one call. Example, normal config: 1 charge,
        // recharge tick 1000, now 1130. The loop gives 2 charges at 1000, then 3 charges at 1060,
        // and stops at the maximum.
        while (charges < config.maxCharges() && now >= rechargeTick) {
            charges++;
            rechargeTick += config.rechargeTicks();
        }
        data.putInt(DASH_CHARGES_KEY, charges);
        if (charges >= config.maxCharges()) {
            data.remove(DASH_RECHARGE_TICK_KEY);
        } else {
            data.putLong(DASH_RECHARGE_TICK_KEY, rechargeTick);
        }
    }

    /**
     * Creates the stored counter at the active maximum the first time. When the maximum changes,
     * the stored count is shifted by the difference. Example: 2 of 3 charges on entering the mana
     * zone becomes 2 + 5 − 3 = 4, and leaving again gives 4 + 3 − 5 = 2; each result is clamped to
     * 0..new maximum.
     */
    private static int charges(CompoundTag data, DashConfig config) {
        if (!data.contains(DASH_CHARGES_KEY)) {
            data.putInt(DASH_CHARGES_KEY, config.maxCharges());
            data.putInt(DASH_LAST_MAX_CHARGES_KEY, config.maxCharges());
        }
        // A missing previous maximum is treated as the normal three.
        int previousMaximum = data.contains(DASH_LAST_MAX_CHARGES_KEY)
                ? data.getInt(DASH_LAST_MAX_CHARGES_KEY)
                : NORMAL_DASH.maxCharges();
        if (previousMaximum != config.maxCharges()) {
            int adjusted = data.getInt(DASH_CHARGES_KEY) + config.maxCharges() - previousMaximum;
            data.putInt(DASH_CHARGES_KEY, Mth.clamp(adjusted, 0, config.maxCharges()));
            data.putInt(DASH_LAST_MAX_CHARGES_KEY, config.maxCharges());
        }
        int charges = Mth.clamp(data.getInt(DASH_CHARGES_KEY), 0, ABSOLUTE_MAX_DASH_CHARGES);
        if (charges != data.getInt(DASH_CHARGES_KEY)) {
            data.putInt(DASH_CHARGES_KEY, charges);
        }
        return charges;
    }

    private static void sync(ServerPlayer player, long now, DashConfig config) {
        // While accelerated, the client is shown a full counter with no timers, since dash()
        // spends nothing in that state.
        if (CloverTemporalBuffs.accelerated(player)) {
            PacketDistributor.sendToPlayer(player, new CloverDashSyncPayload(
                    config.maxCharges(),
                    config.maxCharges(),
                    0,
                    0));
            return;
        }
        CompoundTag data = player.getPersistentData();
        int charges = charges(data, config);
        // The values sent, in order, are the charges, a maximum no lower than the charges, the
        // ticks left on the use cooldown, and the ticks left to the next recharge (zero when
        // full).
        int useCooldown = remainingTicks(now, data.getLong(DASH_NEXT_USE_TICK_KEY));
        int recharge = charges >= config.maxCharges() ? 0 : remainingTicks(now, data.getLong(DASH_RECHARGE_TICK_KEY));
        PacketDistributor.sendToPlayer(player, new CloverDashSyncPayload(
                charges,
                Math.max(charges, config.maxCharges()),
                useCooldown,
                recharge));
    }

    /**
     * Returns zero for a past tick or an unset (zero) timestamp; longer gaps are capped at
     * Integer.MAX_VALUE.
     */
    private static int remainingTicks(long now, long targetTick) {
        if (targetTick <= now) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, targetTick - now);
    }

    /**
     * Input is clamped to -1..1 and treated as idle within ±0.05. Plain mode returns a horizontal
     * unit vector from the input, else from the current horizontal velocity, else from the look
     * direction, else zero. Vertical-look mode returns a horizontal unit vector plus a separate
     * vertical component, so the result is not of unit length.
     */
    private static Vec3 dashDirection(ServerPlayer player, float strafe, float forward, DashConfig config) {
        if (SixSurfaceGravity.active(player)) {
            // Under six-surface gravity the direction comes entirely from SixSurfaceGravity.
            return SixSurfaceGravity.movementDirection(player, Mth.clamp(strafe, -1.0F, 1.0F), Mth.clamp(forward, -1.0F, 1.0F), config.verticalLook());
        }
        float clampedStrafe = Mth.clamp(strafe, -1.0F, 1.0F);
        float clampedForward = Mth.clamp(forward, -1.0F, 1.0F);
        if (config.verticalLook()) {
            Vec3 look = player.getLookAngle();
            // The vertical component follows look.y, clamped to -0.65..0.75; looking almost
            // straight up (look.y above 0.94) returns a purely vertical 0.75.
            double verticalPower = Math.max(-0.65D, Math.min(0.75D, look.y));
            if (look.y > 0.94D) {
                return new Vec3(0.0D, verticalPower, 0.0D);
            }

            Vec3 horizontalLook = new Vec3(look.x, 0.0D, look.z);
            Vec3 facing;
            if (horizontalLook.lengthSqr() > 0.00001D) {
                facing = horizontalLook.normalize();
            } else {
                // Used when the look is nearly vertical; 0.017453292 converts degrees to radians,
                // and yaw 0 faces +z.
                float yaw = player.getYRot() * 0.017453292F;
                facing = new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
            }
            Vec3 horizontalVelocity = new Vec3(player.getDeltaMovement().x, 0.0D, player.getDeltaMovement().z);
            // Perpendicular to facing: with facing +z this is +x, which is where positive strafe
            // points.
            Vec3 left = new Vec3(facing.z, 0.0D, -facing.x);
            Vec3 horizontalDirection;
            if (Math.abs(clampedStrafe) > 0.05F || Math.abs(clampedForward) > 0.05F) {
                horizontalDirection = facing.scale(clampedForward).add(left.scale(clampedStrafe));
            } else if (horizontalVelocity.lengthSqr() > 0.0001D) {
                horizontalDirection = horizontalVelocity;
            } else {
                horizontalDirection = facing;
            }
            if (horizontalDirection.lengthSqr() < 0.00001D) {
                horizontalDirection = facing;
            }
            horizontalDirection = horizontalDirection.normalize();
            return new Vec3(horizontalDirection.x, verticalPower, horizontalDirection.z);
        }

        if (Math.abs(clampedStrafe) > 0.05F || Math.abs(clampedForward) > 0.05F) {
            float yaw = player.getYRot() * 0.017453292F;
            Vec3 facing = new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
            Vec3 left = new Vec3(facing.z, 0.0D, -facing.x);
            Vec3 inputDirection = facing.scale(clampedForward).add(left.scale(clampedStrafe));
            if (inputDirection.lengthSqr() > 0.00001D) {
                return inputDirection.normalize();
            }
        }

        Vec3 velocity = player.getDeltaMovement();
        Vec3 movingDirection = new Vec3(velocity.x, 0.0D, velocity.z);
        if (movingDirection.lengthSqr() > 0.0001D) {
            return movingDirection.normalize();
        }

        Vec3 look = player.getLookAngle();
        Vec3 lookDirection = new Vec3(look.x, 0.0D, look.z);
        return lookDirection.lengthSqr() > 0.00001D ? lookDirection.normalize() : Vec3.ZERO;
    }

    /**
     * Priority order: Battle Fiend transformation, then teleport magic, then the mana zone, then
     * normal.
     */
    private static DashConfig config(ServerPlayer player) {
        if (CloverTransformationServerHandler.activeTransformationId(player) == 4) {
            return BATTLE_FIEND_DASH;
        }
        if (magicTeleportDash(player) != MagicTeleportDash.NONE) {
            return MAGIC_TELEPORT_DASH;
        }
        return CloverSkillCooldownServerHandler.isManaZoneActive(player) ? MANA_ZONE_DASH : NORMAL_DASH;
    }

    private static MagicTeleportDash magicTeleportDash(ServerPlayer player) {
        int magicType = CloverMagicServerHandler.getActiveMagicType(player);
        String magicId = CloverMagicData.magicId(magicType);
        if ("time_julius".equals(magicId)) {
            return MagicTeleportDash.TIME;
        }
        if ("light".equals(magicId)) {
            return MagicTeleportDash.LIGHT;
        }
        return MagicTeleportDash.NONE;
    }

    /**
     * Warps along the travel already computed in dash(), unless a barrier blocks the destination.
     * Velocity and fall distance are then reset; light magic adds particles at both ends and a
     * sound at the start.
     */
    private static void teleportMagicDash(ServerPlayer player, Vec3 travel, boolean light) {
        ServerLevel level = player.serverLevel();
        Vec3 start = player.position();
        Vec3 destination = start.add(travel);
        // Returning here happens after dash() has already taken the charge and set the cooldowns.
        if (BarrierProtection.blocksTeleport(player, level, destination)) {
            return;
        }

        if (light) {
            spawnLightDashEffects(level, start, player);
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.72F, 1.88F);
        }

        player.connection.teleport(destination.x, destination.y, destination.z, player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.hasImpulse = true;
        player.hurtMarked = true;

        if (light) {
            spawnLightDashEffects(level, destination, player);
        }
    }

    /**
     * Particles are centred at half the player's hitbox height.
     */
    private static void spawnLightDashEffects(ServerLevel level, Vec3 position, ServerPlayer player) {
        level.sendParticles(ParticleTypes.END_ROD, position.x, position.y + player.getBbHeight() * 0.5D, position.z,
                18, 0.32D, 0.58D, 0.32D, 0.13D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, position.x, position.y + player.getBbHeight() * 0.5D, position.z,
                20, 0.38D, 0.62D, 0.38D, 0.16D);
        level.sendParticles(ParticleTypes.FLASH, position.x, position.y + player.getBbHeight() * 0.5D, position.z,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    private enum MagicTeleportDash {
        NONE,
        TIME,
        LIGHT
    }

    /**
     * Recomputes the safe travel and splits it into three equal steps, so 15 blocks become 5 per
     * tick. The movement itself happens in tickBattleFiendDash; this call only zeroes motion and
     * plays the sounds and visuals.
     */
    private static void startBattleFiendDash(ServerPlayer player, Vec3 direction) {
        Vec3 normalized = direction.normalize();
        Vec3 travel = CloverBlitzMovement.safeTravel(player, normalized, BATTLE_FIEND_MAX_DISTANCE);
        if (travel.lengthSqr() < 0.01D) {
            return;
        }
        LIGHTNING_DASHES.put(player.getUUID(), new LightningDashState(
                travel.scale(1.0D / BATTLE_FIEND_TRAVEL_TICKS),
                BATTLE_FIEND_TRAVEL_TICKS,
                player.serverLevel().dimension()));
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_RIPTIDE_3, SoundSource.PLAYERS, 1.25F, 1.55F);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.0F, 1.75F);
        CloverKeraunosServerHandler.showBattleFiendDash(player, player.position(), travel);
    }

    /**
     * Each call teleports one step and counts down. The glide is dropped early if the player dies,
     * changes dimension or leaves transformation 4.
     */
    private static void tickBattleFiendDash(ServerPlayer player) {
        LightningDashState state = LIGHTNING_DASHES.get(player.getUUID());
        if (state == null) {
            return;
        }
        if (!player.isAlive()
                || !player.serverLevel().dimension().equals(state.dimension())
                || CloverTransformationServerHandler.activeTransformationId(player) != 4) {
            LIGHTNING_DASHES.remove(player.getUUID());
            return;
        }

        player.setDeltaMovement(Vec3.ZERO);
        Vec3 next = player.position().add(state.step());
        player.connection.teleport(next.x, next.y, next.z, player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO);
        player.hasImpulse = true;
        player.hurtMarked = true;
        player.fallDistance = 0.0F;

        int remaining = state.remainingTicks() - 1;
        if (remaining <= 0) {
            LIGHTNING_DASHES.remove(player.getUUID());
        } else {
            // The state record is immutable, so a new entry with the reduced count replaces the
            // old one.
            LIGHTNING_DASHES.put(player.getUUID(), new LightningDashState(state.step(), remaining, state.dimension()));
        }
    }

    private record LightningDashState(Vec3 step, int remainingTicks, ResourceKey<Level> dimension) {
    }

    /**
     * airDash is the same flag as verticalLook: configs that aim vertically also allow dashing in
     * the air.
     */
    private record DashConfig(int maxCharges, int useCooldownTicks, int emptyCooldownTicks, int rechargeTicks, boolean verticalLook) {
        boolean airDash() {
            return verticalLook;
        }
    }

    /**
     * Hooks the payload type, codec and handler into the mod's network registration.
     */
    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        IxnetixMod.addNetworkMessage(TYPE, STREAM_CODEC, DashMessage::handleData);
    }
}
