/*
 * Makes and caches recoloured copies of entity textures. texture() looks up a (texture, solid) key
 * and builds missing entries with create(). create() reads the source from resources or, failing
 * that, from the GPU. It then writes either a grey luminance version or, for solid, a stone-like
 * cell pattern that keeps only the source alpha. A reload listener releases the generated textures
 * and empties the cache, so they are rebuilt from the new resources.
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
public final class CloverGuardianTextures {
    /**
     * The same source texture can have two cached results, one grey and one solid.
     */
    private record Key(ResourceLocation texture, boolean solid) {}
    private static final Map<Key, ResourceLocation> CACHE = new HashMap<>();

    public static ResourceLocation texture(ResourceLocation original, boolean solid) {
        // Failures are cached as well, because create() then returns the source location, so a
        // failing texture is not retried until the next resource reload.
        return CACHE.computeIfAbsent(new Key(original, solid), CloverGuardianTextures::create);
    }

    private static NativeImage read(ResourceLocation texture) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        Optional<Resource> resource = mc.getResourceManager().getResource(texture);
        // Resource-backed textures are decoded from the pack stream; only textures with no
        // resource fall through to the GPU read below.
        if (resource.isPresent()) try (InputStream stream = resource.get().open()) { return NativeImage.read(stream); }
        // Textures without a resource (e.g. downloaded skins) are read back from the GPU.
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            mc.getTextureManager().getTexture(texture).bind();
            int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH), height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // Sizes outside 1..4096 are rejected before allocating, which sends the texture to the
            // logged fallback path.
            if (width < 1 || height < 1 || width > 4096 || height > 4096) throw new IOException("Invalid skin dimensions"); NativeImage image = new NativeImage(width, height, false); image.downloadTexture(0, false); return image;
        } finally { GlStateManager._bindTexture(previous); }
    }

    private static ResourceLocation create(Key key) {
        // Any IOException from reading is logged, and the source location is returned unchanged so
        // rendering still has a texture.
        try (NativeImage source = read(key.texture())) {
            // Solid textures are at least 256 pixels on each side so that the 32×32 cell grid gets
            // about 8 pixels per cell; grey copies keep the source size.
            int width = key.solid() ? Math.max(256, source.getWidth()) : source.getWidth();
            int height = key.solid() ? Math.max(256, source.getHeight()) : source.getHeight();
            NativeImage image = new NativeImage(width, height, false);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Nearest-neighbour sampling: for a 64-wide skin scaled to 256, x = 100 reads
                    // source column 100 × 64 / 256 = 25.
                    int pixel = source.getPixelRGBA(x * source.getWidth() / width, y * source.getHeight() / height);
                    // Rec. 709 luma weights, with the low byte as red, consistent with how the
                    // result is packed below.
                    double value = ((pixel & 0xff) * 0.2126 + ((pixel >> 8) & 0xff) * 0.7152 + ((pixel >> 16) & 0xff) * 0.0722) / 255.0;
                    // Maps luminance 0..1 to grey 0.16..0.95, so black becomes 40 and white 242
                    // after scaling by 255.
                    double r = 0.16 + 0.79 * value, g = r, b = r;
                    if (key.solid()) {
                        // Cellular (Voronoi) pattern: cell colour from the nearest seed, darker along cell edges.
                        double px = (x + 0.5) / width * 32.0, py = (y + 0.5) / height * 32.0;
                        // First and second hold the nearest and second-nearest squared seed
                        // distances and start at 10, above any distance the 3×3 search can replace
                        // them with first.
                        double first = 10, second = 10, cellValue = 0;
                        for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                            double cx = Math.floor(px) + dx, cy = Math.floor(py) + dy;
                            double sx = seed(cx, cy, 127.1, 311.7), sy = seed(cx, cy, 269.5, 183.3);
                            double distance = Math.pow(cx + sx - px, 2) + Math.pow(cy + sy - py, 2);
                            // The nearest seed's x jitter doubles as the cell's shade, somewhere
                            // in 0..1.
                            if (distance < first) { second = first; first = distance; cellValue = sx; } else second = Math.min(second, distance);
                        }
                        // Edge is 0 where the two nearest seeds are within 0.018 of each other,
                        // rises to 1 by a gap of 0.060, and is then smoothstepped.
                        double edge = Math.max(0, Math.min(1, (second - first - 0.018) / 0.042));
                        edge = edge * edge * (3 - 2 * edge);
                        // On a border, edge 0 gives the dark blue-grey (0.36, 0.49, 0.53); inside
                        // a cell with shade 1, edge 1 gives (0.83, 0.91, 0.93).
                        r = 0.36 + (0.59 + 0.24 * cellValue - 0.36) * edge;
                        g = 0.49 + (0.71 + 0.20 * cellValue - 0.49) * edge;
                        b = 0.53 + (0.75 + 0.18 * cellValue - 0.53) * edge;
                    }
                    // Keeps the source alpha byte and packs blue, green and red into the other
                    // three bytes.
                    image.setPixelRGBA(x, y, (pixel & 0xff000000) | ((int)(b * 255) << 16) | ((int)(g * 255) << 8) | (int)(r * 255));
                }
            }
            return Minecraft.getInstance().getTextureManager().register("ixnetix_guardian_grey", new DynamicTexture(image));
        } catch (IOException exception) { IxnetixMod.LOGGER.warn("Unable to recolor mineral texture {}", key.texture(), exception); return key.texture(); }
    }

    /**
     * Returns a value in [0, 1) from the fractional part of a scaled sine, giving a repeatable
     * jitter per cell.
     */
    private static double seed(double x, double y, double a, double b) { double v = Math.sin(x * a + y * b) * 43758.5453; return v - Math.floor(v); }
    @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent event) {
        // The clearing runs on the main client thread; entries equal to their source texture are
        // failures and are not released, since they were not created here.
        event.registerReloadListener((ResourceManagerReloadListener) resources -> Minecraft.getInstance().execute(() -> { CACHE.forEach((key, texture) -> { if (!texture.equals(key.texture())) Minecraft.getInstance().getTextureManager().release(texture); }); CACHE.clear(); }));
    }

    private CloverGuardianTextures() {}
}
