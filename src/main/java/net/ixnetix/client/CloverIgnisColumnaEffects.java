/*
 * Tracks and draws flame columns on the client, one per owner UUID, from payloads sent over the
 * network. `receive` sorts each payload into a map of live columns or a map of impacts. Both maps
 * are wiped whenever the client level changes. At the AFTER_LEVEL render stage, expired entries
 * are pruned. Each selected column is then drawn as a translucent rippling cylinder with wisps and
 * a top cap, using a shader registered on the mod bus whose Clock and Strike uniforms are set per
 * column. `active` lets other code ask whether an owner's column is still burning.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverIgnisColumna;
import net.ixnetix.network.CloverIgnisColumnaPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@SuppressWarnings("null")
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverIgnisColumnaEffects {
    /**
     * Shader loading runs on the mod bus; until the callback stores the loaded shader, `render`
     * skips drawing because `shader` is null.
     */
    @EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Material {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.parse("ixnetix:ignis_columna"), DefaultVertexFormat.POSITION_TEX_COLOR),
                    loaded -> shader = loaded);
        }
    }

    /**
     * The last client level seen, compared by identity so that a new level or a disconnect (null)
     * drops all stored columns.
     */
    private static ClientLevel world;
    private static final Map<UUID, CloverIgnisColumnaPayload> FIELDS = new HashMap<>();
    /**
     * At most one impact per owner; a newer impact payload replaces the older one.
     */
    private static final Map<UUID, CloverIgnisColumnaPayload> IMPACTS = new HashMap<>();
    private static ShaderInstance shader;
    /**
     * Only colour is written, not depth, so columns never hide what is behind them. Culling is off
     * so the walls stay visible from inside the column.
     */
    private static final RenderType FLAME = RenderType.create("ignis_columna",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 32768, false, false,
            RenderType.CompositeState.builder().setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .createCompositeState(false));

    private static void updateWorld(ClientLevel level) {
        if (world != level) {
            FIELDS.clear();
            IMPACTS.clear();
            world = level;
        }
    }

    public static void receive(CloverIgnisColumnaPayload p) {
        updateWorld(Minecraft.getInstance().level);
        if (world == null) return;
        // end == -1 marks an impact on an existing column, end == 0 removes the column
        if (p.end() == -1L) {
            // An impact is kept only for an owner that already has a column; otherwise it is
            // dropped.
            if (FIELDS.containsKey(p.owner())) IMPACTS.put(p.owner(), p);
        } else if (p.end() == 0L) {
            FIELDS.remove(p.owner());
            IMPACTS.remove(p.owner());
        } else {
            FIELDS.put(p.owner(), p);
        }
    }

    /**
     * True only while the column's end tick is later than the current game time. Expired columns
     * stay in FIELDS until the next render pass prunes them.
     */
    public static boolean active(UUID owner) {
        updateWorld(Minecraft.getInstance().level);
        CloverIgnisColumnaPayload p = FIELDS.get(owner);
        return p != null && p.end() > world.getGameTime();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        updateWorld(mc.level);
        if (world == null || FIELDS.isEmpty() || shader == null || CloverShaderCompatibility.shadowPass()) return;
        // Game time in ticks plus the partial tick, so animation and fades move smoothly between
        // ticks.
        double now = world.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        FIELDS.values().removeIf(p -> p.end() <= now);
        // Impacts last 9 ticks, and also vanish as soon as their column is gone.
        IMPACTS.values().removeIf(p -> now - p.start() > 9.0 || !FIELDS.containsKey(p.owner()));
        PoseStack stack = event.getPoseStack();
        stack.pushPose();
        stack.mulPose(event.getModelViewMatrix());
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        CloverSharedInk.groups(() -> {
        // Iterates only the columns whose owner passes the shared selection.
        for (CloverIgnisColumnaPayload p : CloverSharedInk.selected(FIELDS.values(), s -> CloverSharedInk.select(s.owner()))) {
            double age = Math.max(0.0, now - p.start());
            shader.safeGetUniform("Clock").set((float) age);
            // Camera-relative, so -base.y is the camera's height above the column base.
            Vec3 base = p.base().subtract(event.getCamera().getPosition());
            double height = CloverIgnisColumna.height(p.scale(), age);
            double r = CloverIgnisColumna.radius(p.scale());
            CloverIgnisColumnaPayload hit = IMPACTS.get(p.owner());
            Vec3 local = hit == null ? Vec3.ZERO : hit.base().subtract(p.base());
            // Strike packs the impact relative to the column: angle as a fraction of a full turn,
            // height as a fraction of the column, ticks since impact (or -1 with no impact), and
            // horizontal distance in radii. For example, a hit straight along +z at half height
            // gives atan2(1,0)/2π = 0.25 and 0.5.
            shader.safeGetUniform("Strike").set((float) (Math.atan2(local.z, local.x) / (Math.PI * 2.0)),
                    (float) (local.y / height), hit == null ? -1f : (float) Math.max(0.0, now - hit.start()),
                    (float) (local.horizontalDistance() / r));
            boolean inside = base.horizontalDistanceSqr() < r * r && -base.y >= 0.0 && -base.y <= height;
            // Fades over the last 5 ticks: with 2.5 ticks left the factor is 0.5, giving 0.47
            // outside or 0.115 from inside.
            float opacity = (float) Math.min(1.0, (p.end() - now) / 5.0) * (inside ? 0.23f : 0.94f);
            draw(buffers.getBuffer(FLAME), stack.last().pose(), base, r, height, age, opacity);
            // Flushing per column makes each draw use the Clock and Strike values just set, before
            // the next column overwrites them.
            buffers.endBatch(FLAME);
        }
        });
        stack.popPose();
    }

    /**
     * Emits quads with corners in the order (a,low), (b,low), (b,high), (a,high): 56×12 wall
     * quads, a 5-ring cap, and 4-quad wisps on every third side (19 of them).
     */
    private static void draw(VertexConsumer out, Matrix4f matrix, Vec3 base, double r, double h, double age, float alpha) {
        int sides = 56;
        int rows = 12;
        for (int i = 0; i < sides; i++) {
            double a = (double) i / sides;
            double b = (double) (i + 1) / sides;
            for (int j = 0; j < rows; j++) {
                double low = (double) j / rows;
                double high = (double) (j + 1) / rows;
                wall(out, matrix, base, r, h, age, a, low, alpha);
                wall(out, matrix, base, r, h, age, b, low, alpha);
                wall(out, matrix, base, r, h, age, b, high, alpha);
                wall(out, matrix, base, r, h, age, a, high, alpha);
            }
            if (i % 3 == 0) {
                // Each wisp's phase loops from 0 to 1 over time, offset per side. It drives its
                // drift, height, width, flare and fade.
                double phase = (age * 0.034 + i * 0.619) % 1.0;
                double seed = Math.sin(i * 2.47);
                double mid = a + phase * 0.11;
                double span = 0.010 + 0.007 * (1.0 + seed);
                double bottom = 0.48 + 0.42 * phase + 0.07 * seed;
                double tip = bottom + 0.12 + 0.105 * phase;
                for (int k = 0; k < 4; k++) {
                    double l = k * 0.25;
                    double n = (k + 1) * 0.25;
                    wisp(out, matrix, base, r, h, mid, span, bottom, tip, l, -1, phase, alpha);
                    wisp(out, matrix, base, r, h, mid, span, bottom, tip, l, 1, phase, alpha);
                    wisp(out, matrix, base, r, h, mid, span, bottom, tip, n, 1, phase, alpha);
                    wisp(out, matrix, base, r, h, mid, span, bottom, tip, n, -1, phase, alpha);
                }
            }
            for (int j = 0; j < 5; j++) {
                double inner = j * 0.2;
                double outer = (j + 1) * 0.2;
                cap(out, matrix, base, r, h, a, inner, alpha);
                cap(out, matrix, base, r, h, b, inner, alpha);
                cap(out, matrix, base, r, h, b, outer, alpha);
                cap(out, matrix, base, r, h, a, outer, alpha);
            }
        }
    }

    private static void wisp(VertexConsumer out, Matrix4f m, Vec3 base, double r, double h,
            double mid, double span, double bottom, double tip, double along, int side, double phase, float alpha) {
        // The wisp's centre angle, as a fraction of a turn, leans slightly and wavers as it
        // climbs.
        double bend = mid + along * 0.032 + Math.sin(along * 4.0 + phase * 6.0) * 0.012;
        // Tapers to 15% of the half-width at both ends and is full at the middle.
        double half = span * (0.15 + 0.85 * Math.sin(Math.PI * along));
        // Wisp UVs use u = 4 or 5, walls 0–1 and the cap 2–3, so the shader can tell the parts
        // apart. Alpha follows sin(π·phase), zero at both ends of each loop.
        vertex(out, m, base, r * (1.0 + 0.17 * phase + 0.10 * along), (bend + side * half) * 2.0 * Math.PI,
                h * (bottom + (tip - bottom) * along), 4.0 + (side + 1) * 0.5, along,
                alpha * (float) (0.58 * Math.sin(Math.PI * phase)));
    }

    private static void wall(VertexConsumer out, Matrix4f m, Vec3 base, double r, double h,
            double age, double u, double v, float alpha) {
        double a = u * Math.PI * 2.0;
        double ripple = Math.sin(a * 3.0 + v * 9.0 - age * 0.14) * 0.050
                + Math.sin(a * 6.0 - v * 10.0 + age * 0.12) * 0.025;
        // Flares by 0.10r at the base through (1-v)^5 and widens by 0.14r at the top through v².
        double width = r * (1.0 + ripple + 0.10 * Math.sin(v * Math.PI * 2.0)
                + 0.10 * Math.pow(1.0 - v, 5) + 0.14 * v * v);
        double crown = 0.081 * Math.sin(a * 8.0 - age * 0.19) + 0.056 * Math.sin(a * 13.0 + age * 0.11);
        // The crown term scales with v⁴, so only the upper rows wave; at v=1 the top edge moves by
        // at most 0.137h.
        vertex(out, m, base, width, a, h * (v + crown * Math.pow(v, 4)), u, v, alpha);
    }

    private static void cap(VertexConsumer out, Matrix4f m, Vec3 base, double r, double h, double u, double v, float alpha) {
        // Rings of radius r·v form a shallow cone rising from 0.94h at the centre to h at the rim,
        // at 68% of the wall alpha.
        vertex(out, m, base, r * v, u * Math.PI * 2.0, h * (0.94 + 0.06 * v), u + 2.0, v, alpha * 0.68f);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, Vec3 b, double r, double a, double y, double u, double v, float alpha) {
        // Maps polar coordinates to camera-relative space, lifted 0.015 above the base. Alpha is
        // scaled to 0–255 for the vertex colour.
        out.addVertex(m, (float) (b.x + r * Math.cos(a)), (float) (b.y + y + 0.015), (float) (b.z + r * Math.sin(a)))
                .setUv((float) u, (float) v).setColor(255, 255, 255, (int) (255 * alpha));
    }
}
