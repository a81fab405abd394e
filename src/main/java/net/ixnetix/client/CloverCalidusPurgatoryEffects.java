/*
 * Draws an expanding ring of flames, a glowing ground disc and scattered flame blades for each
 * purgatory cast the server reports, and tints and shortens the fog while the player stands inside
 * one. add stores one Field per cast id, stamped with the level's game tick. The render handler
 * drops expired fields and builds camera-relative quads for each remaining one through
 * renderFlameWall, renderGroundDisc and renderFlameBlade. Those all go through quad and vertex
 * into a single purgatory buffer that is flushed once per frame. The two fog handlers read the
 * same FIELDS map through nearbyHeat, which measures how deep the player stands in the strongest
 * active field.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverPurgatoryShape;
import net.ixnetix.network.CloverCalidusPurgatoryVisualPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverCalidusPurgatoryEffects {
    /**
     * Angular slices per ring, shared by the walls and the ground disc; 72 gives 5-degree quads.
     */
    private static final int SEGMENTS = 72;
    /**
     * Keyed by cast id, so a repeated payload for the same cast replaces the earlier field and
     * restarts its timer.
     */
    private static final Map<UUID, Field> FIELDS = new HashMap<>();

    private CloverCalidusPurgatoryEffects() {
    }

    /**
     * Ignored when no client level is loaded, since the start tick is read from the level clock.
     * The cast id also serves as the ink owner handed to CloverSharedInk.select, and each field
     * added here is marked soul, which selects the blue palettes.
     */
    public static void add(CloverCalidusPurgatoryVisualPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        FIELDS.put(payload.castId(), new Field(
            payload.castId(),
            new Vec3(payload.x(), payload.y(), payload.z()),
            payload.maxRadius(),
            payload.durationTicks(),
            true,
            minecraft.level.getGameTime()
        ));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage draws, so each field is drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || FIELDS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            // Without a level or player the stored start ticks have no clock to compare against,
            // so every field is dropped.
            FIELDS.clear();
            return;
        }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float now = minecraft.level.getGameTime() + partial;
        // A field is kept for 12 ticks past its duration; e.g. a 100-tick field started at tick
        // 500 is removed once its age, partial tick included, passes 112.
        FIELDS.entrySet().removeIf(entry -> (float) (minecraft.level.getGameTime() - entry.getValue().startedAt) + partial > entry.getValue().duration + 12F);
        if (FIELDS.isEmpty()) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        PoseStack pose = event.getPoseStack();
        // Draws into the main framebuffer; false leaves the viewport as it is.
        minecraft.getMainRenderTarget().bindWrite(false);
        pose.pushPose();
        // Only the view matrix is applied, because renderField already makes positions
        // camera-relative.
        pose.mulPose(event.getModelViewMatrix());
        VertexConsumer vertices = buffers.getBuffer(CloverPurgatoryRenderTypes.purgatory());
        Matrix4f matrix = pose.last().pose();
        for (Field field : CloverSharedInk.selected(FIELDS.values(), field -> CloverSharedInk.select(field.inkOwner))) {
            renderField(vertices, matrix, field, camera, now, partial);
        }
        // Flushed once after all fields, so every field's quads are submitted in one batch.
        buffers.endBatch(CloverPurgatoryRenderTypes.purgatory());
        pose.popPose();
    }

    private static void renderField(VertexConsumer out, Matrix4f matrix, Field field, Vec3 camera, float now, float partial) {
        // The partial tick is added so the animation moves smoothly between game ticks.
        float age = (float) (Minecraft.getInstance().level.getGameTime() - field.startedAt) + partial;
        float progress = Mth.clamp(age / field.duration, 0F, 1F);
        float eased = progress * progress * (3F - 2F * progress);
        // Fades over the last 12 ticks of the duration: with duration 100, age 88 gives 1, age 94
        // gives 0.5 and age 100 gives 0.
        float endFade = 1F - Mth.clamp((age - field.duration + 12F) / 12F, 0F, 1F);
        double radius = CloverPurgatoryShape.radius(field.maxRadius, progress);
        double height = 10D + radius * 1.08D;
        // Fraction of the maximum radius reached, clamped to 0..1; it raises alpha, adds blades
        // and widens the faint outer sheet.
        float expansion = Mth.clamp((float) (radius / field.maxRadius), 0F, 1F);
        Vec3 center = field.center.subtract(camera);
        // Alpha runs from 128 up to 160 as the field expands, times the end fade; e.g. expansion
        // 0.5 with fade 1 gives 144.
        int alpha = Mth.floor((128F + expansion * 32F) * endFade);
        int[] outer = field.soul ? new int[] {3, 112, 255} : new int[] {255, 56, 3};
        int[] middle = field.soul ? new int[] {14, 196, 255} : new int[] {255, 148, 18};
        int[] core = field.soul ? new int[] {70, 236, 255} : new int[] {255, 236, 110};

        // Four nested walls with different radii, heights and wave phases, so their crests don't
        // line up. The outer wall sits at full radius and a faint sheet just outside it. The inner
        // and core walls stand taller as they sit closer to the center.
        renderFlameWall(out, matrix, center, radius, height * 0.72D, outer, alpha, now, 0D);
        renderFlameWall(out, matrix, center, radius * (1.015D + expansion * 0.045D), height * (0.50D + expansion * 0.22D), middle, Mth.floor(alpha * (0.16F + expansion * 0.18F)), now, 5.4D);
        renderFlameWall(out, matrix, center, radius * 0.67D, height * 0.94D, middle, Mth.floor(alpha * 0.82F), now, 1.7D);
        renderFlameWall(out, matrix, center, radius * 0.34D, height * 1.18D, core, Mth.floor(alpha * 0.68F), now, 3.1D);
        renderGroundDisc(out, matrix, center.add(0D, 0.035D, 0D), radius, outer, Mth.floor(alpha * 0.48F));

        // Blade count grows from 10 to 22 with expansion.
        int blades = 10 + Mth.floor(expansion * 12F);
        for (int i = 0; i < blades; i++) {
            double angle = (Math.PI * 2D * i / blades) + now * 0.018D;
            // (i * 37) % 11 scatters blades between 0.18 and 0.86 of the radius without
            // randomness, so each blade keeps its place between frames; e.g. i = 1 gives 4, so
            // 0.18 + 0.68 * 0.4 = 0.452.
            double distance = radius * (0.18D + 0.68D * ((i * 37) % 11) / 10D);
            Vec3 base = center.add(Math.cos(angle) * distance, 0.05D, Math.sin(angle) * distance);
            renderFlameBlade(out, matrix, base, angle, radius * 0.07D + 0.8D, height * (0.42D + (i % 4) * 0.09D + expansion * 0.16D), i % 3 == 0 ? core : middle, Mth.floor(alpha * (0.48F + expansion * 0.16F)));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void purgatoryFogColor(ViewportEvent.ComputeFogColor event) {
        float heat = nearbyHeat();
        if (heat <= 0.001F) {
            return;
        }
        // Palette follows whichever field type heats the player most; a tie picks soul.
        boolean soul = nearbyHeat(true) >= nearbyHeat(false);
        // Heat scaled by 0.86 caps the blend toward the cyan or orange target at 86%.
        event.setRed(Mth.lerp(heat * 0.86F, event.getRed(), soul ? 0.06F : 0.96F));
        event.setGreen(Mth.lerp(heat * 0.86F, event.getGreen(), soul ? 0.66F : 0.30F));
        event.setBlue(Mth.lerp(heat * 0.86F, event.getBlue(), soul ? 0.96F : 0.04F));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void purgatoryFogDistance(ViewportEvent.RenderFog event) {
        float heat = nearbyHeat();
        if (heat <= 0.001F) {
            return;
        }
        // Cuts the far plane by up to 82% but never below 5 blocks; e.g. far 192 at heat 1 gives
        // 34.56.
        float far = Math.max(5F, event.getFarPlaneDistance() * (1F - heat * 0.82F));
        // Near plane moves in to 2.5% of the new far plane only if that is closer than the current
        // one.
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), Math.max(0F, far * 0.025F)));
        event.setFarPlaneDistance(far);
        // NeoForge applies the changed fog distances only when this event is cancelled.
        event.setCanceled(true);
    }

    private static float nearbyHeat() {
        return Math.max(nearbyHeat(true), nearbyHeat(false));
    }

    /**
     * Uses whole game ticks and skips fields past their duration, so the fog clears when the
     * duration ends.
     */
    private static float nearbyHeat(boolean soul) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return 0F;
        }
        long now = minecraft.level.getGameTime();
        float strongest = 0F;
        for (Field field : CloverSharedInk.selected(FIELDS.values(), field -> CloverSharedInk.select(field.inkOwner))) {
            if (field.soul != soul || now - field.startedAt > field.duration) {
                continue;
            }
            float progress = Mth.clamp((float) (now - field.startedAt) / field.duration, 0F, 1F);
            float eased = progress * progress * (3F - 2F * progress);
            double radius = CloverPurgatoryShape.radius(field.maxRadius, progress);
            double distance = horizontalDistance(minecraft.player.position(), field.center);
            // Heat falls linearly from 1 at the center to 0 at 1.15 times the current radius and
            // is then squared; e.g. radius 10 and distance 5.75 give 0.5, squared to 0.25.
            float heat = 1F - Mth.clamp((float) (distance / (radius * 1.15D)), 0F, 1F);
            strongest = Math.max(strongest, heat * heat);
        }
        return strongest;
    }

    /**
     * Height is ignored, so standing above or below a field still counts as inside it.
     */
    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double x = first.x - second.x;
        double z = first.z - second.z;
        return Math.sqrt(x * x + z * z);
    }

    /**
     * Each quad rises from the base circle to a top ring pulled in to 76% of the radius, so the
     * wall leans inward. Neighbouring quads compute their shared edge with the same wave index,
     * which keeps the top edge continuous. Since wave stays in 0..1, the top varies between 72%
     * and 100% of height.
     */
    private static void renderFlameWall(VertexConsumer out, Matrix4f matrix, Vec3 center, double radius, double height, int[] color, int alpha, float time, double phase) {
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = 6.2831855F * i / SEGMENTS;
            double a1 = 6.2831855F * (i + 1) / SEGMENTS;
            double h0 = height * (0.72D + 0.28D * wave(i, time, phase));
            double h1 = height * (0.72D + 0.28D * wave(i + 1, time, phase));
            Vec3 b0 = center.add(Math.cos(a0) * radius, 0D, Math.sin(a0) * radius);
            Vec3 b1 = center.add(Math.cos(a1) * radius, 0D, Math.sin(a1) * radius);
            Vec3 t1 = center.add(Math.cos(a1) * radius * 0.76D, h1, Math.sin(a1) * radius * 0.76D);
            Vec3 t0 = center.add(Math.cos(a0) * radius * 0.76D, h0, Math.sin(a0) * radius * 0.76D);
            quad(out, matrix, b0, b1, t1, t0, i / (float) SEGMENTS, (i + 1) / (float) SEGMENTS, color, alpha);
        }
    }

    /**
     * Annulus from 12% of the radius out to the rim; inner corners go first so quad fades it out
     * toward the rim.
     */
    private static void renderGroundDisc(VertexConsumer out, Matrix4f matrix, Vec3 center, double radius, int[] color, int alpha) {
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = 6.2831855F * i / SEGMENTS;
            double a1 = 6.2831855F * (i + 1) / SEGMENTS;
            Vec3 outer0 = center.add(Math.cos(a0) * radius, 0D, Math.sin(a0) * radius);
            Vec3 outer1 = center.add(Math.cos(a1) * radius, 0D, Math.sin(a1) * radius);
            Vec3 inner1 = center.add(Math.cos(a1) * radius * 0.12D, 0D, Math.sin(a1) * radius * 0.12D);
            Vec3 inner0 = center.add(Math.cos(a0) * radius * 0.12D, 0D, Math.sin(a0) * radius * 0.12D);
            quad(out, matrix, inner0, inner1, outer1, outer0, i / (float) SEGMENTS, (i + 1) / (float) SEGMENTS, color, alpha);
        }
    }

    /**
     * side points along the blade's own angle, which renderField also uses to place it, so each
     * blade stands as a flat radial sheet. Its top edge slants from the shoulder at 72% height up
     * to the tip.
     */
    private static void renderFlameBlade(VertexConsumer out, Matrix4f matrix, Vec3 base, double angle, double width, double height, int[] color, int alpha) {
        Vec3 side = new Vec3(Math.cos(angle) * width, 0D, Math.sin(angle) * width);
        Vec3 left = base.subtract(side);
        Vec3 right = base.add(side);
        Vec3 tip = base.add(0D, height, 0D);
        Vec3 shoulder = base.add(0D, height * 0.72D, 0D);
        quad(out, matrix, left, right, tip.add(side.scale(0.06D)), shoulder.subtract(side.scale(0.06D)), 0F, 1F, color, alpha);
    }

    /**
     * Two sines drifting in opposite directions, each spanning ±0.25 around 0.5, so the result
     * stays within 0..1.
     */
    private static double wave(int index, float time, double phase) {
        return 0.5D + 0.25D * Math.sin(index * 1.71D + time * 0.17D + phase) + 0.25D * Math.sin(index * 0.43D - time * 0.29D + phase * 2D);
    }

    /**
     * a and b carry the alpha while c and d get 0, so every quad fades from its first edge to its
     * second; callers order the corners to choose the fade direction.
     */
    private static void quad(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float u1, int[] color, int alpha) {
        vertex(out, matrix, a, u0, 0F, color, alpha);
        vertex(out, matrix, b, u1, 0F, color, alpha);
        vertex(out, matrix, c, u1, 1F, color, 0);
        vertex(out, matrix, d, u0, 1F, color, 0);
    }

    /**
     * Alpha is clamped to 0..255 here, so callers pass scaled values unchecked.
     */
    private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 point, float u, float v, int[] color, int alpha) {
        out.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
            .setUv(u, v)
            .setColor(color[0], color[1], color[2], Mth.clamp(alpha, 0, 255));
    }

    /**
     * inkOwner holds the cast id used for CloverSharedInk.select; duration is in ticks and
     * startedAt is the level game time when the field was added.
     */
    private record Field(UUID inkOwner, Vec3 center, float maxRadius, int duration, boolean soul, long startedAt) {
    }
}
