/*
 * Draws client-side star-art effects from received payloads. handle sorts each payload into a
 * per-id shield map or into short-lived flash and beam lists, stamped with the level's game time.
 * tick ages those entries out on fixed lifetimes, and check empties all three collections whenever
 * the client level object changes, so visuals never carry over between worlds. renderSharedGroup
 * draws everything at the after-level stage as translucent position-color geometry built from
 * three helpers: quad emits raw vertices, rod turns a segment into crossed quads, and star fans
 * out a four-point shape.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverStarArtPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverStarArtEffects {
    /**
     * born is the game time of first sight and updated that of the latest packet; for shields born
     * survives refreshes so the fade-in does not restart.
     */
    private record Visual(CloverStarArtPayload packet, long born, long updated) {}

    /**
     * Keyed by payload id so repeated packets for one shield replace the entry rather than
     * stacking.
     */
    private static final Map<UUID, Visual> SHIELDS = new HashMap<>();
    private static final List<Visual> FLASHES = new ArrayList<>();
    private static final List<Visual> BEAMS = new ArrayList<>();
    /**
     * Compared by identity only; it is null before any level exists and after leaving one.
     */
    private static Object world;
    /**
     * Quads of position and color with translucent blending and no face culling; the color-only
     * write mask means depth is tested but never written, so overlapping translucent layers don't
     * hide each other.
     */
    private static final RenderType TYPE = RenderType.create("ixnetix_star_arts",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 131072, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    private CloverStarArtEffects() {
    }

    public static int shields() {
        return SHIELDS.size();
    }

    public static int beams() {
        return BEAMS.size();
    }

    // Drops all visuals when the client level changes.
    private static void check() {
        ClientLevel level = Minecraft.getInstance().level;
        if (world != level) {
            SHIELDS.clear();
            FLASHES.clear();
            BEAMS.clear();
            world = level;
        }
    }

    /**
     * Kind 2 always becomes a one-shot beam whatever its phase. Phase 2 ends a shield and leaves a
     * flash at its point; any other phase creates or refreshes the shield, and phase 1 also
     * flashes. Example: packets at times 100 and 110 for one id give a shield with born 100 and
     * updated 110.
     */
    public static void handle(CloverStarArtPayload packet) {
        check();
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level there is no game clock to stamp, so the packet is dropped.
        if (level == null) return;
        long now = level.getGameTime();
        if (packet.kind() == 2) {
            BEAMS.add(new Visual(packet, now, now));
        } else if (packet.phase() == 2) {
            SHIELDS.remove(packet.id());
            FLASHES.add(new Visual(packet, now, now));
        } else {
            Visual old = SHIELDS.get(packet.id());
            SHIELDS.put(packet.id(), new Visual(packet, old == null ? now : old.born, now));
            if (packet.phase() == 1) FLASHES.add(new Visual(packet, now, now));
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        check();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        // A shield lives only while refreshed at least every 25 ticks; beams last 5 ticks and
        // flashes 14, matching the fade divisors used when rendering.
        SHIELDS.values().removeIf(v -> now - v.updated > 25);
        BEAMS.removeIf(v -> now - v.born > 5);
        FLASHES.removeIf(v -> now - v.born > 14);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) { CloverSharedInk.groups(() -> renderSharedGroup(event)); }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        // The event fires for every stage; drawing only at AFTER_LEVEL keeps the effects from
        // being emitted several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // now is fractional game time for the pulse; positions below are made camera-relative so
        // float vertex coordinates stay precise near the viewer.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float now = mc.level.getGameTime() + partial;
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Applies the view rotation; the camera translation is handled by subtracting the camera
        // position from each point.
        pose.mulPose(event.getModelViewMatrix());
        Matrix4f matrix = pose.last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(TYPE);
        for (Visual visual : CloverSharedInk.selected(SHIELDS.values(), item -> CloverSharedInk.select(item.packet.id()))) {
            CloverStarArtPayload p = visual.packet;
            Vec3 center = p.center().subtract(camera);
            double radius = p.radius();
            // Fades in over five ticks: a shield born this tick with partial 0 gets appear 0.2 and
            // reaches 1 at age four ticks.
            float appear = Math.min(1.0F, ((float) (mc.level.getGameTime() - visual.born) + partial + 1.0F) / 5.0F);
            float pulse = (float) (0.9 + 0.1 * Math.sin(now * 0.12));
            // Lower guard makes the shell more opaque: guard 0 gives base 57 and guard 1 gives 45,
            // then scaled by the fade-in and by a pulse between 0.8 and 1.0.
            int alpha = (int) ((45 + 12 * (1.0F - p.guard())) * appear * pulse);

            // Kind 0 is an upper hemisphere, anything else a flat disc.
            for (int row = 0; row < (p.kind() == 0 ? 12 : 1); row++) for (int i = 0; i < 64; i++) {
                // 64 steps of pi/32 make a full circle; for the hemisphere, 12 rows of pi/24 span
                // latitude 0 to pi/2.
                double a = i * Math.PI / 32, b = (i + 1) * Math.PI / 32;
                Vec3 v0, v1, v2, v3;
                if (p.kind() == 0) {
                    double low = row * Math.PI / 24, high = (row + 1) * Math.PI / 24;
                    v0 = sphere(center, radius, low, a);
                    v1 = sphere(center, radius, low, b);
                    v2 = sphere(center, radius, high, b);
                    v3 = sphere(center, radius, high, a);
                } else {
                    // Disc segments are quads with two vertices at the center, so they render as
                    // triangles fanned around it.
                    v0 = center;
                    v1 = center.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
                    v2 = center.add(Math.cos(b) * radius, 0, Math.sin(b) * radius);
                    v3 = center;
                }
                quad(out, matrix, v0, v1, v2, v3, 100, 195, 255, alpha);
            }

            // For the dome, rings sit at latitudes 0, pi/8, pi/4 and 3pi/8, which set their radius
            // and height on the sphere; for the disc, three rings shrink by 3.5 percent each and
            // rise 0.02 apart.
            for (int ring = 0; ring < (p.kind() == 0 ? 4 : 3); ring++) {
                double angle = ring * Math.PI / 8;
                double r = p.kind() == 0 ? radius * Math.cos(angle) : radius * (1 - ring * 0.035);
                double y = p.kind() == 0 ? radius * Math.sin(angle) : ring * 0.02;
                for (int i = 0; i < 64; i++) {
                    double a = i * Math.PI / 32, b = (i + 1) * Math.PI / 32;
                    rod(out, matrix, center.add(Math.cos(a) * r, y, Math.sin(a) * r),
                            center.add(Math.cos(b) * r, y, Math.sin(b) * r), 0.018,
                            255, 218, 115, (int) (160 * appear));
                }
            }

            if (p.kind() == 0) {
                // Eight meridians 45 degrees apart, each built from 12 rod pieces up to the pole,
                // topped by a star just above the dome.
                for (int side = 0; side < 8; side++) for (int j = 0; j < 12; j++)
                    rod(out, matrix, sphere(center, radius, j * Math.PI / 24, side * Math.PI / 4),
                            sphere(center, radius, (j + 1) * Math.PI / 24, side * Math.PI / 4),
                            0.009, 145, 218, 255, 65);
                star(out, matrix, center.add(0, radius + 0.12, 0), 0.45, 255);
            } else {
                // Four stars at the cardinal edge points, each tied to the center by a spoke.
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2;
                    Vec3 anchor = center.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
                    star(out, matrix, anchor, 0.8, 255);
                    rod(out, matrix, center, anchor, 0.015, 255, 225, 145, 65);
                }
                star(out, matrix, center, 0.5, 200);
            }
        }

        for (Visual beam : CloverSharedInk.selected(BEAMS, item -> CloverSharedInk.select(item.packet.id()))) {
            // Beams fade linearly to zero over their 5-tick life; at age 2.5 fade is 0.5, so the
            // core alpha is 127.
            float fade = Math.max(0.0F, 1.0F - ((float) (mc.level.getGameTime() - beam.born) + partial) / 5.0F);
            Vec3 a = beam.packet.center().subtract(camera);
            Vec3 b = beam.packet.point().subtract(camera);
            // A wide pale-blue glow and a narrow bright core share the segment from the center to
            // the point.
            rod(out, matrix, a, b, 0.16, 120, 205, 255, (int) (70 * fade));
            rod(out, matrix, a, b, 0.055, 255, 246, 205, (int) (255 * fade));
            star(out, matrix, b, 0.18, (int) (220 * fade));
        }

        for (Visual flash : CloverSharedInk.selected(FLASHES, item -> CloverSharedInk.select(item.packet.id()))) {
            // The flash star grows 0.07 per tick while fading over 14 ticks; at age 7 its size is
            // 0.69 and its alpha 127.
            float age = (float) (mc.level.getGameTime() - flash.born) + partial, fade = Math.max(0.0F, 1.0F - age / 14.0F);
            Vec3 at = flash.packet.point().subtract(camera);
            star(out, matrix, at, 0.2 + age * 0.07, (int) (255 * fade));
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                // Eight sparks spread mostly in the vertical plane with a z wobble; their ends
                // move outward at 0.06 and 0.1 per tick, so each spark lengthens with age.
                Vec3 delta = new Vec3(Math.cos(a), Math.sin(a), Math.sin(a * 2) * 0.4);
                rod(out, matrix, at.add(delta.scale(age * 0.06)), at.add(delta.scale(age * 0.1 + 0.15)),
                        0.025, 255, 227, 150, (int) (220 * fade));
            }
        }
        // Ends only this render type's batch so the vertices are drawn within this stage, before
        // the pose is restored.
        buffers.endBatch(TYPE);
        pose.popPose();
    }

    /**
     * Latitude 0 is the equator and pi/2 the top; longitude sweeps around the y axis.
     */
    private static Vec3 sphere(Vec3 c, double r, double latitude, double longitude) {
        return c.add(Math.cos(latitude) * Math.cos(longitude) * r, Math.sin(latitude) * r,
                Math.cos(latitude) * Math.sin(longitude) * r);
    }

    // Four-pointed star drawn in two crossed vertical planes.
    private static void star(VertexConsumer out, Matrix4f m, Vec3 c, double size, int alpha) {
        for (int plane = 0; plane < 2; plane++) {
            Vec3 x = plane == 0 ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1), y = new Vec3(0, 1, 0);
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4, b = (i + 1) * Math.PI / 4;
                // Alternating long and short radii, the short one 18 percent of size, put the four
                // tips at 0, 90, 180 and 270 degrees; each slice is a quad with two vertices at
                // the center.
                double ra = i % 2 == 0 ? size : size * 0.18, rb = i % 2 == 0 ? size * 0.18 : size;
                quad(out, m, c, c.add(x.scale(Math.cos(a) * ra)).add(y.scale(Math.sin(a) * ra)),
                        c.add(x.scale(Math.cos(b) * rb)).add(y.scale(Math.sin(b) * rb)), c, 255, 243, 185, alpha);
            }
        }
    }

    // Line segment as two crossed quads perpendicular to its direction.
    private static void rod(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double width,
                            int r, int g, int blue, int alpha) {
        Vec3 d = b.subtract(a);
        // A near-zero segment has no direction to build its sides from, so it is skipped.
        if (d.lengthSqr() < 1.0E-10) return;
        Vec3 side = d.normalize().cross(new Vec3(0, 1, 0));
        // A vertical segment is parallel to the up axis, making the cross product vanish, so a
        // fixed x side is used instead.
        if (side.lengthSqr() < 0.01) side = new Vec3(1, 0, 0);
        side = side.normalize().scale(width);
        // up is perpendicular to both the direction and side, so the two quads cross at right
        // angles along the segment.
        Vec3 up = d.normalize().cross(side).normalize().scale(width);
        quad(out, m, a.add(side), b.add(side), b.subtract(side), a.subtract(side), r, g, blue, alpha);
        quad(out, m, a.add(up), b.add(up), b.subtract(up), a.subtract(up), r, g, blue, alpha);
    }

    private static void quad(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int r, int g, int blue, int alpha) {
        // Alpha is clamped so callers may pass values computed outside 0 to 255.
        for (Vec3 p : new Vec3[] {a, b, c, d})
            out.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, blue, Math.clamp(alpha, 0, 255));
    }
}
