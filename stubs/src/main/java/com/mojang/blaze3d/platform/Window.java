// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.blaze3d.platform;

/** The window's size in pixels and its GUI scale; there is no real window (its handle is 0). */
public class Window {
    private int width;
    private int height;
    private double guiScale = 1.0D;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(1.0D);
    }

    public long getWindow() { return 0L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return guiScaledWidth; }
    public int getGuiScaledHeight() { return guiScaledHeight; }

    /** The largest scale up to the wanted one (0 = as large as fits) that keeps 320 x 240 GUI pixels. */
    public int calculateScale(int wanted, boolean forceUnicode) {
        int scale = 1;
        while (scale != wanted && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    public void setGuiScale(double scale) {
        guiScale = scale;
        int w = (int) (width / scale);
        int h = (int) (height / scale);
        guiScaledWidth = width / scale > w ? w + 1 : w;
        guiScaledHeight = height / scale > h ? h + 1 : h;
    }
}
