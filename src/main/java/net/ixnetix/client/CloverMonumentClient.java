/*
 * Client-side renderer for monument states sent by the server. `receive` stores or removes each
 * payload by id and stamps it with the client game time. On each frame after the level stage,
 * `renderSharedGroup` draws every stored entry for the current dimension as a flat square plus an
 * animated tomb scene. All geometry passes through `quad` and `vertex` into one beam buffer, and
 * an integer mode picks each vertex colour. Stored state is cleared whenever the client level
 * object changes, and entries are dropped once more than 30 ticks have passed since they were
 * received.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverMonumentStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverMonumentClient {
    /**
     * Pairs a payload with the client game time at receipt, so the render code can add the ticks
     * elapsed since then to the payload's own age.
     */
    private record State(CloverMonumentStatePayload p, long received) {
    }

    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Last level seen by `check`, compared by reference only.
     */
    private static Object world;

    /**
     * Clears all states when the level reference changes, including to or from null, so entries
     * from a previous world are never drawn in the next one. Both entry points call it before
     * touching `STATES`.
     */
    private static void check() {
        ClientLevel w = Minecraft.getInstance().level;
        if (w != world) {
            world = w;
            STATES.clear();
        }
    }

    public static void receive(CloverMonumentStatePayload p) {
        check();
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // A negative kind removes the id. Any other kind replaces the stored entry for that id and
        // restarts its receipt time.
        if (p.kind() < 0) STATES.remove(p.id());
        else STATES.put(p.id(), new State(p, mc.level.getGameTime()));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        // The handler fires for every render stage; drawing happens only once per frame, at
        // `AFTER_LEVEL`.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        check();
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || STATES.isEmpty()) return;
        // An entry received at tick 1000 survives through tick 1030 and is removed at 1031, so it
        // stays visible only while the server keeps resending it.
        STATES.values().removeIf(s -> mc.level.getGameTime() - s.received > 30);

        float tick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Uniform clock = CloverShadowRenderTypes.shader().getUniform("Clock");
        // Game time wraps at 24000 ticks and is scaled by 0.05, which turns ticks into seconds at
        // 20 ticks per second while keeping the float small.
        if (clock != null) clock.set((mc.level.getGameTime() % 24_000L + tick) * 0.05f);
        mc.getMainRenderTarget().bindWrite(false);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // The model-view matrix is pushed here and popped at the end, so the camera-relative
        // vertices below land in view space.
        pose.mulPose(event.getModelViewMatrix());
        Matrix4f m = pose.last().pose();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffer.getBuffer(CloverShadowRenderTypes.beam());
        for (State s : CloverSharedInk.selected(STATES.values(), s -> CloverSharedInk.select(s.p.id()))) {
            CloverMonumentStatePayload p = s.p;
            // Entries from other dimensions are skipped by comparing the payload's dimension
            // string with the level's dimension id string.
            if (!p.dimension().equals(mc.level.dimension().location().toString())) continue;
            // Age in ticks, including the partial tick. For example, age 10, received at 1000, now
            // 1005 and partial 0.5 give 15.5.
            float living = p.age() + mc.level.getGameTime() - s.received + tick;
            // Fades in over the first 12 ticks and out between 165 and 200. For example, living 6
            // gives 0.5, and living 182.5 gives 1 × 0.5.
            float pulse = Math.min(1f, living / 12f) * Math.min(1f, (200f - living) / 35f);
            double r = p.yaw();
            // Positions are made relative to the camera before they are cast to float.
            Vec3 c = new Vec3(p.x(), p.y(), p.z()).subtract(event.getCamera().getPosition());
            quad(out, m, c.add(-r, 0.035, -r), c.add(-r, 0.035, r), c.add(r, 0.035, r), c.add(r, 0.035, -r), pulse, 1);
            // By tick 132 `sink` in `drawTomb` has reached 1, so only the square is drawn after
            // that.
            if (living > 132f) continue;
            drawTomb(out, m, c, r, living, pulse);
        }
        buffer.endBatch(CloverShadowRenderTypes.beam());
        pose.popPose();
    }

    /**
     * Modes 3 and up take the tinted branch in `vertex`; each step above `BASALT` adds 0.4 to
     * blue.
     */
    private static final int BASALT = 3, EPITAPH = 4, SPECTRAL = 5;

    private static void drawTomb(VertexConsumer out, Matrix4f m, Vec3 center, double r, float living, float alpha) {
        // `rise` grows from 0 to 1 over ticks 0–16. `closing` eases in from tick 20 to 100; at
        // tick 60 it is 0.5^2.7, about 0.15. `sink` runs over ticks 107–132.
        final double rise = Math.clamp(living / 16.0, 0.0, 1.0);
        final double closing = Math.pow(Math.clamp((living - 20f) / 80.0, 0.0, 1.0), 2.7);
        final double sink = Math.clamp((living - 107f) / 25.0, 0.0, 1.0);
        // For r = 5, thickness is 0.7 and the full gap is 2.45 before `closing` and `rise` shrink
        // it.
        final double thickness = Math.clamp(r * 0.14, 0.55, 1.35);
        final double gap = Math.clamp(r * 0.49, 2.25, 5.5) * (1.0 - closing) * rise;

        // Base slab and the lid, raised above it by the current gap.
        final Vec3 base = center.add(0.0, -(1.0 - rise) * thickness - sink * (r + 4.0), 0.0);
        box(out, m, base.add(-r, -0.2, -r), base.add(r, thickness, r), alpha, BASALT);
        final Vec3 lid = base.add(0.0, thickness + gap, 0.0);
        box(out, m, lid.add(-r, 0.0, -r), lid.add(r, thickness, r), alpha, BASALT);
        box(out, m, lid.add(-r * 0.97, thickness, -r * 0.97),
                lid.add(r * 0.97, thickness * 1.25, r * 0.97), alpha, BASALT);

        // Rocky crags along the back of the lid's top.
        final double unit = Math.clamp(r / 6.5, 0.7, 1.65);
        // The seven crags spread in x from about -0.89r to 0.83r. Sines and cosines of the index
        // give variation that stays the same from frame to frame.
        for (int i = 0; i < 7; ++i) {
            final double x = ((i + 0.4) / 7.0 * 2.0 - 1.0) * r;
            final Vec3 foot = lid.add(x, thickness * 1.25, -r * (0.42 + 0.28 * Math.sin(i * 4.7)));
            final double width = unit * (0.30 + 0.30 * Math.abs(Math.sin(i * 1.9)));
            final double height = unit * (0.39 + 0.62 * Math.abs(Math.cos(i * 2.3)));
            crag(out, m, foot, width, height, alpha);
        }

        // Gravestone: stepped plinth, slab with epitaph faces and a rounded top.
        final Vec3 grave = lid.add(r * 0.42, thickness * 1.25, -r * 0.3);
        // Three plinth steps, each 0.19 units tall and narrower than the one below, stack to 0.57
        // units, which is where the stone starts.
        for (int i = 0; i < 3; ++i) {
            double layerW = (2.15 - i * 0.15) * unit, layerD = (0.93 - i * 0.12) * unit;
            box(out, m, grave.add(-layerW, i * 0.19 * unit, -layerD),
                    grave.add(layerW, (i + 1) * 0.19 * unit, layerD), alpha, BASALT);
        }
        final Vec3 stone = grave.add(0, 0.57 * unit, 0);
        final double w = 1.64 * unit, d = 0.55 * unit, h = 2.18 * unit;
        box(out, m, stone.add(-w, 0, -d), stone.add(w, h, d), alpha, BASALT);
        // The epitaph faces sit 0.012 outside the slab faces so they do not coincide with them.
        for (int side : new int[]{-1, 1}) {
            double z = side * (d + 0.012);
            quad(out, m, stone.add(-w, 0.05, z), stone.add(-w, h, z), stone.add(w, h, z),
                    stone.add(w, 0.05, z), alpha, EPITAPH);
        }
        // A half-circle cap of 14 segments: one quad for the curved top of each segment and two
        // side quads filling down to height h.
        for (int i = 0; i < 14; ++i) {
            double a1 = Math.PI * i / 14, a2 = Math.PI * (i + 1) / 14;
            double x1 = w * Math.cos(a1), x2 = w * Math.cos(a2);
            double y1 = h + 0.55 * unit * Math.sin(a1), y2 = h + 0.55 * unit * Math.sin(a2);
            quad(out, m, stone.add(x1, y1, -d), stone.add(x1, y1, d), stone.add(x2, y2, d),
                    stone.add(x2, y2, -d), alpha, BASALT);
            for (int side : new int[]{-1, 1}) {
                quad(out, m, stone.add(x1, h, side * d), stone.add(x1, y1, side * d),
                        stone.add(x2, y2, side * d), stone.add(x2, h, side * d), alpha, BASALT);
            }
        }
        // Hands are drawn only while the lid is open wider than 0.12.
        if (gap < 0.12) return;

        // Spectral hands reach up from the base through the gap while the lid is open.
        for (int i = 0; i < 64; ++i) {
            // 64 hands, 16 per side. Sides 0–3 face +x, +z, -x and -z. `slot` runs from -0.9375 to
            // 0.9375 along each edge.
            int side = i / 16;
            double slot = ((i % 16) + 0.5) / 8.0 - 1.0;
            Vec3 outward = new Vec3(side == 0 ? 1 : side == 2 ? -1 : 0, 0, side == 1 ? 1 : side == 3 ? -1 : 0);
            Vec3 tangent = new Vec3(-outward.z, 0, outward.x);
            Vec3 root = base.add(0, thickness, 0).add(outward.scale(r * 0.90)).add(tangent.scale(slot * r * 0.95));
            double randomCurl = Math.sin(i * 2.39) * r * 0.12;
            // Reach of palm and fingers, capped so the arm still covers `gap - stretch` of height.
            double stretch = Math.min(0.36 * unit, gap * 0.24);
            Vec3 previous = root;
            // Ten segments climb through the gap with a fixed curl and a wave over time. Radius
            // tapers from 0.067 to 0.035 units.
            for (int j = 1; j <= 10; ++j) {
                double t = j * 0.1;
                double pullOut = Math.sin(t * Math.PI);
                Vec3 next = root
                        .add(tangent.scale(randomCurl * Math.sin(Math.PI * t) * Math.cos(t * 1.7 + i * 0.37)
                                + t * randomCurl * 0.8 + 0.12 * pullOut * Math.sin(living * 0.09 + i)))
                        .add(outward.scale(pullOut * r * (0.07 + 0.08 * Math.sin(i * 1.27)) + t * r * 0.085))
                        .add(0, (gap - stretch) * t, 0);
                limb(out, m, previous, next, (0.067 - 0.032 * t) * unit, alpha);
                previous = next;
            }
            Vec3 wrist = previous;
            Vec3 palm = wrist.add(0, stretch * 0.37, 0);
            limb(out, m, wrist, palm, 0.072 * unit, alpha);
            // Five fingers fan out from the palm. The middle finger is the longest, and the outer
            // ones lose 0.055 of `stretch` per step away from it.
            for (int f = 0; f < 5; ++f) {
                double spread = (f - 2) * 0.054 * unit;
                Vec3 knuckle = palm.add(tangent.scale(spread * 0.52));
                Vec3 tip = knuckle.add(tangent.scale(spread))
                        .add(0, stretch * (0.63 - 0.055 * Math.abs(f - 2)), 0);
                limb(out, m, knuckle, tip, 0.020 * unit, alpha);
            }
        }
    }

    /**
     * A five-sided crag: each base edge joins an offset peak through a ridge point. The second
     * quad repeats `peak`, so it forms a single triangle.
     */
    private static void crag(VertexConsumer out, Matrix4f m, Vec3 foot, double width, double height, float alpha) {
        Vec3 peak = foot.add(width * 0.33, height, -width * 0.18);
        for (int side = 0; side < 5; ++side) {
            double a1 = Math.PI * 2.0 * side / 5, a2 = Math.PI * 2.0 * (side + 1) / 5;
            Vec3 left = foot.add(width * Math.cos(a1), 0, width * Math.sin(a1));
            Vec3 right = foot.add(width * Math.cos(a2), 0, width * Math.sin(a2));
            Vec3 ridge = peak.lerp(right, 0.35).add(width * 0.14, 0, 0);
            quad(out, m, left, right, ridge, peak, alpha, BASALT);
            quad(out, m, right, peak, peak, ridge, alpha, BASALT);
        }
    }

    private static void limb(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double radius, float alpha) {
        rod(out, m, a, b, radius, alpha, SPECTRAL);
    }

    /**
     * Rod drawn in mode 2.
     */
    static void rod(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double w, float alpha) {
        rod(out, m, a, b, w, alpha, 2);
    }

    /**
     * Draws a square tube from a to b. `u` and `v` span the plane across the axis. If the axis is
     * nearly parallel to z, `u` is taken from the y axis instead.
     */
    private static void rod(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double w, float alpha, int mode) {
        Vec3 d = b.subtract(a).normalize();
        Vec3 u = d.cross(new Vec3(0, 0, 1));
        if (u.lengthSqr() < 0.01) u = d.cross(new Vec3(0, 1, 0));
        u = u.normalize().scale(w);
        Vec3 v = d.cross(u).normalize().scale(w);
        for (int i = 0; i < 4; ++i) {
            double a0 = i * Math.PI / 2, a1 = (i + 1) * Math.PI / 2;
            Vec3 p0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 p1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            quad(out, m, a.add(p0), b.add(p0), b.add(p1), a.add(p1), alpha, mode);
        }
    }

    static void box(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, float alpha, int mode) {
        // Corners 0–3 form the bottom face and 4–7 the top; each index list below is one face.
        Vec3[] v = {
                a, new Vec3(b.x, a.y, a.z), new Vec3(b.x, a.y, b.z), new Vec3(a.x, a.y, b.z),
                new Vec3(a.x, b.y, a.z), new Vec3(b.x, b.y, a.z), b, new Vec3(a.x, b.y, b.z)
        };
        for (int[] f : new int[][]{{0, 1, 2, 3}, {4, 7, 6, 5}, {0, 4, 5, 1}, {1, 5, 6, 2}, {2, 6, 7, 3}, {3, 7, 4, 0}}) {
            quad(out, m, v[f[0]], v[f[1]], v[f[2]], v[f[3]], alpha, mode);
        }
    }

    /**
     * UVs run (0,0), (0,1), (1,1), (1,0) around the quad in vertex order.
     */
    static void quad(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float alpha, int mode) {
        vertex(out, m, a, 0, 0, alpha, mode);
        vertex(out, m, b, 0, 1, alpha, mode);
        vertex(out, m, c, 1, 1, alpha, mode);
        vertex(out, m, d, 1, 0, alpha, mode);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p, float u, float v, float alpha, int mode) {
        // Colours: basalt (0.19, 0.81, 0), epitaph (…, 0.4), spectral (…, 0.8). Otherwise mode 2
        // gives (0, 0, 1), mode 1 gives (0.65, 1, 0) and any other mode gives (0.65, 1, 1).
        if (mode >= BASALT) {
            out.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v)
                    .setColor(0.19f, 0.81f, (mode - BASALT) * 0.4f, alpha);
        } else {
            out.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v)
                    .setColor(mode == 2 ? 0f : 0.65f, mode == 2 ? 0f : 1f, mode == 1 ? 0f : 1f, alpha);
        }
    }
}
