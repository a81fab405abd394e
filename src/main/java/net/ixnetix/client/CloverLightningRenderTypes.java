/*
 * Builds client-only render types for lightning effects and fills their custom shader slots when
 * the mod event bus fires shader registration. Each render type pairs one of four shader slots
 * with either translucent or additive blending; the core and shell variants use normal alpha
 * blending, and the glow, trail and blitz variants add light. The shader shards hold method
 * references, so the shader is looked up each time a render type is set up rather than once at
 * class load. Until registration stores a shader, or after its load fails, every lookup falls back
 * to the game's position-texture-color shader, so the render types stay usable. Callers get the
 * fixed render types through the public getters.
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
public final class CloverLightningRenderTypes {
    /**
     * Written only by the registration callbacks or the failure handlers in registerShaders. It is
     * null before registration and after a failed load, and the lookup methods below treat null as
     * "use the fallback shader".
     */
    private static ShaderInstance thunderGodGlovesShader;
    private static ShaderInstance thunderclapOrbShader;
    private static ShaderInstance thunderFiendShader;
    private static ShaderInstance keraunosShader;
    /**
     * The method reference means the shard asks for the shader each time it is applied. A shader
     * stored later, for example on a resource reload, is therefore picked up without rebuilding
     * the render types.
     */
    private static final RenderStateShard.ShaderStateShard THUNDER_GOD_GLOVES_SHADER =
            new RenderStateShard.ShaderStateShard(CloverLightningRenderTypes::thunderGodGlovesShader);
    private static final RenderStateShard.ShaderStateShard THUNDERCLAP_ORB_SHADER =
            new RenderStateShard.ShaderStateShard(CloverLightningRenderTypes::thunderclapOrbShader);
    private static final RenderStateShard.ShaderStateShard THUNDER_FIEND_SHADER =
            new RenderStateShard.ShaderStateShard(CloverLightningRenderTypes::thunderFiendShader);
    private static final RenderStateShard.ShaderStateShard KERAUNOS_SHADER =
            new RenderStateShard.ShaderStateShard(CloverLightningRenderTypes::keraunosShader);
    /**
     * Additive blend: the source is scaled by its alpha and the destination is kept at full
     * weight, so overlapping glow only brightens. For example, a destination of 0.4 plus a source
     * of 0.5 at alpha 0.6 gives 0.4 + 0.3 = 0.7. The clear step turns blending off and restores
     * the default function, so later render types do not inherit additive blending.
     */
    private static final RenderStateShard.TransparencyStateShard ELECTRIC_ADDITIVE =
            new RenderStateShard.TransparencyStateShard("ixnetix_electric_additive",
                    () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                    },
                    () -> {
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    });
    /**
     * Arguments are name, vertex format, quads, buffer size, no crumbling and sort on upload. The
     * shell writes depth as well as colour, so geometry drawn later behind it is hidden. Culling
     * is off, so both faces of each quad are drawn.
     */
    private static final RenderType THUNDER_GOD_GLOVES_SHELL = RenderType.create(
            "ixnetix_thunder_god_gloves_shell",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            32768,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(THUNDER_GOD_GLOVES_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));
    /**
     * The glow writes colour but not depth, so stacked glow layers do not hide each other or the
     * shell. The less-or-equal depth test still lets solid geometry in front cover them.
     */
    private static final RenderType THUNDER_GOD_GLOVES_GLOW = RenderType.create(
            "ixnetix_thunder_god_gloves_glow",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            32768,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(THUNDER_GOD_GLOVES_SHADER)
                    .setTransparencyState(ELECTRIC_ADDITIVE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));
    /**
     * Same setup as the gloves shell, except that it binds the orb shader slot.
     */
    private static final RenderType THUNDERCLAP_ORB_CORE = RenderType.create(
            "ixnetix_thunderclap_orb_core",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            32768,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(THUNDERCLAP_ORB_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));
    private static final RenderType THUNDERCLAP_ORB_GLOW = RenderType.create(
            "ixnetix_thunderclap_orb_glow",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            32768,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(THUNDERCLAP_ORB_SHADER)
                    .setTransparencyState(ELECTRIC_ADDITIVE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));
    /**
     * The dome is translucent but writes only colour, so it does not block anything drawn after
     * it. It uses a buffer four times the size of the gloves and orb types.
     */
    private static final RenderType THUNDER_FIEND_DOME = RenderType.create(
            "ixnetix_thunder_fiend_dome",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            131072,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(THUNDER_FIEND_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));
    private static final RenderType THUNDER_FIEND_GLOW = RenderType.create(
            "ixnetix_thunder_fiend_glow",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            131072,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(THUNDER_FIEND_SHADER)
                    .setTransparencyState(ELECTRIC_ADDITIVE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));
    /**
     * The trail binds the gloves shader rather than the fiend shader. Only the blend mode and
     * buffer size tie it to the fiend group.
     */
    private static final RenderType THUNDER_FIEND_TRAIL = RenderType.create(
            "ixnetix_thunder_fiend_trail",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            131072,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(THUNDER_GOD_GLOVES_SHADER)
                    .setTransparencyState(ELECTRIC_ADDITIVE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));
    /**
     * The core uses the same colour-only translucent setup as the fiend dome, but with the
     * keraunos shader slot.
     */
    private static final RenderType KERAUNOS_CORE = RenderType.create(
            "ixnetix_keraunos_core",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            131072,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(KERAUNOS_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));
    private static final RenderType KERAUNOS_GLOW = RenderType.create(
            "ixnetix_keraunos_glow",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            131072,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(KERAUNOS_SHADER)
                    .setTransparencyState(ELECTRIC_ADDITIVE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));
    /**
     * The blitz has the largest buffer of all these types, 262144, and borrows the gloves shader
     * with additive blending.
     */
    private static final RenderType KERAUNOS_BLITZ = RenderType.create(
            "ixnetix_keraunos_blitz",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            262144,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(THUNDER_GOD_GLOVES_SHADER)
                    .setTransparencyState(ELECTRIC_ADDITIVE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    private CloverLightningRenderTypes() {
    }

    /**
     * Returns the additive glow variant; the depth-writing shell comes from thunderGodGlovesShell.
     */
    public static RenderType thunderGodGloves() {
        return THUNDER_GOD_GLOVES_GLOW;
    }

    public static RenderType thunderGodGlovesShell() {
        return THUNDER_GOD_GLOVES_SHELL;
    }

    public static RenderType thunderclapOrbCore() {
        return THUNDERCLAP_ORB_CORE;
    }

    public static RenderType thunderclapOrbGlow() {
        return THUNDERCLAP_ORB_GLOW;
    }

    public static RenderType thunderFiendDome() {
        return THUNDER_FIEND_DOME;
    }

    public static RenderType thunderFiendGlow() {
        return THUNDER_FIEND_GLOW;
    }

    public static RenderType thunderFiendTrail() {
        return THUNDER_FIEND_TRAIL;
    }

    public static RenderType keraunosCore() {
        return KERAUNOS_CORE;
    }

    public static RenderType keraunosGlow() {
        return KERAUNOS_GLOW;
    }

    public static RenderType keraunosBlitz() {
        return KERAUNOS_BLITZ;
    }

    /**
     * Each shader loads in its own try block, so an IOException on one does not stop the other
     * three from registering. The event calls the callback with the loaded instance, which is then
     * stored in the matching field.
     */
    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_thunder_god_gloves"),
                    DefaultVertexFormat.POSITION_TEX_COLOR),
                    shader -> thunderGodGlovesShader = shader);
        } catch (IOException exception) {
            // Clearing the field means a shader left over from an earlier load is not reused once
            // its replacement fails; the lookup then falls back.
            thunderGodGlovesShader = null;
            IxnetixMod.LOGGER.warn("Failed to load Thunder God's Gloves shader", exception);
        }
        try {
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_thunder_fiend"),
                    DefaultVertexFormat.POSITION_TEX_COLOR),
                    shader -> thunderFiendShader = shader);
        } catch (IOException exception) {
            thunderFiendShader = null;
            IxnetixMod.LOGGER.warn("Failed to load Thunder Fiend shader", exception);
        }
        try {
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_thunderclap_orb"),
                    DefaultVertexFormat.POSITION_TEX_COLOR),
                    shader -> thunderclapOrbShader = shader);
        } catch (IOException exception) {
            thunderclapOrbShader = null;
            IxnetixMod.LOGGER.warn("Failed to load Thunderclap Crumbling Orb shader", exception);
        }
        try {
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_keraunos"),
                    DefaultVertexFormat.POSITION_TEX_COLOR),
                    shader -> keraunosShader = shader);
        } catch (IOException exception) {
            keraunosShader = null;
            IxnetixMod.LOGGER.warn("Failed to load Keraunos rune shader", exception);
        }
    }

    /**
     * Visible within the package, unlike the fiend and keraunos lookups. It returns the stored
     * shader if present and otherwise the game's position-texture-color shader.
     */
    static ShaderInstance thunderGodGlovesShader() {
        return thunderGodGlovesShader == null ? GameRenderer.getPositionTexColorShader() : thunderGodGlovesShader;
    }

    static ShaderInstance thunderclapOrbShader() {
        return thunderclapOrbShader == null ? GameRenderer.getPositionTexColorShader() : thunderclapOrbShader;
    }

    private static ShaderInstance thunderFiendShader() {
        return thunderFiendShader == null ? GameRenderer.getPositionTexColorShader() : thunderFiendShader;
    }

    private static ShaderInstance keraunosShader() {
        return keraunosShader == null ? GameRenderer.getPositionTexColorShader() : keraunosShader;
    }
}
