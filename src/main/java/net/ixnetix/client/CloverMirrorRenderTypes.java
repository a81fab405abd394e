/*
 * Provides the mirror's render types, its shader and a screen copy the shader samples for
 * reflections. The shader arrives through the shader-registration event, and each render type
 * looks it up only when drawn, so the types can exist before loading finishes. Per frame, capture
 * copies the main target's color and depth into the scene target. uniforms then pushes the
 * parameters, the SSRReady flag from that capture and both scene textures to the shader, and
 * release drops the copy.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class CloverMirrorRenderTypes {
    /**
     * Set only by the registration callback; it stays null until then, which ready and uniforms
     * check.
     */
    private static ShaderInstance shader;
    private static TextureTarget scene;
    /**
     * True only if the latest capture call completed its blit.
     */
    private static boolean captured;
    /**
     * Counts completed blits and is never reset here.
     */
    public static int captures;
    /**
     * All four types share one shader, translucent blending and LEQUAL depth with culling off;
     * only the beam skips depth writes.
     */
    private static final RenderType FRAME = type("mirror_ornate_frame", true);
    private static final RenderType GLASS = type("mirror_reflective_glass", true);
    private static final RenderType BEAM = type("mirror_ray", false);
    private static final RenderType CORE = type("mirror_ray_core", true);

    private static RenderType type(String name, boolean depth) {
        // The supplier reads shader at draw time rather than when the type is built.
        var state = RenderType.CompositeState.builder()
                .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                .setCullState(RenderStateShard.NO_CULL)
                .setWriteMaskState(depth ? RenderStateShard.COLOR_DEPTH_WRITE
                        : RenderStateShard.COLOR_WRITE).createCompositeState(false);
        // Quads of position, UV and color in a 256 KiB buffer, with no crumbling overlay and with
        // sorting on upload, which translucent quads need to blend back to front.
        return RenderType.create(name, DefaultVertexFormat.POSITION_TEX_COLOR,
                VertexFormat.Mode.QUADS, 256 * 1024, false, true, state);
    }

    public static RenderType frame() { return FRAME; }
    public static RenderType glass() { return GLASS; }
    public static RenderType beam() { return BEAM; }
    public static RenderType core() { return CORE; }
    public static boolean ready() { return shader != null; }

    /** Copies the main target's color and depth into the scene target for screen-space reflections. */
    public static void capture() {
        // Cleared first so the early return for shader packs leaves SSRReady at 0.
        captured = false;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        if (CloverShaderCompatibility.shaderPack()) return;
        // The copy target is created with a depth attachment on first use and resized whenever the
        // main target's size changes.
        if (scene == null) scene = new TextureTarget(main.width, main.height,
                true, Minecraft.ON_OSX);
        else if (scene.width != main.width || scene.height != main.height)
            scene.resize(main.width, main.height, Minecraft.ON_OSX);
        // The current bindings are saved so the finally block can restore them even if a GL call
        // throws.
        int oldRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int oldDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        try {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.frameBufferId);
            // Depth is copied along with color, which GL only allows with GL_NEAREST filtering.
            GL30.glBlitFramebuffer(0, 0, main.width, main.height, 0, 0,
                    scene.width, scene.height, GL30.GL_COLOR_BUFFER_BIT
                            | GL30.GL_DEPTH_BUFFER_BIT, GL30.GL_NEAREST);
            captured = true;
            captures++;
        } finally {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, oldRead);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, oldDraw);
            // Binding main for writing last leaves it as the draw target without resetting the
            // viewport.
            main.bindWrite(false);
        }
    }

    public static void uniforms(int material, float clock, float fade, float charge) {
        uniforms(material, clock, fade, charge, false);
    }

    public static void uniforms(int material, float clock, float fade,
            float charge, boolean infused) {
        // Does nothing until the shader has loaded.
        if (shader == null) return;
        shader.safeGetUniform("Infused").set(infused ? 1.0f : 0.0f);
        shader.safeGetUniform("Material").set(material);
        shader.safeGetUniform("Clock").set(clock);
        shader.safeGetUniform("Fade").set(fade);
        shader.safeGetUniform("Charge").set(charge);
        // Tells the shader whether SceneColor and SceneDepth hold a fresh copy, so capture must
        // run before this in the same frame.
        shader.safeGetUniform("SSRReady").set(captured ? 1 : 0);
        // Copies the projection matrix before inverting, because invert works in place.
        shader.safeGetUniform("InvProjection").set(new Matrix4f(RenderSystem.getProjectionMatrix()).invert());
        // Samplers are bound only once a scene target exists.
        if (scene != null) {
            shader.setSampler("SceneColor", scene.getColorTextureId());
            shader.setSampler("SceneDepth", scene.getDepthTextureId());
        }
    }

    public static void release() {
        // Frees the GL buffers and clears the field so the next capture allocates a new target.
        if (scene != null) { scene.destroyBuffers(); scene = null; }
        captured = false;
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent e) throws IOException {
        // Loads the ixnetix:mirror_magic program with the same vertex format the render types use;
        // the callback stores it once it is ready.
        e.registerShader(new ShaderInstance(e.getResourceProvider(),
                ResourceLocation.parse("ixnetix:mirror_magic"),
                DefaultVertexFormat.POSITION_TEX_COLOR), s -> shader = s);
    }
}
