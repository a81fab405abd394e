// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

/**
 * The game's size, get, contains and isBound queries are absent; only contents, streaming,
 * iteration and unwrapKey remain.
 */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() { return contents().stream(); }
    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;
        Direct(List<Holder<T>> contents) { this.contents = contents; }
        @Override public List<Holder<T>> contents() { return contents; }
        @Override public String toString() { return "DirectSet" + contents; }
    }

    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents = new ArrayList<>();
        public Named(TagKey<T> key) { this.key = key; }
        public TagKey<T> key() { return key; }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public List<Holder<T>> contents() { return java.util.Collections.unmodifiableList(contents); }
        /**
         * This adds one holder and skips duplicates; the game binds a tag by replacing the whole
         * list.
         */
        void add(Holder<T> holder) { if (!contents.contains(holder)) contents.add(holder); }
        @Override public String toString() { return "NamedSet(" + key + ")" + contents; }
    }
}
