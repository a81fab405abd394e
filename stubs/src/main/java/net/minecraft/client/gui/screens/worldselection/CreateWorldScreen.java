// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

/** The world creation screen: the settings of the world to be made. */
public class CreateWorldScreen extends Screen {
    private final Screen lastScreen;
    private final WorldCreationUiState uiState;

    public CreateWorldScreen(Screen lastScreen, GameRules gameRules) {
        super(Component.translatable("selectWorld.create"));
        this.lastScreen = lastScreen;
        this.uiState = new WorldCreationUiState(gameRules);
    }

    public WorldCreationUiState getUiState() { return uiState; }

    @Override
    public void onClose() { minecraft.setScreen(lastScreen); }
}
