/*
 * Registers a shader loaded from the mod's resources and builds a translucent quad render type
 * that draws with it. SURFACE is created when the class loads, before any shader exists, so its
 * shader supplier reads the static field each time the state is applied rather than capturing a
 * value. The field is filled only by the registration callback, and ready() reports whether that
 * has happened.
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
public final class DungeonTrapShaders {
    /**
     * Null until the callback passed to registerShader stores the loaded instance.
     */
    private static ShaderInstance shader;
    /**
     * Position/texture/color quads with a 65,536-byte buffer, blended translucently, depth-tested
     * with LEQUAL but writing colour only, so these surfaces never hide what is drawn behind them;
     * culling is off so both faces show. The supplier yields null until the shader is registered,
     * which ready() exposes.
     */
    public static final RenderType SURFACE = RenderType.create("dungeon_element", DefaultVertexFormat.POSITION_TEX_COLOR,
                                                                VertexFormat.Mode.QUADS, 65_536, false, true,
                                                                RenderType.CompositeState.builder()
                                                                        .setShaderState(new RenderStateShard.ShaderStateShard(() -> DungeonTrapShaders.shader))
                                                                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                                                                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                                                                        .setCullState(RenderStateShard.NO_CULL)
                                                                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                                                                        .setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));

    public static boolean ready() { return shader != null; }

    @SubscribeEvent
    public static void register(RegisterShadersEvent e) throws IOException {
        // A missing or malformed shader definition surfaces as the IOException thrown out of this
        // handler.
        e.registerShader(new ShaderInstance(e.getResourceProvider(), ResourceLocation.parse("ixnetix:dungeon_element"), DefaultVertexFormat.POSITION_TEX_COLOR), s -> shader = s);
    }
}
