/*
 * Tracks breath blasts announced by server payloads and draws them as camera-relative translucent
 * geometry each frame. update() turns each payload into a wind-cloud burst and stores it in BLASTS
 * with the client game time it arrived, or removes it when the phase is negative.
 * renderSharedGroup() reads that map at the AFTER_LEVEL stage, drops entries older than 16 ticks,
 * and draws each blast by phase: phase 0 as a charging core, phases 1 and 3 as a beam body wrapped
 * in helices, and any other phase as fading rings. BLASTS and level are shared by both paths and
 * are cleared whenever the client level changes or the player logs out.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverSylphBreathPayload;
import net.ixnetix.network.CloverSylphBreathServerHandler;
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

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSylphBreathEffects {
    private CloverSylphBreathEffects() {
    }

    /**
     * Holds one entry per blast id; each newer payload for the same id replaces the older one.
     */
    private static final Map<UUID, Blast> BLASTS = new HashMap<>();
    /**
     * The level the stored blasts belong to, compared by identity so that a world switch empties
     * the map before anything stale is drawn.
     */
    private static ClientLevel level;

    /**
     * received is the client game time at arrival; rendering uses the time since then as local
     * ticks to animate between packets.
     */
    private record Blast(CloverSylphBreathPayload packet, long received) {
    }

    /**
     * Must run on the client thread while a level is loaded; without a level the payload is
     * ignored entirely, so no clouds and no state change.
     */
    public static void update(CloverSylphBreathPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        // Clearing before storing keeps blasts from the previous world out of the new one.
        if (level != minecraft.level) {
            BLASTS.clear();
            level = minecraft.level;
        }
        // Clouds are emitted for every non-negative phase: phase 0 uses a fixed size of 2.0, the
        // others use twice the scaled server radius for the payload's age, and the last argument
        // is always 16.
        if (payload.phase() >= 0) {
            CloverWindClouds.emit(
                    payload.position(),
                    payload.direction().scale(0.2),
                    payload.phase() == 0 ? 2.0 : CloverSylphBreathServerHandler.radius(payload.age()) * payload.scale() * 2.0,
                    16
            );
        }
        // A negative phase means the blast has ended, so its entry is dropped.
        if (payload.phase() < 0) {
            BLASTS.remove(payload.id());
        } else {
            BLASTS.put(payload.id(), new Blast(payload, level.getGameTime()));
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Also resetting level makes the next update adopt the new world without clearing anything
        // twice.
        BLASTS.clear();
        level = null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The actual drawing runs inside CloverSharedInk.groups, which calls renderSharedGroup
        // back.
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage draws; every other stage returns so blasts are emitted once
        // per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // On a missing or changed level the map is reset and this frame draws nothing.
        if (minecraft.level == null || level != minecraft.level) {
            BLASTS.clear();
            level = minecraft.level;
            return;
        }
        // Adds the partial tick for smooth motion, e.g. game time 100 with partial 0.25 gives
        // 100.25.
        double time = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Expires blasts even if no negative-phase packet arrives, e.g. one received at 100 is
        // gone once time exceeds 116.
        BLASTS.values().removeIf(blast -> time - blast.received > 16.0);
        if (BLASTS.isEmpty() || !CloverSylphBreathRenderTypes.ready()) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Vertices are built relative to the camera position, so only the model-view rotation is
        // applied here.
        pose.mulPose(event.getModelViewMatrix());
        minecraft.getMainRenderTarget().bindWrite(false);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        RenderType type = CloverSylphBreathRenderTypes.beam();
        VertexConsumer out = buffers.getBuffer(type);
        // Clock is seconds within a 24000-tick cycle; the modulo keeps the float small, e.g. time
        // 48010.0 gives 10 / 20 = 0.5.
        CloverSylphBreathRenderTypes.shader().safeGetUniform("Clock")
                .set((float) (time % 24_000.0) / 20.0f);
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f matrix = pose.last().pose();
        for (Blast blast : CloverSharedInk.selected(BLASTS.values(),
                value -> CloverSharedInk.select(value.packet.owner()))) {
            CloverSylphBreathPayload payload = blast.packet;
            // True only when the local player owns the blast and is viewed from their own eyes;
            // the charge visuals are then drawn fainter so they don't cover the view.
            boolean firstPerson = minecraft.player != null
                    && payload.owner().equals(minecraft.player.getUUID())
                    && event.getCamera().getEntity() == minecraft.player
                    && !event.getCamera().isDetached();
            // Ticks since the payload arrived, used to advance the server state between packets.
            double local = time - blast.received;
            Vec3 direction = payload.direction();
            // Positions are made camera-relative to keep float precision near the viewer.
            Vec3 origin = payload.position().subtract(camera);
            if (payload.phase() == 0) {
                // Charge reaches 1 after 12 ticks in total, e.g. age 6 plus local 3 gives 0.75, a
                // core length of 1.75 and a ring radius of 1.15.
                double charge = Math.min(1.0, (payload.age() + local) / 12.0);
                Player owner = level.getPlayerByUUID(payload.owner());
                if (owner != null) {
                    // Follow the owner's interpolated position between ticks.
                    origin = origin.add(owner.getPosition(event.getPartialTick().getGameTimeDeltaPartialTick(false))
                            .subtract(owner.position()));
                }
                double core = 0.4 + charge * 1.8;
                sphere(out, matrix, origin, direction,
                        core, 0.15 + charge * 0.65, 0, firstPerson ? 0.4f : 0.7f);
                ring(out, matrix, origin, direction, 1.9 - charge,
                        0.05, firstPerson ? 0.12f : 0.45f);
                continue;
            }
            // Phases 1 and 3 share the beam body; only phase 1 drifts forward, by up to 0.8
            // blocks.
            if (payload.phase() == 1 || payload.phase() == 3) {
                if (payload.phase() == 1) {
                    // Drift forward along the direction during the first tick.
                    origin = origin.add(direction.scale(Math.min(1.0, local) * 0.8));
                }
                // The radius is extrapolated at most one tick past the packet's age, so a late
                // packet doesn't let the beam keep growing.
                double currentRadius = CloverSylphBreathServerHandler.radius(payload.age()
                        + Math.min(1.0, local)) * payload.scale();
                // Two nested shells; mode is written into the red color channel, 0 for the outer
                // shell and 255 for the slightly smaller inner one.
                sphere(out, matrix, origin, direction, currentRadius * 2.05, currentRadius, 0, 0.82f);
                sphere(out, matrix, origin, direction, currentRadius * 1.95, currentRadius * 0.93, 255, 0.42f);
                // Eighteen thin helices evenly spaced, with widths cycling 0.035, 0.049 and 0.063,
                // then five wider ones at 1.2 times the radius turning at 0.65 of the speed.
                for (int i = 0; i < 18; i++) {
                    helix(out, matrix, origin, direction, currentRadius, i * PI * 2.0 / 18.0, time, 0.035 + i % 3 * 0.014, 0.82f);
                }
                for (int i = 0; i < 5; i++) {
                    helix(out, matrix, origin, direction, currentRadius * 1.2, i * PI * 2.0 / 5.0, time * 0.65, 0.13, 0.68f);
                }
                continue;
            }
            // Any other phase fades linearly over 16 ticks, e.g. local 4 gives 0.75.
            float fade = (float) Math.max(0.0, 1.0 - local / 16.0);
            // Three rings staggered 0.4 blocks along the direction expand at 0.26, 0.32 and 0.38
            // per tick, with alphas 0.8, 0.65 and 0.5 times fade.
            for (int i = 0; i < 3; i++) {
                ring(out, matrix, origin.add(direction.scale(i * 0.4)), direction,
                        CloverSylphBreathServerHandler.radius(payload.age()) * payload.scale()
                                + local * (0.26 + i * 0.06),
                        0.2, fade * (0.8f - i * 0.15f));
            }
            sphere(out, matrix, origin, direction,
                    CloverSylphBreathServerHandler.radius(payload.age()) * payload.scale() * 2.0 + local * 0.45,
                    CloverSylphBreathServerHandler.radius(payload.age()) * payload.scale() + local * 0.28,
                    0, fade * 0.48f);
            // A bright inner flash shows only for the first 5 ticks.
            if (local < 5.0) {
                sphere(out, matrix, origin, direction, 1.0 + local * 0.2, 0.8, 255, fade * 0.8f);
            }
        }
        // Flushes the beam buffer now so the geometry is drawn with this pose before it is popped.
        buffers.endBatch(type);
        pose.popPose();
    }

    /**
     * Returns a unit vector perpendicular to direction, crossing with the x axis instead of y when
     * direction is near vertical so the cross product doesn't approach zero.
     */
    private static Vec3 side(Vec3 direction) {
        return direction.cross(Math.abs(direction.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
    }

    /**
     * Emits a spindle stretched along direction: length spans the axis and radius is the widest
     * circle, reached at the middle because r follows sin(u * PI), so both ends pinch to points;
     * 24 by 40 quads, four vertices each.
     */
    private static void sphere(VertexConsumer out, Matrix4f matrix, Vec3 origin, Vec3 direction,
                               double length, double radius, int mode, float alpha) {
        Vec3 side = side(direction);
        Vec3 up = direction.cross(side).normalize();
        int rings = 24;
        int sides = 40;
        for (int j = 0; j < rings; j++) {
            for (int i = 0; i < sides; i++) {
                for (int corner = 0; corner < 4; corner++) {
                    // Corners 0 to 3 visit (j, i), (j, i+1), (j+1, i+1) and (j+1, i) in turn,
                    // giving each quad a consistent winding.
                    double u = (j + (corner >= 2 ? 1 : 0)) / (double) rings;
                    double v = (i + (corner == 1 || corner == 2 ? 1 : 0)) / (double) sides;
                    double r = sin(u * PI) * radius;
                    double angle = v * PI * 2.0;
                    Vec3 point = origin.add(direction.scale((u - 0.5) * length))
                            .add(side.scale(cos(angle) * r))
                            .add(up.scale(sin(angle) * r));
                    out.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                            .setUv((float) u, (float) v)
                            .setColor(mode, 255, 255, (int) (alpha * 255));
                }
            }
        }
    }

    /**
     * Emits a flat annulus perpendicular to direction from 64 segments of PI/32 each, spanning
     * radius minus width to radius plus width.
     */
    private static void ring(VertexConsumer out, Matrix4f matrix, Vec3 origin, Vec3 direction,
                             double radius, double width, float alpha) {
        Vec3 side = side(direction);
        Vec3 up = direction.cross(side).normalize();
        for (int i = 0; i < 64; i++) {
            for (int corner = 0; corner < 4; corner++) {
                double angle = (i + (corner == 1 || corner == 2 ? 1 : 0)) * PI / 32.0;
                double r = radius + (corner >= 2 ? width : -width);
                Vec3 point = origin.add(side.scale(cos(angle) * r)).add(up.scale(sin(angle) * r));
                out.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                        .setUv(0.5f, (float) (angle / (PI * 2.0)))
                        .setColor(128, 255, 255, (int) (alpha * 255));
            }
        }
    }

    /**
     * Emits a ribbon spiralling 1.5 turns along an axis 2.3 times the radius long, bulging to full
     * radius at the middle and rotating back by 0.085 radians per tick of time.
     */
    private static void helix(VertexConsumer out, Matrix4f m, Vec3 origin, Vec3 direction,
                              double radius, double offset, double time, double width, float alpha) {
        Vec3 side = side(direction);
        Vec3 up = direction.cross(side).normalize();
        for (int i = 0; i < 64; i++) {
            for (int k = 0; k < 4; k++) {
                double t = (i + (k == 1 || k == 2 ? 1 : 0)) / 64.0;
                double angle = offset + t * PI * 3.0 - time * 0.085;
                double r = sin(t * PI) * radius + (k >= 2 ? width : -width);
                Vec3 p = origin.add(direction.scale((t - 0.5) * radius * 2.3))
                        .add(side.scale(cos(angle) * r))
                        .add(up.scale(sin(angle) * r));
                out.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv((float) t, (float) (angle / (PI * 2.0)))
                        .setColor(128, 255, 255, (int) (alpha * 255));
            }
        }
    }

}
