/*
 * Builds a three-ring crown of tapered, curled crystal vanes as triangle lists. Each ring is baked
 * once into a static GPU vertex buffer on first draw, then drawn with its own opening, spin and
 * recoil animation. tier generates a ring's faces from section cross-sections plus the lip and
 * quad helpers, buffer uploads them, and draw wraps all rings in the shared crystal render state.
 * After release closes the buffers, the next draw rebuilds them.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Layered crown of three rings of crystal vanes, baked into static vertex buffers. */
final class CloverEclipseCrown {
    /** A baked crystal triangle with its shaded colour. */
    private record Face(Vec3 a, Vec3 b, Vec3 c, int color) {}

    /**
     * Five outline points of a vane at one position along it: front-left, raised ridge,
     * front-right, and two back points 0.43 behind.
     */
    private record Section(Vec3 left, Vec3 ridge, Vec3 right, Vec3 backLeft, Vec3 backRight) {}

    /** One ring of vanes: count, inner and outer radius, depth and curl. */
    private record Bank(int vanes, double inner, double outer, double z, double curl) {}
    /**
     * Listed outermost first, while drawBank opens them innermost first.
     */
    private static final Bank[] BANKS = {
            new Bank(44, 3.27, 6.20, -0.32, 1.30),
            new Bank(37, 1.70, 3.87, 0.27, 0.80),
            new Bank(30, 0.59, 2.04, 0.82, 0.48)
    };
    /**
     * Filled lazily by buffer(i), one slot per BANKS entry, and nulled again by release.
     */
    private static final VertexBuffer[] BUFFERS =
            new VertexBuffer[BANKS.length];

    /**
     * x and y span the crown's plane, and z is depth.
     */
    private static Vec3 polar(double r, double a, double z) {
        return new Vec3(Math.cos(a) * r, Math.sin(a) * r, z);
    }

    /** One cross-section of a tapered vane at position t along its length. */
    private static Section section(double base, double pitch, double inner, double outer, double z, double curl, double t) {
        // The vane runs from inner to outer radius while its angle curls by curl·(t − 0.3t²),
        // reaching 0.7·curl at the tip. Its half-width narrows from 0.45 pitch at the root to 0.24
        // pitch at the tip.
        double r = inner + (outer - inner) * t;
        double a = base + curl * (t - 0.30 * t * t);
        double half = pitch * (0.45 + 0.06 * Math.sin(t * Math.PI) - 0.21 * t * t * t);
        // The face bulges forward at mid-length and sinks 0.25 toward the tip. The right edge sits
        // lower and slightly inward, the crest slightly outward and raised.
        double face = z + 0.20 * Math.sin(t * Math.PI) - 0.25 * t;
        Vec3 left = polar(r, a - half, face);
        Vec3 right = polar(r - 0.20 * t * t, a + half, face - 0.06);
        Vec3 crest = polar(r + 0.18 * t * t, a - half * 0.34, face + 0.13 + 0.13 * Math.sin(t * Math.PI));
        return new Section(left, crest, right,
                left.add(0, 0, -0.43), right.add(0, 0, -0.43));
    }

    private static List<Face> tier(int count, double inner, double outer, double z, double curl) {
        ArrayList<Face> faces = new ArrayList<>();
        // Each vane takes one pitch of the full circle, e.g. 44 vanes give about 0.143 rad each.
        double pitch = Math.PI * 2.0 / count;
        for (int i = 0; i < count; i++) {
            double angle = pitch * i;
            // The light factor varies around the ring between 0.35 and 0.99, so the shading
            // changes with direction.
            double light = 0.67 + 0.32 * Math.sin(angle - 0.48);
            // a–d frame a backing plate between 0.91 of the inner and outer radii, tilted back
            // toward the rim. The next two quads add its outer wall and rear face.
            Vec3 a = polar(inner * 0.91, angle, z - 0.22);
            Vec3 b = polar(inner * 0.91, angle + pitch, z - 0.22);
            Vec3 c = polar(outer * 0.91, angle, z - 0.53);
            Vec3 d = polar(outer * 0.91, angle + pitch, z - 0.53);
            quad(faces, a, b, d, c, shade(0x401070, light));
            quad(faces, c, d, d.add(0, 0, -0.56), c.add(0, 0, -0.56), shade(0x3C105D, light));
            quad(faces, a.add(0, 0, -0.48), c.add(0, 0, -0.56), d.add(0, 0, -0.56), b.add(0, 0, -0.48), shade(0x48146F, light));
            // Three lips form a groove just outside the inner radius.
            double groove = inner * 1.065;
            lip(faces, groove + 0.17, z + 0.19, groove + 0.05, z + 0.25, angle, pitch, shade(0x9258C7, light));
            lip(faces, groove + 0.05, z + 0.25, groove - 0.10, z + 0.24, angle, pitch, shade(0x440D77, light));
            lip(faces, groove - 0.10, z + 0.24, groove - 0.12, z - 0.27, angle, pitch, shade(0x220637, light));
            // Only rings with an outer radius under 5, the two inner ones, get a rim lip.
            if (outer < 5.0) {
                lip(faces, outer + 0.05, z - 0.30, outer - 0.02, z + 0.04, angle, pitch, shade(0x2F0851, light));
                lip(faces, outer - 0.02, z + 0.04, outer - 0.10, z + 0.10, angle, pitch, shade(0x9952D1, light));
                lip(faces, outer - 0.10, z + 0.10, outer - 0.23, z + 0.05, angle, pitch, shade(0x4C1676, light));
            }
            // Only the innermost ring (inner 0.59) is closed with a centre triangle.
            if (inner < 1.0) {
                faces.add(new Face(new Vec3(0, 0, z - 0.28), a, b, 0x230735));
            }
            Section previous = section(angle, pitch, inner, outer, z, curl, 0.0);
            // Six segments run along the vane, each joined by five quads: upper face, right face,
            // right side, left side and back.
            for (int j = 1; j <= 6; j++) {
                double t = j / 6.0;
                Section next = section(angle, pitch, inner, outer, z, curl, t);
                quad(faces, previous.left, next.left, next.ridge, previous.ridge, shade(0xA749EF, light * (0.86 + 0.14 * t)));
                quad(faces, previous.ridge, next.ridge, next.right, previous.right, shade(0x6719AC, light));
                quad(faces, previous.right, next.right, next.backRight, previous.backRight, shade(0x300955, light));
                quad(faces, previous.left, previous.backLeft, next.backLeft, next.left, shade(0x4C147F, light));
                quad(faces, previous.backLeft, previous.backRight, next.backRight, next.backLeft, shade(0x39125D, light));
                previous = next;
            }
            // Caps the tip with a triangle on the front and a quad across the back.
            faces.add(new Face(previous.left, previous.ridge, previous.right, shade(0x9B55D0, light)));
            quad(faces, previous.left, previous.right, previous.backRight, previous.backLeft, shade(0x63298B, light));
        }
        return faces;
    }

    private static void lip(List<Face> faces, double r0, double z0, double r1, double z1,
                            double a, double pitch, int color) {
        quad(faces, polar(r0, a, z0), polar(r0, a + pitch, z0),
                polar(r1, a + pitch, z1), polar(r1, a, z1), color);
    }

    /**
     * Scales each RGB channel separately, e.g. 0x401070 at 0.5 gives 0x200838. Callers keep f at
     * or below 1, so no channel passes 255.
     */
    private static int shade(int color, double f) {
        return ((int) ((color >> 16) * f) << 16)
                | ((int) (((color >> 8) & 255) * f) << 8)
                | (int) ((color & 255) * f);
    }

    /**
     * Splits a–b–c–d into two triangles sharing the a–c diagonal, keeping the given winding.
     */
    private static void quad(List<Face> faces, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color) {
        faces.add(new Face(a, b, c, color));
        faces.add(new Face(a, c, d, color));
    }

    /**
     * Cached after the first build, which happens only when drawBank requests a ring inside the
     * crystal render state.
     */
    private static VertexBuffer buffer(int i) {
        if (BUFFERS[i] != null) return BUFFERS[i];
        Bank b = BANKS[i];
        BufferBuilder vertices = Tesselator
                .getInstance().begin(VertexFormat.Mode.TRIANGLES,
                        DefaultVertexFormat.POSITION_TEX_COLOR);
        for (Face f : tier(b.vanes, b.inner, b.outer, b.z, b.curl)) {
            vertex(vertices, f.a, f.color); vertex(vertices, f.b, f.color); vertex(vertices, f.c, f.color);
        }
        VertexBuffer result =
                new VertexBuffer(VertexBuffer.Usage.STATIC);
        // The buffer is bound before upload so the data goes into this buffer.
        result.bind();
        result.upload(vertices.buildOrThrow());
        BUFFERS[i] = result;
        return result;
    }

    static void release() {
        for (int i = 0; i < BUFFERS.length; i++) {
            // Every slot is nulled, empty or not, so the next draw rebuilds from scratch.
            if (BUFFERS[i] != null) BUFFERS[i].close();
            BUFFERS[i] = null;
        }
    }

    static void draw(Matrix4f basis, double age, double fade) {
        // The finally block unbinds the buffer and clears the render state even if a ring fails to
        // draw.
        CloverShangrilaEffects.CRYSTAL.setupRenderState();
        try {
            for (int i = 0; i < BANKS.length; i++) drawBank(i, basis, age, fade);
        } finally {
            VertexBuffer.unbind();
            CloverShangrilaEffects.CRYSTAL.clearRenderState();
        }
    }

    private static void drawBank(int i, Matrix4f basis, double age, double fade) {
        // Rings open one after another over 14 ticks each: bank 2 from age 0, bank 1 from 4, bank
        // 0 from 8. open is the smoothstep of t, e.g. t = 0.5 gives 0.5.
        double t = Math.clamp((age - (2 - i) * 4) / 14.0, 0, 1);
        double open = t * t * (3 - 2 * t);
        if (open < 0.01) return;
        // A Gaussian pulse peaking at age 50 with width 3.2 pushes every ring back by up to 0.34.
        double recoil = Math.exp(-Math.pow((age - 50.0) / 3.2, 2));
        // Even and odd rings turn in opposite directions. Each unopened ring carries an extra 0.7
        // rad twist that unwinds as it opens, and every ring is offset by 0.51 rad from the
        // previous one.
        double spin = 0.0035 * age * (i % 2 == 0 ? 1 : -1) + (1 - open) * 0.7 + i * 0.51;
        // Rings sit 0.9 back while closed and scale from 0 up to open size. fade supplies the last
        // 6% of in-plane size.
        Matrix4f matrix = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(basis)
                .translate(0f, 0f, (float) ((1 - open) * -0.9 - recoil * 0.34))
                .rotateZ((float) spin)
                .scale((float) (open * (0.94 + 0.06 * fade)),
                        (float) (open * (0.94 + 0.06 * fade)), (float) open);
        VertexBuffer mesh = buffer(i);
        mesh.bind();
        mesh.drawWithShader(matrix, RenderSystem.getProjectionMatrix(), CloverShangrilaEffects.Material.crystal);
    }

    private static void vertex(VertexConsumer out, Vec3 p, int color) {
        // UVs are derived from position, so the texture flows across faces without per-face
        // coordinates. Colour channels are passed as 0–255 ints with full alpha.
        out.addVertex((float) p.x, (float) p.y, (float) p.z)
                .setUv((float) (p.x * 0.19 + p.z * 0.13), (float) (p.y * 0.19))
                .setColor(color >> 16, (color >> 8) & 255, color & 255, 255);
    }

    private CloverEclipseCrown() {}
}
