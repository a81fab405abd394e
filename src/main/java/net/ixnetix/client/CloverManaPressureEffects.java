/*
 * Draws mana pressure on the client from the state in CloverManaPressureClientState, using
 * NeoForge event handlers. For each visible pressure source it draws the source's form plus three
 * rings spreading over the ground. While the local player is being pressured, the smoothed
 * intensity drives a screen overlay with text, darker tinted fog, a shorter fog distance and a
 * camera shake. Most effects are shaped with smoothStep so they fade in gently instead of jumping
 * at their thresholds.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverManaPressureEffects {
    /**
     * Each ring is built from 36 quads of 10 degrees each.
     */
    private static final int SEGMENTS = 36;

    private CloverManaPressureEffects() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void renderWorld(RenderLevelStageEvent event) {
        // Only the after-level stage draws, so the rings go on top of the finished world.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        Map<Integer, CloverManaPressureClientState.PressureEffect> effects = CloverManaPressureClientState.effects();
        if (effects.isEmpty()) {
            return;
        }

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float time = minecraft.level.getGameTime() + partialTick;
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        minecraft.getMainRenderTarget().bindWrite(false);
        event.getPoseStack().pushPose();
        // Vertex positions below are given relative to the camera, so the model-view matrix is
        // applied once here and its pose captured for all sources.
        event.getPoseStack().mulPose(event.getModelViewMatrix());
        VertexConsumer buffer = buffers.getBuffer(CloverRenderTypes.manaPressure());
        Matrix4f matrix = event.getPoseStack().last().pose();

        for (CloverManaPressureClientState.PressureEffect effect : effects.values()) {
            Entity source = minecraft.level.getEntity(effect.sourceEntityId());
            if (source == null || !source.isAlive()) {
                continue;
            }
            // Other sources are drawn only when the player can see them, but the player's own
            // pressure always is.
            if (source != minecraft.player && !minecraft.player.hasLineOfSight(source)) {
                continue;
            }
            renderPressure(buffer, matrix, source, effect, time, partialTick, camera);
        }
        // The batch is flushed before the pose is popped, while the matrix used for these vertices
        // still applies.
        buffers.endBatch(CloverRenderTypes.manaPressure());
        event.getPoseStack().popPose();
    }

    @SubscribeEvent
    public static void renderAffectedOverlay(RenderGuiEvent.Post event) {
        float intensity = CloverManaPressureClientState.smoothedAffectedIntensity();
        if (intensity <= 0.004F) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Pulse swings between 0.44 and 1.0 with game time.
        float pulse = 0.72F + 0.28F * Mth.sin(minecraft.level.getGameTime() * 0.42F);
        float visibility = smoothStep(intensity);
        // Example: at intensity 1 with visibility 1 and pulse 1, the edge alpha is 166, the dark
        // band alpha 126 and the band thickness 32 pixels.
        int edgeAlpha = Mth.clamp(Mth.floor((34.0F + intensity * 132.0F) * pulse * visibility), 0, 190);
        int darkAlpha = Mth.clamp(Mth.floor((22.0F + intensity * 104.0F) * visibility), 0, 150);
        int rgb = CloverManaPressureClientState.affectedColor();
        int edge = (edgeAlpha << 24) | rgb;
        int darkness = darkAlpha << 24;
        int thickness = 10 + Mth.floor(intensity * 22.0F);

        // Darkens the whole screen only above intensity 0.30. Example: at 0.65 the input is 0.5,
        // smoothStep gives 0.5, and the alpha is 21 out of a maximum 42.
        int worldDarkness = Mth.clamp(Mth.floor(smoothStep(Mth.clamp((intensity - 0.30F) / 0.70F, 0.0F, 1.0F))
            * 42.0F), 0, 42) << 24;
        graphics.fill(0, 0, width, height, worldDarkness);

        // The side bands run only between the top and bottom bands, so the corners aren't covered
        // twice with doubled alpha.
        graphics.fill(0, 0, width, thickness, darkness);
        graphics.fill(0, height - thickness, width, height, darkness);
        graphics.fill(0, thickness, thickness, height - thickness, darkness);
        graphics.fill(width - thickness, thickness, width, height - thickness, darkness);
        graphics.fill(0, 0, width, 3, edge);
        graphics.fill(0, height - 3, width, height, edge);
        graphics.fill(0, 0, 3, height, edge);
        graphics.fill(width - 3, 0, width, height, edge);

        int streakAlpha = Mth.clamp(Mth.floor((20.0F + intensity * 94.0F) * visibility), 0, 130);
        int streakColor = (streakAlpha << 24) | rgb;
        for (int i = 0; i < 9; i++) {
            // Nine streaks scroll three pixels per tick and wrap within a band that starts 14
            // pixels from the top; the right-hand streak mirrors each one vertically.
            int y = 14 + Math.floorMod(i * 47 + (int) minecraft.level.getGameTime() * 3, Math.max(18, height - 28));
            int length = 18 + Mth.floor(intensity * (28 + i % 3 * 12));
            graphics.fill(0, y, length, y + 1, streakColor);
            graphics.fill(width - length, height - y, width, height - y + 1, streakColor);
        }

        if (intensity >= 0.24F) {
            int textY = height / 2 + 35;
            int textColor = 0xFF000000 | rgb;
            CloverManaPressureClientState.PressureEffect strongest = CloverManaPressureClientState.strongestAffected();
            // The dark copy one pixel down and right is drawn first as a shadow under the colored
            // text.
            graphics.drawCenteredString(minecraft.font, "MANA PRESSURE", width / 2 + 1, textY + 1, 0xE0000000);
            graphics.drawCenteredString(minecraft.font, "MANA PRESSURE", width / 2, textY, textColor);
            if (intensity >= 0.52F) {
                graphics.drawCenteredString(minecraft.font, "Your power is being suppressed", width / 2, textY + 12, 0xFFD8D8D8);
            }
            if (strongest != null && strongest.sourceMana() > 0) {
                graphics.drawCenteredString(minecraft.font, "Yami Mana: " + strongest.sourceMana(),
                    width / 2, textY + 24, 0xFFE8D9FF);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pressureFogColor(ViewportEvent.ComputeFogColor event) {
        float pressure = fogStrength();
        if (pressure <= 0.004F) {
            return;
        }
        // Fog starts darkening above 0.32 and reaches at most 82% of the way to a dim tint of the
        // pressure color.
        float darkness = smoothStep(Mth.clamp((pressure - 0.32F) / 0.68F, 0.0F, 1.0F)) * 0.82F;
        int color = CloverManaPressureClientState.affectedColor();
        // Each channel is scaled to 5.5% of its value; a red byte of 112 gives about 0.024.
        float tintRed = ((color >> 16) & 0xFF) / 255.0F * 0.055F;
        float tintGreen = ((color >> 8) & 0xFF) / 255.0F * 0.055F;
        float tintBlue = (color & 0xFF) / 255.0F * 0.055F;
        event.setRed(Mth.lerp(darkness, event.getRed(), tintRed));
        event.setGreen(Mth.lerp(darkness, event.getGreen(), tintGreen));
        event.setBlue(Mth.lerp(darkness, event.getBlue(), tintBlue));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pressureFogDistance(ViewportEvent.RenderFog event) {
        float pressure = fogStrength();
        if (pressure <= 0.20F) {
            return;
        }
        // Between 0.20 and 0.28 the fog factor is still 0, so the far plane stays as it was.
        float fog = smoothStep(Mth.clamp((pressure - 0.28F) / 0.72F, 0.0F, 1.0F));
        float originalFar = event.getFarPlaneDistance();
        // The far plane shrinks by up to 78% but not below 6 blocks. Example: 192 at full pressure
        // gives 42.24.
        float far = Math.max(6.0F, originalFar * (1.0F - fog * 0.78F));
        event.setFarPlaneDistance(Math.min(originalFar, far));
        // The near plane is kept within 3.5% of the new far plane, so fog doesn't start beyond
        // where it ends.
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), Math.max(0.0F, far * 0.035F)));
        // NeoForge only applies the changed fog distances when this event is canceled.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cameraPressure(ViewportEvent.ComputeCameraAngles event) {
        float strength = CloverManaPressureClientState.smoothedAffectedIntensity();
        if (strength <= 0.004F) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        double time = minecraft.level.getGameTime() + event.getPartialTick();
        // A strong, fast quake is added only above 0.72; below that the shake is slow and gentle.
        float quake = smoothStep(Mth.clamp((strength - 0.72F) / 0.28F, 0.0F, 1.0F));
        // Example: strength 1 gives a base of 1, and strength 0.5 gives 0.3625, so the shake grows
        // faster than the intensity.
        float baseShake = strength * (0.45F + strength * 0.55F);
        float yawShake = Mth.sin((float) (time * 1.87D)) * 0.52F * baseShake
            + Mth.sin((float) (time * 8.90D + 0.4D)) * 2.60F * quake;
        float pitchShake = Mth.sin((float) (time * 2.41D + 0.8D)) * 0.42F * baseShake
            + Mth.sin((float) (time * 11.30D + 1.2D)) * 2.15F * quake;
        float rollShake = Mth.sin((float) (time * 3.13D + 1.7D)) * 0.92F * baseShake
            + Mth.sin((float) (time * 9.70D + 2.1D)) * 3.40F * quake;
        event.setYaw(event.getYaw() + yawShake);
        // Pitch is clamped so the shake can't tip the camera past straight up or down.
        event.setPitch(Mth.clamp(event.getPitch() + pitchShake, -90.0F, 90.0F));
        event.setRoll(event.getRoll() + rollShake);
    }

    private static float fogStrength() {
        return CloverManaPressureClientState.smoothedAffectedIntensity();
    }

    private static float smoothStep(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        // Hermite curve 3v² − 2v³: 0 and 1 stay fixed, 0.5 stays 0.5, and 0.25 becomes 0.15625.
        return value * value * (3.0F - 2.0F * value);
    }

    private static void renderPressure(VertexConsumer buffer, Matrix4f matrix, Entity source,
            CloverManaPressureClientState.PressureEffect effect, float time, float partialTick, Vec3 camera) {
        CloverManaSenseEffects.renderManaPressureForm(buffer, matrix, source, effect.color(),
            effect.intensity(), time, partialTick, camera);
        // Position is interpolated between the last and current tick, then made camera-relative to
        // match the matrix set up in renderWorld.
        Vec3 position = new Vec3(
            Mth.lerp(partialTick, source.xo, source.getX()),
            Mth.lerp(partialTick, source.yo, source.getY()),
            Mth.lerp(partialTick, source.zo, source.getZ()))
            .subtract(camera);
        float intensity = effect.intensity();
        // Adding the entity id offsets the phase, so nearby sources don't pulse in step.
        float phase = time * 0.11F + source.getId() * 0.37F;
        float pulse = 0.5F + 0.5F * Mth.sin(phase * 2.4F);
        // The base radius never drops below a size derived from the entity's hitbox width, so
        // rings start outside larger bodies.
        double radius = Math.max(source.getBbWidth() * 0.80D + 0.55D,
            1.0D + intensity * 1.35D + pulse * 0.16D);
        int red = (effect.color() >> 16) & 0xFF;
        int green = (effect.color() >> 8) & 0xFF;
        int blue = effect.color() & 0xFF;
        int brightRed = brighten(red);
        int brightGreen = brighten(green);
        int brightBlue = brighten(blue);

        for (int ring = 0; ring < 3; ring++) {
            // Ring offsets of a third keep the three rings spread apart as each one grows from 0
            // to 1 progress and wraps.
            float progress = Mth.frac(phase * (0.38F + ring * 0.025F) + ring / 3.0F);
            double ringRadius = radius * 0.72D + progress * (2.2D + intensity * 4.8D);
            // Each ring fades as it expands, from 45 + 100 × intensity alpha at the start to 0 at
            // the wrap.
            int alpha = Mth.floor((1.0F - progress) * (45.0F + intensity * 100.0F));
            // Each ring is lifted a little more than the previous one, so the rings and the ground
            // don't lie in the same plane.
            renderGroundRing(buffer, matrix, position.add(0.0D, 0.035D + ring * 0.008D, 0.0D),
                ringRadius, 0.035D + intensity * 0.075D, brightRed, brightGreen, brightBlue, alpha);
        }
    }

    private static void renderGroundRing(VertexConsumer buffer, Matrix4f matrix, Vec3 center,
            double radius, double width, int red, int green, int blue, int alpha) {
        // A ring that has fully faded is skipped without emitting vertices.
        if (alpha <= 0) {
            return;
        }
        for (int segment = 0; segment < SEGMENTS; segment++) {
            double angle0 = 6.2831855F * segment / SEGMENTS;
            double angle1 = 6.2831855F * (segment + 1) / SEGMENTS;
            Vec3 outer0 = center.add(Math.cos(angle0) * (radius + width), 0.0D, Math.sin(angle0) * (radius + width));
            Vec3 outer1 = center.add(Math.cos(angle1) * (radius + width), 0.0D, Math.sin(angle1) * (radius + width));
            // The inner radius is clamped at 0, so a width larger than the radius gives a filled
            // disc instead of inverted quads.
            Vec3 inner1 = center.add(Math.cos(angle1) * Math.max(0.0D, radius - width), 0.0D,
                Math.sin(angle1) * Math.max(0.0D, radius - width));
            Vec3 inner0 = center.add(Math.cos(angle0) * Math.max(0.0D, radius - width), 0.0D,
                Math.sin(angle0) * Math.max(0.0D, radius - width));
            addQuad(buffer, matrix, outer0, outer1, inner1, inner0, red, green, blue, alpha);
        }
    }

    private static void addQuad(VertexConsumer buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            int red, int green, int blue, int alpha) {
        // Vertices go outer0, outer1, inner1, inner0, in a loop around the quad's edge.
        addVertex(buffer, matrix, a, red, green, blue, alpha);
        addVertex(buffer, matrix, b, red, green, blue, alpha);
        addVertex(buffer, matrix, c, red, green, blue, alpha);
        addVertex(buffer, matrix, d, red, green, blue, alpha);
    }

    private static void addVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point,
            int red, int green, int blue, int alpha) {
        // Alpha is clamped here, so callers may pass values outside 0..255.
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
            .setColor(red, green, blue, Mth.clamp(alpha, 0, 255));
    }

    private static int brighten(int color) {
        // Lifts every channel toward white: 112 becomes 156, and 255 would be 263 but is capped at
        // 255.
        return Math.min(255, 72 + color * 3 / 4);
    }
}
