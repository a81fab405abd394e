/*
 * Post-processes sampled biomes so the Yultim biome appears only inside the volcano boundary.
 * setCenter must be called before correct changes anything, and setAvailable can turn forcing off.
 * While forcing is off, stray Yultim samples are still replaced with plains.
 */
package net.ixnetix.worldgen;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * Forces the Yultim biome inside the volcano field boundary and replaces stray Yultim
 * samples outside it with plains.
 */
public final class CloverYultimBiomeOverrides {
    private static final ResourceKey<Biome> YULTIM = ResourceKey.create(Registries.BIOME,
            ResourceLocation.fromNamespaceAndPath("ixnetix", "yultim_volcano_trial"));
    /**
     * The fields are volatile so values written by setCenter and setAvailable are visible to
     * whichever thread calls correct.
     */
    private static volatile boolean configured;
    private static volatile boolean available = true;
    private static volatile int centerX;
    private static volatile int centerZ;
    public static void setAvailable(boolean value) { available = value; }

    private CloverYultimBiomeOverrides() {}

    public static void setCenter(int x, int z) {
        centerX = x;
        centerZ = z;
        // configured is written last, so a reader that sees true also sees the new centre.
        configured = true;
    }

    public static Holder<Biome> correct(int quartX, int quartZ, Holder<Biome> sampled) {
        if (!configured || sampled == null) return sampled;
        HolderLookup.RegistryLookup<Biome> biomes = sampled.unwrapLookup();
        if (biomes == null) return sampled;

        // Converts quart coordinates to block coordinates and adds 2, testing the middle of the
        // 4-block cell. For example, quartX 10 gives X 42.
        double x = QuartPos.toBlock(quartX) + 2.0D;
        double z = QuartPos.toBlock(quartZ) + 2.0D;
        double dx = x - centerX;
        double dz = z - centerZ;
        double boundary = CloverYultimBiomeSource.boundaryRadius(x, z, centerX, centerZ);

        // If the registry lacks the Yultim key, the sampled biome is kept unchanged.
        if (available && dx * dx + dz * dz <= boundary * boundary)
            return biomes.get(YULTIM).map(holder -> (Holder<Biome>) holder).orElse(sampled);

        if (sampled.is(YULTIM))
            return biomes.get(Biomes.PLAINS).map(holder -> (Holder<Biome>) holder).orElse(sampled);
        return sampled;
    }
}
