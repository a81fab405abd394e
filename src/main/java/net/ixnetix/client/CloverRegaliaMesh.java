/*
 * Builds the regalia weapon shapes as flat-coloured triangles written straight into a vertex
 * consumer under one fixed matrix. Shapes are made from four-point diamond rings joined side to
 * side, giving prisms, jewels and tapering blades, plus eight-sided barrels for the hammer head.
 * draw picks a shape from the weapon kind, while giantHammer draws a separate hammer whose head
 * grows with an extension factor. Each triangle emits its own three vertices with full alpha and
 * no shared vertices.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

// Vertex-colored crystal meshes for the regalia weapons.
final class CloverRegaliaMesh {
    private static final int VIOLET = 0x9474d6, EDGE = 0xc8afff,
            PALE = 0xe6d6ff, SHADE = 0x7051a8;
    /**
     * Side i of every four-sided solid takes FACETS[i], so the same side of each shape gets the
     * same shade.
     */
    private static final int[] FACETS = {PALE, EDGE, SHADE, VIOLET};
    private final VertexConsumer out;
    private final Matrix4f pose;
    CloverRegaliaMesh(VertexConsumer out, Matrix4f pose) { this.out = out; this.pose = pose; }

    /**
     * U is 2x + z and V is y, so (0.1, 0.5, 0.02) maps to (0.22, 0.5); the colour is unpacked from
     * 0xRRGGBB, so VIOLET gives red 148, green 116, blue 214.
     */
    private void vertex(Point point, int color) {
        out.addVertex(pose, point.x, point.y, point.z)
                // UVs come from the local position so the crystal material
                // varies across the mesh.
                .setUv(point.x + point.x + point.z, point.y)
                .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, 255);
    }

    private void triangle(Point a, Point b, Point c, int color) {
        vertex(a, color);
        vertex(b, color);
        vertex(c, color);
    }

    // Four-sided prism between two heights.
    private void prism(float lower, float upper, float xRadius, float zRadius) {
        // The corners sit on the X and Z axes, so the cross-section is a diamond; both ends are
        // left open.
        var top = new Point[]{
                new Point(-xRadius, upper, 0), new Point(0, upper, zRadius),
                new Point(xRadius, upper, 0), new Point(0, upper, -zRadius)
        };
        var bottom = new Point[]{
                new Point(-xRadius, lower, 0), new Point(0, lower, zRadius),
                new Point(xRadius, lower, 0), new Point(0, lower, -zRadius)
        };
        for (var i = 0; i < 4; i++) {
            var next = (i + 1) % 4;
            // Each side is two triangles sharing the diagonal from bottom[next] to top[i].
            triangle(bottom[i], bottom[next], top[i], FACETS[i]);
            triangle(top[i], bottom[next], top[next], FACETS[i]);
        }
    }

    // Octagonal profile of the hammer head rings.
    private static final float[][] OCTAGON = {
            {-0.70F, -1}, {0.70F, -1}, {1, -0.70F}, {1, 0.70F},
            {0.70F, 1}, {-0.70F, 1}, {-1, 0.70F}, {-1, -0.70F}
    };

    private void barrel(Point[] lower, Point[] upper, int color) {
        for (var i = 0; i < 8; i++) {
            var next = (i + 1) % 8;
            // Sides 5, 6 and 7 always take fixed shades; only the other five use the given colour.
            var base = i == 6 ? 0x574676 : i == 5 || i == 7 ? 0x82719f : color;
            triangle(lower[i], lower[next], upper[i], base);
            triangle(upper[i], lower[next], upper[next], base);
        }
    }

    /**
     * The ring lies in the plane at the given x around y 6.25, with centerY scaling its height and
     * depth its Z extent; 0.55 and 0.45 span y 5.70 to 6.80 and z -0.45 to 0.45.
     */
    private static Point[] headRing(float x, float centerY, float depth) {
        var ring = new Point[8];
        for (var i = 0; i < 8; ++i) ring[i] = new Point(x,
                6.25F + centerY * OCTAGON[i][0], depth * OCTAGON[i][1]);
        return ring;
    }

    // A long handle set with jewels; once formed, the head extends to both sides.
    void giantHammer(float extension) {
        prism(-0.85F, 6.30F, 0.135F, 0.145F);
        jewel(0, -0.82F, 0.24F, 0.38F, 0.21F);
        jewel(0, 1.65F, 0.19F, 0.45F, 0.20F);
        jewel(0, 4.55F, 0.22F, 0.56F, 0.20F);
        // With no extension only the handle and its three jewels are drawn.
        if (extension <= 0) return;
        jewel(0, 6.24F, 0.48F, 1.03f, .54f);
        // The head is mirrored on each side; with extension 1 the rings sit at x ±0.68, ±0.84,
        // ±1.60 and ±1.85, and extension 0.5 halves those distances.
        for (var side = -1; side <= 1; side += 2) {
            var grip = headRing(0, .55F, .45F);
            var lip = headRing(side * 0.68F * extension, 0.62F, 0.50F);
            var collar = headRing(side * 0.84F * extension, 0.70F, 0.61F);
            var crown = headRing(side * 1.60F * extension, 0.84F, 0.70F);
            var dome = headRing(side * 1.85F * extension, 0.72F, 0.58F);
            barrel(grip, lip, 0xa992cc);
            barrel(lip, collar, 0x655185);
            barrel(collar, crown, 0xad94ce);
            barrel(crown, dome, 0xd1b8ec);
            // A fan to a point on the axis closes the outer end of each half.
            var apex = new Point(dome[0].x, 6.25F, 0);
            for (var i = 0; i < 8; ++i) triangle(dome[i], dome[(i + 1) % 8], apex, 0xa18abf);
        }
    }

    private static final class Point {
        final float x, y, z;
        Point(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    }

    /**
     * Joins any two four-point rings with the same winding and colouring as prism.
     */
    private void connectSolid(Point[] lower, Point[] upper) {
        for (var i = 0; i < 4; i++) {
            var next = (i + 1) % 4;
            triangle(lower[i], lower[next], upper[i], FACETS[i]);
            triangle(upper[i], lower[next], upper[next], FACETS[i]);
        }
    }

    /**
     * A width and depth of 0 collapse all four points onto one, which serves as a pointed tip.
     */
    private static Point[] ring(float x, float y, float width, float depth) {
        return new Point[]{
                new Point(x - width, y, 0), new Point(x, y, depth),
                new Point(x + width, y, 0), new Point(x, y, -depth)
        };
    }

    // A jewel is two square pyramids joined at a middle ring.
    private void jewel(float x, float y, float width, float height, float depth) {
        // The core ring is bridged to a point height below and a point height above.
        var core = ring(x, y, width, depth);
        connectSolid(ring(x, y - height, 0, 0), core);
        connectSolid(core, ring(x, y + height, 0, 0));
    }

    void draw(int weapon) {
        // Kind 5 is a slim grip with an end jewel and a flare widening to 0.15, then tapering to a
        // point at 1.20.
        if (weapon == 5) {
            prism(-1.05F, -0.72F, 0.048F, 0.044F);
            jewel(0, -1.04F, 0.066F, 0.055F, 0.053F);
            connectSolid(ring(0, -0.72F, 0.062F, 0.050F), ring(0, -0.65F, 0.15F, 0.105F));
            connectSolid(ring(0, -0.65F, 0.15F, 0.105F), ring(0, 0.64F, 0.081F, 0.061F));
            connectSolid(ring(0, 0.64F, 0.081F, 0.061F), ring(0, 1.20F, 0, 0));
            return;
        }

        var sword = weapon == 1;
        var axe = weapon == 3;
        // Kind 1 has a short grip from -0.20 to 0.20; every other kind runs from -0.64 to 0.82.
        float tip = sword ? 0.20F : 0.82F, lower = sword ? -0.20F : -0.64F;
        prism(lower, tip, 0.032F, 0.032F);
        jewel(0, lower, 0.048F, 0.067F, 0.048F);
        if (axe) {
            // Axe blade: a flat outline fanned into triangles towards a front
            // and a back centre point.
            float[][] blade = {{0, 0.86F}, {0.16F, 0.86F}, {0.37F, 1.04F},
                    {0.41F, 0.91F}, {0.39F, 0.72F}, {0.31F, 0.54F},
                    {0.18F, 0.42F}, {0.19F, 0.62F}, {0, 0.68F}};
            var z = 0.064F;
            var center = new Point(0.21F, 0.75F, z);
            var backCenter = new Point(0.21F, 0.75F, -z);
            // Modulo indexing closes the outline, joining its last point back to the first.
            for (var i = 0; i < blade.length; ++i) {
                var a = blade[i];
                var b = blade[(i + 1) % blade.length];
                var v0 = new Point(a[0], a[1], 0);
                var v1 = new Point(b[0], b[1], 0);
                int color = FACETS[i % FACETS.length];
                triangle(v0, v1, center, color);
                // Reversed index order gives the opposite consistent normal.
                triangle(v1, v0, backCenter, FACETS[(i + 2) % FACETS.length]);
            }
            jewel(0, 0.88F, 0.062F, 0.17F, 0.055F);
            return;
        }

        // The blade widths are fractions of taper; for kind 1 the half-widths are about 0.064,
        // 0.104 and 0.080 from bottom to top, before the point at 1.20.
        var taper = sword ? 0.104F : 0.080F;
        var willow = ring(0, sword ? 0.20F : 0.82F, taper * 0.62F, 0.040F);
        var lowerBlade = ring(0, sword ? 0.31F : 0.91F, taper, 0.052F);
        var upperBlade = ring(0, sword ? 0.91F : 1.07F, taper * (sword ? 0.77F : 0.55F), 0.033F);
        connectSolid(willow, lowerBlade);
        connectSolid(lowerBlade, upperBlade);
        connectSolid(upperBlade, ring(0, 1.20F, 0, 0));
        if (sword) {
            // Crossguard quillons on both sides and a central jewel.
            for (var side : new int[]{-1, 1}) {
                // Each quillon widens from the blade base out to x ±0.137, then narrows to a tip
                // at ±0.23.
                connectSolid(ring(0, 0.14F, 0.04F, 0.032F), ring(side * 0.137F, 0.17F, 0.062F, 0.041F));
                connectSolid(ring(side * 0.137F, 0.17F, 0.062F, 0.041F), ring(side * 0.23F, 0.23F, 0, 0));
            }
            jewel(0, 0.165F, 0.074f, .08f, .068f);
            return;
        }
        // The remaining kinds get a jewel at 0.78, just below the blade's base ring at 0.82,
        // instead of a crossguard.
        jewel(0, 0.78F, 0.055F, 0.075F, 0.050F);
    }
}
