/*
 * Defines two translucent quad render types that share one custom shader. The body type culls back
 * faces and writes depth. The glow type is double-sided and writes colour only, so trails never
 * hide what lies behind them. The shader stays null until RegisterShadersEvent delivers it; ready
 * reports this, and uniforms does nothing before then.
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
public final class CloverStingersRenderTypes {
    private static ShaderInstance shader;
    /**
     * The shader is read through a lambda at draw time, so these types can be built before the
     * shader exists.
     */
    private static final RenderType BODY = RenderType.create("demon_porcupine_quills", DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS, 131072, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
                    .createCompositeState(false));
    private static final RenderType GLOW = RenderType.create("demon_porcupine_glow", DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS, 65536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    public static RenderType body() {
        return BODY;
    }

    public static RenderType glow() {
        return GLOW;
    }

    public static boolean ready() {
        return shader != null;
    }

    /**
     * Sets the animation clock and fade, and is called before each batch is flushed so that batch
     * draws with them.
     */
    public static void uniforms(float clock, float fade) {
        if (shader != null) {
            // safeGetUniform tolerates a shader that lacks the named uniform.
            shader.safeGetUniform("Clock").set(clock);
            shader.safeGetUniform("Fade").set(fade);
        }
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        // Loads ixnetix:demon_stingers for position, texture and colour vertices; the callback
        // stores the new instance each time shaders load.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.parse("ixnetix:demon_stingers"), DefaultVertexFormat.POSITION_TEX_COLOR),
                instance -> shader = instance);
    }
}
