/*
 * Runs the Travelling Arrow spell, which carries the caster, plus up to two nearby sneaking
 * allies, in a straight line along the caster's look direction. prepare checks the start and
 * builds a Plan, windup sends FORMING visuals, and cast stores a Flight keyed by the caster. The
 * server tick then moves every rider by teleport until the range is used up or a step is blocked.
 * finish turns each rider into a Landing entry, and fall damage is cancelled until that entry is
 * cleared. All state lives in two static maps shared by these methods and the event handlers.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.progression.CloverSquadData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverTravellingArrow {
    public static final int SPELL = 3;

    private static final String NAME = "Travelling Arrow";
    private static final double BASE_RANGE = 80.0;
    private static final double NORMAL_SPEED = 4.5;
    private static final double CLEARANCE_STEP = 0.3;
    /**
     * One entry per caster whose arrow is in the air. The riders of a flight are found by scanning
     * the entries, not by key.
     */
    private static final Map<ServerPlayer, Flight> FLIGHTS = new HashMap<>();
    /**
     * Riders who have just landed, with the level and game time of their landing, used to cancel
     * fall damage.
     */
    private static final Map<ServerPlayer, Landing> LANDINGS = new HashMap<>();

    private CloverTravellingArrow() {}

    /**
     * departure is where this rider stood at prepare time, and tickFlight measures drift from it.
     */
    private record Rider(ServerPlayer player, Vec3 departure) {}
    record Plan(List<Rider> riders, Vec3 direction, double range, double speed, float scale) {}
    /**
     * started is a level game time, compared against later game times in the same level.
     */
    private record Landing(ServerLevel level, long started) {}

    private static final class Flight {
        final Plan plan;
        final ServerLevel level;
        /**
         * Distance already flown along the plan direction, in blocks. It only grows.
         */
        double travelled;

        Flight(ServerPlayer caster, Plan plan) {
            this.plan = plan;
            this.level = caster.serverLevel();
        }
    }

    public static boolean matches(int magic, int spell) {
        return spell == SPELL && "light_lemiel".equals(CloverMagicData.magicId(magic));
    }

    /**
     * Checks every flight's rider list, so passengers count as active, not just casters.
     */
    static boolean active(ServerPlayer player) {
        return FLIGHTS.values().stream().anyMatch(flight ->
                flight.plan.riders().stream().anyMatch(rider -> rider.player() == player));
    }

    /**
     * Riding or being ridden blocks the spell. message is false when checking companions and
     * during flight, so that those checks stay silent.
     */
    static boolean canStart(ServerPlayer player, boolean message) {
        if (player.isPassenger() || player.isVehicle()) {
            if (message) {
                player.displayClientMessage(Component.literal("Dismount before using Travelling Arrow"), true);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns null when the caster is already flying, is mounted, or has less than 1.8 blocks of
     * clear path within the first 2.0 blocks. The caster is always rider zero. Scale grows the
     * range linearly but the speed only by its square root: with scale 4 and both progression
     * multipliers at 1, the range is 80 * 4 = 320 blocks and the speed is 4.5 * 2 = 9 blocks per
     * tick.
     */
    static Plan prepare(ServerPlayer caster, boolean share, double output) {
        if (active(caster) || !canStart(caster, true)) {
            return null;
        }
        Vec3 direction = caster.getLookAngle().normalize();
        if (safeTravel(caster, caster.position(), direction, 2.0) < 1.8) {
            caster.displayClientMessage(Component.literal("Aim along an open path for Travelling Arrow"), true);
            return null;
        }
        List<Rider> riders = new ArrayList<>();
        riders.add(new Rider(caster, caster.position()));
        if (share) {
            // Sorted by squared distance and cut to two, so the nearest two eligible players ride
            // along. The payload decoder rejects more than two companions.
            caster.serverLevel().players().stream()
                    .filter(candidate -> canCarry(caster, candidate, direction))
                    .sorted(Comparator.comparingDouble(caster::distanceToSqr))
                    .limit(2)
                    .forEach(candidate -> riders.add(new Rider(candidate, candidate.position())));
        }
        float scale = CloverLampOfAvior.scale(output);
        double range = BASE_RANGE * scale *
                CloverSpellProgressionData.utilityDistanceMultiplier(caster, NAME);
        double speed = NORMAL_SPEED * Math.sqrt(scale) *
                CloverSpellProgressionData.travelSpeedMultiplier(caster, NAME);
        return new Plan(List.copyOf(riders), direction, range, speed, scale);
    }

    /**
     * A companion must be sneaking, within 4 blocks (16 squared), not an opponent, allied in at
     * least one of the three listed ways, in the caster's sight, and not already flying. Its own
     * path along the caster's direction must pass the same 1.8 of 2.0 clearance test.
     */
    private static boolean canCarry(ServerPlayer caster, ServerPlayer candidate, Vec3 direction) {
        return candidate != caster && candidate.isShiftKeyDown() &&
                caster.distanceToSqr(candidate) <= 16.0 &&
                CloverBarrierCaster.present(candidate, caster.serverLevel()) &&
                !CloverRestraintGate.blocked(candidate) && !active(candidate) &&
                canStart(candidate, false) && !CloverSocialServer.opponents(caster, candidate) &&
                (caster.isAlliedTo(candidate) || CloverSocialServer.sameParty(caster, candidate) ||
                CloverSquadData.get(caster.server).sameSquad(caster, candidate)) &&
                caster.hasLineOfSight(candidate) &&
                safeTravel(candidate, candidate.position(), direction, 2.0) >= 1.8;
    }

    /**
     * A non-positive tick count sends FINISHED with scale 1, which ends the forming visual.
     * Otherwise it sends FORMING with the remaining ticks.
     */
    static void windup(ServerPlayer player, int ticks, double output) {
        if (ticks <= 0) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new CloverTravellingArrowPayload(player.getId(), player.position(), player.getLookAngle(),
                            1.0f, 0, CloverTravellingArrowPayload.Phase.FINISHED, List.of()));
            return;
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new CloverTravellingArrowPayload(player.getId(), player.position(), player.getLookAngle(),
                        CloverLampOfAvior.scale(output), ticks, CloverTravellingArrowPayload.Phase.FORMING, List.of()));
    }

    /**
     * Expects a non-null plan from prepare. Fall distance and velocity are cleared so that no
     * leftover motion carries into the first teleport.
     */
    static void cast(ServerPlayer caster, Plan plan) {
        FLIGHTS.put(caster, new Flight(caster, plan));
        for (Rider rider : plan.riders()) {
            rider.player().fallDistance = 0;
            rider.player().setDeltaMovement(Vec3.ZERO);
        }
        send(caster, caster.serverLevel(), plan, CloverTravellingArrowPayload.Phase.FLYING);
        caster.serverLevel().playSound(null, caster.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.95f, 1.8f);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The key set is copied because tickFlight can call finish, which removes entries from
        // FLIGHTS while this loop runs.
        for (ServerPlayer caster : List.copyOf(FLIGHTS.keySet())) {
            Flight flight = FLIGHTS.get(caster);
            if (flight.level.getServer() == event.getServer()) {
                tickFlight(caster, flight);
            }
        }
        // Landings of this server are dropped once the player has no presence in the landing
        // level, or after 600 ticks, or once the landing is more than 3 ticks old and the player
        // stands on a block collision.
        LANDINGS.entrySet().removeIf(entry -> {
            ServerPlayer player = entry.getKey();
            Landing landing = entry.getValue();
            long age = landing.level().getGameTime() - landing.started();
            return landing.level().getServer() == event.getServer() &&
                    (!CloverBarrierCaster.present(player, landing.level()) || age > 600 ||
                            age > 3 && player.onGround() && hasGroundSupport(player, landing.level()));
        });
    }

    private static boolean hasGroundSupport(ServerPlayer player, ServerLevel level) {
        // The box is moved 0.15 down so that it overlaps a block directly below the feet.
        AABB supportBox = player.getBoundingBox().move(0, -0.15, 0);
        return level.getBlockCollisions(player, supportBox).iterator().hasNext();
    }

    private static void tickFlight(ServerPlayer caster, Flight flight) {
        Plan plan = flight.plan;
        // The final step is shortened to reach the range exactly: with range 80, speed 4.5 and
        // 76.5 travelled, the step is 3.5.
        double step = Math.min(plan.range() - flight.travelled, plan.speed());
        for (Rider rider : plan.riders()) {
            ServerPlayer player = rider.player();
            Vec3 expected = rider.departure().add(plan.direction().scale(flight.travelled));
            // 2.25 is 1.5 squared, so a rider more than 1.5 blocks off its expected line, for
            // example after being knocked aside, ends the flight for everyone.
            if (!CloverBarrierCaster.present(player, flight.level) || CloverRestraintGate.blocked(player) ||
                    !canStart(player, false) || player.position().distanceToSqr(expected) > 2.25) {
                finish(caster, flight);
                return;
            }
            // All riders move by the same step, the smallest clear distance among them, so the
            // group stays in formation.
            step = Math.min(step, safeTravel(player, player.position(), plan.direction(), step));
        }
        if (step < 1.0E-5) {
            finish(caster, flight);
            return;
        }
        for (Rider rider : plan.riders()) {
            ServerPlayer player = rider.player();
            Vec3 next = player.position().add(plan.direction().scale(step));
            player.connection.teleport(next.x, next.y, next.z, player.getYRot(), player.getXRot());
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0;
            // hurtMarked makes the server resend the player's velocity, so the client also drops
            // to zero.
            player.hurtMarked = true;
        }
        flight.travelled += step;
        // A step shorter than the full speed means something blocked the path, so the flight ends
        // after this partial move instead of stalling on the next tick.
        if (step < plan.speed() - 1.0E-5 || flight.travelled >= plan.range() - 1.0E-5) {
            finish(caster, flight);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Only this server's entries are dropped, so that players from a stopped server do not
        // stay in the static maps.
        FLIGHTS.values().removeIf(flight -> flight.level.getServer() == event.getServer());
        LANDINGS.values().removeIf(landing -> landing.level().getServer() == event.getServer());
    }

    /**
     * Walks from origin in 0.3 block samples and returns the last distance at which the standing
     * body box fit. With distance 2.0, the samples run near 0.3, 0.6 and on up to 1.8, and then
     * exactly 2.0. The first failing sample stops the walk, so a later clear spot never counts.
     */
    public static double safeTravel(LivingEntity rider, Vec3 origin, Vec3 direction, double distance) {
        ServerLevel level = (ServerLevel) rider.level();
        Vec3 previous = origin;
        double safe = 0.0;
        while (safe < distance - 1.0E-5) {
            double step = Math.min(distance, safe + CLEARANCE_STEP);
            Vec3 next = origin.add(direction.scale(step));
            AABB body = rider.getDimensions(Pose.STANDING).makeBoundingBox(next);
            if (body.minY < level.getMinBuildHeight() || body.maxY > level.getMaxBuildHeight() ||
                    !level.getWorldBorder().isWithinBounds(body) ||
                    !level.hasChunksAt(BlockPos.containing(body.minX, body.minY, body.minZ),
                            BlockPos.containing(body.maxX, body.maxY, body.maxZ)) ||
                    level.getBlockCollisions(rider, body).iterator().hasNext() ||
                    BarrierProtection.blocksTeleport(rider, level, next) ||
                    BarrierProtection.clip(rider, next.subtract(rider.position())).lengthSqr() < 1.0E-8 ||
                    CloverKingdom.obstructs(level, previous.add(0, 0.9, 0), next.add(0, 0.9, 0))) {
                break;
            }
            safe = step;
            previous = next;
        }
        return safe;
    }

    /**
     * Visual only, with scale 1 and no companions. No flight state is stored and no one is moved.
     */
    public static void npcVisual(LivingEntity caster, Vec3 direction, int ticks, boolean finished) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new CloverTravellingArrowPayload(caster.getId(), caster.position(), direction, 1.0f, ticks,
                        finished ? CloverTravellingArrowPayload.Phase.FINISHED : CloverTravellingArrowPayload.Phase.FLYING,
                        List.of()));
    }

    /**
     * The flight is removed before landings are added, so active returns false for these riders
     * from now on. Riders no longer present in the level get no landing entry.
     */
    private static void finish(ServerPlayer caster, Flight flight) {
        FLIGHTS.remove(caster);
        for (Rider rider : flight.plan.riders()) {
            ServerPlayer player = rider.player();
            if (!CloverBarrierCaster.present(player, flight.level)) {
                continue;
            }
            player.fallDistance = 0;
            LANDINGS.put(player, new Landing(flight.level, flight.level.getGameTime()));
        }
        send(caster, flight.level, flight.plan, CloverTravellingArrowPayload.Phase.FINISHED);
    }

    private static void send(ServerPlayer caster, ServerLevel level, Plan plan,
                             CloverTravellingArrowPayload.Phase phase) {
        // The first rider is always the caster, so the beam starts at the caster's departure
        // point. Range 80 and speed 4.5 give a lifetime of ceil(17.8) + 5 = 23 ticks, sent to
        // players within 40 + 72 = 112 blocks of the midpoint.
        Vec3 origin = plan.riders().getFirst().departure();
        Vec3 midpoint = origin.add(plan.direction().scale(plan.range() * 0.5));
        int lifetime = (int) Math.ceil(plan.range() / plan.speed()) + 5;
        List<Integer> companions = plan.riders().stream().skip(1).map(rider -> rider.player().getId()).toList();
        PacketDistributor.sendToPlayersNear(level, null, midpoint.x, midpoint.y, midpoint.z,
                plan.range() * 0.5 + 72.0,
                new CloverTravellingArrowPayload(caster.getId(), origin, plan.direction(), plan.scale(),
                        lifetime, phase, companions));
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Landing landing = LANDINGS.get(player);
        // Falls are cancelled for any rider in flight, and after landing only while the player is
        // still in the level where the landing began.
        if (active(player) || landing != null && player.level() == landing.level()) {
            player.fallDistance = 0;
            event.setCanceled(true);
        }
    }
}
