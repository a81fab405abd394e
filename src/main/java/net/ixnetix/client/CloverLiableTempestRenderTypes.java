/*
 * Loads a custom shader for the Liable Tempest beam when client shaders register on the mod bus,
 * and exposes an additive quad render type that draws with it. The registration callback stores
 * the shader in a static field. The render type reads that field through shader() each time its
 * shader state is applied, and uses the vanilla position-texture-colour shader while the field is
 * null.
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
public final class CloverLiableTempestRenderTypes {

    /**
     * Written only by the registration callback or by the failure path, and null until shaders
     * first load.
     */
    private static ShaderInstance shader;

    /**
     * The method reference defers the lookup until the state is applied, so a shader loaded or
     * replaced later is picked up.
     */
    private static final RenderStateShard.ShaderStateShard SHADER = new RenderStateShard.ShaderStateShard(CloverLiableTempestRenderTypes::shader);
    private static final RenderStateShard.TransparencyStateShard ADDITIVE = new RenderStateShard.TransparencyStateShard(
            "liable_tempest_additive"
            , () -> {
        RenderSystem.enableBlend();
        // Adds colour times alpha onto the target. For example, colour 0.5 at alpha 0.5 over 0.4
        // gives 0.65, so overlapping beams only brighten.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    }
            , () -> {
        RenderSystem.disableBlend();
        // Puts the default blend function back so later render types are not drawn additively.
        RenderSystem.defaultBlendFunc();
    });
    /**
     * Uses a 131072-byte buffer, with no crumbling overlay and sorting on upload. Depth is tested
     * with LEQUAL but not written, and culling is off so both faces of each quad show.
     */
    private static final RenderType BEAM = RenderType.create(
            "ixnetix_liable_tempest", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS
            , 131072, false, true
            , RenderType.CompositeState.builder().setShaderState(SHADER).setTransparencyState(ADDITIVE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST).setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE).setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false)
    );

    private CloverLiableTempestRenderTypes() {
    }

    public static RenderType beam() {
        return BEAM;
    }

    /**
     * Lets callers tell the custom shader from the fallback.
     */
    public static boolean ready() {
        return shader != null;
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(
            new ShaderInstance(event.getResourceProvider()
            , ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_liable_tempest")
            , DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded
            );
        } catch (IOException exception) {
            // On failure the field is cleared to null, so ready() returns false after a failed
            // load.
            shader = null;
            IxnetixMod.LOGGER.warn("Failed to load Liable Tempest shader", exception);
        }
    }

    public static ShaderInstance shader() {
        return shader == null ? GameRenderer.getPositionTexColorShader() : shader;
    }
}
