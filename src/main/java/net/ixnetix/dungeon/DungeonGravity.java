/*
 * Keeps boxes in the dungeon dimension where gravity is inverted or six-surface, saves them per
 * level and copies the nearby ones to each player. The layout registration fills the saved lists.
 * Every ten game ticks the server sends each player the boxes within 256 blocks and each nearby
 * entity's surface direction, and the client stores them through clientUpdate. The lookup methods
 * read the saved data on a server level and the last received lists on the matching client level,
 * so the same checks work on both sides. Mobs inside inverted rooms chase their target along the
 * ceiling, using a short cached block search instead of normal navigation.
 */
package net.ixnetix.dungeon;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.ixnetix.network.DungeonGravityPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class DungeonGravity {
    private DungeonGravity() {}

    /**
     * Both lists hold world-space boxes and are changed in place, so whoever adds to them must
     * mark the data dirty, as register does.
     */
    public static final class Data extends SavedData {
        public final List<AABB> rooms = new ArrayList<>();
        public final List<AABB> surfaces = new ArrayList<>();
        public static Data get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(new Factory<>(Data::new, (tag,lookup)->load(tag), null), "ixnetix_dungeon_gravity");
        }
        public static Data load(CompoundTag tag) {
            Data data = new Data();
            // Each entry is a compound whose int array holds minX, minY, minZ, maxX, maxY, maxZ;
            // an entry of any other length is dropped without error.
            ListTag list = tag.getList("rooms", 10);
            for (int i=0;i<list.size();i++) {
                int[] values = list.getCompound(i).getIntArray("box");
                if (values.length == 6) data.rooms.add(new AABB(values[0], values[1], values[2], values[3], values[4], values[5]));
            }
            ListTag six = tag.getList("surfaces", 10);
            for (int i=0;i<six.size();i++) {
                int[] values = six.getCompound(i).getIntArray("box");
                if (values.length == 6) data.surfaces.add(new AABB(values[0], values[1], values[2], values[3], values[4], values[5]));
            }
            return data;
        }
        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (AABB box : rooms) {
                CompoundTag entry = new CompoundTag();
                // The casts truncate fractional bounds, but boxes from register are built from
                // block coordinates, so they save and load exactly.
                entry.putIntArray("box", new int[] {(int)box.minX,(int)box.minY,(int)box.minZ,(int)box.maxX,(int)box.maxY,(int)box.maxZ});
                list.add(entry);
            }
            tag.put("rooms", list);
            ListTag six = new ListTag();
            for (AABB box : surfaces) {
                CompoundTag entry = new CompoundTag();
                entry.putIntArray("box", new int[] {(int)box.minX,(int)box.minY,(int)box.minZ,(int)box.maxX,(int)box.maxY,(int)box.maxZ});
                six.add(entry);
            }
            tag.put("surfaces", six);
            return tag;
        }
    }

    /**
     * These copies are valid only for clientLevel; a query against any other client level sees
     * empty lists.
     */
    private static List<AABB> clientRooms = List.of();
    private static List<AABB> clientSurfaces = List.of();
    private static Level clientLevel;
    public static void clientUpdate(Level level, List<AABB> rooms, List<AABB> surfaces) { clientLevel = level; clientRooms = List.copyOf(rooms); clientSurfaces = List.copyOf(surfaces); }
    public static AABB surfaceRoom(Level level, Vec3 position) {
        if (level.dimension() != CloverDungeon.DIMENSION) return null;
        // A server level reads its saved data directly, while a client level reads the received
        // copy only if it is the level that got it.
        List<AABB> rooms = level instanceof ServerLevel server ? Data.get(server).surfaces : level == clientLevel ? clientSurfaces : List.of();
        for (AABB box : rooms) if (box.contains(position)) return box;
        return null;
    }
    public static AABB invertedRoom(Level level, Vec3 position) {
        if (level.dimension() != CloverDungeon.DIMENSION) return null;
        List<AABB> rooms = level instanceof ServerLevel server ? Data.get(server).rooms : level == clientLevel ? clientRooms : List.of();
        for (AABB box : rooms) if (box.contains(position)) return box;
        return null;
    }
    /**
     * The point tested is at half the entity's height, so a 2-tall mob standing at y=10 counts
     * when y=11 is inside a room; spectators and server players with no game mode yet never count.
     */
    public static boolean inverted(Entity entity) { return entity.level() != null && (!(entity instanceof ServerPlayer player) || player.gameMode != null) && at(entity.level(), entity.position().add(0, entity.getBbHeight() * 0.5, 0)) && !entity.isSpectator(); }
    public static boolean at(Level level, Vec3 position) {
        if (level.dimension() != CloverDungeon.DIMENSION) return false;
        List<AABB> rooms = level instanceof ServerLevel server ? Data.get(server).rooms : level == clientLevel ? clientRooms : List.of();
        for (AABB box : rooms) if (box.contains(position)) return true;
        return false;
    }

    public static void register(ServerLevel level, DungeonLayout.Plan plan, BlockPos origin) {
        Data data = Data.get(level);
        for (DungeonLayout.Piece piece : plan.pieces()) {
            if (!piece.spec().id().equals("inverted_hall") && !piece.spec().id().equals("six_surface_chamber")) continue;
            DungeonLayout.Box b = piece.box();
            // Layout boxes are inclusive block ranges, so each max corner gets +1. An inverted
            // hall also starts one block above y0: y0=0, y1=5 gives Y 1 to 6 before the origin
            // offset, while a six-surface chamber keeps its full height.
            AABB box = new AABB(b.x0(), b.y0() + (piece.spec().id().equals("six_surface_chamber") ? 0 : 1), b.z0(), b.x1()+1, b.y1()+1, b.z1()+1).move(origin);
            List<AABB> rooms = piece.spec().id().equals("six_surface_chamber") ? data.surfaces : data.rooms;
            // A box equal to a stored one is skipped, so registering the same plan twice adds
            // nothing; setDirty still runs when nothing was added.
            if (!rooms.contains(box)) rooms.add(box);
        }
        data.setDirty();
    }

    public static void sync(ServerPlayer player) {
        if (player.level().dimension() != CloverDungeon.DIMENSION) return;
        // Only boxes whose 256-block inflation contains the player are sent, at most 64 of them;
        // the surfaces below use the same filter.
        List<AABB> rooms = Data.get(player.serverLevel()).rooms.stream().filter(box -> box.inflate(256D).contains(player.position())).limit(64).toList();
        List<DungeonGravityPayload.SurfaceState> states = new ArrayList<>();
        // 65536 is 256 squared, so this sends the down direction of each entity within 256 blocks
        // that has six-surface gravity, up to 512 entities.
        for (Entity entity : player.serverLevel().getAllEntities()) if (states.size() < 512 && entity.distanceToSqr(player) < 65536D && SixSurfaceGravity.active(entity)) states.add(new DungeonGravityPayload.SurfaceState(entity.getId(), SixSurfaceGravity.down(entity)));
        PacketDistributor.sendToPlayer(player, new DungeonGravityPayload(rooms, Data.get(player.serverLevel()).surfaces.stream().filter(box -> box.inflate(256D).contains(player.position())).limit(64).toList(), states));
    }
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().getLevel(CloverDungeon.DIMENSION); if (level == null || level.getGameTime() % 10 != 0) return;
        for (ServerPlayer player : level.players()) sync(player);
    }
    /**
     * Stores a null value when no step was found; that still counts as present, so the search is
     * retried only on the next tenth tick. Weak keys let discarded mobs drop out.
     */
    private static final Map<Mob, Vec3> waypoints = new WeakHashMap<>();
    @SubscribeEvent public static void mob(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide || mob.isNoAi()) return;
        // A mob outside inverted rooms, or one under six-surface gravity, loses its cached
        // waypoint and keeps its normal behaviour.
        if (!inverted(mob) || SixSurfaceGravity.active(mob)) { waypoints.remove(mob); return; }
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive()) { waypoints.remove(mob); return; }
        // Normal navigation is stopped every tick so that it cannot override the velocity set
        // below.
        mob.getNavigation().stop();
        mob.getLookControl().setLookAt(target, 30, 30);
        if (mob.tickCount % 10 == 0 || !waypoints.containsKey(mob)) waypoints.put(mob, ceilingStep(mob, target.position()));
        Vec3 waypoint = waypoints.get(mob); if (waypoint == null || !mob.onGround()) return;
        // Only the horizontal offset counts; within about 0.17 blocks (0.03 squared) the mob stops
        // pushing itself.
        Vec3 direction = waypoint.subtract(mob.position()).multiply(1,0,1); if (direction.lengthSqr() < 0.03D) return;
        // The mob's speed attribute, capped at 0.28 blocks per tick, becomes its horizontal
        // velocity; its vertical velocity is kept.
        double speed = Math.min(0.28D, mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        direction = direction.normalize().scale(speed); mob.setDeltaMovement(direction.x, mob.getDeltaMovement().y, direction.z);
    }
    // Breadth-first search over ceiling blocks toward the target; returns the first step of the best path found.
    public static Vec3 ceilingStep(Mob mob, Vec3 target) {
        // The search starts from the block just above the top of the mob's bounding box.
        BlockPos start = BlockPos.containing(mob.getX(), mob.getBoundingBox().maxY + 0.01D, mob.getZ());
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(); HashMap<BlockPos, BlockPos> parent = new HashMap<>(); queue.add(start); parent.put(start, start);
        BlockPos best = start; double bestDistance = distance(start, target);
        // The search stops after 384 visited blocks. best holds the visited block closest to the
        // target horizontally, and the loop ends early once that squared distance is under 1.
        while (!queue.isEmpty() && parent.size() < 384) {
            BlockPos current = queue.remove(); double distance = distance(current, target); if (distance < bestDistance) { bestDistance = distance; best = current; } if (distance < 1.0D) break;
            // Heights are tried in the order level, one down, one up, and only the first valid one
            // is taken for each direction; the break leaves only the height loop.
            for (Direction direction : Direction.Plane.HORIZONTAL) for (int dy : new int[] {0,-1,1}) {
                BlockPos next = current.relative(direction).above(dy); if (parent.containsKey(next) || next.distManhattan(start) > 32) continue;
                // The test box puts the mob's top at the bottom face of next, centred on it; the
                // small deflate keeps it from touching neighbouring blocks.
                Vec3 mobTarget = new Vec3(next.getX()+0.5D, next.getY()-mob.getBbHeight(), next.getZ()+0.5D); AABB box = mob.getBoundingBox().move(mobTarget.subtract(mob.position())).deflate(0.001D);
                // A step is accepted only if the test box's centre is inside an inverted room, the
                // box collides with nothing, and next is a full solid block.
                if (!at(mob.level(), box.getCenter()) || !mob.level().noCollision(mob, box) || !mob.level().getBlockState(next).isCollisionShapeFullBlock(mob.level(), next)) continue;
                parent.put(next, current); queue.add(next); break;
            }
        }
        // Returns null when no visited block is closer than the start, which includes the case
        // where no neighbour was valid.
        if (best.equals(start)) return null;
        while (!parent.get(best).equals(start)) best = parent.get(best);
        // The parent links are followed back to the block reached directly from the start, so each
        // call moves the mob by one step.
        return new Vec3(best.getX()+0.5D, best.getY()-mob.getBbHeight(), best.getZ()+0.5D);
    }
    /**
     * Y is ignored. For example, block (2, any, 3) and target (4.5, any, 3.5) give 2² + 0² = 4.
     */
    private static double distance(BlockPos position, Vec3 target) { return Math.pow(position.getX()+0.5D-target.x, 2)+Math.pow(position.getZ()+0.5D-target.z,2); }
}
