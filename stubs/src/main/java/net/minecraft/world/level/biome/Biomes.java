// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes");
    public static final ResourceKey<Biome> THE_END = key("the_end");

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
    }

    /** The registered holder of a host biome, entered in the biome registry on first use. */
    public static synchronized Holder<Biome> holder(ResourceKey<Biome> key) {
        Registry<Biome> registry = RegistryAccess.EMPTY.registryOrThrow(Registries.BIOME);
        if (!registry.containsKey(key)) Registry.register(registry, key, key == NETHER_WASTES ? new Biome(false, 2.0F, 0.0F)
                : key == THE_END ? new Biome(false, 0.5F, 0.5F) : new Biome(true, 0.8F, 0.4F));
        return registry.getHolderOrThrow(key);
    }
}
