// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** One end of a connection; in the stand-in client and server share the process, so every connection is the local one. */
public class Connection {
    /** Closes the local connection (the reason is not shown: the console has no disconnect screen). */
    public void disconnect(Component reason) { NetworkRegistry.disconnect(); }
}
