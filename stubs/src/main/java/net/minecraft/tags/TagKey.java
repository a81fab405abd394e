// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    @Override public boolean equals(Object o) {
        return o instanceof TagKey<?> t && registry.location().equals(t.registry.location()) && location.equals(t.location);
    }

    @Override public int hashCode() { return registry.location().hashCode() * 31 + location.hashCode(); }
    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
