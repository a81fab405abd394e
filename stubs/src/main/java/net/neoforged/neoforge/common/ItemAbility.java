// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An action a tool may perform (sweeping, digging, ...), one instance per name. */
public final class ItemAbility {
    private static final Map<String, ItemAbility> BY_NAME = new ConcurrentHashMap<>();

    private final String name;

    private ItemAbility(String name) { this.name = name; }

    public static ItemAbility get(String name) { return BY_NAME.computeIfAbsent(name, ItemAbility::new); }

    public String name() { return name; }

    @Override
    public String toString() { return "ItemAbility[" + name + "]"; }
}
