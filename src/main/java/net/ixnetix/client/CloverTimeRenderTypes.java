/*
 * Defines eleven client-side render types for the chrono effects and loads the six custom shaders
 * they draw with. Each render type is a static final built once. Its shader state holds a supplier
 * pointing at one of the private lookup methods at the bottom of the class. Those methods read
 * static fields that registerShaders fills in whenever the client loads shaders. Because the
 * lookup runs at draw time, a type built before any shader exists still picks up the loaded shader
 * later, and draws with the vanilla position-texture-color shader while a field is null. All types
 * share the POSITION_TEX_COLOR quad format, no face culling and colour-only writes to the main
 * target; they differ in shader, blending, depth test and buffer size.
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

/**
 * The annotation subscribes the static registerShaders handler on the mod event bus, and only for
 * the client distribution.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverTimeRenderTypes {
    /**
     * Holds one compiled shader program per shader file. Each field is null until registerShaders
     * succeeds for that file, and is reassigned by the load callback each time shaders load again.
     */
    private static ShaderInstance chronoStasisShader;
    private static ShaderInstance chronoStasisRingShader;
    private static ShaderInstance chronoProjectileShader;
    private static ShaderInstance chronoProjectileShotShader;
    private static ShaderInstance chronoProjectileBeamShader;
    private static ShaderInstance chronoAnastasisClockShader;
    /**
     * Each shader shard wraps a supplier rather than a ShaderInstance, so the method reference is
     * evaluated whenever the render type sets up its state. That is what lets these static finals
     * be built at class load, before any shader has been compiled.
     */
    private static final RenderStateShard.ShaderStateShard CHRONO_STASIS_SHADER =
            new RenderStateShard.ShaderStateShard(CloverTimeRenderTypes::chronoStasisShader);
    private static final RenderStateShard.ShaderStateShard CHRONO_STASIS_RING_SHADER =
            new RenderStateShard.ShaderStateShard(CloverTimeRenderTypes::chronoStasisRingShader);
    private static final RenderStateShard.ShaderStateShard CHRONO_PROJECTILE_SHADER =
            new RenderStateShard.ShaderStateShard(CloverTimeRenderTypes::chronoProjectileShader);
    private static final RenderStateShard.ShaderStateShard CHRONO_PROJECTILE_SHOT_SHADER =
            new RenderStateShard.ShaderStateShard(CloverTimeRenderTypes::chronoProjectileShotShader);
    private static final RenderStateShard.ShaderStateShard CHRONO_PROJECTILE_BEAM_SHADER =
            new RenderStateShard.ShaderStateShard(CloverTimeRenderTypes::chronoProjectileBeamShader);
    private static final RenderStateShard.ShaderStateShard CHRONO_ANASTASIS_CLOCK_SHADER =
            new RenderStateShard.ShaderStateShard(CloverTimeRenderTypes::chronoAnastasisClockShader);
    /**
     * Additive blend used by two of the glow types: output = source × source alpha + destination,
     * so this layer can only brighten what is behind it. For example, a source channel of 0.8 at
     * alpha 0.5 over a destination of 0.4 gives 0.4 + 0.4 = 0.8.
     */
    private static final RenderStateShard.TransparencyStateShard TIME_GLOW =
            new RenderStateShard.TransparencyStateShard(
                    "ixnetix_time_glow",
                    () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFunc(
                                GlStateManager.SourceFactor.SRC_ALPHA,
                                GlStateManager.DestFactor.ONE);
                    },
                    () -> {
                        // Clearing restores the default alpha blend function as well as disabling
                        // blending. Without that, a later render type that only enables blending
                        // would inherit the additive ONE destination factor.
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    });

    /**
     * The arguments after the mode are the buffer size in bytes, no crumbling overlay, and sorting
     * on upload. 1 << 17 is 131072 bytes; at 24 bytes per POSITION_TEX_COLOR vertex (three
     * position floats, two texture floats, four colour bytes), that holds about 1365 quads.
     * Sorting keeps the translucent faces of a closed shell blending back to front, and NO_CULL
     * draws its inside faces too. The less-or-equal depth test hides the shell behind nearer
     * geometry, while COLOR_WRITE leaves depth untouched so overlapping translucent layers do not
     * hide one another.
     */
    private static final RenderType CHRONO_STASIS_SHELL = RenderType.create(
            "ixnetix_chrono_stasis_shell",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            1 << 17,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(CHRONO_STASIS_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    /**
     * Same state as the stasis shell but drawn with the ring shader, so ring quads are batched
     * separately from shell quads.
     */
    private static final RenderType CHRONO_STASIS_RING = RenderType.create(
            "ixnetix_chrono_stasis_ring",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            1 << 17,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(CHRONO_STASIS_RING_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    /**
     * 1 << 16 is 65536 bytes, room for about 682 quads of 24-byte vertices. This type shares the
     * projectile shader with the glow and field-shell types below, which differ from it only by
     * turning the depth test off.
     */
    private static final RenderType CHRONO_PROJECTILE_SHELL = RenderType.create(
            "ixnetix_chrono_projectile_shell",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            1 << 16,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(CHRONO_PROJECTILE_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    /**
     * With depth testing off, this layer draws over blocks and entities in front of it. It still
     * uses ordinary translucent blending, not the additive TIME_GLOW.
     */
    private static final RenderType CHRONO_PROJECTILE_GLOW = RenderType.create(
            "ixnetix_chrono_projectile_glow",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            1 << 16,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(CHRONO_PROJECTILE_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    /**
     * Same shader, blending and disabled depth test as the projectile glow. The separate name
     * gives it its own type, so its quads are batched apart from the glow's.
     */
    private static final RenderType CHRONO_PROJECTILE_FIELD_SHELL = RenderType.create(
            "ixnetix_chrono_projectile_field_shell",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            1 << 16,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(CHRONO_PROJECTILE_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    /**
     * The shot layers all use the shot shader. The shell and core share the same state and are
     * depth tested, while the glow between them is not.
     */
    private static final RenderType CHRONO_PROJECTILE_SHOT_SHELL = RenderType.create(
            "ixnetix_chrono_projectile_shot_shell",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            1 << 16,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(CHRONO_PROJECTILE_SHOT_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    /**
     * The only shot layer that is both additive and free of depth testing, so it brightens
     * whatever lies behind it and stays visible through geometry.
     */
    private static final RenderType CHRONO_PROJECTILE_SHOT_GLOW = RenderType.create(
            "ixnetix_chrono_projectile_shot_glow",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            1 << 16,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(CHRONO_PROJECTILE_SHOT_SHADER)
                    .setTransparencyState(TIME_GLOW)
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    /**
     * Same state as the shot shell, kept as its own render type so core quads are batched apart
     * from shell quads.
     */
    private static final RenderType CHRONO_PROJECTILE_SHOT_CORE = RenderType.create(
            "ixnetix_chrono_projectile_shot_core",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            1 << 16,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(CHRONO_PROJECTILE_SHOT_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    /**
     * Beam body, drawn with ordinary translucency and the less-or-equal depth test.
     */
    private static final RenderType CHRONO_PROJECTILE_BEAM = RenderType.create(
            "ixnetix_chrono_projectile_beam",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            1 << 16,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(CHRONO_PROJECTILE_BEAM_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    /**
     * Unlike the shot glow, the beam glow keeps the less-or-equal depth test, so its additive
     * light is hidden behind nearer geometry.
     */
    private static final RenderType CHRONO_PROJECTILE_BEAM_GLOW = RenderType.create(
            "ixnetix_chrono_projectile_beam_glow",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            1 << 16,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(CHRONO_PROJECTILE_BEAM_SHADER)
                    .setTransparencyState(TIME_GLOW)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    /**
     * The clock gets the largest buffer: 1 << 18 is 262144 bytes, about 2730 quads of 24-byte
     * vertices.
     */
    private static final RenderType CHRONO_ANASTASIS_CLOCK = RenderType.create(
            "ixnetix_chrono_anastasis_clock",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            1 << 18,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(CHRONO_ANASTASIS_CLOCK_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    /**
     * The class holds only static state, so no instances are made.
     */
    private CloverTimeRenderTypes() {
    }

    /**
     * Each accessor returns the same static instance on every call. Vertices written for any of
     * these types must supply position, texture coordinates and colour in that order.
     */
    public static RenderType chronoStasisShell() {
        return CHRONO_STASIS_SHELL;
    }

    public static RenderType chronoStasisRing() {
        return CHRONO_STASIS_RING;
    }

    public static RenderType chronoProjectileShell() {
        return CHRONO_PROJECTILE_SHELL;
    }

    public static RenderType chronoProjectileGlow() {
        return CHRONO_PROJECTILE_GLOW;
    }

    public static RenderType chronoProjectileFieldShell() {
        return CHRONO_PROJECTILE_FIELD_SHELL;
    }

    public static RenderType chronoProjectileShotShell() {
        return CHRONO_PROJECTILE_SHOT_SHELL;
    }

    public static RenderType chronoProjectileShotGlow() {
        return CHRONO_PROJECTILE_SHOT_GLOW;
    }

    public static RenderType chronoProjectileShotCore() {
        return CHRONO_PROJECTILE_SHOT_CORE;
    }

    public static RenderType chronoProjectileBeam() {
        return CHRONO_PROJECTILE_BEAM;
    }

    public static RenderType chronoProjectileBeamGlow() {
        return CHRONO_PROJECTILE_BEAM_GLOW;
    }

    public static RenderType chronoAnastasisClock() {
        return CHRONO_ANASTASIS_CLOCK;
    }

    /**
     * Each shader is loaded in its own try block, so one missing or broken file does not stop the
     * rest from registering. The location names a shader in the ixnetix namespace. The vertex
     * format given to ShaderInstance must match the POSITION_TEX_COLOR format used by the render
     * types above.
     */
    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        try {
            // The ShaderInstance constructor reads and compiles the named shader and throws
            // IOException if that fails. The second argument is the callback the event runs with
            // the loaded instance, and only that callback assigns the field.
            event.registerShader(new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath(
                                    "ixnetix",
                                    "rendertype_chrono_stasis"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    shader -> chronoStasisShader = shader);
        } catch (IOException exception) {
            // On failure the error is logged and the field is cleared to null. Drawing then goes
            // on with the fallback shader rather than crashing.
            chronoStasisShader = null;
            // Only IOException is caught here; any other exception from building the shader leaves
            // this handler uncaught.
            IxnetixMod.LOGGER.warn("Failed to load Chrono Stasis shader", exception);
        }

        try {
            event.registerShader(new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath(
                                    "ixnetix",
                                    "rendertype_chrono_stasis_ring"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    shader -> chronoStasisRingShader = shader);
        } catch (IOException exception) {
            // Clearing the field means a failed reload does not leave the instance from a previous
            // successful load in use.
            chronoStasisRingShader = null;
            IxnetixMod.LOGGER.warn("Failed to load Chrono Stasis ring shader", exception);
        }

        try {
            event.registerShader(new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath(
                                    "ixnetix",
                                    "rendertype_chrono_projectile"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    shader -> chronoProjectileShader = shader);
        } catch (IOException exception) {
            chronoProjectileShader = null;
            IxnetixMod.LOGGER.warn("Failed to load Chrono Projectile shader", exception);
        }

        try {
            event.registerShader(new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath(
                                    "ixnetix",
                                    "rendertype_chrono_projectile_shot"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    shader -> chronoProjectileShotShader = shader);
        } catch (IOException exception) {
            chronoProjectileShotShader = null;
            IxnetixMod.LOGGER.warn("Failed to load Chrono Projectile shot shader", exception);
        }

        try {
            event.registerShader(new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath(
                                    "ixnetix",
                                    "rendertype_chrono_projectile_beam"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    shader -> chronoProjectileBeamShader = shader);
        } catch (IOException exception) {
            chronoProjectileBeamShader = null;
            IxnetixMod.LOGGER.warn("Failed to load Chrono Projectile beam shader", exception);
        }

        try {
            event.registerShader(new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath(
                                    "ixnetix",
                                    "rendertype_chrono_anastasis_clock"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    shader -> chronoAnastasisClockShader = shader);
        } catch (IOException exception) {
            chronoAnastasisClockShader = null;
            IxnetixMod.LOGGER.warn("Failed to load Chrono Anastasis clock shader", exception);
        }
    }

    /**
     * Supplier behind CHRONO_STASIS_SHADER, called at draw time. It returns the loaded shader, or
     * the vanilla position-texture-color shader when loading failed or has not run yet; that
     * shader takes the same vertex format.
     */
    private static ShaderInstance chronoStasisShader() {
        return chronoStasisShader == null ? GameRenderer.getPositionTexColorShader() : chronoStasisShader;
    }

    /**
     * Same null fallback, used by CHRONO_STASIS_RING.
     */
    private static ShaderInstance chronoStasisRingShader() {
        return chronoStasisRingShader == null ? GameRenderer.getPositionTexColorShader() : chronoStasisRingShader;
    }

    /**
     * Same null fallback, shared by the projectile shell, glow and field-shell types.
     */
    private static ShaderInstance chronoProjectileShader() {
        return chronoProjectileShader == null ? GameRenderer.getPositionTexColorShader() : chronoProjectileShader;
    }

    /**
     * Same null fallback, shared by the shot shell, glow and core types.
     */
    private static ShaderInstance chronoProjectileShotShader() {
        return chronoProjectileShotShader == null ? GameRenderer.getPositionTexColorShader() : chronoProjectileShotShader;
    }

    private static ShaderInstance chronoProjectileBeamShader() {
        // Same null fallback, shared by the beam and beam-glow types.
        return chronoProjectileBeamShader == null ? GameRenderer.getPositionTexColorShader() : chronoProjectileBeamShader;
    }

    private static ShaderInstance chronoAnastasisClockShader() {
        // Same null fallback, used by CHRONO_ANASTASIS_CLOCK.
        return chronoAnastasisClockShader == null ? GameRenderer.getPositionTexColorShader() : chronoAnastasisClockShader;
    }
}
