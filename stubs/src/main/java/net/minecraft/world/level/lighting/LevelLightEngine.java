// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

/** There is no light engine: light is read from block state and sky exposure. */
public class LevelLightEngine {
    public void checkBlock(BlockPos pos) {
    }
}
