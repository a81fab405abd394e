/*
 * Builds a translucent, unculled quad render type for a beam and loads its custom shader on the
 * client while shaders are registered. The render type reads its shader through shader(), which
 * falls back to the vanilla position-texture-color shader until the custom one arrives, so beam()
 * works before or without it. ready() reports whether the custom shader is loaded.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.ixnetix.IxnetixMod;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverSeaCradleRenderTypes {
    private static ShaderInstance shader;
    /**
     * Referencing the method rather than the field means the shader is resolved each time the
     * state is applied, so a later load takes effect without rebuilding BEAM.
     */
    private static final RenderStateShard.ShaderStateShard SHADER = new RenderStateShard.ShaderStateShard(CloverSeaCradleRenderTypes::shader);
    private static final RenderStateShard.TransparencyStateShard TRANSLUCENT =
            new RenderStateShard.TransparencyStateShard("sea_cradle_translucent", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            }, () -> {
                RenderSystem.disableBlend();
                // Restoring the default blend function on teardown keeps this render type's
                // blending from leaking into later draws.
                RenderSystem.defaultBlendFunc();
            });
    /**
     * COLOR_WRITE skips depth writes, so overlapping beams still blend instead of hiding each
     * other, while LEQUAL still lets solid geometry occlude them; the true flag sorts quads on
     * upload.
     */
    private static final RenderType BEAM = RenderType.create(
            "ixnetix_sea_cradle", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 131072, false, true,
            RenderType.CompositeState.builder().setShaderState(SHADER).setTransparencyState(TRANSLUCENT)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST).setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE).setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));

    private CloverSeaCradleRenderTypes() {}

    public static RenderType beam() { return BEAM; }
    public static boolean ready() { return shader != null; }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        try {
            // The shader must use POSITION_TEX_COLOR, the same format as BEAM.
            event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_sea_cradle"), DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded);
        } catch (IOException exception) {
            // A failed load is logged, and shader is reset to null.
            shader = null;
            IxnetixMod.LOGGER.warn("Failed to load Sea Cradle shader", exception);
        }
    }

    public static ShaderInstance shader() { return shader == null ? GameRenderer.getPositionTexColorShader() : shader; }
}
