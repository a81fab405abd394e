// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private int vertices;
    private boolean building = true;

    /**
     * The buffer argument is ignored and addVertex only counts vertices; Minecraft writes vertex
     * bytes into that buffer.
     */
    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    public MeshData build() {
        ensureBuilding();
        building = false;
        return vertices == 0 ? null : new MeshData(format, mode, vertices);
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }

    private void ensureBuilding() {
        if (!building) throw new IllegalStateException("Not building!");
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ensureBuilding();
        vertices++;
        return this;
    }

    /**
     * Colour, UV and normal values are dropped in this stub; Minecraft writes them into the
     * vertex.
     */
    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
