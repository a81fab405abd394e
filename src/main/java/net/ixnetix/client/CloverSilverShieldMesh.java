/*
 * Builds a shield model from triangles and tubes around a centre point, facing along a given
 * normal and scaled by size. point maps local coordinates (x across, y straight up, z along the
 * normal) into world space, and face emits one triangle whose winding is corrected to agree with
 * an expected normal. The body is a front fan and a back fan over a twelve-point outline joined by
 * side walls; tubes then trace the rim and an inset border, an eight-point crest sits on a raised
 * boss, and two wavy bars run up either side.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

public final class CloverSilverShieldMesh {
    /**
     * Outline corners in units of size, x across and y up, walked in order so each corner paired
     * with the next closes the loop.
     */
    private static final double[][] OUTLINE = {{-.88,1.0},{-.45,.91},{0,.87},{.45,.91},{.88,1},{.83,.30},{.67,-.55},{.35,-.99},{0,-1.25},{-.35,-.99},{-.67,-.55},{-.83,.30}};

    public static void render(VertexConsumer out, PoseStack.Pose pose, Vec3 at, Vec3 normal, double size, double time) {
        // side is the normal turned a quarter turn about the vertical axis, so the outline's x
        // axis stays horizontal.
        Vec3 side = new Vec3(normal.z, 0, -normal.x);
        Vec3 up = new Vec3(0,1,0);
        // The front fan meets 0.17·size ahead of the centre and the back fan 0.14·size behind it,
        // while the back outline sits 0.12·size behind the front one.
        Vec3 front = at.add(normal.scale(.17 * size));
        Vec3 back = at.subtract(normal.scale(.14 * size));
        for (int i = 0; i < OUTLINE.length; i++) {
            double[] a = OUTLINE[i], b = OUTLINE[(i + 1) % OUTLINE.length];
            Vec3 pa = point(at, side, normal, size, a[0], a[1], 0);
            Vec3 pb = point(at, side, normal, size, b[0], b[1], 0);
            Vec3 ba = pa.subtract(normal.scale(.12 * size));
            Vec3 bb = pb.subtract(normal.scale(.12 * size));
            face(out, pose, front, pa, pb, normal);
            face(out, pose, back, bb, ba, normal.scale(-1));
            // Side walls take the outward direction from the centre to the edge midpoint as their
            // expected normal.
            Vec3 edge = pa.add(pb).scale(.5).subtract(at).multiply(1,1,1).normalize();
            face(out, pose, pa, ba, bb, edge);
            face(out, pose, pa, bb, pb, edge);
            // Rim tube along the outer edge, set slightly in front of the face.
            CloverSilverStarMesh.tube(out, pose, pa.add(normal.scale(.03 * size)), pb.add(normal.scale(.03 * size)), .050 * size);
            // Inset border at 86% of the outline, 0.075·size in front.
            Vec3 ia = point(at, side, normal, size, a[0] * .86, a[1] * .86, .075);
            Vec3 ib = point(at, side, normal, size, b[0] * .86, b[1] * .86, .075);
            CloverSilverStarMesh.tube(out, pose, ia, ib, .024 * size);
        }
        // Star points drawn at depth .16 and fanned to a boss at .25, so the crest stands out as a
        // low pyramid.
        double[][] crest = {{0,.55},{.14,.13},{.44,0},{.14,-.13},{0,-.53},{-.14,-.13},{-.44,0},{-.14,.13}};
        Vec3 boss = at.add(normal.scale(.25 * size));
        for (int i = 0; i < crest.length; i++) {
            double[] a = crest[i], b = crest[(i + 1) % crest.length];
            face(out, pose, boss, point(at,side,normal,size,a[0],a[1],.16), point(at,side,normal,size,b[0],b[1],.16), normal);
        }
        // Two bars at x = ±(0.55 + 0.07·sin 14t), climbing from y = -0.55 at t = 0 to 0.65 at t =
        // 1 in 36 tube segments at depth .17.
        for (int sign = -1; sign <= 1; sign += 2) {
            Vec3 previous = null;
            for (int i = 0; i <= 36; i++) {
                double t = i / 36.0;
                double y = -.55 + t * 1.20;
                double x = sign * (.55 + .07 * Math.sin(t * 14));
                Vec3 next = point(at, side, normal, size, x, y, .17);
                if (previous != null) CloverSilverStarMesh.tube(out, pose, previous, next, .022 * size);
                previous = next;
            }
        }
    }
    private static Vec3 point(Vec3 at, Vec3 side, Vec3 normal, double size, double x, double y, double z) { return at.add(side.scale(x * size)).add(0, y * size, 0).add(normal.scale(z * size)); }
    /**
     * The cross product gives the triangle's facing; when its dot with expected is negative, b and
     * c swap and the normal flips, so any corner order ends up facing the intended way. c is sent
     * twice, so a triangle fills four vertex slots.
     */
    private static void face(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 expected) { Vec3 n = b.subtract(a).cross(c.subtract(a)).normalize(); if (n.dot(expected) < 0) { Vec3 s=b;b=c;c=s;n=n.scale(-1);} vertex(out,pose,a,n,0,0); vertex(out,pose,b,n,0,1); vertex(out,pose,c,n,1,1); vertex(out,pose,c,n,1,1); }
    /**
     * Every vertex is opaque white, and the normal goes through the pose's normal transform.
     */
    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Vec3 at, Vec3 normal, float u, float v) { out.addVertex(pose.pose(),(float)at.x,(float)at.y,(float)at.z).setUv(u,v).setColor(255,255,255,255).setNormal(pose,(float)normal.x,(float)normal.y,(float)normal.z); }
}
