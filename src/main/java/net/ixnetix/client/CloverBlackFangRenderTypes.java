/*
 * Defines the translucent quad render type used to draw the Black Tornado Fang beam and loads its
 * custom shader on the client mod bus. The shader field starts null and is filled by the
 * registration callback. BEAM reads the shader lazily through shader(), so it can be built at
 * class load and still pick up the custom shader once it exists.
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

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CloverBlackFangRenderTypes {
    private static ShaderInstance shader;
    /**
     * The state shard takes a supplier, so each use of BEAM calls shader() at draw time instead of
     * capturing the still-null field during class initialisation.
     */
    private static final RenderStateShard.ShaderStateShard SHADER = new RenderStateShard.ShaderStateShard(CloverBlackFangRenderTypes::shader);
    /**
     * Standard alpha blending gives src*alpha + dst*(1-alpha), so at alpha 0.25 the beam adds a
     * quarter of its colour. The teardown lambda restores the default blend so later render types
     * are not drawn with this state.
     */
    private static final RenderStateShard.TransparencyStateShard TRANSLUCENT = new RenderStateShard.TransparencyStateShard(
            "black_fang_translucent",
            () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            },
            () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            }
    );
    /**
     * The buffer is 131072 bytes. The first false keeps the type out of block-breaking overlays,
     * and the true sorts quads on upload, which translucent geometry needs. Writing colour without
     * depth, plus NO_CULL, lets overlapping beam faces blend from both sides, while LEQUAL testing
     * still lets solid world geometry hide the beam.
     */
    private static final RenderType BEAM = RenderType.create(
            "ixnetix_black_fang",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            131072,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(SHADER)
                    .setTransparencyState(TRANSLUCENT)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false)
    );

    private CloverBlackFangRenderTypes() {
    }

    public static RenderType beam() {
        return BEAM;
    }

    /**
     * Reports whether the custom shader was stored; shader() returns a usable program either way
     * because of its fallback.
     */
    public static boolean ready() {
        return shader != null;
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        try {
            // The consumer assigns the static field once the event has built the shader. Until
            // then, or after an IOException reading the resource, shader stays null and the
            // vanilla fallback applies.
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_black_fang"),
                    DefaultVertexFormat.POSITION_TEX_COLOR
            ), loaded -> shader = loaded);
        } catch (IOException exception) {
            shader = null;
            IxnetixMod.LOGGER.warn("Failed to load Black Tornado Fang shader", exception);
        }
    }

    // Falls back to the vanilla position/texture/color shader until the custom one has loaded.
    public static ShaderInstance shader() {
        return shader == null ? GameRenderer.getPositionTexColorShader() : shader;
    }
}
