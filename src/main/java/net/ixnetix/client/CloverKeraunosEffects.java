/*
 * Draws client-side rune and lightning effects from incoming visual payloads. handle stores each
 * payload as a cast, dash, mana rune or Battle Fiend entry in static collections, stamped with
 * game ticks counted from a lazily set origin. clientTick prunes expired entries and wipes all
 * state and the clock once no level is loaded. At the AFTER_LEVEL stage, render turns casts,
 * non-Battle-Fiend dashes and mana runes into camera-relative rune layers. It then draws them in
 * three batched passes (core quads, glow quads, then lightning), and the last pass also carries
 * dash bolts and Battle Fiend auras.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.network.CloverKeraunosVisualPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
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
 * Client-side Keraunos visuals: staged rune layers behind the caster, dash
 * lightning, mana method runes and Battle Fiend auras, all driven by visual
 * payloads.
 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverKeraunosEffects {
    /**
     * Number of glyph slots around a ring in renderGlyph; each slot sits 2π/28 radians from the
     * next.
     */
    private static final int GLYPH_COUNT = 28;
    /**
     * A ring is approximated by 72 straight segments, 5 degrees each.
     */
    private static final int RING_SEGMENTS = 72;
    /**
     * Kept squared so it can be compared with distanceToSqr and lengthSqr without a square root;
     * the limit is 256 blocks.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 256.0D * 256.0D;
    /**
     * Keyed by caster, so a second start for the same caster replaces the running cast instead of
     * stacking a new one.
     */
    private static final Map<UUID, CastVisual> CASTS = new HashMap<>();
    private static final List<DashVisual> DASHES = new ArrayList<>();
    private static final List<ManaMethodVisual> MANA_METHOD_RUNES = new ArrayList<>();
    /**
     * Holds only membership with no timestamp; an entry stays until action 5 removes it or the
     * level unloads.
     */
    private static final Set<UUID> BATTLE_FIENDS = new HashSet<>();
    /**
     * Long.MIN_VALUE marks the origin as unset; clientTick restores it so the next level's clock
     * starts again at zero.
     */
    private static long timeOrigin = Long.MIN_VALUE;

    private CloverKeraunosEffects() {
    }

    /** Game ticks since this client first saw the level, small enough to keep float precision. */
    private static float gameTime(ClientLevel level) {
        // Whichever of handle, clientTick or render runs first fixes the origin, so that first
        // call returns 0.
        if (timeOrigin == Long.MIN_VALUE) {
            timeOrigin = level.getGameTime();
        }
        // For example, origin 1,000,000 and current game time 1,000,040 give 40.0F; subtracting
        // before the cast keeps the float small enough to stay precise.
        return (float) (level.getGameTime() - timeOrigin);
    }

    /** Applies a visual payload: starts or ends casts, dashes, runes and Battle Fiend auras. */
    public static void handle(CloverKeraunosVisualPayload payload) {
        var minecraft = Minecraft.getInstance();
        // With no level there is no clock to stamp the payload with, so the payload is dropped
        // rather than queued.
        if (minecraft.level == null) {
            return;
        }
        // Game time in whole ticks since the origin. Every startedAt is stored on this clock and
        // compared against it in clientTick and render.
        float now = gameTime(minecraft.level);
        Vec3 position = new Vec3(payload.x(), payload.y(), payload.z());
        Vec3 rawDirection = new Vec3(payload.directionX(), payload.directionY(), payload.directionZ());
        // The raw vector is kept as well because its length sets how far a dash reaches; only the
        // normalized copy is used as a facing.
        Vec3 direction = normalized(rawDirection);
        switch (payload.action()) {
            // The duration is floored at 5 ticks so that stageSpan in collectRunes, duration / 5,
            // is never below one tick.
            case 0 -> CASTS.put(payload.casterId(), new CastVisual(payload.casterId(),
                    position, direction, now, Math.max(5, payload.durationTicks()), payload.seed()));
            case 1 -> CASTS.remove(payload.casterId());
            // The cast ends and becomes a dash whose end is position plus the raw direction, so
            // position (0, 64, 0) with raw (6, 0, 0) ends at (6, 64, 0).
            case 2 -> {
                CASTS.remove(payload.casterId());
                Vec3 end = position.add(rawDirection);
                DASHES.add(new DashVisual(position, end, direction, now,
                        Math.max(8, payload.durationTicks()), payload.seed(), false));
            }
            case 3 -> MANA_METHOD_RUNES.add(
                    new ManaMethodVisual(position, direction, now, Math.max(8, payload.durationTicks()), payload.seed()));
            // Auras only toggle on or off here; renderBattleFiendAuras finds the player by id each
            // frame.
            case 4 ->
                    BATTLE_FIENDS.add(payload.casterId());
            case 5 ->
                    BATTLE_FIENDS.remove(payload.casterId());
            // Same dash shape as action 2 but flagged battleFiend and leaving any running cast in
            // place; the flag skips its rune layers and makes renderDash slower and narrower.
            case 6 -> {
                Vec3 end = position.add(rawDirection);
                DASHES.add(new DashVisual(position, end, direction, now,
                        Math.max(8, payload.durationTicks()), payload.seed(), true));
            }
            // Unknown action codes are ignored.
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        // Leaving the world clears every collection so no effect carries over to the next level.
        if (minecraft.level == null) {
            CASTS.clear();
            DASHES.clear();
            MANA_METHOD_RUNES.clear();
            BATTLE_FIENDS.clear();
            timeOrigin = Long.MIN_VALUE;
            return;
        }
        float now = gameTime(minecraft.level);
        // Casts live five ticks past their duration so the last stage, which starts at
        // durationTicks, can finish its four-tick ease-in.
        CASTS.values().removeIf(cast -> now - cast.startedAt() > cast.durationTicks() + 5);
        // Dashes and mana runes expire exactly once their own duration has elapsed.
        DASHES.removeIf(dash -> now - dash.startedAt() > dash.durationTicks());
        MANA_METHOD_RUNES.removeIf(rune -> now - rune.startedAt() > rune.durationTicks());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        // Effects are drawn once per frame, after the level itself.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        var minecraft = Minecraft.getInstance();
        var level = minecraft.level;
        // Nothing is drawn if no level, no local player or no active effect.
        if (level == null || minecraft.player == null || (CASTS.isEmpty() && DASHES.isEmpty()
                && MANA_METHOD_RUNES.isEmpty() && BATTLE_FIENDS.isEmpty())) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Adding the partial tick here makes animation smooth between ticks, while handle and
        // clientTick work on whole ticks.
        float now = gameTime(level) + partialTick;
        Vec3 cameraPosition = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        var buffers = minecraft.renderBuffers().bufferSource();

        // Layers are computed once and reused by all three passes below.
        List<RuneLayer> layers = collectRunes(level, now, partialTick, cameraPosition);

        minecraft.getMainRenderTarget().bindWrite(false);
        pose.pushPose();
        // Vertex positions are already camera-relative, so only the model-view rotation is
        // applied, with no camera translation.
        pose.mulPose(event.getModelViewMatrix());
        Matrix4f matrix = pose.last().pose();

        VertexConsumer core = buffers.getBuffer(CloverLightningRenderTypes.keraunosCore());
        for (RuneLayer layer : layers) {
            renderRune(core, matrix, layer, now, 0.018F, false);
        }
        // Each pass flushes its batch before the next starts, so core quads draw first, then glow,
        // then lightning on top.
        buffers.endBatch(CloverLightningRenderTypes.keraunosCore());

        VertexConsumer glow = buffers.getBuffer(CloverLightningRenderTypes.keraunosGlow());
        for (RuneLayer layer : layers) {
            // The glow pass redraws the same layers 7.5% larger and fainter, with a peak alpha of
            // 88 instead of 244.
            renderRune(glow, matrix, layer, now, 0.070F, true);
        }
        buffers.endBatch(CloverLightningRenderTypes.keraunosGlow());

        VertexConsumer blitz = buffers.getBuffer(CloverLightningRenderTypes.keraunosBlitz());
        for (RuneLayer layer : layers) {
            // Glyph-only layers, the mana method runes, get no rim lightning.
            if (!layer.glyphOnly()) {
                renderRuneLightning(blitz, matrix, layer, now);
            }
        }
        for (DashVisual dash : DASHES) {
            renderDash(blitz, matrix, dash, now, cameraPosition);
        }
        // Auras share the lightning batch, so they flush together with rune and dash bolts.
        renderBattleFiendAuras(blitz, matrix, level, now, partialTick, cameraPosition);
        buffers.endBatch(CloverLightningRenderTypes.keraunosBlitz());
        pose.popPose();
    }

    private static List<RuneLayer> collectRunes(ClientLevel level, float now,
            float partialTick, Vec3 cameraPosition) {
        List<RuneLayer> layers = new ArrayList<>();
        for (CastVisual cast : CASTS.values()) {
            Player caster = level.getPlayerByUUID(cast.casterId());
            Vec3 origin;
            Vec3 normal;
            // If the caster is not loaded on this client, the payload's position raised 0.95
            // blocks and its direction stand in.
            if (caster == null) {
                origin = cast.fallbackPosition().add(0.0D, 0.95D, 0.0D);
                normal = cast.fallbackDirection();
            } else {
                // Interpolated between last and current tick position, with the origin at 52% of
                // the caster's hitbox height.
                origin = new Vec3(Mth.lerp(partialTick, caster.xo, caster.getX()),
                        Mth.lerp(partialTick, caster.yo, caster.getY()) + caster.getBbHeight() * 0.52D,
                        Mth.lerp(partialTick, caster.zo, caster.getZ()));
                // Using the current view vector makes the layers turn with the caster's look
                // direction during the cast.
                normal = normalized(caster.getViewVector(partialTick));
            }
            if (origin.distanceToSqr(cameraPosition) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }

            float castElapsed = Math.max(0.0F, now - cast.startedAt());
            // Up to five rune layers appear at even intervals over the cast duration.
            float stageSpan = cast.durationTicks() / 5.0F;
            // Example: duration 50 gives stageSpan 10; at 27 elapsed ticks floor(2.7) yields two
            // visible layers, and from tick 50 on all five.
            int stages = Mth.clamp((int) Math.floor(castElapsed / stageSpan), 0, 5);
            for (int index = 0; index < stages; index++) {
                float stageTime = stageSpan * (index + 1);
                // Each layer fades in over four ticks from its own stage time; for stage 0 at tick
                // 10 and elapsed 12, raw progress 0.5 eases to 0.75.
                float progress = Mth.clamp((castElapsed - stageTime) / 4.0F, 0.0F, 1.0F);
                // Quadratic ease-out over four ticks.
                progress = 1.0F - (1.0F - progress) * (1.0F - progress);
                // Layer n sits 1.35 + n blocks behind the origin, opposite the facing, so later
                // layers stack further back.
                Vec3 target = origin.subtract(normal.scale(1.35D + index));
                // The center is stored relative to the camera; each deeper layer is 0.055 larger
                // and gets its own seed offset.
                layers.add(new RuneLayer(target.subtract(cameraPosition), normal,
                        0.92F + index * 0.055F, progress, cast.seed() + index * 7919, index, false));
            }
        }

        for (DashVisual dash : DASHES) {
            // Battle Fiend dashes draw only their bolts, never rune layers.
            if (dash.battleFiend()) {
                continue;
            }
            float elapsed = now - dash.startedAt();
            // The rune flash of a dash lasts at most eight ticks, or the dash duration if that is
            // shorter.
            if (elapsed < 0.0F || elapsed > Math.min(8.0F, dash.durationTicks())) {
                continue;
            }
            // Alpha falls linearly from 1 to 0 over eight ticks; at two ticks it is 0.75.
            float progress = 1.0F - Mth.clamp(elapsed / 8.0F, 0.0F, 1.0F);
            Vec3 normal = normalized(dash.direction());
            // Five layers start 1.35 blocks behind the dash start and step one block further back
            // each.
            Vec3 relativeStart = dash.start().subtract(normal.scale(1.35D)).subtract(cameraPosition);
            for (int index = 0; index < 5; index++) {
                layers.add(new RuneLayer(relativeStart.subtract(normal.scale(index)), normal,
                        0.92F + index * 0.055F, progress, dash.seed() + index * 7919, index, false));
            }
        }

        for (ManaMethodVisual rune : MANA_METHOD_RUNES) {
            // This value is still an absolute world position; it becomes camera-relative only when
            // the layer is built below.
            Vec3 relative = rune.position();
            if (relative.distanceToSqr(cameraPosition) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            float age = Math.max(0.0F, now - rune.startedAt());
            float fadeIn = Mth.clamp(age / 3.0F, 0.0F, 1.0F);
            // Fades in over the first 3 ticks and out over the last 7; with duration 20 at age 16,
            // fadeIn is 1 and fadeOut is 4/7, about 0.57.
            float fadeOut = Mth.clamp((rune.durationTicks() - age) / 7.0F, 0.0F, 1.0F);
            // Fixed radius 0.552 and glyphOnly true, which selects the glyph texture column in
            // renderRune and skips rim lightning.
            layers.add(new RuneLayer(relative.subtract(cameraPosition), rune.normal(), 0.552F,
                    fadeIn * fadeOut, rune.seed(), 0, true));
        }
        return layers;
    }

    /** True while the player's Battle Fiend aura is active. */
    public static boolean isBattleFiendActive(UUID playerId) {
        // A null id returns false instead of reaching the set.
        return playerId != null && BATTLE_FIENDS.contains(playerId);
    }

    /**
     * Draws flickering lightning bolts around each visible Battle Fiend player.
     */
    private static void renderBattleFiendAuras(VertexConsumer lightning, Matrix4f matrix, ClientLevel level,
                                               float now, float partialTick, Vec3 cameraPosition) {
        // The bolt pattern changes every 3.5 ticks and its brightness pulses within each phase.
        long phase = (long) Math.floor(now / 3.5F);
        // Position within the current 3.5-tick phase, from 0 to just under 1.
        float phaseProgress = (now % 3.5F) / 3.5F;
        // Triangle wave that is 0 at the phase edges and 1 halfway, so baseAlpha runs from 92 up
        // to 220 and back.
        float strikeEnvelope = 1.0F - Math.abs(phaseProgress * 2.0F - 1.0F);
        int baseAlpha = Mth.clamp(Math.round((0.42F + strikeEnvelope * 0.58F) * 220.0F), 0, 255);
        for (UUID playerId : BATTLE_FIENDS) {
            Player player = level.getPlayerByUUID(playerId);
            // Players not loaded here or invisible get no aura.
            if (player == null || player.isInvisible()) {
                continue;
            }
            // Aura center is 0.9 blocks above the interpolated feet, already relative to the
            // camera.
            Vec3 bodyCenter = new Vec3(Mth.lerp(partialTick, player.xo, player.getX()),
                    Mth.lerp(partialTick, player.yo, player.getY()) + 0.90D,
                    Mth.lerp(partialTick, player.zo, player.getZ())).subtract(cameraPosition);
            if (bodyCenter.lengthSqr() > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            // Seeded per player and phase so the bolts stay stable within a phase.
            RandomSource random = RandomSource.create(playerId.getMostSignificantBits()
                    ^ playerId.getLeastSignificantBits() ^ (phase * 104_729L));
            // The first four bolts use full brightness and the other five 68% of it.
            for (int index = 0; index < 9; index++) {
                double angle = random.nextDouble() * ((float) Math.PI * 2.0F);
                // The end angle stays within 0.9 radians of the start; starts lie 0.28 to 0.54
                // blocks out and ends 0.42 to 0.84.
                double endAngle = angle + (random.nextDouble() - 0.5D) * 1.8D;
                Vec3 start = bodyCenter.add(Math.cos(angle) * (0.28D + random.nextDouble() * 0.26D),
                        -0.78D + random.nextDouble() * 1.65D,
                        Math.sin(angle) * (0.28D + random.nextDouble() * 0.26D));
                Vec3 end = bodyCenter.add(Math.cos(endAngle) * (0.42D + random.nextDouble() * 0.42D),
                        -0.85D + random.nextDouble() * 1.85D,
                        Math.sin(endAngle) * (0.42D + random.nextDouble() * 0.42D));
                CloverLightningEffects.renderBranchingBolt(lightning, matrix, start, end, random,
                        0.025F + random.nextFloat() * 0.030F,
                        index < 4 ? baseAlpha : Math.round(baseAlpha * 0.68F));
            }
        }
    }

    private static void renderRune(VertexConsumer vertices, Matrix4f matrix, RuneLayer layer,
            float now, float z, boolean glow) {
        float opacity = layer.alpha();
        // Layers at or below 1% opacity emit no quad.
        if (opacity <= 0.01F) {
            return;
        }
        Basis basis = basis(layer.normal());
        int alpha = Mth.clamp(Math.round(opacity * (glow ? 88.0F : 244.0F)), 0, 255);
        // Radius breathes by 2.5% either way; the seed offsets the phase so layers don't pulse in
        // step.
        float pulse = 1.0F + Mth.sin(now * 0.36F + layer.seed() * 0.013F) * 0.025F;
        float scale = glow ? 1.075F : 1.0F;
        float radius = layer.radius() * pulse * scale;
        double rotation = now * 0.011D + layer.index() * 0.085D;
        // Odd-index layers turn the other way, so neighbouring layers counter-rotate.
        rotation *= layer.index() % 2 == 0 ? 1.0D : -1.0D;
        Vec3 right = radial(basis, rotation).scale(radius);
        // right and up are perpendicular in-plane vectors of length radius, so the quad spans two
        // radii on each side and spins with rotation.
        Vec3 up = radial(basis, rotation + (float) Math.PI * 0.5F).scale(radius);
        Vec3 center = layer.center();
        // Glyph-only layers sample u 4 to 5, others u 0 to 1; ribbons use u 2 to 3 and plane lines
        // u 0 to 1.
        float uMin = layer.glyphOnly() ? 4.0F : 0.0F;
        float uMax = uMin + 1.0F;
        addVertex(vertices, matrix, center.subtract(right).subtract(up), uMin, 0.0F, alpha);
        addVertex(vertices, matrix, center.add(right).subtract(up), uMax, 0.0F, alpha);
        addVertex(vertices, matrix, center.add(right).add(up), uMax, 1.0F, alpha);
        addVertex(vertices, matrix, center.subtract(right).add(up), uMin, 1.0F, alpha);
    }

    private static void renderGlyph(VertexConsumer vertices, Matrix4f matrix, Vec3 center,
            Basis basis, float radius, float rotation, int index, float z, int alpha, int seed) {
        double angle = rotation + index * ((float) Math.PI * 2.0F) / GLYPH_COUNT;
        double perpendicular = angle + (float) Math.PI * 0.5F;
        // Glyphs sit on a circle at 75.5% of the radius, oriented by the local radial and tangent
        // directions.
        Vec3 position = point(center, basis, angle, radius * 0.755F);
        Vec3 radial = radial(basis, angle);
        Vec3 tangent = radial(basis, perpendicular);
        float glyphWidth = radius * (0.035F + (index % 4) * 0.004F);
        float glyphHeight = radius * (0.060F + (index % 3) * 0.008F);
        // floorMod keeps form in 0 to 5 even for a negative seed.
        int form = Math.floorMod(seed + index * 7, 6);

        // Every glyph begins as a straight stroke; extra arms depend on its form.
        addPlaneLine(vertices, matrix, position.subtract(tangent.scale(glyphWidth)).subtract(radial.scale(glyphHeight)),
                position.add(tangent.scale(glyphWidth)).add(radial.scale(glyphHeight)), basis.normal(), z, alpha);
        // Form 1 draws only the first stroke; every other form ends up with three strokes, from
        // this test plus either the even-form or the 3-or-5 test.
        if (form != 1) {
            addPlaneLine(vertices, matrix, position.add(tangent.scale(glyphWidth)).subtract(radial.scale(glyphHeight)),
                    position.subtract(tangent.scale(glyphWidth * 0.2D)).add(radial.scale(glyphHeight * 0.08D)),
                    basis.normal(), z, Math.round(alpha * 0.94F));
        }
        if ((form & 1) == 0) {
            addPlaneLine(vertices, matrix, position.subtract(tangent.scale(glyphWidth * 1.10D)).add(radial.scale(glyphHeight * 0.32D)),
                    position.add(tangent.scale(glyphWidth * 1.10D)).add(radial.scale(glyphHeight * 0.15D)),
                    basis.normal(), z * 0.82F, Math.round(alpha * 0.86F));
        }
        if (form == 3 || form == 5) {
            addPlaneLine(vertices, matrix, position.add(tangent.scale(glyphWidth * 0.75D)).add(radial.scale(glyphHeight)),
                    position.add(tangent.scale(glyphWidth * 1.35D)).add(radial.scale(glyphHeight * 0.45D)),
                    basis.normal(), z * 0.78F, Math.round(alpha * 0.80F));
        }
    }

    private static void renderRing(VertexConsumer vertices, Matrix4f matrix, Vec3 center,
            Basis basis, float radius, float rotation, float z, int alpha) {
        // The loop runs through index RING_SEGMENTS, whose angle is rotation + 2π, so the last
        // segment closes the ring at the start point.
        Vec3 previous = point(center, basis, rotation, radius);
        for (int index = 1; index <= RING_SEGMENTS; index++) {
            double angle = rotation + index * ((float) Math.PI * 2.0F) / RING_SEGMENTS;
            Vec3 next = point(center, basis, angle, radius);
            addPlaneLine(vertices, matrix, previous, next, basis.normal(), z, alpha);
            previous = next;
        }
    }

    private static void renderStar(VertexConsumer vertices, Matrix4f matrix, Vec3 center,
            Basis basis, float radius, float rotation, int points, float z, int alpha) {
        int vertexCount = points * 2;
        Vec3 previous = point(center, basis, rotation, radius);
        for (int index = 1; index <= vertexCount; index++) {
            // Even indices lie on the outer radius and odd ones at 42% of it; index 0 is outer,
            // and index points * 2 returns to it, closing the star.
            float currentRadius = (index & 1) == 0 ? radius : radius * 0.42F;
            double angle = rotation + index * ((float) Math.PI * 2.0F) / vertexCount;
            Vec3 next = point(center, basis, angle, currentRadius);
            addPlaneLine(vertices, matrix, previous, next, basis.normal(), z, alpha);
            previous = next;
        }
    }

    private static void renderRuneLightning(VertexConsumer vertices, Matrix4f matrix, RuneLayer layer,
            float now) {
        // Rim lightning starts only above 4% alpha, higher than the quad cutoff.
        if (layer.alpha() <= 0.04F) {
            return;
        }
        Basis basis = basis(layer.normal());
        // Short bolts along the rune's rim, reseeded whenever the phase changes.
        long epoch = (long) Math.floor(now * 0.55F);
        RandomSource random = RandomSource.create(layer.seed() ^ (epoch * -7046029254386353131L));
        int alpha = Math.round(205.0F * layer.alpha());
        for (int index = 0; index < 4; index++) {
            double start = random.nextDouble() * ((float) Math.PI * 2.0F);
            // Each bolt spans an arc of 0.18 to 0.60 radians, from 88 to 103% of the radius out to
            // 90 to 110%.
            double end = start + (0.18D + random.nextDouble() * 0.42D);
            Vec3 from = point(layer.center(), basis, start, layer.radius() * (0.88F + random.nextFloat() * 0.15F));
            Vec3 to = point(layer.center(), basis, end, layer.radius() * (0.90F + random.nextFloat() * 0.20F));
            CloverLightningEffects.renderBranchingBolt(vertices, matrix, from, to, random,
                    0.012F + random.nextFloat() * 0.009F, alpha);
        }
    }

    private static void renderDash(VertexConsumer vertices, Matrix4f matrix, DashVisual dash,
            float now, Vec3 cameraPosition) {
        float elapsed = now - dash.startedAt();
        // Battle Fiend dashes travel over five ticks, other dashes over 1.15 ticks.
        float durationTicks = dash.battleFiend() ? 5.0F : 1.15F;
        // Fraction of the path drawn so far; the 0.20 head start shows about 17% of a normal dash
        // at elapsed 0, which then reaches full length at 0.95 ticks.
        float raw = Mth.clamp((elapsed + 0.20F) / durationTicks, 0.0F, 1.0F);
        // Fully visible for two ticks, then falling to zero at durationTicks; with duration 8 and
        // elapsed 5, (5 − 2) / 6 gives 0.5, and the smoothstep below leaves 0.5.
        float visibility = 1.0F - Mth.clamp((elapsed - 2.0F) / Math.max(1.0F, dash.durationTicks() - 2.0F), 0.0F, 1.0F);
        visibility = visibility * visibility * (3.0F - 2.0F * visibility);
        Vec3 start = dash.start().subtract(cameraPosition);
        Vec3 targetVector = dash.end().subtract(dash.start());
        Vec3 end = start.add(targetVector.scale(raw));
        // A near-zero path, such as from a zero raw direction, draws nothing rather than a
        // degenerate frame.
        if (start.distanceToSqr(end) < 0.020D) {
            return;
        }
        Vec3 direction = end.subtract(start).normalize();
        // The frame's normal runs along the dash, so right and up span the cross-section used for
        // ribbon sides and strand offsets.
        Basis basis = basis(direction);
        int alpha = Mth.clamp(Math.round(visibility * 255.0F), 0, 255);
        float widthScale = dash.battleFiend() ? 0.52F : 1.0F;

        // The body is deliberately non-uniform: one bright central spine plus
        // crossed outer filaments reads as lightning rather than a neon ribbon.
        addTaperedElectricRibbon(vertices, matrix, start, end, basis.right(),
                1.45F * widthScale, 0.120F * widthScale, alpha);
        addTaperedElectricRibbon(vertices, matrix, start, end, basis.up(),
                1.15F * widthScale, 0.100F * widthScale, Math.round(alpha * 0.92F));
        addTaperedElectricRibbon(vertices, matrix, start, end,
                basis.right().add(basis.up()).normalize(),
                0.78F * widthScale, 0.080F * widthScale, Math.round(alpha * 0.76F));
        // The first seven strands form a tight core that narrows from 0.22 to 0.06 spread; the
        // other 19 fan from 1.55 to 0.36. Seeding from dash seed and strand keeps each strand the
        // same every frame.
        for (int strand = 0; strand < 26; strand++) {
            RandomSource random = RandomSource.create(dash.seed() + strand * 104_729L);
            double startSpread = strand < 7 ? 0.22D : 1.55D;
            double endSpread = strand < 7 ? 0.060D : 0.360D;
            double startX = (random.nextDouble() - 0.5D) * startSpread;
            double startY = (random.nextDouble() - 0.5D) * startSpread;
            double endX = (random.nextDouble() - 0.5D) * endSpread;
            double endY = (random.nextDouble() - 0.5D) * endSpread;
            Vec3 from = start.add(basis.right().scale(startX).add(basis.up().scale(startY)));
            Vec3 to = end.add(basis.right().scale(endX).add(basis.up().scale(endY)));
            float thickness = strand < 7 ? 0.115F + random.nextFloat() * 0.075F
                    : 0.035F + random.nextFloat() * 0.070F;
            int strandAlpha = strand < 7 ? alpha : Math.round(alpha * 0.82F);
            CloverLightningEffects.renderBranchingBolt(vertices, matrix, from, to, random,
                    thickness, strandAlpha);
        }

        // A burst of forks at the contact point.
        RandomSource impact = RandomSource.create(dash.seed() ^ 0x51a7e11L);
        for (int spark = 0; spark < 10; spark++) {
            Vec3 tip = end.add(basis.right().scale((impact.nextDouble() - 0.5D) * 3.2D))
                    .add(basis.up().scale((impact.nextDouble() - 0.5D) * 3.2D))
                    .add(direction.scale(impact.nextDouble() * 1.10D));
            CloverLightningEffects.renderBranchingBolt(vertices, matrix, end, tip, impact,
                    0.028F + impact.nextFloat() * 0.045F, Math.round(alpha * 0.72F));
        }
    }

    private static void addTaperedElectricRibbon(VertexConsumer vertices, Matrix4f matrix, Vec3 start,
            Vec3 end, Vec3 side, float startWidth, float endWidth, int alpha) {
        // Normalized so that startWidth and endWidth are half-widths in blocks.
        side = normalized(side);
        Vec3 startRight = side.scale(startWidth);
        Vec3 endRight = side.scale(endWidth);
        addVertex(vertices, matrix, start.subtract(startRight), 2.0F, 0.0F, alpha);
        addVertex(vertices, matrix, start.add(startRight), 2.0F, 1.0F, alpha);
        addVertex(vertices, matrix, end.add(endRight), 3.0F, 1.0F, alpha);
        addVertex(vertices, matrix, end.subtract(endRight), 3.0F, 0.0F, alpha);
    }

    private static void addPlaneLine(VertexConsumer vertices, Matrix4f matrix, Vec3 start,
            Vec3 end, Vec3 normal, float halfWidth, int alpha) {
        Vec3 direction = end.subtract(start);
        if (direction.lengthSqr() < 1.0E-9D) {
            return;
        }
        // The offset is perpendicular to both the plane normal and the line, so the quad lies flat
        // in that plane; a line parallel to the normal is skipped.
        Vec3 right = normal.cross(direction.normalize());
        if (right.lengthSqr() < 1.0E-9D) {
            return;
        }
        right = right.normalize().scale(halfWidth);
        addVertex(vertices, matrix, start.subtract(right), 0.0F, 0.0F, alpha);
        addVertex(vertices, matrix, start.add(right), 0.0F, 1.0F, alpha);
        addVertex(vertices, matrix, end.add(right), 1.0F, 1.0F, alpha);
        addVertex(vertices, matrix, end.subtract(right), 1.0F, 0.0F, alpha);
    }

    private static void addVertex(VertexConsumer vertices, Matrix4f matrix, Vec3 position,
            float u, float v, int alpha) {
        // Every vertex is white; only alpha changes brightness.
        vertices.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
                .setColor(255, 255, 255, alpha)
                .setUv(u, v);
    }

    private static Vec3 point(Vec3 center, Basis basis, double angle, float radius) {
        return center.add(radial(basis, angle).scale(radius));
    }

    private static Vec3 radial(Basis basis, double angle) {
        return basis.right().scale(Math.cos(angle)).add(basis.up().scale(Math.sin(angle)));
    }

    /**
     * Builds an orthonormal frame around the given axis, using world up as a hint and world X when
     * the axis is nearly vertical. For axis (0, 0, 1) this gives right (−1, 0, 0) and up (0, 1,
     * 0).
     */
    private static Basis basis(Vec3 zAxis) {
        zAxis = normalized(zAxis);
        Vec3 hint = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 xAxis = zAxis.cross(hint);
        if (xAxis.lengthSqr() < 1.0E-7D) {
            xAxis = zAxis.cross(new Vec3(1.0D, 0.0D, 0.0D));
        }
        xAxis = xAxis.normalize();
        Vec3 yAxis = xAxis.cross(zAxis).normalize();
        return new Basis(zAxis, xAxis, yAxis);
    }

    private static Vec3 normalized(Vec3 direction) {
        // Near-zero vectors become +Z so later cross products and scales have a usable axis.
        return direction.lengthSqr() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
    }

    private static Vec3 randomOffset(RandomSource random, double radius) {
        Vec3 value = new Vec3(random.nextDouble() - 0.5D, random.nextDouble() - 0.5D,
                random.nextDouble() - 0.5D);
        // Random direction scaled by radius times a random fraction in [0, 1); a near-zero draw
        // returns the zero vector.
        return value.lengthSqr() < 1.0E-8D ? Vec3.ZERO : value.normalize().scale(radius * random.nextDouble());
    }

    /**
     * Fallback position and direction come from the start payload and are used only while the
     * caster isn't loaded.
     */
    private record CastVisual(UUID casterId, Vec3 fallbackPosition, Vec3 fallbackDirection,
            float startedAt, int durationTicks, int seed) {
    }

    /**
     * start and end are absolute world positions; end is start plus the payload's raw direction.
     */
    private record DashVisual(Vec3 start, Vec3 end, Vec3 direction, float startedAt,
            int durationTicks, int seed, boolean battleFiend) {
    }

    private record ManaMethodVisual(Vec3 position, Vec3 normal, float startedAt,
                                    int durationTicks, int seed) {
    }

    /**
     * center is relative to the camera; alpha is the 0 to 1 opacity and index sets size, spin
     * direction and offset.
     */
    private record RuneLayer(Vec3 center, Vec3 normal, float radius, float alpha, int seed,
            int index, boolean glyphOnly) {
    }

    /**
     * normal is the frame's z axis, with right and up as its x and y.
     */
    private record Basis(Vec3 normal, Vec3 right, Vec3 up) {
    }
}
