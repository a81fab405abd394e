/*
 * Caches the latest slash packet per id on the client and draws each cached slash in the world
 * after the level stage. handle stores each packet while keeping the previous position and the
 * first-seen tick. State 2 removes an entry, state 1 is a wind-up with a deadline of now plus
 * ticks, and other states expire 8 ticks after their last packet. The renderer interpolates each
 * position over one tick and grows wind-ups with elapsed time. It then draws a core pass and a
 * flame pass, setting shader uniforms before each and flushing each batch before the next uniform
 * change.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverSalamanderClaw;
import net.ixnetix.network.CloverSalamanderClawPayload;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Client-side cache and world renderer for salamander claw slashes. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSalamanderClawEffects {
    /**
     * previous is the position from the prior packet, updated is the tick of the latest packet,
     * started is the tick of the first packet for this id, and until is the wind-up deadline or 0.
     */
    private record State(CloverSalamanderClawPayload p, Vec3 previous, long updated, long started, long until) {}
    private static final Map<UUID, State> STATES = new HashMap<>(); private static ClientLevel world;
    /**
     * These counters only grow; they count frames in which a released slash or a wind-up was
     * drawn.
     */
    public static int renderedSlashes, renderedWindups;
    public static int activeCount() { return STATES.size(); }

    public static void handle(CloverSalamanderClawPayload p) {
        ClientLevel l = Minecraft.getInstance().level;
        // A change of level discards every cached slash, because the entries belong to the old
        // world.
        if (world != l) { STATES.clear(); world = l; }
        if (l == null) return;
        if (p.state() == 2) { STATES.remove(p.id()); return; }
        long now = l.getGameTime(); State old = STATES.get(p.id());
        // Keep the earlier position for interpolation and the original start time.
        STATES.put(p.id(), new State(p, old == null ? p.position() : old.p().position(), now,
                old == null ? now : old.started(),
                p.state() == 1 ? now + p.ticks() : 0L));
    }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { STATES.clear(); world=null; }
    @SubscribeEvent public static void render(RenderLevelStageEvent e) { CloverSharedInk.groups(() -> renderSharedGroup(e)); }
    private static void renderSharedGroup(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // The level check is repeated here because packets may stop arriving after a level change.
        Minecraft mc=Minecraft.getInstance(); if(world!=mc.level){world=mc.level;STATES.clear();}
        if(world==null||!CloverSalamanderRenderTypes.ready()||CloverShaderCompatibility.shadowPass())return;
        double now=world.getGameTime()+e.getPartialTick().getGameTimeDeltaPartialTick(false);
        // A released slash last updated at tick 100 is dropped once now passes 108; a wind-up with
        // until 120 is dropped at tick 120 unless a newer packet moves its deadline.
        STATES.values().removeIf(s->s.until()>0?now>=s.until():now-s.updated()>8);
        // The model-view matrix is applied here, so vertices are given relative to the camera;
        // output is bound to the main render target.
        PoseStack pose=e.getPoseStack(); pose.pushPose(); pose.mulPose(e.getModelViewMatrix()); mc.getMainRenderTarget().bindWrite(false);
        MultiBufferSource.BufferSource buffers=mc.renderBuffers().bufferSource(); Vec3 camera=e.getCamera().getPosition();
        for (State s:CloverSharedInk.selected(STATES.values(),x->CloverSharedInk.select(x.p.id()))) {
            CloverSalamanderClawPayload p=s.p();
            // Interpolates from the previous to the current position over the first tick after a
            // packet, so half a tick after a packet the slash sits midway.
            Vec3 center=s.previous().lerp(p.position(), Math.clamp(now-s.updated(),0,1));
            if(CloverYouBeGoneCloak.under(world,center))continue;
            boolean windup=p.state()==1;
            // Wind-up size is elapsed time divided by ticks, clamped to 0.05..1, so 10 ticks into
            // a 20-tick wind-up gives 0.5; Math.max keeps the divisor at least 1.
            float grow=windup?(float)Math.clamp((now-s.started())/Math.max(1,p.ticks()),0.05,1):1;
            Vec3 at=center.subtract(camera); Matrix4f m=pose.last().pose();
            // Core pass.
            CloverSalamanderRenderTypes.uniforms((float)now*0.05F,windup?grow*0.70F:1,0);
            blade(buffers.getBuffer(CloverSalamanderRenderTypes.core()),m,at,p.direction(),p.scale()*grow,0.15,1,now);
            buffers.endBatch(CloverSalamanderRenderTypes.core());
            // Flame envelope, plus trailing afterimages once the slash is released.
            CloverSalamanderRenderTypes.uniforms((float)now*0.05F,windup?grow*0.55F:1,1);
            VertexConsumer fire=buffers.getBuffer(CloverSalamanderRenderTypes.flame());
            blade(fire,m,at,p.direction(),p.scale()*grow,0.38,0.85F,now);
            // Four afterimages trail back along the direction by 0.65 * k * scale, shrinking by 6%
            // and widening by 0.07 per step. Their alpha is 0.25 * (1 - k/5), which is 0.2 for the
            // first and 0.05 for the fourth, and each is sampled k ticks earlier.
            if(!windup){for(int afterimage=1;afterimage<=4;afterimage++)blade(fire,m,at.subtract(p.direction().scale(afterimage*0.65*p.scale())),p.direction(),p.scale()*(1-afterimage*0.06F),0.38+afterimage*0.07,(float)(0.25*(1-afterimage/5.0)),now-afterimage);renderedSlashes++;}else renderedWindups++;
            buffers.endBatch(CloverSalamanderRenderTypes.flame());
        }
        pose.popPose();
    }
    /**
     * Sweeps u from -1 to 1 in 36 steps of 1/18 along the claw curve. Width follows (1 - u^2)^0.7,
     * so it is full at the middle and 0 at both tips, with a 12% shimmer driven by time and
     * segment. Each step emits four quads that join the side points and the forward/back points at
     * 0.4 width into a diamond-section tube.
     */
    private static void blade(VertexConsumer out,Matrix4f m,Vec3 at,Vec3 f,float scale,double width,float a,double time){Vec3 up=CloverSalamanderClaw.axis(f),side=up.cross(f).normalize();for(int s=0;s<36;s++){double u0=-1+s/18.0,u1=-1+(s+1)/18.0;Vec3 c0=CloverSalamanderClaw.point(at,f,scale,u0),c1=CloverSalamanderClaw.point(at,f,scale,u1);double w0=Math.pow(Math.max(0,1-u0*u0),0.7)*width*scale*(1+0.12*Math.sin(time*0.35+s*0.9)),w1=Math.pow(Math.max(0,1-u1*u1),0.7)*width*scale*(1+0.12*Math.sin(time*0.35+(s+1)*0.9));Vec3 a0=c0.add(side.scale(w0)),b0=c0.subtract(side.scale(w0)),a1=c1.add(side.scale(w1)),b1=c1.subtract(side.scale(w1)),t0=c0.add(f.scale(w0*0.4)),t1=c1.add(f.scale(w1*0.4)),r0=c0.subtract(f.scale(w0*0.4)),r1=c1.subtract(f.scale(w1*0.4));quad(out,m,a0,a1,t1,t0,a);quad(out,m,t0,t1,b1,b0,a);quad(out,m,b0,b1,r1,r0,a);quad(out,m,r0,r1,a1,a0,a);}}
    /**
     * UV corners run (0,0), (1,0), (1,1), (0,1) around each quad.
     */
    private static void quad(VertexConsumer o,Matrix4f m,Vec3 a,Vec3 b,Vec3 c,Vec3 d,float alpha){vertex(o,m,a,0,0,alpha);vertex(o,m,b,1,0,alpha);vertex(o,m,c,1,1,alpha);vertex(o,m,d,0,1,alpha);}
    /**
     * The colour is a warm orange, and alpha is truncated, so 0.85 becomes 216.
     */
    private static void vertex(VertexConsumer o,Matrix4f m,Vec3 p,float u,float v,float alpha){o.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setUv(u,v).setColor(255,210,100,(int)(255*alpha));}
    private CloverSalamanderClawEffects(){}
}
