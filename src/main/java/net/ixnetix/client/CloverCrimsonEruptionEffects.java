/*
 * Builds the mesh for a crimson eruption: a ground square whose tint tracks windup progress, then,
 * once the windup is over, nine wavy plumes that burst upward and fade. draw derives its timing
 * from the visual's age and the packet, and plume emits one closed tube of triangles. Both write
 * camera-relative positions into the shared mesh as pairs of triangles.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverAviorPayload;
import net.minecraft.world.phys.Vec3;

final class CloverCrimsonEruptionEffects {
    private CloverCrimsonEruptionEffects() {}

    static void draw(CloverAviorEffects.Mesh mesh, CloverAviorEffects.Visual visual, Vec3 camera, double now) {
        CloverAviorPayload packet = visual.packet();
        double age = visual.age(now);
        boolean charging = packet.windupTicks() > 0;
        // While charging, progress runs from 0 to 1 over the windup; after it, fade holds at 1
        // until age 14 and reaches 0 at age 24, so age 19 gives 0.5.
        double progress = charging ? Math.clamp(age / packet.windupTicks(), 0, 1) : 1;
        double fade = charging ? 1 : Math.clamp((24 - age) / 10, 0, 1);
        Vec3 center = packet.from().subtract(camera);
        double radius = 12 * packet.scale();

        Vec3 northWest = center.add(-radius, 0, -radius), northEast = center.add(radius, 0, -radius);
        Vec3 southEast = center.add(radius, 0, radius), southWest = center.add(-radius, 0, radius);
        // Red rises with progress while green and blue stay full, so the square starts cyan and
        // ends white; alpha follows fade.
        int color = ((int) (255 * progress) << 16) | 0xFFFF, alpha = (int) (255 * fade);
        // Two triangles cover the square.
        mesh.vertex(northWest, -193, -1, color, alpha);
        mesh.vertex(northEast, -191, -1, color, alpha);
        mesh.vertex(southEast, -191, 1, color, alpha);
        mesh.vertex(northWest, -193, -1, color, alpha);
        mesh.vertex(southEast, -191, 1, color, alpha);
        mesh.vertex(southWest, -193, 1, color, alpha);
        // During windup only the ground square is drawn.
        if (charging) return;

        // Burst eases from sin(0.1π) at age 0 to 1 by age 4, and height shrinks to 45 percent as
        // fade reaches 0.
        double burst = Math.sin(Math.min(1, (age + 1) / 5) * Math.PI * 0.5);
        double height = 15 * packet.scale() * burst * (0.45 + 0.55 * fade);
        // An outer plume and a narrower, taller inner plume share the centre; seven smaller plumes
        // ring them at 0.63 of the radius, their heights varying between 0.52 and 0.94 of full
        // with angle.
        plume(mesh, center, radius, height * 0.8, now, 0, alpha);
        plume(mesh, center, radius * 0.48, height, now, 1.9, alpha);
        for (int i = 0; i < 7; i++) {
            double angle = i * Math.PI * 2 / 7;
            Vec3 root = center.add(radius * 0.63 * Math.cos(angle), 0, radius * 0.63 * Math.sin(angle));
            plume(mesh, root, radius * 0.25, height * (0.73 + 0.21 * Math.cos(angle * 2)), now, angle, alpha);
        }
    }

    private static void plume(CloverAviorEffects.Mesh mesh, Vec3 center, double radius, double height, double now,
            double seed, int alpha) {
        // Looping up to i == sides repeats angle 2π, so the last segment closes back onto the
        // first.
        int sides = 48;
        Vec3 lastFoot = null, lastTip = null;
        for (int i = 0; i <= sides; i++) {
            double angle = i * 2 * Math.PI / sides;
            // Two sine terms in angle and time make the outline ripple; the tip ring is pulled in
            // to about 0.71 of the radius and its height moves with the same wave, so each plume
            // tapers and wobbles.
            double wave = 0.14 * Math.sin(angle * 5 + seed + now * 0.19)
                    + 0.09 * Math.sin(angle * 9 - now * 0.24);
            Vec3 radial = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 foot = center.add(radial.scale(radius * (0.97 + 0.14 * wave)));
            Vec3 tip = center.add(radial.scale(radius * (0.71 + wave))).add(0, height * (1 + wave), 0);
            // Each segment after the first emits two triangles joining the previous foot and tip
            // to the current ones; the first texture value steps by 1/sides around the ring,
            // offset by 512, and the second is 0 at the foot and 1 at the tip.
            if (i > 0) {
                float u = 512 + (i - 1f) / sides;
                float v = 512 + (float) i / sides;
                mesh.vertex(lastFoot, u, 0, 0xFFFFFF, alpha);
                mesh.vertex(foot, v, 0, 0xFFFFFF, alpha);
                mesh.vertex(tip, v, 1, 0xFFFFFF, alpha);
                mesh.vertex(lastFoot, u, 0, 0xFFFFFF, alpha);
                mesh.vertex(tip, v, 1, 0xFFFFFF, alpha);
                mesh.vertex(lastTip, u, 1, 0xFFFFFF, alpha);
            }
            lastFoot = foot;
            lastTip = tip;
        }
    }
}
