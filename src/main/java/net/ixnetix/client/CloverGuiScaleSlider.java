/*
 * A 140×20 slider that maps its 0–1 value onto 50–150 percent, relabels itself as it moves and
 * passes the percent to the save callback.
 */
package net.ixnetix.client;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/** Slider for a GUI scale percentage between 50% and 150%. */
public final class CloverGuiScaleSlider extends AbstractSliderButton {
    private final IntConsumer save;

    public CloverGuiScaleSlider(int x, int y, int percent, IntConsumer save) {
        // Converts the percent to slider position; for example, 100 gives (100-50)/100 = 0.5.
        super(x, y, 140, 20, Component.empty(), (percent - 50) / 100.0);
        this.save = save;
        updateMessage();
    }

    @Override protected void updateMessage() {
        // The inverse mapping, so a value of 0.5 gives 50 + 50 = 100%.
        int percent = 50 + (int) Math.round(value * 100.0);
        setMessage(Component.literal("GUI scale: " + percent + "%"));
    }

    @Override protected void applyValue() {
        save.accept(50 + (int) Math.round(value * 100.0));
    }
}
