/*
 * Returns a per-spirit texture location. Sylph and unknown ids get the original, and every other
 * spirit gets a tinted copy that is built on first request and cached.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import net.ixnetix.IxnetixMod;
import net.ixnetix.progression.CloverSpiritData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class CloverSpiritDiveTextures {
    public static final ResourceLocation ORIGINAL =
            ResourceLocation.parse("ixnetix:textures/entities/spirtdive.png");

    private static final Map<CloverSpiritData.Spirit, ResourceLocation> TEXTURES =
            new EnumMap<>(CloverSpiritData.Spirit.class);

    public static ResourceLocation texture(String id) {
        CloverSpiritData.Spirit spirit = CloverSpiritData.Spirit.byId(id);
        if (spirit == null || spirit == CloverSpiritData.Spirit.SYLPH) {
            return ORIGINAL;
        }
        // Whatever the lambda returns is cached, including ORIGINAL after a read failure, so the
        // image is not tried again.
        return TEXTURES.computeIfAbsent(spirit, s -> {
            Minecraft mc = Minecraft.getInstance();
            try (InputStream stream = mc.getResourceManager().open(ORIGINAL)) {
                NativeImage image = NativeImage.read(stream);
                int color = s.color;
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        // NativeImage packs pixels as ABGR, so red is the low byte.
                        int pixel = image.getPixelRGBA(x, y);
                        // Light is the brightest channel over 255, and each channel of the spirit
                        // colour is scaled by it. For example, grey 0x80 with colour 0xFF0000
                        // gives red 128.
                        float light = Math.max(pixel & 0xFF,
                                Math.max((pixel >> 8) & 0xFF, (pixel >> 16) & 0xFF)) / 255f;
                        int r = (int) (((color >> 16) & 0xFF) * light);
                        int g = (int) (((color >> 8) & 0xFF) * light);
                        int b = (int) ((color & 0xFF) * light);
                        // The alpha byte is kept, and red goes back into the low byte.
                        image.setPixelRGBA(x, y, (pixel & 0xFF000000) | (b << 16) | (g << 8) | r);
                    }
                }
                // The registered DynamicTexture's location is what gets cached for this spirit.
                return mc.getTextureManager().register(
                        "ixnetix_spirit_dive_" + s.id(), new DynamicTexture(image));
            } catch (IOException ex) {
                IxnetixMod.LOGGER.error("Unable to tint Spirit Dive", ex);
                return ORIGINAL;
            }
        });
    }

    private CloverSpiritDiveTextures() {
    }
}
