// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.storage;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.WorldOptions;

/** The world's own settings: options, rules, difficulty, spawn, and the overworld's border. */
public class PrimaryLevelData implements WorldData, ServerLevelData {
    private final WorldOptions options;
    private final GameRules gameRules = new GameRules();
    private final Supplier<WorldBorder> border;
    private Difficulty difficulty = Difficulty.NORMAL;
    private BlockPos spawnPos = new BlockPos(0, 64, 0);
    private float spawnAngle;

    public PrimaryLevelData(String levelName, WorldOptions options, Supplier<WorldBorder> border) {
        this.options = options;
        this.border = border;
    }

    @Override public ServerLevelData overworldData() { return this; }
    @Override public WorldOptions worldGenOptions() { return options; }
    @Override public GameRules getGameRules() { return gameRules; }
    @Override public Difficulty getDifficulty() { return difficulty; }
    @Override public BlockPos getSpawnPos() { return spawnPos; }
    @Override public float getSpawnAngle() { return spawnAngle; }

    @Override public WorldBorder.Settings getWorldBorder() { return border.get().createSettings(); }
}
