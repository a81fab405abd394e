/*
 * Builds the additive render type for the beam and loads its custom shader during shader
 * registration on the mod bus. The shader shard reads the field through shader(), so the render
 * type can be created statically before the shader exists. ready reports whether the custom shader
 * loaded, and shader() otherwise returns the vanilla position-tex-color shader.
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
public final class CloverSpiritStormRenderTypes {
    /**
     * Set by the registration callback; null until loaded or after a load failure.
     */
    private static ShaderInstance shader;
    private static final RenderStateShard.ShaderStateShard SHADER = new RenderStateShard.ShaderStateShard(CloverSpiritStormRenderTypes::shader);
    /**
     * Source alpha times ONE adds colors, so overlapping tubes brighten; teardown restores default
     * blending for later draws.
     */
    private static final RenderStateShard.TransparencyStateShard ADDITIVE =
            new RenderStateShard.TransparencyStateShard("spirit_storm_additive", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });
    /**
     * Depth-tested but writing only color, so beams never hide each other or later geometry;
     * culling is off so the tube's inside faces also show.
     */
    private static final RenderType BEAM = RenderType.create(
            "ixnetix_spirit_storm",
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
                    .createCompositeState(false)
    );

    private CloverSpiritStormRenderTypes() {
    }

    public static RenderType beam() {
        return BEAM;
    }

    public static boolean ready() {
        return shader != null;
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_spirit_storm"),
                    DefaultVertexFormat.POSITION_TEX_COLOR
            ), loaded -> shader = loaded);
        } catch (IOException exception) {
            // Left null on failure, so render skips drawing rather than using the fallback shader.
            shader = null;
            IxnetixMod.LOGGER.warn("Failed to load Spirit Storm shader", exception);
        }
    }

    public static ShaderInstance shader() {
        // Falls back to the vanilla shader so the shard always has a shader to bind.
        return shader == null ? GameRenderer.getPositionTexColorShader() : shader;
    }
}
