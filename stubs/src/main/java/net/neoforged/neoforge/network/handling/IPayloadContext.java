// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The server side's ServerPlayer for a server-bound payload, the client's LocalPlayer for a client-bound one. */
    Player player();

    PacketFlow flow();

    /** Runs the work on the main thread (here at once); the future fails if the work throws. */
    CompletableFuture<Void> enqueueWork(Runnable work);

    Connection connection();
}
