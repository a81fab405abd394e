// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.renderer;

public class RenderStateShard {
    public static class LineStateShard {
    }
    public static class ShaderStateShard {
    }
    public static class TextureStateShard {
    }
    public static class TransparencyStateShard {
    }
}
