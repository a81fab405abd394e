/*
 * Draws short-lived claw-swipe effects on the client from network payloads. update stores the
 * latest payload for each flight id with the game tick it arrived on. render runs for every level
 * render stage but only draws at AFTER_LEVEL, inside CloverSharedInk.groups. Both methods share
 * the frames map and the level it belongs to, and a level change seen by either one, or a logout,
 * empties it. A frame lives one tick past its arrival, so a flight vanishes unless new payloads
 * keep arriving.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.UUID;

import net.ixnetix.network.BearClawFlightPayload;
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
public final class BearClawFlightRenderer {
    /**
     * Holds the latest frame per flight id; a newer payload with the same id replaces the older
     * one.
     */
    private static final HashMap<UUID, Frame> frames = new HashMap<>();
    /**
     * Level the stored frames came from, compared by identity to notice a world switch.
     */
    private static ClientLevel world;

    public static void update(BearClawFlightPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        // Frames from another level would draw at stale coordinates, so a level switch discards
        // them before the new frame is stored.
        if (world != level) {
            frames.clear();
            world = level;
        }
        if (level != null)
            frames.put(payload.id(), new Frame(payload, level.getGameTime()));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        frames.clear();
        world = null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || frames.isEmpty())
            return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != world || world == null) {
            frames.clear();
            world = null;
            return;
        }
        // A frame received at tick 100 is drawn at ticks 100 and 101 and removed at tick 102.
        long tick = world.getGameTime();
        // Drop flights that were not refreshed during the last tick
        frames.values().removeIf(frame -> tick - frame.tick > 1);
        if (frames.isEmpty())
            return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.mulPose(event.getModelViewMatrix());
        MultiBufferSource.BufferSource buffer = minecraft.renderBuffers().bufferSource();
        RenderType line = CloverBeastRenderTypes.thunderGodGloves();
        VertexConsumer consumer = buffer.getBuffer(line);
        for (Frame entry : CloverSharedInk.selected(frames.values(),
                frame -> CloverSharedInk.select(frame.flight.id()))) {
            BearClawFlightPayload data = entry.flight;
            // A frame from the current tick slides from start toward end with the partial tick,
            // while a frame one tick old is held at its end point. Subtracting the camera position
            // is needed because the pose only carries the view matrix.
            double amount = tick == entry.tick ? partialTick : 1.0;
            Vec3 begin = data.start().lerp(data.end(), amount).subtract(event.getCamera().getPosition());
            Vec3 forward = data.heading();
            // Crossing the heading with a nearly parallel axis would give an almost zero side
            // vector, so a near-vertical heading uses X as the helper axis instead of Y.
            Vec3 axis = Math.abs(forward.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            Vec3 side = forward.cross(axis).normalize();
            Vec3 up = side.cross(forward);
            // Three curved claw strips, each built from ten quads
            for (int palm = -1; palm <= 1; palm++) {
                // Each segment emits both edges at t1 and then both at t2, forming one quad from
                // i/10 to (i+1)/10.
                for (int i = 0; i < 10; i++) {
                    double t1 = i / 10D;
                    double t2 = (i + 1) / 10D;
                    vertex(consumer, pose.last().pose(), begin, forward, side, up, palm, t1, -1);
                    vertex(consumer, pose.last().pose(), begin, forward, side, up, palm, t1, 1);
                    vertex(consumer, pose.last().pose(), begin, forward, side, up, palm, t2, 1);
                    vertex(consumer, pose.last().pose(), begin, forward, side, up, palm, t2, -1);
                }
            }
        }
        buffer.endBatch(line);
        pose.popPose();
    }

    /**
     * arc = sin(pi t) is 0 at both tips and 1 in the middle, so the two edges are 0.28 apart at t
     * = 0.5 and meet at the ends, giving a pointed strip. At palm 0, t 0.5, edge 1 the offsets are
     * side 0.32, up 0 and forward 0.325. Palm spreads the strips 0.35 apart sideways and shortens
     * the outer strips' vertical sweep from 1.65 to 1.5.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 begin, Vec3 forward, Vec3 side, Vec3 up,
                               int palm, double t, int edge) {
        double arc = Math.sin(Math.PI * t);
        Vec3 point = begin
                .add(side.scale(palm * 0.35 + (t - 0.5) * 0.62 + arc * 0.18 + edge * 0.14 * arc))
                .add(up.scale((t - 0.5) * (1.65 - 0.15 * Math.abs(palm)) + palm * 0.08))
                .add(forward.scale(arc * 0.45 - t * 0.25));
        // U runs from 12 to 13 along the strip, V is 0 on one edge and 1 on the other, and alpha
        // is 230 of 255.
        consumer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setUv(12f + (float) t, (edge + 1) * 0.5f)
                .setColor(255, 255, 255, 230);
    }

    private record Frame(BearClawFlightPayload flight, long tick) {}
}
