// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.blaze3d.vertex;

/** One consumer that passes every vertex on to all of the given ones; none given drops them. */
public final class VertexMultiConsumer {
    private VertexMultiConsumer() {
    }

    public static VertexConsumer create(VertexConsumer... delegates) {
        return new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                for (VertexConsumer delegate : delegates) delegate.addVertex(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                for (VertexConsumer delegate : delegates) delegate.setColor(red, green, blue, alpha);
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                for (VertexConsumer delegate : delegates) delegate.setUv(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                for (VertexConsumer delegate : delegates) delegate.setUv1(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                for (VertexConsumer delegate : delegates) delegate.setUv2(u, v);
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                for (VertexConsumer delegate : delegates) delegate.setNormal(x, y, z);
                return this;
            }
        };
    }
}
