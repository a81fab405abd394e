/*
 * Client-side visuals for the Hushed Dance: twisting ribbons around each dancing player and short
 * fading ribbon trails along dodge paths. update() applies server payloads to the shared ACTIVE
 * and TRAILS state; render() prunes what has expired, then builds quads through ribbon() with the
 * additive type from CloverHushedDanceRenderTypes. Everything is cleared on logout or when the
 * level object changes.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverHushedDancePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverHushedDanceEffects {
    private static ClientLevel level;
    /**
     * Dancer UUID to the game time its effect ends.
     */
    private static final Map<UUID, Long> ACTIVE = new HashMap<>();
    private static final List<Trail> TRAILS = new ArrayList<>();

    private CloverHushedDanceEffects() {
    }

    public static void update(CloverHushedDancePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        // Clears the old world's effects before applying a payload for a new level.
        if (level != minecraft.level) {
            clear();
            level = minecraft.level;
        }
        long now = level.getGameTime();
        // Inactive stops the dancer; an active dodge only adds a trail; an active non-dodge sets
        // or replaces the end time, now plus duration.
        if (!payload.active()) {
            ACTIVE.remove(payload.owner());
        } else if (payload.dodge()) {
            TRAILS.add(new Trail(new Vec3(payload.x(), payload.y(),
                    payload.z()), new Vec3(payload.ex(), payload.ey(),
                    payload.ez()), now));
        } else {
            ACTIVE.put(payload.owner(), now + payload.duration());
        }
    }

    private static void clear() {
        ACTIVE.clear();
        TRAILS.clear();
        level = null;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Also resets on a level mismatch, skipping drawing for that frame.
        if (minecraft.level == null || minecraft.level != level) {
            clear();
            level = minecraft.level;
            return;
        }
        double now = level.getGameTime()
                + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Checked against fractional time: an end time of 500 is removed at 500.4.
        ACTIVE.values().removeIf(until -> until < now);
        // Trails live 14 ticks, matching the fade below.
        TRAILS.removeIf(trail -> now - trail.start > 14);
        // Nothing is drawn until the custom shader has loaded.
        if ((ACTIVE.isEmpty() && TRAILS.isEmpty()) || !CloverHushedDanceRenderTypes.ready()) {
            return;
        }
        PoseStack stack = event.getPoseStack();
        stack.pushPose();
        stack.mulPose(event.getModelViewMatrix());
        minecraft.getMainRenderTarget().bindWrite(false);
        MultiBufferSource.BufferSource buffer = minecraft.renderBuffers()
                .bufferSource();
        RenderType type = CloverHushedDanceRenderTypes.beam();
        VertexConsumer out = buffer.getBuffer(type);
        CloverHushedDanceRenderTypes.shader().safeGetUniform("Clock")
                .set((float) (now % 24000) / 20.0f);
        Vec3 camera = event.getCamera().getPosition();
        // Dancers not loaded on this client are skipped but kept until their end time.
        for (UUID owner : ACTIVE.keySet()) {
            Player dancer = level.getPlayerByUUID(owner);
            if (dancer == null) {
                continue;
            }
            Vec3 center = dancer.getPosition(
                    event.getPartialTick().getGameTimeDeltaPartialTick(false))
                    .subtract(camera);
            // Three strands 120 degrees apart, each 33 points sweeping 270 degrees while rising
            // 0.65, stacked 0.25 apart, spinning 0.11 rad per tick, radius bulging from 0.65 to
            // 0.8 at mid-length.
            for (int strand = 0; strand < 3; strand++) {
                Vec3[] knot = new Vec3[33];
                for (int i = 0; i <= 32; i++) {
                    double t = i / 32.0;
                    double angle = t * Math.PI * 1.5 + now * 0.11
                            + strand * Math.PI * 2 / 3;
                    double radius = 0.65 + 0.15 * Math.sin(t * Math.PI);
                    knot[i] = center.add(Math.cos(angle) * radius,
                            0.12 + t * 0.65 + strand * 0.25,
                            Math.sin(angle) * radius);
                }
                ribbon(out, stack.last().pose(), knot, 0.10, 0.48f);
            }
        }
        for (Trail trail : TRAILS) {
            // Linear fade over 14 ticks: 7 ticks in, alpha scales by 0.5.
            float fade = (float) Math.max(0, 1 - (now - trail.start) / 14.0);
            Vec3 direction = trail.to.subtract(trail.from).normalize();
            // Horizontal perpendicular to the dodge direction, used for side-to-side weaving.
            Vec3 side = new Vec3(-direction.z, 0, direction.x);
            // Five strands stacked 0.22 apart, arching 0.6 higher mid-path and weaving 0.2 to each
            // side, each out of phase by 1.3 rad.
            for (int strand = 0; strand < 5; strand++) {
                Vec3[] ribbon = new Vec3[33];
                for (int i = 0; i <= 32; i++) {
                    double t = i / 32.0;
                    double angle = t * 7 - strand * 1.3;
                    ribbon[i] = trail.from.lerp(trail.to, t).subtract(camera)
                            .add(0, 0.18 + strand * 0.22
                                    + Math.sin(t * Math.PI) * 0.6, 0)
                            .add(side.scale(Math.sin(angle) * 0.2));
                }
                ribbon(out, stack.last().pose(), ribbon, 0.16, 0.90f * fade);
            }
        }
        buffer.endBatch(type);
        stack.popPose();
    }

    /**
     * One quad per path segment. Points are camera-relative, so -path[i] points at the camera;
     * crossing it with the segment direction gives a sideways offset that keeps the ribbon facing
     * the viewer. U runs 0 to 1 along the path, V 0 to 1 across it.
     */
    private static void ribbon(VertexConsumer out, Matrix4f pose, Vec3[] path,
            double width, float alpha) {
        for (int i = 0; i < path.length - 1; i++) {
            Vec3 facing = path[i + 1].subtract(path[i]).normalize();
            Vec3 side = facing.cross(path[i].scale(-1).normalize())
                    .normalize().scale(width);
            for (int corner = 0; corner < 4; corner++) {
                // Corners 0 and 1 sit at point i, corners 2 and 3 at i+1; 1 and 2 are on the
                // right, giving the order left, right, right, left.
                int k = i + (corner >= 2 ? 1 : 0);
                boolean right = corner == 1 || corner == 2;
                Vec3 point = path[k].add(side.scale(right ? 1 : -1));
                out.addVertex(pose, (float) point.x, (float) point.y,
                                (float) point.z)
                        .setUv((float) k / (path.length - 1), right ? 1 : 0)
                        .setColor(255, 255, 255, (int) (alpha * 255));
            }
        }
    }

    private record Trail(Vec3 from, Vec3 to, long start) {
    }
}
