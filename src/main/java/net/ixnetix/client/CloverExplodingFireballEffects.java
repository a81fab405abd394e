/*
 * Keeps a client-side table of exploding-fireball effects keyed by UUID. update() fills it from
 * payloads; every other tick it becomes ground particles, and after the level renders it becomes
 * camera-facing sprites plus mesh balls. A payload's phase is a base phase from 0 to 7, shifted by
 * 8, 12 or 18 for three variants, so render maps it back to the base before choosing how to draw.
 * Each entry keeps its previous position and a short trail for the wake. Entries expire after 24
 * ticks without a payload, or 36 in impact, and are wiped on a level change or logout. drawCannon
 * offers the same sprite and mesh helpers for drawing a single ball.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverExplodingFireballPayload;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverExplodingFireballEffects {
    /**
     * One wake point: where the fireball was, the game tick it was recorded and a per-point seed
     * that varies the sprite.
     */
    private record Trail(Vec3 at, double time, int seed) {}
    /**
     * A queued quad: its center relative to the camera, the two half-axes it spans (scaled by
     * size), the shader mode and seed packed into vertex color, and its opacity.
     */
    private record Sprite(Vec3 center, Vec3 right, Vec3 up, double size, int mode, int seed, double alpha) {}
    /**
     * Per-fireball state: p is the latest payload, time is the game tick it arrived and previous
     * is the position before it.
     */
    private static class Effect {
        /**
         * reappeared starts at -100 so the five-tick entry flash stays off until a phase 6 payload
         * sets it.
         */
        CloverExplodingFireballPayload p; long time; long reappeared=-100; Vec3 entry;
        Vec3 previous;
        final int seed; final List<Trail> tail = new ArrayList<>();
        /**
         * The seed keeps only the low 8 bits of the id hash, so it fits the green color channel
         * written in emitSprite.
         */
        Effect(CloverExplodingFireballPayload p, long t) { this.p=p; time=t; previous=p.position(); seed=p.id().hashCode()&255; }
    }
    /**
     * Keyed by payload id; emptied whenever level stops matching the client's current level.
     */
    private static final Map<UUID, Effect> EFFECTS = new HashMap<>();
    /**
     * The level the table belongs to; comparing it with Minecraft's current level detects a level
     * change and wipes stale entries.
     */
    private static ClientLevel level;

    /**
     * Impact and flight are base phases 2 and 1 in each of the four variants (offsets 0, 8, 12 and
     * 18).
     */
    private static boolean impact(int phase) { return phase == 2 || phase == 10 || phase == 14 || phase == 20; }
    private static boolean flight(int phase) { return phase == 1 || phase == 9 || phase == 13 || phase == 19; }

    public static void update(CloverExplodingFireballPayload p) {
        ClientLevel l = Minecraft.getInstance().level;
        if (l == null) return;
        if (l != level) { EFFECTS.clear(); level = l; }
        // A negative phase removes the effect immediately.
        if (p.phase() < 0) { EFFECTS.remove(p.id()); return; }
        long now = l.getGameTime();
        // Computed before the entry takes the new payload, so impact particles spawn once, on
        // entering an impact phase, and not for every repeated impact payload.
        boolean newImpact = impact(p.phase()) && (!EFFECTS.containsKey(p.id()) || !impact(EFFECTS.get(p.id()).p.phase()));
        Effect e = EFFECTS.computeIfAbsent(p.id(), id -> new Effect(p, now));
        // previous is the position from the last payload, used both for the trail and for
        // extrapolating flight in render.
        e.previous = e.p.position();
        // Vanishing (phase 5) drops the trail so no wake leads to the hidden position.
        if (p.phase() == 5) { e.tail.clear(); seenVanish = true; }
        // Returning (phase 6) restarts the trail at the new spot so the wake does not bridge the
        // jump, and records where and when the entry flash plays.
        if (p.phase() == 6) { e.tail.clear(); e.previous = p.position(); e.reappeared = now; e.entry = p.position(); seenReturn = true; }
        if (flight(p.phase()) && e.p.phase() != 5) {
            // Steps of 12 blocks or more (144 is 12 squared) add no trail point; the tail keeps at
            // most the newest 24 points.
            if (e.previous.distanceToSqr(p.position()) < 144.0) {
                e.tail.add(new Trail(e.previous, now, e.seed + p.age() * 17));
                if (e.tail.size() > 24) e.tail.remove(0);
            }
            seenFlight = true;
        }
        if (p.phase()>=12&&p.phase()<=14) seenGrandSlam=true;
        if (p.phase()>=8&&p.phase()<=10) seenMaximum=true;
        if (p.phase()==7) seenFuse=true; if (impact(p.phase())) seenImpact=true; if (p.phase()==3) seenFlames=true; if (p.phase()==4) seenReheating=true;
        // Only here does the entry take the new payload, so every check above compares against the
        // old phase.
        e.p = p; e.time = now;
        if (newImpact) CloverMagnaParticles.impact(l, p.position(), p.scale());
    }

    /**
     * Runs on even game ticks only and spawns ground particles for phases 3 and 4 under a shared
     * budget of 64 per run.
     */
    @SubscribeEvent public static void particles(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused() || mc.level != level || level.getGameTime() % 2 != 0) return;
        int budget = 64; List<Effect> fields = new ArrayList<>(EFFECTS.values());
        // Rotating the list by half the tick count lets a different effect go first each run, so
        // the budget is not always spent on the same ones.
        if (!fields.isEmpty()) Collections.rotate(fields, (int)((level.getGameTime()/2) % fields.size()));
        for (Effect e : fields) {
            int phase = e.p.phase();
            // Ground particles stop 12 ticks after the last payload, even while the entry has not
            // yet expired.
            if ((phase == 3 || phase == 4) && level.getGameTime() - e.time <= 12) {
                double distance = mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(e.p.position());
                if (distance > 4096.0) continue;
                // Nothing spawns beyond 64 blocks, only 2 particles beyond 32 blocks (1024 is 32
                // squared), and otherwise 12 for phase 4 or 8 for phase 3, cut to whatever budget
                // remains.
                int count = Math.min(budget, distance > 1024.0 ? 2 : (phase == 4 ? 12 : 8));
                CloverMagnaParticles.ground(level, mc.player, e.p.position(), e.p.scale(), phase == 4, count);
                budget -= count; if (budget <= 0) break;
            }
        }
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { EFFECTS.clear(); level = null; seenReturn=seenVanish=seenReheating=seenFlames=seenImpact=seenFlight=seenFuse=seenMaximum=seenGrandSlam=false; }

    /**
     * Hands the pass to CloverSharedInk.groups, which runs renderSharedGroup through the callback.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        // On a level change the table is emptied and nothing is drawn this frame.
        if (mc.level == null || level != mc.level) { EFFECTS.clear(); level = mc.level; return; }
        // Adding the partial tick makes now fractional, so motion stays smooth between ticks.
        double now = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // An entry is dropped 24 ticks after its last payload, or 36 while in an impact phase so
        // the explosion can finish.
        EFFECTS.values().removeIf(e -> now - e.time > (impact(e.p.phase()) ? 36 : 24));
        if (EFFECTS.isEmpty() || !CloverExplodingFireballRenderTypes.ready()) return;
        // Sprite positions are camera-relative, so only the model-view matrix is applied.
        PoseStack pose = event.getPoseStack(); pose.pushPose(); pose.mulPose(event.getModelViewMatrix());
        mc.getMainRenderTarget().bindWrite(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        List<Sprite> out = new ArrayList<>();
        List<CloverFireballMesh.Ball> balls = new ArrayList<>();
        Matrix4f m = pose.last().pose(); Vec3 c = event.getCamera().getPosition(); Quaternionf q = event.getCamera().rotation();
        // World-space camera right and up vectors make every sprite face the camera.
        Vector3f rr = new Vector3f(1, 0, 0).rotate(q), uu = new Vector3f(0, 1, 0).rotate(q);
        Vec3 r = new Vec3(rr.x, rr.y, rr.z), u = new Vec3(uu.x, uu.y, uu.z);
        List<Effect> ordered = new ArrayList<>(EFFECTS.values());
        // Farthest effects come first, so translucent sprites blend back to front.
        ordered.sort(Comparator.comparingDouble((Effect e) -> e.p.position().distanceToSqr(c)).reversed());
        for (Effect e : CloverSharedInk.selected(ordered, item -> CloverSharedInk.select(item.p.owner()))) {
            CloverExplodingFireballPayload p = e.p;
            double dd = p.position().distanceToSqr(c);
            // Effects beyond 192 blocks are skipped (36864 is 192 squared).
            if (dd > 36864.0) continue;
            boolean soul = p.phase()>=18 && p.phase()<=20;
            boolean maximum = p.phase()>=8&&p.phase()<=10, grand = p.phase()>=12&&p.phase()<=14;
            // Variants map back to base phases: 13 becomes 1 (flight) and 20 becomes 2 (impact).
            int phase = soul ? p.phase()-18 : grand ? p.phase()-12 : maximum ? p.phase()-8 : p.phase();
            double scale = p.scale(), age = p.age() + now - e.time;
            boolean ownFirstPerson = mc.player != null && p.owner().equals(mc.player.getUUID()) && mc.getCameraEntity() == mc.player && mc.options.getCameraType().isFirstPerson();
            Vec3 at = p.position().subtract(c);
            // Beyond 48 blocks (2304 is 48 squared) detail is 2, which halves the spark and ember
            // counts in the helpers.
            e.tail.removeIf(t -> now - t.time > 18); int detail = dd < 2304.0 ? 1 : 2;
            if (phase != 5 && p.volley()) drawWake(out, m, e, now, c, r, u, scale, detail, ownFirstPerson);
            if (phase == 5) {
                // For two ticks after vanishing, the ball shrinks linearly to nothing while a
                // flash grows from 1.2 to 2.2 times the radius and fades; at 1 tick the ball is
                // half size and the flash alpha is 0.2.
                double elapsed = now - e.time;
                if (elapsed < 2.0) { double blast = viewRadius(at, scale, ownFirstPerson); fire(out, balls, m, at, r, u, blast*(1.0-elapsed/2.0), false, e.seed, 1.0, p.direction());
                    quad(out,m,at,r,u,blast*(1.2+elapsed*0.5),224,e.seed,0.4*(1.0-elapsed/2.0)); continue; }
                // After that the hidden ball shows only as a faint quad at 0.25 alpha. It appears
                // only when the skill check passes and the player is within a sense range built
                // from stat 8, a 10 percent per head() reinforcement bonus and the zone
                // multiplier.
                if (mc.player!=null && CloverSkillClientState.active(6)) {
                    CloverReinforcementClientState.ReinforcementConfig manaBoon=CloverReinforcementClientState.ownConfig();
                    double manaRange=CloverProgressionData.manaSenseRangeFromStat(CloverProgressionClientState.statValue(8))*(manaBoon.active()?1.0+manaBoon.head()*0.1:1.0)*CloverManaZoneClientState.perceptionMultiplier();
                    if (mc.player.position().distanceToSqr(p.position())<=manaRange*manaRange) quad(out,m,at,r,u,scale*0.7,255,e.seed,0.25);
                } continue; }
            // For five ticks after a return, an entry flash grows from 0.6 of scale by 0.45 per
            // tick while fading from 0.7 alpha to zero.
            if (e.entry != null && now - e.reappeared < 5) { Vec3 ep=e.entry.subtract(c); quad(out,m,ep,r,u,scale*(0.6+(now-e.reappeared)*0.45),255,e.seed,(1.0-(now-e.reappeared)/5.0)*0.7); }
            if (phase == 7) {
                scale = viewRadius(at, scale, ownFirstPerson);
                // t is the fraction of the fuse burned; the pulse speed rises from 0.25 to 0.9
                // radians per tick as t approaches 1.
                double t=Math.clamp(age/Math.max(1,p.fuseTicks()),0,1); double pulse=0.5+0.5*Math.sin(age*(0.25+t*0.65));
                fire(out,balls,m,at,r,u,scale*(0.85+0.09*pulse),false,e.seed,1.0,p.direction()); quad(out,m,at,r,u,scale*(1.2+0.18*pulse),255,e.seed,0.35+0.55*pulse);
                // Twelve dots ring the ball and go out from the highest index down: at t = 0.5
                // only indices 0 to 6 satisfy i/12 <= 0.5, so 7 remain.
                for(int i=0;i<12;i++) if(!(i/12.0>1-t)) { double a=i*Math.PI/6+age*0.035; quad(out,m,at.add(r.scale(Math.cos(a)*scale*1.1)).add(u.scale(Math.sin(a)*scale*1.1)),r,u,scale*0.055,200,e.seed,1.0); }
                continue;
            }
            // Ground-fire phases draw no sprites here; the tick handler spawns their particles.
            if (phase == 3 || phase == 4) continue;
            if (phase == 2) { drawExplosion(out,m,at,r,u,scale,now-e.time,maximum,e.seed,detail); continue; }
            Vec3 velocity = p.position().subtract(e.previous);
            // During flight the ball is pushed forward along its last step for up to one tick
            // after the payload; steps of 12 blocks or more are not extrapolated.
            if (phase == 1 && velocity.lengthSqr() < 144.0) at = at.add(velocity.scale(Math.min(1.0, now - e.time)));
            // While charging (phase 0), charge runs from 0.08 to 1 over 8 ticks (20 for maximum)
            // and the radius follows its square root; at age 1 a normal ball has charge 0.25 and
            // radius 0.49 times scale.
            double charge = phase == 0 ? Math.clamp((age+1)/(maximum?20.0:8.0),0.08,1.0) : 1.0; double prime=0.98*scale*Math.sqrt(charge);
            // In own first person, the maximum ball may fill more of the view: 0.26 of its
            // distance instead of 0.14.
            prime=viewRadius(at,prime,ownFirstPerson,maximum?0.26:0.14);
            // Charging sparks spiral inward along golden-angle spokes and fade; they are skipped
            // for soul, and in own first person unless maximum.
            if (phase == 0 && !soul && (!ownFirstPerson || maximum)) for(int i=0;i<8/detail;i++) { double a=i*2.399+age*0.19,ring=prime*(1.6-charge*0.4),tt=(age*0.13+i*0.17)%1.0;
                Vec3 orbit=r.scale(Math.cos(a)*ring*(1-tt*0.45)).add(u.scale(Math.sin(a)*ring*(1-tt*0.45)));
                quad(out,m,at.add(orbit),r,u,maximum?prime*0.04:0.025*scale,200,e.seed,0.9*(1-tt)); }
            // Soul balls get only the mesh, with no halo sprite.
            if (soul) balls.add(new CloverFireballMesh.Ball(at, p.direction(), prime, e.seed, false, false));
            else fire(out, balls, m, at, r, u, prime, maximum, e.seed, 1.0, p.direction());
        }
        // All sprites are collected first and drawn in one batch after the mesh balls.
        drawFirePasses(out, balls, pose.last(), buffers, now);
        pose.popPose();
    }

    /**
     * Draws one ball with this effect's look plus one extra. With impact set, the extra is a bloom
     * and an explosion; with a wakeStart, a two-layer streak toward it; otherwise, eight short
     * spokes. Its own lists are flushed at the end, so each call draws immediately.
     */
    static void drawCannon(
            PoseStack.Pose pose,
            MultiBufferSource.BufferSource buffers,
            double now,
            CloverFireballMesh.Ball ball,
            Vec3 wakeStart,
            Vec3 right,
            Vec3 up,
            double age,
            boolean impact,
            int impactTicks,
            double blastScale
    ) {
        List<Sprite> sprites = new ArrayList<>();
        List<CloverFireballMesh.Ball> bodies = new ArrayList<>(1);
        Vec3 at = ball.center();
        int seed = ball.seed();
        double radius = ball.radius();
        Matrix4f m = pose.pose();
        // Balls under 0.005 radius get no body or halo.
        if (radius >= 0.005) fire(sprites,bodies,m,at,right,up,radius,false,seed,1,ball.direction());
        if (impact) {
            // Impact progress starts at age 22 and runs over impactTicks. Bloom eases out
            // cubically, while fade reaches full at t of about 0.045 and then falls as 1 minus t
            // squared.
            double t = Math.clamp((age-22.0)/impactTicks,0.0,1.0);
            double bloom=1.0-Math.pow(1.0-t,3.0), fade=Math.min(1.0,t*22.0)*(1.0-t*t);
            // Using world X and Z as the quad axes lays this bloom flat and horizontal instead of
            // facing the camera.
            quad(sprites,m,at,new Vec3(1,0,0),new Vec3(0,0,1),(0.65+bloom*4.25)*blastScale,84,seed,fade);
            drawExplosion(sprites,m,at,right,up,1.28*blastScale,t*32.0,false,seed,1);
        } else if (wakeStart != null) {
            // The quads get size 1, so their length comes from direction: the outer layer reaches
            // 0.55 of the gap on each side of the midpoint, the inner one 0.60.
            Vec3 direction = at.subtract(wakeStart);
            // across is perpendicular to the travel direction and to the center's position vector;
            // near-parallel cases fall back to up.
            Vec3 across = direction.cross(at).normalize();
            if (across.lengthSqr() < 0.01) across = up;
            Vec3 middle = at.lerp(wakeStart,0.5);
            quad(sprites,m,middle,direction.scale(0.55),across.scale(radius*0.62),1,110,seed,0.9);
            quad(sprites,m,middle,direction.scale(0.60),across.scale(radius*0.25),1,96,seed,0.85);
        } else {
            Vec3 axis = ball.direction();
            // side and vertical complete a frame around the ball's axis; X replaces Y as the
            // helper when the axis is near vertical, so the cross product stays nonzero.
            Vec3 side = axis.cross(Math.abs(axis.y)>0.95?new Vec3(1,0,0):new Vec3(0,1,0)).normalize(), vertical=side.cross(axis);
            for (int i=0;i<8;i++) {
                // Spokes start 0.53 ticks apart and each lives 10 ticks. Each moves from one block
                // outside the radius and 0.4 behind down to the surface while lengthening, with
                // opacity peaking mid-life.
                double t=Math.clamp((age-i*0.53)/10.0,0,1); if(t<=0||t>=1) continue;
                double a=seed+i*2.39996+t*1.05; Vec3 spoke=side.scale(Math.cos(a)).add(vertical.scale(Math.sin(a)));
                Vec3 tip=at.add(spoke.scale(radius+(1-t))).subtract(axis.scale(0.4*(1-t))), width=spoke.cross(tip).normalize();
                quad(sprites,m,tip,spoke.scale(0.2+0.35*t),width.scale(0.09),1,i%2==0?110:96,seed+i,Math.sin(Math.PI*t));
            }
        }
        drawFirePasses(sprites,bodies,pose,buffers,now);
    }

    /**
     * Mesh bodies render first. The Clock uniform is then set to game time in seconds, wrapping
     * every 24000 ticks, and the sprites go through the beam type, ended explicitly so they draw
     * at this point.
     */
    private static void drawFirePasses(List<Sprite> sprites,List<CloverFireballMesh.Ball> bodies,PoseStack.Pose pose,MultiBufferSource.BufferSource buffers,double now) {
        CloverFireballMesh.render(bodies,pose,buffers,now);
        CloverExplodingFireballRenderTypes.shader().safeGetUniform("Clock").set((float)(now % 24000.0)/20.0f);
        RenderType type = CloverExplodingFireballRenderTypes.beam();
        VertexConsumer vertices = buffers.getBuffer(type);
        for (Sprite s : sprites) emitSprite(vertices,pose.pose(),s);
        buffers.endBatch(type);
    }

    private static void fire(List<Sprite> out, List<CloverFireballMesh.Ball> balls, Matrix4f m, Vec3 at, Vec3 r, Vec3 u, double radius, boolean maximum, int seed, double alpha, Vec3 direction) {
        // Tiny radii add nothing; otherwise the body goes to the mesh list and a faint halo 1.45
        // times its size goes to the sprites.
        if (radius < 0.001) return;
        balls.add(new CloverFireballMesh.Ball(at, direction, radius, seed, maximum));
        quad(out,m,at,r,u,radius*1.45,224,seed,0.20*alpha);
    }

    private static double viewRadius(Vec3 at, double radius, boolean ownFirstPerson) {
        return viewRadius(at, radius, ownFirstPerson, 0.14);
    }

    // In own first person, softly caps the radius to a fraction of the distance from the camera.
    private static double viewRadius(Vec3 at, double radius, boolean ownFirstPerson, double limit) {
        if (!ownFirstPerson || radius <= 0.0) return radius;
        double visualLimit = Math.max(0.001,at.length()*limit), ratio = radius / visualLimit;
        // Dividing by the fourth root of 1 + ratio^4 keeps small radii nearly unchanged and lets
        // large ones approach the limit: at 10 blocks with limit 0.14 the cap is 1.4, and a radius
        // of 1.4 becomes about 1.18.
        return radius / Math.pow(1.0 + ratio * ratio * ratio * ratio, 0.25);
    }

    private static void drawWake(List<Sprite> out, Matrix4f m, Effect e, double now, Vec3 c, Vec3 r, Vec3 u, double scale, int detail, boolean ownFirstPerson) {
        for (int i=0;i<e.tail.size();i++) {
            // Each trail point draws a stretched quad to the next point, and the newest point
            // draws one to the current position.
            Trail t=e.tail.get(i), next=i+1<e.tail.size()?e.tail.get(i+1):null; Vec3 a=t.at.subtract(c), b=(next==null?e.p.position():next.at).subtract(c);
            Vec3 direction=b.subtract(a); double length=direction.length(); if(length<0.001 || length>12) continue;
            // Segments fade linearly over 10 ticks.
            double t0=Math.max(0, 1.0-(now-t.time)/10.0); if(t0<=0) continue; Vec3 at=a.lerp(b,0.5), f=direction.normalize();
            // In own first person, segments within 0.8 blocks of the camera vanish and reach full
            // strength at 4.8 blocks.
            double nearGate=ownFirstPerson?Math.clamp((at.length()-0.8)/4.0,0,1):1;
            Vec3 side=f.cross(at.normalize()).normalize(); if(side.lengthSqr()<0.01) side=u;
            // Width shrinks with age and, in own first person, is capped at 0.018 of the distance.
            double headW=Math.sqrt(scale)*0.32, bodyW=headW*t0; if(ownFirstPerson)bodyW=Math.min(bodyW,at.length()*0.018);
            quad(out,m,at,f.scale(length*0.65),side.scale(bodyW),1,210,t.seed,0.65*t0*nearGate);
        }
        // Embers use every second trail point, or every fourth at detail 2, and skip points under
        // one tick old. They drift up and sideways and fade over 18 ticks, the same age at which
        // render drops trail points.
        for (int i=0;i<e.tail.size();i+=detail*2) {
            Trail t=e.tail.get(i); double age=now-t.time; if(age<1.0) continue;
            double fade=Math.max(0, 1.0-age/18.0); double angle=t.seed*2.399;
            Vec3 drift=new Vec3(Math.cos(angle)*age*0.015, age*0.035, Math.sin(angle)*age*0.015);
            Vec3 at=t.at.add(drift).subtract(c);
            if(ownFirstPerson){ double dist=at.length(); fade*=Math.clamp((dist-0.3)/2.0,0,1);}
            at=at.add(r.scale(Math.sin(angle)*age*0.04*scale)).add(0, age*0.025, 0);
            quad(out,m,at,r,u,scale*0.035*fade,200,t.seed,fade);
        }
    }

    private static void drawExplosion(List<Sprite> out, Matrix4f m, Vec3 at, Vec3 r, Vec3 u, double scale, double age, boolean maximum, int seed,int detail) {
        // The spark radius approaches scale exponentially (about 59 percent at age 5) while
        // everything fades out over 34 ticks.
        double fade = Math.clamp(1.0-age/34.0, 0, 1), radius=scale*(1.0-Math.exp(-age*0.18));
        // There are 6 sparks at detail 1 and 3 at detail 2; their alpha also ramps in over the
        // first 5 ticks.
        for(int i=0;i<6/detail;i++){double a=i*2.399+seed, distance=radius*(0.7+i*0.16); Vec3 spark=r.scale(Math.cos(a)*distance).add(u.scale(Math.sin(a)*distance+age*0.045*scale));
            quad(out,m,at.add(spark),r,u,scale*(0.55+age*0.045),128,seed+i*31,fade*0.6*Math.min(1,age/5));}
    }

    /**
     * Only records the sprite; its vertices are written later by emitSprite.
     */
    private static void quad(List<Sprite> out, Matrix4f m, Vec3 c, Vec3 r, Vec3 u, double size, int mode, int seed, double alpha) {
        out.add(new Sprite(c,r,u,size,mode,seed,alpha));
    }

    private static void emitSprite(VertexConsumer b, Matrix4f m, Sprite s) {
        // Corners run (-1,-1), (1,-1), (1,1), (-1,1), going around the quad, and UV maps them to
        // 0..1.
        for(int k=0;k<4;k++){double ax=k==1||k==2?1:-1, ay=k>=2?1:-1; Vec3 p=s.center.add(s.right.scale(ax*s.size)).add(s.up.scale(ay*s.size));
            // The red channel carries the mode and green the seed's low byte for the beam shader;
            // alpha is clamped to 0..1 before scaling to 255.
            b.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setUv((float)(ax*0.5+0.5),(float)(ay*0.5+0.5)).setColor(s.mode,s.seed&255,255,(int)(Math.clamp(s.alpha,0,1)*255));}
    }

    /**
     * Set by update as matching phases arrive and cleared only on logout.
     */
    public static boolean seenGrandSlam, seenMaximum, seenFuse, seenFlight, seenImpact, seenFlames, seenReheating, seenVanish, seenReturn;
}
