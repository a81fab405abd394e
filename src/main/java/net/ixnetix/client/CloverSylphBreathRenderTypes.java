/*
 * Builds a translucent quad render type for a breath beam whose shader is loaded when shaders are
 * registered. Until that shader arrives, shader() falls back to the game's position-texture-colour
 * shader and ready() reports false, so callers can check it before drawing.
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
public final class CloverSylphBreathRenderTypes {
  private CloverSylphBreathRenderTypes() {}

  private static ShaderInstance shader;

  /**
   * The supplier is read each time the render type is set up, so a shader assigned later by
   * registerShaders is picked up.
   */
  private static final RenderStateShard.ShaderStateShard SHADER =
      new RenderStateShard.ShaderStateShard(CloverSylphBreathRenderTypes::shader);

  /**
   * Standard alpha blending while drawing; afterwards blending is turned off and the default blend
   * function is restored.
   */
  private static final RenderStateShard.TransparencyStateShard TRANSLUCENT =
      new RenderStateShard.TransparencyStateShard("sylph_breath_translucent",
          () -> { RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA); },
          () -> { RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc(); });

  /**
   * Depth is tested but not written (colour-only mask), so the beam does not hide geometry drawn
   * after it; culling is off so both faces show; 131_072 is the buffer size in bytes and sorting
   * on upload is on.
   */
  private static final RenderType BEAM = RenderType.create("ixnetix_sylph_breath",
      DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 131_072, false, true,
      RenderType.CompositeState.builder()
          .setShaderState(SHADER).setTransparencyState(TRANSLUCENT)
          .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
          .setCullState(RenderStateShard.NO_CULL)
          .setWriteMaskState(RenderStateShard.COLOR_WRITE)
          .setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));

  public static RenderType beam() { return BEAM; }
  public static boolean ready() { return shader != null; }

  @SubscribeEvent
  public static void registerShaders(RegisterShadersEvent event) {
    try {
      // The callback stores the shader once the game has loaded it.
      event.registerShader(new ShaderInstance(event.getResourceProvider(),
          ResourceLocation.fromNamespaceAndPath(
          "ixnetix", "rendertype_sylph_breath"),
          DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded);
    } catch (IOException exception) {
      // The shader is cleared to null; while null, ready() stays false and nothing is drawn.
      shader = null;
      IxnetixMod.LOGGER.warn("Failed to load Sylph's Breath shader", exception);
    }
  }

  public static ShaderInstance shader() {
    return shader == null ? GameRenderer.getPositionTexColorShader() : shader;
  }
}
