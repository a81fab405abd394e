/*
 * Tracks Liable Tempest cocoons per target from server payloads and draws each as two bell-shaped
 * shells, with cyan tube bindings reaching toward anchor points. update stores or removes a cocoon
 * along with the local game time it arrived. render ages each entry from that timestamp, drops
 * finished or stale ones, and draws everything selected by CloverSharedInk in one batch. State is
 * cleared on logout and whenever the client level changes.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverLiableTempestPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverLiableTempestEffects {
    /**
     * received is the local game time at arrival, so the packet's own age can be advanced on the
     * client between updates.
     */
    private record Cocoon(CloverLiableTempestPayload packet, long received) {}
    private static final Map<UUID, Cocoon> COCOONS = new HashMap<>();
    private static ClientLevel level;
    private CloverLiableTempestEffects() {}

    public static void update(CloverLiableTempestPayload p) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (level != mc.level) { COCOONS.clear(); level = mc.level; }
        if (!p.active()) COCOONS.remove(p.target()); else COCOONS.put(p.target(), new Cocoon(p, mc.level.getGameTime()));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e){COCOONS.clear();level=null;}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        CloverSharedInk.groups(() -> renderSharedGroup(e));
    }

    private static void renderSharedGroup(RenderLevelStageEvent e) {
        if(e.getStage()!=RenderLevelStageEvent.Stage.AFTER_LEVEL)return;
        // A level change clears the map and skips this frame.
        var mc=Minecraft.getInstance(); if(mc.level==null || level!=mc.level){COCOONS.clear();level=mc.level;return;}
        double now=mc.level.getGameTime()+e.getPartialTick().getGameTimeDeltaPartialTick(false);
        // An entry is dropped once its age reaches its duration, or when no refresh has arrived
        // for more than 15 ticks.
        COCOONS.values().removeIf(c->c.packet.age()+now-c.received>=c.packet.duration()||now-c.received>15); if(COCOONS.isEmpty() || !CloverLiableTempestRenderTypes.ready())return;
        PoseStack pose=e.getPoseStack(); pose.pushPose(); pose.mulPose(e.getModelViewMatrix()); mc.getMainRenderTarget().bindWrite(false);
        var buf=mc.renderBuffers().bufferSource(); var type=CloverLiableTempestRenderTypes.beam();
        // Clock is in seconds and wraps every 24000 ticks.
        CloverLiableTempestRenderTypes.shader().safeGetUniform("Clock").set((float)(now%24000)/20.0f);
        VertexConsumer out=buf.getBuffer(type); Vec3 cam=e.getCamera().getPosition();
        for(Cocoon c:CloverSharedInk.selected(COCOONS.values(),item->CloverSharedInk.select(item.packet.caster()))){
            // The radius starts at 3.5 times the payload radius and shrinks quadratically to it
            // over 20 ticks, so age 10 gives 1+2.5·0.25=1.625 times. Fade rises over the first 4
            // ticks and falls over the last 15. Bindings start at 18, 47 and 76 percent of the
            // height in turn and reach their anchors over 10 ticks. Each shell widens to full
            // radius by 28 percent of its height and tapers above 86 percent, to about 0.75 at the
            // top.
            CloverLiableTempestPayload p=c.packet; double age=p.age()+now-c.received; double collapse=Math.min(1,age/20); double radius=p.radius()*(1+2.5*Math.pow(1-collapse,2)); double fade=Math.min(1,(p.duration()-age)/15)*Math.min(1,(age+1)/5);
            // Bindings grow from the cocoon toward each anchor, a bright core plus a faint halo.
            int index=0; for(Vec3 target:p.anchors()) { double y=p.height()*(.18+.29*(index++%3)); Vec3 start=new Vec3(p.x(),p.y()+y,p.z()); Vec3 far=start.lerp(target,Math.min(1,age/10)); binding(out,pose.last().pose(),start.subtract(cam),far.subtract(cam),.035,(float)fade,(float)now); binding(out,pose.last().pose(),start.subtract(cam),far.subtract(cam),.07,(float)fade*.10f,(float)now); }
            // Two bell-shaped shells: a solid inner one and a faint, slightly wider outer one.
            for(int shell=0; shell<2; shell++){ double shellRadius=radius*(1+.13*shell); double h=p.height(); int rows=32,cols=64; for(int y=0;y<rows;y++)for(int x=0;x<cols;x++)for(int k=0;k<4;k++){ double fy=(y+((k==2||k==3)?1:0))/(double)rows,fx=(x+((k==1||k==2)?1:0))/(double)cols,rx=fx*Math.PI*2; double body=Math.min(1,Math.pow(fy/.28,.72))*(fy>.86?1-(fy-.86)*1.8:1); double r=shellRadius*body,dx=p.x()+Math.cos(rx)*r-cam.x,dy=p.y()-.25+fy*h-cam.y,dz=p.z()+Math.sin(rx)*r-cam.z; out.addVertex(pose.last().pose(),(float)dx,(float)dy,(float)dz).setUv((float)fx,(float)fy).setColor(255,255,255,(int)(255*fade*(shell==0?.95:.12))); } }
        }
        // One flush after all cocoons, so every shell and binding shares the single Clock value.
        buf.endBatch(type); pose.popPose();
    }

    private static void binding(VertexConsumer out,Matrix4f m,Vec3 s,Vec3 t,double width,float fade,float time){
        // Builds an eight-sided tube of 24 segments. The helper axis switches to X when the
        // direction is near vertical, so the cross product does not collapse. U runs along the
        // tube and V around it.
        Vec3 d=t.subtract(s),u=d.normalize(),side=u.cross(Math.abs(u.y)>.9?new Vec3(1,0,0):new Vec3(0,1,0)).normalize(),up=u.cross(side).normalize(); int n=24,faces=8; for(int i=0;i<n;i++)for(int f=0;f<faces;f++)for(int k=0;k<4;k++){ double fx=(i+((k==2||k==3)?1:0))/(double)n,a=(f+((k==1||k==2)?1:0))*Math.PI/4.0; Vec3 p=s.add(d.scale(fx)).add(side.scale(Math.cos(a)*width)).add(up.scale(Math.sin(a)*width)); out.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setUv((float)fx,(float)(a/(Math.PI*2))).setColor(0,255,255,(int)(255*fade)); }
    }
}
