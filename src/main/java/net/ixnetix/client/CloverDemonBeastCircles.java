/*
 * Keeps a per-caster game-time expiry taken from server payloads and draws two counter-rotating
 * rune bands as translucent quads in front of each caster that is still visible. handle and logout
 * maintain the shared ACTIVE map and the world it belongs to, and active reads them. The render
 * path runs through CloverSharedInk.groups, prunes expired entries and finds each selected
 * caster's entity. It then builds a camera-relative Pen for that caster and calls band twice; band
 * turns rings and glyph polylines into Pen.stroke calls, and each stroke writes three layered
 * quads.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverDemonBeastPayload;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws two counter-rotating rune bands in front of each caster whose
 * demon-beast effect is active on the client.
 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverDemonBeastCircles {

    /**
     * Maps caster UUID to the absolute game tick at which its bands end; entries only mean
     * anything for the level held in world.
     */
    private static final Map<UUID, Long> ACTIVE = new HashMap<>();
    /**
     * Compared by identity with Minecraft's current level, so any level swap invalidates every
     * stored expiry.
     */
    private static ClientLevel world;
    /**
     * Position-colour quads with translucent blending, LEQUAL depth testing and a colour-only
     * write mask, so bands are hidden by solid geometry but write no depth that would hide each
     * other; culling is off so they show from behind.
     */
    private static final RenderType TYPE = RenderType.create(
        "demon_beast_circles", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
        32768, false, true,
        RenderType.CompositeState.builder()
            .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader))
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .createCompositeState(false));

    public static void handle(CloverDemonBeastPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        // Expiries from another level's clock would compare wrongly, so a changed level empties
        // the map before storing anything.
        if (level != world) {
            ACTIVE.clear();
            world = level;
        }
        if (level == null) {
            return;
        }
        // A tick count of zero ends the effect; otherwise a repeat payload overwrites the expiry,
        // e.g. time 1000 with ticks 200 stores 1200.
        if (payload.ticks() == 0) {
            ACTIVE.remove(payload.caster());
        } else {
            ACTIVE.put(payload.caster(), level.getGameTime() + payload.ticks());
        }
    }

    /**
     * A missing id defaults to 0, so it reads as inactive at any non-negative game time.
     */
    public static boolean active(UUID id) {
        return Minecraft.getInstance().level == world
            && world != null
            && ACTIVE.getOrDefault(id, 0L) > world.getGameTime();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
        world = null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        // The event fires once per render stage; drawing only at AFTER_LEVEL keeps it to one pass
        // per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (world == null || mc.level != world) {
            return;
        }
        // Adding the partial tick makes the fade and spin move smoothly between ticks, and the
        // prune drops an entry as soon as this time reaches its expiry.
        double now = world.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        ACTIVE.values().removeIf(t -> t <= now);
        if (ACTIVE.isEmpty()) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Vertices are offsets from the camera position, so only the view rotation is applied
        // here.
        pose.mulPose(event.getModelViewMatrix());
        mc.getMainRenderTarget().bindWrite(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(TYPE);
        // CloverSharedInk decides which entries are drawn in this group.
        for (Map.Entry<UUID, Long> entry : CloverSharedInk.selected(ACTIVE.entrySet(), e -> CloverSharedInk.select(e.getKey()))) {
            // Players are looked up directly; any other caster needs a linear scan of the rendered
            // entities.
            Entity who = world.getPlayerByUUID(entry.getKey());
            if (who == null) {
                for (Entity e : world.entitiesForRendering()) {
                    if (e.getUUID().equals(entry.getKey())) {
                        who = e;
                        break;
                    }
                }
            }
            // Hidden casters are skipped but keep their entry until it expires.
            if (who == null || !who.isAlive() || who.isSpectator()
                || CloverYouBeGoneCloak.covered(who)) {
                continue;
            }
            float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // Pitch is zeroed, so facing is horizontal; right is its horizontal perpendicular,
            // e.g. facing (0,0,1) gives right (1,0,0).
            Vec3 facing = Vec3.directionFromRotation(0.0F, who.getViewYRot(pt));
            Vec3 right = new Vec3(facing.z, 0.0, -facing.x);
            // 1.75 above the feet and 0.95 ahead, minus the camera position to make it
            // camera-relative.
            Vec3 center = who.getPosition(pt).add(0.0, 1.75, 0.0)
                .add(facing.scale(0.95)).subtract(event.getCamera().getPosition());
            // Only the local player viewing itself in first person gets the closer, smaller
            // placement.
            boolean firstPerson = who == mc.player && mc.getCameraEntity() == who
                && mc.options.getCameraType().isFirstPerson();
            // In first person the circle is drawn smaller and placed along the view direction.
            double visualScale = (firstPerson) ? 0.6 : 1.0;
            if (firstPerson) {
                // The centre follows the full look vector here, but right still comes from yaw
                // alone, so the bands stay upright.
                Vec3 eye = who.getEyePosition(pt)
                    .add(who.getViewVector(pt).scale(1.8))
                    .subtract(event.getCamera().getPosition());
                center = eye;
            }
            // With 4 ticks left, fade is 0.4 and every layer's alpha is scaled by it; more than 10
            // ticks left caps fade at 1.
            double life = entry.getValue() - now;
            // Fade out over the last 10 ticks.
            double fade = Math.min(1.0, life / 10.0);
            Pen pen = new Pen(out, pose.last().pose(), center, right, fade);

            // The two bands spin in opposite directions.
            band(pen, 1.35 * visualScale, 1.72 * visualScale, 32, now * 0.006);
            // At now = 1000 the outer band is at 6 rad and the inner band at -9 rad, turning
            // opposite ways at different speeds.
            band(pen, 0.78 * visualScale, 1.08 * visualScale, 24, -now * 0.009);
        }
        // One flush after all casters draws every quad of this type together.
        buffers.endBatch(TYPE);
        pose.popPose();
    }

    /** Two rings plus rune glyphs between them. */
    private static void band(Pen pen, double inner, double outer, int glyphs, double spin) {
        // Glyph height uses the band width, e.g. (1.72 - 1.35) * 0.33 = 0.1221 for the outer band.
        double ring = outer;
        for (double radius : new double[]{inner, outer}) {
            // Each circle is approximated by 160 straight strokes.
            for (int s = 0; s < 160; s++) {
                double a0 = s * Math.PI * 2.0 / 160.0;
                double a1 = (s + 1) * Math.PI * 2.0 / 160.0;
                pen.stroke(Math.cos(a0) * radius, Math.sin(a0) * radius,
                    Math.cos(a1) * radius, Math.sin(a1) * radius, 0.016);
            }
        }
        double mid = (inner + outer) / 2.0;
        for (int i = 0; i < glyphs; i++) {
            double a = i * Math.PI * 2.0 / glyphs + spin;
            double cx = Math.cos(a);
            double sy = Math.sin(a);
            double size = (ring - inner) * 0.33;
            double w = 0.07; // glyph half-width along the ring
            // Integer division varies the sequence, e.g. i = 4 gives (28 + 1) mod 8 = glyph 5.
            int pick = Math.floorMod(i * 7 + i / 3, GLYPHS.length);
            double[][] g = GLYPHS[pick];
            // Each glyph point is rotated into place: the across value scales by size along the
            // radius (cx, sy), and the along value scales by w along the tangent (-sy, cx).
            for (int s = 1; s < g.length; s++) {
                pen.stroke(cx * (mid + g[s - 1][1] * size) - sy * (g[s - 1][0] * w),
                    sy * (mid + g[s - 1][1] * size) + cx * (g[s - 1][0] * w),
                    cx * (mid + g[s][1] * size) - sy * (g[s][0] * w),
                    sy * (mid + g[s][1] * size) + cx * (g[s][0] * w), 0.014);
            }
            if (i % 3 == 0) { // small accent mark on every third glyph
                // The accent sits just inside the glyph's inner edge, slanting outward.
                double base = mid - size * 0.9;
                pen.stroke(cx * base - sy * w * 0.4, sy * base + cx * w * 0.4,
                    cx * (base + size * 0.2) - sy * w * 0.9, sy * (base + size * 0.2) + cx * w * 0.9, 0.013);
            }
        }
    }

    /** Coordinates are {along the ring, across the ring} in unit glyph space. */
    private static final double[][][] GLYPHS = {
        {{-0.8, -0.8}, {0.4, -1.0}, {0.8, -0.5}, {0.4, 0.0}, {-0.6, 0.1}, {-0.9, 0.5}, {-0.4, 1.0}, {0.5, 0.9}, {0.8, 0.4}, {0.1, 0.25}, {-0.2, 0.5}},
        {{-0.8, -1.0}, {0.2, -0.9}, {0.6, -0.5}, {0.0, -0.1}, {-0.5, 0.0}, {-0.8, 0.5}, {-0.2, 1.0}, {0.6, 0.8}, {0.8, 0.3}, {0.1, 0.2}, {-0.3, 0.7}},
        {{0.8, -0.9}, {-0.6, -0.9}, {-0.8, -0.4}, {-0.1, 0.0}, {0.5, 0.2}, {0.7, 0.7}, {0.0, 1.0}, {-0.7, 0.7}, {-0.5, 0.2}, {0.8, -0.3}},
        {{-0.6, -1.0}, {-0.8, 0.6}, {-0.2, 1.0}, {0.6, 0.8}, {0.7, 0.3}, {-0.1, 0.1}, {-0.7, 0.5}, {0.6, -0.8}, {0.9, -0.5}},
        {{-0.9, -0.8}, {0.0, -1.0}, {0.8, -0.6}, {0.4, -0.1}, {-0.4, 0.1}, {-0.7, 0.6}, {-0.1, 1.0}, {0.7, 0.9}, {0.5, 0.4}, {-0.1, 0.4}, {0.1, 0.7}},
        {{0.7, -1.0}, {0.1, -0.7}, {0.5, -0.2}, {-0.5, -0.2}, {-0.8, 0.3}, {-0.5, 0.9}, {0.2, 1.0}, {0.8, 0.6}, {0.6, 0.1}, {0.0, 0.2}, {-0.1, 0.6}},
        {{-0.9, -0.9}, {-0.6, -0.1}, {0.3, -0.4}, {0.8, 0.0}, {0.5, 0.6}, {-0.2, 1.0}, {-0.8, 0.7}, {-0.7, 0.2}, {-0.1, 0.1}, {0.4, 0.6}, {0.7, 1.0}},
        {{0.8, -0.7}, {0.2, -1.0}, {-0.5, -0.8}, {-0.8, -0.3}, {-0.2, 0.0}, {0.5, -0.1}, {0.8, 0.4}, {0.3, 1.0}, {-0.4, 0.8}, {-0.7, 0.4}, {-0.1, 0.3}, {0.3, 0.6}},
    };

    /**
     * Carries one caster's vertex sink, pose matrix, camera-relative centre, horizontal right axis
     * and fade, so band can work in flat 2D coordinates.
     */
    private record Pen(VertexConsumer out, Matrix4f matrix, Vec3 center, Vec3 right, double fade) {

        void stroke(double ax, double ay, double bx, double by, double half) {
            double dx = bx - ax;
            double dy = by - ay;
            double len = Math.hypot(dx, dy);
            // Skipping near-zero segments avoids dividing by zero when computing the normal.
            if (len < 1.0e-6) {
                return;
            }
            // The unit normal to the segment; the quad extends d along it on both sides.
            double nx = -dy / len;
            double ny = dx / len;
            // Three layers: wide faint glow, narrower glow, bright pale core.
            for (int layer = 0; layer < 3; layer++) {
                // Half-widths are 4, 2 and 1 times half, with alphas 24, 65 and 245 times fade,
                // truncated to int.
                double d = half * (layer == 0 ? 4 : layer == 1 ? 2 : 1);
                int alpha = (int) ((layer == 0 ? 24 : layer == 1 ? 65 : 245) * fade);
                int g = layer == 2 ? 225 : 90;
                int b = layer == 2 ? 232 : 130;
                double[][] corners = {
                    {ax + nx * d, ay + ny * d}, {bx + nx * d, by + ny * d},
                    {bx - nx * d, by - ny * d}, {ax - nx * d, ay - ny * d},
                };
                for (double[] p : corners) {
                    // Flat x maps along right and flat y maps straight up, so the bands lie in a
                    // vertical plane facing the caster's yaw.
                    Vec3 world = center.add(right.scale(p[0])).add(0.0, p[1], 0.0);
                    out.addVertex(matrix, (float) world.x, (float) world.y, (float) world.z)
                        .setColor(255, g, b, alpha);
                }
            }
        }
    }
}
