/*
 * A worldgen feature that attaches small clusters of red crystals to exposed stone faces below the
 * surface within one chunk. It fires in 1 of 16 chunks normally. In the volcano trial biome, or in
 * chunks the volcano handler selects, it fires in 1 of 2 and tries three clusters. Placement stops
 * after six crystals.
 */
package net.ixnetix.worldgen;

import net.ixnetix.init.CloverCrystalBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class CloverRedCrystalFeature extends Feature<NoneFeatureConfiguration> {
    public CloverRedCrystalFeature() { super(NoneFeatureConfiguration.CODEC); }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        // Masking with ~15 gives the chunk's minimum corner, for example 37 becomes 32 and -5
        // becomes -16.
        int x0 = context.origin().getX() & ~15;
        int z0 = context.origin().getZ() & ~15;
        // The biome is sampled once, at the chunk centre at y 64.
        boolean volcano = level.getBiome(new BlockPos(x0 + 8, 64, z0 + 8)).is(ResourceKey.create(Registries.BIOME,
                ResourceLocation.parse("ixnetix:yultim_volcano_trial")));
        volcano |= CloverYultimVolcanoServerHandler.shouldGenerateChunk(level, new ChunkPos(context.origin()));
        if (random.nextInt(volcano ? 2 : 16) != 0) return false;
        int placed = 0;
        for (int cluster = 0; cluster < (volcano ? 3 : 1); ++cluster) {
            // Columns run from x0+1 to x0+14, keeping the scan off the chunk edges.
            int x = x0 + 1 + random.nextInt(14);
            int z = z0 + 1 + random.nextInt(14);
            // The scan runs from two above the build floor to three below the ocean-floor
            // heightmap, so spots stay under the surface.
            int floor = Math.min(level.getMaxBuildHeight() - 2, level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 3);
            int minimum = level.getMinBuildHeight() + 2;
            BlockPos candidate = null;
            Direction attachment = null;
            int roof = 0;
            for (int y = minimum; y < floor; ++y) {
                BlockPos pos = new BlockPos(x, y, z);
                if (!level.isEmptyBlock(pos)) continue;
                for (Direction direction : Direction.values()) {
                    // The crystal faces the given direction, so its support is the block behind
                    // it, and that block's face pointing back toward the crystal must be sturdy.
                    BlockPos support = pos.relative(direction.getOpposite());
                    BlockState state = level.getBlockState(support);
                    if (!state.is(BlockTags.BASE_STONE_OVERWORLD) && !state.is(Blocks.BLACKSTONE) &&
                            !state.is(Blocks.BASALT) && !state.is(Blocks.SMOOTH_BASALT) && !state.is(Blocks.MAGMA_BLOCK)
                            || !state.isFaceSturdy(level, support, direction)) continue;
                    // Counts each valid (position, direction) pair. A spot with two supporting
                    // faces therefore counts twice.
                    roof++;
                    // Reservoir sampling: each valid spot has an equal chance of being chosen
                    if (random.nextInt(roof) == 0) {
                        candidate = pos;
                        attachment = direction;
                    }
                }
            }
            if (candidate == null) continue;
            int crystals = 1 + random.nextInt(3);
            for (int i = 0; i < crystals; ++i) {
                // Extra crystals land within ±2 on x and z and ±1 on y, but keep the first spot's
                // attachment direction. canSurvive then rejects any crystal with no support in
                // that direction.
                BlockPos first = i == 0 ? candidate : candidate.offset(random.nextInt(5) - 2, random.nextInt(3) - 1, random.nextInt(5) - 2);
                // Keeps every write inside the chunk that the feature was called for.
                if (first.getX() < x0 || first.getX() > x0 + 15 || first.getZ() < z0 || first.getZ() > z0 + 15 || !level.isEmptyBlock(first)) continue;
                int tier = random.nextInt(100);
                // Gives 72% small, 23% medium and 5% large.
                Block block = (tier < 72 ? CloverCrystalBlocks.RED_SMALL :
                        tier < 95 ? CloverCrystalBlocks.RED_MEDIUM : CloverCrystalBlocks.RED_LARGE).get();
                BlockState state = block.defaultBlockState().setValue(AmethystClusterBlock.FACING, attachment);
                if (state.canSurvive(level, first)) {
                    // Flag 2 sends the change to clients without triggering neighbour updates.
                    level.setBlock(first, state, 2);
                    if (++placed >= 6) return true;
                }
            }
        }
        // Reports success if at least one crystal was placed across all clusters.
        return placed > 0;
    }
}
