// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.world.level.GameRules;

/** The pending world's settings. */
public class WorldCreationUiState {
    private GameRules gameRules;

    public WorldCreationUiState(GameRules gameRules) { this.gameRules = gameRules; }

    public GameRules getGameRules() { return gameRules; }
}
