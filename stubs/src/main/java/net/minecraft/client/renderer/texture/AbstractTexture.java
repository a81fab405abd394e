// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.renderer.texture;

/** A texture: an id of its own; binding and uploading do nothing (there is no GL context). */
public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    private final int id;

    protected AbstractTexture() {
        synchronized (AbstractTexture.class) { id = nextId++; }
    }

    public int getId() { return id; }
    public void bind() {}

    @Override
    public void close() {}
}
