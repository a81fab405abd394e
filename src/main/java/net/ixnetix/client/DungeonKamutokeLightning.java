/*
 * Draws a lightning storm around the current pose origin. A smoke cloud of crossed planes sits 4.5
 * blocks up, and up to three bolts, each with two branches, strike from it to the ground. render
 * sets blend, depth and cull state and draws each plane at once through the Tesselator, using
 * shaders from DungeonKamutokeShaders. A part is skipped when its shader is null, and the render
 * state is restored at the end. The noise hash of seed and the cycle count makes each strike's
 * placement repeatable.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DungeonKamutokeLightning {
    public static void render(PoseStack pose, float time, float fade, long seed) {
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // The depth test stays on, so solid blocks hide the planes, but depth writes are off, so
        // the translucent planes do not hide one another.
        RenderSystem.depthMask(false);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        // Smoke cloud made of crossed planes above the strike area.
        ShaderInstance cloudsShader = DungeonKamutokeShaders.smoke();
        if (cloudsShader != null) {
            RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
            );
            RenderSystem.setShader(() -> cloudsShader);
            cloudsShader.safeGetUniform("SmokeTime").set(time * 0.045F);
            cloudsShader.safeGetUniform("SmokeProgress").set(1.0F);
            cloudsShader.safeGetUniform("SmokeIntensity").set(fade * 1.35F);
            // Puff 0 sits at the centre and puffs 1 to 4 sit 1.1 blocks out at 90, 180, 270 and
            // 360 degrees, each bobbing up to 0.08 blocks.
            for (int puff = 0; puff < 5; puff++) {
                double angle = puff * Math.PI / 2.0;
                float radius = puff == 0 ? 0.0F : 1.10F;
                // Salts 400 to 404 give each puff its own seed, so the puffs look different.
                cloudsShader.safeGetUniform("SmokeSeed").set(noise(seed, 400 + puff));
                pose.pushPose();
                pose.translate(
                        Math.cos(angle) * radius,
                        4.50D + Math.sin(time * 0.07D + puff) * 0.08D,
                        Math.sin(angle) * radius
                );
                // Three planes turned 60 degrees apart make a six-pointed star seen from above, so
                // the cloud has some width from any side.
                for (int plane = 0; plane < 3; plane++) {
                    drawPlane(pose.last().pose(), 2.90F, 1.15F, fade * 0.80F);
                    pose.mulPose(new Quaternionf().rotationY(Mth.PI / 3.0F));
                }
                pose.popPose();
            }
        }

        ShaderInstance shader = DungeonKamutokeShaders.lightning();
        if (shader != null) {
            // A destination factor of ONE adds the bolt colour onto the scene, so overlapping
            // bolts brighten instead of covering each other.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.setShader(() -> shader);
            shader.safeGetUniform("LightningTime").set(time * 0.12F);
            // Three staggered bolts, each striking once per cycle with a fading flash and two branches.
            for (int bolt = 0; bolt < 3; bolt++) {
                float cadence = 20.0F;
                // The offsets of 6 stagger the bolts: at time 0 they sit at cycle times 0, 6 and
                // 12.
                float localTime = time + bolt * 6;
                float cycleTime = localTime % cadence;
                // The cycle number changes once every 20 units of time, so each strike gets fresh
                // noise and a new spot; the 97 and 43 spread the seeds of cycles and bolts apart.
                long cycle = seed + (long) (localTime / cadence) * 97L + bolt * 43L;
                // local goes from 0 to 1 between cycle times 3 and 11. The bolt is at full
                // strength for 3 units, fades until 11, and stays dark until the cycle ends; at
                // cycle time 7, local and smooth are both 0.5, so envelope is half of fade.
                float local = Mth.clamp((cycleTime - 3.0F) / 8.0F, 0.0F, 1.0F);
                float envelope = (1.0F - smooth(local)) * fade;
                if (envelope <= 0.001) {
                    continue;
                }
                // The foot lands 0.5 to 1.75 blocks from the centre in any direction, just above
                // the ground. The top sits at cloud height with 60 percent of the foot's
                // horizontal offset, so bolts lean outward.
                double angle = noise(cycle, 1) * Math.PI * 2.0;
                double distance = 0.50D + noise(cycle, 2) * 1.25D;
                Vec3 foot = new Vec3(Math.cos(angle) * distance, 0.04D, Math.sin(angle) * distance);
                Vec3 top = new Vec3(foot.x * 0.60D, 4.50D, foot.z * 0.60D);
                shader.safeGetUniform("LightningImpact").set(envelope);
                shader.safeGetUniform("LightningIntensity").set(envelope);
                setSeed(shader, noise(cycle, 3));
                // The main bolt is 0.42 to 0.67 wide and drawn as two crossed planes.
                renderBoltBetween(pose, top, foot, 0.42F + noise(cycle, 4) * 0.25F, envelope, 2);
                for (int branch = 0; branch < 2; branch++) {
                    // Branch 0 follows the bolt's own direction and branch 1 is turned 2.5 radians
                    // from it; both end 0.55 blocks from the foot.
                    double branchAngle = angle + branch * 2.5D;
                    Vec3 branchEnd = foot.add(Math.cos(branchAngle) * 0.55D, 0.0D, Math.sin(branchAngle) * 0.55D);
                    setSeed(shader, noise(cycle, 7 + branch));
                    // Each branch gets two thinner single planes: one from 45 percent of the way
                    // down the main bolt, and one along the ground from the foot.
                    renderBoltBetween(pose, top.lerp(foot, 0.45D), branchEnd, 0.20F, envelope * 0.70F, 1);
                    renderBoltBetween(pose, foot, branchEnd, 0.18F, envelope * 0.65F, 1);
                }
            }
        }
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Stretches planes from top to foot by centring them at the midpoint and turning local +Y onto
     * the segment. With two planes, the second is turned 90 degrees about the segment and drawn 7
     * percent dimmer. Segments shorter than about 0.03 are skipped, because normalizing a zero
     * vector gives no direction.
     */
    private static void renderBoltBetween(
            PoseStack pose,
            Vec3 top,
            Vec3 foot,
            float width,
            float fade,
            int planes
    ) {
        Vec3 delta = foot.subtract(top);
        if (delta.lengthSqr() < 0.001D) {
            return;
        }
        pose.pushPose();
        Vec3 middle = top.add(foot).scale(0.5D);
        pose.translate(middle.x, middle.y, middle.z);
        pose.mulPose(new Quaternionf().rotationTo(new Vector3f(0.0F, 1.0F, 0.0F), delta.normalize().toVector3f()));
        for (int plane = 0; plane < planes; plane++) {
            drawPlane(pose.last().pose(), width, (float) delta.length(), fade * (1.0F - plane * 0.07F));
            pose.mulPose(new Quaternionf().rotationY(Mth.PI / planes));
        }
        pose.popPose();
    }
    /**
     * Each call builds and draws its own quad at once with whatever shader is current, so the
     * caller must set the shader and its uniforms first. The quad is centred on the origin in the
     * XY plane, with v = 1 at the bottom edge.
     */
    private static void drawPlane(Matrix4f matrix, float width, float height, float fade) {
        float half = width * 0.5F;
        float length = height * 0.5F;
        BufferBuilder builder = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        vertex(builder, matrix, -half, -length, 0.0F, 0.0F, 1.0F, fade);
        vertex(builder, matrix, half, -length, 0.0F, 1.0F, 1.0F, fade);
        vertex(builder, matrix, half, length, 0.0F, 1.0F, 0.0F, fade);
        vertex(builder, matrix, -half, length, 0.0F, 0.0F, 0.0F, fade);
        BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    private static void vertex(
            BufferBuilder builder,
            Matrix4f matrix,
            float x,
            float y,
            float z,
            float u,
            float v,
            float fade
    ) {
        // fade can pass 1, for example a smoke fade of 1.35 * 0.80 = 1.08, so the alpha is clamped
        // into 0..255.
        builder.addVertex(matrix, x, y, z).setUv(u, v).setColor(255, 255, 255, Mth.clamp((int) (255.0F * fade), 0, 255));
    }

    private static void setSeed(ShaderInstance shader, float seed) {
        if (shader != null) {
            shader.safeGetUniform("LightningSeed").set(seed);
        }
    }

    /**
     * Mixes the salt into the seed, then scrambles the bits with alternating xor-shifts and
     * multiplies. The low 24 bits are divided by 0xFFFFFF, so the result lies in 0..1 with both
     * ends included.
     */
    private static float noise(long seed, int salt) {
        long value = seed ^ (salt * -7046029254386353131L);
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        value ^= value >>> 31;
        return (value & 0x00FFFFFFL) / (float) 0x00FFFFFF;
    }

    /**
     * Smoothstep: 0 gives 0, 0.5 gives 0.5 and 1 gives 1, with zero slope at both ends, so fades
     * start and finish gently.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }
}
