package net.ixnetix.worldgen;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Places the Yultim volcanic field one chunk at a time. The shape (main volcano, vents, caves and
 * hot springs) belongs to CloverYultimVolcanoServerHandler; this feature only hands it each chunk
 * that lies inside the field boundary.
 */
public final class CloverYultimVolcanoFeature extends Feature<NoneFeatureConfiguration> {
    public CloverYultimVolcanoFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        ChunkPos chunk = new ChunkPos(context.origin());
        // Chunks wholly outside the boundary, or any chunk while the field is unavailable, are
        // left as they are.
        if (!CloverYultimVolcanoServerHandler.shouldGenerateChunk(level, chunk)) return false;
        CloverYultimVolcanoServerHandler.generateChunk(level, chunk);
        return true;
    }
}
