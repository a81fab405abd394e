// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;

/** One advancement on a tab, with its progress. */
public class AdvancementWidget {
    private final AdvancementTab tab;
    private final AdvancementNode node;
    private final DisplayInfo display;
    private AdvancementProgress progress;

    public AdvancementWidget(AdvancementTab tab, Minecraft minecraft, AdvancementNode node, DisplayInfo display) {
        this.tab = tab;
        this.node = node;
        this.display = display;
    }

    public void setProgress(AdvancementProgress progress) { this.progress = progress; }
}
