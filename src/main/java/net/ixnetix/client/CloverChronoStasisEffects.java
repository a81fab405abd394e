/*
 * Keeps a client-side set of chrono stasis visuals and draws each one as a translucent sphere with
 * a tilted band circling it. Payloads passed to add() create the visuals. Each client tick drops
 * expired visuals and, about once a second, rebuilds a cache of target entities so the sphere can
 * follow its target. At the AFTER_LEVEL stage, each live visual becomes a camera-relative snapshot
 * with fade and shrink applied. All shells are drawn in one batch, then all bands. renderThrownOrb
 * reuses the same mesh builders for callers that supply their own buffers and matrix.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverChronoStasisVisualPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverChronoStasisEffects {
    /**
     * Mesh resolution: the shell is 14 × 24 = 336 quads and the band is 96 quads, each quad
     * emitted as four vertices.
     */
    private static final int LATITUDE_SEGMENTS = 14;
    private static final int LONGITUDE_SEGMENTS = 24;
    private static final int RING_SEGMENTS = 96;
    /**
     * Squared limit of 160 blocks (25600), compared with distanceToSqr so no square root is taken
     * per visual.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 160.0D * 160.0D;
    /**
     * Keyed by stasis id, so a payload with an id already present replaces the earlier visual and
     * restarts its clock.
     */
    private static final Map<UUID, StasisVisual> STASES = new HashMap<>();
    private static final Map<UUID, Entity> TARGETS = new HashMap<>();
    /**
     * Game time at which clientTick next rebuilds TARGETS; it is reset to 0 when there is no
     * level, so the first tick in a new level rescans at once.
     */
    private static long nextTargetScan;

    private CloverChronoStasisEffects() {
    }

    /**
     * The start time is read from the client level's game time, so the payload is dropped while no
     * level exists. Duration is raised to at least 1 tick and shrinkTicks to at least 0; a
     * shrinkTicks of 0 turns shrinking off in the render pass.
     */
    public static void add(CloverChronoStasisVisualPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        STASES.put(payload.stasisId(), new StasisVisual(
            payload.stasisId(),
            payload.targetId(),
            new Vec3(payload.centerX(), payload.centerY(), payload.centerZ()),
            payload.radius(),
            minecraft.level.getGameTime(),
            Math.max(1, payload.durationTicks()),
            payload.seed(),
            Math.max(0, payload.shrinkTicks())
        ));
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            // Leaving the level discards every visual and cached entity, since their ids and start
            // times belong to that level.
            STASES.clear();
            TARGETS.clear();
            nextTargetScan = 0L;
            return;
        }

        long now = minecraft.level.getGameTime();
        // A visual lives until its age reaches durationTicks + 2. For example, one started at 1000
        // with duration 100 is removed on the first tick at game time 1102, while rendering
        // already skips it from age 100.
        STASES.values().removeIf(stasis -> now - stasis.startedAt() >= stasis.durationTicks() + 2L);
        // Between rescans, removed entities are dropped so that center() falls back to a player
        // lookup or the payload centre instead of a stale position.
        TARGETS.entrySet().removeIf(entry -> entry.getValue().isRemoved());
        if (STASES.isEmpty() || now < nextTargetScan) {
            return;
        }
        // Rescan the tracked target entities once per second
        nextTargetScan = now + 20L;
        // The cache is rebuilt from scratch. Only targets of visuals that pass the same
        // CloverSharedInk filter the render pass uses are looked up, and only among entities the
        // level currently renders.
        TARGETS.clear();
        HashSet<UUID> wanted = new HashSet<>();
        for (StasisVisual stasis : CloverSharedInk.selected(STASES.values(),
                visual -> CloverSharedInk.select(((StasisVisual) visual).inkOwner))) {
            wanted.add(stasis.targetId());
        }
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (wanted.contains(entity.getUUID())) {
                TARGETS.put(entity.getUUID(), entity);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        // The whole draw pass runs inside CloverSharedInk.groups, and HIGH priority puts it ahead
        // of normal-priority listeners.
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null || STASES.isEmpty()) {
            return;
        }

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = level.getGameTime();
        Vec3 camera = event.getCamera().getPosition();
        List<RenderedStasis> stases = new ArrayList<>();
        for (StasisVisual stasis : CloverSharedInk.selected(STASES.values(),
                visual -> CloverSharedInk.select(((StasisVisual) visual).inkOwner))) {
            // Age in ticks includes the frame's partial tick so animation moves smoothly between
            // ticks; it is clamped at 0 when the start time lies ahead of the clock.
            float age = Math.max(0.0F, (now - stasis.startedAt()) + partialTick);
            if (age >= stasis.durationTicks()) {
                continue;
            }
            Vec3 center = center(level, stasis, partialTick);
            if (center.distanceToSqr(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            // Fade ramps in over 5 ticks and out over the last 6. With duration 100, age 2.5 gives
            // 0.5 × 1 = 0.5, and age 97 gives 1 × 3/6 = 0.5.
            float fade = Math.min(1.0F, age / 5.0F) * Math.min(1.0F, (stasis.durationTicks() - age) / 6.0F);
            // Shrink scale is the remaining ticks over shrinkTicks, clamped to [0, 1]. With
            // duration 100 and shrinkTicks 20, the radius stays full until age 80 and is halved at
            // age 90.
            float scale = stasis.shrinkTicks() <= 0
                ? 1.0F
                : Mth.clamp((stasis.durationTicks() - age) / stasis.shrinkTicks(), 0.0F, 1.0F);
            // The centre is stored relative to the camera, which is why only the model-view matrix
            // is applied below.
            stases.add(new RenderedStasis(center.subtract(camera), stasis.radius() * scale, age, fade, stasis.seed()));
        }
        if (stases.isEmpty()) {
            return;
        }

        // Binds the main framebuffer for writing without resetting the viewport.
        minecraft.getMainRenderTarget().bindWrite(false);
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        poseStack.mulPose(event.getModelViewMatrix());
        Matrix4f matrix = poseStack.last().pose();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();

        // Every shell is flushed before any band is started, so each render type gets one batch
        // and the bands draw after the shells.
        VertexConsumer shell = buffers.getBuffer(CloverTimeRenderTypes.chronoStasisShell());
        for (RenderedStasis stasis : stases) {
            renderSphere(shell, matrix, stasis);
        }
        buffers.endBatch(CloverTimeRenderTypes.chronoStasisShell());

        VertexConsumer ring = buffers.getBuffer(CloverTimeRenderTypes.chronoStasisRing());
        for (RenderedStasis stasis : stases) {
            renderOrbitingRing(ring, matrix, stasis, now);
        }
        buffers.endBatch(CloverTimeRenderTypes.chronoStasisRing());
        poseStack.popPose();
    }

    private static Vec3 center(ClientLevel level, StasisVisual stasis, float partialTick) {
        // Position source, in order: the cached entity, then any player with that UUID, then the
        // centre sent in the payload.
        Entity target = TARGETS.get(stasis.targetId());
        if (target == null) {
            target = level.getPlayerByUUID(stasis.targetId());
        }
        if (target == null) {
            return stasis.fallbackCenter();
        }
        // Interpolates between the previous and current tick positions and lifts y by half the
        // bounding-box height, so the sphere sits on the target's middle.
        return new Vec3(
            Mth.lerp(partialTick, target.xo, target.getX()),
            Mth.lerp(partialTick, target.yo, target.getY()) + target.getBbHeight() * 0.5D,
            Mth.lerp(partialTick, target.zo, target.getZ())
        );
    }

    public static void renderThrownOrb(MultiBufferSource.BufferSource buffers, Matrix4f matrix, Vec3 center, float age) {
        renderThrownOrb(buffers, matrix, center, age, 1.0F);
    }

    public static void renderThrownOrb(MultiBufferSource.BufferSource buffers, Matrix4f matrix, Vec3 center, float age, float fade) {
        renderThrownOrb(buffers, matrix, center, age, fade, 1.0F);
    }

    public static void renderThrownOrb(MultiBufferSource.BufferSource buffers, Matrix4f matrix, Vec3 center, float age, float fade, float size) {
        // Radius is 1.3 × size clamped to [1, 5], so size 0.5 gives 1.3 and size 10 gives 6.5.
        // Seed 0 fixes the band's tilt and phase. No batch is ended here, so the caller must end
        // both render types.
        RenderedStasis visual = new RenderedStasis(center, 1.3F * Math.clamp(size, 1.0F, 5.0F), age, fade, 0);
        renderSphere(buffers.getBuffer(CloverTimeRenderTypes.chronoStasisShell()), matrix, visual);
        renderOrbitingRing(buffers.getBuffer(CloverTimeRenderTypes.chronoStasisRing()), matrix, visual, age);
    }

    private static void renderSphere(VertexConsumer vertices, Matrix4f matrix, RenderedStasis stasis) {
        // Shell alpha peaks at 96 of 255 and scales with fade; fade 0.5 gives 48.
        int alpha = Mth.clamp((int) (96.0F * stasis.fade()), 0, 96);
        for (int latitude = 0; latitude < LATITUDE_SEGMENTS; latitude++) {
            // phi runs from the south pole (−π/2) to the north pole (π/2). Each latitude/longitude
            // cell becomes one quad, with UVs spanning 0 to 1 over the whole sphere.
            float phi0 = -Mth.HALF_PI + Mth.PI * latitude / LATITUDE_SEGMENTS;
            float phi1 = -Mth.HALF_PI + Mth.PI * (latitude + 1) / LATITUDE_SEGMENTS;
            for (int longitude = 0; longitude < LONGITUDE_SEGMENTS; longitude++) {
                float theta0 = Mth.TWO_PI * longitude / LONGITUDE_SEGMENTS;
                float theta1 = Mth.TWO_PI * (longitude + 1) / LONGITUDE_SEGMENTS;
                addSphereVertex(vertices, matrix, stasis, phi0, theta0, longitude / (float) LONGITUDE_SEGMENTS, latitude / (float) LATITUDE_SEGMENTS, alpha);
                addSphereVertex(vertices, matrix, stasis, phi0, theta1, (longitude + 1) / (float) LONGITUDE_SEGMENTS, latitude / (float) LATITUDE_SEGMENTS, alpha);
                addSphereVertex(vertices, matrix, stasis, phi1, theta1, (longitude + 1) / (float) LONGITUDE_SEGMENTS, (latitude + 1) / (float) LATITUDE_SEGMENTS, alpha);
                addSphereVertex(vertices, matrix, stasis, phi1, theta0, longitude / (float) LONGITUDE_SEGMENTS, (latitude + 1) / (float) LATITUDE_SEGMENTS, alpha);
            }
        }
    }

    private static void addSphereVertex(VertexConsumer vertices, Matrix4f matrix, RenderedStasis stasis,
                                        float phi, float theta, float u, float v, int alpha) {
        // cos(phi) is the radius of the latitude circle, so at the poles all longitudes meet at
        // one point.
        float horizontal = Mth.cos(phi);
        float radius = stasis.radius();
        float x = (float) stasis.center().x + radius * horizontal * Mth.cos(theta);
        float y = (float) stasis.center().y + radius * Mth.sin(phi);
        float z = (float) stasis.center().z + radius * horizontal * Mth.sin(theta);
        vertices.addVertex(matrix, x, y, z)
            .setColor(54, 116, 190, alpha)
            .setUv(u, v);
    }

    private static void renderOrbitingRing(VertexConsumer vertices, Matrix4f matrix, RenderedStasis stasis, float now) {
        // Tilt is about 0.48 rad, shifted by up to ±0.06 by the seed. The seed's low 10 bits pick
        // a start angle in [0, 2π), so different visuals' bands are out of phase.
        float tilt = 0.48F + Mth.sin(stasis.seed() * 0.17F) * 0.06F;
        float seedPhase = (stasis.seed() & 1023) * (Mth.TWO_PI / 1024.0F);
        // planeOrbit turns the band's plane about the vertical at 0.052 rad per tick. glyphSpin
        // slides the vertices along the band at 0.018 rad per tick, and because u stays tied to
        // the segment index, the texture travels with them.
        float planeOrbit = stasis.age() * 0.052F + seedPhase;
        float glyphSpin = stasis.age() * 0.018F;
        // The band sits 5.5% outside the shell. Its half-width grows with radius; for example,
        // radius 2 gives 0.052 + 0.07 = 0.122.
        float radius = stasis.radius() * 1.055F;
        float halfWidth = 0.052F + stasis.radius() * 0.035F;
        // Edges are offset along the band plane's normal, so each quad stands across that plane
        // like the rim of a short cylinder.
        Vec3 bandNormal = ringPlaneNormal(tilt, planeOrbit).scale(halfWidth);
        int alpha = Mth.clamp((int) (248.0F * stasis.fade()), 0, 248);
        for (int segment = 0; segment < RING_SEGMENTS; segment++) {
            float a0 = Mth.TWO_PI * segment / RING_SEGMENTS + glyphSpin;
            float a1 = Mth.TWO_PI * (segment + 1) / RING_SEGMENTS + glyphSpin;
            Vec3 center0 = ringPoint(stasis.center(), radius, a0, tilt, planeOrbit);
            Vec3 center1 = ringPoint(stasis.center(), radius, a1, tilt, planeOrbit);
            Vec3 top0 = center0.add(bandNormal);
            Vec3 bottom0 = center0.subtract(bandNormal);
            Vec3 bottom1 = center1.subtract(bandNormal);
            Vec3 top1 = center1.add(bandNormal);
            float u0 = segment / (float) RING_SEGMENTS;
            float u1 = (segment + 1) / (float) RING_SEGMENTS;
            addRingVertex(vertices, matrix, top0, u0, 1.0F, alpha);
            addRingVertex(vertices, matrix, bottom0, u0, 0.0F, alpha);
            addRingVertex(vertices, matrix, bottom1, u1, 0.0F, alpha);
            addRingVertex(vertices, matrix, top1, u1, 1.0F, alpha);
        }
    }

    /**
     * Gives the normal (0, cos tilt, −sin tilt) of ringPoint's untilted-yaw plane, turned about
     * the vertical by the same planeOrbit rotation that ringPoint applies.
     */
    private static Vec3 ringPlaneNormal(float tilt, float planeOrbit) {
        float sinTilt = Mth.sin(tilt);
        return new Vec3(
            -sinTilt * Mth.sin(planeOrbit),
            Mth.cos(tilt),
            -sinTilt * Mth.cos(planeOrbit)
        ).normalize();
    }

    /**
     * The circle lies in the plane spanned by x and (0, sin tilt, cos tilt): flat in x–z at tilt 0
     * and upright in x–y at π/2. It is then yawed by planeOrbit, so angle 0 gives (r cos p, 0, −r
     * sin p).
     */
    private static Vec3 ringPoint(Vec3 center, float radius, float angle, float tilt, float planeOrbit) {
        float rawX = Mth.cos(angle) * radius;
        float y = Mth.sin(angle) * radius * Mth.sin(tilt);
        float rawZ = Mth.sin(angle) * radius * Mth.cos(tilt);
        float x = rawX * Mth.cos(planeOrbit) + rawZ * Mth.sin(planeOrbit);
        float z = rawZ * Mth.cos(planeOrbit) - rawX * Mth.sin(planeOrbit);
        return center.add(x, y, z);
    }

    private static void addRingVertex(VertexConsumer vertices, Matrix4f matrix, Vec3 point, float u, float v, int alpha) {
        vertices.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
            .setColor(202, 222, 255, alpha)
            .setUv(u, v);
    }

    /**
     * add() fills inkOwner with the stasis id and startedAt with the client game time on receipt.
     */
    private record StasisVisual(UUID inkOwner,
                                UUID targetId,
                                Vec3 fallbackCenter,
                                float radius,
                                long startedAt,
                                int durationTicks,
                                int seed,
                                int shrinkTicks) {
    }

    /**
     * Per-frame snapshot passed to the mesh builders: the centre in draw space, radius after
     * shrinking, age, fade and seed.
     */
    private record RenderedStasis(Vec3 center,
                                  float radius,
                                  float age,
                                  float fade,
                                  int seed) {
    }
}
