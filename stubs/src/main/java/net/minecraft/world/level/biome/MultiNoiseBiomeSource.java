// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

/**
 * The host's noise-driven biome source, from its list of biomes. No terrain noise runs here, so every place samples
 * to the first biome of the list.
 */
public abstract class MultiNoiseBiomeSource extends BiomeSource {
    private final List<Holder<Biome>> biomes;

    protected MultiNoiseBiomeSource(List<Holder<Biome>> biomes) {
        this.biomes = List.copyOf(biomes);
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return biomes.stream();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return biomes.get(0);
    }
}
