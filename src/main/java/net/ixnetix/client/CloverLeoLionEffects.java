/*
 * Draws client-side flame visuals for fire spells and for the rideable lion mount, all through one
 * custom translucent shader that is registered at startup. `render` walks the charging visuals and
 * then the blast visuals. It hands spell ids 9 and 7 and the spiral-flame ids to other effect
 * classes, and draws spell 4 itself as a lion figure with an optional breath jet. `Figure` builds
 * the lion from lofted tubes in model space (x forward, y up, z sideways) placed around a mouth
 * point, and all geometry goes into the single `FLAME` buffer, which is flushed at the end of each
 * render call. Both render entry points return early while `shader` is still null.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.Collection;

import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.network.CloverAviorPayload;
import net.ixnetix.network.CloverLeoRugiens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CloverLeoLionEffects {
    /**
     * Filled in by the registration callback and read lazily by `FLAME`'s shader supplier, so the
     * render type can be built before the shader exists.
     */
    private static ShaderInstance shader;
    /**
     * Triangle lists with position, texture and color, blended translucently with culling off so
     * the inside faces of the tubes still show; 65536 is the buffer size.
     */
    private static final RenderType FLAME = RenderType.create("leo_rugiens", DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.TRIANGLES, 65536, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY).setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        // Loads the program under ixnetix:leo_rugiens with the same vertex format as `FLAME`; a
        // load failure surfaces as the declared IOException.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.parse("ixnetix:leo_rugiens"), DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded);
    }

    static void render(ClientLevel world, Collection<CloverAviorEffects.Visual> charges,
                       Collection<CloverAviorEffects.Visual> blasts, MultiBufferSource.BufferSource buffers,
                       Matrix4f matrix, Vec3 camera, float partial, double now) {
        if (shader == null)
            return;
        // Wrapping the clock at 2000 keeps the float small enough to hold its fractional part; for
        // example, now = 4523.5 gives 523.5.
        shader.safeGetUniform("Clock").set((float) (now % 2000.0));
        // Only visuals whose caster passes `CloverSharedInk.select` are drawn, and within the loop
        // the first matching spell check wins through `continue`.
        for (var visual : CloverSharedInk.selected(charges, v -> CloverSharedInk.select(v.packet().casterId()))) {
            var packet = visual.packet();
            if (packet.spell() == 9) {
                CloverCrimsonEruptionEffects.draw(new CloverAviorEffects.Mesh(buffers.getBuffer(FLAME), matrix), visual, camera, now);
                continue;
            }
            if (packet.spell() == 7) {
                CloverWildBurstingFlameEffects.ring(new CloverAviorEffects.Mesh(buffers.getBuffer(FLAME), matrix), visual, camera, now);
                continue;
            }
            // The spiral windup needs a loaded living caster; without one, the visual falls to the
            // spell-4 test below and is skipped.
            if (CloverSpiralFlameEffects.matches(packet.spell()) && world.getEntity(packet.casterId()) instanceof LivingEntity mage) {
                CloverSpiralFlameEffects.windup(new CloverAviorEffects.Mesh(buffers.getBuffer(FLAME), matrix), visual, mage, camera, partial, now);
                continue;
            }
            if (packet.spell() != 4 || !(world.getEntity(packet.casterId()) instanceof LivingEntity caster))
                continue;
            // The lion grows and slides forward out of the caster's mouth while charging
            double t = smooth(visual.age(now) / packet.windupTicks());
            var aim = caster.getViewVector(partial);
            var mouth = CloverLeoRugiens.mouth(caster.getEyePosition(partial), aim, caster.getViewYRot(partial), packet.scale());
            // At t = 0 the lion sits 1.7 blocks behind the mouth along the aim at 35% of the
            // packet scale, and it reaches the mouth at full size when t = 1. Opacity smooth(t*5)
            // is already full by t = 0.2.
            var lion = new Figure(buffers, matrix, mouth.subtract(camera).subtract(aim.scale((1.0 - t) * 1.7)), aim,
                    packet.scale() * (0.35 + 0.65 * t), now, smooth(t * 5.0));
            lion.body(t, 0.0);
        }
        for (var visual : CloverSharedInk.selected(blasts, v -> CloverSharedInk.select(v.packet().casterId()))) {
            var packet = visual.packet();
            if (packet.spell() == 9) {
                CloverCrimsonEruptionEffects.draw(new CloverAviorEffects.Mesh(buffers.getBuffer(FLAME), matrix), visual, camera, now);
                continue;
            }
            if (packet.spell() == 7) {
                CloverWildBurstingFlameEffects.ring(new CloverAviorEffects.Mesh(buffers.getBuffer(FLAME), matrix), visual, camera, now);
                continue;
            }
            if (CloverSpiralFlameEffects.matches(packet.spell())) {
                CloverSpiralFlameEffects.stream(new CloverAviorEffects.Mesh(buffers.getBuffer(FLAME), matrix), visual, camera, now);
                continue;
            }
            // The first emitter is used as the lion's facing, so a spell-4 blast with no emitters
            // is skipped.
            if (packet.spell() != 4 || packet.emitters().isEmpty())
                continue;
            double age = visual.age(now);
            // Opacity stays at 1 until age 12 and falls to 0 by age 20; for example, age 16 gives
            // 1 - smooth(0.5) = 0.5.
            double fade = 1.0 - smooth((age - 12.0) / 8.0);
            var lion = new Figure(buffers, matrix, packet.from().subtract(camera), packet.emitters().getFirst(),
                    packet.scale(), now, fade);
            if (packet.burst())
                lion.body(1.0, Math.sin(Math.PI * smooth(age / 17.0)));
            // Dividing by scale turns the world distance into model units, which `Figure.vertex`
            // multiplies back by scale. `body` has already reset `modelSize` to 1 by this point.
            lion.breath(packet.from().distanceTo(packet.to()) / packet.scale(), age);
        }
        buffers.endBatch(FLAME);
    }
    static void renderMount(HeavenlyWindArkEntity lion, float partial, MultiBufferSource.BufferSource buffers,
                            Matrix4f pose, Vec3 camera) {
        // Nothing is drawn while `CloverShaderCompatibility` reports a shadow pass.
        if (shader == null || CloverShaderCompatibility.shadowPass()) return;
        double age = lion.tickCount + partial;
        float yaw = Mth.rotLerp(partial, lion.yRotO, lion.getYRot());
        var forward = Vec3.directionFromRotation(0.0f, yaw);
        var feet = lion.getPosition(partial).subtract(camera);
        // Horizontal speed drives how strongly the legs and head swing
        double gait = Math.min(1.0, Math.hypot(lion.getX() - lion.xo, lion.getZ() - lion.zo) * 2.5);
        double scale = 1.1;
        // The muzzle sits 2.8 × 1.1 = 3.08 blocks ahead of the feet and 1.73 × 1.1 ≈ 1.9 up, with
        // a small bob while moving.
        var muzzle = feet.add(forward.scale(2.8 * scale)).add(0.0, (1.73 + 0.055 * gait * Math.sin(age * 0.76)) * scale, 0.0);
        shader.safeGetUniform("Clock").set((float) (age % 2000.0));
        // `body` multiplies coordinates by a `modelSize` of 1.65, so scale/1.65 brings the
        // effective scale back to 1.1. The figure fades in over its first 7 ticks.
        var figure = new Figure(buffers, pose, muzzle, forward, scale / 1.65, age, smooth(age / 7.0));
        figure.ridingLion = true;
        // The uniform is set before the batch is drawn and cleared only after `endBatch`, because
        // the flush reads the current uniform value; clearing it earlier would lose the riding
        // look.
        shader.safeGetUniform("RidingLion").set(1.0f);
        // A charge of 0.05 keeps the jaw almost shut, and the stride swings only in proportion to
        // `gait`.
        figure.body(0.05, 0.0, Math.sin(age * 0.52) * 0.65 * gait);
        buffers.endBatch(FLAME);
        shader.safeGetUniform("RidingLion").set(0.0f);
    }

    /**
     * Builds a 32-segment disc facing along the camera-relative direction of `center`, with a
     * bright core at `strength` alpha that fades to a fully transparent rim.
     */
    static void halo(CloverAviorEffects.Mesh mesh, Vec3 center, double radius, int strength) {
        var normal = center.normalize();
        var right = normal.cross(v(0, 1, 0)).normalize();
        var up = right.cross(normal).normalize();
        for (int i = 0; i < 32; i++) {
            double a = i * Math.PI / 16.0;
            double b = (i + 1) * Math.PI / 16.0;
            var p = center.add(right.scale(radius * Math.cos(a))).add(up.scale(radius * Math.sin(a)));
            var q = center.add(right.scale(radius * Math.cos(b))).add(up.scale(radius * Math.sin(b)));
            mesh.vertex(center, 0, 0, 0xff8417, strength);
            mesh.vertex(p, 0, 0, 0xff5b0d, 0);
            mesh.vertex(q, 0, 0, 0xff5b0d, 0);
        }
    }

    /**
     * Smoothstep: clamps t to [0,1], then returns 3t²−2t³; for example, 0.25 gives 0.15625.
     */
    private static double smooth(double t) {
        t = Math.clamp(t, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static Vec3 v(double forward, double height, double lateral) {
        return new Vec3(forward, height, lateral);
    }

    private static final class Figure {
        private final CloverAviorEffects.Mesh mesh;
        private final Vec3 mouth, forward, up, side;
        private final double scale, clock, opacity;
        /**
         * `body` sets this to 1.65 and resets it to 1.0 before returning, so `breath` geometry is
         * never enlarged.
         */
        private double modelSize = 1.0;
        /**
         * `jet` adds 256 to U for breath vertices, which keeps their texture coordinates apart
         * from the body's. `ridingLion` alters the rear and the mane.
         */
        private boolean jet, ridingLion;

        Figure(MultiBufferSource.BufferSource buffers, Matrix4f matrix, Vec3 mouth, Vec3 forward, double scale,
               double clock, double opacity) {
            this.mesh = new CloverAviorEffects.Mesh(buffers.getBuffer(FLAME), matrix);
            this.forward = forward.normalize();
            var cross = this.forward.cross(v(0, 1, 0));
            // A vertical `forward` makes the cross product zero, so a fixed x axis is used as the
            // side direction.
            this.side = cross.lengthSqr() < 1.0E-8 ? v(1, 0, 0) : cross.normalize();
            this.up = this.side.cross(this.forward).normalize();
            this.mouth = mouth;
            this.scale = scale;
            this.clock = clock;
            this.opacity = opacity;
        }

        // Maps a model-space point (x forward, y up, z sideways) into the world relative to the mouth
        private void vertex(Vec3 p, int color, int alpha) {
            // When riding, points behind x = −1.8 are pushed further back by 30% of their
            // overhang; for example, the tail base at −4.05 moves to −4.725.
            var at = mouth.add(forward.scale(scale * modelSize * (p.x + (ridingLion ? 0.3 * Math.min(0, p.x + 1.8) : 0)))).add(up.scale(scale * modelSize * p.y)).add(side.scale(scale * modelSize * p.z));
            // Texture coordinates come from model coordinates, so the shader pattern stays
            // attached to the figure; alpha is scaled by the figure's opacity.
            mesh.vertex(at, (float) (p.x + 0.55 * p.z + (jet ? 256 : 0)), (float) (p.y + 0.32 * p.z), color, (int) (alpha * opacity));
        }

        // Sweeps an elliptical cross-section along the spine and joins consecutive rings with triangles
        private void loft(Vec3[] spine, double[] heights, double[] widths, int color, int alpha, int sides) {
            Vec3[] previous = null;
            for (int i = 0; i < spine.length; i++) {
                // Central-difference tangent, one-sided at the first and last spine points.
                var tangent = spine[Math.min(spine.length - 1, i + 1)].subtract(spine[Math.max(0, i - 1)]).normalize();
                var normal = tangent.cross(v(0, 0, 1));
                // A tangent nearly parallel to z would give a degenerate normal, so straight up is
                // used instead.
                normal = normal.lengthSqr() < 1.0E-3 ? v(0, 1, 0) : normal.normalize();
                var lateral = normal.cross(tangent).normalize();
                var ring = new Vec3[sides];
                for (int j = 0; j < sides; j++) {
                    double a = Math.PI * 2.0 * j / sides;
                    ring[j] = spine[i].add(normal.scale(heights[i] * Math.cos(a))).add(lateral.scale(widths[i] * Math.sin(a)));
                }
                // The first ring is only stored. Each later ring is joined to the previous one
                // with two triangles per side, so n spine points make (n−1)·sides·2 triangles, and
                // zero radii close the tube into a point.
                if (previous != null)
                    for (int j = 0; j < sides; j++) {
                        int k = (j + 1) % sides;
                        // Shading ranges between 0.66 and 1.0 around the ring, weighted by how
                        // much the ring normal points up; for example, 0xff7220 at 0.83 has its
                        // red channel become 211.
                        double shade = 0.83 + 0.17 * Math.cos(Math.PI * 2.0 * (j + 0.5) / sides) * normal.y;
                        int rgb = ((int) ((color >> 16) * shade)) << 16 | ((int) (((color >> 8) & 0xff) * shade)) << 8 | (int) ((color & 0xff) * shade);
                        vertex(previous[j], rgb, alpha);
                        vertex(ring[j], rgb, alpha);
                        vertex(ring[k], rgb, alpha);
                        vertex(previous[j], rgb, alpha);
                        vertex(ring[k], rgb, alpha);
                        vertex(previous[k], rgb, alpha);
                    }
                previous = ring;
            }
        }

        private void oval(Vec3 center, double length, double height, double width, int color) {
            // Seven stations run from center.x − length to center.x + length, with half-sine
            // radii, giving an ellipsoid with closed ends.
            var spine = new Vec3[7];
            var h = new double[7];
            var w = new double[7];
            for (int i = 0; i < 7; i++) {
                double a = Math.PI * i / 6.0;
                spine[i] = center.add(-length * Math.cos(a), 0, 0);
                h[i] = height * Math.sin(a);
                w[i] = width * Math.sin(a);
            }
            loft(spine, h, w, color, 255, 12);
        }

        private void lock(Vec3 root, Vec3 bend, Vec3 tip, double size, int color) {
            // A three-point tapered spike that closes to a point at the tip.
            loft(new Vec3[]{root, bend, tip}, new double[]{size, size * 0.73, 0}, new double[]{size * 0.78, size * 0.54, 0}, color, 250, 7);
        }

        void body(double charge, double recoil) {
            // When idle, the sway swings wider while charge is low, and recoil adds a forward
            // kick.
            body(charge, recoil, Math.sin(clock * 0.33) * (0.10 + 0.17 * (1.0 - charge)) + recoil * 0.43);
        }

        void body(double charge, double recoil, double stride) {
            modelSize = 1.65;
            oval(v(-2.8, -0.46, 0), 1.73, 0.68, 0.61, 0xff7220);
            oval(v(-2.0, -0.31, 0), 0.92, 0.92, 0.71, 0xff9825);
            for (int s : new int[]{-1, 1}) {
                leg(-1.94, s * 0.44, stride * s + recoil * 0.27, true);
                leg(-3.72, s * 0.42, -stride * s - 0.23, false);
            }

            var tailBase = v(-4.05, -0.22, 0);
            var tuft = v(-5.35, 1.01 + 0.18 * Math.sin(clock * 0.23), 0.23);
            loft(new Vec3[]{tailBase, v(-4.72, -0.22, 0.17), v(-4.97, 0.59, 0.32), tuft}, new double[]{0.19, 0.16, 0.12, 0.08}, new double[]{0.17, 0.15, 0.12, 0.08}, 0xff901f, 255, 9);
            lock(tuft, tuft.add(-0.16, 0.23, 0), tuft.add(-0.46, 0.58, 0.04), 0.20, 0xffb634);

            oval(v(-1.15, 0.04, 0), 0.84, 1.05, 0.94, 0xff7c14);
            // Three tiers of flickering mane locks around the head
            for (int tier = 0; tier < 3; tier++)
                for (int j = 0; j < 15; j++) {
                    // Each tier's angles are offset by 0.46 of a step, so the three rings of locks
                    // interleave instead of stacking.
                    double a = (j + tier * 0.46) * Math.PI * 2.0 / 15.0;
                    double y = Math.cos(a), z = Math.sin(a);
                    double flicker = Math.sin(clock * 0.29 + j * 2.31 + tier) * 0.13;
                    var root = v(-0.68 - tier * 0.30, 0.11 + y * (0.59 - tier * 0.025), z * 0.62);
                    var bend = root.add(-0.27, y * (0.31 + tier * 0.035), z * 0.31);
                    var tip = bend.add(-0.44 - tier * 0.13 + flicker, y * (0.34 + flicker) + 0.17, z * (0.29 + flicker));
                    double wave = Math.sin(clock * 0.39 + j * 1.83 + tier);
                    var shoulder = root.lerp(bend, 0.63).add(0.035, 0, 0.065 * wave);
                    var crest = bend.lerp(tip, 0.60).add(0.07, 0.12 * wave, 0.12 * Math.cos(a + clock * 0.21));
                    tip = tip.add(-0.12, 0.27 + 0.17 * wave, 0.05 * wave);
                    if (ridingLion) {
                        // Riding pulls each tip and crest toward the root, shortening the mane to
                        // about three quarters of its length.
                        tip = root.lerp(tip, 0.73);
                        crest = root.lerp(crest, 0.77);
                    }
                    double size = 0.30 - tier * 0.022;
                    loft(new Vec3[]{root, shoulder, bend, crest, tip}, new double[]{size, 0.96 * size, 0.72 * size, 0.30 * size, 0}, new double[]{size * 0.84, size * 0.89, size * 0.69, size * 0.25, 0}, tier == 0 ? 0xff9a1b : tier == 1 ? 0xff7315 : 0xff5710, 248, 9);
                }

            oval(v(-0.71, 0.26, 0), 0.59, 0.53, 0.55, 0xffb543);
            for (int s : new int[]{-1, 1}) {
                oval(v(-0.98, 0.73, s * 0.42), 0.17, 0.23, 0.14, 0xff9027);
                oval(v(-0.31, 0.16, s * 0.22), 0.32, 0.22, 0.29, 0xffd274);
                lock(v(-0.78, 0.56, s * 0.41), v(-0.58, 0.48, s * 0.51), v(-0.30, 0.38, s * 0.435), 0.112, 0x92230b);
                lock(v(-0.75, 0.18, s * 0.485), v(-0.63, 0.065, s * 0.51), v(-0.44, 0.032, s * 0.42), 0.068, 0xa0280b);
                oval(v(-0.55, 0.393, s * 0.47), 0.168, 0.069, 0.066, 0x6d1509);
                oval(v(-0.51, 0.39, s * 0.522), 0.091, 0.029, 0.022, 0xfff8ba);
                lock(v(-0.24, 0.055, s * 0.28), v(-0.22, -0.055, s * 0.28), v(-0.25, -0.22, s * 0.26), 0.082, 0xffefb9);
            }
            oval(v(-0.085, 0.18, 0), 0.11, 0.095, 0.18, 0x85330e);
            // The jaw opens wider as the roar charges and recoils
            double drop = 0.06 + 0.22 * charge + 0.18 * recoil;
            oval(v(-0.48, -0.086, 0), 0.21, 0.125, 0.26, 0x6d1809);
            oval(v(-0.36, -drop, 0), 0.35, 0.112, 0.31, 0xffb03c);
            for (int j = 0; j < 20; j++) {
                double phase = (clock * 0.037 + j * 0.618) % 1.0;
                // (j*31)%43 scatters the embers along the body between x = −0.90 and −4.55; for
                // example, j = 1 gives 31/43 and x ≈ −3.53.
                double x = -0.90 - 3.65 * ((j * 31) % 43 / 43.0);
                double z = Math.sin(j * 2.4 + phase * 2.0) * (0.45 + phase * 0.32);
                var ember = v(x - phase * 0.77, -0.02 + (x > -2 ? 0.83 : 0.33) + phase * 1.21, z);
                // The size is zero at phase 0 and at phase 1, so each ember grows and vanishes as
                // it rises and its phase wraps.
                double size = (0.034 + 0.027 * (j % 3)) * Math.sin(Math.PI * phase);
                lock(ember, ember.add(-size, size * 1.4, 0), ember.add(-size * 1.6, size * 3.1, 0), size, 0xffa825);
            }
            modelSize = 1.0;
        }

        private void leg(double x, double z, double stride, boolean fore) {
            var hip = v(x, -0.49, z);
            var knee = v(x + (fore ? 0.03 : 0.37) + stride * 0.28, -1.05, z);
            // Forelegs reach forward and hind legs angle back, and a larger stride lifts the paw
            // by up to 0.16 per unit.
            var ankle = v(x + (fore ? 0.16 : -0.13) + stride, -1.56 + 0.16 * Math.abs(stride), z);
            loft(new Vec3[]{hip, knee, ankle}, new double[]{fore ? 0.28 : 0.43, 0.24, 0.13}, new double[]{0.25, 0.19, 0.13}, 0xff8324, 255, 10);
            oval(ankle.add(0.14, -0.045, 0), 0.29, 0.13, 0.18, 0xffbd46);
        }

        // Twelve twisting outer flame strands around one central core, between the receding tail and advancing head
        void breath(double length, double age) {
            // The head of the jet extends over ages −1 to 4 and the tail follows over ages 8 to
            // 18. For example, age 13 gives head 1 and tail 0.5, so only the far half of the jet
            // is drawn.
            double head = smooth((age + 1.0) / 5.0);
            double tail = smooth((age - 8.0) / 10.0);
            if (length < 0.1 || tail >= head)
                return;
            jet = true;
            // j from 0 to 11 are outer strands spaced 30° apart, offset from the axis by 0.67 of
            // the local width; j = 12 is the core on the axis.
            for (int j = 0; j < 13; j++) {
                double a = Math.PI * 2 * j / 12.0;
                double outer = j == 12 ? 0.0 : 0.67;
                int n = 13;
                var spine = new Vec3[n];
                var h = new double[n];
                var w = new double[n];
                // Outer strands reach 0.74 to 1.0 of the head length and waver over time, and a
                // strand that doesn't get past the tail is skipped.
                double extent = head * (j == 12 ? 1.0 : 0.87 + 0.13 * Math.sin(j * 2.1 + clock * 0.17));
                if (extent <= tail)
                    continue;
                for (int i = 0; i < n; i++) {
                    double u = (double) i / (n - 1);

                    double t = tail + (extent - tail) * u;
                    double distance = t * length;
                    // `CloverLeoRugiens.width` works in world units, so the distance is scaled up
                    // before the call and the result is scaled back down.
                    double width = CloverLeoRugiens.width(distance * scale, (float) scale) / scale;
                    double twist = a + Math.sin(t * 7.0 - clock * 0.22) * 0.44;
                    spine[i] = v(distance, Math.cos(twist) * width * outer, Math.sin(twist) * width * outer);
                    // A sine bulge plus a term that falls from 1 to 0 over the last 24% of the
                    // strand, so every strand closes to a point at u = 1.
                    double taper = Math.sin(Math.PI * u) * 0.32 + (1.0 - smooth((u - 0.76) / 0.24));
                    h[i] = w[i] = width * (j == 12 ? 0.78 : 0.36) * taper * (0.83 + 0.20 * Math.sin(u * 13.0 + j + clock * 0.31));
                }
                loft(spine, h, w, j == 12 ? 0xfff3a1 : j % 3 == 0 ? 0xffd253 : j % 3 == 1 ? 0xff922b : 0xff6612, 225, 8);
            }
        }
    }
}
