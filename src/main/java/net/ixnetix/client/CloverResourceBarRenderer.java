package net.ixnetix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class CloverResourceBarRenderer {
    private static final int DEFAULT_MANA_COLOR = 0x32D9FF;
    private static final int ANTI_MAGIC_COLOR = 0xE3233C;

    private CloverResourceBarRenderer() {
    }

    /**
     * Anti-magic always overrides the active magic's color. A magic type outside
     * 0..magicTypeCount()-1, a missing glow color or a null RGB value falls back to the default
     * mana color.
     */
    public static int resourceColor() {
        if (CloverMagicClientState.antiMagicActive()) {
            return ANTI_MAGIC_COLOR;
        }
        int magicType = CloverMagicClientState.activeMagicType();
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            return DEFAULT_MANA_COLOR;
        }
        var color = CloverMagicData.magicGlowColor(magicType);
        Integer rgb = color == null ? null : color.getColor();
        return rgb == null ? DEFAULT_MANA_COLOR : rgb;
    }

    public static int labelColor() {
        return lighten(resourceColor(), CloverMagicClientState.antiMagicActive() ? 0.48F : 0.4F);
    }

    public static int numberColor() {
        return lighten(resourceColor(), 0.72F);
    }

    public static void drawVertical(GuiGraphics graphics, int x, int y, int width, int height, float fill) {
        drawVertical(graphics, x, y, width, height, fill, CloverMagicClientState.antiMagicActive(), resourceColor());
    }

    /**
     * The same bar for another body's resource (a possessed puppet), whose anti-magic state and
     * colour are given rather than read from the local player.
     */
    public static void drawVertical(GuiGraphics graphics, int x, int y, int width, int height, float fill,
                                    boolean antiMagic, int color) {
        int dark = shade(color, antiMagic ? 0.11F : 0.16F);
        int rim = lighten(color, antiMagic ? 0.15F : 0.28F);
        // Fill is clamped to 0..1 before scaling, and the cast truncates. For example, height 40
        // with fill 0.99 gives 39 filled pixels.
        int clampedFill = Mth.clamp((int) (height * Mth.clamp(fill, 0.0F, 1.0F)), 0, height);

        // The layers are painted back to front, so each later fill covers the earlier ones.
        // Reordering these calls changes which layer shows.
        graphics.fill(x - 3, y + 2, x + width + 3, y + height - 2, argb(0x1C, color));
        graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, 0xE6030710);
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, argb(0xCD, rim));
        graphics.fill(x, y, x + width, y + height, argb(0xF4, dark));
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, antiMagic ? 0xF0060205 : 0xE8071018);
        if (clampedFill > 0) {
            // The fill grows upward from the bottom edge of the bar.
            int fillTop = y + height - clampedFill;
            drawEnergyQuad(graphics, x + 1, fillTop, x + width - 1, y + height, color, antiMagic, true);
            graphics.fill(x + 1, fillTop, x + width - 1, fillTop + 1, argb(0xF5, lighten(color, 0.72F)));
            graphics.fill(x + 2, fillTop + 1, x + width - 2, fillTop + 2, 0x64FFFFFF);
        }

        for (int i = 1; i < 4; i++) {
            // Multiplying before dividing places the three markers at quarter heights. For
            // example, height 40 puts them at y+10, y+20 and y+30.
            int markerY = y + height * i / 4;
            graphics.fill(x + 1, markerY, x + width - 1, markerY + 1, 0x72000000);
            graphics.fill(x + width - 3, markerY, x + width, markerY + 1, argb(0x87, rim));
        }
    }

    public static void drawHorizontal(GuiGraphics graphics, int x, int y, int width, int height, float fill) {
        boolean antiMagic = CloverMagicClientState.antiMagicActive();
        int color = resourceColor();
        int dark = shade(color, antiMagic ? 0.1F : 0.15F);
        int rim = lighten(color, antiMagic ? 0.15F : 0.26F);
        int clampedFill = Mth.clamp((int) (width * Mth.clamp(fill, 0.0F, 1.0F)), 0, width);

        graphics.fill(x + 3, y - 3, x + width - 3, y + height + 3, argb(0x18, color));
        graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, 0xE6030710);
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, argb(0xCD, rim));
        graphics.fill(x, y, x + width, y + height, argb(0xF4, dark));
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, antiMagic ? 0xF0060205 : 0xE8071018);
        if (clampedFill > 0) {
            // This keeps the fill's right edge inside the bar; the bright edge line is drawn one
            // pixel left of it.
            int fillRight = Math.min(x + width, x + clampedFill);
            drawEnergyQuad(graphics, x, y + 1, fillRight, y + height - 1, color, antiMagic, false);
            graphics.fill(fillRight - 1, y + 1, fillRight, y + height - 1, argb(0xF5, lighten(color, 0.72F)));
        }

        for (int i = 1; i < 4; i++) {
            int markerX = x + width * i / 4;
            graphics.fill(markerX, y + 1, markerX + 1, y + height - 1, 0x66000000);
        }
        graphics.fill(x - 1, y - 3, x + 1, y + 2, argb(0xE6, rim));
        graphics.fill(x + width - 1, y + height - 2, x + width + 1, y + height + 3, argb(0xE6, rim));
    }

    private static void drawEnergyQuad(
        GuiGraphics graphics,
        int left,
        int top,
        int right,
        int bottom,
        int color,
        boolean antiMagic,
        boolean vertical
    ) {
        // Empty or inverted rectangles return before any render state or shader is touched.
        if (right <= left || bottom <= top) {
            return;
        }

        // Depth testing is turned off so the quad is not hidden by earlier GUI depth. It is turned
        // back on at the end.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        ShaderInstance shader = CloverRenderTypes.resourceBarShader();
        // Uniforms are set on the shader instance before it is bound for this draw.
        shader.safeGetUniform("AntiMagic").set(antiMagic ? 1.0F : 0.0F);
        shader.safeGetUniform("Vertical").set(vertical ? 1.0F : 0.0F);
        RenderSystem.setShader(() -> shader);

        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        Matrix4f matrix = graphics.pose().last().pose();
        BufferBuilder buffer = Tesselator.getInstance()
            .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // The vertices run top-left, bottom-left, bottom-right, top-right. UVs span 0..1 so the
        // shader sees each fragment's position within the bar. Alpha is fixed at 255.
        buffer.addVertex(matrix, left, top, 0.0F).setUv(0.0F, 0.0F).setColor(red, green, blue, 255);
        buffer.addVertex(matrix, left, bottom, 0.0F).setUv(0.0F, 1.0F).setColor(red, green, blue, 255);
        buffer.addVertex(matrix, right, bottom, 0.0F).setUv(1.0F, 1.0F).setColor(red, green, blue, 255);
        buffer.addVertex(matrix, right, top, 0.0F).setUv(1.0F, 0.0F).setColor(red, green, blue, 255);
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        // The default position-tex-color shader and depth test are restored for later GUI draws.
        // Blending stays enabled.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.enableDepthTest();
    }

    /**
     * Alpha is clamped to 0..255, and any high byte already in rgb is discarded.
     */
    private static int argb(int alpha, int rgb) {
        return Mth.clamp(alpha, 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Each channel is scaled toward black and truncated. For example, 0x32D9FF at 0.16 gives (8,
     * 34, 40).
     */
    private static int shade(int color, float amount) {
        return rgb((int) (((color >> 16) & 0xFF) * amount), (int) (((color >> 8) & 0xFF) * amount), (int) ((color & 0xFF) * amount));
    }

    /**
     * Each channel is moved toward 255 by amount. 0 keeps the color and 1 gives white; for
     * example, red 50 at 0.4 becomes 132.
     */
    private static int lighten(int color, float amount) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        return rgb((int) Mth.lerp(amount, red, 255), (int) Mth.lerp(amount, green, 255), (int) Mth.lerp(amount, blue, 255));
    }

    /**
     * Channels are clamped to 0..255 before packing, so out-of-range inputs cannot bleed into
     * neighbouring bytes.
     */
    private static int rgb(int red, int green, int blue) {
        return Mth.clamp(red, 0, 255) << 16 | Mth.clamp(green, 0, 255) << 8 | Mth.clamp(blue, 0, 255);
    }
}
