/*
 * Holds the render type and shader for the regrowth mesh. shaders stores the loaded instance when
 * the shader registration event fires; until then ready reports false and uniforms does nothing,
 * which keeps the layer from drawing. TYPE reads the shader through a supplier, so it can be built
 * before the instance exists.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverHydraRenderTypes {
    private static ShaderInstance shader;
    /**
     * Translucent quads with position, UV and color, drawn with a less-or-equal depth test but no
     * depth write so the layered tube and ribbons blend over each other, and no culling so inner
     * faces show.
     */
    private static final RenderType TYPE = RenderType.create(
            "hydra_regrowth",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            131072,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    public static RenderType type() {
        return TYPE;
    }

    public static boolean ready() {
        return shader != null;
    }

    public static void uniforms(final float time, final float fade) {
        if (shader != null) {
            shader.safeGetUniform("Clock").set(time);
            shader.safeGetUniform("Fade").set(fade);
        }
    }

    @SubscribeEvent
    public static void shaders(final RegisterShadersEvent e) throws IOException {
        e.registerShader(new ShaderInstance(
                e.getResourceProvider(),
                ResourceLocation.parse("ixnetix:hydra_regrowth"),
                DefaultVertexFormat.POSITION_TEX_COLOR), s -> shader = s);
    }
}
