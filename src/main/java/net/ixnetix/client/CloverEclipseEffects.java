/*
 * Keeps one Shot per payload id, fed by receive from network packets, and draws every live shot
 * once per frame at the AFTER_LEVEL stage. Both receive and renderSharedGroup empty the map
 * whenever the client level changes, so shots never carry over between worlds. Each frame drops
 * shots 122 ticks past their start, then for each selected shot draws the crown through the
 * crystal shader and batches orbit bands, the focus core and the rays as quads into the LIGHT
 * render type, which is flushed once per shot. All timing is in ticks measured from the payload's
 * start.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverEclipsePattern;
import net.ixnetix.network.CloverEclipsePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Renders eclipse shots laid out by {@link CloverEclipsePattern}: orbit bands,
 * a gathering focus core and the rays.
 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverEclipseEffects {
    /**
     * Colours are packed as 0xRRGGBB with no alpha byte, which Light.vertex splits into channels.
     */
    private static final int PINK = 0xEF06A8, LILAC = 0xC3A6FF, PEARL = 0xE8DDFF;
    /**
     * Frame values passed to sprite put u in the range frame-1 to frame+1, so LENS uses u 2 to 4,
     * STAR 5 to 7 and RING 8 to 10, while orbit strips use u 12 to 13; the shader receives only
     * these u ranges.
     */
    private static final int LENS = 3, STAR = 6, RING = 9, DUST = 12;
    private static final double TAU = Math.PI * 2;
    /**
     * Keyed by payload id; only touched on the client thread, from receive and from rendering.
     */
    private static final Map<UUID, Shot> active = new HashMap<>();
    /**
     * The level that the entries in active belong to; a mismatch with the current level clears the
     * map.
     */
    private static ClientLevel world;

    /**
     * Holds the latest payload plus per-ray geometry cached from the layout; arrays are indexed by
     * ray 0 to 64, with ray 0 the main beam.
     */
    private static final class Shot {
        CloverEclipsePayload state;
        CloverEclipsePattern layout;
        final Vec3[] origins = new Vec3[65];
        final Vec3[] directions = new Vec3[65];
        final double[] reaches = new double[65];

        Shot(CloverEclipsePayload p) { update(p); }

        /**
         * The state is replaced on every packet so lengths and finished flags stay current, while
         * the cached origins, directions and reaches are recomputed together with the layout.
         */
        void update(CloverEclipsePayload p) {
            state = p;
            // The layout is rebuilt only when the target changes.
            if (layout != null && layout.target.equals(p.target())) return;
            layout = new CloverEclipsePattern(
                    p.center(), p.target(), p.scale(), p.phase(), p.groundDepths());
            // For each ray, direction is the unit vector from emitter to destination and reach is
            // that distance, so origin + direction * reach is the destination.
            for (int i = 0; i < 65; i++) {
                origins[i] = layout.emitter(i);
                Vec3 delta = layout.destination(i).subtract(origins[i]);
                directions[i] = delta.normalize();
                reaches[i] = delta.length();
            }
        }

        /**
         * Grows linearly from 0 at age launch(i) - 1 to the full reach flight(i) ticks later,
         * capped by the server-sent length. For example, with flight 10, four ticks after the
         * start, progress is 0.4 and the length is 0.4 * reach unless lengths[i] is smaller.
         * Indices past the lengths array give 0.
         */
        double length(int i, double age) {
            if (i >= state.lengths().length) return 0;
            return Math.min(state.lengths()[i], reaches[i] * Math.clamp((age
                    - CloverEclipsePattern.launch(i) + 1)
                    / CloverEclipsePattern.flight(i), 0, 1));
        }
    }

    /**
     * For a new id, computeIfAbsent builds the Shot (which already calls update), so the chained
     * update only reassigns state because the target is unchanged.
     */
    public static void receive(CloverEclipsePayload packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (world != level) { active.clear(); world = level; }
        if (level == null || packet.ended()) active.remove(packet.id());
        else active.computeIfAbsent(packet.id(), id -> new Shot(packet)).update(packet);
    }

    /**
     * Smoothstep over a clamped input; for example t = 0.25 gives 0.0625 * 2.5 = 0.15625, and t =
     * 0.5 gives 0.5.
     */
    private static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        CloverSharedInk.groups(() -> renderSharedGroup(e));
    }

    private static void renderSharedGroup(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level) {
            active.clear();
            world = mc.level;
        }
        // Nothing is drawn until both shaders are loaded, and nothing is drawn while shadowPass()
        // reports true.
        if (world == null || active.isEmpty() || Material.shader == null
                || CloverShangrilaEffects.Material.crystal == null
                || CloverShaderCompatibility.shadowPass()) {
            return;
        }
        // Fractional game time in ticks, so animation is smooth between ticks.
        double now = world.getGameTime() + e.getPartialTick()
                .getGameTimeDeltaPartialTick(false);
        // Expiry does not depend on an ended packet; fade reaches zero at age 120 (121 ticks after
        // start), so removal at 122 drops only invisible shots.
        active.values().removeIf(s ->
                now - s.state.start() >= 122);
        Vec3 eye = e.getCamera().getPosition();

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // The combined pose and model-view matrix maps camera-relative positions into view space.
        Matrix4f view = new Matrix4f(e.getPoseStack().last().pose())
                .mul(e.getModelViewMatrix());
        mc.getMainRenderTarget().bindWrite(false);
        for (Shot shot : CloverSharedInk.selected(active.values(),
                item -> CloverSharedInk.select(item.state.id()))) {
            CloverEclipsePattern p = shot.layout;
            // Age starts one tick after start. The fade runs from age 105 to 120; for example, age
            // 112.5 gives a fade of 0.5.
            double age = now - shot.state.start() - 1;
            double fade = 1 - smooth((age - 105) / 15);
            if (age < 0 || fade <= .005) continue;
            // Vertices are written relative to the pattern centre, and localView adds the
            // centre-minus-eye offset back, so float coordinates stay small.
            Vec3 c = p.center.subtract(eye);
            Matrix4f localView = new Matrix4f(view)
                    .translate((float) c.x, (float) c.y, (float) c.z);
            // Rotates pattern-local right, up and axis into view space and scales by the pattern
            // scale; this matrix is used only for the crown.
            Matrix4f basis = new Matrix4f(localView).mul(new Matrix4f(
                    (float) p.right.x, (float) p.right.y, (float) p.right.z, 0f,
                    (float) p.up.x, (float) p.up.y, (float) p.up.z, 0f,
                    (float) p.axis.x, (float) p.axis.y, (float) p.axis.z, 0f,
                    0f, 0f, 0f, 1f)).scale(p.scale);

            CloverShangrilaEffects.material(now);
            ShaderInstance crystal = CloverShangrilaEffects.Material.crystal;
            // Uniforms are set on the crystal shader just before the crown draw, after
            // material(now) has been called.
            crystal.safeGetUniform("ArtilleryFronts").set(-1f, -1f);
            crystal.safeGetUniform("Halo").set(-1f);
            crystal.safeGetUniform("Fade").set((float) fade);
            CloverEclipseCrown.draw(basis, age, fade);

            // material(now) is called again before the light batch, with the Clock uniform set
            // right after it.
            CloverShangrilaEffects.material(now);
            // Clock is age in seconds at 20 ticks per second.
            Material.shader.safeGetUniform("Clock").set((float) (age / 20));
            Light light = new Light(buffers.getBuffer(LIGHT), localView, p.center,
                    eye, new Vec3(e.getCamera().getLeftVector()),
                    new Vec3(e.getCamera().getUpVector()));
            orbits(light, p, age, fade);
            focus(light, shot, age, fade);
            rays(light, shot, age, fade);
            // Flushing per shot makes each batch draw with that shot's Clock value.
            buffers.endBatch(LIGHT);
        }
    }

    /**
     * m is localView, so a world point p is written as p - c and lands at p - eye in view space.
     */
    private record Light(VertexConsumer out, Matrix4f m, Vec3 c, Vec3 eye,
                         Vec3 side, Vec3 up) {
        void vertex(Vec3 p, float u, float v, int color, int a) {
            out.addVertex(m, (float) (p.x - c.x), (float) (p.y - c.y),
                    (float) (p.z - c.z)).setUv(u, v)
                    .setColor(color >> 16, color >> 8 & 255, color & 255, a);
        }

        /**
         * Billboard quad centred on at, using the camera's left and up vectors with w and h as
         * half-extents; v runs from -1 to 1. Near-invisible or near-zero-size sprites emit no
         * vertices, and alpha above 1 is clamped before scaling to 0 to 255.
         */
        void sprite(Vec3 at, double w, double h, int color, double alpha, int frame) {
            if (alpha <= .004 || w < .004 || h < .004) return;
            int a = (int) (255 * Math.min(1, alpha));
            Vec3 x = side.scale(w), y = up.scale(h);
            vertex(at.subtract(x).subtract(y), frame - 1, -1, color, a);
            vertex(at.add(x).subtract(y), frame + 1, -1, color, a);
            vertex(at.add(x).add(y), frame + 1, 1, color, a);
            vertex(at.subtract(x).add(y), frame - 1, 1, color, a);
        }

        void ray(Vec3 start, Vec3 end, double r0, double r1, int color, double alpha) {
            strip(start, end, r0, r1, 0, 1, color, alpha);
        }

        /**
         * Tapered quad with half-width r0 at start and r1 at end. Its width axis is perpendicular
         * to both the segment and the line to the eye, so it faces the camera; when those are
         * nearly parallel it falls back to the camera side vector. v0 and v1 go into the u slot
         * and -1/1 into v.
         */
        void strip(Vec3 start, Vec3 end, double r0, double r1, float v0, float v1,
                   int color, double alpha) {
            if (alpha <= .004 || start.distanceToSqr(end) < 1e-5) return;
            Vec3 across = end.subtract(start).cross(eye.subtract(start));
            across = across.lengthSqr() < 1e-8 ? side : across.normalize();
            Vec3 a = across.scale(r0), b = across.scale(r1);
            int al = (int) (255 * Math.min(1, alpha));
            vertex(start.subtract(a), v0, -1, color, al);
            vertex(start.add(a), v0, 1, color, al);
            vertex(end.add(b), v1, 1, color, al);
            vertex(end.subtract(b), v1, -1, color, al);
        }
    }

    /**
     * Three closed bands of 104 segments each. forming ramps in between ages 4 and 23 and grows
     * the orbit from 0.8 to 1.0 of its size; knot makes the width and flecks swell at three points
     * per loop, which drift with age.
     */
    private static void orbits(Light light, CloverEclipsePattern p, double age,
                               double fade) {
        double forming = smooth((age - 4) / 19);
        double alpha = fade * forming;
        if (alpha < .01) return;
        int n = 104;
        for (int band = 0; band < 3; band++) {
            Vec3 previous = null;
            double lastWidth = 0;
            // j runs up to n inclusive so the last point's angle is a full turn past the first,
            // closing the loop.
            for (int j = 0; j <= n; j++) {
                double a = j * TAU / n + age * .012 + p.phase + band;
                Vec3 local = CloverEclipsePattern.orbit(band, a)
                        .scale(.80 + .20 * forming);
                Vec3 at = p.world(local);
                double knot = Math.pow(.5 + .5 * Math.cos(a * 3 - age * .16 + band), 3);
                double width = (.24 + .34 * knot) * p.scale;
                if (previous != null) {
                    light.strip(previous, at, lastWidth, width, 12f + (j - 1f) / n,
                            12f + j / (float) n, LILAC, alpha);
                }
                previous = at;
                lastWidth = width;
                // The closing point only ends the strip, so the point at the start angle is not
                // decorated twice.
                if (j == n) continue;
                // A fixed per-point value, so fleck offsets and sizes are stable from frame to
                // frame apart from the age term in r.
                double b = j * 17.31 + band * 8.17;
                Vec3 fleck = p.world(local.add(.30 * Math.cos(b),
                        (.16 + .24 * knot) * Math.sin(b * 1.8), .25 * Math.sin(b)));
                double r = (.08 + .14 * knot + .035 * Math.sin(b + age * .31)) * p.scale;
                light.sprite(fleck, r * 1.6, r, PEARL, alpha * (.6 + .4 * knot), LENS);
                // A star on every fourth point gives 26 per band.
                if (j % 4 == 0) {
                    light.sprite(at, r * (1.9 + knot), r * (1.7 + knot),
                            PEARL, alpha * .9, STAR);
                }
            }
        }
    }

    /**
     * Eight streams run from orbit points into the main emitter, then the core is drawn with its
     * glow, closing ring and shockwave. Stream i grows in over nine ticks starting at age 17 +
     * 2.3i and fades out over eight ticks starting at age 49 + 0.4i. Indices 0, 3 and 6 use the
     * thick radius.
     */
    private static void focus(Light light, Shot shot, double age, double fade) {
        CloverEclipsePattern p = shot.layout;
        Vec3 core = shot.origins[0];
        double gather = smooth((age - 15) / 27);
        for (int i = 0; i < 8; i++) {
            double t = smooth((age - 17 - i * 2.3) / 9);
            double visibility = t * (1 - smooth((age - 48 - 1
                    - i * .4) / 8)) * fade;
            if (visibility < .01) continue;
            double a = p.phase + i * 2.39996 + age * .009;
            Vec3 source = p.world(CloverEclipsePattern.orbit(i % 3, a));
            Vec3 head = source.lerp(core, t);
            double radius = p.scale * (i % 3 == 0 ? .53 : .15)
                    * (1 + .22 * Math.sin(age * .38 + i * 1.6));
            light.ray(source, head, radius, radius * .32, PINK, visibility);
            light.sprite(source, radius * 1.6, radius * 1.6, PINK, visibility, LENS);
        }

        double pulse = 1 + .045 * Math.sin(age * .86);
        double flare = fade * (.34 + gather * .66);
        // Gaussian pulse that peaks at 1 at age 47; at age 51.1 it is e^-1, about 0.37.
        double ignition = Math.exp(-Math.pow((age - 48 + 1)
                / 4.1, 2));
        // For example, at age 47 gather is 1, so r is scale * 3.69 * pulse.
        double r = p.scale * (.24 + 1.7 * gather + 1.75 * ignition) * pulse;
        light.sprite(core, r * 1.5, r * 1.5, PINK, flare, LENS);
        light.sprite(core, r * .86, r * .86, 0xFFDEFB, ignition * fade, LENS);
        light.sprite(core, r * 2.1, r * .53, 0xFF74CF, flare * .8, STAR);
        // The ring's alpha is zero from age 57 on, so the cutoff skips only invisible sprites. Its
        // size shrinks from 2.6 to 1.1 of scale between ages 20 and 43.
        if (age < 57) {
            double close = smooth((age - 20) / 23);
            double ring = (2.6 - 1.5 * close) * p.scale;
            light.sprite(core, ring, ring, 0xFF46B0,
                    smooth((age - 16) / 6)
                            * (1 - smooth((age - 48) / 9)) * fade, RING);
        }
        // The shockwave runs from age 47 to 55, growing from 1.1 to 5.9 of scale while fading
        // linearly.
        double shock = (age - 48 + 1) / 8;
        if (shock > 0 && shock < 1) {
            double ring = (1.1 + 4.8 * shock) * p.scale;
            light.sprite(core, ring, ring, 0xFF99E4, (1 - shock) * fade, RING);
        }
    }

    /**
     * Ray 0 is the main beam and is drawn while it has length; rays 1 to 64 get a pre-launch
     * charge, a growing bolt and an impact flash. time is ticks since each ray's launch, using the
     * same +1 offset as Shot.length.
     */
    private static void rays(Light light, Shot shot, double age, double fade) {
        CloverEclipsePattern p = shot.layout;
        double scale = p.scale;
        for (int i = 0; i < 65; i++) {
            Vec3 origin = shot.origins[i], dir = shot.directions[i];
            double time = age - CloverEclipsePattern.launch(i) + 1;
            // Secondary rays are skipped nine ticks after full flight, when their landed dim has
            // already reached zero.
            if (i > 0 && time >= CloverEclipsePattern.flight(i) + 9) continue;
            // The charge-up runs from time -24 to 3: gather builds until time -9 and the glow
            // fades over time 0 to 3. It is skipped for rays already finished with no length.
            if (i > 0 && time > -24 && time < 3
                    && (!shot.state.finished(i) || shot.state.lengths()[i] > .02)) {
                double gather = smooth((time + 24) / 15);
                double bright = gather * (1 - smooth(time / 3)) * fade;
                double r = (.16 + .22 * gather) * scale;
                // The charge spike is between 2.2 and 4.2 of scale long, varying by index.
                Vec3 tip = origin.add(dir.scale((2.2 + 2.0
                        * (.5 + .5 * Math.sin(i * 2.74))) * gather * scale));
                light.ray(origin, tip, r * .88, r * .10, PEARL, bright);
                light.sprite(origin, r * 1.9, r * 1.9, LILAC, bright, RING);
                light.sprite(origin, r, r, PEARL, bright, LENS);
            }
            double length = shot.length(i, age);
            if (length <= .02) continue;
            Vec3 head = origin.add(dir.scale(length));
            // Ticks since the head stopped growing: flight * length / reach is when linear growth
            // reached the current length. For example, with flight 10 and reach 20, a full-length
            // head gives time - 10, and a server length of 10 gives time - 5.
            double sinceHit = time - CloverEclipsePattern.flight(i) * length
                    / Math.max(.01, shot.reaches[i]);
            boolean landed = shot.state.finished(i) && sinceHit >= 0;
            if (i == 0) {
                // The main beam is 3.15 of scale wide and widens in over time 0 to 1.8. It tapers
                // from 0.2r at the emitter to r over the first 2.3 of scale.
                double r = 3.15 * scale * (1 + .024 * Math.sin(age * .95))
                        * smooth(time / 1.8) * fade;
                Vec3 shoulder = origin.add(dir.scale(Math.min(2.30 * scale, length)));
                light.ray(origin, shoulder, r * .20, r, PINK, fade);
                light.ray(shoulder, head, r, r * .94, PINK, fade);
                if (landed) {
                    light.sprite(head, r * 2.2, r * 2.2, 0xFF3188, fade, LENS);
                    light.sprite(head, r * 3.3, r * 1.25, 0xFF73C0, fade, STAR);
                    double shock = smooth(sinceHit / 11);
                    light.sprite(head, r * (1.2 + shock * 2.3), r * (.45 + shock * 1.2),
                            0xFF8DDC, (1 - shock) * fade, RING);
                }
                continue;
            }
            // Landed secondary rays fade out over nine ticks after impact.
            double dim = (landed ? 1 - smooth(sinceHit / 9) : 1) * fade;
            if (dim <= .01) continue;
            // The bright body covers at most the last 56% of the reach behind the head.
            double tail = Math.max(0, length - shot.reaches[i] * .56);
            Vec3 back = origin.add(dir.scale(tail));
            // Radius steps by i % 4 through 0.30, 0.395, 0.49 and 0.585 of scale.
            double r = (.30 + .095 * (i % 4)) * scale;
            light.ray(origin, head, r * .33, r * .19, LILAC, dim * .72);
            light.ray(back, head, r, r * .14, PEARL, dim);
            light.sprite(head, r * 1.36, r * 1.36, PEARL, dim, LENS);
            if (landed) {
                light.sprite(head, r * (3.1 + sinceHit * .12), r * 3.6, PEARL, dim, STAR);
                light.sprite(head, r * (2.4 + sinceHit * .65), r * (.9 + sinceHit * .21),
                        LILAC, dim * .80, RING);
            }
        }
    }

    /**
     * Registered on the mod bus; the callback runs whenever the shader loads, first releasing the
     * crown and then publishing the new instance.
     */
    @EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Material {
        static ShaderInstance shader;

        @SubscribeEvent
        public static void shaders(RegisterShadersEvent e) throws IOException {
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    ResourceLocation.parse("ixnetix:voodoo_eclipse"),
                    DefaultVertexFormat.POSITION_TEX_COLOR), s -> {
                        CloverEclipseCrown.release();
                        shader = s;
                    });
        }
    }

    /**
     * LIGHT reads Material.shader through a supplier, so each reload is picked up. Quads are
     * translucent and colour-only with no culling, so strips show from both sides and write no
     * depth.
     */
    private static final RenderType LIGHT = RenderType.create("voodoo_eclipse_light",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
            65536, false, false, RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> Material.shader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    private CloverEclipseEffects() {}
}
