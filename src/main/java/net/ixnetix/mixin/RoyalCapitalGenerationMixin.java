/*
 * Hooks the tail of ChunkGenerator.applyBiomeDecoration, so vanilla decoration of the chunk has
 * already finished. Three generators then run on that chunk in a fixed order: the capital, the
 * demon skull, then the Gravito rock.
 */
package net.ixnetix.mixin;

import net.ixnetix.dungeon.GravitoRock;
import net.ixnetix.worldgen.CloverDemonSkull;
import net.ixnetix.worldgen.CloverRoyalCapital;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Generates the royal capital, the demon skull and the Gravito rock
 * after biome decoration of each chunk.
 */
@Mixin(ChunkGenerator.class)
public abstract class RoyalCapitalGenerationMixin {
    @Inject(method = "applyBiomeDecoration", at = @At("TAIL"))
    private void ixnetix$capital(WorldGenLevel level, ChunkAccess chunk,
                                     StructureManager structures, CallbackInfo ci) {
        // The capital receives the WorldGenLevel region itself. The two calls below receive the
        // underlying ServerLevel through getLevel().
        CloverRoyalCapital.generate(level, chunk);
        // The same generator also runs from the surface step with true. The flag separates that
        // earlier terrain pass from this decoration pass.
        CloverDemonSkull.generate(level.getLevel(), chunk, false);
        GravitoRock.generate(level.getLevel(), chunk);
    }
}
