// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry entry known by its id; it resolves once the registry holds that id. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) { this.key = Objects.requireNonNull(key); }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return create(ResourceKey.create(registryKey, id));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

    private Holder<R> bind(boolean required) {
        if (holder == null) {
            // A registry that is missing under the key is made empty here (see
            // NeoForgeRegistries.registry), so get() fails only as an unbound value, whereas
            // NeoForge throws because the registry itself is missing.
            Registry<R> registry = NeoForgeRegistries.registry(ResourceKey.createRegistryKey(key.registry()));
            Optional<Holder.Reference<R>> found = registry.getHolder(key.location());
            if (found.isPresent()) holder = found.get();
            else if (required) throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override public T get() { return (T) bind(true).value(); }
    @Override public T value() { return get(); }
    @Override public boolean isBound() { return bind(false) != null; }
    public ResourceLocation getId() { return key.location(); }
    @Override public ResourceKey<R> getKey() { return key; }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
    @Override public Stream<TagKey<R>> tags() { return isBound() ? holder.tags() : Stream.empty(); }
    @Override public Kind kind() { return Kind.REFERENCE; }

    @Override public boolean equals(Object o) { return o instanceof DeferredHolder<?, ?> h && h.key == key; }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
