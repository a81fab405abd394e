/*
 * Draws a timed stasis effect as immediate geometry: a glowing clock face on the ground, two
 * counter-rotating horizontal bands, four chains of alternating links rising diagonally, and an
 * expanding ring during the first 16 ticks. render derives shared easing and fade values from age
 * and duration, hands them to the helpers, and ends each render type's batch before requesting the
 * next, so the layers draw in a fixed order. Every position comes from point, which places a
 * radius, height and angle on the XZ plane; the clock helpers emit flat quads, band emits textured
 * strips, and line emits crossed quads without UVs.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class CloverChronoLockEffects {
    public static void render(MultiBufferSource.BufferSource buffers, Matrix4f matrix,
                              float radius, float height, float age, float duration) {
        // open ramps from 0 to 1 over the first 10 ticks, and ease is its cubic ease-out: age 5
        // gives open 0.5 and ease 0.875. fade also falls off over the last 8 ticks: duration 40
        // and age 36 give 0.5, and any age past duration gives 0.
        float open = Mth.clamp(age / 10F, 0F, 1F);
        float ease = 1F - (float) Math.pow(1F - open, 3);
        float fade = open * Mth.clamp((duration - age) / 8F, 0F, 1F);
        // Grows from a quarter of radius to full size; ease 0.875 gives 0.906 × radius.
        float frozenRadius = radius * (0.25F + 0.75F * ease);
        RenderType pocketType = CloverTimeRenderTypes.chronoAnastasisClock();
        clockFace(buffers.getBuffer(pocketType), matrix, frozenRadius * 1.55F, fade, age);
        buffers.endBatch(pocketType);
        RenderType ringType = CloverTimeRenderTypes.chronoStasisRing();
        VertexConsumer ring = buffers.getBuffer(ringType);
        // Floored at 0.38, so small radii still get visible bands; radius 2 gives 0.72.
        float parabolaRadius = Math.max(0.38F, radius * 0.36F);
        float lowY = 0.16F + height * 0.10F * ease;
        float highY = height * 0.57F * ease;
        // The two bands turn in opposite directions at 0.016 and 0.012 radians per tick.
        band(ring, matrix, parabolaRadius, lowY, 0.10F, age * 0.016F, fade);
        band(ring, matrix, parabolaRadius * 1.12F, highY, 0.13F, -age * 0.012F, fade);
        buffers.endBatch(ringType);
        RenderType lightning = CloverRenderTypes.worldLightning();
        VertexConsumer bolt = buffers.getBuffer(lightning);
        for (int i = 0; i < 4; i++) {
            // Places the four chains on the diagonals at 45°, 135°, 225° and 315°.
            double angle = Math.PI * i / 2D + Math.PI / 4D;
            Vec3 start = point(frozenRadius * 0.91, 0.08, angle);
            // The end matches the upper band's radius and height, so each chain spans from near
            // the clock rim to that band.
            Vec3 end = point(parabolaRadius * 1.12, height * 0.57 * ease, angle);
            Vec3 direction = end.subtract(start).normalize();
            // side is horizontal and tangent to the circle at this angle; tangent is perpendicular
            // to both it and the chain, so alternating between them turns each link a quarter turn
            // from its neighbour.
            Vec3 side = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
            Vec3 tangent = direction.cross(side).normalize();
            for (int link = 0; link < 9; link++) {
                // Link centres sit at the midpoints of nine equal slices: 1/18, 3/18 and so on up
                // to 17/18.
                Vec3 center = start.lerp(end, (link + 0.5) / 9D);
                Vec3 orientation = link % 2 == 0 ? side : tangent;
                for (int segment = 0; segment < 12; segment++) {
                    double a0 = Math.PI * 2D * segment / 12D;
                    double a1 = Math.PI * 2D * (segment + 1) / 12D;
                    // Each link is a 12-segment ellipse with semi-axes 0.12 along the chain and
                    // 0.065 across it.
                    Vec3 p0 = center.add(direction.scale(Math.cos(a0) * 0.12))
                        .add(orientation.scale(Math.sin(a0) * 0.065));
                    Vec3 p1 = center.add(direction.scale(Math.cos(a1) * 0.12))
                        .add(orientation.scale(Math.sin(a1) * 0.065));
                    line(bolt, matrix, p0, p1, 0.014, fade);
                }
            }
        }
        // The ring widens from radius to 1.8 × radius by age 16 while its alpha drops linearly to
        // zero, then stops drawing.
        if (age < 16F) {
            double impactRadius = radius * (1F + age / 20F);
            for (int i = 0; i < 64; i++) {
                // 64 steps of π/32 close the full circle.
                line(bolt, matrix, point(impactRadius, 0.02, Math.PI * i / 32D),
                    point(impactRadius, 0.02, Math.PI * (i + 1) / 32D), 0.035,
                    fade * (1F - age / 16F));
            }
        }
        buffers.endBatch(lightning);
    }

    /**
     * Index 0 is XII because the first numeral is placed at angle -π/2.
     */
    private static final String[] ROMAN = {"XII", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI"};

    private static void clockFace(VertexConsumer out, Matrix4f matrix, float radius,
                                  float fade, float age) {
        // 128 wedges repeat the centre as both first and last vertex, so each quad collapses to a
        // triangle and together they fill a dark disc.
        for (int i = 0; i < 128; i++) {
            double a0 = Math.PI * i / 64D, a1 = Math.PI * (i + 1) / 64D;
            quad(out, matrix, Vec3.ZERO, point(radius, 0.005, a0), point(radius, 0.005, a1),
                Vec3.ZERO, 8, 22, 48, fade * 0.6F);
        }
        // Each later ring sits slightly higher, so overlapping layers stack in a predictable
        // order.
        circle(out, matrix, radius, 0.014, 0.018, fade, 0, Math.PI * 2D);
        circle(out, matrix, radius * 0.95, 0.020, 0.006, fade * 0.7F, 0, Math.PI * 2D);
        circle(out, matrix, radius * 0.65, 0.024, 0.010, fade * 0.8F, 0, Math.PI * 2D);
        circle(out, matrix, radius * 0.60, 0.027, 0.004, fade * 0.6F, 0, Math.PI * 2D);
        // Sixty ticks starting at -π/2; every fifth is major, starting further in at 0.86 and
        // drawn wider.
        for (int i = 0; i < 60; i++) {
            double angle = -Math.PI / 2D + i * Math.PI / 30D;
            boolean major = i % 5 == 0;
            stroke(out, matrix, point(radius * (major ? 0.86 : 0.90), 0.030, angle),
                point(radius * 0.94, 0.030, angle), radius * (major ? 0.006 : 0.0025), fade);
        }
        for (int i = 0; i < 12; i++) {
            double angle = -Math.PI / 2D + i * Math.PI / 6D;
            Vec3 outward = point(1, 0, angle);
            Vec3 tangent = new Vec3(-outward.z, 0, outward.x);
            String numeral = ROMAN[i];
            // Characters are centred along the tangent: for "XII" the offsets are -1, 0 and 1
            // times spacing.
            float spacing = radius * 0.052F;
            for (int ch = 0; ch < numeral.length(); ch++) {
                Vec3 origin = point(radius * 0.76, 0.045, angle)
                    .add(tangent.scale((ch - (numeral.length() - 1) * 0.5) * spacing));
                CloverChronoAnastasisEffects.renderBrightRomanCharacter(out, matrix, origin,
                    tangent, outward, numeral.charAt(ch), radius * 0.041F, radius * 0.13F,
                    radius * 0.0038F, (int) (245F * fade));
            }
        }
        for (int i = 0; i < 8; i++) {
            // Wing arcs drift forward with age while the outer arrow arcs drift backward.
            double wingAngle = Math.PI * i / 4D + age * 0.009;
            circle(out, matrix, radius * 1.06, 0.045, 0.014, fade * 0.9F, wingAngle, wingAngle + 0.55);
            double angle = Math.PI * i / 4D - age * 0.006;
            circle(out, matrix, radius * 1.14, 0.060, 0.005, fade * 0.65F, angle, angle + 0.40);
            // Tip, tail0, head and tail1 outline a small diamond drawn as four strokes.
            Vec3 tip = point(radius * 1.19, 0.060, angle + 0.20);
            Vec3 head = point(radius * 1.09, 0.060, angle + 0.20);
            Vec3 tail0 = point(radius * 1.14, 0.060, angle + 0.17);
            Vec3 tail1 = point(radius * 1.14, 0.060, angle + 0.23);
            stroke(out, matrix, tip, tail0, 0.008, fade);
            stroke(out, matrix, tail0, head, 0.008, fade);
            stroke(out, matrix, head, tail1, 0.008, fade);
            stroke(out, matrix, tail1, tip, 0.008, fade);
        }
        // Both hands start one full turn back and decelerate to their rest angles by age 16; age 8
        // gives 0.5³ × 2π = π/4 still to go.
        double rewind = Math.pow(1F - Mth.clamp(age / 16F, 0F, 1F), 3) * Math.PI * 2D;
        hand(out, matrix, radius * 0.57, radius * 0.028, -1.2 + rewind, fade);
        hand(out, matrix, radius * 0.39, radius * 0.040, 0.6 + rewind, fade);
        circle(out, matrix, radius * 0.08, 0.065, 0.014, fade, 0, Math.PI * 2D);
        circle(out, matrix, radius * 0.12, 0.064, 0.004, fade * 0.6F, 0, Math.PI * 2D);
    }

    /**
     * Draws a kite from a short tail behind the centre to the tip, widest at the shoulder 22% of
     * the way out.
     */
    private static void hand(VertexConsumer out, Matrix4f matrix, double length, double width,
                             double angle, float fade) {
        Vec3 tip = point(length, 0.060, angle);
        Vec3 tail = point(-length * 0.20, 0.060, angle);
        // Height 0 keeps side a pure horizontal offset perpendicular to the hand.
        Vec3 side = point(width, 0, angle + Math.PI / 2D);
        Vec3 shoulder = point(length * 0.22, 0.060, angle);
        quad(out, matrix, tail, shoulder.add(side), tip, shoulder.subtract(side), 210, 243,
            255, fade);
    }

    private static void circle(VertexConsumer out, Matrix4f matrix, double radius, double y,
                               double width, float fade, double start, double end) {
        // About 32 segments per radian with a minimum of 2: a full circle gives 201, an arc of
        // 0.40 gives 12.
        int segments = Math.max(2, (int) ((end - start) * 32));
        for (int i = 0; i < segments; i++) {
            stroke(out, matrix,
                point(radius, y, start + (end - start) * i / segments),
                point(radius, y, start + (end - start) * (i + 1) / segments), width, fade);
        }
    }

    private static void stroke(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b,
                               double width, float fade) {
        Vec3 direction = b.subtract(a).normalize();
        // Offsets perpendicular to the segment in XZ only, so each stroke lies flat in the
        // horizontal plane.
        Vec3 side = new Vec3(-direction.z, 0, direction.x).scale(width);
        quad(out, matrix, a.add(side), b.add(side), b.subtract(side), a.subtract(side),
            155, 220, 255, fade);
    }

    private static void quad(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c,
                             Vec3 d, int red, int green, int blue, float fade) {
        for (Vec3 p : new Vec3[]{a, b, c, d}) {
            // Alpha is clamped, and every vertex shares one fixed UV, so the shape carries no
            // texture gradient.
            out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                .setColor(red, green, blue, (int) (255 * Mth.clamp(fade, 0F, 1F)))
                .setUv(1.5F, 0.5F);
        }
    }

    private static Vec3 point(double radius, double y, double angle) {
        return new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
    }

    private static void band(VertexConsumer out, Matrix4f matrix, float radius, float y,
                             float width, float turn, float fade) {
        // 96 steps of π/48 wrap the full circle; u runs 0 to 1 around it, v is 0 at the bottom
        // edge and 1 at the top.
        for (int i = 0; i < 96; i++) {
            Vec3 a = point(radius, y, Math.PI * i / 48D + turn);
            Vec3 b = point(radius, y, Math.PI * (i + 1) / 48D + turn);
            vertex(out, matrix, a.add(0, width, 0), i / 96F, 1, fade);
            vertex(out, matrix, a.add(0, -width, 0), i / 96F, 0, fade);
            vertex(out, matrix, b.add(0, -width, 0), (i + 1) / 96F, 0, fade);
            vertex(out, matrix, b.add(0, width, 0), (i + 1) / 96F, 1, fade);
        }
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 p, float u, float v, float fade) {
        // Alpha is not clamped here; the fade values render passes are products of clamped factors
        // within 0 to 1.
        out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
            .setColor(180, 225, 255, (int) (240 * fade)).setUv(u, v);
    }

    private static void line(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b,
                             double width, float fade) {
        Vec3 direction = b.subtract(a).normalize();
        // Near-vertical directions switch the reference to the X axis so the cross product stays
        // non-zero.
        Vec3 reference = Math.abs(direction.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 side = direction.cross(reference).normalize().scale(width);
        Vec3 other = direction.cross(side).normalize().scale(width);
        // Two perpendicular quads per segment keep the line visible from any viewing angle.
        for (Vec3 plane : new Vec3[]{side, other}) {
            for (Vec3 p : new Vec3[]{a.subtract(plane), a.add(plane), b.add(plane),
                b.subtract(plane)}) {
                // No UV is written for this render type, only position and colour.
                out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                    .setColor(100, 200, 255, (int) (210 * Mth.clamp(fade, 0F, 1F)));
            }
        }
    }

    /**
     * Only static helpers, so instances are blocked.
     */
    private CloverChronoLockEffects() {}
}
