/*
 * Keeps the latest Doppelganger cast view for each caster id on the client and draws its effects.
 * receive stores or drops views. submerge flattens or hides the two linked entities while a cast
 * is young. The level-stage renderer draws a ground pool under each side and, in the impact phase,
 * two arching slashes. Both event paths call world() first, so views never outlive the ClientLevel
 * they arrived in, and both filter casts through CloverSharedInk.selected; a view lapses 30 ticks
 * after its start.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.ixnetix.network.CloverDoppelganger;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;

/** Client pools, sinking and slashes for Doppelganger casts. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverDoppelgangerEffects {
    /**
     * Keyed by the view's first id, so a newer view for the same caster replaces the older one.
     */
    private static final Map<Integer, CloverDoppelganger.View> casts = new HashMap<>();
    private static ClientLevel level;

    /** Entity ids are unique only within a Minecraft world, so clear casts across world changes. */
    private static void world() {
        ClientLevel next = Minecraft.getInstance().level;
        if (next != level) {
            casts.clear();
            level = next;
        }
    }

    /**
     * A negative phase removes the cast; any other view is stored only while a level is loaded.
     */
    public static void receive(CloverDoppelganger.View view) {
        world();
        if (view.phase() < 0) casts.remove(view.first());
        else if (level != null) casts.put(view.first(), view);
    }

    @SubscribeEvent
    public static void submerge(RenderLivingEvent.Pre<?, ?> event) {
        world();
        if (level == null) return;
        int id = event.getEntity().getId();
        for (CloverDoppelganger.View v : CloverSharedInk.selected(casts.values(), c -> CloverSharedInk.select(c.first()))) {
            if (id != v.first() && id != v.second()) continue;
            // Age in ticks, including the partial tick so the scaling moves smoothly between
            // ticks.
            double age = level.getGameTime() + event.getPartialTick() - v.start();
            // Outside the 0–30 tick window the entity renders normally, and this returns without
            // checking further casts.
            if (age < 0 || age > 30.0) return;
            // Phase 0 sinks: height stays 1 until age 4 and is 0 from age 12, e.g. age 8 gives 1 −
            // 0.5 = 0.5. Any other phase rises: 0 at age 15, 1 at age 19.
            double height = v.phase() == 0
                    ? 1.0 - Math.clamp((age - 4.0) / 8.0, 0, 1)
                    : Math.clamp((age - 16.0 + 1) / 4.0, 0, 1);
            // Zero height cancels the render outright, while a partial height squashes the model
            // vertically.
            if (height <= 0.0) event.setCanceled(true);
            else if (height < 1.0) event.getPoseStack().scale(1f, (float) height, 1f);
            // Only the first matching cast affects an entity.
            return;
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        CloverSharedInk.groups(() -> renderSharedGroup(event));
    }

    private static void renderSharedGroup(RenderLevelStageEvent event) {
        // Runs only at the after-level stage, and is skipped whenever
        // CloverShaderCompatibility.shadowPass() reports true.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        world();
        if (level == null || casts.isEmpty()) return;
        if (!CloverShadowRenderTypes.ready()) return;
        if (CloverShaderCompatibility.shadowPass()) return;
        double now = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Expired casts are pruned here, 30 ticks after start, which is the same window submerge
        // uses.
        casts.values().removeIf(v -> now - v.start() > 30.0);
        Uniform clock = CloverShadowRenderTypes.shader().getUniform("Clock");
        // Clock is game time in seconds (0.05 per tick), wrapped every 24000 ticks so the float
        // keeps its precision.
        if (clock != null) clock.set((float) (now % 24000.0) * 0.05f);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // The model-view matrix plus the negated camera position lets the effects be emitted
        // directly in world coordinates.
        pose.mulPose(event.getModelViewMatrix());
        Vec3 eye = event.getCamera().getPosition();
        pose.translate(-eye.x, -eye.y, -eye.z);
        Matrix4f matrix = pose.last().pose();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(CloverShadowRenderTypes.beam());
        for (CloverDoppelganger.View v : CloverSharedInk.selected(casts.values(), c -> CloverSharedInk.select(c.first()))) {
            double age = now - v.start();
            boolean impact = v.phase() == 1;
            // t runs from 0 at age 16 to 1 at age 30.
            double t = Math.clamp((age - 16.0) / 14.0, 0, 1);
            // Impact pools shrink as 1.35·(1 − t²), e.g. age 23 gives t = 0.5 and radius ≈ 1.01.
            // Other pools grow to 1.18 over the first 5 ticks.
            double radius = impact ? 1.35 * (1.0 - t * t) : 1.18 * Math.clamp(age / 5.0, 0, 1);
            pool(matrix, out, v.left(), radius);
            pool(matrix, out, v.right(), radius);
            if (impact && t < 1.0) {
                // Horizontal unit vector from left to right, negated for the right slash. Each
                // slash therefore starts on its own figure's outer side and ends shifted past the
                // aim point toward the other figure.
                Vec3 lateral = v.right().subtract(v.left()).multiply(1, 0, 1).normalize();
                slash(matrix, out, v.left(), v.aim(), lateral, t);
                slash(matrix, out, v.right(), v.aim(), lateral.scale(-1), t);
            }
        }
        // Flushes the beam batch before the pose is popped.
        buffers.endBatch(CloverShadowRenderTypes.beam());
        pose.popPose();
    }

    private static void pool(Matrix4f m, VertexConsumer out, Vec3 feet, double radius) {
        // Square of side 2·radius lifted 0.035 above the feet, with UVs spanning 0–1 across it.
        Vec3 c = feet.add(0, 0.035, 0);
        vertex(m, out, c.add(-radius, 0, -radius), 0, 0, false, 1f);
        vertex(m, out, c.add(-radius, 0, radius), 0, 1, false, 1f);
        vertex(m, out, c.add(radius, 0, radius), 1, 1, false, 1f);
        vertex(m, out, c.add(radius, 0, -radius), 1, 0, false, 1f);
    }

    /** An arched strike from the caster's shoulder toward the aim point, its head running ahead of its tail. */
    private static void slash(Matrix4f m, VertexConsumer out, Vec3 feet, Vec3 aim,
                              Vec3 across, double t) {
        // Starts at shoulder height shifted 0.55 outward, and ends 0.55 below the aim point
        // shifted one unit along across.
        Vec3 start = feet.add(0, 1.35, 0).subtract(across.scale(0.55));
        Vec3 end = aim.add(across.scale(1.0)).add(0, -0.55, 0);
        // The head is at 0.152 when t = 0 and reaches the end at t ≈ 0.22; the tail starts moving
        // at t = 0.27. Alpha holds at 1 until t = 0.5 and then fades to 0.
        double head = Math.min(1.0, (t + 0.04) * 3.8);
        double tail = Math.max(0.0, (t - 0.27) * 1.48);
        float alpha = (float) Math.min(1.0, (1.0 - t) * 2.0);
        // Sixteen quads cover the visible tail-to-head span; each quad's vertices go bottom-a,
        // top-a, top-b, bottom-b.
        for (int i = 0; i < 16; i++) {
            double a = tail + (head - tail) * i / 16.0;
            double b = tail + (head - tail) * (i + 1) / 16.0;
            for (int k = 0; k < 4; k++) {
                double f = k < 2 ? a : b;
                boolean top = k == 1 || k == 2;
                double arch = Math.sin(f * Math.PI);
                // sin(f·π) arches both edges, the bottom by up to 0.52 and the top by up to 0.92.
                // The ribbon is therefore 0.4 wide at mid-span and pinches to nothing at either
                // end.
                Vec3 point = start.lerp(end, f).add(0, arch * (top ? 0.92 : 0.52), 0);
                vertex(m, out, point, (float) f, top ? 1f : 0f, true, alpha);
            }
        }
    }

    private static void vertex(Matrix4f m, VertexConsumer out, Vec3 p, float u, float v,
                               boolean edge, float alpha) {
        // The blue channel is 1 for slash vertices and 0 for pools, the only difference between
        // their colours.
        out.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setUv(u, v).setColor(0.40f, 0.72f, edge ? 1f : 0f, alpha);
    }
}
