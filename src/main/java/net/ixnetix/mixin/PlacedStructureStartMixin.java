/*
 * Wraps the placement of each structure piece within a chunk. Before placing,
 * CloverStructureSpacing.reserve must accept the start in the server level, or the placement for
 * that chunk is cancelled. After placement, the start is scheduled with CloverPlacedStructures
 * when the level is a ServerLevel. Both hooks run on every placeInChunk call, so for a structure
 * that spans several chunks they are asked once per chunk.
 */
package net.ixnetix.mixin;

import net.ixnetix.worldgen.CloverPlacedStructures;
import net.ixnetix.worldgen.CloverStructureSpacing;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels structure placement when its spacing reservation fails and schedules follow-up work after placement. */
@Mixin(StructureStart.class)
public abstract class PlacedStructureStartMixin {
    @Inject(method = "placeInChunk", at = @At("HEAD"), cancellable = true)
    private void reserve(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk, CallbackInfo ci) {
        // level.getLevel() gives the server level even when placement goes through a generation
        // region, so reservations are kept per real level.
        if (!CloverStructureSpacing.reserve(level.getLevel(), (StructureStart)(Object)this)) ci.cancel();
    }

    @Inject(method = "placeInChunk", at = @At("RETURN"))
    private void finish(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk, CallbackInfo ci) {
        // The instanceof check skips scheduling when the WorldGenLevel is not itself a
        // ServerLevel, such as a region used during chunk generation.
        if (level instanceof ServerLevel server) CloverPlacedStructures.schedule(server, (StructureStart)(Object)this);
    }
}
