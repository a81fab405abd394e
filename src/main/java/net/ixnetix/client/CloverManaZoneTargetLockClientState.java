/*
 * Draws a lock-on marker around the entity that CloverManaZoneClientState reports as locked, once
 * per frame after the level has rendered, while that state is active. render builds a
 * camera-facing plane (right and up vectors) at the target's interpolated centre. It then draws
 * corner brackets, four rotating arc chords and a pulsing centre mark in that plane. Each shape
 * reduces to thick lines (addLine, addWorldLine), which become quads of coloured vertices in the
 * manaPressure buffer. The batch is flushed at the end of each call.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverManaZoneTargetLockClientState {
    /**
     * Reference vertical used to derive the billboard's right axis.
     */
    private static final Vec3 WORLD_UP = new Vec3(0.0D, 1.0D, 0.0D);

    private CloverManaZoneTargetLockClientState() {
    }

    public static void tick(Minecraft minecraft) {
    }

    public static void clear() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage is used, so the marker is drawn once per frame on top of the
        // finished world.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || !CloverManaZoneClientState.active()) {
            return;
        }

        Entity entity = minecraft.level.getEntity(CloverManaZoneClientState.lockedTargetId());
        // Skips a missing id, a non-living entity and a dead target alike.
        if (!(entity instanceof LivingEntity target) || !target.isAlive()) {
            return;
        }

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float time = minecraft.level.getGameTime() + partialTick;
        Vec3 camera = event.getCamera().getPosition();
        // Interpolates between last-tick and current position so the marker follows the target
        // smoothly between ticks. It is raised to 0.52 of the box height, e.g. 0.936 for a
        // 1.8-high target.
        Vec3 center = new Vec3(
                Mth.lerp(partialTick, target.xo, target.getX()),
                Mth.lerp(partialTick, target.yo, target.getY()) + target.getBbHeight() * 0.52D,
                Mth.lerp(partialTick, target.zo, target.getZ())
        );

        Vec3 toCamera = camera.subtract(center);
        // If the camera sits at the centre there is no facing direction to normalize.
        if (toCamera.lengthSqr() < 1.0E-6D) {
            return;
        }

        // Build a camera-facing basis so the marker is drawn as a billboard
        toCamera = toCamera.normalize();
        Vec3 right = WORLD_UP.cross(toCamera);
        // The cross product vanishes when the camera is straight above or below the target, so
        // world X is used as the right axis instead.
        if (right.lengthSqr() < 1.0E-6D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.normalize();
        }
        Vec3 up = toCamera.cross(right).normalize();

        // Scales the box between 0.955 and 1.045.
        double pulse = 1.0D + Mth.sin(time * 0.24F) * 0.045D;
        // Minimum sizes keep small targets readable: a 0.6-wide, 1.8-high target gives halfWidth
        // max(0.68, 0.492) = 0.68 and halfHeight max(0.90, 1.044) = 1.044, before the pulse.
        double halfWidth = Math.max(0.68D, target.getBbWidth() * 0.82D) * pulse;
        double halfHeight = Math.max(0.90D, target.getBbHeight() * 0.58D) * pulse;
        // Vertices are emitted relative to the camera position and transformed by the event's
        // model view matrix pushed below.
        Vec3 relativeCenter = center.subtract(camera);

        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        minecraft.getMainRenderTarget().bindWrite(false);
        // The push before mulPose lets popPose undo the model view multiplication for later
        // renderers.
        event.getPoseStack().pushPose();
        event.getPoseStack().mulPose(event.getModelViewMatrix());
        Matrix4f matrix = event.getPoseStack().last().pose();
        VertexConsumer buffer = buffers.getBuffer(CloverRenderTypes.manaPressure());

        renderCornerBrackets(buffer, matrix, relativeCenter, right, up, halfWidth, halfHeight);
        renderRotatingSegments(buffer, matrix, relativeCenter, right, up,
                Math.max(halfWidth, halfHeight) + 0.24D, time);
        renderCenterMark(buffer, matrix, relativeCenter, right, up, time);

        event.getPoseStack().popPose();
        // Flushes only this render type's queued quads, after the pose is restored.
        buffers.endBatch(CloverRenderTypes.manaPressure());
    }

    private static void renderCornerBrackets(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            double halfWidth,
            double halfHeight
    ) {
        // Arm lengths are capped at 0.42 but shrink for small boxes, e.g. halfWidth 0.68 gives
        // 0.3264.
        double armX = Math.min(0.42D, halfWidth * 0.48D);
        double armY = Math.min(0.42D, halfHeight * 0.38D);
        double thickness = 0.035D;

        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 picks left or right and corner < 2 picks top or bottom: 0 top-left, 1
            // top-right, 2 bottom-left, 3 bottom-right.
            double signX = (corner & 1) == 0 ? -1.0D : 1.0D;
            double signY = corner < 2 ? 1.0D : -1.0D;
            double x = signX * halfWidth;
            double y = signY * halfHeight;
            // Subtracting the sign makes each arm point inward from its corner.
            addLine(buffer, matrix, center, right, up, x, y, x - signX * armX, y,
                    thickness, 0xFF, 0x18, 0x36, 0xF5);
            addLine(buffer, matrix, center, right, up, x, y, x, y - signY * armY,
                    thickness, 0xFF, 0x18, 0x36, 0xF5);
            Vec3 spark = point(center, right, up, x, y);
            addDiamond(buffer, matrix, spark, right, up, 0.055D, 0xFF, 0x96, 0xA5, 0xEB);
        }
    }

    private static void renderRotatingSegments(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            double radius,
            float time
    ) {
        // At 0.055 rad per tick the segments turn once roughly every 114 ticks.
        double rotation = time * 0.055D;
        for (int segment = 0; segment < 4; segment++) {
            // Segments are centred on the diagonals (45°, 135°, …) plus the shared rotation, each
            // spanning 0.48 rad drawn as a straight chord.
            double middle = rotation + segment * Math.PI * 0.5D + Math.PI * 0.25D;
            double start = middle - 0.24D;
            double end = middle + 0.24D;
            addLine(buffer, matrix, center, right, up,
                    Math.cos(start) * radius, Math.sin(start) * radius,
                    Math.cos(end) * radius, Math.sin(end) * radius,
                    0.024D, 0xAF, 0x00, 0x1A, 0xCD);
        }
    }

    private static void renderCenterMark(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            float time
    ) {
        // Radius oscillates between 0.075 and 0.099.
        double pulse = 0.075D + (Mth.sin(time * 0.35F) + 1.0D) * 0.012D;
        addDiamond(buffer, matrix, center, right, up, pulse, 0xFF, 0x41, 0x58, 0xDC);
        double gap = 0.13D;
        double length = 0.18D;
        // Four crosshair ticks run from 0.13 to 0.31 out along each axis, leaving the diamond area
        // clear.
        addLine(buffer, matrix, center, right, up, -gap - length, 0.0D, -gap, 0.0D,
                0.018D, 0xFF, 0x50, 0x64, 0xBE);
        addLine(buffer, matrix, center, right, up, gap, 0.0D, gap + length, 0.0D,
                0.018D, 0xFF, 0x50, 0x64, 0xBE);
        addLine(buffer, matrix, center, right, up, 0.0D, -gap - length, 0.0D, -gap,
                0.018D, 0xFF, 0x50, 0x64, 0xBE);
        addLine(buffer, matrix, center, right, up, 0.0D, gap, 0.0D, gap + length,
                0.018D, 0xFF, 0x50, 0x64, 0xBE);
    }

    private static void addDiamond(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            double radius,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        // The four tips lie radius away along up and right, and are joined with a fixed 0.018 line
        // width.
        Vec3 top = center.add(up.scale(radius));
        Vec3 rightPoint = center.add(right.scale(radius));
        Vec3 bottom = center.subtract(up.scale(radius));
        Vec3 left = center.subtract(right.scale(radius));
        addWorldLine(buffer, matrix, top, rightPoint, right, up, 0.018D, red, green, blue, alpha);
        addWorldLine(buffer, matrix, rightPoint, bottom, right, up, 0.018D, red, green, blue, alpha);
        addWorldLine(buffer, matrix, bottom, left, right, up, 0.018D, red, green, blue, alpha);
        addWorldLine(buffer, matrix, left, top, right, up, 0.018D, red, green, blue, alpha);
    }

    private static void addLine(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            double x0,
            double y0,
            double x1,
            double y1,
            double width,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        // Converts plane coordinates to camera-relative positions before drawing.
        addWorldLine(buffer, matrix, point(center, right, up, x0, y0),
                point(center, right, up, x1, y1), right, up, width, red, green, blue, alpha);
    }

    private static void addWorldLine(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            Vec3 right,
            Vec3 up,
            double width,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        Vec3 delta = end.subtract(start);
        // Measures the segment in plane coordinates, so the thickness is offset within the
        // billboard plane rather than in depth.
        double dx = delta.dot(right);
        double dy = delta.dot(up);
        double length = Math.sqrt(dx * dx + dy * dy);
        // Avoids dividing by zero for degenerate segments.
        if (length < 1.0E-6D) {
            return;
        }
        // Rotates the direction 90° in the plane, (dx, dy) to (-dy, dx), giving a total thickness
        // of twice width. For a horizontal segment (dx = 1, dy = 0) the offset is up × width.
        Vec3 perpendicular = right.scale(-dy / length).add(up.scale(dx / length)).scale(width);
        // Corners go around the quad in order (start+, end+, end−, start−) so the four vertices
        // form one non-crossing quad.
        addQuad(buffer, matrix, start.add(perpendicular), end.add(perpendicular),
                end.subtract(perpendicular), start.subtract(perpendicular), red, green, blue, alpha);
    }

    private static Vec3 point(Vec3 center, Vec3 right, Vec3 up, double x, double y) {
        // x runs along right and y along up, both in world units.
        return center.add(right.scale(x)).add(up.scale(y));
    }

    private static void addQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        addVertex(buffer, matrix, a, red, green, blue, alpha);
        addVertex(buffer, matrix, b, red, green, blue, alpha);
        addVertex(buffer, matrix, c, red, green, blue, alpha);
        addVertex(buffer, matrix, d, red, green, blue, alpha);
    }

    private static void addVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point, int red, int green, int blue, int alpha) {
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(red, green, blue, Mth.clamp(alpha, 0, 255));
    }
}
