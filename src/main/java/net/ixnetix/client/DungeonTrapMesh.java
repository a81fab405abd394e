/*
 * Builds the element mesh for one dungeon trap in the current pose, chosen by kind. Kinds 3 and 4
 * always hand off to the lightning and tornado renderers, and kind 0 hands off to the flame
 * renderer when given a BufferSource. All other cases emit quads into the DungeonTrapShaders
 * surface buffer, or nothing while that shader is not ready. Each surface vertex carries kind
 * divided by 7 in red, alpha in alpha and u/v across its face, so the kind reaches the shared
 * shader through the colour. grow rises from 0 to 1 over the first 7 ticks so the shapes rise from
 * the ground.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

public final class DungeonTrapMesh {
    public static void render(PoseStack pose, MultiBufferSource buffers, int kind, float age, float alpha, int seed) {
        // The flame needs a BufferSource; with any other buffer, kind 0 falls through to the ring
        // shape at the end.
        if (kind == 0 && buffers instanceof MultiBufferSource.BufferSource source) {
            CloverHellfireBeamEffects.renderDungeonFlame(pose, source, age, alpha);
            return;
        }
        if (kind == 4) {
            pose.pushPose();
            // The tornado is narrowed to 0.43 and flattened to 0.32 of its size.
            pose.scale(0.43F, 0.32F, 0.43F);
            CloverBlackHurricaneEffects.renderWindTornado(pose, buffers, age, alpha, seed);
            pose.popPose();
            return;
        }
        if (kind == 3) {
            // Flush pending batches before the lightning is drawn.
            if (buffers instanceof MultiBufferSource.BufferSource source) source.endBatch();
            DungeonKamutokeLightning.render(pose, age, alpha, seed);
            return;
        }
        if (!DungeonTrapShaders.ready()) return;
        VertexConsumer b = buffers.getBuffer(DungeonTrapShaders.SURFACE);
        Matrix4f m = pose.last().pose();
        float grow = Math.min(1.0F, age / 7.0F);
        float fade = alpha;
        // Seven clusters, one at the centre and six at radius 1.25 stepped about 2.4 radians
        // apart; each cluster is three crossed upright quads, 2.6 wide and 1.9 tall, bobbing 0.2
        // over time and not scaled by grow.
        if (kind == 6) {
            for (int i = 0; i < 7; i++) {
                double a = i * 2.39996;
                float swirl = i == 0 ? 0.0F : 1.25F;
                float x = (float) Math.cos(a) * swirl;
                float z = (float) Math.sin(a) * swirl;
                float y = 1.35F + 0.20F * (float) Math.sin(age * 0.04F + i);
                for (int plane = 0; plane < 3; plane++) {
                    double angle = plane * Math.PI / 3.0;
                    float dx = (float) Math.cos(angle) * 1.30F;
                    float dz = (float) Math.sin(angle) * 1.30F;
                    quad(b, m, kind, fade, new float[] { x - dx, y - 0.95F, z - dz },
                            new float[] { x + dx, y - 0.95F, z + dz }, new float[] { x + dx, y + 0.95F, z + dz },
                            new float[] { x - dx, y + 0.95F, z - dz });
                }
            }
            return;
        }
        if (kind == 1) {
            // A 64 by 20 grid of quads that cagePoint wraps into a domed cylinder.
            for (int j = 0; j < 20; j++) for (int i = 0; i < 64; i++) {
                float v0 = j / 20.0F;
                float v1 = (j + 1) / 20.0F;
                float u0 = i / 64.0F;
                float u1 = (i + 1) / 64.0F;
                v(b, m, cagePoint(u0, v0, grow), u0, v0, kind, fade);
                v(b, m, cagePoint(u1, v0, grow), u1, v0, kind, fade);
                v(b, m, cagePoint(u1, v1, grow), u1, v1, kind, fade);
                v(b, m, cagePoint(u0, v1, grow), u0, v1, kind, fade);
            }
            return;
        }
        if (kind == 2 || kind == 5) {
            // Thirteen spikes, one central and the rest at radius 1.0, 1.48 or 1.96 by index mod
            // 3, with heights from 0.8 to 1.94 by index mod 4, times grow; kind 5 uses thinner
            // six-sided bases and kind 2 uses four-sided ones.
            for (int prism = 0; prism < 13; prism++) {
                double a = prism * 2.39996;
                float r = prism == 0 ? 0.0F : 1.0F + (prism % 3) * 0.48F;
                float x = (float) Math.cos(a) * r;
                float z = (float) Math.sin(a) * r;
                float h = (0.80F + (prism % 4) * 0.38F) * grow;
                float size = kind == 5 ? 0.30F : 0.43F;
                int sides = kind == 5 ? 6 : 4;
                for (int i = 0; i < sides; i++) {
                    double a0 = i * Math.PI * 2 / sides;
                    double a1 = (i + 1) * Math.PI * 2 / sides;
                    quad(b, m, kind, fade, new float[] { x + (float) Math.cos(a0) * size, 0.0F, z + (float) Math.sin(a0) * size },
                            new float[] { x + (float) Math.cos(a1) * size, 0.0F, z + (float) Math.sin(a1) * size },
                            new float[] { x + x * 0.12F, h, z + z * 0.12F }, new float[] { x + x * 0.12F, h, z + z * 0.12F });
                }
            }
            return;
        }
        // Any other kind gets three rings at radii 0.65, 1.37 and 2.09, each of 48 segments; the
        // top edge sits 0.2 further out and its height waves by 22 percent around 1.6 times grow.
        for (int ring = 0; ring < 3; ring++) for (int i = 0; i < 48; i++) {
            double a = i * Math.PI * 2 / 48.0;
            double c = (i + 1) * Math.PI * 2 / 48.0;
            float r = 0.65F + ring * 0.72F;
            float h = (kind == 6 ? 0.65F : kind == 1 ? 1.10F : 1.60F) * grow;
            float h0 = h * (1.0F + 0.22F * (float) Math.sin(a * 5 - age * 0.18F + ring));
            float h1 = h * (1.0F + 0.22F * (float) Math.sin(c * 5 - age * 0.18F + ring));
            v(b, m, new float[] { (float) Math.cos(a) * r, 0.0F, (float) Math.sin(a) * r }, i / 48.0F, 0.0F, kind, fade);
            v(b, m, new float[] { (float) Math.cos(c) * r, 0.0F, (float) Math.sin(c) * r }, (i + 1) / 48.0F, 0.0F, kind, fade);
            v(b, m, new float[] { (float) Math.cos(c) * (r + 0.20F), h1, (float) Math.sin(c) * (r + 0.20F) }, (i + 1) / 48.0F, 1.0F, kind, fade);
            v(b, m, new float[] { (float) Math.cos(a) * (r + 0.20F), h0, (float) Math.sin(a) * (r + 0.20F) }, i / 48.0F, 1.0F, kind, fade);
        }
    }

    /**
     * The radius is 2.35 up to v 0.72 and then shrinks along a cosine to zero at v 1, closing the
     * top; height is 3.8 times v times grow. Example: v 0.86 gives cap 0.5 and a radius of
     * 2.35*cos(pi/4), about 1.66.
     */
    private static float[] cagePoint(float u, float v, float grow) {
        double a = u * Math.PI * 2;
        float cap = Math.max(0.0F, (v - 0.72F) / 0.28F);
        float r = 2.35F * (float) Math.cos(cap * Math.PI * 0.5);
        return new float[] { (float) Math.cos(a) * r, 3.80F * v * grow, (float) Math.sin(a) * r };
    }

    /**
     * Emits the corners in the given order with u/v (0,0), (1,0), (1,1), (0,1).
     */
    private static void quad(VertexConsumer b, Matrix4f m, int kind, float alpha, float[] a, float[] c, float[] d, float[] e) {
        v(b, m, a, 0, 0, kind, alpha);
        v(b, m, c, 1, 0, kind, alpha);
        v(b, m, d, 1, 1, kind, alpha);
        v(b, m, e, 0, 1, kind, alpha);
    }

    private static void v(VertexConsumer b, Matrix4f m, float[] p, float u, float v, int kind, float alpha) {
        b.addVertex(m, p[0], p[1], p[2]).setUv(u, v).setColor(kind / 7.0F, 1.0F, 1.0F, alpha);
    }
}
