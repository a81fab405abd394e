package net.ixnetix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.ixnetix.IxnetixMod;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;

/**
 * The GUI shader of the reforge screen's 3-second effect.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ReforgeShader {
    /**
     * Null until the shader callback fires, and stays null if loading failed.
     */
    private static ShaderInstance shader;

    private ReforgeShader() {
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_reforge"), DefaultVertexFormat.POSITION_TEX_COLOR),
                loaded -> shader = loaded);
        } catch (IOException exception) {
            shader = null;
            IxnetixMod.LOGGER.warn("Failed to load Reforge shader", exception);
        }
    }

    /**
     * Draws one quad over the rectangle in the given RGB colour. UVs span 0..1, so the shader sees
     * each fragment's place in the rectangle. The elapsed seconds go to the Clock uniform. Nothing
     * is drawn while the shader has not loaded, or for an empty rectangle.
     */
    public static void draw(GuiGraphics graphics, int left, int top, int right, int bottom, int color, float seconds) {
        if (shader == null || right <= left || bottom <= top) {
            return;
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // Seconds since the effect began.
        shader.safeGetUniform("Clock").set(seconds);
        ShaderInstance current = shader;
        RenderSystem.setShader(() -> current);

        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        Matrix4f matrix = graphics.pose().last().pose();
        BufferBuilder buffer = Tesselator.getInstance()
            .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        buffer.addVertex(matrix, left, top, 0.0F).setUv(0.0F, 0.0F).setColor(red, green, blue, 255);
        buffer.addVertex(matrix, left, bottom, 0.0F).setUv(0.0F, 1.0F).setColor(red, green, blue, 255);
        buffer.addVertex(matrix, right, bottom, 0.0F).setUv(1.0F, 1.0F).setColor(red, green, blue, 255);
        buffer.addVertex(matrix, right, top, 0.0F).setUv(1.0F, 0.0F).setColor(red, green, blue, 255);
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        // The default shader and depth test are restored for later GUI draws.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.enableDepthTest();
    }
}
