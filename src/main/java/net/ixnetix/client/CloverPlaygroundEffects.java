/*
 * Keeps one visual effect per caller, fed by receive, and draws it on the client as a ground pool,
 * ten rising house pairs, a flame fringe, a camera-facing sun and periodic ink figures. It also
 * tints the fog while the camera is near an active effect. All geometry goes through quad and
 * vertex into one beam buffer, with each part's material index packed into the vertex colour.
 * Entries are dropped when the client level object changes, when an ended view arrives, or once
 * they are more than 134 ticks old. Every animation step is computed from game time minus the
 * view's start.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.ixnetix.network.CloverKidsPlayground;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverPlaygroundEffects {
    /**
     * Active views keyed by caller id, so a new view from the same caller replaces the old one.
     */
    private static final Map<Integer, CloverKidsPlayground.View> fields = new HashMap<>();
    /**
     * Last level seen by world; comparing against it is how a level change is detected.
     */
    private static ClientLevel level;

    /**
     * Called at the start of every entry point, so views from a previous level are never drawn in
     * a new one.
     */
    private static void world(ClientLevel next) {
        if (next != level) {
            fields.clear();
            level = next;
        }
    }

    /**
     * An ended view removes its caller's entry. Other views are stored only while a level is
     * loaded.
     */
    public static void receive(CloverKidsPlayground.View field) {
        world(Minecraft.getInstance().level);
        if (field.ended()) fields.remove(field.caller());
        else if (level != null) fields.put(field.caller(), field);
    }

    /**
     * Material indices passed to the shader through vertex: each is divided by 8 into the blue
     * channel, so POOL gives 0 and SIDE gives .75.
     */
    private static final int POOL = 0;
    private static final int FACADE = 1;
    private static final int INK = 2;
    private static final int SUN = 3;
    private static final int FIRE = 4;
    private static final int SKY = 5;
    private static final int SIDE = 6;

    /**
     * Shape of one main house: height, half-width and half-depth of the base, roof ridge height
     * above the eaves, and the sideways shift of the eaves.
     */
    private record House(float height, float width, float depth, float ridge, float lean) {}

    /**
     * Exactly ten entries. Index i pairs with CloverKidsPlayground.tower(i) and with the rise
     * delay in renderGroup.
     */
    private static final House[] HOUSES = {
            new House(5.8f, 1.12f, 1.00f, .38f, -.65f), new House(2.3f, 1.55f, .91f, .76f, .22f),
            new House(3.9f, 1.04f, 1.22f, .10f, .42f), new House(7.5f, 1.02f, 1.16f, .68f, -.72f),
            new House(2.8f, 1.65f, 1.14f, .45f, .38f), new House(4.7f, 1.28f, .96f, .85f, .60f),
            new House(6.7f, 1.13f, 1.04f, .12f, -.52f), new House(2.4f, 1.40f, .94f, .54f, -.19f),
            new House(5.1f, 1.17f, 1.05f, .37f, .48f), new House(3.3f, 1.46f, 1.02f, .81f, -.36f)
    };

    /**
     * Returns the strongest fog blend from any field, between 0 and 1. Distance is measured to a
     * point 2.5 above the centre. The value is full within 7.5 blocks and zero beyond 10.5, so d =
     * 9 gives 0.5. Over time it ramps in across the first 14 ticks and fades out between ticks 120
     * and 132.
     */
    private static float immersion(Vec3 eye, double time) {
        float strongest = 0;
        for (var field : fields.values()) {
            double age = time - field.start();
            double d = eye.distanceTo(field.center().add(0, 2.5, 0));
            double inside = Math.clamp((10.5 - d) / 3.0, 0, 1);
            double life = Math.clamp(age / 14.0, 0, 1) * Math.clamp((132.0 - age) / 12.0, 0, 1);
            strongest = Math.max(strongest, (float) (inside * life));
        }
        return strongest;
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        world(Minecraft.getInstance().level);
        if (level == null || fields.isEmpty() || event.getCamera().getFluidInCamera() != FogType.NONE) return;
        float amount = immersion(event.getCamera().getPosition(), level.getGameTime() + event.getPartialTick());
        event.setRed(Mth.lerp(amount, event.getRed(), .93f));
        event.setGreen(Mth.lerp(amount, event.getGreen(), .925f));
        event.setBlue(Mth.lerp(amount, event.getBlue(), .910f));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent e) {
        CloverSharedInk.groups(() -> renderGroup(e));
    }

    /**
     * Runs only at the AFTER_LEVEL stage. Shader-compatibility shadow passes are skipped, and so
     * is any frame before the custom render types are ready.
     */
    private static void renderGroup(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        var mc = Minecraft.getInstance();
        world(mc.level);
        if (level == null || fields.isEmpty() || !CloverShadowRenderTypes.ready() || CloverShaderCompatibility.shadowPass()) return;
        double time = level.getGameTime() + e.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Expired views are pruned here, slightly after the 132-tick fade ends, rather than on
        // receive.
        fields.values().removeIf(v -> time - v.start() > 134.0);
        var clock = CloverShadowRenderTypes.shader().getUniform("Clock");
        // The day time is reduced modulo 24000 before scaling, which keeps the float value small.
        if (clock != null) clock.set((float) (time % 24000.0) * .05f);
        var buffers = mc.renderBuffers().bufferSource();
        // The full-screen SKY quad spans -1..1 and is drawn before the model-view matrix is
        // applied. It is flushed with its own endBatch before the world-space geometry is written.
        if (e.getCamera().getFluidInCamera() == FogType.NONE) {
            float alpha = immersion(e.getCamera().getPosition(), time);
            if (alpha > .001f) {
                var out = buffers.getBuffer(CloverShadowRenderTypes.beam());
                quad(e.getPoseStack(), out, new Vec3(-1, -1, 0), new Vec3(-1, 1, 0), new Vec3(1, 1, 0), new Vec3(1, -1, 0), SKY, alpha);
                buffers.endBatch(CloverShadowRenderTypes.beam());
            }
        }
        var out = buffers.getBuffer(CloverShadowRenderTypes.beam());
        var pose = e.getPoseStack();
        pose.pushPose();
        // Applying the model-view matrix here lets the geometry below use camera-relative world
        // offsets.
        pose.mulPose(e.getModelViewMatrix());
        for (var f : CloverSharedInk.selected(fields.values(), item -> CloverSharedInk.select(item.caller()))) {
            Vec3 offset = f.center().subtract(e.getCamera().getPosition());
            pose.pushPose();
            pose.translate(offset.x, offset.y, offset.z);
            double age = Math.max(0, time - f.start());
            // fade stays at 1 until age 120 and reaches 0 at age 132. It scales the opacity and
            // growth of every part below.
            float fade = (float) Math.clamp((132.0 - age) / 12.0, 0, 1);
            // The pool's half-size grows to 11.3 over 16 ticks. It sits at y .045 so it draws just
            // above the ground surface.
            float radius = (float) (11.3 * Math.min(1.0, age / 16.0));
            quad(pose, out, new Vec3(-radius, .045, -radius), new Vec3(-radius, .045, radius),
                    new Vec3(radius, .045, radius), new Vec3(radius, .045, -radius), POOL, fade);
            for (int i = 0; i < HOUSES.length; i++) {
                Vec3 at = CloverKidsPlayground.tower(Vec3.ZERO, i);
                // Each house pair starts rising at 2 + (i*7 % 11) ticks and takes 17 ticks to
                // reach full height. For i = 3 that means it starts at age 12 and is full at age
                // 29.
                float rise = (float) Math.clamp((age - 2.0 - (i * 7 % 11)) / 17.0, 0, 1) * fade;
                if (rise <= 0) continue;
                pose.pushPose();
                pose.translate(at.x, -.16, at.z);
                // Yaws each house by atan2(x, z) of its tower position, so it is oriented by its
                // direction from the centre. Scaling y by rise grows it up from its base.
                pose.mulPose(Axis.YP.rotation((float) Math.atan2(at.x, at.z)));
                pose.scale(1, rise, 1);
                var house = HOUSES[i];
                house(pose, out, house.width, house.depth, house.height, house.ridge, house.lean, fade);
                // The companion house sits past the main one's half-width, turned 15 degrees. Its
                // height steps through 1.45, 1.93 and 2.41 with i % 3, and its lean mirrors the
                // main house's lean at 40%.
                pose.translate(house.width + 1.02, 0, .48);
                pose.mulPose(Axis.YP.rotationDegrees(15));
                house(pose, out, 1.08, .83, 1.45 + i % 3 * .48, .42, -house.lean * .4, fade);
                pose.popPose();
            }
            fringe(pose, out, age, fade);
            pose.pushPose();
            pose.translate(0, 7.6 * Math.min(1, age / 18.0), 0);
            // Applying the camera rotation makes the sun quad face the viewer. It climbs to 7.6
            // over 18 ticks.
            pose.mulPose(e.getCamera().rotation());
            double size = 4.4 * Math.min(1, age / 16.0) * fade;
            quad(pose, out, new Vec3(-size, -size, 0), new Vec3(-size, size, 0),
                    new Vec3(size, size, 0), new Vec3(size, -size, 0), SUN, fade);
            pose.popPose();
            // Figures appear only after age 20, and only when the aim point is within about 10.5
            // blocks of the centre (squared distance 110). Every 28 ticks a new wave starts and is
            // visible for the first 16 ticks of that cycle.
            if (age >= 20.0 && f.aim().distanceToSqr(f.center()) < 110) {
                int wave = (int) (age - 20.0) / 28;
                double phase = (age - 20.0) % 28.0;
                if (phase < 16.0) shade(pose, out, wave, phase, f.aim().subtract(f.center()), fade);
            }
            pose.popPose();
        }
        buffers.endBatch(CloverShadowRenderTypes.beam());
        pose.popPose();
    }

    /**
     * Builds a tapered block with a gabled roof. The top corners shift by lean and shrink to 93%
     * and 95% of the base. Walls alternate FACADE and SIDE around the four faces. The two gable
     * ends repeat one vertex so each quad draws as a triangle. The ridge runs front to back,
     * offset a quarter width from the lean.
     */
    private static void house(PoseStack pose, VertexConsumer out, double w, double depth, double height,
                              double ridge, double lean, float opacity) {
        Vec3[] base = corners(0, 0, 0, w, depth);
        Vec3[] eaves = corners(lean, height, 0, w * .93, depth * .95);
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            quad(pose, out, base[i], eaves[i], eaves[j], base[j], i % 2 == 0 ? FACADE : SIDE, opacity);
        }
        Vec3 front = new Vec3(lean - w * .24, height + ridge, -depth * .95);
        Vec3 back = new Vec3(front.x, front.y, depth * .95);
        quad(pose, out, eaves[0], front, front, eaves[1], INK, opacity);
        quad(pose, out, eaves[2], back, back, eaves[3], INK, opacity);
        quad(pose, out, eaves[0], eaves[3], back, front, INK, opacity);
        quad(pose, out, front, back, eaves[2], eaves[1], INK, opacity);
    }

    /**
     * Draws a ring of 48 wall strips around the pool. For each strip, corners 0 and 1 use angle
     * step i, corners 2 and 3 use step i+1, and corners 1 and 2 are the top. The radius wobbles
     * around 8.65. Crest height varies between 2.8 and 7.5 and scales with rise, which starts at
     * age 3. Top edges are pushed out 0.7 and sway slowly with age. u runs from 0 to 8 around the
     * ring, so the texture repeats eight times.
     */
    private static void fringe(PoseStack pose, VertexConsumer out, double age, float fade) {
        float rise = (float) Math.clamp((age - 3.0) / 16.0, 0, 1) * fade;
        if (rise <= 0) return;
        var m = pose.last().pose();
        int segments = 48;
        for (int i = 0; i < segments; i++) {
            for (int corner = 0; corner < 4; corner++) {
                int n = i + (corner >= 2 ? 1 : 0);
                boolean top = corner == 1 || corner == 2;
                double angle = n * Math.PI * 2 / segments;
                double r = 8.65 + .50 * Math.sin(5 * angle) + .28 * Math.cos(9 * angle);
                double crest = 2.8 + 4.7 * Math.pow(.5 + .5 * Math.sin(7 * angle + .5), 3);
                double y = top ? crest * rise : -.06;
                if (top) {
                    r += .7;
                    angle += .07 * Math.sin(3 * angle + age * .04);
                }
                vertex(out, m, new Vec3(Math.cos(angle) * r, y, Math.sin(angle) * r), n * 8f / segments, top ? 1 : 0, FIRE, fade);
            }
        }
    }

    /**
     * Animates one figure from tower (wave*3 % 10) toward aim. For wave 4, that is tower 2. During
     * the first 10 ticks of phase it eases in along t squared with a hop of up to 0.6. After that
     * it keeps moving past the aim at 0.24 per tick. Its alpha fades out between phase 11 and 16.
     */
    private static void shade(PoseStack pose, VertexConsumer out, int wave, double phase, Vec3 aim, float fade) {
        Vec3 a = CloverKidsPlayground.tower(Vec3.ZERO, wave * 3 % 10).add(0, 1, 0);
        Vec3 dir = aim.subtract(a).normalize();
        double t = Math.clamp(phase / 10.0, 0, 1);
        Vec3 at = a.lerp(aim.add(0, -.95, 0), t * t).add(dir.scale(Math.max(0, phase - 10.0) * .24));
        pose.pushPose();
        pose.translate(at.x, at.y + .60 * Math.sin(Math.PI * t), at.z);
        pose.mulPose(Axis.YP.rotation((float) Math.atan2(dir.x, dir.z)));
        pose.mulPose(Axis.XP.rotationDegrees(23));
        float alpha = fade * (float) Math.clamp((16.0 - phase) / 5.0, 0, 1);
        box(pose, out, 0, .70f, 0, .24f, .67f, .15f, INK, alpha);
        box(pose, out, 0, 1.37f, 0, .23f, .40f, .21f, INK, alpha);
        box(pose, out, -.15f, .08f, .09f, .11f, .64f, .12f, INK, alpha);
        box(pose, out, .15f, .12f, -.20f, .11f, .62f, .13f, INK, alpha);
        box(pose, out, -.32f, .86f, -.12f, .09f, .43f, .12f, INK, alpha);
        box(pose, out, .32f, 1.12f, .29f, .10f, .19f, .30f, INK, alpha);
        // Even and odd waves swap one long piece for three thin parallel pieces.
        if (wave % 2 == 0) box(pose, out, .33f, 1.16f, .98f, .045f, .10f, .59f, INK, alpha);
        else for (int i = -1; i <= 1; i++) box(pose, out, .32f + i * .07f, 1.14f, .65f, .025f, .07f, .23f, INK, alpha);
        pose.popPose();
    }

    /**
     * Draws four sides and a top around a centre of x and z, with half-extents w and d. No bottom
     * face is emitted.
     */
    private static void box(PoseStack p, VertexConsumer out, double x, double y, double z, double w, double h, double d, int mat, float opacity) {
        Vec3[] low = corners(x, y, z, w, d), high = corners(x, y + h, z, w, d);
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            quad(p, out, low[i], high[i], high[j], low[j], mat, opacity);
        }
        quad(p, out, high[0], high[1], high[2], high[3], mat, opacity);
    }

    /**
     * Corner order is (-,-), (+,-), (+,+), (-,+). house and box rely on this order to pair
     * neighbouring corners into walls.
     */
    private static Vec3[] corners(double x, double y, double z, double w, double d) {
        return new Vec3[]{new Vec3(x - w, y, z - d), new Vec3(x + w, y, z - d), new Vec3(x + w, y, z + d), new Vec3(x - w, y, z + d)};
    }

    /**
     * Corners a to d get UVs (0,0), (0,1), (1,1) and (1,0), so v = 1 on the second and third
     * points.
     */
    private static void quad(PoseStack p, VertexConsumer out, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int material, float opacity) {
        var m = p.last().pose();
        vertex(out, m, a, 0, 0, material, opacity);
        vertex(out, m, b, 0, 1, material, opacity);
        vertex(out, m, c, 1, 1, material, opacity);
        vertex(out, m, d, 1, 0, material, opacity);
    }

    // The material index is passed to the shader through the blue colour channel.
    private static void vertex(VertexConsumer out,
                               Matrix4f m,
                               Vec3 v,
                               float u,
                               float t,
                               int mat,
                               float alpha) {
        // Red and green are fixed at .35 and .75, so only blue and alpha vary per vertex.
        out.addVertex(m, (float) v.x, (float) v.y, (float) v.z)
                .setUv(u, t)
                .setColor(.35f, .75f, mat / 8f, alpha);
    }
}
