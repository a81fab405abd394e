/*
 * Builds a 64×32 lightning texture in code the first time it is needed, registers it with the
 * texture manager, and picks the armor render types depending on whether a shader pack is active.
 * The left half holds a bolt pattern, a thin border plus a wavy slanted stripe. The right half
 * holds a soft round glow. The texture is built once and then reused.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** Procedural lightning texture and render types for Thunder God armor. */
final class CloverLightningArmorMaterial {
    private static ResourceLocation texture;

    private static ResourceLocation texture() {
        if (texture != null) return texture;
        NativeImage image = new NativeImage(64, 32, false);
        for (int pixelY = 0; pixelY < 32; pixelY++) for (int pixelX = 0; pixelX < 64; pixelX++) {
            // pixelX % 32 makes u run from 0 to 1 across each half, so both halves share the same
            // coordinates.
            double u = ((pixelX % 32) + .5) / 32;
            double v = (pixelY + .5) / 32;
            // Distance to the nearest tile edge. For the corner pixel, u = v = 0.5/32 ≈ 0.016,
            // which is under 0.045, so it falls in the border.
            double borderDistance = Math.min(Math.min(u, 1 - u), Math.min(v, 1 - v));
            // Distance of a slanted, sine-wobbled coordinate's fractional part from 0.5; pixels
            // within 0.035 of that line form the stripe.
            double diagonal = Math.abs((u * 1.65 + v * .48 + Math.sin(v * 11) * .105) % 1 - .5);
            boolean bolt = borderDistance < .045 || diagonal < .035;
            int red = bolt ? 225 : 75, green = bolt ? 250 : 180, blue = 255, alpha = 235;
            // Right half: alpha falls off with the square of radial closeness, so at a distance of
            // 0.25 from centre radial is 0.5 and alpha is 63, and at 0.5 or more it is 0.
            if (pixelX >= 32) {
                double radial = Math.max(0, 1 - Math.hypot(u - .5, v - .5) * 2);
                alpha = (int) (255 * radial * radial);
                red = 210; green = 245;
            }
            // Packs alpha, blue, green and red from the high byte to the low byte, the channel
            // order this NativeImage call takes.
            image.setPixelRGBA(pixelX, pixelY, alpha << 24 | blue << 16 | green << 8 | red);
        }
        // The returned location is cached, so later calls skip the pixel loop and the
        // registration.
        texture = Minecraft.getInstance().getTextureManager().register("ixnetix_lightning_armor", new DynamicTexture(image));
        return texture;
    }

    /** Translucent shell; uses the procedural texture while a shader pack is active. */
    static RenderType shell() {
        return CloverShaderCompatibility.shaderPack() ? RenderType.entityTranslucent(texture())
                : CloverLightningRenderTypes.thunderGodGlovesShell();
    }

    /** Emissive glow layer; uses the procedural texture while a shader pack is active. */
    static RenderType glow() {
        return CloverShaderCompatibility.shaderPack() ? RenderType.entityTranslucentEmissive(texture())
                : CloverLightningRenderTypes.thunderGodGloves();
    }

    private CloverLightningArmorMaterial() {}
}
