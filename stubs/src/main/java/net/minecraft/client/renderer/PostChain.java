// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.google.gson.JsonSyntaxException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A post-processing chain: its size and uniforms are kept; processing draws nothing. */
public class PostChain implements AutoCloseable {
    private final ResourceLocation location;
    private final RenderTarget screenTarget;
    private final Map<String, Float> uniforms = new HashMap<>();
    private int width;
    private int height;
    private boolean closed;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screenTarget, ResourceLocation location) throws IOException, JsonSyntaxException {
        this.location = location;
        this.screenTarget = screenTarget;
        this.width = screenTarget.width;
        this.height = screenTarget.height;
    }

    public String getName() { return location.toString(); }
    public void setUniform(String name, float value) { uniforms.put(name, value); }
    public void resize(int width, int height) { this.width = width; this.height = height; }
    public void process(float partialTick) {}

    @Override
    public void close() { closed = true; }
}
