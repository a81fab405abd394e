/*
 * Draws a translucent shard wheel that grows out of four spinning crystal petals, from a phase and
 * age given by the caller. register loads the shader and stores it in glass. The WHEEL render type
 * reads glass through its supplier, so draw skips the wheel until that callback has run. draw
 * builds one model matrix from the position and direction, then emits triangles through petal,
 * triangle and vertex, flushing each batch before it returns.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.ixnetix.network.CloverRegaliaWeapons;
import net.ixnetix.network.CloverShangrilaPayload;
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

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CloverGuillotineRenderer {
    private static ShaderInstance glass;
    /**
     * A triangle list with position, UV and colour. Culling is off so both faces show, and one
     * wheel needs only 720 vertices.
     */
    private static final RenderType WHEEL = RenderType.create("voodoo_guillotine", DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.TRIANGLES, 8192, false, false, RenderType.CompositeState.builder()
            .setShaderState(new RenderStateShard.ShaderStateShard(() -> glass))
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setCullState(RenderStateShard.NO_CULL).createCompositeState(false));

    @SubscribeEvent
    public static void register(RegisterShadersEvent e) throws IOException {
        e.registerShader(new ShaderInstance(e.getResourceProvider(),
                ResourceLocation.parse("ixnetix:voodoo_guillotine"), DefaultVertexFormat.POSITION_TEX_COLOR),
                s -> glass = s);
    }

    /**
     * Clamped smoothstep: 0 at or below 0, 1 at or above 1, and 0.5 at 0.5. Every ramp in draw
     * passes it (t - start) / length.
     */
    private static double smooth(double t) { t = Math.clamp(t, 0.0, 1.0); return t * t * (3.0 - 2.0 * t); }

    static void draw(MultiBufferSource.BufferSource buffers, Matrix4f view, Vec3 at, Vec3 direction,
                     CloverShangrilaPayload.Phase phase, double age) {
        // Shatter continues the gather timeline with t = 25 + age, which is past the end of every
        // ramp below.
        double t = phase == CloverShangrilaPayload.Phase.GATHER ? age : 25.0 + age;
        // disc rises from 0 at t = 11 to 1 at t = 16, fading the petals out and the wheel in.
        double disc = smooth((t - 11.0) / 5.0);
        double burst = phase == CloverShangrilaPayload.Phase.SHATTER ? smooth(age / 5.0) : 0.0;
        // Scale grows from 1.65 * 0.12 = 0.198 at t = 0 to 1.65 from t = 18 on.
        double radius = 1.65 * (0.12 + 0.7 * smooth(t / 6.0) + 0.18 * smooth((t - 12.0) / 6.0));
        Vec3 radial = CloverRegaliaWeapons.sawRadialAxis(direction);
        Vec3 axle = direction.cross(radial);
        // The wheel's x axis is tilted 0.98 rad toward the axle until t = 13, then eases to zero
        // by t = 25, when x equals direction.
        double cant = 0.98 * (1.0 - smooth((t - 13.0) / 12.0));
        Vec3 x = direction.scale(Math.cos(cant)).add(axle.scale(Math.sin(cant)));
        Vec3 z = x.cross(radial);
        // The constructor takes columns, so local x, y and z map to x, radial and z, and the scale
        // applies radius to every vertex.
        Matrix4f model = new Matrix4f(view).translate((float) at.x, (float) at.y, (float) at.z)
                .mul(new Matrix4f((float) x.x, (float) x.y, (float) x.z, 0, (float) radial.x, (float) radial.y,
                        (float) radial.z, 0, (float) z.x, (float) z.y, (float) z.z, 0, 0, 0, 0, 1)).scale((float) radius);
        if (disc < 1.0) {
            CloverShangrilaEffects.material(t);
            ShaderInstance crystal = CloverShangrilaEffects.Material.crystal;
            // Fade must hold 1 - disc when endBatch draws. It is reset to 1 afterwards because the
            // crystal shader belongs to CloverShangrilaEffects.
            crystal.safeGetUniform("Fade").set((float) (1.0 - disc));
            double spin = 0.08 * t + 0.017 * t * t;
            VertexConsumer out = buffers.getBuffer(CloverShangrilaEffects.CRYSTAL);
            for (int i = 0; i < 4; i++) petal(out, new Matrix4f(model).rotateZ((float) (spin + i * Math.PI / 2.0)));
            buffers.endBatch(CloverShangrilaEffects.CRYSTAL);
            crystal.safeGetUniform("Fade").set(1.0F);
        }
        if (disc <= 0 || glass == null) return;
        glass.safeGetUniform("Clock").set((float) t);
        VertexConsumer out = buffers.getBuffer(WHEEL);
        int alpha = (int) (255 * disc * (1 - burst));
        for (int i = 0; i < 40; i++) {
            double a = i * Math.PI / 20.0;
            double b = (i + 1) * Math.PI / 20.0;
            // Integer division groups five segments per shard and aims it at the middle of its
            // 45-degree arc; segments 0 to 4 get π/8.
            double shard = (i / 5 + 0.5) * Math.PI / 4.0;
            Matrix4f piece = burst == 0 ? model : new Matrix4f(model).translate((float) (0.62 * burst * Math.cos(shard)),
                    (float) (0.62 * burst * Math.sin(shard)), (float) (0.18 * burst * Math.sin(shard * 3.0)));
            // Each sign builds one face: a hub at z ±0.09, an inner ring of radius 0.38 at z
            // ±0.12, and a rim of radius 1.05 at z 0 that both faces share.
            for (int sign = -1; sign <= 1; sign += 2) {
                Vec3 center = new Vec3(0, 0, sign * 0.09);
                Vec3 inner = point(a, 0.38, sign * 0.12);
                Vec3 next = point(b, 0.38, sign * 0.12);
                Vec3 rim = point(a, 1.05, 0);
                Vec3 end = point(b, 1.05, 0);
                triangle(out, piece, center, inner, next, 0xffffff, alpha);
                triangle(out, piece, inner, rim, next, 0xffffff, alpha);
                triangle(out, piece, next, rim, end, 0xffffff, alpha);
            }
        }
        buffers.endBatch(WHEEL);
    }

    private static Vec3 point(double a, double r, double z) {
        return new Vec3(r * Math.cos(a), r * Math.sin(a), z);
    }

    private static final Vec3[] PETAL = {
            new Vec3(0.025, 0.000, 0), new Vec3(0.320, -0.115, 0), new Vec3(0.680, -0.140, 0),
            new Vec3(1.000, 0.025, 0), new Vec3(0.640, 0.150, 0), new Vec3(0.260, 0.100, 0)};
    private static final int[] FACETS = {0x785aa1, 0x9981c4, 0xbca3df, 0xd4bdee, 0xb199d9, 0x9175b6};

    /**
     * Each petal is a two-sided pyramid: a fan from the six PETAL points to a ridge raised ±0.082,
     * with one FACETS colour per edge.
     */
    private static void petal(VertexConsumer out, Matrix4f pose) {
        for (int side = -1; side <= 1; side += 2) {
            Vec3 ridge = new Vec3(0.55, 0.012, 0.082 * side);
            for (int i = 0; i < PETAL.length; i++) {
                triangle(out, pose, PETAL[i], PETAL[(i + 1) % PETAL.length], ridge, FACETS[i], 250);
            }
        }
    }

    private static void triangle(VertexConsumer out, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, int color, int alpha) {
        vertex(out, pose, a, color, alpha);
        vertex(out, pose, b, color, alpha);
        vertex(out, pose, c, color, alpha);
    }

    private static void vertex(VertexConsumer out, Matrix4f pose, Vec3 p, int color, int alpha) {
        // UV reuses the untransformed local x and y. Colour is unpacked from 0xRRGGBB.
        out.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setUv((float) p.x, (float) p.y)
                .setColor(color >> 16, (color >> 8) & 255, color & 255, alpha);
    }
}
