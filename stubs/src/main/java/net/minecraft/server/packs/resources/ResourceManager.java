// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server.packs.resources;

import java.util.Set;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();
}
