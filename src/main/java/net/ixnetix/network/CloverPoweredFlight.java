/*
 * Runs a server-side flight mode that a player charges by sprint-flying and then steers by
 * looking. Each server player tick first measures recent horizontal movement, then tickPlayer does
 * one of two things: while the player flies, sprints and moves it counts up a charge, and once
 * active it keeps them fall-flying, checks for walls and emits trail particles. The flag, charge
 * and age live in the player's persistent data, and the last position and last move tick sit in
 * two in-memory maps keyed by UUID. stop clears that data and runs on logout, login, dimension
 * change and death. sync mirrors the flag and speed to clients.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.progression.CloverSpiritData;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/** Sprint-charge steering flight. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverPoweredFlight {
    /**
     * Number of continuous charging ticks needed to launch; with 60, the progress message at tick
     * 10 reads 16% (10*100/60 by integer division).
     */
    public static final int CHARGE_TICKS = 60;
    public static final double SPEED = 0.95;
    /**
     * Public because the payload handler writes this same key on clients.
     */
    public static final String ACTIVE = "ixnetix_powered_flight";

    private static final String CHARGE = "ixnetix_powered_flight_charge";
    private static final String AGE = "ixnetix_powered_flight_age";
    /**
     * These two maps live only in memory and are not saved; logout, dimension change and server
     * stop clear them.
     */
    private static final Map<UUID, Vec3> LAST_POSITION = new HashMap<>();
    private static final Map<UUID, Integer> LAST_MOVED = new HashMap<>();

    public static boolean active(Player p) {
        return p.getPersistentData().getBoolean(ACTIVE);
    }

    /**
     * Under twin union only mayfly counts. Otherwise the listed transformation ids also need
     * mayfly, and any other id defers to the devil flight state.
     */
    public static boolean eligible(ServerPlayer p) {
        return CloverTwinUnion.active(p)
                ? p.getAbilities().mayfly
                : switch (CloverTransformationServerHandler.activeTransformationId(p)) {
                    case 0, 1, 2, 3, 7, 8, 9, 12, 13, 14 -> p.getAbilities().mayfly;
                    default -> CloverNachtDevilHandler.flightActive(p);
                };
    }

    /**
     * Example: transformation 3 gives 0.95*1.80 = 1.71 per tick, while twin union with aspect bit
     * 2 set gives 0.95*1.10 = 1.045.
     */
    static double sprintSpeed(ServerPlayer player) {
        if (CloverTwinUnion.active(player)) {
            int aspect = CloverTwinUnion.aspect(player);
            return SPEED * ((aspect & 2) != 0 ? 1.10 : 1.0);
        }
        double multiplier = switch (CloverTransformationServerHandler.activeTransformationId(player)) {
            case 0 -> 1.00;
            case 1 -> 1.15;
            case 2 -> 1.40;
            case 3 -> 1.80;
            case 7 -> 1.20;
            case 12 -> 1.50;
            case 13 -> 1.90;
            default -> 1.0;
        };
        return SPEED * multiplier;
    }

    /**
     * The server computes speed live, and clients use the value last synced by the payload; a
     * missing or zero stored value falls back to SPEED.
     */
    public static Vec3 velocity(Player p) {
        double speed = p instanceof ServerPlayer server
                ? sprintSpeed(server)
                : p.getPersistentData().getDouble("ixnetix_sprint_flight_speed");
        return p.getLookAngle().normalize().scale(speed > 0 ? speed : SPEED);
    }

    public static int charge(Player p) {
        return p.getPersistentData().getInt(CHARGE);
    }

    public static void tickPlayer(ServerPlayer p, boolean moving) {
        CompoundTag data = p.getPersistentData();
        // Any of these ends both a charge and an active flight; sneaking is how the player brakes.
        if (!p.isAlive() || p.isSpectator() || p.isPassenger() || p.isInWater()
                || p.isInLava() || p.isShiftKeyDown() || !eligible(p)) {
            stop(p);
            return;
        }
        if (active(p)) {
            int age = data.getInt(AGE) + 1;
            data.putInt(AGE, age);
            // Cancel when the collision solver blocks any horizontal part of the
            // requested motion, not only when horizontalCollision is set.
            Vec3 requested = velocity(p);
            // collideBoundingBox returns the part of the requested motion that fits, so a gap over
            // 0.001 on x or z counts as a wall hit.
            Vec3 allowed = Entity.collideBoundingBox(
                    p, requested, p.getBoundingBox(), p.level(), List.of());
            if (p.horizontalCollision || Math.abs(allowed.x - requested.x) > 0.001
                    || Math.abs(allowed.z - requested.z) > 0.001) {
                impactWall(p);
                return;
            }
            // A short grace window permits the launch from ground; afterward
            // only airborne flying may continue.
            if (!p.getAbilities().flying || (age > 8 && p.onGround())) {
                stop(p);
                return;
            }
            // Resetting fallDistance every tick keeps fall damage from building up over a long
            // flight.
            p.fallDistance = 0.0f;
            p.startFallFlying();
            // Every 20 ticks the flag and current sprintSpeed are re-sent, so a speed change from
            // a new transformation reaches clients within a second.
            if (age % 20 == 0) sync(p, true); // periodic resync
            // The trail origin sits 1.1 blocks behind the body centre along the look vector, and
            // right is a 0.5-block sideways offset, giving one dust puff on each side.
            Vec3 trail = p.getBoundingBox().getCenter()
                    .subtract(p.getLookAngle().scale(1.1));
            Vec3 right = p.getLookAngle().cross(new Vec3(0.0, 1.0, 0.0))
                    .normalize().scale(0.50);
            Vector3f trailColor = new Vector3f(0.72f, 0.92f, 1.0f);
            // Spirit dive tints the trail with the player's spirit colour.
            if (CloverSpiritDiveAccess.active(p)) {
                CloverSpiritData.Spirit spirit = CloverSpiritData.get(p.server).spirit(p.getUUID());
                int rgb = (spirit == null ? CloverSpiritData.Spirit.SYLPH : spirit).color;
                // Unpacks a 0xRRGGBB int into 0–1 floats; a channel byte of 255 becomes 1.0f.
                trailColor.set((rgb >> 16 & 0xff) / 255.0f, (rgb >> 8 & 0xff) / 255.0f,
                        (rgb & 0xff) / 255.0f);
            }
            var air = new DustParticleOptions(trailColor, 0.55f);
            for (int side : new int[]{-1, 1}) {
                Vec3 point = trail.add(right.scale(side));
                p.serverLevel().sendParticles(air, point.x, point.y, point.z,
                        1, 0.06, 0.06, 0.06, 0.005);
            }
            // The END_ROD sparkle appears only on every third tick, at the centre trail point.
            if (age % 3 == 0) {
                p.serverLevel().sendParticles(ParticleTypes.END_ROD,
                        trail.x, trail.y, trail.z, 1, 0.2, 0.2, 0.2, 0.01);
            }
            return;
        }
        // Charging requires being airborne, flying, sprinting and moving, and any break resets the
        // charge to zero, so the 60 ticks must be unbroken.
        if (p.onGround() || !p.getAbilities().flying || !p.isSprinting() || !moving) {
            data.remove(CHARGE);
            return;
        }
        int ticks = charge(p) + 1;
        data.putInt(CHARGE, ticks);
        // Progress shows every 10 ticks, and Math.min caps the displayed value at 100%.
        if (ticks % 10 == 0) {
            p.displayClientMessage(Component.literal(
                    "Flight charge: " + Math.min(100, ticks * 100 / CHARGE_TICKS) + "%"), true);
        }
        // Reaching CHARGE_TICKS switches from charging to active: the charge is cleared, the flag
        // set and age restarted at 0.
        if (ticks < CHARGE_TICKS) return;
        data.remove(CHARGE);
        data.putBoolean(ACTIVE, true);
        data.putInt(AGE, 0);
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        p.setOnGround(false);
        p.startFallFlying();
        p.fallDistance = 0.0f;
        // Give the launch an explicit outward vector and lift; collision is
        // validated again on the next server tick.
        p.setDeltaMovement(p.getLookAngle().scale(0.30).add(0.0, 0.40, 0.0));
        // Setting hurtMarked makes the server send the new velocity to the client.
        p.hurtMarked = true;
        sync(p, true);
        p.serverLevel().playSound(null, p.blockPosition(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 0.8f, 0.65f);
        p.displayClientMessage(Component.literal(
                "Powered flight \u2014 sneak to brake"), true);
    }

    /** Wall collision: stops flight and deals fly-into-wall damage scaled by
     *  horizontal flight speed, at least 1. */
    public static void impactWall(ServerPlayer p) {
        // Only an active flight deals damage. velocity is read before stop, and on the server it
        // depends on sprintSpeed, not the flag.
        if (!active(p)) return;
        // Example: at 1.71 per tick looking level the damage is 17.1-3 = 14.1, and at 0.95 it is
        // 6.5. Looking straight up or down gives near-zero horizontal speed, so the minimum of 1
        // applies.
        float damage = (float) Math.max(1.0, velocity(p).horizontalDistance() * 10.0 - 3.0);
        stop(p);
        p.hurt(p.damageSources().flyIntoWall(), damage);
    }

    /**
     * Charge and age are always cleared, but everything after the flag check runs only for an
     * active flight, so calling this every tick while ineligible costs little.
     */
    public static void stop(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        data.remove(CHARGE);
        data.remove(AGE);
        if (!active(p)) return;
        data.remove(ACTIVE);
        p.stopFallFlying();
        // Keeping 15% of momentum brakes the player instead of halting them dead.
        p.setDeltaMovement(p.getDeltaMovement().scale(0.15));
        p.hurtMarked = true;
        // Creative-style flying stays on while the player is still eligible and airborne, so they
        // hover instead of dropping.
        if (p.onGround() || p.isInWater() || p.isInLava() || !eligible(p)) {
            p.getAbilities().flying = false;
        }
        p.onUpdateAbilities();
        sync(p, false);
    }

    private static void sync(ServerPlayer p, boolean active) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new CloverPoweredFlightPayload(p.getId(), active, sprintSpeed(p)));
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Vec3 previous = LAST_POSITION.put(p.getUUID(), p.position());
        // 0.0025 is the square of 0.05, so moving more than 0.05 blocks horizontally in one tick
        // records the tick.
        if (previous != null && p.position().subtract(previous).horizontalDistanceSqr() > 0.0025) {
            LAST_MOVED.put(p.getUUID(), p.tickCount);
        }
        // The -1000 default marks a player who has never moved as not moving. Example: moved at
        // tick 100 means moving through tick 103, then not moving from tick 104.
        int sinceMoved = p.tickCount - LAST_MOVED.getOrDefault(p.getUUID(), -1000);
        boolean moving = sinceMoved >= 0 && sinceMoved <= 3;
        tickPlayer(p, moving);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            stop(p);
            LAST_POSITION.remove(p.getUUID());
            LAST_MOVED.remove(p.getUUID());
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            stop(p);
            LAST_POSITION.remove(p.getUUID());
            LAST_MOVED.remove(p.getUUID());
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        // Clears any flag or charge still held in persistent data when the player joins.
        if (e.getEntity() instanceof ServerPlayer p) stop(p);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) stop(p);
    }

    @SubscribeEvent
    public static void shutdown(ServerStoppedEvent e) {
        LAST_POSITION.clear();
        LAST_MOVED.clear();
    }
}
