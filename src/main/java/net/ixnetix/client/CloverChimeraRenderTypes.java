/*
 * Holds two translucent quad render types that share one custom shader, plus helpers to push its
 * Clock and Fade uniforms. The shader field starts null and is filled by the registration callback
 * when shaders load, so callers should check ready() before drawing and call uniforms before each
 * batch.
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
public final class CloverChimeraRenderTypes {
    /**
     * Written only by the registration callback in shaders; stays null until the first shader load
     * completes.
     */
    private static ShaderInstance shader;
    /**
     * The shader shard reads the field through a supplier, so this type can be built at class load
     * before the shader exists. No culling and colour-only writes let both faces show without
     * hiding anything drawn later behind it.
     */
    private static final RenderType TYPE =
            RenderType.create("chimera_roar", DefaultVertexFormat.POSITION_TEX_COLOR,
                    VertexFormat.Mode.QUADS, 131_072, false, true,
                    RenderType.CompositeState.builder()
                            .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                            .setCullState(RenderStateShard.NO_CULL)
                            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                            .createCompositeState(false));
    /**
     * Same shader and blending as TYPE, but back faces are culled and depth is written, so nearer
     * parts of a head hide its farther parts.
     */
    private static final RenderType HEAD =
            RenderType.create("chimera_head", DefaultVertexFormat.POSITION_TEX_COLOR,
                    VertexFormat.Mode.QUADS, 131_072, false, true,
                    RenderType.CompositeState.builder()
                            .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                            .setCullState(RenderStateShard.CULL)
                            .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
                            .createCompositeState(false));

    public static RenderType type() { return TYPE; }
    public static RenderType head() { return HEAD; }
    /**
     * Callers use this to skip drawing until the shader has loaded at least once.
     */
    public static boolean ready() { return shader != null; }

    /**
     * Does nothing before the shader loads, so calling it early is harmless.
     */
    public static void uniforms(float time, float fade) {
        if (shader != null) {
            shader.safeGetUniform("Clock").set(time);
            shader.safeGetUniform("Fade").set(fade);
        }
    }

    /**
     * The ShaderInstance constructor throws IOException if the resource cannot be read; the event
     * passes the built instance to the callback, which stores it.
     */
    @SubscribeEvent
    public static void shaders(RegisterShadersEvent e) throws IOException {
        e.registerShader(new ShaderInstance(e.getResourceProvider(),
                        ResourceLocation.parse("ixnetix:chimera_roar"),
                        DefaultVertexFormat.POSITION_TEX_COLOR),
                s -> shader = s);
    }
}
