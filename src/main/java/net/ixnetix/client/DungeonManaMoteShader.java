/*
 * Defines the render type for mana motes and loads the shader it uses. TYPE reads the shader field
 * through a supplier each time, so it can be built when the class loads, before any shader exists.
 * ready() tells callers whether that field has been filled yet.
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
public final class DungeonManaMoteShader {
    private static ShaderInstance shader;
    /**
     * Quads with position, UV and colour. The buffer holds 65,536 bytes, quads are sorted on
     * upload and crumbling is not affected. Blending is translucent, the depth test is LEQUAL,
     * culling is off, and only colour is written, so motes never hide what lies behind them.
     */
    public static final RenderType TYPE = RenderType.create("dungeon_mana_mote",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 65_536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    public static boolean ready() { return shader != null; }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.parse("ixnetix:dungeon_mana_mote"),
                DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded);
    }
}
