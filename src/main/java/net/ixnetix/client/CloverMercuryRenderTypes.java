/*
 * Creates two opaque quad render types and loads their shaders when the client registers shaders.
 * The render types are built in the static initializer, before any shader exists. Each one
 * therefore reads its shader field through a supplier when it draws, and register fills those
 * fields through the event callbacks. time pushes a clock value into whichever shaders have
 * loaded.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverMercuryRenderTypes {
    private static ShaderInstance shader;
    private static ShaderInstance regalShader;
    private static final RenderType MERCURY = make("ixnetix_mercury", () -> shader);
    private static final RenderType REGAL = make("ixnetix_regal_mercury", () -> regalShader);

    private static RenderType make(String name, Supplier<ShaderInstance> shaderSupplier) {
        // Both types take position, UV, color and normal in quads with a 256 KiB buffer. They draw
        // opaque with back-face culling and less-or-equal depth testing, and write both color and
        // depth to the main target.
        return RenderType.create(name, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL,
                VertexFormat.Mode.QUADS, 256 * 1024, false, false,
                RenderType.CompositeState.builder().setShaderState(new RenderStateShard.ShaderStateShard(shaderSupplier))
                        .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setCullState(RenderStateShard.CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
                        .setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));
    }

    public static RenderType regal() { return REGAL; }
    public static RenderType mercury() { return MERCURY; }
    /**
     * Readiness is judged from the main shader alone.
     */
    public static boolean ready() { return shader != null; }
    public static void time(float value) {
        // Each shader receives the value only after its callback has stored it. safeGetUniform
        // tolerates a shader that has no Clock uniform.
        if (shader != null) shader.safeGetUniform("Clock").set(value);
        if (regalShader != null) regalShader.safeGetUniform("Clock").set(value);
    }
    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("ixnetix", "mercury_regal"),
                DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL), value -> regalShader = value);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("ixnetix", "mercury"),
                DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL), value -> shader = value);
    }
}
