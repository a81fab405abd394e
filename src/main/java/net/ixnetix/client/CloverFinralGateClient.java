/*
 * Client-side input capture and drawing for a family of gate-style spell effects. Server payloads
 * arrive in receive, which files each one in DOORS under owner UUID and kind, keeps short position
 * histories in TRAILS for moving orbs, and drops entries on negative kinds. The render pass then
 * expires entries by ticks since receipt and draws each remaining one as camera-relative quads
 * into a single beam buffer. input swallows a key press while a matching spell is selected and
 * tells the server, reading DOORS to see which effects the player owns. Each entry point first
 * calls check, so state from an earlier level is discarded.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.ixnetix.network.CloverFinralFlappingHandler;
import net.ixnetix.network.CloverFinralGateHandler;
import net.ixnetix.network.CloverFinralGatePayload;
import net.ixnetix.network.CloverFinralTeleportHandler;
import net.ixnetix.network.CloverPuppetBloodflow;
import net.ixnetix.network.CloverSpellUsePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverFinralGateClient {
    /**
     * Set once a press has been forwarded. While it is true every input call reports the key as
     * consumed, and the first call with down false clears it, so one press sends one payload.
     */
    private static boolean intercepted;

    /**
     * Returns true when the key event should be consumed. A fresh press is sent as a spell-use
     * payload in three cases: the puppet spell is selected and the player already has a kind 17
     * entry; the gate spell is selected with shift held or with a kind 1 entry the player owns; or
     * teleport or flapping is selected with shift held.
     */
    public static boolean input(Minecraft mc, boolean down) {
        check();
        // With no player nothing can be cast, so any held interception is dropped too.
        if (mc.player == null) { intercepted = false; return false; }
        boolean ready = CloverFinralGateHandler.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell());
        boolean flapping = CloverFinralFlappingHandler.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell());
        boolean teleport = CloverFinralTeleportHandler.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell());
        boolean puppet = CloverPuppetBloodflow.matches(CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell())
                && DOORS.containsKey(mc.player.getUUID() + ":17");
        boolean avatar = DOORS.values().stream().anyMatch(d -> d.p.kind() == 1 && d.p.id().equals(mc.player.getUUID()));
        // This test comes before the press test, so the rest of a consumed press, including its
        // release, is swallowed even if the selected spell changed meanwhile.
        if (intercepted) { if (!down) intercepted = false; return true; }
        if (down && (puppet || ready && (mc.player.isShiftKeyDown() || avatar) || ((teleport || flapping) && mc.player.isShiftKeyDown()))) {
            intercepted = true;
            PacketDistributor.sendToServer(new CloverSpellUsePayload(0, CloverMagicClientState.activeMagicType(), CloverMagicClientState.selectedSpell(), 0));
            return true;
        }
        return false;
    }

    /**
     * received is the client game time on arrival; lifetimes and animation ages count from it.
     */
    private record Door(CloverFinralGatePayload p, long received) {}
    /**
     * Recent positions per owner for moving orbs, oldest first, at most nine points.
     */
    private static final Map<UUID, ArrayDeque<Vec3>> TRAILS = new HashMap<>();
    /**
     * Keys join owner UUID and kind with a colon, so an owner has at most one entry per kind and a
     * newer payload replaces the older one.
     */
    private static final Map<String, Door> DOORS = new HashMap<>();
    /**
     * Compared by reference in check to spot a level change.
     */
    private static Object world;

    /**
     * Clears every cache when the client level object differs from the last one seen, including
     * changes to or from null.
     */
    private static void check() {
        ClientLevel current = Minecraft.getInstance().level;
        if (world != current) {
            world = current;
            DOORS.clear();
            TRAILS.clear();
            CloverBloodScaffoldVisual.clear();
        }
    }

    /**
     * Kinds 18 and -18 go only to the avatar client; every other kind also reaches the bloodflow
     * client before this class updates its maps.
     */
    public static void receive(CloverFinralGatePayload p) {
        check();
        if (Math.abs(p.kind()) == 18) { CloverPuppetAvatarClient.receive(p); return; }
        CloverPuppetBloodflowClient.receive(p);
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // -16 and -17 remove only that owner's kind 16 or 17 entry and keep its other effects.
        if (p.kind() == -16 || p.kind() == -17) {
            DOORS.remove(p.id() + ":" + -p.kind());
            return;
        }
        // Any other negative kind clears everything the owner has, matching door keys by the UUID
        // prefix.
        if (p.kind() < 0) {
            CloverBloodScaffoldVisual.remove(p.id());
            TRAILS.remove(p.id());
            DOORS.keySet().removeIf(k -> k.startsWith(p.id().toString()));
            return;
        }
        // Moving kinds replace their paired static kind (3 drops 5, 6 drops 7, 10 drops 11) and
        // extend the trail. A jump over four blocks (squared distance above 16) restarts the
        // trail, so no streak is drawn across a teleport.
        if (p.kind() == 3 || p.kind() == 6 || p.kind() == 10) {
            DOORS.remove(p.id() + (p.kind() == 10 ? ":11" : p.kind() == 6 ? ":7" : ":5"));
            ArrayDeque<Vec3> trail = TRAILS.computeIfAbsent(p.id(), id -> new ArrayDeque<>());
            if (!trail.isEmpty() && trail.getLast().distanceToSqr(p.position()) > 16) trail.clear();
            trail.addLast(p.position());
            while (trail.size() > 9) trail.removeFirst();
        }
        // Every non-negative kind, the moving ones included, is stored or refreshed with the
        // current game time.
        DOORS.put(p.id() + ":" + p.kind(), new Door(p, mc.level.getGameTime()));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) { CloverSharedInk.groups(() -> renderSharedGroup(e)); }

    private static void renderSharedGroup(RenderLevelStageEvent e) {
        if (e.getStage()!=RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        check();
        Minecraft mc=Minecraft.getInstance(); if(mc.level==null) return; DOORS.values().removeIf(d -> {
            // Lifetime in ticks, tested in this order: kind 21 lasts 54, 20 lasts 26, 19 lasts 32,
            // any anchored entry 20, other kinds of 6 and up 6, kind 4 20, the rest 26. For
            // example an unanchored kind 3 orb vanishes 26 ticks after its last update.
            boolean expired = mc.level.getGameTime() - d.received >= (d.p.kind()==21 ? 54 : d.p.kind()==20 ? 26 : d.p.kind()==19 ? 32 : d.p.anchorEntityId()>=0 ? 20 : d.p.kind()>=6 ? 6 : d.p.kind()==4 ? 20 : 26);
            // When any entry expires, the owner's scaffold visual is also dropped.
            if (expired) CloverBloodScaffoldVisual.remove(d.p.id());
            return expired;
        });
        // Trails survive only for owners with a live kind 3, 6 or 10 entry; with no entries
        // nothing is drawn and no buffer is opened.
        if(DOORS.isEmpty()){TRAILS.clear();return;} TRAILS.keySet().removeIf(id -> !DOORS.containsKey(id + ":3") && !DOORS.containsKey(id + ":6") && !DOORS.containsKey(id + ":10"));
        // Clock advances 0.05 per tick and wraps every 24000 ticks, keeping the shader time
        // bounded.
        float partial=e.getPartialTick().getGameTimeDeltaPartialTick(false); Uniform clock=CloverFinralGateRenderTypes.shader().getUniform("Clock"); if(clock!=null) clock.set(((mc.level.getGameTime()%24000L)+partial)*.05F);
        // The pose takes the stage's model-view matrix, and every position is made relative to the
        // camera, so vertex values stay small near the viewer.
        mc.getMainRenderTarget().bindWrite(false); PoseStack pose=e.getPoseStack(); pose.pushPose(); pose.mulPose(e.getModelViewMatrix()); Matrix4f m=pose.last().pose(); MultiBufferSource.BufferSource b=mc.renderBuffers().bufferSource(); VertexConsumer out=b.getBuffer(CloverFinralGateRenderTypes.beam()); Vec3 camera=e.getCamera().getPosition();
        // Anchored entries follow the entity's interpolated position lifted to half its height; if
        // the entity is not found they use the payload position.
        for(Door d:CloverSharedInk.selected(DOORS.values(),item->CloverSharedInk.select(item.p.id()))){ CloverFinralGatePayload p=d.p; Entity anchor=p.anchorEntityId()<0 ? null : mc.level.getEntity(p.anchorEntityId()); Vec3 attached=anchor==null ? p.position() : anchor.getPosition(partial).add(0,anchor.getBbHeight()*.5,0);
            // Upright quad across the payload yaw. eye opens it over the first 7 ticks and shuts
            // it over the last 7 of its 54; t 3.5 gives eye 0.5.
            if(p.kind()==21){float t=mc.level.getGameTime()-d.received+partial;double eye=Math.min(1,t/7)*Math.clamp((54-t)/7,0,1);double yaw=Math.toRadians(p.yaw());Vec3 side=new Vec3(-Math.sin(yaw),0,Math.cos(yaw)).scale(.85*eye);Vec3 up=new Vec3(0,1.08*eye,0);Vec3 c=p.position().subtract(camera);vertex(out,m,c.subtract(side).subtract(up),0,0,1,.335f);vertex(out,m,c.subtract(side).add(up),0,1,1,.335f);vertex(out,m,c.add(side).add(up),1,1,1,.335f);vertex(out,m,c.add(side).subtract(up),1,0,1,.335f);continue;}
            // Flat square whose full half size is yaw/0.88, so yaw carries a size here. It grows
            // with a smoothstep over 14 ticks and fades over the last 8 of its 26.
            if(p.kind()==20){float t=mc.level.getGameTime()-d.received+partial;float rise=Math.clamp(t/14f,0,1),fade=Math.clamp((26-t)/8f,0,1);float smooth=rise*rise*(3-2*rise);double r=p.yaw()*smooth*fade/.88;Vec3 c=p.position().subtract(camera);vertex(out,m,c.add(-r,0,-r),0,0,fade,.36f);vertex(out,m,c.add(-r,0,r),0,1,fade,.36f);vertex(out,m,c.add(r,0,r),1,1,fade,.36f);vertex(out,m,c.add(r,0,-r),1,0,fade,.36f);continue;}
            // Seeding from the UUID keeps each owner's crack pattern identical from frame to
            // frame.
            if(p.kind()==19){spatialRupture(out,m,p.position().subtract(camera),e,mc.level.getGameTime()-d.received+partial,p.id().getLeastSignificantBits());continue;}
            if(p.kind()==18){bloodSweep(out,m,p.position().subtract(camera),p.yaw(),mc.level.getGameTime()-d.received+partial);continue;}
            // Kind 17 draws nothing; its entry only lets input cast the puppet spell.
            if(p.kind()==17){continue;}
            if(p.kind()==16){CloverPuppetBloodflowClient.render(out,m,p,camera,partial);continue;}
            if(p.kind()==14||p.kind()==15){CloverBloodScaffoldVisual.render(out,m,p,camera,partial);continue;}
            // yaw carries the radius, clamped to 0.5..8; growth completes ten ticks into the
            // payload age.
            if(p.kind()==13){bloodCocoon(out,m,attached.subtract(camera),Math.clamp(p.yaw(),.5,8),Math.min(1,(p.age()+partial)/10f));continue;}
            if(p.kind()==12){zoneSphere(out,m,attached.subtract(camera));continue;}
            // Position slides from the previous trail point to the latest one over the first tick
            // after receipt, smoothing per-tick updates; yaw gives the radius, clamped to 0.1..9.
            if(p.kind()==10||p.kind()==11){Vec3 c=p.position();ArrayDeque<Vec3> hist=TRAILS.get(p.id());if(hist!=null&&hist.size()>1){ArrayList<Vec3> history=new ArrayList<>(hist);c=history.get(history.size()-2).lerp(c,Math.min(1,mc.level.getGameTime()-d.received+partial));}destructionMass(out,m,c.subtract(camera),e,Math.clamp(p.yaw(),.1,9));continue;}
            // The payload position is an offset from the anchor, and without an anchor nothing is
            // drawn.
            if(p.kind()==8){if(anchor==null) continue;Vec3 offset=attached.add(p.position());defenseMass(out,m,offset.subtract(camera),e,2.5);continue;}
            if(p.kind()==9){defenseMass(out,m,p.position().subtract(camera),e,2);continue;}
            // fade rises over 6 ticks for kind 4 or 10 otherwise, falls over the 6 ticks before 20
            // or 400, then is smoothstepped. A gate is a 2.4 by 3.2 panel along yaw raised 1.5;
            // kind 4 is the same at 0.45 scale raised 0.65. Orb kinds 3, 5, 6 and 7 face the
            // camera instead, and their interpolated position replaces the trail's newest point
            // before the trail is drawn. Hue is 0.65 for 6 and 7, 0 for other orbs, 1 for gates.
            float t=p.age()+mc.level.getGameTime()-d.received+partial,fade=Math.clamp(t/(p.kind()==4?6f:10f),0,1)*Math.clamp(((p.kind()==4?20f:400f)-t)/6f,0,1);fade=fade*fade*(3-2*fade);Vec3 c=p.position().add(0,1.5,0).subtract(camera);Vec3 side=new Vec3(Math.cos(Math.toRadians(p.yaw())),0,Math.sin(Math.toRadians(p.yaw()))).scale(1.2*fade),up=new Vec3(0,1.6*fade,0);if(p.kind()==4){c=p.position().add(0,.65,0).subtract(camera);side=side.scale(.45);up=up.scale(.45);}boolean purple=p.kind()==6||p.kind()==7,orb=p.kind()==3||p.kind()==5||purple;if(orb){Vec3 actual=p.position();ArrayDeque<Vec3> hist=TRAILS.get(p.id());if(hist!=null&&hist.size()>1){ArrayList<Vec3> history=new ArrayList<>(hist);actual=history.get(history.size()-2).lerp(actual,Math.min(1,mc.level.getGameTime()-d.received+partial));history.set(history.size()-1,actual);trail(out,m,history,camera,purple);}c=actual.subtract(camera);side=new Vec3(e.getCamera().getLeftVector()).scale(purple?.72:.46);up=new Vec3(e.getCamera().getUpVector()).scale(purple?.72:.46);} float hue=purple?.65f:orb?0f:1f; vertex(out,m,c.subtract(side).subtract(up),0,0,fade,hue);vertex(out,m,c.subtract(side).add(up),0,1,fade,hue);vertex(out,m,c.add(side).add(up),1,1,fade,hue);vertex(out,m,c.add(side).subtract(up),1,0,fade,hue);} b.endBatch(CloverFinralGateRenderTypes.beam()); pose.popPose(); }

    /**
     * Three layers, all fading as (1 - age/32)^1.4 and ending at 32 ticks: a camera-facing flash
     * whose half size decays from 4.9 toward 0.3, two 96-segment rings expanding from 0.4 toward
     * 10.4, and 28 cracks.
     */
    private static void spatialRupture(VertexConsumer out,Matrix4f m,Vec3 c,RenderLevelStageEvent e,float age,long seed){
        float fade=(float)Math.pow(Math.max(0,1-age/32f),1.4);if(fade<=0)return;Vec3 right=new Vec3(e.getCamera().getLeftVector()),up=new Vec3(e.getCamera().getUpVector());double s=.3+4.6*Math.exp(-age*.13);Vec3 side=right.scale(s),lift=up.scale(s);vertex(out,m,c.subtract(side).subtract(lift),0,0,fade,.42f);vertex(out,m,c.subtract(side).add(lift),0,1,fade,.42f);vertex(out,m,c.add(side).add(lift),1,1,fade,.42f);vertex(out,m,c.add(side).subtract(lift),1,0,fade,.42f);
        double radius=.4+10*(1-Math.exp(-age*.17));float ringFade=fade*(float)Math.exp(-age*.09);Vec3[] basis={new Vec3(1,0,0),new Vec3(1,0,0),new Vec3(0,1,0)},other={new Vec3(0,0,1),new Vec3(0,.8,.6),new Vec3(.7,0,.7).normalize()};
        // The second ring, in a tilted plane, is 12% smaller; ring half-width shrinks from 0.75
        // toward 0.1.
        for(int ring=0;ring<2;ring++)for(int i=0;i<96;i++){double a=i*Math.PI*2/96,n=(i+1)*Math.PI*2/96,r=radius*(1-ring*.12),w=.1+.65*Math.exp(-age*.1);Vec3 pa=basis[ring].scale(Math.cos(a)).add(other[ring].scale(Math.sin(a))),pn=basis[ring].scale(Math.cos(n)).add(other[ring].scale(Math.sin(n)));vertex(out,m,c.add(pa.scale(r-w)),0,0,ringFade,.44f);vertex(out,m,c.add(pa.scale(r+w)),0,1,ringFade,.44f);vertex(out,m,c.add(pn.scale(r+w)),1,1,ringFade,.44f);vertex(out,m,c.add(pn.scale(r-w)),1,0,ringFade,.44f);}
        // Each crack takes a direction uniform over the sphere and a length of 6 to 12 that grows
        // in with age. It has four segments jittered sideways except at the tip. Changing the
        // number or order of random draws changes every owner's pattern.
        Random random=new Random(seed);for(int i=0;i<28;i++){double theta=random.nextDouble()*Math.PI*2,y=random.nextDouble()*2-1;Vec3 dir=new Vec3(Math.cos(theta)*Math.sqrt(1-y*y),y,Math.sin(theta)*Math.sqrt(1-y*y)),tangent=dir.cross(up).normalize();double length=(6+random.nextDouble()*6)*(1-Math.exp(-age*.1));Vec3 prev=c.add(dir.scale(length*(.25+age/64f)));for(int j=1;j<=4;j++){Vec3 next=c.add(dir.scale(length*(.25+age/64f+j*.12))).add(tangent.scale((random.nextDouble()-.5)*.9*(j==4?0:1)));Vec3 edge=right.scale(.035+.11*fade);vertex(out,m,prev.subtract(edge),0,0,fade,.44f);vertex(out,m,prev.add(edge),0,1,fade,.44f);vertex(out,m,next.add(edge),1,1,fade,.44f);vertex(out,m,next.subtract(edge),1,0,fade,.44f);prev=next;}}
    }
    /**
     * Crescent from 82 degrees before yaw through 164 degrees, with direction x = -sin, z = cos.
     * It covers a third at age 0 and all from age 2, while its thickness, 0.75 mid-arc, and its
     * alpha shrink to zero over 6 ticks.
     */
    private static void bloodSweep(VertexConsumer out,Matrix4f m,Vec3 c,float yaw,float age){float fade=Math.max(0,1-age/6f);double a0=Math.toRadians(yaw-82),middle=a0+Math.toRadians(164)*Math.min(1,(age+1)/3);for(int i=0;i<32;i++){double start=a0+(middle-a0)*i/32,end=a0+(middle-a0)*(i+1)/32,outer=3.8,inner=outer-(.15+.6*Math.sin(Math.PI*(i+.5)/32))*fade;vertex(out,m,c.add(-Math.sin(start)*inner,.1*Math.sin(start),Math.cos(start)*inner),i/32f,0,fade,.56f);vertex(out,m,c.add(-Math.sin(start)*outer,.1*Math.sin(start),Math.cos(start)*outer),i/32f,1,fade,.56f);vertex(out,m,c.add(-Math.sin(end)*outer,.1*Math.sin(end),Math.cos(end)*outer),(i+1)/32f,1,fade,.56f);vertex(out,m,c.add(-Math.sin(end)*inner,.1*Math.sin(end),Math.cos(end)*inner),(i+1)/32f,0,fade,.56f);}}
    /**
     * Ellipsoid of 24 by 16 quads whose corners come from bloodVertex, so neighbouring quads share
     * exact positions.
     */
    private static void bloodCocoon(VertexConsumer out,Matrix4f m,Vec3 c,double radius,float age){for(int y=0;y<16;y++)for(int x=0;x<24;x++){bloodVertex(out,m,c,radius,age,x/24f,y/16f);bloodVertex(out,m,c,radius,age,x/24f,(y+1)/16f);bloodVertex(out,m,c,radius,age,(x+1)/24f,(y+1)/16f);bloodVertex(out,m,c,radius,age,(x+1)/24f,y/16f);}}
    /**
     * age is growth in 0..1. It scales the radius from 55% to full and is also the alpha, and
     * height is 1.35 times the radius. Radius 2 at age 0.5 gives 1.55 across and about 2.09 tall.
     */
    private static void bloodVertex(VertexConsumer out,Matrix4f m,Vec3 c,double radius,float age,float u,float v){double a=u*Math.PI*2,p=v*Math.PI;radius*=.55+.45*age;Vec3 q=c.add(Math.cos(a)*Math.sin(p)*radius,Math.cos(p)*radius*1.35,Math.sin(a)*Math.sin(p)*radius);vertex(out,m,q,u,v,age,.56f);}
    /**
     * Fixed radius 4 sphere of 32 by 16 quads at alpha 0.65, built like bloodCocoon.
     */
    private static void zoneSphere(VertexConsumer out,Matrix4f m,Vec3 c){for(int y=0;y<16;y++)for(int x=0;x<32;x++){float u0=x/32f,u1=(x+1)/32f,v0=y/16f,v1=(y+1)/16f;zoneVertex(out,m,c,u0,v0);zoneVertex(out,m,c,u0,v1);zoneVertex(out,m,c,u1,v1);zoneVertex(out,m,c,u1,v0);}}
    private static void zoneVertex(VertexConsumer out,Matrix4f m,Vec3 c,float u,float v){double a=u*Math.PI*2,p=v*Math.PI,r=4;Vec3 q=c.add(Math.cos(a)*Math.sin(p)*r,Math.cos(p)*r,Math.sin(a)*Math.sin(p)*r);vertex(out,m,q,u,v,.65f,.52f);}
    /**
     * Camera-facing square with half size 1.15 times radius.
     */
    private static void destructionMass(VertexConsumer out,Matrix4f m,Vec3 c,RenderLevelStageEvent e,double radius){Vec3 side=new Vec3(e.getCamera().getLeftVector()).scale(radius*1.15),up=new Vec3(e.getCamera().getUpVector()).scale(radius*1.15);vertex(out,m,c.subtract(side).subtract(up),0,0,1,.9f);vertex(out,m,c.subtract(side).add(up),0,1,1,.9f);vertex(out,m,c.add(side).add(up),1,1,1,.9f);vertex(out,m,c.add(side).subtract(up),1,0,1,.9f);}
    /**
     * Camera-facing quad 1.2 times taller than it is wide.
     */
    private static void defenseMass(VertexConsumer out,Matrix4f m,Vec3 c,RenderLevelStageEvent e,double radius){Vec3 side=new Vec3(e.getCamera().getLeftVector()).scale(radius),up=new Vec3(e.getCamera().getUpVector()).scale(radius*1.2);vertex(out,m,c.subtract(side).subtract(up),0,0,1,.95f);vertex(out,m,c.subtract(side).add(up),0,1,1,.95f);vertex(out,m,c.add(side).add(up),1,1,1,.95f);vertex(out,m,c.add(side).subtract(up),1,0,1,.95f);}

    /**
     * Ribbon through the history points: half-width grows from 0.025 to 0.315 and alpha from 0 to
     * 0.75 toward the newest point.
     */
    private static void trail(VertexConsumer out, Matrix4f m, List<Vec3> history, Vec3 camera, boolean purple) {
        for (int i = 1; i < history.size(); i++) {
            Vec3 a = history.get(i - 1).subtract(camera), b = history.get(i).subtract(camera), dir = b.subtract(a);
            if (dir.lengthSqr() < .00001) continue;
            // Crossing the segment with the direction from its midpoint back to the camera gives a
            // side vector facing the viewer. Segments aimed at the camera give a near-zero vector
            // and are skipped.
            Vec3 edge = dir.cross(a.add(b).scale(-.5)).normalize(); if (edge.lengthSqr() < .01) continue;
            // With nine points, segment 1 spans 0 to 0.125 along the ribbon.
            float start = (i - 1f) / (history.size()-1), end = (float) i / (history.size()-1);
            Vec3 wa = edge.scale(.025 + .29 * start), wb = edge.scale(.025 + .29 * end);
            vertex(out,m,a.subtract(wa),0,0,start*.75f,purple?.8f:.25f); vertex(out,m,a.add(wa),0,1,start*.75f,purple?.8f:.25f); vertex(out,m,b.add(wb),1,1,end*.75f,purple?.8f:.25f); vertex(out,m,b.subtract(wb),1,0,end*.75f,purple?.8f:.25f);
        }
    }

    /**
     * Red carries the effect's tint value, green and blue stay 1, and alpha carries the fade.
     */
    private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p, float u, float v, float a, float tint) { out.addVertex(m, (float)p.x,(float)p.y,(float)p.z).setUv(u,v).setColor(tint,1,1,a); }
}
