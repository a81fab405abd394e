// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** Client and server share the process, as in single player. */
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;
}
