/*
 * Generates the mirror's frame as fixed vertex lists at class load and streams them, scaled and
 * oriented, into a vertex consumer. build assembles a unit-sized mesh in model space, about ±0.5
 * in x and y with a small z thickness, from concentric profiled rings, two rim bands and four
 * ornament arms, storing every four vertices as one quad through quad. frame maps each stored
 * vertex onto a caller-supplied plane via vertex. surface emits the glass inside the frame's inner
 * edge directly, with no cached list. Both draw paths pick the round or rectangular variant by
 * flag, and the short overloads use the round one.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Builds the ornate mirror frame mesh and emits the frame and glass surface geometry. */
public final class CloverMirrorModel {
    /**
     * Segments per full turn for the rings and rims: with a0 = s·π/(QUALITY/2), s from 0 to 127
     * spans 0 to 2π in steps of π/64.
     */
    private static final int QUALITY = 128;

    /**
     * Model-space corner in unit frame coordinates, with its color packed as ARGB the way vertex
     * unpacks it.
     */
    private record Vertex(float x, float y, float z, int color) {}

    /**
     * Both meshes are built once when the class loads and shared by every draw; they hold the same
     * number of vertices because build runs identical loops for either shape.
     */
    private static final List<Vertex> FRAME = build(false);
    private static final List<Vertex> RECT_FRAME = build(true);

    /**
     * Counts the round mesh's vertices, four per quad: 2×9×128 ring quads, 2×128 rim quads,
     * 4×2×9×9×2 shell quads and 4×2×2×32×3 scroll quads give 5392 quads, or 21568 vertices.
     */
    public static int vertexCount() { return FRAME.size(); }

    private static List<Vertex> build(boolean rectangular) {
        List<Vertex> out = new ArrayList<>();
        // Parallel profile tables: ring i spans radii[i] to radii[i+1], its edges sit at depths[i]
        // and depths[i+1], and it is painted colors[i], so colors needs one entry fewer than
        // radii.
        final double[] radii = {0.382, 0.390, 0.397, 0.405, 0.420, 0.442, 0.454, 0.468,
                0.482, 0.490};
        final double[] depths = {0.018, 0.035, 0.059, 0.066, 0.042, 0.042, 0.074, 0.065,
                0.030, 0.008};
        final int[] colors = {0xFF69512C, 0xFFA88A4D, 0xFFE9D69A, 0xFFC8AD68,
                0xFF8D713C, 0xFFB29856, 0xFFEAD69C, 0xFFAD8A46, 0xFF806239};
        // sign mirrors the depth profile, emitting the front face at positive z and the back face
        // at negative z.
        for (int sign : new int[]{1, -1}) {
            for (int i = 0; i < radii.length - 1; i++) {
                for (int s = 0; s < QUALITY; s++) {
                    var a0 = s * Math.PI / (QUALITY / 2.0);
                    var a1 = (s + 1) * Math.PI / (QUALITY / 2.0);
                    quad(out,
                            contour(radii[i], a0, sign * depths[i], rectangular),
                            contour(radii[i + 1], a0, sign * depths[i + 1], rectangular),
                            contour(radii[i + 1], a1, sign * depths[i + 1], rectangular),
                            contour(radii[i], a1, sign * depths[i], rectangular),
                            colors[i]);
                }
            }
        }
        // Closes the edges between the two faces: an outer band at radius 0.490 spans z ±0.008,
        // and an inner lip at 0.382 spans z ±0.018, matching the outermost and innermost profile
        // depths.
        for (int s = 0; s < QUALITY; s++) {
            var a0 = s * Math.PI / (QUALITY / 2.0);
            var a1 = (s + 1) * Math.PI / (QUALITY / 2.0);
            quad(out, contour(0.490, a0, -0.008, rectangular),
                    contour(0.490, a1, -0.008, rectangular),
                    contour(0.490, a1, 0.008, rectangular),
                    contour(0.490, a0, 0.008, rectangular), 0xFF7C6134);
            quad(out, contour(0.382, a0, 0.018, rectangular),
                    contour(0.382, a1, 0.018, rectangular),
                    contour(0.382, a1, -0.018, rectangular),
                    contour(0.382, a0, -0.018, rectangular), 0xFF4D463B);
        }
        // Four ornament arms at 90° steps; on the rectangular frame they are turned by 45° so each
        // sits on a corner rather than at an edge midpoint.
        for (int arm = 0; arm < 4; arm++) {
            var angle = arm * Math.PI / 2.0 + (rectangular ? Math.PI / 4.0 : 0.0);
            // side places each arm's ornaments on the front (1) or back (-1) face.
            for (int side : new int[]{-1, 1}) {
                // Nine fanned ribs form a shell; each rib is a peaked strip whose two halves rise
                // from the base edges to a ridge lifted by 0.009, and whose half-width tw tapers
                // to zero at both ends via sin(πt).
                for (int track = -4; track <= 4; track++) {
                    for (int s = 0; s < 9; s++) {
                        var t0 = s / 9.0;
                        var t1 = (s + 1) / 9.0;
                        var a = shell(track, t0);
                        var b = shell(track, t1);
                        double tw0 = 0.0065 * Math.sin(Math.PI * t0);
                        double tw1 = 0.0065 * Math.sin(Math.PI * t1);
                        double lift = 0.009;
                        quad(out, ornament(rectangular, angle, a[0] - tw0, a[1], side * a[2]),
                                ornament(rectangular, angle, a[0], a[1], side * (a[2] + lift)),
                                ornament(rectangular, angle, b[0], b[1], side * (b[2] + lift)),
                                ornament(rectangular, angle, b[0] - tw1, b[1], side * b[2]),
                                0xFFDBC68B);
                        quad(out, ornament(rectangular, angle, a[0], a[1], side * (a[2] + lift)),
                                ornament(rectangular, angle, a[0] + tw0, a[1], side * a[2]),
                                ornament(rectangular, angle, b[0] + tw1, b[1], side * b[2]),
                                ornament(rectangular, angle, b[0], b[1], side * (b[2] + lift)),
                                0xFFA2874E);
                    }
                }
                // direction mirrors the scroll across the arm's radial axis by negating the
                // tangential offset, giving one scroll on each side of the shell.
                for (int direction : new int[]{-1, 1}) {
                    for (int s = 0; s < 32; s++) {
                        var t0 = s / 32.0;
                        var t1 = (s + 1) / 32.0;
                        var a = scroll(t0);
                        var b = scroll(t1);
                        // The added 0.002 keeps a minimum half-width at the scroll's ends, unlike
                        // the shell ribs, which pinch to points.
                        double tw0 = 0.021 * Math.sin(Math.PI * t0) + 0.002;
                        double tw1 = 0.021 * Math.sin(Math.PI * t1) + 0.002;
                        double lift = 0.014;
                        quad(out, ornament(rectangular, angle, direction * (a[0] - tw0), a[1],
                                side * a[2]),
                                ornament(rectangular, angle, direction * a[0], a[1],
                                        side * (a[2] + lift)),
                                ornament(rectangular, angle, direction * b[0], b[1],
                                        side * (b[2] + lift)),
                                ornament(rectangular, angle, direction * (b[0] - tw1), b[1],
                                        side * b[2]),
                                0xFFD7BE7B);
                        quad(out, ornament(rectangular, angle, direction * a[0], a[1],
                                side * (a[2] + lift)),
                                ornament(rectangular, angle, direction * (a[0] + tw0), a[1],
                                        side * a[2]),
                                ornament(rectangular, angle, direction * (b[0] + tw1), b[1],
                                        side * b[2]),
                                ornament(rectangular, angle, direction * b[0], b[1],
                                        side * (b[2] + lift)),
                                0xFF987942);
                        // Adds a wall along the band's a[0]-tw edge running from z 0.012 up to the
                        // curve's height, so that edge has a visible side.
                        quad(out, ornament(rectangular, angle, direction * (a[0] - tw0), a[1],
                                side * 0.012),
                                ornament(rectangular, angle, direction * (a[0] - tw0), a[1],
                                        side * a[2]),
                                ornament(rectangular, angle, direction * (b[0] - tw1), b[1],
                                        side * b[2]),
                                ornament(rectangular, angle, direction * (b[0] - tw1), b[1],
                                        side * 0.012),
                                0xFF776037);
                    }
                }
            }
        }
        // Returns an unmodifiable copy so the shared static meshes can't be altered through the
        // list.
        return List.copyOf(out);
    }

    /**
     * Point on a shell rib at t in 0..1 as (tangent, radial, z) relative to the arm. Ribs fan
     * sideways by 0.022·track·t, reach outward from 0.478 less the further they are from the
     * centre track, and bulge in z mid-length: at t = 1, track 0 reaches 0.478 + 0.112·sin(0.65π)
     * ≈ 0.578, track ±4 only about 0.546.
     */
    private static double[] shell(int track, double t) {
        double lx = t * 0.022 * track;
        double ly = 0.478 + (0.112 - Math.abs(track) * 0.009) * Math.sin(t * Math.PI * 0.65);
        double lz = 0.035 + 0.018 * Math.sin(t * Math.PI);
        return new double[]{lx, ly, lz};
    }

    /**
     * Scroll centreline as two cubic Bézier segments joined at t = 0.65: u rescales each part to
     * 0..1, and the shared point (0.205, 0.540) keeps the curve continuous. t = 0 gives (0.055,
     * 0.470) and t = 1 ends at (0.150, 0.565), while z rises from 0.030 to 0.050 at mid-length.
     */
    private static double[] scroll(double t) {
        final double break1 = 0.65;
        double u = t < break1 ? t / break1 : (t - break1) / 0.35;
        double[][] control = t < break1
                ? new double[][]{{0.055, 0.470}, {0.105, 0.590}, {0.250, 0.625},
                {0.205, 0.540}}
                : new double[][]{{0.205, 0.540}, {0.175, 0.505}, {0.110, 0.550},
                {0.150, 0.565}};
        double q = 1.0 - u;
        // Bernstein form with q = 1 - u: the weights q³, 3q²u, 3qu² and u³ sum to 1 for any u.
        double x = q * q * q * control[0][0] + 3 * q * q * u * control[1][0]
                + 3 * q * u * u * control[2][0] + u * u * u * control[3][0];
        double y = q * q * q * control[0][1] + 3 * q * q * u * control[1][1]
                + 3 * q * u * u * control[2][1] + u * u * u * control[3][1];
        return new double[]{x, y, 0.030 + 0.020 * Math.sin(t * Math.PI)};
    }

    /**
     * For the rectangular shape, dividing by max(|cos|, |sin|) stretches the circle onto a square
     * of half-side radius: at angle 0 the scale is 1, at 45° it is √2, so the point lands on the
     * corner (radius, radius).
     */
    private static Vec3 contour(double radius, double angle, double z, boolean rectangular) {
        double scale = rectangular ? 1.0 / Math.max(Math.abs(Math.cos(angle)),
                Math.abs(Math.sin(angle))) : 1.0;
        return oval(radius * scale, angle, z);
    }

    private static Vec3 ornament(boolean rectangular, double angle, double tangent,
            double radial, double z) {
        // Rectangular ornaments are pushed outward by 0.49·(√2 - 1) ≈ 0.203, the distance from the
        // round rim at 0.49 to the square frame's corner at 0.49·√2, since the arms sit on the
        // diagonals there.
        double scale = rectangular ? 0.49 * (Math.sqrt(2.0) - 1.0) : 0.0;
        return ornament(angle, tangent, radial + scale, z);
    }

    private static Vec3 oval(double radius, double angle, double z) {
        return new Vec3(Math.cos(angle) * radius, Math.sin(angle) * radius, z);
    }

    /**
     * Rotates arm-local coordinates: radial runs along (cos, sin) of the arm angle and tangent
     * along the perpendicular (-sin, cos).
     */
    private static Vec3 ornament(double angle, double tangent, double radial, double z) {
        return new Vec3(Math.cos(angle) * radial - Math.sin(angle) * tangent,
                Math.sin(angle) * radial + Math.cos(angle) * tangent, z);
    }

    private static void quad(List<Vertex> out, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color) {
        for (var v : List.of(a, b, c, d)) {
            out.add(new Vertex((float) v.x, (float) v.y, (float) v.z, color));
        }
    }

    public static void frame(VertexConsumer consumer, Matrix4f pose, Vec3 center, Vec3 normal,
            Vec3 up, float radiusX, float radiusY) {
        frame(consumer, pose, center, normal, up, radiusX, radiusY, false);
    }

    public static void frame(VertexConsumer consumer, Matrix4f pose, Vec3 center, Vec3 normal,
            Vec3 up, float radiusX, float radiusY, boolean rectangular) {
        // Builds an in-plane basis: x is perpendicular to both up and normal, and y = normal × x
        // points along up's component in the plane; if up is parallel to normal, the cross product
        // vanishes.
        Vec3 x = up.cross(normal).normalize();
        Vec3 y = normal.cross(x).normalize();
        // Depth follows the mean of the two radii so thickness tracks size, but the rectangular
        // frame caps it at 3: radii 4 and 6 give 5 for the round frame and 3 for the rectangular
        // one.
        float depthScale = rectangular ? Math.min(3.0f, (radiusX + radiusY) * 0.5f)
                : (radiusX + radiusY) * 0.5f;
        for (var v : rectangular ? RECT_FRAME : FRAME) {
            // UV is the unscaled model position shifted by 0.5, so the round frame's ±0.49 rim
            // maps to about 0.01..0.99.
            vertex(consumer, pose, center, x, y, normal, v.x * radiusX, v.y * radiusY,
                    v.z * depthScale, v.color, v.x + 0.5f, v.y + 0.5f);
        }
    }

    public static void surface(VertexConsumer consumer, Matrix4f pose, Vec3 center, Vec3 normal,
            Vec3 up, float radiusX, float radiusY) {
        surface(consumer, pose, center, normal, up, radiusX, radiusY, false);
    }

    public static void surface(VertexConsumer consumer, Matrix4f pose, Vec3 center, Vec3 normal,
            Vec3 up, float radiusX, float radiusY, boolean rectangular) {
        Vec3 x = up.cross(normal).normalize();
        Vec3 y = normal.cross(x).normalize();
        // Taking 0.019 of the frame's depth scale puts the glass just in front of the inner lip,
        // whose front edge sits at z 0.018 in model units.
        float depthScale = 0.019f * (rectangular ? Math.min(3.0f, (radiusX + radiusY) * 0.5f)
                : (radiusX + radiusY) * 0.5f);
        final int segments = 96;
        for (int i = 0; i < segments; i++) {
            var a0 = i * Math.PI / (segments / 2.0);
            var a1 = (i + 1) * Math.PI / (segments / 2.0);
            Vec3 p0 = contour(0.382, a0, 0, rectangular);
            Vec3 p1 = contour(0.382, a1, 0, rectangular);
            // Each segment is sent as a quad whose first and last corners are both the centre,
            // collapsing it to a triangle so the quads-mode type draws a fan.
            vertex(consumer, pose, center, x, y, normal, 0, 0, depthScale, 0xFFFFFFFF, 0.5f,
                    0.5f);
            // UV divides by 0.764, twice the inner radius 0.382, so the inner edge maps onto 0..1:
            // p0 = (0.382, 0) gives u 1.0 and v 0.5.
            vertex(consumer, pose, center, x, y, normal, (float) p0.x * radiusX,
                    (float) p0.y * radiusY, depthScale, 0xFFFFFFFF,
                    (float) (p0.x / 0.764 + 0.5), (float) (p0.y / 0.764 + 0.5));
            vertex(consumer, pose, center, x, y, normal, (float) p1.x * radiusX,
                    (float) p1.y * radiusY, depthScale, 0xFFFFFFFF,
                    (float) (p1.x / 0.764 + 0.5), (float) (p1.y / 0.764 + 0.5));
            vertex(consumer, pose, center, x, y, normal, 0, 0, depthScale, 0xFFFFFFFF, 0.5f,
                    0.5f);
        }
    }

    /**
     * Places a frame-local point in the world as center + x·localX + y·localY + z·localZ, then
     * hands it to the consumer together with the pose matrix.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f pose, Vec3 center, Vec3 x,
            Vec3 y, Vec3 z, float localX, float localY, float localZ, int color,
            float u, float v) {
        consumer.addVertex(pose, (float) (center.x + x.x * localX + y.x * localY
                        + z.x * localZ), (float) (center.y + x.y * localX + y.y * localY
                        + z.y * localZ), (float) (center.z + x.z * localX + y.z * localY
                        + z.z * localZ))
                .setUv(u, v).setColor(color >> 16 & 0xff, color >> 8 & 0xff,
                        color & 0xff, color >>> 24);
    }

    private CloverMirrorModel() {}
}
