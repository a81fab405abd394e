/*
 * Generates textures in code and supplies the render types for the aura, shell and glow effects.
 * When a shader pack is active it picks vanilla entity types on a generated texture, and otherwise
 * it picks dedicated types. Each texture is drawn into a NativeImage once and registered with the
 * texture manager, and its location is kept in a static field so later calls reuse it.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

final class CloverBeastArmorMaterial {
    private static ResourceLocation texture;
    private static ResourceLocation spottedHide;

    /**
     * Lazily builds a single 64x32 atlas. The left 32 columns form a tile with bright bands along
     * its border and along a slanted wavy vein, and the right 32 form a radial glow. Both halves
     * use x % 32, so they share the same u range from 0 to 1.
     */
    private static ResourceLocation texture() {
        if (texture != null) {
            return texture;
        }
        NativeImage image = new NativeImage(64, 32, false);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                double u = (x % 32 + 0.5) / 32.0;
                double v = (y + 0.5) / 32.0;
                double edge = Math.min(Math.min(u, 1.0 - u), Math.min(v, 1.0 - v));
                double vein = Math.abs((u * 1.65 + v * 0.48 + Math.sin(v * 11.0) * 0.105) % 1.0 - 0.5);
                boolean bright = edge < 0.045 || vein < 0.035;
                int r = 255, g = bright ? 235 : 145, b = bright ? 160 : 35, a = 235;
                if (x >= 32) {
                    // Alpha falls off with the square of the radial term: about 255 at the centre,
                    // 255 * 0.25 ≈ 63 halfway out, and 0 at or beyond a distance of 0.5.
                    double radial = Math.max(0, 1 - Math.hypot(u - 0.5, v - 0.5) * 2);
                    a = (int) (255 * radial * radial);
                    r = 255; g = 210; b = 100;
                }
                // NativeImage keeps red in the low byte, so the channels are shifted in reverse
                // order.
                image.setPixelRGBA(x, y, a << 24 | b << 16 | g << 8 | r);
            }
        }
        texture = Minecraft.getInstance().getTextureManager()
                .register("ixnetix_beast_armor", new DynamicTexture(image));
        return texture;
    }

    /**
     * Fills the two halves with flat colours, then stamps one spot in each 8x8 cell of the left
     * half. Each centre lands 2 to 5 pixels into its cell, and the mask dx² + 2dy² ≤ 5 reaches at
     * most 2 pixels out, so every spot stays inside columns and rows 0 to 31. The fixed seed makes
     * the pattern the same on every build.
     */
    static RenderType cheetah() {
        if (spottedHide == null) {
            NativeImage image = new NativeImage(64, 32, false);
            Random markings = new Random(107L);
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 64; x++) {
                    image.setPixelRGBA(x, y, x < 32 ? 0xFF469BEA : 0xFFB5E6FF);
                }
            }
            for (int y = 0; y < 32; y += 8) {
                for (int x = 0; x < 32; x += 8) {
                    int cx = x + 2 + markings.nextInt(4);
                    int cy = y + 2 + markings.nextInt(4);
                    for (int dy = -2; dy <= 2; dy++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            if (dx * dx + dy * dy * 2 <= 5) {
                                image.setPixelRGBA(cx + dx, cy + dy, 0xFF163460);
                            }
                        }
                    }
                }
            }
            spottedHide = Minecraft.getInstance().getTextureManager()
                    .register("ixnetix_cheetah_hide", new DynamicTexture(image));
        }
        return RenderType.entityTranslucent(spottedHide);
    }

    /**
     * Each accessor checks the shader-pack flag on every call, so a change of pack changes the
     * returned type without rebuilding the texture.
     */
    static RenderType aura() {
        return CloverShaderCompatibility.shaderPack()
                ? RenderType.entityTranslucentEmissive(texture()) : CloverBeastRenderTypes.aura();
    }

    static RenderType shell() {
        return CloverShaderCompatibility.shaderPack()
                ? RenderType.entityTranslucent(texture()) : CloverBeastRenderTypes.thunderGodGlovesShell();
    }

    static RenderType glow() {
        return CloverShaderCompatibility.shaderPack()
                ? RenderType.entityTranslucentEmissive(texture()) : CloverBeastRenderTypes.thunderGodGloves();
    }

    private CloverBeastArmorMaterial() {}
}
