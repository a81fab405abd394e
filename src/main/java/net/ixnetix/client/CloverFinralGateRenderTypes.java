/*
 * Defines an additively blended render type for the Finral gate beam and loads its custom shader
 * on the client mod bus. The render type reads the shader through a supplier at setup time, so a
 * shader loaded after class initialisation is still used. Until the shader loads, or if loading
 * fails, the vanilla position-texture-colour shader is used instead.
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
public final class CloverFinralGateRenderTypes {
    /**
     * Set only by the registration callback; null means the custom shader is not loaded.
     */
    private static ShaderInstance shader;
    /**
     * The method reference defers the lookup to render time, so BEAM always gets whichever shader
     * shader() returns at that moment.
     */
    private static final RenderStateShard.ShaderStateShard SHADER =
        new RenderStateShard.ShaderStateShard(CloverFinralGateRenderTypes::shader);
    /**
     * Source colour times its alpha is added onto what is already drawn, so overlapping beams
     * brighten each other; the teardown restores default blending for later render types.
     */
    private static final RenderStateShard.TransparencyStateShard ADDITIVE = new RenderStateShard.TransparencyStateShard(
        "finral_gate_additive",
        () -> {
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        },
        () -> {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        });
    /**
     * Position, UV and colour quads from the block atlas in a 131072-byte buffer, sorted on
     * upload; both faces are drawn and depth-tested, but only colour is written, so beams never
     * occlude geometry drawn after them.
     */
    private static final RenderType BEAM = RenderType.create(
        "ixnetix_finral_gate",
        DefaultVertexFormat.POSITION_TEX_COLOR,
        VertexFormat.Mode.QUADS,
        131072,
        false,
        true,
        RenderType.CompositeState.builder()
            .setShaderState(SHADER)
            .setTextureState(new RenderStateShard.TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false))
            .setTransparencyState(ADDITIVE)
            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setOutputState(RenderStateShard.MAIN_TARGET)
            .createCompositeState(false));

    private CloverFinralGateRenderTypes() {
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
            // The shader reaches the field through the callback, so the field stays null until the
            // event accepts it.
            event.registerShader(
                new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_finral_gate"),
                    DefaultVertexFormat.POSITION_TEX_COLOR),
                loaded -> shader = loaded);
        } catch (IOException exception) {
            // A failed load is logged, and shader is reset to null.
            shader = null;
            IxnetixMod.LOGGER.warn("Failed to load Finral gate shader", exception);
        }
    }

    /**
     * Falls back to the vanilla shader for the same vertex format so BEAM still draws after a
     * failed load.
     */
    public static ShaderInstance shader() {
        return shader == null ? GameRenderer.getPositionTexColorShader() : shader;
    }
}
