/*
 * Runs the client side of a channeled barrier spell and draws its hexagonal prism. input() runs
 * per tick. A rising edge of active starts a charge, recording centre and start time and sending
 * action 4. Every third charging tick it shows size and mana and sends action 1. Ending sends
 * action 2 or 3 and clears charging. preview() draws the growing prism at the recorded centre.
 * draw() renders eight faces, sides 0–5 then bottom 6 and top 7, through Face, which maps each
 * face's 2D coordinates to 3D via point().
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverFortressCharge;
import net.ixnetix.network.CloverFortressShape;
import net.ixnetix.network.CloverKingdom;
import net.ixnetix.network.CloverSpellUsePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * The fortress channel ritual and its visualization: the charging preview
 * and the attack ripples/cracks drawn from the impact the server reports.
 */
public final class CloverFortressView {
    /**
     * Set only when a charge starts and cleared when it ends; preview() draws nothing while it is
     * false.
     */
    static boolean charging;
    private static Vec3 center;
    private static long start;
    /**
     * Reset to 1 at each charge start and handed to CloverFortressCharge.half as the output cap.
     */
    private static double outputCap = 1;

    /** Caps the charge's output while charging. */
    public static void confirmOutput(double cap) { if (charging && Double.isFinite(cap)) outputCap = cap; }

    static void input(net.minecraft.client.Minecraft mc, boolean channel, boolean active, boolean wasActive) {
        int barrier = CloverMagicData.findMagicType("barrier");
        if (charging && (!channel || mc.screen != null || !mc.player.isAlive() || !active)) {
            // Action 2 is sent only when the charge ended because active went false while still
            // channeling, with no screen open and the player alive; every other interruption sends
            // 3.
            int action = channel && mc.screen == null && mc.player.isAlive() ? 2 : 3;
            PacketDistributor.sendToServer(new CloverSpellUsePayload(action, barrier, 2, 0));
            charging = false;
        } else if (!charging && active && !wasActive && channel
            && CloverClientEvents.canUseSelectedSpell(mc, true)) {
            center = mc.player.position(); start = mc.level.getGameTime(); charging = true; outputCap = 1;
            PacketDistributor.sendToServer(new CloverSpellUsePayload(4, barrier, 2, 0));
        } else if (charging && mc.player.tickCount % 3 == 0) {
            // r is a half-size, so the message shows r * 2 blocks.
            int r = CloverFortressCharge.half(mc.level.getGameTime() - start, outputCap);
            mc.player.displayClientMessage(net.minecraft.network.chat.Component
                .literal("Fortress Enclosure  ·  " + r * 2 + " blocks  ·  " + CloverFortressCharge.mana(r)
                    + " mana"), true);
            PacketDistributor.sendToServer(new CloverSpellUsePayload(1, barrier, 2, 0));
        }
    }

    static void preview(RenderLevelStageEvent e, PoseStack pose, MultiBufferSource.BufferSource buffers, double time) {
        if (!charging || center == null) return;
        // Level-stage rendering is camera-relative, so the stored world centre is offset by the
        // camera position.
        net.minecraft.world.phys.Vec3 at = center.subtract(e.getCamera().getPosition());
        pose.pushPose(); pose.translate(at.x, at.y, at.z);
        // Age 16 makes rise reach 1, so the preview is full height and includes the top face. A
        // null wall gives outlines only.
        draw(pose, buffers, CloverFortressCharge.half((long) time - start, outputCap), 16, null, time);
        pose.popPose();
    }

    /**
     * For sides, u in [-half/2, half/2] maps to 0..1 between two corners; with half 4, u = -2
     * gives the first corner and u = 2 the next. Caps sit at y = ±half with v clamped to the
     * hexagon, for example half 4, u 3 gives |v| ≤ 1.73.
     */
    private static net.minecraft.world.phys.Vec3 point(
        int face, double u, double v, double half
    ) {
        if (face < 6) {
            var a = CloverFortressShape.corner(face, half, v);
            var b = CloverFortressShape.corner(face + 1, half, v);
            return a.lerp(b, u / half + .5);
        }
        u = Math.clamp(u, -half, half);
        v = Math.clamp(v, -Math.sqrt(3) * Math.min(half * .5, half - Math.abs(u)),
            Math.sqrt(3) * Math.min(half * .5, half - Math.abs(u)));
        return new net.minecraft.world.phys.Vec3(u, face == 6 ? -half : half, v);
    }

    private record Face(com.mojang.blaze3d.vertex.VertexConsumer out, Matrix4f matrix, int id, double r) {
        void vertex(double u, double v, int color, int alpha) {
            boolean side = id < 6;
            // Side faces clamp u to half the radius, matching a hexagon edge as long as the
            // radius.
            var p = point(id, Math.clamp(u, side ? -r * .5 : -r, side ? r * .5 : r), Math.clamp(v, -r, r), r);
            out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                .setColor(color >> 16, color >> 8 & 255, color & 255, alpha);
        }

        void quad(double u0, double v0, double u1, double v1, int color, int alpha) {
            vertex(u0, v0, color, alpha); vertex(u1, v0, color, alpha);
            vertex(u1, v1, color, alpha); vertex(u0, v1, color, alpha);
        }

        /**
         * Builds a quad 2 × width wide by offsetting both ends along the segment's perpendicular.
         * Length is floored at .001 so zero-length segments do not divide by zero.
         */
        void line(double x0, double y0, double x1, double y1, double width, int color, int alpha) {
            double length = Math.max(.001, Math.hypot(x1 - x0, y1 - y0));
            double px = -(y1 - y0) * width / length; double py = (x1 - x0) * width / length;
            vertex(x0 + px, y0 + py, color, alpha); vertex(x1 + px, y1 + py, color, alpha);
            vertex(x1 - px, y1 - py, color, alpha); vertex(x0 - px, y0 - py, color, alpha);
        }
    }

    /** The wall, its live ripples, and only the cracks that have opened. */
    static void draw(PoseStack pose, MultiBufferSource.BufferSource buffers, double r,
        double age, CloverKingdom.Wall wall, double time
    ) {
        RenderType type = RenderType.debugQuads();
        var out = buffers.getBuffer(type);
        // Age 8 gives rise 0.5, so top = -r + r = 0, half height.
        double rise = Math.clamp(age / 16, 0, 1);
        for (int i = 0; i < 8; i++) {
            boolean side = i < 6;
            // Faces the wall reports broken are skipped, and the top waits until fully risen.
            if (wall != null && !wall.intact(i) || i == 7 && rise < 1) continue;
            var f = new Face(out, pose.last().pose(), i, r);
            double top = -r + 2 * r * rise, thickness = .065 + r * .003;
            if (side && wall != null) f.quad(-r * .5, -r, r * .5, top, 0x17BFD8, 20);
            // Top and bottom hexagons: a filled fan for a real wall, then the outlined edges.
            for (int edge = 0; !side && edge < 6; edge++) {
                var from = CloverFortressShape.corner(edge, r, 0);
                var to = CloverFortressShape.corner(edge + 1, r, 0);
                if (wall != null) { f.vertex(0, 0, 0x17BFD8, 25); f.vertex(from.x, from.z, 0x17BFD8, 25);
                    f.vertex(to.x, to.z, 0x17BFD8, 25); f.vertex(0, 0, 0x17BFD8, 25); }
                f.line(from.x, from.z, to.x, to.z, thickness * 3, 0x72FFF4, 44);
                f.line(from.x, from.z, to.x, to.z, thickness, 0x72FFF4, 210);
            }
            // The first pass is a wide, faint halo at alpha 44 and the second a thin bright edge
            // at alpha 210, framing bottom, top, left and right.
            for (int pass = 0; side && pass < 2; pass++) {
                double width = pass == 0 ? thickness * 3 : thickness;
                int alpha = pass == 0 ? 44 : 210;
                f.quad(-r * .5, -r, r * .5, -r + width, 0x72FFF4, alpha);
                f.quad(-r * .5, top - width, r * .5, top, 0x72FFF4, alpha);
                f.quad(-r * .5, -r, -r * .5 + width, top, 0x72FFF4, alpha);
                f.quad(r * .5 - width, -r, r * .5, top, 0x72FFF4, alpha);
            }
            if (wall == null) continue;
            var hit = wall.info.impactPoint().subtract(wall.info.base());
            Vec3 a = CloverFortressShape.corner(i, r, 0), b = CloverFortressShape.corner(i + 1, r, 0);
            var tangent = b.subtract(a).normalize(); var center = a.lerp(b, .5);
            // On sides, x runs along the edge from its midpoint, y is height, and depth is
            // distance from the face plane along the outward midpoint direction. On caps, x and z
            // are used, and depth is measured from the cap plane.
            double x = side ? hit.subtract(center).dot(tangent) : hit.x;
            double y = side ? hit.y : hit.z;
            double depth = side ? hit.subtract(center).dot(center.normalize())
                : hit.y - (i == 6 ? -r : r);
            double impactAge = time - wall.info.impact();
            // Ripples show only for hits within .3 of this face's plane in the first 16 ticks. At
            // age 10, radius is 5.0 and alpha is 78.
            if (Math.abs(depth) < .3 && impactAge >= 0 && impactAge < 16) {
                double radius = .4 + impactAge * .46;
                for (int n = 0; n < 32; n++) {
                    double a0 = n * Math.PI / 16, a1 = a0 + Math.PI / 16;
                    f.line(x + radius * Math.cos(a0), y + radius * Math.sin(a0),
                        x + radius * Math.cos(a1), y + radius * Math.sin(a1),
                        .065, 0xBAFFFF, (int) (210 * (1 - impactAge / 16)));
                }
            }
            int health = wall.health(i);
            // Health 15 or more shows no cracks. Health 10 gives 3 branches and health 0 gives 8.
            if (health >= 15) continue;
            // A fixed seed per face keeps the cracks identical every frame.
            var crack = new Random(104729L + i);
            for (int branch = 0; branch < (16 - health) / 2; branch++) {
                // Cracks radiate from the hit when it lies on this face, otherwise from random
                // points.
                boolean impact = Math.abs(depth) < .3;
                double sx = impact ? x : (crack.nextDouble() - .5) * r * (side ? .85 : 1.7);
                double sy = impact ? y : (crack.nextDouble() - .5) * r * 1.7;
                double angle = (branch + .25) * 2.4 + i;
                for (int step = 0; step < 4; step++) {
                    // Each step deviates up to ±0.45 rad from the branch's fixed angle, not
                    // cumulatively, with length r × 0.028 to 0.071.
                    double turn = angle + (crack.nextDouble() - .5) * .9;
                    double length = r * (.028 + crack.nextDouble() * .043);
                    double nx = sx + Math.cos(turn) * length, ny = sy + Math.sin(turn) * length;
                    f.line(sx, sy, nx, ny, .04, 0xB9FFF8, 138);
                    sx = nx; sy = ny;
                }
            }
        }
        // Flushes the debug-quad batch so everything is drawn before the caller continues.
        buffers.endBatch(type);
    }

}
