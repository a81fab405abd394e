// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;

/** A layout: its children in order, moved with it. */
public abstract class AbstractLayout implements LayoutElement {
    protected final List<LayoutElement> children = new ArrayList<>();
    private int x;
    private int y;
    protected int width;
    protected int height;

    protected AbstractLayout(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Places the children again from this layout's position. */
    public abstract void arrangeElements();

    @Override public void setX(int x) { this.x = x; arrangeElements(); }
    @Override public void setY(int y) { this.y = y; arrangeElements(); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        for (LayoutElement child : children) child.visitWidgets(visitor);
    }
}
