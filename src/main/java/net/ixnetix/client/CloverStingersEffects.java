/*
 * Tracks and draws quill volleys on the client from CloverStingersPayload packets. handle keeps
 * the latest packet for each volley id, together with the quill points of the packet before it and
 * two game-time stamps. tick drops volleys whose packets stop arriving. render draws every kept
 * volley after the level stage, either as quills growing out of the caster while warmup is
 * positive or as flying quills slid from their previous point to their current one, and then adds
 * a glow trail pass. handle, tick and render each clear the shared map whenever the client level
 * object changes, so volleys never carry across worlds.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverDemonPorcupinesStingers;
import net.ixnetix.network.CloverStingersPayload;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverStingersEffects {
    /**
     * One State per volley id, replaced whole on every packet for that id.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();
    /**
     * Level that the map's entries belong to, compared by reference with the current client level;
     * a mismatch clears the map.
     */
    private static ClientLevel world;
    /**
     * Running counts of flying quills and caster windups drawn, incremented in render and never
     * reset here.
     */
    public static int renderedQuills;
    public static int renderedWindups;

    public static int activeCount() {
        return ACTIVE.size();
    }

    /**
     * True when some volley has finished warmup and still has quills, that is, quills are in
     * flight.
     */
    public static boolean flying() {
        return ACTIVE.values().stream().anyMatch(state -> state.packet().warmup() == 0 && !state.packet().quills().isEmpty());
    }

    public static void handle(CloverStingersPayload payload) {
        var level = Minecraft.getInstance().level;
        if (level != world) {
            ACTIVE.clear();
            world = level;
        }
        if (level == null) {
            return;
        }
        // A negative warmup, or a zero warmup with no quills, marks the volley as over, so its
        // entry is dropped instead of stored.
        if (payload.warmup() < 0 || payload.warmup() == 0 && payload.quills().isEmpty()) {
            ACTIVE.remove(payload.id());
            return;
        }
        var old = ACTIVE.get(payload.id());
        // Quill points of the replaced packet keyed by quill id, so render can slide each quill
        // from its last point; empty for a volley's first packet.
        var previous = new HashMap<UUID, Vec3>();
        if (old != null) {
            for (var quill : old.packet().quills()) {
                previous.put(quill.id(), quill.point());
            }
        }
        // updated is this packet's arrival tick, while start is kept from the first packet so
        // windup growth counts from the volley's beginning.
        ACTIVE.put(payload.id(), new State(payload, previous, level.getGameTime(), old == null ? level.getGameTime() : old.start()));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Forget every volley and the level on disconnect.
        ACTIVE.clear();
        world = null;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var level = Minecraft.getInstance().level;
        if (level != world) {
            ACTIVE.clear();
            world = level;
        }
        if (level == null) {
            return;
        }
        var now = level.getGameTime();
        // Warming-up volleys live until warmup + 3 ticks after start; with warmup 20 and start 100
        // the entry goes at tick 124, since 24 > 23. Flying volleys go once more than 3 ticks pass
        // without a packet.
        ACTIVE.values().removeIf(state -> state.packet().warmup() > 0
                ? now - state.start() > state.packet().warmup() + 3
                : now - state.updated() > 3);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The whole pass is handed to CloverSharedInk.groups as a callback.
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        var mc = Minecraft.getInstance();
        if (mc.level != world) {
            ACTIVE.clear();
            world = mc.level;
        }
        if (world == null) {
            return;
        }
        // Fractional game time including the partial tick, so sliding and fading move smoothly
        // between ticks.
        double now = world.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        if (ACTIVE.isEmpty() || !CloverStingersRenderTypes.ready() || CloverShaderCompatibility.shadowPass()) {
            return;
        }
        var pose = event.getPoseStack();
        pose.pushPose();
        // Vertices below are built relative to the camera position, so only the view rotation is
        // applied here.
        pose.mulPose(event.getModelViewMatrix());
        mc.getMainRenderTarget().bindWrite(false);
        var buffers = mc.renderBuffers().bufferSource();
        var camera = event.getCamera().getPosition();
        // Only volleys whose caster passes CloverSharedInk.select are drawn.
        for (State state : CloverSharedInk.selected(ACTIVE.values(), item -> CloverSharedInk.select(((State) item).packet().caster()))) {
            var packet = state.packet();
            // Full strength for one tick after the last packet, then linear down to zero at three
            // ticks; two ticks after an update gives (3 - 2) / 2 = 0.5.
            var fade = (float) Math.clamp((3.0 - (now - state.updated())) / 2.0, 0.0, 1.0);
            if (packet.warmup() > 0) {
                fade = 1.0F;
            }
            CloverStingersRenderTypes.uniforms((float) now * 0.05F, fade);
            // A fresh pen per volley because the body batch is flushed after each volley, so each
            // volley draws with its own fade uniform.
            var pen = new Pen(buffers.getBuffer(CloverStingersRenderTypes.body()), pose.last().pose());
            if (packet.warmup() > 0) {
                // Quills still growing out of the caster before launch
                var caster = world.getPlayerByUUID(packet.caster());
                // Hidden or cloaked casters show no windup.
                if (caster == null || caster.isInvisible() || CloverYouBeGoneCloak.covered(caster)) {
                    continue;
                }
                var partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
                var forward = caster.getViewVector(partial);
                var origin = caster.getEyePosition(partial).add(0.0, -0.3, 0.0);
                // True only when the viewer sees their own caster in first person; the windup is
                // then moved 2.4 blocks ahead of the eyes.
                var local = caster == mc.player && mc.getCameraEntity() == caster && mc.options.getCameraType().isFirstPerson();
                if (local) {
                    origin = origin.add(forward.scale(2.4));
                }
                // Fraction of warmup elapsed, kept between 0.05 and 1; warmup 20 and 5 ticks in
                // gives 0.25.
                var growth = (float) Math.clamp((now - state.start()) / Math.max(1, packet.warmup()), 0.05, 1.0);
                // The 21 indices feed the shared launch direction and point layout used for the
                // volley.
                for (var index = 0; index < 21; index++) {
                    // In first person the innermost quills would block the view
                    if (local && index <= 8) {
                        continue;
                    }
                    var direction = CloverDemonPorcupinesStingers.launchDirection(forward, index);
                    var base = CloverDemonPorcupinesStingers.launchPoint(origin, forward, index);
                    if (local) {
                        // In first person the ring of bases is spread twice as wide around the
                        // origin.
                        base = origin.add(base.subtract(origin).scale(2.0));
                    }
                    // Quills lengthen along their launch direction as growth rises, reaching 2.4
                    // blocks at full warmup.
                    var tip = base.add(direction.scale(2.4 * growth));
                    quill(pen, tip.subtract(camera), direction, packet.size() * growth * (local ? 0.6F : 1.0F), index);
                }
                renderedWindups++;
            } else {
                // Slide progress runs from 0 to 1 over the first tick after a packet.
                var blend = Math.clamp(now - state.updated(), 0.0, 1.0);
                for (var quill : packet.quills()) {
                    var previous = state.previous().getOrDefault(quill.id(), quill.point());
                    // A move longer than 10 blocks (squared distance 100) snaps to the new point
                    // instead of sliding.
                    if (previous.distanceToSqr(quill.point()) > 100.0) {
                        previous = quill.point();
                    }
                    var tip = previous.lerp(quill.point(), blend);
                    if (CloverYouBeGoneCloak.under(world, tip)) {
                        continue;
                    }
                    var local = mc.player != null && mc.getCameraEntity() == mc.player
                            && mc.options.getCameraType().isFirstPerson()
                            && packet.caster().equals(mc.player.getUUID());
                    // The viewer's own quills within about 2.83 blocks (squared distance 8) of the
                    // camera in first person are drawn at 0.6 size.
                    var viewSize = packet.size() * (local && tip.distanceToSqr(camera) < 8.0 ? 0.6F : 1.0F);
                    // The low bits of the quill id give each quill a fixed roll from packet to
                    // packet.
                    quill(pen, tip.subtract(camera), quill.direction(), viewSize, (int) quill.id().getLeastSignificantBits());
                    renderedQuills++;
                }
            }
            buffers.endBatch(CloverStingersRenderTypes.body());
        }
        // Glow trails are drawn in one batch after all bodies, with fade fixed at 1.
        var glow = new Pen(buffers.getBuffer(CloverStingersRenderTypes.glow()), pose.last().pose());
        CloverStingersRenderTypes.uniforms((float) now * 0.05F, 1.0F);
        for (State state : CloverSharedInk.selected(ACTIVE.values(), item -> CloverSharedInk.select(((State) item).packet().caster()))) {
            if (state.packet().warmup() != 0) {
                continue;
            }
            for (var quill : state.packet().quills()) {
                // Cloak cover is tested at the quill's current point rather than the slid tip.
                if (CloverYouBeGoneCloak.under(world, quill.point())) {
                    continue;
                }
                var side = CloverDemonPorcupinesStingers.side(quill.direction()).scale(0.1 * state.packet().size());
                var old = state.previous().getOrDefault(quill.id(), quill.point());
                if (old.distanceToSqr(quill.point()) > 100.0) {
                    old = quill.point();
                }
                // Moves 3.6 × size back from the tip, which is where the quill body's shaft ends,
                // so the trail starts behind the body.
                var tip = old.lerp(quill.point(), Math.clamp(now - state.updated(), 0.0, 1.0)).subtract(camera)
                        .subtract(quill.direction().scale(3.6 * state.packet().size()));
                var tail = tip.subtract(quill.direction().scale(1.5));
                // Passing the tail twice collapses the quad into a triangle narrowing 1.5 blocks
                // behind; alpha 0x55 keeps it faint.
                glow.quad(tip.add(side), tail, tail, tip.subtract(side), 0x55E9A6B8, 0.0F, 1.0F);
            }
        }
        buffers.endBatch(CloverStingersRenderTypes.glow());
        pose.popPose();
    }

    /**
     * Builds one quill as an 18-segment, 10-sided tube running 3.6 × size back from the tip, plus
     * two barbs.
     */
    private static void quill(Pen pen, Vec3 tip, Vec3 direction, float size, int index) {
        var side = CloverDemonPorcupinesStingers.side(direction);
        var up = direction.cross(side);
        // Roll turns the bend plane per quill, with index modulo 17 steps of 0.37 radians.
        var roll = Math.floorMod(index, 17) * 0.37;
        var x = side.scale(Math.cos(roll)).add(up.scale(Math.sin(roll)));
        var y = direction.cross(x);
        int segments = 18;
        int sides = 10;
        for (var segment = 0; segment < segments; segment++) {
            for (var face = 0; face < sides; face++) {
                var corners = new Vec3[4];
                var edge = new int[][]{{segment, face}, {segment, face + 1}, {segment + 1, face + 1}, {segment + 1, face}};
                for (var i = 0; i < 4; i++) {
                    var t = (double) edge[i][0] / segments;
                    var angle = Math.PI * 2 * edge[i][1] / sides;
                    // Zero at both ends and 1 in the middle, so the tube closes at the tip and at
                    // the base.
                    var bib = Math.pow(Math.sin(t * Math.PI), 0.65);
                    // The base half, t below 0.5, is thinner; at t = 0.5 the radius is 0.15 × 1.15
                    // = 0.1725 before size.
                    var radius = 0.15 * bib * (t < 0.5 ? 0.4 : 1.15);
                    // Curves the shaft away from the tip
                    var bend = 0.95 * (1.0 - t * t);
                    // t = 0 sits 3.6 × size behind the tip and t = 1 at the tip itself.
                    corners[i] = tip.add(direction.scale(-3.6 * (1.0 - t) * size))
                            .add(x.scale(Math.cos(angle) * radius * size))
                            .add(y.scale((bend + Math.sin(angle) * radius * 0.65) * size));
                }
                // Faces 0 and 5 are the light stripe, faces 3, 6 and 9 the middle tone, and the
                // rest the dark tone.
                var color = face == 0 || face == 5 ? 0xFFFFECED : face % 3 == 0 ? 0xFFE0CBD4 : 0xFF9D849B;
                pen.quad(corners[0], corners[1], corners[2], corners[3], color, (float) segment / segments, (float) (segment + 1) / segments);
            }
        }
        // Both barbs start 1.7 × size behind the tip on the bend side and point further back,
        // mirrored across x.
        var barbs = tip.subtract(direction.scale(1.7 * size)).add(y.scale(0.69 * size));
        for (var barb : new int[]{-1, 1}) {
            var end = barbs.add(x.scale(barb * 0.16 * size)).subtract(direction.scale(0.6 * size));
            pen.spike(barbs, end, direction.cross(x), 0.045 * size, 0xFFE1C6D4);
        }
    }

    /**
     * packet is the latest payload, previous the last quill points by id, updated the latest
     * arrival tick and start the first arrival tick.
     */
    private record State(CloverStingersPayload packet, Map<UUID, Vec3> previous, long updated, long start) {
    }

    /**
     * Writes camera-relative points through the pose matrix into one vertex buffer.
     */
    private record Pen(VertexConsumer out, Matrix4f matrix) {
        void vertex(Vec3 point, int color, float u, float v) {
            // Colour is unpacked from ARGB, with alpha in the top byte.
            out.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                    .setUv(u, v)
                    .setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24);
        }

        /**
         * u and v give the along-axis texture coordinate at a-b and at c-d, and the other
         * coordinate runs 0 to 1 across.
         */
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float u, float v) {
            vertex(a, color, u, 0.0F);
            vertex(b, color, u, 1.0F);
            vertex(c, color, v, 1.0F);
            vertex(d, color, v, 0.0F);
        }

        /**
         * A six-sided cone, where each side repeats the tip vertex so the quad becomes a triangle.
         */
        void spike(Vec3 root, Vec3 tip, Vec3 across, double radius, int color) {
            var axis = tip.subtract(root).normalize();
            var x = across.normalize();
            var y = axis.cross(x);
            for (var i = 0; i < 6; i++) {
                var start = Math.PI * i / 3.0;
                var end = Math.PI * (i + 1) / 3.0;
                quad(root.add(x.scale(Math.cos(start) * radius)).add(y.scale(Math.sin(start) * radius)),
                        root.add(x.scale(Math.cos(end) * radius)).add(y.scale(Math.sin(end) * radius)),
                        tip, tip, color, 0.0F, 1.0F);
            }
        }
    }
}
