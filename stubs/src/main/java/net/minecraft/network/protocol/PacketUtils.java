// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network.protocol;

import net.minecraft.server.level.ServerLevel;

public class PacketUtils {
    /** The stand-in runs the server on one thread, so a packet is always handled in place. */
    public static void ensureRunningOnSameThread(Packet<?> packet, Object listener, ServerLevel level) {
    }
}
