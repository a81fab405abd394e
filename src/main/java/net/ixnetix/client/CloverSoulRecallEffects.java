/*
 * Plays a 40-tick recall animation for each target entity. `start` records the body, the caster
 * id, the start game time and a horizontal facing. `render` runs at AFTER_ENTITIES and drops a
 * recall once it has expired or its body is gone. Over the timeline the soul rises forward for
 * about 13 ticks, sinks back from tick 18, and shows a tether and layered flame until tick 34,
 * while an expanding ring scatters from tick 32 to 40. All geometry is camera-relative
 * flat-coloured debug quads, flushed once per frame.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSoulRecallEffects {
    private static final int DURATION = 40;
    /**
     * Keyed by target id, so starting again on the same target restarts its animation.
     */
    private static final Map<Integer, Recall> ACTIVE = new HashMap<>();

    /**
     * Keeps the body entity itself; the caster is looked up by id each frame.
     */
    private record Recall(LivingEntity body, int caster, long start, Vec3 forward) {
    }

    public static void start(int target, int caster) {
        ClientLevel level = Minecraft.getInstance().level;
        // Targets that are not loaded or not living start nothing.
        if (level != null && level.getEntity(target) instanceof LivingEntity body) {
            // Pitch 0 and body yaw give a horizontal forward direction for the soul's drift.
            Vec3 forward = Vec3.directionFromRotation(0.0F, body.getYRot());
            ACTIVE.put(target, new Recall(body, caster, level.getGameTime(), forward));
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (ACTIVE.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer mesh = buffers.getBuffer(RenderType.debugQuads());
        Matrix4f matrix = event.getPoseStack().last().pose();
        // An explicit iterator lets expired recalls be removed during the same pass.
        Iterator<Recall> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Recall recall = iterator.next();
            LivingEntity body = recall.body();
            float age = (float) (level.getGameTime() - recall.start()) + partial;
            // A negative age (game time earlier than the start), an elapsed duration, a removed
            // body or a body in another level all end the recall.
            if (age < 0.0F || age >= DURATION || body.isRemoved() || body.level() != level) {
                iterator.remove();
                continue;
            }
            // Anchored at 63% of body height and made camera-relative, as every point below is.
            Vec3 waist = body.getPosition(partial).add(0.0, body.getBbHeight() * 0.63, 0.0).subtract(camera);
            // Quarter-sine ease over the first 13 ticks: age 6.5 gives sin(π/4) ≈ 0.707.
            double rise = Math.sin(Math.PI * 0.5 * Math.clamp(age / 13.0, 0.0, 1.0));
            // Glide is 0 until tick 18 and reaches 1 at tick 34; fade = 1 − glide², so age 26
            // gives glide 0.5 and fade 0.75.
            double glide = Math.clamp((age - 18.0) / 16.0, 0.0, 1.0);
            double fade = 1.0 - glide * glide;
            double drift = rise * fade;
            // At full drift the soul sits 1.1 blocks forward and 1.7 up; drift is back to 0 by
            // tick 34.
            Vec3 center = waist.add(recall.forward().scale(drift * 1.1)).add(0.0, drift * 1.7, 0.0);
            // The tether and flame stop at 34, overlapping the scatter ring from 32 to 34.
            if (age < 34.0F) {
                Vec3 tetherEnd = waist;
                // The tether starts at the caster's 70%-height point only when the caster is a
                // different, loaded living entity; otherwise it starts at the body's own waist.
                if (recall.caster() != body.getId() && level.getEntity(recall.caster()) instanceof LivingEntity caster) {
                    tetherEnd = caster.getPosition(partial).add(0.0, caster.getBbHeight() * 0.7, 0.0).subtract(camera);
                }
                tether(mesh, matrix, tetherEnd, center, age, drift);
                // The base radius 0.21 is scaled from 0.65 to 1.0 by the rise and pulses by ±13%.
                double radius = 0.21 * (0.65 + 0.35 * rise) * (1.0 + 0.13 * Math.sin(age * 0.7));
                // Three nested shells are drawn largest first, from a faint outer layer (alpha 78)
                // to an opaque inner core (255).
                flame(mesh, matrix, center, radius * 1.38, age, 0xA26AFF, 78);
                flame(mesh, matrix, center, radius, age, 0xDFB8FF, 195);
                flame(mesh, matrix, center, radius * 0.57, age, 0xFFF4FF, 255);
            }
            if (age >= 32.0F) {
                // Scatter runs from 0 to 1 across ages 32 to 40.
                double scatter = (age - 32.0F) / 8.0;
                int points = 36;
                for (int i = 0; i < points; i++) {
                    double a = i * Math.PI * 2.0 / points;
                    double b = (i + 1) * Math.PI * 2.0 / points;
                    // The ring widens from 0.22 to 1.82 and sinks 0.4 while its thickness and
                    // alpha shrink to zero.
                    double radius = 0.22 + scatter * 1.6;
                    Vec3 from = waist.add(Math.cos(a) * radius, -0.4 * scatter, Math.sin(a) * radius);
                    Vec3 to = waist.add(Math.cos(b) * radius, -0.4 * scatter, Math.sin(b) * radius);
                    strip(mesh, matrix, from, to, new Vec3(0.0, 0.045 * (1.0 - scatter), 0.0), 0xE9CFFF,
                            (int) (215.0 * (1.0 - scatter)));
                }
            }
        }
        buffers.endBatch(RenderType.debugQuads());
    }

    /**
     * Two counter-phased helical strands running from the origin to the soul, turning over time.
     */
    private static void tether(VertexConsumer mesh, Matrix4f matrix, Vec3 origin, Vec3 soul, float age, double strength) {
        // The side vector comes from crossing with the z axis, so a direction parallel to z needs
        // the x-axis fallback.
        Vec3 direction = soul.subtract(origin);
        Vec3 side = direction.cross(new Vec3(0.0, 0.0, 1.0)).normalize();
        if (side.lengthSqr() < 0.01) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        Vec3 upright = direction.normalize().cross(side);
        for (int strand = 0; strand < 2; strand++) {
            Vec3 previous = origin;
            for (int section = 1; section <= 32; section++) {
                double t = section / 32.0;
                // Seven radians of twist over the length, rotating with age; the two strands are
                // offset by π.
                double orbit = 7.0 * t - age * 0.21 + strand * Math.PI;
                // sin(πt) is zero at both ends, so both strands meet at origin and soul; scaling
                // by `strength` (the drift) flattens them into a straight line when drift is 0.
                double amplitude = Math.sin(Math.PI * t) * 0.18 * strength;
                Vec3 point = origin.lerp(soul, t).add(side.scale(amplitude * Math.cos(orbit))).add(upright.scale(amplitude * Math.sin(orbit)));
                // `point` is camera-relative, so crossing the step with it gives a width facing
                // the camera; the first strand is wider (0.025) than the second (0.014).
                Vec3 width = point.subtract(previous).cross(point).normalize().scale(strand == 0 ? 0.025 : 0.014);
                strip(mesh, matrix, previous, point, width, strand == 0 ? 0xBB83EC : 0xF9DFFF, 205);
                previous = point;
            }
        }
    }

    /**
     * An 8 × 12 grid of quads; `row + 1` reaches row 8 (the tip), and column 12 lands on angle 2π,
     * closing the seam with column 0.
     */
    private static void flame(VertexConsumer mesh, Matrix4f matrix, Vec3 center, double radius, float age, int tint, int alpha) {
        int rows = 8;
        int columns = 12;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                vertex(mesh, matrix, flamePoint(center, radius, age, row, column), tint, alpha);
                vertex(mesh, matrix, flamePoint(center, radius, age, row, column + 1), tint, alpha);
                vertex(mesh, matrix, flamePoint(center, radius, age, row + 1, column + 1), tint, alpha);
                vertex(mesh, matrix, flamePoint(center, radius, age, row + 1, column), tint, alpha);
            }
        }
    }

    /**
     * A point on a wavering flame surface whose upper rows sway with age.
     */
    private static Vec3 flamePoint(Vec3 center, double radius, float age, int row, int column) {
        // Height runs 0..1. The cross-section radius sin(π·h^0.66) is zero at bottom and top: h =
        // 0.5 gives about 0.91 × radius. Vertically the shape spans −radius to +2·radius, and the
        // sideways sway grows with h².
        double height = row / 8.0;
        double a = column * Math.PI * 2.0 / 12.0;
        double cross = radius * Math.sin(Math.PI * Math.pow(height, 0.66)) * (1.0 + 0.07 * Math.cos(a * 3.0 + age * 0.25));
        return center.add(
                cross * Math.cos(a) + radius * height * height * Math.sin(age * 0.19 + height * 3.0),
                radius * (height * 3.0 - 1.0),
                cross * Math.sin(a) + radius * height * height * 0.38 * Math.cos(age * 0.22));
    }

    /**
     * `offset` is a half-width vector; the quad is a−offset, b−offset, b+offset, a+offset.
     */
    private static void strip(VertexConsumer mesh, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 offset, int tint, int alpha) {
        vertex(mesh, matrix, a.subtract(offset), tint, alpha);
        vertex(mesh, matrix, b.subtract(offset), tint, alpha);
        vertex(mesh, matrix, b.add(offset), tint, alpha);
        vertex(mesh, matrix, a.add(offset), tint, alpha);
    }

    private static void vertex(VertexConsumer mesh, Matrix4f matrix, Vec3 point, int tint, int alpha) {
        // Unpacks a 0xRRGGBB tint; the shift by 16 alone yields red because tints fit in 24 bits.
        mesh.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(tint >> 16, (tint >> 8) & 0xFF, tint & 0xFF, alpha);
    }
}
