/*
 * Spawns bandit groups into a dungeon instance and steers them through it. register builds an
 * Expedition for an instance id and stores it in level saved data: an allowed box, forbidden
 * boxes, and a list of standable destination points. It then spawns room guards and roaming
 * explorer groups, tagging each mob's persistent data. Each call to guard keeps a mob inside its
 * allowed area. Each call to explore runs part of a block-grid A* search and moves the mob along
 * the result, walking, swimming, climbing or riding a broom. Per-mob travel state lives in memory
 * only, while visited points and safe positions persist on the mob.
 */
package net.ixnetix.dungeon;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverBanditServerHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class DungeonExplorers {
	/**
	 * Persistent-data key holding the instance id of an explorer; explorer() tests only for this
	 * key, so any entity carrying it is treated as an explorer.
	 */
	public static final String RUN = "DungeonExplorerRun";
	/**
	 * Persistent-data key holding a UUID shared by every member spawned in one group; explore
	 * finds teammates by comparing it.
	 */
	public static final String GROUP = "DungeonExplorerGroup";

	/**
	 * Per-instance expedition record: bounds is the outer allowed box, each forbidden box is
	 * excluded from it, and points are candidate destination cells, each a block position where a
	 * mob's feet stand.
	 */
	public static final class Expedition {
		public final List<BlockPos> points = new ArrayList<>();
        public final List<net.minecraft.world.phys.AABB> forbidden = new ArrayList<>();
        public net.minecraft.world.phys.AABB bounds;
        /**
         * Hub box placed 64 blocks above the instance offset; it may be null for loaded records
         * that lack it, and guard fills it in.
         */
        public net.minecraft.world.phys.AABB mainRoom;
        /**
         * Set to 1 once the main-floor grid of destinations has been added; guard adds that grid
         * for any record whose value is still below 1.
         */
        public int floorVersion;
    }

	/**
	 * Saved-data store mapping instance id to Expedition; mutating runs needs setDirty for the
	 * change to be written.
	 */
	public static final class Data extends SavedData {
		public final Map<Long, Expedition> runs = new HashMap<>();

		public static Data get(ServerLevel level) {
			// The load lambda ignores the registry lookup, because only ints and longs are stored.
			return level.getDataStorage().computeIfAbsent(new Factory<>(Data::new, (tag, lookup) -> load(tag), null), "ixnetix_dungeon_explorers");
		}

		public static Data load(CompoundTag tag) {
			var data = new Data();
			for (var item : tag.getList("runs", Tag.TAG_COMPOUND)) {
				var spot = (CompoundTag) item;
				var expedition = new Expedition();
                expedition.floorVersion = spot.getInt("floorVersion");
                // mainRoom is restored only from a six-int array, so records saved without it load
                // with mainRoom null; bounds is read with no such check because save always writes
                // it.
                if (spot.getIntArray("mainRoom").length == 6) expedition.mainRoom = box(spot.getIntArray("mainRoom"));
                expedition.bounds = box(spot.getIntArray("bounds"));
                for (var v : spot.getLongArray("points")) expedition.points.add(BlockPos.of(v));
                for (var v : spot.getList("forbidden", Tag.TAG_INT_ARRAY)) expedition.forbidden.add(box(((IntArrayTag) v).getAsIntArray()));
                data.runs.put(spot.getLong("id"), expedition);
            }
            return data;
        }

		@Override
		public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
			var list = new ListTag();
			runs.forEach((id, expedition) -> {
				var spot = new CompoundTag();
				spot.putLong("id", id);
                spot.putInt("floorVersion", expedition.floorVersion);
                // Each box is written as six truncated ints; the boxes built in this class use
                // whole-block coordinates, so they survive the round trip unchanged.
                if (expedition.mainRoom != null) spot.putIntArray("mainRoom", coords(expedition.mainRoom));
                spot.putIntArray("bounds", coords(expedition.bounds));
                spot.putLongArray("points", expedition.points.stream().mapToLong(BlockPos::asLong).toArray());
                var forbidden = new ListTag();
                for (var box : expedition.forbidden) forbidden.add(new IntArrayTag(coords(box)));
                spot.put("forbidden", forbidden);
                list.add(spot);
            });
            tag.put("runs", list);
            return tag;
        }
    }

	/**
	 * Casts each corner toward zero, so a fractional box is stored as whole-block coordinates;
	 * box() reads the same six-element order back.
	 */
	private static int[] coords(net.minecraft.world.phys.AABB v) {
        return new int[] {(int)v.minX, (int)v.minY, (int)v.minZ, (int)v.maxX, (int)v.maxY, (int)v.maxZ};
    }

    private static net.minecraft.world.phys.AABB box(int[] v) {
        return new net.minecraft.world.phys.AABB(v[0], v[1], v[2], v[3], v[4], v[5]);
    }

    public static boolean explorer(Entity entity) {
        return entity != null && entity.getPersistentData().contains(RUN);
    }

    public static boolean mayUseBroom(Entity entity) {
        // Brooms are allowed only for an explorer in the dungeon dimension whose collapse instance
        // exists and contains it, with a deadline set (non-negative) and time still remaining.
        if (!(explorer(entity) && entity.level() instanceof ServerLevel level && level.dimension() == CloverDungeon.DIMENSION)) return false;
        var instance = DungeonCollapse.Data.get(level).instances.get(entity.getPersistentData().getLong(RUN));
        return instance != null && instance.contains(entity.position())
                && instance.deadline >= 0 && instance.remaining(level.getGameTime()) > 0;
	}

    /**
     * A null expedition allows nothing. Each forbidden box is grown by 0.6 on every side, so a
     * position just outside a guarded room's wall still counts as forbidden.
     */
    public static boolean allowed(Expedition expedition, Vec3 position) {
        return expedition != null && expedition.bounds.contains(position)
                && expedition.forbidden.stream().noneMatch(v -> v.inflate(0.6).contains(position));
    }

    /**
     * Non-explorers keep normal targeting. An explorer may target only a living survival-mode
     * player standing in its allowed area, closer than 24 blocks (squared distance below 576),
     * with line of sight.
     */
    public static boolean validTarget(Mob mob, LivingEntity target) {
        if (!explorer(mob)) return true;
        var expedition = Data.get((ServerLevel) mob.level()).runs.get(mob.getPersistentData().getLong(RUN));
        return target instanceof ServerPlayer player && !player.isCreative() && !player.isSpectator() && player.isAlive()
                && allowed(expedition, player.position()) && mob.distanceToSqr(player) < 24 * 24 && mob.getSensing().hasLineOfSight(player);
    }

    /**
     * Runs at most once per instance id: an existing record returns at once, so repeat calls spawn
     * no second set of mobs.
     */
    public static void register(ServerLevel level, long instance, BlockPos offset, DungeonBuild.Prepared prepared) {
		var plan = prepared.plan();
		var data = Data.get(level);
		if (data.runs.containsKey(instance)) return;
		var expedition = new Expedition();
        // Allowed box spans 600 blocks before and 750 blocks past the offset on X and Z, and Y 0
        // to 300; an offset X of 1000 gives X from 400 to 1750.
        expedition.bounds = new net.minecraft.world.phys.AABB(offset.getX() - 600, 0, offset.getZ() - 600,
                offset.getX() + 750, 300, offset.getZ() + 750);
        expedition.mainRoom = mainRoom(offset);

		for (var piece : plan.pieces()) {
			var box = piece.box();
            // Guardian chamber and treasure vault pieces become forbidden boxes; adding 1 to the
            // max corner covers their last block row, because piece boxes use inclusive block
            // bounds.
            if (piece.spec().id().equals("guardian_chamber") || piece.spec().id().equals("treasure_vault")) {
                expedition.forbidden.add(new net.minecraft.world.phys.AABB(box.x0(), box.y0(), box.z0(),
                        box.x1() + 1, box.y1() + 1, box.z1() + 1).move(offset));
                continue;
			}
			for (int port = 0; port < piece.spec().ports().size(); port++) {
				var pos = piece.port(port).pos().offset(offset);
                // Loads the chunk first, because clear() rejects positions in unloaded chunks.
                level.getChunkAt(pos);
                if (clear(level, expedition, pos)) expedition.points.add(pos);
            }
        }

		for (var edit : prepared.edits()) {
			var path = BuiltInRegistries.BLOCK.getKey(edit.state().getBlock()).getPath();
            // Crystal blocks, chests and barrels act as points of interest; the first horizontal
            // neighbour that is clear becomes a destination beside each one.
            if (!path.contains("crystal") && !path.equals("chest") && !path.equals("barrel")) continue;
            var pos = edit.pos().offset(offset);
            level.getChunkAt(pos);
			for (var dir : Direction.Plane.HORIZONTAL) {
				if (clear(level, expedition, pos.relative(dir))) {
                    expedition.points.add(pos.relative(dir));
                    break;
				}
            }
        }
        addMainFloorDestinations(level, expedition, plan.pieces().get(0).origin().offset(offset));
        // Drops points whose block centre is not allowed. This tests half a block higher than
        // clear(), which tests the feet, so it can reject a few points near a forbidden box's top.
        expedition.points.removeIf(v -> !allowed(expedition, Vec3.atCenterOf(v)));
        data.runs.put(instance, expedition);
		data.setDirty();

        spawnRoomBandits(level, offset, prepared);
        // Seeded from the plan seed, so group placement, sizes and levels repeat for the same
        // plan; only the group UUIDs differ.
        var random = new Random(plan.seed() ^ 0xE8A10L);
		var shuffled = new ArrayList<>(expedition.points);
		Collections.shuffle(shuffled, random);
        // Points on top of the main room come first.
        shuffled.sort(java.util.Comparator.comparingInt(v -> expedition.mainRoom.inflate(0, 16, 0)
                .contains(Vec3.atBottomCenterOf(v)) && v.getY() >= expedition.mainRoom.maxY ? 0 : 1));
		// Centres already used for groups, kept so each new group starts at least 32 blocks from
		// every earlier one.
		var starts = new ArrayList<BlockPos>();

		for (var center : shuffled) {
			// Skips a centre with air below it, one within 24 blocks of the arrival point, or one
			// too close to an earlier group.
			if (level.getBlockState(center.below()).isAir() || center.distSqr(plan.arrival().offset(offset)) < 24 * 24
                    || starts.stream().anyMatch(v -> v.distSqr(center) < 32 * 32)) continue;
			var group = new ArrayList<BanditEntity>();
			var id = UUID.randomUUID();
			// Two to four members per group; one group in ten has an elite first member.
			int count = 2 + random.nextInt(3);
			boolean elite = random.nextInt(10) == 0;

			for (int i = 0; i < count; i++) {
				var pos = center;
				// Member i tries the cell i blocks away in each horizontal direction and takes the
				// first that is clear with a non-air block below. For i = 0 each offset is the
				// centre itself, and if no direction fits the member spawns on the centre.
				for (var dir : Direction.Plane.HORIZONTAL) {
					if (clear(level, expedition, center.relative(dir, i)) && !level.getBlockState(center.relative(dir, i).below()).isAir()) {
						pos = center.relative(dir, i);
						break;
					}
                }
                // The first member gets 3 when the group is elite, otherwise each member gets 1 or
                // 2. That nextInt(2) is drawn only in the second case, which changes the later
                // random sequence.
                var mob = CloverBanditServerHandler.spawnDungeonExplorer(level, pos, i == 0 && elite ? 3 : 1 + random.nextInt(2));
				if (mob != null) {
					group.add(mob);
                    mob.getPersistentData().putLong(RUN, instance);
                    mob.getPersistentData().putUUID(GROUP, id);
                    // Rank 0 is the leader; explore picks the lowest rank still alive nearby, so a
                    // follower takes over when the leader dies.
                    mob.getPersistentData().putInt("ExplorerRank", i);
                    // Initial safe spot; guard overwrites it each call while the mob is allowed
                    // and teleports the mob back to it otherwise.
                    mob.getPersistentData().putLong("ExplorerSafe", pos.asLong());
                    mob.setCustomName(net.minecraft.network.chat.Component.literal(i == 0 ? "Explorer Leader" : "Dungeon Explorer"));
					mob.setPersistenceRequired();
				}
            }
            // Group size counts only mobs that actually spawned, so it can be below the rolled
            // count.
            for (var mob : group) mob.getPersistentData().putInt("AdvExplorerGroupSize", group.size());
            starts.add(center);
			// Stops after 5 to 7 groups; floorMod keeps the extra term in 0 to 2 even for negative
			// seeds.
			if (starts.size() >= 5 + Math.floorMod(plan.seed(), 3)) break;
        }
    }

    public static void spawnRoomBandits(ServerLevel level, BlockPos offset, DungeonBuild.Prepared prepared) {
        // Uses a separate seed from the explorer groups, so changes here do not shift explorer
        // placement.
        var random = new Random(prepared.plan().seed() ^ 0xBAAD17L);
        for (var piece : prepared.plan().pieces()) {
            // Skips the first piece, pieces that are not rooms, and the guardian chamber.
            if (piece.index() == 0 || !piece.spec().room() || piece.spec().id().equals("guardian_chamber")) continue;
            var box = piece.box();
            // Interior box with the walls excluded: with inclusive piece bounds, x0 + 1 up to x1
            // leaves out both wall columns.
            var room = new net.minecraft.world.phys.AABB(box.x0() + 1, box.y0() + 1, box.z0() + 1,
                    box.x1(), box.y1(), box.z1()).move(offset);
            var candidates = new ArrayList<BlockPos>();
            // Spawn height is capped at one block above the highest doorway, falling back to two
            // below the ceiling when the piece has no ports.
            int maxY = piece.spec().ports().stream().mapToInt(v -> piece.world(v.pos()).getY() + 1).max().orElse(box.y1() - 2);
            // Scans cells at least two blocks in from each wall, from one above the floor up to
            // the cap.
            for (int y = box.y0() + 1; y <= Math.min(maxY, box.y1() - 2); y++)
                for (int x = box.x0() + 2; x < box.x1() - 1; x++)
                    for (int z = box.z0() + 2; z < box.z1() - 1; z++) {
                        var local = new BlockPos(x, y, z);
                        var pos = local.offset(offset);
                        var feet = Vec3.atBottomCenterOf(pos);
                        // A candidate needs floor under its feet, feet inside the room, no doorway
                        // within 4 blocks (squared distance under 16), and an empty box about the
                        // size of a mob.
                        if (supported(level, pos) && room.contains(feet)
                                && piece.spec().ports().stream().noneMatch(doorway -> piece.world(doorway.pos()).offset(offset).distSqr(pos) < 16)
                                && !level.getBlockCollisions(null, new net.minecraft.world.phys.AABB(
                                feet.x - 0.31, feet.y, feet.z - 0.31, feet.x + 0.31, feet.y + 1.95, feet.z + 0.31)).iterator().hasNext())
                            candidates.add(pos);
                    }
            Collections.shuffle(candidates, random);
            int count = 1 + random.nextInt(3);
            boolean elite = random.nextInt(10) == 0;
            // Spawns one to three guards, or fewer when the room has fewer candidates.
            for (int i = 0; i < Math.min(count, candidates.size()); i++) {
                var pos = candidates.get(i);
                var mob = CloverBanditServerHandler.spawnDungeonExplorer(level, pos, i == 0 && elite ? 3 : 1 + random.nextInt(2));
                if (mob != null) {
                    // Stores the room box and home cell; guard uses these to keep this guard
                    // inside its room.
                    mob.getPersistentData().putIntArray("DungeonBanditRoom", coords(room));
                    mob.getPersistentData().putLong("DungeonBanditHome", pos.asLong());
                    mob.setPersistenceRequired();
                }
            }
        }
    }

    private static void addMainFloorDestinations(ServerLevel level, Expedition expedition, BlockPos origin) {
        // Samples a grid every 8 blocks, X 6 to 110 (14 columns) and Z 6 to 102 (13 rows). Each
        // column is scanned over Y 1 to 56, so stacked floors can each add a point.
        for (int x = 6; x < 114; x += 8)
            for (int z = 6; z < 110; z += 8) {
                level.getChunkAt(origin.offset(x, 0, z));
                for (int y = 1; y < 57; y++) {
                    var pos = origin.offset(x, y, z);
                    if (level.getBlockState(pos.below()).isCollisionShapeFullBlock(level, pos.below()) && clear(level, expedition, pos))
                        expedition.points.add(pos);
                }
            }
        // Marks the grid as added, so guard does not add it again.
        expedition.floorVersion = 1;
    }

	/**
	 * Checks the allowed area at the feet, a loaded chunk, and no collision in a box 0.62 wide and
	 * 1.95 tall standing on the cell floor.
	 */
	private static boolean clear(ServerLevel level, Expedition expedition, BlockPos pos) {
		var floor = Vec3.atBottomCenterOf(pos);
        return allowed(expedition, floor) && level.hasChunkAt(pos)
                && !level.getBlockCollisions(null, new net.minecraft.world.phys.AABB(floor.x - 0.31, floor.y, floor.z - 0.31, floor.x + 0.31, floor.y + 1.95, floor.z + 0.31)).iterator().hasNext();
    }

    private static boolean climbable(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).is(net.minecraft.tags.BlockTags.CLIMBABLE);
    }

    private static boolean water(ServerLevel level, BlockPos pos) {
        var fluid = level.getFluidState(pos);
        return fluid.is(FluidTags.WATER) || fluid.getType() == DungeonWater.FLUID.get();
    }

    /**
     * True when any collision shape lies in a thin 0.5 by 0.15 slab just under the feet, so
     * partial blocks such as slabs also count as floor.
     */
    private static boolean supported(ServerLevel level, BlockPos pos) {
        var floor = Vec3.atBottomCenterOf(pos);
        return level.getBlockCollisions(null, new net.minecraft.world.phys.AABB(
                floor.x - 0.25, floor.y - 0.15, floor.z - 0.25, floor.x + 0.25, floor.y, floor.z + 0.25)).iterator().hasNext();
    }

    /**
     * Hub box of the layout size, starting 64 blocks above the offset. An offset Y of 0 with a
     * size Y of 20 spans Y 64 to 84.
     */
    public static net.minecraft.world.phys.AABB mainRoom(BlockPos offset) {
        var size = DungeonLayout.HUB.size();
        return new net.minecraft.world.phys.AABB(Vec3.atLowerCornerOf(offset.above(64)),
                Vec3.atLowerCornerOf(offset.offset(size.getX(), 64 + size.getY(), size.getZ())));
    }

    /**
     * A long drop is one from up to 16 blocks around the hub into the hub itself, more than 3 and
     * at most 90 blocks down, with at most 2 blocks of horizontal (Manhattan) shift.
     */
    private static boolean mainDrop(Expedition expedition, BlockPos current, BlockPos next) {
        return expedition.mainRoom != null && expedition.mainRoom.inflate(0, 16, 0).contains(Vec3.atBottomCenterOf(current))
                && expedition.mainRoom.contains(Vec3.atBottomCenterOf(next)) && current.getY() - next.getY() > 3
                && current.getY() - next.getY() <= 90 && Math.abs(current.getX() - next.getX()) + Math.abs(current.getZ() - next.getZ()) <= 2;
    }

    /**
     * In-memory travel state for one mob: goal, pending search, path of cells, pause and retry
     * tick deadlines, progress and stuck counters. None of it is saved.
     */
    private static final class Travel {
        BlockPos goal;
        BlockPos progressCell;
        Search search;
        Deque<BlockPos> path = new ArrayDeque<>();
        long pause;
        /**
         * Earliest game tick at which mountForTravel may try to mount again.
         */
        long mountRetry;
        long lastProgress;
		/**
		 * Smallest squared distance to the current waypoint so far; explore replans if this does
		 * not improve within 80 ticks.
		 */
		double bestDistance = Double.MAX_VALUE;
		boolean flying;
		int stuck;
		/**
		 * Counts ticks the leader has spent waiting for, or moving away from, members that fell
		 * behind.
		 */
		int regroup;
		Vec3 last = Vec3.ZERO;
	}

	/**
	 * Weak keys let removed mobs drop out of the map without explicit cleanup.
	 */
	private static final Map<Mob, Travel> TRAVEL = new WeakHashMap<>();

	/**
	 * Open-list entry; score is the path cost so far plus the Manhattan distance to the goal.
	 */
	private record Node(BlockPos pos, double score) {}

	/**
	 * Incremental A* over block cells with Manhattan step costs. The search is kept between ticks
	 * so one path search can span several calls to advance.
	 */
	private static final class Search {
		final boolean flying;
		final BlockPos start;
		final BlockPos goal;
		final PriorityQueue<Node> open = new PriorityQueue<>(java.util.Comparator.comparingDouble(Node::score));
		final Map<BlockPos, BlockPos> parent = new HashMap<>();
		final Map<BlockPos, Double> cost = new HashMap<>();

        Search(BlockPos start, BlockPos goal, boolean flying) {
            this.flying = flying;
            this.start = start;
            this.goal = goal;
            // The start is its own parent, which ends path rebuilding at the start.
            open.add(new Node(start, start.distManhattan(goal)));
            parent.put(start, start);
            cost.put(start, 0.0);
        }

        // Runs a bounded number of A* steps per call; returns null while the search is still open or failed.
        List<BlockPos> advance(ServerLevel level, Expedition expedition) {
            // Each call examines at most 200 nodes. Stale duplicate entries left in the queue
            // after a cheaper cost was found are examined again and count against this limit.
            for (int budget = 0; budget < 200 && !open.isEmpty(); budget++) {
                var current = open.remove().pos;
                if (current.equals(goal)) {
                    // Rebuilds the path by walking parent links back to the start; the start
                    // itself is left out, so the first element is the first step.
                    var output = new ArrayList<BlockPos>();
                    while (!current.equals(start)) {
                        output.add(current);
                        current = parent.get(current);
                    }
                    Collections.reverse(output);
                    return output;
                }
                // Once more than 80,000 cells have been reached, the queue is cleared, which the
                // caller reads as a failed search.
                if (parent.size() > 80_000) { open.clear(); break; }
                var next = new ArrayList<BlockPos>();
			// A flying search accepts any clear neighbour in all six directions, with no floor
			// needed.
			if (flying) {
				for (var dir : Direction.values()) if (clear(level, expedition, current.relative(dir))) next.add(current.relative(dir));
			} else {
                // In water, every clear neighbour that is water, has floor, or is climbable can be
                // entered, up and down included.
                if (water(level, current)) for (var dir : Direction.values()) {
                    var spot = current.relative(dir);
                    if (clear(level, expedition, spot) && (water(level, spot) || supported(level, spot) || climbable(level, spot))) next.add(spot);
                }
                // On a ladder or vine, moving up needs only a clear cell, and moving down needs
                // the cell below to be climbable or to have floor.
                if (climbable(level, current)) for (var dir : List.of(Direction.UP, Direction.DOWN)) {
                    var spot = current.relative(dir);
                    if (clear(level, expedition, spot) && (dir == Direction.UP || climbable(level, spot) || supported(level, spot))) next.add(spot);
                }
                for (var dir : Direction.Plane.HORIZONTAL) {
						var spot = current.relative(dir);
                        if (clear(level, expedition, spot)) {
                            if (supported(level, spot) || climbable(level, spot) || water(level, spot)) next.add(spot);
                            else {
                                // Walk off the edge; drops deeper than 3 blocks are only taken inside the main room.
                                for (int depth = 1; depth <= 90; depth++) {
                                    var drop = spot.below(depth);
                                    // Past 3 blocks the drop continues only while both the start
                                    // cell and the drop cell lie in the hub box grown 16 blocks
                                    // vertically. The scan stops at the first cell that is not
                                    // clear.
                                    if (depth > 3 && (expedition.mainRoom == null || !expedition.mainRoom.inflate(0, 16, 0).contains(Vec3.atBottomCenterOf(current))
                                            || !expedition.mainRoom.inflate(0, 16, 0).contains(Vec3.atBottomCenterOf(drop))) || !clear(level, expedition, drop)) break;
                                    if (supported(level, drop) || climbable(level, drop)) {
                                        // A landing more than 3 blocks down is kept only if it is
                                        // a long drop into the hub itself.
                                        if (depth > 3 && !mainDrop(expedition, current, drop)) break;
                                        next.add(drop);
                                        break;
                                    }
                                }
						}
					}
                    // Step up one block.
                    if ((supported(level, current) || water(level, current)) && clear(level, expedition, current.above()) && clear(level, expedition, spot.above())
                            && supported(level, spot.above())) next.add(spot.above());
				}
			}

			for (var spot : next) {
                    // Edge cost is the Manhattan distance, so a 5-block drop costs 6 (one across,
                    // five down).
                    double value = cost.get(current) + current.distManhattan(spot);
                    if (value < cost.getOrDefault(spot, Double.MAX_VALUE)) {
                        cost.put(spot, value);
                        parent.put(spot, current);
                        open.add(new Node(spot, value + spot.distManhattan(goal)));
					}
				}
			}
			return null;
		}
	}

	/**
	 * Room guards lose any broom, are teleported home when outside their room, and drop targets
	 * outside it. Explorers are handled below.
	 */
	public static void guard(Mob mob) {
        if (mob.getPersistentData().contains("DungeonBanditRoom")) {
            var room = box(mob.getPersistentData().getIntArray("DungeonBanditRoom"));
            if (mob.getVehicle() instanceof BroomEntityEntity broom) {
                mob.stopRiding();
                broom.discard();
            }
            if (!room.contains(mob.position())) {
                var home = Vec3.atBottomCenterOf(BlockPos.of(mob.getPersistentData().getLong("DungeonBanditHome")));
                mob.teleportTo(home.x, home.y, home.z);
                mob.getNavigation().stop();
            }
            if (mob.getTarget() != null && !room.contains(mob.getTarget().position())) mob.setTarget(null);
        }
        if (!explorer(mob) || !(mob.level() instanceof ServerLevel level)) return;
		var data = mob.getPersistentData();
		var expedition = Data.get(level).runs.get(data.getLong(RUN));
		if (mob.getVehicle() instanceof BroomEntityEntity broom && !mayUseBroom(mob)) {
			mob.stopRiding();
			broom.discard();
        }
        // Outside the allowed area the mob returns to its last recorded safe block; otherwise its
        // current block becomes the new safe block.
        if (!allowed(expedition, mob.position())) {
            var safe = Vec3.atBottomCenterOf(BlockPos.of(data.getLong("ExplorerSafe")));
            mob.stopRiding();
            mob.teleportTo(safe.x, safe.y, safe.z);
            mob.setTarget(null);
            mob.getNavigation().stop();
        } else data.putLong("ExplorerSafe", mob.blockPosition().asLong());
        var instance = DungeonCollapse.Data.get(level).instances.get(data.getLong(RUN));
        // Fills in the hub box from the collapse instance offset when the saved record has none.
        if (expedition != null && expedition.mainRoom == null && instance != null) {
            expedition.mainRoom = mainRoom(instance.offset);
            Data.get(level).setDirty();
		}
        // Adds the main-floor grid only while no collapse deadline is running (deadline below 0).
        if (expedition != null && expedition.floorVersion < 1 && instance != null && instance.deadline < 0) {
            addMainFloorDestinations(level, expedition, instance.offset.above(64));
            Data.get(level).setDirty();
        }
        // When the collapse countdown runs out, the explorer and any broom it is riding are
        // removed.
        if (instance != null && instance.deadline >= 0 && instance.remaining(level.getGameTime()) == 0) {
            if (mob.getVehicle() instanceof BroomEntityEntity spare) spare.discard();
            mob.discard();
        }
    }

	/**
	 * Returns true only if the mob is riding a broom when the call ends.
	 */
	public static boolean mountForTravel(ServerLevel level, Mob mob) {
        if (!mayUseBroom(mob)) return false;
		if (mob.getVehicle() instanceof BroomEntityEntity) return true;
		var data = TRAVEL.computeIfAbsent(mob, ignored -> new Travel());
		long now = level.getGameTime();
        if (now < data.mountRetry) return false;
		// Tries again 40 ticks later at most, whether or not this attempt works.
		data.mountRetry = now + 40;
		// Reuses a live broom within 16 blocks owned by this mob and discards any extra owned
		// brooms; a new broom is created only when none is found.
		var owned = level.getEntitiesOfClass(BroomEntityEntity.class, mob.getBoundingBox().inflate(16), v -> v.isAlive() && v.isOwnedBy(mob));
		var broom = owned.isEmpty()
				? IxnetixModEntities.BROOM_ENTITY.get().create(level)
				: owned.getFirst();
		if (broom == null) return false;
		for (int i = 1; i < owned.size(); i++) owned.get(i).discard();
        broom.setOwner(mob);
		broom.getPersistentData().putBoolean("DungeonExplorerBroom", true);
        broom.setPos(mob.getX(), mob.getY() + 0.48, mob.getZ());
		if (owned.isEmpty()) level.addFreshEntity(broom);
        // Forced riding; if it still fails, the broom is discarded, even a reused one.
        if (!mob.startRiding(broom, true)) { broom.discard(); return false; }
        return true;
    }

    public static void explore(ServerLevel level, Mob mob) {
        var data = mob.getPersistentData();
		var expedition = Data.get(level).runs.get(data.getLong(RUN));
        // Mobs with no expedition record or no destinations do nothing.
        if (expedition == null || expedition.points.isEmpty()) return;
		var travel = TRAVEL.computeIfAbsent(mob, ignored -> new Travel());
		long now = level.getGameTime();
        boolean flying = mayUseBroom(mob);
        // On a ladder without a broom, vanilla navigation and velocity are zeroed, so only the
        // manual climb step below moves the mob.
        if (!flying && (climbable(level, mob.blockPosition()) || mob.onClimbable()))
        {
            mob.getNavigation().stop();
            mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0);
            mob.setSpeed(0);
            mob.setJumping(false);
            mob.setDeltaMovement(Vec3.ZERO);
            mob.fallDistance = 0;
        }
		// Switching between walking and flying drops the goal, search and path, because a path
		// planned in one mode can be impassable in the other.
		if (travel.flying != flying) {
			travel.flying = flying;
			travel.goal = null;
			travel.search = null;
			travel.path.clear();
			travel.pause = 0;
		}
        // A next waypoint more than 4 blocks away (squared distance over 16) means the mob was
        // displaced, so the path is dropped, unless the gap is a planned long drop.
        if (!travel.path.isEmpty() && travel.path.peek().distSqr(mob.blockPosition()) > 16 && !mainDrop(expedition, mob.blockPosition(), travel.path.peek())) {
            travel.path.clear();
            travel.goal = null;
            travel.search = null;
        }
        if (now < travel.pause) {
            mob.getNavigation().stop();
            if (mob.getVehicle() instanceof BroomEntityEntity broom) broom.setDeltaMovement(Vec3.ZERO);
            return;
        }

        // Teammates are live explorers within 96 blocks sharing this group UUID, the mob itself
        // included.
        var group = level.getEntitiesOfClass(BanditEntity.class, mob.getBoundingBox().inflate(96), v -> v.isAlive() && explorer(v)
                && v.getPersistentData().getUUID(GROUP).equals(data.getUUID(GROUP)));
        var leader = group.stream().min(java.util.Comparator.comparingInt(v -> v.getPersistentData().getInt("ExplorerRank"))).orElse((BanditEntity) mob);
        // The leader waits for members that fell behind.
        if (leader == mob && group.stream().anyMatch(v -> v != mob && v.distanceToSqr(mob) > 16 * 16)) {
			// The leader waits 99 ticks while any member is over 16 blocks away, then moves on;
			// above 300 the counter resets, so waiting and moving alternate until the group closes
			// up.
			if (++travel.regroup < 100) {
                mob.getNavigation().stop();
				return;
			}
            if (travel.regroup > 300) travel.regroup = 0;
		} else travel.regroup = 0;

        if (travel.goal == null) {
            // Followers head for the leader's block when more than 3 blocks away, and otherwise
            // idle for 20 ticks.
            if (leader != mob && mob.distanceToSqr(leader) > 9) {
                travel.goal = leader.blockPosition();
			} else if (leader != mob) {
                travel.pause = now + 20;
				return;
			} else {
                var visited = new HashSet<Long>();
                for (var v : data.getLongArray("ExplorerVisited")) visited.add(v);
                // The leader picks the nearest loaded point more than 4 blocks away. A visited
                // point counts 1,000,000 extra in squared distance, as if 1,000 blocks farther, so
                // unvisited points win unless none is loaded.
                travel.goal = expedition.points.stream().filter(v -> level.hasChunkAt(v) && v.distSqr(mob.blockPosition()) > 16)
                        .min(java.util.Comparator.comparingDouble(v -> v.distSqr(mob.blockPosition()) + (visited.contains(v.asLong()) ? 1_000_000 : 0)))
                        .orElse(null);
                // On or above the hub roof, the leader instead prefers a point inside the hub at
                // least 6 blocks lower, ranked by horizontal squared distance plus vertical gap,
                // which the planner reaches by a long drop.
                if (expedition.mainRoom != null && expedition.mainRoom.inflate(0, 16, 0).contains(mob.position()) && mob.getY() >= expedition.mainRoom.maxY - 2) {
                    var descent = expedition.points.stream().filter(v -> level.hasChunkAt(v) && expedition.mainRoom.contains(Vec3.atBottomCenterOf(v)) && v.getY() < mob.getY() - 6)
                            .min(java.util.Comparator.comparingDouble(v -> Math.pow(v.getX() - mob.getX(), 2) + Math.pow(v.getZ() - mob.getZ(), 2) + Math.abs(v.getY() - mob.getY())))
                            .orElse(null);
                    if (descent != null) travel.goal = descent;
                }
                if (travel.goal == null) {
                    travel.pause = now + 100;
					return;
				}
                visited.add(travel.goal.asLong());
                // Once every point has been visited, the list is cleared, the new goal included,
                // so the cycle starts over.
                if (visited.size() >= expedition.points.size()) visited.clear();
                data.putLongArray("ExplorerVisited", visited.stream().mapToLong(Long::longValue).toArray());
			}
            travel.search = new Search(mob.blockPosition(), travel.goal, flying);
        }

		if (travel.search != null) {
            // A tick that advances the search does not move the mob; a failed search waits 60
            // ticks before choosing a new goal.
            var found = travel.search.advance(level, expedition);
			if (found != null) {
                travel.path.addAll(found);
                travel.search = null;
            } else if (travel.search.open.isEmpty()) {
                travel.goal = null;
                travel.search = null;
                travel.pause = now + 60;
            }
            return;
        }
        while (!travel.path.isEmpty()) {
            var step = Vec3.atBottomCenterOf(travel.path.peek()).subtract(mob.position());
            // Waypoints count as reached within 0.22 blocks vertically and about 0.45 blocks
            // horizontally (squared distance 0.2).
            if (Math.abs(step.y) > 0.22 || step.horizontalDistanceSqr() > 0.2) break;
			travel.path.remove();
		}
		if (travel.path.isEmpty()) {
			// On arrival a broom is dismounted and discarded only if there is solid ground below,
			// and the mob idles for 60 to 119 ticks.
			if (mob.getVehicle() instanceof BroomEntityEntity broom && !level.getBlockState(mob.blockPosition().below()).isAir()) {
				mob.stopRiding();
				broom.discard();
            }
            travel.goal = null;
            travel.pause = now + 60 + mob.getRandom().nextInt(60);
			level.playSound(null, mob.blockPosition(), net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_LEATHER.value(),
					net.minecraft.sounds.SoundSource.HOSTILE, 0.4f, 0.9f);
			mob.getLookControl().setLookAt(mob.getX() + 2, mob.getY(), mob.getZ() + 1);
			return;
		}
        var next = travel.path.peek();
        // A waypoint that has stopped being clear means the world changed, so the path is dropped
        // and a new one planned after 40 ticks.
        if (!clear(level, expedition, next)) {
            travel.path.clear();
            travel.goal = null;
            travel.pause = now + 40;
            return;
        }
        var target = Vec3.atBottomCenterOf(next);
        var motion = target.subtract(mob.position());
        // Progress is tracked per waypoint: the squared distance must drop by at least 0.02 within
        // 80 ticks, or the path is dropped and replanned after 5 to 19 ticks.
        if (!next.equals(travel.progressCell)) {
            travel.progressCell = next;
            travel.bestDistance = motion.lengthSqr();
            travel.lastProgress = now;
        } else if (motion.lengthSqr() < travel.bestDistance - 0.02) {
            travel.bestDistance = motion.lengthSqr();
            travel.lastProgress = now;
        } else if (now - travel.lastProgress > 80) {
            travel.path.clear();
            travel.goal = null;
            travel.search = null;
            travel.progressCell = null;
            travel.pause = now + 5 + mob.getRandom().nextInt(15);
            return;
        }
        if (!flying) {
            mob.getNavigation().stop();
            mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, 1.0);
            // For a long drop, the landing handler cancels fall damage for the next 200 ticks. The
            // mob jumps off the edge, then is steered in the air by at most 0.16 blocks per tick.
            if (mainDrop(expedition, mob.blockPosition(), next)) {
                data.putLong("ExplorerDropUntil", now + 200);
                if (mob.onGround()) mob.getJumpControl().jump();
                else mob.setDeltaMovement(Math.clamp(motion.x * 0.25, -0.16, 0.16), mob.getDeltaMovement().y, Math.clamp(motion.z * 0.25, -0.16, 0.16));
            }
			// In water the mob is moved manually by up to 0.12 blocks per tick, rising straight up
			// when it is pressed against a wall below a waypoint that has floor; a step that would
			// leave the allowed area is skipped.
			if (water(level, mob.blockPosition()) || water(level, mob.blockPosition().above())) {
				mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0);
				mob.setSpeed(0);
				mob.setJumping(false);
				var swim = motion.normalize().scale(Math.min(0.12, motion.length()));
                if (mob.horizontalCollision && motion.y > -0.25 && supported(level, next)) swim = new Vec3(0, 0.12, 0);
                if (allowed(expedition, mob.position().add(swim))) mob.move(MoverType.SELF, swim);
				mob.setDeltaMovement(Vec3.ZERO);
				mob.fallDistance = 0;
            } else if (climbable(level, mob.blockPosition()) || mob.onClimbable()) {
				mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0);
				mob.setSpeed(0);
				mob.setJumping(false);
				// Climbing moves at most 0.1 blocks horizontally and 0.12 blocks vertically per
				// tick.
				mob.move(MoverType.SELF, new Vec3(Math.clamp(motion.x, -0.1, 0.1),
						Math.clamp(motion.y, -0.12, 0.12), Math.clamp(motion.z, -0.1, 0.1)));
				mob.setDeltaMovement(Vec3.ZERO);
				mob.fallDistance = 0;
            } else if (motion.y > 0.4 && mob.onGround()) mob.getJumpControl().jump();
        } else if (mob.onGround() && !SixSurfaceGravity.active(mob) && Math.abs(motion.y) < 0.4 && !level.getBlockState(next.below()).isAir()
                && !(mob.getVehicle() instanceof BroomEntityEntity)) {
			mob.getNavigation().stop();
			mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, 1.0);
		} else {
			// Flight needs a broom; while mounting is refused or rate-limited, the mob stays where
			// it is.
			if (!mountForTravel(level, mob)) return;
			if (mob.getVehicle() instanceof BroomEntityEntity broom) {
                // Flies at most 0.2 blocks per tick, and skips the step if the swept box would
                // collide or the end point is not allowed.
                var velocity = motion.normalize().scale(Math.min(0.2, motion.length()));
                if (!level.getBlockCollisions(mob, mob.getBoundingBox().expandTowards(velocity)).iterator().hasNext()
                        && allowed(expedition, mob.position().add(velocity))) {
                    var desired = mob.position().add(velocity);
                    // Yaw from atan2(-x, z) points the broom along its velocity; a step of almost
                    // zero horizontal length keeps the old heading.
                    if (velocity.horizontalDistanceSqr() > 0.0001) broom.setYRot((float) Math.toDegrees(Math.atan2(-velocity.x, velocity.z)));
                    var mount = broom.getPassengerRidingPosition(mob).subtract(broom.position());
                    broom.setDeltaMovement(velocity);
                    // The broom is placed so that its rider seat lands exactly on the desired mob
                    // position.
                    broom.setPos(desired.subtract(mount));
                    mob.setPos(desired);
                    mob.setYRot(broom.getYRot());
                    mob.fallDistance = 0;
                }
            }
        }
        // After more than 100 calls in a row with movement under 0.01 blocks, the mob drops its
        // plan and waits 100 ticks.
        if (mob.position().distanceToSqr(travel.last) < 1.0E-4) travel.stuck++;
        else travel.stuck = 0;
        travel.last = mob.position();
		if (travel.stuck > 100) {
            travel.goal = null;
            travel.path.clear();
            travel.search = null;
            travel.pause = now + 100;
			travel.stuck = 0;
        }
    }

    @SubscribeEvent
    public static void landing(LivingFallEvent event) {
        var entity = event.getEntity();
        if (!explorer(entity) || !(entity.level() instanceof ServerLevel level)
                || entity.getPersistentData().getLong("ExplorerDropUntil") <= level.getGameTime()) return;
        var expedition = Data.get(level).runs.get(entity.getPersistentData().getLong(RUN));
        if (expedition != null && expedition.mainRoom != null && expedition.mainRoom.contains(entity.position()) && allowed(expedition, entity.position())) {
            event.setCanceled(true);
            entity.fallDistance = 0;
            entity.getPersistentData().remove("ExplorerDropUntil");
        }
    }

	private DungeonExplorers() {}
}
