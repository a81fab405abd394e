/*
 * Client-side visuals for a networked lightning attack: handle turns each
 * CloverThunderFiendVisualPayload into timed entries in three shared collections (cinematics keyed
 * by caster, lightning trails, impact bursts), and the event handlers below read those entries
 * every tick and frame. clientTick expires entries and, while the local player has a cinematic,
 * holds a third-person camera on the target; the camera, GUI and render handlers derive angles,
 * letterbox bars, domes and bolts from each entry's start time on a level-relative tick clock.
 * beginCamera and restoreCamera pair up through the saved camera fields, so restoring twice or
 * without a prior begin does nothing.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.LuckVoltiaEntity;
import net.ixnetix.network.CloverThunderFiendVisualPayload;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverThunderFiendEffects {
    /**
     * Sphere tessellation used by addSphere: 20 latitude bands by 36 longitude slices gives 720
     * quads, or 2880 vertices, per sphere.
     */
    private static final int DOME_LATITUDES = 20;
    private static final int DOME_LONGITUDES = 36;
    /**
     * One cinematic per caster UUID; a new start payload for the same caster replaces the old
     * entry.
     */
    private static final Map<UUID, CinematicVisual> CINEMATICS = new HashMap<>();
    private static final List<BlitzTrail> TRAILS = new ArrayList<>();
    private static final List<ImpactBurst> BURSTS = new ArrayList<>();
    /**
     * Non-null only between beginCamera and restoreCamera, and doubles as the flag that a
     * cinematic camera is active.
     */
    private static CameraType previousCameraType;
    private static Entity previousCameraEntity;
    /**
     * Starts far in the past so the shake window in cameraAngles is closed until a hit payload
     * sets it.
     */
    private static float sliceShakeStartedAt = -1000F;
    private static float sliceShakeDuration;
    private static float sliceShakeStrength;
    /**
     * Sentinel meaning no origin has been captured yet; clientTick resets it when the level or
     * player goes away.
     */
    private static long timeOrigin = Long.MIN_VALUE;

    private CloverThunderFiendEffects() {
    }

    /** Game ticks since this client first saw the level, small enough to keep float precision. */
    private static float gameTime(ClientLevel level) {
        if (timeOrigin == Long.MIN_VALUE) {
            timeOrigin = level.getGameTime();
        }
        return (float) (level.getGameTime() - timeOrigin);
    }

    /**
     * Dispatches on the payload action: 0 adds a plain trail, 1 starts a cinematic with a large
     * burst, 2 records one hit, 3 ends with a finisher and 4 ends silently; other values are
     * ignored.
     */
    public static void handle(CloverThunderFiendVisualPayload payload) {
        Minecraft client = Minecraft.getInstance();
        // Without a level there is no clock to stamp entries with, so the payload is dropped.
        if (client.level == null) {
            return;
        }
        float now = gameTime(client.level);
        Vec3 center = new Vec3(payload.centerX(), payload.centerY(), payload.centerZ());
        Vec3 start = new Vec3(payload.startX(), payload.startY(), payload.startZ());
        Vec3 target = new Vec3(payload.endX(), payload.endY(), payload.endZ());
        switch (payload.action()) {
            case 0 -> {
                // Trails last at least 5 ticks, which covers the 4-tick wavefront travel in
                // renderTrail.
                TRAILS.add(new BlitzTrail(payload.casterId(), start, target, now,
                        Math.max(5, payload.durationTicks()), payload.seed(), false));
            }
            case 1 -> {
                CINEMATICS.put(payload.casterId(), new CinematicVisual(payload.casterId(),
                        payload.targetId(), center, now, Math.max(1, payload.durationTicks()),
                        payload.seed()));
                // The seed is XORed with a constant so this burst draws a different random stream
                // from the dome lightning that uses the plain seed; scale 2.55 makes renderBurst
                // pick 30 strikes.
                BURSTS.add(new ImpactBurst(payload.casterId(), center, now, 18,
                        payload.seed() ^ 0x6D2B79F5, false, 2.55F));
                // Only the caster's own client switches camera; other clients see the dome and
                // bursts but keep their view.
                if (isLocalCaster(payload.casterId())) {
                    beginCamera();
                }
            }
            case 2 -> {
                // Hit indexes from 3 upward are treated as rapid: shorter, weaker shake, fewer
                // burst strikes and capped trail count.
                boolean rapid = payload.hitIndex() >= 3;
                int trailLifetime = Math.max(4, payload.durationTicks());
                if (isLocalCaster(payload.casterId())) {
                    sliceShakeStartedAt = now;
                    sliceShakeDuration = rapid ? 3F : 5F;
                    sliceShakeStrength = rapid ? 1F : 1.55F;
                }
                if (rapid) {
                    // Trimming before the add keeps the caster's stack of overlapping rapid trails
                    // bounded during a fast hit sequence.
                    trimRapidTrails(payload.casterId(), 11);
                }
                TRAILS.add(new BlitzTrail(payload.casterId(), start, target, now,
                        trailLifetime, payload.seed(), rapid));
                BURSTS.add(new ImpactBurst(payload.casterId(), center, now,
                        payload.hitIndex() < 3 ? 10 : 7, payload.seed(), false, 1F));
                // The start and end bursts XOR the seed with different constants so the three
                // bursts of one hit do not share bolt shapes.
                BURSTS.add(new ImpactBurst(payload.casterId(), start, now,
                        payload.hitIndex() < 3 ? 12 : 8,
                        payload.seed() ^ 0x45D9F3B, false, 0.62F));
                BURSTS.add(new ImpactBurst(payload.casterId(), target, now,
                        payload.hitIndex() < 3 ? 12 : 8,
                        payload.seed() ^ 0x119DE1F3, false, 0.62F));
            }
            case 3 -> {
                // Removing the cinematic ends the camera override on the next tick as well;
                // restoreCamera below does it immediately for the caster.
                CINEMATICS.remove(payload.casterId());
                TRAILS.add(new BlitzTrail(payload.casterId(), start, target, now,
                        14, payload.seed(), false));
                BURSTS.add(new ImpactBurst(payload.casterId(), center, now,
                        Math.max(16, payload.durationTicks()), payload.seed(), true, 1F));
                if (isLocalCaster(payload.casterId())) {
                    restoreCamera();
                }
            }
            case 4 -> {
                CINEMATICS.remove(payload.casterId());
                if (isLocalCaster(payload.casterId())) {
                    restoreCamera();
                }
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // Leaving a world clears all state and the clock origin so a later level does not inherit
        // stale entries or an offset time.
        if (client.level == null || client.player == null) {
            CINEMATICS.clear();
            TRAILS.clear();
            BURSTS.clear();
            sliceShakeStartedAt = -1000F;
            sliceShakeDuration = 0F;
            sliceShakeStrength = 0F;
            timeOrigin = Long.MIN_VALUE;
            restoreCamera();
            return;
        }
        float now = gameTime(client.level);
        // Cinematics linger 4 ticks past their duration, while trails and bursts expire exactly at
        // theirs.
        CINEMATICS.values().removeIf(visual ->
                now - visual.startedAt() > visual.durationTicks() + 4);
        TRAILS.removeIf(trail -> now - trail.startedAt() > trail.durationTicks());
        BURSTS.removeIf(burst -> now - burst.startedAt() > burst.durationTicks());
        CinematicVisual local = CINEMATICS.get(client.player.getUUID());
        // restoreCamera is a no-op when nothing was saved, so calling it every tick without a
        // cinematic costs nothing.
        if (local == null) {
            restoreCamera();
            return;
        }
        // Covers a cinematic that reaches this client without beginCamera having run, so the
        // original camera is still saved.
        if (previousCameraType == null) {
            beginCamera();
        }
        // The camera entity and mode are reapplied every tick because they can be changed
        // elsewhere between ticks; if the target is not found the current camera entity stays.
        Entity stableTarget = entity(local.targetId());
        if (stableTarget != null) {
            client.setCameraEntity(stableTarget);
        }
        if (client.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
            client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideLuck(RenderLivingEvent.Pre<?, ?> event) {
        // Cancelling at highest priority stops the entity from being drawn while its
        // thunderFiendHidden flag is true.
        if (event.getEntity() instanceof LuckVoltiaEntity luck && luck.thunderFiendHidden()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideCinematicCaster(RenderPlayerEvent.Pre event) {
        CinematicVisual visual = CINEMATICS.get(event.getEntity().getUUID());
        LocalPlayer local = Minecraft.getInstance().player;
        // A player is hidden only on the clients of that cinematic's caster and target, so other
        // viewers still see them.
        if (visual != null && local != null && (local.getUUID().equals(visual.casterId())
                || local.getUUID().equals(visual.targetId()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cameraAngles(ViewportEvent.ComputeCameraAngles event) {
        CinematicVisual visual = localCinematic();
        if (visual == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // Adding the partial tick makes the orbit move smoothly between ticks; without a level the
        // age collapses to zero.
        float now = client.level == null ? visual.startedAt()
                : gameTime(client.level) + (float) event.getPartialTick();
        float age = now - visual.startedAt();
        float progress = Mth.clamp(age / visual.durationTicks(), 0F, 1F);
        // Yaw sweeps 118 degrees over the cinematic from a seed-dependent start; at progress 0.5
        // it is seed times 0.021 plus 59, and pitch is back at 17.5 after one sine cycle.
        float orbit = visual.seed() * 0.021F + progress * 118F;
        float pitch = 17.5F + Mth.sin(progress * (float) Math.PI * 2F) * 0.75F;
        float roll = 0F;
        float shakeAge = now - sliceShakeStartedAt;
        if (shakeAge >= 0F && shakeAge < sliceShakeDuration) {
            // The shake envelope falls off quadratically: with duration 5 and age 1 it is 0.8
            // squared times 1.55, about 0.99, reaching zero at the end of the window.
            float envelope = 1F - shakeAge / sliceShakeDuration;
            envelope = envelope * envelope * sliceShakeStrength;
            orbit += Mth.sin(shakeAge * 5.9F) * 2.45F * envelope;
            pitch += Mth.sin(shakeAge * 7.4F + 0.85F) * 1.75F * envelope;
            roll = Mth.sin(shakeAge * 6.7F + 1.7F) * 1.15F * envelope;
        }
        event.setYaw(orbit);
        event.setPitch(pitch);
        event.setRoll(roll);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cameraDistance(CalculateDetachedCameraDistanceEvent event) {
        if (localCinematic() != null) {
            // Sets the third-person distance to 15 for the local cinematic so the view sits
            // outside the 10-block dome.
            event.setDistance(15F);
        }
    }

    @SubscribeEvent
    public static void cinematicBars(RenderGuiEvent.Post event) {
        CinematicVisual visual = localCinematic();
        if (visual == null) {
            return;
        }
        int width = event.getGuiGraphics().guiWidth();
        int height = event.getGuiGraphics().guiHeight();
        // Each bar is 9.5 percent of the GUI height with an 18-pixel floor: height 480 gives 46,
        // height 150 gives 14.25, so 18.
        int barHeight = Math.max(18, Math.round(height * 0.095F));
        event.getGuiGraphics().fill(0, 0, width, barHeight, 0xE8000000);
        event.getGuiGraphics().fill(0, height - barHeight, width, height, 0xE8000000);
        Minecraft client = Minecraft.getInstance();
        // Without a level the age is forced to 10 so the flash below is skipped.
        float age = client.level == null ? 10F : gameTime(client.level) - visual.startedAt();
        if (age < 10F) {
            // The flash fades quadratically over the first 10 ticks: at age 5 it is 0.5 squared,
            // 0.25, so alpha 205 times 0.25 rounds to 51, placed in the top byte over a fixed RGB.
            float flash = 1F - Mth.clamp(age / 10F, 0F, 1F);
            flash *= flash;
            int alpha = Mth.clamp(Math.round(205F * flash), 0, 205);
            event.getGuiGraphics().fill(0, 0, width, height, (alpha << 24) | 0x00B9F8FF);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        // Drawing after entities lets the translucent effects layer over the world and entities
        // already drawn this frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        // The group pass runs through CloverSharedInk.groups, which calls renderSharedGroup for
        // each of its groups.
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null
                || (CINEMATICS.isEmpty() && TRAILS.isEmpty() && BURSTS.isEmpty())) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float now = gameTime(client.level) + partialTick;
        // All effect positions are made camera-relative by subtracting this, matching the pose
        // matrix of this stage.
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
        Matrix4f matrix = event.getPoseStack().last().pose();

        // Four render types are drawn in a fixed order, dome fill, glow, dome lightning, then
        // trails and bursts, and each is flushed with endBatch before the next is opened, so later
        // passes draw over earlier ones.
        VertexConsumer domeFill = buffers.getBuffer(CloverLightningRenderTypes
                .thunderFiendDome());
        // Each loop visits only the items CloverSharedInk.selected returns for the current group,
        // chosen by the caster or ink owner UUID.
        for (CinematicVisual visual : CloverSharedInk.selected(CINEMATICS.values(),
                item -> CloverSharedInk.select(((CinematicVisual) item).casterId))) {
            renderDome(domeFill, matrix, visual, now, camera, false);
        }
        for (ImpactBurst burst : CloverSharedInk.selected(BURSTS,
                item -> CloverSharedInk.select(((ImpactBurst) item).inkOwner))) {
            if (burst.finisher()) {
                renderFinisherSphere(domeFill, matrix, burst, now, camera, false);
            }
        }
        buffers.endBatch(CloverLightningRenderTypes.thunderFiendDome());

        VertexConsumer glow = buffers.getBuffer(CloverLightningRenderTypes
                .thunderFiendGlow());
        for (CinematicVisual visual : CloverSharedInk.selected(CINEMATICS.values(),
                item -> CloverSharedInk.select(((CinematicVisual) item).casterId))) {
            // The glow pass reuses renderDome with the glow flag, which draws a slightly larger,
            // fainter shell with a shifted texture offset.
            renderDome(glow, matrix, visual, now, camera, true);
        }
        for (ImpactBurst burst : CloverSharedInk.selected(BURSTS,
                item -> CloverSharedInk.select(((ImpactBurst) item).inkOwner))) {
            if (burst.finisher()) {
                renderFinisherSphere(glow, matrix, burst, now, camera, true);
            }
        }
        buffers.endBatch(CloverLightningRenderTypes.thunderFiendGlow());

        VertexConsumer domeLightning = buffers.getBuffer(CloverLightningRenderTypes
                .thunderGodGloves());
        for (CinematicVisual visual : CloverSharedInk.selected(CINEMATICS.values(),
                item -> CloverSharedInk.select(((CinematicVisual) item).casterId))) {
            renderDomeLightning(domeLightning, matrix, visual, now, camera);
        }
        buffers.endBatch(CloverLightningRenderTypes.thunderGodGloves());

        VertexConsumer lightning = buffers.getBuffer(CloverLightningRenderTypes
                .thunderFiendTrail());
        for (BlitzTrail trail : CloverSharedInk.selected(TRAILS,
                item -> CloverSharedInk.select(((BlitzTrail) item).casterId))) {
            renderTrail(lightning, matrix, trail, now, camera);
        }
        for (ImpactBurst burst : CloverSharedInk.selected(BURSTS,
                item -> CloverSharedInk.select(((ImpactBurst) item).inkOwner))) {
            // Every burst gets bolts here, finishers included, in addition to their sphere in the
            // earlier passes.
            renderBurst(lightning, matrix, burst, now, camera);
        }
        buffers.endBatch(CloverLightningRenderTypes.thunderFiendTrail());
    }

    private static void renderDome(VertexConsumer vc, Matrix4f matrix,
            CinematicVisual visual, float now, Vec3 camera, boolean glow) {
        float age = now - visual.startedAt();
        float progress = Mth.clamp(age / visual.durationTicks(), 0F, 1F);
        // The dome grows over its first 9 ticks and fades over its last 10: radius runs from 1.8
        // at age 0 to 10 at age 9, and with duration 100 at age 95 the fade is 0.5.
        float enter = ease(Mth.clamp(age / 9F, 0F, 1F));
        float fade = Mth.clamp((visual.durationTicks() - age) / 10F, 0F, 1F);
        // The sine term adds a small pulse of 1.2 percent that completes seven cycles over the
        // cinematic.
        float radius = 10F * (0.18F + enter * 0.82F)
                * (1F + Mth.sin(progress * (float) Math.PI * 7F) * 0.012F);
        // Alpha is the base opacity times entry and fade, so a full dome at fade 0.5 gets 105
        // times 0.5, rounded to 53.
        int alpha = Math.round((glow ? 58F : 105F) * enter * fade);
        addSphere(vc, matrix, visual.center().subtract(camera),
                radius * (glow ? 1.015F : 1F), glow ? 2F : 0F, 35,
                glow ? 185 : 135, 255, alpha);
    }

    private static void renderFinisherSphere(VertexConsumer vc, Matrix4f matrix,
            ImpactBurst burst, float now, Vec3 camera, boolean glow) {
        float age = now - burst.startedAt();
        float progress = Mth.clamp(age / burst.durationTicks(), 0F, 1F);
        // The finisher sphere eases from radius 1.2 to 11 while its opacity falls linearly to zero
        // over the burst duration.
        float radius = 1.2F + ease(progress) * 9.8F;
        float fade = 1F - progress;
        addSphere(vc, matrix, burst.center().subtract(camera),
                radius * (glow ? 1.05F : 1F), glow ? 2F : 0F, 105, 225, 255,
                Math.round((glow ? 92F : 145F) * fade));
    }

    /**
     * Emits one quad per latitude and longitude cell with UVs spanning 0 to 1 plus uOffset; the
     * caller's render type decides how the four-vertex groups are drawn.
     */
    private static void addSphere(VertexConsumer vc, Matrix4f matrix, Vec3 center,
            float radius, float uOffset, int red, int green, int blue, int alpha) {
        for (int lat = 0; lat < DOME_LATITUDES; lat++) {
            float v0 = lat / (float) DOME_LATITUDES;
            float v1 = (lat + 1F) / DOME_LATITUDES;
            // Latitude angle runs from minus half pi at the bottom pole to half pi at the top, so
            // the sphere is closed at both ends.
            float phi0 = -((float) Math.PI * 0.5F) + v0 * (float) Math.PI;
            float phi1 = -((float) Math.PI * 0.5F) + v1 * (float) Math.PI;
            for (int longitude = 0; longitude < DOME_LONGITUDES; longitude++) {
                float u0 = longitude / (float) DOME_LONGITUDES;
                float u1 = (longitude + 1F) / DOME_LONGITUDES;
                float theta0 = u0 * (float) Math.PI * 2F;
                float theta1 = u1 * (float) Math.PI * 2F;
                sphereVertex(vc, matrix, center, radius, phi0, theta0,
                        uOffset + u0, v0, red, green, blue, alpha);
                sphereVertex(vc, matrix, center, radius, phi0, theta1,
                        uOffset + u1, v0, red, green, blue, alpha);
                sphereVertex(vc, matrix, center, radius, phi1, theta1,
                        uOffset + u1, v1, red, green, blue, alpha);
                sphereVertex(vc, matrix, center, radius, phi1, theta0,
                        uOffset + u0, v1, red, green, blue, alpha);
            }
        }
    }

    private static void sphereVertex(VertexConsumer vc, Matrix4f matrix, Vec3 center,
            float radius, float phi, float theta, float u, float v,
            int red, int green, int blue, int alpha) {
        // Standard spherical coordinates: cos phi sets the horizontal ring radius and sin phi the
        // height above the center.
        float horizontal = Mth.cos(phi);
        vc.addVertex(matrix, (float) center.x + radius * horizontal * Mth.cos(theta),
                        (float) center.y + radius * Mth.sin(phi),
                        (float) center.z + radius * horizontal * Mth.sin(theta))
                .setColor(red, green, blue, alpha).setUv(u, v);
    }

    private static void renderDomeLightning(VertexConsumer vc, Matrix4f matrix,
            CinematicVisual visual, float now, Vec3 camera) {
        // The random stream changes every 3 ticks, so the 30 surface bolts hold a pattern for 3
        // ticks and then jump: now 7.5 gives group 2 until now reaches 9.
        long strikeGroup = (long) Math.floor(now / 3F);
        RandomSource random = RandomSource.create(visual.seed() ^ strikeGroup * -7046029254386353131L);
        Vec3 localCenter = visual.center().subtract(camera);
        // Uses the same 9-tick eased growth as the dome fill, so bolts sit on the visible surface
        // while it expands.
        double radius = 10F * ease(Mth.clamp((now - visual.startedAt()) / 9F, 0F, 1F));
        for (int index = 0; index < 30; index++) {
            Vec3 normal = randomUnitVector(random);
            Vec3 tangentSeed = randomUnitVector(random);
            // Removes the normal component so the tangent lies along the surface; if the two
            // random vectors are nearly parallel it falls back to a cross product with the up
            // axis.
            Vec3 tangent = tangentSeed.subtract(normal.scale(tangentSeed.dot(normal)));
            if (tangent.lengthSqr() < 1.0E-6) {
                tangent = normal.cross(new Vec3(0D, 1D, 0D));
            }
            tangent = tangent.normalize();
            // Offsetting the normal by 0.22 to 0.60 along the tangent and renormalizing keeps the
            // bolt end on the sphere, a short arc from its start.
            Vec3 terminal = normal.add(tangent.scale(0.22D + random.nextDouble() * 0.38D)).normalize();
            // Widths fall between 0.022 and 0.040 and the last argument between 170 and 245, since
            // nextInt(76) yields 0 to 75.
            CloverLightningEffects.renderBranchingBolt(vc, matrix,
                    localCenter.add(normal.scale(radius)), localCenter.add(terminal.scale(radius)),
                    random, 0.022F + random.nextFloat() * 0.018F, 170 + random.nextInt(76));
        }
    }

    private static void renderTrail(VertexConsumer vc, Matrix4f matrix,
            BlitzTrail trail, float now, Vec3 camera) {
        float age = now - trail.startedAt();
        float progress = Mth.clamp(age / trail.durationTicks(), 0F, 1F);
        // Opacity falls as (1 - progress) to the power 1.85, so it drops faster early than a
        // linear fade.
        float alpha = (float) Math.pow(1F - progress, 1.85D);
        Vec3 start = trail.start().subtract(camera);
        Vec3 end = trail.end().subtract(camera);
        Vec3 overallVector = end.subtract(start);
        // The wavefront eases from start to end over the first 4 ticks; the full-length bolts
        // above it are drawn from the first frame.
        float travel = ease(Mth.clamp(age / 4F, 0F, 1F));
        Vec3 wavefront = start.add(overallVector.scale(travel));
        // Each trail reseeds from its own seed every frame, so its bolts keep the same shape; the
        // draws are consumed in a fixed order, and changing the count or order of any draw
        // reshapes every later bolt.
        RandomSource random = RandomSource.create(trail.seed());

        int ionCloud = 8;
        for (int index = 0; index < ionCloud; index++) {
            Vec3 offset = randomUnitVector(random).scale(0.28D * random.nextDouble());
            CloverLightningEffects.renderBranchingBolt(vc, matrix, start.add(offset),
                    end.add(offset.scale(0.25D)), random, 0.022F, Math.round(105F * alpha));
        }
        CloverLightningEffects.renderBranchingBolt(vc, matrix, start, end, random, 0.105F,
                Math.round(238F * alpha));

        int strands = 20;
        for (int index = 0; index < strands; index++) {
            Vec3 offset = randomUnitVector(random).scale(0.42D * random.nextDouble());
            CloverLightningEffects.renderBranchingBolt(vc, matrix, start.add(offset),
                    wavefront.add(offset.scale(0.35D)), random, 0.043F * (0.55F + alpha * 0.45F),
                    Math.round(248F * alpha));
        }
        for (int core = 0; core < 3; core++) {
            Vec3 offset = randomUnitVector(random).scale(core == 0 ? 0D : 0.055D + core * 0.025D);
            CloverLightningEffects.renderBranchingBolt(vc, matrix, start.add(offset),
                    wavefront.add(offset.scale(0.4D)), random,
                    0.105F * (1F - core * 0.16F), Math.round((246F - core * 24F) * alpha));
        }
        for (int corona = 0; corona < 4; corona++) {
            Vec3 direction = randomUnitVector(random);
            Vec3 offset = direction.scale(0.22D + random.nextDouble() * 0.38D);
            CloverLightningEffects.renderBranchingBolt(vc, matrix, start.add(offset),
                    wavefront.subtract(offset.scale(0.5D)), random, 0.052F, Math.round(146F * alpha));
        }
        CloverLightningEffects.renderBranchingBolt(vc, matrix, start, wavefront,
                random, 0.145F, Math.round(255F * alpha));

        // Impact sparks at the wavefront keep full strength through age 1, then fade to nothing by
        // age 7, while their radius shrinks from 1.85 toward 1.295.
        float landing = 1F - Mth.clamp((age - 1F) / 6F, 0F, 1F);
        double impactRadius = 1.85D * (0.7D + landing * 0.3D);
        for (int strike = 0; strike < 12; strike++) {
            Vec3 direction = randomUnitVector(random);
            Vec3 spark = wavefront.add(direction.scale(impactRadius
                    * (0.55D + random.nextDouble() * 0.45D)));
            CloverLightningEffects.renderBranchingBolt(vc, matrix, wavefront, spark, random,
                    0.058F, Math.round(255F * alpha * landing));
        }
    }

    private static void renderBurst(VertexConsumer vc, Matrix4f matrix,
            ImpactBurst burst, float now, Vec3 camera) {
        float age = now - burst.startedAt();
        float progress = Mth.clamp(age / burst.durationTicks(), 0F, 1F);
        float alpha = 1F - progress;
        // The burst radius eases outward from zero: a finisher at scale 1 reaches 10.5 blocks, a
        // normal hit at scale 0.62 about 1.74.
        double radius = (burst.finisher() ? 10.5D : 2.8D) * burst.scale()
                * ease(progress);
        Vec3 localCenter = burst.center().subtract(camera);
        RandomSource random = RandomSource.create(burst.seed());
        // Finishers get 34 bolts, bursts with scale above 2 (the cinematic start) get 30, and all
        // others 14.
        int strikes = burst.finisher() ? 34 : (burst.scale() > 2F ? 30 : 14);
        for (int index = 0; index < strikes; index++) {
            Vec3 direction = randomUnitVector(random);
            Vec3 end = localCenter.add(direction.scale(radius * (0.65D + random.nextDouble() * 0.35D)));
            CloverLightningEffects.renderBranchingBolt(vc, matrix, localCenter, end,
                    random, burst.finisher() ? 0.052F : 0.025F, Math.round(255F * alpha));
        }
    }

    private static void beginCamera() {
        Minecraft client = Minecraft.getInstance();
        // Only the first call saves the current camera, so repeated calls from handle and
        // clientTick never overwrite the original view with the forced one.
        if (previousCameraType == null) {
            previousCameraType = client.options.getCameraType();
            previousCameraEntity = client.getCameraEntity();
        }
        client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
    }

    private static void restoreCamera() {
        if (previousCameraType == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        client.options.setCameraType(previousCameraType);
        // Falls back to the local player when the saved camera entity is gone, and clears the
        // saved state so a second call does nothing.
        if (previousCameraEntity != null && !previousCameraEntity.isRemoved()) {
            client.setCameraEntity(previousCameraEntity);
        } else if (client.player != null) {
            client.setCameraEntity(client.player);
        }
        previousCameraType = null;
        previousCameraEntity = null;
    }

    private static CinematicVisual localCinematic() {
        Minecraft client = Minecraft.getInstance();
        return client.player == null ? null : CINEMATICS.get(client.player.getUUID());
    }

    private static boolean isLocalCaster(UUID casterId) {
        Minecraft client = Minecraft.getInstance();
        return client.player != null && casterId.equals(client.player.getUUID());
    }

    private static Entity entity(UUID id) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return null;
        }
        // Linear scan over the level's rendered entities; returns null when the target is not
        // loaded on this client.
        for (Entity candidate : client.level.entitiesForRendering()) {
            if (id.equals(candidate.getUUID())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Removes the oldest of this caster's rapid trails, first in list order, until no more than
     * keep remain by the selected count.
     */
    private static void trimRapidTrails(UUID casterId, int keep) {
        int count = 0;
        for (BlitzTrail trail : CloverSharedInk.selected(TRAILS,
                item -> CloverSharedInk.select(((BlitzTrail) item).casterId))) {
            if (trail.rapid() && casterId.equals(trail.casterId())) {
                count++;
            }
        }
        while (count > keep) {
            for (int index = 0; index < TRAILS.size(); index++) {
                BlitzTrail trail = TRAILS.get(index);
                if (trail.rapid() && casterId.equals(trail.casterId())) {
                    TRAILS.remove(index);
                    count--;
                    break;
                }
            }
        }
    }

    private static Vec3 randomUnitVector(RandomSource random) {
        // Picks height uniformly in minus 1 to 1 and an angle uniformly around the axis, which
        // spreads points evenly over the unit sphere.
        double y = random.nextDouble() * 2D - 1D;
        double angle = random.nextDouble() * Math.PI * 2D;
        double horizontal = Math.sqrt(Math.max(0D, 1D - y * y));
        return new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
    }

    private static float ease(float value) {
        // Smoothstep curve over 0 to 1: 0.5 maps to 0.5 and 0.25 to 0.15625, with zero slope at
        // both ends.
        return value * value * (3F - 2F * value);
    }

    /**
     * Start tick and duration are on the gameTime scale; center is the dome position and targetId
     * is the entity the camera follows.
     */
    private record CinematicVisual(UUID casterId, UUID targetId, Vec3 center,
            float startedAt, int durationTicks, int seed) {
    }

    /**
     * The rapid flag marks trails from hit indexes 3 and above, the only ones trimRapidTrails
     * removes.
     */
    private record BlitzTrail(UUID casterId, Vec3 start, Vec3 end,
            float startedAt, int durationTicks, int seed, boolean rapid) {
    }

    /**
     * inkOwner is the caster UUID used for group selection; scale multiplies the burst radius and
     * above 2 raises the strike count.
     */
    private record ImpactBurst(UUID inkOwner, Vec3 center, float startedAt,
            int durationTicks, int seed, boolean finisher, float scale) {
    }
}
