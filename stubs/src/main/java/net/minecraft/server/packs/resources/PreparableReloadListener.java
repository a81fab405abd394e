// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Something rebuilt when resources are (re)loaded. */
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(ResourceManager manager, Executor backgroundExecutor, Executor gameExecutor);

    default String getName() { return getClass().getSimpleName(); }
}
