/*
 * Draws a 2D outline as a slab 0.14 thick: ear clipping fills both faces and quads close the
 * edges. SURFACE, shared by the other mineral meshes, takes position and colour, draws plain
 * triangles and turns culling off, so winding never hides a face.
 */
package net.ixnetix.client.mineral;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

public final class MineralPolygon {
    public static final RenderType SURFACE = RenderType.create("mineral_mesh",
        DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 131072, false, false,
        RenderType.CompositeState.builder()
            .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
            .setCullState(RenderStateShard.NO_CULL)
            .createCompositeState(false));

    public static void render(MultiBufferSource b, Matrix4f m, double[][] p) {
        VertexConsumer out = b.getBuffer(SURFACE);
        ArrayList<Integer> ids = new ArrayList<>();
        double area = 0;
        for (int i=0;i<p.length;i++) {
            ids.add(i);
            double[] a=p[i], c=p[(i+1)%p.length];
            // Shoelace sum: twice the signed area, negative when the points run clockwise.
            area += a[0]*c[1]-a[1]*c[0];
        }
        // Reversing makes the order counterclockwise, so a convex corner always gives a positive
        // cross product.
        if (area < 0) Collections.reverse(ids);
        // Each pass clips one ear; the p.length² guard bounds the loop, and if no ear is found the
        // rest is left unfilled.
        for (int guard=0; ids.size()>2 && guard++<p.length*p.length; ) {
            boolean found=false;
            for (int j=0;j<ids.size();j++) {
                int a=ids.get((j+ids.size()-1)%ids.size()), c=ids.get(j), d=ids.get((j+1)%ids.size());
                // Reflex or collinear corners, with cross ≤ 0, cannot be ears.
                if (cross(p[a],p[c],p[d])<=0) continue;
                boolean inside=false;
                for (int k:ids) {
                    if (k==a||k==c||k==d) continue;
                    // A corner is not an ear if any other remaining point lies inside or on its
                    // triangle.
                    if (cross(p[a],p[c],p[k])>=0&&cross(p[c],p[d],p[k])>=0&&cross(p[d],p[a],p[k])>=0) {inside=true;break;}
                }
                if (inside) continue;
                // The ear is written to both faces; j%3 varies the tint.
                for (float z:new float[]{-0.07f,0.07f}) for (int k:new int[]{a,c,d})
                    vertex(out,m,p[k],z,0xB4+(j%3)*8,0xD3+(j%3)*5,0xDD+(j%3)*4);
                ids.remove(j);
                found=true;
                break;
            }
            if (!found) break;
        }
        // Each edge becomes a wall of two triangles spanning z from −0.07 to 0.07.
        for (int i=0;i<p.length;i++) {
            double[] a=p[i], c=p[(i+1)%p.length];
            vertex(out,m,a,-0.07f,0x6E,0x9B,0xAF); vertex(out,m,c,-0.07f,0x6E,0x9B,0xAF); vertex(out,m,c,0.07f,0x6E,0x9B,0xAF);
            vertex(out,m,a,-0.07f,0x6E,0x9B,0xAF); vertex(out,m,c,0.07f,0x6E,0x9B,0xAF); vertex(out,m,a,0.07f,0x6E,0x9B,0xAF);
        }
    }

    /**
     * Twice the signed area of triangle abc: for (0,0), (1,0), (0,1) it is 1, positive for a
     * counterclockwise turn.
     */
    static double cross(double[] a, double[] b, double[] c) {
        return (b[0]-a[0])*(c[1]-a[1])-(b[1]-a[1])*(c[0]-a[0]);
    }

    static void vertex(VertexConsumer o, Matrix4f m, double[] p, float z, int r,int g,int b) {
        o.addVertex(m,(float)p[0],(float)p[1],z).setColor(r,g,b,255);
    }
}
