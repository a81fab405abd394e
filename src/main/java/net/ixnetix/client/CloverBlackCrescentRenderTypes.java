/*
 * Declares a translucent quad render type whose shader is looked up lazily, and loads the Black
 * Crescent shader program when the client registers shaders. The loaded program reaches a static
 * field through the registration callback. ready() reports whether that has happened, and shader()
 * falls back to vanilla's position-texture-color shader until it has.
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

/** Translucent client-only render type for the Black Crescent shader. */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverBlackCrescentRenderTypes {
    private static ShaderInstance shader;
    /**
     * The shard calls shader() each time it is applied, so it picks up the custom program once the
     * callback stores it.
     */
    private static final RenderStateShard.ShaderStateShard SHADER =
            new RenderStateShard.ShaderStateShard(CloverBlackCrescentRenderTypes::shader);
    /**
     * Standard alpha blending during setup. Teardown disables blending and restores the default
     * blend function so later render types start from default blending.
     */
    private static final RenderStateShard.TransparencyStateShard TRANSLUCENT =
            new RenderStateShard.TransparencyStateShard("black_crescent_translucent", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });
    /**
     * The buffer is 131072 bytes, has no crumbling overlay and is sorted on upload. Depth is
     * tested but only color is written, so overlapping translucent surfaces do not hide each
     * other, and culling is off so both sides of each quad show.
     */
    private static final RenderType BEAM = RenderType.create("ixnetix_black_crescent",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 131072, false, true,
            RenderType.CompositeState.builder().setShaderState(SHADER).setTransparencyState(TRANSLUCENT)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST).setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE).setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    private CloverBlackCrescentRenderTypes() {
    }

    public static RenderType beam() {
        return BEAM;
    }

    public static boolean ready() {
        return shader != null;
    }

    /**
     * On IOException a warning is logged and the shader field is cleared to null.
     */
    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        try {
            // The field is set only when the event hands the loaded instance to this callback, not
            // when the instance is constructed.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_black_crescent"),
                    DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded);
        } catch (IOException exception) {
            shader = null;
            IxnetixMod.LOGGER.warn("Failed to load Black Crescent shader", exception);
        }
    }

    public static ShaderInstance shader() {
        return shader == null ? GameRenderer.getPositionTexColorShader() : shader;
    }
}
