/*
 * Draws the procedural geometry and dust particles for a caster's awakening effect, driven by a
 * tick count that starts at 0. render picks one of two scenes: a cocoon of sphere cells, spiral
 * rails and lightning, or a set of wind funnels with an orbiting star and rising motes. Both
 * scenes finish with a ground ring that starts at tick 96. Every shape is built from the helper
 * ribbon and vertex calls, and colors pass through shade, which maps a tint onto each color.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class CloverAwakeningGeometry {
    /**
     * The seed feeds only the cocoon's lightning, and the tint only the wind scene.
     */
    static void render(
            VertexConsumer builder, Matrix4f pose, Vec3 center,
            float ticks, float yaw, boolean wind, int tint, int seed
    ) {
        if (wind) windSphere(builder, pose, center, ticks, yaw, tint);
        else cocoon(builder, pose, center, ticks, yaw, seed);
    }

    private static void cocoon(
            VertexConsumer builder, Matrix4f pose, Vec3 base,
            float ticks, float yaw, int seed
    ) {
        // The cocoon is centered 1.1 blocks above the base, while its closing ring stays at the
        // base.
        Vec3 center = base.add(0.0D, 1.1D, 0.0D);
        // The inputs to smooth pass from 0 to 1 over these tick windows: formation over ticks
        // 0–20, dissolution over 92–116 and the fade term over 112–134.
        float formation = CloverBlackFormAwakeningEffects.smooth(ticks / 20.0F);
        float dissolution = CloverBlackFormAwakeningEffects.smooth((ticks - 92.0F) / 24.0F);
        float fade = 1.0F - CloverBlackFormAwakeningEffects.smooth((ticks - 112.0F) / 22.0F);
        // The radius wobbles by ±0.045 around 1.65 and is scaled by formation, so the shell grows
        // from the center.
        double radius = (1.65D + Math.sin(ticks * 0.8D) * 0.045D) * formation;

        if (ticks < 134.0F) {
            // With a step of PI/24, the 48 values of u cover a full turn (2·PI) and the 24 values
            // of v run from pole to pole (PI).
            int latitudes = 48, longitudes = 24;
            // one grid step on the sphere (PI / 24)
            double step = 0.1308996938995747D;
            for (int i = 0; i < latitudes; i++) {
                for (int j = 0; j < longitudes; j++) {
                    double u0 = Math.PI * i / 24.0D;
                    double v0 = Math.PI * j / 24.0D;
                    // Each cell gets its own crack amount, between 0.2 and 1.0 times dissolution,
                    // so cells drift apart at different rates.
                    double crack = dissolution * (.6D + .4D * Math.sin(i * 1.7D + j * .7D));
                    // The cutoff dissolution·1.7 − 0.85 rises from −0.85 to 0.85, so more cells
                    // drop out as the shell dissolves; at dissolution 0.5 the cutoff is 0, and
                    // every cell whose sine is negative is skipped.
                    if (dissolution > .05D && Math.sin(i * 2.3D + j * .9D) < dissolution * 1.7D - .85D) continue;
                    // Each cell is pushed out along its own direction by crack·2.2 and lifted by
                    // up to 0.5 blocks.
                    Vec3 offset = sphere(u0, v0, crack * 2.2D).add(0.0D, dissolution * 0.5D, 0.0D);
                    Vec3 c = center.add(offset);
                    double r = radius * (1.0D + dissolution * 0.25D);
                    // shade ranges from 3, when the sine is −1, to 11, when it is +1, and the
                    // ticks term makes the bands drift.
                    int shade = 3 + (int)(4.0D * (1.0D + Math.sin(u0 * 3.0D + v0 * 4.0D + ticks * .06D)));
                    // The four corners advance by one step in u, then in v, so each cell is a
                    // single quad, and its alpha follows fade.
                    CloverBlackFormAwakeningEffects.vertex(builder, pose, c.add(sphere(u0, v0, r)), shade, 1, shade + 2, (int)(255F * fade));
                    CloverBlackFormAwakeningEffects.vertex(builder, pose, c.add(sphere(u0 + step, v0, r)), shade, 1, shade + 2, (int)(255F * fade));
                    CloverBlackFormAwakeningEffects.vertex(builder, pose, c.add(sphere(u0 + step, v0 + step, r)), shade, 1, shade + 2, (int)(255F * fade));
                    CloverBlackFormAwakeningEffects.vertex(builder, pose, c.add(sphere(u0, v0 + step, r)), shade, 1, shade + 2, (int)(255F * fade));
                }
            }
        }

        // The input to the rise crosses 0–1 over ticks 12–47 and the input to the falloff over
        // ticks 122–152; their product scales the width and alpha of the rails and the lightning.
        float filament = CloverBlackFormAwakeningEffects.smooth((ticks - 12.0F) / 35.0F)
                * (1.0F - CloverBlackFormAwakeningEffects.smooth((ticks - 122.0F) / 30.0F));
        for (int rail = 0; rail < 7; rail++) {
            Vec3 previous = null;
            for (int k = 0; k < 36; k++) {
                // Each of the 7 rails starts 0.9 rad further around, turns with ticks and climbs
                // in u as it runs down in v, from 0.30 to 2.925, which makes a spiral.
                double u = rail * .90D + ticks * .045D + k * .09D;
                double v = .30D + k * .075D;
                Vec3 p = center.add(sphere(u, v, radius + .06D + dissolution * 1.6D));
                // The first point only sets previous, so each rail draws 35 ribbons.
                if (previous != null) CloverBlackFormAwakeningEffects.ribbon(builder, pose, previous, p, .045F * filament, 8, 0, 13, (int)(230F * filament));
                previous = p;
            }
        }

        if (ticks > 45.0F && ticks < 128.0F) {
            // ticks/3 is truncated, so the bolts keep their layout for three ticks and then jump;
            // for example, ticks 45–47.99 all give seed + 15·73.
            Random lightning = new Random(seed + ((long)(ticks / 3.0F)) * 73L);
            for (int bolt = 0; bolt < 8; bolt++) {
                double u = lightning.nextDouble() * Math.PI * 2.0D;
                // Bolts start between v 0.3 and 2.7, and each of the 8 segments moves 0.07 further
                // down.
                double v = .3D + lightning.nextDouble() * 2.4D;
                Vec3 previous = center.add(sphere(u, v, radius + .08D));
                for (int segment = 1; segment < 9; segment++) {
                    // The drift in u runs from −0.0875 to +0.1625, so bolts tend to bend in the
                    // positive direction.
                    u += (lightning.nextDouble() - .35D) * .25D;
                    v += .07D;
                    Vec3 p = center.add(sphere(u, v, radius + .10D + dissolution));
                    // A wide, dim ribbon and a thin, bright ribbon are laid over the same segment
                    // to give a glow around a core.
                    CloverBlackFormAwakeningEffects.ribbon(builder, pose, previous, p, .032F * filament, 90, 0, 18, 180);
                    CloverBlackFormAwakeningEffects.ribbon(builder, pose, previous, p, .009F * filament, 235, 25, 48, 230);
                    previous = p;
                }
            }
        }

        // ring receives the time since tick 96 and draws nothing once that passes 35.
        if (ticks >= 96.0F) ring(builder, pose, base, ticks - 96.0F, 0x23010C);
    }

    private static void windSphere(
            VertexConsumer builder, Matrix4f pose, Vec3 base,
            float ticks, float yaw, int tint
    ) {
        // The input to build crosses 0–1 over ticks 0–40; the input to particles crosses it over
        // ticks 94–116 and widens and lifts the funnels.
        float build = CloverBlackFormAwakeningEffects.smooth(ticks / 40.0F), particles = CloverBlackFormAwakeningEffects.smooth((ticks - 94.0F) / 22.0F);
        float fade = 1.0F - CloverBlackFormAwakeningEffects.smooth((ticks - 120.0F) / 38.0F);
        // Six funnels start PI/3 apart and together cover a full turn.
        for (int funnel = 0; funnel < 6; funnel++) {
            Vec3 previous = null;
            for (int segment = 0; segment <= 64; segment++) {
                double n = segment / 64.0D;
                double angle = Math.PI * funnel / 3.0D + ticks * .09D + n * 5.8D;
                // Once build is 1, before tick 45 and at n = 0.5, the spread is 1.9; by tick 85 it
                // narrows to 1.1, and the particles term can add up to 2.8. The sine factor makes
                // the middle bulge to 1.0 against 0.75 at the ends.
                double spread = (1.9D - .8D * CloverBlackFormAwakeningEffects.smooth((ticks - 45.0F) / 40.0F) + particles * 2.8D)
                        * build * (.75D + .25D * Math.sin(n * Math.PI));
                Vec3 current = base.add(Math.cos(angle) * spread, .10D + n * (3.8D + particles * 1.5D), Math.sin(angle) * spread);
                // sin(n·PI) is 0 at both ends, so every funnel tapers to nothing at its bottom and
                // top.
                float size = (float)Math.sin(n * Math.PI) * fade * build;
                if (previous != null) {
                    lightRibbon(builder, pose, previous, current, .14F * size, shade(tint, 0x21EB8C), (int)(80F * size));
                    lightRibbon(builder, pose, previous, current, .025F * size, shade(tint, 0xB5FFCF), (int)(230F * size));
                }
                previous = current;
            }
        }

        // Before tick 78, a star core circles the base, and as merge rises it pulls in from radius
        // 1.5 to 0.3 and drops from 2.15 to 1.35 high.
        if (ticks < 78.0F) {
            float merge = CloverBlackFormAwakeningEffects.smooth((ticks - 32.0F) / 44.0F);
            double orbit = ticks * .055D;
            Vec3 core = base.add(Math.cos(orbit) * (1.5D - merge * 1.2D), 2.15D - .8D * merge, Math.sin(orbit) * (1.5D - merge * 1.2D));
            star(builder, pose, core, .12F, 255, tint);
            for (int ray = 0; ray < 4; ray++) {
                double a = ray * Math.PI / 2.0D + ticks * .20D;
                // Even rays tilt up by 0.16 and odd rays down by 0.14, and all four spin at 0.20
                // rad per tick.
                Vec3 p = core.add(Math.cos(a) * .28D, ray % 2 == 0 ? .16D : -.14D, Math.sin(a) * .28D);
                lightRibbon(builder, pose, core, p, .065F, shade(tint, 0xA5FFC1), 180);
            }
        }

        for (int mote = 0; mote < 65; mote++) {
            // Each of the 65 motes has a phase in [0, 1) offset by 0.618, so they rise at
            // staggered times and wrap back to the bottom.
            double t = (ticks * .012D + mote * .618D) % 1.0D;
            // As t grows, the radius shrinks from 4.15 to 0.35 and the height rises from 0.10 to
            // 2.9, so each mote spirals in and upward.
            double angle = mote * 2.399D + ticks * .012D, radius = (1.0D - t) * 3.8D + .35D;
            Vec3 p = base.add(Math.cos(angle) * radius, t * 2.8D + .10D, Math.sin(angle) * radius);
            star(builder, pose, p, (float)(.018D + .025D * Math.sin(t * Math.PI)), (int)(fade * 210F), tint);
        }
        if (ticks >= 96.0F) ring(builder, pose, base, ticks - 96.0F, shade(tint, 0x77FFB5));
    }

    private static void star(VertexConsumer b, Matrix4f m, Vec3 c, float s, int a, int tint) {
        // A star is a vertical and a horizontal ribbon, each 2s long and 0.3s wide, crossed at c.
        lightRibbon(b, m, c.add(0, -s, 0), c.add(0, s, 0), s * .30F, shade(tint, 0xBEFFDA), a);
        lightRibbon(b, m, c.add(-s, 0, 0), c.add(s, 0, 0), s * .30F, shade(tint, 0xBEFFDA), a);
    }

    private static void ring(VertexConsumer b, Matrix4f m, Vec3 c, float t, int color) {
        if (t > 35.0F) return;
        // At t = 0 the ring has radius 0.5 and full alpha; at t = 35 it reaches 6.8 with alpha 0,
        // so it fades as it expands.
        float radius = .50F + t * .18F, alpha = (1.0F - t / 35.0F);
        for (int i = 0; i < 96; i++) {
            // 96 segments of PI/48 close the full circle, 0.12 above the ground.
            double a = Math.PI * i / 48.0D, s = Math.PI * (i + 1) / 48.0D;
            CloverBlackFormAwakeningEffects.ribbon(b, m, c.add(Math.cos(a) * radius, .12D, Math.sin(a) * radius), c.add(Math.cos(s) * radius, .12D, Math.sin(s) * radius), .08F * alpha, (color >> 16) & 255, (color >> 8) & 255, color & 255, (int)(210F * alpha));
        }
    }

    private static Vec3 sphere(double u, double v, double r) {
        // u is the angle around the vertical axis and v the angle down from +y, so v = 0 gives the
        // top point (0, r, 0).
        return new Vec3(Math.cos(u) * Math.sin(v) * r, Math.cos(v) * r, Math.sin(u) * Math.sin(v) * r);
    }

    private static void lightRibbon(VertexConsumer builder, Matrix4f m, Vec3 a, Vec3 b, float t, int rgb, int alpha) {
        CloverBlackFormAwakeningEffects.ribbon(builder, m, a, b, t, (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha);
    }

    static int shade(int base, int dark) {
        // A base matching this one color returns dark unchanged, which keeps the default palette.
        if ((base & 16777215) == 0x83EDAC) return dark;
        // The red channel of dark sets the blend amount; for example, 0x21EB8C gives t = 33/255 ≈
        // 0.13, which moves base 13% of the way toward -1, where every channel is 255.
        float t = ((dark >> 16) & 255) / 255.0F;
        return FastColor.ARGB32.lerp(t, base, -1) & 16777215;
    }

    static void particles(LivingEntity caster, float t, boolean wind, int accent) {
        // No particles spawn outside ticks 0–145.
        if (t < 0 || t > 145) return;
        var r = caster.getRandom();
        // During ticks 94–102 the spawn count rises from 3 to 16 per call as a burst.
        int count = t >= 94 && t <= 102 ? 16 : 3;
        int rgb = shade(accent, 0x40FF8C);

        // The wind version takes its color from the accent through shade and uses a smaller size;
        // the other version uses fixed dark components.
        var c = new DustParticleOptions(new Vector3f(wind ? ((rgb >> 16) & 255) / 255F : .04F, wind ? ((rgb >> 8) & 255) / 255F : .005F, wind ? (rgb & 255) / 255F : .03F), wind ? .65F : 1.10F);
        for (int i = 0; i < count; i++) {
            // Before tick 94, particles start on a circle of radius 2.2 and drift inward at 0.025;
            // after that they start at 0.6 and fly outward at 0.22.
            double a = r.nextDouble() * Math.PI * 2, d = t < 94 ? 2.2 : .6;
            double x = Math.cos(a) * d, z = Math.sin(a) * d, y = r.nextDouble() * 2.8;
            double sp = t < 94 ? -.025 : .22;
            caster.level().addParticle(c, caster.getX() + x, caster.getY() + y, caster.getZ() + z, Math.cos(a) * sp, .025, Math.sin(a) * sp);
        }
    }
}
