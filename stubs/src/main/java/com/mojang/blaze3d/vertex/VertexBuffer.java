// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;
    private final Usage usage;
    private MeshData uploaded;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
        if (closed) throw new IllegalStateException("VertexBuffer is closed");
        bound = this;
    }

    public static void unbind() {
        bound = null;
    }

    public void upload(MeshData mesh) {
        if (bound != this) throw new IllegalStateException("VertexBuffer is not bound");
        uploaded = mesh;
        mesh.close();
    }

    /**
     * Draws nothing in this stub. Minecraft instead renders the uploaded mesh with the given
     * matrices and shader.
     */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
        closed = true;
        if (bound == this) bound = null;
    }

    public enum Usage {
        STATIC;
    }
}
