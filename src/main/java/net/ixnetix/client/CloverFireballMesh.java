/*
 * Draws fireballs as displaced spheres built from precomputed latitude/longitude grids, with the
 * grid picked by distance. render() emits a plain core sphere and then two wobbling flame shells,
 * each in its own batch. drawOrbSurface() draws the outer shell with a fixed colour. Each sphere
 * call writes its vertices into one shared scratch array before emitting quads.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

public final class CloverFireballMesh {
    private static final double FLAME_SURFACE_RADIUS = 0.94;

    public record Ball(Vec3 center, Vec3 direction, double radius, int seed, boolean maximum, boolean soul) {
        public Ball(Vec3 center, Vec3 direction, double radius, int seed, boolean maximum) { this(center,direction,radius,seed,maximum,false); }
    }
    private record Mesh(float[] xyz, float[] uv, int[] indices) { }
    /**
     * Each grid has lat bands and twice as many longitude steps; mesh(8) has 9*17 = 153 vertices
     * and 128 quads.
     */
    private static final Mesh LOW = mesh(8), MEDIUM = mesh(12), HIGH = mesh(16), MAXIMUM = mesh(24);
    // Shared scratch positions, sized for the largest (MAXIMUM) spherical grid.
    private static final float[] POSITIONS = new float[25 * 49 * 3];

    private static Mesh mesh(int lat) {
        int lon=lat*2;float[] xyz=new float[(lat+1)*(lon+1)*3],uv=new float[(lat+1)*(lon+1)*2];int[]idx=new int[lat*lon*4];int at=0;
        // The seam column and pole rows are duplicated so u and v each span 0..1. Each quad stores
        // four corner indices: this vertex, the one below (k+lon+1), its right neighbour, and k+1.
        for(int j=0;j<=lat;++j)for(int i=0;i<=lon;++i){int k=j*(lon+1)+i;double u=(double)i/lon,v=(double)j/lat,phi=(v-.5)*Math.PI,theta=u*Math.PI*2;xyz[k*3]=(float)(Math.cos(phi)*Math.cos(theta));xyz[k*3+1]=(float)Math.sin(phi);xyz[k*3+2]=(float)(Math.cos(phi)*Math.sin(theta));uv[k*2]=(float)u;uv[k*2+1]=(float)v;if(j<lat&&i<lon){idx[at++]=k;idx[at++]=k+lon+1;idx[at++]=k+lon+2;idx[at++]=k+1;}}
        return new Mesh(xyz,uv,idx);
    }
    public static void render(List<Ball> balls, PoseStack.Pose pose, MultiBufferSource.BufferSource buffers, double time) {
        // Wrapping time at 24000 before the float cast keeps Clock small enough to hold its
        // fraction. The core batch is ended before the flames are started, so the core is drawn
        // first.
        if (balls.isEmpty()) return; CloverExplodingFireballRenderTypes.sphereShader().safeGetUniform("Clock").set((float)(time % 24000D)/20F); RenderType r=CloverExplodingFireballRenderTypes.sphere(); VertexConsumer out=buffers.getBuffer(r); for(Ball b:balls) sphere(out,pose,b,.71,0,time); buffers.endBatch(r);
        // Two flame shells at 0.82 and 0.94 of the radius, using modes 64 and 80.
        r=CloverExplodingFireballRenderTypes.surfaceFlames(); out=buffers.getBuffer(r); for(Ball b:balls){sphere(out,pose,b,.82,64,time);sphere(out,pose,b,.94,80,time);} buffers.endBatch(r);
    }
    static void drawOrbSurface(VertexConsumer out, PoseStack.Pose pose, Ball b, double time) { sphere(out,pose,b,.94,80,time,true); }
    private static void sphere(VertexConsumer out,PoseStack.Pose pose,Ball b,double base,int mode,double time) { sphere(out,pose,b,base,mode,time,false); }
    /**
     * Detail drops with the center's distance from the origin: LOW beyond 32, MEDIUM beyond 12,
     * else MAXIMUM or HIGH. Mode 0 keeps a true sphere. Other modes add a sine wobble of ±0.035,
     * or ±0.10 for mode 80, which also bulges vertices facing away from direction, up to +0.08 at
     * the trailing pole. The vertex colour packs the mode, the seed's low byte and a blue of 0 for
     * soul balls. Orb surfaces instead shift u by 4 and use a fixed colour.
     */
    private static void sphere(VertexConsumer out,PoseStack.Pose pose,Ball b,double base,int mode,double time,boolean orbSurface) { double d=b.center.length(); Mesh m=d>32?LOW:d>12?MEDIUM:b.maximum?MAXIMUM:HIGH; Vec3 dir=b.direction.normalize(); float[]xyz=m.xyz,uv=m.uv; for(int k=0;k<xyz.length;k+=3){double x=xyz[k],y=xyz[k+1],z=xyz[k+2],r=base;if(mode!=0){double bend=Math.sin(x*6+Math.sin(z*4-time*.09)+time*.1+b.seed)*Math.sin(y*7-z*4-time*.12);r+=(mode==80?.10:.035)*bend;if(mode==80){double wake=Math.max(0,-(x*dir.x+y*dir.y+z*dir.z));r+=wake*wake*wake*.08;}} double s=b.radius*r;POSITIONS[k]=(float)(b.center.x+x*s);POSITIONS[k+1]=(float)(b.center.y+y*s);POSITIONS[k+2]=(float)(b.center.z+z*s);} for(int i:m.indices){int k=i*3,t=i*2;var v=out.addVertex(pose.pose(),POSITIONS[k],POSITIONS[k+1],POSITIONS[k+2]);if(orbSurface)v.setUv(4+uv[t],uv[t+1]).setColor(70,218,255,240);else v.setUv(uv[t],uv[t+1]).setColor(mode,b.seed&255,b.soul?0:255,255).setNormal(pose,xyz[k],xyz[k+1],xyz[k+2]);} }
    private CloverFireballMesh() { }
}
