/*
 * Draws two client effects from a gate payload: kind 15 is a cross of boxes and rings that grows
 * over 12 ticks, and any other kind is a spiral of camera-facing sprites that spreads over 20
 * ticks. The spiral path also reports a garden state of kind 5 each time it renders, and remove
 * reports kind -2 for the same id. All geometry is written as quads through quad and vertex in
 * coordinates relative to the camera.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverFinralGatePayload;
import net.ixnetix.network.CloverGardenStatePayload;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class CloverBloodScaffoldVisual {
    private static final Map<UUID, List<Vec3>> FLOORS = new HashMap<>();
    static void clear() { FLOORS.clear(); }
    static void remove(UUID authorityId) {
        FLOORS.remove(authorityId);
        CloverDarkGardenClient.receive(new CloverGardenStatePayload(authorityId, -2, 0, 0, 0, 0, 0));
    }
    static void render(VertexConsumer vertices, Matrix4f pose, CloverFinralGatePayload payload, Vec3 camera, float age) {
        // The payload's yaw field serves as the cross's facing in degrees here and as the spiral's
        // radius below.
        if (payload.kind() == 15) { cross(vertices, pose, payload.position().subtract(camera), payload.yaw(), Math.min(1, (payload.age() + age) / 12)); return; }
        Minecraft client = Minecraft.getInstance();
        double radius = payload.yaw();
        double progress = Math.min(1.0, (payload.age() + age) / 20.0);
        double gathered = radius * progress;
        // The garden state is sent every render call, with the radius truncated to an int.
        CloverDarkGardenClient.receive(new CloverGardenStatePayload(payload.id(), 5,
                (int) radius, payload.position().x, payload.position().y, payload.position().z, payload.age()));
        double rise = (payload.age() + age) * 0.05;
        for (int i = 0; i < 24; i++) {
            // 2.39996 radians is the golden angle, which spreads the 24 sprites evenly around the
            // centre without lining up.
            double angle = i * 2.39996;
            // The square root gives even area density: sprite 0 sits at about 0.14 and sprite 23
            // at about 0.99 of 0.94 times the gathered radius.
            double ring = Math.sqrt((i + 0.5) / 24) * gathered * 0.94;
            // Heights rise with time and wrap every 1.8 blocks, with each sprite offset by 0.173
            // so they do not rise together.
            double bright = (i * 0.173 + rise * 0.35) % 1.8;
            Vec3 point = payload.position().add(Math.cos(angle) * ring, 0.3 + bright,
                    Math.sin(angle) * ring).subtract(camera);
            // Sizes cycle through 0.06, 0.095, 0.13 and 0.165 by index.
            double size = 0.06 + 0.035 * (i % 4);
            Camera cameraEntity = client.gameRenderer.getMainCamera();
            // Building the sprite from the camera's left and up vectors keeps every sprite facing
            // the viewer.
            Vec3 side = new Vec3(cameraEntity.getLeftVector()).scale(size);
            Vec3 up = new Vec3(cameraEntity.getUpVector()).scale(size);
            quad(vertices, pose, point.subtract(side).subtract(up), point.subtract(side).add(up),
                    point.add(side).add(up), point.add(side).subtract(up), 0.59F, 0.85F);
        }
    }

    private static void cross(VertexConsumer vertices, Matrix4f pose, Vec3 center, float direction, float progress) {
        double yaw = Math.toRadians(direction);
        Vec3 lateral = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        // lateral and vertical are both horizontal and perpendicular, so "vertical" is the depth
        // axis of the cross while height comes from the y offsets.
        Vec3 vertical = new Vec3(Math.sin(yaw), 0, -Math.cos(yaw));
        Vec3 side = center.add(vertical.scale(0.35));
        box(vertices, pose, side, lateral, vertical, -0.18, 0, -0.16, 0.18, 3.1 * progress, 0.16);
        // The crossbar spans 1.85 to 2.18 of progress in height, so it climbs with the post as the
        // cross grows.
        box(vertices, pose, side, lateral, vertical, -1.12, 1.85 * progress, -0.17, 1.12, 2.18 * progress, 0.17);
        ring(vertices, pose, center.add(0, 0.95 * progress, 0), lateral, vertical, 0.49, 0.36, 0.14);
        ring(vertices, pose, center.add(lateral.scale(-0.42)).add(0, 1.25 * progress, 0), lateral, vertical, 0.2, 0.25, 0.15);
        ring(vertices, pose, center.add(lateral.scale(0.42)).add(0, 1.25 * progress, 0), lateral, vertical, 0.2, 0.25, 0.15);
    }

    private static void ring(VertexConsumer vertices, Matrix4f pose, Vec3 center, Vec3 lateral, Vec3 vertical,
            double lateralRadius, double verticalRadius, double y) {
        for (int i = 0; i < 20; i++) {
            // Twenty steps of pi/10 close a full ellipse, each segment drawn as an upright band 2
            // * y tall.
            double a = i * Math.PI / 10;
            double b = (i + 1) * Math.PI / 10;
            Vec3 p = center.add(lateral.scale(Math.cos(a) * lateralRadius)).add(vertical.scale(Math.sin(a) * verticalRadius));
            Vec3 q = center.add(lateral.scale(Math.cos(b) * lateralRadius)).add(vertical.scale(Math.sin(b) * verticalRadius));
            quad(vertices, pose, p.add(0, -y, 0), p.add(0, y, 0), q.add(0, y, 0), q.add(0, -y, 0), 0.48F, 1);
        }
    }

    private static void box(VertexConsumer vertices, Matrix4f pose, Vec3 center, Vec3 lateral, Vec3 vertical,
            double x0, double y0, double z0, double x1, double y1, double z1) {
        Vec3[] corners = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bit 0 of the corner index picks the lateral bound, bit 1 the height bound and bit 2
            // the depth bound.
            corners[i] = center.add(lateral.scale((i & 1) == 0 ? x0 : x1))
                    .add(0, (i & 2) == 0 ? y0 : y1, 0).add(vertical.scale((i & 4) == 0 ? z0 : z1));
        }
        int[][] faces = {{0,2,3,1},{4,5,7,6},{0,4,6,2},{1,3,7,5},{2,6,7,3},{0,1,5,4}};
        for (int[] face : faces) quad(vertices, pose, corners[face[0]], corners[face[1]], corners[face[2]], corners[face[3]], 0.48F, 1);
    }

    private static void quad(VertexConsumer vertices, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            float red, float alpha) {
        vertex(vertices, pose, a, 0, 0, red, alpha); vertex(vertices, pose, b, 0, 1, red, alpha);
        vertex(vertices, pose, c, 1, 1, red, alpha); vertex(vertices, pose, d, 1, 0, red, alpha);
    }

    private static void vertex(VertexConsumer vertices, Matrix4f pose, Vec3 point, float u, float v,
            float red, float alpha) {
        // Only the red channel varies, so sprites are tinted 0.59 and the cross 0.48 with green
        // and blue at full.
        vertices.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                .setColor(red, 1, 1, alpha).setUv(u, v);
    }
}
