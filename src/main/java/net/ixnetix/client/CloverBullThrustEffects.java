/*
 * Builds and draws client-side visuals for a charge, lock and bull sequence, driven by
 * CloverBullThrustVisualPayload messages. handle turns each payload into a record. Charges and
 * locks are kept once per caster UUID; bulls go into a list where several can overlap. Each later
 * stage removes that caster's earlier entries. clientTick drops entries whose age in game ticks
 * has reached their duration, and empties everything when no level is loaded. render draws what is
 * left at the AFTER_LEVEL stage into one CloverRenderTypes.bullThrust() buffer, building geometry
 * from a forward, side and up basis and shifting it by the camera position.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverBullThrustVisualPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverBullThrustEffects {
    /**
     * Reference axis for perpendicular; directions parallel to it fall back to the X axis there.
     */
    private static final Vec3 WORLD_UP = new Vec3(0.0D, 1.0D, 0.0D);
    /**
     * Keyed by caster, so a second charge from the same caster replaces the first. handle,
     * clientTick and render all share this map, as they do LOCKS and BULLS.
     */
    private static final Map<UUID, ChargeVisual> CHARGES = new HashMap<>();
    private static final Map<UUID, LockVisual> LOCKS = new HashMap<>();
    /**
     * A list rather than a map, so bulls from the same caster coexist until each one expires on
     * its own.
     */
    private static final List<BullVisual> BULLS = new ArrayList<>();

    private CloverBullThrustEffects() {
    }

    /**
     * Stamps the visual with the current game time, which later serves as the zero point for its
     * age and its expiry.
     */
    public static void handle(CloverBullThrustVisualPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // With no level the start is 0, but clientTick then clears every collection anyway.
        long time = mc.level == null ? 0L : mc.level.getGameTime();
        Vec3 point = new Vec3(payload.x(), payload.y(), payload.z());
        // A near-zero direction becomes +Z, so the basis vectors built from it later are always
        // defined.
        Vec3 direction = normalized(new Vec3(payload.directionX(), payload.directionY(), payload.directionZ()));

        // 0 = charge, 1 = lock, 2 = bull, 3 = clear
        switch (payload.action()) {
            // Math.max(1, ...) keeps the duration positive, so renderLock and renderBull never
            // divide by zero. For example, a duration of 0 becomes 1 and the visual lives for one
            // tick.
            case 0 ->
                    CHARGES.put(payload.casterId(), new ChargeVisual(point, direction, time, Math.max(1, payload.durationTicks()), payload.seed(), payload.twoHorns()));
            case 1 -> {
                // Moving to the lock stage ends the caster's charge visual so both never draw at
                // once.
                CHARGES.remove(payload.casterId());
                LOCKS.put(payload.casterId(), new LockVisual(point, direction, time, Math.max(1, payload.durationTicks()), payload.seed(), payload.twoHorns()));
            }
            case 2 -> {
                // A bull ends both the charge and the lock of that caster; the bull itself is
                // removed only by expiry.
                CHARGES.remove(payload.casterId());
                LOCKS.remove(payload.casterId());
                BULLS.add(new BullVisual(point, direction, time, Math.max(1, payload.durationTicks()), payload.seed(), payload.twoHorns()));
            }
            case 3 -> {
                CHARGES.remove(payload.casterId());
                LOCKS.remove(payload.casterId());
            }
            // Unknown action codes are ignored and leave all state unchanged.
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving a world leaves no level, and clearing here stops stale visuals from reappearing
        // in the next world.
        if (mc.level == null) {
            CHARGES.clear();
            LOCKS.clear();
            BULLS.clear();
            return;
        }

        long time = mc.level.getGameTime();
        // An entry expires once its age reaches its duration. For example, startTick 100 with
        // duration 20 is removed at game time 120.
        CHARGES.entrySet().removeIf(entry -> time - entry.getValue().startTick >= entry.getValue().durationTicks);
        LOCKS.entrySet().removeIf(entry -> time - entry.getValue().startTick >= entry.getValue().durationTicks);
        BULLS.removeIf(effect -> time - effect.startTick >= effect.durationTicks);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Skips all buffer and matrix work at other stages, or when there is nothing to draw.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || CHARGES.isEmpty() && LOCKS.isEmpty() && BULLS.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }

        // The fraction of the current tick, used to smooth ages and the caster's position between
        // ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        // Binds the main framebuffer so the quads are written into the frame already drawn.
        mc.getMainRenderTarget().bindWrite(false);

        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Vertices are given relative to the camera, so only the model-view rotation is applied
        // here, not a translation.
        poseStack.mulPose(event.getModelViewMatrix());
        Matrix4f matrix = poseStack.last().pose();
        // One consumer is used for all three visual kinds; endBatch below flushes it with a single
        // draw.
        VertexConsumer vertices = buffer.getBuffer(CloverRenderTypes.bullThrust());

        for (var entry : CHARGES.entrySet()) {
            renderCharge(mc, entry.getKey(), entry.getValue(), partialTick, vertices, matrix, camera);
        }
        for (LockVisual lock : LOCKS.values()) {
            renderLock(lock, partialTick, vertices, matrix, camera);
        }
        for (BullVisual bull : BULLS) {
            renderBull(bull, partialTick, vertices, matrix, camera);
        }

        // The pose is popped before endBatch; the quads already captured the matrix when each
        // vertex was added.
        poseStack.popPose();
        buffer.endBatch(CloverRenderTypes.bullThrust());
    }

    /**
     * Follows the caster when that player is loaded, and otherwise uses the origin and direction
     * stored from the payload.
     */
    private static void renderCharge(Minecraft mc, UUID casterId, ChargeVisual charge, float partialTick,
                                     VertexConsumer vertices, Matrix4f matrix, Vec3 camera) {
        Player player = mc.level.getPlayerByUUID(casterId);
        Vec3 origin = charge.origin;
        Vec3 direction = charge.direction;
        if (player != null) {
            // Interpolates the previous and current position with partialTick and raises the point
            // to 0.56 of the bounding-box height.
            origin = new Vec3(
                    Mth.lerp(partialTick, player.xo, player.getX()),
                    Mth.lerp(partialTick, player.yo, player.getY()) + player.getBbHeight() * 0.56D,
                    Mth.lerp(partialTick, player.zo, player.getZ())
            );
            // Points along the velocity when its squared length is above 0.08, which is about 0.28
            // blocks per tick, and along the look angle otherwise.
            direction = player.getDeltaMovement().lengthSqr() > 0.08D
                    ? player.getDeltaMovement().normalize()
                    : normalized(player.getLookAngle());
        }

        float age = (mc.level.getGameTime() - charge.startTick) + partialTick;
        // Grows over the first 3 ticks. At age 1.5, the ratio 0.5 smooths to 0.5, so the horn tips
        // sit halfway along their 3.25-block reach.
        float appear = smooth(Mth.clamp(age / 3.0F, 0.0F, 1.0F));
        Vec3 side = perpendicular(direction);
        Vec3 up = normalized(side.cross(direction));
        int headCount = charge.twoHorns ? 2 : 1;

        for (int i = 0; i < headCount; i++) {
            // With two horns, i = 0 and 1 give lateral -1 and +1, mirroring the horns across the
            // direction; a single horn stays centred.
            float lateral = charge.twoHorns ? (i * 2.0F - 1.0F) : 0.0F;
            Vec3 tail = origin.add(side.scale(lateral * 0.42D)).add(up.scale(0.28D));
            Vec3 tip = origin.add(direction.scale(3.25D * appear)).add(side.scale(lateral * 0.78D)).add(up.scale(0.12D));
            addTaperedRibbon(vertices, matrix, relative(tail, camera), relative(tip, camera), side, 0.18D * appear, 0.018D, 245);
        }

        // Twelve streaks circle behind the origin. The i % 4, i % 3 and i % 5 terms vary their
        // depth, radius and length so they do not line up.
        for (int i = 0; i < 12; i++) {
            // The angle advances 0.55 radians per tick. The seed offsets the start, so casters
            // with different seeds are out of phase.
            float angle = age * 0.55F + i * Mth.TWO_PI / 12.0F + charge.seed * 0.001F;
            Vec3 radial = side.scale(Mth.cos(angle)).add(up.scale(Mth.sin(angle)));
            Vec3 tip = origin.subtract(direction.scale(0.4D + i % 4 * 0.26D)).add(radial.scale(0.55D + (i % 3) * 0.22D));
            Vec3 tail = tip.subtract(direction.scale(2.1D + (i % 5) * 0.33D));
            addTaperedRibbon(vertices, matrix, relative(tail, camera), relative(tip, camera), radial, 0.018D, 0.075D, 175);
        }
    }

    private static void renderLock(LockVisual lock, float partialTick, VertexConsumer vertices, Matrix4f matrix, Vec3 camera) {
        float age = (Minecraft.getInstance().level.getGameTime() - lock.startTick) + partialTick;
        // Fraction of the lock's lifetime that has passed, from 0 to 1, which drives the shrinking
        // rings.
        float t = Mth.clamp(age / lock.durationTicks, 0.0F, 1.0F);
        Vec3 side = perpendicular(lock.direction);
        Vec3 up = normalized(side.cross(lock.direction));
        int segments = 32;

        for (int layer = 0; layer < 4; layer++) {
            // Rings shrink to 22% of their size. Layer 0 goes from 3.4 to about 0.75 blocks, and
            // each further layer starts 0.55 smaller.
            double radius = (3.4D - layer * 0.55D) * (1.0D - t * 0.78D);
            double radiusWidth = 0.045D + t * 0.07D;
            for (int i = 0; i < segments; i++) {
                // Each layer spins 0.055 radians per tick faster than the one outside it. a0 and
                // a1 bound one of 32 arc segments.
                float a0 = i * Mth.TWO_PI / segments + age * (0.24F + layer * 0.055F);
                float a1 = (i + 1) * Mth.TWO_PI / segments + age * (0.24F + layer * 0.055F);
                // p0 to p3 are the inner and outer corners of the segment, forming a band whose
                // half-width grows from 0.045 to 0.115.
                Vec3 p0 = lock.center.add(side.scale(Mth.cos(a0) * (radius - radiusWidth)))
                        .add(up.scale(Mth.sin(a0) * (radius - radiusWidth)));
                Vec3 p1 = lock.center.add(side.scale(Mth.cos(a0) * (radius + radiusWidth)))
                        .add(up.scale(Mth.sin(a0) * (radius + radiusWidth)));
                Vec3 p2 = lock.center.add(side.scale(Mth.cos(a1) * (radius + radiusWidth)))
                        .add(up.scale(Mth.sin(a1) * (radius + radiusWidth)));
                Vec3 p3 = lock.center.add(side.scale(Mth.cos(a1) * (radius - radiusWidth)))
                        .add(up.scale(Mth.sin(a1) * (radius - radiusWidth)));
                // The raw angles are passed as u, so texture u runs continuously around the ring
                // while v spans the band.
                addQuad(vertices, matrix, relative(p0, camera), relative(p1, camera), relative(p2, camera), relative(p3, camera),
                        a0, 0.0F, a0, 1.0F, a1, 1.0F, a1, 0.0F, 210);
            }
        }
    }

    private static void renderBull(BullVisual bull, float partialTick, VertexConsumer vertices, Matrix4f matrix, Vec3 camera) {
        float age = (Minecraft.getInstance().level.getGameTime() - bull.startTick) + partialTick;
        float life = Mth.clamp(age / bull.durationTicks, 0.0F, 1.0F);
        // The bull grows over the first 3.5 ticks, smoothed.
        float materialize = smooth(Mth.clamp(age / 3.5F, 0.0F, 1.0F));
        // Stays at 1 until life reaches about 0.615 (1 - 1/2.6), then eases to 0 at the end,
        // fading the bull over its last ~38%.
        float fade = smooth(Mth.clamp((1.0F - life) * 2.6F, 0.0F, 1.0F));
        int alpha = Mth.floor(245.0F * fade);
        Vec3 forward = bull.direction;
        Vec3 side = perpendicular(forward);
        Vec3 up = normalized(side.cross(forward));
        // The head and body are set 2 and 4 blocks behind the center as the bull materializes, so
        // the figure trails back from the impact point.
        Vec3 head = bull.center.subtract(forward.scale(2.0D * materialize)).add(up.scale(0.28D));
        Vec3 body = bull.center.subtract(forward.scale(4.0D * materialize)).add(up.scale(0.02D));

        // addBox takes half-extents along forward, side and up. The body is 3.3 by 1.76 by 2.1
        // blocks at full size.
        addBox(vertices, matrix, relative(body, camera), forward, side, up, 1.65D * materialize, 0.88D * materialize, 1.05D * materialize, alpha);
        addBox(vertices, matrix, relative(body.add(side.scale(0.72D)).add(up.scale(0.68D)), camera), forward, side, up, 1.15D * materialize, 0.36D * materialize, 0.72D * materialize, alpha);
        addBox(vertices, matrix, relative(body.subtract(side.scale(0.72D)).add(up.scale(0.68D)), camera), forward, side, up, 1.15D * materialize, 0.36D * materialize, 0.72D * materialize, alpha);
        addBox(vertices, matrix, relative(head, camera), forward, side, up, 0.78D * materialize, 0.72D * materialize, 0.76D * materialize, alpha);
        addBox(vertices, matrix, relative(head.add(forward.scale(0.76D)).subtract(up.scale(0.18D)), camera), forward, side, up, 0.55D * materialize, 0.48D * materialize, 0.34D * materialize, alpha);

        // Bit 0 of i picks the side and i < 2 picks the back pair. So i = 0..3 gives (back, left),
        // (back, right), (front, left), (front, right).
        for (int i = 0; i < 4; i++) {
            float ls = (i & 1) == 0 ? -1.0F : 1.0F;
            float fs = i < 2 ? -1.0F : 1.0F;
            Vec3 legCenter = body.add(forward.scale(fs * 0.92D)).add(side.scale(ls * 0.58D)).subtract(up.scale(1.35D));
            addBox(vertices, matrix, relative(legCenter, camera), forward, side, up, 0.34D * materialize, 0.25D * materialize, 0.72D * materialize, alpha);
        }

        if (bull.twoHorns) {
            addHorn(vertices, matrix, head, forward, side, up, -1.0D, materialize, alpha, camera);
            addHorn(vertices, matrix, head, forward, side, up, 1.0D, materialize, alpha, camera);
        } else {
            // With a single horn, one ribbon rises forward from the head, its base 0.22 half-width
            // tapering to 0.02.
            Vec3 base = head.add(forward.scale(0.55D)).add(up.scale(0.52D));
            Vec3 tip = head.add(forward.scale(2.45D * materialize)).add(up.scale(0.88D));
            addTaperedRibbon(vertices, matrix, relative(base, camera), relative(tip, camera), side, 0.22D * materialize, 0.02D, alpha);
        }

        // Runs exactly twice, for sideSign -1 and +1, placing one flat eye on each side of the
        // head's front face.
        for (int sideSign = -1; sideSign <= 1; sideSign += 2) {
            Vec3 eye = head.add(forward.scale(0.79D)).add(side.scale(sideSign * 0.34D)).add(up.scale(0.18D));
            Vec3 right = side.scale(0.11D * materialize);
            Vec3 upward = up.scale(0.08D * materialize);
            // The eyes are the only vertices tinted instead of white, using the fixed colour 255,
            // 18, 22.
            addColoredQuad(vertices, matrix,
                    relative(eye.subtract(right).subtract(upward), camera),
                    relative(eye.add(right).subtract(upward), camera),
                    relative(eye.add(right).add(upward), camera),
                    relative(eye.subtract(right).add(upward), camera),
                    255, 18, 22, alpha);
        }

        // Fourteen rays burst outward around the center. Their lengths cycle through four steps of
        // 0.55, and the seed rotates the whole fan.
        for (int i = 0; i < 14; i++) {
            float angle = i * Mth.TWO_PI / 14.0F + bull.seed * 0.001F;
            Vec3 radial = side.scale(Mth.cos(angle)).add(up.scale(Mth.sin(angle)));
            Vec3 tail = bull.center.add(radial.scale(0.35D));
            Vec3 tip = bull.center.add(radial.scale((2.5D + (i % 4) * 0.55D) * materialize)).add(forward.scale(1.15D));
            // radial × forward lies across each ray, so the ribbon widens sideways rather than
            // along the ray.
            addTaperedRibbon(vertices, matrix, relative(tail, camera), relative(tip, camera), radial.cross(forward), 0.14D * fade, 0.018D, Mth.floor(220.0F * fade));
        }
    }

    /**
     * Draws one horn as three chained ribbons p0→p1→p2→p3. Each segment's end width equals the
     * next one's start width, so the joints meet without steps; sideSign mirrors the horn.
     */
    private static void addHorn(VertexConsumer vertices, Matrix4f matrix, Vec3 head, Vec3 forward, Vec3 side, Vec3 up,
                                double sideSign, float scale, int alpha, Vec3 camera) {
        Vec3 p0 = head.add(forward.scale(0.35D)).add(side.scale(sideSign * 0.58D)).add(up.scale(0.42D));
        Vec3 p1 = head.add(forward.scale(0.72D)).add(side.scale(sideSign * 1.08D)).add(up.scale(0.9D));
        Vec3 p2 = head.add(forward.scale(1.5D * scale)).add(side.scale(sideSign * 1.28D)).add(up.scale(1.28D));
        Vec3 p3 = head.add(forward.scale(2.35D * scale)).add(side.scale(sideSign * 0.8D)).add(up.scale(1.05D));
        addTaperedRibbon(vertices, matrix, relative(p0, camera), relative(p1, camera), up, 0.24D * scale, 0.18D * scale, alpha);
        addTaperedRibbon(vertices, matrix, relative(p1, camera), relative(p2, camera), up, 0.18D * scale, 0.09D * scale, alpha);
        addTaperedRibbon(vertices, matrix, relative(p2, camera), relative(p3, camera), up, 0.09D * scale, 0.015D, alpha);
    }

    /**
     * Takes the box center and three half-extents along the basis. It builds the eight corners and
     * emits the six faces, each with the full 0..1 UV square.
     */
    private static void addBox(VertexConsumer vertices, Matrix4f matrix, Vec3 center, Vec3 forward, Vec3 side, Vec3 up,
                               double hf, double hs, double hu, int alpha) {
        Vec3 f = forward.scale(hf);
        Vec3 s = side.scale(hs);
        Vec3 u = up.scale(hu);
        Vec3 a = center.subtract(f).subtract(s).subtract(u);
        Vec3 b = center.subtract(f).subtract(s).add(u);
        Vec3 c = center.subtract(f).add(s).subtract(u);
        Vec3 d = center.subtract(f).add(s).add(u);
        Vec3 e = center.add(f).subtract(s).subtract(u);
        Vec3 g = center.add(f).subtract(s).add(u);
        Vec3 h = center.add(f).add(s).subtract(u);
        Vec3 i = center.add(f).add(s).add(u);
        addQuad(vertices, matrix, e, h, i, g, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, alpha);
        addQuad(vertices, matrix, a, b, d, c, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, alpha);
        addQuad(vertices, matrix, a, e, g, b, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, alpha);
        addQuad(vertices, matrix, c, d, i, h, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, alpha);
        addQuad(vertices, matrix, b, g, i, d, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, alpha);
        addQuad(vertices, matrix, a, c, h, e, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, alpha);
    }

    /**
     * startSize and endSize are half-widths along side, so the ribbon is 2*startSize wide at a and
     * 2*endSize wide at b. Equal sizes give a strip; a small endSize gives a point.
     */
    private static void addTaperedRibbon(VertexConsumer vertices, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 side,
                                         double startSize, double endSize, int alpha) {
        Vec3 s = normalized(side);
        addQuad(vertices, matrix,
                a.subtract(s.scale(startSize)), a.add(s.scale(startSize)),
                b.add(s.scale(endSize)), b.subtract(s.scale(endSize)),
                0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, alpha);
    }

    private static void addColoredQuad(VertexConsumer vertices, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                       int red, int green, int blue, int alpha) {
        addVertex(vertices, matrix, a, 0.0F, 0.0F, red, green, blue, alpha);
        addVertex(vertices, matrix, b, 1.0F, 0.0F, red, green, blue, alpha);
        addVertex(vertices, matrix, c, 1.0F, 1.0F, red, green, blue, alpha);
        addVertex(vertices, matrix, d, 0.0F, 1.0F, red, green, blue, alpha);
    }

    /**
     * Vertex colour is white with the given alpha, so colour comes from the render type and
     * texture. addColoredQuad is the tinted variant.
     */
    private static void addQuad(VertexConsumer vertices, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                                float au, float av, float bu, float bv, float cu, float cv, float du, float dv, int alpha) {
        addVertex(vertices, matrix, a, au, av, 255, 255, 255, alpha);
        addVertex(vertices, matrix, b, bu, bv, 255, 255, 255, alpha);
        addVertex(vertices, matrix, c, cu, cv, 255, 255, 255, alpha);
        addVertex(vertices, matrix, d, du, dv, 255, 255, 255, alpha);
    }

    private static void addVertex(VertexConsumer vertices, Matrix4f matrix, Vec3 pos, float u, float v,
                                  int red, int green, int blue, int alpha) {
        // Position, colour, then UV, in the order this consumer's vertex format expects.
        // Coordinates are narrowed to float, which stays precise because they are camera-relative.
        vertices.addVertex(matrix, (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v);
    }

    private static Vec3 relative(Vec3 point, Vec3 camera) {
        // Subtracts the camera position so the quads are drawn relative to the camera, with no
        // translation in the matrix.
        return point.subtract(camera);
    }

    /**
     * Crossing with world up gives a horizontal side vector. When the direction is nearly
     * vertical, for example (0, 1, 0), that product vanishes and the X axis is used instead.
     */
    private static Vec3 perpendicular(Vec3 direction) {
        Vec3 side = direction.cross(WORLD_UP);
        if (side.lengthSqr() < 0.000001D) {
            side = direction.cross(new Vec3(1.0D, 0.0D, 0.0D));
        }
        return normalized(side);
    }

    private static Vec3 normalized(Vec3 vector) {
        // Vectors with squared length below 1e-6 map to +Z instead of being normalized, which
        // would divide by a near-zero length.
        return vector.lengthSqr() < 0.000001D ? new Vec3(0.0D, 0.0D, 1.0D) : vector.normalize();
    }

    private static float smooth(float value) {
        // Smoothstep: 0 stays 0, 0.5 stays 0.5 and 1 stays 1, with zero slope at both ends, so
        // fades start and stop gently.
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Start tick and duration drive expiry in clientTick. The seed phases the streaks, and
     * twoHorns chooses one or two horn ribbons.
     */
    private record ChargeVisual(Vec3 origin, Vec3 direction, long startTick, int durationTicks, int seed, boolean twoHorns) {
    }

    private record LockVisual(Vec3 center, Vec3 direction, long startTick, int durationTicks, int seed, boolean twoHorns) {
    }

    /**
     * seed rotates the fan of rays and twoHorns chooses between paired curved horns and a single
     * straight one.
     */
    private record BullVisual(Vec3 center, Vec3 direction, long startTick, int durationTicks, int seed, boolean twoHorns) {
    }
}
