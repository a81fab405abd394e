/*
 * Builds a crystal-covered titan out of static triangle meshes and poses them for drawing. Each
 * mesh is baked once, when the class loads, by a Builder that stacks octagonal masses and scatters
 * hexagonal crystal prisms over them, flat-shading every face from a fixed light direction. render
 * draws the body at the caller's pose, then places each leg at a hip and each arm at a shoulder
 * inside its own push/pop pair, swinging them from the walk inputs, so the pose stack comes back
 * as it went in. renderFist draws the separate fist mesh with no pose change.
 */
package net.ixnetix.client.mineral;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class HeavyArmoredTitanMesh {

    /**
     * Baked once at class load and shared by every call; the builders use fixed numbers and seeded
     * randoms, so each load yields the same geometry.
     */
    private static final Mesh BODY = body(), FIST = fist();

    /**
     * Index 0 holds side -1 and index 1 holds side 1, which matches how render maps its loop
     * counter to a side.
     */
    private static final Mesh[] ARMS = {arm(-1), arm(1)}, LEGS = {leg(-1), leg(1)};



    /**
     * Expects pose at the model origin. Limb offsets and rotations are applied only inside
     * push/pop pairs, so the body and each limb start from the same base pose.
     */
    public static void render(MultiBufferSource buffers, PoseStack pose, float walk, float walkAmount, float celling) {

        BODY.draw(buffers, pose.last().pose());



        for (int i = 0; i < 2; i++) {

            int side = i == 0 ? -1 : 1;



            pose.pushPose();

            pose.translate(0.64 * side, 2.2, 0);

            // The left leg gets a half-turn phase shift, so the legs swing in opposite directions;
            // with walkAmount 0 the angle is 0, and at 1 it peaks at 0.42 radians.
            float cycle = (float) Math.cos(walk * 0.6662f + (side < 0 ? Math.PI : 0)) * 0.42f * walkAmount;

            pose.mulPose(Axis.XP.rotation(cycle));

            LEGS[i].draw(buffers, pose.last().pose());

            pose.popPose();



            pose.pushPose();

            pose.translate(1.62 * side, 4.02, 0);

            // Here the right side takes the phase shift, so each arm swings against the leg on its
            // own side, peaking at 0.30 radians times walkAmount.
            float idleSwing = (float) Math.cos(walk * 0.6662f + (side > 0 ? Math.PI : 0)) * 0.30f * walkAmount;

            // Only the left arm swings with celling: sin(sqrt(celling)·π) is 0 at 0, reaches 1 at
            // 0.25 and returns to about 0 at 1, so the blow rises fast and eases back; it is
            // scaled by 1.30 radians below.
            float attackSwing = side < 0 ? (float) Math.sin(Math.sqrt(celling) * Math.PI) : 0f;

            pose.mulPose(Axis.XP.rotation(idleSwing + attackSwing * 1.30f));

            // The outward 13 degree roll comes after the X swing, so it tilts the already swung
            // arm about its own Z axis.
            pose.mulPose(Axis.ZP.rotationDegrees(13 * side));

            ARMS[i].draw(buffers, pose.last().pose());

            pose.popPose();

        }

    }



    /**
     * Uses the caller's current pose as is, so the caller alone positions the fist.
     */
    public static void renderFist(MultiBufferSource buffers, PoseStack pose) {

        FIST.draw(buffers, pose.last().pose());

    }



    private static Mesh body() {

        Builder b = new Builder();

        // A waist below 1 narrows only the two lower rings, so the torso flares toward the
        // shoulders.
        b.taperedMass(0, 3.28f, 0, 1.34f, 1.07f, 0.69f, 0.72f);

        b.mass(0, 2.29f, 0, 0.74f, 0.44f, 0.43f);

        // Thirteen back spikes with x from -1.23 to 1.23; bases take 0.65 of x and tips 1.28, so
        // they fan outward, and their z runs toward the back.
        for (int i = 0; i < 13; i++) {

            float x = (i - 6) * 0.205f;

            float height = 5.75f + (float) Math.sin(i * 2.37) * 0.35f;

            b.prism(x * 0.65f, 3.98f, -0.40f, x * 1.28f, height, -0.63f - (i % 3) * 0.15f,
                0.22f + (i % 3) * 0.035f, i);

        }

        // Both sides reuse the same seeds, so the one-in-seven darkened faces fall at mirrored
        // places.
        for (int side : new int[] {-1, 1}) {

            for (int i = 0; i < 7; i++) {

                float x = 0.42f + i * 0.19f;

                b.prism(side * x * 0.85f, 3.50f + (i % 2) * 0.12f, 0.12f, side * (x + 0.42f),
                    5.26f - i * 0.11f, 0.02f - (i % 3) * 0.18f, 0.23f + (i % 2) * 0.06f, 20 + i);

            }

            for (int row = 0; row < 3; row++) {

                for (int i = 0; i < 4; i++) {

                    float x = 0.20f + i * 0.24f;

                    b.prism(side * x, 2.87f + row * 0.35f, 0.57f, side * (x + 0.43f),
                        3.58f + row * 0.43f, 0.77f, 0.16f + (i % 2) * 0.055f, 40 + row * 4 + i);

                }

            }

            for (int i = 0; i < 6; i++) {

                float x = 0.25f + i * 0.145f;

                b.prism(side * x, 2.05f, 0.32f, side * (x + 0.30f), 2.68f + (i % 3) * 0.12f,
                    0.62f, 0.19f, 64 + i);

            }

        }

        // Crust spikes come from a seeded Random, so their lengths and widths repeat each time the
        // class loads.
        b.crust(0, 3.05f, 0, 1.21f, 0.80f, 0.65f, 48, 103, 0.22f, 0.52f);

        b.crust(0, 2.26f, 0, 0.78f, 0.26f, 0.51f, 22, 111, 0.16f, 0.42f);

        return b.bake();

    }



    /**
     * The origin is the shoulder pivot that render translates to, and the arm hangs down negative
     * y; side mirrors only the x offsets it multiplies.
     */
    private static Mesh arm(int side) {

        Builder b = new Builder();

        b.mass(0, -0.12f, 0, 0.57f, 0.51f, 0.55f);

        b.mass(0, -0.71f, 0, 0.40f, 0.53f, 0.40f);

        b.mass(side * 0.08f, -1.35f, 0.04f, 0.64f, 0.66f, 0.59f);

        b.mass(side * 0.12f, -1.98f, 0.12f, 0.60f, 0.36f, 0.56f);

        for (int i = 0; i < 5; i++) {

            b.prism(side * (0.05f + i * 0.10f), -0.18f, -0.15f, side *
                (0.40f + i * 0.22f), 0.75f + (i % 2) * 0.26f, -0.23f, 0.23f + (i % 2) * 0.055f, 80 + i);

            b.prism(side * 0.24f, -1.70f + i * 0.18f, -0.05f, side * (0.90f + (i % 2) *
                0.16f), -0.92f + i * 0.20f, -0.19f, 0.25f, 90 + i);

        }

        // Seeds of 120 plus side differ for each arm, so the two crusts are not mirror copies.
        b.crust(0, -0.16f, 0, 0.48f, 0.37f, 0.46f, 34, 120 + side, 0.23f, 0.70f);

        b.crust(side * 0.08f, -1.31f, 0.04f, 0.55f, 0.50f, 0.49f, 52, 150 + side, 0.18f, 0.58f);

        b.crust(side * 0.12f, -1.98f, 0.12f, 0.50f, 0.24f, 0.46f, 24, 170 + side, 0.13f, 0.36f);

        // These four front spikes use x values that side does not flip, so both arms place them
        // the same way.
        for (int i = 0; i < 4; i++) {

            b.prism(-0.39f + i * 0.25f, -2.18f, 0.43f, -0.39f + i * 0.25f, -1.83f, 0.68f,
                0.14f, 210 + i);

        }

        // Placed at -side, which puts this block on the arm's side facing the body's midline.
        b.mass(-side * 0.47f, -1.97f, 0.41f, 0.17f, 0.26f, 0.22f);

        return b.bake();

    }



    /**
     * The origin is the hip pivot; the leg extends down negative y, and the toe spikes reach
     * toward positive z.
     */
    private static Mesh leg(int side) {

        Builder b = new Builder();

        b.mass(0, -0.47f, 0, 0.37f, 0.61f, 0.35f);

        b.mass(0, -1.29f, 0, 0.35f, 0.61f, 0.34f);

        b.mass(0, -1.98f, 0.20f, 0.51f, 0.23f, 0.64f);

        b.prism(0, -1.58f, 0.27f, side * 0.12f, -0.56f, 0.56f, 0.31f, 12);

        b.crust(0, -0.40f, 0, 0.40f, 0.40f, 0.37f, 25, 220 + side, 0.17f, 0.45f);

        b.crust(0, -1.29f, 0, 0.38f, 0.43f, 0.35f, 30, 230 + side, 0.18f, 0.55f);

        for (int i = 0; i < 4; i++) {

            b.prism(-0.34f + i * 0.22f, -2.05f, 0.42f, -0.34f + i * 0.22f, -1.87f, 0.90f,

                    0.15f, 40 + i);

        }

        return b.bake();

    }



    /**
     * Small standalone mesh centred on its own origin, with four spikes pointing toward negative
     * z.
     */
    private static Mesh fist() {

        Builder b = new Builder();

        b.mass(0, 0, 0, 0.28f, 0.24f, 0.37f);

        b.crust(0, 0, 0, 0.23f, 0.17f, 0.30f, 22, 750, 0.09f, 0.22f);

        for (int i = 0; i < 4; i++) {

            b.prism(-0.19f + i * 0.13f, 0.09f, -0.22f, -0.19f + i * 0.13f, 0.13f, -0.45f,

                    0.085f, 50 + i);

        }

        return b.bake();

    }



    private record Vertex(float x, float y, float z, int color) {}



    /**
     * Every three consecutive vertices form one triangle, as SURFACE draws in triangle mode; the
     * Builder only ever adds whole triangles.
     */
    private record Mesh(Vertex[] vertices) {

        void draw(MultiBufferSource buffers, Matrix4f matrix) {

            VertexConsumer out = buffers.getBuffer(MineralPolygon.SURFACE);

            for (Vertex v : vertices) out.addVertex(matrix, v.x, v.y, v.z).setColor(v.color);

        }

    }



    private static final class Builder {

        final List<Vertex> vertices = new ArrayList<>();



        Mesh bake() {

            return new Mesh(vertices.toArray(Vertex[]::new));

        }



        void triangle(Vector3f a, Vector3f b, Vector3f c, int color) {

            for (Vector3f p : new Vector3f[] {a, b, c}) vertices.add(new Vertex(p.x, p.y, p.z, color));

        }



        /**
         * Splits the quad along the diagonal a to c, so a, b, c and d must go around the quad in
         * order.
         */
        void face(Vector3f a, Vector3f b, Vector3f c, Vector3f d, int color) {

            triangle(a, b, c, color);

            triangle(a, c, d, color);

        }



        /**
         * Light is the clamped dot product with a fixed direction, so faces turned away get 0 and
         * v falls to its floor of 0.43. For v = 1 the colour is 246, 250, 254; for v = 0.43 red is
         * 0x43 + 0xB3·0.43 ≈ 144.
         */
        int shade(Vector3f normal, int seed) {

            float light = Math.max(0, normal.dot(new Vector3f(-0.38f, 0.65f, 0.65f).normalize()));

            float v = 0.43f + 0.57f * light;

            int r = (int) (0x43 + 0xB3 * v), g = (int) (0x6B + 0x8F * v), b = (int) (0x7C +

                0x82 * v);

            // floorMod keeps negative seeds in 0..6, so one seed in seven gives a darker face; the
            // compound multiplications cast back to int.
            if (Math.floorMod(seed, 7) == 0) {

                r *= 0.68;

                g *= 0.74;

                b *= 0.78;

            }

            // Each channel is at most 254, so the shifts never spill into a neighbour; alpha is
            // always opaque.
            return 0xFF000000 | (r << 16) | (g << 8) | b;

        }



        void mass(float cx, float cy, float cz, float rx, float ry, float rz) {

            taperedMass(cx, cy, cz, rx, ry, rz, 1);

        }



        /**
         * Builds an octagonal solid from four rings of eight points at -1, -0.67, 0.65 and 1 times
         * ry, with ring radii scaled by 0.64, 1, 1 and 0.68 so the ends bevel in.
         */
        void taperedMass(float cx, float cy, float cz, float rx, float ry, float rz, float

                waist) {

            Vector3f[][] rings = new Vector3f[4][8];

            float[] heights = {-1f, -0.67f, 0.65f, 1f}, radii = {0.64f, 1f, 1f, 0.68f};

            for (int row = 0; row < 4; row++) {

                for (int i = 0; i < 8; i++) {

                    double a = i * Math.PI / 4.0;

                    float taper = row < 2 ? waist : 1;

                    rings[row][i] = new Vector3f(cx + (float) Math.cos(a) * rx * radii[row] *

                        taper, cy + heights[row] * ry, cz + (float) Math.sin(a) * rz * radii[row] * taper);

                }

            }

            for (int row = 0; row < 3; row++) for (int i = 0; i < 8; i++) {

                // The face normal is approximated by the direction from the centre to corner a.
                Vector3f a = rings[row][i], b = rings[row][(i + 1) % 8], c = rings[row + 1][(i + 1)

                    % 8], n = new Vector3f(a).sub(new Vector3f(cx, cy, cz)).normalize();

                // Seed 1 is never a multiple of seven, so mass faces are never darkened.
                face(a, b, c, rings[row + 1][i], shade(n, 1));

            }

            // The cap apexes sit at cy ± ry, the same heights as the end rings, so both caps are
            // flat octagons in fixed colours.
            for (int i = 0; i < 8; i++) {

                triangle(new Vector3f(cx, cy + ry, cz), rings[3][i], rings[3][(i + 1) % 8], 0xFFE4F1F4);

                triangle(new Vector3f(cx, cy - ry, cz), rings[0][(i + 1) % 8], rings[0][i], 0xFF617F8B);

            }

        }



        /**
         * Builds one crystal from start toward end with a hexagonal section: a hexagon of radius
         * 0.8w at start widens to radius w at a neck, then a pyramid closes to a tip. start and
         * end must differ, as the direction is normalised.
         */
        void prism(float ax, float ay, float az, float bx, float by, float bz, float w, int

                seed) {

            Vector3f start = new Vector3f(ax, ay, az), end = new Vector3f(bx, by, bz), dir = new

                    Vector3f(end).sub(start);

            float length = dir.length();

            dir.normalize();

            // Crossing with the up axis degenerates when dir is nearly vertical, so the X axis is
            // used once the absolute value of dir.y reaches 0.90.
            Vector3f u = new Vector3f(dir).cross(Math.abs(dir.y) < 0.90f ? new Vector3f(0, 1, 0) : new

                    Vector3f(1, 0, 0)).normalize();

            Vector3f v = new Vector3f(dir).cross(u).normalize();

            Vector3f[] base = new Vector3f[6], neck = new Vector3f[6];

            for (int i = 0; i < 6; i++) {

                double a = i * Math.PI / 3.0;

                Vector3f radial = new Vector3f(u).mul((float) Math.cos(a)).fma((float)

                        Math.sin(a), v);

                base[i] = new Vector3f(start).fma(w * 0.80f, radial);

                // The neck lies between 0.63 and 0.79 of the length depending on the corner's
                // angle, which slants the crystal's shoulder.
                neck[i] = new Vector3f(start).fma(length * (0.71f + 0.08f * (float) Math.cos(a)),

                    dir).fma(w, radial);

            }

            // Shifting the tip by 0.28w along u puts the point off-centre.
            Vector3f tip = new Vector3f(end).fma(w * 0.28f, u);

            for (int i = 0; i < 6; i++) {

                int next = (i + 1) % 6;

                // Outward normal for the side faces, measured from a point 0.74 of the way along
                // the axis.
                Vector3f side = new Vector3f(neck[i]).sub(start).sub(new Vector3f(dir).mul(length *

                    0.74f)).normalize();

                int color = shade(side, seed + i);

                face(base[i], base[next], neck[next], neck[i], color);

                triangle(neck[i], neck[next], tip, shade(new Vector3f(side).add(new Vector3f(dir).mul(0.7f)).normalize(),

                        seed + i + 1));

                // Closes the base with a fan from start.
                triangle(start, base[next], base[i], 0xFF688D9C);

                // On two opposite sides a strip 3.5% of the edge wide is laid 0.001 outward along
                // the face normal, so it draws over the side face instead of fighting it for
                // depth.
                if (i == 1 || i == 4) {

                    Vector3f innerBase = new Vector3f(base[i]).lerp(base[next], 0.035f), innerNeck =

                        new Vector3f(neck[i]).lerp(neck[next], 0.035f);

                    face(new Vector3f(base[i]).fma(0.001f, side), innerBase.fma(0.001f, side), innerNeck.fma(

                        0.001f, side), new Vector3f(neck[i]).fma(0.001f, side), 0xFFE3F2F6);

                }

            }

        }



        /**
         * Scatters count crystals over an ellipsoid: point i sits on a unit-sphere spiral, with y
         * stepping evenly and the angle growing by a fixed 2.39996323 radians, then scaled by rx,
         * ry and rz.
         */
        void crust(float cx, float cy, float cz, float rx, float ry, float rz, int count, int seed,

                float minLength, float maxLength) {

            Random random = new Random(seed);

            for (int i = 0; i < count; i++) {

                // For count 4, y is -0.75, -0.25, 0.25 and 0.75, and radial keeps each n on the
                // unit sphere.
                float a = (float) (i * 2.39996323), y = -1f + 2f * (i + 0.5f) / count, radial = (float)

                    Math.sqrt(1 - y * y);

                Vector3f n = new Vector3f((float) Math.cos(a) * radial, y, (float) Math.sin(a) * radial);

                float px = cx + n.x * rx, py = cy + n.y * ry, pz = cz + n.z * rz, length = minLength +

                    random.nextFloat() * (maxLength - minLength);

                // The vertical part is at least 0.55 − 0.25·0.55 ≈ 0.41 before normalising, so
                // every crystal leans upward, even on the underside.
                Vector3f dir = new Vector3f(n.x * 0.85f, 0.55f + Math.max(-0.25f, n.y) * 0.55f, n.z *

                    0.75f).normalize();

                // Width scales with the random length, between 27% and 41% of it.
                prism(px, py, pz, px + dir.x * length, py + dir.y * length, pz + dir.z * length,

                        length * (0.27f + random.nextFloat() * 0.14f), seed + i);

            }

        }

    }

}
