/*
 * Builds the render type for light magic effects from a custom shader and additive blending over
 * quads. When client shaders register on the mod bus, the loaded shader is stored in a static
 * field. The render type's shader state reads that field through lightMagicShader(). That method
 * substitutes the vanilla position-texture-colour shader whenever the field is null, such as
 * before loading or after a failed load.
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
public final class CloverLightRenderTypes {
    /**
     * Written only by the registration callback or by its failure path.
     */
    private static ShaderInstance lightMagicShader;

    /**
     * Referring to the method instead of the field defers the lookup, so a shader assigned later
     * is used.
     */
    private static final RenderStateShard.ShaderStateShard LIGHT_MAGIC_SHADER =
        new RenderStateShard.ShaderStateShard(CloverLightRenderTypes::lightMagicShader);
    private static final RenderStateShard.TransparencyStateShard ADDITIVE_LIGHT =
        new RenderStateShard.TransparencyStateShard("ixnetix_additive_light", () -> {
            RenderSystem.enableBlend();
            // Colour times alpha is added to the existing pixel, so colour 1.0 at alpha 0.25 adds
            // 0.25 to each channel.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        }, () -> {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        });

    /**
     * Uses a 65536-byte buffer, with no crumbling overlay and sorting on upload. Depth is tested
     * but not written, so these glows do not hide one another, and culling is off so both faces
     * draw.
     */
    private static final RenderType LIGHT_MAGIC = RenderType.create(
        "ixnetix_light_magic", DefaultVertexFormat.POSITION_TEX_COLOR,
        VertexFormat.Mode.QUADS, 65536, false, true,
        RenderType.CompositeState.builder()
            .setShaderState(LIGHT_MAGIC_SHADER)
            .setTransparencyState(ADDITIVE_LIGHT)
            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setOutputState(RenderStateShard.MAIN_TARGET)
            .createCompositeState(false)
    );

    private CloverLightRenderTypes() {}

    public static RenderType lightMagic() {
        return LIGHT_MAGIC;
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(
                new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_light_magic"),
                    DefaultVertexFormat.POSITION_TEX_COLOR
                ),
                instance -> lightMagicShader = instance
            );
        } catch (IOException exception) {
            // Keeps lightMagicShader() on the vanilla fallback after a failed load.
            lightMagicShader = null;
            IxnetixMod.LOGGER.warn("Failed to load Light Magic shader", exception);
        }
    }

    private static ShaderInstance lightMagicShader() {
        return lightMagicShader == null ? GameRenderer.getPositionTexColorShader() : lightMagicShader;
    }
}
