/*
 * Draws short-lived ribbon trails for each received sharing pulse, arcing from the pulse origin
 * over to each recipient entity, then a spiky dark burst on the recipient. receive stores each
 * pulse with the game tick it arrived. At the after-level stage the render handler drops pulses
 * older than 34 ticks and builds every trail as camera-relative quads in one debug-quads batch.
 * The level the pulses came from is remembered, so a level change discards them.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.network.CloverSharingPulse;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSharingEffects {
    /**
     * A received pulse plus the game tick it was stored at, from which its age in ticks is
     * measured.
     */
    private record Cast(CloverSharingPulse pulse, long start) {
    }

    private static final List<Cast> casts = new ArrayList<>();
    private static ClientLevel world;

    /**
     * Packed RGB colours for the ribbon body and its edge strip; vertex unpacks them with full
     * alpha.
     */
    private static final int ink = 0x090511;
    private static final int edge = 0x672038;

    public static void receive(CloverSharingPulse pulse) {
        ClientLevel level = Minecraft.getInstance().level;
        // Pulses from a previous level are discarded when a pulse arrives in a different one.
        if (world != level)
            casts.clear();
        world = level;
        if (level != null)
            casts.add(new Cast(pulse, level.getGameTime()));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || casts.isEmpty())
            return;
        Minecraft mc = Minecraft.getInstance();
        if (world == null || mc.level != world) {
            casts.clear();
            world = null;
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Time is counted in fractional game ticks so the animation moves smoothly between ticks.
        double time = world.getGameTime() + partial;
        casts.removeIf(cast -> time - cast.start() >= 34.0);
        // Nothing is drawn while CloverShaderCompatibility reports a shadow pass.
        if (casts.isEmpty() || CloverShaderCompatibility.shadowPass())
            return;
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        Vec3 left = new Vec3(camera.getLeftVector());
        Vec3 up = new Vec3(camera.getUpVector());
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Every position below is relative to the eye, so only the model-view rotation is applied
        // and no camera translation.
        pose.mulPose(event.getModelViewMatrix());
        Matrix4f matrix = pose.last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = RenderType.debugQuads();
        VertexConsumer out = buffers.getBuffer(type);
        for (Cast cast : casts) {
            double age = time - cast.start();
            Vec3 base = cast.pulse().origin().subtract(eye);
            for (int id : cast.pulse().recipients()) {
                Entity ally = world.getEntity(id);
                if (ally == null)
                    continue;
                // The trail ends 54% of the way up the recipient's bounding box, at its
                // interpolated position.
                Vec3 end = ally.getPosition(partial).subtract(eye).add(0, ally.getBbHeight() * 0.54, 0);
                // Arc height grows with distance, clamped to 6..15: 10 blocks gives 4+5.6=9.6,
                // while 2 blocks gives 5.12, which is raised to 6.
                double height = Math.max(6.0, Math.min(15.0, 4.0 + base.distanceTo(end) * 0.56));
                double top = Math.max(base.y, end.y) + height;
                // Both inner Bezier control points sit at the same peak height above each end, so
                // the path climbs from the origin and drops onto the recipient.
                Vec3 rise = new Vec3(base.x, top, base.z);
                Vec3 fall = new Vec3(end.x, top, end.z);
                // The head sweeps the curve over the first 16 ticks. The tail starts following at
                // tick 22 and reaches the end at tick 32, so the ribbon is gone before the 34-tick
                // cutoff.
                double lead = Math.clamp(age / 16.0, 0.0, 1.0);
                double tail = Math.clamp((age - 22.0) / 10.0, 0.0, 1.0);
                Vec3 prev = curve(base, rise, fall, end, tail);
                double prevWidth = width(tail, lead, tail);
                // The visible stretch between tail and head is cut into 36 segments, or none once
                // the tail has caught up.
                for (int i = 1; i <= 36 && lead > tail; i++) {
                    double t = tail + (lead - tail) * i / 36.0;
                    Vec3 next = curve(base, rise, fall, end, t);
                    double nextWidth = width(t, lead, tail);
                    // Points are eye-relative, so the summed endpoints (twice the midpoint) point
                    // away from the eye. Crossing them with the segment direction gives a sideways
                    // vector that keeps the ribbon facing the camera.
                    Vec3 side = next.subtract(prev).cross(next.add(prev)).normalize();
                    Vec3 a = prev.add(side.scale(prevWidth));
                    Vec3 b = next.add(side.scale(nextWidth));
                    Vec3 c = next.subtract(side.scale(nextWidth));
                    Vec3 d = prev.subtract(side.scale(prevWidth));
                    quad(out, matrix, a, b, c, d, ink);
                    // A thin strip on one side, reaching 12% past the body's width, forms the
                    // coloured edge.
                    quad(out, matrix, a, prev.add(side.scale(prevWidth * 1.12)),
                            next.add(side.scale(nextWidth * 1.12)), b, edge);
                    prev = next;
                    prevWidth = nextWidth;
                }
                if (age > 15.0) {
                    // From tick 15 the burst grows to full size over 3 ticks, then from tick 24
                    // shrinks toward zero at tick 34. Its size is the recipient's bounding-box
                    // width, but at least 0.82.
                    double swell = Math.min(1.0, (age - 15.0) / 3.0)
                            * Math.min(1.0, (34.0 - age) / 10.0);
                    bloom(out, matrix, end, left, up, swell * Math.max(0.82, ally.getBbWidth()), id);
                }
            }
        }
        // Only the debug-quads batch is flushed, then the pose pushed above is popped.
        buffers.endBatch(type);
        pose.popPose();
    }

    /**
     * Half-width at curve position t is 0.17 at the origin, about 0.12 midway and 0.31 at the end.
     * It tapers to zero within 1/12 of the head and, once the tail has left the origin, within
     * 1/12 of the tail.
     */
    private static double width(double t, double head, double tail) {
        double tip = Math.clamp((head - t) * 12.0, 0.0, 1.0);
        double root = tail == 0.0 ? 1.0 : Math.clamp((t - tail) * 12.0, 0.0, 1.0);
        return (0.09 + 0.22 * Math.pow(t, 3.0) + 0.08 * Math.pow(1.0 - t, 4.0)) * tip * root;
    }

    /**
     * Cubic Bezier from a to d with control points b and c, using Bernstein weights.
     */
    private static Vec3 curve(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
        double u = 1.0 - t;
        return a.scale(u * u * u).add(b.scale(3.0 * u * u * t)).add(c.scale(3.0 * u * t * t))
                .add(d.scale(t * t * t));
    }

    /**
     * Builds a closed star of 64 fan triangles around center in the camera plane. An inner radius
     * of 0.70 of size alternates with outer points whose radius wobbles, and the seed (the entity
     * id) rotates and varies the shape per recipient.
     */
    private static void bloom(VertexConsumer out, Matrix4f matrix, Vec3 center, Vec3 left, Vec3 up,
                              double size, int seed) {
        Vec3 prev = null;
        for (int i = 0; i <= 64; i++) {
            // Index 64 wraps to angle 0, so the final segment closes the ring.
            double angle = i % 64 * Math.PI / 32.0 + seed * 0.71;
            double radius = size * (i % 2 == 0 ? 0.70 : 1.02 + 0.25 * Math.sin(angle * 11.0 + seed));
            Vec3 next = center.add(left.scale(Math.cos(angle) * radius))
                    .add(up.scale(Math.sin(angle) * radius));
            if (prev != null)
                quad(out, matrix, center, prev, next, center, ink);
            prev = next;
        }
    }

    private static void quad(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color) {
        vertex(out, matrix, a, color);
        vertex(out, matrix, b, color);
        vertex(out, matrix, c, color);
        vertex(out, matrix, d, color);
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 p, int color) {
        out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, 255);
    }
}
