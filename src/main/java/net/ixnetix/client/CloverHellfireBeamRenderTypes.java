/*
 * Registers the hellfire beam shader and defines the additive render type the beam effects draw
 * with, plus a depth copy of the main framebuffer that the shader samples. The shader shard looks
 * the shader up lazily, so BEAM can be built before registration finishes. Until then, shader()
 * falls back to the vanilla position-tex-color shader and ready() reports false.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.ixnetix.IxnetixMod;
import net.minecraft.client.Minecraft;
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
public final class CloverHellfireBeamRenderTypes {
    /**
     * Set by the registration callback; stays null if loading throws.
     */
    private static ShaderInstance shader;
    private static final RenderStateShard.ShaderStateShard SHADER = new RenderStateShard.ShaderStateShard(CloverHellfireBeamRenderTypes::shader);
    /**
     * Adds source colour scaled by its alpha onto the framebuffer, so overlapping beams brighten;
     * the clear step restores default blending.
     */
    private static final RenderStateShard.TransparencyStateShard ADDITIVE = new RenderStateShard.TransparencyStateShard(
            "hellfire_beam_additive",
            () -> { RenderSystem.enableBlend(); RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); },
            () -> { RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc(); }
    );
    /**
     * Quads in POSITION_TEX_COLOR with a 131072-byte buffer, sorted on upload. No depth test, no
     * culling and colour-only writes mean beams are not clipped by the depth buffer here and write
     * no depth themselves.
     */
    private static final RenderType BEAM = RenderType.create(
            "ixnetix_hellfire_beam", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
            131072, false, true, RenderType.CompositeState.builder()
                    .setShaderState(SHADER).setTransparencyState(ADDITIVE)
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST).setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE).setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));
    /**
     * Created on first use and resized whenever the main target's size changes.
     */
    private static TextureTarget sceneDepth;

    private CloverHellfireBeamRenderTypes() {}
    public static RenderType beam() { return BEAM; }
    public static boolean ready() { return shader != null; }
    @SubscribeEvent public static void registerShaders(RegisterShadersEvent event) {
        try { event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_hellfire_beam"), DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded); }
        catch (IOException e) { shader = null; IxnetixMod.LOGGER.warn("Failed to load Hellfire beam shader", e); }
    }
    /** Copies the main target's depth into a texture the beam shader samples as SceneDepth. */
    public static void bindSceneDepth() {
        var mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        if (sceneDepth == null) sceneDepth = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        else if (sceneDepth.width != main.width || sceneDepth.height != main.height) sceneDepth.resize(main.width, main.height, Minecraft.ON_OSX);
        sceneDepth.copyDepthFrom(main);
        // copyDepthFrom changes framebuffer bindings, so the main target is bound again for the
        // draw that follows.
        main.bindWrite(false);
        shader().setSampler("SceneDepth", sceneDepth.getDepthTextureId());
    }
    public static ShaderInstance shader() { return shader == null ? GameRenderer.getPositionTexColorShader() : shader; }
}
