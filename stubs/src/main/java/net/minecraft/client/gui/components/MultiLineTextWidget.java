// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A text label wrapped to a maximum width; its size follows the wrapped lines. */
public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth = Integer.MAX_VALUE;

    public MultiLineTextWidget(Component message, Font font) {
        this(0, 0, message, font);
    }

    public MultiLineTextWidget(int x, int y, Component message, Font font) {
        super(x, y, 0, 0, message);
        this.font = font;
        this.active = false;
        updateSize();
    }

    public MultiLineTextWidget setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        updateSize();
        return this;
    }

    @Override
    public void setMessage(Component message) {
        super.setMessage(message);
        if (font != null) updateSize();
    }

    private void updateSize() {
        int lines = 0;
        int widest = 0;
        for (var line : font.split(getMessage(), maxWidth)) {
            lines++;
            widest = Math.max(widest, font.width(line));
        }
        setSize(widest, lines * font.lineHeight);
    }
}
