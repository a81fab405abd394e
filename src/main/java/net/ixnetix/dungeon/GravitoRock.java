/*
 * Builds a large prebuilt structure in the overworld from a compressed column model, and keeps
 * per-world saved data about where it stands and which gate frames and copies must not be changed.
 * At server start a site is chosen: an existing one, the least imported copy, or a seeded search
 * of unexplored, chunk-aligned land. An existing ground-level site may be lifted instead. generate
 * then writes the model into each chunk that overlaps the site, squeezing the upper part when the
 * site is raised. Chunk loads record gravito anchors as gates and import copies whose column below
 * matches the model. protectedAt checks gate frames, the site and the imported copies against that
 * data.
 */
package net.ixnetix.dungeon;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;

import net.ixnetix.worldgen.CloverDemonSkull;
import net.ixnetix.worldgen.CloverKingdomData;
import net.ixnetix.worldgen.CloverStructureSpacing;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class GravitoRock extends SavedData {
    /**
     * Model size in blocks (x, y, z); the Model constructor refuses a resource whose header gives
     * other values.
     */
    private static final int WIDTH = 257, HEIGHT = 280, DEPTH = 252;
    /**
     * Offset of the gate anchor from a site's minimum corner, so site plus ENTRANCE is the gate
     * position.
     */
    private static final BlockPos ENTRANCE = new BlockPos(122, 71, 173);
    /**
     * Model rows up to APPROACH_TOP keep their height on a raised site; rows above it are squeezed
     * so the whole model fits in RAISED_HEIGHT rows instead of HEIGHT.
     */
    private static final int APPROACH_TOP = 84, RAISED_HEIGHT = 216;
    /**
     * Saved data cached per level with weak keys, so an unloaded level's entry can be dropped.
     */
    private static final Map<ServerLevel, GravitoRock> LEVELS = new WeakHashMap<>();
    /**
     * Keyed by resource manager, so a new manager after a resource reload gets a freshly read
     * model.
     */
    private static final Map<ResourceManager, Model> MODELS = new WeakHashMap<>();
    /**
     * Minimum corner of the reserved structure, or null until reserveSite picks one.
     */
    private volatile BlockPos site;
    private volatile boolean raised;
    /**
     * Frame blocks of every gate, grouped by chunk key so protectedAt looks at one small set;
     * rebuilt from gates on load and never saved.
     */
    private final Map<Long, Set<BlockPos>> protectedGates = new HashMap<>();
    private final Set<BlockPos> gates = new HashSet<>();
    /**
     * Minimum corners of copies found by loadGate; authored treats them as ground-level, never
     * raised.
     */
    private final Set<BlockPos> imported = new HashSet<>();
    /**
     * Only gate origins are stored, so loading replays rememberGate to rebuild each frame set in
     * protectedGates.
     */
    private static final Factory<GravitoRock> FACTORY = new Factory<>(GravitoRock::new, (tag, lookup) -> {
        GravitoRock data = new GravitoRock();
        if (tag.contains("site")) data.site = BlockPos.of(tag.getLong("site"));
        data.raised = tag.getBoolean("raised");
        for (long pos : tag.getLongArray("gates")) data.rememberGate(BlockPos.of(pos));
        for (long pos : tag.getLongArray("imported")) data.imported.add(BlockPos.of(pos));
        return data;
    }, null);
    public static final int FIELD_RADIUS = 224;

    /**
     * Holder class: the frame offsets are computed from DungeonGates.shape at the zero origin on
     * first use, not when GravitoRock loads.
     */
    private static final class DungeonGatesFrame {
        static final Set<BlockPos> OFFSETS =
                Set.copyOf(DungeonGates.shape(BlockPos.ZERO, true).keySet());
    }

    /**
     * A gate already in gates returns at once, so repeated chunk loads neither add work nor mark
     * the data dirty.
     */
    private void rememberGate(BlockPos origin) {
        if (!gates.add(origin)) return;
        for (BlockPos offset : DungeonGatesFrame.OFFSETS) {
            BlockPos block = origin.offset(offset);
            protectedGates.computeIfAbsent(ChunkPos.asLong(block), key -> new HashSet<>()).add(block);
        }
        setDirty();
    }

    /**
     * Writes the site only when set; the loader treats a missing key as no site.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        if (site != null) tag.putLong("site", site.asLong());
        tag.putBoolean("raised", raised);
        tag.putLongArray("gates", gates.stream().mapToLong(BlockPos::asLong).toArray());
        tag.putLongArray("imported", imported.stream().mapToLong(BlockPos::asLong).toArray());
        return tag;
    }
    /**
     * Synchronized with the per-level cache, so the data storage is asked at most once per level
     * and every caller shares one instance.
     */
    private static synchronized GravitoRock data(ServerLevel overworld) {
        return LEVELS.computeIfAbsent(overworld, level ->
                level.getDataStorage().computeIfAbsent(FACTORY, "ixnetix_gravito_rock"));
    }

    @SubscribeEvent
    public static void load(LevelEvent.Load event) {
        // Loads the overworld data early, before any chunk event asks for it.
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD) data(level);
    }

    @SubscribeEvent
    public static void loadGate(ChunkEvent.Load event) {
        // Each block entity position in a loaded overworld chunk is checked for a gravito anchor.
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        ChunkAccess chunk = event.getChunk();
        for (BlockPos pos : chunk.getBlockEntitiesPos()) {
            BlockState state = chunk.getBlockState(pos);
            if (!state.is(DungeonGateBlocks.ANCHOR.get()) || !state.getValue(DungeonGateBlocks.Anchor.GRAVITO)) continue;
            GravitoRock data = data(level);
            data.rememberGate(pos);
            // The anchor sits at ENTRANCE inside its copy, so subtracting it gives that copy's
            // minimum corner.
            BlockPos origin = pos.subtract(ENTRANCE);
            if (origin.equals(data.site) || data.imported.contains(origin)) continue;
            Model model = model(level);
            boolean match = true;
            // A copy is accepted only if the 20 blocks under the anchor equal the model column
            // under ENTRANCE; a model gap (null) or any other state rejects it, and states are
            // compared by identity.
            for (int dy = 1; dy <= 20; dy++) {
                BlockState expected = model.at(ENTRANCE.below(dy));
                if (expected == null || expected != chunk.getBlockState(pos.below(dy))) {
                    match = false;
                    break;
                }
            }
            // Marks dirty only when the origin is new to imported.
            if (match && data.imported.add(origin)) data.setDirty();
        }
    }
    /**
     * Returns false without changing any block when DungeonGates.safe refuses the origin;
     * otherwise places every frame block with flag 3 and records the gate.
     */
    public static boolean placeGate(ServerLevel level, BlockPos origin) {
        if (!DungeonGates.safe(level, origin)) return false;
        DungeonGates.shape(origin, true).forEach((pos, state) -> level.setBlock(pos, state, 3));
        data(level).rememberGate(origin);
        return true;
    }

    /**
     * A position is protected if it is a recorded frame block, a model block of the site, or a
     * model block of any imported copy.
     */
    static boolean protectedAt(ServerLevel overworld, BlockPos pos) {
        GravitoRock data = data(overworld);
        Set<BlockPos> frames = data.protectedGates.get(ChunkPos.asLong(pos));
        if (frames != null && frames.contains(pos)) return true;
        // Only the reserved site uses the raised mapping; imported copies are always checked at
        // model scale.
        if (authored(overworld, data.site, pos, data.raised)) return true;
        for (BlockPos origin : data.imported)
            if (authored(overworld, origin, pos, false)) return true;
        return false;
    }

    private static boolean authored(ServerLevel overworld, BlockPos origin, BlockPos pos,
            boolean liftedSite) {
        if (origin == null) return false;
        int x = pos.getX() - origin.getX(), y = pos.getY() - origin.getY(), z = pos.getZ() - origin.getZ();
        // Example: origin (0,64,0), pos (10,100,20) on a raised site gives y 36, below
        // APPROACH_TOP, so model (10,36,20) is checked; positions outside the box or on a model
        // gap are not authored.
        return x >= 0 && x < WIDTH && y >= 0 && y < (liftedSite ? RAISED_HEIGHT : HEIGHT)
                && z >= 0 && z < DEPTH
                && model(overworld).at(new BlockPos(x, liftedSite ? sourceY(y) : y, z)) != null;
    }

    // Maps a height in a raised site back to the model; everything above the approach is compressed.
    private static int sourceY(int y) {
        // Example: raised y 100 gives 84 + 16 * 195 / 131 = 84 + 23 = 107, and the top raised row
        // 215 maps to model row 279.
        return y <= APPROACH_TOP ? y : APPROACH_TOP + (y - APPROACH_TOP) * (HEIGHT - 1 - APPROACH_TOP) / (RAISED_HEIGHT - 1 - APPROACH_TOP);
    }

    // The smallest raised height whose model height is at least y.
    private static int placedY(int y) {
        // Example: y 107 gives 84 + ceil(23 * 131 / 195) = 84 + 16 = 100, and sourceY(100) is 107;
        // y 280 gives 216, used as an exclusive bound in generate.
        return y <= APPROACH_TOP ? y : APPROACH_TOP
                + Math.ceilDiv((y - APPROACH_TOP) * (RAISED_HEIGHT - 1 - APPROACH_TOP),
                        HEIGHT - 1 - APPROACH_TOP);
    }

    /**
     * Null while no site is reserved.
     */
    public static BlockPos entrance(ServerLevel overworld) {
        BlockPos origin = data(overworld).site;
        return origin == null ? null : origin.offset(ENTRANCE);
    }

    // Centre of the gravity field, relative to the gate.
    public static BlockPos fieldCenter(BlockPos gate) {
        return gate.offset(6, 64, -47);
    }

    /**
     * Compares squared distances against 224 squared; a null gate is never inside.
     */
    public static boolean insideField(BlockPos gate, Vec3 position) {
        return gate != null && Vec3.atCenterOf(fieldCenter(gate)).distanceToSqr(position) <= 224.0 * 224.0;
    }

    /**
     * Lowest priority, so other handlers of this event run first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void start(ServerStartedEvent event) {
        ServerLevel overworld = event.getServer().overworld();
        // Raising must come first: reserveSite returns early once a site is set, and a site it
        // picks is already raised.
        raiseUnusedSite(overworld);
        reserveSite(overworld);
    }

    // Lifts a ground-level site that has no gate, was not imported, and whose chunks
    // are neither loaded nor saved yet.
    private static void raiseUnusedSite(ServerLevel overworld) {
        GravitoRock data = data(overworld);
        BlockPos old = data.site;
        // Nothing to lift when no site exists, it is already raised, it is an imported copy, or a
        // gate was recorded at its entrance.
        if (old == null || data.raised || data.imported.contains(old)
                || data.gates.contains(old.offset(ENTRANCE))) return;
        // The floor limit keeps the top of a raised structure below the build limit.
        int floor = approachHeight(overworld, old.getX(), old.getZ(),
                overworld.getMaxBuildHeight() - RAISED_HEIGHT);
        // Only moves upward; Integer.MIN_VALUE from approachHeight also ends here.
        if (floor <= old.getY()) return;
        BoundingBox bounds = footprint(overworld, old.getX(), old.getZ());
        // The site stays put if any chunk in or around the footprint is loaded, or
        // CloverDemonSkull.explored reports the box in the region folder.
        if (chunksLoaded(overworld, bounds)
                || CloverDemonSkull.explored(overworld.getServer()
                        .getWorldPath(LevelResource.ROOT).resolve("region"), bounds)) return;
        data.raised = true;
        data.site = old.atY(floor);
        data.setDirty();
    }

    /**
     * Covers the full build height, since the site's floor is not yet known when this is used.
     */
    private static BoundingBox footprint(ServerLevel overworld, int x, int z) {
        return new BoundingBox(x, overworld.getMinBuildHeight(), z,
                x + WIDTH - 1, overworld.getMaxBuildHeight() - 1, z + DEPTH - 1);
    }

    /**
     * Returns the gate position, or null when no candidate passes.
     */
    private static BlockPos reserveSite(ServerLevel overworld) {
        GravitoRock data = data(overworld);
        if (data.site != null) return entrance(overworld);
        if (!data.imported.isEmpty()) {
            // Takes the least imported origin by Vec3i ordering, so the choice does not depend on
            // set iteration order.
            data.site = data.imported.stream().min(Vec3i::compareTo).orElseThrow();
            data.setDirty();
            return entrance(overworld);
        }
        Path regions = overworld.getServer().getWorldPath(LevelResource.ROOT).resolve("region");
        // Seeded from the world seed, so one world yields the same candidates each time.
        Random random = new Random(overworld.getSeed() ^ 0x4752415649544FL);
        CloverKingdomData.Territory clover = CloverKingdomData.get(overworld.getServer()).territories().stream()
                .filter(territory -> territory.id().equals("clover")).findFirst().orElse(null);
        int originX = 0, originZ = 1500;
        int maxFloor = overworld.getMaxBuildHeight() - RAISED_HEIGHT;
        // The world is too short to hold a raised structure.
        if (maxFloor < overworld.getMinBuildHeight()) return null;
        // Five rings of 96 tries each: ring 0 spans 2020 to 3479 blocks from the origin, ring 1
        // 3500 to 6499, ring 2 6500 to 9499, and so on.
        for (int ring = 0; ring < 5; ring++)
            for (int attempts = 0; attempts < 96; attempts++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double distance = ring == 0 ? 2020 + random.nextInt(1460)
                        : 3500 + (ring - 1) * 3000 + random.nextInt(3000);
                // The bit mask applies to the whole sum and rounds down to a multiple of 16, so
                // sites start on chunk borders: 2010 - 128 = 1882 becomes 1872, and -2138 becomes
                // -2144.
                int pivotX = originX + (int) (distance * Math.cos(angle)) - WIDTH / 2 & ~15;
                int pivotZ = originZ + (int) (distance * Math.sin(angle)) - DEPTH / 2 & ~15;
                // Ring 0 candidates, when the clover territory exists, need both footprint corners
                // inside it.
                if (ring == 0 && clover != null && (!clover.contains(pivotX, pivotZ)
                        || !clover.contains(pivotX + WIDTH - 1, pivotZ + DEPTH - 1))) continue;
                BoundingBox footprint = footprint(overworld, pivotX, pivotZ);
                // Both corners must be inside the world border, and no chunk of the footprint may
                // be loaded or explored.
                if (!overworld.getWorldBorder().isWithinBounds(pivotX, pivotZ)
                        || !overworld.getWorldBorder().isWithinBounds(footprint.maxX(), footprint.maxZ())
                        || chunksLoaded(overworld, footprint)
                        || CloverDemonSkull.explored(regions, footprint)) continue;
                int floor = approachHeight(overworld, pivotX, pivotZ, maxFloor);
                // reserveNew is called last, so only a candidate that passed every other test is
                // reserved.
                if (floor < overworld.getMinBuildHeight()
                        || !CloverStructureSpacing.reserveNew(overworld,
                                "ixnetix:gravito_rock", footprint)) continue;
                // Newly searched sites are always raised.
                data.raised = true;
                data.site = new BlockPos(pivotX, floor, pivotZ);
                data.setDirty();
                return entrance(overworld);
            }
        return null;
    }

    // Base height for a site, or Integer.MIN_VALUE if the probed approach terrain is
    // under water or too far below the gate.
    private static int approachHeight(ServerLevel overworld, int x, int z, int maxFloor) {
        ChunkGenerator generator = overworld.getChunkSource().getGenerator();
        RandomState random = overworld.getChunkSource().randomState();
        int highestFloor = Integer.MIN_VALUE, lowestTerrain = Integer.MAX_VALUE;
        // Six probes at fixed offsets from the corner, at and beyond the entrance in +z.
        for (int[] probe : new int[][] {{122,177},{130,197},{122,240},{78,232},{168,232},{122,260}}) {
            int probeX = x + probe[0], probeZ = z + probe[1];
            int ocean = generator.getBaseHeight(probeX, probeZ, Heightmap.Types.OCEAN_FLOOR_WG, overworld, random);
            int terrain = generator.getBaseHeight(probeX, probeZ, Heightmap.Types.WORLD_SURFACE_WG, overworld, random);
            // A surface more than one block above the ocean floor means water stands there; a
            // floor at the minimum build height also rejects the site.
            if (terrain > ocean + 1 || ocean <= overworld.getMinBuildHeight()) return Integer.MIN_VALUE;
            highestFloor = Math.max(highestFloor, terrain);
            lowestTerrain = Math.min(lowestTerrain, terrain);
        }
        // The cap must leave at least 19 blocks above the highest probe.
        if (maxFloor < highestFloor + 19) return Integer.MIN_VALUE;
        int floor = Math.min(highestFloor + 38, maxFloor);
        int gateY = floor + ENTRANCE.getY();
        // Example: highest 70, lowest 60, cap 100 gives floor min(108, 100) = 100 and gate 171,
        // which is 111 above the lowest probe, so 100 is kept.
        return gateY - lowestTerrain <= 115 ? floor : Integer.MIN_VALUE;
    }

    /**
     * Returns 1 on success and 0 after a message to the player.
     */
    public static int spawn(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (level.dimension() != Level.OVERWORLD) {
            player.sendSystemMessage(Component.literal("Spawn Gravito Rock from the Overworld."));
            return 0;
        }
        return teleportToEntrance(player, level);
    }

    /**
     * Always uses the overworld, whatever dimension the player is in.
     */
    public static int teleport(ServerPlayer player) {
        return teleportToEntrance(player, player.server.getLevel(Level.OVERWORLD));
    }

    private static int teleportToEntrance(ServerPlayer player, ServerLevel level) {
        // May reserve a new site on first use.
        BlockPos gate = reserveSite(level);
        if (gate == null) {
            player.sendSystemMessage(Component.literal("No unexplored site fits Gravito Rock inside the world border."));
            return 0;
        }
        // Loads or generates the gate chunk so the block check below sees written blocks.
        level.getChunkAt(gate);
        // The gate block must stand one block above the gate position.
        if (!level.getBlockState(gate.above()).is(DungeonGateBlocks.GRAVITO.get())) {
            player.sendSystemMessage(Component.literal("The Gravito gate could not be generated at " + gate.toShortString()));
            return 0;
        }
        BlockPos landing = null;
        // Tries landings three to one blocks in +z first, then two and three in -z, centred before
        // the sides; a landing needs a sturdy floor and room for the player's current pose.
        search:
        for (int dz : new int[] {3, 2, 1, -2, -3})
            for (int dx : new int[] {0, -1, 1}) {
                BlockPos feet = gate.offset(dx, 1, dz);
                if (level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
                        && level.noCollision(player, player.getDimensions(player.getPose()).makeBoundingBox(
                                feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5))) {
                    landing = feet;
                    break search;
                }
            }
        if (landing == null) {
            player.sendSystemMessage(Component.literal("The entrance at " + gate.toShortString() + " is obstructed."));
            return 0;
        }
        player.stopRiding();
        // Yaw 180 faces -z, turning a player who lands on the +z side toward the gate.
        player.teleportTo(level, landing.getX() + 0.5, landing.getY(), landing.getZ() + 0.5,
                landing.getZ() > gate.getZ() ? 180f : 0f, 0f);
        // Clears fall damage that built up before the teleport.
        player.fallDistance = 0f;
        player.sendSystemMessage(Component.literal("Gravito Rock entrance at " + gate.toShortString()
                + ". Walk through the purple gate."));
        return 1;
    }

    // Also checks a one-chunk margin around the box.
    private static boolean chunksLoaded(ServerLevel level, BoundingBox box) {
        // Example: a box from x 0 to 256 spans chunks 0 to 16 and is checked from -1 to 17.
        for (int x = (box.minX() >> 4) - 1; x <= (box.maxX() >> 4) + 1; x++)
            for (int z = (box.minZ() >> 4) - 1; z <= (box.maxZ() >> 4) + 1; z++)
                if (level.hasChunk(x, z)) return true;
        return false;
    }
    /**
     * Synchronized so concurrent callers do not read the resource twice for one manager.
     */
    private static synchronized Model model(ServerLevel level) {
        return MODELS.computeIfAbsent(level.getServer().getResourceManager(), Model::new);
    }

    /**
     * The structure is stored per (x, z) column as a start height plus a run of unsigned byte
     * palette ids; id 0 is a gap for at, so at most 255 states can be addressed.
     */
    private static final class Model {
        final short[] bottom = new short[WIDTH * DEPTH];
        final byte[][] columns = new byte[WIDTH * DEPTH][];
        final BlockState[] palette;

        Model(ResourceManager resources) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(resources
                    .getResourceOrThrow(ResourceLocation.parse("ixnetix:gravito/rock.gz")).open())))) {
                // Header order is width, height, depth, then palette size and one block state
                // string per entry.
                if (in.readUnsignedShort() != WIDTH || in.readUnsignedShort() != HEIGHT
                        || in.readUnsignedShort() != DEPTH) throw new IOException("Unexpected Gravito Rock dimensions");
                palette = new BlockState[in.readUnsignedShort()];
                for (int i = 0; i < palette.length; i++) palette[i] =
                        BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), in.readUTF(), false).blockState();
                // Columns are read in index order z * WIDTH + x, the same index at and generate
                // use.
                for (int i = 0; i < columns.length; i++) {
                    bottom[i] = in.readShort();
                    columns[i] = new byte[in.readUnsignedShort()];
                    in.readFully(columns[i]);
                }
            } catch (Exception exception) {
                // Any read or parse failure becomes an unchecked error, so callers never see a
                // partly filled model.
                throw new IllegalStateException("Cannot load Gravito Rock", exception);
            }
        }

        /**
         * Local x and z must lie inside the model, since only y is range-checked; heights outside
         * a column's run give null.
         */
        BlockState at(BlockPos local) {
            int column = local.getZ() * WIDTH + local.getX();
            int y = local.getY() - bottom[column];
            if (y < 0 || y >= columns[column].length) return null;
            int id = Byte.toUnsignedInt(columns[column][y]);
            return id == 0 ? null : palette[id];
        }
    }

    /**
     * Writes the part of the structure that lies in the given chunk; chunks that miss the
     * footprint are left alone.
     */
    public static void generate(ServerLevel level, ChunkAccess chunk) {
        if (level.dimension() != Level.OVERWORLD) return;
        GravitoRock data = data(level);
        BlockPos origin = data.site;
        if (origin == null) return;
        ChunkPos pos = chunk.getPos();
        if (pos.getMaxBlockX() < origin.getX() || pos.getMinBlockX() >= origin.getX() + WIDTH
                || pos.getMaxBlockZ() < origin.getZ() || pos.getMinBlockZ() >= origin.getZ() + DEPTH) return;
        Model model = model(level);
        boolean raised = data.raised;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Loops are clamped to the overlap of chunk and footprint in model coordinates.
        for (int x = Math.max(0, pos.getMinBlockX() - origin.getX());
                x <= Math.min(WIDTH - 1, pos.getMaxBlockX() - origin.getX()); x++)
            for (int z = Math.max(0, pos.getMinBlockZ() - origin.getZ());
                    z <= Math.min(DEPTH - 1, pos.getMaxBlockZ() - origin.getZ()); z++) {
                int column = z * WIDTH + x;
                byte[] blocks = model.columns[column];
                int bottom = model.bottom[column], top = bottom + blocks.length;
                // On a raised site the run is written from placedY(bottom) up to placedY(top), and
                // every y in that range maps by sourceY back into the column's run.
                for (int y = raised ? placedY(bottom) : bottom;
                        y < (raised ? placedY(top) : top); y++) {
                    int source = (raised ? sourceY(y) : y) - bottom;
                    BlockState state = model.palette[Byte.toUnsignedInt(blocks[source])];
                    mutable.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    BlockState old = chunk.getBlockState(mutable);
                    // Equal states are skipped, so an existing block entity is not reset.
                    if (old == state) continue;
                    // The old block entity is removed before its block is replaced.
                    if (old.hasBlockEntity()) chunk.removeBlockEntity(mutable);
                    chunk.setBlockState(mutable, state, false);
                    if (state.getBlock() instanceof EntityBlock block) {
                        BlockEntity entity = block.newBlockEntity(mutable.immutable(), state);
                        // A new block entity with default data is stored as NBT in the chunk, not
                        // as a live object.
                        if (entity != null) chunk.setBlockEntityNbt(entity.saveWithFullMetadata(level.registryAccess()));
                    }
                }
            }
    }
}
