/*
 * Draws No2AlfredEntity with its model and texture plus lightning from CloverLightningEffects in
 * the thunderGodGloves render type. setupAnim layers head look, sway, a speed lean, a bobbing
 * Float part, a brace keyed to attackAge, and mantle sway. render draws body arcs each frame: more
 * and wider ones before attackAge 16, then two thin ones, which from age 23 show only on 5 of
 * every 12 ticks. From age 16 until 23 it also draws three fading bolt bundles along discharge.
 * shouldRender keeps the entity drawn during that window if the box stretched along discharge is
 * visible.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.ixnetix.client.CloverLightningEffects;
import net.ixnetix.client.CloverLightningRenderTypes;
import net.ixnetix.client.model.Modelcorpse_two_alfred;
import net.ixnetix.entity.No2AlfredEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class No2AlfredRenderer extends MobRenderer<No2AlfredEntity, Modelcorpse_two_alfred<No2AlfredEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.parse("ixnetix:textures/entities/corpse_two_alfred.png");

    public No2AlfredRenderer(EntityRendererProvider.Context context) {
        super(context, new Modelcorpse_two_alfred<>(
                        context.bakeLayer(Modelcorpse_two_alfred.LAYER_LOCATION)) {
                    @Override
                    public void setupAnim(No2AlfredEntity entity, float limbSwing, float limbSwingAmount,
                                          float ageInTicks, float netHeadYaw, float headPitch) {
                        Head.resetPose(); Body.resetPose(); Mantle.resetPose();
                        Head.yRot += (float) Math.toRadians(netHeadYaw) * 0.7f;
                        Head.xRot += (float) Math.toRadians(headPitch) * 0.6f;

                        // Body sway, plus a lean that follows horizontal speed.
                        Body.zRot += 0.07F * (float) Math.sin(ageInTicks * 0.14);
                        // The lean grows with the horizontal length of the entity's current
                        // motion.
                        Body.xRot += 0.25F * (float) entity.getDeltaMovement().horizontalDistance();

                        // Float part bobs up and down.
                        BoundArms.resetPose(); Float.resetPose();
                        // Float is moved up and down by up to 0.75 model units.
                        Float.y += 0.75f * (float) Math.sin(ageInTicks * 0.14);

                        float age = entity.attackAge(ageInTicks - entity.tickCount);
                        // Ramps up over 7 ticks and back down between 17 and 22. For example, age
                        // 3.5 gives 0.5.
                        float brace = Math.clamp(Math.min(age / 7.0f, (22.0f - age) / 5.0f), 0.0f, 1.0f);
                        BoundArms.xRot -= 0.32f * brace;
                        Body.xRot -= 0.2f * brace;

                        // Constant mantle sway.
                        Mantle.xRot += 0.12F * (float) Math.sin(ageInTicks * 0.23);
                    }
                },
                0.4F);
    }

    @Override
    public ResourceLocation getTextureLocation(No2AlfredEntity entity) {
        return TEXTURE;
    }

    @Override
    public boolean shouldRender(No2AlfredEntity entity, Frustum camera, double x, double y, double z) {
        if (super.shouldRender(entity, camera, x, y, z)) return true;
        // Uses the same 16–23 flash window that render uses for the discharge.
        float age = entity.attackAge(0.0f) - 16.0f;
        return age >= 0.0f && age < 7.0f && entity.shouldRenderAtSqrDistance(entity.distanceToSqr(x, y, z))
                && camera.isVisible(entity.getBoundingBox().expandTowards(entity.discharge()).inflate(1.0));
    }

    @Override
    public void render(No2AlfredEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        float attack = entity.attackAge(partialTick);
        boolean charging = attack < 16.0f;
        int tick = entity.tickCount;
        // After age 23 the arcs draw only when tick % 12 is 0–4, which makes them blink.
        if (!charging && attack >= 23.0f && tick % 12 > 4) return;

        VertexConsumer vertices = buffer.getBuffer(CloverLightningRenderTypes.thunderGodGloves());
        Matrix4f matrix = poseStack.last().pose();
        // Because tick / 2 is part of the seed, the arcs keep their shape across frames for two
        // ticks and differ between entities. The arcs and the beam share this generator, so the
        // beam's shape depends on how many values the arcs used up.
        RandomSource random = RandomSource.create(entity.getId() * 7919L + tick / 2L);
        // The centre sits at half height, relative to the entity's position.
        Vec3 center = new Vec3(0.0, entity.getBbHeight() * 0.5, 0.0);

        // Body arcs: more and wider while charging, two thin ones otherwise.
        int bolts = charging ? 2 + (int) (attack / 4.0f) : 2;
        for (int i = 0; i < bolts; i++) {
            double angle = random.nextDouble() * Math.TAU;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            Vec3 start = center.add(radial.scale(0.29)).add(0, 0.58, 0);
            // While charging, the end radius grows from 0.62 to about 0.97 at attack 16.
            Vec3 end = center.add(radial.scale(charging ? 0.62 + attack * 0.022 : 0.42))
                    .add(0, random.nextDouble() * 0.48 - 0.18, 0);
            // The second bolt carries on from end down to a point below the centre.
            Vec3 floor = center.add(radial.scale(0.27)).add(0, -0.65, 0);
            float width = charging ? 0.045f : 0.025f;
            CloverLightningEffects.renderBranchingBolt(vertices, matrix, start, end, random, width, 210);
            CloverLightningEffects.renderBranchingBolt(vertices, matrix, end, floor, random, width, 195);
        }

        float flash = attack - 16.0f;
        Vec3 beam = entity.discharge();
        // Skipping near-zero beams keeps normalize from being given a vector of almost no length.
        if (flash < 0.0f || flash >= 7.0f || beam.lengthSqr() < 0.01) return;

        Vec3 direction = beam.normalize();
        // The X axis is used as the reference when direction is nearly vertical, because crossing
        // with Y would then give almost zero.
        Vec3 side = direction.cross(Math.abs(direction.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 upward = side.cross(direction);
        // Fades from 255 at flash 0 to about 36 at flash 6.
        int alpha = (int) (255.0f * (1.0f - flash / 7.0f));
        for (int bundle = 0; bundle < 3; bundle++) {
            Vec3 previous = center;
            for (int step = 1; step <= 7; step++) {
                double t = step / 7.0;
                // sin(πt) is zero at t = 1, so every bundle ends exactly at the beam's tip.
                double spread = Math.sin(Math.PI * t);
                // Bundles 0, 1 and 2 sit at offsets of -0.75, 0 and 0.75 with ±0.25 jitter. The
                // middle bundle is drawn twice as thick.
                double radial = (bundle - 1) * 0.75 + random.nextDouble() * 0.50 - 0.25;
                Vec3 point = center.add(beam.scale(t))
                        .add(side.scale(spread * radial))
                        .add(upward.scale(spread * (random.nextDouble() * 0.65 - 0.30)));
                CloverLightningEffects.renderBranchingBolt(
                        vertices, matrix, previous, point, random, bundle == 1 ? 0.13f : 0.065f, alpha);
                previous = point;
            }
        }
    }
}
