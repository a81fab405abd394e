// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.border.WorldBorder;

public interface ServerLevelData {
    BlockPos getSpawnPos();
    float getSpawnAngle();
    WorldBorder.Settings getWorldBorder();
}
