/*
 * Builds the translucent render type used for sea dragon beams and loads the custom shader it
 * draws with. On the client mod event bus, registerShaders loads the "rendertype_sea_dragon"
 * shader and stores it through the registration callback. The SHADER shard asks shader() for its
 * program each time the state is set up, so BEAM starts using the custom shader once it arrives
 * and uses the vanilla position-texture-color shader until then or after a failed load.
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
public final class CloverSeaDragonRenderTypes {
    /**
     * Null until the registration callback assigns it, and reset to null when loading throws;
     * ready() and shader() both read this field.
     */
    private static ShaderInstance shader;

    private static final RenderStateShard.ShaderStateShard SHADER = new RenderStateShard.ShaderStateShard(CloverSeaDragonRenderTypes::shader);
    /**
     * Setup turns on standard alpha blending, and teardown turns blending off and restores the
     * default blend function so render types drawn afterwards do not inherit this blend state.
     */
    private static final RenderStateShard.TransparencyStateShard TRANSLUCENT =
            new RenderStateShard.TransparencyStateShard("sea_dragon_translucent", () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                    }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });

    /**
     * Quads in POSITION_TEX_COLOR with a 131072-byte buffer, no crumbling and sorting on upload.
     * COLOR_WRITE leaves depth unwritten, so overlapping translucent beams do not hide each other,
     * while LEQUAL testing still lets opaque blocks in front hide the beam.
     */
    private static final RenderType BEAM = RenderType.create("ixnetix_sea_dragon", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 131072, false, true, RenderType.CompositeState.builder()
            .setShaderState(SHADER)
            .setTransparencyState(TRANSLUCENT)
            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setOutputState(RenderStateShard.MAIN_TARGET)
            .createCompositeState(false));

    private CloverSeaDragonRenderTypes() {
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
            // The ShaderInstance constructor reads the shader resources and may throw IOException;
            // on success the callback stores the loaded instance in the static field.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_sea_dragon"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    loaded -> shader = loaded);
        } catch (final IOException exception) {
            // Keeping the field null makes ready() report false and makes shader() fall back to
            // the vanilla shader.
            shader = null;
            IxnetixMod.LOGGER.warn("Failed to load Sea Dragon shader", exception);
        }
    }

    public static ShaderInstance shader() {
        // Fallback keeps BEAM drawable with the vanilla shader when the custom one is absent.
        return shader == null ? GameRenderer.getPositionTexColorShader() : shader;
    }
}
