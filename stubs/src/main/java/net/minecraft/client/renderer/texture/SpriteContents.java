// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

/** A sprite's name and pixels. */
public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, NativeImage originalImage) {
        this.name = name;
        this.originalImage = originalImage;
    }

    public ResourceLocation name() { return name; }
    public int width() { return originalImage.getWidth(); }
    public int height() { return originalImage.getHeight(); }
    public NativeImage getOriginalImage() { return originalImage; }

    @Override
    public void close() { originalImage.close(); }
}
