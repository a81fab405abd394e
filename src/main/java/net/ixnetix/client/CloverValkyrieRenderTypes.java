/*
 * Defines one translucent quad render type for the Valkyrie beam, whose shader is looked up at
 * draw time. The shader is filled in when the mod bus fires shader registration. Until then, or if
 * loading fails, shader() hands back the vanilla position-texture-colour shader instead.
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
public final class CloverValkyrieRenderTypes {
    private static ShaderInstance shader;
    /**
     * The shard holds a method reference rather than a shader, so each draw sees whatever shader()
     * returns at that moment: the custom one once loaded, otherwise the fallback.
     */
    private static final RenderStateShard.ShaderStateShard SHADER = new RenderStateShard.ShaderStateShard(CloverValkyrieRenderTypes::shader);
    /**
     * Setup turns on standard alpha blending. Teardown disables blending and restores the default
     * blend function, so render types drawn afterwards are not left blending.
     */
    private static final RenderStateShard.TransparencyStateShard TRANSLUCENT = new RenderStateShard.TransparencyStateShard("valkyrie_translucent", () -> { RenderSystem.enableBlend(); RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA); }, () -> { RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc(); });
    /**
     * Position, texture and colour quads with a 131072-byte buffer, not affecting crumbling, and
     * sorted on upload for translucency. It is depth-tested but writes colour only, so beams do
     * not hide one another through the depth buffer, and culling is off so both faces draw.
     */
    private static final RenderType BEAM = RenderType.create("ixnetix_valkyrie", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 131072, false, true, RenderType.CompositeState.builder()
        .setShaderState(SHADER).setTransparencyState(TRANSLUCENT).setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST).setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_WRITE).setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));
    private CloverValkyrieRenderTypes() {}
    public static RenderType beam() { return BEAM; }
    /**
     * Becomes true only after the registration callback has stored the loaded shader.
     */
    public static boolean ready() { return shader != null; }
    /**
     * A load failure is logged and clears shader, so the vanilla fallback is used.
     */
    @SubscribeEvent public static void registerShaders(RegisterShadersEvent event) { try { event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_valkyrie"), DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded); } catch (IOException exception) { shader = null; IxnetixMod.LOGGER.warn("Failed to load Valkyrie shader", exception); } }
    public static ShaderInstance shader() { return shader == null ? GameRenderer.getPositionTexColorShader() : shader; }
}
