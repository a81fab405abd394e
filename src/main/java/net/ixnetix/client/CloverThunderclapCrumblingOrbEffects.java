/*
 * Draws client-side lightning orbs. In the after-level render stage, each frame gathers live
 * ThunderclapCrumblingOrbEntity instances within 224 blocks of the camera. It also gathers short
 * impact bursts that addImpact queued from network payloads, stamped with the level's game time.
 * Each one becomes a camera-relative RenderedOrb, and all of them are drawn in three batched
 * passes: core spheres, glow spheres, then branching bolts. The static impact list is pruned by
 * the render handler once entries are eight ticks old. drawFusedOrb reuses the same bolt generator
 * around a CloverFireballMesh ball.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.ixnetix.entity.ThunderclapCrumblingOrbEntity;
import net.ixnetix.network.CloverThunderclapCrumblingOrbServerHandler;
import net.ixnetix.network.CloverThunderclapOrbImpactPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverThunderclapCrumblingOrbEffects {
    /**
     * Sphere tessellation: 12 latitude bands by 18 longitude slices, so each renderSphere call
     * emits 216 quads (864 vertices).
     */
    private static final int LATITUDE_SEGMENTS = 12;
    private static final int LONGITUDE_SEGMENTS = 18;
    /**
     * Impact lifetime in ticks, used both for pruning IMPACTS in render and for the null cut-off
     * in impactRenderData.
     */
    private static final int IMPACT_DURATION_TICKS = 8;
    /**
     * Kept squared so it compares directly with distanceToSqr without a square root.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 224.0D * 224.0D;
    /**
     * Appended to by addImpact and pruned in render once entries reach IMPACT_DURATION_TICKS.
     */
    private static final List<OrbImpact> IMPACTS = new ArrayList<>();

    private CloverThunderclapCrumblingOrbEffects() {
    }

    /**
     * Impacts are timed against the level's game time, so a payload arriving with no level loaded
     * is dropped.
     */
    public static void addImpact(CloverThunderclapOrbImpactPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        IMPACTS.add(new OrbImpact(
                payload.caster(),
                new Vec3(payload.x(), payload.y(), payload.z()),
                payload.large(),
                payload.seed(),
                minecraft.level.getGameTime()));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> {
            // The handler receives every render stage, but only AFTER_LEVEL draws anything.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        List<ThunderclapCrumblingOrbEntity> orbs = new ArrayList<>();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof ThunderclapCrumblingOrbEntity orb
                    && CloverSharedInk.select(orb)
                    && !orb.isRemoved()
                    && orb.distanceToSqr(camera) <= MAX_RENDER_DISTANCE_SQR) {
                orbs.add(orb);
            }
        }
        // Pruning runs before the emptiness check, so expired impacts are cleared even on frames
        // where nothing ends up drawn.
        IMPACTS.removeIf(orbImpact -> timeSince(level, orbImpact) >= IMPACT_DURATION_TICKS);
        if (orbs.isEmpty() && IMPACTS.isEmpty()) {
            return;
        }
        // Farthest first, so within each batch nearer orbs' translucent layers are emitted after
        // farther ones.
        orbs.sort(Comparator.comparingDouble((ThunderclapCrumblingOrbEntity candidate) -> candidate.distanceToSqr(camera)).reversed());

        // time is a continuous tick clock; it drives the pulse in renderData and the four-tick
        // bolt reseeding in renderBolts.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float time = level.getGameTime() + partialTick;
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        PoseStack poseStack = event.getPoseStack();
        minecraft.getMainRenderTarget().bindWrite(false);
        poseStack.pushPose();
        // Orb centres are stored relative to the camera, so only the view rotation in the
        // model-view matrix is needed on top.
        poseStack.mulPose(event.getModelViewMatrix());
        Matrix4f matrix = poseStack.last().pose();
        List<RenderedOrb> renderedOrbs = new ArrayList<>(orbs.size());
        for (ThunderclapCrumblingOrbEntity orb : orbs) {
            RenderedOrb rendered = renderData(orb, partialTick, time, camera);
            if (rendered != null) {
                renderedOrbs.add(rendered);
            }
        }
        // Impacts pass through CloverSharedInk.selected keyed on their caster, just as live orbs
        // pass CloverSharedInk.select.
        for (OrbImpact impact : CloverSharedInk.selected(IMPACTS, hit -> CloverSharedInk.select(hit.caster()))) {
            RenderedOrb rendered = impactRenderData(impact, partialTick, camera);
            if (rendered != null) {
                renderedOrbs.add(rendered);
            }
        }
        drawOrbs(renderedOrbs, matrix, buffers, time);
        poseStack.popPose();
        });
    }

    /**
     * Draws the mesh surface with the orb-core render type and flushes it, then draws bolts with
     * the shell type when black. The bolt roll is age * 0.74, and age also serves as the bolt
     * clock. Passing impact = true suppresses the trailing bolts.
     */
    static void drawFusedOrb(
            PoseStack.Pose pose,
            MultiBufferSource.BufferSource buffers,
            CloverFireballMesh.Ball ball,
            double now,
            float age,
            boolean impact,
            boolean black) {
        RenderType skin = CloverLightningRenderTypes.thunderclapOrbCore();
        CloverFireballMesh.drawOrbSurface(buffers.getBuffer(skin), pose, ball, now);
        buffers.endBatch(skin);

        RenderType bolts = black
                ? CloverLightningRenderTypes.thunderGodGlovesShell()
                : CloverLightningRenderTypes.thunderGodGloves();
        RenderedOrb orb = new RenderedOrb(ball.center(), (float) ball.radius(), true,
                ball.seed(), ball.direction(), age * 0.74F, impact);
        renderBolts(buffers.getBuffer(bolts), pose.pose(), orb, age);
        buffers.endBatch(bolts);
    }

    /**
     * Each pass ends with endBatch before the next begins, so all cores reach the frame before any
     * glow and all glows before any bolt. The core pass draws a white sphere at 0.60 radius and a
     * tinted, counter-rotating one at 0.82 radius. The glow pass draws shells at 1.12 and 1.48
     * radius with a u offset of 2.0, and large orbs get slightly higher alpha.
     */
    private static void drawOrbs(List<RenderedOrb> renderedOrbs, Matrix4f matrix, MultiBufferSource.BufferSource buffers, float time) {
        VertexConsumer core = buffers.getBuffer(CloverLightningRenderTypes.thunderclapOrbCore());
        for (RenderedOrb orb : renderedOrbs) {
            renderSphere(core, matrix, orb.center(), orb.radius() * 0.60F, orb.roll(), 0.0F, 255, 255, 255, 255);
            renderSphere(core, matrix, orb.center(), orb.radius() * 0.82F, -orb.roll() * 0.72F, 0.0F, 194, 246, 255, 222);
        }
        buffers.endBatch(CloverLightningRenderTypes.thunderclapOrbCore());

        VertexConsumer glow = buffers.getBuffer(CloverLightningRenderTypes.thunderclapOrbGlow());
        for (RenderedOrb orb : renderedOrbs) {
            renderSphere(glow, matrix, orb.center(), orb.radius() * 1.12F, 0.0F, 2.0F, 92, 228, 255, orb.large() ? 142 : 126);
            renderSphere(glow, matrix, orb.center(), orb.radius() * 1.48F, 0.0F, 2.0F, 42, 176, 255, orb.large() ? 72 : 62);
        }
        buffers.endBatch(CloverLightningRenderTypes.thunderclapOrbGlow());

        VertexConsumer bolts = buffers.getBuffer(CloverLightningRenderTypes.thunderGodGloves());
        for (RenderedOrb orb : renderedOrbs) {
            renderBolts(bolts, matrix, orb, time);
        }
        buffers.endBatch(CloverLightningRenderTypes.thunderGodGloves());
    }

    /**
     * Radius is base × growth × pulse, with growth eased out. A small orb at age 1.25 has linear
     * growth 0.5, which eases to 1 - 0.5² = 0.75. The pulse stays between 0.905 and 1.015, with
     * its phase offset by entity id. At age 0 growth is 0, so the radius falls under 0.02 and the
     * orb is skipped by returning null.
     */
    private static RenderedOrb renderData(ThunderclapCrumblingOrbEntity orb, float partialTick, float time, Vec3 camera) {
        boolean large = CloverThunderclapCrumblingOrbServerHandler.isLarge(orb);
        float baseRadius = large ? 0.45F : 0.2448F;
        float age = orb.tickCount + partialTick;
        float growth = Mth.clamp(age / (large ? 4.0F : 2.5F), 0.0F, 1.0F);
        growth = 1.0F - (1.0F - growth) * (1.0F - growth);
        float pulse = 0.96F + Mth.sin(time * (large ? 0.36F : 0.53F) + orb.getId() * 0.71F) * 0.055F;
        float radius = baseRadius * growth * pulse;
        if (radius < 0.02F) {
            return null;
        }

        // Interpolates between the previous and current tick positions, then shifts into
        // camera-relative space.
        Vec3 center = new Vec3(
                Mth.lerp(partialTick, orb.xo, orb.getX()),
                Mth.lerp(partialTick, orb.yo, orb.getY()),
                Mth.lerp(partialTick, orb.zo, orb.getZ())).subtract(camera);
        Vec3 direction = orb.getDeltaMovement();
        // A near-zero velocity falls back to +Z instead of normalizing a zero vector; this
        // direction orients the trailing bolts.
        if (direction.lengthSqr() < 0.000001D) {
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            direction = direction.normalize();
        }
        float roll = age * (large ? 0.74F : 1.18F);
        return new RenderedOrb(center, radius, large, orb.getId(), direction, roll, false);
    }

    /**
     * progress runs over [0, 1) across the eight ticks, and the radius grows from 0.75× to 5.85×
     * base with a 7-half-wave wobble. For a small impact at progress 0.5: 0.17 × 3.3 = 0.561, then
     * sin(3.5π) = -1 gives × 0.92 ≈ 0.516. The payload seed fixes the heading and stands in for
     * the entity id as the bolt seed. roll spins 2.4 turns over the impact's life.
     */
    private static RenderedOrb impactRenderData(OrbImpact impact, float partialTick, Vec3 camera) {
        float age = (float) (Minecraft.getInstance().level.getGameTime() - impact.startedAt()) + partialTick;
        if (age < 0.0F || age >= IMPACT_DURATION_TICKS) {
            return null;
        }
        float progress = age / IMPACT_DURATION_TICKS;
        float base = impact.large() ? 0.36F : 0.17F;
        float radius = base * (0.75F + progress * 5.1F) * (1.0F + Mth.sin(progress * Mth.PI * 7.0F) * 0.08F);
        Vec3 direction = new Vec3(Math.cos(impact.seed() * 0.137D), 0.28D, Math.sin(impact.seed() * 0.137D)).normalize();
        return new RenderedOrb(impact.center().subtract(camera), radius, impact.large(), impact.seed(),
                direction, progress * Mth.TWO_PI * 2.4F, true);
    }

    /**
     * Whole-tick age; the long difference is widened to float.
     */
    private static float timeSince(ClientLevel level, OrbImpact impact) {
        return level.getGameTime() - impact.startedAt();
    }

    /**
     * Every random draw comes from one RandomSource seeded by entityId and phase. The same orb
     * therefore gets an identical layout on every frame within a four-tick window, as long as the
     * draw order here stays the same. Radial bolts number 13 for large orbs and 8 for small ones,
     * crossing arcs 7 and 4, and trails 5 and 3.
     */
    private static void renderBolts(VertexConsumer bolts, Matrix4f matrix, RenderedOrb orb, float time) {
        // Reseeded every four ticks so the bolt layout flickers in steps.
        long phase = (long) Math.floor(time / 4.0F);
        RandomSource random = RandomSource.create(orb.entityId() * -7046029254386353131L ^ phase * -3335678366873096957L);
        int boltCount = orb.large() ? 13 : 8;
        for (int index = 0; index < boltCount; index++) {
            Vec3 normal = randomUnitVector(random);
            // Radial bolts start inside the sphere, at 0.34–0.74 radii. They end 1.42–2.70 radii
            // out, pushed sideways by a random tangent offset.
            Vec3 start = orb.center().add(normal.scale(orb.radius() * (0.34D + random.nextDouble() * 0.40D)));
            Vec3 tangent = randomUnitVector(random).scale(orb.radius() * (0.24D + random.nextDouble() * 0.62D));
            Vec3 end = orb.center().add(normal.scale(orb.radius() * (1.42D + random.nextDouble() * 1.28D))).add(tangent);
            CloverLightningEffects.renderBranchingBolt(
                    bolts,
                    matrix,
                    start,
                    end,
                    random,
                    (orb.large() ? 0.019F : 0.011F) + random.nextFloat() * (orb.large() ? 0.012F : 0.007F),
                    orb.large() ? 248 : 228);
        }

        int crossingArcs = orb.large() ? 7 : 4;
        for (int index = 0; index < crossingArcs; index++) {
            Vec3 first = randomUnitVector(random);
            Vec3 second = randomUnitVector(random);
            // Crossing arcs jump between two random points near the surface, at 0.78–1.08 radii.
            Vec3 start = orb.center().add(first.scale(orb.radius() * (0.78D + random.nextDouble() * 0.30D)));
            Vec3 end = orb.center().add(second.scale(orb.radius() * (0.78D + random.nextDouble() * 0.30D)));
            CloverLightningEffects.renderBranchingBolt(
                    bolts,
                    matrix,
                    start,
                    end,
                    random,
                    orb.large() ? 0.016F : 0.009F,
                    orb.large() ? 236 : 216);
        }

        // Impact bursts have no travel direction to trail from, so they stop after the arcs.
        if (orb.impact()) {
            return;
        }

        int trailCount = orb.large() ? 5 : 3;
        Vec3 backwards = orb.direction().scale(-1.0D);
        for (int index = 0; index < trailCount; index++) {
            Vec3 surface = randomUnitVector(random).scale(orb.radius() * (0.30D + random.nextDouble() * 0.42D));
            Vec3 start = orb.center().add(surface);
            Vec3 sidewaysSeed = randomUnitVector(random);
            // Removing the component along direction leaves an offset perpendicular to travel, so
            // trail ends fan out sideways behind the orb.
            Vec3 sideways = sidewaysSeed.subtract(orb.direction().scale(sidewaysSeed.dot(orb.direction()))).scale(orb.radius() * 0.34D);
            // Trail ends lie 2.0–4.1 radii behind the centre.
            Vec3 end = orb.center().add(backwards.scale(orb.radius() * (2.0D + random.nextDouble() * 2.1D))).add(sideways);
            CloverLightningEffects.renderBranchingBolt(
                    bolts,
                    matrix,
                    start,
                    end,
                    random,
                    orb.large() ? 0.014F : 0.008F,
                    orb.large() ? 220 : 196);
        }
    }

    /**
     * φ sweeps from -π/2 to π/2 and θ from 0 to 2π, shifted by roll. Each grid cell emits four
     * corners in quad winding. Texture u spans [0, 1] plus uOffset.
     */
    private static void renderSphere(VertexConsumer vertices, Matrix4f matrix, Vec3 center, float radius, float roll,
                                     float uOffset, int red, int green, int blue, int alpha) {
        for (int latitude = 0; latitude < LATITUDE_SEGMENTS; latitude++) {
            float v0 = latitude / (float) LATITUDE_SEGMENTS;
            float v1 = (latitude + 1) / (float) LATITUDE_SEGMENTS;
            float phi0 = -Mth.HALF_PI + v0 * Mth.PI;
            float phi1 = -Mth.HALF_PI + v1 * Mth.PI;
            for (int longitude = 0; longitude < LONGITUDE_SEGMENTS; longitude++) {
                float u0 = longitude / (float) LONGITUDE_SEGMENTS;
                float u1 = (longitude + 1) / (float) LONGITUDE_SEGMENTS;
                float theta0 = u0 * Mth.TWO_PI + roll;
                float theta1 = u1 * Mth.TWO_PI + roll;

                addSphereVertex(vertices, matrix, center, radius, phi0, theta0, uOffset + u0, v0, red, green, blue, alpha);
                addSphereVertex(vertices, matrix, center, radius, phi0, theta1, uOffset + u1, v0, red, green, blue, alpha);
                addSphereVertex(vertices, matrix, center, radius, phi1, theta1, uOffset + u1, v1, red, green, blue, alpha);
                addSphereVertex(vertices, matrix, center, radius, phi1, theta0, uOffset + u0, v1, red, green, blue, alpha);
            }
        }
    }

    /**
     * Converts spherical angles to a point: x and z scale by cos φ, and y is r·sin φ.
     */
    private static void addSphereVertex(VertexConsumer vertices, Matrix4f matrix, Vec3 center, float radius,
                                        float phi, float theta, float u, float v, int red, int green, int blue, int alpha) {
        float horizontal = Mth.cos(phi);
        float x = (float) center.x + radius * horizontal * Mth.cos(theta);
        float y = (float) center.y + radius * Mth.sin(phi);
        float z = (float) center.z + radius * horizontal * Mth.sin(theta);
        vertices.addVertex(matrix, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v);
    }

    /**
     * Drawing y uniformly in [-1, 1] and the angle uniformly yields points spread evenly over the
     * unit sphere. The max guards against a slightly negative value from rounding.
     */
    private static Vec3 randomUnitVector(RandomSource random) {
        double y = random.nextDouble() * 2.0D - 1.0D;
        double angle = random.nextDouble() * Math.PI * 2.0D;
        double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        return new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
    }

    /**
     * entityId seeds the bolt layout; for impacts it holds the payload seed.
     */
    private record RenderedOrb(Vec3 center, float radius, boolean large, int entityId, Vec3 direction,
                               float roll, boolean impact) {
    }

    /**
     * startedAt is the level game time when addImpact ran.
     */
    private record OrbImpact(UUID caster, Vec3 center, boolean large, int seed, long startedAt) {
    }
}
