/*
 * Hooks the return of the static ChunkStatusTasks.generateSurface. The capital landscape and the
 * demon skull's terrain pass are applied to the same chunk and level that the surface step worked
 * on. The decoration-stage mixin calls the skull generator again later with false, so each chunk
 * gets both passes.
 */
package net.ixnetix.mixin;

import java.util.concurrent.CompletableFuture;

import net.ixnetix.worldgen.CloverDemonSkull;
import net.ixnetix.worldgen.CloverRoyalCapital;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the capital landscape and the demon skull terrain once the
 * surface step of a chunk has been set up.
 */
@Mixin(ChunkStatusTasks.class)
public abstract class RoyalCapitalSurfaceMixin {
    @Inject(method = "generateSurface", at = @At("RETURN"))
    private static void ixnetix$landscape(WorldGenContext context, ChunkStep step,
                                              StaticCache2D<GenerationChunkHolder> cache,
                                              ChunkAccess chunk,
                                              CallbackInfoReturnable<CompletableFuture<ChunkAccess>> ci) {
        // The landscape runs before the skull terrain, so where the two touch the same blocks, the
        // skull writes last.
        CloverRoyalCapital.landscape(context.level(), chunk);
        CloverDemonSkull.generate(context.level(), chunk, true);
    }
}
