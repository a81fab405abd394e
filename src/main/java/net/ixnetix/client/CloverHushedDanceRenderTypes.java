/*
 * Registers the Hushed Dance shader on the mod bus and defines the additive quad render type the
 * dance effects draw with. Until the shader loads, or if loading fails, shader() returns the
 * vanilla position-tex-color shader, and ready() reports whether the custom one is present.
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
public final class CloverHushedDanceRenderTypes {
    private static ShaderInstance shader;
    /**
     * A method reference, so the shader is looked up at draw time rather than when the class
     * loads.
     */
    private static final RenderStateShard.ShaderStateShard SHADER = new RenderStateShard.ShaderStateShard(
            CloverHushedDanceRenderTypes::shader);
    /**
     * SRC_ALPHA, ONE blending adds light, so overlapping ribbons brighten; the clear step restores
     * default blending.
     */
    private static final RenderStateShard.TransparencyStateShard ADDITIVE =
            new RenderStateShard.TransparencyStateShard("hushed_dance_additive", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });
    /**
     * Quads in POSITION_TEX_COLOR with a 131072-byte buffer and sorting on upload. LEQUAL depth
     * test hides it behind terrain, no culling shows both faces, and colour-only writes leave
     * depth untouched.
     */
    private static final RenderType BEAM = RenderType.create(
            "ixnetix_hushed_dance",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
            131072, false, true,
            RenderType.CompositeState.builder().setShaderState(SHADER)
                    .setTransparencyState(ADDITIVE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));

    private CloverHushedDanceRenderTypes() {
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
            // Must use the same vertex format as BEAM; the callback stores the shader each time it
            // is loaded.
            event.registerShader(new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath(
                                    "ixnetix",
                                    "rendertype_hushed_dance"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    loaded -> shader = loaded);
        } catch (IOException exception) {
            // A failed load leaves ready() false, so the effects skip drawing.
            shader = null;
            IxnetixMod.LOGGER.warn(
                    "Failed to load Spirit's Hushed Dance shader", exception);
        }
    }

    public static ShaderInstance shader() {
        return shader == null ? GameRenderer.getPositionTexColorShader()
                : shader;
    }
}
