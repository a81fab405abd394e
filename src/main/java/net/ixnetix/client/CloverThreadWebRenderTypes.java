/*
 * Owns the thread shader and the render type that draws with it. register() loads the shader on
 * the mod bus and stores it through a callback. TYPE reads the field through a supplier at draw
 * time, so it can be built before the shader exists; callers must check ready() before drawing,
 * and time() sets the Clock uniform only once the shader is present.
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
public final class CloverThreadWebRenderTypes {
    /**
     * Null until the registration callback runs, and replaced on each later registration.
     */
    private static ShaderInstance shader;
    /** Translucent, double-sided strands that write color but not depth. */
    private static final RenderType TYPE = RenderType.create("thread_weave", DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS, 131_072, false, true, RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST).setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(false));

    public static RenderType type() {
        return TYPE;
    }

    public static boolean ready() {
        return shader != null;
    }

    /**
     * Does nothing before the shader loads, so calling it early is harmless.
     */
    public static void time(float value) {
        if (shader != null) {
            shader.safeGetUniform("Clock").set(value);
        }
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // The callback assigns the loaded instance, which is what makes ready() return true.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.parse("ixnetix:thread_weave"), DefaultVertexFormat.POSITION_TEX_COLOR),
                value -> shader = value);
    }

    private CloverThreadWebRenderTypes() {
    }
}
