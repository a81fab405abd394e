/*
 * Tracks hunt fields sent by the server and draws them on the client: fog while the camera is
 * inside one, a translucent sphere per field, and rings with a V marker over targeted entities.
 * receive() keeps the latest state per payload id, records target entity ids with the game time
 * each arrived, and mirrors every field into CloverDarkGardenClient as a surface under a derived
 * id. tick() expires fields and targets that stop being refreshed. All handlers share FIELDS, and
 * check() wipes it whenever the client level object changes, so no field outlives the world it
 * came from.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverGardenStatePayload;
import net.ixnetix.network.CloverHuntStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverHuntingGroundClient {
    /**
     * Keyed by payload id; an entry can hold only targets, with p still null, until a non-target
     * state arrives.
     */
    private static final Map<UUID, Field> FIELDS = new HashMap<>();
    /**
     * Last level seen by check(), compared by reference only.
     */
    private static Object world;

    /**
     * p is the latest full state, received the game time it arrived, and targets maps entity id to
     * the game time it was last marked.
     */
    private static final class Field {
        CloverHuntStatePayload p;
        long received;
        final Map<Integer, Long> targets = new HashMap<>();
    }

    /**
     * A name-based UUID from "hunt:" plus the id, so one hunt id always maps to the same
     * dark-garden surface and the removal below reaches the surface made earlier.
     */
    private static UUID surfaceId(UUID id) {
        return UUID.nameUUIDFromBytes(("hunt:" + id).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Leaving a world (level null) or switching to another one counts as a change and drops every
     * field.
     */
    private static void check() {
        ClientLevel w = Minecraft.getInstance().level;
        if (w != world) {
            world = w;
            FIELDS.clear();
        }
    }

    public static void receive(CloverHuntStatePayload p) {
        check();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // A negative kind removes the field and sends a kind -2 garden payload for the same
        // derived surface id.
        if (p.kind() < 0) {
            FIELDS.remove(p.id());
            CloverDarkGardenClient.receive(
                    new CloverGardenStatePayload(surfaceId(p.id()), -2, 0, 0, 0, 0, 0));
            return;
        }
        // Runs before the target check, so a target-only payload still creates an entry, with p
        // null and received 0.
        Field f = FIELDS.computeIfAbsent(p.id(), id -> new Field());
        // Target packets refresh only the target time, not received, so they never keep a field
        // alive; an entry made only by them is dropped on the next tick once game time passes 30.
        if (p.kind() == 1) {
            f.targets.put(p.entityId(), mc.level.getGameTime());
            return;
        }
        f.p = p;
        f.received = mc.level.getGameTime();
        // Mirror the field into the dark-garden renderer as a kind-4 surface.
        CloverDarkGardenClient.receive(new CloverGardenStatePayload(surfaceId(p.id()), 4,
                p.entityId(), p.x(), p.y(), p.z(), p.age()));
    }

    private static Vec3 center(Field f) {
        return new Vec3(f.p.x(), f.p.y(), f.p.z());
    }

    /**
     * A squared distance under 400 means within 20 blocks of the centre, the sphere's full radius.
     */
    private static boolean inside(Field f) {
        Minecraft mc = Minecraft.getInstance();
        return f.p != null && mc.gameRenderer.getMainCamera().getPosition()
                .distanceToSqr(center(f)) < 400;
    }

    public static boolean impaired() {
        check();
        return FIELDS.values().stream()
                .anyMatch(f -> f.p != null && f.p.kind() == 3 && inside(f));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        check();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // A field is dropped after more than 30 ticks without a full state; one received at tick
        // 100 goes at tick 131.
        FIELDS.values().removeIf(
                field -> mc.level.getGameTime() - field.received > 30);
        for (Field f : FIELDS.values()) {
            // Targets fade out after more than 12 ticks without a kind 1 refresh.
            f.targets.values().removeIf(t -> mc.level.getGameTime() - t > 12);
        }
    }

    @SubscribeEvent
    public static void fogColor(ViewportEvent.ComputeFogColor e) {
        // Darkens the fog inside any field, whatever its kind.
        if (FIELDS.values().stream().anyMatch(CloverHuntingGroundClient::inside)) {
            e.setRed(0.008f);
            e.setGreen(0.006f);
            e.setBlue(0.018f);
        }
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.RenderFog e) {
        if (FIELDS.values().stream().noneMatch(CloverHuntingGroundClient::inside)) {
            return;
        }
        // Inside a kind 3 field the fog runs from the camera to 3 blocks, which nearly blinds;
        // other fields give 18 to 42. Cancelling the event is what makes NeoForge use these
        // distances.
        e.setNearPlaneDistance(impaired() ? 0 : 18);
        e.setFarPlaneDistance(impaired() ? 3 : 42);
        e.setCanceled(true);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        check();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || FIELDS.isEmpty()) {
            return;
        }
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The uniform may be missing, for example on the fallback shader, hence the null check.
        Uniform clock =
                CloverShadowRenderTypes.shader().getUniform("Clock");
        if (clock != null) {
            // Game time in seconds, wrapped at one day: tick 12345 plus 0.5 partial gives 617.275.
            clock.set(((mc.level.getGameTime() % 24000) + partial) * 0.05f);
        }
        mc.getMainRenderTarget().bindWrite(false);
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        // Vertices below are built relative to the camera, so only the model-view matrix is
        // applied.
        pose.mulPose(e.getModelViewMatrix());
        Matrix4f m = pose.last().pose();
        MultiBufferSource.BufferSource buffers =
                mc.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(CloverShadowRenderTypes.beam());
        Vec3 camera = e.getCamera().getPosition();
        for (Field f : FIELDS.values()) {
            if (f.p == null) {
                continue;
            }
            // Continues the server's age by the ticks since receipt plus partial, so the animation
            // keeps moving between updates.
            float age = f.p.age() + mc.level.getGameTime() - f.received + partial;
            // Grows linearly to radius 20 over 20 ticks; at age 5 it is 5.
            double radius = 20 * Math.min(1, age / 20);
            // Fades in over 15 ticks and out over the 20 before age 300; at age 290 alpha is 10/20
            // = 0.5.
            float alpha = Math.min(1, age / 15) * Math.min(1, (300 - age) / 20);
            Vec3 c = center(f).subtract(camera);
            // 16 latitude bands from -pi/2 to pi/2 by 64 longitude steps of pi/32, one quad each,
            // with UVs spanning 0 to 1 over the whole sphere.
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 64; x++) {
                    double a = x * Math.PI / 32;
                    double b = (x + 1) * Math.PI / 32;
                    double h0 = -Math.PI / 2 + y * Math.PI / 16;
                    double h1 = -Math.PI / 2 + (y + 1) * Math.PI / 16;
                    vertex(out, m, sphere(c, radius, a, h0), x / 64f, y / 16f, alpha);
                    vertex(out, m, sphere(c, radius, a, h1), x / 64f, (y + 1) / 16f, alpha);
                    vertex(out, m, sphere(c, radius, b, h1), (x + 1) / 64f, (y + 1) / 16f, alpha);
                    vertex(out, m, sphere(c, radius, b, h0), (x + 1) / 64f, y / 16f, alpha);
                }
            }
            // Target markers show only for kind 0 fields and only to a camera inside them.
            if (f.p.kind() == 0 && inside(f)) {
                for (int id : f.targets.keySet()) {
                    Entity target = mc.level.getEntity(id);
                    if (target == null) {
                        continue;
                    }
                    Vec3 at = target.getPosition(partial).subtract(camera);
                    // A hitbox 0.6 wide gives a ring of radius 0.54.
                    double r = target.getBbWidth() * 0.65 + 0.15;
                    // 24 steps of 15 degrees, each a quad 0.07 wide (r plus or minus 0.035),
                    // lifted 0.07 above the feet.
                    for (int i = 0; i < 24; i++) {
                        double a = i * Math.PI / 12;
                        double b = (i + 1) * Math.PI / 12;
                        mark(out, m, at.add(Math.cos(a) * (r - 0.035), 0.07,
                                Math.sin(a) * (r - 0.035)));
                        mark(out, m, at.add(Math.cos(a) * (r + 0.035), 0.07,
                                Math.sin(a) * (r + 0.035)));
                        mark(out, m, at.add(Math.cos(b) * (r + 0.035), 0.07,
                                Math.sin(b) * (r + 0.035)));
                        mark(out, m, at.add(Math.cos(b) * (r - 0.035), 0.07,
                                Math.sin(b) * (r - 0.035)));
                    }
                    // Two rods meet at a point 0.35 above the head, rising 0.2 to each side into a
                    // V.
                    Vec3 top = at.add(0, target.getBbHeight() + 0.35, 0);
                    CloverMonumentClient.rod(out, m, top.add(-0.2, 0.2, 0), top,
                            0.045, 1);
                    CloverMonumentClient.rod(out, m, top, top.add(0.2, 0.2, 0),
                            0.045, 1);
                }
            }
        }
        buffers.endBatch(CloverShadowRenderTypes.beam());
        pose.popPose();
    }

    /**
     * UV 0,0 and full alpha, so marks draw at constant brightness.
     */
    private static void mark(VertexConsumer out, Matrix4f m, Vec3 p) {
        out.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setUv(0, 0)
                .setColor(0.88f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * a is the angle around the vertical axis and h the elevation, with h = -pi/2 at the bottom
     * pole.
     */
    private static Vec3 sphere(Vec3 c, double r, double a, double h) {
        return c.add(Math.cos(a) * Math.cos(h) * r, Math.sin(h) * r,
                Math.sin(a) * Math.cos(h) * r);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p, float u, float v, float a) {
        out.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setUv(u, v).setColor(0.88f, 1.0f, 0.0f, a);
    }
}
