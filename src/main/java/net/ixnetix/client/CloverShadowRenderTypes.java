/*
 * Provides the render type and shader for the shadow ground effects. The SHADER shard reads the
 * shader lazily through shader(), so BEAM can be built statically before any shader has loaded.
 * registerShaders, on the mod bus, stores the loaded instance once the game hands it over.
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
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverShadowRenderTypes {
    private static ShaderInstance shader;
    private static final RenderStateShard.ShaderStateShard SHADER = new RenderStateShard.ShaderStateShard(CloverShadowRenderTypes::shader);
    /**
     * SRC_ALPHA, ONE blending adds each fragment's colour scaled by its alpha, so overlapping
     * effects brighten; teardown restores the default blend.
     */
    private static final RenderStateShard.TransparencyStateShard ADDITIVE = new RenderStateShard.TransparencyStateShard("shadow_ground_additive", () -> {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    }, () -> {
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    });
    /**
     * Quads in position/texture/colour format with a 131072-byte buffer, sorted on upload, binding
     * the block atlas without blur or mipmaps. They are depth-tested but, with COLOR_WRITE only,
     * never write depth, so overlapping quads all add up.
     */
    private static final RenderType BEAM = RenderType.create("ixnetix_shadow_ground", DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS, 131072, false, true, RenderType.CompositeState.builder().setShaderState(SHADER)
            .setTextureState(new RenderStateShard.TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false))
            .setTransparencyState(ADDITIVE).setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));

    private CloverShadowRenderTypes() {}
    public static RenderType beam() { return BEAM; }
    /**
     * True only once the custom shader has loaded; the fallback does not count.
     */
    public static boolean ready() { return shader != null; }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        try {
            // The callback assigns shader once loading completes, replacing any earlier instance.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_shadow_ground"), DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded);
        } catch (IOException exception) {
            // A failed load is logged and shader is reset to null; shader() then uses the fallback.
            shader = null;
            IxnetixMod.LOGGER.warn("Failed to load Shadow ground shader", exception);
        }
    }

    // Falls back to the vanilla position/texture/color shader until the custom one is loaded.
    public static ShaderInstance shader() { return shader == null ? GameRenderer.getPositionTexColorShader() : shader; }
}
