/*
 * Keeps client-side state for lightning arrows received as network payloads and draws them every
 * frame. handle records the latest segment for each arrow id as its head and also adds moving
 * segments to a trail list, while state 2 removes the head. tick expires heads after 8 game ticks
 * and trails after 6, and clears both while no level is loaded. render draws fading trail bolts
 * first, then each head as crossed arrowhead quads plus a zigzag bolt shaft, all into one render
 * type batch that is flushed at the end.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverThunderArrowPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverThunderArrowEffects {
    /**
     * One arrow step from `from` to `to`, stamped with the client game time it arrived; that stamp
     * drives expiry, trail fade and head interpolation.
     */
    private record Segment(UUID id, Vec3 from, Vec3 to, long tick) {}
    /**
     * One segment per arrow id; each new payload replaces the previous one.
     */
    private static final Map<UUID, Segment> HEADS = new HashMap<>();
    /**
     * Every moving segment stays here until it expires, so a fast arrow leaves several overlapping
     * trail pieces.
     */
    private static final List<Segment> TRAILS = new ArrayList<>();

    public static void handle(CloverThunderArrowPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // The timestamp needs level time, so payloads arriving with no level are dropped.
        if (mc.level == null) return;
        // State 2 ends the arrow's head
        if (p.state() == 2) {
            HEADS.remove(p.id());
            return;
        }
        Segment s = new Segment(p.id(), p.from(), p.to(), mc.level.getGameTime());
        HEADS.put(p.id(), s);
        // The squared threshold 0.01 means 0.1 blocks: a near-stationary update refreshes the head
        // but leaves no trail.
        if (p.from().distanceToSqr(p.to()) > 0.01) TRAILS.add(s);
    }

    public static int activeHeads() { return HEADS.size(); }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level, nothing can age, so all state is discarded rather than carried into the
        // next level.
        if (level == null) {
            HEADS.clear();
            TRAILS.clear();
            return;
        }
        long now = level.getGameTime();
        // Strictly greater than: a segment stamped at tick 100 still exists at 108 and is removed
        // at 109, two ticks after a trail with the same stamp.
        HEADS.values().removeIf(s -> now - s.tick > 8);
        TRAILS.removeIf(s -> now - s.tick > 6);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        CloverSharedInk.groups(() -> renderSharedGroup(e));
    }

    private static void renderSharedGroup(RenderLevelStageEvent e) {
        // The event fires once per stage; drawing only at AFTER_LEVEL keeps the effects from being
        // emitted several times per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || (HEADS.isEmpty() && TRAILS.isEmpty())) return;
        // Fractional game time lets fade and head travel move smoothly between ticks.
        float time = mc.level.getGameTime() + e.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = e.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = CloverLightningRenderTypes.thunderGodGloves();
        var vertices = buffers.getBuffer(type);
        PoseStack pose = e.getPoseStack();
        mc.getMainRenderTarget().bindWrite(false);
        pose.pushPose();
        // Vertices below are camera-relative (every position has the camera subtracted), so only
        // the view rotation is applied here.
        pose.mulPose(e.getModelViewMatrix());
        var matrix = pose.last().pose();

        for (Segment s : CloverSharedInk.selected(TRAILS, item -> CloverSharedInk.select(item.id()))) {
            // Linear fade over 6 ticks, clamped at 0 because a frame can render before tick prunes
            // the segment; 3 ticks old gives 0.5, so width 0.030 and alpha 90.
            float fade = Math.max(0.0F, 1.0F - (time - s.tick) / 6.0F);
            // Seeding from id hash plus stamp keeps each trail bolt's shape fixed across frames.
            CloverLightningEffects.renderBranchingBolt(vertices, matrix, s.from.subtract(camera), s.to.subtract(camera),
                RandomSource.create(s.id.hashCode() + s.tick), 0.060F * fade, (int) (180 * fade));
        }

        for (Segment s : CloverSharedInk.selected(HEADS.values(), item -> CloverSharedInk.select(item.id()))) {
            Vec3 dir = s.to.subtract(s.from).normalize();
            // A zero-length segment cannot give a direction, so it draws nothing.
            if (dir.lengthSqr() < 0.1) continue;
            // The tip slides from `from` to `to` during the first tick after arrival, then rests
            // at `to`.
            double partial = Math.clamp(time - s.tick, 0.0F, 1.0F);
            Vec3 tip = s.from.lerp(s.to, partial).subtract(camera);
            Vec3 side = dir.cross(new Vec3(0.0, 1.0, 0.0));
            // When the flight is nearly vertical, the cross with world up shrinks below 0.1 long,
            // so the X axis is used instead.
            if (side.lengthSqr() < 0.01) side = dir.cross(new Vec3(1.0, 0.0, 0.0));
            side = side.normalize();
            // side and up are perpendicular planes through the flight line, so the crossed
            // arrowhead quads read from any viewing angle.
            Vec3 up = side.cross(dir).normalize();
            if (CloverFutureSight.active()) {
                // The predicted point is computed from `to` and the last step's displacement; it
                // gets a dimmer head and a bolt seeded by id alone.
                Vec3 predicted = CloverFutureSight.predictPath(s.to, s.to.subtract(s.from)).subtract(camera);
                head(vertices, matrix, predicted, dir, side, 0.65, 0.36, 75);
                head(vertices, matrix, predicted, dir, up, 0.65, 0.36, 75);
                CloverLightningEffects.renderBranchingBolt(vertices, matrix, predicted.subtract(dir.scale(0.30)),
                    predicted.subtract(dir.scale(2.70)), RandomSource.create(s.id.hashCode()), 0.100F, 65);
            }
            // A larger faint arrowhead (alpha 110) sits behind a smaller opaque one (alpha 255) to
            // give a halo.
            head(vertices, matrix, tip, dir, side, 0.75, 0.43, 110);
            head(vertices, matrix, tip, dir, up, 0.75, 0.43, 110);
            head(vertices, matrix, tip, dir, side, 0.65, 0.36, 255);
            head(vertices, matrix, tip, dir, up, 0.65, 0.36, 255);
            // Five points from 0.30 to 2.70 behind the tip, alternating 0.23 to each side, form
            // the zigzag shaft.
            Vec3[] shaft = {
                tip.subtract(dir.scale(0.30)),
                tip.subtract(dir.scale(1.25)).add(side.scale(0.23)),
                tip.subtract(dir.scale(1.55)).subtract(side.scale(0.23)),
                tip.subtract(dir.scale(2.30)).add(side.scale(0.23)),
                tip.subtract(dir.scale(2.70))
            };
            for (int i = 1; i < shaft.length; i++) {
                // The seed changes whenever time*3 crosses an integer (for example 100.4 gives
                // 301), so the shaft re-jitters three times per tick.
                RandomSource random = RandomSource.create(
                    (long) (s.id.hashCode() + i) + (long) (time * 3.0F));
                CloverLightningEffects.renderBranchingBolt(vertices, matrix, shaft[i - 1], shaft[i],
                    random, 0.140F, 255);
            }
        }
        pose.popPose();
        // Only this render type's buffer is flushed, after the pose is restored.
        buffers.endBatch(type);
    }

    /**
     * Builds two quads whose last vertex repeats the tip, each forming a barb: tip, outer corner,
     * and a notch at 82% of the length that sweeps the barbs back.
     */
    private static void head(VertexConsumer v,
                             Matrix4f m, Vec3 tip, Vec3 dir, Vec3 side,
                             double length, double width, int alpha) {
        Vec3 left = tip.subtract(dir.scale(length)).add(side.scale(width));
        Vec3 right = tip.subtract(dir.scale(length)).subtract(side.scale(width));
        Vec3 notch = tip.subtract(dir.scale(length * 0.82));
        vertex(v,m,tip,2,0,alpha); vertex(v,m,left,2,1,alpha); vertex(v,m,notch,3,1,alpha); vertex(v,m,tip,3,0,alpha);
        vertex(v,m,tip,2,0,alpha); vertex(v,m,notch,2,1,alpha); vertex(v,m,right,3,1,alpha); vertex(v,m,tip,3,0,alpha);
    }
    private static void vertex(VertexConsumer v,
                               Matrix4f m, Vec3 p, float u, float w, int alpha) {
        // Every arrow vertex has the same pale blue colour; only alpha varies per call.
        v.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setColor(200,248,255,alpha).setUv(6.5F,0.5F);
    }
    private CloverThunderArrowEffects(){}
}
