/*
 * Adds one frame of a burst ring to a shared mesh, with its size, height and opacity taken from
 * the packet's scale and windup and from the visual's age. Vertices are placed relative to the
 * camera, and each new rim point is joined to the one before it to form a quad.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverAviorPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Builds the flame ring around the packet origin as a strip of triangles between
 * a rippling floor edge and a rippling upper edge.
 */
final class CloverWildBurstingFlameEffects {
    private CloverWildBurstingFlameEffects() {
    }

    static void ring(CloverAviorEffects.Mesh rainbowStrip, CloverAviorEffects.Visual visual, Vec3 cameraPosition, double gameTime) {
        CloverAviorPayload packet = visual.packet();
        double age = visual.age(gameTime);
        boolean windup = packet.windupTicks() > 0;
        // With a windup, reveal rises from 0 to 1 over windupTicks and sets the alpha. Without
        // one, the ring is full size and fades out between age 7 and 12, since (12 - 7) / 5 = 1
        // and (12 - 12) / 5 = 0.
        double reveal = windup ? Math.clamp(age / packet.windupTicks(), 0.0, 1.0) : 1.0;
        double alpha = windup ? reveal : Math.clamp((12.0 - age) / 5.0, 0.0, 1.0);
        double scale = packet.scale();
        // The radius grows from a quarter to all of 1.8 * scale; for example, scale 1 and reveal
        // 0.5 give 1.8 * 0.625 = 1.125.
        double radius = 1.8 * scale * (0.25 + 0.75 * reveal);
        // Without a windup, the wall height peaks at age 6, where the sine is 1, at 1.63 * scale.
        double height = (windup ? 0.12 + 0.52 * reveal : 0.58 + 1.05 * Math.sin(Math.PI * age / 12.0)) * scale;
        Vec3 center = packet.from().subtract(cameraPosition);
        Vec3 bottom = null;
        Vec3 top = null;
        int segments = 80;
        // The loop visits 81 points so that the last one meets the first; index 0 only seeds the
        // previous floor and top points.
        for (int index = 0; index <= segments; index++) {
            double angle = index * Math.PI * 2.0 / segments;
            // Two angular frequencies plus gameTime make the rim ripple over time.
            double turbulence = Math.sin(angle * 9.0 + gameTime * 0.25) + 0.6 * Math.sin(angle * 17.0 - gameTime * 0.36);
            Vec3 direction = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            Vec3 floor = center.add(direction.scale(radius * (0.96 + 0.015 * turbulence)));
            Vec3 wall = center.add(direction.scale(radius * (1.10 + 0.03 * turbulence))).add(0.0, height * (1.0 + 0.22 * turbulence), 0.0);
            if (index > 0) {
                // u advances by 1 / segments per quad from a fixed base, and v is 0 on the floor
                // edge and 1 on the top edge.
                float u0 = 384.0f + (index - 1.0f) / segments;
                float u1 = 384.0f + index / (float) segments;
                int faint = (int) (245.0 * alpha);
                // Each segment is two triangles, (previous floor, floor, wall) and (previous
                // floor, wall, previous top), with alpha set to 245 times the computed opacity.
                rainbowStrip.vertex(bottom, u0, 0.0f, 0xFFFFFF, faint);
                rainbowStrip.vertex(floor, u1, 0.0f, 0xFFFFFF, faint);
                rainbowStrip.vertex(wall, u1, 1.0f, 0xFFFFFF, faint);
                rainbowStrip.vertex(bottom, u0, 0.0f, 0xFFFFFF, faint);
                rainbowStrip.vertex(wall, u1, 1.0f, 0xFFFFFF, faint);
                rainbowStrip.vertex(top, u0, 1.0f, 0xFFFFFF, faint);
            }
            bottom = floor;
            top = wall;
        }
    }
}
