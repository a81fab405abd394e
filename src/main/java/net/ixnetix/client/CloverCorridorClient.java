/*
 * Keeps corridor door states sent by the server and draws each as a growing green quad after the
 * level renders. receive routes payloads by kind: 0 opens the corridor screen, a negative kind
 * drops every state for that id, and a positive kind stores or refreshes one state keyed by id and
 * kind along with its arrival time. The render pass prunes states not refreshed within 25 game
 * ticks, so they only persist while the server keeps resending them. check runs first on both
 * paths and empties the map whenever the client level changes.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.ixnetix.network.CloverCorridorStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverCorridorClient {
    /**
     * Received is the client game time at arrival and only drives expiry; the animation uses the
     * payload's own age.
     */
    private record Door(CloverCorridorStatePayload payload, long received) {}

    /**
     * Keyed by id, a colon and kind, so one id can hold several kinds at once.
     */
    private static final Map<String, Door> DOORS = new HashMap<>();
    private static Object world;

    /**
     * Comparing by identity notices any level swap, including to null on leaving a world, and
     * drops all stored states.
     */
    private static void check() {
        ClientLevel current = Minecraft.getInstance().level;
        if (world != current) {
            world = current;
            DOORS.clear();
        }
    }

    public static void receive(CloverCorridorStatePayload payload) {
        check();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (payload.kind() == 0) {
            mc.setScreen(new CloverCorridorScreen(payload));
        } else if (payload.kind() < 0) {
            // Matching by key prefix removes every kind stored for this id.
            DOORS.keySet().removeIf(k -> k.startsWith(payload.id().toString()));
        } else {
            DOORS.put(payload.id() + ":" + payload.kind(), new Door(payload, mc.level.getGameTime()));
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        // Drawing only in the AFTER_LEVEL stage puts the quads over the finished world.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        check();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // States older than 25 ticks by client game time are dropped before drawing.
        DOORS.values().removeIf(d -> mc.level.getGameTime() - d.received > 25);
        if (DOORS.isEmpty()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Uniform clock = CloverShadowRenderTypes.shader().getUniform("Clock");
        // The clock wraps every 24000 ticks to keep float precision, then scales by 0.05; at game
        // time 24010 with partial 0.5 it is 0.525.
        if (clock != null) clock.set((mc.level.getGameTime() % 24_000L + partial) * 0.05F);
        mc.getMainRenderTarget().bindWrite(false);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.mulPose(event.getModelViewMatrix());
        Matrix4f m = pose.last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(CloverShadowRenderTypes.beam());
        Vec3 camera = event.getCamera().getPosition();
        for (Door d : CloverSharedInk.selected(DOORS.values(), item -> CloverSharedInk.select(item.payload.id()))) {
            CloverCorridorStatePayload p = d.payload;
            // Dimension is compared as the level key's location string, so doors in other
            // dimensions are skipped.
            if (!p.dimension().equals(mc.level.dimension().location().toString())) continue;
            // Growth reaches 1 at age 80; at age 40 the quad is 1.45 tall instead of 2.9 and half
            // opaque.
            float growth = Math.min(1, p.age() / 80F);
            // The quad is centred 1.45 above the door point in camera-relative space and 2.1 wide
            // along the yaw direction, with corners wound bottom-left, top-left, top-right,
            // bottom-right and texture coordinates running 0 to 1.
            Vec3 c = new Vec3(p.x(), p.y() + 1.45, p.z()).subtract(camera);
            Vec3 side = new Vec3(Math.cos(Math.toRadians(p.yaw())), 0, Math.sin(Math.toRadians(p.yaw()))).scale(1.05);
            Vec3 up = new Vec3(0, 1.45 * growth, 0);
            vertex(out, m, c.subtract(side).subtract(up), 0, 0, growth);
            vertex(out, m, c.subtract(side).add(up), 0, 1, growth);
            vertex(out, m, c.add(side).add(up), 1, 1, growth);
            vertex(out, m, c.add(side).subtract(up), 1, 0, growth);
        }
        // Ending the beam batch here draws these quads now rather than at the buffer source's
        // later flush.
        buffers.endBatch(CloverShadowRenderTypes.beam());
        pose.popPose();
    }

    private static void vertex(VertexConsumer out, Matrix4f m, Vec3 point, float u, float v, float alpha) {
        // Colour is pure green, with alpha equal to growth.
        out.addVertex(m, (float) point.x, (float) point.y, (float) point.z).setUv(u, v).setColor(0F, 1F, 0F, alpha);
    }
}
