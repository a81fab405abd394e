// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    ServerLevelData overworldData();
    WorldOptions worldGenOptions();
    GameRules getGameRules();
    Difficulty getDifficulty();
}
