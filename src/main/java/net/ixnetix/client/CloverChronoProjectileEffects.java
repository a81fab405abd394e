/*
 * Draws client-side visuals for chrono projectiles once the level has finished rendering. The
 * render handler gathers live projectiles within 128 blocks of the camera and sorts them farthest
 * first. It turns each one into a RenderedProjectile snapshot holding its camera-relative
 * position, animated radius, spin, kind flags and glow strength. It then walks that list once per
 * render type, ending each batch before opening the next, so area fields, plain shots and charged
 * beams are layered in a fixed order. The sphere, flare-plane and beam-cylinder helpers only emit
 * vertices into the consumer they are given, transformed by the model-view matrix pushed at the
 * start.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.ixnetix.entity.ChronoProjectileEntity;
import net.ixnetix.network.CloverChronoProjectileServerHandler;
import net.ixnetix.network.CloverChronoStasisServerHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Registered on the client event bus only, so this handler never runs on a dedicated server.
 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverChronoProjectileEffects {
    /**
     * Sphere tessellation: 12 bands from pole to pole times 20 slices around gives 240 quads, or
     * 960 vertices, per sphere drawn.
     */
    private static final int LATITUDE_SEGMENTS = 12;
    private static final int LONGITUDE_SEGMENTS = 20;
    /**
     * Area fields stop being drawn at this age in ticks, after expanding between ages 20 and 40.
     */
    private static final float AREA_LIFETIME_TICKS = 50.0f;
    /**
     * Squared distance, so the cutoff is 128 blocks from the camera.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 16384.0D;

    private CloverChronoProjectileEffects() {
    }

    /**
     * Lowest priority places this after higher-priority subscribers to the same event; only the
     * AFTER_LEVEL stage draws, and every other stage returns at once.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Without a level or player no world is loaded, so there is nothing to draw.
        if (level == null || minecraft.player == null) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        List<ChronoProjectileEntity> projectiles = new ArrayList<>();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof ChronoProjectileEntity projectile
                    && !projectile.isRemoved()
                    && projectile.distanceToSqr(camera) <= MAX_RENDER_DISTANCE_SQR) {
                projectiles.add(projectile);
            }
        }
        // Returning here avoids binding the render target or touching the pose stack when nothing
        // is in range.
        if (projectiles.isEmpty()) {
            return;
        }
        // Farthest first, so translucent layers blend back to front
        projectiles.sort(Comparator.comparingDouble((ChronoProjectileEntity projectile) -> projectile.distanceToSqr(camera)).reversed());

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional game time drives the shared pulse, so it advances smoothly between ticks.
        float time = level.getGameTime() + partialTick;
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // Binds the main framebuffer for writing so the effects land in the world image.
        minecraft.getMainRenderTarget().bindWrite(false);
        poseStack.pushPose();
        // Vertices are built in camera-relative coordinates, so only the model-view matrix is
        // applied here; the matching pop is at the end of the method.
        poseStack.mulPose(event.getModelViewMatrix());
        Matrix4f matrix = poseStack.last().pose();

        List<RenderedProjectile> rendered = new ArrayList<>(projectiles.size());
        for (ChronoProjectileEntity projectile : projectiles) {
            // Interpolates between the last-tick and current positions by the partial tick, then
            // makes the point camera-relative so float vertex coordinates stay precise near the
            // viewer.
            Vec3 center = new Vec3(
                    Mth.lerp(partialTick, projectile.xo, projectile.getX()),
                    Mth.lerp(partialTick, projectile.yo, projectile.getY()),
                    Mth.lerp(partialTick, projectile.zo, projectile.getZ())
            ).subtract(camera);
            // Age in ticks including the partial tick; it drives growth, fade, lifetime and spin.
            float age = projectile.tickCount + partialTick;
            boolean areaField = CloverChronoStasisServerHandler.isAreaField(projectile);
            boolean chargedBubble = CloverChronoStasisServerHandler.isChargedBubble(projectile);
            if (chargedBubble) {
                continue;
            }

            // Beams are only checked for non-field projectiles, so each kept projectile is exactly
            // one of area field, charged beam or plain shot, which the pass filters below rely on.
            boolean chargedBeam = !areaField && CloverChronoProjectileServerHandler.isChargedBeam(projectile);
            Vec3 direction = projectile.getDeltaMovement();
            // A near-zero velocity has no usable direction, so beam geometry points along +Z
            // instead of normalising a zero vector.
            if (direction.lengthSqr() < 1.0E-6D) {
                direction = new Vec3(0.0D, 0.0D, 1.0D);
            } else {
                direction = direction.normalize();
            }
            // An area field is dropped once it reaches AREA_LIFETIME_TICKS.
            if ((areaField && age >= AREA_LIFETIME_TICKS) || (chargedBubble && age >= 300.0f)) {
                continue;
            }

            float glowMultiplier = 1.0f;
            float growth;
            if (chargedBubble) {
                growth = Mth.clamp(age / 5.0f, 0.0f, 1.0f) * CloverChronoStasisServerHandler.chargedBubbleRadius(projectile) / 0.38f;
                glowMultiplier = 0.34f;
            } else if (areaField) {
                // Field expands with an ease-out curve while its glow fades
                float progress = Mth.clamp((age - 20.0f) / 20.0f, 0.0f, 1.0f);
                // Maximum growth scales with the projectile's area scale; at scale 1 the field
                // reaches 15 times the base 0.38 radius, 5.7 blocks before the pulse is applied.
                float maxGrowth = 15.0f * CloverChronoStasisServerHandler.areaScale(projectile);
                // Growth holds at 1 until age 20, then follows 1-(1-p)^2; at age 30 p is 0.5 and
                // the eased value 0.75, so growth is 1 + 0.75 * 14 = 11.5 at scale 1.
                growth = Mth.lerp(1.0f - (1.0f - progress) * (1.0f - progress), 1.0f, maxGrowth);
                // Glow weakens linearly with the same progress: 0.59 at age 30, and 0.18 from age
                // 40 on.
                glowMultiplier = Mth.lerp(progress, 1.0f, 0.18f);
            } else {
                // Plain shots grow in over three ticks with the same ease-out: at age 1.5 the
                // clamp gives 0.5 and the curve gives 0.75, a radius near 0.285.
                growth = Mth.clamp(age / 3.0f, 0.0f, 1.0f);
                growth = 1.0f - (1.0f - growth) * (1.0f - growth);
            }
            // Pulse swings between 0.915 and 1.025; the entity id shifts the phase so nearby
            // projectiles do not throb in step.
            float pulse = 0.97f + Mth.sin(time * 0.52f + projectile.getId() * 0.73f) * 0.055f;
            float radius = 0.38f * growth * pulse;
            // Skips nearly invisible spheres, including a new shot at age 0 whose growth is still
            // 0.
            if (radius <= 0.015f) {
                continue;
            }

            boolean fieldOrBubble = areaField || chargedBubble;
            // Rotation is 0.34 radians per tick of age; the passes reuse it with different signs
            // and factors so the layered spheres counter-rotate.
            rendered.add(new RenderedProjectile(center, radius, age * 0.34f, fieldOrBubble, chargedBubble, chargedBeam, direction, glowMultiplier, age));
        }

        // Each pass opens one render type, draws only the matching kind and ends that batch before
        // the next, which fixes the draw order of the translucent layers.
        VertexConsumer fieldShell = buffers.getBuffer(CloverTimeRenderTypes.chronoProjectileFieldShell());
        for (RenderedProjectile projectile : rendered) {
            if (projectile.areaField() && !projectile.chargedBubble()) {
                renderSphere(fieldShell, matrix, projectile.center(), projectile.radius(), projectile.rotation(), 38, 206, 255, 156);
            }
        }
        buffers.endBatch(CloverTimeRenderTypes.chronoProjectileFieldShell());

        VertexConsumer shotShell = buffers.getBuffer(CloverTimeRenderTypes.chronoProjectileShotShell());
        for (RenderedProjectile projectile : rendered) {
            if (!projectile.areaField() && !projectile.chargedBeam()) {
                renderSphere(shotShell, matrix, projectile.center(), projectile.radius(), projectile.rotation(), 38, 206, 255, 156);
            }
        }
        buffers.endBatch(CloverTimeRenderTypes.chronoProjectileShotShell());

        VertexConsumer fieldGlow = buffers.getBuffer(CloverTimeRenderTypes.chronoProjectileGlow());
        for (RenderedProjectile projectile : rendered) {
            if (projectile.areaField() && !projectile.chargedBubble()) {
                float fieldAge = projectile.age();
                // The inner white core is at full strength until age 20 and gone by 25; at 22.5 it
                // is half, and the fading glow multiplier scales it further.
                float whiteCoreFade = 1.0f - Mth.clamp((fieldAge - 20.0f) / 5.0f, 0.0f, 1.0f);
                renderSphere(fieldGlow, matrix, projectile.center(), projectile.radius() * 0.56f, -projectile.rotation() * 0.72f, 255, 255, 255, (int) (238.0f * projectile.glowMultiplier() * whiteCoreFade));
                // Flares use the glow multiplier but not the core fade, so they stay visible after
                // the white core disappears.
                renderFlarePlanes(fieldGlow, matrix, projectile, (int) (142.0f * projectile.glowMultiplier()));
            }
        }
        buffers.endBatch(CloverTimeRenderTypes.chronoProjectileGlow());

        VertexConsumer shotGlow = buffers.getBuffer(CloverTimeRenderTypes.chronoProjectileShotGlow());
        for (RenderedProjectile projectile : rendered) {
            if (!projectile.areaField() && !projectile.chargedBeam()) {
                // Three slightly larger, low-alpha shells at 1.18, 1.10 and 1.04 times the radius,
                // each spinning differently, build a halo that grows denser toward the shot.
                renderSphere(shotGlow, matrix, projectile.center(), projectile.radius() * 1.18f, projectile.rotation(), 72, 210, 255, 22);
                renderSphere(shotGlow, matrix, projectile.center(), projectile.radius() * 1.10f, -projectile.rotation() * 0.68f, 76, 218, 255, 38);
                renderSphere(shotGlow, matrix, projectile.center(), projectile.radius() * 1.04f, projectile.rotation() * 0.82f, 82, 226, 255, 54);
            }
        }
        buffers.endBatch(CloverTimeRenderTypes.chronoProjectileShotGlow());

        VertexConsumer shotCore = buffers.getBuffer(CloverTimeRenderTypes.chronoProjectileShotCore());
        for (RenderedProjectile projectile : rendered) {
            if (!projectile.areaField() && !projectile.chargedBeam()) {
                // The bright core sits inside the outer shell, at 0.78 of its radius.
                renderSphere(shotCore, matrix, projectile.center(), projectile.radius() * 0.78f, -projectile.rotation() * 0.72f, 236, 252, 255, 224);
            }
        }
        buffers.endBatch(CloverTimeRenderTypes.chronoProjectileShotCore());

        VertexConsumer beamGlow = buffers.getBuffer(CloverTimeRenderTypes.chronoProjectileBeamGlow());
        for (RenderedProjectile projectile : rendered) {
            if (projectile.chargedBeam()) {
                // The wider, fainter cylinder is drawn first, then the narrow bright beam goes
                // over it in the next pass.
                renderBeamCylinder(beamGlow, matrix, projectile, 0.19f, 52);
            }
        }
        buffers.endBatch(CloverTimeRenderTypes.chronoProjectileBeamGlow());

        VertexConsumer beam = buffers.getBuffer(CloverTimeRenderTypes.chronoProjectileBeam());
        for (RenderedProjectile projectile : rendered) {
            if (projectile.chargedBeam()) {
                renderBeamCylinder(beam, matrix, projectile, 0.115f, 248);
            }
        }
        buffers.endBatch(CloverTimeRenderTypes.chronoProjectileBeam());

        poseStack.popPose();
    }

    /**
     * Builds an open tube 12 blocks long, centred on the projectile along its direction, from 48
     * side quads; u runs 0 to 1 along the length and v runs 0 to 1 around the circumference.
     */
    private static void renderBeamCylinder(VertexConsumer vertices, Matrix4f matrix, RenderedProjectile projectile, float radius, int alpha) {
        Vec3 direction = projectile.direction();
        // Pick a reference axis that is not nearly parallel to the beam
        Vec3 reference = Math.abs(direction.y) < 0.93D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        // Two cross products give right and up vectors perpendicular to the beam and to each
        // other, forming the basis for the circular cross-section.
        Vec3 right = direction.cross(reference).normalize();
        Vec3 up = right.cross(direction).normalize();
        Vec3 start = projectile.center().subtract(direction.scale(6.0D));
        Vec3 end = projectile.center().add(direction.scale(6.0D));
        int segments = 48;
        for (int segment = 0; segment < segments; segment++) {
            float angle0 = (float) (Math.PI * 2.0D) * segment / segments;
            float angle1 = (float) (Math.PI * 2.0D) * (segment + 1) / segments;
            Vec3 edge0 = right.scale(Mth.cos(angle0) * radius).add(up.scale(Mth.sin(angle0) * radius));
            Vec3 edge1 = right.scale(Mth.cos(angle1) * radius).add(up.scale(Mth.sin(angle1) * radius));
            addBeamQuad(vertices, matrix, start, end, edge0, edge1, segment / (float) segments, (segment + 1) / (float) segments, alpha);
        }
    }

    /**
     * Emits one side strip: both edge points at the start, then both at the end in reverse order,
     * giving a four-vertex quad with consistent winding.
     */
    private static void addBeamQuad(
            VertexConsumer vertices,
            Matrix4f matrix,
            Vec3 start,
            Vec3 end,
            Vec3 edge0,
            Vec3 edge1,
            float radial0,
            float radial1,
            int alpha
    ) {
        addBeamVertex(vertices, matrix, start.add(edge0), 0.0f, radial0, alpha);
        addBeamVertex(vertices, matrix, start.add(edge1), 0.0f, radial1, alpha);
        addBeamVertex(vertices, matrix, end.add(edge1), 1.0f, radial1, alpha);
        addBeamVertex(vertices, matrix, end.add(edge0), 1.0f, radial0, alpha);
    }

    /**
     * Beam colour is fixed, so the glow and core passes differ only in alpha and radius.
     */
    private static void addBeamVertex(VertexConsumer vertices, Matrix4f matrix, Vec3 point, float u, float v, int alpha) {
        vertices.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(160, 238, 255, alpha)
                .setUv(u, v);
    }

    /**
     * Three axis-aligned squares cross at the centre, each 4.5 radii wide because size is the
     * half-extent, so the flare reads from any viewing angle.
     */
    private static void renderFlarePlanes(VertexConsumer vertices, Matrix4f matrix, RenderedProjectile projectile, int alpha) {
        float size = projectile.radius() * 2.25f;
        Vec3 x = new Vec3(size, 0.0D, 0.0D);
        Vec3 y = new Vec3(0.0D, size, 0.0D);
        Vec3 z = new Vec3(0.0D, 0.0D, size);
        addQuad(vertices, matrix, projectile.center(), x, y, alpha);
        addQuad(vertices, matrix, projectile.center(), x, z, alpha);
        addQuad(vertices, matrix, projectile.center(), y, z, alpha);
    }

    /**
     * Corners go bottom-left, bottom-right, top-right, top-left in the plane spanned by right and
     * up, with UVs covering the full 0 to 1 texture.
     */
    private static void addQuad(VertexConsumer vertices, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, int alpha) {
        addFlareVertex(vertices, matrix, center.subtract(right).subtract(up), 0.0f, 1.0f, alpha);
        addFlareVertex(vertices, matrix, center.add(right).subtract(up), 1.0f, 1.0f, alpha);
        addFlareVertex(vertices, matrix, center.add(right).add(up), 1.0f, 0.0f, alpha);
        addFlareVertex(vertices, matrix, center.subtract(right).add(up), 0.0f, 0.0f, alpha);
    }

    private static void addFlareVertex(VertexConsumer vertices, Matrix4f matrix, Vec3 point, float u, float v, int alpha) {
        vertices.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(170, 236, 255, alpha)
                .setUv(u, v);
    }

    /**
     * Emits a UV sphere as quads between adjacent latitude and longitude lines; phi runs from
     * -pi/2 at the bottom pole to pi/2 at the top, and rotation offsets theta so the sphere spins
     * about the vertical axis.
     */
    private static void renderSphere(
            VertexConsumer vertices,
            Matrix4f matrix,
            Vec3 center,
            float radius,
            float rotation,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        for (int latitude = 0; latitude < LATITUDE_SEGMENTS; latitude++) {
            float v0 = latitude / (float) LATITUDE_SEGMENTS;
            float v1 = (latitude + 1) / (float) LATITUDE_SEGMENTS;
            float phi0 = -Mth.HALF_PI + v0 * Mth.PI;
            float phi1 = -Mth.HALF_PI + v1 * Mth.PI;
            for (int longitude = 0; longitude < LONGITUDE_SEGMENTS; longitude++) {
                float u0 = longitude / (float) LONGITUDE_SEGMENTS;
                float u1 = (longitude + 1) / (float) LONGITUDE_SEGMENTS;
                float theta0 = u0 * Mth.TWO_PI + rotation;
                float theta1 = u1 * Mth.TWO_PI + rotation;
                addSphereVertex(vertices, matrix, center, radius, phi0, theta0, u0, v0, red, green, blue, alpha);
                addSphereVertex(vertices, matrix, center, radius, phi0, theta1, u1, v0, red, green, blue, alpha);
                addSphereVertex(vertices, matrix, center, radius, phi1, theta1, u1, v1, red, green, blue, alpha);
                addSphereVertex(vertices, matrix, center, radius, phi1, theta0, u0, v1, red, green, blue, alpha);
            }
        }
    }

    /**
     * Spherical to Cartesian conversion: cos(phi) is the horizontal ring radius and sin(phi) the
     * height, so y is the pole axis.
     */
    private static void addSphereVertex(
            VertexConsumer vertices,
            Matrix4f matrix,
            Vec3 center,
            float radius,
            float phi,
            float theta,
            float u,
            float v,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        float horizontal = Mth.cos(phi);
        float x = (float) center.x + radius * horizontal * Mth.cos(theta);
        float y = (float) center.y + radius * Mth.sin(phi);
        float z = (float) center.z + radius * horizontal * Mth.sin(theta);
        vertices.addVertex(matrix, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v);
    }

    /**
     * Per-frame snapshot computed once, so every pass reads the same interpolated values; center
     * is already camera-relative and age is in ticks, including the partial tick.
     */
    private record RenderedProjectile(Vec3 center, float radius, float rotation, boolean areaField, boolean chargedBubble, boolean chargedBeam, Vec3 direction, float glowMultiplier, float age) {
    }
}
