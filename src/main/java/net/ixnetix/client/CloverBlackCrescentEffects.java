/*
 * Builds a crescent-shaped band of quads around at and submits it with the Black Crescent render
 * type, drawing nothing until that shader has loaded. The band spans axis, bows out along forward,
 * and is emitted twice, offset to either side along depth.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Curved two-faced quad strip drawn with the Black Crescent shader. */
public final class CloverBlackCrescentEffects {
    public static void render(PoseStack pose, MultiBufferSource buffers, Vec3 at, Vec3 axis,
                              Vec3 forward, Vec3 depth, double scale, float time) {
        if (!CloverBlackCrescentRenderTypes.ready()) return;
        CloverBlackCrescentRenderTypes.shader().safeGetUniform("Clock").set(time / 20.0F);
        RenderType type = CloverBlackCrescentRenderTypes.beam();
        VertexConsumer out = buffers.getBuffer(type);
        Matrix4f m = pose.last().pose();
        int samples = 80;
        for (int face = 0; face < 2; face++) for (int i = 0; i < samples; i++) for (int k = 0; k < 4; k++) {
            // Corners 1 and 2 take the next step, so each quad covers t from i/80 to (i+1)/80; the
            // two faces give 640 vertices in all.
            double t = (i + (k == 1 || k == 2 ? 1 : 0)) / (double) samples;
            double angle = (t - .5) * Math.PI;
            // cos reaches zero at both ends, so the outer (1.05) and inner (.30) edges meet in
            // pointed tips; at t=.5 the outer vertex lies 1.05*scale along forward.
            double bow = Math.cos(angle), edge = k >= 2 ? .30 : 1.05;
            Vec3 p = at.add(axis.scale(Math.sin(angle) * 1.7 * scale))
                    .add(forward.scale(bow * edge * scale))
                    .add(depth.scale((face == 0 ? -1 : 1) * .025 * scale));
            out.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                    .setUv((float) t, k >= 2 ? 1 : 0).setColor(255,255,255,255);
        }
        // Flushes at once only for an immediate buffer source; otherwise the caller ends the
        // batch.
        if (buffers instanceof MultiBufferSource.BufferSource source) source.endBatch(type);
    }
}
