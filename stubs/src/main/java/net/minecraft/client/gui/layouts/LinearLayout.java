// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.layouts;

/** Children one after another, across or down, with a gap between them. */
public class LinearLayout extends AbstractLayout {
    private final Orientation orientation;
    private int spacing;

    public LinearLayout(int width, int height, Orientation orientation) {
        super(0, 0, width, height);
        this.orientation = orientation;
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        arrangeElements();
        return this;
    }

    public <T extends LayoutElement> T addChild(T child) {
        children.add(child);
        arrangeElements();
        return child;
    }

    @Override
    public void arrangeElements() {
        int at = 0;
        int across = 0;
        for (LayoutElement child : children) {
            if (orientation == Orientation.HORIZONTAL) {
                child.setPosition(getX() + at, getY());
                at += child.getWidth() + spacing;
                across = Math.max(across, child.getHeight());
            } else {
                child.setPosition(getX(), getY() + at);
                at += child.getHeight() + spacing;
                across = Math.max(across, child.getWidth());
            }
        }
        int length = Math.max(0, at - (children.isEmpty() ? 0 : spacing));
        if (orientation == Orientation.HORIZONTAL) {
            width = Math.max(width, length);
            height = Math.max(height, across);
        } else {
            height = Math.max(height, length);
            width = Math.max(width, across);
        }
    }

    public enum Orientation {
        HORIZONTAL, VERTICAL;
    }
}
