// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.biome;

/** The host's noise-driven biome source; mixins name it, but no terrain noise runs here. */
public abstract class MultiNoiseBiomeSource extends BiomeSource {
}
