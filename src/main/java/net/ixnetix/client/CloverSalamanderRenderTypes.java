/*
 * Builds two quad render types that share one shader, which is loaded when shaders are registered.
 * Both are translucent, depth tested and drawn without culling. core() also writes depth, while
 * flame() writes only color, so flame layers blend over the core without hiding one another. Until
 * registration sets the shader, ready() is false and uniforms() does nothing.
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

/** Render types and shader uniforms for Salamander flames. */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverSalamanderRenderTypes {
  private static ShaderInstance shader;
  /**
   * The shader is read through a lambda at draw time, so these types can be built before it
   * exists. Both use a 131072 buffer and the sort-on-upload flag.
   */
  private static final RenderType TYPE = RenderType.create(
      "salamander_breath", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
      131072, false, true,
      RenderType.CompositeState.builder()
          .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
          .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
          .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
          .setCullState(RenderStateShard.NO_CULL)
          .setWriteMaskState(RenderStateShard.COLOR_WRITE)
          .createCompositeState(false));

  private static final RenderType HEAD = RenderType.create(
      "spirit_fireball_core", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
      131072, false, true,
      RenderType.CompositeState.builder()
          .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
          .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
          .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
          .setCullState(RenderStateShard.NO_CULL)
          .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
          .createCompositeState(false));

  public static RenderType flame() { return TYPE; }

  public static RenderType core() { return HEAD; }

  public static boolean ready() { return shader != null; }

  /**
   * Sets Material, Clock and Fade on the shared shader, so they apply to whichever of the two
   * types is flushed next.
   */
  public static void uniforms(float time, float fade, int material) {
    if (shader != null) {
      shader.safeGetUniform("Material").set(material);
      shader.safeGetUniform("Clock").set(time);
      shader.safeGetUniform("Fade").set(fade);
    }
  }

  @SubscribeEvent
  public static void shaders(RegisterShadersEvent e)
      throws IOException {
    // The callback stores the loaded instance, which both render types and ready() read.
    e.registerShader(
        new ShaderInstance(
            e.getResourceProvider(),
            ResourceLocation.parse("ixnetix:salamander_breath"),
            DefaultVertexFormat.POSITION_TEX_COLOR),
        s -> shader = s);
  }
}
