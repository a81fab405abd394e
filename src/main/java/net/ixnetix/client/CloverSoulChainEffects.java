/*
 * Keeps the most recent chain packet for each payload id, stamped with the client game time it
 * arrived, and draws a sagging chain of interlocking links for each one. `update` adds, refreshes
 * or removes entries and empties the map whenever the client level changes. `linked` and `caster`
 * read the same map to ask whether an entity is an end of a live chain. `render` works only at the
 * AFTER_LEVEL stage: it prunes stale entries, writes every selected chain into one beam buffer and
 * flushes it once. `logout` resets all the static state.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverSoulChainPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Renders the spectral chains between casters and their targets. Chains not refreshed within 30 ticks
 * are dropped; all visible chains share one pose, buffer and Clock uniform setup per render group.
 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSoulChainEffects {
    /**
     * Pairs a packet with the game time it was received; that time drives both staleness and how
     * far the chain has grown.
     */
    private record State(CloverSoulChainPayload packet, long received) {
    }

    /**
     * Keyed by payload id, so a new packet with the same id replaces the old entry instead of
     * adding a second chain.
     */
    private static final Map<UUID, State> CHAINS = new HashMap<>();
    /**
     * The level the map's entity ids belong to, compared by identity; a different level empties
     * the map in both `update` and `render`.
     */
    private static ClientLevel level;
    /**
     * Set once any active chain arrives and cleared only on logout.
     */
    public static boolean seenChain;
    /**
     * Holds the largest link count drawn for any chain since logout; it is never reset per frame.
     */
    public static int renderedLinks;

    public static void update(CloverSoulChainPayload payload) {
        ClientLevel current = Minecraft.getInstance().level;
        if (current == null) {
            return;
        }
        // Entity ids from the previous level mean nothing in the new one, so the old entries are
        // discarded first.
        if (current != level) {
            CHAINS.clear();
            level = current;
        }
        // An inactive packet removes the chain at once instead of waiting out the 30-tick window.
        if (!payload.active()) {
            CHAINS.remove(payload.id());
            return;
        }
        // Re-sending an active packet overwrites the entry and restarts its timer.
        CHAINS.put(payload.id(), new State(payload, current.getGameTime()));
        seenChain = true;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        CHAINS.clear();
        level = null;
        seenChain = false;
        renderedLinks = 0;
    }

    public static boolean linked(Entity entity) {
        if (entity == null || entity.level() != level) {
            return false;
        }
        // The window is inclusive: a packet received at tick 100 still counts at 130 but not at
        // 131, which matches the `> 30` pruning in `render`.
        return CHAINS.values().stream().anyMatch(state -> level.getGameTime() - state.received <= 30L
                && (state.packet.caster() == entity.getId() || state.packet.target() == entity.getId()));
    }

    public static boolean caster(Entity entity) {
        if (entity == null || entity.level() != level) {
            return false;
        }
        // Uses the same inclusive 30-tick window, but only the caster side matches.
        return CHAINS.values().stream().anyMatch(state -> level.getGameTime() - state.received <= 30L
                && state.packet.caster() == entity.getId());
    }

    private static Vec3 chest(Entity entity, Vec3 fallback, float partial) {
        // Offsets a live entity to 55% of its bounding-box height; an unloaded entity (null) falls
        // back to the packet's stored point with no offset added.
        return entity == null ? fallback : entity.getPosition(partial).add(0.0, entity.getBbHeight() * 0.55, 0.0);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The actual drawing is handed to `CloverSharedInk.groups` as a callback.
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // On a level change the map is emptied and the new level adopted, and this frame draws
        // nothing.
        if (mc.level == null || mc.level != level) {
            CHAINS.clear();
            level = mc.level;
            return;
        }
        // Stale entries are pruned here, so the map does not grow even when nothing is drawn.
        CHAINS.values().removeIf(state -> level.getGameTime() - state.received > 30L);
        if (CHAINS.isEmpty() || !CloverExplodingFireballRenderTypes.ready()) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double time = level.getGameTime() + partial;
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Vertices are written relative to the camera (see `segment`), so only the model-view
        // rotation is applied to the pose.
        pose.mulPose(event.getModelViewMatrix());
        mc.getMainRenderTarget().bindWrite(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = CloverExplodingFireballRenderTypes.beam();
        // The buffer is fetched once for every chain. The Clock uniform below wraps game time at
        // 24000 and divides by 20, so game time 24010 gives 0.5.
        VertexConsumer out = buffers.getBuffer(type);
        // Shared Clock uniform, set once for the whole group.
        CloverExplodingFireballRenderTypes.shader().safeGetUniform("Clock")
                .set((float) (time % 24000.0) / 20.0F);
        // Only the states that `CloverSharedInk.selected` returns for this group are drawn, chosen
        // by caster id.
        for (State state : CloverSharedInk.selected(CHAINS.values(), value -> CloverSharedInk.select(value.packet.caster()))) {
            CloverSoulChainPayload packet = state.packet();
            // Each end follows its live entity when loaded, otherwise the position carried in the
            // packet.
            Vec3 start = chest(level.getEntity(packet.caster()), packet.start(), partial);
            Vec3 currentEnd = chest(level.getEntity(packet.target()), packet.end(), partial);
            Vec3 delta = currentEnd.subtract(start);
            double length = delta.length();
            // Ends closer than 0.1 block are skipped, which also keeps a zero vector out of
            // `normalize`.
            if (length < 0.1) {
                continue;
            }
            // The chain grows from the caster towards the target over its first eight ticks.
            double formation = Math.min(1.0, (packet.age() + time - state.received + 1.0) / 8.0);
            // Formation adds the packet's own age, so a chain already several ticks old appears
            // partly grown. With age 0, received at 100 and time 103.5: (0 + 3.5 + 1) / 8 = 0.5625
            // of the way.
            currentEnd = start.lerp(currentEnd, formation);
            // Delta and length are recomputed so that sampling and slack use the grown length.
            delta = currentEnd.subtract(start);
            length = delta.length();
            Vec3 axis = delta.normalize();
            // A horizontal vector perpendicular to the chain; a vertical chain makes the cross
            // product zero, hence the x-axis fallback.
            Vec3 side = axis.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
            if (side.lengthSqr() < 0.1) {
                side = new Vec3(1.0, 0.0, 0.0);
            }
            // About 3.5 links per block, clamped to 4..180: length 10 gives ceil(35) = 35, and
            // length 0.5 gives 2, raised to 4.
            int samples = Math.clamp((int) Math.ceil(length * 3.5), 4, 180);
            // Sag grows with length but fades out between 10 and 18 blocks: length 10 gives 0.45 ×
            // 1 = 0.45, length 14 gives 0.63 × 0.5 = 0.315, and 18 or more hangs straight.
            double slack = Math.min(1.2, length * 0.045) * Math.clamp((18.0 - length) / 8.0, 0.0, 1.0);
            Vec3 previous = start;
            for (int i = 1; i <= samples; i++) {
                double t = (double) i / samples;
                // A parabolic drop of 4·slack·t(1−t) is zero at both ends and equals slack at the
                // midpoint.
                Vec3 point = start.add(delta.scale(t)).add(0.0, -4.0 * slack * t * (1.0 - t), 0.0);
                // Each link is an ellipse centred between consecutive points. Its major half-axis
                // is 0.65 of the step, so neighbours overlap. Its 0.09 minor axis alternates
                // between two perpendicular planes, making the links interlock.
                Vec3 center = previous.add(point).scale(0.5);
                Vec3 major = point.subtract(previous).scale(0.65);
                Vec3 minor = (i % 2 == 0 ? side : axis.cross(side)).scale(0.09);
                Vec3 prior = center.add(major);
                // Ranges from 0.65 to 1.0 as a wave that travels along the chain; it becomes the
                // link's alpha in `segment`.
                double tension = 0.65 + 0.35 * Math.pow(0.5 + 0.5 * Math.sin(time * 0.16 - i * 0.4), 3.0);
                // Twelve steps of π/6 run from angle 0 (`prior` = centre + major) back to 2π,
                // closing each ellipse.
                for (int j = 1; j <= 12; j++) {
                    double a = j * Math.PI / 6.0;
                    Vec3 next = center.add(major.scale(Math.cos(a))).add(minor.scale(Math.sin(a)));
                    segment(out, pose.last().pose(), prior, next, camera, 0.045, tension);
                    prior = next;
                }
                previous = point;
            }
            renderedLinks = Math.max(renderedLinks, samples);
            // Two pulsing rings mark each endpoint of the chain.
            for (Vec3 anchor : new Vec3[]{start, currentEnd}) {
                for (int orientation = 0; orientation < 2; orientation++) {
                    // Each ring is 32 steps of π/16 around the anchor, with a radius pulsing over
                    // 0.28 ± 0.025. The first ring lies in the side/up plane, the second in the
                    // chain-axis/up plane.
                    for (int slice = 0; slice < 32; slice++) {
                        double a0 = slice * Math.PI / 16.0;
                        double a1 = (slice + 1) * Math.PI / 16.0;
                        Vec3 orientationX = orientation == 0 ? side : axis;
                        Vec3 orientationY = new Vec3(0.0, 1.0, 0.0);
                        double phase = 0.28 + 0.025 * Math.sin(time * 0.12);
                        Vec3 start0 = anchor.add(orientationX.scale(Math.cos(a0) * phase)).add(orientationY.scale(Math.sin(a0) * phase));
                        Vec3 end0 = anchor.add(orientationX.scale(Math.cos(a1) * phase)).add(orientationY.scale(Math.sin(a1) * phase));
                        segment(out, pose.last().pose(), start0, end0, camera, 0.06, 0.9);
                    }
                }
            }
        }
        // Only the beam type is flushed, once for all chains in this group; the matching `popPose`
        // follows.
        buffers.endBatch(type);
        pose.popPose();
    }

    /**
     * Emits one camera-facing quad. `side` is perpendicular both to the segment and to the line
     * from its midpoint to the camera, with half-width `radius`. Corners are made camera-relative,
     * u runs from 0 at `from` to 1 at `to`, and alpha is tension × 255 (0.9 gives 229).
     */
    private static void segment(VertexConsumer out, Matrix4f matrix, Vec3 from, Vec3 to, Vec3 camera, double radius, double tension) {
        Vec3 side = to.subtract(from).cross(camera.subtract(from.add(to).scale(0.5))).normalize().scale(radius);
        Vec3[] corners = {
                from.subtract(side), to.subtract(side), to.add(side), from.add(side)
        };
        for (int i = 0; i < corners.length; i++) {
            Vec3 corner = corners[i].subtract(camera);
            out.addVertex(matrix, (float) corner.x, (float) corner.y, (float) corner.z)
                    .setUv(i == 1 || i == 2 ? 1.0F : 0.0F, i >= 2 ? 1.0F : 0.0F)
                    .setColor(96, 255, 255, (int) (tension * 255.0));
        }
    }
}
