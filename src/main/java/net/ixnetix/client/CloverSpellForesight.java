/*
 * Holds the last received foresight shape list together with the level and game time it arrived
 * in; `handle` replaces all three together. `valid` gates both `entityPosition` and rendering:
 * future sight must be active, the level unchanged and the packet at most 5 ticks old. At
 * AFTER_LEVEL each shape's trail is drawn as a ribbon and its position as three orthogonal rings
 * of debug quads. These are flushed, then labels are drawn as camera-facing text and flushed
 * again. An invalid state discards the shape list.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.ixnetix.network.CloverForesightPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws the received foresight shapes (trails, rings and labels) while future sight is active and
 * the last packet is at most five ticks old.
 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSpellForesight {
    private static List<CloverForesightPayload.Shape> shapes = List.of();
    /**
     * Stored only for the identity comparison in `valid`.
     */
    private static Object world;
    private static long received;
    /**
     * Counts the shapes drawn in the latest AFTER_LEVEL pass; it is zeroed before the validity
     * check, so an invalid frame reports 0.
     */
    public static int renderedLastFrame;

    public static void handle(CloverForesightPayload packet) {
        world = Minecraft.getInstance().level;
        shapes = packet.shapes();
        // With no level the time is 0, and `valid` then fails anyway because `mc.level` is null.
        received = world == null ? 0 : Minecraft.getInstance().level.getGameTime();
    }

    private static boolean valid() {
        Minecraft mc = Minecraft.getInstance();
        // The window is inclusive: a packet received at tick 200 stays usable through tick 205.
        return CloverFutureSight.active() && world == mc.level && mc.level != null
                && mc.level.getGameTime() - received <= 5;
    }

    /**
     * Returns the first matching shape's position, or null when the state is invalid or no shape
     * has that entity id.
     */
    public static Vec3 entityPosition(int id) {
        if (!valid()) {
            return null;
        }
        for (CloverForesightPayload.Shape shape : shapes) {
            if (shape.entity() == id) {
                return shape.position();
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        renderedLastFrame = 0;
        if (!valid()) {
            // Clearing here means that future sight turned back on still shows nothing until a new
            // packet arrives.
            shapes = List.of();
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.mulPose(event.getModelViewMatrix());
        // The finally block keeps the `popPose` paired with the push even if drawing throws.
        try {
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            VertexConsumer out = buffers.getBuffer(RenderType.debugQuads());
            Matrix4f matrix = pose.last().pose();
            for (CloverForesightPayload.Shape shape : shapes) {
                for (int i = 1; i < shape.trail().size(); i++) {
                    Vec3 a = shape.trail().get(i - 1).subtract(event.getCamera().getPosition());
                    Vec3 b = shape.trail().get(i).subtract(event.getCamera().getPosition());
                    Vec3 along = b.subtract(a);
                    // Near-zero steps are skipped so the cross product below has a usable
                    // direction.
                    if (along.lengthSqr() < 1.0E-5) {
                        continue;
                    }
                    // Perpendicular to the step and to the camera-to-midpoint line, with
                    // half-width 0.035; a step pointing at the camera falls back to the x axis.
                    Vec3 side = along.cross(a.add(b).scale(0.5)).normalize().scale(0.035);
                    if (side.lengthSqr() < 1.0E-5) {
                        side = new Vec3(0.035, 0.0, 0.0);
                    }
                    Vec3[] ribbon = {a.add(side), b.add(side), b.subtract(side), a.subtract(side)};
                    for (Vec3 point : ribbon) {
                        out.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                                .setColor(65, 175, 255, 180);
                    }
                }
                // Counted for every shape, including those whose trail has fewer than two points.
                renderedLastFrame++;
                Vec3 center = shape.position().subtract(event.getCamera().getPosition());
                double radius = shape.radius();
                // Planes 0, 1 and 2 are XZ, XY and YZ (see `ring`), each a full circle of 64 steps
                // of π/32.
                for (int plane = 0; plane < 3; plane++) {
                    for (int i = 0; i < 64; i++) {
                        double a = i * Math.PI / 32.0;
                        double b = (i + 1) * Math.PI / 32.0;
                        Vec3 p0 = ring(radius, a, plane).add(center);
                        Vec3 p1 = ring(radius, b, plane).add(center);
                        Vec3 tangent = p1.subtract(p0).normalize();
                        // Crossing the tangent with each plane's normal (y, z, x) gives an
                        // in-plane radial offset; area shapes get thicker rings (0.025) than
                        // others (0.018).
                        Vec3 outward = tangent.cross(plane == 0 ? new Vec3(0, 1, 0)
                                : plane == 1 ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0)).normalize().scale(shape.area() ? 0.025 : 0.018);
                        Vec3[] quad = {p0.add(outward), p1.add(outward), p1.subtract(outward), p0.subtract(outward)};
                        for (Vec3 point : quad) {
                            out.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                                    .setColor(50, 145, 255, 155);
                        }
                    }
                }
            }
            // The quads are flushed before the text so the two batches stay separate.
            buffers.endBatch(RenderType.debugQuads());
            for (CloverForesightPayload.Shape shape : shapes) {
                if (!shape.label().isEmpty()) {
                    Vec3 at = shape.position().subtract(event.getCamera().getPosition());
                    pose.pushPose();
                    pose.translate(at.x, at.y + 1.0, at.z);
                    pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
                    // Text is placed one block above the shape, turned to the camera, scaled to
                    // 0.025 with y flipped so it reads upright, and centred by half its width.
                    pose.scale(0.025F, -0.025F, 0.025F);
                    mc.font.drawInBatch(shape.label(), -mc.font.width(shape.label()) / 2f, 0f, 0xFF60BAFF,
                            false, pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0x55001835, 0xF000F0);
                    pose.popPose();
                }
            }
            // Flushes every remaining buffer, including the text.
            buffers.endBatch();
        } finally {
            pose.popPose();
        }
    }

    /**
     * Returns the point at `angle` on a circle in one of the three axis planes chosen by `axis`.
     */
    private static Vec3 ring(double radius, double angle, int axis) {
        double x = Math.cos(angle) * radius;
        double y = Math.sin(angle) * radius;
        return axis == 0 ? new Vec3(x, 0, y) : axis == 1 ? new Vec3(x, y, 0) : new Vec3(0, x, y);
    }

    private CloverSpellForesight() {
    }
}
