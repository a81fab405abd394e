/*
 * Client-side state and rendering for a "second sight" view driven by server payloads. receive
 * stores a mode, an eye position, target entity ids and, for mode 3, a marker point with a normal.
 * While the mode is non-zero, movement input is zeroed, hands and arms are hidden and the HUD gets
 * a tinted overlay with labels. In mode 2 the camera moves to a client-side ArmorStand placed at
 * the eye that follows the player's rotation. check runs before most reads and clears state on a
 * level change or when more than 30 game ticks pass without a payload, so the server has to keep
 * resending to hold the view open.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

import net.ixnetix.network.CloverSightStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSecondSightClient {
    /**
     * Client-side entity created by receive only to serve as the camera entity in mode 2; it is
     * not added to the level here.
     */
    private static ArmorStand cameraProxy;
    /**
     * Last level seen by check, compared by identity to detect a world change.
     */
    private static Object world;
    /**
     * 0 means inactive, 2 puts the camera at the eye, and any other positive value shows the mana
     * vision label.
     */
    private static int mode;
    /**
     * Game time of the last non-marker payload; check expires the view when it is more than 30
     * ticks old.
     */
    private static long received;
    private static Vec3 eye;
    /**
     * Set only by mode 3 payloads together with normal, cleared by a negative mode or a level
     * change, and left alone by the timeout in check.
     */
    private static Vec3 marker;
    private static Vec3 normal;

    /**
     * Hands the camera back only if the proxy is still the camera entity, so any other camera
     * entity stays in place; the proxy is dropped either way.
     */
    private static void restore() {
        final Minecraft mc = Minecraft.getInstance();
        if (cameraProxy != null && mc.getCameraEntity() == cameraProxy) {
            mc.setCameraEntity(mc.player);
        }
        cameraProxy = null;
    }

    private static Set<Integer> targets = Set.of();

    /**
     * A level change resets everything including the marker. The timeout keeps the marker: with
     * received at 1000, time 1030 is still active and 1031 gives 31 > 30 and resets.
     */
    private static void check() {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level != world) {
            restore();
            world = mc.level;
            mode = 0;
            marker = normal = eye = null;
            targets = Set.of();
        }
        if (mc.level != null && mode != 0 && mc.level.getGameTime() - received > 30) {
            restore();
            mode = 0;
            eye = null;
            targets = Set.of();
        }
    }

    public static boolean active() {
        check();
        return mode != 0;
    }

    public static Vec3 camera() {
        // The eye is only exposed as a camera position in mode 2.
        return active() && mode == 2 ? eye : null;
    }

    public static boolean outlines(final Entity entity) {
        return active() && targets.contains(entity.getId());
    }

    /**
     * Mode 3 only moves the marker and returns before mode, targets or received change, so marker
     * payloads do not keep the view alive.
     */
    public static void receive(final CloverSightStatePayload payload) {
        check();
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        if (payload.mode() == 3) {
            marker = payload.eye();
            normal = payload.normal();
            return;
        }
        // A negative mode clears the marker here, and the Math.max below then turns it into 0.
        if (payload.mode() < 0) {
            marker = normal = null;
        }
        // Only on entering mode 2, turns the player to face along the normal: yaw is atan2(-x, z)
        // and pitch is -asin(y). A normal of (0, 0, 1) gives yaw 0 and pitch 0, and (0, 1, 0)
        // gives pitch -90, looking straight up. Copying into the old rotations stops the view from
        // interpolating from the previous facing. asin needs y in [-1, 1], so the normal is
        // expected to be unit length.
        if (payload.mode() == 2 && mode != 2 && mc.player != null) {
            final Vec3 n = payload.normal();
            mc.player.setYRot((float) Math.toDegrees(Math.atan2(-n.x, n.z)));
            mc.player.setXRot((float) -Math.toDegrees(Math.asin(n.y)));
            mc.player.yRotO = mc.player.getYRot();
            mc.player.xRotO = mc.player.getXRot();
        }
        if (payload.mode() != 2) {
            restore();
        }
        mode = Math.max(0, payload.mode());
        eye = payload.eye();
        targets = Set.copyOf(payload.targets());
        received = mc.level.getGameTime();
        // The proxy is created once per mode 2 session; later mode 2 payloads only change eye, and
        // updateCamera moves the proxy on each tick.
        if (mode == 2 && cameraProxy == null && mc.player != null) {
            cameraProxy = new ArmorStand(mc.level, eye.x, eye.y, eye.z);
            updateCamera();
            mc.setCameraEntity(cameraProxy);
        }
    }

    private static void updateCamera() {
        final Minecraft mc = Minecraft.getInstance();
        if (cameraProxy == null || mc.player == null || eye == null) {
            return;
        }
        // Subtracting the stand's eye height puts its eye, and therefore the camera, exactly at
        // the eye point. setOldPosAndRot makes the previous position equal the new one so
        // rendering does not interpolate from where the proxy was.
        cameraProxy.setPos(eye.x, eye.y - cameraProxy.getEyeHeight(), eye.z);
        cameraProxy.setYRot(mc.player.getYRot());
        cameraProxy.setYHeadRot(mc.player.getYRot());
        cameraProxy.yHeadRotO = mc.player.getYRot();
        cameraProxy.setYBodyRot(mc.player.getYRot());
        cameraProxy.setXRot(mc.player.getXRot());
        cameraProxy.setOldPosAndRot();
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        check();
        // Each client tick copies the player's rotation, still driven by the mouse, onto the
        // proxy, so looking around turns the remote view.
        updateCamera();
    }

    @SubscribeEvent
    public static void movement(final MovementInputUpdateEvent event) {
        if (!active()) {
            return;
        }
        final Input input = event.getInput();
        // Zeroing the impulses, jump, sneak and velocity keeps the body in place while the view is
        // elsewhere.
        input.forwardImpulse = input.leftImpulse = 0.0F;
        input.jumping = false;
        input.shiftKeyDown = false;
        event.getEntity().setDeltaMovement(Vec3.ZERO);
    }

    @SubscribeEvent
    public static void cameraAngles(final ViewportEvent.ComputeCameraAngles event) {
        final Minecraft mc = Minecraft.getInstance();
        if (!active() || mode != 2 || mc.player == null) {
            return;
        }
        // Takes the player's current rotation every frame instead of the proxy's tick-updated
        // rotation, so the view follows the mouse between ticks.
        event.setYaw(mc.player.getYRot());
        event.setPitch(mc.player.getXRot());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hand(final RenderHandEvent event) {
        if (active()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void arm(final RenderArmEvent event) {
        if (active()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage draws, and only for a marker within 64 blocks (squared
        // distance up to 4096).
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        check();
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || marker == null || mc.player == null
                || marker.distanceToSqr(mc.player.position()) > 64 * 64.0) {
            return;
        }
        // Clock is the game time modulo 24000 times 0.05, running from 0 to 1199.95; a time of
        // 24100 gives 100 and then 5.0.
        final Uniform clock = CloverShadowRenderTypes.shader().getUniform("Clock");
        if (clock != null) {
            clock.set((mc.level.getGameTime() % 24000L) * 0.05f);
        }
        final PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Applying the model-view matrix lets the vertices below use camera-relative positions.
        pose.mulPose(event.getModelViewMatrix());
        final Matrix4f m = pose.last().pose();
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        final VertexConsumer out = buffers.getBuffer(CloverShadowRenderTypes.beam());
        final Vec3 c = marker.subtract(event.getCamera().getPosition());
        // u lies perpendicular to both the normal and straight up. For a near-vertical normal the
        // cross product is almost zero, so it falls back to the x axis: a normal of (0, 1, 0)
        // gives u = (1, 0, 0) and v = (0, 0, 1). Both are scaled to 0.8, so the quad is 1.6 blocks
        // on each side, centred on the marker and facing along the normal.
        Vec3 u = normal.cross(new Vec3(0, 1, 0));
        if (u.lengthSqr() < 0.1) {
            u = new Vec3(1, 0, 0);
        }
        u = u.normalize().scale(0.8);
        final Vec3 v = u.normalize().cross(normal).normalize().scale(0.8);
        vertex(out, m, c.subtract(u).subtract(v), 0, 0, 0);
        vertex(out, m, c.subtract(u).add(v), 0, 1, 0);
        vertex(out, m, c.add(u).add(v), 1, 1, 0);
        vertex(out, m, c.add(u).subtract(v), 1, 0, 0);
        // Ending the batch right away draws while the pushed pose and the just-set Clock are still
        // in effect.
        buffers.endBatch(CloverShadowRenderTypes.beam());
        pose.popPose();
    }

    @SubscribeEvent
    public static void hud(final RenderGuiEvent.Post event) {
        if (!active()) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        final GuiGraphics g = event.getGuiGraphics();
        final int w = g.guiWidth(), h = g.guiHeight();
        // The tint is flushed before the shader quad so the two draw in that order.
        g.fill(0, 0, w, h, 0x44070413);
        g.flush();
        final Uniform clock = CloverShadowRenderTypes.shader().getUniform("Clock");
        if (clock != null) {
            // mc.level is non-null here because a non-zero mode only exists while a level is
            // loaded: receive skips a null level and check resets the mode when the level changes.
            clock.set((mc.level.getGameTime() % 24000L) * 0.05f);
        }
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        final VertexConsumer out = buffers.getBuffer(CloverShadowRenderTypes.beam());
        final Matrix4f m = g.pose().last().pose();
        // Full-screen quad in GUI coordinates; blue 1 sets it apart from the blue-0 world marker.
        vertex(out, m, new Vec3(0, 0, 0), 0, 0, 1);
        vertex(out, m, new Vec3(0, h, 0), 0, 1, 1);
        vertex(out, m, new Vec3(w, h, 0), 1, 1, 1);
        vertex(out, m, new Vec3(w, 0, 0), 1, 0, 1);
        buffers.endBatch(CloverShadowRenderTypes.beam());
        g.drawCenteredString(mc.font, mode == 2 ? "SECOND SIGHT / SHADOW EYE" : "SECOND SIGHT / MANA VISION", w / 2, 18, 0xD6B4FF);
        g.drawCenteredString(mc.font, "Use again to return  |  Body vulnerable", w / 2, h - 42, 0xBDA5DC);
    }

    private static void vertex(final VertexConsumer out, final Matrix4f m, final Vec3 point,
                               final float u, final float v, final float blue) {
        // Color is fixed at red 0.77 and green 1 with full alpha; only blue varies between
        // callers.
        out.addVertex(m, (float) point.x, (float) point.y, (float) point.z).setUv(u, v).setColor(0.77f, 1f, blue, 1f);
    }
}
