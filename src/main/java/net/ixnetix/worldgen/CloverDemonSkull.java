/*
 * Places one large prebuilt landmark per overworld and writes it into chunks as they generate. It
 * also places extra copies on a coarse outer grid and keeps that placement in the world's saved
 * data. get loads or creates the record and runs the one-time search (choose, then chooseSite and
 * terrainFit). That search filters candidate boxes by world border, spacing, exclusion circles and
 * chunks already saved to region files. generate runs per chunk: with surface true it blends the
 * terrain toward the base height by apron weights, and with surface false it writes block columns
 * decoded from a gzipped resource into a Model cached per ResourceManager. The
 * CloverStructureSpacing class lock guards the main site fields and outerGrades; save, get and
 * outerOrigin all take it.
 */
package net.ixnetix.worldgen;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import net.ixnetix.IxnetixMod;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class CloverDemonSkull extends SavedData {
    /**
     * WIDTH, HEIGHT and DEPTH are the footprint size in blocks. APRON is the blend margin added on
     * every horizontal side, so the weight grid covers 483 by 425 columns.
     */
    private static final int WIDTH = 355, HEIGHT = 238, DEPTH = 297, APRON = 64;
    /**
     * Weak keys let a decoded model be dropped once its resource manager is no longer strongly
     * reachable, so a reloaded manager gets a fresh decode.
     */
    private static final Map<ResourceManager, Model> MODELS = new WeakHashMap<>();
    private static final SavedData.Factory<CloverDemonSkull> FACTORY = new SavedData.Factory<>(
        CloverDemonSkull::new, (tag, lookup) -> new CloverDemonSkull(tag), null);
    /**
     * OUTER_CELL is the grid size for outer copies, and OUTER_DISTANCE is the radius around the
     * world origin kept free of them. SKIPPED is the cached grade for a cell that was evaluated
     * and rejected.
     */
    private static final int OUTER_CELL = 8192, OUTER_DISTANCE = 8000, SKIPPED = Integer.MIN_VALUE;
    /**
     * Keys are cell coordinates packed with ChunkPos.asLong. Values are the base Y of that cell's
     * copy, or SKIPPED, so each cell is graded once and the result persists.
     */
    private final Map<Long, Integer> outerGrades = new HashMap<>();
    /**
     * chosen means the one-time search has run, whether or not it succeeded. available means it
     * found a site. x, y and z are the footprint's minimum corner, with y as the base height.
     */
    private boolean chosen, available;
    private int x, y, z;

    private CloverDemonSkull() {}

    /**
     * chosen is restored from the flag that save writes from chosen, so a world whose search
     * already failed does not search again on load. List type 10 is the compound tag id.
     */
    private CloverDemonSkull(CompoundTag tag) {
        available = tag.getBoolean("available");
        chosen = available || tag.getBoolean("searchedWithFallback");
        for (Tag entry : tag.getList("outerSites", 10)) {
            CompoundTag site = (CompoundTag) entry;
            outerGrades.put(site.getLong("cell"), site.getInt("grade"));
        }
        x = tag.getInt("x"); y = tag.getInt("y"); z = tag.getInt("z");
    }

    /**
     * outerOrigin can add entries from generation threads, so the map is copied under the same
     * lock it uses.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag entries = new ListTag();
        synchronized (CloverStructureSpacing.class) {
            outerGrades.forEach((cell, grade) -> {
                CompoundTag site = new CompoundTag();
                site.putLong("cell", cell); site.putInt("grade", grade); entries.add(site);
            });
        }
        tag.put("outerSites", entries); tag.putBoolean("available", available);
        tag.putBoolean("searchedWithFallback", chosen);
        tag.putInt("x", x); tag.putInt("y", y); tag.putInt("z", z); return tag;
    }

    /**
     * The one-time search runs inside the lock, so two callers cannot both start a search for an
     * unchosen record.
     */
    public static CloverDemonSkull get(ServerLevel level) {
        synchronized (CloverStructureSpacing.class) {
            CloverDemonSkull site = level.getDataStorage().computeIfAbsent(FACTORY, "ixnetix_demon_skull");
            if (!site.chosen) site.choose(level);
            return site;
        }
    }

    /**
     * Each accessor returns null until a site is available.
     */
    public BlockPos origin() { return available ? new BlockPos(x, y, z) : null; }
    /**
     * 177 and 148 are the offsets from the origin to the footprint centre; chooseSite subtracts
     * them from a candidate centre. The ritual landmark sits on the centre line, 17 blocks north
     * of the footprint's min-Z edge.
     */
    public BlockPos ritualLandmark() { return available ? new BlockPos(x + 177, y, z - 17) : null; }
    public BlockPos mapCenter() { return available ? new BlockPos(x + 177, y, z + 148) : null; }
    /**
     * Uses the footprint padded by 36 blocks horizontally, from 12 below the base to 32 above the
     * model's height.
     */
    public boolean visiting(BlockPos pos) {
        return available && pos.getX() >= x - 36 && pos.getX() < x + WIDTH + 36
            && pos.getZ() >= z - 36 && pos.getZ() < z + DEPTH + 36
            && pos.getY() >= y - 12 && pos.getY() <= y + HEIGHT + 32;
    }

    /**
     * Scans a strip 25 columns wide centred on the landmark's X, from 12 to 35 blocks north of the
     * origin, row by row moving away. It teleports to the first spot that passes every test. It
     * returns 1 on success and 0 when no site exists or no spot qualifies.
     */
    public static int teleport(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = source.getServer().overworld();
        BlockPos origin = enabled(level) ? get(level).origin() : null;
        if (origin != null) {
            // Search a strip in front of the ritual landmark for a safe, dry landing spot
            for (int dz = 0; dz < 24; dz++) for (int dx = -12; dx <= 12; dx++) {
                int x = origin.getX() + 177 + dx, z = origin.getZ() - 12 - dz;
                // Loading the chunk first ensures the heightmap and block reads below see the
                // generated structure rather than an empty chunk.
                level.getChunk(x >> 4, z >> 4);
                BlockPos feet = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
                BlockState floor = level.getBlockState(feet.below());
                // The floor must be a sturdy non-leaf top face, with no fluid at the feet or
                // below, inside the border. The player's current box, shifted to the candidate
                // spot, must collide with nothing.
                if (!floor.is(BlockTags.LEAVES) && floor.isFaceSturdy(level, feet.below(), Direction.UP) && level.getFluidState(feet).isEmpty() && level.getFluidState(feet.below()).isEmpty() && level.getWorldBorder().isWithinBounds(feet)
                    && level.noCollision(player, player.getBoundingBox().move(x + .5 - player.getX(), feet.getY() - player.getY(), z + .5 - player.getZ()))) {
                    player.stopRiding();
                    player.teleportTo(level, x + .5, feet.getY(), z + .5, 0f, -18f);
                    player.setDeltaMovement(Vec3.ZERO); player.fallDistance = 0f;
                    source.sendSuccess(() -> Component.literal("Teleported to the Demon Skull."), false);
                    return 1;
                }
            }
        }
        source.sendFailure(Component.literal("No accessible Demon Skull landing was found in this world."));
        return 0;
    }

    /**
     * Covers the footprint plus the apron on X and Z and the whole build height. For x = 1000 it
     * spans X 936 to 1418.
     */
    private static BoundingBox box(ServerLevel level, int x, int z) {
        return new BoundingBox(x - APRON, level.getMinBuildHeight(), z - APRON,
            x + WIDTH - 1 + APRON, level.getMaxBuildHeight() - 1, z + DEPTH - 1 + APRON);
    }

    /**
     * Outer candidates always lie within their own cell: the centre is 2048 to 6143 into the cell
     * and the box reaches 241 blocks either side. So checking only the cells the query touches is
     * enough. Grading a new cell can sample terrain and mark this record dirty.
     */
    public boolean overlaps(ServerLevel level, BoundingBox other) {
        if (available && CloverStructureSpacing.overlaps(box(level, x, z), other)) return true;
        for (int cx = Math.floorDiv(other.minX(), OUTER_CELL); cx <= Math.floorDiv(other.maxX(), OUTER_CELL); cx++)
            for (int cz = Math.floorDiv(other.minZ(), OUTER_CELL); cz <= Math.floorDiv(other.maxZ(), OUTER_CELL); cz++)
                if (outerOrigin(level, cx, cz, other) != null) return true;
        return false;
    }

    private static boolean intersectsCircle(BoundingBox b, int x, int z, int radius) {
        // Clamps the centre into the box to get its nearest point, then measures the distance. For
        // a box spanning X 0 to 10 and a centre at (20, 5), the nearest point is (10, 5) and the
        // distance is 10.
        return Math.hypot(x - Math.clamp(x, b.minX(), b.maxX()), z - Math.clamp(z, b.minZ(), b.maxZ())) <= radius;
    }

    // True when any chunk in or around the box is already present in a region file (or the file is unreadable)
    public static boolean explored(Path regions, BoundingBox b) {
        // Converts block bounds to chunk bounds widened by one chunk on each side. >> 4 floors for
        // negative coordinates too.
        int x0 = (b.minX() >> 4) - 1, x1 = (b.maxX() >> 4) + 1;
        int z0 = (b.minZ() >> 4) - 1, z1 = (b.maxZ() >> 4) + 1;
        // Each region file holds 32 by 32 chunks, so >> 5 gives the region coordinate.
        for (int rx = x0 >> 5; rx <= x1 >> 5; rx++) for (int rz = z0 >> 5; rz <= z1 >> 5; rz++) {
            Path path = regions.resolve("r." + rx + "." + rz + ".mca");
            if (!Files.exists(path)) continue;
            try (DataInputStream in = new DataInputStream(Files.newInputStream(path))) {
                // The first 4096 bytes of a region file are 1024 four-byte location entries,
                // indexed by local X plus 32 times local Z. A nonzero byte 3, the sector count,
                // means that chunk is stored.
                byte[] header = in.readNBytes(4096);
                // A truncated header counts as explored, the same as a read failure.
                if (header.length != 4096) return true;
                for (int cx = Math.max(x0, rx * 32); cx <= Math.min(x1, rx * 32 + 31); cx++)
                    for (int cz = Math.max(z0, rz * 32); cz <= Math.min(z1, rz * 32 + 31); cz++)
                        if (header[4 * ((cx & 31) + (cz & 31) * 32) + 3] != 0) return true;
            } catch (IOException e) { return true; }
        }
        return false;
    }

    private void choose(ServerLevel level) {
        // Set before any early return, so even a failed search is saved and never repeated.
        chosen = true;
        var kingdom = CloverKingdomData.get(level.getServer()).territories().stream().filter(value -> value.id().equals("clover")).findFirst().orElse(null);
        // Without the clover territory no site is chosen; the record is still marked dirty so that
        // outcome persists.
        if (kingdom == null) { setDirty(); return; }
        var forest = CloverWitchesForest.get(level);
        var volcano = CloverYultimVolcanoServerHandler.chooseCenter(level.getServer());
        var border = level.getWorldBorder();
        var regions = level.getServer().getWorldPath(LevelResource.ROOT).resolve("region");
        var candidates = new ArrayList<BlockPos>();
        // Candidate centres lie on a 256-block grid kept 256 blocks inside the territory edges.
        // The seed-derived shuffle gives the same order for the same world seed.
        for (int cx = kingdom.minX() + 256; cx < kingdom.maxX() - 256; cx += 256)
            for (int cz = kingdom.minZ() + 256; cz < kingdom.maxZ() - 256; cz += 256) candidates.add(new BlockPos(cx, 0, cz));
        Collections.shuffle(candidates, new Random(level.getSeed() ^ 0x44454d4f4eL));
        // A box passes only if both corners are inside the border and it clears existing sites. It
        // must also avoid a radius-800 circle at (0, 1500), the volcano within 2647 and the forest
        // within 876 when each is available, and touch no saved chunk.
        Predicate<BoundingBox> safe = bounds -> border.isWithinBounds(bounds.minX(), bounds.minZ()) && border.isWithinBounds(bounds.maxX(), bounds.maxZ())
            && CloverStructureSpacing.existingSitesClear(level, bounds)
            && !intersectsCircle(bounds, 0, 1500, 800)
            && (!CloverYultimVolcanoServerHandler.available() || !intersectsCircle(bounds, volcano.getX(), volcano.getZ(), 2647))
            && (!forest.available || !intersectsCircle(bounds, forest.x, forest.z, 876))
            && !explored(regions, bounds);
        chooseSite(level, candidates, safe);
        if (!available) {
            // Outside the kingdom, nearest to spawn first
            var fallback = new ArrayList<BlockPos>();
            // Fallback centres form a 512-block grid within radius 7168 of the origin, outside the
            // territory. List.sort is stable, so equally distant points keep grid order.
            for (int cx = -7168; cx <= 7168; cx += 512) for (int cz = -7168; cz <= 7168; cz += 512)
                if (Math.hypot(cx, cz) <= 7168.0 && !kingdom.contains(cx, cz)) fallback.add(new BlockPos(cx, 0, cz));
            fallback.sort(Comparator.comparingLong(pos -> (long) pos.getX() * pos.getX() + (long) pos.getZ() * pos.getZ()));
            chooseSite(level, fallback, safe);
        }
        setDirty();
        if (available) IxnetixMod.LOGGER.info("Demon Skull origin: {}, {}, {}", x, y, z);
        else IxnetixMod.LOGGER.warn("No unexplored Demon Skull site fits within the search area and world border.");
    }

    private void chooseSite(ServerLevel level, List<BlockPos> candidates, Predicate<BoundingBox> safe) {
        // Keeps the lowest-scoring safe candidate and may overwrite the site several times. Only
        // candidates that pass the safety test count toward the limit of 20.
        int best = Integer.MAX_VALUE, scored = 0;
        for (BlockPos c : candidates) {
            // Candidates are footprint centres; subtracting 177 and 148 gives the minimum corner.
            int ox = c.getX() - 177, oz = c.getZ() - 148;
            if (!safe.test(box(level, ox, oz))) continue;
            var fit = terrainFit(level, c.getX(), c.getZ());
            int score = fit.score();
            int base = fit.base();
            if (score < best) { best = score; available = true; x = ox; z = oz; y = base; }
            // Stop on a good enough fit or after a limited number of evaluated sites
            if (score < 38 || ++scored >= 20) break;
        }
    }

    /**
     * palette holds the block states; weights holds a blend weight from 0 to 255 per
     * apron-inclusive column. columns holds, per footprint column, palette indices upward from the
     * base, indexed by lz times WIDTH plus lx.
     */
    private static final class Model {
        final BlockState[] palette;
        final byte[] weights = new byte[(WIDTH + 2 * APRON) * (DEPTH + 2 * APRON)];
        final byte[][] columns = new byte[WIDTH * DEPTH][];

        Model(ResourceManager resources) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(
                resources.getResourceOrThrow(ResourceLocation.parse("ixnetix:demon_skull/landmark.gz")).open())))) {
                // A magic number and the four dimensions must match the constants, because every
                // array size and index below depends on them.
                if (in.readInt() != 0x534B4C31 || in.readUnsignedShort() != WIDTH
                    || in.readUnsignedShort() != HEIGHT || in.readUnsignedShort() != DEPTH
                    || in.readUnsignedShort() != APRON) throw new IOException("Unexpected skull dimensions");
                palette = new BlockState[in.readUnsignedShort()];
                for (int i = 0; i < palette.length; i++) palette[i] = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), in.readUTF(), false).blockState();
                in.readFully(weights);
                for (int i = 0; i < columns.length; i++) {
                    // Each column length is one unsigned byte, so a column holds at most 255
                    // blocks; HEIGHT is 238.
                    columns[i] = new byte[in.readUnsignedByte()];
                    in.readFully(columns[i]);
                }
            } catch (Exception e) {
                // Any decode or parse failure becomes an unchecked exception, which also aborts
                // the caller's generation step.
                throw new IllegalStateException("Cannot decode Demon Skull", e);
            }
        }
    }

    /**
     * Synchronized so concurrent generation threads decode a manager's model once.
     */
    private static synchronized Model model(ResourceManager manager) {
        return MODELS.computeIfAbsent(manager, Model::new);
    }

    public static boolean enabled(ServerLevel level) {
        return level.dimension() == Level.OVERWORLD
            && level.getServer().getWorldData().worldGenOptions().generateStructures()
            && level.getMaxBuildHeight() - HEIGHT - 4 >= level.getSeaLevel() + 2;
    }

    public static void generate(ServerLevel level, ChunkAccess chunk, boolean surface) {
        if (!enabled(level)) return;
        CloverDemonSkull site = get(level);
        ChunkPos cp = chunk.getPos();
        BlockPos origin;
        // Chunks touching the main site's apron box use its origin. Any other chunk asks the outer
        // cell that holds its minimum corner, which is enough because outer boxes never cross cell
        // edges.
        if (site.available && cp.getMaxBlockX() >= site.x - APRON && cp.getMinBlockX() < site.x + WIDTH + APRON
            && cp.getMaxBlockZ() >= site.z - APRON && cp.getMinBlockZ() < site.z + DEPTH + APRON)
            origin = site.origin();
        else {
            var bounds = new BoundingBox(cp.getMinBlockX(), level.getMinBuildHeight(), cp.getMinBlockZ(),
                cp.getMaxBlockX(), level.getMaxBuildHeight() - 1, cp.getMaxBlockZ());
            origin = site.outerOrigin(level, Math.floorDiv(cp.getMinBlockX(), OUTER_CELL), Math.floorDiv(cp.getMinBlockZ(), OUTER_CELL), bounds);
            if (origin == null) return;
        }
        Model model = model(level.getServer().getResourceManager());
        var pos = new BlockPos.MutableBlockPos();
        for (int x = cp.getMinBlockX(); x <= cp.getMaxBlockX(); x++) for (int z = cp.getMinBlockZ(); z <= cp.getMaxBlockZ(); z++) {
            int lx = x - origin.getX(), lz = z - origin.getZ();
            // Skips columns outside the apron-inclusive grid; a chunk may cover only part of it.
            if (lx < -APRON || lx >= WIDTH + APRON || lz < -APRON || lz >= DEPTH + APRON) continue;
            int weight = model.weights[(lz + APRON) * (WIDTH + 2 * APRON) + lx + APRON] & 255;
            if (weight == 0) continue;
            if (surface) {
                // Blend the terrain toward the skull's base height by the column weight
                int floor = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
                int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                // Interpolates from the old floor to the base. For floor 70, base 90 and weight
                // 128: 70 + 20 × 0.502 = 80.04, which rounds to 80.
                int ground = (int) Math.round(floor + (origin.getY() - floor) * (weight / 255.0));
                if (floor == ground) continue;
                BlockState skin = chunk.getBlockState(pos.set(x, floor, z));
                // wet means the column's top block holds fluid, such as water over a sea floor.
                boolean wet = top > floor && !chunk.getBlockState(pos.set(x, top, z)).getFluidState().isEmpty();
                // Raising the ground to or above the water top turns the surface into sand if it
                // lands within one block of the top, else grass.
                if (wet && ground >= top) skin = (ground <= top + 1 ? Blocks.SAND : Blocks.GRASS_BLOCK).defaultBlockState();
                // Rewrites from three below the lower of floor and ground up to the higher of top
                // and ground. The fill is stone, then three dirt, the skin at ground, then water
                // up to the old top if wet, else air.
                for (int y = Math.max(chunk.getMinBuildHeight(), Math.min(floor, ground - 3)); y <= Math.max(top, ground); y++) {
                    BlockState state = y > ground ? (wet && y <= top ? Blocks.WATER : Blocks.AIR).defaultBlockState()
                        : y == ground ? skin : (y >= ground - 3 ? Blocks.DIRT : Blocks.STONE).defaultBlockState();
                    put(chunk, pos.set(x, y, z), state);
                }
                continue;
            }
            // The structure pass writes only full-weight columns inside the footprint itself.
            if (weight != 255 || lx < 0 || lx >= WIDTH || lz < 0 || lz >= DEPTH) continue;
            byte[] column = model.columns[lz * WIDTH + lx];
            // Goes at least to the existing surface, so terrain poking above the model is cleared
            // to air.
            int top = Math.max(origin.getY() + column.length - 1, chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z));
            for (int y = origin.getY(); y <= top; y++) {
                int local = y - origin.getY();
                BlockState state = local < column.length ? model.palette[column[local] & 255] : Blocks.AIR.defaultBlockState();
                // An empty bottom layer becomes grass so the base has no gaps.
                if (local == 0 && state.isAir()) state = Blocks.GRASS_BLOCK.defaultBlockState();
                pos.set(x, y, z); put(chunk, pos, state);
                if (state.getBlock() instanceof EntityBlock block) {
                    // Fresh block entities are saved as NBT into the chunk being generated instead
                    // of being placed live.
                    var entity = block.newBlockEntity(pos.immutable(), state);
                    if (entity != null) chunk.setBlockEntityNbt(entity.saveWithFullMetadata(level.registryAccess()));
                }
            }
        }
    }

    private record TerrainFit(int base, int score) {}

    // Samples a 3x3 grid of heights and biomes; lower scores mean flatter, more suitable terrain
    private static TerrainFit terrainFit(ServerLevel level, int centerX, int centerZ) {
        // Samples are spaced 190 by 165 blocks, just beyond the footprint's half extents of 177
        // and 148, so they cover the edges as well as the centre.
        var generator = level.getChunkSource().getGenerator(); int[] heights = new int[9]; int i = 0, climatePenalty = 0;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int px = centerX + dx * 190, pz = centerZ + dz * 165;
            var random = level.getChunkSource().randomState();
            // Subtracting 1 turns the first free height into the Y of the top solid block.
            int h = generator.getBaseHeight(px, pz, Heightmap.Types.OCEAN_FLOOR_WG, level, random) - 1;
            heights[i++] = h;
            var biome = generator.getBiomeSource().getNoiseBiome(QuartPos.fromBlock(px), QuartPos.fromBlock(h), QuartPos.fromBlock(pz), random.sampler());
            // Ocean, cold or dry biomes cost 100 each; beach or river costs 25. This pushes such
            // sites past the thresholds of 38 and 225.
            if (biome.is(BiomeTags.IS_OCEAN) || biome.value().getBaseTemperature() < .18f || !biome.value().hasPrecipitation()) climatePenalty += 100;
            if (biome.is(BiomeTags.IS_BEACH) || biome.is(BiomeTags.IS_RIVER)) climatePenalty += 25;
        }
        // The median of the nine sorted heights, clamped to the range that enabled guarantees is
        // non-empty.
        Arrays.sort(heights); int base = Math.clamp(heights[4], level.getSeaLevel() + 2, level.getMaxBuildHeight() - HEIGHT - 4);
        // Adds each sample's distance from the base plus 3 per block below sea level. Heights of
        // eight 70s and one 60, at sea level 63, give 10 + 9 = 19.
        int score = climatePenalty; for (int h : heights) score += Math.abs(base - h) + 3 * Math.max(0, level.getSeaLevel() - h); return new TerrainFit(base, score);
    }

    private BlockPos outerOrigin(ServerLevel level, int cellX, int cellZ, BoundingBox query) {
        // Seeded per cell from the world seed, so each cell's candidate never depends on
        // generation order. Half of the random outcomes give no candidate.
        var random = new Random(level.getSeed() ^ Mth.getSeed(cellX, 4817, cellZ) ^ 0x534b554c4cL);
        if (random.nextInt(4) >= 2) return null;
        int cx = cellX * OUTER_CELL + 2048 + random.nextInt(4096), cz = cellZ * OUTER_CELL + 2048 + random.nextInt(4096);
        int ox = cx - 177, oz = cz - 148;
        var bounds = box(level, ox, oz);
        // Queries that miss this box, or boxes within 8000 of the world origin, return before the
        // cache, so only relevant queries trigger grading.
        if (!CloverStructureSpacing.overlaps(bounds, query) || intersectsCircle(bounds, 0, 0, OUTER_DISTANCE)) return null;
        long key = ChunkPos.asLong(cellX, cellZ);
        synchronized (CloverStructureSpacing.class) {
            Integer grade = outerGrades.get(key);
            if (grade == null) {
                grade = SKIPPED;
                // A cell is skipped if its box meets the clover territory, conflicts with other
                // landmarks or sites, or touches saved chunks.
                boolean inClover = CloverKingdomData.get(level.getServer()).territories().stream().anyMatch(value -> value.id().equals("clover") && bounds.maxX() >= value.minX() && bounds.minX() < value.maxX() && bounds.maxZ() >= value.minZ() && bounds.minZ() < value.maxZ());
                if (!inClover && CloverStructureSpacing.otherLandmarksClear(level, bounds) && CloverStructureSpacing.existingSitesClear(level, bounds) && !explored(level.getServer().getWorldPath(LevelResource.ROOT).resolve("region"), bounds)) {
                    var fit = terrainFit(level, cx, cz);
                    // Outer copies accept a score up to 225, far looser than the main site's early
                    // stop at 38.
                    if (fit.score() <= 225) grade = fit.base();
                }
                outerGrades.put(key, grade); setDirty();
            }
            // grade unboxes for the comparison, so SKIPPED is matched by value.
            return grade == SKIPPED ? null : new BlockPos(ox, grade, oz);
        }
    }

    private static void put(ChunkAccess chunk, BlockPos pos, BlockState state) {
        BlockState old = chunk.getBlockState(pos);
        // Block states are shared instances, so reference equality skips rewriting an identical
        // block.
        if (old == state) return;
        // Removes the old block entity first, so it does not stay behind on a block that no longer
        // has one.
        if (old.hasBlockEntity()) chunk.removeBlockEntity(pos);
        chunk.setBlockState(pos, state, false);
    }
}
