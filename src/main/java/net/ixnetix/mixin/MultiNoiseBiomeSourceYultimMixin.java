/*
 * Adjusts MultiNoiseBiomeSource in two ways: for non-Nether sources collectPossibleBiomes gains
 * the ixnetix:yultim_volcano_trial biome, and each sampled biome goes through
 * CloverYultimBiomeOverrides.correct.
 */
package net.ixnetix.mixin;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.ixnetix.worldgen.CloverYultimBiomeOverrides;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiNoiseBiomeSource.class)
public final class MultiNoiseBiomeSourceYultimMixin {
	@Inject(method = "collectPossibleBiomes", at = @At("RETURN"), cancellable = true)
	private void ixnetix$includeVolcanoFeatures(CallbackInfoReturnable<Stream<Holder<Biome>>> output) {
		// toList drains the returned stream, so every path below must hand back a new stream built
		// from this list.
		List<Holder<Biome>> possibilities = output.getReturnValue().toList();
		// A source that can produce nether_wastes is treated as the Nether and gets its list back
		// unchanged.
		if (possibilities.stream().anyMatch(biome -> biome.is(Biomes.NETHER_WASTES))) {
			output.setReturnValue(possibilities.stream());
			return;
		}
		ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("ixnetix", "yultim_volcano_trial"));
		// The biome is already listed, so nothing is added and no duplicate appears.
		if (possibilities.stream().anyMatch(biome -> biome.is(key))) {
			output.setReturnValue(possibilities.stream());
			return;
		}
		for (Holder<Biome> biome : possibilities) {
			// The registry lookup comes from the first holder that carries one; holders whose
			// lookup is null are skipped.
			HolderLookup.RegistryLookup<Biome> lookup = biome.unwrapLookup();
			if (lookup == null) continue;
			Optional<Holder.Reference<Biome>> volcano = lookup.get(key);
			if (volcano.isPresent()) {
				// The volcano is appended once, after the original entries; if no holder's lookup
				// knows the key, the original list is returned unchanged at the end.
				output.setReturnValue(Stream.concat(possibilities.stream(), Stream.of(volcano.get())));
				return;
			}
		}
		output.setReturnValue(possibilities.stream());
	}

	@Inject(method = "getNoiseBiome", at = @At("RETURN"), cancellable = true)
	private void ixnetix$removeGlobalYultim(int x, int y, int z, Climate.Sampler climate, CallbackInfoReturnable<Holder<Biome>> cir) {
		// Applies to freshly sampled biomes the correction ChunkAccessYultimBiomeMixin applies to
		// stored ones; y and the climate sampler are not passed on.
		cir.setReturnValue(CloverYultimBiomeOverrides.correct(x, z, cir.getReturnValue()));
	}
}
