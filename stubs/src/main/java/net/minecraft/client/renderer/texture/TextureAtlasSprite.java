// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

/** A sprite: its contents, its atlas and its UV rectangle there. */
public class TextureAtlasSprite {
    public static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    /** A whole-atlas sprite of that name whose 16 x 16 pixels are clear. */
    public static TextureAtlasSprite blank(ResourceLocation atlasLocation, ResourceLocation name) {
        return new TextureAtlasSprite(atlasLocation, new SpriteContents(name, new NativeImage(16, 16, false)), 0.0F, 1.0F, 0.0F, 1.0F);
    }

    public ResourceLocation atlasLocation() { return atlasLocation; }
    public SpriteContents contents() { return contents; }
    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }
    public float getUOffset(float u) { return (u - u0) / (u1 - u0); }
    public float getVOffset(float v) { return (v - v0) / (v1 - v0); }

    /** The pixel of a frame (the sprites here have one frame). */
    public int getPixelRGBA(int frame, int x, int y) { return contents.getOriginalImage().getPixelRGBA(x, y); }
}
