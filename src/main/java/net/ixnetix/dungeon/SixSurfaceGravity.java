/*
 * Gives entities inside rooms of the CloverDungeon dimension a floor that can be any of the six
 * block faces, and moves, turns and steers them relative to that floor. Each tick before() calls
 * update(), which uses room() to decide whether the entity has custom gravity, picks its floor
 * direction and, on a change, rotates its look and velocity, moves it into free space and rebuilds
 * its box. The chosen direction lives in the shared STATES map. travel() and jump() replace
 * movement for locally controlled living entities, converting between world space and the
 * floor-relative frame with world() and local(), while after() steers server-side mobs along their
 * floor and accept() and remote() apply floor directions chosen elsewhere.
 */
package net.ixnetix.dungeon;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.network.SixSurfaceDirectionPayload;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Registered on the event bus for the ixnetix mod id, so the static before() and after() handlers
 * run around entity ticks.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class SixSurfaceGravity {
    /**
     * Mutable gravity data for one entity; update(), accept(), remote(), travel(), resizeAt() and
     * after() are the methods that write to it.
     */
    private static final class State {
        /**
         * Current floor direction; a new state starts on the normal floor.
         */
        Direction down = Direction.DOWN;
        /**
         * True once a floor has been settled for this stay in a surface room; while false,
         * update() searches up to 24 blocks for the nearest surface.
         */
        boolean oriented;
        /**
         * Set while the entity is outside the walkable area of a non-inverted room; re-entering
         * with it set skips the nearest-surface search.
         */
        boolean inTunnel;
        /**
         * Center from the previous update, used to treat a jump of more than 8 blocks (squared
         * distance over 64) as a teleport.
         */
        Vec3 lastCenter;
        /**
         * World-space movement the entity is trying to make, set by travel() from its input;
         * update() checks it against walls before adopting one.
         */
        Vec3 intent = Vec3.ZERO;
        /**
         * World-space wander target for idle mobs in after().
         */
        Vec3 wander;
        /**
         * Tick count at which after() picks a new wander target.
         */
        int wanderUntil;
        /**
         * Tick of the last floor switch; starting at -100 means the 5-tick switch cooldown and the
         * 3-tick recentlyChanged() window are already over for a new state.
         */
        int switchedAt = -100;
    }
    // Per-entity gravity state; weak keys so unloaded entities are dropped automatically.
    private static final Map<Entity, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns the room box that gives the entity custom gravity, or null outside the dungeon
     * dimension, for a server player with no game mode yet, for a broom or its rider, and for
     * spectators. A surface room is preferred over an inverted room at the same point.
     */
    public static AABB room(Entity entity) {
        if (entity.level() == null || entity.level().dimension() != CloverDungeon.DIMENSION) return null;
        if (entity instanceof ServerPlayer player && player.gameMode == null) return null;
        AABB room = DungeonGravity.surfaceRoom(entity.level(), center(entity));
        AABB inner = room != null ? room : DungeonGravity.invertedRoom(entity.level(), center(entity));
        return inner == null || entity instanceof BroomEntityEntity || entity.getVehicle() instanceof BroomEntityEntity || entity.isSpectator() ? null : inner;
    }
    /**
     * Gravity counts as active exactly when room() finds a room, so leaving the room or mounting a
     * broom turns it off at once.
     */
    public static boolean active(Entity entity) { return room(entity) != null; }
    /**
     * Falls back to DOWN when gravity is inactive or no state exists yet, so callers can use the
     * result without checking active() first.
     */
    public static Direction down(Entity entity) { if (!active(entity)) return Direction.DOWN; var state = STATES.get(entity); return state == null ? Direction.DOWN : state.down; }
    /**
     * Position is the feet, so half the height is added on Y whatever the current floor;
     * shiftPosition() uses the same convention in reverse.
     */
    public static Vec3 center(Entity entity) { return entity.position().add(0, entity.getBbHeight() / 2, 0); }
    /**
     * Unit vector toward the given face, e.g. EAST gives (1, 0, 0); scaled throughout to move
     * toward or away from the floor.
     */
    public static Vec3 vector(Direction side) { return Vec3.atLowerCornerOf(side.getNormal()); }
    /**
     * Fixed quaternion per floor, used by update() only when the floor flips to its opposite,
     * where a shortest-arc rotation between the two vectors has no unique axis.
     */
    public static Quaternionf rotation(Direction side) {
        return switch (side) {
            case DOWN -> new Quaternionf();
            case UP -> new Quaternionf().rotationZ(Mth.PI);
            case EAST -> new Quaternionf().rotationZ(Mth.HALF_PI);
            case WEST -> new Quaternionf().rotationZ(-Mth.HALF_PI);
            case NORTH -> new Quaternionf().rotationX(Mth.HALF_PI);
            case SOUTH -> new Quaternionf().rotationX(-Mth.HALF_PI);
        };
    }
    // Converts a vector from the entity's gravity-relative frame into world space.
    public static Vec3 world(Direction side, Vec3 value) {
        // Each case is a quarter or half turn mapping local down (0, -1, 0) onto the side's
        // vector; for EAST, (0, -1, 0) becomes (1, 0, 0).
        return switch (side) {
            case DOWN -> value;
            case UP -> new Vec3(-value.x, -value.y, value.z);
            case EAST -> new Vec3(-value.y, value.x, value.z);
            case WEST -> new Vec3(value.y, -value.x, value.z);
            case NORTH -> new Vec3(value.x, -value.z, value.y);
            case SOUTH -> new Vec3(value.x, value.z, -value.y);
        };
    }
    // Inverse of world(): converts a world-space vector into the gravity-relative frame.
    public static Vec3 local(Direction side, Vec3 value) {
        // Each case undoes the matching case of world(): for EAST, world() gives (-y, x, z) and
        // this gives (y, -x, z), so applying both returns the input.
        return switch (side) {
            case DOWN -> value;
            case UP -> new Vec3(-value.x, -value.y, value.z);
            case EAST -> new Vec3(value.y, -value.x, value.z);
            case WEST -> new Vec3(-value.y, value.x, value.z);
            case NORTH -> new Vec3(value.x, value.z, -value.y);
            case SOUTH -> new Vec3(value.x, -value.z, value.y);
        };
    }
    /**
     * Lays the box's height along the floor's axis; a 0.6 by 1.8 entity on an EAST floor gets a
     * box 1.8 long in X and 0.6 in Y and Z.
     */
    public static AABB box(Entity entity, Direction side, Vec3 entityCenter) {
        double height = entity.getBbHeight(), width = entity.getBbWidth();
        return AABB.ofSize(entityCenter, side.getAxis() == Direction.Axis.X ? height : width, side.getAxis() == Direction.Axis.Y ? height : width, side.getAxis() == Direction.Axis.Z ? height : width);
    }
    /**
     * Center interpolated between last and current tick, then offset toward local up by eye height
     * minus half the height, so the eye sits above the center relative to the current floor.
     */
    public static Vec3 eye(Entity entity, float tickDelta) {
        Vec3 middle = new Vec3(Mth.lerp(tickDelta, entity.xo, entity.getX()), Mth.lerp(tickDelta, entity.yo, entity.getY()) + entity.getBbHeight() / 2, Mth.lerp(tickDelta, entity.zo, entity.getZ()));
        return middle.add(world(down(entity), new Vec3(0, entity.getEyeHeight() - entity.getBbHeight() / 2.0, 0)));
    }
    /**
     * Distance from the point to one face of the box, positive while the point is inside; for DOWN
     * it is the height above minY.
     */
    private static double distance(AABB box, Vec3 middle, Direction side) {
        return switch (side) {
            case DOWN -> middle.y - box.minY;
            case UP -> box.maxY - middle.y;
            case EAST -> box.maxX - middle.x;
            case WEST -> middle.x - box.minX;
            case NORTH -> middle.z - box.minZ;
            case SOUTH -> box.maxZ - middle.z;
        };
    }
    // Picks the closest face, favouring the current one by a small margin to avoid flickering.
    public static Direction choose(AABB box, Vec3 middle, Direction current) {
        Direction result = current;
        // Starting at the current face's distance minus 0.35 means another face must be more than
        // 0.35 closer to win: with the current face 2.0 away, a face 1.7 away keeps it and a face
        // 1.6 away replaces it.
        double best = distance(box, middle, current) - 0.35;
        for (Direction side : Direction.values()) {
            double candidate = distance(box, middle, side);
            if (candidate < best) { best = candidate; result = side; }
        }
        return result;
    }

    /**
     * Recomputes the floor and, when it changes, rotates look and velocity, moves the entity clear
     * of blocks and swaps its box. Called from before() each tick and again from travel() and
     * accept(), so it may run more than once per tick.
     */
    public static void update(Entity entity) {
        AABB room = room(entity); var oldState = STATES.get(entity);
        if (room == null) {
            // Leaving gravity: the look is converted out of the old frame before the state is
            // dropped, then the box is set back to upright.
            if (oldState != null) {
                STATES.remove(entity);
                Vec3 world = world(oldState.down, rawLook(entity));
                // The view is only rewritten where this instance controls the entity and it is not
                // a server player.
                if (ownsView(entity)) angles(entity, world);
                entity.setBoundingBox(box(entity, Direction.DOWN, center(entity)));
                entity.fallDistance = 0;
            }
            return;
        }
        var state = STATES.computeIfAbsent(entity, ignored -> new State());
        // Inverted rooms use the whole room as walkable area and only switch between UP and DOWN;
        // other rooms walk on a box shrunk by 7 blocks on every side.
        boolean sixSided = DungeonGravity.invertedRoom(entity.level(), center(entity)) != null;
        AABB walkable = sixSided ? room : room.deflate(7);
        Vec3 middle = center(entity);
        boolean teleported = state.lastCenter != null && state.lastCenter.distanceToSqr(middle) > 64;
        if (teleported) state.oriented = false;
        state.lastCenter = middle;
        // The 0.1 margin keeps an entity standing exactly on the walkable box's boundary counted
        // as inside.
        boolean inside = walkable.inflate(0.1).contains(middle);
        // True on the first call inside after being in a tunnel; marking the state oriented then
        // keeps the current floor instead of searching for the nearest surface.
        boolean fresh = inside && state.inTunnel;
        state.inTunnel = !sixSided && !inside;
        if (fresh) state.oriented = true;
        // Inverted rooms put the floor on the ceiling (UP) except in a doorway at a side wall; in
        // other rooms the current floor is kept inside the walkable area and DOWN is used outside
        // it.
        Direction result = sixSided ? invertedDoorway(entity, room) ? Direction.DOWN : Direction.UP : inside ? state.down : Direction.DOWN;
        if (!sixSided && !inside) state.oriented = false;
        // Unoriented entities take whichever face a ray from the center hits first within 24
        // blocks; if no ray hits, result stays as chosen above.
        if (!sixSided && inside && !state.oriented) {
            double best = Double.MAX_VALUE;
            for (Direction side : Direction.values()) {
                double candidate = surfaceDistance(entity, middle, side, 24);
                if (candidate < best) { best = candidate; result = side; }
            }
        }
        // Non-server entities walking into a wall adopt that wall as their new floor.
        if (!(entity instanceof ServerPlayer) && !sixSided && inside && entity.tickCount - state.switchedAt >= 5) {
            for (Direction side : Direction.values()) {
                // A wall is adopted when it lies on another axis than the floor, intent plus
                // velocity points into it, the walkable box's face is within half the height plus
                // 1.25 blocks, and the box moved 0.3 toward it collides; the 5-tick gap limits
                // switches to one per 5 ticks.
                if (side.getAxis() != state.down.getAxis() && state.intent.add(entity.getDeltaMovement()).dot(vector(side)) > 0.001 && distance(walkable, middle, side) <= entity.getBbHeight() / 2 + 1.25 && entity.level().getBlockCollisions(entity, entity.getBoundingBox().move(vector(side).scale(0.3))).iterator().hasNext()) { result = side; break; }
            }
        }
        // Once inside, the entity stays oriented until it leaves the walkable area or teleports.
        state.oriented = inside || state.oriented;
        if (result != state.down) {
            Direction oldDown = state.down;
            // Opposite floors use the fixed per-side quaternions because rotationTo between
            // antiparallel vectors has no single axis; adjacent floors use the 90-degree shortest
            // rotation.
            Quaternionf transition = oldDown == result.getOpposite() ? rotation(result).mul(rotation(oldDown).conjugate()) : new Quaternionf().rotationTo(vector(oldDown).toVector3f(), vector(result).toVector3f());
            // Look in world space after the switch: inverted rooms keep the same world direction,
            // a teleport reuses the raw angles in the new frame, and otherwise the old look is
            // turned along with the floor.
            Vector3f world = sixSided ? world(oldDown, rawLook(entity)).toVector3f() : teleported ? world(result, rawLook(entity)).toVector3f() : world(oldDown, rawLook(entity)).toVector3f().rotate(transition);
            state.down = result;
            // If the new floor is nearer than half the height plus 0.025, the center is pushed
            // away from it by the shortfall: for height 1.8 the need is 0.925, so a floor 0.5 away
            // moves the center 0.425 further off.
            double needed = entity.getBbHeight() / 2 + 0.025, free = surfaceDistance(entity, middle, result, 4);
            if (free < needed) middle = middle.subtract(vector(result).scale(needed - free));
            Vec3 safe = fitTransition(entity, result, middle);
            // With no free spot, the old floor is restored and the box, position and look are left
            // unchanged for this call.
            if (safe == null) { state.down = oldDown; return; }
            middle = safe;
            AABB oriented = box(entity, result, middle);
            // Yaw and pitch are read relative to the floor, so the world look is first expressed
            // in the new frame.
            if (ownsView(entity)) angles(entity, local(result, new Vec3(world.x, world.y, world.z)));
            state.switchedAt = entity.tickCount;
            shiftPosition(entity, middle); entity.setBoundingBox(oriented); entity.fallDistance = 0;
            Vector3f vector = entity.getDeltaMovement().toVector3f();
            // Inverted rooms drop the world Y component of velocity instead of rotating it; after
            // a teleport velocity is left unrotated.
            if (sixSided) vector.y = 0; else if (!teleported) vector.rotate(transition);
            entity.setDeltaMovement(vector.x, vector.y, vector.z);
            // Only the client's own player reports its new floor; other entities and the server
            // side send nothing here.
            if (entity.level().isClientSide && entity instanceof Player player && player.isLocalPlayer())
                PacketDistributor.sendToServer(new SixSurfaceDirectionPayload(result));
        } else entity.setBoundingBox(box(entity, result, middle));
    }

/**
 * True when the center lies within 4.5 blocks of a side wall's edge column and within 2.5 blocks
 * of the room's centerline along that wall, and an upright box there is empty while boxes 3 blocks
 * to either side along the wall both collide. EAST and SOUTH subtract 1 from the max edge so edge
 * + 0.5 is the center of the last block inside the room box.
 */
public static boolean invertedDoorway(Entity entity, AABB room) {
 Vec3 middle = center(entity);
 for (Direction horizontal : Direction.Plane.HORIZONTAL) {
  double edge = switch (horizontal) { case EAST -> room.maxX - 1; case WEST -> room.minX; case NORTH -> room.minZ; default -> room.maxZ - 1; };
  double axis = horizontal.getAxis() == Direction.Axis.X ? middle.x : middle.z;
  if (Math.abs(axis - (edge + 0.5)) > 4.5) continue;
  double lateral = horizontal.getAxis() == Direction.Axis.X ? middle.z : middle.x;
  double lateralCenter = horizontal.getAxis() == Direction.Axis.X ? (room.minZ + room.maxZ) / 2 : (room.minX + room.maxX) / 2;
  if (Math.abs(lateral - lateralCenter) > 2.5) continue;
  Vec3 doorway = horizontal.getAxis() == Direction.Axis.X ? new Vec3(edge + 0.5, middle.y, middle.z) : new Vec3(middle.x, middle.y, edge + 0.5);
  AABB player = box(entity, Direction.DOWN, doorway).deflate(0.001);
  // Clockwise of a horizontal direction runs along the wall, so the two side probes go 3 blocks
  // each way along it.
  Vec3 sideways = vector(horizontal.getClockWise()).scale(3);
  // A doorway is an open gap with walls on both sides.
  if (!entity.level().getBlockCollisions(entity, player).iterator().hasNext() && entity.level().getBlockCollisions(entity, player.move(sideways)).iterator().hasNext() && entity.level().getBlockCollisions(entity, player.move(sideways.scale(-1))).iterator().hasNext()) return true;
 }
 return false;
}

    /**
     * Re-centers the entity after a size change, shifting its previous-tick position by the same
     * delta so interpolation does not slide, rebuilding the box for the current floor, and
     * stamping switchedAt so recentlyChanged() holds for the next 3 ticks.
     */
    public static void resizeAt(Entity entity, Vec3 middle) {
        Vec3 before = entity.position(); shiftPosition(entity, middle); Vec3 delta = entity.position().subtract(before);
        entity.xo += delta.x; entity.yo += delta.y; entity.zo += delta.z; entity.setBoundingBox(box(entity, down(entity), middle));
        var state = STATES.get(entity); if (state != null) state.switchedAt = entity.tickCount;
    }
    private static void shiftPosition(Entity entity, Vec3 middle) {
        // Places the feet at middle.y minus half the height; for a server player whose connection
        // implements GravityMovementSync, its movement baseline is shifted by the same delta.
        Vec3 before = entity.position(); entity.setPos(middle.x, middle.y - entity.getBbHeight() / 2, middle.z);
        if (entity instanceof ServerPlayer player && player.connection instanceof GravityMovementSync sync) { Vec3 delta = entity.position().subtract(before); sync.ixnetix$shiftGravityBaseline(delta.x, delta.y, delta.z); }
    }

    /**
     * True for 3 ticks after a floor switch or resize while gravity is active.
     */
    public static boolean recentlyChanged(Entity entity) { var state = STATES.get(entity); return active(entity) && state != null && entity.tickCount - state.switchedAt <= 3; }

    /**
     * Applies a floor chosen elsewhere after checking it. In inverted rooms only UP or DOWN is
     * accepted, and update() then recomputes the floor instead of taking result.
     */
    public static void accept(Entity entity, Direction result) {
        AABB room = room(entity); if (room == null) return;
        if (DungeonGravity.invertedRoom(entity.level(), center(entity)) != null) {
            if (result == Direction.UP || result == Direction.DOWN) update(entity);
            return;
        }
        AABB walkable = room.deflate(7);
        Vec3 middle = center(entity);
        // Outside the walkable box only a return to DOWN is allowed; inside, the new floor needs a
        // surface within half the height plus 0.6, e.g. 1.5 for a 1.8-tall entity.
        boolean exiting = !walkable.inflate(0.1).contains(middle) && result == Direction.DOWN;
        if (!exiting && (!walkable.inflate(0.1).contains(middle) || surfaceDistance(entity, middle, result, 4) > entity.getBbHeight() / 2 + 0.6)) return;
        var state = STATES.computeIfAbsent(entity, ignored -> new State());
        if (state.down == result) return;
        // Same clearance push and block fit as update(), but look and velocity are left unchanged.
        double free = surfaceDistance(entity, middle, result, 4), needed = entity.getBbHeight() / 2 + 0.025;
        if (free < needed) middle = middle.subtract(vector(result).scale(needed - free));
        Vec3 safe = fitTransition(entity, result, middle);
        if (safe == null) return;
        middle = safe;
        AABB oriented = box(entity, result, middle);
        state.down = result; state.oriented = true; state.switchedAt = entity.tickCount;
        shiftPosition(entity, middle); entity.setBoundingBox(oriented); entity.fallDistance = 0;
    }
    public static void remote(Entity entity, Direction result) {
        // Sets another entity's floor with no clearance or fit checks; the local player is skipped
        // because it computes its own.
        if ((entity instanceof Player player && player.isLocalPlayer()) || !active(entity)) return;
        var state = STATES.computeIfAbsent(entity, ignored -> new State()); state.down = result; state.oriented = true; entity.setBoundingBox(box(entity, result, center(entity)));
    }

    // Nudges the rotated box out of blocks; returns null if no free spot is found nearby.
    private static Vec3 fitTransition(Entity entity, Direction result, Vec3 middle) {
        // deflate(0.001) lets a box that only touches a block count as free.
        if (!entity.level().getBlockCollisions(entity, box(entity, result, middle).deflate(0.001)).iterator().hasNext()) return middle;
        // Tries push distances from smallest up, each across the five directions other than toward
        // the new floor, and returns the first free center; at most 25 candidates are tested.
        for (double push : new double[] {0.10, 0.25, 0.50, 0.75, 1.00}) for (Direction side : Direction.values()) {
            if (side == result) continue;
            Vec3 candidate = middle.add(vector(side).scale(push));
            if (!entity.level().getBlockCollisions(entity, box(entity, result, candidate).deflate(0.001)).iterator().hasNext()) return candidate;
        }
        return null;
    }
    private static double surfaceDistance(Entity entity, Vec3 middle, Direction side, double limit) {
        // Ray against collision shapes, ignoring fluids; a miss gives infinity, so callers'
        // comparisons treat it as far away.
        BlockHitResult hit = entity.level().clip(new ClipContext(middle, middle.add(vector(side).scale(limit)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        return hit.getType() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY : hit.getLocation().distanceTo(middle);
    }

    /**
     * True where this instance controls the entity, excluding server players.
     */
    private static boolean ownsView(Entity entity) { return !(entity instanceof ServerPlayer) && entity.isControlledByLocalInstance(); }
    private static Vec3 rawLook(Entity entity) {
        // Standard Minecraft angles: yaw 0 looks toward +Z, and pitch 90 gives (0, -1, 0).
        double yaw = Math.toRadians(entity.getYRot()), pitch = Math.toRadians(entity.getXRot());
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    private static void angles(Entity entity, Vec3 direction) {
        // Inverse of rawLook(): yaw is atan2(-x, z) and pitch is -atan2(y, horizontal length), so
        // (0, 0, 1) gives yaw 0 and pitch 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z)); float pitch = (float) -Math.toDegrees(Math.atan2(direction.y, Math.sqrt(direction.x * direction.x + direction.z * direction.z)));
        // Previous-tick, body and head rotations get the same delta so interpolation does not
        // sweep; wrapDegrees picks the short turn, e.g. from 170 to -170 the delta is 20.
        float yawDelta = Mth.wrapDegrees(yaw - entity.getYRot()); entity.setYRot(entity.getYRot() + yawDelta); entity.yRotO += yawDelta;
        float pitchDelta = pitch - entity.getXRot(); entity.setXRot(pitch); entity.xRotO += pitchDelta;
        if (entity instanceof net.minecraft.world.entity.LivingEntity living) { living.yBodyRot += yawDelta; living.yBodyRotO += yawDelta; living.yHeadRot += yawDelta; living.yHeadRotO += yawDelta; }
    }

    /**
     * Runs update() before each entity tick. Non-living entities, which do not go through
     * travel(), get 0.04 per tick of acceleration toward their floor.
     */
    @SubscribeEvent public static void before(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity(); update(entity);
        if (active(entity) && !(entity instanceof net.minecraft.world.entity.LivingEntity) && !entity.isNoGravity())
            entity.setDeltaMovement(entity.getDeltaMovement().add(vector(down(entity)).scale(0.04)));
    }
    /**
     * Replaces living-entity movement when gravity is active, this instance controls the entity
     * and it is not riding; returns false otherwise so normal movement runs. Input is turned by
     * yaw in the local frame, movement happens in world space, and friction and gravity act on
     * local components.
     */
    public static boolean travel(net.minecraft.world.entity.LivingEntity entity, Vec3 moveInput) {
        if (!active(entity) || !entity.isControlledByLocalInstance() || entity.isPassenger()) return false;
        var state = STATES.get(entity);
        // Intent is recorded before update() runs again, so wall adoption sees this tick's input.
        if (state != null) { state.intent = movementDirection(entity, (float) moveInput.x, (float) moveInput.z, false).scale(moveInput.horizontalDistance()); update(entity); }
        Direction side = down(entity);
        Vec3 velocity = entity.getDeltaMovement();
        boolean flying = entity instanceof Player player && player.getAbilities().flying;
        Vec3 acceleration = Vec3.ZERO;
        // Only players and slimes get input acceleration; other living entities keep just their
        // existing velocity.
        if (entity instanceof Player || entity instanceof Slime) {
            Vec3 playerInput = new Vec3(moveInput.x, 0, moveInput.z);
            // Input longer than 1, as on diagonals, is normalised so it is no faster than straight
            // input.
            if (playerInput.lengthSqr() > 1) playerInput = playerInput.normalize();
            double yaw = Math.toRadians(entity.getYRot());
            playerInput = new Vec3(playerInput.x * Math.cos(yaw) - playerInput.z * Math.sin(yaw), 0, playerInput.z * Math.cos(yaw) + playerInput.x * Math.sin(yaw));
            double speed = flying ? ((Player) entity).getAbilities().getFlyingSpeed() * (entity.isSprinting() ? 2 : 1) : entity.getAttributeValue(Attributes.MOVEMENT_SPEED);
            // Full speed on the ground or flying; in the air 0.02, or 0.026 while sprinting.
            acceleration = world(side, playerInput.scale(flying ? speed : entity.onGround() ? speed : entity.isSprinting() ? 0.026 : 0.02));
        }
        velocity = velocity.add(acceleration);
        Vec3 riseBy = Vec3.ZERO;
        // Velocity with its component along the floor normal removed.
        Vec3 worldStep = world(side, new Vec3(local(side, velocity).x, 0, local(side, velocity).z));
        // Step up onto small ledges relative to the current floor.
        if (!flying && entity.onGround() && local(side, velocity).y <= 0 && worldStep.lengthSqr() > 0.0001 && !entity.level().noCollision(entity, entity.getBoundingBox().move(worldStep))) {
            for (double step : new double[] {0.5, 0.6}) {
                Vec3 up = vector(side).scale(-step);
                // Rises 0.5, then 0.6, away from the floor if both the raised box and the raised
                // box moved forward are free; only the normal component of velocity is kept, and
                // riseBy remembers the step so it is added back before friction.
                if (entity.level().noCollision(entity, entity.getBoundingBox().move(up)) && entity.level().noCollision(entity, entity.getBoundingBox().move(up.add(worldStep)))) { entity.move(MoverType.SELF, up); entity.move(MoverType.SELF, worldStep); riseBy = worldStep; velocity = world(side, new Vec3(0, local(side, velocity).y, 0)); break; }
            }
        }
        Vec3 before = entity.position(); entity.move(MoverType.SELF, velocity); Vec3 movement = entity.position().subtract(before);
        // Probes 0.04 toward the floor; on-ground also needs velocity not pointing away from the
        // floor, so a jump leaves the ground at once.
        boolean onFloor = !entity.level().noCollision(entity, entity.getBoundingBox().move(vector(side).scale(0.04)));
        entity.setOnGround(!flying && onFloor && velocity.dot(vector(side)) >= -0.001); entity.fallDistance = 0;
        Vec3 wanted = local(side, velocity);
        Vec3 moved = local(side, movement);
        // Wanted and actual movement are compared in the local frame, so horizontal means along
        // the floor and vertical means along its normal.
        entity.horizontalCollision = Math.abs(wanted.x - moved.x) > 0.00001 || Math.abs(wanted.z - moved.z) > 0.00001;
        entity.verticalCollision = Math.abs(wanted.y - moved.y) > 0.00001;
        entity.verticalCollisionBelow = entity.onGround();
        // Any world axis where movement fell short of velocity hit something, and its velocity is
        // zeroed.
        velocity = new Vec3(Math.abs(movement.x - velocity.x) > 0.00001 ? 0 : velocity.x, Math.abs(movement.y - velocity.y) > 0.00001 ? 0 : velocity.y, Math.abs(movement.z - velocity.z) > 0.00001 ? 0 : velocity.z);
        // Friction 0.546 on ground and 0.91 in air scales local X and Z; local Y loses the GRAVITY
        // attribute and is damped by 0.98, or 0.6 when flying. With gravity 0.08 and local Y of 0,
        // the next local Y is -0.0784.
        Vec3 local = local(side, velocity.add(riseBy)); double friction = entity.onGround() ? 0.546 : 0.91;
        double gravity = !flying && !entity.isNoGravity() ? entity.getAttributeValue(Attributes.GRAVITY) : 0;
        entity.setDeltaMovement(world(side, new Vec3(local.x * friction, (local.y - gravity) * (flying ? 0.6 : 0.98), local.z * friction))); entity.calculateEntityAnimation(false); return true;
    }
    public static void jump(net.minecraft.world.entity.LivingEntity entity) {
        if (!entity.onGround()) return;
        Direction side = down(entity); Vec3 local = local(side, entity.getDeltaMovement());
        double power = entity.getAttributeValue(Attributes.JUMP_STRENGTH) + entity.getJumpBoostPower(); double yaw = Math.toRadians(entity.getYRot()); double horizontal = entity.isSprinting() ? 0.2 : 0;
        // Replaces the component along the floor normal with jump strength plus boost, keeps
        // floor-plane velocity, and adds 0.2 along the yaw while sprinting.
        entity.setDeltaMovement(world(side, new Vec3(local.x - Math.sin(yaw) * horizontal, power, local.z + Math.cos(yaw) * horizontal)));
        entity.hasImpulse = true; entity.hurtMarked = true; entity.setOnGround(false);
    }
    @SubscribeEvent public static void after(EntityTickEvent.Post event) {
        // Server-side steering for mobs with AI and a gravity state, except slimes: vanilla
        // navigation is stopped and velocity is aimed at a target or wander point on the mob's own
        // floor.
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide || mob.isNoAi() || !active(mob) || mob instanceof Slime) return;
        var state = STATES.get(mob); if (state == null) return; mob.getNavigation().stop();
        LivingEntity target = mob.getTarget(); Vec3 middle = center(mob), best;
        // Same walkable area as update(): the whole room in inverted rooms, otherwise shrunk by 7.
        AABB room = DungeonGravity.invertedRoom(mob.level(), middle) != null ? room(mob) : room(mob).deflate(7);
        if (target != null && target.isAlive()) {
            // A target without custom gravity is given the face of the walkable box nearest to it,
            // with DOWN favoured.
            best = center(target); Direction targetSide = active(target) ? down(target) : choose(room, best, Direction.DOWN);
            // A target on the opposite face is reached via an adjacent wall.
            if (targetSide == state.down.getOpposite()) best = onFace(room, best, state.down.getAxis() == Direction.Axis.X ? Direction.NORTH : Direction.EAST);
            else if (targetSide != state.down) best = onFace(room, best, targetSide);
            // The direction to the target's eyes is taken in the mob's own frame before angles()
            // reads yaw and pitch from it.
            Vec3 look = local(state.down, target.getEyePosition().subtract(eye(mob, 1))); angles(mob, look);
        } else {
            // New wander point up to 6 blocks each way across the floor plane, kept for 100 ticks.
            if (state.wander == null || mob.tickCount >= state.wanderUntil) { Vec3 local = new Vec3(mob.getRandom().nextDouble() * 12 - 6, 0, mob.getRandom().nextDouble() * 12 - 6); state.wander = middle.add(world(state.down, local)); state.wanderUntil = mob.tickCount + 100; }
            best = state.wander;
        }
        Vec3 toward = local(state.down, best.subtract(middle)); toward = new Vec3(toward.x, 0, toward.z);
        // Only movement across the floor counts; within about 0.39 blocks (squared 0.15) or while
        // airborne the mob keeps its current velocity.
        if (toward.lengthSqr() < 0.15 || !mob.onGround()) return;
        // Speed is capped at 0.28; zombies move at 35% while wandering and 50% while chasing, and
        // are kept from sprinting.
        double speed = Math.min(0.28, mob.getAttributeValue(Attributes.MOVEMENT_SPEED)); if (mob instanceof Zombie) { speed *= target == null ? 0.35 : 0.5; mob.setSprinting(false); }
        Vec3 movement = local(state.down, mob.getDeltaMovement());
        // Steering is skipped while the mob already moves across the floor faster than max(0.35,
        // 1.5 times speed), or while the dodge time in its persistent data is later than the
        // current game time.
        if (movement.horizontalDistanceSqr() > Math.pow(Math.max(0.35, speed * 1.5), 2) || mob.getPersistentData().getLong("ixnetix_bandit_dodge_until") > mob.level().getGameTime()) return;
        // Without a target the mob faces its travel direction; with one it already faces the
        // target.
        if (target == null) angles(mob, toward);
        toward = toward.normalize().scale(speed);
        // The component along the floor normal is kept, so falling and jumping are not
        // overwritten.
        mob.setDeltaMovement(world(state.down, new Vec3(toward.x, movement.y, toward.z)));
    }
    /**
     * Moves the point onto one face of the box, keeping its other two coordinates.
     */
    private static Vec3 onFace(AABB box, Vec3 point, Direction side) {
        return switch (side) {
            case DOWN -> new Vec3(point.x, box.minY, point.z);
            case UP -> new Vec3(point.x, box.maxY, point.z);
            case EAST -> new Vec3(box.maxX, point.y, point.z);
            case WEST -> new Vec3(box.minX, point.y, point.z);
            case NORTH -> new Vec3(point.x, point.y, box.minZ);
            case SOUTH -> new Vec3(point.x, point.y, box.maxZ);
        };
    }

    /**
     * Both conversions return the vector unchanged when gravity is inactive.
     */
    public static Vec3 toLocal(Entity entity, Vec3 world) { return active(entity) ? local(down(entity), world) : world; }
    public static Vec3 toWorld(Entity entity, Vec3 relative) { return active(entity) ? world(down(entity), relative) : relative; }
    /**
     * World-space unit direction for strafe and forward input relative to the entity's floor;
     * total input below 0.05 defaults to straight forward, and pitch tilts it only when
     * pitchAffectsVertical is set.
     */
    public static Vec3 movementDirection(Entity entity, float strafe, float forward, boolean pitchAffectsVertical) {
        double yaw = Math.toRadians(entity.getYRot()), pitch = pitchAffectsVertical ? Math.toRadians(entity.getXRot()) : 0;
        Vec3 look = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        Vec3 strafeVector = new Vec3(Math.cos(yaw), 0, Math.sin(yaw)); if (Math.abs(strafe) + Math.abs(forward) < 0.05) forward = 1;
        return toWorld(entity, look.scale(forward).add(strafeVector.scale(strafe)).normalize());
    }
    /**
     * Not instantiable; all members are static.
     */
    private SixSurfaceGravity() { }
}
