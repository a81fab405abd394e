/*
 * Draws client-side wind and vortex effects as textured, alpha-faded quad ribbons, rings and
 * streaks. Network payloads register a hurricane visual per caster in a shared map, each client
 * tick drops expired ones, and the after-level render stage draws every remaining visual centred
 * on the caster's interpolated position. The public render methods let other renderers draw a
 * tornado, a triple-funnel ark or a fang beam into their own pose stack, with age and strength
 * supplied by the caller. Every shape is built from sampled points joined into quads by addQuad,
 * with white vertex colour and alpha scaled by strength.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverBlackHurricaneVisualPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Registers the static subscriber methods below on the client event bus only, so the tick and
 * render handlers never run on a dedicated server.
 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverBlackHurricaneEffects {
    /**
     * Keyed by caster, so a second payload from the same caster replaces the running visual and
     * restarts its timer instead of stacking a second one.
     */
    private static final Map<UUID, HurricaneVisual> HURRICANES = new HashMap<>();
    /**
     * Also sets the angular spacing in addHelix: the eight helices start 2π/8 apart.
     */
    private static final int HELIX_COUNT = 8;
    /**
     * Each helix samples 57 points (0 to 56 inclusive), giving 56 quads.
     */
    private static final int HELIX_SEGMENTS = 56;

    private CloverBlackHurricaneEffects() {
    }

    /**
     * Stores a visual starting at the current client game time; the payload position is kept only
     * as a fallback for when the caster cannot be found. Duration is clamped to at least 1 so
     * clientTick, which removes once elapsed ≥ duration, does not drop it on the very next tick.
     */
    public static void handle(CloverBlackHurricaneVisualPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        long now = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        HURRICANES.put(
                payload.casterId(),
                new HurricaneVisual(
                        payload.casterId(),
                        new Vec3(payload.x(), payload.y(), payload.z()),
                        now,
                        Math.max(1, payload.durationTicks()),
                        payload.seed()));
    }

    /**
     * Expiry runs after each client tick. Example: start tick 100 with duration 40 is removed on
     * the first tick where game time reaches 140.
     */
    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Leaving the world clears every visual so none carries over, with stale start ticks, into
        // the next level.
        if (minecraft.level == null) {
            HURRICANES.clear();
            return;
        }
        long now = minecraft.level.getGameTime();
        HURRICANES.entrySet().removeIf(entry -> now - entry.getValue().startTick() >= entry.getValue().durationTicks());
    }

    /**
     * Only the AFTER_LEVEL stage draws; the empty-map check skips all setup on frames with nothing
     * to show.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || HURRICANES.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }

        // Fraction of the way into the current tick, used to interpolate age and caster position
        // between ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // Binds the main render target so the geometry lands in the main framebuffer.
        minecraft.getMainRenderTarget().bindWrite(false);
        // The model-view matrix is pushed onto the stack here because renderHurricane emits
        // camera-relative coordinates; the push is balanced by the pop after the loop.
        event.getPoseStack().pushPose();
        event.getPoseStack().mulPose(event.getModelViewMatrix());
        for (HurricaneVisual hurricane : HURRICANES.values()) {
            renderHurricane(minecraft, hurricane, partialTick, event.getPoseStack(), buffers, camera);
        }
        event.getPoseStack().popPose();
        // Flushes the black-hurricane batch within this stage so all visuals queued above are
        // drawn now.
        buffers.endBatch(CloverRenderTypes.blackHurricane());
    }

    /**
     * Computes an envelope strength from age, then emits every layer of the hurricane around the
     * caster into one buffer. Strength scales radii, widths and alpha together, so the effect
     * grows out of and shrinks back into its centre.
     */
    private static void renderHurricane(
            Minecraft minecraft,
            HurricaneVisual hurricane,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource.BufferSource buffers,
            Vec3 camera) {
        // Age is in ticks with a fractional part. The envelope grows over the first 8 ticks and
        // fades over the last 9. Example with duration 40: at age 4, grow = smooth(0.5) = 0.5 and
        // fade = 1, so strength 0.5; at age 35.5, fade = smooth(4.5/9) = 0.5.
        float age = (float) (minecraft.level.getGameTime() - hurricane.startTick()) + partialTick;
        float grow = smooth(Mth.clamp(age / 8.0F, 0.0F, 1.0F));
        float fade = smooth(Mth.clamp((hurricane.durationTicks() - age) / 9.0F, 0.0F, 1.0F));
        float strength = grow * fade;
        // Near-zero strength draws nothing, so no geometry is sent for frames where it would be
        // invisible.
        if (strength <= 0.005F) {
            return;
        }

        Vec3 origin = currentOrigin(minecraft, hurricane, partialTick);
        poseStack.pushPose();
        // The stack already holds the view matrix, so the origin is made relative to the camera;
        // the 0.08 lift raises the base a little above the origin.
        poseStack.translate(origin.x - camera.x, origin.y - camera.y + 0.08D, origin.z - camera.z);
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer buffer = buffers.getBuffer(CloverRenderTypes.blackHurricane());

        // Layers are emitted in a fixed order into the same buffer: eight helices, then the ground
        // ring, ground vortex, suction streaks, orbiting dust and impact pulse.
        for (int helix = 0; helix < HELIX_COUNT; helix++) {
            addHelix(buffer, matrix, age, strength, helix, hurricane.seed());
        }
        addGroundRing(buffer, matrix, age, strength, hurricane.seed());
        addGroundVortex(buffer, matrix, age, strength, hurricane.seed());
        addSuctionStreaks(buffer, matrix, age, strength, hurricane.seed());
        addOrbitingDust(buffer, matrix, age, strength, hurricane.seed());
        addImpactPulse(buffer, matrix, age, strength);
        poseStack.popPose();
    }

    /**
     * Draws the same layers as renderHurricane at the current pose origin, but with the
     * windTornado render type and with age and strength from the caller. Batching is left to
     * whoever owns the buffer source.
     */
    public static void renderWindTornado(
            PoseStack poseStack,
            MultiBufferSource buffers,
            float age,
            float strength,
            int seed) {
        if (strength <= 0.005F) {
            return;
        }
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer buffer = buffers.getBuffer(CloverRenderTypes.windTornado());
        for (int helix = 0; helix < HELIX_COUNT; helix++) {
            addHelix(buffer, matrix, age, strength, helix, seed);
        }
        addGroundRing(buffer, matrix, age, strength, seed);
        addGroundVortex(buffer, matrix, age, strength, seed);
        addSuctionStreaks(buffer, matrix, age, strength, seed);
        addOrbitingDust(buffer, matrix, age, strength, seed);
        addImpactPulse(buffer, matrix, age, strength);
    }

    /**
     * Draws three funnels spaced along x, a spiral canopy above each, and wisps trailing off both
     * x ends, all with the windTornado render type.
     */
    public static void renderHeavenlyWindArk(
            PoseStack poseStack,
            MultiBufferSource buffers,
            float age,
            float strength,
            int seed) {
        if (strength <= 0.005F) {
            return;
        }
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer buffer = buffers.getBuffer(CloverRenderTypes.windTornado());

        for (int funnel = 0; funnel < 3; funnel++) {
            addArkFunnel(buffer, matrix, age, strength, seed, funnel);
        }
        addArkCrownCanopies(buffer, matrix, age, strength, seed);
        addArkTrailingWisps(buffer, matrix, age, strength, seed);
    }

    private static void addArkFunnel(
            VertexConsumer buffer,
            Matrix4f matrix,
            float age,
            float strength,
            int seed,
            int funnel) {
        // Funnels 0, 1 and 2 sit at x = -1.25, 0 and 1.25.
        float centerX = (funnel - 1) * 1.25F;
        int ribbonCount = 12;
        int segments = 36;
        for (int ribbon = 0; ribbon < ribbonCount; ribbon++) {
            Vec3 previousInner = null;
            Vec3 previousOuter = null;
            float previousU = 0.0F;
            // Each ribbon turns at a slightly different speed, starts 2π/12 from its neighbour,
            // and the funnel index and the seed's low 8 bits (up to 255 × 0.006 ≈ 1.53 rad) shift
            // the start angle.
            float phase = age * (0.30F + ribbon * 0.009F)
                    + ribbon * (float) Math.PI * 2.0F / ribbonCount
                    + funnel * 0.57F + (seed & 255) * 0.006F;
            for (int segment = 0; segment <= segments; segment++) {
                float progress = segment / (float) segments;
                // Height spans -0.76 at the bottom to 0.47 at the top.
                float y = -0.76F + progress * 1.23F;
                // Radius widens quickly near the bottom (progress^0.62), from 0.075 to 1.075, then
                // wobbles by ±5% and scales with strength.
                float radius = 0.075F + (float) Math.pow(progress, 0.62D) * 1.00F;
                radius *= 0.95F + Mth.sin(age * 0.21F + segment * 0.49F + ribbon) * 0.05F;
                radius *= strength;
                // Each ribbon winds about 2.45 turns from bottom to top, a little more for higher
                // ribbon indices.
                float angle = phase + progress * (float) Math.PI * 2.0F * (2.45F + ribbon * 0.025F);
                Vec3 radial = new Vec3(Mth.cos(angle), 0.0D, Mth.sin(angle));
                Vec3 center = new Vec3(centerX + radial.x * radius, y, radial.z * radius);
                // The ribbon lies across the radial direction, so its two edges are inner and
                // outer points at the same height; width grows with height and varies by ribbon
                // index mod 3.
                float halfWidth = (0.14F + progress * 0.18F + (ribbon % 3) * 0.012F) * strength;
                Vec3 currentInner = center.subtract(radial.scale(halfWidth));
                Vec3 currentOuter = center.add(radial.scale(halfWidth));
                float currentU = progress * 4.40F + ribbon * 0.17F;

                // The first sample only records its edges; each later sample is joined to the
                // previous one, so 37 samples give 36 quads.
                if (previousInner != null) {
                    addQuad(buffer, matrix,
                            previousInner, previousOuter, currentOuter, currentInner,
                            previousU, 0.0F, previousU, 1.0F, currentU, 1.0F, currentU, 0.0F,
                            Mth.floor(245.0F * strength));
                }
                previousInner = currentInner;
                previousOuter = currentOuter;
                previousU = currentU;
            }
        }

        // Six horizontal disks at progress 0.40 to 0.95. Each is split into two concentric bands
        // of 24 segments, and alpha rises by 9 per layer, from 145 to 190 times strength.
        for (int layer = 0; layer < 6; layer++) {
            float progress = 0.40F + layer * 0.11F;
            float y = -0.76F + progress * 1.23F;
            float outerRadius = (0.075F + (float) Math.pow(progress, 0.62D) * 0.98F) * strength;
            float rotation = age * 0.16F + funnel * 0.63F + layer * 0.28F;
            for (int band = 0; band < 2; band++) {
                // Band 0 covers radius 0 to half, band 1 half to full; the outer edge of each band
                // is lifted 0.012.
                float innerRadius = outerRadius * band / 2.0F;
                float bandOuterRadius = outerRadius * (band + 1) / 2.0F;
                for (int segment = 0; segment < 24; segment++) {
                    float u0 = segment / 24.0F;
                    float u1 = (segment + 1) / 24.0F;
                    float angle0 = rotation + u0 * (float) Math.PI * 2.0F;
                    float angle1 = rotation + u1 * (float) Math.PI * 2.0F;
                    Vec3 a = new Vec3(centerX + Mth.cos(angle0) * innerRadius, y, Mth.sin(angle0) * innerRadius);
                    Vec3 b = new Vec3(centerX + Mth.cos(angle0) * bandOuterRadius, y + 0.012D, Mth.sin(angle0) * bandOuterRadius);
                    Vec3 c = new Vec3(centerX + Mth.cos(angle1) * bandOuterRadius, y + 0.012D, Mth.sin(angle1) * bandOuterRadius);
                    Vec3 d = new Vec3(centerX + Mth.cos(angle1) * innerRadius, y, Mth.sin(angle1) * innerRadius);
                    addQuad(buffer, matrix, a, b, c, d,
                            u0 * 2.0F, 0.0F, u0 * 2.0F, 1.0F, u1 * 2.0F, 1.0F, u1 * 2.0F, 0.0F,
                            Mth.floor((145.0F + layer * 9.0F) * strength));
                }
            }
        }
    }

    /**
     * Above each funnel, 11 arms spiral outward about 1.24 turns from radius 0.08 to 1.11 at
     * height near 0.41, with a small travelling sine ripple in y.
     */
    private static void addArkCrownCanopies(VertexConsumer buffer, Matrix4f matrix, float age, float strength, int seed) {
        int arms = 11;
        int segments = 28;
        for (int funnel = 0; funnel < 3; funnel++) {
            float centerX = (funnel - 1) * 1.25F;
            for (int arm = 0; arm < arms; arm++) {
                Vec3 previousLeft = null;
                Vec3 previousRight = null;
                float phase = age * 0.23F + arm * (float) Math.PI * 2.0F / arms
                        + funnel * 0.51F + (seed & 255) * 0.006F;
                for (int segment = 0; segment <= segments; segment++) {
                    float progress = segment / (float) segments;
                    float radius = (0.08F + progress * 1.03F) * strength;
                    float angle = phase + progress * (float) Math.PI * 2.0F * 1.24F;
                    float y = 0.41F + Mth.sin(progress * (float) Math.PI * 2.0F * 1.7F
                            + arm * 0.43F - age * 0.16F) * 0.055F;
                    // Tangent to the spiral's circle in the XZ plane; the arm's width is laid
                    // along it, so the strip faces up.
                    Vec3 tangent = new Vec3(-Mth.sin(angle), 0.0D, Mth.cos(angle));
                    Vec3 center = new Vec3(centerX + Mth.cos(angle) * radius, y, Mth.sin(angle) * radius);
                    // Arms narrow toward their tips, and (arm + seed) parity adds 0.018 to every
                    // other arm.
                    float halfWidth = (0.15F - progress * 0.035F + ((arm + seed) & 1) * 0.018F) * strength;
                    Vec3 left = center.subtract(tangent.scale(halfWidth));
                    Vec3 right = center.add(tangent.scale(halfWidth));
                    float u = progress * 3.40F + arm * 0.11F;
                    // The previous edge reuses the current u minus a fixed 0.12 rather than a
                    // stored previous u.
                    if (previousLeft != null) {
                        addQuad(buffer, matrix,
                                previousLeft, previousRight, right, left,
                                u - 0.12F, 0.0F, u - 0.12F, 1.0F, u, 1.0F, u, 0.0F,
                                Mth.floor((220.0F + (arm & 1) * 24.0F) * strength));
                    }
                    previousLeft = left;
                    previousRight = right;
                }
            }
        }
    }

    private static void addArkTrailingWisps(VertexConsumer buffer, Matrix4f matrix, float age, float strength, int seed) {
        // Edge -1 and 1 mirror the six wisps to the left and right ends of the funnel row.
        for (int edge = -1; edge <= 1; edge += 2) {
            for (int wisp = 0; wisp < 6; wisp++) {
                Vec3 previousLeft = null;
                Vec3 previousRight = null;
                for (int segment = 0; segment <= 12; segment++) {
                    float progress = segment / 12.0F;
                    // Wisps begin at |x| = 1.72 and reach outward by 0.90 plus 0.07 per wisp
                    // index.
                    float x = edge * (1.72F + progress * (0.90F + wisp * 0.07F));
                    // Wisps fan out in z from -0.69 (wisp 0) to 0.46 (wisp 5), each waving with a
                    // sine that drifts over time.
                    float z = (wisp - 3) * 0.23F
                            + Mth.sin(progress * (float) Math.PI * 2.0F * 1.25F + wisp + age * 0.19F) * 0.16F;
                    float y = 0.35F + progress * 0.19F + Mth.sin(progress * (float) Math.PI + wisp) * 0.08F;
                    // Half-width tapers from 0.133 at the root to 0.0502 at the tip, times
                    // strength.
                    float halfWidth = (0.115F * (1.0F - progress * 0.72F) + 0.018F) * strength;
                    Vec3 left = new Vec3(x, y, z - halfWidth);
                    Vec3 right = new Vec3(x, y, z + halfWidth);
                    if (previousLeft != null) {
                        addQuad(buffer, matrix,
                                previousLeft, previousRight, right, left,
                                progress * 2.50F, 0.0F, progress * 2.50F, 1.0F,
                                progress * 2.50F + 0.18F, 1.0F, progress * 2.50F + 0.18F, 0.0F,
                                Mth.floor(210.0F * strength));
                    }
                    previousLeft = left;
                    previousRight = right;
                }
            }
        }
    }

    /**
     * Overload that draws the fang with the windTornado render type (black = false).
     */
    public static void renderWindFang(
            PoseStack poseStack,
            MultiBufferSource buffers,
            float age,
            float strength,
            int seed) {
        renderWindFang(poseStack, buffers, age, strength, seed, false);
    }

    public static void renderWindFang(
            PoseStack poseStack,
            MultiBufferSource buffers,
            float age,
            float strength,
            int seed,
            boolean black) {
        if (strength <= 0.005F) {
            return;
        }
        Matrix4f matrix = poseStack.last().pose();
        // The black flag swaps in the black fang beam render type; the geometry is the same either
        // way.
        VertexConsumer buffer = buffers.getBuffer(black
                ? CloverBlackFangRenderTypes.beam()
                : CloverRenderTypes.windTornado());
        int helices = 10;
        int segments = 52;

        // Ten helices run along z from -5.04 to 1.96, wide at the back and narrowing toward the
        // front. At progress 0, taper 1 gives radius about 0.22 + 2.13 = 2.35; at progress 1 it is
        // 0.22, before wobble and strength.
        for (int helix = 0; helix < helices; helix++) {
            float phase = age * (0.62F + helix * 0.012F)
                    + helix * (float) Math.PI * 2.0F / helices
                    + (seed & 255) * 0.009F;
            Vec3 previousInner = null;
            Vec3 previousOuter = null;
            float previousU = 0.0F;
            for (int segment = 0; segment <= segments; segment++) {
                float progress = segment / (float) segments;
                float taper = 1.0F - progress;
                float radius = (0.22F + (float) Math.pow(taper, 0.62D) * 2.1299999F)
                        * (0.94F + Mth.sin(age * 0.31F + segment * 0.42F + helix) * 0.06F)
                        * strength;
                float angle = phase + progress * (float) Math.PI * 2.0F * (2.65F + helix * 0.045F);
                float z = -5.04F + progress * 7.0F;
                // Radial direction lies in the XY plane because this shape's axis is z.
                Vec3 radial = new Vec3(Mth.cos(angle), Mth.sin(angle), 0.0D);
                Vec3 center = new Vec3(radial.x * radius, radial.y * radius, z);
                // Odd helices get 0.035 of extra width; width shrinks with taper toward the tip.
                float ribbonWidth = (0.12F + taper * 0.18F + (helix & 1) * 0.035F) * strength;
                Vec3 currentInner = center.subtract(radial.scale(ribbonWidth));
                Vec3 currentOuter = center.add(radial.scale(ribbonWidth));
                float currentU = progress * 5.00F + helix * 0.19F;
                if (previousInner != null) {
                    addQuad(buffer, matrix,
                            previousInner, previousOuter, currentOuter, currentInner,
                            previousU, 0.0F, previousU, 1.0F, currentU, 1.0F, currentU, 0.0F,
                            Mth.floor(242.0F * strength));
                }
                previousInner = currentInner;
                previousOuter = currentOuter;
                previousU = currentU;
            }
        }

        int ringSegments = 44;
        // Eight rings at progress 0 to 0.875 (z from -4.90 to 1.225) follow the same taper; each
        // later ring spins slightly faster.
        for (int ring = 0; ring < 8; ring++) {
            float progress = ring / 8.0F;
            float taper = 1.0F - progress;
            float radius = (0.28F + (float) Math.pow(taper, 0.62D) * 2.07F) * strength;
            float z = -4.90F + progress * 7.0F;
            float rotation = age * (0.46F + ring * 0.035F);
            float width = (0.055F + taper * 0.07F) * strength;
            for (int segment = 0; segment < ringSegments; segment++) {
                float u0 = segment / (float) ringSegments;
                float u1 = (segment + 1) / (float) ringSegments;
                float angle0 = rotation + u0 * (float) Math.PI * 2.0F;
                float angle1 = rotation + u1 * (float) Math.PI * 2.0F;
                // Inner edge is set back 0.025 in z and outer edge forward 0.025, giving each ring
                // a slight cone tilt.
                Vec3 a = new Vec3(Mth.cos(angle0) * (radius - width), Mth.sin(angle0) * (radius - width), z - 0.025D);
                Vec3 b = new Vec3(Mth.cos(angle0) * (radius + width), Mth.sin(angle0) * (radius + width), z + 0.025D);
                Vec3 c = new Vec3(Mth.cos(angle1) * (radius + width), Mth.sin(angle1) * (radius + width), z + 0.025D);
                Vec3 d = new Vec3(Mth.cos(angle1) * (radius - width), Mth.sin(angle1) * (radius - width), z - 0.025D);
                addQuad(buffer, matrix,
                        a, b, c, d,
                        u0 * 3.0F, 0.0F, u0 * 3.0F, 1.0F, u1 * 3.0F, 1.0F, u1 * 3.0F, 0.0F,
                        Mth.floor(205.0F * strength));
            }
        }
    }

    /**
     * Follows the caster when that player is in the client level, interpolating from last tick's
     * position to the current one; otherwise returns the position sent in the payload.
     */
    private static Vec3 currentOrigin(Minecraft minecraft, HurricaneVisual hurricane, float partialTick) {
        Player caster = minecraft.level.getPlayerByUUID(hurricane.casterId());
        if (caster == null) {
            return hurricane.fallbackOrigin();
        }
        return new Vec3(
                Mth.lerp(partialTick, caster.xo, caster.getX()),
                Mth.lerp(partialTick, caster.yo, caster.getY()),
                Mth.lerp(partialTick, caster.zo, caster.getZ()));
    }

    private static void addHelix(
            VertexConsumer buffer,
            Matrix4f matrix,
            float age,
            float strength,
            int helix,
            int seed) {
        // Speed rises slightly per helix, start angles are spread 2π/8 apart, and the seed's low 8
        // bits add up to about 1.79 rad of offset.
        float phase = age * (0.43F + helix * 0.018F)
                + helix * (float) Math.PI * 2.0F / HELIX_COUNT
                + (seed & 255) * 0.007F;
        // Turns range from 2.15 for helix 0 to 2.92 for helix 7.
        float turns = 2.15F + helix * 0.11F;
        // Odd helices get taller bands.
        float bandHalfHeight = 0.22F + (helix & 1) * 0.055F;

        Vec3 previousLow = null;
        Vec3 previousHigh = null;
        float previousU = 0.0F;
        for (int segment = 0; segment <= HELIX_SEGMENTS; segment++) {
            float progress = segment / (float) HELIX_SEGMENTS;
            // Height runs 0 to 8.5 while the funnel radius grows from 0.72 to 5.17, with a ±0.16
            // breathing wave of three cycles travelling along the height.
            float height = progress * 8.5F;
            float funnel = 0.72F + (float) Math.pow(progress, 0.72D) * 4.45F;
            float breathing = Mth.sin(progress * (float) Math.PI * 2.0F * 3.0F - age * 0.31F + helix) * 0.16F;
            float radius = (funnel + breathing) * strength;
            float angle = phase + progress * (float) Math.PI * 2.0F * turns;
            Vec3 center = new Vec3(
                    Mth.cos(angle) * radius,
                    0.24F + height,
                    Mth.sin(angle) * radius);
            // The ribbon is a vertical band around each sample point; its half-height grows from
            // 0.72 to 1.34 times bandHalfHeight over the height, times strength.
            float ribbonSize = bandHalfHeight * (0.72F + progress * 0.62F) * strength;
            Vec3 currentLow = center.add(0.0D, -ribbonSize, 0.0D);
            Vec3 currentHigh = center.add(0.0D, ribbonSize, 0.0D);
            float currentU = progress * 4.0F + helix * 0.23F;

            if (previousLow != null) {
                addQuad(buffer, matrix,
                        previousLow, previousHigh, currentHigh, currentLow,
                        previousU, 0.0F, previousU, 1.0F, currentU, 1.0F, currentU, 0.0F,
                        Mth.floor(235.0F * strength));
            }
            previousLow = currentLow;
            previousHigh = currentHigh;
            previousU = currentU;
        }
    }

    /**
     * A single band of 44 segments with radius 2.2 ± 0.18, total width 0.32, rotating at 0.34 rad
     * per tick; the outer edge sits 0.03 above the inner one.
     */
    private static void addGroundRing(VertexConsumer buffer, Matrix4f matrix, float age, float strength, int seed) {
        int segments = 44;
        float radius = (2.2F + Mth.sin(age * 0.22F + seed * 0.01F) * 0.18F) * strength;
        for (int segment = 0; segment < segments; segment++) {
            float u0 = segment / (float) segments;
            float u1 = (segment + 1) / (float) segments;
            float angle0 = u0 * (float) Math.PI * 2.0F + age * 0.34F;
            float angle1 = u1 * (float) Math.PI * 2.0F + age * 0.34F;
            Vec3 a = new Vec3(Mth.cos(angle0) * (radius - 0.16F), 0.16D, Mth.sin(angle0) * (radius - 0.16F));
            Vec3 b = new Vec3(Mth.cos(angle0) * (radius + 0.16F), 0.19D, Mth.sin(angle0) * (radius + 0.16F));
            Vec3 c = new Vec3(Mth.cos(angle1) * (radius + 0.16F), 0.19D, Mth.sin(angle1) * (radius + 0.16F));
            Vec3 d = new Vec3(Mth.cos(angle1) * (radius - 0.16F), 0.16D, Mth.sin(angle1) * (radius - 0.16F));
            addQuad(buffer, matrix,
                    a, b, c, d,
                    u0 * 3.0F, 0.0F, u0 * 3.0F, 1.0F, u1 * 3.0F, 1.0F, u1 * 3.0F, 0.0F,
                    Mth.floor(190.0F * strength));
        }
    }

    /**
     * Six concentric bands from base radius 0.72 to 3.87, each wobbling independently; even bands
     * turn one way and odd bands the other.
     */
    private static void addGroundVortex(VertexConsumer buffer, Matrix4f matrix, float age, float strength, int seed) {
        int segments = 48;
        for (int band = 0; band < 6; band++) {
            float baseRadius = 0.72F + band * 0.63F;
            float wobble = Mth.sin(age * (0.18F + band * 0.009F) + seed * 0.013F + band) * 0.12F;
            float radius = (baseRadius + wobble) * strength;
            float halfWidth = (0.055F + band * 0.012F) * strength;
            float rotation = age * (0.28F + band * 0.026F) * (band % 2 == 0 ? 1.0F : -1.0F);
            for (int segment = 0; segment < segments; segment++) {
                float u0 = segment / (float) segments;
                float u1 = (segment + 1) / (float) segments;
                float angle0 = rotation + u0 * (float) Math.PI * 2.0F;
                float angle1 = rotation + u1 * (float) Math.PI * 2.0F;
                // Each band sits 0.014 higher than the one inside it, so bands are at distinct
                // heights.
                float y = 0.075F + band * 0.014F;
                Vec3 a = new Vec3(Mth.cos(angle0) * (radius - halfWidth), y, Mth.sin(angle0) * (radius - halfWidth));
                Vec3 b = new Vec3(Mth.cos(angle0) * (radius + halfWidth), y + 0.012F, Mth.sin(angle0) * (radius + halfWidth));
                Vec3 c = new Vec3(Mth.cos(angle1) * (radius + halfWidth), y + 0.012F, Mth.sin(angle1) * (radius + halfWidth));
                Vec3 d = new Vec3(Mth.cos(angle1) * (radius - halfWidth), y, Mth.sin(angle1) * (radius - halfWidth));
                addQuad(buffer, matrix,
                        a, b, c, d,
                        u0 * 4.0F + band, 0.0F, u0 * 4.0F + band, 1.0F, u1 * 4.0F + band, 1.0F, u1 * 4.0F + band, 0.0F,
                        Mth.floor((148.0F + band * 10.0F) * strength));
            }
        }
    }

    /**
     * Twenty-six streaks run from an outer radius of 4.6 to 5.6 inward to 1.45 to 2.6, bending by
     * a per-streak curl angle so they spiral toward the centre while rotating with age.
     */
    private static void addSuctionStreaks(
            VertexConsumer buffer,
            Matrix4f matrix,
            float age,
            float strength,
            int seed) {
        for (int streak = 0; streak < 26; streak++) {
            // The 977 multiplier gives each streak a distinct hash input; the single random value
            // drives speed, radii, curl, height, width and alpha, so these vary together per
            // streak.
            float random = hash(seed + streak * 977);
            float angle = age * (0.18F + random * 0.13F) + streak * (float) Math.PI * 2.0F / 26.0F + random * 1.7F;
            float outerRadius = (4.6F + random * 1.0F) * strength;
            float innerRadius = (1.45F + random * 1.15F) * strength;
            float curl = 0.45F + random * 0.72F;
            Vec3 start = new Vec3(
                    Mth.cos(angle) * outerRadius,
                    0.105D + random * 0.18D,
                    Mth.sin(angle) * outerRadius);
            Vec3 end = new Vec3(
                    Mth.cos(angle + curl) * innerRadius,
                    0.18D + random * 0.42D,
                    Mth.sin(angle + curl) * innerRadius);
            // Perpendicular to the streak's direction in the XZ plane; a streak whose ends
            // coincide has no direction and is skipped.
            Vec3 side = new Vec3(-(end.z - start.z), 0.0D, end.x - start.x);
            if (side.lengthSqr() < 0.000001D) {
                continue;
            }
            // The inner end uses a quarter of this half-width, so each streak tapers toward the
            // centre.
            side = side.normalize().scale((0.025F + random * 0.045F) * strength);
            addQuad(buffer, matrix,
                    start.subtract(side), start.add(side), end.add(side.scale(0.25D)), end.subtract(side.scale(0.25D)),
                    random * 3.0F, 0.0F, random * 3.0F, 1.0F, random * 3.0F + 1.0F, 1.0F, random * 3.0F + 1.0F, 0.0F,
                    Mth.floor((120.0F + random * 115.0F) * strength));
        }
    }

    private static void addOrbitingDust(
            VertexConsumer buffer,
            Matrix4f matrix,
            float age,
            float strength,
            int seed) {
        // Angles step by 2.399 rad, close to the golden angle, which spreads the 18 shards around
        // the circle without bunching.
        for (int shard = 0; shard < 18; shard++) {
            float random = hash(seed * 31 + shard * 193);
            float height = (0.32F + random * 6.8F) * strength;
            // Radius uses a separate hash input, so it varies independently of height, speed and
            // size.
            float radius = (0.85F + hash(seed + shard * 431) * 4.2F) * strength;
            float angularSpeed = 0.52F + random * 0.44F;
            float angle = age * angularSpeed + shard * 2.399F;
            Vec3 center = new Vec3(Mth.cos(angle) * radius, height, Mth.sin(angle) * radius);
            // The tail sits where the shard was 0.72 ticks earlier at its angular speed, 0.08
            // lower, giving each shard a short trailing smear.
            float previousAngle = angle - angularSpeed * 0.72F;
            Vec3 tail = new Vec3(Mth.cos(previousAngle) * radius, height - 0.08F, Mth.sin(previousAngle) * radius);
            Vec3 tangent = new Vec3(-Mth.sin(angle), 0.0D, Mth.cos(angle));
            float width = (0.055F + random * 0.085F) * strength;
            float length = (0.12F + random * 0.22F) * strength;
            Vec3 low = tail.add(0.0D, -length * 0.45D, 0.0D);
            Vec3 high = center.add(0.0D, length, 0.0D);
            Vec3 side = tangent.scale(width);
            addQuad(buffer, matrix,
                    low.subtract(side.scale(0.18D)), low.add(side.scale(0.18D)), high.add(side), high.subtract(side),
                    random * 2.0F, 0.0F, random * 2.0F, 1.0F, random * 2.0F + 0.8F, 1.0F, random * 2.0F + 0.8F, 0.0F,
                    Mth.floor((165.0F + random * 90.0F) * strength));
        }
    }

    private static void addImpactPulse(VertexConsumer buffer, Matrix4f matrix, float age, float strength) {
        // Sawtooth with an 11-tick period: each pulse expands from radius 1.25 to 5.75 while
        // fading to zero. Example at age 16.5: pulse = 5.5/11 = 0.5, radius 3.5 × strength, alpha
        // floor(105 × strength).
        float pulse = (age % 11.0F) / 11.0F;
        float radius = (1.25F + pulse * 4.5F) * strength;
        float alpha = (1.0F - pulse) * strength;
        int segments = 42;
        for (int segment = 0; segment < segments; segment++) {
            float angle0 = segment * (float) Math.PI * 2.0F / segments;
            float angle1 = (segment + 1) * (float) Math.PI * 2.0F / segments;
            // Width is not scaled by strength and thins from 0.165 to 0.025 as the pulse expands.
            float width = 0.14F * (1.0F - pulse) + 0.025F;
            Vec3 a = new Vec3(Mth.cos(angle0) * (radius - width), 0.205D, Mth.sin(angle0) * (radius - width));
            Vec3 b = new Vec3(Mth.cos(angle0) * (radius + width), 0.210D, Mth.sin(angle0) * (radius + width));
            Vec3 c = new Vec3(Mth.cos(angle1) * (radius + width), 0.210D, Mth.sin(angle1) * (radius + width));
            Vec3 d = new Vec3(Mth.cos(angle1) * (radius - width), 0.205D, Mth.sin(angle1) * (radius - width));
            addQuad(buffer, matrix,
                    a, b, c, d,
                    pulse * 3.0F, 0.0F, pulse * 3.0F, 1.0F, pulse * 3.0F + 0.1F, 1.0F, pulse * 3.0F + 0.1F, 0.0F,
                    Mth.floor(210.0F * alpha));
        }
    }

    // Deterministic pseudo-random value in [0, 1] derived from the given integer.
    private static float hash(int value) {
        // Integer overflow wraps in Java, so the multiply-add always stays in int; the xor-shift
        // then folds high bits into the low ones before the sign bit is masked off.
        int mixed = value * 1_103_515_245 + 12_345;
        mixed ^= mixed >>> 16;
        return (mixed & Integer.MAX_VALUE) / (float) Integer.MAX_VALUE;
    }

    /**
     * Emits the four corners in the order given; every caller passes the two edges of one strip
     * step in matching order, so UVs run along u and across v from 0 to 1.
     */
    private static void addQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            float au,
            float av,
            float bu,
            float bv,
            float cu,
            float cv,
            float du,
            float dv,
            int alpha) {
        addVertex(buffer, matrix, a, au, av, alpha);
        addVertex(buffer, matrix, b, bu, bv, alpha);
        addVertex(buffer, matrix, c, cu, cv, alpha);
        addVertex(buffer, matrix, d, du, dv, alpha);
    }

    /**
     * Colour is always white, so the texture supplies the colour and only alpha varies; with
     * strength in 0..1 the alphas used here stay within 0..255.
     */
    private static void addVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point, float u, float v, int alpha) {
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(255, 255, 255, alpha)
                .setUv(u, v);
    }

    /**
     * Smoothstep, 3x² - 2x³: maps 0 to 0, 0.5 to 0.5 and 1 to 1 with zero slope at both ends, so
     * the grow and fade envelopes start and stop gently.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * One active visual; fallbackOrigin is used only when the caster is not in the client level.
     */
    private record HurricaneVisual(UUID casterId, Vec3 fallbackOrigin, long startTick, int durationTicks, int seed) {
    }
}
