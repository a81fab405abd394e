/*
 * Builds the translucent render type used for sea nest beams and loads the custom shader it draws
 * with. On the client mod event bus, registerShaders loads the "rendertype_sea_nest" shader and
 * stores it through the registration callback. The SHADER shard asks shader() for its program each
 * time the state is set up, so BEAM switches to the custom shader once loaded and uses the vanilla
 * position-texture-color shader until then or when loading fails.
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
public final class CloverSeaNestRenderTypes {
    /**
     * Stays null until the registration callback assigns it, and is reset to null when loading
     * throws; ready() and shader() read it.
     */
    private static ShaderInstance shader;

    private static final RenderStateShard.ShaderStateShard SHADER = new RenderStateShard.ShaderStateShard(CloverSeaNestRenderTypes::shader);
    /**
     * Setup enables alpha blending; teardown disables it and restores the default blend function
     * so later render types start from default blend state.
     */
    private static final RenderStateShard.TransparencyStateShard TRANSLUCENT =
            new RenderStateShard.TransparencyStateShard("sea_nest_translucent", () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                    }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });

    /**
     * Quads in POSITION_TEX_COLOR with a 131072-byte buffer, no crumbling and sorting on upload.
     * Only color is written, not depth, so translucent quads do not mask one another, while LEQUAL
     * testing still hides them behind opaque geometry.
     */
    private static final RenderType BEAM = RenderType.create("ixnetix_sea_nest", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 131072, false, true, RenderType.CompositeState.builder()
            .setShaderState(SHADER)
            .setTransparencyState(TRANSLUCENT)
            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setOutputState(RenderStateShard.MAIN_TARGET)
            .createCompositeState(false));

    private CloverSeaNestRenderTypes() {
    }

    public static RenderType beam() {
        return BEAM;
    }

    public static boolean ready() {
        return shader != null;
    }

    @SubscribeEvent
    public static void registerShaders(final RegisterShadersEvent event) {
        try {
            // The ShaderInstance constructor reads the shader resources and can throw IOException;
            // the callback stores the finished instance.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_sea_nest"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    loaded -> shader = loaded);
        } catch (final IOException exception) {
            // A null field makes ready() false and routes shader() to the vanilla fallback.
            shader = null;
            IxnetixMod.LOGGER.warn("Failed to load Sea Nest shader", exception);
        }
    }

    public static ShaderInstance shader() {
        // Fallback keeps BEAM renderable even without the custom shader.
        return shader == null ? GameRenderer.getPositionTexColorShader() : shader;
    }
}
