/*
 * Draws the No0MichaelCaesarEntity with its baked model and texture, then overlays a storm effect
 * built from debug quads. The anonymous model's setupAnim rebuilds the pose every frame from
 * walking, head look and a gather/intake arm pose, all keyed to entity.stormAge. render draws the
 * mob first; while stormAge is between 0 and 48 it adds two coiling hand ribbons before age 18,
 * then one funnel per lane from -1 to 1 that is not stopped. shouldRender keeps the entity drawn
 * while its body is off-screen but the storm's region is visible. funnel, ribbon, spike and vertex
 * all write four-vertex quads into one VertexConsumer through the same pose matrix.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.model.Modelcorpse_zero_mikael;
import net.ixnetix.entity.No0MichaelCaesarEntity;
import net.ixnetix.network.CloverMichaelCaesar;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class No0MichaelCaesarRenderer extends MobRenderer<No0MichaelCaesarEntity, Modelcorpse_zero_mikael<No0MichaelCaesarEntity>> {

    private static final ResourceLocation TEXTURE = ResourceLocation.parse("ixnetix:textures/entities/corpse_zero_mikael.png");
    private static final Vec3 UP = new Vec3(0, 1, 0);

    public No0MichaelCaesarRenderer(EntityRendererProvider.Context context) {
        super(context, new Modelcorpse_zero_mikael<>(context.bakeLayer(Modelcorpse_zero_mikael.LAYER_LOCATION)) {

            @Override
            public void setupAnim(No0MichaelCaesarEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
                // Every part is reset before offsets are added, because each later line uses += or
                // -=; without the resets, rotations would pile up from frame to frame.
                Head.resetPose();
                Body.resetPose();
                RightArm.resetPose();
                LeftArm.resetPose();
                RightLeg.resetPose();
                LeftLeg.resetPose();
                RightForearm.resetPose();
                LeftForearm.resetPose();

                // ageInTicks minus tickCount is the partial-tick fraction, which lets stormAge
                // interpolate between ticks.
                float age = entity.stormAge(ageInTicks - entity.tickCount);
                // Ramps from 0 to 1 over ages 0 to 9, holds, then falls back to 0 between 25 and
                // 37. For example, age 4.5 gives min(0.5, 2.71) = 0.5, and age 31 gives min(3.44,
                // 0.5) = 0.5.
                float gather = Math.clamp(Math.min(age / 9.0F, (37.0F - age) / 12.0F), 0.0F, 1.0F);
                float gait = (float) Math.cos(limbSwing * 0.67) * limbSwingAmount;
                RightLeg.xRot += gait;
                LeftLeg.xRot -= gait;
                Head.yRot += (float) Math.toRadians(netHeadYaw) * 0.8F;
                Head.xRot += (float) Math.toRadians(headPitch) * 0.7F;
                Body.xRot += gather * 0.11F;
                RightArm.xRot -= gather * 1.65F + gait * 0.4F;
                LeftArm.xRot -= gather * 1.47F - gait * 0.4F;
                RightArm.zRot -= gather * 0.56F;
                LeftArm.zRot += gather * 0.45F;
                // gather times a factor that stays at 1 up to age 9 and reaches 0 at 18. For
                // example, at age 13.5 the factor is 0.5 and gather is 1, so intake is 0.5.
                float intake = gather * Math.clamp((18.0F - age) / 9.0F, 0.0F, 1.0F);
                RightHand.resetPose();
                LeftHand.resetPose();
                RightHand.zRot += intake * 0.7F;
                LeftHand.zRot -= intake * 0.7F;
                // The idle sway scales by 1 - gather, so it is full at rest and gone at full
                // gather.
                Body.zRot += 0.055F * (float) Math.sin(ageInTicks * 0.12) * (1.0F - gather);
                RightForearm.xRot -= intake * 0.5F;
                LeftForearm.xRot -= intake * 0.65F;
            }
        }, 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(No0MichaelCaesarEntity entity) {
        return TEXTURE;
    }

    @Override
    public boolean shouldRender(No0MichaelCaesarEntity entity, Frustum camera, double x, double y, double z) {
        if (super.shouldRender(entity, camera, x, y, z)) return true;
        // Once the body itself is culled, the storm still counts only within age 48 and within the
        // entity's normal render distance.
        if (entity.stormAge(0.0F) > 48.0F || !entity.shouldRenderAtSqrDistance(entity.distanceToSqr(x, y, z))) return false;
        Vec3 start = entity.stormOrigin();
        // The box runs from stormOrigin to 23 blocks along stormAim and is inflated by 7 on every
        // side to allow for the effect's width.
        return camera.isVisible(new AABB(start, start.add(entity.stormAim().scale(23.0))).inflate(7.0));
    }

    @Override
    public void render(No0MichaelCaesarEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);

        float age = entity.stormAge(partialTick);
        // Negative ages and ages past 48 draw nothing beyond the mob, matching the 48 limit in
        // shouldRender.
        if (age < 0.0F || age > 48.0F) return;

        Vec3 aim = entity.stormAim();
        Vec3 side = CloverMichaelCaesar.across(aim);
        // Subtracting the interpolated entity position makes the effect relative to the entity,
        // which is where the pose stack's origin sits during render.
        Vec3 origin = entity.stormOrigin().subtract(entity.getPosition(partialTick));
        VertexConsumer vertices = buffer.getBuffer(RenderType.debugQuads());
        Matrix4f matrix = poseStack.last().pose();

        if (age < 18.0F) {
            // gather grows from 1/15 at age 0 to 1 at age 14.
            double gather = Math.min(1.0F, (age + 1.0F) / 15.0F);
            for (int hand = -1; hand <= 1; hand += 2) {
                // hand -1 and hand +1 put the two palms 0.46 to either side, 0.35 up and 0.23
                // forward along aim.
                Vec3 palm = origin.add(side.scale(hand * 0.46)).add(0, 0.35, 0).add(aim.scale(0.23));
                Vec3 previous = palm;
                for (int i = 1; i <= 22; i++) {
                    double t = i / 22.0;
                    double coil = t * 10.0 - age * 0.35;
                    double radius = 0.24 * Math.sin(Math.PI * t) * gather;
                    // Each ribbon runs from its palm to a point 1.5 × gather ahead of origin.
                    // Because the radius uses sin(πt), it is zero at both ends, so the coil
                    // pinches in at the palm and at the meeting point; coil shifts by 0.35 per
                    // tick, which makes it spin.
                    Vec3 point = palm.lerp(origin.add(aim.scale(1.5 * gather)), t)
                            .add(side.scale(radius * Math.cos(coil)))
                            .add(0, radius * Math.sin(coil), 0);
                    ribbon(vertices, matrix, previous, point, 0.055, hand < 0 ? 0xB7FFE1 : 0x85728F, 220);
                    // Only the right hand gets spikes, at i = 5, 10, 15 and 20. Each spike points
                    // along that point's coil offset.
                    if (hand > 0 && i % 5 == 0) {
                        spike(vertices, matrix, point, side.scale(Math.cos(coil)).add(0, Math.sin(coil), 0), 0.31 * gather);
                    }
                    previous = point;
                }
            }
            // Returning here keeps the charging phase and the funnel phase from ever drawing in
            // the same frame.
            return;
        }

        // time runs from 0 at age 18 to 30 at age 48.
        float time = age - 18.0F;
        for (int track = -1; track <= 1; track++) {
            if (entity.stopped(track)) continue;
            Vec3 center = CloverMichaelCaesar.laneCenter(origin, aim, track, time);
            // spawn has a floor of 0.2 (time 0 gives 1/6, which is lifted to 0.2) and reaches 1 at
            // time 5. fade stays at 1 until time 27 and reaches 0.25 at time 30.
            double spawn = Math.clamp((time + 1.0F) / 6.0, 0.2, 1.0);
            double fade = Math.clamp((31.0F - time) / 4.0, 0.25, 1.0);
            // Offsetting the phase by track × 2 keeps the three funnels from turning in step.
            funnel(vertices, matrix, center, age * 0.38 + track * 2.0, spawn * fade);
        }
    }

    /**
     * Draws three strands spaced 120° apart, each with 39 points spiralling 11.5 radians from
     * bottom to top. The reach widens from 0.12 to 1.11 times scale, plus a small wobble, and the
     * height climbs from -1.03 to 1.72 times scale.
     */
    private static void funnel(VertexConsumer vertices, Matrix4f matrix, Vec3 center, double phase, double scale) {
        for (int strand = 0; strand < 3; strand++) {
            Vec3 previous = null;
            for (int i = 0; i <= 38; i++) {
                double t = i / 38.0;
                double angle = phase + t * 11.5 + strand * 2 * Math.PI / 3.0;
                double reach = scale * (0.12 + 0.99 * t + 0.07 * Math.sin(angle * 2));
                Vec3 radial = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                Vec3 point = center.add(radial.scale(reach)).add(0, (t * 2.75 - 1.03) * scale, 0);
                // The first point only seeds previous, so each strand has 38 segments.
                if (previous != null) {
                    // sin(πt) makes the width zero at both ends of the strand.
                    double width = scale * (0.032 + 0.12 * t) * Math.sin(Math.PI * t);
                    // A wide, faint halo (2.6 × width, alpha 54) goes down first. The core drawn
                    // over it is brighter on strand 0.
                    ribbon(vertices, matrix, previous, point, width * 2.6, 0x83BDB2, 54);
                    ribbon(vertices, matrix, previous, point, width, strand == 0 ? 0xE7FFF4 : 0x58CDA3, strand == 0 ? 220 : 150);
                    // Strands 1 and 2 each get four spikes. Strand 1 qualifies at i = 6, 14, 22,
                    // 30 and 38, but i = 6 is dropped because t is about 0.158. Strand 2 qualifies
                    // at 4, 12, 20, 28 and 36, and i = 4 is dropped.
                    if (strand != 0 && (i + strand * 2) % 8 == 0 && t > 0.18) {
                        Vec3 outward = radial.add(0, 0.48, 0);
                        spike(vertices, matrix, point, outward, scale * (0.38 + t * 0.52));
                    }
                }
                previous = point;
            }
        }
    }

    /**
     * Offsets both ends by ±width along world Y only. The quad is thickest for horizontal segments
     * and thins as a segment turns vertical.
     */
    private static void ribbon(VertexConsumer vertices, Matrix4f matrix, Vec3 a, Vec3 b, double width, int color, int alpha) {
        Vec3 right = UP.scale(width);
        vertex(vertices, matrix, a.subtract(right), color, alpha);
        vertex(vertices, matrix, b.subtract(right), color, alpha);
        vertex(vertices, matrix, b.add(right), color, alpha);
        vertex(vertices, matrix, a.add(right), color, alpha);
    }

    /**
     * Builds four quads, each running tip → rim[i] → tail → rim[i+1], around a rim 0.22 × length
     * from the base. The tail sits 0.24 × length behind the base, and each face gets its own
     * opaque colour.
     */
    private static void spike(VertexConsumer vertices, Matrix4f matrix, Vec3 base, Vec3 direction, double length) {
        Vec3 axis = direction.normalize();
        Vec3 right = CloverMichaelCaesar.across(axis).scale(length * 0.22);
        // The cross product with axis gives the second rim direction, at right angles to both axis
        // and right.
        Vec3 up = axis.cross(right);
        Vec3 tip = base.add(axis.scale(length));
        Vec3 tail = base.subtract(axis.scale(length * 0.24));
        Vec3[] rim = { base.add(right), base.add(up), base.subtract(right), base.subtract(up) };
        int[] colors = { 0x4F435D, 0xA598AB, 0xE2CCD9, 0x75677F };
        for (int i = 0; i < 4; i++) {
            vertex(vertices, matrix, tip, colors[i], 255);
            vertex(vertices, matrix, rim[i], colors[i], 255);
            vertex(vertices, matrix, tail, colors[i], 255);
            vertex(vertices, matrix, rim[(i + 1) % 4], colors[i], 255);
        }
    }

    private static void vertex(VertexConsumer vertices, Matrix4f matrix, Vec3 point, int color, int alpha) {
        // The colours are 24-bit RGB, so color >> 16 is already the red channel; >> binds tighter
        // than &.
        vertices.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                .setColor(color >> 16, color >> 8 & 255, color & 255, alpha);
    }
}
