// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A scrolling list of entries that hold widgets of their own. */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() { return children; }

    protected void clearEntries() { children.clear(); }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The public list passes a click only to the entry under the mouse and then focuses it.
        // This stub offers the click to each entry in turn, ignores position and sets no focus.
        for (E entry : List.copyOf(children)) if (entry.mouseClicked(mouseX, mouseY, button)) return true;
        return false;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private boolean focused;

        @Override public void setFocused(boolean focused) { this.focused = focused; }
        @Override public boolean isFocused() { return focused; }
    }
}
