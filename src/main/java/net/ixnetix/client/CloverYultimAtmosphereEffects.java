/*
 * Client-side event handlers that darken and tint fog and draw a pulsing reddish screen overlay
 * while the player in the Overworld stands inside a region around a stored center. The region edge
 * comes from CloverYultimBiomeSource.boundaryRadius at the player's position, so its radius can
 * vary with position. setRegionCenter must run before any effect appears, because inYultim returns
 * false until then.
 */
package net.ixnetix.client;

import net.ixnetix.worldgen.CloverYultimBiomeSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverYultimAtmosphereEffects {
    /**
     * regionKnown is written after both coordinates, so by volatile ordering any reader that sees
     * it true also sees that call's centerX and centerZ.
     */
    private static volatile boolean regionKnown;
    private static volatile int centerX;
    private static volatile int centerZ;

    private CloverYultimAtmosphereEffects() {
    }

    public static void setRegionCenter(int x, int z) {
        centerX = x;
        centerZ = z;
        regionKnown = true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void volcanicFog(ViewportEvent.RenderFog event) {
        if (!inYultim()) {
            return;
        }
        float far = event.getFarPlaneDistance();
        // The visible distance shrinks to 88 percent but never below 24 blocks, e.g. 200 gives 176
        // and 20 gives 24. The event is canceled so the changed distance takes effect.
        event.setFarPlaneDistance(Math.max(24.0F, far * 0.88F));
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void volcanicFogTint(ViewportEvent.ComputeFogColor event) {
        if (!inYultim()) {
            return;
        }
        // Each channel moves 10 percent toward a dark red-orange, e.g. red 1.0 becomes 0.948.
        event.setRed(Mth.lerp(0.1F, event.getRed(), 0.48F));
        event.setGreen(Mth.lerp(0.1F, event.getGreen(), 0.15F));
        event.setBlue(Mth.lerp(0.1F, event.getBlue(), 0.07F));
    }

    @SubscribeEvent
    public static void heatOverlay(RenderGuiEvent.Post event) {
        if (!inYultim()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // The effect is stronger below height 82.
        float depth = minecraft.player.getY() < 82.0D ? 1.0F : 0.55F;
        float flicker = 0.75F + 0.25F * Mth.sin(minecraft.level.getGameTime() * 0.18F);
        // Alpha pulses between half and full strength, e.g. 14 to 28 at full depth.
        int edgeAlpha = Mth.floor((13.0F + depth * 15.0F) * flicker);
        int edge = (edgeAlpha << 24) | 0xB43A0A;
        // Faint full-screen haze with alpha 11 at full depth or 8 otherwise.
        int haze = (Mth.floor(5.0F + depth * 6.0F) << 24) | 0x7A1700;
        // Band height is 28 at full depth, 22 otherwise.
        int thickness = 16 + Mth.floor(depth * 12.0F);
        graphics.fill(0, 0, width, height, haze);
        graphics.fill(0, 0, width, thickness, edge);
        graphics.fill(0, height - thickness, width, height, edge);
        // Side strips are 5 pixels wide and span only between the top and bottom bands, so corners
        // are not filled twice.
        graphics.fill(0, thickness, 5, height - thickness, edge);
        graphics.fill(width - 5, thickness, width, height - thickness, edge);
    }

    private static boolean inYultim() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!regionKnown || minecraft.level == null || minecraft.player == null
            || minecraft.level.dimension() != Level.OVERWORLD) {
            return false;
        }
        double x = minecraft.player.getX();
        double z = minecraft.player.getZ();
        double boundary = CloverYultimBiomeSource.boundaryRadius(x, z, centerX, centerZ);
        double dx = x - centerX;
        double dz = z - centerZ;
        // Squared distances are compared, which avoids a square root.
        return dx * dx + dz * dz <= boundary * boundary;
    }
}
