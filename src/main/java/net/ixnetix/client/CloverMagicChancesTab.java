/*
 * Adds a world-creation tab with one button that opens the chances editor on the game rules being
 * set up. Closing returns to the world creation screen, and saving writes the weights and locks
 * straight back into that same GameRules object through CloverMagicChances.save.
 */
package net.ixnetix.client;

import net.ixnetix.init.CloverMagicChances;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.tabs.GridLayoutTab;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public final class CloverMagicChancesTab extends GridLayoutTab {
    public CloverMagicChancesTab(CreateWorldScreen parent) {
        super(Component.literal("Magic Chances"));
        GridLayout.RowHelper rows = layout.rowSpacing(8).createRowHelper(1);
        rows.addChild(Button.builder(Component.literal("Edit awakening chances"), button -> {
            // Rules are read when the button is pressed, so the editor sees the world screen's
            // current rule state.
            GameRules rules = parent.getUiState().getGameRules();
            Minecraft.getInstance().setScreen(new CloverMagicChancesScreen(parent,
                    CloverMagicChances.settings(rules), CloverMagicChances.locks(rules),
                    (weights, locks) -> CloverMagicChances.save(rules, weights, locks, null)));
        }).width(220).build());
        rows.addChild(new MultiLineTextWidget(Component.literal(
                "Change these later with /ixnetix magicchances."), Minecraft.getInstance().font)
                .setMaxWidth(220));
    }
}
