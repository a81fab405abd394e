// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;

/** Where a pack came from, and how its description is decorated. */
public interface PackSource {
    PackSource DEFAULT = name -> name;
    PackSource BUILT_IN = name -> name;
    PackSource FEATURE = name -> name;
    PackSource WORLD = name -> name;
    PackSource SERVER = name -> name;

    Component decorate(Component name);
}
