/*
 * Passes each biome a chunk returns from getNoiseBiome through CloverYultimBiomeOverrides.correct,
 * the same correction applied to freshly sampled biomes in MultiNoiseBiomeSourceYultimMixin.
 */
package net.ixnetix.mixin;

import net.ixnetix.worldgen.CloverYultimBiomeOverrides;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkAccess.class)
public abstract class ChunkAccessYultimBiomeMixin {
	@Inject(method = "getNoiseBiome", at = @At("RETURN"), cancellable = true)
	private void ixnetix$correctStoredYultim(int x, int y, int z, CallbackInfoReturnable<Holder<Biome>> cir) {
		// Runs after the vanilla lookup has finished; y is not passed on, so the result depends
		// only on x, z and the found biome.
		cir.setReturnValue(CloverYultimBiomeOverrides.correct(x, z, cir.getReturnValue()));
	}
}
