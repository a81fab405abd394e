/*
 * Splits the inside of a 2D outline into Voronoi cells and draws each as a tiled panel on both
 * faces. The constructor scatters seeded points over the outline's bounding box, clips the box
 * down to each point's cell, and keeps only cells lying wholly inside the outline, each with a
 * random tint; render then emits them. All the geometry work happens at construction and takes
 * roughly count² clipping passes.
 */
package net.ixnetix.client.mineral;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

final class MineralCrystalDetail {
    private record Face(double[][] points, int color) {}
    private final List<Face> faces = new ArrayList<>();

    MineralCrystalDetail(double[][] outline) { this(outline, 550); }

    MineralCrystalDetail(double[][] outline, int count) {
        // The ±99 start values mean outline coordinates must lie within that range.
        double minX=99,maxX=-99,minY=99,maxY=-99;
        for(double[] p : outline){minX=Math.min(minX,p[0]);maxX=Math.max(maxX,p[0]);minY=Math.min(minY,p[1]);maxY=Math.max(maxY,p[1]);}
        // The fixed seed gives every instance the same point pattern relative to its bounds.
        Random random=new Random(681);
        double[][] seeds=new double[count][2];
        for(double[] p : seeds) {p[0]=minX+random.nextDouble()*(maxX-minX); p[1]=minY+random.nextDouble()*(maxY-minY);}
        for(int i=0;i<seeds.length;i++){
            double[] c=seeds[i];
            if(!inside(outline,c)) continue;
            List<double[]> cell=new ArrayList<>(List.of(new double[]{minX,minY},new double[]{maxX,minY},new double[]{maxX,maxY},new double[]{minX,maxY}));
            for(int j=0;j<seeds.length&&!cell.isEmpty();j++){
                if(i==j) continue;
                double nx=seeds[j][0]-c[0], ny=seeds[j][1]-c[1];
                // Keeps the half-plane of points at least as close to c as to seed j: p·(sj − c) ≤
                // (|sj|² − |c|²)/2.
                double limit=(seeds[j][0]*seeds[j][0]+seeds[j][1]*seeds[j][1]-c[0]*c[0]-c[1]*c[1])/2;
                ArrayList<double[]> clipped=new ArrayList<>();
                for(int k=0;k<cell.size();k++){
                    double[] a=cell.get(k), bb=cell.get((k+1)%cell.size());
                    double da=a[0]*nx+a[1]*ny-limit, db=bb[0]*nx+bb[1]*ny-limit;
                    // Keeps vertices on the inner side and adds the crossing point where an edge
                    // changes side, t being the fraction along that edge.
                    if(da<=0) clipped.add(a);
                    if((da<=0)!=(db<=0)){double t=da/(da-db);clipped.add(new double[]{a[0]+t*(bb[0]-a[0]),a[1]+t*(bb[1]-a[1])});}
                }
                cell=clipped;
            }
            // Cells with any vertex outside the outline are dropped whole, leaving a plain margin
            // along the border.
            if(cell.size()>=3 && !cell.stream().anyMatch(p->!inside(outline,p))) {
                int v=random.nextInt(43);
                // Addition binds tighter than the shift, so each channel is its base plus v, with
                // v in 0..42.
                faces.add(new Face(cell.toArray(double[][]::new), 0xFF000000|(151+v<<16)|(181+v<<8)|(192+v)));
            }
        }
    }

    /**
     * Even-odd test: counts outline edges crossed by a ray from a toward +x; an odd count means
     * inside.
     */
    private static boolean inside(double[][] p, double[] a) {
        boolean hit=false; int i=0,j=p.length-1;
        while(i<p.length){
            if(((p[i][1]>a[1])!=(p[j][1]>a[1]))&&a[0]<(p[j][0]-p[i][0])*(a[1]-p[i][1])/(p[j][1]-p[i][1])+p[i][0]) hit=!hit;
            j=i++;
        }
        return hit;
    }

    void render(MultiBufferSource b, Matrix4f m) {
        VertexConsumer out=b.getBuffer(MineralPolygon.SURFACE);
        for(Face f:faces){
            double cx=0,cy=0;
            for(double[] p:f.points){cx+=p[0];cy+=p[1];}
            cx/=f.points.length;cy/=f.points.length;
            // Each cell is drawn as a fan from its vertex-average centre, which works because
            // clipped cells are convex. A dark full-size layer at ±0.072 lies under a 94% copy at
            // ±0.074, so a 6% dark rim outlines each tile, and both sit just outside the polygon
            // faces at ±0.07.
            for(float side:new float[]{-1,1}) for(int i=0;i<f.points.length;i++){
                double[] a=f.points[i], c=f.points[(i+1)%f.points.length];
                for(double[] p:new double[][]{{cx,cy},a,c}) out.addVertex(m,(float)p[0],(float)p[1],side*0.072f).setColor(0xFF67858B);
                for(double[] p:new double[][]{{cx,cy},{cx+(a[0]-cx)*.94,cy+(a[1]-cy)*.94},{cx+(c[0]-cx)*.94,cy+(c[1]-cy)*.94}})
                    out.addVertex(m,(float)p[0],(float)p[1],side*0.074f).setColor(f.color);
            }
        }
    }
}
