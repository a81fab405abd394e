/*
 * Keeps each owner's latest Sea Nest dome or sphere along with a list of impact ripples, and draws
 * them around the camera every frame. update files phase-1 payloads as ripples and every other
 * phase under the owner. renderSharedGroup expires effects after 22 ticks and ripples after 16,
 * then builds the shells and rings from camera-relative vertices. active lets other code ask
 * whether an owner's effect is still live. All state, seen flags included, belongs to one client
 * level and is cleared on a level change or on logout.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverSeaNestPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Client state and rendering for Sea Nest domes, spheres and impact ripples. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSeaNestEffects {
    /**
     * Holds the latest non-impact payload for one owner and its arrival tick, which drives growth,
     * fade and expiry.
     */
    private record Effect(CloverSeaNestPayload p, long time) {
    }

    private record Ripple(CloverSeaNestPayload p, long time) {
    }

    private static final Map<UUID, Effect> EFFECTS = new HashMap<>();
    private static final List<Ripple> RIPPLES = new ArrayList<>();
    private static net.minecraft.client.multiplayer.ClientLevel level;

    // Set once each kind of effect has been received; cleared on logout.
    public static boolean seenDome, seenSphere, seenImpact;

    /**
     * Phase 1 never reaches EFFECTS, so in practice this is true only for a phase-0 effect in the
     * current level updated within 22 whole ticks.
     */
    public static boolean active(java.util.UUID owner) {
        Effect e = EFFECTS.get(owner);
        return e != null && e.p.phase() < 2
                && level == net.minecraft.client.Minecraft.getInstance().level
                && level != null
                && level.getGameTime() - e.time <= 22;
    }

    public static void update(CloverSeaNestPayload p) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) return;
        // Payloads cached for a different level are dropped before this one is stored.
        if (level != mc.level) {
            EFFECTS.clear();
            RIPPLES.clear();
            level = mc.level;
        }
        if (p.phase() == 1) {
            RIPPLES.add(new Ripple(p, level.getGameTime()));
            seenImpact = true;
        } else {
            EFFECTS.put(p.owner(), new Effect(p, level.getGameTime()));
        }
        // Every payload sets these flags, impacts included.
        if (p.sphere())
            seenSphere = true;
        else
            seenDome = true;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        EFFECTS.clear();
        RIPPLES.clear();
        level = null;
        seenImpact = seenSphere = seenDome = false;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        CloverSharedInk.groups(() -> renderSharedGroup(e));
    }

    private static void renderSharedGroup(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        // If the level is new or missing, the caches are reset and nothing is drawn this frame.
        if (mc.level == null || mc.level != level) {
            EFFECTS.clear();
            RIPPLES.clear();
            level = mc.level;
            return;
        }
        double now = level.getGameTime()
                + e.getPartialTick().getGameTimeDeltaPartialTick(false);
        EFFECTS.values().removeIf(a -> now - a.time > 22);
        RIPPLES.removeIf(a -> now - a.time > 16);
        if (!CloverSeaNestRenderTypes.ready())
            return;
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        pose.mulPose(e.getModelViewMatrix());
        mc.getMainRenderTarget().bindWrite(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = CloverSeaNestRenderTypes.beam();
        VertexConsumer out = buffers.getBuffer(type);
        CloverSeaNestRenderTypes.shader().safeGetUniform("Clock")
                .set((float) (now % 24000.0) / 20.0F);
        Matrix4f m = pose.last().pose();
        Vec3 camera = e.getCamera().getPosition();
        for (Effect item : CloverSharedInk.selected(EFFECTS.values(), value -> CloverSharedInk.select(value.p.owner()))) {
            CloverSeaNestPayload p = item.p;
            double dt = now - item.time;
            // Phases 2 and above fade out over 18 ticks, while the entry itself lives until 22.
            double fade = p.phase() >= 2 ? Math.max(0, 1 - dt / 18) : 1;
            // Growth counts the payload's own age plus local ticks, and the radius scales with its
            // square root; for example, age 2 and dt 3 give grow 0.5, or 0.71 of the full radius.
            // Phase 3 also swells by 2.5% per tick.
            double grow = Math.min(1, (p.age() + dt + 1) / 12);
            double radius = p.radius() * Math.sqrt(grow) * (p.phase() == 3 ? 1 + dt * 0.025 : 1);
            Vec3 center = p.center().subtract(camera);
            // Health adds up to 0.4 opacity above a base of 0.6, and from inside the shell the
            // result is cut to 42%.
            double alpha = fade * (0.6 + 0.4 * p.health());
            if (camera.distanceTo(p.center()) < radius) alpha *= 0.42;
            // The shell is built from 80 segments around and 32 bands; a dome's v reaches only
            // 0.5, so b stops at π/2 and only the upper hemisphere is built.
            for (int j = 0; j < 32; j++)
                for (int i = 0; i < 80; i++)
                    for (int k = 0; k < 4; k++) {
                        double u = (i + (k == 1 || k == 2 ? 1 : 0)) / 80.0;
                        double v = (j + (k >= 2 ? 1 : 0)) / 32.0 * (p.sphere() ? 1 : 0.5);
                        double a = u * Math.PI * 2, b = v * Math.PI;
                        Vec3 q = center.add(Math.cos(a) * Math.sin(b) * radius,
                                Math.cos(b) * radius,
                                Math.sin(a) * Math.sin(b) * radius);
                        vertex(out, m, q, u, v, 0, alpha);
                    }
            // The dome skirt drops 2·sqrt(grow) below the rim, and its v starts at 0.5 to match
            // the rim and then grows by depth / (π × payload radius).
            if (!p.sphere()) {
                double depth = 2 * Math.sqrt(grow);
                for (int i = 0; i < 80; i++)
                    for (int k = 0; k < 4; k++) {
                        double u = (i + (k == 1 || k == 2 ? 1 : 0)) / 80.0;
                        double a = u * Math.PI * 2;
                        double y = k >= 2 ? -depth : 0;
                        vertex(out, m, center.add(Math.cos(a) * radius, y, Math.sin(a) * radius),
                                u, 0.5 - y / (Math.PI * p.radius()), 0, alpha);
                    }
                // A ring sits at the skirt's lower edge, with a half-width of 0.035 of the payload
                // radius.
                ring(out, m, center.add(0, -depth, 0), new Vec3(0, 1, 0), radius, 0.035 * p.radius(), fade * 0.65);
            }
        }
        for (Ripple item : CloverSharedInk.selected(RIPPLES, value -> CloverSharedInk.select(value.p.owner()))) {
            CloverSeaNestPayload p = item.p;
            double age = now - item.time, fade = 1 - age / 16;
            // The ripple plane faces outward along the line from the effect center through the
            // impact point.
            Vec3 normal = p.impact().subtract(p.center()).normalize();
            for (int i = 0; i < 3; i++) {
                // Three staggered rings sit 0.24 apart, each one dimmer by 0.22; fade stays within
                // 0..1 because older ripples were already removed.
                double r = (age + i * 2) * 0.12;
                ring(out, m, p.impact().subtract(camera).add(normal.scale(0.03)), normal, r,
                        0.055 * fade, fade * (1 - i * 0.22));
            }
        }
        buffers.endBatch(type);
        pose.popPose();
    }

    /**
     * Red carries the type code, and alpha is clamped to 0..1 before being scaled to 255.
     */
    private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p, double u, double v, int type, double a) {
        out.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv((float) u, (float) v)
                .setColor(type, 255, 255, (int) (Math.clamp(a, 0, 1) * 255));
    }

    /**
     * Builds a basis in the ring plane, switching the helper axis to X when n is nearly vertical
     * so the cross product cannot vanish. Each of the 80 segments spans r − w to r + w, so w is a
     * half-width.
     */
    private static void ring(VertexConsumer out, Matrix4f m, Vec3 center, Vec3 n, double r, double w, double alpha) {
        Vec3 right = n.cross(Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 up = right.cross(n);
        for (int i = 0; i < 80; i++)
            for (int k = 0; k < 4; k++) {
                double a = (i + (k == 1 || k == 2 ? 1 : 0)) * Math.PI * 2 / 80, rr = r + (k >= 2 ? w : -w);
                vertex(out, m, center.add(right.scale(Math.cos(a) * rr)).add(up.scale(Math.sin(a) * rr)), 0, 0, 255, alpha);
            }
    }

}
