// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.client.model;

public final class QuadTransformers {
    private QuadTransformers() {}

    /** Sets every vertex's light to full block and sky light, so the quad shows at full brightness. */
    public static IQuadTransformer settingMaxEmissivity() {
        return quad -> {
            int[] vertices = quad.getVertices();
            for (int i = 0; i + IQuadTransformer.STRIDE <= vertices.length; i += IQuadTransformer.STRIDE) vertices[i + IQuadTransformer.UV2] = 0x00F000F0;
        };
    }
}
