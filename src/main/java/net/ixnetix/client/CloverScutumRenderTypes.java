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

/**
 * Render types of Quartile Scutum and Quintile: Atrum Scutum. Both types draw with one shader, so
 * the Clock uniform set on shader() serves the beam and the atrum pass alike.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverScutumRenderTypes {
    private static ShaderInstance shader;
    /**
     * Resolves the shader at draw time, so both types work before the custom shader loads.
     */
    private static final RenderStateShard.ShaderStateShard SHADER =
        new RenderStateShard.ShaderStateShard(CloverScutumRenderTypes::shader);
    /**
     * Additive blend (SRC_ALPHA, ONE): the beam only brightens what is behind it.
     */
    private static final RenderStateShard.TransparencyStateShard ADDITIVE = new RenderStateShard.TransparencyStateShard(
        "scutum_additive", () -> { RenderSystem.enableBlend(); RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); },
        () -> { RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc(); });
    /**
     * Plain alpha blend (SRC_ALPHA, ONE_MINUS_SRC_ALPHA), so the dark ink of the Atrum variants
     * covers what is behind it instead of vanishing as an additive layer would.
     */
    private static final RenderStateShard.TransparencyStateShard TRANSLUCENT = new RenderStateShard.TransparencyStateShard(
        "scutum_translucent", () -> { RenderSystem.enableBlend(); RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA); },
        () -> { RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc(); });
    /**
     * COLOR_WRITE keeps the quads out of the depth buffer so overlapping ones do not hide each
     * other. LEQUAL still hides them behind terrain.
     */
    private static final RenderType BEAM = RenderType.create("ixnetix_scutum", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
        131072, false, true, RenderType.CompositeState.builder().setShaderState(SHADER).setTransparencyState(ADDITIVE).setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_WRITE).setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));
    private static final RenderType ATRUM = RenderType.create("ixnetix_scutum_atrum", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
        65536, false, true, RenderType.CompositeState.builder().setShaderState(SHADER).setTransparencyState(TRANSLUCENT).setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_WRITE).setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));

    private CloverScutumRenderTypes() {
    }

    public static RenderType beam() {
        return BEAM;
    }

    public static RenderType atrum() {
        return ATRUM;
    }

    /**
     * True only once the custom shader has loaded.
     */
    public static boolean ready() {
        return shader != null;
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_scutum"), DefaultVertexFormat.POSITION_TEX_COLOR),
                loaded -> shader = loaded);
        } catch (IOException exception) {
            // On failure the field stays null, so ready() stays false.
            shader = null;
            IxnetixMod.LOGGER.warn("Failed to load Quartile Scutum shader", exception);
        }
    }

    public static ShaderInstance shader() {
        // Falls back to the vanilla position-tex-color shader, which takes the same vertex format.
        return shader == null ? GameRenderer.getPositionTexColorShader() : shader;
    }
}
