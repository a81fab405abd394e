// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** GUI drawing: every draw call is a no-op; the pose stack, GUI size, scissor stack and colour are real. */
public class GuiGraphics {
    /**
     * Keeps the state a caller pushes and pops, so a scissor disable without a matching enable
     * still throws. Nothing reads the stored colour or scissor rectangles, so neither changes any
     * result. Text calls return an end x computed from the stub Font's fixed widths.
     */
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    /**
     * Empty in this stub, whereas vanilla draws the geometry buffered so far at this point.
     */
    public void flush() {}

    public void setColor(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) { scissors.push(new int[] {minX, minY, maxX, maxY}); }
    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {}
    public void fill(RenderType type, int minX, int minY, int maxX, int maxY, int color) {}
    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {}
    public void renderOutline(int x, int y, int width, int height, int color) {}

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) { return text == null ? 0 : x + font.width(text) + (dropShadow ? 1 : 0); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) { return x + font.width(text) + (dropShadow ? 1 : 0); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) { return x + font.width(text) + (dropShadow ? 1 : 0); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) {}
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {}
    public void drawWordWrap(Font font, Component text, int x, int y, int lineWidth, int color) {}

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {}
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {}

    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderItem(ItemStack stack, int x, int y, int seed) {}
    public void renderItem(LivingEntity entity, ItemStack stack, int x, int y, int seed) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {}

    /** An item's tooltip: its lines are made (with ItemTooltipEvent), not drawn. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderComponentTooltip(font, Screen.getTooltipFromItem(minecraft, stack), mouseX, mouseY);
    }
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {}
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {}
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {}
}
