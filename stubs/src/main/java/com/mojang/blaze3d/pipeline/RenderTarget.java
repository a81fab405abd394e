// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.blaze3d.pipeline;

/** A frame buffer: its size and ids are kept; binding and copying draw nothing. */
public abstract class RenderTarget {
    private static int nextId = 1;
    public int width;
    public int height;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;

    public RenderTarget(boolean useDepth) { this.useDepth = useDepth; }

    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        synchronized (RenderTarget.class) {
            frameBufferId = nextId++;
            colorTextureId = nextId++;
            if (useDepth) depthBufferId = nextId++;
        }
    }

    public void destroyBuffers() {
        frameBufferId = colorTextureId = depthBufferId = -1;
    }

    public void copyDepthFrom(RenderTarget other) {}
    public void bindWrite(boolean setViewport) {}
    public int getColorTextureId() { return colorTextureId; }
    public int getDepthTextureId() { return depthBufferId; }
}
