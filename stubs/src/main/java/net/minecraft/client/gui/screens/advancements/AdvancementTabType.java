// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.screens.advancements;

public enum AdvancementTabType {
    ABOVE, BELOW, LEFT, RIGHT;
}
