package net.ixnetix.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/**
 * Render types of the beast armour (bear claws, rhinoceros aura, claw flight). They draw with the
 * Thunder God's Gloves shader; each beast layer passes its own U range (mode * 2), apart from the
 * ranges the gloves use. The types themselves are separate, so beast and lightning quads batch
 * apart.
 */
public final class CloverBeastRenderTypes {
    private static final RenderStateShard.ShaderStateShard SHADER =
            new RenderStateShard.ShaderStateShard(CloverLightningRenderTypes::thunderGodGlovesShader);
    /**
     * Additive blending, so the glow and aura only brighten what is behind them.
     */
    private static final RenderStateShard.TransparencyStateShard ADDITIVE =
            new RenderStateShard.TransparencyStateShard("ixnetix_beast_additive",
                    () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                    },
                    () -> {
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    });
    /**
     * The translucent, depth-writing shell, like the gloves' shell.
     */
    private static final RenderType SHELL = RenderType.create(
            "ixnetix_beast_shell",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            32768,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));
    private static final RenderType GLOW = RenderType.create(
            "ixnetix_beast_glow",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            32768,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(SHADER)
                    .setTransparencyState(ADDITIVE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));
    /**
     * Same state as the glow, with a larger buffer for the rhinoceros aura mesh.
     */
    private static final RenderType AURA = RenderType.create(
            "ixnetix_beast_aura",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            262144,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(SHADER)
                    .setTransparencyState(ADDITIVE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    private CloverBeastRenderTypes() {
    }

    /**
     * The additive glow layer. The depth-writing shell comes from thunderGodGlovesShell.
     */
    public static RenderType thunderGodGloves() {
        return GLOW;
    }

    public static RenderType thunderGodGlovesShell() {
        return SHELL;
    }

    public static RenderType aura() {
        return AURA;
    }
}
