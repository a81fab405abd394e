/*
 * Turns line segments into thin four-sided tubes of quads written straight into the given consumer
 * and matrix, all in one fixed color; strand builds the faces, quad orders four vertices with
 * corner UVs, and vertex clamps alpha.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Writes four-sided strand geometry into a vertex consumer. */
record CloverThreadMesh(VertexConsumer out, Matrix4f matrix, int red, int green,
                        int blue) {
    /**
     * Defaults to a pale blue tint.
     */
    CloverThreadMesh(VertexConsumer out, Matrix4f matrix) {
        this(out, matrix, 214, 227, 245);
    }

    void strand(Vec3 from, Vec3 to, double width, float alpha) {
        Vec3 axis = to.subtract(from);
        // Segments shorter than 1.0E-5 are skipped, since normalizing them would be unstable.
        if (axis.lengthSqr() < 1.0E-10) {
            return;
        }
        Vec3 n = axis.normalize();
        // Crossing with world up gives a perpendicular; when the segment is within about six
        // degrees of vertical that product is too small, so the x axis is used instead.
        Vec3 u = n.cross(new Vec3(0, 1, 0));
        if (u.lengthSqr() < 0.01) {
            u = new Vec3(1, 0, 0);
        }
        u = u.normalize().scale(width);
        Vec3 v = n.cross(u);
        // The four faces join corner offsets at 90-degree steps around the axis, each width away
        // from it, since n is unit and perpendicular to u.
        for (int face = 0; face < 4; face++) {
            double a0 = face * Math.PI / 2.0;
            double a1 = (face + 1) * Math.PI / 2.0;
            Vec3 c0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 c1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            quad(from.add(c0), to.add(c0), to.add(c1), from.add(c1), alpha);
        }
    }

    void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float alpha) {
        vertex(a,0,0,alpha);vertex(b,1,0,alpha);vertex(c,1,1,alpha);vertex(d,0,1,alpha);
    }

    void vertex(Vec3 p, float u, float v, float alpha) {
        // Alpha is clamped before scaling, so 1.3 becomes 255 and -0.2 becomes 0.
        out.addVertex(matrix, (float)p.x, (float)p.y, (float)p.z).setUv(u, v).setColor(red, green, blue,
                (int) (255 * Math.clamp(alpha, 0, 1)));
    }
}
