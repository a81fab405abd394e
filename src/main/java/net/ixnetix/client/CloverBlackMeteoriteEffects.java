/*
 * Client-side state and drawing for a meteorite effect with three phases, all keyed by caster
 * UUID: flight, windup and impact. handle() turns each incoming payload into an entry in one of
 * three static collections. clientTick() expires those entries by game time and records a trail of
 * caster positions for live flights. renderSharedGroup() draws every surviving entry as
 * camera-relative quads into one buffer at the AFTER_LEVEL stage. Each render method sets
 * renderingGreen before it emits vertices, because addVertex reads that flag to pick the colour.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverBlackMeteoriteVisualPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverBlackMeteoriteEffects {
    /**
     * Keyed by caster, so a second start-flight payload for the same caster replaces the earlier
     * flight instead of adding another.
     */
    private static final Map<UUID, FlightVisual> FLIGHTS = new HashMap<>();
    /**
     * Also keyed by caster, so each caster has at most one windup at a time.
     */
    private static final Map<UUID, WindupVisual> WINDUPS = new HashMap<>();
    /**
     * A list rather than a map, so several impacts from one caster can overlap; entries leave only
     * on expiry or when the level is gone.
     */
    private static final List<ImpactVisual> IMPACTS = new ArrayList<>();
    /**
     * Reference axis that perpendicular() crosses against to build a side vector.
     */
    private static final Vec3 WORLD_UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * Shared colour switch, written by each render method before its quads and read by addVertex
     * for every vertex.
     */
    private static boolean renderingGreen;

    private CloverBlackMeteoriteEffects() {
    }

    /**
     * Maps the payload's action code onto the three collections, stamping each new entry with the
     * current game time as its start tick.
     */
    public static void handle(CloverBlackMeteoriteVisualPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded, the start tick falls back to zero.
        long now = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        Vec3 position = new Vec3(payload.x(), payload.y(), payload.z());
        // A zero-length direction becomes +Z through normalized(), so later cross products always
        // get a usable axis.
        Vec3 direction = normalized(new Vec3(payload.directionX(), payload.directionY(), payload.directionZ()));
        switch (payload.action()) {
            // start flight
            case 0 -> FLIGHTS.put(payload.casterId(), new FlightVisual(position, direction, now, Math.max(1, payload.durationTicks()), payload.seed(), payload.green()));
            // windup
            case 3 -> {
                // Dropping the flight here stops its trail from being drawn while the windup
                // plays.
                FLIGHTS.remove(payload.casterId());
                WINDUPS.put(payload.casterId(), new WindupVisual(payload.casterId(), position, direction, now, Math.max(1, payload.durationTicks()), payload.seed(), payload.green()));
            }
            // impact
            case 1 -> {
                // An impact clears both earlier phases and is recorded even if no flight or windup
                // was ever seen for that caster.
                FLIGHTS.remove(payload.casterId());
                WINDUPS.remove(payload.casterId());
                IMPACTS.add(new ImpactVisual(payload.casterId(), position, direction, now, Math.max(1, payload.durationTicks()), payload.seed(), payload.green()));
            }
            // cancel
            case 2 -> {
                FLIGHTS.remove(payload.casterId());
                WINDUPS.remove(payload.casterId());
            }
            // Unknown action codes are ignored without touching any collection.
            default -> {
            }
        }
    }

    /**
     * Runs after every client tick: first expiry, then trail sampling for the remaining flights.
     */
    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Leaving the level discards every visual, so nothing carries over into the next level.
        if (minecraft.level == null) {
            FLIGHTS.clear();
            WINDUPS.clear();
            IMPACTS.clear();
            return;
        }
        long now = minecraft.level.getGameTime();
        // An entry expires once elapsed ticks reach its duration. For example, a start tick of 100
        // with a duration of 20 is removed on the tick the game time reaches 120.
        FLIGHTS.entrySet().removeIf(entry -> now - entry.getValue().startTick >= entry.getValue().durationTicks);
        WINDUPS.entrySet().removeIf(entry -> now - entry.getValue().startTick() >= entry.getValue().durationTicks());
        IMPACTS.removeIf(impact -> now - impact.startTick() >= impact.durationTicks());
        // Only entries returned by CloverSharedInk.selected are sampled; the others keep their
        // previous fallback values and trail.
        for (var entry : CloverSharedInk.selected(FLIGHTS.entrySet(), caster -> CloverSharedInk.select(caster.getKey()))) {
            FlightVisual visual = entry.getValue();
            Entity caster = findCaster(minecraft, entry.getKey());
            // A caster outside the rendered entity list leaves the stored fallback origin and
            // direction unchanged.
            if (caster == null) {
                continue;
            }
            // Same 52%-of-height centre that renderFlight computes, so trail points line up with
            // the drawn meteor.
            Vec3 center = caster.position().add(0.0, caster.getBbHeight() * 0.52, 0.0);
            // Uses motion when squared speed exceeds 0.08 (about 0.28 blocks per tick), otherwise
            // the look vector; renderFlight uses the same rule.
            Vec3 direction = caster.getDeltaMovement().lengthSqr() > 0.08 ? caster.getDeltaMovement().normalize() : normalized(caster.getLookAngle());
            visual.fallbackOrigin = center;
            visual.fallbackDirection = direction;
            // A point is appended only after the caster moves more than about 0.158 blocks (the
            // square root of 0.025), so a caster standing still does not fill the trail with
            // duplicate points.
            if (visual.trail.isEmpty() || visual.trail.peekLast().distanceToSqr(center) > 0.025) {
                visual.trail.addLast(center);
            }
            // Keeps at most 22 points, dropping the oldest first.
            while (visual.trail.size() > 22) {
                visual.trail.removeFirst();
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Every render stage reaches renderSharedGroup through CloverSharedInk.groups; the stage
        // filter is applied inside.
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        // Skips all buffer setup when it is the wrong stage or there is nothing to draw.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || (FLIGHTS.isEmpty() && WINDUPS.isEmpty() && IMPACTS.isEmpty())) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Every vertex is made camera-relative through relative(), so the pose only needs the
        // model-view matrix.
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        minecraft.getMainRenderTarget().bindWrite(false);

        // The push and pop bracket the model-view multiply so the event's pose stack is left as it
        // was found.
        event.getPoseStack().pushPose();
        event.getPoseStack().mulPose(event.getModelViewMatrix());
        Matrix4f matrix = event.getPoseStack().last().pose();
        // One buffer holds the quads of all three phases; endBatch below submits them together.
        VertexConsumer buffer = buffers.getBuffer(CloverRenderTypes.blackMeteorite());

        for (var entry : CloverSharedInk.selected(FLIGHTS.entrySet(), caster -> CloverSharedInk.select(caster.getKey()))) {
            renderFlight(minecraft, entry.getKey(), entry.getValue(), partialTick, buffer, matrix, camera);
        }
        for (WindupVisual windup : CloverSharedInk.selected(WINDUPS.values(), caster -> CloverSharedInk.select(caster.inkOwner()))) {
            renderWindup(windup, partialTick, buffer, matrix, camera);
        }
        for (ImpactVisual impact : CloverSharedInk.selected(IMPACTS, caster -> CloverSharedInk.select(caster.inkOwner()))) {
            renderImpact(impact, partialTick, buffer, matrix, camera);
        }

        // The matrix was already applied to each vertex inside addVertex, so popping before
        // endBatch does not change what was drawn.
        event.getPoseStack().popPose();
        buffers.endBatch(CloverRenderTypes.blackMeteorite());
    }

    /**
     * Draws twelve blades and three rings that all close in on the centre as progress goes from 0
     * to 1.
     */
    private static void renderWindup(WindupVisual windup, float partialTick, VertexConsumer buffer, Matrix4f matrix, Vec3 camera) {
        renderingGreen = windup.green();
        float age = (float) (Minecraft.getInstance().level.getGameTime() - windup.startTick()) + partialTick;
        float progress = Mth.clamp(age / windup.durationTicks(), 0.0F, 1.0F);
        // Pulse swings between 0.44 and 1.0 and scales both blade width and alpha, so blade alpha
        // ranges from 103 to 235.
        float pulse = 0.72F + Mth.sin(age * 1.7F) * 0.28F;
        Vec3 direction = windup.direction();
        Vec3 side = perpendicular(direction);
        // Side and up span the plane perpendicular to the direction; blades and rings are laid out
        // in that plane.
        Vec3 up = normalized(side.cross(direction));

        for (int blade = 0; blade < 12; blade++) {
            // Even blades turn at 0.34 rad per tick and odd blades at -0.28, so neighbouring
            // blades counter-rotate.
            float angle = blade * Mth.TWO_PI / 12.0F + age * (blade % 2 == 0 ? 0.34F : -0.28F);
            Vec3 radial = side.scale(Mth.cos(angle)).add(up.scale(Mth.sin(angle)));
            Vec3 tangent = side.scale(-Mth.sin(angle)).add(up.scale(Mth.cos(angle)));
            // Blade reach shrinks from 4.22 at progress 0 to 0.42 at progress 1, and the outer end
            // is pulled back along the direction by 1.4 × (1 − progress).
            double radius = 3.8 * (1.0 - progress) + 0.42;
            Vec3 outer = windup.center().add(radial.scale(radius)).subtract(direction.scale(1.4 * (1.0 - progress)));
            Vec3 inner = windup.center().add(radial.scale(0.18)).add(direction.scale(0.3));
            double width = (0.035 + progress * 0.09) * pulse;
            // The inner end uses a quarter of the outer width, so each blade tapers toward the
            // centre.
            addQuad(buffer, matrix,
                    relative(outer.subtract(tangent.scale(width)), camera),
                    relative(outer.add(tangent.scale(width)), camera),
                    relative(inner.add(tangent.scale(width * 0.25)), camera),
                    relative(inner.subtract(tangent.scale(width * 0.25)), camera),
                    0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F,
                    Mth.floor(235.0F * pulse));
        }

        for (int ring = 0; ring < 3; ring++) {
            // Ring 0 shrinks from radius 2.75 to 0.495 as progress reaches 1; ring 2 shrinks from
            // 1.49 to about 0.27.
            double radius = (2.75 - ring * 0.63) * (1.0 - progress * 0.82);
            double width = 0.055 + progress * 0.075;
            for (int segment = 0; segment < 32; segment++) {
                // Each ring spins at 0.18 + 0.07 × ring rad per tick, and the segment angles
                // double as the u coordinate.
                float a0 = segment * Mth.TWO_PI / 32.0F + age * (0.18F + ring * 0.07F);
                float a1 = (segment + 1) * Mth.TWO_PI / 32.0F + age * (0.18F + ring * 0.07F);
                Vec3 a = windup.center().add(side.scale(Mth.cos(a0) * (radius - width))).add(up.scale(Mth.sin(a0) * (radius - width)));
                Vec3 b = windup.center().add(side.scale(Mth.cos(a0) * (radius + width))).add(up.scale(Mth.sin(a0) * (radius + width)));
                Vec3 c = windup.center().add(side.scale(Mth.cos(a1) * (radius + width))).add(up.scale(Mth.sin(a1) * (radius + width)));
                Vec3 d = windup.center().add(side.scale(Mth.cos(a1) * (radius - width))).add(up.scale(Mth.sin(a1) * (radius - width)));
                addQuad(buffer, matrix,
                        relative(a, camera), relative(b, camera), relative(c, camera), relative(d, camera),
                        a0, 0.0F, a0, 1.0F, a1, 1.0F, a1, 0.0F,
                        Mth.floor((150.0F + ring * 30.0F) * pulse));
            }
        }
    }

    /**
     * Draws the meteor at the caster's interpolated position when the caster is found, otherwise
     * at the position stored on the last tick.
     */
    private static void renderFlight(
        Minecraft minecraft,
        UUID casterId,
        FlightVisual visual,
        float partialTick,
        VertexConsumer buffer,
        Matrix4f matrix,
        Vec3 camera
    ) {
        renderingGreen = visual.green;
        Entity caster = findCaster(minecraft, casterId);
        Vec3 center = visual.fallbackOrigin;
        Vec3 direction = visual.fallbackDirection;
        if (caster != null) {
            // Interpolates between the previous and current tick positions with partialTick so the
            // meteor moves smoothly between ticks.
            center = new Vec3(
                Mth.lerp(partialTick, caster.xo, caster.getX()),
                Mth.lerp(partialTick, caster.yo, caster.getY()) + caster.getBbHeight() * 0.52,
                Mth.lerp(partialTick, caster.zo, caster.getZ())
            );
            direction = caster.getDeltaMovement().lengthSqr() > 0.08 ? caster.getDeltaMovement().normalize() : normalized(caster.getLookAngle());
        }

        float age = (float) (minecraft.level.getGameTime() - visual.startTick) + partialTick;
        // Grow eases from 0 to 1 over the first 4 ticks. At age 1 the clamp gives 0.25, and smooth
        // turns that into about 0.156.
        float grow = smooth(Mth.clamp(age / 4.0F, 0.0F, 1.0F));
        Vec3 side = perpendicular(direction);
        Vec3 up = normalized(side.cross(direction));
        // At full growth the tip sits 2.55 blocks ahead of the centre and the tail 4.90 blocks
        // behind.
        Vec3 tip = center.add(direction.scale(2.55 * grow));
        Vec3 tail = center.subtract(direction.scale(4.90 * grow));

        for (int blade = 0; blade < 10; blade++) {
            // Each blade spins a little faster than the one before it, and the seed shifts every
            // start angle by seed × 0.001 rad.
            float angle = age * (0.28F + blade * 0.006F) + blade * Mth.TWO_PI / 10.0F + visual.seed * 0.001F;
            Vec3 radial = side.scale(Mth.cos(angle)).add(up.scale(Mth.sin(angle)));
            Vec3 cross = side.scale(-Mth.sin(angle)).add(up.scale(Mth.cos(angle)));
            // Odd blades reach out to 0.92 and even blades to 0.62.
            double radius = 0.62 + (blade & 1) * 0.30;
            // Each blade is a kite-shaped quad running tip, one flank, tail, other flank.
            Vec3 a = tip.add(radial.scale(0.08));
            Vec3 b = center.add(radial.scale(radius)).add(cross.scale(0.18));
            Vec3 c = tail.add(radial.scale(0.15)).add(cross.scale(0.05));
            Vec3 d = center.add(radial.scale(radius)).subtract(cross.scale(0.18));
            addQuad(buffer, matrix,
                    relative(a, camera), relative(b, camera), relative(c, camera), relative(d, camera),
                    0.0F, 0.50F, 0.45F, 0.0F, 1.0F, 0.50F, 0.45F, 1.0F, 235);
        }

        // Copied into a list for indexed access to neighbouring points.
        List<Vec3> trail = new ArrayList<>(visual.trail);
        for (int index = 1; index < trail.size(); index++) {
            Vec3 previous = trail.get(index - 1);
            Vec3 current = trail.get(index);
            Vec3 segment = current.subtract(previous);
            // Skips segments shorter than 0.001 blocks so the width axis is built only from a
            // usable direction.
            if (segment.lengthSqr() < 0.000001) {
                continue;
            }
            Vec3 widthAxis = perpendicular(segment.normalize());
            // Progress rises toward the newest point. With 22 points, the last segment gets
            // progress 0.955, a width of about 0.67 and an alpha of 232 at full growth.
            float progress = (float) index / trail.size();
            double width = 0.08 + progress * 0.62;
            int alpha = Mth.floor((70.0F + progress * 170.0F) * grow);
            // The older end uses 18% of the width, so each segment flares toward the newer point.
            addQuad(buffer, matrix,
                    relative(previous.subtract(widthAxis.scale(width * 0.18)), camera),
                    relative(previous.add(widthAxis.scale(width * 0.18)), camera),
                    relative(current.add(widthAxis.scale(width)), camera),
                    relative(current.subtract(widthAxis.scale(width)), camera),
                    progress - 0.08F, 0.0F,
                    progress - 0.08F, 1.0F,
                    progress, 1.0F,
                    progress, 0.0F,
                    alpha);
        }
    }

    /**
     * Slashes appear over the first 1.8 ticks and then thin out as fade eases from 1 down to 0
     * over the duration.
     */
    private static void renderImpact(ImpactVisual impact, float partialTick, VertexConsumer buffer, Matrix4f matrix, Vec3 camera) {
        renderingGreen = impact.green();
        float age = (float) (Minecraft.getInstance().level.getGameTime() - impact.startTick()) + partialTick;
        float progress = Mth.clamp(age / impact.durationTicks(), 0.0F, 1.0F);
        float reveal = smooth(Mth.clamp(age / 1.8F, 0.0F, 1.0F));
        float fade = smooth(1.0F - progress);
        Vec3 direction = impact.direction();
        Vec3 side = perpendicular(direction);
        Vec3 up = normalized(side.cross(direction));

        for (int slash = 0; slash < 9; slash++) {
            // The nine slashes fan out from -0.90 to 0.90 rad in steps of 0.225, each jittered by
            // up to ±0.11 rad from the seeded hash.
            float angle = -0.90F + slash * 0.225F + (hash(impact.seed() + slash * 71) - 0.5F) * 0.22F;
            Vec3 axis = normalized(side.scale(Mth.cos(angle)).add(up.scale(Mth.sin(angle))));
            Vec3 widthAxis = normalized(direction.cross(axis));
            double halfLength = (4.7 + slash * 0.31) * reveal;
            double halfWidth = (0.11 + slash * 0.022) * fade;
            // Offsets are centred on slash 4, which sits at the impact centre; the others step
            // along up and the direction.
            Vec3 center = impact.center().add(direction.scale((slash - 4) * 0.045)).add(up.scale((slash - 4) * 0.075));
            // A diamond quad: the two ends of the long axis alternate with the two ends of the
            // width axis.
            addQuad(buffer, matrix,
                    relative(center.subtract(axis.scale(halfLength)), camera),
                    relative(center.add(widthAxis.scale(halfWidth)), camera),
                    relative(center.add(axis.scale(halfLength)), camera),
                    relative(center.subtract(widthAxis.scale(halfWidth)), camera),
                    0.0F, 0.50F, 0.50F, 0.0F, 1.0F, 0.50F, 0.50F, 1.0F, Mth.floor(255.0F * fade));
        }

        for (int ring = 0; ring < 3; ring++) {
            // Ring i starts 0.6 × i ticks late and spreads over 8 ticks. Ring 0 grows from radius
            // 0.45 to 4.65, and ring 2 grows to 6.25.
            float ringProgress = Mth.clamp((age - ring * 0.6F) / 8.0F, 0.0F, 1.0F);
            double radius = 0.45 + ringProgress * (4.2 + ring * 0.8);
            double width = 0.18 * (1.0 - ringProgress) + 0.025;
            // Alpha drops as each ring spreads and again with the overall fade.
            int alpha = Mth.floor(220.0F * (1.0F - ringProgress) * fade);
            for (int segment = 0; segment < 40; segment++) {
                float angle0 = segment * Mth.TWO_PI / 40.0F;
                float angle1 = (segment + 1) * Mth.TWO_PI / 40.0F;
                Vec3 a = impact.center().add(side.scale(Mth.cos(angle0) * (radius - width))).add(up.scale(Mth.sin(angle0) * (radius - width)));
                Vec3 b = impact.center().add(side.scale(Mth.cos(angle0) * (radius + width))).add(up.scale(Mth.sin(angle0) * (radius + width)));
                Vec3 c = impact.center().add(side.scale(Mth.cos(angle1) * (radius + width))).add(up.scale(Mth.sin(angle1) * (radius + width)));
                Vec3 d = impact.center().add(side.scale(Mth.cos(angle1) * (radius - width))).add(up.scale(Mth.sin(angle1) * (radius - width)));
                addQuad(buffer, matrix,
                        relative(a, camera), relative(b, camera), relative(c, camera), relative(d, camera),
                        angle0, 0.0F, angle0, 1.0F, angle1, 1.0F, angle1, 0.0F, alpha);
            }
        }
    }

    /**
     * Emits the four corners in the order given, each with its own UV and one shared alpha.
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
        int alpha
    ) {
        addVertex(buffer, matrix, a, au, av, alpha);
        addVertex(buffer, matrix, b, bu, bv, alpha);
        addVertex(buffer, matrix, c, cu, cv, alpha);
        addVertex(buffer, matrix, d, du, dv, alpha);
    }

    private static void addVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point, float u, float v, int alpha) {
        // Colour is white, or pure green when renderingGreen is set.
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
            .setColor(renderingGreen ? 0 : 255, 255, renderingGreen ? 0 : 255, alpha)
            .setUv(u, v);
    }

    private static Vec3 relative(Vec3 point, Vec3 camera) {
        return point.subtract(camera);
    }

    /**
     * Crosses with world up; for a direction close to vertical that product vanishes, so the X
     * axis is used instead. For example, (0,1,0) gives (0,0,-1).
     */
    private static Vec3 perpendicular(Vec3 direction) {
        Vec3 side = direction.cross(WORLD_UP);
        if (side.lengthSqr() < 0.000001) {
            side = direction.cross(new Vec3(1.0, 0.0, 0.0));
        }
        return normalized(side);
    }

    private static Vec3 normalized(Vec3 vector) {
        // Returns +Z for vectors shorter than 0.001 instead of normalizing a near-zero length.
        return vector.lengthSqr() < 0.000001 ? new Vec3(0.0, 0.0, 1.0) : vector.normalize();
    }

    private static float hash(int value) {
        // The multiply-add wraps in int arithmetic and the xor folds the high bits down; masking
        // the sign bit then dividing by MAX_VALUE maps the result into [0, 1].
        int mixed = value * 1103515245 + 12345;
        mixed ^= mixed >>> 16;
        return (mixed & 0x7fffffff) / (float) Integer.MAX_VALUE;
    }

    private static float smooth(float value) {
        // Smoothstep 3v² − 2v³: it maps 0, 0.5 and 1 to themselves and is flat at both ends.
        // Callers clamp v into [0, 1] first.
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * inkOwner holds the caster UUID that render hands to CloverSharedInk.select.
     */
    private record WindupVisual(
        UUID inkOwner,
        Vec3 center,
        Vec3 direction,
        long startTick,
        int durationTicks,
        int seed,
        boolean green
    ) {
    }

    /**
     * Same fields as WindupVisual, so impacts are filtered the same way in render.
     */
    private record ImpactVisual(
        UUID inkOwner,
        Vec3 center,
        Vec3 direction,
        long startTick,
        int durationTicks,
        int seed,
        boolean green
    ) {
    }

    /**
     * Linear scan of the rendered entities, returning null when the caster is not among them; the
     * caller must ensure the level is non-null.
     */
    private static Entity findCaster(Minecraft minecraft, UUID casterId) {
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity.getUUID().equals(casterId)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * A mutable class rather than a record because clientTick rewrites the fallback fields and
     * trail on each tick.
     */
    private static final class FlightVisual {
        private final long startTick;
        private final int durationTicks;
        private final int seed;
        private final boolean green;
        /**
         * Centre and direction from the last tick the caster was found, used by renderFlight when
         * it is not.
         */
        private Vec3 fallbackOrigin;
        private Vec3 fallbackDirection;
        private final Deque<Vec3> trail = new ArrayDeque<>();

        private FlightVisual(Vec3 fallbackOrigin, Vec3 fallbackDirection, long startTick, int durationTicks, int seed, boolean green) {
            this.fallbackOrigin = fallbackOrigin;
            this.fallbackDirection = fallbackDirection;
            this.startTick = startTick;
            this.durationTicks = durationTicks;
            this.seed = seed;
            this.green = green;
            // Seeds the trail with the start position so the first distance check in clientTick
            // has a point to compare against.
            this.trail.add(fallbackOrigin);
        }
    }
}
