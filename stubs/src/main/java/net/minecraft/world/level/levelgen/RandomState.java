// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The generator's noise state; there is no terrain noise here. */
public class RandomState {
    private final Climate.Sampler sampler = Climate.empty();

    public Climate.Sampler sampler() { return sampler; }
}
