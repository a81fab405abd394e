// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A shader program by name: no GL program is made; uniforms and samplers set on it are kept. */
public class ShaderInstance implements AutoCloseable {
    private static int nextId = 1;
    private final String name;
    private final int id;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();
    public final Uniform COLOR_MODULATOR;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this(location.toString(), format);
    }

    ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        synchronized (ShaderInstance.class) { this.id = nextId++; }
        this.COLOR_MODULATOR = getUniform("ColorModulator");
    }

    public String getName() { return name; }
    public int getId() { return id; }

    /** The uniform of that name, made on first use (the program is not read). */
    public Uniform getUniform(String name) { return uniforms.computeIfAbsent(name, Uniform::new); }
    public Uniform safeGetUniform(String name) { return getUniform(name); }
    public void setSampler(String name, Object texture) { samplers.put(name, texture); }
    public void apply() {}
    public void clear() {}

    @Override
    public void close() {}
}
