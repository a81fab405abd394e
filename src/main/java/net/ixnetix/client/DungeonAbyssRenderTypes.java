/*
 * Holds the render type for dungeon abyss flame beams and the shader that drives it.
 * registerShaders loads the shader on the client mod bus, and shader() supplies the vanilla
 * position/texture/colour shader while the custom one is missing, so beam() stays usable after a
 * failed load. ready() lets callers tell whether the custom shader is in use.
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
public final class DungeonAbyssRenderTypes {
    private static ShaderInstance shader;
    /**
     * The method reference is resolved at draw time, so the fallback is picked per draw rather
     * than fixed at class load.
     */
    private static final RenderStateShard.ShaderStateShard SHADER = new RenderStateShard.ShaderStateShard(DungeonAbyssRenderTypes::shader);
    /**
     * Premultiplied blending: source colour is added unscaled and the destination is scaled by one
     * minus source alpha; teardown restores the default blend.
     */
    private static final RenderStateShard.TransparencyStateShard PREMULTIPLIED = new RenderStateShard.TransparencyStateShard("dungeon_abyss_premultiplied", () -> { RenderSystem.enableBlend(); RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA); }, () -> { RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc(); });
    /**
     * A 128 KiB buffer; only colour is written, so beams are depth-tested but never hide each
     * other through the depth buffer.
     */
    private static final RenderType BEAM = RenderType.create("ixnetix_dungeon_abyss", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 128 * 1024, false, true, RenderType.CompositeState.builder().setShaderState(SHADER).setTransparencyState(PREMULTIPLIED).setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST).setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_WRITE).setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));
    private DungeonAbyssRenderTypes() {}
    public static RenderType beam() { return BEAM; }
    public static boolean ready() { return shader != null; }
    @SubscribeEvent public static void registerShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("ixnetix", "dungeon_abyss_flame"), DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded);
        } catch (IOException exception) { shader = null; IxnetixMod.LOGGER.warn("Failed to load dungeon Abyss flame shader", exception); }
    }
    public static ShaderInstance shader() { return shader == null ? GameRenderer.getPositionTexColorShader() : shader; }
}
