// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new Global(null);

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    default Stream<Registry<?>> registries() { return Stream.empty(); }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /** The registries of the given root; a data registry that is not there (structures, biomes, damage types...) is made empty on first use. */
    @SuppressWarnings("unchecked")
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        return new Global((Registry<Registry<?>>) root);
    }

    interface Frozen extends RegistryAccess {
    }

    final class Global implements Frozen {
        private final Registry<Registry<?>> root;

        Global(Registry<Registry<?>> root) { this.root = root; }

        private Registry<Registry<?>> root() {
            return root != null ? root : net.minecraft.core.registries.BuiltInRegistries.REGISTRY;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public synchronized <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<Registry<?>> r = root();
            Registry<?> found = r.get(key.location());
            if (found == null) {
                found = new MappedRegistry(key);
                Registry.register(r, key.location(), found);
            }
            return Optional.of((Registry<E>) found);
        }

        @Override public Stream<Registry<?>> registries() { return root().stream(); }
    }
}
