/*
 * Defines one additive-blended, quad-based render type for beam geometry, backed by a custom
 * shader that is loaded when the client registers shaders. The render type reads the shader
 * through a supplier each time it draws, so a shader loaded or reloaded later is picked up without
 * rebuilding the type. Until a load succeeds, shader() returns the vanilla position-texture-color
 * shader instead, and ready() lets callers tell the two cases apart.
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
public final class CloverConjunctionRenderTypes {
    private static ShaderInstance shader;
    /**
     * The method reference defers the lookup to draw time, which is what lets the fallback in
     * shader() apply.
     */
    private static final RenderStateShard.ShaderStateShard SHADER =
        new RenderStateShard.ShaderStateShard(CloverConjunctionRenderTypes::shader);
    /**
     * Source alpha times ONE adds each fragment's colour onto what is already drawn, so
     * overlapping beams brighten; the clear step restores default blending for later render types.
     */
    private static final RenderStateShard.TransparencyStateShard ADDITIVE = new RenderStateShard.TransparencyStateShard(
        "conjunction_additive", () -> { RenderSystem.enableBlend(); RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); },
        () -> { RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc(); });
    /**
     * Writes colour but not depth and keeps the LEQUAL depth test, so closer geometry hides the
     * beam but the beam never hides what lies behind it; NO_CULL shows both faces of each quad.
     */
    private static final RenderType BEAM = RenderType.create("ixnetix_conjunction", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
        131072, false, true, RenderType.CompositeState.builder().setShaderState(SHADER).setTransparencyState(ADDITIVE).setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_WRITE).setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));

    private CloverConjunctionRenderTypes() {
    }

    public static RenderType beam() {
        return BEAM;
    }

    public static boolean ready() {
        return shader != null;
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        // Cleared first so that a failed load leaves ready() false rather than keeping the
        // instance from an earlier resource load.
        shader = null;
        try {
            // The instance is stored only when the event invokes this callback.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_conjunction"), DefaultVertexFormat.POSITION_TEX_COLOR),
                loaded -> shader = loaded);
        } catch (IOException exception) {
            // Failure is only logged; drawing continues with the fallback shader.
            IxnetixMod.LOGGER.warn("Failed to load Conjunction shader", exception);
        }
    }

    public static ShaderInstance shader() {
        return shader == null ? GameRenderer.getPositionTexColorShader() : shader;
    }
}
