/*
 * Draws a translucent clock disc, with rim, numerals, two turning hands on each face and falling
 * streaks below it, for casts reported by network payloads. add creates or updates a ClockVisual
 * per cast id from each payload, clientTick drops stale or finished entries, and render draws the
 * map each frame at the AFTER_LEVEL stage. All state lives in the static CLOCKS map, which payload
 * handling, the tick handler and rendering all touch. Entries hold absolute game times, so every
 * age is derived from the level clock plus the partial tick.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverChronoAnastasisVisualPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverChronoAnastasisEffects {
    /**
     * Angular steps used for both the disc face and the rim; each step emits one quad.
     */
    private static final int SEGMENTS = 96;
    /**
     * Keyed by cast id, so repeated payloads for one cast update a single entry instead of
     * stacking clocks.
     */
    private static final Map<UUID, ClockVisual> CLOCKS = new HashMap<>();

    private CloverChronoAnastasisEffects() {}

    /**
     * Payloads that arrive with no level loaded are dropped, since game time is needed to stamp
     * the entry.
     */
    public static void add(CloverChronoAnastasisVisualPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        // Phase 3 removes the clock, phase 0 always starts a fresh one, phase 2 releases it.
        if (payload.phase() == 3) {
            CLOCKS.remove(payload.castId());
            return;
        }
        long now = minecraft.level.getGameTime();
        ClockVisual visual = CLOCKS.get(payload.castId());
        // Phase 0 replaces any existing entry with a new object, which resets the final startedAt
        // and therefore replays the arrival animation. A later phase for an unknown cast id also
        // creates an entry.
        if (visual == null || payload.phase() == 0) {
            visual = new ClockVisual(
                    new Vec3(payload.centerX(), payload.centerY(), payload.centerZ()),
                    payload.radius(), now, now, payload.durationTicks(), payload.seed(), -1L);
            visual.inkOwner = payload.casterId();
            CLOCKS.put(payload.castId(), visual);
        } else {
            // Updating in place keeps startedAt, so the clock moves or resizes without restarting
            // its rise. lastUpdate is refreshed to keep the entry alive against the 60-tick
            // timeout.
            visual.center = new Vec3(payload.centerX(), payload.centerY(), payload.centerZ());
            visual.targetRadius = payload.radius();
            visual.lastUpdate = now;
            visual.durationTicks = payload.durationTicks();
        }
        if (payload.phase() == 2) {
            // releasedAt is the only marker of release; -1 means still held. A phase 2 payload for
            // an unknown cast creates the clock and releases it in the same tick.
            visual.releasedAt = now;
        }
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            // Clearing on a missing level keeps clocks from one world from showing up in the next.
            CLOCKS.clear();
            return;
        }
        long now = minecraft.level.getGameTime();
        // A released clock is kept for durationTicks plus 2 ticks, a little past the point where
        // render stops drawing it. An unreleased clock is dropped if no payload has refreshed it
        // for 60 ticks.
        CLOCKS.values().removeIf(clock -> clock.releasedAt >= 0L
                ? now - clock.releasedAt >= clock.durationTicks + 2L
                : now - clock.lastUpdate >= 60L);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The actual drawing is passed to CloverSharedInk.groups as a callback rather than done
        // here directly.
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        // The event fires for every stage; only AFTER_LEVEL draws, so the clocks are drawn once
        // per frame on top of the finished world.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || CLOCKS.isEmpty()) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();

        poseStack.pushPose();
        // Vertices are built relative to the camera, since clockCenter subtracts the camera
        // position, so only the view rotation is applied here.
        poseStack.mulPose(event.getModelViewMatrix());
        Matrix4f matrix = poseStack.last().pose();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer vertices = buffers.getBuffer(CloverTimeRenderTypes.chronoAnastasisClock());
        // Only clocks accepted by CloverSharedInk.select for their inkOwner are drawn in this
        // pass.
        for (ClockVisual clock : CloverSharedInk.selected(CLOCKS.values(),
                item -> CloverSharedInk.select(item.inkOwner))) {
            // Uses the level clock plus partial tick for smooth motion between ticks. A negative
            // age, where startedAt is ahead of the level clock, skips the clock.
            float age = (float) (level.getGameTime() - clock.startedAt) + partial;
            float releasedAge = clock.releasedAt < 0L ? 0.0F : (float) (level.getGameTime() - clock.releasedAt) + partial;
            // A released clock stops drawing once releasedAge reaches durationTicks; removal in
            // clientTick follows 2 ticks later.
            if (age < 0.0F || clock.releasedAt >= 0L && releasedAge >= clock.durationTicks) {
                continue;
            }
            // Fades in over 8 ticks, for example age 4 gives 0.5. After release it also fades out
            // over the last 12 ticks: with durationTicks 40 and releasedAge 34 the factor is 6/12
            // = 0.5.
            float fade = Math.min(1.0F, age / 8.0F);
            if (clock.releasedAt >= 0L) {
                fade *= Math.min(1.0F, (clock.durationTicks - releasedAge) / 12.0F);
            }

            // The clock rises from below and grows to its full radius over the first ticks.
            float arrival = smoothStep(Mth.clamp(age / 6.0F, 0.0F, 1.0F));
            // Radius runs from 8% to 100% of the target. At age 3, arrival is smoothStep(0.5) =
            // 0.5, giving 0.54 of the target radius, and the clock sits 10 blocks below its
            // center.
            float visualRadius = clock.targetRadius * (0.08F + arrival * 0.92F);
            Vec3 clockCenter = clock.center.add(0.0, -20.0 * (1.0F - arrival), 0.0).subtract(camera);
            renderFace(vertices, matrix, clockCenter, visualRadius, fade, age);
            renderFallingTime(vertices, matrix, clockCenter, visualRadius, 20.0, fade, clock.seed);
        }
        // Flushes this render type's batch now, inside the AFTER_LEVEL stage, instead of leaving
        // the quads for a later flush.
        buffers.endBatch(CloverTimeRenderTypes.chronoAnastasisClock());
        poseStack.popPose();
    }

    public static void renderFace(VertexConsumer out, Matrix4f matrix, Vec3 center,
            float radius, float fade, float age) {
        // Face alpha tops out at 190; a fade of 0.5 gives 95.
        int alpha = Mth.clamp((int) (190.0F * fade), 0, 190);
        // The disc is a ring whose inner edge sits at 3.5% of the radius, leaving a small hole at
        // the pivot.
        float inner = radius * 0.035F;
        for (int i = 0; i < SEGMENTS; i++) {
            float a0 = Mth.TWO_PI * i / SEGMENTS;
            float a1 = Mth.TWO_PI * (i + 1) / SEGMENTS;
            addClockQuad(out, matrix, center, inner, radius, a0, a1, alpha);
        }

        renderRim(out, matrix, center, radius, radius * 0.045F, alpha);

        // Numerals and hands are drawn on both sides of the disc.
        renderNumerals(out, matrix, center.add(0.0, 0.1, 0.0), radius, alpha);
        // The copy 0.1 below the disc keeps the numerals visible from underneath.
        renderNumerals(out, matrix, center.add(0.0, -0.1, 0.0), radius, alpha);
        // Both hands turn with age in radians: the minute hand at 0.12 per tick, the hour hand at
        // 0.035 per tick, starting 1.15 radians ahead. The lower pair sits just under the lower
        // numerals.
        float minute = age * 0.12F;
        float hour = age * 0.035F + 1.15F;
        renderHand(out, matrix, center.add(0.0, 0.035, 0.0), radius * 0.72F, radius * 0.022F, minute, alpha);
        renderHand(out, matrix, center.add(0.0, 0.055, 0.0), radius * 0.48F, radius * 0.032F, hour, alpha);
        renderHand(out, matrix, center.add(0.0, -0.115, 0.0), radius * 0.72F, radius * 0.022F, minute, alpha);
        renderHand(out, matrix, center.add(0.0, -0.135, 0.0), radius * 0.48F, radius * 0.032F, hour, alpha);
    }

    private static void renderRim(VertexConsumer out, Matrix4f matrix, Vec3 center,
            float radius, float halfHeight, int alpha) {
        for (int i = 0; i < SEGMENTS; i++) {
            float a0 = Mth.TWO_PI * i / SEGMENTS;
            float a1 = Mth.TWO_PI * (i + 1) / SEGMENTS;
            // Each rim segment is a vertical quad spanning halfHeight above and below the disc
            // plane. U runs 0 to 1 around the circle and V runs 0 to 1 from bottom to top.
            Vec3 p0 = center.add(Mth.cos(a0) * radius, -halfHeight, Mth.sin(a0) * radius);
            Vec3 p1 = center.add(Mth.cos(a1) * radius, -halfHeight, Mth.sin(a1) * radius);
            Vec3 p2 = center.add(Mth.cos(a1) * radius, halfHeight, Mth.sin(a1) * radius);
            Vec3 p3 = center.add(Mth.cos(a0) * radius, halfHeight, Mth.sin(a0) * radius);
            add(out, matrix, p0, i / (float) SEGMENTS, 0.0F, alpha);
            add(out, matrix, p1, (i + 1) / (float) SEGMENTS, 0.0F, alpha);
            add(out, matrix, p2, (i + 1) / (float) SEGMENTS, 1.0F, alpha);
            add(out, matrix, p3, i / (float) SEGMENTS, 1.0F, alpha);
        }
    }

    /**
     * Indexed by hour with XII at index 0, so the first label lands at the top angle in
     * renderNumerals.
     */
    private static final String[] ROMAN = {"XII","I","II","III","IV","V","VI","VII","VIII","IX","X","XI"};

    private static void renderNumerals(VertexConsumer out, Matrix4f matrix, Vec3 center,
            float radius, int alpha) {
        float glyphHeight = radius * 0.14F;
        float glyphWidth = glyphHeight * 0.56F;
        float stroke = Math.max(0.045F, radius * 0.014F);
        for (int hour = 0; hour < 12; hour++) {
            // Starting at minus half pi puts hour 0, XII, along negative Z. Each later hour steps
            // 30 degrees around the disc plane.
            float angle = -Mth.HALF_PI + Mth.TWO_PI * hour / 12.0F;
            Vec3 radial = new Vec3(Mth.cos(angle), 0.0, Mth.sin(angle));
            // The tangent is the radial direction rotated 90 degrees in the XZ plane; letters are
            // spaced along it and stand upright along the radial direction.
            Vec3 tangent = new Vec3(-radial.z, 0.0, radial.x);
            Vec3 label = center.add(radial.scale(radius * 0.79F));
            String text = ROMAN[hour];
            float spacing = glyphWidth * 0.74F;
            // Centers the letters on the label point. For VIII, four letters, the first starts 1.5
            // spacings before the center.
            float start = -(text.length() - 1) * spacing * 0.5F;
            for (int i = 0; i < text.length(); i++) {
                renderRomanCharacter(out, matrix,
                        label.add(tangent.scale(start + i * spacing)), tangent, radial,
                        text.charAt(i), glyphWidth, glyphHeight, stroke, alpha);
            }
        }
    }

    public static void renderRomanCharacter(VertexConsumer out, Matrix4f matrix,
            Vec3 center, Vec3 horizontal, Vec3 vertical, char glyph,
            float width, float height, float stroke, int alpha) {
        if (glyph == 'I') {
            renderStroke(out, matrix, center.add(vertical.scale(-height * 0.5)),
                    center.add(vertical.scale(height * 0.5)), stroke, alpha);
        } else if (glyph == 'V') {
            renderStroke(out, matrix,
                    center.add(horizontal.scale(-width * 0.5)).add(vertical.scale(height * 0.5)),
                    center.add(vertical.scale(-height * 0.5)), stroke, alpha);
            renderStroke(out, matrix,
                    center.add(vertical.scale(-height * 0.5)),
                    center.add(horizontal.scale(width * 0.5)).add(vertical.scale(height * 0.5)),
                    stroke, alpha);
        } else {
            renderStroke(out, matrix,
                    center.add(horizontal.scale(-width * 0.5)).add(vertical.scale(-height * 0.5)),
                    center.add(horizontal.scale(width * 0.5)).add(vertical.scale(height * 0.5)),
                    stroke, alpha);
            renderStroke(out, matrix,
                    center.add(horizontal.scale(-width * 0.5)).add(vertical.scale(height * 0.5)),
                    center.add(horizontal.scale(width * 0.5)).add(vertical.scale(-height * 0.5)),
                    stroke, alpha);
        }
    }

    private static void renderStroke(VertexConsumer out, Matrix4f matrix, Vec3 start,
            Vec3 end, float halfWidth, int alpha) {
        // The stroke's width is offset sideways in the XZ plane only, so it lies flat when start
        // and end share a height, as every glyph stroke here does.
        Vec3 direction = end.subtract(start).normalize();
        Vec3 side = new Vec3(-direction.z, 0.0, direction.x).scale(halfWidth);
        // Every vertex uses one fixed texture coordinate and a pale tint, so strokes show a flat
        // colour instead of a texture region.
        addTinted(out, matrix, start.add(side), 0.955F, 0.5F, alpha, 205, 238, 255);
        addTinted(out, matrix, end.add(side), 0.955F, 0.5F, alpha, 205, 238, 255);
        addTinted(out, matrix, end.subtract(side), 0.955F, 0.5F, alpha, 205, 238, 255);
        addTinted(out, matrix, start.subtract(side), 0.955F, 0.5F, alpha, 205, 238, 255);
    }

    /**
     * Same glyph shapes as renderRomanCharacter, but built from renderBrightStroke.
     */
    public static void renderBrightRomanCharacter(VertexConsumer out, Matrix4f matrix,
            Vec3 center, Vec3 horizontal, Vec3 vertical, char glyph,
            float width, float height, float stroke, int alpha) {
        if (glyph == 'I') {
            renderBrightStroke(out, matrix, center.add(vertical.scale(-height * 0.5)),
                    center.add(vertical.scale(height * 0.5)), stroke, alpha);
        } else if (glyph == 'V') {
            renderBrightStroke(out, matrix,
                    center.add(horizontal.scale(-width * 0.5)).add(vertical.scale(height * 0.5)),
                    center.add(vertical.scale(-height * 0.5)), stroke, alpha);
            renderBrightStroke(out, matrix,
                    center.add(vertical.scale(-height * 0.5)),
                    center.add(horizontal.scale(width * 0.5)).add(vertical.scale(height * 0.5)),
                    stroke, alpha);
        } else {
            renderBrightStroke(out, matrix,
                    center.add(horizontal.scale(-width * 0.5)).add(vertical.scale(-height * 0.5)),
                    center.add(horizontal.scale(width * 0.5)).add(vertical.scale(height * 0.5)),
                    stroke, alpha);
            renderBrightStroke(out, matrix,
                    center.add(horizontal.scale(-width * 0.5)).add(vertical.scale(height * 0.5)),
                    center.add(horizontal.scale(width * 0.5)).add(vertical.scale(-height * 0.5)),
                    stroke, alpha);
        }
    }

    private static void renderBrightStroke(VertexConsumer out, Matrix4f matrix, Vec3 start,
            Vec3 end, float halfWidth, int alpha) {
        Vec3 direction = end.subtract(start).normalize();
        Vec3 side = new Vec3(-direction.z, 0.0, direction.x).scale(halfWidth);

        // Differs from renderStroke only in its fixed texture coordinate and a lighter tint.
        addTinted(out, matrix, start.add(side), 1.5F, 0.5F, alpha, 235, 250, 255);
        addTinted(out, matrix, end.add(side), 1.5F, 0.5F, alpha, 235, 250, 255);
        addTinted(out, matrix, end.subtract(side), 1.5F, 0.5F, alpha, 235, 250, 255);
        addTinted(out, matrix, start.subtract(side), 1.5F, 0.5F, alpha, 235, 250, 255);
    }

    private static void addClockQuad(VertexConsumer out, Matrix4f matrix, Vec3 center,
            float inner, float outer, float a0, float a1, int alpha) {
        Vec3 p0 = center.add(Math.cos(a0) * inner, 0.0, Math.sin(a0) * inner);
        Vec3 p1 = center.add(Math.cos(a0) * outer, 0.0, Math.sin(a0) * outer);
        Vec3 p2 = center.add(Math.cos(a1) * outer, 0.0, Math.sin(a1) * outer);
        Vec3 p3 = center.add(Math.cos(a1) * inner, 0.0, Math.sin(a1) * inner);
        // Texture coordinates map the disc onto a circle centered at (0.5, 0.5). Inner vertices
        // are scaled by inner/outer, so the image covers the ring without stretching toward the
        // pivot.
        add(out, matrix, p0, 0.5F + (float) Math.cos(a0) * inner / outer * 0.5F,
                0.5F + (float) Math.sin(a0) * inner / outer * 0.5F, alpha);
        add(out, matrix, p1, 0.5F + Mth.cos(a0) * 0.5F, 0.5F + Mth.sin(a0) * 0.5F, alpha);
        add(out, matrix, p2, 0.5F + Mth.cos(a1) * 0.5F, 0.5F + Mth.sin(a1) * 0.5F, alpha);
        add(out, matrix, p3, 0.5F + (float) Math.cos(a1) * inner / outer * 0.5F,
                0.5F + (float) Math.sin(a1) * inner / outer * 0.5F, alpha);
    }

    private static void renderHand(VertexConsumer out, Matrix4f matrix, Vec3 center,
            float length, float halfWidth, float angle, int alpha) {
        Vec3 forward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x).scale(halfWidth);
        // The hand reaches 12% of its length back past the pivot, like a counterweight tail. Its
        // texture coordinates sample a thin strip, u 0.46 to 0.98.
        Vec3 start = center.subtract(forward.scale(length * 0.12));
        Vec3 end = center.add(forward.scale(length));
        add(out, matrix, start.add(side), 0.46F, 0.5F, alpha);
        add(out, matrix, end.add(side), 0.98F, 0.5F, alpha);
        add(out, matrix, end.subtract(side), 0.98F, 0.52F, alpha);
        add(out, matrix, start.subtract(side), 0.46F, 0.52F, alpha);
    }

    private static void renderFallingTime(VertexConsumer out, Matrix4f matrix, Vec3 center,
            float radius, double height, float fade, int seed) {
        int alpha = Mth.clamp((int) (125.0F * fade), 0, 125);
        // 64 streaks are placed deterministically from the index and seed, so the pattern is the
        // same every frame without stored state.
        for (int i = 0; i < 64; i++) {
            float angle = i * 2.3999631F + seed * 0.013F;
            // (i * 37) % 97 / 96 gives a fraction in [0, 1]. For i = 3 it is 14/96, about 0.146,
            // so the streak sits at about 0.29 of the radius.
            float radial = radius * (0.18F + 0.76F * ((i * 37) % 97 / 96.0F));
            double x = center.x + Math.cos(angle) * radial;
            double z = center.z + Math.sin(angle) * radial;
            // For i = 3, (57 % 53) / 70 is about 0.057, so the streak is about 0.407 of the
            // height: about 8.1 blocks when the height is 20.
            double length = height * (0.35 + (i * 19) % 53 / 70.0);
            double width = Math.max(0.025, radius * 0.0025);
            Vec3 top = new Vec3(x, center.y - 0.08, z);
            Vec3 bottom = top.add(0.0, -length, 0.0);
            // Top vertices carry the streak alpha and bottom vertices carry 0, so each streak
            // fades out as it falls. Width is applied along X only.
            add(out, matrix, top.add(width, 0.0, 0.0), 0.88F, 0.15F, alpha);
            add(out, matrix, bottom.add(width, 0.0, 0.0), 0.88F, 0.85F, 0);
            add(out, matrix, bottom.add(-width, 0.0, 0.0), 0.9F, 0.85F, 0);
            add(out, matrix, top.add(-width, 0.0, 0.0), 0.9F, 0.15F, alpha);
        }
    }

    private static void add(VertexConsumer out, Matrix4f matrix, Vec3 point, float u,
            float v, int alpha) {
        // Default blue tint used by the face, rim, hands and streaks.
        addTinted(out, matrix, point, u, v, alpha, 72, 132, 225);
    }

    private static void addTinted(VertexConsumer out, Matrix4f matrix, Vec3 point, float u, float v, int alpha,
            int red, int green, int blue) {
        // Each call writes one full vertex. Callers emit four in a row, which the render type
        // groups into one quad.
        out.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v);
    }

    private static float smoothStep(float value) {
        // Hermite easing 3v² − 2v³; it leaves 0, 0.5 and 1 unchanged, and 0.25 becomes 0.15625.
        return value * value * (3.0F - 2.0F * value);
    }

    private static final class ClockVisual {
        /**
         * Set from the payload's caster id when the entry is created and never changed on later
         * updates.
         */
        private UUID inkOwner;
        private Vec3 center;
        private float targetRadius;
        /**
         * Final, so only a phase 0 payload, which builds a new object, restarts the arrival
         * animation.
         */
        private final long startedAt;
        private long lastUpdate;
        private int durationTicks;
        private final int seed;
        /**
         * Stays -1 until a phase 2 payload; a non-negative value switches expiry and fading to the
         * release timings.
         */
        private long releasedAt;

        private ClockVisual(Vec3 center, float targetRadius, long startedAt, long lastUpdate,
                int durationTicks, int seed, long releasedAt) {
            this.center = center;
            this.targetRadius = targetRadius;
            this.startedAt = startedAt;
            this.lastUpdate = lastUpdate;
            this.durationTicks = durationTicks;
            this.seed = seed;
            this.releasedAt = releasedAt;
        }
    }
}
