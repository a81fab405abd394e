// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server.network;

import java.util.Optional;

/** A text with an optional filtered copy (chat filtering is off here). */
public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) { return new Filterable<>(value, Optional.empty()); }

    public T get(boolean filteredWanted) { return filteredWanted ? filtered.orElse(raw) : raw; }
}
