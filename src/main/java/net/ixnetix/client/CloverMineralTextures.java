/*
 * Makes recolored copies of textures in a blue-grey mineral palette and caches one copy for each
 * texture and `solid` flag. `texture` reads the source from the resource manager, or reads it back
 * from the GPU if no resource exists. It then recolors every pixel and registers the result as a
 * dynamic texture. The plain variant maps each pixel's luminance into a pale blue range. The solid
 * variant ignores luminance and paints a Voronoi stone pattern, keeping only the source alpha. A
 * client reload listener releases the generated textures and empties the cache so they are built
 * again.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.ixnetix.IxnetixMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.lwjgl.opengl.GL11;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverMineralTextures {
    /**
     * Cache key; the same texture asked for with and without `solid` gives two separate entries.
     */
    private record Key(ResourceLocation texture, boolean solid) {}

    /**
     * Failed generations are cached as the original location, so they are not retried until the
     * next reload.
     */
    private static final Map<Key, ResourceLocation> CACHE = new HashMap<>();

    /**
     * The first request for a key builds the texture with `create`; later requests return the
     * stored location.
     */
    public static ResourceLocation texture(ResourceLocation original, boolean solid) {
        return CACHE.computeIfAbsent(new Key(original, solid), CloverMineralTextures::create);
    }

    private static NativeImage read(ResourceLocation texture) throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        Optional<Resource> resource = minecraft.getResourceManager().getResource(texture);
        if (resource.isPresent()) {
            try (InputStream input = resource.get().open()) {
                return NativeImage.read(input);
            }
        }
        // No resource on disk (e.g. a downloaded skin): read the pixels back from the GPU texture
        int binding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            minecraft.getTextureManager().getTexture(texture).bind();
            int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // Only sizes from 1 to 4096 pixels per side are accepted before the pixel buffer is
            // allocated.
            if (width < 1 || height < 1 || width > 4096 || height > 4096) throw new IOException("Invalid skin dimensions");
            NativeImage image = new NativeImage(width, height, false);
            // Fills the image from mip level 0 of the texture bound just above.
            image.downloadTexture(0, false);
            return image;
        } finally {
            GlStateManager._bindTexture(binding);
        }
    }

    private static ResourceLocation create(Key key) {
        // Only the source is closed here; the new image is handed to `DynamicTexture`, which keeps
        // it.
        try (NativeImage source = read(key.texture)) {
            // The solid variant is at least 256 pixels per side: a 64x64 source gives 256x256, and
            // `x * 64 / 256` makes each source pixel cover a 4x4 block.
            int width = key.solid ? Math.max(256, source.getWidth()) : source.getWidth();
            int height = key.solid ? Math.max(256, source.getHeight()) : source.getHeight();
            NativeImage image = new NativeImage(width, height, false);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int sourceColor = source.getPixelRGBA(
                            x * source.getWidth() / width,
                            y * source.getHeight() / height
                    );
                    // Luminance in [0, 1], reading the low byte as red and bits 16-23 as blue, the
                    // same order the pixel is written back in below.
                    double sourceLuminance = ((sourceColor & 255) * 0.2126
                                    + ((sourceColor >> 8) & 255) * 0.7152
                                    + ((sourceColor >> 16) & 255) * 0.0722) / 255D;
                    double luminance = sourceLuminance;
                    // Plain mapping: luminance 0 gives (73, 112, 127) and luminance 1 gives (219,
                    // 244, 249) after truncation to bytes.
                    double red = 0.29 + 0.57 * luminance;
                    double green = 0.44 + 0.52 * luminance;
                    double blue = 0.50 + 0.48 * luminance;
                    if (key.solid) {
                        // Voronoi cells on a 32x32 grid give a stone pattern with darker seams
                        double cellX = (x + 0.5) / width * 32D;
                        double cellY = (y + 0.5) / height * 32D;
                        // The start value of 10 is above any squared distance that the 3x3
                        // neighbourhood can give (at most about 8).
                        double nearest = 10D;
                        double secondNearest = 10D;
                        double cellLuminance = 0D;
                        for (int oy = -1; oy <= 1; oy++) {
                            for (int ox = -1; ox <= 1; ox++) {
                                double baseX = Math.floor(cellX) + ox;
                                double baseY = Math.floor(cellY) + oy;
                                // Each cell's feature point is jittered inside the cell by two
                                // hashes of the cell's corner.
                                double jx = seed(baseX, baseY, 127.1, 311.7);
                                double jy = seed(baseX, baseY, 269.5, 183.3);
                                double dx = baseX + jx - cellX;
                                double dy = baseY + jy - cellY;
                                double distance = dx * dx + dy * dy;
                                if (distance < nearest) {
                                    secondNearest = nearest;
                                    nearest = distance;
                                    // The nearest point's x jitter also sets the cell's
                                    // brightness, so neighbouring cells differ in shade.
                                    cellLuminance = jx;
                                } else {
                                    secondNearest = Math.min(secondNearest, distance);
                                }
                            }
                        }
                        // Smoothstep on the gap between the two nearest distances: a gap of 0.018
                        // or less gives 0 (seam) and 0.06 or more gives 1; a gap of 0.039 gives
                        // 0.5, which the smoothstep keeps at 0.5.
                        double stone = Math.max(0, Math.min(1, (secondNearest - nearest - 0.018) / 0.042));
                        stone = stone * stone * (3 - 2 * stone);
                        // `stone` 0 gives the seam color (0.36, 0.49, 0.53), and `stone` 1 gives
                        // the cell color, which `cellLuminance` brightens.
                        red = 0.36 + ((0.59 + cellLuminance * 0.24) - 0.36) * stone;
                        green = 0.49 + ((0.71 + cellLuminance * 0.20) - 0.49) * stone;
                        blue = 0.53 + ((0.75 + cellLuminance * 0.18) - 0.53) * stone;
                    }
                    // Source alpha is kept; blue goes to bits 16-23 and red to the low byte,
                    // matching the channel order used when reading.
                    image.setPixelRGBA(x, y, (sourceColor & 0xFF_000000)
                            | ((int) (blue * 255) << 16)
                            | ((int) (green * 255) << 8)
                            | (int) (red * 255));
                }
            }
            // The texture manager turns the prefix into a new location for each generated texture.
            return Minecraft.getInstance().getTextureManager()
                    .register("ixnetix_mineral", new DynamicTexture(image));
        } catch (IOException exception) {
            // On failure the original location is returned, so callers still draw the unrecolored
            // texture.
            IxnetixMod.LOGGER.warn("Unable to recolor mineral texture {}", key.texture, exception);
            return key.texture;
        }
    }

    // Pseudo-random value in [0, 1) from a cell position
    private static double seed(double x, double y, double a, double b) {
        // Depends only on its inputs, so each generation lays out the same cells.
        double v = Math.sin(x * a + y * b) * 43758.5453;
        return v - Math.floor(v);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Clearing runs on the client thread. Only generated locations are released; entries that
        // fell back to the original texture are left alone, since this class did not create them.
        event.registerReloadListener((ResourceManagerReloadListener) manager ->
                Minecraft.getInstance().execute(() -> {
                    CACHE.forEach((key, generated) -> {
                        if (!generated.equals(key.texture)) {
                            Minecraft.getInstance().getTextureManager().release(generated);
                        }
                    });
                    CACHE.clear();
                }));
    }

    private CloverMineralTextures() {}
}
