/*
 * Draws mana-sense auras in the world once the level has rendered. For each non-spell target in
 * CloverManaSenseClientState whose entity is alive and visible, it draws a rippling translucent
 * ellipsoid shell and a brighter ribbon orbiting inside it. renderAura sizes the shell from the
 * target's mana on a log scale and colours it by magic type, while renderManaPressureForm draws
 * the same shell and orbit from a given colour and intensity for other callers. Both build
 * camera-relative quads through renderShell, renderOrbit and addQuad into one buffer, which render
 * flushes explicitly.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.MagicKnightEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverManaSenseSyncPayload;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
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

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverManaSenseEffects {
    private static final int LONGITUDE_SEGMENTS = 20;
    private static final int LATITUDE_SEGMENTS = 10;
    /**
     * Mana at which the log-scaled size reaches 1.0 in renderAura; higher mana grows further, up
     * to the 1.25 clamp.
     */
    private static final double REFERENCE_MANA = 25_000.0D;

    private CloverManaSenseEffects() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        // Runs only at the after-level stage, once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        Map<Integer, CloverManaSenseClientState.SensedMana> targets = CloverManaSenseClientState.targets();
        if (targets.isEmpty()) {
            return;
        }

        // time adds the partial tick to the level's game time, so animation phases advance
        // smoothly between ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float time = minecraft.level.getGameTime() + partialTick;
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();

        // Draws into the main render target, with the pose multiplied by the event's model-view
        // matrix so vertices given relative to the camera land in place.
        minecraft.getMainRenderTarget().bindWrite(false);
        event.getPoseStack().pushPose();
        event.getPoseStack().mulPose(event.getModelViewMatrix());
        VertexConsumer buffer = buffers.getBuffer(CloverRenderTypes.manaSenseAura());
        Matrix4f matrix = event.getPoseStack().last().pose();
        for (Map.Entry<Integer, CloverManaSenseClientState.SensedMana> entry : targets.entrySet()) {
            // Spell targets are skipped here; CloverManaSenseOutline draws them as an outline
            // instead.
            if (entry.getValue().spell()) {
                continue;
            }
            Entity entity = minecraft.level.getEntity(entry.getKey());
            float visibility = CloverManaSenseClientState.visibility(entry.getKey());
            // The 0.001 threshold skips targets that have all but faded out.
            if (entity != null && entity.isAlive() && visibility > 0.001F) {
                renderAura(buffer, matrix, entity, entry.getValue(), time, partialTick, camera, visibility);
            }
        }
        // Flushes this render type now, so the auras are drawn during this stage.
        buffers.endBatch(CloverRenderTypes.manaSenseAura());
        event.getPoseStack().popPose();
    }

    private static void renderAura(
        VertexConsumer buffer,
        Matrix4f matrix,
        Entity entity,
        CloverManaSenseClientState.SensedMana sensed,
        float time,
        float partialTick,
        Vec3 camera,
        float visibility
    ) {
        // Interpolates between the previous and current tick positions, so the aura follows the
        // entity smoothly.
        Vec3 base = new Vec3(
            Mth.lerp(partialTick, entity.xo, entity.getX()),
            Mth.lerp(partialTick, entity.yo, entity.getY()),
            Mth.lerp(partialTick, entity.zo, entity.getZ())
        );

        // Bandits and magic knights are sized by their maximum mana, other targets by their current mana.
        double power = entity instanceof BanditEntity || entity instanceof MagicKnightEntity
            ? Math.max(1, sensed.maxMana())
            : Math.max(1, sensed.mana());
        // The log scale keeps huge mana values from giving huge auras: mana 25 000 gives
        // normalized 1.0 and radius 0.42 + 3.65 = 4.07, while mana 1 gives about 0.068 and radius
        // about 0.43. The 1.25 clamp caps the radius near 6.45.
        double normalized = Mth.clamp(Math.log1p(power) / Math.log1p(REFERENCE_MANA), 0.0D, 1.25D);
        double radius = 0.42D + 3.65D * Math.pow(normalized, 2.25D);
        if (sensed.spell()) {
            radius = 0.34D + radius * 0.46D;
        } else {
            // Non-spell shells are never narrower than the entity's bounding box plus a margin.
            radius = Math.max(radius, entity.getBbWidth() * 0.85D + 0.36D);
        }
        double verticalRadius = sensed.spell()
            ? Math.max(0.48D, radius * 0.72D)
            : Math.max(entity.getBbHeight() * 0.64D, radius * 1.08D);
        Vec3 center = base.add(0.0D, sensed.spell() ? entity.getBbHeight() * 0.50D : entity.getBbHeight() * 0.48D, 0.0D)
            .subtract(camera);
        // Fill is current over maximum mana, clamped to 0..1.
        double fill = Mth.clamp((double) sensed.mana() / Math.max(1, sensed.maxMana()), 0.0D, 1.0D);
        int rgb = magicColor(sensed.magicType());
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        float phase = time * 0.075F + entity.getId() * 0.713F;
        // Smoothstep of visibility eases the fade: visibility 0.5 gives 0.5, and 0.2 gives 0.104.
        float fade = visibility * visibility * (3.0F - 2.0F * visibility);
        // At full fade the shell alpha runs from 15 when empty to 33 when full, staying fainter
        // than the orbit's 60.
        int shellAlpha = Mth.floor((15.0F + 18.0F * (float) Math.sqrt(fill)) * fade);
        renderShell(buffer, matrix, center, radius, verticalRadius, phase, red, green, blue, shellAlpha, 0.0D);

        // The orbit runs just inside the shell at 84% of its radius, in a lighter tint of the same
        // colour.
        renderOrbit(
            buffer,
            matrix,
            center,
            radius * 0.84D,
            verticalRadius,
            phase,
            brighten(red),
            brighten(green),
            brighten(blue),
            Mth.floor(60.0F * fade)
        );
    }

    /**
     * Draws the shell and orbit at a given colour and intensity instead of sensed mana; intensity
     * 1 gives a radius of at least 2.57, shell alpha 58 and orbit alpha 145. Only the radius
     * clamps intensity to 0..1, and alphas above 255 are clamped in addVertex.
     */
    public static void renderManaPressureForm(
        VertexConsumer buffer,
        Matrix4f matrix,
        Entity entity,
        int rgb,
        float intensity,
        float time,
        float partialTick,
        Vec3 camera
    ) {
        Vec3 base = new Vec3(
            Mth.lerp(partialTick, entity.xo, entity.getX()),
            Mth.lerp(partialTick, entity.yo, entity.getY()),
            Mth.lerp(partialTick, entity.zo, entity.getZ())
        );
        double radius = Math.max(entity.getBbWidth() * 0.85D + 0.36D, 0.72D + Mth.clamp(intensity, 0.0F, 1.0F) * 1.85D);
        double verticalRadius = Math.max(entity.getBbHeight() * 0.64D, radius * 1.08D);
        Vec3 center = base.add(0.0D, entity.getBbHeight() * 0.48D, 0.0D).subtract(camera);
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        float phase = time * 0.075F + entity.getId() * 0.713F;
        int shellAlpha = Mth.floor(24.0F + intensity * 34.0F);
        renderShell(buffer, matrix, center, radius, verticalRadius, phase, red, green, blue, shellAlpha, 0.0D);
        renderOrbit(
            buffer,
            matrix,
            center,
            radius * 0.84D,
            verticalRadius,
            phase,
            brighten(red),
            brighten(green),
            brighten(blue),
            Mth.floor(70.0F + intensity * 75.0F)
        );
    }

    private static void renderShell(
        VertexConsumer buffer,
        Matrix4f matrix,
        Vec3 center,
        double radius,
        double verticalRadius,
        float phase,
        int red,
        int green,
        int blue,
        int alpha,
        double phaseOffset
    ) {
        // Tiles the ellipsoid into a 10 by 20 grid of quads, 200 in all; phi runs from -π/2 at the
        // bottom pole to π/2 at the top.
        for (int lat = 0; lat < LATITUDE_SEGMENTS; lat++) {
            double v0 = lat / (double) LATITUDE_SEGMENTS;
            double v1 = (lat + 1.0D) / LATITUDE_SEGMENTS;
            double phi0 = -Math.PI / 2.0D + Math.PI * v0;
            double phi1 = -Math.PI / 2.0D + Math.PI * v1;
            for (int lon = 0; lon < LONGITUDE_SEGMENTS; lon++) {
                double u0 = lon / (double) LONGITUDE_SEGMENTS;
                double u1 = (lon + 1.0D) / LONGITUDE_SEGMENTS;
                double theta0 = 6.2831854820251465D * u0;
                double theta1 = 6.2831854820251465D * u1;

                // Corners go around each cell in order, so the four vertices form one quad.
                Vec3 a = shellPoint(center, radius, verticalRadius, phi0, theta0, phase, phaseOffset);
                Vec3 b = shellPoint(center, radius, verticalRadius, phi0, theta1, phase, phaseOffset);
                Vec3 c = shellPoint(center, radius, verticalRadius, phi1, theta1, phase, phaseOffset);
                Vec3 d = shellPoint(center, radius, verticalRadius, phi1, theta0, phase, phaseOffset);
                addQuad(buffer, matrix, a, b, c, d, red, green, blue, alpha);
            }
        }
    }

    private static Vec3 shellPoint(
        Vec3 center,
        double radius,
        double verticalRadius,
        double phi,
        double theta,
        float phase,
        double phaseOffset
    ) {
        // Two sine waves of different frequency scale the surface by about 1 ± 0.08 and shift with
        // phase, making the shell ripple.
        double noise = 1.0D
            + Math.sin(theta * 3.0D + phi * 4.0D + phase + phaseOffset) * 0.055D
            + Math.sin(theta * 7.0D - phase * 1.8D + phaseOffset) * 0.025D;
        // Flame is zero on the lower half and grows with the square of height on the upper half,
        // raising five lobes (from theta × 5) by up to 22% of the vertical radius.
        double top = Mth.clamp(Math.sin(phi), 0.0D, 1.0D);
        double flame = top * top
            * Math.max(0.0D, Math.sin(theta * 5.0D - phase * 2.2D + phaseOffset))
            * verticalRadius * 0.22D;
        // Horizontal reach shrinks with cos(phi), which gives the ellipsoid its width of radius
        // and height of verticalRadius.
        double ring = Math.cos(phi) * radius * noise;
        return center.add(
            Math.cos(theta) * ring,
            Math.sin(phi) * verticalRadius * noise + flame,
            Math.sin(theta) * ring
        );
    }

    private static void renderOrbit(
        VertexConsumer buffer,
        Matrix4f matrix,
        Vec3 center,
        double radius,
        double verticalRadius,
        float phase,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        // The orbit is a flat vertical ribbon of 44 segments whose half thickness grows with
        // radius but never drops below 0.022, e.g. 0.056 at radius 4.
        int segments = 44;
        double halfWidth = Math.max(0.022D, radius * 0.014D);
        for (int i = 0; i < segments; i++) {
            double t0 = i / (double) segments;
            double t1 = (i + 1.0D) / segments;
            Vec3 a = orbitPoint(center, radius, verticalRadius, t0, phase);
            Vec3 b = orbitPoint(center, radius, verticalRadius, t1, phase);
            Vec3 lowA = a.add(0.0D, -halfWidth, 0.0D);
            Vec3 highA = a.add(0.0D, halfWidth, 0.0D);
            Vec3 lowB = b.add(0.0D, -halfWidth, 0.0D);
            Vec3 highB = b.add(0.0D, halfWidth, 0.0D);
            addQuad(buffer, matrix, lowA, lowB, highB, highA, red, green, blue, alpha);
        }
    }

    private static Vec3 orbitPoint(Vec3 center, double radius, double verticalRadius, double progress, float phase) {
        // The angle advances 1.45 times the shared span per unit progress, while the height sine
        // advances twice it, so the band rises and falls out of step with its sweep; phase spins
        // it at 1.8 and shifts its height wave over time.
        double angle = progress * 6.2831854820251465D * 1.45D + phase * 1.8D;
        double y = Math.sin(progress * 6.2831854820251465D * 2.0D + phase) * verticalRadius * 0.42D;
        return center.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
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

    private static void addVertex(
        VertexConsumer buffer,
        Matrix4f matrix,
        Vec3 point,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        // Alpha is clamped to 0..255 here, so callers may pass any computed alpha.
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
            .setColor(red, green, blue, Mth.clamp(alpha, 0, 255));
    }

    private static int magicColor(int magicType) {
        // An attribute colour encoded in the magic type wins; otherwise the type's ChatFormatting
        // glow colour is used, and a fixed fallback covers a null formatting or one without a
        // colour.
        if (CloverManaSenseSyncPayload.hasEncodedAttributeColor(magicType)) {
            return CloverManaSenseSyncPayload.decodeAttributeColor(magicType);
        }
        ChatFormatting formatting = CloverMagicData.magicGlowColor(magicType);
        Integer color = formatting == null ? null : formatting.getColor();
        return color == null ? 0xFFE066 : color;
    }

    private static int brighten(int component) {
        // Moves a channel a third of the way to 255: 0 becomes 85, and 200 becomes 218.
        return Mth.clamp(component + (255 - component) / 3, 0, 255);
    }
}
