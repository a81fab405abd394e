/*
 * Keeps a fixed overworld build centred near (0, 1500). It loads the build from a compressed
 * per-chunk archive resource and writes it into chunks inside a 325-block disc. It regrades the
 * surrounding ring out to 590 blocks so the terrain meets the build, and it answers geometric
 * queries that other code uses to protect the area or keep it clear. Both generate and landscape
 * read the build through archive(), which caches one Archive per ResourceManager, and each Archive
 * decodes and caches its Slices. The PLACING flag is set only while generate runs, so placing()
 * can recognise this thread's own writes.
 */
package net.ixnetix.worldgen;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.InflaterInputStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** Protects and places the capital build around (X 0, Z 1500). */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverRoyalCapital
{
    /**
     * Offsets map world coordinates to archive coordinates as archive = world - offset, so world
     * (0, 125, 1500) is archive (8, 0, 8).
     */
    public static final int OFFSET_X = -8;
    public static final int OFFSET_Z = 1492;
    public static final int OFFSET_Y = 125;
    /**
     * Inclusive box bounds, 800 blocks on each side (-408..391 and 1092..1891); BASE_Y to TOP_Y is
     * the vertical span that is written and protected.
     */
    public static final int MIN_X = -408;
    public static final int MAX_X = 391;
    public static final int MIN_Z = 1092;
    public static final int MAX_Z = 1891;
    public static final int BASE_Y = 64;
    public static final int TOP_Y = 241;
    // Distance from the capital's bounding box within which structures are kept out.
    public static final int BLEND = 192;

    /**
     * Per-thread flag read by placing(); generate sets it and removes it in a finally block, so an
     * exception cannot leave it set.
     */
    private static final ThreadLocal<Boolean> PLACING = ThreadLocal.withInitial(() -> false);
    /**
     * One parsed Archive per resource manager; weak keys let an entry go once its manager is no
     * longer reachable, and all access goes through the synchronized archive().
     */
    private static final Map<ResourceManager, Archive> ARCHIVES = new WeakHashMap<>();

    /** Radius of the disc that is replaced by the capital build. */
    private static final int CITY_RADIUS = 325;
    /** Maximum distance at which existing terrain may be rebuilt at all. */
    private static final int OUTER_RADIUS = 590;

    /**
     * Inclusive test on both axes; height is not checked here.
     */
    public static boolean inside(final int x, final int z)
    {
        return x >= MIN_X && x <= MAX_X && z >= MIN_Z && z <= MAX_Z;
    }

    public static boolean protectedAt(final Level level, final BlockPos pos)
    {
        // Also requires the overworld and BASE_Y <= y <= TOP_Y, so blocks below 64 or above 241 in
        // the same columns stay unprotected.
        return level.dimension() == Level.OVERWORLD && pos.getY() >= BASE_Y && pos.getY() <= TOP_Y && inside(pos.getX(), pos.getZ());
    }

    @SubscribeEvent
    public static void protectExplosion(final ExplosionEvent.Detonate event)
    {
        // Dropping protected positions from the affected list leaves those blocks standing, while
        // every other position is still destroyed.
        event.getAffectedBlocks().removeIf(pos -> protectedAt(event.getLevel(), pos));
    }

    /** True when an overworld box reaches into the capital's blend band near the city. */
    public static boolean overwritesTower(final ServerLevel level, final BoundingBox box)
    {
        // Both tests use the box point nearest (0, 1500), found by clamping the centre into the
        // box's X and Z ranges; a box that contains the centre therefore measures zero on both and
        // returns true.
        return level.dimension() == Level.OVERWORLD
            && edgeDistance(Math.clamp(0, box.minX(), box.maxX()), Math.clamp(1500, box.minZ(), box.maxZ())) < BLEND
            && Math.hypot(Math.clamp(0, box.minX(), box.maxX()), Math.clamp(1500, box.minZ(), box.maxZ()) - 1500) < OUTER_RADIUS;
    }

    /** Blocks every wild spawn within 654 blocks of the capital centre. */
    public static boolean suppressesNaturalSpawns(final int x, final int z)
    {
        // Squared distances avoid a square root, and a point exactly 654 blocks away counts as
        // inside.
        final double dx = x - 0.0;
        final double dz = z - 1500.0;
        return dx * dx + dz * dz <= 654.0 * 654.0;
    }

    /** True only while IxneTix writes its own capital slice into a region. */
    public static boolean placing() { return PLACING.get(); }

    /** Teleports the player to the capital centre (0, 1500) in the overworld. */
    public static int teleport(final CommandSourceStack source) throws CommandSyntaxException
    {
        // Throws when the source is not a player, which Brigadier reports as a command failure.
        final ServerPlayer player = source.getPlayerOrException();
        final ServerLevel level = source.getServer().overworld();
        final int x = 0;
        final int z = 1500;
        // Loading the chunk first makes the heightmap reflect generated terrain; 1500 >> 4 is
        // chunk 93.
        level.getChunk(x >> 4, z >> 4);
        final int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        player.stopRiding();
        // Centres the player on the block one above the reported height, facing yaw 180, and then
        // clears the fall distance so the move causes no fall damage.
        player.teleportTo(level, x + 0.5, y + 1, z + 0.5, 180.0F, 0.0F);
        player.fallDistance = 0.0F;
        source.sendSuccess(() -> Component.literal("Teleported to the Royal Capital (X: 0, Z: 1500)."), false);
        return 1;
    }

    // True within 32 blocks of the capital's bounding box edge.
    public static boolean landscapingEdge(final int x, final int z)
    {
        // Each comparison checks only one side, so points outside the box also return true; for
        // example, x = 380 counts because it is beyond 359 (MAX_X - 32).
        return x < MIN_X + 32 || x > MAX_X - 32 || z < MIN_Z + 32 || z > MAX_Z - 32;
    }

    public static double edgeDistance(final int x, final int z)
    {
        // Euclidean distance from the point to the box, zero inside it; for example, (400, 1500)
        // lies 9 blocks past MAX_X and within the Z range, giving 9.
        return Math.hypot(Math.max(Math.max(MIN_X - x, x - MAX_X), 0), Math.max(Math.max(MIN_Z - z, z - MAX_Z), 0));
    }

    private static synchronized Archive archive(final ResourceManager resources)
    {
        // Synchronized so concurrent callers never build two Archives for the same manager; the
        // first call for a manager reads the whole resource.
        return ARCHIVES.computeIfAbsent(resources, Archive::new);
    }

    /** A block of the capital build in archive coordinates. */
    public static BlockState source(final ResourceManager resources, final int x, final int y, final int z)
    {
        // Coordinates are in archive space; positions with no decoded section read as air, and a
        // column whose chunk is not in the archive throws.
        return archive(resources).chunk(x >> 4, z >> 4).state(x, y, z);
    }

    public static boolean cityColumn(final int x, final int z)
    {
        // Disc of radius 325 (CITY_RADIUS) around (0, 1500), boundary included; generate writes
        // the build only where this holds.
        final double dx = x - 0.0;
        final double dz = z - 1500.0;
        return dx * dx + dz * dz <= 325.0 * 325.0;
    }

    private static double smooth(double t)
    {
        // Smoothstep: clamps t to [0, 1] and eases both ends, so 0.5 stays 0.5 and 0.25 maps to
        // 0.15625.
        t = Math.clamp(t, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /** A chunk is eligible if its nearest point is within the radius of the capital centre. */
    private static boolean nearCapital(final ChunkPos cp, final int radius)
    {
        // Clamping the centre into the chunk's block range gives the chunk point nearest it, so a
        // chunk only partly within the radius still qualifies.
        final int x = Math.clamp(0, cp.getMinBlockX(), cp.getMaxBlockX());
        final int z = Math.clamp(1500, cp.getMinBlockZ(), cp.getMaxBlockZ());
        return Math.hypot(x, z - 1500) <= radius;
    }

    /** Half-width of the south road, narrowing away from the city. */
    private static double roadWidth(final double dz)
    {
        // Stays 8.5 up to dz 343, then eases to 0 at dz 438; at dz 390.5 it is 4.25.
        return 8.5 * (1.0 - smooth((dz - 343.0) / 95.0));
    }

    public static boolean reservedColumn(final int x, final int z)
    {
        final double dz = z - 1500.0;
        // The city disc plus the south road strip for dz in [324, 438), the same strip that
        // landscape paves.
        return cityColumn(x, z) || (dz >= 324.0 && dz < 438.0 && Math.abs(x - 0.0) <= roadWidth(dz));
    }

    /** Regrades the terrain ring between the city disc and the outer radius. */
    public static void landscape(final ServerLevel level, final ChunkAccess chunk)
    {
        if (level.dimension() != Level.OVERWORLD) return;
        final ChunkPos cp = chunk.getPos();
        // Chunks whose nearest point is beyond OUTER_RADIUS return before the archive is loaded.
        if (!nearCapital(cp, OUTER_RADIUS)) return;
        final Archive city = archive(level.getServer().getResourceManager());
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // One block below the level's sea level; the shore tests and the biome pass both measure
        // from this.
        final int sea = level.getSeaLevel() - 1;
        for (int x = cp.getMinBlockX(); x <= cp.getMaxBlockX(); x++)
        for (int z = cp.getMinBlockZ(); z <= cp.getMaxBlockZ(); z++)
        {
            final int dx = x - 0;
            final int dz = z - 1500;
            final double r = Math.hypot(dx, dz);
            // Only the open ring between the disc and OUTER_RADIUS is regraded; the disc itself is
            // left to generate.
            if (r <= CITY_RADIUS || r >= OUTER_RADIUS) continue;

            final int floor = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
            // A column with nothing above the minimum build height has no ground to regrade.
            if (floor <= chunk.getMinBuildHeight()) continue;
            final int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            final BlockState original = chunk.getBlockState(pos.set(x, floor, z));
            // A column is wet only when its surface height is above the floor and the block there
            // holds water.
            final boolean wet = top > floor && chunk.getBlockState(pos.set(x, top, z)).getFluidState().is(FluidTags.WATER);
            // Weight toward the original floor: 0 at the disc edge, 1 at OUTER_RADIUS, and 0.5 at
            // r 457.5.
            final double wild = smooth((r - CITY_RADIUS) / (OUTER_RADIUS - CITY_RADIUS));

            // Target a gently undulating meadow grade that fades back to the original floor outward.
            double meadow = 75.0 + 11.0 * Math.exp(-(r - CITY_RADIUS) / 44.0)
                + 3.0 * Math.sin(x * 0.028 + z * 0.009) + 2.0 * Math.cos(z * 0.03);

            // Within 50 blocks of the disc, the build's own terrain height takes over so the ring
            // meets the build without a step; the blend is 0 at r 325 and 1 at r 375.
            if (r < CITY_RADIUS + 50)
            {
                // Near the disc, start from the build's own terrain height and blend toward the meadow.
                final Slice slice = city.chunk((x - OFFSET_X) >> 4, (z - OFFSET_Z) >> 4);
                // terrainTop works in archive Y, so adding OFFSET_Y converts back to world Y; a
                // column with no terrain block gives archive -61, which is world 64.
                final double local = slice.terrainTop(x - OFFSET_X, z - OFFSET_Z) + OFFSET_Y;
                final double blend = smooth((r - CITY_RADIUS) / 50.0);
                meadow = local + (meadow - local) * blend;
            }
            // Target before road shaping: the meadow grade where wild is 0, and the untouched
            // floor where wild is 1.
            double elevation = meadow + (floor - meadow) * wild;
            final boolean road = dz >= 324.0 && dz < 438.0 && Math.abs(dx) <= roadWidth(dz);
            // Pull the ground around the south road toward the road's descending grade.
            if (dz >= 324.0 && dz < 465.0)
            {
                // influence is 1 on the road itself up to dz 383, and it fades to 0 over 13 blocks
                // to either side and between dz 383 and 465.
                final double influence = (1.0 - smooth((Math.abs(dx) - roadWidth(dz)) / 13.0))
                    * (1.0 - smooth((dz - 383.0) / 82.0));
                // The road grade falls 0.25 per block from 92 at dz 325 to 79.5 at dz 375, then
                // 0.10 per block, reaching 74.5 at dz 425.
                final double grade = 92.0 - (Math.min(dz, 375) - 325) * 0.25 - Math.max(0.0, dz - 375.0) * 0.10;
                elevation += (grade - elevation) * influence;
            }
            final int ground = Math.clamp((int) Math.round(elevation),
                chunk.getMinBuildHeight() + 1, chunk.getMaxBuildHeight() - 1);
            // Nothing changes when the target equals the floor, except on the road, which is still
            // repaved.
            if (ground == floor && !road) continue;

            // flooded keeps water above a wet column that was lowered; a wet column raised to or
            // above its surface gets sand up to two blocks above the surface height and grass
            // higher.
            final boolean flooded = wet && ground < top;
            BlockState surface = original;
            if (wet && !flooded) surface = (ground <= top + 2 ? Blocks.SAND : Blocks.GRASS_BLOCK).defaultBlockState();
            // Raised shore sand or gravel in ocean, beach or river biomes becomes grass.
            if (ground > sea + 3
                && (original.is(Blocks.SAND) || original.is(Blocks.GRAVEL))
                && shoreBiome(chunk.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(floor), QuartPos.fromBlock(z))))
            {
                surface = Blocks.GRASS_BLOCK.defaultBlockState();
            }
            if (road)
            {
                // The position hash mod 13 picks a stable material per column: near the city 8 of
                // 13 values give stone bricks, in the middle stretch 8 of 13 give gravel, and
                // farther out 10 of 13 give dirt path.
                final int rnd = Math.floorMod(Mth.getSeed(x, 0, z), 13);
                surface = (dz < 354.0
                    ? (rnd < 2 ? Blocks.CRACKED_STONE_BRICKS : rnd < 5 ? Blocks.POLISHED_ANDESITE : Blocks.STONE_BRICKS)
                    : dz < 385.0
                        ? (rnd < 5 ? Blocks.STONE_BRICKS : Blocks.GRAVEL)
                        : (rnd < 3 ? Blocks.COARSE_DIRT : Blocks.DIRT_PATH)).defaultBlockState();
            }
            // The three layers under the surface match it for sand, red sand, gravel and stone,
            // and are dirt otherwise.
            final BlockState soil = (surface.is(Blocks.SAND) ? Blocks.SAND
                : surface.is(Blocks.RED_SAND) ? Blocks.RED_SAND
                : surface.is(Blocks.GRAVEL) ? Blocks.GRAVEL
                : surface.is(Blocks.STONE) ? Blocks.STONE : Blocks.DIRT).defaultBlockState();
            // Starts at the lower of the old floor and three below the new ground, so a lowered
            // column still gets its soil layers and a raised one is filled from its old floor.
            final int bottom = Math.max(chunk.getMinBuildHeight(), Math.min(floor, ground - 3));
            // Runs up to the higher of the new ground and the old surface, so terrain removed
            // above the new ground becomes air or water.
            for (int y = bottom; y <= Math.max(ground, top); y++)
            {
                final BlockState state = y > ground ? (flooded ? Blocks.WATER : Blocks.AIR).defaultBlockState()
                    : y == ground ? surface : y >= ground - 3 ? soil : Blocks.STONE.defaultBlockState();
                pos.set(x, y, z);
                // Only states that differ are written.
                if (chunk.getBlockState(pos) != state) chunk.setBlockState(pos, state, false);
            }
        }

        final Holder.Reference<Biome> plains = level.registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS);
        // Replace biomes in the city disc and on raised shore land around it with plains.
        chunk.fillBiomesFromNoise((x, y, z, sampler) ->
        {
            final Holder<Biome> biome = chunk.getNoiseBiome(x, y, z);
            // Biome cells are 4 blocks wide, so +2 samples the block at the cell's centre.
            final int bx = QuartPos.toBlock(x) + 2;
            final int bz = QuartPos.toBlock(z) + 2;
            if (cityColumn(bx, bz)) return plains;
            final int surface = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, bx, bz);
            // Compare the land column itself rather than the coarse biome cell's Y.
            if (QuartPos.toBlock(y) >= sea - 8
                && surface > sea + 3 && nearShoreApron(bx, bz) && shoreBiome(biome)) return plains;
            return biome;
        }, level.getChunkSource().randomState().sampler());
    }

    private static boolean nearShoreApron(final int x, final int z)
    {
        // Same 590 radius as OUTER_RADIUS, boundary excluded.
        final double dx = x - 0.0;
        final double dz = z - 1500.0;
        return dx * dx + dz * dz < 590.0 * 590.0;
    }

    private static boolean shoreBiome(final Holder<Biome> biome)
    {
        // Ocean, beach or river according to the vanilla biome tags.
        return biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_BEACH) || biome.is(BiomeTags.IS_RIVER);
    }

    /** Writes the capital build and its block entities into a chunk of the city disc. */
    public static void generate(final WorldGenLevel level, final ChunkAccess chunk)
    {
        final ChunkPos cp = chunk.getPos();
        // Edge chunks pass the test when any part of them lies within CITY_RADIUS, but only their
        // columns that pass cityColumn are written.
        if (level.getLevel().dimension() != Level.OVERWORLD || !nearCapital(cp, CITY_RADIUS)) return;

        final Archive city = archive(level.getLevel().getServer().getResourceManager());
        PLACING.set(true);
        try
        {
            final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Archive chunk keys touched by this chunk's columns; block entities are looked up
            // only in these.
            final Set<Long> used = new HashSet<>();
            for (int x = cp.getMinBlockX(); x <= cp.getMaxBlockX(); x++)
            for (int z = cp.getMinBlockZ(); z <= cp.getMaxBlockZ(); z++)
            {
                if (!cityColumn(x, z)) continue;
                // World to archive coordinates; because OFFSET_X and OFFSET_Z are not multiples of
                // 16, one world chunk can span up to four archive chunks.
                final int sx = x - OFFSET_X, sz = z - OFFSET_Z;
                final Slice slice = city.chunk(sx >> 4, sz >> 4);
                used.add(ChunkPos.asLong(sx >> 4, sz >> 4));
                final int floor = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
                // Clears up to at least TOP_Y, and higher when existing terrain reaches above it.
                final int top = Math.max(TOP_Y, chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z));

                // Fill below the build with stone topped by three layers of dirt.
                for (int y = Math.max(level.getMinBuildHeight(), Math.min(floor, BASE_Y) - 4); y < BASE_Y; y++)
                {
                    // With floor 70 the fill runs from 60 to 63, with stone at 60 and dirt at 61
                    // to 63; with floor 50 it starts at 46.
                    put(level, pos, x, y, z, y < BASE_Y - 3 ? Blocks.STONE.defaultBlockState() : Blocks.DIRT.defaultBlockState());
                }
                // Archive Y is world Y minus OFFSET_Y; everything above TOP_Y up to top becomes
                // air.
                for (int y = BASE_Y; y <= top; y++)
                    put(level, pos, x, y, z, y <= TOP_Y ? slice.state(sx, y - OFFSET_Y, sz) : Blocks.AIR.defaultBlockState());
            }

            for (final long chunkLong : used)
            {
                // Block entities are filtered to those that land in this world chunk, within the
                // height span and inside the disc, so neighbouring chunks reading the same archive
                // chunk never place the same entity twice.
                for (final CompoundTag original : city.chunk(ChunkPos.getX(chunkLong), ChunkPos.getZ(chunkLong)).entities)
                {
                    final int x = original.getInt("x") + OFFSET_X;
                    final int y = original.getInt("y") + OFFSET_Y;
                    final int z = original.getInt("z") + OFFSET_Z;
                    if (x < cp.getMinBlockX() || x > cp.getMaxBlockX() || z < cp.getMinBlockZ() || z > cp.getMaxBlockZ()
                        || y < BASE_Y || y > TOP_Y || !cityColumn(x, z))
                        continue;
                    // The tag is copied before its coordinates are rewritten, so the cached Slice
                    // keeps archive coordinates.
                    final CompoundTag tag = original.copy();
                    tag.putInt("x", x); tag.putInt("y", y); tag.putInt("z", z);
                    chunk.setBlockEntityNbt(tag);
                }
            }
        }
        finally
        {
            // remove clears the thread's entry, so the flag reads its initial false value again.
            PLACING.remove();
        }
    }

    private static void put(final WorldGenLevel level, final BlockPos.MutableBlockPos p, final int x, final int y, final int z, final BlockState state)
    {
        p.set(x, y, z);
        // Writes are skipped when the state is unchanged; changed states notify clients but not
        // neighbours.
        if (!level.getBlockState(p).equals(state)) level.setBlock(p, state, Block.UPDATE_CLIENTS);
    }

    private static boolean terrain(final BlockState state)
    {
        // Natural ground blocks, plus water, that terrainTop treats as the build's terrain
        // surface.
        return state.is(Blocks.STONE) || state.is(Blocks.ANDESITE) || state.is(Blocks.TUFF)
            || state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.COARSE_DIRT)
            || state.is(Blocks.GRAVEL) || state.is(Blocks.SAND) || state.is(Blocks.WATER);
    }

    /** Compressed per-chunk cache so an edge chunk does not parse the complete structure. */
    private static final class Archive
    {
        /**
         * Raw compressed bytes for every archive chunk, read once at construction.
         */
        final Map<Long, byte[]> compressed = new HashMap<>();
        /**
         * An access-ordered map used as a cache of at most 64 decoded slices, where the first key
         * is the least recently used and is evicted first.
         */
        final LinkedHashMap<Long, Slice> decoded = new LinkedHashMap<>(64, .75F, true);
        Archive(final ResourceManager manager)
        {
            try (DataInputStream in = new DataInputStream(manager.getResourceOrThrow(
                ResourceLocation.parse("ixnetix:royal_capital/city.bin")).open()))
            {
                // The first two integers must match the expected header and version 1.
                if (in.readInt() != 0x42434350 || in.readInt() != 1) throw new IOException("Invalid Royal Capital archive");
                final int count = in.readInt();
                // Exactly 2500 entries are required; each holds chunk x and z, a byte length
                // between 1 and 1 MiB, and then that many compressed bytes, and a repeated x, z
                // pair replaces the earlier entry.
                if (count != 2500) throw new IOException("Incomplete Royal Capital archive: " + count);
                for (int i = 0; i < count; i++)
                {
                    final int x = in.readInt(), z = in.readInt(), length = in.readInt();
                    if (length < 1 || length > 1_048_576) throw new IOException("Invalid capital chunk length");
                    final byte[] data = in.readNBytes(length);
                    // readNBytes returns fewer bytes at the end of the stream, so a short read
                    // means the resource is truncated.
                    if (data.length != length) throw new EOFException();
                    compressed.put(ChunkPos.asLong(x, z), data);
                }
            }
            catch (final IOException exception)
            {
                // Because computeIfAbsent records nothing when its function throws, a failed load
                // is retried on the next archive() call.
                throw new IllegalStateException("Cannot load the Royal Capital build", exception);
            }
        }

        /**
         * Synchronized because an access-ordered map reorders itself on get; a hit returns the
         * cached Slice, and a miss inflates and parses the chunk's NBT.
         */
        synchronized Slice chunk(final int x, final int z)
        {
            final long key = ChunkPos.asLong(x, z);
            Slice found = decoded.get(key);
            if (found != null) return found;
            final byte[] data = compressed.get(key);
            // A key outside the archive's chunks is an error, not air.
            if (data == null) throw new IllegalArgumentException("Outside capital source: " + x + ", " + z);
            try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data))))
            {
                // The zlib-inflated NBT is read under an 8 MiB accounting limit.
                found = new Slice(NbtIo.read(in, NbtAccounter.create(8L * 1024 * 1024)));
                // After each insert, least recently used entries are dropped until 64 remain.
                decoded.put(key, found);
                while (decoded.size() > 64) decoded.remove(decoded.keySet().iterator().next());
                return found;
            }
            catch (final IOException exception)
            {
                throw new IllegalStateException("Cannot decode capital chunk " + x + ", " + z, exception);
            }
        }
    }

    /** Decoded block sections and block entities of one archive chunk. */
    private static final class Slice
    {
        /**
         * Decoded 4096-entry block arrays keyed by section index (archive Y >> 4).
         */
        final Map<Integer, BlockState[]> sections = new HashMap<>();
        final List<CompoundTag> entities = new ArrayList<>();

        Slice(final CompoundTag tag)
        {
            for (final Tag t : tag.getList("sections", 10))
            {
                final CompoundTag s = (CompoundTag) t;
                final int y = s.getByte("Y");
                // Keeps sections -4 to 7, archive Y -64 to 127, which covers BASE_Y to TOP_Y after
                // the offset (-61 to 116).
                if (y < -4 || y > 7) continue;
                final CompoundTag bs = s.getCompound("block_states");
                final ListTag p = bs.getList("palette", 10);
                // Sections without a palette are left out and read as air.
                if (p.isEmpty()) continue;
                final BlockState[] palette = new BlockState[p.size()];
                for (int i = 0; i < p.size(); i++) palette[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), p.getCompound(i));
                final BlockState[] blocks = new BlockState[4096];
                final long[] packed = bs.getLongArray("data");
                // Bits per entry are at least 4, or enough for the largest palette index; a
                // 17-entry palette needs 5 bits, giving 12 entries per long with 4 bits unused.
                final int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(p.size() - 1));
                final int per = 64 / bits;
                final long mask = (1L << bits) - 1;
                for (int i = 0; i < 4096; i++)
                {
                    // Entries do not span longs, and an empty data array makes every block palette
                    // entry 0.
                    final int value = packed.length == 0 ? 0 : (int) ((packed[i / per] >>> ((i % per) * bits)) & mask);
                    blocks[i] = palette[value];
                }
                sections.put(y, blocks);
            }
            // Block entity tags are kept as stored, with archive coordinates.
            for (final Tag t : tag.getList("block_entities", 10)) entities.add((CompoundTag) t);
        }

        BlockState state(final int x, final int y, final int z)
        {
            final BlockState[] s = sections.get(y >> 4);
            // Within a section the index runs Y first, then Z, then X.
            return s == null ? Blocks.AIR.defaultBlockState() : s[(y & 15) * 256 + (z & 15) * 16 + (x & 15)];
        }

        int terrainTop(final int x, final int z)
        {
            // Scans down from the archive equivalent of TOP_Y to that of BASE_Y and returns the
            // first terrain block it finds.
            for (int y = TOP_Y - OFFSET_Y; y >= BASE_Y - OFFSET_Y; y--)
                if (terrain(state(x, y, z))) return y;
            return BASE_Y - OFFSET_Y;
        }
    }
}
