// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

/** Render state calls: nothing is drawn; the shader colour, shader and matrices set are kept and read back. */
public class RenderSystem {
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final Matrix4f projectionMatrix = new Matrix4f();
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static Supplier<ShaderInstance> shader = () -> null;

    /**
     * These blend, depth, cull and texture calls do nothing in this stub; in Minecraft they change
     * GL state.
     */
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {}
    public static void blendFuncSeparate(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest, GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthMask(boolean mask) {}
    public static void depthFunc(int function) {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void resetTextureMatrix() {}
    public static void setShaderTexture(int unit, ResourceLocation texture) {}
    public static void setShaderTexture(int unit, int textureId) {}

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() { return shaderColor; }
    /**
     * This stub keeps the supplier and calls it on every getShader; Minecraft calls it once and
     * keeps the shader it returns.
     */
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier; }
    public static ShaderInstance getShader() { return shader.get(); }
    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public static Matrix4f getModelViewMatrix() { return modelViewMatrix; }
}
