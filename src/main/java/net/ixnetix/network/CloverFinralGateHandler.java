/*
 * Keeps at most one pair of linked portal mouths per player and moves entities, their riders and
 * spell paths from one mouth to the matching point past the other. cast checks and stores a Gate
 * keyed by the owner's UUID, holds chunk tickets at both mouths and sends opening payloads. Each
 * server tick, before records every entity's reference point, the Pre entity tick and the Post
 * server tick both try travel in either direction, and the Post handler closes gates whose owner
 * or mouths no longer qualify. USED gives each traveler a short cooldown so it cannot bounce
 * straight back, and close releases tickets and tells clients with kind -1.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Fallen Angel Gate: two linked mouths that any traveler can pass through. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverFinralGateHandler {
    /**
     * Both mouths share one yaw, so their facing normals are parallel and a traveler keeps its
     * direction of motion.
     */
    public record Placement(Vec3 entrance, Vec3 destination, float yaw) {}
    /**
     * opened is the level game time at cast, and duration is a tick count; mouths ignore travelers
     * until the gate is 10 ticks old.
     */
    private record Gate(ServerPlayer owner, ServerLevel level, Placement at, long opened, int duration) {}
    /**
     * A cooldown entry: travel is refused while the same level's game time is below until.
     */
    private record Transit(ServerLevel level, long until) {}

    /**
     * Tickets are added and removed under the owner's UUID, so each owner's pair can be released
     * without touching others.
     */
    private static final TicketType<UUID> TICKET = TicketType.create("ixnetix_finral_gate", Comparator.comparing(UUID::toString));
    private static final Map<UUID, Gate> GATES = new HashMap<>();
    /**
     * Keyed by entity UUID or by spell UUID in transportSpell; expired entries are pruned at the
     * end of every server tick.
     */
    private static final Map<UUID, Transit> USED = new HashMap<>();

    /**
     * A mouth's centre sits 1.5 above its base, and the test widens the radius by 1.5; for radius
     * 2 a mouth is hit when the squared distance is at most 12.25. Only the first gate hit is
     * closed and clashed before returning true.
     */
    public static boolean cancelSpatialAlong(ServerLevel level, Vec3 start, Vec3 end, double radius) {
        // Iterates a copy because close removes the gate from GATES mid-loop.
        for (Gate gate : List.copyOf(GATES.values())) if (gate.level == level) for (Vec3 base : List.of(gate.at.entrance, gate.at.destination)) {
            Vec3 mouth = base.add(0, 1.5, 0);
            if (CloverSpatialErasure.distanceSquared(mouth, start, end) <= Math.pow(radius + 1.5, 2)) { close(gate); CloverSpatialErasure.clash(level, mouth); return true; }
        }
        return false;
    }

    /**
     * True only for spell slot 0 of the magic whose id is "spatial".
     */
    public static boolean matches(int type, int spell) {
        return "spatial".equals(CloverMagicData.magicId(type)) && spell == 0;
    }

    static boolean active(ServerPlayer player) { return GATES.containsKey(player.getUUID()); }

    public static boolean cancel(ServerPlayer player) {
        Gate gate = GATES.get(player.getUUID());
        if (gate == null) return false;
        close(gate);
        return true;
    }

    /**
     * Uses the player's selected saved location when there is one, otherwise the top face hit by
     * the aim ray; null means no valid pair, including a saved location in another dimension.
     */
    public static Placement placement(ServerPlayer player) {
        var finral = CloverFinralLocations.selected(player);
        if (finral != null) {
            if (!finral.dimension().equals(player.level().dimension().location().toString())) return null;
            Vec3 destination = finral.feet();
            // Forces the 3x3 chunks around the destination to load so the safety and collision
            // checks see real blocks; >> 4 turns a block coordinate into a chunk coordinate.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
                player.serverLevel().getChunk((BlockPos.containing(destination).getX() >> 4) + x, (BlockPos.containing(destination).getZ() >> 4) + z);
            Vec3 entrance = CloverShadowCorridorHandler.findEntrance(player);
            // A saved location needs safe mouths at both ends, at least four blocks apart.
            return entrance != null && entrance.distanceToSqr(destination) >= 16 && doorSafe(player, destination, player.getYRot())
                && doorSafe(player, entrance, player.getYRot())
                ? new Placement(entrance, destination, player.getYRot()) : null;
        }
        ServerLevel level = player.serverLevel();
        // Collides with block shapes only and ignores fluids, so aiming across water lands on the
        // bed below.
        BlockHitResult hit = level.clip(new ClipContext(player.getEyePosition(), visibleAimEnd(player), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Only an upward face is accepted, so the destination is always the top of a block.
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) return null;
        Vec3 destination = hit.getLocation();
        Vec3 entrance = CloverShadowCorridorHandler.findEntrance(player);
        // Same distance and two-mouth safety rule as the saved-location branch.
        if (entrance == null || entrance.distanceToSqr(destination) < 16 || !doorSafe(player, destination, player.getYRot())
            || !doorSafe(player, entrance, player.getYRot())) return null;
        return new Placement(entrance, destination, player.getYRot());
    }

    /** Ray along the look direction, stopping at the last loaded chunk within view distance. */
    public static Vec3 visibleAimEnd(ServerPlayer player) {
        // Uses the smaller of client and server view distance, clamped to 2..32 chunks; client 12
        // and server 10 give 160 blocks.
        int range = 16 * Math.clamp(Math.min(player.clientInformation().viewDistance(), player.server.getPlayerList().getViewDistance()), 2, 32);
        Vec3 start = player.getEyePosition();
        Vec3 end = start;
        // Walks one block at a time and keeps the last point in a loaded chunk; if the first step
        // is unloaded the result is the eye itself.
        for (int i = 1; i <= range; i++) {
            Vec3 next = start.add(player.getLookAngle().scale(i));
            if (!player.serverLevel().hasChunkAt(BlockPos.containing(next))) break;
            end = next;
        }
        return end;
    }

    /**
     * Probes three points across the mouth's width, then requires an empty box from just above the
     * feet to 3 blocks up.
     */
    public static boolean doorSafe(ServerPlayer player, Vec3 feet, float yaw) {
        Vec3 axis = side(yaw);
        ServerLevel level = player.serverLevel();
        for (double fraction : new double[]{-.75, 0, .75}) {
            if (!CloverShadowCorridorHandler.safe(player, feet.add(axis.scale(fraction)))) return false;
        }
        // Half-extents come from the side axis: yaw 0 gives normal (0,0,1) and side (1,0,0), so
        // the box spans 1.25 along x and 0.2 along z.
        double radius = Math.abs(axis.x) * 1.05 + .2, depth = Math.abs(axis.z) * 1.05 + .2;
        return level.noCollision(player, new AABB(feet.x - radius, feet.y + .02, feet.z - depth, feet.x + radius, feet.y + 3, feet.z + depth));
    }

    /** Checks that a gate can be opened, telling the player why not. */
    public static boolean prepare(ServerPlayer player) {
        // The true flag shows these messages above the hotbar rather than in chat.
        if (GATES.containsKey(player.getUUID())) { player.displayClientMessage(Component.literal("Your Fallen Angel Gate is already open"), true); return false; }
        if (placement(player) == null) {
            player.displayClientMessage(Component.literal("Aim at clear solid ground within your view distance, at least four blocks from the entrance"), true);
            return false;
        }
        return true;
    }

    public static void cast(ServerPlayer player) {
        if (!prepare(player)) return;
        Placement at = placement(player);
        if (at == null) return;
        // The 400-tick base duration is passed through CloverRuneSpell before being stored.
        Gate gate = new Gate(player, player.serverLevel(), at, player.level().getGameTime(),
            new CloverRuneSpell(player).duration(400));
        GATES.put(player.getUUID(), gate);
        send(gate, 1, at.entrance, 0);
        send(gate, 2, at.destination, 0);
        // Radius-2 tickets keep both mouth areas loaded until close removes them with the same
        // arguments.
        for (Vec3 mouth : List.of(at.entrance, at.destination)) gate.level.getChunkSource().addRegionTicket(TICKET, new ChunkPos(BlockPos.containing(mouth)), 2, player.getUUID());
        player.displayClientMessage(Component.literal("Fallen Angel Gate open for 20 seconds - walk through either end"), true);
    }

    /**
     * Horizontal facing vector in the game's yaw convention: yaw 90 gives (-1,0,0).
     */
    private static Vec3 normal(float yaw) { double rad = Math.toRadians(yaw); return new Vec3(-Math.sin(rad), 0, Math.cos(rad)); }
    /**
     * Turns the normal a quarter-turn flat, giving the mouth's width axis: yaw 90 gives (0,0,-1).
     */
    private static Vec3 side(float yaw) { Vec3 n = normal(yaw); return new Vec3(n.z, 0, -n.x); }

    /**
     * Inside means within 0.6 of the mouth plane and within a widened oval (half-width 1.1,
     * half-height 1.5, bound 1.25 instead of 1). A 1.8-tall entity standing at the base has rel.y
     * of -0.6, scoring 0.16.
     */
    public static boolean inside(Entity entity, Vec3 mouth, float yaw) {
        Vec3 center = entity.position().add(0, Math.min(.9, entity.getBbHeight() / 2f), 0), rel = center.subtract(mouth.add(0, 1.5, 0));
        return Math.abs(rel.dot(normal(yaw))) < .6 && (Math.pow(rel.dot(side(yaw)) / 1.1, 2) + Math.pow(rel.y / 1.5, 2)) < 1.25;
    }

    /**
     * Each entity's point as of the start of the current server tick; filled only while a gate is
     * open.
     */
    private static final Map<UUID, Vec3> PREVIOUS = new HashMap<>();

    /**
     * Spell entities use the visible tip of their effect, and other entities a point at most 0.9
     * above their feet.
     */
    public static Vec3 point(Entity entity) {
        if (entity instanceof LightlessSlashEntity lightless) return lightless.visualHeadPosition();
        if (entity instanceof BlackBladeEntity blade) return blade.visualHeadPosition();
        if (entity instanceof DimensionSlashEntity slash)
            return slash.visualOrigin(0).add(slash.direction().scale(slash.traveledDistance()));
        if (entity instanceof DeathThrustEntity thrust)
            return thrust.visualOrigin(0).add(thrust.direction().scale(thrust.traveledDistance()));
        return entity.position().add(0, Math.min(.9, entity.getBbHeight() / 2f), 0);
    }

    /** Detects whether the segment between two points crosses the portal oval. */
    public static boolean crosses(Vec3 old, Vec3 current, Vec3 mouth, float yaw) {
        Vec3 n = normal(yaw), c = mouth.add(0, 1.5, 0);
        double before = old.subtract(c).dot(n), now = current.subtract(c).dot(n);
        if (before * now > 0 && Math.min(Math.abs(before), Math.abs(now)) > .35) return false;
        double t = Math.abs(before - now) < 1e-5 ? 1 : Math.clamp(before / (before - now), 0, 1);
        Vec3 rel = old.lerp(current, t).subtract(c);
        return Math.pow(rel.dot(side(yaw)) / 1.1, 2) + Math.pow(rel.y / 1.5, 2) <= 1;
    }

    /**
     * Resolves the level from the owner for callers holding a gate owner.
     */
    public static boolean travel(ServerPlayer owner, Entity entity, Placement at, boolean reverse) {
        return travel(owner.serverLevel(), entity, at, reverse);
    }

    /** Sends an entity through a short-lived gate pair from its position to the impact point. */
    public static boolean combatGate(ServerLevel level, Entity entity, Vec3 impact, float yaw) {
        Vec3 start = entity.position();
        double direction = entity.getDeltaMovement().dot(normal(yaw));
        Vec3 destination = impact.subtract(normal(yaw).scale(direction < -.001 ? -1 : 1));
        if (!travel(level, entity, new Placement(start, destination, yaw), false)) return false;
        // A fresh random id keeps these short visuals apart from any player's gate, and age 10 is
        // sent with them.
        UUID id = UUID.randomUUID();
        for (int kind = 1; kind <= 2; kind++) {
            Vec3 at = kind == 1 ? start : destination;
            PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 96,
                new CloverFinralGatePayload(id, kind, at, yaw, 10));
        }
        return true;
    }

    private static boolean travel(ServerLevel level, Entity entity, Placement at, boolean reverse) {
        // Riders are skipped here because they move with their vehicle below.
        if (entity.level() != level || !entity.isAlive() || entity.isSpectator() || entity.isPassenger()) return false;
        Transit used = USED.get(entity.getUUID());
        if (used != null && used.level == level && level.getGameTime() < used.until) return false;
        Vec3 source = reverse ? at.destination : at.entrance, target = reverse ? at.entrance : at.destination;
        // Without a recorded point, the previous position is estimated as the current point minus
        // this tick's motion.
        Vec3 current = point(entity), previous = PREVIOUS.getOrDefault(entity.getUUID(), current.subtract(entity.getDeltaMovement()));
        // Inside the mouth, or crossing it since last tick, or about to cross it with this tick's motion.
        if (!inside(entity, source, at.yaw) && !crosses(previous, current, source, at.yaw)
            && !crosses(current, current.add(entity.getDeltaMovement()), source, at.yaw)) return false;
        double enteringSide = entity.getDeltaMovement().dot(normal(at.yaw));
        // With no motion across the plane, forward travel emerges along the normal and reverse
        // travel against it.
        if (Math.abs(enteringSide) < .001) enteringSide = reverse ? -1 : 1;
        // Emerge one block past the target mouth, on the side the traveler was moving toward.
        Vec3 offset = target.subtract(source).add(normal(at.yaw).scale(Math.copySign(1, enteringSide)));
        // The offset is applied to the feet position, not the reference point.
        Vec3 destination = entity.position().add(offset);
        // The vehicle and every rider must all fit before anything moves, so a group never splits
        // on a failed check.
        if (!safeEntity(entity, destination)) return false;
        for (Entity rider : entity.getIndirectPassengers()) {
            if (!safeEntity(rider, rider.position().add(offset))) return false;
        }
        // Riders and their vehicles are captured first so each can be placed and remounted after
        // the vehicle moves.
        ArrayList<Entity> passengers = new ArrayList<>();
        entity.getIndirectPassengers().forEach(passengers::add);
        HashMap<Entity, Vec3> passengerDestinations = new HashMap<>();
        HashMap<Entity, Entity> passengerVehicles = new HashMap<>();
        for (Entity passenger : passengers) {
            passengerDestinations.put(passenger, passenger.position().add(offset));
            passengerVehicles.put(passenger, passenger.getVehicle());
        }
        move(entity, offset);
        for (Entity passenger : passengers) {
            // Moves each rider to its planned spot relative to where it is now, so a rider already
            // carried along is not shifted twice.
            move(passenger, passengerDestinations.get(passenger).subtract(passenger.position()));
        }
        for (Entity passenger : passengers) {
            Entity vehicle = passengerVehicles.get(passenger);
            // Forced remount for any rider no longer on its original vehicle.
            if (vehicle != null && passenger.getVehicle() != vehicle) passenger.startRiding(vehicle, true);
        }
        level.playSound(null, BlockPos.containing(target), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, .8f, 1.3f);
        return true;
    }

    /**
     * Refuses barrier-protected spots, unloaded or out-of-bounds blocks, any collision for the
     * moved box, fluid or fire at the feet, and magma underfoot.
     */
    public static boolean safeEntity(Entity entity, Vec3 destinationFeet) {
        if (BarrierProtection.blocksTeleport(entity, entity.level(), destinationFeet)) return false;
        Level level = entity.level();
        BlockPos feet = BlockPos.containing(destinationFeet);
        return level.hasChunkAt(feet) && level.getWorldBorder().isWithinBounds(feet) && level.isInWorldBounds(feet)
            && level.noCollision(entity, entity.getBoundingBox().move(destinationFeet.subtract(entity.position())))
            && level.getFluidState(feet).isEmpty() && !level.getBlockState(feet).is(BlockTags.FIRE)
            && !level.getBlockState(feet.below()).is(Blocks.MAGMA_BLOCK);
    }

    /** Preserve motion/momentum and do not replay fall distance captured before the teleport. */
    public static void move(Entity entity, Vec3 offset) {
        Vec3 motion = entity.getDeltaMovement(), destinationFeet = entity.position().add(offset);
        if (BarrierProtection.blocksTeleport(entity, entity.level(), destinationFeet)) return;
        // The custom spell entities shift their own state by the offset instead of a plain
        // teleport.
        if (entity instanceof LightlessSlashEntity slash) slash.finralTranslate(offset);
        else if (entity instanceof BlackBladeEntity blade) blade.finralTranslate(offset);
        else if (entity instanceof DimensionSlashEntity slash) slash.finralTranslate(offset);
        else if (entity instanceof DeathThrustEntity thrust) thrust.finralTranslate(offset);
        else if (entity instanceof ServerPlayer player) {
            // The connection teleport updates the client; setPos keeps the server position in step
            // at once.
            player.connection.teleport(destinationFeet.x, destinationFeet.y, destinationFeet.z, player.getYRot(), player.getXRot());
            player.setPos(destinationFeet);
        } else entity.teleportTo(destinationFeet.x, destinationFeet.y, destinationFeet.z);
        // Stops mobs from pathing back toward a target picked before the jump.
        if (entity instanceof Mob mob) mob.getNavigation().stop();
        entity.setDeltaMovement(motion);
        // Restores the captured motion, marks it to be sent to clients and clears fall distance,
        // so the fall before the jump deals no damage.
        entity.hurtMarked = true;
        entity.fallDistance = 0;
        if (entity.level() instanceof ServerLevel level) {
            // Short cooldown against bouncing straight back; longer when the jump crosses a sanctuary.
            int transitDelay = CloverKingdom.crossesSanctuary(level, destinationFeet.subtract(offset), destinationFeet)
                ? 30 : 20;
            // A crossing through a sanctuary gives 30 ticks instead of 20.
            USED.put(entity.getUUID(), new Transit(level, level.getGameTime() + transitDelay));
        }
    }

    // Detect crossings before the entity moves this tick.
    @SubscribeEvent public static void entityBefore(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        // Skips client copies and entities moving slower than about 0.03 blocks per tick.
        if (entity.level().isClientSide() || entity.getDeltaMovement().lengthSqr() < .001) return;
        for (Gate gate : GATES.values()) {
            if (entity.level() != gate.level || gate.level.getGameTime() - gate.opened < 10) continue;
            // One successful crossing per tick is enough; the entity's cooldown then blocks the
            // rest.
            if (travel(gate.owner, entity, gate.at, false) || travel(gate.owner, entity, gate.at, true)) return;
        }
    }
    @SubscribeEvent public static void before(ServerTickEvent.Pre event) {
        // Cleared every tick so stale points never survive; recorded for all levels only while
        // gates exist.
        PREVIOUS.clear();
        if (GATES.isEmpty()) return;
        for (ServerLevel level : event.getServer().getAllLevels())
            for (Entity entity : level.getAllEntities()) PREVIOUS.put(entity.getUUID(), point(entity));
    }

    /** Redirects a spell path that crosses an open gate mouth to the paired mouth. */
    public static Vec3 transportSpell(ServerLevel level, UUID id, Vec3 start, Vec3 displaced) {
        Transit used = USED.get(id);
        if (used != null && used.level == level && used.until > level.getGameTime()) return displaced;
        for (Gate gate : GATES.values()) {
            if (gate.level != level || level.getGameTime() - gate.opened < 10) continue;
            for (boolean reverse : new boolean[]{false, true}) {
                Vec3 source = reverse ? gate.at.destination : gate.at.entrance;
                Vec3 target = reverse ? gate.at.entrance : gate.at.destination;
                if (!crosses(start, displaced, source, gate.at.yaw)) continue;
                // The cooldown keyed on the spell id stops the redirected path from re-crossing at
                // once.
                USED.put(id, new Transit(level, level.getGameTime() + 20));
                return displaced.add(target.subtract(source)).add(normal(gate.at.yaw).scale(
                    Math.copySign(1, displaced.subtract(start).dot(normal(gate.at.yaw)))));
            }
        }
        return displaced;
    }

    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        USED.values().removeIf(value -> value.level.getGameTime() >= value.until);
        for (Gate gate : List.copyOf(GATES.values())) {
            long age = gate.level.getGameTime() - gate.opened; ServerPlayer owner = gate.owner;
            // Closes on expiry, owner death, spectating or changing level, loss of spatial magic,
            // or either mouth becoming blocked.
            if (age >= gate.duration || !owner.isAlive() || owner.isSpectator() || owner.level() != gate.level
                || event.getServer().getPlayerList().getPlayer(owner.getUUID()) != owner
                || !CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(owner),
                    CloverMagicData.findMagicType("spatial")) || !doorSafe(owner, gate.at.entrance, gate.at.yaw)
                || !doorSafe(owner, gate.at.destination, gate.at.yaw)) { close(gate); continue; }
            if (age >= 10) {
                ArrayList<Entity> travelers = new ArrayList<>();
                // Copies the entity list before teleports change it.
                gate.level.getAllEntities().forEach(travelers::add);
                for (Entity entity : travelers) {
                    // Reverse is tried only when forward travel fails.
                    if (!travel(owner, entity, gate.at, false)) travel(owner, entity, gate.at, true);
                }
            }
            // Refreshes clients every 5 ticks with the current age.
            if (age % 5 == 0) { send(gate, 1, gate.at.entrance, (int) age); send(gate, 2, gate.at.destination, (int) age); }
        }
    }

    private static void send(Gate gate, int kind, Vec3 at, int age) {
        var payload = new CloverFinralGatePayload(gate.owner.getUUID(), kind, at, gate.at.yaw, age);
        PacketDistributor.sendToPlayersNear(gate.level, null, at.x, at.y, at.z, 96, payload);
        // The owner also gets the update when 96 or more blocks from a mouth, since the nearby
        // send would miss them.
        if (gate.owner.level() == gate.level && gate.owner.position().distanceToSqr(at) >= 96 * 96)
            PacketDistributor.sendToPlayer(gate.owner, payload);
    }
    private static void close(Gate gate) {
        GATES.remove(gate.owner.getUUID()); for (Vec3 mouth : List.of(gate.at.entrance, gate.at.destination)) gate.level.getChunkSource().removeRegionTicket(TICKET, new ChunkPos(BlockPos.containing(mouth)), 2, gate.owner.getUUID());
        send(gate, -1, gate.at.entrance, 0); send(gate, -1, gate.at.destination, 0);
    }

    /**
     * Static maps would otherwise carry gates, cooldowns and points into the next server run in
     * the same process.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { GATES.clear(); USED.clear(); PREVIOUS.clear(); }
}
