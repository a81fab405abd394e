/*
 * Gives the render types used for models drawn with textures passed through CloverMineralTextures;
 * surface and solid differ only in the flag given to that call, and the no-argument surface uses
 * the mod's built-in mars texture.
 */
package net.ixnetix.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Cutout entity render types without backface culling, using mineral-processed textures.
 */
public final class CloverTalosRenderTypes {
    private CloverTalosRenderTypes() {
    }

    public static RenderType surface() {
        return surface(ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/mars.png"));
    }

    public static RenderType surface(ResourceLocation texture) {
        return RenderType.entityCutoutNoCull(CloverMineralTextures.texture(texture, false));
    }

    public static RenderType solid(ResourceLocation texture) {
        return RenderType.entityCutoutNoCull(CloverMineralTextures.texture(texture, true));
    }

    /**
     * Always true, so callers that check readiness never skip these types.
     */
    public static boolean ready() {
        return true;
    }
}
