// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The game menu opened by Escape in game. */
public class PauseScreen extends Screen {

    public PauseScreen(boolean showPauseMenu) {
        super(showPauseMenu ? Component.translatable("menu.game") : Component.translatable("menu.paused"));
    }
}
