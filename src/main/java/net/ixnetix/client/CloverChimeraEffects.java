/*
 * Renders chimera beams from payloads, plus a chimera head for young beast payloads, in world
 * space after the level is drawn. handle stores each payload under its id together with the
 * previous one, the tick it arrived and, for non-zero states, a five-tick fade-out deadline. The
 * render pass prunes stale entries, interpolates between the two payloads and emits geometry
 * through Pen, which maps local coordinates onto a per-entry axis frame. The static map is tied to
 * the level that filled it and is cleared whenever the client level changes or the player logs
 * out.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverChimeraPayload;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverChimeraEffects {
    /**
     * previous is the payload before packet, kept for interpolation; updated is the arrival tick;
     * ending is the tick at which the entry vanishes, or 0 for none.
     */
    private record State(CloverChimeraPayload packet, CloverChimeraPayload previous, long updated, long ending) {}
    private static final Map<UUID, State> ACTIVE = new HashMap<>();
    private static ClientLevel world;

    public static void handle(final CloverChimeraPayload packet) {
        final ClientLevel level = Minecraft.getInstance().level;
        // Ids from an old level mean nothing in a new one, so a level change empties the map
        // first.
        if (level != world) {
            ACTIVE.clear();
            world = level;
        }
        if (level == null) return;
        final State old = ACTIVE.get(packet.id());
        // The first payload for an id serves as its own previous, so interpolation starts in
        // place. Any non-zero state sets ending five ticks out, so a payload arriving at tick 200
        // fades until 205; a later state-0 payload clears the deadline.
        ACTIVE.put(packet.id(), new State(packet, old == null ? packet : old.packet(), level.getGameTime(),
                packet.state() != 0 ? level.getGameTime() + 5L : 0));
    }

    public static int activeCount() { return ACTIVE.size(); }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { ACTIVE.clear(); world = null; }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        // The render pass is handed to CloverSharedInk.groups as a callback.
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        final Minecraft client = Minecraft.getInstance();
        // This is the same level check as in handle; after a level swap, this frame only resets
        // state and draws nothing.
        if (world == null || world != client.level) { ACTIVE.clear(); world = client.level; return; }
        final double time = world.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // An entry is dropped when no payload has arrived for over 8 ticks or its fade deadline
        // has passed. Pruning runs before the readiness check, so the map is trimmed even when
        // nothing can be drawn.
        ACTIVE.values().removeIf(state -> time - state.updated() > 8 || state.ending() > 0 && time >= state.ending());
        if (!CloverChimeraRenderTypes.ready() || ACTIVE.isEmpty()) return;
        final PoseStack base = event.getPoseStack();
        base.pushPose();
        // Applying the model-view matrix lets vertices be given as world offsets from the camera.
        base.mulPose(event.getModelViewMatrix());
        client.getMainRenderTarget().bindWrite(false);
        final MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
        final Vec3 camera = event.getCamera().getPosition();
        // Only entries whose caster passes CloverSharedInk.select are drawn.
        for (final State entry : CloverSharedInk.selected(ACTIVE.values(),
                item -> CloverSharedInk.select(((State) item).packet().caster()))) {
            final CloverChimeraPayload packet = entry.packet();
            // With ending 105 and time 102.5, intensity is 0.5; entries without a deadline draw at
            // full strength.
            final float intensity = entry.ending() > 0
                    ? (float) Math.clamp((entry.ending() - time) / 5.0, 0.0, 1.0) : 1.0F;
            // This is the fraction of a tick since the payload arrived, clamped so that one tick
            // after arrival the head and tail sit at the newest positions.
            final double partialTick = Math.clamp(time - entry.updated(), 0.0, 1.0);
            final Vec3 head = entry.previous().head().lerp(packet.head(), partialTick);
            Vec3 tail = entry.previous().tail().lerp(packet.tail(), partialTick);
            final Vec3 forward = packet.direction().normalize();
            Vec3 side = new Vec3(0, 1, 0).cross(forward);
            // When direction is almost vertical the cross product with world up is near zero, so
            // world X is used as side instead.
            if (side.lengthSqr() < 1.0E-3) side = new Vec3(1, 0, 0);
            side = side.normalize();
            final Vec3 up = forward.cross(side).normalize();
            // True only when the local player is viewing in first person from its own body and is
            // this payload's caster.
            final boolean firstPerson = client.player != null && client.getCameraEntity() == client.player
                    && client.options.getCameraType().isFirstPerson()
                    && client.player.getUUID().equals(packet.caster());
            CloverChimeraRenderTypes.uniforms((float) time * 0.05F, intensity);
            Pen pen = new Pen(buffers.getBuffer(CloverChimeraRenderTypes.head()), base.last().pose(),
                    packet.origin().subtract(camera), side, up, forward, packet.size());
            if (packet.state() != 2 && packet.beast()
                    && packet.age() < 16
                    && !CloverYouBeGoneCloak.under(world, packet.origin())) {
                // In first person the head sits 3.2 sizes ahead at 0.70 scale, instead of 1.5
                // sizes at 1.15 scale, which keeps it further from the caster's own camera.
                final Pen beastPen = new Pen(buffers.getBuffer(CloverChimeraRenderTypes.head()), pen.matrix,
                        pen.origin.add(forward.scale(packet.size() * (firstPerson ? 3.2D : 1.5D))),
                        side, up, forward, packet.size() * (firstPerson ? 0.70F : 1.15F));
                // Head alpha stays full up to age 11 and then drops by 0.2 per age step, for
                // example 0.8 at age 12 and 0.2 at age 15.
                beast(beastPen, (float) time, (float) Math.clamp((16
                        - packet.age()) / 5.0, 0.0, 1.0));
                // The head batch is flushed before the pen switches to the beam render type.
                buffers.endBatch(CloverChimeraRenderTypes.head());
            }
            pen = new Pen(buffers.getBuffer(CloverChimeraRenderTypes.type()), pen.matrix, pen.origin,
                    side, up, forward, packet.size());
            final double gap = (firstPerson ? 4 : 3) * packet.size();
            // For beasts the tail is pushed at least gap ahead of the origin so the beam starts
            // beyond the head. With size 1 in third person the gap is 3, so a tail 1 block out
            // moves to 3 blocks out, or to the head's distance if that is nearer.
            if (packet.beast() && tail.distanceTo(packet.origin()) < gap) {
                tail = packet.origin().add(forward.scale(Math.min(gap, head.distanceTo(packet.origin()))));
            }
            final Vec3 drawn = CloverYouBeGoneCloak.visibleStart(world, tail, head);
            // No beam is drawn when the head is under a CloverYouBeGoneCloak or when the visible
            // start lies within 0.1 blocks of the head.
            if (!CloverYouBeGoneCloak.under(world, head) && drawn.distanceToSqr(head) > 0.01) {
                if (packet.state() == 2) {
                    // State 2 splits the beam in two. Each half drifts sideways by 0.35 blocks per
                    // tick since the last payload, angles outward by 0.30 sideways per unit
                    // forward, and is drawn at 60 percent of the size.
                    final double split = (time - entry.updated()) * 0.35D;
                    for (final int direction : new int[] { -1, 1 }) {
                        final Vec3 origin = drawn.subtract(camera).add(side.scale(direction * split));
                        final Vec3 splitForward = forward.add(side.scale(direction * 0.30D)).normalize();
                        final Vec3 splitSide = up.cross(splitForward).normalize();
                        // A pen scale of 1 keeps local units in blocks, because beam receives
                        // length and size directly.
                        beam(new Pen(pen.out, pen.matrix, origin, splitSide, up, splitForward, 1.0F),
                                drawn.distanceTo(head), packet.size() * 0.60F, time);
                    }
                } else {
                    beam(new Pen(pen.out, pen.matrix, drawn.subtract(camera), side, up, forward, 1.0F),
                            drawn.distanceTo(head), packet.size(), time);
                }
            }
            // The batch is flushed once per entry, after that entry's uniforms were set.
            buffers.endBatch(CloverChimeraRenderTypes.type());
        }
        base.popPose();
    }

    /**
     * The head is modelled in local units scaled by the pen: ellipsoid balls for its bulk,
     * mirrored pairs of features and horns drawn through the side loop, a row of teeth and a ring
     * of spines. The colors are packed ARGB ints.
     */
    private static void beast(final Pen pen, final float tick, final float alpha) {
        pen.ball(0, .15, -.30, .96, .86, .85, -6395008, alpha); pen.ball(0, .12, .48, .66, .27, .85, -3627350, alpha);
        pen.ball(0, -.66, .30, .74, .22, .65, -4613218, alpha); pen.ball(0, -.25, 1.05, .60, .43, .14, -15200992, alpha);
        pen.ball(0, .02, 1.22, .30, .12, .10, -13098965, alpha);
        for (final int side : new int[] { -1, 1 }) {
            pen.ball(.52 * side, .30, .30, .40, .46, .42, -5799794, alpha); pen.ball(.59 * side, .40, .77, .23, .065, .10, -14283231, alpha);
            pen.ball(.57 * side, .40, .86, .13, .025, .04, -20296, alpha); pen.spike(new Vec3(.29 * side, .64, .35), new Vec3(.85 * side, .39, .55), .19, -8368033, alpha);
            pen.spike(new Vec3(.73 * side, .66, -.12), new Vec3(1.16 * side, 1.22, -.43), .32, -5801589, alpha);
            pen.spike(new Vec3(.44 * side, -.03, 1.12), new Vec3(.37 * side, -.70, 1.33), .15, -4132, alpha);
            pen.spike(new Vec3(.52 * side, -.52, .94), new Vec3(.47 * side, -.18, 1.14), .10, -465192, alpha);
        }
        for (int tooth = 0; tooth < 6; ++tooth) {
            // Six teeth are spaced 0.17 apart and centred, so x runs from -0.425 to 0.425.
            final double x = (tooth - 2.5) * .17;
            pen.spike(new Vec3(x, -.03, 1.18), new Vec3(x, -.23, 1.22), .065, -662054, alpha);
        }
        for (int spine = 0; spine < 18; ++spine) {
            // Eighteen spines sit evenly around a ring behind the head. wave lengthens or shortens
            // each tip by up to 0.05 with a per-spine phase so the spines ripple, and spine % 3
            // staggers tip depth by 0 to 0.40. Even and odd spines alternate color and draw at 80
            // percent alpha.
            final double angle = Math.PI * 2 * spine / 18, wave = .05 * Math.sin(tick * .20 + spine);
            final Vec3 root = new Vec3(Math.cos(angle) * .76, .10 + Math.sin(angle) * .69, -.45);
            final Vec3 tip = new Vec3(Math.cos(angle) * (1.27 + wave), .10 + Math.sin(angle) * (1.26 + wave), -.85 - spine % 3 * .20);
            pen.spike(root, tip, .27, spine % 2 == 0 ? -6987664 : -9092527, alpha * .80F);
        }
    }

    /**
     * Layers 2, 1 and 0 go from widest (1.12 × size) to narrowest (0.55 × size), so the outer
     * shells are emitted before the inner ones. Each layer is a tube of 18 rows along the beam and
     * 28 segments around, closed by an ellipsoid at the far end.
     */
    private static void beam(final Pen pen, final double length, final float size, final double tick) {
        for (int layer = 2; layer >= 0; --layer) {
            final double baseRadius = (layer == 2 ? 1.12 : layer == 1 ? .88 : .55) * size;
            final int color = layer == 2 ? 680405320 : layer == 1 ? 1189648037 : 0xFFFFF1DF;
            for (int row = 0; row < 18; ++row) {
                final double z0 = row / 18D, z1 = (row + 1) / 18D;
                // The radius swells from half at each end to full at mid-beam; at z 0.5, sin(pi/2)
                // = 1 gives the full baseRadius.
                final double radius0 = baseRadius * (.50 + .50 * Math.sin(Math.PI * z0));
                final double radius1 = baseRadius * (.50 + .50 * Math.sin(Math.PI * z1));
                for (int segment = 0; segment < 28; ++segment) {
                    final double a0 = Math.PI * 2 * segment / 28, a1 = Math.PI * 2 * (segment + 1) / 28;
                    final double twist = tick * .30 + row * .55;
                    // This adds five ripples around the tube of ±8 percent of the radius; they
                    // rotate with time and shift 0.55 radians per row, so they spiral.
                    final double base0 = radius0 * (1 + .08 * Math.sin(a0 * 5 + twist));
                    final double base1 = radius1 * (1 + .08 * Math.sin(a0 * 5 + twist));
                    pen.quad(new Vec3(Math.cos(a0) * base0, Math.sin(a0) * base0, z0 * length),
                             new Vec3(Math.cos(a1) * base0, Math.sin(a1) * base0, z0 * length),
                             new Vec3(Math.cos(a1) * base1, Math.sin(a1) * base1, z1 * length),
                             new Vec3(Math.cos(a0) * base1, Math.sin(a0) * base1, z1 * length),
                             color, 1, (float) z0, (float) z1);
                }
            }
            pen.ball(0, 0, length, baseRadius * .55, baseRadius * .55, baseRadius * .75, color, 1);
        }
    }

    private record Pen(VertexConsumer out, Matrix4f matrix, Vec3 origin, Vec3 side, Vec3 up,
                       Vec3 forward, float scale) {
        void vertex(final Vec3 local, final int color, final float alpha, final float u, final float v) {
            // Local x, y and z are scaled by scale and laid along side, up and forward from
            // origin.
            final Vec3 point = origin.add(side.scale(local.x * scale)).add(up.scale(local.y * scale)).add(forward.scale(local.z * scale));
            // color is unpacked as ARGB, and its alpha byte is multiplied by the alpha factor; 255
            // × 0.8 truncates to 204.
            out.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z).setUv(u, v)
                    .setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                              (int) ((color >>> 24) * alpha));
        }

        /**
         * The first texture coordinate runs along v0..v1 and the second runs across 0..1.
         */
        void quad(final Vec3 a, final Vec3 b, final Vec3 c, final Vec3 d, final int color,
                  final float alpha, final float v0, final float v1) {
            vertex(a, color, alpha, v0, 0);
            vertex(b, color, alpha, v0, 1);
            vertex(c, color, alpha, v1, 1);
            vertex(d, color, alpha, v1, 0);
        }

        /**
         * Draws an ellipsoid centred at x, y, z with semi-axes ex, ey and ez, as 10 latitude bands
         * from the up pole downward by 20 longitude steps, 200 quads in all.
         */
        void ball(final double x, final double y, final double z, final double ex, final double ey,
                  final double ez, final int color, final float alpha) {
            for (int lat = 0; lat < 10; ++lat) for (int lon = 0; lon < 20; ++lon) {
                final Vec3[] p = new Vec3[4];
                int k = 0;
                for (final int[] g : new int[][] { {lat, lon}, {lat + 1, lon}, {lat + 1, lon + 1}, {lat, lon + 1} }) {
                    final double a = Math.PI * g[0] / 10.0, b = Math.PI * 2 * g[1] / 20.0;
                    p[k++] = new Vec3(x + ex * Math.sin(a) * Math.cos(b), y + ey * Math.cos(a),
                            z + ez * Math.sin(a) * Math.sin(b));
                }
                // The corners are passed in reverse of the order they were generated.
                quad(p[0], p[3], p[2], p[1], color, alpha, lat / 10F, (lat + 1) / 10F);
            }
        }

        /**
         * Draws a cone of 10 slices from a circle of the given radius at base to a single tip;
         * each quad repeats the tip, so it renders as a triangle.
         */
        void spike(final Vec3 base, final Vec3 tip, final double radius, final int color,
                   final float alpha) {
            final Vec3 dir = tip.subtract(base).normalize();
            Vec3 right = dir.cross(new Vec3(0, 1, 0));
            // A nearly vertical spike makes the cross product with world up vanish, so world X is
            // used instead.
            if (right.lengthSqr() < 1.0E-2) right = new Vec3(1, 0, 0);
            // sky is perpendicular to both dir and right, completing the frame for the base
            // circle.
            right = right.normalize(); final Vec3 sky = dir.cross(right);
            for (int slice = 0; slice < 10; ++slice) {
                final double a = Math.PI * 2 * slice / 10.0, b = Math.PI * 2 * (slice + 1) / 10.0;
                final Vec3 p = base.add(right.scale(Math.cos(a) * radius)).add(sky.scale(Math.sin(a) * radius));
                final Vec3 q = base.add(right.scale(Math.cos(b) * radius)).add(sky.scale(Math.sin(b) * radius));
                quad(p, q, tip, tip, color, alpha, 0, 1);
            }
        }
    }
}
