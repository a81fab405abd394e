/*
 * Emits a rotating, rippling cone of quads along local z as two nested shells, and draws it with
 * the Black Fang render type once its shader has loaded.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/** Emits a two-shell tapered tube surface drawn with the Black Fang shader. */
public final class CloverBlackFangEffects {
    public static void render(PoseStack pose, MultiBufferSource buffers, float age, float strength, float scale) {
        if (!CloverBlackFangRenderTypes.ready()) return;
        RenderType type = CloverBlackFangRenderTypes.beam();
        CloverBlackFangRenderTypes.shader().safeGetUniform("Clock").set(age / 20.0F);
        VertexConsumer out = buffers.getBuffer(type);
        Matrix4f matrix = pose.last().pose();
        int rings = 36, ribs = 64;
        for (int shell = 0; shell < 2; shell++) for (int j = 0; j < rings; j++) for (int i = 0; i < ribs; i++) for (int k = 0; k < 4; k++) {
            double t = (j + (k >= 2 ? 1 : 0)) / (double) rings, u = (i + (k == 1 || k == 2 ? 1 : 0)) / (double) ribs;
            // The radius shrinks from 3.76 at t=0 to .08 at t=1 (about 2.39 at t=.5) and is
            // multiplied by strength and scale. The second shell is 7.5% wider.
            double radius = (.08 + Math.pow(1 - t, .67) * 3.68) * (shell == 0 ? 1 : 1.075) * strength * scale;
            double angle = u * Math.PI * 2 + age * .075;
            // Five lobes ripple the radius by up to 4.5%, drifting with age and along the tube.
            radius *= 1 + .045 * Math.sin(angle * 5 - t * 15 + age * .2);
            // The wide end sits at z=-8.8*scale and the narrow tip at z=2.2*scale.
            double z = (-8.8 + t * 11.0) * scale;
            // Alpha 245 on the inner shell and 45 on the outer one makes the outer shell a faint
            // halo.
            out.addVertex(matrix, (float) (Math.cos(angle) * radius), (float) (Math.sin(angle) * radius), (float) z)
                    .setUv((float) u, (float) t).setColor(255,255,255,shell == 0 ? 245 : 45);
        }
        if (buffers instanceof MultiBufferSource.BufferSource source) source.endBatch(type);
    }
}
