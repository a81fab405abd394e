/*
 * Builds one render type for additive, textured, coloured quads and loads the shader it draws with
 * when the client registers shaders. The shader state shard does not hold the shader itself: it
 * asks shader() each time, and shader() returns the loaded instance or, while none is loaded, the
 * vanilla position/tex/color shader. As a result purgatory() can be used before registration
 * finishes or after a failed load. The transparency shard switches to source-alpha-plus-one
 * blending on setup and restores default blending on teardown.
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
public final class CloverPurgatoryRenderTypes {
    /**
     * Set only by the registration callback; it stays null before that runs and is reset to null
     * when loading throws.
     */
    private static ShaderInstance shader;
    private static final RenderStateShard.ShaderStateShard SHADER =
            new RenderStateShard.ShaderStateShard(CloverPurgatoryRenderTypes::shader);
    private static final RenderStateShard.TransparencyStateShard ADDITIVE =
            new RenderStateShard.TransparencyStateShard(
                    "calidus_purgatory_additive",
                    () -> {
                        RenderSystem.enableBlend();
                        // A destination factor of ONE adds each fragment's alpha-weighted colour
                        // to what is already drawn, so overlapping quads brighten each other
                        // instead of covering each other.
                        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                    },
                    () -> {
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    });

    /**
     * The arguments are the buffer size, no crumbling, and sorting on upload. Writing colour only
     * leaves the depth buffer untouched, so these quads still test against existing depth with
     * LEQUAL but never hide one another. Culling is off, so both faces show.
     */
    private static final RenderType PURGATORY = RenderType.create(
            "ixnetix_calidus_purgatory",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            131072,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(SHADER)
                    .setTransparencyState(ADDITIVE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    private CloverPurgatoryRenderTypes() {
    }

    public static RenderType purgatory() {
        return PURGATORY;
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        try {
            // The event takes the instance and a callback, and the callback stores the shader once
            // the event accepts it.
            event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_calidus_purgatory"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    loaded -> shader = loaded);
        } catch (IOException exception) {
            // Logs and clears shader; rendering then uses the vanilla fallback from shader().
            shader = null;
            IxnetixMod.LOGGER.warn("Failed to load Calidus Purgatory shader", exception);
        }
    }

    // Falls back to the vanilla position/tex/color shader until the custom one is loaded.
    private static ShaderInstance shader() {
        return shader == null ? GameRenderer.getPositionTexColorShader() : shader;
    }
}
