// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A tab of a tabbed screen: its title and its widgets. */
public interface Tab {
    Component getTabTitle();
    void visitChildren(Consumer<AbstractWidget> visitor);
}
