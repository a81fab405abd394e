// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;

/** A setup event; work handed to enqueueWork runs on the main thread, here at once. */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final ModContainer container;

    protected ParallelDispatchEvent(ModContainer container) { this.container = container; }

    public ModContainer getContainer() { return container; }

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        try {
            work.run();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

}
